/*
 * Runs every channel once and then a match-ready push through LudoJoinMessagingService, printing
 * each answer, each posted notification and the started activity. Nothing is asserted, so the
 * output has to be read by eye.
 */
package com.selmedex.usernew

import android.app.NotificationManager
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: `mvn -B test -Dtest=StartExample` launches MainActivity and plays the Dart side once. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c2b9f3d4e67")
        println("read -> " + activity.invoke("aking/device_identity", "read"))
        val invite = mapOf("title" to "Ludo table", "body" to "Ravi invites you", "id" to "inv-7", "path" to "#ludo/join/TBL42")
        println("show -> " + activity.invoke("aking/ludo_notifications", "show", invite))
        // No notification has been tapped, so takeTap finds no path in the launch intent.
        println("takeTap -> " + activity.invoke("aking/ludo_notifications", "takeTap"))
        // Overlays are not allowed here, so check answers false and puts up the introduction
        // dialog.
        println("check -> " + activity.invoke("aking/ludo_auto_open_setup", "check"))
        // No WhatsApp package is installed, so the link opens as a plain view intent.
        println("open -> " + activity.invoke("aking/whatsapp_links", "open", mapOf("url" to "https://wa.me/919800000000")))

        val service = Robolectric.buildService(LudoJoinMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("match@fcm").setData(
                mapOf("event_type" to "ludo_match_ready", "match_id" to "1201", "title" to "Opponent joined", "body" to "Table 1201"),
            ).build(),
        )
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            // "android.title" is the key of Notification.EXTRA_TITLE.
            println("notification: $it title=${it.extras.getString("android.title")}")
        }
        // Takes the started intent off the queue; it is null if the push opened nothing, hence the
        // safe call.
        val started = shadowOf(activity.application).nextStartedActivity
        println("started: $started match=${started?.getLongExtra(LudoJoinMessagingService.EXTRA_MATCH_ID, 0)}")
    }
}
