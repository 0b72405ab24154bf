// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine: it runs no Dart,
// and only holds the messenger that the activity registers its channels on.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
