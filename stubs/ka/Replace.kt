// Stand-in for the obfuscated string replace of Kotlin's standard library, handing on to it.
@file:JvmName("n_2")
package ka

fun c0(text: String, oldValue: String, newValue: String): String = text.replace(oldValue, newValue)
