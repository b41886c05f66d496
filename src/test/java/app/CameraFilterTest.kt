/*
 * Checks the camera filter reached through the setNaturalCameraFilter call. Turning it on for a
 * known track installs one processor on the controller. While the filter is on, frames captured by
 * the track come back as new RGB texture frames, with at most four of them alive at once. Turning
 * it off removes the processor, and stopping it defers disposal until the last processed frame is
 * released. The WebRTC plugin singleton is seeded with one local track so that the call can find
 * it by id.
 */
package app

import android.graphics.Matrix
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import com.ringlivepro.ring_live_pro.MainActivity
import natural.camera.NaturalCameraController
import natural.camera.NaturalCameraProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class CameraFilterTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val track = LocalVideoTrack("video-1")
    private val controller get() = activity.cameraFilter.value as NaturalCameraController

    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh video-1 track
     * in the singleton.
     */
    init {
        FlutterWebRTCPlugin.sharedSingleton = FlutterWebRTCPlugin().apply { localTracks[track.id] = track }
    }

    private fun filter(trackId: String?, enabled: Boolean) =
        activity.call("setNaturalCameraFilter", mapOf("trackID" to trackId, "enabled" to enabled)).value

    /**
     * Builds a 64x48 OES texture frame with rotation 90 and timestamp 1234, whose release callback
     * increments released[0].
     */
    private fun cameraFrame(released: IntArray = IntArray(1)) = VideoFrame(
        TextureBufferImpl(64, 48, VideoFrame.TextureBuffer.Type.OES, 7, Matrix(), null, null) { released[0]++ }, 90, 1234L,
    )

    /**
     * Reading pendingFrames through a FutureTask on the processor's handler and waiting for it
     * avoids racing the processor's thread.
     */
    private fun pending(processor: NaturalCameraProcessor) = // after the buffer releases already posted
        FutureTask { processor.pendingFrames }.also { processor.handler.post(it) }.get()

    @Test
    fun filterTurnsOnProcessesFramesAndTurnsOff() {
        assertEquals(true, filter("video-1", true))
        val processor = controller.processor!!
        // Enabling the same track a second time keeps the same processor.
        assertEquals(true, filter("video-1", true))
        assertSame(processor, controller.processor)

        val raw = cameraFrame()
        val processed = track.onFrameCaptured(raw)
        // The processed frame is a new frame with an RGB buffer, but it keeps the rotation and
        // timestamp of the raw one.
        assertNotSame(raw, processed)
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, (processed.buffer as VideoFrame.TextureBuffer).type)
        assertEquals(90, processed.rotation)
        assertEquals(1234L, processed.timestampNs)

        assertEquals(false, filter("video-1", false))
        assertNull(controller.processor)
        assertSame(raw, track.onFrameCaptured(raw))
        // A blank id and an unknown id both answer false.
        assertEquals(false, filter(" ", true))
        assertEquals(false, filter("unknown", true))
    }

    @Test
    fun atMostFourProcessedFramesLiveAndOtherBuffersPassThrough() {
        filter("video-1", true)
        val processor = controller.processor!!
        // The fifth frame would exceed four live processed frames, so it is passed through with
        // its OES buffer.
        val frames = (1..5).map { track.onFrameCaptured(cameraFrame()) } // the caller holds each
        assertEquals(4, pending(processor))
        assertTrue(frames.take(4).all { (it.buffer as VideoFrame.TextureBuffer).type == VideoFrame.TextureBuffer.Type.RGB })
        assertEquals(VideoFrame.TextureBuffer.Type.OES, (frames[4].buffer as VideoFrame.TextureBuffer).type)
        // Releasing the four processed frames brings the pending count back to 0.
        frames.take(4).forEach { it.release() }
        assertEquals(0, pending(processor))

        // A buffer that is not a texture buffer is returned as the same frame.
        val plain = VideoFrame(object : VideoFrame.Buffer {
            override fun getWidth() = 2
            override fun getHeight() = 2
            override fun retain() {}
            override fun release() {}
        }, 0, 0L)
        assertSame(plain, track.onFrameCaptured(plain))
    }

    @Test
    fun processedFrameReleaseAfterStopFreesTheProcessor() {
        filter("video-1", true)
        val processor = controller.processor!!
        val processed = track.onFrameCaptured(cameraFrame())
        assertEquals(1, pending(processor))

        // stop only marks the processor released; disposal, the end of its thread and clearing
        // eglBase wait until the outstanding processed frame is released.
        controller.stop()
        assertTrue(processor.released)
        assertFalse(processor.disposed)

        processed.release()
        processor.thread.join(5000)
        assertTrue(processor.disposed)
        assertFalse(processor.thread.isAlive)
        assertEquals(0, processor.pendingFrames)
        assertNull(processor.eglBase)
    }
}
