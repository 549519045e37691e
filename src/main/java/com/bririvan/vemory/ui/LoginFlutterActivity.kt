/*
 * Hosts the Flutter login page, opened at the "/login" route, and lets it report back to the
 * activity that started it. On engine setup the app plugin and the shared platform channel are
 * added first, and then the login channel handler is registered. The Dart side first asks whether
 * the launch came from the bind-life flow. It then ends the activity through finishWithResult.
 */
package com.bririvan.vemory.ui

import android.util.Log
import com.bririvan.vemory.MyBririvanPlugin
import com.bririvan.vemory.PlatformChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 绑定生活的登录Activity
 * 由 PureBindLifeActivity 在用户未登录时拉起，Flutter 登录页结束后返回结果（返回键为 RESULT_CANCELED）
 */
class LoginFlutterActivity : FlutterActivity() {

    companion object {
        private const val TAG = "LoginFlutterActivity"
        /**
         * The Dart side must use this exact name; BindLifeTest calls it under the same string.
         */
        private const val CHANNEL_NAME = "com.bririvan.vemory/login"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        flutterEngine.plugins.add(MyBririvanPlugin())
        PlatformChannel.setupChannel(flutterEngine, this)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                // 告诉Flutter是否从绑定生活跳转而来
                "getIntentData" -> {
                    // A launch without this extra reads as false.
                    result.success(mapOf("from_bind_life" to intent.getBooleanExtra("from_bind_life", false)))
                }
                // 登录结束并返回结果
                "finishWithResult" -> {
                    // A missing key, or arguments that are not a map, give null, which becomes
                    // false and so RESULT_CANCELED.
                    val success = call.argument<Boolean>("success") ?: false
                    Log.d(TAG, "Flutter登录结束: success=$success")
                    // The result must be set before finish() so the caller's onActivityResult
                    // receives it.
                    setResult(if (success) RESULT_OK else RESULT_CANCELED)
                    finish()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * BindLifeTest checks this value on the engine.
     */
    override fun getInitialRoute(): String = "/login"
}
