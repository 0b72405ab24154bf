// Stand-in for the firebase_messaging Flutter plugin's service, which hands each message to Dart.
// There is no Dart side here, so it passes the message on to nothing.
package io.flutter.plugins.firebase.messaging

import com.google.firebase.messaging.FirebaseMessagingService

open class FlutterFirebaseMessagingService : FirebaseMessagingService()
