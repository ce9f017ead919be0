/*
 * Replacement for libadb-android's AbsAdbConnectionManager (no registry here serves it), written
 * from PhoneAdb's calls. Its own plain protocol, one TCP connection a call:
 * - pairing port: "<code>\n<base64 certificate>\n", answered "OK\n" or "FAIL\n";
 * - connect port: the phone sends "<base64 nonce>\n"; the client answers
 *   "<base64 certificate>\n<base64 SHA256withRSA signature of the nonce>\n<destination>\n" and the
 *   phone "OKAY\n" (then the destination's stream) or "FAIL\n".
 */
package io.github.muntashirakon.adb

import android.os.Build
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

abstract class AbsAdbConnectionManager {
  private var api = Build.VERSION_CODES.R
  private var timeoutMs = 0
  @Volatile private var target: InetSocketAddress? = null
  private val open = ConcurrentHashMap.newKeySet<Socket>()

  abstract fun getPrivateKey(): PrivateKey
  abstract fun getCertificate(): Certificate
  abstract fun getDeviceName(): String

  fun setApi(api: Int) {
    this.api = api
  }

  fun setTimeout(timeout: Long, unit: TimeUnit) {
    timeoutMs = unit.toMillis(timeout).toInt()
  }

  /** Pairs with the code shown in Wireless debugging's Pair device dialog (Android 11+). */
  fun pair(host: String, port: Int, code: String): Boolean {
    if (api < Build.VERSION_CODES.R) throw IllegalStateException("Pairing needs Android 11 or newer")
    socket(InetSocketAddress(host, port)).use { s ->
      s.getOutputStream().write("$code\n${b64(getCertificate().encoded)}\n".toByteArray())
      return readLine(s.getInputStream()) == "OK"
    }
  }

  /** Connects to adbd on [port]; false when the phone does not trust this client. */
  fun connect(host: String, port: Int): Boolean {
    val address = InetSocketAddress(host, port)
    try {
      handshake(address, "").close()
    } catch (e: IOException) {
      return false
    }
    target = address
    return true
  }

  fun openStream(destination: String): AdbStream {
    val s = handshake(target ?: throw IOException("not connected"), destination)
    open.add(s)
    return AdbStream(s) { open.remove(s) }
  }

  /** Drops the connection and closes every stream still open. */
  fun disconnect() {
    target = null
    open.forEach { runCatching { it.close() } }
    open.clear()
  }

  private fun handshake(address: InetSocketAddress, destination: String): Socket {
    val s = socket(address)
    try {
      val nonce = Base64.getDecoder().decode(readLine(s.getInputStream()))
      val sig = Signature.getInstance("SHA256withRSA").apply {
        initSign(getPrivateKey())
        update(nonce)
      }.sign()
      s.getOutputStream().write("${b64(getCertificate().encoded)}\n${b64(sig)}\n$destination\n".toByteArray())
      if (readLine(s.getInputStream()) != "OKAY") throw IOException("adbd refused $destination")
      return s
    } catch (e: Exception) {
      s.close()
      throw e
    }
  }

  private fun socket(address: InetSocketAddress) =
    Socket().apply {
      soTimeout = timeoutMs
      connect(address, timeoutMs)
    }

  private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

  /** Unbuffered, so the bytes after the line stay in the stream. */
  private fun readLine(ins: InputStream): String? = DataInputStream(ins).readLine()
}
