/*
 * Hosts a Flutter screen that starts at route /bind_life and talks to Dart over a method channel
 * to end the activity with a result for the app that launched it. Dart first calls getIntentData
 * to read the launching intent's extras and basic fields. It then ends the flow with
 * finishWithResult or finishWithCancel. The handler is installed in configureFlutterEngine after
 * the plugin and PlatformChannel setup, and the Dart side must use the same channel name. Results
 * go back as VEMORY_USER_ID, a long, and VEMORY_USER, a JSON string or null.
 */
package com.bririvan.vemory.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.bririvan.vemory.MyBririvanPlugin
import com.bririvan.vemory.PlatformChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 独立的绑定生活Activity
 * 负责处理Vemory应用被拉起并接收到 bind_life 的情况
 */
class BindLifeActivity : FlutterActivity() {

    companion object {
        private const val TAG = "BindLifeActivity"

        // Intent常量
        private const val VEMORY_USER_ID = "VEMORY_USER_ID"
        private const val VEMORY_USER = "VEMORY_USER"
        private const val CHANNEL_NAME = "com.bririvan.vemory/bind_life"
    }

    /**
     * Set once the engine is configured; null before configureFlutterEngine runs.
     */
    private var methodChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "BindLifeActivity onCreate - 开始处理外部应用拉起请求")
        Log.d(TAG, "Intent Action: ${intent.action}")
        Log.d(TAG, "Intent Data: ${intent.dataString}")
        Log.d(TAG, "Intent Extras: ${intent.extras?.keySet()?.joinToString(", ")}")

        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        Log.d(TAG, "配置Flutter引擎和MethodChannel通信")

        // 添加Flutter插件
        flutterEngine.plugins.add(MyBririvanPlugin())
        PlatformChannel.setupChannel(flutterEngine, this)

        // 配置MethodChannel用于与Flutter通信
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        // Every branch answers the call once through result, and unknown method names answer with
        // notImplemented.
        methodChannel?.setMethodCallHandler { call, result ->
            Log.d(TAG, "收到Flutter方法调用: ${call.method}")

            when (call.method) {
                // 获取Intent数据
                "getIntentData" -> {
                    val intentData = getIntentDataMap()
                    Log.d(TAG, "返回Intent数据给Flutter: $intentData")
                    result.success(intentData)
                }

                // 完成绑定流程并返回结果
                "finishWithResult" -> {
                    // A missing success argument counts as false and a missing userId stays null;
                    // either one leads finishWithResult to return RESULT_CANCELED.
                    val userId = call.argument<Int>("userId")
                    val userJson = call.argument<String>("userJson")
                    val success = call.argument<Boolean>("success") ?: false

                    Log.d(TAG, "Flutter请求结束Activity: userId=${userId}, userJson=${userJson}, success=${success}")
                    finishWithResult(userId, userJson, success)
                    result.success(null)
                }

                // 取消绑定流程
                "finishWithCancel" -> {
                    Log.d(TAG, "Flutter请求取消Activity")
                    // Cancelling sends only the canceled code, with no data intent.
                    setResult(RESULT_CANCELED)
                    finish()
                    result.success(null)
                }

                else -> {
                    Log.w(TAG, "未实现的方法调用: ${call.method}")
                    result.notImplemented()
                }
            }
        }

        Log.d(TAG, "Flutter引擎配置完成，准备启动Flutter页面")
    }

    /**
     * 获取Intent中的数据并转换为Map格式
     */
    private fun getIntentDataMap(): Map<String, Any?> {
        // Copies each extra into a map the method channel can send. String, Int, Long, Double and
        // Boolean values pass through unchanged, other objects become their toString text, and
        // null stays null. The action, scheme and dataString entries are written last, so an extra
        // with one of those keys is overwritten. With no extras, the map holds just those three
        // entries, and any of them may be null.
        val dataMap = mutableMapOf<String, Any?>()

        intent.extras?.let { bundle ->
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                // 处理不同类型的值
                dataMap[key] = when (value) {
                    is String -> value
                    is Int -> value
                    is Long -> value
                    is Double -> value
                    is Boolean -> value
                    else -> value?.toString()
                }
            }
        }

        // 添加Intent的基本信息
        dataMap["action"] = intent.action
        dataMap["scheme"] = intent.scheme
        dataMap["dataString"] = intent.dataString

        Log.d(TAG, "Intent数据: $dataMap")
        return dataMap
    }

    /**
     * 完成Activity并返回结果给调用方应用
     */
    private fun finishWithResult(userId: Int?, userJson: String?, success: Boolean) {
        Log.d(TAG, "准备返回结果给调用方应用")
        Log.d(TAG, "参数 - userId: $userId, userJson: $userJson, success: $success")

        // Only success together with a non-null userId yields RESULT_OK. For example, success=true
        // with userId=null and success=false with userId=5 both give RESULT_CANCELED.
        if (success && userId != null) {
            val resultIntent = Intent()

            // Any userJson sent with this id is dropped: userId=-1 with userJson="{...}" still
            // sends VEMORY_USER as null.
            if (userId == -1) {
                // 只有userId=-1时才返回默认值，清空userJson
                resultIntent.putExtra(VEMORY_USER_ID, userId.toLong())
                resultIntent.putExtra(VEMORY_USER, null as String?)
                Log.i(TAG, "✅ 绑定生活完成，返回默认值: userId=-1, userJson=null (用户未登录)")
            } else {
                // 其他情况都使用原来的userId和userJson
                resultIntent.putExtra(VEMORY_USER_ID, userId.toLong())
                // An empty string is treated like null, so userId=42 with userJson="" returns 42L
                // and a null VEMORY_USER.
                if (userJson != null && userJson.isNotEmpty()) {
                    resultIntent.putExtra(VEMORY_USER, userJson)
                    Log.i(TAG, "✅ 绑定生活成功完成，返回用户ID: $userId 和用户对象JSON")
                    Log.d(TAG, "用户JSON数据: $userJson")
                } else {
                    resultIntent.putExtra(VEMORY_USER, null as String?)
                    Log.i(TAG, "✅ 绑定生活成功完成，返回用户ID: $userId (无用户对象数据)")
                }
            }

            setResult(RESULT_OK, resultIntent)
            Log.d(TAG, "设置结果码: RESULT_OK")
        } else {
            setResult(RESULT_CANCELED)
            Log.w(TAG, "❌ 绑定生活失败或取消，返回取消结果")
            Log.d(TAG, "设置结果码: RESULT_CANCELED")
        }

        Log.d(TAG, "Activity即将结束，返回调用方应用")
        finish()
    }

    /**
     * Makes the Dart side open its bind-life page directly instead of the default route.
     */
    override fun getInitialRoute(): String {
        Log.d(TAG, "设置Flutter初始路由: /bind_life")
        return "/bind_life"
    }

    override fun onDestroy() {
        Log.d(TAG, "BindLifeActivity onDestroy - 绑定生活流程结束")
        super.onDestroy()
    }
}
