/*
 * Tests match-ready pushes that reach the app through LudoJoinMessagingService and through the
 * manifest's push receiver. A ready event with a numeric match id posts a full-screen notification
 * on the join channel, starts MainActivity with the open-Ludo action and the id, and briefly adds
 * an overlay view when overlays are allowed. Repeats of an id, other event types and non-numeric
 * ids do nothing on either path.
 */
package com.selmedex.usernew

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LudoJoinMessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val service = Robolectric.buildService(LudoJoinMessagingService::class.java).create().get()

    private fun data(matchId: String, event: String = "ludo_match_ready") =
        mapOf("event_type" to event, "match_id" to matchId, "title" to "Opponent joined", "body" to "Table $matchId")

    private fun push(matchId: String, event: String = "ludo_match_ready") =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(data(matchId, event)).build())

    private fun broadcast(matchId: String, event: String = "ludo_match_ready") {
        // Sends the raw push broadcast, with the payload as string extras, so that the manifest's
        // receiver handles it the way it handles a real delivery.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        data(matchId, event).forEach { (key, value) -> intent.putExtra(key, value) }
        // The push sender holds the permission that the manifest's receiver asks for.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND")
        app.sendBroadcast(intent)
        // Runs the main looper so the receiver has finished before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The views currently attached to the window manager, which is where the overlay appears.
     */
    private fun overlays() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * The match id doubles as the notification id, so "1201" is posted as id 1201 and started with
     * the Long extra 1201.
     */
    private fun assertOpened(matchId: Long) {
        val posted = shadowOf(manager).getNotification(matchId.toInt())
        assertEquals("aking_ludo_join_v1", posted.channelId)
        assertEquals("Opponent joined", posted.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(posted.fullScreenIntent)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LudoJoinMessagingService.ACTION_OPEN_LUDO, started.action)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(matchId, started.getLongExtra(LudoJoinMessagingService.EXTRA_MATCH_ID, 0))
    }

    @Test
    fun serviceMatchReadyPostsFullScreenNotificationOpensMatchAndOverlaysBriefly() {
        ShadowSettings.setCanDrawOverlays(true)
        push("1201")

        assertOpened(1201)
        // One overlay view is attached at first and gone once 1.5 seconds of main-looper time have
        // passed.
        assertEquals(1, overlays().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(0, overlays().size)
    }

    @Test
    fun receiverMatchReadyFromPushIntentOpensMatchWithoutOverlayPermission() {
        // Overlays are left at their default, not allowed, so the match still opens but no overlay
        // view is attached.
        broadcast("1202")

        assertOpened(1202)
        assertEquals(0, overlays().size)
    }

    @Test
    fun sameMatchWithinAMinuteDoesNothing() {
        push("1203")
        // Clearing what the first push produced leaves anything seen afterward to the repeats
        // alone; the broadcast repeat adds nothing either, so service and receiver skip the same
        // ids.
        manager.cancelAll()
        shadowOf(app).clearNextStartedActivities()
        push("1203")
        broadcast("1203")

        assertEquals(0, shadowOf(manager).size())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun otherEventsAndNonNumericIdsDoNothing() {
        // An event type other than match-ready, an id with a letter, and an empty id.
        for ((matchId, event) in listOf("1204" to "ludo_table_created", "12a" to "ludo_match_ready", "" to "ludo_match_ready")) {
            push(matchId, event)
            broadcast(matchId, event)
        }

        assertEquals(0, shadowOf(manager).size())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
