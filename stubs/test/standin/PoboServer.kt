/*
 * Test stand-in for the Pobo server: serves Pobo Plug's APK at /plug.apk on 127.0.0.1, and nothing
 * else (any other path answers 404).
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class PoboServer(apk: File) : Closeable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/plug.apk") { ex ->
      val bytes = apk.readBytes()
      ex.sendResponseHeaders(200, bytes.size.toLong())
      ex.responseBody.use { it.write(bytes) }
    }
    start()
  }

  /** For State.baseUrl. */
  val url = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)
}
