// Stand-in for Flutter's method channels: calls are routed in memory by channel name, with no encoding.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    // The Dart side's listeners: each gets what the platform sends with invokeMethod on its channel.
    val dartListeners = HashMap<String, (MethodCall) -> Unit>()

    // Sends a call from the Dart side to the handler of its channel.
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Replies come back synchronously here; Flutter's channels answer asynchronously.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /**
     * Accepts no null, unlike Flutter's, where null removes the handler.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListeners[name]?.invoke(MethodCall(method, arguments))
    }
}
