/*
 * Starts a STUN test via a new standalone libbox command client; any thrown exception is reported
 * to the plugin on the main dispatcher.
 */
package dev.cydenor.singbox

import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startStunTest(
    server: String,
    handler: StunTestHandler,
    plugin: FlutterSingboxClientPlugin
) {
    try {
        val client = Libbox.newStandaloneCommandClient()
        client.startSTUNTest(server, "", handler)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            plugin.reportStunFailure(e)
        }
    }
}
