// Stand-in for the Flutter host's channels, which no registry serves: the messenger keeps the handlers for the host.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that sends messages; this class only stores handlers
 * by channel name for the host to call.
 */
class BinaryMessenger {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler?>()
}

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String) = (arguments as Map<*, *>)[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.methodHandlers.set(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.streamHandlers.set(name, handler)
}
