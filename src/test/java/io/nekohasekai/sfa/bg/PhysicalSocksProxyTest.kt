/*
 * Exercises both SOCKS bridges end to end against a loopback echo server. request performs the
 * SOCKS5 greeting and one request, and echoes checks a round trip through a bridge. Shadow bind
 * counts show which physical network each bridge used. Reply codes cover a missing network and an
 * unsupported command. A taken Wi-Fi port must make start throw without binding the cellular
 * service or leaving the port open.
 */
package io.nekohasekai.sfa.bg

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PhysicalSocksProxyTest {

    /**
     * Port 0 picks a free port; each accepted connection copies its input back to its output until
     * the client closes.
     */
    private val echo = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }
    private var running: RunningVpn? = null

    @After
    fun tearDown() {
        running?.destroy()
        // Closing the echo server makes accept fail, so its loop breaks.
        echo.close()
    }

    /** Sends a SOCKS5 request for the echo server and returns the reply code with the socket. */
    private fun request(port: Int, command: Int, address: ByteArray): Pair<Int, Socket> {
        // The five-second timeout turns a missing reply into a test failure instead of a hang.
        val socket = Socket("127.0.0.1", port).apply { soTimeout = 5_000 }
        val output = socket.getOutputStream()
        output.write(byteArrayOf(5, 1, 0))
        assertEquals(listOf<Byte>(5, 0), socket.getInputStream().readNBytes(2).toList())
        output.write(byteArrayOf(5, command.toByte(), 0) + address + byteArrayOf((echo.localPort shr 8).toByte(), echo.localPort.toByte()))
        // Ten bytes is a reply with an IPv4 bound address; byte 1 is the reply code.
        return socket.getInputStream().readNBytes(10)[1].toInt() to socket
    }

    private fun echoes(port: Int, address: ByteArray) {
        val (reply, socket) = request(port, 1, address)
        socket.use {
            assertEquals(0, reply)
            it.getOutputStream().write("ping".toByteArray())
            assertEquals("ping", String(it.getInputStream().readNBytes(4)))
        }
    }

    @Test
    fun eachBridgeConnectsOverItsNetwork() {
        val (wifi, cellular) = givePhysicalNetworks()
        running = RunningVpn().start()

        echoes(PhysicalSocksProxy.WIFI_PORT, byteArrayOf(1, 127, 0, 0, 1))
        assertEquals(1 to 0, shadowOf(wifi).boundSocketCount() to shadowOf(cellular).boundSocketCount())
        // Address type 3 with length 9 for "localhost", through the cellular bridge, adds one bind
        // on cellular.
        echoes(PhysicalSocksProxy.CELLULAR_PORT, byteArrayOf(3, 9) + "localhost".toByteArray())
        assertEquals(1 to 1, shadowOf(wifi).boundSocketCount() to shadowOf(cellular).boundSocketCount())
    }

    @Test
    fun failuresAreReplied() {
        // No networks are given, so the supplier returns null and the request is refused with code
        // 3.
        running = RunningVpn().start()
        val ipv4 = byteArrayOf(1, 127, 0, 0, 1)
        // No network is held.
        assertEquals(3, request(PhysicalSocksProxy.WIFI_PORT, 1, ipv4).first)
        // BIND is not supported.
        assertEquals(7, request(PhysicalSocksProxy.CELLULAR_PORT, 2, ipv4).first)
    }

    @Test
    fun takenWifiPortFailsStartAndBindsNothing() {
        // Holding the Wi-Fi port makes start fail with BindException.
        ServerSocket(PhysicalSocksProxy.WIFI_PORT, 50, InetAddress.getByName("127.0.0.1")).use {
            val service = Robolectric.buildService(VPNService::class.java).create().get()
            assertThrows(BindException::class.java) { PhysicalSocksProxy.start(service) }
            assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)
        }
        assertFalse(isListening(PhysicalSocksProxy.WIFI_PORT))
    }
}
