package app.syrito.plugsetup

/** Waits up to [ms] for work on the app's own threads. */
fun eventually(ms: Long = 20_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + ms
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(20)
  }
}

/** PhoneAdb is a process-wide singleton; each test's app has new files, so it starts over. */
fun forgetPhoneAdb() =
  PhoneAdb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
