// Stand-in for libbox, the proxy engine, which no registry serves. Its STUN and network quality tests measure for real.
package io.nekohasekai.libbox

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.*
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.experimental.xor
import kotlin.random.Random
import kotlin.system.measureNanoTime
import org.json.JSONObject

interface TunOptions
interface NeighborUpdateListener
interface NetworkInterfaceIterator
interface StringIterator : Iterator<String>
class WIFIState
class ConnectionOwner(val userId: Int)
class Notification(val title: String, val body: String)

fun interface LocalDNSTransport {
    fun lookup(domain: String): StringIterator
}

fun interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int)
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun useProcFS(): Boolean
    fun findConnectionOwner(ipProto: Int, srcAddr: String?, srcPort: Int, dstAddr: String?, dstPort: Int): ConnectionOwner
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun registerMyInterface(name: String?)
    fun systemCertificates(): StringIterator
    fun sendNotification(notification: Notification)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator?
    fun startNeighborMonitor(listener: NeighborUpdateListener?)
    fun closeNeighborMonitor(listener: NeighborUpdateListener?)
}

class Box(config: String, private val platform: PlatformInterface) {
    val options = JSONObject(config.ifBlank { "{}" })
    private val listener = InterfaceUpdateListener { name, index -> Log.i("libbox", "default interface: $name ($index)") }

    /**
     * Unlike libbox, starting runs no proxy here. It only registers a listener that logs default
     * interface changes, and the config is parsed as JSON but otherwise unused.
     */
    fun start() = platform.startDefaultInterfaceMonitor(listener)
    fun close() = platform.closeDefaultInterfaceMonitor(listener)
}

object Libbox {
    const val STUNPhaseBinding = 0
    private val behaviours = listOf("unknown", "endpoint independent", "address dependent", "address and port dependent")

    fun setup(workingPath: String, tempPath: String) = listOf(workingPath, tempPath).forEach { File(it).mkdirs() }
    fun newStandaloneCommandClient() = CommandClient()
    fun formatNATMapping(mapping: Int) = behaviours.getOrElse(mapping) { "unknown" }
    fun formatNATFiltering(filtering: Int) = behaviours.getOrElse(filtering) { "unknown" }
}

class CommandClient {
    fun startSTUNTest(server: String, outboundTag: String, handler: STUNTestHandler) = STUNTest().start(server, handler)

    fun startNetworkQualityTest(configURL: String, outboundTag: String, serial: Boolean, maxRuntimeSeconds: Int, http3: Boolean, handler: NetworkQualityTestHandler) =
        NetworkQualityTest().start(configURL, outboundTag, serial, maxRuntimeSeconds, http3, handler)
}

class STUNTestProgress(val phase: Int, val externalAddr: String, val latencyMs: Int, val natMapping: Int = 0, val natFiltering: Int = 0, val natTypeSupported: Boolean = false)
typealias STUNTestResult = STUNTestProgress

interface STUNTestHandler {
    fun onProgress(progress: STUNTestProgress?)
    fun onResult(result: STUNTestResult?)
    fun onError(error: String?)
}

/** One RFC 5389 binding request over UDP; no NAT type detection. */
class STUNTest {
    fun start(server: String, handler: STUNTestHandler) {
        val address = InetSocketAddress(InetAddress.getByName(server.substringBeforeLast(':')), server.substringAfterLast(':').toInt())
        val (external, latencyMs) = try { bind(address) } catch (e: IOException) { return handler.onError(e.message) }
        handler.onProgress(STUNTestProgress(Libbox.STUNPhaseBinding, external, latencyMs))
        handler.onResult(STUNTestResult(Libbox.STUNPhaseBinding, external, latencyMs))
    }

