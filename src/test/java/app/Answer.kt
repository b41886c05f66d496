package app

import channel.CallResult

/** Records what a native call answered. */
class Answer : CallResult {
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
