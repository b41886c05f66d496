// Stand-in for the sign-in plugin's conversion of a signed-in result into its channel message.
package collections

import authinternal.SignInResult

object Conversions {
    @JvmStatic
    fun toUserCredential(result: SignInResult): Map<String, Any?> = mapOf("user" to result.user, "credential" to result.credential)
}
