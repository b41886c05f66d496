// Stand-in for the obfuscated Charsets holder of Kotlin's standard library, handing on to it.
@file:JvmName("a_2")
package ka

@JvmField
val a = Charsets.UTF_8
