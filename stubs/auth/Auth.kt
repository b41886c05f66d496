// Stand-in for the sign-in plugin's message types and stores (the plugin is not served).
package auth

import bridge.Relay

fun interface PluginCallback {
    fun invoke(result: Result<Any?>)
}

/** Answers the relay as a message channel reply: the value, or [code, message, details]. */
class ReplyBridge(val relay: Relay, val kind: Int) {
    fun invoke(result: Result<Any?>) {
        val error = result.exceptionOrNull()
        if (error == null) relay.reply(result.getOrNull())
        else if (error is AuthError) relay.reply(listOf(error.code, error.message, error.details))
        else relay.reply(listOf(error.javaClass.simpleName, error.toString(), null))
    }
}

class AuthError(val code: String, override val message: String?, val details: Any?) : Exception(message)

enum class ActionCodeOperation {
    PASSWORD_RESET, VERIFY_EMAIL, RECOVER_EMAIL, EMAIL_SIGN_IN, VERIFY_AND_CHANGE_EMAIL, REVERT_SECOND_FACTOR_ADDITION, UNKNOWN
}

data class ActionCodeData(val email: String?, val previousEmail: String?) {
    /** Kotlin's default-argument form: bit 2 leaves out previousEmail, bit 1 the email too. */
    constructor(email: String?, mask: Int) : this(if (mask and 1 != 0) null else email, null)
}

data class ActionCodeResult(val operation: ActionCodeOperation, val data: ActionCodeData)

data class ResolverHandle(val id: String)

data class TotpSecretData(
    val codeIntervalSeconds: Long,
    val codeLength: Long,
    val enrollmentDeadline: Long,
    val hashingAlgorithm: String?,
    val secretKey: String,
)

data class PhoneAssertionData(val verificationId: String, val verificationCode: String)

interface MultiFactorApi

object MultiFactorStore : MultiFactorApi {
    val resolvers = HashMap<String?, Any?>()
    val assertions = HashMap<String?, Any?>()
    val sessions = HashMap<String?, Any?>()
}

object TotpStore {
    val secrets = HashMap<String?, Any?>()
}
