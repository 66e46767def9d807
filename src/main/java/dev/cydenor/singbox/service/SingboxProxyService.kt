/*
 * Runs the sing-box engine inside an Android foreground service that never provides a tun device.
 * onStartCommand reads a JSON session config from the intent, shows the foreground notification,
 * starts a DefaultNetworkMonitor and then a BoxService helper. Shutdown comes either from
 * stopGracefully, which tears down on an IO coroutine and then calls stopSelf, or directly from
 * onDestroy. The stopping flag makes sure only one of these runs the teardown. The service also
 * acts as the engine's BoxPlatformInterface and routes default-interface listeners to the current
 * monitor.
 */
package dev.cydenor.singbox.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import android.util.Log

import dev.cydenor.singbox.engine.SingboxEngine
import dev.cydenor.singbox.engine.SingboxManager
import dev.cydenor.singbox.network.DefaultNetworkMonitor
import dev.cydenor.singbox.platform.BoxPlatformInterface

import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SingboxProxyService : Service(), BoxPlatformInterface {

    companion object {
        private const val TAG = "SingboxProxyService"

        /**
         * Set in onCreate and cleared in onDestroy, so it is null while no service is alive. It is
         * volatile because other threads read it through getInstance.
         */
        @Volatile
        private var instance: SingboxProxyService? = null

        fun getInstance(): SingboxProxyService? = instance
    }

    private var helper: BoxService? = null
    private var networkMonitor: DefaultNetworkMonitor? = null

    /**
     * Set by whichever shutdown path runs first, so the monitor and helper are stopped and state 0
     * is reported only once.
     */
    @Volatile
    private var stopping = false

    // Its getter would clash with getBoxConnectivityManager().
    @get:JvmName("lazyBoxConnectivityManager")
    private val boxConnectivityManager: ConnectivityManager by lazy {
        @Suppress("DEPRECATION")
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val manager: SingboxManager by lazy {
        SingboxManager.getInstance(this)
    }

    /**
     * The SupervisorJob means a failure in one launched teardown does not cancel the scope. The IO
     * dispatcher keeps blocking stop calls off the main thread.
     */
    private val stopScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Replaced on every start command and passed to the notification and BoxService.
     */
    private var serviceConfig = SessionOptions("")

    override fun onCreate() {
        super.onCreate()
        SingboxEngine.ensureInitialized(applicationContext)
        instance = this
        // The channel is created from the default options of an empty SessionOptions, before any
        // start command supplies a config.
        ServiceNotificationHelper.createChannel(this, SessionOptions("").notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ------------------------------------------------------------------
    // Config parsing
    // ------------------------------------------------------------------

    private fun parseConfig(intent: Intent?): SessionOptions {
        // When the intent or the extra is missing, for example on a sticky restart that delivers a
        // null intent, default options are used.
        val json = intent?.getStringExtra("service_start_config_json") ?: return SessionOptions("")
        return try {
            // Any parse or conversion exception is logged and falls back to defaults, so a
            // malformed config still starts the service.
            SessionOptions.fromMap(SessionOptions.jsonObjectToMap(JSONObject(json)))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse SessionOptions", e)
            SessionOptions("")
        }
    }

    // ------------------------------------------------------------------
    // Start / Stop
    // ------------------------------------------------------------------

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        serviceConfig = parseConfig(intent)

        // The service goes to the foreground with notification id 1001 before the monitor and
        // engine are started.
        startForeground(
            1001,
            ServiceNotificationHelper.buildNotification(this, serviceConfig.notification, serviceConfig.notification.title)
        )
        manager.notifyServiceState(1)

        // The monitor exists before the helper starts, so startDefaultInterfaceMonitor calls made
        // during startup find a monitor to attach the listener to.
        networkMonitor = DefaultNetworkMonitor(applicationContext).also { it.startMonitoring() }

        helper = BoxService(this, this, manager, serviceConfig, false).also { it.start() }

        // After the process is killed, the system recreates the service and calls this again with
        // a null intent, which parseConfig turns into defaults.
        return START_STICKY
    }

    override fun onDestroy() {
        // This branch is skipped when stopGracefully has already claimed the teardown and launched
        // it on stopScope.
        if (!stopping) {
            stopping = true
            stopForeground(STOP_FOREGROUND_REMOVE)
            networkMonitor?.stopMonitoring()
            networkMonitor = null
            helper?.stop()
            helper = null
            manager.notifyServiceState(0)
        }
        // The scope is cancelled only after any synchronous teardown above has finished.
        stopScope.cancel()
        instance = null
        super.onDestroy()
    }

    /**
     * The notification is removed right away, while the blocking stops run on IO. stopSelf then
     * runs on Main, and the resulting onDestroy skips the teardown because stopping is already
     * true.
     */
    fun stopGracefully() {
        if (stopping) return
        stopping = true
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopScope.launch {
            networkMonitor?.stopMonitoring()
            networkMonitor = null
            helper?.stop()
            helper = null
            manager.notifyServiceState(0)
            withContext(Dispatchers.Main) { stopSelf() }
        }
    }

    // ------------------------------------------------------------------
    // BoxPlatformInterface
    // ------------------------------------------------------------------

    override fun autoDetectInterfaceControl(fd: Int) {
    }

    override fun openTun(options: TunOptions): Int {
        // This service does not provide a tun device.
        return -1
    }

    /**
     * These members just forward to the BoxPlatformInterface default implementations.
     */
    override fun useProcFS(): Boolean = super.useProcFS()
    override fun findConnectionOwner(ipProto: Int, srcAddr: String?, srcPort: Int, dstAddr: String?, dstPort: Int): ConnectionOwner =
        super.findConnectionOwner(ipProto, srcAddr, srcPort, dstAddr, dstPort)
    override fun underNetworkExtension(): Boolean = super.underNetworkExtension()
    override fun includeAllNetworks(): Boolean = super.includeAllNetworks()
    override fun clearDNSCache() = super.clearDNSCache()
    override fun readWIFIState(): WIFIState? = super.readWIFIState()
    override fun localDNSTransport(): LocalDNSTransport = super.localDNSTransport()
    override fun getBoxConnectivityManager(): ConnectivityManager = boxConnectivityManager
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = super.usePlatformAutoDetectInterfaceControl()
    override fun registerMyInterface(name: String?) = super.registerMyInterface(name)
    override fun systemCertificates(): StringIterator = super.systemCertificates()

    /**
     * Notifications sent by the engine are ignored.
     */
    override fun sendNotification(notification: Notification) {
    }

    /**
     * If no monitor exists yet, the listener is silently dropped.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkMonitor?.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkMonitor?.clearListener()
    }

    /**
     * The application context is returned, so the engine holds no reference to the service itself.
     */
    override fun getBoxContext(): Context = applicationContext

    override fun getInterfaces(): NetworkInterfaceIterator? =
        super.getInterfaces()

    override fun startNeighborMonitor(listener: NeighborUpdateListener?) = super.startNeighborMonitor(listener)
    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) = super.closeNeighborMonitor(listener)
}
