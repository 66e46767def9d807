/*
 * Turns libbox STUN test callbacks into events on the plugin's STUN sink. Each callback launches a
 * coroutine on the plugin's scope and sends from there, doing nothing if the sink is null. A
 * result or an error also clears the plugin's stunTest and stunJob fields after sending.
 */
package dev.cydenor.singbox

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.STUNTestHandler
import io.nekohasekai.libbox.STUNTestProgress
import io.nekohasekai.libbox.STUNTestResult
import kotlinx.coroutines.launch

class StunTestHandler(private val plugin: FlutterSingboxClientPlugin) : STUNTestHandler {

    override fun onProgress(progress: STUNTestProgress?) {
        // Null progress is dropped; NAT values are formatted only when positive, else sent as
        // empty strings.
        progress ?: return
        plugin.scope.launch {
            plugin.stunSink?.success(
                mapOf(
                    "isRunning" to true,
                    "phase" to plugin.phaseToString(progress.phase),
                    "externalAddress" to progress.externalAddr,
                    "latencyMs" to progress.latencyMs,
                    "natMapping" to if (progress.natMapping > 0)
                        Libbox.formatNATMapping(progress.natMapping) else "",
                    "natFiltering" to if (progress.natFiltering > 0)
                        Libbox.formatNATFiltering(progress.natFiltering) else "",
                    "natTypeSupported" to false
                )
            )
        }
    }

    override fun onResult(result: STUNTestResult?) {
        result ?: return
        plugin.scope.launch {
            // The final map formats NAT values unconditionally and passes the real
            // natTypeSupported flag.
            plugin.stunSink?.success(
                mapOf(
                    "isRunning" to false,
                    "phase" to "done",
                    "externalAddress" to result.externalAddr,
                    "latencyMs" to result.latencyMs,
                    "natMapping" to Libbox.formatNATMapping(result.natMapping),
                    "natFiltering" to Libbox.formatNATFiltering(result.natFiltering),
                    "natTypeSupported" to result.natTypeSupported
                )
            )
            plugin.stunTest = null
            plugin.stunJob = null
        }
    }

    override fun onError(error: String?) {
        plugin.scope.launch {
            // A null message falls back to a generic text under the code STUN_FAILED.
            plugin.stunSink?.error("STUN_FAILED", error ?: "STUN test failed", null)
            plugin.stunTest = null
            plugin.stunJob = null
        }
    }

}
