package com.bririvan.vemory

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val channel = "com.bririvan.vemory/intent"

    @Test
    fun coldStartIntentIsReturnedAndSentOnceWhenFlutterIsReady() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vemory://memory/42"))
            .putExtra("memoryId", 42L).putExtra("title", "海边")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        val expected = mapOf(
            "action" to Intent.ACTION_VIEW,
            "extras" to mapOf("memoryId" to 42L, "title" to "海边"),
            "data" to "vemory://memory/42",
        )

        assertEquals(expected, messenger.callFromDart(channel, "getInitialIntent").value)
        assertTrue(messenger.toDart.isEmpty())

        assertEquals(true, messenger.callFromDart(channel, "flutterReady").value)
        messenger.callFromDart(channel, "flutterReady")
        assertEquals(listOf(channel to "onNewIntent"), messenger.toDart.map { it.first to it.second.method })
        assertEquals(expected, messenger.toDart[0].second.arguments)

        // Once Flutter is ready a new intent goes out at once.
        controller.newIntent(Intent("com.bririvan.vemory.OPEN").putExtra("tag", "x"))
        assertEquals(2, messenger.toDart.size)
        assertEquals(
            mapOf("action" to "com.bririvan.vemory.OPEN", "extras" to mapOf("tag" to "x")),
            messenger.toDart[1].second.arguments,
        )

        assertTrue(messenger.callFromDart(channel, "unknown").notImplemented)
    }
}
