// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor: the messenger
// between the Android side and the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
