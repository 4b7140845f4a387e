package io.nekohasekai.sfa.bg

import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.util.Log
import kotlin.concurrent.thread

class VPNService : VpnService() {

    private companion object {
        private const val TAG = "VPNService"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PhysicalNetworkManager.start(this)
        SplitDnsProxy.start()
        // PhysicalSocksProxy.start blocks until both bridges listen, while the cellular bridge
        // service it binds is created on the main thread, so it runs on a thread of its own.
        thread(name = "PhysicalSocksProxy") {
            runCatching { PhysicalSocksProxy.start(this) }
                .onFailure { Log.e(TAG, "start SOCKS bridges", it) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        PhysicalSocksProxy.stop()
        SplitDnsProxy.stop()
        PhysicalNetworkManager.stop(this)
        super.onDestroy()
    }

    fun onPhysicalNetworksChanged(networks: Array<Network>) {
        setUnderlyingNetworks(networks)
    }
}
