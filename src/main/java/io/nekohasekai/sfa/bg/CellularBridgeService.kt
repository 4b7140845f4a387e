package io.nekohasekai.sfa.bg

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

/**
 * The cellular SOCKS bridge on PhysicalSocksProxy.CELLULAR_PORT, created when PhysicalSocksProxy
 * binds it.
 */
class CellularBridgeService : Service() {

    private companion object {
        private const val TAG = "CellularBridgeService"
    }

    private val server = PhysicalSocksServer(
        PhysicalSocksProxy.CELLULAR_PORT,
        {
            // With no cellular held, this bridge routes over Wi-Fi instead.
            PhysicalNetworkManager.cellularNetwork() ?: PhysicalNetworkManager.wifiNetwork()
        },
        { Log.d(TAG, "cellular $it") },
        { Log.w(TAG, "cellular $it") }
    )

    override fun onCreate() {
        super.onCreate()
        runCatching { server.start() }.onFailure { Log.e(TAG, "start cellular bridge", it) }
    }

    override fun onBind(intent: Intent): IBinder = Binder()

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }
}
