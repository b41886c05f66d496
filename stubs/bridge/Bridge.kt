// Stand-in for the sign-in plugin's message relay and the key-event channel's response handler
// (neither is served).
package bridge

import authinternal.SignInResult
import com.google.android.gms.internal.firebase_auth_api.MultiFactorSignInRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Answers a message channel and submits sign-in requests to the auth backend. */
open class Relay {
    open fun reply(value: Any?) {}

    /** Runs the request: the backend signs in the request's user with its assertion. */
    open fun submit(request: MultiFactorSignInRequest): Task<Any?> = Tasks.forResult(SignInResult(request.user, request.assertion))
}

fun interface ResponseHandler {
    fun onResponse(handled: Boolean)
}
