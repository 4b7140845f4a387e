package io.nekohasekai.sfa.bg

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: runs VPNService in Robolectric, as the system would, with one Wi-Fi and one
 * cellular network, for -Drun.seconds (60 by default). Not picked up by the normal test run:
 * mvn -B test -Dtest=VPNServiceRun -Drun.seconds=60
 */
@RunWith(RobolectricTestRunner::class)
class VPNServiceRun {

    @Test
    fun run() {
        givePhysicalNetworks()
        val running = RunningVpn().start()
        println("SOCKS Wi-Fi 127.0.0.1:${PhysicalSocksProxy.WIFI_PORT}, cellular 127.0.0.1:${PhysicalSocksProxy.CELLULAR_PORT}")
        println("DNS CN 127.0.0.1:${SplitDnsProxy.CN_PORT}, global 127.0.0.1:${SplitDnsProxy.GLOBAL_PORT}")
        repeat(Integer.getInteger("run.seconds", 60) * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        running.destroy()
    }
}
