package com.selmedex.usernew

import android.content.Intent
import com.selmedex.social.WhatsAppLinks
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** Hosts the Flutter app and joins the native Ludo, device and WhatsApp channels to it. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        LudoNotifications.register(this, messenger)
        LudoAutoOpenSetup.register(this, messenger)
        NativeDeviceIdentity.register(this, messenger)
        MethodChannel(messenger, "aking/whatsapp_links").setMethodCallHandler { call, result ->
            if (call.method != "open") return@setMethodCallHandler result.notImplemented()
            result.success(WhatsAppLinks.open(this, call.argument<String>("url") ?: ""))
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the auto-open status dialog after returning from Settings.
        LudoAutoOpenSetup.refresh(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A notification tapped while the app is open arrives here; takeTap reads the activity's
        // intent.
        setIntent(intent)
    }

    override fun onDestroy() {
        WhatsAppLinks.dismiss(this)
        super.onDestroy()
    }
}
