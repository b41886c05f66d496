// Stand-in for the Flutter method and message channel API (the Flutter engine is not served).
package channel

import bridge.Relay

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

interface CallResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

interface MethodCallHandler {
    fun onMethodCall(methodCall: MethodCall, result: CallResult)
}

interface Reply {
    fun reply(message: Any?)
}

interface MessageHandler {
    fun onMessage(message: Any?, res: Relay)
}
