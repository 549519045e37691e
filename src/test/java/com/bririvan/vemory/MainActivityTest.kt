/*
 * Robolectric tests for the intent channel of MainActivity, played from the Dart side through the
 * engine's messenger. The launch intent is delivered to Dart as an onNewIntent call only once,
 * after the first "flutterReady". Intents that arrive later are delivered at once. An intent Dart
 * already fetched with getInitialIntent is not sent again. Extras are flattened into a map, and
 * the URI, when present, goes under "data" as a string.
 */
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
    fun coldStartIntentIsSentOnceWhenFlutterIsReady() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vemory://memory/42"))
            .putExtra("memoryId", 42L).putExtra("title", "海边")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        // Extras keep their types (42L stays a Long) and the intent URI appears as its string
        // form.
        val expected = mapOf(
            "action" to Intent.ACTION_VIEW,
            "extras" to mapOf("memoryId" to 42L, "title" to "海边"),
            "data" to "vemory://memory/42",
        )

        // The first flutterReady replies true and triggers the send; the second call must not add
        // another onNewIntent, so toDart still holds exactly one entry.
        assertEquals(true, messenger.callFromDart(channel, "flutterReady").value)
        messenger.callFromDart(channel, "flutterReady")
        assertEquals(listOf(channel to "onNewIntent"), messenger.toDart.map { it.first to it.second.method })
        assertEquals(expected, messenger.toDart[0].second.arguments)

        // Once Flutter is ready a new intent goes out at once.
        controller.newIntent(Intent("com.bririvan.vemory.OPEN").putExtra("tag", "x"))
        // The new intent has no URI, so its map has no "data" key.
        assertEquals(2, messenger.toDart.size)
        assertEquals(
            mapOf("action" to "com.bririvan.vemory.OPEN", "extras" to mapOf("tag" to "x")),
            messenger.toDart[1].second.arguments,
        )

        assertTrue(messenger.callFromDart(channel, "unknown").notImplemented)
    }

    @Test
    fun initialIntentTakenByDartIsNotSentAgainAndSharedUrisGoAsStrings() {
        // A parcelable list of Uris under EXTRA_STREAM is expected back as a list of URI strings.
        val uris = arrayListOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        val messenger = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .get().flutterEngine!!.dartExecutor.binaryMessenger

        assertEquals(
            mapOf(
                "action" to Intent.ACTION_SEND_MULTIPLE,
                "extras" to mapOf(Intent.EXTRA_STREAM to listOf("content://media/1", "content://media/2")),
            ),
            messenger.callFromDart(channel, "getInitialIntent").value,
        )
        // Because Dart already took the launch intent with getInitialIntent, flutterReady must
        // queue nothing for it.
        messenger.callFromDart(channel, "flutterReady")
        assertTrue(messenger.toDart.isEmpty())
    }
}
