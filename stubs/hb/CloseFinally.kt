// Stand-in for the obfuscated closeFinally of Kotlin's standard library: closes, keeping the first failure.
@file:JvmName("a_2")
package hb

import java.io.Closeable

fun i(closeable: Closeable?, cause: Throwable?) {
    if (closeable == null) return
    try {
        closeable.close()
    } catch (closeFailure: Throwable) {
        if (cause == null) throw closeFailure
        cause.addSuppressed(closeFailure)
    }
}
