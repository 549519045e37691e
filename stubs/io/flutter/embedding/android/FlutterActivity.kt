// Stand-in for the Flutter engine's FlutterActivity (the engine is not served here): an Activity
// that makes a FlutterEngine in onCreate, lets the subclass configure it and hands it the
// initial route. Nothing is rendered; the Dart side is played through the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.initialRoute = getInitialRoute()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun getInitialRoute(): String? = "/"
}
