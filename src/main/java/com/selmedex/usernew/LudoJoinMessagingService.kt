/*
 * Turns a Firebase data push of type ludo_match_ready into a launch of MainActivity on that match,
 * plus a high-priority notification that opens the same screen. onMessageReceived filters the
 * payload and passes the parsed match id to showAndOpen. showAndOpen throttles repeats per match
 * through SharedPreferences and builds one PendingIntent that serves as the launch, the tap target
 * and the full-screen intent. It tries sending that PendingIntent, then falls back to
 * startActivity. With overlay permission, an invisible 1x1 window is attached before the launch
 * attempts and removed 1.5 seconds later.
 */
package com.selmedex.usernew

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

class LudoJoinMessagingService : FlutterFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // The parent handles the message first, so the Flutter messaging plugin still sees every
        // push, including ones this class ignores.
        super.onMessageReceived(message)
        val data = message.data
        if (data["event_type"] != "ludo_match_ready") return
        // A missing or non-numeric match_id, such as "abc", makes toLongOrNull return null, and
        // the message is dropped.
        val matchId = data["match_id"]?.toLongOrNull() ?: return
        showAndOpen(
            this,
            matchId,
            data["title"],
            data["body"],
        )
    }

    companion object {
        const val ACTION_OPEN_LUDO = "aking.action.OPEN_LUDO_MATCH"
        const val EXTRA_MATCH_ID = "aking_ludo_match_id"
        const val CHANNEL_ID = "aking_ludo_join_v1"
        private const val TAG = "AkingLudoJoin"

        /**
         * Synchronized on the companion so two pushes handled at once cannot both read the same
         * stored time before either writes it.
         */
        @Synchronized
        fun showAndOpen(
            context: Context,
            matchId: Long,
            title: String?,
            body: String?,
        ) {
            val prefs = context.getSharedPreferences("ludo_join_delivery", Context.MODE_PRIVATE)
            val key = "match_$matchId"
            val now = System.currentTimeMillis()
            val previous = prefs.getLong(key, 0L)
            // Each match is handled at most once per 60 seconds. If previous was stored 30_000 ms
            // ago, the call returns. The default 0, or a stored time ahead of the clock (negative
            // difference), lets it through.
            if (now - previous in 0..60_000) return
            // Stored before any launch attempt, so a later failure still suppresses repeats for
            // that minute.
            prefs.edit().putLong(key, now).apply()
            val openIntent = Intent(context, MainActivity::class.java).apply {
                action = ACTION_OPEN_LUDO
                putExtra(EXTRA_MATCH_ID, matchId)
                // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and clears activities
                // above it. NEW_TASK is required because the context here may be a service.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // On API 35 and later, these options let the creator's own background-start allowance
            // apply when the PendingIntent is sent. Older versions pass no options.
            val activityOptions =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    ActivityOptions.makeBasic().apply {
                        pendingIntentCreatorBackgroundActivityStartMode =
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    }.toBundle()
                } else {
                    null
                }

            val pendingIntent =
                if (activityOptions == null) {
                    // The request code is the low 32 bits of matchId, so 4_294_967_297 becomes 1.
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // that code.
                    PendingIntent.getActivity(
                        context,
                        matchId.toInt(),
                        openIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                } else {
                    PendingIntent.getActivity(
                        context,
                        matchId.toInt(),
                        openIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        activityOptions,
                    )
                }
            // Runs on every call. Creating a channel whose id already exists keeps the sound and
            // importance it was first created with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ring =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val attrs =
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
                NotificationChannel(
                    CHANNEL_ID,
                    "Ludo player joined",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Opens your waiting Ludo table when another player joins"
                    enableVibration(true)
                    setSound(ring, attrs)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }.let(
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)::createNotificationChannel,
                )
            }
            // Ongoing, but removed automatically after 30 seconds. Both a tap and the full-screen
            // intent send the same pendingIntent.
            val notification =
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.applicationInfo.icon)
                    .setContentTitle(title ?: "Ludo player joined!")
                    .setContentText(body ?: "Your opponent is ready. Opening your Ludo table.")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setTimeoutAfter(30_000)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(pendingIntent, true)
                    .build()

            var windowManager: WindowManager? = null
            var overlayView: View? = null
            // Only with overlay permission: a transparent, unfocusable, untouchable 1x1 window
            // gives the app a window on screen while the launch below runs.
            if (Settings.canDrawOverlays(context)) {
                try {
                    val wm =
                        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager = wm
                    val view = View(context).apply { alpha = 0f }
                    overlayView = view
                    val params =
                        WindowManager.LayoutParams(
                            1,
                            1,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            } else {
                                @Suppress("DEPRECATION")
                                WindowManager.LayoutParams.TYPE_PHONE
                            },
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            android.graphics.PixelFormat.TRANSLUCENT,
                        )
                    wm.addView(view, params)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not attach launch overlay", e)
                    windowManager = null
                    overlayView = null
                }
            }

            var launched = false
            // On API 34 and later, sending with these options lets the sender's background-start
            // allowance apply. Any exception falls through to startActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    val options =
                        ActivityOptions.makeBasic().apply {
                            pendingIntentBackgroundActivityStartMode =
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        }
                    pendingIntent.send(context, 0, null, null, null, null, options.toBundle())
                    launched = true
                } catch (e: Exception) {
                    Log.w(TAG, "PendingIntent background launch failed for match $matchId", e)
                }
            }
            if (!launched) {
                try {
                    context.startActivity(openIntent)
                    launched = true
                } catch (e: Exception) {
                    Log.w(TAG, "Direct background launch failed for match $matchId", e)
                }
            }
            // Posted whether or not a launch succeeded, using the same truncated id as the request
            // code. A SecurityException is ignored so the overlay cleanup below still runs.
            try {
                NotificationManagerCompat.from(context).notify(matchId.toInt(), notification)
            } catch (_: SecurityException) {
            }
            val view = overlayView
            val wm = windowManager
            if (view != null && wm != null) {
                // The overlay stays 1.5 seconds and is removed on the main looper. A failed
                // removal is ignored.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        try {
                            wm.removeView(view)
                        } catch (_: Exception) {
                        }
                    },
                    1_500,
                )
            }
            // launchRequested only means a send or startActivity call returned without throwing.
            Log.i(TAG, "Handled match-ready $matchId; launchRequested=$launched")
        }
    }
}
