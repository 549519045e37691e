/*
 * Robolectric tests for VemoryApplication's startup work, checked mostly through its log lines
 * under the "VemoryApplication" tag. One test checks that VPush binding is skipped when the push
 * app is absent. Another checks that, when the push app is present, the application binds,
 * registers a callback under its own package, logs pushes and events, and unbinds on
 * VPushManager.onDestory. A third checks that Umeng preInit runs only with an app key, using
 * channel "dev" for debuggable builds and "prod" otherwise.
 */
package com.bririvan.vemory

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.bririvan.vpush.VPushService
import com.bririvan.vpushsdk.VPushManager
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VemoryApplicationTest {

    /**
     * Robolectric creates the application and runs its onCreate before each test, so tests can
     * assert on logs from that default start.
     */
    private val app = RuntimeEnvironment.getApplication() as VemoryApplication

    /**
     * Matches the whole message exactly, so a changed log text fails these tests.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("VemoryApplication").any { it.msg == message }

    @Test
    fun withoutThePushAppNothingIsBound() {
        assertTrue(logged("VPush 服务未安装，跳过初始化"))
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun pushesFromTheServiceReachTheAppCallback() {
        // The host's part: the push app is installed and binding to its service gives its binder.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.bririvan.vpush" })
        val service = Robolectric.setupService(VPushService::class.java)
        val bindIntent = Intent().setClassName("com.bririvan.vpush", "com.bririvan.vpush.VPushService")
        // Maps the bind intent to the service's binder so bindService connects within the same
        // process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindIntent, ComponentName("com.bririvan.vpush", "com.bririvan.vpush.VPushService"), service.onBind(bindIntent)
        )

        // onCreate is run again because the automatic start happened before the push app was
        // installed.
        app.onCreate()
        // The service connection callback is posted to the main looper and only runs once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()

        val connection = shadowOf(app).boundServiceConnections.single()
        // Exactly one registration, keyed by the app's own package name.
        assertEquals(setOf(app.packageName), service.callbacks.keys)
        // The app's callback answers false for this push while still logging it.
        assertFalse(service.sendMessage(app.packageName, "新回忆", "memory", "你有一条新回忆", mapOf("id" to "7")))
        assertTrue(logged("收到 VPush 推送: title=新回忆, type=memory, message=你有一条新回忆"))
        service.sendEvent(app.packageName, "token", "abc")
        assertTrue(logged("VPush event: token, data: abc"))

        // The same connection bound during onCreate must be the one unbound.
        VPushManager.onDestory()
        assertEquals(listOf(connection), shadowOf(app).unboundServiceConnections)
    }

    @Test
    fun umengPreInitRunsOnlyWithAnAppKey() {
        assertTrue(logged("Umeng AppKey 未配置，跳过 preInit（请在 AndroidManifest.xml 配置 umeng.appkey.android）"))

        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("umeng.appkey.android", "test-app-key") }
        // A debuggable flag selects channel "dev"; clearing it below selects "prod".
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app.onCreate()
        assertTrue(logged("Umeng preInit 完成: channel=dev"))
        assertEquals("test-app-key" to "dev", UMConfigure.sAppkey to UMConfigure.sChannel)

        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        app.onCreate()
        assertTrue(logged("Umeng preInit 完成: channel=prod"))
    }
}
