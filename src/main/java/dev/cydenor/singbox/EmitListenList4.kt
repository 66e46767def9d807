/*
 * Sends a list of string-keyed maps to a Flutter event sink as one success event.
 */
package dev.cydenor.singbox

import io.flutter.plugin.common.EventChannel

fun emitListenList4(
    sink: EventChannel.EventSink,
    list: List<Map<String, Any?>>
) {
    sink.success(list)
}
