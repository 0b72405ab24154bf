/*
 * Plays the Dart side of a method channel in tests by calling the registered handler and returning
 * its answer as a plain value. A success gives its result, an error gives "error <code>", and a
 * missing handler or an unknown method gives NOT_IMPLEMENTED.
 */
package com.selmedex.usernew

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

const val NOT_IMPLEMENTED = "notImplemented"

/** Plays the Dart side: calls [method] on [channel] of the activity's engine and returns the reply. */
fun FlutterActivity.invoke(channel: String, method: String, arguments: Any? = null): Any? {
    // invokeMethod calls the handler on this same thread, so any answer is already stored by the
    // return; a handler that answers later leaves "no reply".
    var reply: Any? = "no reply"
    MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, channel).invokeMethod(
        method,
        arguments,
        object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // Only the code is kept; the message and details are dropped.
                reply = "error $errorCode"
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
            }
        },
    )
    return reply
}
