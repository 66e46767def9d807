/*
 * Starts a network quality test through a new standalone libbox command client, and the handler
 * receives its progress and results. If creating the client or starting the test throws, the error
 * goes to networkQualitySink on the main thread and networkQualityJob is cleared.
 */
package dev.cydenor.singbox

import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FlutterSingboxClientPlugin.runNetworkQualityTest(handler: NetworkQualityHandler) {
    try {
        val client = Libbox.newStandaloneCommandClient()
        client.startNetworkQualityTest(
            "https://mensura.cdn-apple.com/api/v1/gm/config",
            "",
            false,
            30,
            false,
            handler,
        )
    } catch (error: Exception) {
        // Report the failure on the main thread
        withContext(Dispatchers.Main) {
            networkQualitySink?.error("QUALITY_FAILED", error.message, null)
            networkQualityJob = null
        }
    }
}
