/*
 * Keeps at most one Wi-Fi network and one cellular network that have internet, are not restricted
 * and are not VPNs, and does so for the VPNService that last called start. start drops the held
 * networks if the service instance changed. It then seeds them from networks already present and
 * requests each transport once. From then on the callbacks feed update and clear, which change the
 * held pair under one lock and post the new list to the owner on the main looper. stop forgets the
 * owner and unregisters the callbacks. Readers take a snapshot of the pair under the lock.
 */
package io.nekohasekai.sfa.bg

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.nekohasekai.sfa.Application
import java.net.NetworkInterface

internal object PhysicalNetworkManager {
    private const val TAG = "PhysicalNetworkManager"

    /**
     * Guards every mutable field below. The registered flags mean a requestNetwork call is
     * outstanding for that callback, so start never requests twice and stop unregisters only what
     * was requested.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var owner: VPNService? = null
    private var wifiNetwork: Network? = null
    private var cellularNetwork: Network? = null
    private var wifiRegistered = false
    private var cellularRegistered = false

    /**
     * Each callback is built once and reused, because unregisterNetworkCallback must get the same
     * instance that was passed to requestNetwork.
     */
    private val wifiCallback = callbackFor(NetworkCapabilities.TRANSPORT_WIFI)
    private val cellularCallback = callbackFor(NetworkCapabilities.TRANSPORT_CELLULAR)

    fun start(service: VPNService) {
        val registerWifi: Boolean
        val registerCellular: Boolean
        synchronized(lock) {
            // Identity check: a new service instance must not inherit networks chosen for the
            // previous one, while the same service calling start again keeps them.
            if (owner !== service) {
                wifiNetwork = null
                cellularNetwork = null
            }
            owner = service
            seedAvailableNetworksLocked()
            // The flags are set before the requests run outside the lock, so a concurrent start
            // will not request again. A failed request resets its flag so a later start retries
            // it.
            registerWifi = !wifiRegistered
            registerCellular = !cellularRegistered
            wifiRegistered = true
            cellularRegistered = true
        }

        if (registerWifi) {
            runCatching { requestTransport(NetworkCapabilities.TRANSPORT_WIFI, wifiCallback) }
                .onFailure { error ->
                    synchronized(lock) { wifiRegistered = false }
                    Log.e(TAG, "request Wi-Fi network", error)
                }
        }
        if (registerCellular) {
            runCatching { requestTransport(NetworkCapabilities.TRANSPORT_CELLULAR, cellularCallback) }
                .onFailure { error ->
                    synchronized(lock) { cellularRegistered = false }
                    Log.e(TAG, "request cellular network", error)
                }
        }
        // Posts the seeded pair at once, even if no callback has fired yet.
        notifyOwner()
    }

    fun stop(service: VPNService) {
        val unregisterWifi: Boolean
        val unregisterCellular: Boolean
        synchronized(lock) {
            // A stop from a service that is no longer the owner does nothing, so it cannot tear
            // down a newer owner's registrations.
            if (owner !== service) return
            owner = null
            wifiNetwork = null
            cellularNetwork = null
            unregisterWifi = wifiRegistered
            unregisterCellular = cellularRegistered
            wifiRegistered = false
            cellularRegistered = false
        }
        // Unregistering happens outside the lock, and any failure is ignored.
        if (unregisterWifi) {
            runCatching { Application.connectivity.unregisterNetworkCallback(wifiCallback) }
        }
        if (unregisterCellular) {
            runCatching { Application.connectivity.unregisterNetworkCallback(cellularCallback) }
        }
    }

    /**
     * Wi-Fi comes first and missing slots are skipped, so the array has 0 to 2 entries; for
     * example, holding only cellular gives [cellular].
     */
    fun preferredNetworks(): Array<Network> = synchronized(lock) {
        listOfNotNull(wifiNetwork, cellularNetwork).toTypedArray()
    }

    fun cellularNetwork(): Network? = synchronized(lock) { cellularNetwork }
    fun wifiNetwork(): Network? = synchronized(lock) { wifiNetwork }

    /**
     * When neither slot is held, returns every network that passes isUsablePhysical, in
     * allNetworks order. This list can be empty.
     */
    fun usableNetworks(): List<Network> {
        val held = preferredNetworks().toList()
        if (held.isNotEmpty()) return held
        // Fall back to any usable physical network when none is held.
        @Suppress("DEPRECATION")
        return Application.connectivity.allNetworks.filter {
            isUsablePhysical(Application.connectivity.getNetworkCapabilities(it))
        }
    }

    /**
     * Matches the system interface index of each candidate's interface name. For example, a
     * network whose interface has index 12 is returned for interfaceIndex 12. Candidates without
     * link properties or an interface are skipped, and the result is null when nothing matches.
     */
    fun networkForInterfaceIndex(interfaceIndex: Int): Network? {
        for (network in usableNetworks()) {
            val interfaceName = Application.connectivity.getLinkProperties(network)?.interfaceName
            if (interfaceName != null && NetworkInterface.getByName(interfaceName)?.index == interfaceIndex) {
                return network
            }
        }
        return null
    }

