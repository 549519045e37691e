// Stand-in for the Flutter engine: holds the plugins added to it, the Dart executor whose
// messenger carries the method channels, and the route the Dart app opens first.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine {
    val plugins = mutableListOf<FlutterPlugin>()
    val dartExecutor = DartExecutor()
    var initialRoute: String? = null
}
