/*
 * Sends a STUN_FAILED error with the exception's message to stunSink and clears stunJob.
 */
package dev.cydenor.singbox

internal fun FlutterSingboxClientPlugin.reportStunFailure(e: Exception) {
    stunSink?.error("STUN_FAILED", e.message, null)
    stunJob = null
}
