/*
 * Runs a local UDP DNS forwarder with two loopback sockets, each of which relays queries to its
 * own upstream server over a chosen physical Android network. One side prefers Wi-Fi and the other
 * prefers cellular. start binds both sockets, records them with a new generation number under
 * lock, and gives each socket a daemon thread running serve. serve receives a query, resolve
 * forwards it with retries, and a SERVFAIL reply is built when resolve fails. stop bumps the
 * generation and closes the sockets, so blocked receives throw and every isActive check fails,
 * which ends the old threads.
 */
package io.nekohasekai.sfa.bg

import android.net.Network
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

object SplitDnsProxy {

    private const val TAG = "SplitDnsProxy"
    /**
     * Integer.getInteger falls back to 53 when the property is unset or not a number.
     */
    private val DNS_PORT: Int = Integer.getInteger("sfa.dns.port", 53)
    /**
     * The largest size a 16-bit DNS length allows, so the buffer never truncates a message.
     */
    private const val MAX_DNS_PACKET = 65_535
    private const val QUERY_TIMEOUT_MS = 3_000
    private const val QUERY_ATTEMPTS = 2

    const val CN_PORT = 15_353
    const val GLOBAL_PORT = 15_354

    private val lock = Any()
    /**
     * Each start and stop increments this, and a thread stops serving once the value it captured
     * no longer matches.
     */
    private var generation = 0L
    private var cnSocket: DatagramSocket? = null
    private var globalSocket: DatagramSocket? = null

    fun start() {
        synchronized(lock) {
            // Returns when both sockets already exist, so repeated calls leave the running pair
            // alone.
            if (cnSocket != null && globalSocket != null) return
        }
        val localhost = InetAddress.getByName("127.0.0.1")
        val nextCnSocket = newSocket(localhost, CN_PORT)
        val nextGlobalSocket = try {
            newSocket(localhost, GLOBAL_PORT)
        } catch (e: Exception) {
            // Releases the first port if the second bind fails, so no socket is left bound without
            // a serving thread.
            nextCnSocket.close()
            throw e
        }
        // Publishes both sockets and the new generation together, and the threads capture this
        // value.
        val activeGeneration = synchronized(lock) {
            generation += 1L
            cnSocket = nextCnSocket
            globalSocket = nextGlobalSocket
            generation
        }
        thread(isDaemon = true, name = "Kimoji-DNS-CN") {
            serve(nextCnSocket, activeGeneration, {
                // Prefer Wi-Fi, fall back to cellular.
                PhysicalNetworkManager.wifiNetwork() ?: PhysicalNetworkManager.cellularNetwork()
            }, System.getProperty("sfa.dns.cn", "223.5.5.5"))
        }
        thread(isDaemon = true, name = "Kimoji-DNS-Global") {
            serve(nextGlobalSocket, activeGeneration, {
                // Prefer cellular, fall back to Wi-Fi.
                PhysicalNetworkManager.cellularNetwork() ?: PhysicalNetworkManager.wifiNetwork()
            }, System.getProperty("sfa.dns.global", "1.1.1.1"))
        }
    }

    fun stop() {
        val sockets = synchronized(lock) {
            // Closing happens after the lock is released. The resulting SocketException in a
            // blocked receive is then seen by serve as a stop, not an error.
            generation += 1L
            listOfNotNull(cnSocket, globalSocket).also {
                cnSocket = null
                globalSocket = null
            }
        }
        sockets.forEach { it.close() }
    }

    private fun newSocket(address: InetAddress, port: Int): DatagramSocket {
        // The socket is created unbound so reuseAddress can be set before bind takes effect.
        return DatagramSocket(null as SocketAddress?).apply {
            try {
                reuseAddress = true
                bind(InetSocketAddress(address, port))
            } catch (e: Exception) {
                close()
                throw e
            }
        }
    }

    private fun serve(
        socket: DatagramSocket,
        activeGeneration: Long,
        networkSupplier: () -> Network?,
        server: String
    ) {
        // The buffer is reused for every receive, so each query is copied out before it is
        // resolved.
        val buffer = ByteArray(MAX_DNS_PACKET)
        while (isActive(socket, activeGeneration)) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketException) {
                // A SocketException after stop is expected and only logged while still active.
                // Other errors skip just that packet.
                if (isActive(socket, activeGeneration)) Log.e(TAG, "receive DNS packet", e)
                return
            } catch (e: Exception) {
                Log.e(TAG, "receive DNS packet", e)
                continue
            }
            val query = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
            val response = resolve(query, networkSupplier, server) ?: servfail(query)
            sendResponse(socket, response, packet.address, packet.port, activeGeneration)
        }
    }

    private fun resolve(query: ByteArray, networkSupplier: () -> Network?, server: String): ByteArray? {
        val network = networkSupplier() ?: return null
        // Each of the two attempts uses a fresh socket, and a timeout retries silently. The worst
        // case is about 6 seconds before SERVFAIL.
        repeat(QUERY_ATTEMPTS) {
            try {
                return DatagramSocket().use { outbound ->
                    network.bindSocket(outbound)
                    outbound.soTimeout = QUERY_TIMEOUT_MS
                    // Connecting makes receive accept datagrams only from the upstream server.
                    outbound.connect(InetSocketAddress(InetAddress.getByName(server), DNS_PORT))
                    outbound.send(DatagramPacket(query, query.size))
                    val response = DatagramPacket(ByteArray(MAX_DNS_PACKET), MAX_DNS_PACKET)
                    outbound.receive(response)
                    response.data.copyOf(response.length)
                }
            } catch (_: SocketTimeoutException) {
            } catch (e: IOException) {
                Log.w(TAG, "physical DNS query via $server on $network failed", e)
            }
        }
        return null
    }

    private fun sendResponse(
        socket: DatagramSocket,
        response: ByteArray,
        clientAddress: InetAddress,
        clientPort: Int,
        activeGeneration: Long
    ) {
        if (!isActive(socket, activeGeneration)) return
        runCatching {
            synchronized(socket) {
                socket.send(DatagramPacket(response, response.size, clientAddress, clientPort))
            }
        }.onFailure { e ->
            if (isActive(socket, activeGeneration)) Log.e(TAG, "send DNS response", e)
        }
    }

    private fun isActive(socket: DatagramSocket, activeGeneration: Long): Boolean {
        return synchronized(lock) {
            // The generation must match, this socket must still be registered, and it must be
            // open.
            generation == activeGeneration &&
                (cnSocket === socket || globalSocket === socket) &&
                !socket.isClosed
        }
    }

    private fun servfail(query: ByteArray): ByteArray {
        // Anything shorter than a 12-byte DNS header is echoed back unchanged.
        if (query.size < 12) return query
        return query.copyOf().also { response ->
            response[2] = (response[2].toInt() or 0x80).toByte()
            // Keeps the upper four flag bits and sets RCODE 2 (SERVFAIL). For example, header
            // bytes 0x01 0x20 become 0x81 0x22.
            response[3] = ((response[3].toInt() and 0xF0) or 0x02).toByte()
            // Zeroes the answer, authority and additional counts, keeping the question count and
            // question section.
            for (i in 6 until 12) {
                response[i] = 0
            }
        }
    }
}
