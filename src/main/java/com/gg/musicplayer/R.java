package com.gg.musicplayer;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f060002;
        public static int purple_200 = 0x7f060043;
        public static int purple_500 = 0x7f060044;
        public static int purple_700 = 0x7f060045;
        public static int teal_200 = 0x7f060047;
        public static int teal_700 = 0x7f060048;
        public static int white = 0x7f06004b;
        public static int widget_background = 0x7f06004c;
        public static int widget_icon_tint = 0x7f06004d;

        private color() {}
    }

    public static final class drawable {
        public static int ic_google = 0x7f08008d;
        public static int ic_launcher_background = 0x7f08008e;
        public static int ic_launcher_foreground = 0x7f08008f;
        public static int ic_stat_music = 0x7f080093;
        public static int ic_widget_next = 0x7f080094;
        public static int ic_widget_pause = 0x7f080095;
        public static int ic_widget_placeholder = 0x7f080096;
        public static int ic_widget_play = 0x7f080097;
        public static int ic_widget_previous = 0x7f080098;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f110005;
        public static int widget_description = 0x7f1100c6;

        private string() {}
    }

    public static final class style {
        public static int Theme_GGMusicPlayer = 0x7f12004e;

        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f140000;
        public static int backup_rules = 0x7f140001;
        public static int data_extraction_rules = 0x7f140002;
        public static int now_playing_widget_info = 0x7f140003;

        private xml() {}
    }
}
