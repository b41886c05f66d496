// Stand-in for the media library's cue encoder and the standard library's byte formatting lambda.
package support

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object CueEncoder {
    /** The duration, the cue count, then each cue's text as modified UTF-8. */
    @JvmStatic
    fun encode(durationUs: Long, cues: List<CharSequence>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            cues.forEach { out.writeUTF(it.toString()) }
        }
        return bytes.toByteArray()
    }
}

/** Formats one byte as two lowercase hex digits. */
class ByteFormatter(val kind: Int) : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
