/*
 * Bridges Android launch and share intents to the Flutter side over a method channel and hands
 * each one over as a plain map. The intent that starts the app is cached in pendingIntent, and so
 * are new intents that arrive before Dart calls "flutterReady". Dart can pull the current intent
 * with "getInitialIntent", which clears the cache if it holds that same object. Otherwise the
 * cache is pushed as "onNewIntent" once "flutterReady" arrives. After that, each new intent is
 * pushed straight away.
 */
package com.bririvan.vemory

import android.content.Intent
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList

class MainActivity : FlutterActivity() {

    companion object {
        private const val INTENT_CHANNEL = "com.bririvan.vemory/intent"
    }

    private var intentChannel: MethodChannel? = null
    /**
     * Set only by the "flutterReady" call and never reset, so every later intent is pushed at
     * once.
     */
    private var isFlutterReady = false
    /**
     * Holds at most one intent, so a newer intent arriving before Flutter is ready replaces an
     * older unsent one.
     */
    private var pendingIntent: Intent? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        flutterEngine.plugins.add(MyBririvanPlugin())
        PlatformChannel.setupChannel(flutterEngine, this)

        // 设置Intent MethodChannel
        intentChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            INTENT_CHANNEL,
        ).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInitialIntent" -> {
                        // Flutter请求获取启动Intent
                        val intentData = parseIntent(intent)
                        // Flutter已取得此Intent，不再作为缓存Intent重复发送
                        if (pendingIntent === intent) pendingIntent = null
                        // The identity check means a pulled intent is not pushed a second time on
                        // "flutterReady", while a different cached intent still is.
                        Log.i("MainActivity", "Flutter请求启动Intent: $intentData")
                        result.success(intentData)
                    }
                    "flutterReady" -> {
                        // Flutter已准备好接收Intent通知
                        Log.i("MainActivity", "Flutter已准备好")
                        isFlutterReady = true

                        // 如果有缓存的Intent，立即发送
                        pendingIntent?.let {
                            Log.i("MainActivity", "发送缓存的Intent")
                            sendIntentToFlutter(it)
                            pendingIntent = null
                        }

                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * 冷启动 - 应用从关闭状态启动时调用
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 检查是否有非默认的启动Intent
        if (intent?.action != null && !isDefaultLaunchIntent(intent)) {
            Log.i("MainActivity", "冷启动收到Intent: ${intent.action}")
            // Launcher taps are not cached, so Dart gets nothing pushed for them on
            // "flutterReady".
            pendingIntent = intent
        }
    }

    /**
     * 热启动 - 应用运行中收到新Intent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent lets a later "getInitialIntent" return this newer intent
        // rather than the launch one.
        setIntent(intent)

        Log.i("MainActivity", "应用运行中收到新Intent: ${intent.action}")

        if (isFlutterReady) {
            // Flutter已准备好，直接发送
            sendIntentToFlutter(intent)
        } else {
            // Flutter未准备好，缓存Intent等待Flutter就绪
            Log.i("MainActivity", "Flutter未就绪，缓存Intent")
            pendingIntent = intent
        }
    }

    /**
     * 发送Intent到Flutter
     */
    private fun sendIntentToFlutter(intent: Intent) {
        val intentData = parseIntent(intent)
        Log.i("MainActivity", "发送Intent到Flutter: $intentData")
        // If the channel has not been created yet, the call is a no-op and the intent is lost.
        intentChannel?.invokeMethod("onNewIntent", intentData)
    }

    /**
     * 判断是否为默认启动Intent
     */
    private fun isDefaultLaunchIntent(intent: Intent): Boolean {
        // For example, ACTION_MAIN with CATEGORY_LAUNCHER returns true, while ACTION_SEND or
        // ACTION_MAIN without categories returns false.
        return intent.action == Intent.ACTION_MAIN &&
               intent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true
    }

    /**
     * 是否为原样传给Flutter的简单类型
     */
    private fun isSimpleValue(value: Any?): Boolean =
        value is String || value is Int || value is Long || value is Double || value is Boolean

    /**
     * 解析Intent数据
     */
    private fun parseIntent(intent: Intent?): Map<String, Any?> {
        if (intent == null) return emptyMap()

        val data = mutableMapOf<String, Any?>()

        // Intent action
        intent.action?.let { data["action"] = it }

        // Intent extras
        val extras = intent.extras
        if (extras != null) {
            val extrasMap = mutableMapOf<String, Any?>()
            for (key in extras.keySet()) {
                val value = extras.get(key)
                // 简单类型原样传递，列表中的非简单类型元素（如多个文件的Uri）与其余值一样转为字符串
                if (isSimpleValue(value)) {
                    extrasMap[key] = value
                } else if (value is ArrayList<*>) {
                    // For example, a list of two Uri values becomes two strings, while a list of
                    // strings passes through unchanged.
                    extrasMap[key] = value.map { if (isSimpleValue(it)) it else it?.toString() }
                } else {
                    extrasMap[key] = value?.toString()
                }
            }
            // Extras are omitted from the map when there are none, so Dart sees no "extras" key
            // rather than an empty map.
            if (extrasMap.isNotEmpty()) {
                data["extras"] = extrasMap
            }
        }

        // Intent data (Uri)
        intent.data?.let { data["data"] = it.toString() }

        // The keys "action", "extras" and "data" each appear only when the intent supplies them,
        // so a bare intent yields an empty map.
        return data
    }
}
