/*
 * Tests the "aking/device_identity" channel's read, which answers the SHA-256 of the prefixed
 * Android ID, or null when the ID is missing, blank or excluded.
 */
package com.selmedex.usernew

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeDeviceIdentityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun readWith(androidId: String?): Any? {
        // Writes the secure ANDROID_ID setting that read uses; passing null removes it.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        return activity.invoke("aking/device_identity", "read")
    }

    @Test
    fun readIsSha256OfPrefixedAndroidId() {
        // The digest comes back as 64 lowercase hex characters.
        assertEquals("51178274fca1b3a51a1664d26f8c8215685eb8b498c1b68c4916c68778d49f2b", readWith("5a1e0c2b9f3d4e67"))
    }

    @Test
    fun readGivesNullForMissingBlankOrExcludedIdAndOtherMethodsAreNotImplemented() {
        // The ID itself is the assertion message, so a failure shows which input was not turned
        // into null.
        for (androidId in listOf(null, "  ", "9774d56d682e549c")) assertNull(androidId, readWith(androidId))
        assertEquals(NOT_IMPLEMENTED, activity.invoke("aking/device_identity", "reset"))
    }
}
