// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel. setMethodCallHandler
// registers the Android side; invokeMethod plays the Dart side's call and hands the answer back.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        val handler = messenger.handlers[name] ?: return callback.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), callback)
    }
}
