/*
 * Runs a small SOCKS5 proxy on loopback whose outgoing connections go over an Android Network
 * picked per request. start binds the listener and runs an accept thread, which hands each client
 * to serve on a thread of its own. serve negotiates the method, reads one request, connects
 * through the network from networkSupplier and relays bytes in two threads. The sockets set tracks
 * open client and outbound sockets so that stop can close them, which also ends the threads
 * blocked on them.
 */
package io.nekohasekai.sfa.bg

import android.net.Network
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import kotlin.concurrent.thread

/**
 * A SOCKS5 server (RFC 1928) on 127.0.0.1:port: no authentication, the CONNECT command, IPv4,
 * domain-name and IPv6 targets. Each outgoing socket is bound to the network that networkSupplier
 * gives at the time of the request.
 */
internal class PhysicalSocksServer(
    private val port: Int,
    private val networkSupplier: () -> Network?,
    private val info: (String) -> Unit,
    private val warn: (String) -> Unit
) {

    /**
     * Wire values of the SOCKS5 protocol, plus a ten-second cap on each outbound connect.
     */
    private companion object {
        const val VERSION = 5
        const val NO_AUTHENTICATION = 0
        const val NO_ACCEPTABLE_METHODS = 0xFF
        const val CMD_CONNECT = 1
        const val ATYP_IPV4 = 1
        const val ATYP_DOMAIN = 3
        const val ATYP_IPV6 = 4
        const val REP_SUCCEEDED = 0
        const val REP_GENERAL_FAILURE = 1
        const val REP_NETWORK_UNREACHABLE = 3
        const val REP_HOST_UNREACHABLE = 4
        const val REP_CONNECTION_REFUSED = 5
        const val REP_COMMAND_NOT_SUPPORTED = 7
        const val REP_ADDRESS_TYPE_NOT_SUPPORTED = 8
        const val CONNECT_TIMEOUT_MS = 10_000
    }

    /**
     * Accept-spawned threads add and remove entries while stop iterates, so the set is
     * synchronized and stop also holds its lock while iterating.
     */
    private val sockets: MutableSet<Socket> = Collections.synchronizedSet(HashSet())

    /**
     * Volatile so that stop, called on another thread, sees the listener that start published.
     */
    @Volatile
    private var listener: ServerSocket? = null

    /**
     * Throws when 127.0.0.1:port can't be bound.
     */
    fun start() {
        // reuseAddress only takes effect when set before bind, and it lets a restart rebind a port
        // whose old connections linger.
        val server = ServerSocket()
        try {
            server.reuseAddress = true
            server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        } catch (e: IOException) {
            // The unbound socket is closed before rethrowing, so a failed start leaves nothing
            // open and listener stays null.
            server.close()
            throw e
        }
        listener = server
        info("listening on 127.0.0.1:$port")
        thread(isDaemon = true, name = "PhysicalSocksServer-$port") {
            while (true) {
                val client = try {
                    // accept throws once stop closes the listener, and any accept error ends the
                    // loop.
                    server.accept()
                } catch (_: IOException) {
                    break
                }
                thread(isDaemon = true, name = "PhysicalSocksServer-$port-client") { serve(client) }
            }
        }
    }

    /**
     * Closing the listener ends the accept loop, and closing the tracked sockets makes blocked
     * reads in serve and relay throw, ending those threads. A second stop finds a null listener
     * and an empty set.
     */
    fun stop() {
        listener?.close()
        listener = null
        synchronized(sockets) {
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }
    }

    private fun serve(client: Socket) {
        // Registered before the handshake, so stop can close a client that is still negotiating.
        sockets += client
        var target: Socket? = null
        var relaying = false
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            // A client that does not open with version 5 gets no reply; finally closes it.
            if (input.readUnsignedByte() != VERSION) return
            // Greeting is a count byte, then that many method bytes: 05 01 00 offers only
            // no-authentication and is answered 05 00.
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            // Without method 0 the client gets 05 FF and is closed.
            if (NO_AUTHENTICATION.toByte() !in methods) {
                output.write(byteArrayOf(VERSION.toByte(), NO_ACCEPTABLE_METHODS.toByte()))
                return
            }
            output.write(byteArrayOf(VERSION.toByte(), NO_AUTHENTICATION.toByte()))

            if (input.readUnsignedByte() != VERSION) return
            val command = input.readUnsignedByte()
            // Reserved byte of the request header, read and ignored.
            input.readUnsignedByte()
            val host = when (input.readUnsignedByte()) {
                ATYP_IPV4 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                ATYP_DOMAIN -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                ATYP_IPV6 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
                else -> return reply(output, REP_ADDRESS_TYPE_NOT_SUPPORTED)
            }
            val targetPort = input.readUnsignedShort()
            // The command is checked only after the address and port are consumed, so BIND (2)
            // gets a well-formed reply with code 7.
            if (command != CMD_CONNECT) return reply(output, REP_COMMAND_NOT_SUPPORTED)

            // Asked on every request, so a network change applies from the next connection on.
            val network = networkSupplier()
            if (network == null) {
                warn("no physical network for $host:$targetPort")
                return reply(output, REP_NETWORK_UNREACHABLE)
            }
            // target is set before binding so finally closes the outbound socket on failure, and
            // it joins the set so stop closes it too.
            val outbound = Socket().also { target = it }
            sockets += outbound
            // Kotlin takes the first matching catch, so the general IOException clause must stay
            // last or it would swallow the specific codes.
            val failure = try {
                network.bindSocket(outbound)
                outbound.connect(InetSocketAddress(InetAddress.getByName(host), targetPort), CONNECT_TIMEOUT_MS)
                null
            } catch (e: ConnectException) {
                e to REP_CONNECTION_REFUSED
            } catch (e: NoRouteToHostException) {
                e to REP_HOST_UNREACHABLE
            } catch (e: UnknownHostException) {
                e to REP_HOST_UNREACHABLE
            } catch (e: SocketTimeoutException) {
                e to REP_HOST_UNREACHABLE
            } catch (e: IOException) {
                e to REP_GENERAL_FAILURE
            }
            if (failure != null) {
                warn("connect $host:$targetPort on $network: ${failure.first}")
                return reply(output, failure.second)
            }
            // The bound address of the outbound socket is echoed: 4 bytes for IPv4 or 16 for IPv6,
            // and reply picks the address type from that size.
            reply(output, REP_SUCCEEDED, outbound.localAddress.address, outbound.localPort)
            info("$host:$targetPort on $network")
            // Relays both ways until either side closes; closing both ends the other direction.
            val upload = outbound.getOutputStream()
            val download = outbound.getInputStream()
            // From here the relay calls own closing both sockets, so finally must not close them.
            relaying = true
            thread(isDaemon = true, name = "PhysicalSocksServer-$port-upload") {
                relay(input, upload, client, outbound)
            }
            // The download direction runs on this thread, so serve returns only when it ends.
            relay(download, output, client, outbound)
        } catch (e: IOException) {
            info("client ${client.remoteSocketAddress}: $e")
        } finally {
            if (!relaying) close(client, target)
        }
    }

    /**
     * With the defaults, code 3 writes the ten bytes 05 03 00 01 00 00 00 00 00 00. The port is
     * big-endian: 1080 becomes 04 38.
     */
    private fun reply(output: OutputStream, code: Int, address: ByteArray = ByteArray(4), boundPort: Int = 0) {
        val addressType = if (address.size == 16) ATYP_IPV6 else ATYP_IPV4
        output.write(byteArrayOf(VERSION.toByte(), code.toByte(), 0, addressType.toByte()) + address +
            byteArrayOf((boundPort shr 8).toByte(), boundPort.toByte()))
        output.flush()
    }

    /**
     * copyTo returns at end of stream. Either way, both sockets are closed, which breaks the other
     * direction's blocked read so it exits too.
     */
    private fun relay(from: InputStream, to: OutputStream, client: Socket, target: Socket) {
        try {
            from.copyTo(to)
        } catch (_: IOException) {
        } finally {
            close(client, target)
        }
    }

    /**
     * Skips a null target, ignores close errors and drops each socket from the set; closing an
     * already closed socket does nothing.
     */
    private fun close(vararg closing: Socket?) {
        closing.filterNotNull().forEach {
            runCatching { it.close() }
            sockets -= it
        }
    }
}
