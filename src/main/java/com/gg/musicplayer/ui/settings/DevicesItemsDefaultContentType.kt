/*
 * A content-type function that returns null for every device.
 */
package com.gg.musicplayer.ui.settings

import com.gg.musicplayer.data.network.DeviceInfo

private object DevicesItemsDefaultContentType : (DeviceInfo) -> Any? {
    override fun invoke(it: DeviceInfo): Any? = null
}
