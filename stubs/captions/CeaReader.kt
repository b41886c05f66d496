// Stand-in for the media library's CEA-608/708 SEI reader (the media library is not served).
package captions

import parsing.ParsableBytes

fun interface SampleOutput {
    fun sample(timeUs: Long, data: ByteArray)
}

object CeaReader {
    private const val USER_DATA_REGISTERED = 4
    private const val COUNTRY_USA = 0xB5
    private const val PROVIDER_ATSC = 0x31
    private const val PROVIDER_DIRECTV = 0x2F
    private const val GA94 = 0x47413934
    private const val TYPE_CC_DATA = 3

    /** Walks the SEI messages and writes each ATSC A/53 cc_data run to every output. */
    @JvmStatic
    fun consume(timeUs: Long, bytes: ParsableBytes, outputs: List<SampleOutput>) {
        while (bytes.bytesLeft() > 1) {
            val type = readCoded(bytes)
            val size = readCoded(bytes)
            if (size > bytes.bytesLeft()) return
            val next = bytes.position + size
            if (type == USER_DATA_REGISTERED && size >= 8) {
                val country = bytes.readUnsignedByte()
                val provider = bytes.readUnsignedShort()
                val identifier = if (provider == PROVIDER_ATSC) bytes.readInt() else GA94
                if (provider == PROVIDER_DIRECTV) bytes.skipBytes(1)
                val userType = bytes.readUnsignedByte()
                if (country == COUNTRY_USA && (provider == PROVIDER_ATSC || provider == PROVIDER_DIRECTV) &&
                    identifier == GA94 && userType == TYPE_CC_DATA
                ) {
                    val count = bytes.readUnsignedByte() and 0x1F
                    bytes.skipBytes(1)
                    val end = minOf(bytes.position + count * 3, next)
                    val data = bytes.data.copyOfRange(bytes.position, end)
                    outputs.forEach { it.sample(timeUs, data) }
                }
            }
            bytes.position = next
        }
    }

    /** A value coded as a run of 0xFF bytes plus a last byte. */
    private fun readCoded(bytes: ParsableBytes): Int {
        // If the bytes run out inside a run of 0xFF, this stub returns the partial sum, unlike the
        // media library's reader, which returns -1.
        var value = 0
        while (bytes.bytesLeft() > 0) {
            val b = bytes.readUnsignedByte()
            value += b
            if (b != 0xFF) break
        }
        return value
    }
}
