package io.nekohasekai.sfa.bg

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SplitDnsProxyTest {

    private val owner = Robolectric.buildService(VPNService::class.java).create().get()
    /**
     * A DNS query whose first two bytes are its ID; bytes 2 and 3 hold the flags that the SERVFAIL
     * case overwrites.
     */
    private val query = byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code.toByte(), 0, 0, 1, 0, 1)

    @After
    fun tearDown() {
        SplitDnsProxy.stop()
        PhysicalNetworkManager.stop(owner)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A resolver on the port that the test JVM sets, answering each query with the query and its tag. */
    private fun responder(address: String, tag: Byte) =
        DatagramSocket(InetSocketAddress(address, Integer.getInteger("sfa.dns.port"))).also { socket ->
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(512), 512)
                while (runCatching { socket.receive(packet) }.isSuccess) {
                    val answer = packet.data.copyOf(packet.length) + tag
                    socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                }
            }
        }

    /**
     * Sends from an ephemeral socket and waits up to ten seconds for one reply, trimmed to its
     * length.
     */
    private fun ask(port: Int, message: ByteArray): ByteArray = DatagramSocket().use { socket ->
        socket.soTimeout = 10_000
        socket.send(DatagramPacket(message, message.size, InetSocketAddress("127.0.0.1", port)))
        val reply = DatagramPacket(ByteArray(512), 512)
        socket.receive(reply)
        reply.data.copyOf(reply.length)
    }

    @Test
    fun eachPortAnswersThroughItsResolverAndNetwork() {
        val (wifi, cellular) = givePhysicalNetworks()
        PhysicalNetworkManager.start(owner)
        SplitDnsProxy.start()
        responder("127.0.0.1", 1).use { _ ->
            responder("127.0.0.2", 2).use { _ ->
                assertArrayEquals(query + 1, ask(SplitDnsProxy.CN_PORT, query))
                assertEquals(1 to 0, shadowOf(wifi).boundSocketCount() to shadowOf(cellular).boundSocketCount())
                assertArrayEquals(query + 2, ask(SplitDnsProxy.GLOBAL_PORT, query))
                assertEquals(1 to 1, shadowOf(wifi).boundSocketCount() to shadowOf(cellular).boundSocketCount())
            }
        }
    }

    @Test
    fun withoutNetworkRepliesServfailAndFreesPortsOnStop() {
        PhysicalNetworkManager.start(owner)
        SplitDnsProxy.start()
        // Expected reply keeps the query's ID and body and sets flags 0x81 0x02, marking a
        // response with the SERVFAIL code.
        val servfail = query.copyOf().also {
            it[2] = 0x81.toByte()
            it[3] = 0x02
        }
        assertArrayEquals(servfail, ask(SplitDnsProxy.CN_PORT, query))
        // A five-byte message, shorter than a DNS header, comes back unchanged.
        val short = query.copyOf(5)
        assertArrayEquals(short, ask(SplitDnsProxy.GLOBAL_PORT, short))

        SplitDnsProxy.stop()
        // A socket closed under a blocked thread is released a moment later.
        assertTrue(eventually { udpFree(SplitDnsProxy.CN_PORT) && udpFree(SplitDnsProxy.GLOBAL_PORT) })
    }
}
