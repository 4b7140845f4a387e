package io.nekohasekai.sfa.bg

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import io.nekohasekai.sfa.Application
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

/** The capabilities that make a physical network usable. */
internal val usableCapabilities = listOf(
    NetworkCapabilities.NET_CAPABILITY_INTERNET,
    NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
    NetworkCapabilities.NET_CAPABILITY_NOT_VPN
)

/** Adds a usable network to the shadow ConnectivityManager. */
internal fun addNetwork(id: Int, transport: Int): Network {
    val connectivity = shadowOf(Application.connectivity)
    val network = ShadowNetwork.newInstance(id)
    val type = if (transport == NetworkCapabilities.TRANSPORT_WIFI) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    connectivity.addNetwork(
        network,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )
    setCapabilities(network, transport, usableCapabilities)
    return network
}

internal fun setCapabilities(network: Network, transport: Int, capabilities: List<Int>): NetworkCapabilities =
    ShadowNetworkCapabilities.newInstance().also { caps ->
        shadowOf(caps).addTransportType(transport)
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        shadowOf(Application.connectivity).setNetworkCapabilities(network, caps)
    }

/** One usable Wi-Fi and one usable cellular network, as the start command and tests give them. */
internal fun givePhysicalNetworks(): Pair<Network, Network> =
    addNetwork(100, NetworkCapabilities.TRANSPORT_WIFI) to addNetwork(101, NetworkCapabilities.TRANSPORT_CELLULAR)

internal fun isListening(port: Int): Boolean =
    runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 250) } }.isSuccess

internal fun udpFree(port: Int): Boolean =
    runCatching { DatagramSocket(InetSocketAddress("127.0.0.1", port)).close() }.isSuccess

/** Polls, running the main looper, until the condition holds or about 20 s pass. */
internal fun eventually(condition: () -> Boolean): Boolean {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

/** VPNService started as the system starts it; Robolectric creates the services it binds. */
internal class RunningVpn {
    val vpn = Robolectric.buildService(VPNService::class.java).create()

    fun start(): RunningVpn {
        vpn.startCommand(0, 1)
        check(eventually { isListening(PhysicalSocksProxy.WIFI_PORT) && isListening(PhysicalSocksProxy.CELLULAR_PORT) }) {
            "SOCKS bridges did not start"
        }
        return this
    }

    fun destroy() {
        vpn.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
