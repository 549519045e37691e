// Stand-in for Flutter's method channels. The messenger passes MethodCall objects straight
// through (no codec) and lets a caller play the Dart side: callFromDart calls a method on a
// channel and returns its reply; toDart keeps what native code sent with invokeMethod.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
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

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart += name to MethodCall(method, arguments)
    }
}

/** What a handler replied: a value, an error code and message, or notImplemented. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }
    override fun notImplemented() { notImplemented = true }
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}
