// Stand-in for the credential manager's result handlers (the credential provider is not served).
package credentials

fun interface ClearCredentialHandler {
    fun onCleared(result: Any?)
}

fun interface CredentialResultHandler {
    fun onResult(result: Any?)
}
