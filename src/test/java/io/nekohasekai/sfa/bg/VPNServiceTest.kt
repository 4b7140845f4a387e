/*
 * Starts VPNService as the system does and checks that it holds both physical networks and both
 * DNS ports. Destroying it must clear the Wi-Fi slot and, shortly after, free both SOCKS and both
 * DNS ports.
 */
package io.nekohasekai.sfa.bg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VPNServiceTest {

    @Test
    fun startHoldsNetworksAndOpensPortsUntilDestroyed() {
        val (wifi, cellular) = givePhysicalNetworks()
        val running = RunningVpn().start()
        assertEquals(wifi, PhysicalNetworkManager.wifiNetwork())
        assertEquals(cellular, PhysicalNetworkManager.cellularNetwork())
        // udpFree is false while the DNS proxy still holds a port.
        assertFalse(udpFree(SplitDnsProxy.CN_PORT) || udpFree(SplitDnsProxy.GLOBAL_PORT))

        running.destroy()
        assertEquals(null, PhysicalNetworkManager.wifiNetwork())
        // A socket closed under a blocked thread is released a moment later.
        assertTrue(eventually {
            !isListening(PhysicalSocksProxy.WIFI_PORT) && !isListening(PhysicalSocksProxy.CELLULAR_PORT) &&
                udpFree(SplitDnsProxy.CN_PORT) && udpFree(SplitDnsProxy.GLOBAL_PORT)
        })
    }
}
