/*
 * Starts a local SOCKS server on the Wi-Fi port that uses the held Wi-Fi network, or cellular when
 * no Wi-Fi is held, and binds CellularBridgeService. It then waits until both ports accept
 * loopback connections. One service owns the proxy at a time, and start first releases whatever a
 * previous start left. Starting the server, binding and waiting all happen outside the lock, so
 * start rechecks ownership afterwards. Any failure releases the server and binding and rethrows.
 */
package io.nekohasekai.sfa.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

internal object PhysicalSocksProxy {

    /**
     * Nothing in this object listens on CELLULAR_PORT; start only probes it after binding the
     * cellular bridge service.
     */
    const val WIFI_PORT = 17890
    const val CELLULAR_PORT = 17891
    private const val BRIDGE_TIMEOUT_MS = 10_000L

    private const val TAG = "PhysicalSocksProxy"

    private val lock = Any()
    private var wifiServer: PhysicalSocksServer? = null
    private var owner: VPNService? = null
    /**
     * True only when bindService succeeded, so stopLocked never unbinds a connection that was not
     * bound.
     */
    private var cellularBound = false

    fun start(service: VPNService) {
        val newWifi = synchronized(lock) {
            stopLocked()
            owner = service
            PhysicalSocksServer(
                WIFI_PORT,
                {
                    // Yields null when neither network is held.
                    PhysicalNetworkManager.wifiNetwork() ?: PhysicalNetworkManager.cellularNetwork()
                },
                { Log.d(TAG, "wifi $it") },
                { Log.w(TAG, "wifi $it") }
            ).also { wifiServer = it }
        }

        try {
            newWifi.start()
            val bound = service.bindService(
                Intent(service, CellularBridgeService::class.java),
                cellularConnection,
                Context.BIND_AUTO_CREATE
            )
            synchronized(lock) {
                // stop, or a start for another service, may have run since the lock was released
                // and found nothing of this start's to release; then this start releases its own.
                if (owner !== service) {
                    newWifi.stop()
                    if (bound) service.unbindService(cellularConnection)
                    return
                }
                cellularBound = bound
            }
            // Runs after cellularBound is recorded. When the bind returned false, the catch runs
            // stopLocked, which then skips unbinding.
            check(bound) { "failed to bind cellular bridge service" }
            // Each port may take up to 10 s, so start can block for about 20 s in total.
            awaitBridgeListening(WIFI_PORT, "Wi-Fi")
            awaitBridgeListening(CELLULAR_PORT, "cellular")
        } catch (error: Exception) {
            // Releases the server and binding recorded under the lock, then rethrows to the
            // caller.
            synchronized(lock) {
                stopLocked()
            }
            throw error
        }
    }

    fun stop() {
        synchronized(lock) {
            stopLocked()
        }
    }

    /**
     * Tries a connect with a 250 ms timeout, then sleeps 100 ms, until the 10 s deadline passes.
     * Each probe socket is closed at once. On timeout, error throws IllegalStateException.
     */
    private fun awaitBridgeListening(port: Int, name: String) {
        val endpoint = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)
        val deadline = SystemClock.elapsedRealtime() + BRIDGE_TIMEOUT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            try {
                Socket().use { socket -> socket.connect(endpoint, 250) }
                Log.d(TAG, "$name bridge listening on 127.0.0.1:$port")
                return
            } catch (ignored: IOException) {
                // Not listening yet; retry until the deadline.
            }
            Thread.sleep(100)
        }
        error("$name socks bridge did not start on 127.0.0.1:$port within ${BRIDGE_TIMEOUT_MS}ms")
    }

    /**
     * Caller must hold lock. Unbinding goes through owner, so owner must be cleared only after it,
     * or the binding could not be released.
     */
    private fun stopLocked() {
        wifiServer?.stop()
        wifiServer = null
        if (cellularBound) {
            runCatching { owner?.unbindService(cellularConnection) }
        }
        cellularBound = false
        owner = null
    }

    /**
     * Both callbacks only log; the proxy keeps no reference to the bridge's binder.
     */
    private val cellularConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d(TAG, "cellular bridge connected")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.w(TAG, "cellular bridge disconnected")
        }
    }
}
