/*
 * Robolectric tests for the platform channel set up on MainActivity's engine. They cover the
 * Android user id, the build flavor from manifest meta-data, APK install through the FileProvider,
 * and setting and resetting the audio route. They also cover the report of available audio routes.
 * Each call plays the Dart side and inspects the returned Reply for its value, error message or
 * notImplemented flag. Audio state is checked directly on the shadowed AudioManager.
 */
package com.bririvan.vemory

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlatformChannelTest {

    private val channel = "com.bririvan.vemory/platform"
    /**
     * JUnit creates a new test instance per test method, so every test gets its own activity,
     * engine and AudioManager state.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun call(method: String, arguments: Any? = null) = messenger.callFromDart(channel, method, arguments)

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun userIdAndBuildFlavor() {
        // Android packs the user id as uid / 100000, so 1010123 / 100000 gives user 10.
        ShadowProcess.setUid(10 * 100000 + 10123)
        assertEquals(10, call("getCurrentUserId").value)

        // With no "app_flavor" meta-data the reply is an empty string; the value set below is
        // expected back trimmed, " beta " becoming "beta".
        assertEquals("", call("getBuildFlavor").value)
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("app_flavor", " beta ") }
        assertEquals("beta", call("getBuildFlavor").value)

        assertTrue(call("getSomethingElse").notImplemented)
    }

    @Test
    fun installApkStartsThePackageInstallerThroughTheFileProvider() {
        val apk = File(activity.filesDir, "update.apk").apply { writeText("apk") }

        assertEquals(true, call("installApk", mapOf("filePath" to apk.path)).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The file in filesDir is expected under the "files" path of the
        // com.bririvan.vemory.fileProvider authority.
        assertEquals("content://com.bririvan.vemory.fileProvider/files/update.apk", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
        // The read grant is needed so the installer can open the content URI.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A path to a file that does not exist replies false rather than an error; only a missing
        // filePath argument gives the error.
        assertEquals(false, call("installApk", mapOf("filePath" to File(activity.filesDir, "gone.apk").path)).value)
        assertEquals("File path is null", call("installApk", emptyMap<String, Any>()).errorMessage)
    }

    @Test
    fun setAudioRouteThenResetRestoresTheSavedState() {
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        // Both earpiece and speaker are offered, so the speaker route must pick the speaker device
        // specifically.
        shadowOf(audioManager).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), speaker))

        assertEquals(true, call("setAudioRoute", mapOf("route" to "speaker")).value)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(speaker, audioManager.communicationDevice)

        // With no SCO device, bluetooth goes back to MODE_NORMAL and still replies true.
        assertEquals(true, call("setAudioRoute", mapOf("route" to "bluetooth")).value)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertFalse(audioManager.isSpeakerphoneOn)

        // An unknown route name replies false, while a blank route is rejected as if it were null.
        assertEquals(false, call("setAudioRoute", mapOf("route" to "car")).value)
        assertEquals("Route is null", call("setAudioRoute", mapOf("route" to " ")).errorMessage)

        // Setting a different mode before reset shows that reset restores the state saved before
        // the first setAudioRoute (MODE_NORMAL) instead of keeping the current one.
        audioManager.mode = AudioManager.MODE_IN_CALL
        assertEquals(true, call("resetAudioRoute").value)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertFalse(audioManager.isSpeakerphoneOn)
        assertNull(audioManager.communicationDevice)

        // Nothing saved any more: a second reset changes nothing.
        audioManager.mode = AudioManager.MODE_IN_CALL
        call("resetAudioRoute")
        assertEquals(AudioManager.MODE_IN_CALL, audioManager.mode)
    }

    @Test
    fun availableAudioRoutesFromOutputDevicesOrTheFallback() {
        // With no output devices set, the fallback reports only speaker and earpiece.
        assertEquals(
            mapOf("speaker" to true, "earpiece" to true, "headset" to false, "bluetooth" to false),
            call("getAvailableAudioRoutes").value,
        )

        // Wired headphones count as "headset" and A2DP as "bluetooth"; earpiece turns false
        // because no earpiece output is listed.
        shadowOf(audioManager).setOutputDevices(
            listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP))
        )
        assertEquals(
            mapOf("speaker" to true, "earpiece" to false, "headset" to true, "bluetooth" to true),
            call("getAvailableAudioRoutes").value,
        )
    }
}
