/*
 * Test stand-in for the phone's adbd, not a real one: pairing and connect ports on 127.0.0.1,
 * announced through ShadowNsdManager, speaking the protocol of stubs/src's client. Installs go
 * through ShadowPackageManager, signed by Pobo like this app, with Pobo Plug's hand-over receiver.
 */
package standin

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import app.syrito.plugsetup.InstallService
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

class Phone(private val app: Application) : Closeable {
  private val loopback = InetAddress.getLoopbackAddress()
  private val pairing = ServerSocket(0, 50, loopback)
  private val adbd = ServerSocket(0, 50, loopback)
  private val trusted = ConcurrentHashMap.newKeySet<String>()
  private val adverts = ConcurrentHashMap(mapOf("_adb-tls-connect._tcp" to adbd.localPort))
  private val pobo = arrayOf(Signature("706f626f"))
  private val receiverThread = HandlerThread("plug-handover").apply { start() }
  @Volatile private var code: String? = null

  /** What Pobo Plug's hand-over receiver was given, once it was. */
  @Volatile var handedOver: Bundle? = null
  val pairingPort get() = pairing.localPort

  init {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = pobo
    thread(isDaemon = true) { serve(pairing, ::pair) }
    thread(isDaemon = true) { serve(adbd, ::session) }
    thread(isDaemon = true) { announce() }
  }

  /** Pair device with pairing code: a new code, and the pairing port announced while it is open. */
  fun openPairingDialog(): String {
    code = "%06d".format(SecureRandom().nextInt(1_000_000))
    adverts["_adb-tls-pairing._tcp"] = pairing.localPort
    return code!!
  }

  /** Pobo Plug's receiver: keeps the extras and says kept when key and certificate came. */
  fun registerHandoverReceiver() {
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent) {
        handedOver = i.extras
        val kept = i.getByteArrayExtra("adb_key") != null && i.getByteArrayExtra("adb_cert") != null
        resultCode = if (kept) Activity.RESULT_OK else Activity.RESULT_CANCELED
      }
    }
    app.registerReceiver(
      receiver, IntentFilter(InstallService.PLUG_HANDOVER), null, Handler(receiverThread.looper),
      Context.RECEIVER_EXPORTED,
    )
  }

  override fun close() {
    pairing.close()
    adbd.close()
    receiverThread.quitSafely()
  }

  /** mDNS: answers each discovery of an announced type, then each resolve of what it found. */
  private fun announce() {
    val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    val told = HashSet<Any>()
    while (!adbd.isClosed) {
      try {
        for ((type, port) in adverts) {
          val info = NsdServiceInfo().apply {
            serviceName = "adb-phone"
            serviceType = type
          }
          nsd.getDiscoveryListeners(type).orEmpty().filter { told.add(it to type) }.forEach { it.onServiceFound(info) }
          nsd.getResolveListeners(info).orEmpty().filter { told.add(it) }.forEach {
            it.onServiceResolved(info.apply { host = loopback; this.port = port })
          }
        }
      } catch (_: ConcurrentModificationException) {
      }
      Thread.sleep(20)
    }
  }

  private fun serve(server: ServerSocket, handle: (Socket) -> Unit) {
    while (true) {
      val s = try { server.accept() } catch (_: IOException) { return }
      thread(isDaemon = true) { s.use { runCatching { handle(it) } } }
    }
  }

  private fun pair(s: Socket) {
    val typed = line(s.getInputStream())
    val cert = line(s.getInputStream())
    val ok = typed == code && cert != null
    if (ok) trusted.add(cert!!)
    s.getOutputStream().write(if (ok) "OK\n".toByteArray() else "FAIL\n".toByteArray())
  }

  private fun session(s: Socket) {
    val ins = s.getInputStream()
    val out = s.getOutputStream()
    val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
    out.write("${Base64.getEncoder().encodeToString(nonce)}\n".toByteArray())
    val cert = line(ins) ?: return
    val signature = line(ins) ?: return
    val destination = line(ins) ?: return
    val verified = cert in trusted && java.security.Signature.getInstance("SHA256withRSA").run {
      initVerify(CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(cert).inputStream()))
      update(nonce)
      verify(Base64.getDecoder().decode(signature))
    }
    if (!verified) return out.write("FAIL\n".toByteArray())
    out.write("OKAY\n".toByteArray())
    val cmd = destination.substringAfter(':', "")
    val answer = when {
      cmd.isEmpty() -> ""
      cmd.startsWith("cmd package install -r -S ") -> install(ins, cmd.substringAfterLast(' ').toInt())
      cmd.startsWith("am start-foreground-service -n ") -> startService(cmd.substringAfterLast(' '))
      else -> "/system/bin/sh: ${cmd.substringBefore(' ')}: inaccessible or not found\n"
    }
    out.write(answer.toByteArray())
  }

  private fun install(ins: InputStream, size: Int): String {
    val apk = File.createTempFile("install", ".apk").apply { writeBytes(ins.readNBytes(size)) }
    val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)
      ?: return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed parse]\n"
    // Every installed APK gets Pobo's signatures whatever key signed it, unlike a real install,
    // which records the APK's own signer.
    info.signatures = pobo
    shadowOf(app.packageManager).installPackage(info)
    // Unlike a real install, which only adds the package, this also registers a hand-over receiver
    // in this process; a version placed by plugThere gets none.
    registerHandoverReceiver()
    return "Success\n"
  }

  private fun startService(component: String): String {
    val c = ComponentName.unflattenFromString(component)!!
    return try {
      app.packageManager.getPackageInfo(c.packageName, 0)
      app.startForegroundService(Intent().setComponent(c))
      "Starting service: Intent { cmp=${c.flattenToShortString()} }\n"
    } catch (_: PackageManager.NameNotFoundException) {
      "Error: Not found; no service started.\n"
    }
  }

  /** Unbuffered, so the bytes after the line stay in the stream. */
  private fun line(ins: InputStream): String? = DataInputStream(ins).readLine()
}
