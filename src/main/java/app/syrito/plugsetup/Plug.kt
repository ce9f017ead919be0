package app.syrito.plugsetup

import android.content.Context
import android.content.pm.PackageManager
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Pobo Plug as seen from here: its installed version, its signer, and the install itself. */
object Plug {

  fun installedVersion(ctx: Context): String? =
    try {
      ctx.packageManager.getPackageInfo(BuildConfig.PLUG_PACKAGE, 0).versionName
    } catch (_: PackageManager.NameNotFoundException) {
      null
    }

  /** True only when Pobo Plug is signed with the same key as this app. */
  fun isPobos(ctx: Context): Boolean =
    ctx.packageManager.checkSignatures(ctx.packageName, BuildConfig.PLUG_PACKAGE) ==
      PackageManager.SIGNATURE_MATCH

  /**
   * Connects to this phone's adbd, downloads Pobo Plug, installs it unless that version is
   * installed already, hands over with [handOver] and switches Pobo Plug on. Returns null on
   * success, else the message to show.
   */
  fun installAndSetUp(ctx: Context, show: (String) -> Unit, handOver: () -> Boolean): String? =
    try {
      val st = State(ctx)
      show("Looking for Wireless debugging…")
      val port = connectPort(ctx)
      val adb = PhoneAdb.get(ctx)
      when {
        port <= 0 -> "Wireless debugging was not found. Turn it on and try again."
        !adb.connect("127.0.0.1", port) -> "This phone did not accept the connection. Pair again."
        else -> {
          show("Downloading Pobo Plug…")
          val apk = File(ctx.cacheDir, "plug.apk")
          URL(st.baseUrl + "/plug.apk").openStream().use { ins -> apk.outputStream().use { ins.copyTo(it) } }
          val version = ctx.packageManager.getPackageArchiveInfo(apk.path, 0)?.versionName
          st.downloaded = version
          show("Installing Pobo Plug $version…")
          val out = if (version != null && installedVersion(ctx) == version) "Success" else adb.install(apk)
          when {
            !out.startsWith("Success") -> "Pobo Plug did not install: $out"
            !handOver() -> "Pobo Plug did not take the pairing key."
            else -> {
              show("Switching Pobo Plug on…")
              val on = adb.shell("am start-foreground-service -n " + BuildConfig.PLUG_SERVICE)
              if (on.startsWith("Error")) "Pobo Plug did not switch on: $on" else null
            }
          }
        }
      }
    } catch (e: Exception) {
      "Setup stopped: ${e.message ?: e.javaClass.simpleName}"
    }

  /** The port Wireless debugging announces for connections, or -1 after 15 seconds. */
  private fun connectPort(ctx: Context): Int {
    var port = -1
    val found = CountDownLatch(1)
    val mdns = AdbMdns(ctx, "adb-tls-connect") { _, p ->
      port = p
      found.countDown()
    }
    mdns.start()
    try {
      found.await(15, TimeUnit.SECONDS)
    } finally {
      mdns.stop()
    }
    return port
  }
}
