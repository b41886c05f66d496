// Stand-in for the media library's consumer callback type.
package util

interface Consumer {
    fun accept(event: Any?)
}
