package dev.cydenor.singbox

import io.flutter.plugin.common.EventChannel

/** Emit list of maps. */
fun emitListenList3(sink: EventChannel.EventSink, list: List<Map<String, Any?>>) {
    // The whole list is one event; call on the main thread.
    sink.success(list)
}
