/*
 * Key function that returns null for any item.
 */
package com.gg.musicplayer.ui.artist

object NullKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
