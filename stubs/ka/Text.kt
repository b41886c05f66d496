// Stand-in for the obfuscated text helpers of Kotlin's standard library, handing on to it.
@file:JvmName("f_2")
package ka

fun i0(text: CharSequence): Boolean = text.isBlank()
