// Stand-in for the obfuscated array contains of Kotlin's standard library, handing on to it.
@file:JvmName("f_2")
package t9

fun Q(array: Array<Any?>, element: Any?): Boolean = array.contains(element)
