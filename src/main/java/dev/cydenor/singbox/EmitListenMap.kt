/*
 * Sends one string-keyed map to a Flutter event sink as a success event.
 */
package dev.cydenor.singbox

import io.flutter.plugin.common.EventChannel

fun emitListenMap(
    sink: EventChannel.EventSink,
    map: Map<String, Any?>
) {
    sink.success(map)
}
