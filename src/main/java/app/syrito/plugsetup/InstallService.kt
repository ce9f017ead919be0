/*
 * Installs Pobo Plug from a foreground service on a worker thread, and reports progress through
 * State fields and one notification kept under NOTE_ID. onStartCommand checks the shared running
 * flag so only one sequence runs at a time, then starts the foreground notification. The worker
 * calls Plug.installAndSetUp with a progress callback and with handOver as the hand-over step, and
 * it retries once under one condition. At the end it writes installResult, posts a final tappable
 * note, clears running, detaches the note and stops the service.
 */
package app.syrito.plugsetup

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The installer. Runs straight through, then hands over and removes itself.
 *
 * A foreground service, so the sequence does not depend on the activity being
 * on screen. State is reported through [State] and the notification; the
 * activity, when it is on screen, merely reads the state.
 */
class InstallService : Service() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val state = State(this)
    // A second start while a sequence is running returns at once, and the thread already running
    // keeps the state and the notification.
    if (running) return START_NOT_STICKY
    running = true

    PairService.ensureChannel(this)
    startForeground(
      NOTE_ID,
      note("Installing Pobo Plug", "Keep this phone unlocked for a minute."),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
    )
    // Clearing installResult keeps a reader from seeing the outcome of an earlier run while this
    // one is in progress.
    state.installing = true
    state.installResult = ""

    Thread {
      // Each progress line goes to State and to the ongoing notification, and it replaces the
      // previous line because every note shares NOTE_ID.
      fun show(line: String) {
        state.installStatus = line
        notifyNote(note("Installing Pobo Plug", line))
      }
      // A null result is treated as success, and any other value is shown to the user as the
      // failure message.
      var result: String? = Plug.installAndSetUp(this, ::show) { handOver(state) }
      // Failed, though the downloaded version is installed already: wait a
      // moment and go again, once.
      if (result != null && state.downloaded != null &&
        Plug.installedVersion(this) == state.downloaded
      ) {
        show("Finishing the setup…")
        Thread.sleep(4_000)
        result = Plug.installAndSetUp(this, ::show) { handOver(state) }
      }
      state.installing = false

      // Cleared before the final note is posted, so a new start may begin another sequence while
      // this thread is still finishing.
      running = false
      if (result == null) {
        state.installStatus =
          "Done. Pobo Plug is installed and switched on. " +
            "Setup removes itself now: Pobo Plug installs its own updates."
        state.updateToken = null
        state.installResult = "done"
        notifyNote(note("Pobo Plug is installed", "Tap to open Pobo Plug.", openPlug = true))
      } else {
        state.installStatus = result
        state.installResult = "failed"
        notifyNote(note("Pobo Plug is not set up yet", result, openSetup = true))
      }
      // DETACH keeps the final note on screen after the service leaves the foreground, so the user
      // can still tap it.
      stopForeground(STOP_FOREGROUND_DETACH)
      stopSelf()
    }.start()
    return START_NOT_STICKY
  }

  /**
   * Hands our pairing key and certificate to Pobo Plug. No answer within ten
   * seconds is reported as not kept.
   */
  private fun handOver(st: State): Boolean {
    // Returns false without sending anything when Plug.isPobos says no or when either key file is
    // missing.
    if (!Plug.isPobos(this)) return false
    val key = File(filesDir, "adb.key")
    val cert = File(filesDir, "adb.crt")
    if (!key.exists() || !cert.exists()) return false

    // The latch blocks the calling thread until the ordered broadcast reaches its final receiver,
    // and kept stays false unless that receiver runs.
    val latch = CountDownLatch(1)
    var kept = false
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent) {
        // The broadcast starts with RESULT_CANCELED, so kept becomes true only if the receiving
        // side set RESULT_OK.
        kept = resultCode == Activity.RESULT_OK
        latch.countDown()
      }
    }
    val intent = Intent(PLUG_HANDOVER)
      .setComponent(ComponentName(BuildConfig.PLUG_PACKAGE, "app.syrito.porteragent.HandoverReceiver"))
      .putExtra("adb_key", key.readBytes())
      .putExtra("adb_cert", cert.readBytes())
      .putExtra("pobo_code", st.poboCode)
      .putExtra("pobo_server", st.baseUrl)
      .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

    // The final receiver runs on its own looper, so it can deliver the result while the calling
    // thread is blocked in await.
    val thread = HandlerThread("handover").apply { start() }
    try {
      sendOrderedBroadcast(
        intent, null, receiver, Handler(thread.looper), Activity.RESULT_CANCELED, null, null,
      )
      // A timeout is not told apart from an answer here, and kept simply keeps its value, which is
      // false if no answer came.
      latch.await(10, TimeUnit.SECONDS)
    } catch (_: Throwable) {
      // Treated as not kept.
    }
    // quitSafely still runs messages that are already due before the looper stops.
    thread.quitSafely()
    return kept
  }

  private fun note(
    title: String,
    text: String,
    openPlug: Boolean = false,
    openSetup: Boolean = false,
  ): Notification =
    Notification.Builder(this, PairService.CHANNEL)
      .setSmallIcon(R.drawable.ic_booker_monochrome)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(Notification.BigTextStyle().bigText(text))
      .setOnlyAlertOnce(true)
      .setOngoing(!openPlug && !openSetup) // tapping the success dismisses it
      .also { b ->
        val intent = when {
          // A fresh State supplies the code and server to pass to Pobo Plug.
          openPlug -> plugIntent(this, State(this))
          openSetup -> Intent(this, SetupActivity::class.java)
          else -> null
        }
        // Only the success and failure notes get a tap target, and progress notes stay ongoing
        // with none.
        if (intent != null) {
          b.setAutoCancel(true).setContentIntent(
            PendingIntent.getActivity(
              this, 3, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
              PendingIntent.FLAG_IMMUTABLE,
            ),
          )
        }
      }
      .build()

  private fun notifyNote(n: Notification) {
    getSystemService(NotificationManager::class.java).notify(NOTE_ID, n)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * Uses the same channel as PairService but a different id (PairService uses 7), so the two
     * notes never replace each other.
     */
    const val NOTE_ID = 8
    const val PLUG_HANDOVER = "app.syrito.plug.HANDOVER"
    /**
     * Volatile because the flag is set in onStartCommand and cleared on the worker thread.
     */
    @Volatile
    var running = false

    /** Opens Pobo Plug's setup screen with our code and server. */
    fun plugIntent(ctx: Context, st: State): Intent {
      // PLUG_ACTIVITY must have the form package/class, and a value with no slash throws when
      // destructured into two parts.
      val (pkg, cls) = BuildConfig.PLUG_ACTIVITY.split('/')
      return Intent()
        .setComponent(ComponentName(pkg, cls))
        .putExtra("pobo_code", st.poboCode)
        .putExtra("pobo_server", st.baseUrl)
    }
  }
}
