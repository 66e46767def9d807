/*
 * Tracks the default network's interface name and forwards it, with its index, to one libbox
 * listener. The last name is kept, so a listener set later gets it at once. A lost network is
 * reported as an empty name with index -1.
 */
package dev.cydenor.singbox.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

class DefaultNetworkMonitor(context: Context) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile
    private var listener: InterfaceUpdateListener? = null

    @Volatile
    private var interfaceName: String? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = update(linkProperties.interfaceName)
        override fun onLost(network: Network) = update("")
    }

    private fun update(name: String?) {
        // A null name is skipped and the previous one kept. Worked: wlan0 with no such local
        // interface gives index -1.
        interfaceName = name ?: return
        listener?.updateDefaultInterface(name, if (name.isEmpty()) -1 else NetworkInterface.getByName(name)?.index ?: -1)
    }

    fun startMonitoring() = connectivity.registerDefaultNetworkCallback(callback)

    fun stopMonitoring() {
        listener = null
        connectivity.unregisterNetworkCallback(callback)
    }

    fun setListener(listener: InterfaceUpdateListener) {
        this.listener = listener
        update(interfaceName)
    }

    fun clearListener() {
        listener = null
    }
}
