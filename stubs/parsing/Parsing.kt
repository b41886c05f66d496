// Stand-in for the media library's byte reader and SEI consumer (the media library is not served).
package parsing

class ParsableBytes(val data: ByteArray, var position: Int = 0, val limit: Int = data.size) {
    fun bytesLeft() = limit - position

    fun readUnsignedByte() = data[position++].toInt() and 0xFF

    fun readUnsignedShort() = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readInt() = (readUnsignedShort() shl 16) or readUnsignedShort()

    fun skipBytes(count: Int) {
        position += count
    }
}

interface SeiConsumer {
    fun consume(timeUs: Long, bytes: ParsableBytes)
}
