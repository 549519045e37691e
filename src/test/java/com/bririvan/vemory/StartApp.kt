package com.bririvan.vemory

import android.app.Activity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * README's start command, not a test (surefire leaves it out of the suite): Robolectric starts the
 * app from its manifest, the launcher activity comes up, and the Dart side's first calls are played.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as FlutterActivity
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (method in listOf("getInitialIntent", "flutterReady")) {
            println("Dart -> com.bririvan.vemory/intent $method: ${messenger.callFromDart("com.bririvan.vemory/intent", method).value}")
        }
        println("App log:")
        ShadowLog.getLogs().forEach { println("  ${it.tag}: ${it.msg}") }
    }
}
