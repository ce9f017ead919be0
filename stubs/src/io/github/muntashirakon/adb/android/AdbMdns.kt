/*
 * Replacement for libadb-android's AdbMdns, which no registry here serves, written from its
 * callers: discovers the "_<type>._tcp" service that Wireless debugging announces through
 * NsdManager, resolves it, and hands its host and port to the listener.
 */
package io.github.muntashirakon.adb.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class AdbMdns(ctx: Context, type: String, private val listener: (String?, Int) -> Unit) {
  private val nsd = ctx.getSystemService(NsdManager::class.java)
  private val serviceType = "_$type._tcp"
  @Volatile private var running = false

  private val discovery = object : NsdManager.DiscoveryListener {
    override fun onServiceFound(info: NsdServiceInfo) =
      nsd.resolveService(
        info,
        object : NsdManager.ResolveListener {
          override fun onServiceResolved(info: NsdServiceInfo) {
            if (running) listener(info.host?.hostAddress, info.port)
          }
          override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
        },
      )
    override fun onServiceLost(info: NsdServiceInfo) {}
    override fun onDiscoveryStarted(serviceType: String) {}
    override fun onDiscoveryStopped(serviceType: String) {}
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
  }

  fun start() {
    running = true
    nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery)
  }

  fun stop() {
    if (!running) return
    running = false
    nsd.stopServiceDiscovery(discovery)
  }
}
