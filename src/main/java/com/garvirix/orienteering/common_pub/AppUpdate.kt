/*
 * Runs an app update in two stages on a scope tied to one Job: the download on the IO dispatcher,
 * then the installer session back on the main thread. The install starts only after the download
 * finishes without error. A broadcast receiver then waits for the installer's status and either
 * ends the stream or reports an error. The receiver and context are kept in fields so cancel() can
 * unregister the receiver and cancel the job, whether called from outside or by the receiver
 * itself.
 */
package com.garvirix.orienteering.common_pub

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads a version's APK into the cache, then hands it to the system installer. Events go to the
 * sink on the main thread: the progress percent, then the end of the stream once installed, or an
 * error ("Download" or "Install").
 */
class AppUpdate {
  /**
   * Parent of every update coroutine. Once cancelled it stays cancelled, so a launch after
   * cancel() never runs its body, and an instance serves one update.
   */
  private val job = Job()
  private val scope = CoroutineScope(job + Dispatchers.Main)
  private var context: Context? = null
  private var receiver: BroadcastReceiver? = null

  fun update(context: Context, url: String, version: String, events: EventChannel.EventSink) {
    this.context = context
    // For version "2.0" the file is update-2.0.apk in the cache directory; the same version
    // overwrites an earlier file.
    val file = File(context.cacheDir, "update-$version.apk")
    scope.launch {
      try {
        withContext(Dispatchers.IO) { download(url, file, events) }
      } catch (e: Exception) {
        // A failed or cancelled download leaves no partial file behind.
        file.delete()
        // Cancellation is rethrown so the coroutine ends quietly; catching it here would send a
        // "Download" error after cancel().
        if (e is CancellationException) throw e
        events.error("Download", e.message, null)
        return@launch
      }
      try {
        install(context, file, events)
      } catch (e: IOException) {
        events.error("Install", e.message, null)
      }
    }
  }

  /** Stops the download or the wait for the installer; no event follows. */
  fun cancel() {
    job.cancel()
    receiver?.let { context?.unregisterReceiver(it) }
    receiver = null
  }

  private suspend fun download(url: String, file: File, events: EventChannel.EventSink) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      // Any status other than 200, such as a 404, fails before any byte is read or any event is
      // sent.
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        throw IOException("HTTP ${connection.responseCode} ${connection.responseMessage}")
      }
      // This is -1 when the server gives no length, and then every percent below works out to 0.
      val total = connection.contentLengthLong
      var read = 0L
      // Starting at -1 makes the first check send 0 before anything is read.
      var sent = -1
      connection.inputStream.use { input ->
        file.outputStream().use { output ->
          val buffer = ByteArray(8192)
          while (true) {
            // Worked before each read. With 200000 bytes in total, one 8192-byte read gives
            // 8192*100/200000 = 4. Reaching the total gives 100 on the pass that then finds the
            // end of the stream.
            val percent = if (total > 0) (read * 100 / total).toInt() else 0
            // A percent is sent only when it grows, so each value goes out at most once and in
            // rising order.
            if (percent > sent) {
              sent = percent
              withContext(Dispatchers.Main) { events.success(percent) }
            }
            val n = input.read(buffer)
            if (n < 0) break
            // Cancellation is checked after each read and before writing. A blocked read is not
            // interrupted, so cancelling takes effect once data or the end arrives.
            currentCoroutineContext().ensureActive()
            output.write(buffer, 0, n)
            read += n
          }
        }
      }
      // Without a length the percent stays 0 until the whole file is there.
      if (sent < 100) withContext(Dispatchers.Main) { events.success(100) }
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Streams the file into a new full-install session and commits it; the outcome arrives later as
   * a broadcast to the receiver built here.
   */
  private fun install(context: Context, file: File, events: EventChannel.EventSink) {
    val installer = context.packageManager.packageInstaller
    val sessionId = installer.createSession(
      PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    )
    val action = "${context.packageName}.APP_UPDATE_STATUS"
    val statusReceiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context, intent: Intent) {
        // Only the installer's reports carry a status.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
          // The installer wants the user's consent. Its confirmation screen comes as an intent
          // extra and is started, and the receiver stays registered for the final status.
          PackageInstaller.STATUS_PENDING_USER_ACTION -> {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // NEW_TASK is set because the context given to update() need not be an activity.
            confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
          }
          PackageInstaller.STATUS_SUCCESS -> events.endOfStream()
          else -> events.error("Install", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), null)
        }
        // Success or failure is final: cancel() unregisters this receiver and cancels the job, so
        // nothing more reaches the sink.
        cancel()
      }
    }
    receiver = statusReceiver
    // Registered before the commit so no status arrives unheard; not exported, so only broadcasts
    // from within the app reach it.
    ContextCompat.registerReceiver(context, statusReceiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    // The session id as request code keeps the pending intents of different sessions apart;
    // FLAG_MUTABLE lets the installer add its status extras.
    val status = PendingIntent.getBroadcast(
      context, sessionId, Intent(action).setPackage(context.packageName),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )
    // The write stream is synced and closed before commit, and use closes the session afterwards.
    installer.openSession(sessionId).use { session ->
      session.openWrite(file.name, 0, file.length()).use { output ->
        file.inputStream().use { it.copyTo(output) }
        session.fsync(output)
      }
      session.commit(status.intentSender)
    }
  }
}
