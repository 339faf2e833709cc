/*
 * Tests the common plugin's version answer and its update event channel against a local HTTP
 * server. The server offers a full APK, a 404, and a download that stalls until released;
 * installer status reports are sent as broadcasts. The download runs on another thread and posts
 * its events to the main looper, so the tests poll with await, which idles the looper between
 * short sleeps.
 */
package com.garvirix.orienteering.common_pub

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.garvirix.Dart
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonPubPluginTest {
    private val dart = Dart(CommonPubPlugin())
    /**
     * 200000 bytes whose values wrap every 256, so a misplaced block shows in the byte comparison.
     * With 8192-byte reads the progress climbs in steps of about 4.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, which arguments() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, 1_000_000)
            exchange.responseBody.write(ByteArray(1000))
            exchange.responseBody.flush()
            release.await(10, TimeUnit.SECONDS)
            exchange.close()
        }
        start()
    }
    /**
     * The test holds this channel itself so it can later cancel with the same arguments.
     */
    private val updateApp = EventChannel(dart.messenger, "com.bsw.orienterring.common_pub.updateApp")
    /**
     * The path the update derives from version "2.0".
     */
    private val file = File(dart.app.cacheDir, "update-2.0.apk")

    @After
    fun stopServer() {
        // Frees a stalled /slow handler first, so stopping the server does not wait on it.
        release.countDown()
        server.stop(0)
    }

    private fun arguments(path: String) = mapOf("url" to "http://127.0.0.1:${server.address.port}$path", "version" to "2.0")

    /**
     * Starts the update by listening; nothing idles here, so events arrive during await.
     */
    private fun update(path: String) = Dart.Recorder().also { updateApp.listen(arguments(path), it) }.items

    /** A status report of the installer, sent to the update as the system sends it. */
    private fun report(status: Int, extras: Intent.() -> Unit = {}) {
        // Matches the receiver's action and package, as the installer's own status report would.
        dart.app.sendBroadcast(Intent("${dart.app.packageName}.APP_UPDATE_STATUS").setPackage(dart.app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        dart.idle()
    }

    /**
     * Stops when done or when the time runs out, asserting nothing itself; the assertions after
     * each call catch a timeout.
     */
    private fun await(millis: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < deadline) {
            dart.idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun getPlatformVersionAnswersTheReleaseAndOtherMethodsAreNotImplemented() {
        assertEquals(listOf("Android ${Build.VERSION.RELEASE}"), dart.call("com.bsw.orienterring.common_pub", "getPlatformVersion"))
        // update exists only on the event channel, so calling it as a method is not implemented.
        assertEquals(listOf(Dart.NOT_IMPLEMENTED), dart.call("com.bsw.orienterring.common_pub", "update"))
    }

    @Test
    fun updateDownloadsWithProgressThenInstalls() {
        val committed = mutableListOf<Int>()
        dart.app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            // A finished session marks the commit, by which time the file must be complete.
            override fun onFinished(sessionId: Int, success: Boolean) { committed.add(sessionId) }
        })
        val events = update("/app.apk")
        await { committed.isNotEmpty() }
        // Sorting leaves the list unchanged only if the percents arrived in rising order.
        assertEquals(events.sortedBy { it as Int }, events)
        assertEquals(listOf(0, 100), listOf(events.first(), events.last()))
        assertArrayEquals(apk, file.readBytes())
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The receiver must start the confirmation intent and keep waiting rather than end the
        // stream.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(dart.app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        report(PackageInstaller.STATUS_SUCCESS)
        assertEquals(Dart.END, events.last())
    }

    @Test
    fun aFailedDownloadIsAnErrorAndLeavesNoFile() {
        val events = update("/missing")
        await { events.isNotEmpty() }
        // The 404 yields exactly one event, the Download error, and no progress.
        assertEquals("Download", (events.single() as Dart.Error).code)
        assertFalse(file.exists())
    }

    @Test
    fun cancelStopsTheEvents() {
        val events = update("/slow")
        await { events.isNotEmpty() }
        // Cancels the listen with the arguments it was opened with; the test then expects no later
        // event.
        updateApp.cancel(arguments("/slow"))
        // Lets the stalled server finish, so a download still running would have data to report.
        release.countDown()
        // Only idles for 300 ms so any late event would have time to arrive.
        await(300) { false }
        assertEquals(listOf(0), events)
    }
}
