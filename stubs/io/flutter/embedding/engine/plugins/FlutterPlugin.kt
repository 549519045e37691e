// Stand-in for the Flutter engine's plugin type: the engine keeps what is added to it.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
