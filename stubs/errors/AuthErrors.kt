// Stand-in for the sign-in plugin's exception mapping (the plugin is not served).
package errors

import auth.AuthError

object AuthErrors {
    @JvmStatic
    fun toAuthError(exception: Exception?): AuthError = when (exception) {
        null -> AuthError("UNKNOWN", "An unknown error occurred", null)
        is AuthError -> exception
        else -> AuthError("UNKNOWN", exception.message, null)
    }
}
