/*
 * Drives MainActivity's channel handler directly: call wraps a method name and arguments in a
 * MethodCall and returns an Answer that records whichever reply the handler gives, so tests can
 * read the value, the error or the not-implemented flag.
 */
package app

import channel.CallResult
import channel.MethodCall
import com.ringlivepro.ring_live_pro.MainActivity

/** Sends one native call to the activity's handler and records its answer. */
fun MainActivity.call(method: String, arguments: Map<String, Any?> = emptyMap()) =
    Answer().also { channelHandler.onMethodCall(MethodCall(method, arguments), it) }

/** Records what a native call answered. */
class Answer : CallResult {
    /**
     * Counts every reply, so a test can check that a deferred call is still unanswered or was
     * answered only once.
     */
    var answered = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered++
        value = result
    }

    override fun error(code: String, message: String?, details: Any?) {
        answered++
        this.code = code
        this.message = message
    }

    override fun notImplemented() {
        answered++
        notImplemented = true
    }

    override fun toString() = when {
        notImplemented -> "not implemented"
        code != null -> "error $code: $message"
        else -> "success: $value"
    }
}
