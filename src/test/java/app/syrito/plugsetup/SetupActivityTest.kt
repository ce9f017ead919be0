/*
 * Walks SetupActivity through one launch: Pobo's extras land in State, then each button is
 * clicked, and State is changed by hand to play the part of the services' progress. The screen
 * rereads State only on its one-second tick, so each change is followed by advancing the paused
 * main looper by one second before the views are checked. Started services and activities are read
 * from Robolectric's recorded queues; none of them actually runs.
 */
package app.syrito.plugsetup

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val st = State(app)

  private fun aSecondLater() = shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)

  @Test
  fun `the launcher screen keeps Pobo's extras, shows the state and starts each step`() {
    // The launcher intent starts the activity as the home screen would, with Pobo's two extras
    // added.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
      .putExtra("pobo_code", "PB-42").putExtra("pobo_server", "http://pobo.test")
    val activity = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
    assertEquals("PB-42", st.poboCode)
    assertEquals("http://pobo.test", st.baseUrl)

    // Views are found by position and text, because the screen builds them in code without ids.
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val views = (0 until root.childCount).map { root.getChildAt(it) }
    val status = views[0] as TextView
    fun button(text: String) = views.filterIsInstance<Button>().single { it.text == text }
    val (pair, stop, install, open) =
      listOf("Pair with this phone", "Stop pairing", "Install Pobo Plug", "Open Pobo Plug").map(::button)
    // Fresh State: not paired, so Install starts disabled.
    assertEquals("Not paired yet", status.text.toString())
    assertFalse(install.isEnabled)

    pair.performClick()
    assertEquals(PairService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    // Pair records both a PairService start and the developer settings screen.
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)

    st.pairStatus = "looking"
    aSecondLater()
    assertEquals("Waiting for the pairing code", status.text.toString())
    stop.performClick()
    // The Stop click sets pairStatus and refreshes by itself, so no tick is needed before the next
    // checks.
    assertEquals(PairService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    assertEquals("stopped", st.pairStatus)
    assertEquals(View.GONE, stop.visibility)

    st.paired = true
    aSecondLater()
    assertTrue(install.isEnabled)
    install.performClick()
    assertEquals(InstallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    st.installing = true
    aSecondLater()
    // installing=true disables the button even though paired is still true.
    assertFalse(install.isEnabled)
    // Open stays hidden until installResult is "done".
    assertEquals(View.GONE, open.visibility)

    st.installing = false
    st.installResult = "done"
    aSecondLater()
    open.performClick()
    // The opened intent carries the code and server that State kept from the launch.
    val plug = shadowOf(activity).nextStartedActivity
    assertEquals(BuildConfig.PLUG_ACTIVITY, plug.component!!.flattenToString())
    assertEquals("PB-42", plug.getStringExtra("pobo_code"))
    assertEquals("http://pobo.test", plug.getStringExtra("pobo_server"))
  }
}
