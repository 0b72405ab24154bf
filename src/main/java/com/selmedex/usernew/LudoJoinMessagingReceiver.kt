package com.selmedex.usernew

import android.content.Context
import android.content.Intent
import android.util.Log

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver

/**
 * Shows and opens a ready Ludo match straight from the FCM intent before passing it on to the
 * Flutter receiver.
 */
class LudoJoinMessagingReceiver : FlutterFirebaseMessagingReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras or a missing key become an empty string, which never matches.
        val event = (intent.extras?.get("event_type") ?: "").toString()
        if (event == "ludo_match_ready") {
            // A missing or non-numeric id becomes 0, so nothing is shown.
            val matchId = (intent.extras?.get("match_id") ?: "").toString().toLongOrNull() ?: 0L
            Log.i("AkingLudoJoin", "Receiver got match-ready ${matchId}")
            if (matchId > 0L) {
                val title = intent.extras?.get("title")?.toString()
                val body = intent.extras?.get("body")?.toString()
                LudoJoinMessagingService.showAndOpen(context, matchId, title, body)
            }
        }
        // Always runs, so the Flutter receiver gets every message, match-ready ones included.
        super.onReceive(context, intent)
    }
}
