// Stand-in for the media player's track group (the media library is not served).
package media

class TrackGroup(vararg val tracks: Any?) {
    val length: Int get() = tracks.size
}
