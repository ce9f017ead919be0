/*
 * Drives PairService under Robolectric against Phone, which plays the phone's adbd. Each test
 * starts the service, lets Phone announce the pairing port, answers the notification's
 * RemoteInput, and checks State and the notification. type() follows the path of a real reply: the
 * action's PendingIntent reaches CodeReceiver on the main looper, and the service start that
 * CodeReceiver records is then replayed into the built service by hand. Other tests check that
 * stopping ends NSD discovery, and that PhoneAdb's key and certificate match each other and come
 * back unchanged when a new instance loads them from files.
 */
package app.syrito.plugsetup

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.os.Bundle
import android.os.Looper
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Phone

@RunWith(RobolectricTestRunner::class)
class PairServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val phone = Phone(app)
  private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val service = Robolectric.buildService(PairService::class.java)

  /**
   * Each test's app has new files, so the singleton is dropped before any PhoneAdb use.
   */
  @Before fun fresh() = forgetPhoneAdb()

  @After fun close() = phone.close()

  private fun note(key: String) = notes.getNotification(PairService.NOTE_ID).extras.getCharSequence(key).toString()

  /** Starts pairing and opens the phone's Pair device dialog; returns its code once prompted. */
  private fun prompted(): String {
    service.create().startCommand(0, 1)
    // Checked right after start, before any Pair device dialog is open.
    assertEquals("Waiting for the pairing code", note(Notification.EXTRA_TITLE))
    val code = phone.openPairingDialog()
    // The title changes only once the service has found and resolved the announced pairing port;
    // that happens on other threads, so the test polls.
    eventually { note(Notification.EXTRA_TITLE) == "Pobo: enter the pairing code" }
    return code
  }

  /** Types [code] into the note's RemoteInput; CodeReceiver's start goes to the service. */
  private fun type(code: String) {
    val action = notes.getNotification(PairService.NOTE_ID).actions[0]
    val typed = Intent()
    // The reply is stored under EXTRA_CODE, the RemoteInput key the service reads the code from.
    RemoteInput.addResultsToIntent(action.remoteInputs, typed, Bundle().apply { putString(PairService.EXTRA_CODE, code) })
    action.actionIntent.send(app, 0, typed)
    // Runs the queued broadcast, so CodeReceiver records its service start before it is read on
    // the next line.
    shadowOf(Looper.getMainLooper()).idle()
    // startId 2 marks this as the service's second command.
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
  }

  @Test
  fun `pairs with the code typed into the note`() {
    type(prompted())
    eventually { shadowOf(service.get()).isStoppedBySelf }
    assertTrue(State(app).paired)
    assertEquals("paired", State(app).pairStatus)
    assertEquals("Paired with this phone", note(Notification.EXTRA_TITLE))
  }

  @Test
  fun `a short or wrong code asks again`() {
    val code = prompted()
    // A code with five digits and a space is refused with a prompt to type again; pairStatus stays
    // "looking".
    type("12 345")
    assertEquals("Type the 6-digit code from the Pair device screen", note(Notification.EXTRA_TEXT))
    assertEquals("looking", State(app).pairStatus)
    // A 6-digit code sure to differ from the dialog's, so Phone answers FAIL and the service marks
    // the pairing failed.
    type(if (code == "000000") "111111" else "000000")
    eventually { State(app).pairStatus == "failed" }
    eventually { note(Notification.EXTRA_TEXT).startsWith("That code did not work.") }
    assertFalse(State(app).paired)
  }

  @Test
  fun `stop ends the service and its discovery`() {
    service.create().startCommand(0, 1)
    val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    // Exactly one listener on the pairing type shows that discovery started with the service.
    assertEquals(1, nsd.getDiscoveryListeners("_adb-tls-pairing._tcp")!!.size)
    service.withIntent(Intent(app, PairService::class.java).setAction(PairService.ACTION_STOP)).startCommand(0, 2)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // Checked after destroy, so the listener must be gone by then at the latest.
    service.destroy()
    assertTrue(nsd.getDiscoveryListeners("_adb-tls-pairing._tcp").isNullOrEmpty())
  }

  @Test
  fun `the pairing key is a working pair with a real certificate, made once`() {
    val adb = PhoneAdb.get(app)
    val cert = File(app.filesDir, "adb.crt").inputStream()
      .use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate
    // The certificate is self-signed: it verifies with its own public key.
    cert.verify(cert.publicKey)
    assertEquals("CN=Pobo Plug Setup", cert.subjectX500Principal.name)
    val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(File(app.filesDir, "adb.key").readBytes()))
    // Signing one byte with the key and verifying it with the certificate shows that the two
    // belong together.
    val signed = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(1) }.sign()
    assertTrue(Signature.getInstance("SHA256withRSA").apply { initVerify(cert); update(1) }.verify(signed))
    // The private constructor is called by reflection to get a second instance beside the
    // singleton; its key and certificate must match the first, so they come from the saved files
    // and are not made anew.
    val again = PhoneAdb::class.java.getDeclaredConstructor(Context::class.java)
      .apply { isAccessible = true }.newInstance(app)
    assertArrayEquals(adb.getCertificate().encoded, again.getCertificate().encoded)
    assertArrayEquals(adb.getPrivateKey().encoded, again.getPrivateKey().encoded)
  }
}
