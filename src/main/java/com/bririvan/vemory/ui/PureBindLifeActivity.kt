/*
 * Answers a bind request from another app without a Flutter engine or a content view. It reads the
 * logged-in user straight from the preferences file that the Flutter shared_preferences plugin
 * writes, whose keys carry the flutter. prefix. handleBindLifeLogic picks the path: a stored user
 * JSON with a readable id finishes at once with that id and JSON. An absent, empty or unparsable
 * entry shows a toast and opens LoginFlutterActivity for a result. A successful login re-runs the
 * same check after 300 ms, while a cancel, an unknown result code or a failed login launch
 * finishes with userId -1 and no JSON. Each of these finishing paths sets RESULT_OK, so callers
 * tell a logged-out user by the -1 id.
 */
package com.bririvan.vemory.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.bririvan.vemory.R
import org.json.JSONObject

/**
 * 纯Android绑定生活Activity（不依赖Flutter引擎）
 * 负责处理Vemory应用被拉起并接收到 bind_life 的情况
 * 直接从SharedPreferences读取用户登录状态并返回结果
 */
class PureBindLifeActivity : Activity() {

    companion object {
        private const val TAG = "PureBindLifeActivity"

        // Intent常量
        private const val VEMORY_USER_ID = "VEMORY_USER_ID"
        private const val VEMORY_USER = "VEMORY_USER"

        // SharedPreferences相关
        private const val KEY_CURRENT_USER = "flutter.current_user"
        private const val KEY_MYVERTU_USER = "flutter.myvertu_user"
        private const val KEY_IS_LOGIN_BY_MYVERTU = "flutter.is_login_by_myvertu"

        // 请求码
        private const val REQUEST_CODE_LOGIN = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "════════════════════════════════════════════════")
        Log.d(TAG, "PureBindLifeActivity onCreate - 开始处理外部应用拉起请求")
        Log.d(TAG, "Intent Action: ${intent.action}")
        Log.d(TAG, "Intent Data: ${intent.dataString}")
        Log.d(TAG, "Intent Extras: ${intent.extras?.keySet()?.joinToString(", ")}")
        Log.d(TAG, "════════════════════════════════════════════════")

