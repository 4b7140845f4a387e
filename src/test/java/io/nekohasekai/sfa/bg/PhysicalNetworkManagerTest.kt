/*
 * Checks under Robolectric's shadow ConnectivityManager how PhysicalNetworkManager fills its Wi-Fi
 * and cellular slots. It covers seeding from networks present at start, following callbacks as
 * networks appear, lose a capability or vanish, ignoring a stop from a service that no longer owns
 * it, and mapping an interface index back to a network. Tests fire the registered NetworkCallbacks
 * by hand. After each test the manager is stopped and the main looper drained, so the next test
 * starts empty.
 */
package io.nekohasekai.sfa.bg

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import io.nekohasekai.sfa.Application
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class PhysicalNetworkManagerTest {

    /**
     * The service handed to start and stop; only a stop with the current owner clears state.
     */
    private val owner = Robolectric.buildService(VPNService::class.java).create().get()

    @After
    fun stop() {
        PhysicalNetworkManager.stop(owner)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Copies the callback list first, so a callback that registers or unregisters during the event
     * cannot disturb the iteration.
     */
    private fun callbacks(event: (ConnectivityManager.NetworkCallback) -> Unit) =
        shadowOf(Application.connectivity).networkCallbacks.toList().forEach(event)

    /**
     * Removes the network from the shadow before reporting onLost, so the shadow and the callback
     * agree that it is gone.
     */
    private fun lose(network: Network) {
        shadowOf(Application.connectivity).removeNetwork(network)
        callbacks { it.onLost(network) }
    }

    @Test
    fun seedsAndFollowsCallbacks() {
        val (wifi, cellular) = givePhysicalNetworks()
        PhysicalNetworkManager.start(owner)
        // Preferred order is the Wi-Fi slot, then the cellular slot.
        assertArrayEquals(arrayOf(wifi, cellular), PhysicalNetworkManager.preferredNetworks())

        val wifi2 = addNetwork(102, TRANSPORT_WIFI)
        // A newly available Wi-Fi takes the Wi-Fi slot, and cellular is untouched.
        callbacks { it.onAvailable(wifi2) }
        assertEquals(wifi2, PhysicalNetworkManager.wifiNetwork())
        assertEquals(cellular, PhysicalNetworkManager.cellularNetwork())

        // Losing a capability drops the network, and the remaining Wi-Fi takes its place.
        val offline = setCapabilities(wifi2, TRANSPORT_WIFI, usableCapabilities - NET_CAPABILITY_INTERNET)
        callbacks { it.onCapabilitiesChanged(wifi2, offline) }
        assertEquals(wifi, PhysicalNetworkManager.wifiNetwork())

        // NOT_VPN is still among the capabilities, yet adding TRANSPORT_VPN is enough to empty the
        // cellular slot.
        val vpn = setCapabilities(cellular, TRANSPORT_CELLULAR, usableCapabilities).also { it.addTransportType(TRANSPORT_VPN) }
        callbacks { it.onCapabilitiesChanged(cellular, vpn) }
        assertNull(PhysicalNetworkManager.cellularNetwork())
    }

    @Test
    fun lossTakesSubstituteElseEmptiesSlot() {
        val (wifi, cellular) = givePhysicalNetworks()
        val wifi2 = addNetwork(102, TRANSPORT_WIFI)
        PhysicalNetworkManager.start(owner)
        assertEquals(wifi, PhysicalNetworkManager.wifiNetwork())

        // wifi2 was present but unchosen, and it is promoted when wifi is lost. Losing it too
        // leaves only cellular preferred.
        lose(wifi)
        assertEquals(wifi2, PhysicalNetworkManager.wifiNetwork())
        lose(wifi2)
        assertNull(PhysicalNetworkManager.wifiNetwork())
        assertArrayEquals(arrayOf(cellular), PhysicalNetworkManager.preferredNetworks())
    }

    @Test
    fun staleStopAndLateCallbacksChangeNothing() {
        val (wifi, cellular) = givePhysicalNetworks()
        val stale = Robolectric.buildService(VPNService::class.java).create().get()
        PhysicalNetworkManager.start(stale)
        PhysicalNetworkManager.start(owner)
        // stale started first and owner took over, so stopping stale must leave owner's networks
        // and the two registered callbacks in place.
        PhysicalNetworkManager.stop(stale)
        assertArrayEquals(arrayOf(wifi, cellular), PhysicalNetworkManager.preferredNetworks())
        assertEquals(2, shadowOf(Application.connectivity).networkCallbacks.size)

        // Captured before stop, so they can be fired after unregistering; a late onAvailable must
        // not refill the slot.
        val callbacks = shadowOf(Application.connectivity).networkCallbacks.toList()
        PhysicalNetworkManager.stop(owner)
        callbacks.forEach { it.onAvailable(wifi) }
        assertNull(PhysicalNetworkManager.wifiNetwork())
    }

    @Test
    fun networkForInterfaceIndexMatchesInterfaceName() {
        val (wifi, _) = givePhysicalNetworks()
        // Naming the Wi-Fi interface "lo" gives it an index that exists in the test JVM; that
        // index plus 1000 is expected to match no network.
        shadowOf(Application.connectivity).setLinkProperties(wifi, LinkProperties().apply { interfaceName = "lo" })
        PhysicalNetworkManager.start(owner)
        val lo = NetworkInterface.getByName("lo").index
        assertEquals(wifi, PhysicalNetworkManager.networkForInterfaceIndex(lo))
        assertNull(PhysicalNetworkManager.networkForInterfaceIndex(lo + 1000))
    }
}
