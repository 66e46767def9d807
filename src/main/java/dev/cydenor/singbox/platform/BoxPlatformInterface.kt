/*
 * Answers libbox's platform calls from Android for a setup without a tun device. An implementer
 * supplies the context and connectivity manager. The defaults look up socket owners, resolve names
 * with the system resolver and read the system CA files, while Wi-Fi, interface and neighbor
 * queries give nothing.
 */
package dev.cydenor.singbox.platform

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** libbox's platform calls, answered from Android. */
interface BoxPlatformInterface : PlatformInterface {
    fun getBoxConnectivityManager(): ConnectivityManager
    fun getBoxContext(): Context

    /**
     * Below Android 10, owners come from /proc. From 10 on, getConnectionOwnerUid, which only
     * exists from that level, is used.
     */
    override fun useProcFS() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    override fun findConnectionOwner(ipProto: Int, srcAddr: String?, srcPort: Int, dstAddr: String?, dstPort: Int) = ConnectionOwner(
        getBoxConnectivityManager().getConnectionOwnerUid(ipProto, InetSocketAddress(srcAddr, srcPort), InetSocketAddress(dstAddr, dstPort))
    )
    override fun underNetworkExtension() = false
    override fun includeAllNetworks() = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    /**
     * Uses the system resolver through InetAddress, which throws UnknownHostException for a name
     * with no address.
     */
    override fun localDNSTransport() = LocalDNSTransport { domain -> strings(InetAddress.getAllByName(domain).map { it.hostAddress!! }) }

    // Without a tun device there are no sockets to protect.
    override fun usePlatformAutoDetectInterfaceControl() = false
    override fun registerMyInterface(name: String?) {}

    /**
     * A missing directory gives no certificates; the text of each file is passed as one
     * certificate.
     */
    override fun systemCertificates() = strings(File("/system/etc/security/cacerts").listFiles().orEmpty().map { it.readText() })

    override fun getInterfaces(): NetworkInterfaceIterator? = null
    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}

    private fun strings(values: List<String>): StringIterator = object : StringIterator, Iterator<String> by values.iterator() {}
}
