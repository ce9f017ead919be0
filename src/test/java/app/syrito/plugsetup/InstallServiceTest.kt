/*
 * Runs InstallService under Robolectric against Phone, which plays the phone's adbd, and a
 * PoboServer serving target/plug.apk. It then checks what State, the package manager, the
 * hand-over receiver and the notification end up holding. Before each test, the PhoneAdb singleton
 * is cleared, the app pairs with Phone, and State is pointed at the server. install() starts the
 * service and polls until it stops itself. The cases cover a normal install, the done
 * notification, a Pobo Plug signed with another key, an already installed version that needs a
 * second hand-over, a missing APK, and a second start while one runs.
 */
package app.syrito.plugsetup

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Phone
import standin.PoboServer

@RunWith(RobolectricTestRunner::class)
class InstallServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val phone = Phone(app)
  private val server = PoboServer(File("target/plug.apk"))
  private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val st = State(app)
  private val service = Robolectric.buildService(InstallService::class.java)

  @Before
  fun paired() {
    // Cleared before pairing; otherwise the PhoneAdb from an earlier test, tied to that test's
    // files, would be reused.
    forgetPhoneAdb()
    // Pairing makes Phone trust this client's certificate, which every later connect needs.
    PhoneAdb.get(app).pair("127.0.0.1", phone.pairingPort, phone.openPairingDialog())
    st.poboCode = "PB-42"
    st.baseUrl = server.url
  }

  @After
  fun close() {
    phone.close()
    server.close()
  }

  private fun install() {
    service.create().startCommand(0, 1)
    // The service works off the main thread, so the test polls until it calls stopSelf.
    eventually { shadowOf(service.get()).isStoppedBySelf }
  }

  private fun note() = notes.getNotification(InstallService.NOTE_ID)

  /** Pobo Plug at the served APK's version, there before the install starts. */
  private fun plugThere(signatures: Array<Signature>) =
    shadowOf(app.packageManager).installPackage(
      PackageInfo().also {
        it.packageName = BuildConfig.PLUG_PACKAGE
        // Same version as the served APK, so installAndSetUp skips the adb install and goes
        // straight to the hand-over.
        it.versionName = "2.0.0"
        it.signatures = signatures
      },
    )

  @Test
  fun `installs Pobo Plug, hands over and switches it on`() {
    install()
    assertEquals("done", st.installResult)
    assertEquals("2.0.0", Plug.installedVersion(app))
    assertEquals(BuildConfig.PLUG_SERVICE, shadowOf(app).nextStartedService.component!!.flattenToString())
    val given = phone.handedOver!!
    assertArrayEquals(File(app.filesDir, "adb.key").readBytes(), given.getByteArray("adb_key"))
    assertArrayEquals(File(app.filesDir, "adb.crt").readBytes(), given.getByteArray("adb_cert"))
    assertEquals("PB-42", given.getString("pobo_code"))
    assertEquals(server.url, given.getString("pobo_server"))
    assertEquals("Pobo Plug is installed", note().extras.getString(Notification.EXTRA_TITLE))
  }

  @Test
  fun `the done note opens Pobo Plug with code and server`() {
    install()
    val open = shadowOf(note().contentIntent).savedIntent
    assertEquals(BuildConfig.PLUG_ACTIVITY, open.component!!.flattenToString())
    assertEquals("PB-42", open.getStringExtra("pobo_code"))
    assertEquals(server.url, open.getStringExtra("pobo_server"))
  }

  @Test
  fun `a Plug signed otherwise gets nothing`() {
    // Because this version is already present, no install runs and Phone registers no receiver
    // itself; the receiver registered by hand must still see nothing, because the signer differs.
    plugThere(arrayOf(Signature("0bad")))
    phone.registerHandoverReceiver()
    install()
    assertNull(phone.handedOver)
    assertEquals("failed", st.installResult)
    assertEquals("Pobo Plug did not take the pairing key.", st.installStatus)
    // On failure the notification opens the setup screen instead of Pobo Plug.
    assertEquals(SetupActivity::class.java.name, shadowOf(note().contentIntent).savedIntent.component!!.className)
  }

  @Test
  fun `goes again once when the downloaded version is installed already`() {
    plugThere(app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES).signatures!!)
    service.create().startCommand(0, 1)
    // Pobo Plug's receiver is not up at the first hand-over, only by the second.
    eventually { st.installStatus == "Finishing the setup…" }
    // Registered only now, so the first hand-over finds no receiver and only the retried one can
    // succeed.
    phone.registerHandoverReceiver()
    eventually { shadowOf(service.get()).isStoppedBySelf }
    assertEquals("done", st.installResult)
  }

  @Test
  fun `a server without the APK ends failed`() {
    st.baseUrl = server.url + "/gone"
    install()
    assertEquals("failed", st.installResult)
    assertNull(Plug.installedVersion(app))
  }

  @Test
  fun `a second start while one runs changes nothing`() {
    // Set directly, as if a run were already in progress; it is reset in finally so later tests in
    // the same process see false.
    InstallService.running = true
    try {
      service.create().startCommand(0, 1)
    } finally {
      InstallService.running = false
    }
    // The refused start neither marked an install as running nor posted a notification.
    assertFalse(st.installing)
    assertNull(note())
  }
}
