// Stand-in for the sign-in plugin's task result callback type.
package tasks

fun interface TaskResultCallback {
    fun invoke(result: Result<Any?>)
}
