/*
 * Handles a Flutter connect call by building SessionOptions from the channel map and awaiting the
 * manager's connect.
 */
package dev.cydenor.singbox

import dev.cydenor.singbox.service.SessionOptions
import io.flutter.plugin.common.MethodChannel

internal suspend fun FlutterSingboxClientPlugin.connectRequest(map: Map<*, *>, result: MethodChannel.Result) {
    val opts = SessionOptions.fromMap(map)
    val r = manager.connectAwait(opts)
    // A failed connect reports CONNECT_FAILED with the exception's message, which may be null.
    if (r.isSuccess) result.success(null) else result.error("CONNECT_FAILED", r.exceptionOrNull()?.message, null)
}
