// Stand-in for the auth SDK's internal result types (the sign-in service is not served).
package authinternal

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SignInMethodsResult(val signInMethods: List<String>?)

open class ActionCodeInfo(val email: String?)

class EmailChangeInfo(email: String?, val previousEmail: String?) : ActionCodeInfo(email)

class ActionCodeInfoResult(val operation: Int, val info: ActionCodeInfo?)

class SignInResult(val user: Any?, val credential: Any?)

class MultiFactorSession(val token: String)

class MultiFactorResolverImpl(val appName: String, val session: MultiFactorSession, val user: Any?)

class TotpSecretInfo(
    val secretKey: String,
    val codeIntervalSeconds: Long,
    val codeLength: Long,
    val enrollmentDeadline: Long,
    val hashingAlgorithm: String?,
)

/** Turns the submitted task into the resolver's sign-in result: its user, signed in. */
class ResolverContinuation(val resolver: MultiFactorResolverImpl, val kind: Int) : Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>): Task<Any?> {
        if (!task.isSuccessful) return Tasks.forException(task.exception ?: Exception("Unknown error"))
        val result = task.result as SignInResult
        return Tasks.forResult(SignInResult(resolver.user ?: result.user, result.credential))
    }
}
