// Stand-in for the auth SDK's multi-factor sign-in request (the service is not served).
package com.google.android.gms.internal.firebase_auth_api

import authcore.AuthCallback
import authcore.MultiFactorAssertion

class MultiFactorSignInRequest(val assertion: MultiFactorAssertion, val sessionToken: String, val tenantId: String?) {
    @JvmField var callback: AuthCallback? = null
    @JvmField var user: Any? = null

    /** Sets the user the request signs in. */
    fun setUser(user: Any?) {
        this.user = user
    }
}

object t0_2 {
    /** The SDK's main-thread check before a phone request; nothing to check here. */
    @JvmStatic
    fun a() {}
}
