// Stand-in for the media library's subtitle extractor (the media library is not served).
package subtitle

import captions.SampleOutput

class TimedCues(val cues: List<CharSequence>, val startTimeUs: Long, val durationUs: Long) {
    val endTimeUs: Long get() = startTimeUs + durationUs
}

class SampleData(val timeUs: Long, val data: ByteArray)

class SubtitleExtractor(val output: SampleOutput) {
    val samples = ArrayList<SampleData>()
    /** -Long.MAX_VALUE while no seek is pending. */
    var seekTimeUs = -Long.MAX_VALUE

    fun writeSample(sample: SampleData) = output.sample(sample.timeUs, sample.data)
}