    /**
     * Asks for the same capabilities that isUsablePhysical checks, so networks offered through
     * this request can pass update's filter.
     */
    private fun requestTransport(transport: Int, callback: ConnectivityManager.NetworkCallback) {
        val request = NetworkRequest.Builder()
            .addTransportType(transport)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        Application.connectivity.requestNetwork(request, callback)
    }

    private fun callbackFor(transport: Int) = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            update(transport, network)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // A change that makes the network unusable or drops this transport clears it rather
            // than leaving a stale entry.
            if (isUsablePhysical(capabilities) && capabilities.hasTransport(transport)) {
                update(transport, network)
            } else {
                clear(transport, network)
            }
        }

        override fun onLost(network: Network) {
            clear(transport, network)
        }
    }

    /**
     * Rechecks the live capabilities instead of trusting the callback, so an available but not yet
     * usable network is ignored here. A later onCapabilitiesChanged can then record it. A newer
     * network replaces the held one for the transport. Nothing is stored when there is no owner or
     * that transport's callback is not registered.
     */
    internal fun update(transport: Int, network: Network) {
        val capabilities = Application.connectivity.getNetworkCapabilities(network)
        if (!isUsablePhysical(capabilities) || capabilities?.hasTransport(transport) != true) return
        val changed = synchronized(lock) {
            if (owner == null) return@synchronized false
            when (transport) {
                NetworkCapabilities.TRANSPORT_WIFI -> {
                    if (!wifiRegistered) return@synchronized false
                    wifiNetwork = network
                }
                NetworkCapabilities.TRANSPORT_CELLULAR -> {
                    if (!cellularRegistered) return@synchronized false
                    cellularNetwork = network
                }
            }
            true
        }
        if (changed) notifyOwner()
    }

    /**
     * Without an owner, the network is dropped from whichever slot holds it, and no one is
     * notified. With an owner, only this transport's slot is checked, and only an exact match is
     * removed. After a removal the empty slot is refilled from other networks; for example, losing
     * the held Wi-Fi while a second Wi-Fi network is usable switches to that second one.
     */
    internal fun clear(transport: Int, network: Network) {
        val changed = synchronized(lock) {
            if (owner == null) {
                if (wifiNetwork == network) wifiNetwork = null
                if (cellularNetwork == network) cellularNetwork = null
                return@synchronized false
            }
            val removed = when (transport) {
                NetworkCapabilities.TRANSPORT_WIFI -> {
                    if (wifiNetwork != network) return@synchronized false
                    wifiNetwork = null
                    true
                }
                NetworkCapabilities.TRANSPORT_CELLULAR -> {
                    if (cellularNetwork != network) return@synchronized false
                    cellularNetwork = null
                    true
                }
                else -> false
            }
            if (!removed) return@synchronized false
            // Look for a substitute network, skipping the one just dropped.
            seedAvailableNetworksLocked(excluded = network)
            true
        }
        if (changed) notifyOwner()
    }

    /**
     * Caller must hold lock. Fills only empty slots, each with the first usable network of that
     * transport in allNetworks order. excluded keeps a network that is being dropped from being
     * picked straight back.
     */
    private fun seedAvailableNetworksLocked(excluded: Network? = null) {
        @Suppress("DEPRECATION")
        val usable = Application.connectivity.allNetworks.filter { candidate ->
            candidate != excluded &&
                isUsablePhysical(Application.connectivity.getNetworkCapabilities(candidate))
        }
        if (wifiNetwork == null) {
            wifiNetwork = usable.firstOrNull {
                Application.connectivity.getNetworkCapabilities(it)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }
        if (cellularNetwork == null) {
            cellularNetwork = usable.firstOrNull {
                Application.connectivity.getNetworkCapabilities(it)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            }
        }
    }

    /**
     * Takes the owner and list under the lock and returns without posting if there is no owner.
     * The posted task checks that the same instance is still the owner, so a stopped or replaced
     * service is not called. Each change posts its own snapshot.
     */
    private fun notifyOwner() {
        val (target, networks) = synchronized(lock) {
            val current = owner ?: return
            current to listOfNotNull(wifiNetwork, cellularNetwork).toTypedArray()
        }
        mainHandler.post {
            synchronized(lock) {
                if (owner !== target) return@post
            }
            target.onPhysicalNetworksChanged(networks)
        }
    }

    /**
     * Null capabilities count as unusable. Both the NOT_VPN capability and the absence of
     * TRANSPORT_VPN are required.
     */
    internal fun isUsablePhysical(capabilities: NetworkCapabilities?): Boolean {
        if (capabilities == null) return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
