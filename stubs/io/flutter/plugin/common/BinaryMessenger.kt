// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (no registry serves it):
// it keeps the handler registered for each channel name, which the Dart side's calls reach.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
}
