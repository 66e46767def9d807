/*
 * Sends an integer count to a Flutter event sink as one success event.
 */
package dev.cydenor.singbox

import io.flutter.plugin.common.EventChannel

fun emitListenCount(
    sink: EventChannel.EventSink,
    count: Int
) {
    sink.success(count)
}
