/*
 * Replacement for libadb-android's AdbStream, which no registry here serves, written from
 * PhoneAdb's calls: one destination's stream over its own TCP connection to adbd.
 */
package io.github.muntashirakon.adb

import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

class AdbStream internal constructor(private val socket: Socket, private val closed: () -> Unit) {
  fun openInputStream(): InputStream = socket.getInputStream()

  /** Closing it ends only the sending side, so the answer can still be read. */
  fun openOutputStream(): OutputStream =
    object : FilterOutputStream(socket.getOutputStream()) {
      override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
      override fun close() {
        flush()
        socket.shutdownOutput()
      }
    }

  fun close() {
    socket.close()
    closed()
  }
}
