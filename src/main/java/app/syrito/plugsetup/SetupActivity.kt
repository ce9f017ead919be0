/*
 * Shows the launcher screen. onCreate saves Pobo's code and server extras into State, builds a
 * status line and four buttons in code, and each button starts PairService or InstallService or
 * opens another screen. While the screen is resumed, a one-second tick rereads State and updates
 * the text, the Stop button, the Install button's enabled flag and the Open button, so progress
 * that the services write shows here within a second. onResume and onPause must stay paired, so
 * that the tick is posted once and removed while the screen is hidden.
 */
package app.syrito.plugsetup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The launcher screen. It only starts the services and shows what [State] says; the services do
 * the work, so nothing is lost when the screen goes away.
 */
class SetupActivity : Activity() {
  private lateinit var status: TextView
  private lateinit var stop: Button
  private lateinit var install: Button
  private lateinit var open: Button
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Reposts itself each second, so the single post in onResume keeps it going until onPause
   * removes it.
   */
  private val tick = object : Runnable {
    override fun run() {
      refresh()
      handler.postDelayed(this, 1_000)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Pobo's own link opens this screen with the code and server that Pobo Plug is handed.
    val st = State(this)
    // Only extras that are present overwrite State, so a plain launch keeps the code and server
    // saved by an earlier one.
    intent.getStringExtra("pobo_code")?.let { st.poboCode = it }
    intent.getStringExtra("pobo_server")?.let { st.baseUrl = it }
    // The pairing code is asked for in a notification.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      // From API 33, posting notifications needs this runtime grant; older versions skip the
      // request.
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    status = TextView(this).apply {
      setTextColor(getColor(R.color.pobo_ink))
      textSize = 16f
    }
    val pair = button("Pair with this phone") {
      // The service is started before the settings screen opens, so it is already listening when
      // the user opens Pair device with pairing code there.
      startForegroundService(Intent(this, PairService::class.java))
      startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
    }
    stop = button("Stop pairing") {
      startService(Intent(this, PairService::class.java).setAction(PairService.ACTION_STOP))
      // Set here at once rather than waiting for the service, so the refresh right after hides the
      // Stop button without waiting for the tick.
      State(this).pairStatus = "stopped"
      refresh()
    }
    install = button("Install Pobo Plug") {
      startForegroundService(Intent(this, InstallService::class.java))
    }
    open = button("Open Pobo Plug") {
      // plugIntent is given State, so the code and server saved in onCreate travel with it.
      startActivity(InstallService.plugIntent(this, State(this)))
    }
    setContentView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 48, 48, 48)
        setBackgroundColor(getColor(R.color.pobo_bg))
        listOf(status, pair, stop, install, open).forEach { addView(it) }
      },
    )
  }

  override fun onResume() {
    super.onResume()
    handler.post(tick)
  }

  override fun onPause() {
    // Removed before super, so the tick stops touching the views once the screen is paused.
    handler.removeCallbacks(tick)
    super.onPause()
  }

  private fun button(text: String, onClick: () -> Unit) =
    Button(this).apply {
      this.text = text
      setOnClickListener { onClick() }
    }

  private fun refresh() {
    val st = State(this)
    // Order decides ties. "looking" wins over an earlier paired flag, and paired wins over
    // "failed"; for example, paired=true with pairStatus "failed" shows "Paired with this phone".
    val pairing = when {
      st.pairStatus == "looking" -> "Waiting for the pairing code"
      st.paired -> "Paired with this phone"
      st.pairStatus == "failed" -> "That code did not work. Tap Pair device with pairing code again for a new one."
      else -> "Not paired yet"
    }
    // An empty installStatus is dropped, so before any install only the pairing line shows;
    // otherwise the two lines are separated by a blank line.
    status.text = listOf(pairing, st.installStatus).filter { it.isNotEmpty() }.joinToString("\n\n")
    stop.visibility = if (st.pairStatus == "looking") View.VISIBLE else View.GONE
    // Enabled only after pairing and while no install is marked as running.
    install.isEnabled = st.paired && !st.installing
    // Shown only when the last install ended with result "done".
    open.visibility = if (st.installResult == "done") View.VISIBLE else View.GONE
  }
}
