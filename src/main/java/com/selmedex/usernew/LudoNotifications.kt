/*
 * Sets up the invitation notification channel and a MethodChannel through which Flutter posts
 * invitation notifications and collects the route of a tapped one. register creates the channel
 * first. "show" throttles each invitation id, builds a launch intent carrying an allowed route,
 * and posts the notification. "takeTap" reads that route back from the activity's current intent
 * and removes it, so it is returned only once.
 */
package com.selmedex.usernew

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Android notifications for multiplayer Ludo table invitations. */
object LudoNotifications {
    private const val CHANNEL = "ludo_invites_v1"

    fun createChannel(activity: Activity) {
        // Channels exist only from API 26. Older versions get their sound and vibration set on the
        // builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val sound = Uri.parse("android.resource://${activity.packageName}/raw/ludo_invite")
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        NotificationChannel(
            CHANNEL,
            "Ludo invitations",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "New Ludo tables and match invitations"
            enableVibration(true)
            // Pattern in milliseconds: wait 0, vibrate 120, pause 70, vibrate 120.
            vibrationPattern = longArrayOf(0, 120, 70, 120)
            setSound(sound, attrs)
        }.let(
            activity.getSystemService(NotificationManager::class.java)!!::createNotificationChannel,
        )
    }

    fun register(activity: Activity, messenger: BinaryMessenger) {
        createChannel(activity)
        MethodChannel(messenger, "aking/ludo_notifications").setMethodCallHandler { call, result ->
            if (call.method == "takeTap") {
                // Returns {"path": route} or null. Because the extra is removed, a second takeTap
                // on the same intent returns null.
                val tapped = activity.intent?.getStringExtra("aking_ludo_path")
                activity.intent?.removeExtra("aking_ludo_path")
                result.success(tapped?.let { mapOf("path" to it) })
                return@setMethodCallHandler
            }
            if (call.method != "show") return@setMethodCallHandler result.notImplemented()
            try {
                val title = call.argument<String>("title") ?: "Ludo invitation"
                val body = call.argument<String>("body") ?: "A table is waiting."
                // Without an id, the text itself is the key. Two invitations with identical title
                // and body share a throttle entry and a notification id, so the newer replaces the
                // older.
                val id = call.argument<String>("id") ?: title + body
                val notifId = id.hashCode()
                // Persisted throttle: the same invitation id is shown at most once per minute,
                // even across app restarts.
                val deliveryPrefs = activity.getSharedPreferences("ludo_invite_delivery", Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                val previous = deliveryPrefs.getLong(id, 0L)
                if (now - previous in 0..60_000) {
                    result.success(true)
                    return@setMethodCallHandler
                }
                deliveryPrefs.edit().putLong(id, now).apply()
                // Falls back to an intent for this activity's own class when the package has no
                // launcher intent.
                val target = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                    ?: Intent(activity, activity.javaClass)
                target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                call.argument<String>("path")?.let {
                    // Only two route shapes are attached: #ludo/join/ followed by 3 to 24 letters
                    // or digits (so #ludo/join/ab is dropped), or exactly #ludo/entry/quick.
                    // Anything else opens the app with no route.
                    if (it.matches(Regex("^#ludo/join/[A-Za-z0-9]{3,24}$")) || it == "#ludo/entry/quick") {
                        target.putExtra("aking_ludo_path", it)
                    }
                }
                // notifId as the request code gives each invitation its own PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes its route extra.
                val pending = PendingIntent.getActivity(
                    activity,
                    notifId,
                    target,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val builder =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Notification.Builder(activity, CHANNEL)
                    } else {
                        @Suppress("DEPRECATION")
                        Notification.Builder(activity)
                    }.apply {
                        setSmallIcon(R.drawable.ic_aking_notification)
                        setContentTitle(title)
                        setContentText(body)
                        setOnlyAlertOnce(true)
                        setStyle(Notification.BigTextStyle().bigText(body))
                        setAutoCancel(true)
                        setContentIntent(pending)
                        setCategory(Notification.CATEGORY_SOCIAL)
                        setVisibility(Notification.VISIBILITY_PRIVATE)
                        @Suppress("DEPRECATION")
                        setPriority(Notification.PRIORITY_HIGH)
                        BitmapFactory.decodeResource(activity.resources, R.drawable.aking_launcher_logo)
                            ?.let { setLargeIcon(it) }
                        // When the banner decodes, this BigPictureStyle replaces the BigTextStyle
                        // set above, with the body as summary text.
                        BitmapFactory.decodeResource(activity.resources, R.drawable.ludo_invite_banner)?.let {
                            setStyle(Notification.BigPictureStyle().bigPicture(it).setSummaryText(body))
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            setSound(Uri.parse("android.resource://${activity.packageName}/raw/ludo_invite"))
                            setVibrate(longArrayOf(0, 120, 70, 120))
                        }
                    }
                activity.getSystemService(NotificationManager::class.java)!!
                    .notify(notifId, builder.build())
                result.success(true)
            } catch (_: SecurityException) {
                result.success(false)
            } catch (_: Exception) {
                result.success(false)
            }
        }
    }
}
