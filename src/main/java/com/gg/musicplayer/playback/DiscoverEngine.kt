package com.gg.musicplayer.playback

/** Number of tracks per queue chunk. */
private const val QUEUE_CHUNK_SIZE = 200
