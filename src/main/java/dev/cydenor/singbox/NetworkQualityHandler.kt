/*
 * Receives callbacks from a libbox network quality test and forwards each one to the plugin's
 * networkQualitySink. Every callback launches on the plugin's scope before it touches the sink or
 * the plugin's fields. Progress maps carry isRunning true and the final result map carries false,
 * so the Dart side can tell the last event apart. The result and error callbacks also clear the
 * plugin's stored test and job references.
 */
package dev.cydenor.singbox

import io.nekohasekai.libbox.NetworkQualityProgress
import io.nekohasekai.libbox.NetworkQualityResult
import io.nekohasekai.libbox.NetworkQualityTestHandler
import kotlinx.coroutines.launch

class NetworkQualityHandler(private val plugin: FlutterSingboxClientPlugin) : NetworkQualityTestHandler {
    override fun onProgress(progress: NetworkQualityProgress?) {
        // A null progress report is dropped and nothing is emitted.
        progress ?: return
        plugin.scope.launch {
            plugin.networkQualitySink?.success(
                mapOf(
                    "isRunning" to true,
                    "idleLatencyMs" to progress.idleLatencyMs,
                    "downloadCapacityBps" to progress.downloadCapacity,
                    "uploadCapacityBps" to progress.uploadCapacity,
                    "downloadRPM" to progress.downloadRPM,
                    "uploadRPM" to progress.uploadRPM,
                )
            )
        }
    }

    override fun onResult(result: NetworkQualityResult?) {
        // A null result sends nothing and leaves the stored test and job references in place.
        result ?: return
        plugin.scope.launch {
            plugin.networkQualitySink?.success(
                mapOf(
                    "isRunning" to false,
                    "idleLatencyMs" to result.idleLatencyMs,
                    "downloadCapacityBps" to result.downloadCapacity,
                    "uploadCapacityBps" to result.uploadCapacity,
                    "downloadRPM" to result.downloadRPM,
                    "uploadRPM" to result.uploadRPM,
                )
            )
            // Both references are cleared inside the launched block, after the final map has been
            // sent.
            plugin.networkQualityTest = null
            plugin.networkQualityJob = null
        }
    }

    override fun onError(message: String?) {
        plugin.scope.launch {
            // A null message falls back to a fixed text, so the error never carries a null
            // description.
            plugin.networkQualitySink?.error("QUALITY_FAILED", message ?: "Network quality test failed", null)
            plugin.networkQualityTest = null
            plugin.networkQualityJob = null
        }
    }
}
