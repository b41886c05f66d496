/*
 * Exercises ChannelHandler built around different media targets together with a number. Track
 * candidates are created from a group and its support levels. Subtitle cues are stored, and
 * written only when they reach the seek time. Caption payloads with one identifier reach every
 * output, and others are dropped. Key event replies are each answered exactly once.
 */
package app

import app.platform.ChannelHandler
import captions.SampleOutput
import keyevent.PendingKeyEvent
import media.TrackGroup
import mp4.FragmentedExtractor
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parsing.ParsableBytes
import selection.SelectorParameters
import selection.TrackCandidate
import subtitle.SubtitleExtractor
import subtitle.TimedCues
import java.io.ByteArrayInputStream
import java.io.DataInputStream

@RunWith(RobolectricTestRunner::class)
class MediaCallbacksTest {
    @Test
    fun candidatesCarryTheirSupports() {
        val params = SelectorParameters()
        val group = TrackGroup("a", "b", "c")
        // One candidate per track, in order: track i gets supports[i] and shares the params, the
        // group and renderer index 1.
        val candidates = ChannelHandler(params, 0).create(1, group, intArrayOf(4, 3, 0))
        assertEquals(listOf(4, 3, 0), candidates.map { (it as TrackCandidate).support })
        assertEquals(listOf(0, 1, 2), candidates.map { (it as TrackCandidate).trackIndex })
        assertTrue(candidates.all { (it as TrackCandidate).params === params && it.group === group && it.rendererIndex == 1 })
    }

    @Test
    fun cuesAreKeptAndWrittenUnlessTheyEndBeforeTheSeek() {
        val written = ArrayList<Long>()
        val extractor = SubtitleExtractor { timeUs, _ -> written.add(timeUs) }
        // Seek at 5 s: the first cue runs from 1 s for 2 s and ends at 3 s, so it is stored but
        // not written; the second ends at 6 s, so it is also written.
        extractor.seekTimeUs = 5_000_000
        val subtitles = ChannelHandler(extractor, 4)
        subtitles.accept(TimedCues(listOf("early"), 1_000_000, 2_000_000))
        subtitles.accept(TimedCues(listOf("late", "line"), 4_000_000, 2_000_000))
        assertEquals(listOf(1_000_000L, 4_000_000L), extractor.samples.map { it.timeUs })
        assertEquals(listOf(4_000_000L), written)

        // A stored sample encodes the duration as a long, then the line count, then each line in
        // modified UTF-8.
        val encoded = DataInputStream(ByteArrayInputStream(extractor.samples[1].data))
        assertEquals(2_000_000L, encoded.readLong())
        assertEquals(listOf("late", "line"), List(encoded.readInt()) { encoded.readUTF() })
    }

    @Test
    fun ga94CaptionsReachEveryOutput() {
        val received = ArrayList<Pair<Long, ByteArray>>()
        val output = SampleOutput { timeUs, data -> received.add(timeUs to data) }
        // The same output is listed twice, so one accepted payload yields two deliveries.
        val extractor = FragmentedExtractor(listOf(output, output))
        val ccData = byteArrayOf(0xFC.toByte(), 0x94.toByte(), 0x20, 0xFC.toByte(), 0x94.toByte(), 0x2C)
        // Builds the input bytes: a fixed prefix, a type byte and the payload size, then the
        // payload holding the provider, the four identifier characters, fixed bytes and ccData.
        fun sei(provider: Int, vararg identifier: Int): ByteArray {
            val payload = byteArrayOf(0xB5.toByte(), 0, provider.toByte()) + identifier.map { it.toByte() } + byteArrayOf(3, (0x40 or 2).toByte(), 0xFF.toByte()) + ccData
            return byteArrayOf(5, 1, 0) + byteArrayOf(4, payload.size.toByte()) + payload
        }
        ChannelHandler(extractor, 0).consume(77, ParsableBytes(sei(0x31, 'G'.code, 'A'.code, '9'.code, '4'.code)))
        assertEquals(2, received.size)
        assertEquals(77L, received[0].first)
        assertArrayEquals(ccData, received[1].second)

        // The same payload with a different identifier is ignored, so received stays at 2.
        ChannelHandler(extractor, 0).consume(78, ParsableBytes(sei(0x31, 'D'.code, 'T'.code, 'G'.code, '1'.code)))
        assertEquals(2, received.size)
    }

    @Test
    fun keyEventRepliesAlwaysAnswerOnce() {
        val answers = ArrayList<Boolean>()
        val handler = ChannelHandler(PendingKeyEvent { answers.add(it) }, 0)
        // handled true answers true; a null reply, or one without handled, answers false, and each
        // reply gives exactly one answer.
        handler.reply(JSONObject("{\"handled\":true}"))
        handler.reply(null)
        handler.reply(JSONObject("{\"other\":1}"))
        assertEquals(listOf(true, false, false), answers)
    }
}
