package com.bririvan.vemory

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Vemory 的 Flutter 插件，由每个 Flutter Activity 添加到引擎
 */
class MyBririvanPlugin : FlutterPlugin
