/*
 * Finds the wireless-debugging pairing port through mDNS and pairs with it using a code the user
 * types into the notification, all inside a foreground service. The first plain start creates the
 * channel, goes foreground and starts the AdbMdns search. Each new port replaces the stored one
 * and reposts a note with a RemoteInput action. CodeReceiver turns the typed reply into an
 * ACTION_CODE start of this same service, and pairWith handles it on a background thread through
 * PhoneAdb. Success records the result in State and stops discovery and the service, while failure
 * asks for a new code.
 */
package app.syrito.plugsetup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import io.github.muntashirakon.adb.android.AdbMdns

/**
 * Holds the pairing port in the foreground and turns a typed code into a
 * paired device.
 *
 * Pairing stays inside the app: the code comes back through a RemoteInput on
 * the notification action.
 */
class PairService : Service() {
  /**
   * Non-null while discovery runs, and it also keeps a repeated start from opening a second
   * search.
   */
  private var mdns: AdbMdns? = null

  /**
   * Holds the latest pairing port, or -1 before one is seen. It is written by the discovery
   * callback and read when a code arrives.
   */
  @Volatile
  private var port: Int = -1

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Intents that carry an action are commands to the running service, and they return without
    // repeating the foreground setup.
    when (intent?.action) {
      ACTION_STOP -> {
        stopSelf()
        return START_NOT_STICKY
      }
      ACTION_CODE -> {
        // Keeps only digits, so a code typed as "123 456" becomes 123456, and a missing extra
        // becomes empty and is rejected in pairWith.
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty().filter { it.isDigit() }
        pairWith(code)
        return START_NOT_STICKY
      }
    }

    ensureChannel(this)
    startForeground(NOTE_ID, waiting(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    State(this).pairStatus = "looking"

    if (mdns == null) {
      mdns = AdbMdns(this, "adb-tls-pairing") { _, port ->
        if (port > 0 && port != this.port) {
          this.port = port
          notify(askForCode())
        }
      }.also { it.start() }
    }
    return START_NOT_STICKY
  }

  private fun pairWith(code: String) {
    // The port is read once, so the port that was checked is the same one used for pairing.
    val endpoint = port
    // Asks again when the code is not exactly six digits or when no port has been found yet.
    if (code.length != 6 || endpoint <= 0) {
      notify(askForCode("Type the 6-digit code from the Pair device screen"))
      return
    }
    notify(simple("Pairing…", "One moment"))
    Thread {
      // An exception during pairing counts as a failed attempt, the same as a false result.
      val ok = try {
        // The pairing port is on this same device, so the loopback address is used.
        PhoneAdb.get(this).pair("127.0.0.1", endpoint, code)
      } catch (e: Exception) {
        Log.w(TAG, "pair failed: $e")
        false
      }
      val st = State(this)
      if (ok) {
        st.paired = true
        st.pairStatus = "paired"
        // Stops discovery here on success, and onDestroy does the same when the service ends
        // before pairing finishes.
        mdns?.stop()
        mdns = null
        notify(simple("Paired with this phone", "Go back to Pobo Plug Setup to install Pobo Plug", openSetup = true))
        // DETACH leaves the success note in place so that tapping it can reopen the setup screen.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
      } else {
        st.pairStatus = "failed"
        // The port and discovery stay in place, so the user can enter a fresh code from a new
        // pairing dialog in the same note.
        notify(askForCode("That code did not work. Tap Pair device with pairing code again for a new one."))
      }
    }.start()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  // Stop looking for the pairing port if the service goes away before
  // pairing finished.
  override fun onDestroy() {
    mdns?.stop()
    mdns = null
    super.onDestroy()
  }

  private fun waiting(): Notification =
    simple("Waiting for the pairing code", "In Wireless debugging, tap Pair device with pairing code.")

  private fun askForCode(text: String = "Tap Enter code and type the 6-digit Wi-Fi pairing code. Don't see Enter code? Tap the small arrow on this notification."): Notification {
    val input = RemoteInput.Builder(EXTRA_CODE).setLabel("6-digit code").build()
    // FLAG_MUTABLE lets the system add the typed reply to this intent, and FLAG_UPDATE_CURRENT
    // keeps a single pending intent for request code 1.
    val intent = PendingIntent.getBroadcast(
      this, 1, Intent(this, CodeReceiver::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
    val action = Notification.Action.Builder(null, "Enter code", intent)
      .addRemoteInput(input)
      .build()
    return Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_booker_monochrome)
      .setContentTitle("Pobo: enter the pairing code")
      .setContentText(text)
      .setStyle(Notification.BigTextStyle().bigText(text))
      .addAction(action)
      .setOngoing(true)
      .build()
  }

  private fun simple(title: String, text: String, openSetup: Boolean = false): Notification =
    Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_booker_monochrome)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(Notification.BigTextStyle().bigText(text))
      .setOngoing(!openSetup)
      .also { b ->
        if (openSetup) {
          // SINGLE_TOP reuses the setup screen if it is already on top instead of opening another
          // one.
          b.setAutoCancel(true).setContentIntent(
            PendingIntent.getActivity(
              this, 2, Intent(this, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
              PendingIntent.FLAG_IMMUTABLE,
            ),
          )
        }
      }
      .build()

  /**
   * Every note uses NOTE_ID, so each call replaces the note shown before.
   */
  private fun notify(n: Notification) {
    getSystemService(NotificationManager::class.java).notify(NOTE_ID, n)
  }

  /** Receives the typed code from the RemoteInput action, to this service. */
  class CodeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      // Does nothing when the broadcast carries no RemoteInput result.
      val code = RemoteInput.getResultsFromIntent(intent)
        ?.getCharSequence(EXTRA_CODE)?.toString() ?: return
      // Hands the raw text to onStartCommand, where non-digits are stripped before pairWith checks
      // it.
      ctx.startService(
        Intent(ctx, PairService::class.java)
          .setAction(ACTION_CODE)
          .putExtra(EXTRA_CODE, code),
      )
    }
  }

  companion object {
    const val CHANNEL = "pairing"
    const val NOTE_ID = 7
    const val EXTRA_CODE = "code"
    const val ACTION_CODE = "app.syrito.plugsetup.CODE"
    const val ACTION_STOP = "app.syrito.plugsetup.STOP"

    fun ensureChannel(ctx: Context) {
      val nm = ctx.getSystemService(NotificationManager::class.java)
      // Both services call this before going foreground, and the channel is created only when it
      // is missing.
      if (nm.getNotificationChannel(CHANNEL) == null) {
        nm.createNotificationChannel(
          NotificationChannel(CHANNEL, "Pairing with this phone", NotificationManager.IMPORTANCE_HIGH),
        )
      }
    }

    private const val TAG = "PoboPlugSetup"
  }
}
