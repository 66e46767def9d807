/*
 * Bridges Flutter and the proxy service: one method channel takes connect, disconnect and the two
 * diagnostic tests, and two event channels carry test reports back. Sinks are set when the Dart
 * side listens and cleared when it cancels. Work runs in a scope on the main thread, and the tests
 * move to IO with their jobs kept in fields. Detaching cancels that scope.
 */
package dev.cydenor.singbox

import dev.cydenor.singbox.engine.SingboxManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.NetworkQualityTest
import io.nekohasekai.libbox.STUNTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FlutterSingboxClientPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var manager: SingboxManager
    lateinit var scope: CoroutineScope

    var stunSink: EventChannel.EventSink? = null
    var stunTest: STUNTest? = null
    var stunJob: Job? = null
    var networkQualitySink: EventChannel.EventSink? = null
    var networkQualityTest: NetworkQualityTest? = null
    var networkQualityJob: Job? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        manager = SingboxManager.getInstance(binding.applicationContext)
        // With SupervisorJob, one failed launch does not cancel the others. Main is the thread
        // where the connect coroutine starts.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        val messenger = binding.binaryMessenger
        MethodChannel(messenger, "dev.cydenor.singbox/methods").setMethodCallHandler(this)
        EventChannel(messenger, "dev.cydenor.singbox/stun").setStreamHandler(sinkHandler { stunSink = it })
        EventChannel(messenger, "dev.cydenor.singbox/network_quality").setStreamHandler(sinkHandler { networkQualitySink = it })
    }

    private fun sinkHandler(setSink: (EventChannel.EventSink?) -> Unit) = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) = setSink(events)
        override fun onCancel(arguments: Any?) = setSink(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val plugin = this
        // connect hands result to connectRequest inside its coroutine. Every other known method is
        // answered with success(null) at the end, before any test work has finished.
        when (call.method) {
            "connect" -> scope.launch { connectRequest(call.arguments as Map<*, *>, result) }
            "disconnect" -> manager.disconnect()
            "startStunTest" -> {
                // A call without server throws here, before anything is launched or answered.
                val server = call.argument<String>("server")!!
                stunJob = scope.launch(Dispatchers.IO) { startStunTest(server, StunTestHandler(plugin), plugin) }
            }
            "startNetworkQualityTest" ->
                networkQualityJob = scope.launch(Dispatchers.IO) { runNetworkQualityTest(NetworkQualityHandler(plugin)) }
            else -> return result.notImplemented()
        }
        if (call.method != "connect") result.success(null)
    }

    /**
     * Maps phase 0 to binding and every other number to unknown.
     */
    fun phaseToString(phase: Int) = if (phase == Libbox.STUNPhaseBinding) "binding" else "unknown"

    /**
     * Cancels pending connect coroutines and test coroutines; a running service is not stopped
     * here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = scope.cancel()
}
