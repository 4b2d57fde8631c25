/*
 * Turns a per-device content-type function into an index lookup by reading items[index].
 */
package com.gg.musicplayer.ui.settings

import com.gg.musicplayer.data.network.DeviceInfo

private class DevicesItemsContentTypeWrapper(
    private val contentType: (DeviceInfo) -> Any?,
    private val items: List<DeviceInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
