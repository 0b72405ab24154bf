/*
 * Starts MainActivity once and checks that every channel it wires up answers, and that the invites
 * notification channel exists after start.
 */
package com.selmedex.usernew

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startCreatesInviteChannelAndRegistersEveryMethodChannel() {
        // Allowing overlays first makes check answer true right away.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("ludo_invites_v1"))
        // read may answer null, so only a notImplemented answer would show that the channel is
        // missing.
        assertNotEquals(NOT_IMPLEMENTED, activity.invoke("aking/device_identity", "read"))
        assertNull(activity.invoke("aking/ludo_notifications", "takeTap"))
        assertEquals(true, activity.invoke("aking/ludo_auto_open_setup", "check"))
        assertEquals(false, activity.invoke("aking/whatsapp_links", "open", mapOf("url" to "https://example.com/")))
        // The WhatsApp channel answers only open.
        assertEquals(NOT_IMPLEMENTED, activity.invoke("aking/whatsapp_links", "share"))
    }
}
