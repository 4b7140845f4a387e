package io.nekohasekai.sfa.bg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class VPNServiceTest {

    private fun udpBound(port: Int) =
        runCatching { DatagramSocket(InetSocketAddress("127.0.0.1", port)).close() }.isFailure

    @Test
    fun startHoldsNetworksAndOpensPortsUntilDestroyed() {
        val (wifi, cellular) = givePhysicalNetworks()
        val running = RunningVpn().start()
        assertEquals(wifi, PhysicalNetworkManager.wifiNetwork())
        assertEquals(cellular, PhysicalNetworkManager.cellularNetwork())
        assertTrue(udpBound(SplitDnsProxy.CN_PORT) && udpBound(SplitDnsProxy.GLOBAL_PORT))

        running.destroy()
        assertEquals(null, PhysicalNetworkManager.wifiNetwork())
        assertFalse(isListening(PhysicalSocksProxy.WIFI_PORT) || isListening(PhysicalSocksProxy.CELLULAR_PORT))
        assertFalse(udpBound(SplitDnsProxy.CN_PORT) || udpBound(SplitDnsProxy.GLOBAL_PORT))
    }
}
