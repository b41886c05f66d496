// Stand-in for the sign-in plugin's success callback type.
package functions

fun interface SuccessCallback {
    fun invoke(value: Any?)
}
