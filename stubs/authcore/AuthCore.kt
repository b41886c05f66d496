// Stand-in for the auth SDK's multi-factor assertions and callbacks (the sign-in service is not served).
package authcore

import com.google.firebase.auth.FirebaseAuth

abstract class MultiFactorAssertion(val factorId: String)

class PhoneAuthCredential(val verificationId: String, val smsCode: String) {
    companion object {
        @JvmStatic
        fun create(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}

class PhoneMultiFactorAssertion(val credential: PhoneAuthCredential) : MultiFactorAssertion("phone")

class TotpMultiFactorAssertion(val secretKey: String, val oneTimePassword: String) : MultiFactorAssertion("totp")

class AuthCallback(val auth: FirebaseAuth)