        // 执行核心逻辑判断
        handleBindLifeLogic()
    }

    /**
     * 核心逻辑：读取SharedPreferences中的用户信息，判断是否需要登录
     */
    private fun handleBindLifeLogic() {
        // Any exception while reading preferences is routed to the login flow, the same as finding
        // no user.
        try {
            Log.i(TAG, "🚀 开始处理绑定生活逻辑（纯Android）")

            // 读取SharedPreferences
            val sharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

            // 读取当前用户信息
            val userJsonString = sharedPreferences.getString(KEY_CURRENT_USER, null)

            // 🔍 详细日志：记录读取到的数据
            Log.d(TAG, "📋 检查KEY: $KEY_CURRENT_USER")
            Log.d(TAG, "📋 userJsonString is null: ${userJsonString == null}")
            Log.d(TAG, "📋 userJsonString is empty: ${userJsonString?.isEmpty() ?: true}")
            if (userJsonString != null) {
                Log.d(TAG, "📋 userJsonString 长度: ${userJsonString.length}")
                Log.d(TAG, "📋 userJsonString 内容前100字符: ${userJsonString.take(100)}")
            }

            // A stored empty string counts as logged out, just like a missing key.
            if (userJsonString != null && userJsonString.isNotEmpty()) {
                // 用户已登录，返回实际用户数据
                Log.i(TAG, "✅ 用户已登录，返回实际用户数据")
                handleLoggedInUser(sharedPreferences, userJsonString)
            } else {
                // 用户未登录，启动登录流程
                Log.i(TAG, "👤 用户未登录，启动登录流程")
                handleNotLoggedInUser()
            }

        } catch (e: Exception) {
            Log.e(TAG, "💥 处理绑定生活逻辑失败", e)
            // 异常情况下也启动登录流程
            handleNotLoggedInUser()
        }
    }

    /**
     * 处理已登录用户
     */
    private fun handleLoggedInUser(prefs: SharedPreferences, userJsonString: String) {
        try {
            // 解析用户ID
            val userJson = JSONObject(userJsonString)
            // JSONObject throws on text that is not a JSON object, and getLong throws when id is
            // missing or not numeric; either case sends the user to login instead of returning.
            // For {"id":7,"name":"a"} the result carries 7 and the full stored string unchanged.
            val userId = userJson.getLong("id")

            Log.i(TAG, "📋 用户ID: $userId")
            Log.d(TAG, "📋 用户JSON: $userJsonString")

            // 返回结果
            finishWithResult(userId, userJsonString, success = true)

        } catch (e: Exception) {
            Log.e(TAG, "💥 解析用户数据失败", e)
            // 数据解析失败，按未登录处理
            handleNotLoggedInUser()
        }
    }

    /**
     * 处理未登录用户
     */
    private fun handleNotLoggedInUser() {
        Log.i(TAG, "👤 用户未登录，启动登录流程")

        // 显示Toast提示用户
        showBindNeedsLoginToast()

        // 启动登录Activity
        startLoginFlow()
    }

    /**
     * 显示绑定生活需要登录的提示
     */
    private fun showBindNeedsLoginToast() {
        try {
            // A missing string resource or a toast failure is only logged, so the login screen
            // still opens.
            val message = getString(R.string.bind_life_need_login)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            Log.i(TAG, "💬 Toast提示: $message")
        } catch (e: Exception) {
            Log.e(TAG, "显示Toast失败", e)
        }
    }

    /**
     * 启动登录流程
     */
    private fun startLoginFlow() {
        try {
            Log.i(TAG, "🚀 启动LoginFlutterActivity")

            val loginIntent = Intent(this, LoginFlutterActivity::class.java)

            // 标识用户是从绑定生活功能跳转而来
            loginIntent.putExtra("from_bind_life", true)

            // The result comes back to onActivityResult under REQUEST_CODE_LOGIN; if the launch
            // throws, the flow finishes at once with the -1 default.
            startActivityForResult(loginIntent, REQUEST_CODE_LOGIN)

            Log.d(TAG, "LoginFlutterActivity已启动，等待用户操作...")

        } catch (e: Exception) {
            Log.e(TAG, "💥 启动登录失败", e)
            handleLoginFailed()
        }
    }

    /**
     * 接收登录结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "════════════════════════════════════════════════")
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        Log.d(TAG, "════════════════════════════════════════════════")

        // Results for any other request code are ignored and leave the activity open.
        if (requestCode == REQUEST_CODE_LOGIN) {
            when (resultCode) {
                RESULT_OK -> {
                    // A successful login does not carry the user here. The user is read again from
                    // preferences after the 300 ms delay, and if the current-user key is still
                    // empty, the toast and login screen run again.
                    Log.i(TAG, "✅ 用户完成登录，重新检查登录状态")

                    // 延迟300毫秒后重新检查登录状态
                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.d(TAG, "延迟结束，重新执行绑定生活逻辑...")
                        handleBindLifeLogic()
                    }, 300)
                }
                // Both a cancel and any unexpected code end with the logged-out default rather
                // than RESULT_CANCELED.
                RESULT_CANCELED -> {
                    Log.w(TAG, "❌ 用户取消登录，返回默认值")
                    handleLoginFailed()
                }
                else -> {
                    Log.w(TAG, "⚠️ 未知结果码: $resultCode，返回默认值")
                    handleLoginFailed()
                }
            }
        }
    }

    /**
     * 处理登录失败或取消
     */
    private fun handleLoginFailed() {
        // Reached from a cancelled or unknown login result and from a failed login launch.
        Log.i(TAG, "📤 返回默认值: userId=-1, userJson=null")

        // RESULT_OK 但userId=-1，表示用户未登录
        finishWithResult(userId = -1, userJson = null, success = true)
    }

    /**
     * 完成Activity并返回结果给调用方应用
     */
    private fun finishWithResult(userId: Long, userJson: String?, success: Boolean) {
        Log.d(TAG, "准备返回结果给调用方应用")
        Log.d(TAG, "参数 - userId: $userId, userJson: $userJson, success: $success")

        // userId is put as a Long extra, so the caller must read VEMORY_USER_ID as a long; for the
        // default it reads -1.
        if (success) {
            val resultIntent = Intent()

            // 返回 userId 和 userJson
            resultIntent.putExtra(VEMORY_USER_ID, userId)

            // Null and empty JSON both send VEMORY_USER as an explicit null string extra; -1
            // versus any other id only changes the log text.
            if (userJson != null && userJson.isNotEmpty()) {
                resultIntent.putExtra(VEMORY_USER, userJson)
                Log.i(TAG, "✅ 绑定生活成功完成，返回用户ID: $userId 和用户对象JSON")
            } else {
                resultIntent.putExtra(VEMORY_USER, null as String?)
                if (userId == -1L) {
                    Log.i(TAG, "✅ 绑定生活完成，返回默认值: userId=-1, userJson=null (用户未登录)")
                } else {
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

    override fun onDestroy() {
        Log.d(TAG, "════════════════════════════════════════════════")
        Log.d(TAG, "PureBindLifeActivity onDestroy - 绑定生活流程结束")
        Log.d(TAG, "════════════════════════════════════════════════")
        super.onDestroy()
    }
}
