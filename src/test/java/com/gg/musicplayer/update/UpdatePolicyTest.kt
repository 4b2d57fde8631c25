/*
 * Unit tests of UpdatePolicy's pure rules. They check when a release counts as newer for a given
 * SDK, how the check URL gets the version and SDK appended, and how a release's APK link is
 * resolved and which schemes it may use.
 */
package com.gg.musicplayer.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    /**
     * Only the version code and minimum SDK vary across these tests; the other UpdateInfo fields
     * are fixed filler.
     */
    private fun info(versionCode: Long, minSdk: Int = 0) =
        UpdateInfo(versionCode, "x", "app.apk", "0".repeat(64), minSdk = minSdk)

    @Test
    fun onlyAHigherVersionForThisSdkIsNewer() {
        assertTrue(UpdatePolicy.isNewer(info(14), 13, 26))
        assertFalse(UpdatePolicy.isNewer(info(13), 13, 26))
        // Version 14 beats 13 but needs SDK 34 while the device has 33, so it doesn't count as
        // newer.
        assertFalse(UpdatePolicy.isNewer(info(14, minSdk = 34), 13, 33))
    }

    @Test
    fun checkUrlAddsVersionAndSdkAfterExistingParameters() {
        assertEquals("https://u.example/c?versionCode=13&sdk=35", UpdatePolicy.checkUrl("https://u.example/c", 13, 35))
        // An existing query is kept, and both new parameters are appended after it with &.
        assertEquals("https://u.example/c?ch=beta&versionCode=13&sdk=35", UpdatePolicy.checkUrl("https://u.example/c?ch=beta", 13, 35))
    }

    @Test
    fun apkUrlResolvesAgainstTheCheckUrlAndNeedsHttpsUnlessHttpIsAllowed() {
        val check = "https://u.example/app/check-update"
        assertEquals("https://u.example/app/app-14.apk", UpdatePolicy.resolveApkUrl(check, "app-14.apk"))
        assertEquals("https://cdn.example/a.apk", UpdatePolicy.resolveApkUrl(check, "https://cdn.example/a.apk"))
        // Plain http is refused unless allowHttp is set; a file: URL is refused even then.
        assertNull(UpdatePolicy.resolveApkUrl(check, "http://cdn.example/a.apk"))
        assertEquals("http://cdn.example/a.apk", UpdatePolicy.resolveApkUrl(check, "http://cdn.example/a.apk", allowHttp = true))
        assertNull(UpdatePolicy.resolveApkUrl(check, "file:///sdcard/a.apk", allowHttp = true))
    }
}
