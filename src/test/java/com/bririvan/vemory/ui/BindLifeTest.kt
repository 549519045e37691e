/*
 * Robolectric tests for the two bind-life entry points. BindLifeActivity opens Flutter at
 * "/bind_life", gives Dart the intent data and returns the user id and JSON that Dart passes to
 * finishWithResult. PureBindLifeActivity reads the current user from Flutter's shared preferences
 * and returns it at once when it parses. Otherwise it shows a toast and starts
 * LoginFlutterActivity for a result, then returns the stored user after login or -1 with no JSON
 * when login is cancelled.
 */
package com.bririvan.vemory.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.bririvan.vemory.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BindLifeTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shared_preferences plugin stores Dart keys in this file with a "flutter." prefix, which
     * is why the user sits under "flutter.current_user".
     */
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Its id 123 is the value expected back as VEMORY_USER_ID.
     */
    private val userJson = """{"id":123,"name":"Lin"}"""

    private fun startPureBindLife() =
        Robolectric.buildActivity(PureBindLifeActivity::class.java, Intent("com.lifeapp.BIND_VEMORY").putExtra("from", "lifeapp"))
            .setup().get()

    /**
     * Missing VEMORY_USER_ID reads as 0 here, so an expected -1 means the activity wrote -1
     * explicitly.
     */
    private fun assertUserResult(activity: Activity, userId: Long, json: String?) {
        val shadow = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(userId, shadow.resultIntent.getLongExtra("VEMORY_USER_ID", 0))
        assertEquals(json, shadow.resultIntent.getStringExtra("VEMORY_USER"))
    }

    @Test
    fun bindLifeActivityReturnsTheUserThatFlutterGives() {
        // The int extra, action, URI scheme and full URI string are what getIntentData is expected
        // to return.
        val intent = Intent("com.lifeapp.BIND_VEMORY", Uri.parse("lifeapp://bind?from=home")).putExtra("appId", 9)
        val activity = Robolectric.buildActivity(BindLifeActivity::class.java, intent).setup().get()
        val engine = activity.flutterEngine!!
        val channel = "com.bririvan.vemory/bind_life"
        assertEquals("/bind_life", engine.initialRoute)

        assertEquals(
            mapOf("appId" to 9, "action" to "com.lifeapp.BIND_VEMORY", "scheme" to "lifeapp", "dataString" to "lifeapp://bind?from=home"),
            engine.dartExecutor.binaryMessenger.callFromDart(channel, "getIntentData").value,
        )
        // userId is sent as an Int yet read back as a Long extra.
        engine.dartExecutor.binaryMessenger.callFromDart(
            channel, "finishWithResult", mapOf("userId" to 123, "userJson" to userJson, "success" to true)
        )
        assertUserResult(activity, 123, userJson)

        val cancelled = Robolectric.buildActivity(BindLifeActivity::class.java, intent).setup().get()
        // finishWithCancel finishes with RESULT_CANCELED and no user.
        cancelled.flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(channel, "finishWithCancel")
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun pureBindLifeReturnsTheStoredUserAtOnce() {
        prefs.edit().putString("flutter.current_user", userJson).commit()
        assertUserResult(startPureBindLife(), 123, userJson)
    }

    @Test
    fun notLoggedInGoesThroughLoginAndReturnsTheNewUser() {
        val activity = startPureBindLife()
        // With no stored user the activity stays open, shows the need-login toast and starts login
        // for a result.
        assertEquals(app.getString(R.string.bind_life_need_login), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        val loginIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginFlutterActivity::class.java.name, loginIntent.component!!.className)
        val login = Robolectric.buildActivity(LoginFlutterActivity::class.java, loginIntent).setup().get()
        val messenger = login.flutterEngine!!.dartExecutor.binaryMessenger
        assertEquals("/login", login.flutterEngine!!.initialRoute)
        // PureBindLifeActivity marks the login launch as coming from bind-life.
        assertEquals(mapOf("from_bind_life" to true), messenger.callFromDart("com.bririvan.vemory/login", "getIntentData").value)

        // The user is stored before login finishes, as the Dart login page would do, so it is
        // found once the result arrives.
        prefs.edit().putString("flutter.current_user", userJson).commit()
        messenger.callFromDart("com.bririvan.vemory/login", "finishWithResult", mapOf("success" to true))
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_OK, null)
        // The user result is only checked after the main looper has run 300 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertUserResult(activity, 123, userJson)
    }

    @Test
    fun unreadableUserAndCancelledLoginReturnNoUser() {
        // A value that is not valid JSON is treated as not logged in, so login is started.
        prefs.edit().putString("flutter.current_user", "not json").commit()
        val activity = startPureBindLife()
        val loginIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginFlutterActivity::class.java.name, loginIntent.component!!.className)

        // A cancelled login still finishes with RESULT_OK, but with id -1 and no JSON.
        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_CANCELED, null)
        assertUserResult(activity, -1, null)
    }
}
