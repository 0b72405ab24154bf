/*
 * Answers "read" on the aking/device_identity channel with a lowercase hex SHA-256 of a fixed
 * prefix joined to ANDROID_ID. It returns null when that id is blank, equals one excluded value,
 * or any step throws.
 */
package com.selmedex.usernew

import android.app.Activity
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

/** Stable, local device hash derived from ANDROID_ID. */
object NativeDeviceIdentity {
    fun register(activity: Activity, messenger: BinaryMessenger) {
        MethodChannel(messenger, "aking/device_identity").setMethodCallHandler { call, result ->
            if (call.method != "read") return@setMethodCallHandler result.notImplemented()
            try {
                val androidId = Settings.Secure.getString(
                    activity.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
                if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
                    return@setMethodCallHandler result.success(null)
                }
                val digest = MessageDigest.getInstance("SHA-256")
                val raw = digest.digest("aking-device-v1|$androidId".toByteArray(Charsets.UTF_8))
                // Masking with 0xff maps each signed byte to 0..255, so -1 prints as ff, and the
                // 32-byte digest always yields 64 characters.
                result.success(raw.joinToString("") { "%02x".format(it.toInt() and 0xff) })
            } catch (_: Exception) {
                result.success(null)
            }
        }
    }
}
