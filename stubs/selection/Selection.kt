// Stand-in for the media player's track selection types (the media library is not served).
package selection

import collect.RegularImmutableList
import media.TrackGroup

open class SelectorParameters

class TrackCandidate(val rendererIndex: Int, val group: TrackGroup, val trackIndex: Int, val params: SelectorParameters, val support: Int)

interface TrackInfoFactory {
    fun create(index: Int, request: TrackGroup, ids: IntArray): RegularImmutableList
}