    private fun bind(server: InetSocketAddress): Pair<String, Int> = DatagramSocket().use { socket ->
        socket.soTimeout = 3000
        val request = ByteBuffer.allocate(20).putShort(1).putShort(0).putInt(0x2112A442).put(Random.nextBytes(12)).array()
        val reply = DatagramPacket(ByteArray(1024), 1024)
        val latencyMs = measureNanoTime {
            socket.send(DatagramPacket(request, 20, server))
            do socket.receive(reply) while (!reply.data.copyOfRange(8, 20).contentEquals(request.copyOfRange(8, 20)))
        } / 1_000_000
        val answer = ByteBuffer.wrap(reply.data, 20, reply.length - 20)
        while (answer.remaining() >= 4) {
            val type = answer.short.toInt()
            val value = ByteArray(answer.short.toInt()).also { answer.get(it) }
            answer.position(answer.position() + (4 - value.size % 4) % 4)
            if (type != 0x20 && type != 0x01) continue
            // XOR-MAPPED-ADDRESS masks them with the cookie and the transaction id.
            val mask = if (type == 0x20) request.copyOfRange(4, 20) else ByteArray(16)
            val port = ByteBuffer.wrap(ByteArray(2) { value[it + 2] xor mask[it] }).short.toUShort()
            return "${InetAddress.getByAddress(ByteArray(value.size - 4) { value[it + 4] xor mask[it] }).hostAddress}:$port" to latencyMs.toInt()
        }
        throw IOException("STUN answer without a mapped address")
    }
}

class NetworkQualityProgress(val idleLatencyMs: Int, val downloadCapacity: Long, val uploadCapacity: Long, val downloadRPM: Int, val uploadRPM: Int)
typealias NetworkQualityResult = NetworkQualityProgress

interface NetworkQualityTestHandler {
    fun onProgress(progress: NetworkQualityProgress?)
    fun onResult(result: NetworkQualityResult?)
    fun onError(message: String?)
}

/** Measures over loopback: the config URL's servers can't be reached from here. */
class NetworkQualityTest {
    /**
     * configURL, outboundTag, serial and http3 are ignored here, while libbox uses them for the
     * test's servers, route and mode. Only maxRuntimeSeconds has an effect: it caps each transfer
     * at a third of it, and at most one second.
     */
    fun start(configURL: String, outboundTag: String, serial: Boolean, maxRuntimeSeconds: Int, http3: Boolean, handler: NetworkQualityTestHandler) =
        ServerSocket(0, 4, InetAddress.getLoopbackAddress()).use { server ->
            fun connection() = Socket(server.inetAddress, server.localPort).apply { tcpNoDelay = true } to server.accept()
            val (echo, echoPeer) = connection()
            thread(isDaemon = true) { runCatching { echoPeer.getInputStream().copyTo(echoPeer.getOutputStream(), 1) } }
            fun roundTrip() = measureNanoTime { echo.getOutputStream().write(1); echo.getInputStream().read() }
            val transferNanos = minOf(1000L, maxRuntimeSeconds * 1000L / 3) * 1_000_000

            fun transfer(download: Boolean): Pair<Long, Int> {
                val (sender, receiver) = connection().let { if (download) it.second to it.first else it }
                val begin = System.nanoTime()
                var bytes = 0L
                thread { sender.use { while (System.nanoTime() - begin < transferNanos) it.getOutputStream().write(ByteArray(1 shl 16)) } }
                val counter = thread { receiver.use { bytes = it.getInputStream().transferTo(OutputStream.nullOutputStream()) } }
                val trips = mutableListOf<Long>()
                while (counter.isAlive) trips += roundTrip()
                counter.join()
                return (bytes * 8e9 / (System.nanoTime() - begin)).toLong() to (60e9 / trips.average()).toInt()
            }

            val idleMs = (List(5) { roundTrip() }.average() / 1e6).toInt()
            handler.onProgress(NetworkQualityProgress(idleMs, 0, 0, 0, 0))
            val (download, downloadRPM) = transfer(true)
            handler.onProgress(NetworkQualityProgress(idleMs, download, 0, downloadRPM, 0))
            val (upload, uploadRPM) = transfer(false)
            echo.close()
            handler.onResult(NetworkQualityResult(idleMs, download, upload, downloadRPM, uploadRPM))
        }
}
