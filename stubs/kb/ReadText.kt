// Stand-in for the obfuscated readText of Kotlin's standard library, handing on to it.
@file:JvmName("h_2")
package kb

import java.io.Reader

fun W(reader: Reader): String = reader.readText()
