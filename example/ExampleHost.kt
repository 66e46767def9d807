/*
 * Drives the plugin in a JVM test the way a Flutter host and Android would. It attaches the plugin
 * to the stub messenger and subscribes a printing sink to every event channel. Method results and
 * events are all printed and appended to answers, and call counts these to know when to stop
 * waiting. runAndroid plays the system: it starts a service whenever the app requests one,
 * destroys it once it stops itself, and idles the main looper. ExampleHost runs one live session
 * from options and a STUN server given as system properties.
 */
package dev.cydenor.singbox.example

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import dev.cydenor.singbox.FlutterSingboxClientPlugin
import dev.cydenor.singbox.service.SessionOptions
import dev.cydenor.singbox.service.SingboxProxyService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import java.io.File
import java.net.NetworkInterface
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/** Plays the Flutter host, and Android: starts and destroys the service, runs the looper. */
open class FlutterHost {
    val app = RuntimeEnvironment.getApplication()!!
    val plugin = FlutterSingboxClientPlugin()
    private val messenger = BinaryMessenger()
    val answers = mutableListOf<Pair<String, Any?>>()
    var service: ServiceController<SingboxProxyService>? = null

    init {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        // Listens on every event channel at once and names each sink after the last path segment,
        // so events on dev.cydenor.singbox/stun are recorded as stun.
        messenger.streamHandlers.forEach { (channel, handler) -> handler!!.onListen(null, printer(channel.substringAfterLast('/'))) }
    }

    private fun printer(name: String) = object : MethodChannel.Result, EventChannel.EventSink {
        override fun success(event: Any?) = answer(name, event)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(name, "$errorCode: $errorMessage")
        override fun notImplemented() = answer(name, "not implemented")
    }

    private fun answer(name: String, value: Any?) = println("$name: $value").also { answers += name to value }

    /**
     * An answer counts as an ending unless it is a map whose isRunning is true, so running
     * progress reports never end a wait, while method results, errors and other events do.
     */
    private fun endings() = answers.count { (it.second as? Map<*, *>)?.get("isRunning") != true }

    /** Waits for the method's answer and [events] final events. */
    fun call(method: String, arguments: Any?, events: Int = 0) {
        // Worked: with 3 endings already recorded and events = 1, the wait lasts until there are
        // 5, the method's own result plus one final event.
        val awaited = endings() + 1 + events
        // getValue throws if the plugin never registered the methods channel, and the result is
        // recorded under the method's name.
        messenger.methodHandlers.getValue("dev.cydenor.singbox/methods")!!.onMethodCall(MethodCall(method, arguments), printer(method))
        runAndroid { endings() >= awaited }
    }

    fun runAndroid(done: () -> Boolean) {
        // Gives up after 12 000 rounds of at least 5 ms each, so after a minute or more.
        repeat(12_000) {
            if (done()) return
            // Robolectric only records a started service's intent, and nextStartedService consumes
            // it; building from that intent runs onCreate and onStartCommand as Android would.
            shadowOf(app).nextStartedService?.let {
                service = Robolectric.buildService(SingboxProxyService::class.java, it).create().startCommand(0, 1)
            }
            // A service that stopped itself is destroyed and forgotten here, and disconnect waits
            // for exactly this null.
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
            // Runs queued main-thread work, including coroutines resumed on Dispatchers.Main; the
            // sleep gives IO-thread work time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        error("no answer in time")
    }

    /**
     * Reads the title extra of the last foreground notification; with no argument, it throws when
     * no service is running.
     */
    fun title(service: SingboxProxyService = this.service!!.get()) = shadowOf(service).lastForegroundNotification.extras.getString("android.title")

    /**
     * Waits for the disconnect answer first, and then until the service has stopped itself and
     * been destroyed.
     */
    fun disconnect() = call("disconnect", null).also { runAndroid { service == null } }

    fun defaultNetworkChanged(interfaceName: String) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val link = LinkProperties().apply { this.interfaceName = interfaceName }
        // Passes each registered network callback a link change on the active network, as if the
        // default route had moved to interfaceName.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLinkPropertiesChanged(connectivity.activeNetwork!!, link) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost : FlutterHost() {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Reads the options from the JSON file named by the options property and turns it into the
        // nested maps that a Flutter call carries.
        call("connect", SessionOptions.jsonObjectToMap(JSONObject(File(System.getProperty("options")).readText())))
        println("foreground: ${title()}")
        // Reports the first interface that is up as the new default, so the engine logs a real
        // index.
        defaultNetworkChanged(NetworkInterface.getNetworkInterfaces().toList().first { it.isUp }.name)
        // Each test call waits for its own answer plus one final event.
        call("startStunTest", mapOf("server" to System.getProperty("stun")), 1)
        call("startNetworkQualityTest", null, 1)
        disconnect()
    }
}
