/*
 * Tests the "aking/ludo_notifications" channel: show posts an invitation notification whose id is
 * the invitation id's hashCode and whose tap intent carries the join path. Only paths of an
 * accepted form go into that intent. A tapped intent delivered to the running activity is handed
 * to Dart once through takeTap. Repeating an id without waiting posts nothing.
 */
package com.selmedex.usernew

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LudoNotificationsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val manager = activity.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    private fun show(id: String, path: String? = null) =
        activity.invoke("aking/ludo_notifications", "show", mapOf("title" to "Table ready", "body" to "Join now", "id" to id, "path" to path))

    /** The intent that tapping the notification of invitation [id] opens. */
    private fun tapIntent(id: String) = shadowOf(notifications.getNotification(id.hashCode()).contentIntent).savedIntent

    /**
     * The extra is null when show was given no path or a path it refused.
     */
    private fun tapPath(id: String): String? = tapIntent(id).getStringExtra("aking_ludo_path")

    @Test
    fun showPostsInvitationWithIconsBannerAndJoinPath() {
        assertEquals(true, show("inv-1", "#ludo/join/TBL42"))

        val posted = notifications.getNotification("inv-1".hashCode())
        // Expects the invites channel, the app's small icon, a large icon and the big-picture
        // banner style.
        assertEquals("ludo_invites_v1", posted.channelId)
        assertEquals("Table ready", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_aking_notification, posted.smallIcon.resId)
        assertNotNull(posted.getLargeIcon())
        assertEquals(Notification.BigPictureStyle::class.java.name, posted.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("#ludo/join/TBL42", tapPath("inv-1"))
    }

    @Test
    fun tappedNotificationHandsPathToTakeTapOnce() {
        show("inv-2", "#ludo/entry/quick")
        // newIntent goes through MainActivity.onNewIntent, which stores the tap as the activity's
        // intent for takeTap to read.
        controller.newIntent(tapIntent("inv-2"))

        assertEquals(mapOf("path" to "#ludo/entry/quick"), activity.invoke("aking/ludo_notifications", "takeTap"))
        // The first takeTap consumed the path, so the second answers null.
        assertNull(activity.invoke("aking/ludo_notifications", "takeTap"))
    }

    @Test
    fun sameIdWithinAMinutePostsNothing() {
        show("inv-3")
        manager.cancelAll()
        // The repeat still answers true but posts nothing, while a different id posts as usual.
        assertEquals(true, show("inv-3"))
        assertEquals(0, notifications.size())
        show("inv-4")
        assertEquals(1, notifications.size())
    }

    @Test
    fun onlyJoinCodesOf3To24AlphanumericsAndQuickEntryAreForwarded() {
        // Accepted: a join code of 3 to 24 letters or digits. Refused: 2 or 25 characters, a
        // hyphen, anything after the quick-entry path, and a full URL.
        val forwarded = mapOf(
            "#ludo/join/AB3" to true,
            "#ludo/join/" + "a".repeat(24) to true,
            "#ludo/join/AB" to false,
            "#ludo/join/" + "a".repeat(25) to false,
            "#ludo/join/AB-123" to false,
            "#ludo/entry/quick/x" to false,
            "https://example.com/#ludo/join/ABC" to false,
        )
        for ((path, expected) in forwarded) {
            // Each path is also the invitation id, so every case posts its own notification and
            // none is skipped as a repeat.
            show(path, path)
            assertEquals(path, if (expected) path else null, tapPath(path))
        }
    }
}
