/*
 * Turns a per-device key function into an index lookup; each key comes from items[index].
 */
package com.gg.musicplayer.ui.settings

import com.gg.musicplayer.data.network.DeviceInfo

private class DevicesItemsKeyWrapper(
    private val key: (DeviceInfo) -> Any,
    private val items: List<DeviceInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
