/*
 * Tests the plugin end to end under Robolectric through FlutterHost. Each test sends method calls
 * as Dart would, then checks the recorded answers, the notification title, the manager's state and
 * the engine's log. A UDP socket on loopback acts as the STUN server: one test answers on it from
 * a thread, and another leaves it silent to force a timeout.
 */
package dev.cydenor.singbox

import android.content.Intent
import android.net.ConnectivityManager
import dev.cydenor.singbox.example.FlutterHost
import dev.cydenor.singbox.service.SingboxProxyService
import io.nekohasekai.libbox.NetworkQualityTest
import io.nekohasekai.libbox.STUNTest
import java.net.*
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.experimental.xor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PluginTest : FlutterHost() {
    /**
     * Only title is given, so the channel id and name keep their defaults.
     */
    val options = mapOf("config" to "{}", "notification" to mapOf("title" to "Proxy on"))
    val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    val responder = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val server = "127.0.0.1:${responder.localPort}"

    fun state() = plugin.manager.serviceState
    /**
     * Reads the newest line logged under the libbox tag, where the engine reports each default
     * interface change.
     */
    fun engineLog() = ShadowLog.getLogsForTag("libbox").last().msg
    fun events(channel: String) = answers.filter { it.first == channel }.map { it.second }

    @Test
    fun connectStartsTheEngineInTheForegroundOrFailsWithItsError() {
        call("connect", options)
        assertEquals(listOf("Proxy on", 2, "connect" to null), listOf(title(), state(), answers.last()))
        disconnect()
        // A config of { cannot be parsed. The expected answer carries the parser's message, and
        // the state is expected to end at 0.
        call("connect", mapOf("config" to "{"))
        runAndroid { service == null }
        assertEquals("CONNECT_FAILED: End of input at character 1 of {" to 0, answers.last().second to state())
    }

    @Test
    fun disconnectStopsTheServiceAndALaterConnectStartsANewOne() {
        call("connect", options)
        val first = service!!.get()
        disconnect()
        assertEquals(emptySet<Any>() to 0, connectivity.networkCallbacks to state())
        call("connect", options)
        // A different instance shows the first service was destroyed rather than reused.
        assertNotSame(first, service!!.get())
    }

    @Test
    fun startsOnDefaultOptionsWithoutIntentOrWithMalformedOptions() {
        // Covers a null intent, which Android passes when it restarts a service, and JSON that
        // cannot be parsed; both must run on default options.
        for (intent in listOf(null, Intent().putExtra("service_start_config_json", "{bad"))) {
            val service = Robolectric.buildService(SingboxProxyService::class.java).create().get()
            service.onStartCommand(intent, 0, 1)
            assertEquals("Proxy running" to 2, title(service) to state())
            service.onDestroy()
        }
    }

    @Test
    fun engineFollowsTheDefaultNetworkUntilTheServiceStops() {
        call("connect", options)
        defaultNetworkChanged("wlan0")
        // The expected -1 holds only while no local interface is named wlan0.
        assertEquals("default interface: wlan0 (-1)", engineLog())
        // The expected empty name is what the monitor reports from onLost.
        connectivity.setDefaultNetworkActive(false)
        assertEquals("default interface:  (-1)", engineLog())
        disconnect()
        defaultNetworkChanged("eth1")
        // After disconnect the callback is unregistered, so eth1 never reaches the engine and the
        // last log line is unchanged.
        assertEquals("default interface:  (-1)", engineLog())
    }

    @Test
    fun emitHelpersSendTheirValueAsOneEvent() {
        // Uses the sink the host subscribed for stun, so all five emissions are recorded under
        // stun, in order.
        val (sink, list) = plugin.stunSink!! to listOf(mapOf("a" to 1))
        emitListenCount(sink, 3)
        emitListenMap(sink, list[0])
        emitListenList3(sink, list)
        emitListenList4(sink, list)
        emitListenList5(sink, list)
        assertEquals(listOf(3, list[0], list, list, list), events("stun"))
    }

    @Test
    fun stunTestReportsBindingThenTheMappedAddress() {
        // Answers two binding requests: one for the plugin call and one for the direct runStunTest
        // below.
        thread {
            repeat(2) {
                val request = DatagramPacket(ByteArray(20), 20).also { responder.receive(it) }
                // Bytes 4 to 7 of the request are the magic cookie, which masks an IPv4 address in
                // XOR-MAPPED-ADDRESS.
                val address = request.address.address.mapIndexed { i, b -> b xor request.data[4 + i] }.toByteArray()
                // Builds a 32-byte success response: type 0x0101 and length 12, then the request's
                // cookie and transaction id, then one attribute with type 0x20, length 8, family
                // 1, the port XORed with the cookie's top 16 bits, and the address.
                val reply = ByteBuffer.allocate(32).putShort(0x0101).putShort(12).put(request.data, 4, 16)
                    .putShort(0x20).putShort(8).putShort(1).putShort((request.port xor 0x2112).toShort()).put(address)
                responder.send(DatagramPacket(reply.array(), 32, request.socketAddress))
            }
        }
        call("startStunTest", mapOf("server" to server), 1)
        val (progress, result) = events("stun").map { it as Map<*, *> }
        // The job field is expected to be null once the final event has arrived.
        assertEquals(listOf("binding", "127.0.0.1", null), listOf(progress["phase"], (result["externalAddress"] as String).substringBefore(':'), plugin.stunJob))
        runStunTest(STUNTest(), server, StunTestHandler(plugin))
        // The direct run adds its own progress and result, for four stun events in all.
        runAndroid { events("stun").size == 4 }
    }

    @Test
    fun stunTestFailsForAnUnresolvableServerAndForNoAnswer() {
        // Names under .invalid are reserved and never resolve.
        call("startStunTest", mapOf("server" to "stun.invalid:3478"), 1)
        call("startStunTest", mapOf("server" to server), 1)
        val (unresolvable, silent) = events("stun")
        assertTrue((unresolvable as String).startsWith("STUN_FAILED: stun.invalid") && plugin.stunJob == null)
        // The silent server makes the test wait out its receive timeout.
        assertEquals("STUN_FAILED: Receive timed out", silent)
    }

    @Test
    fun qualityTestReportsProgressThenPositiveCapacities() {
        call("startNetworkQualityTest", null, 1)
        val maps = events("network_quality").map { it as Map<*, *> }
        // The first report must be running and the last finished, with the job field cleared.
        assertEquals(listOf(true, false, null), listOf(maps[0]["isRunning"], maps.last()["isRunning"], plugin.networkQualityJob))
        assertTrue(maps.last()["downloadCapacityBps"] as Long > 0 && maps.last()["uploadCapacityBps"] as Long > 0)
        startQualityTest(NetworkQualityTest(), NetworkQualityHandler(plugin))
        // The direct start must send as many events again, doubling the count.
        runAndroid { events("network_quality").size == 2 * maps.size }
    }
}
