// Stand-in for the firebase_messaging Flutter plugin's receiver, which hands each message to Dart.
// There is no Dart side here, so it passes the intent on to nothing.
package io.flutter.plugins.firebase.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class FlutterFirebaseMessagingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
