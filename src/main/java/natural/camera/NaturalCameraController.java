/*
 * Turns the face-hiding shader on or off for one local video track at a time. start finds the
 * track through the flutter-webrtc plugin singleton, reads the fragment shader from the app
 * assets, builds a NaturalCameraProcessor and adds it to the track. stop detaches the processor
 * and runs its teardown on its own GL thread. The three mutable fields are set together after a
 * successful start and cleared together by stop.
 */
package natural.camera;

import android.content.Context;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.LocalTrack;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.webrtc.ThreadUtils;

/**
 * Attaches a {@link NaturalCameraProcessor} to a local video track of the flutter-webrtc plugin
 * and detaches it again.
 */
public final class NaturalCameraController {

    public NaturalCameraController(Context context) {
        this.context = context;
    }

    /**
     * The processor is detached from the track before its teardown. The teardown call blocks until
     * it has run on the processor's handler thread.
     */
    public final void stop() {
        NaturalCameraProcessor current = this.processor;
        if (current != null) {
            LocalVideoTrack track = this.track;
            if (track != null) {
                track.removeProcessor(current);
            }
            // release the processor's GL resources on the thread that owns them
            ThreadUtils.invokeAtFrontUninterruptibly(current.handler, new EglSetupTask(current, 1));
        }
        // These are cleared even when no processor was attached, so a later start with the same id
        // does a full setup.
        this.track = null;
        this.processor = null;
        this.trackId = null;
    }

    public final boolean start(String trackId, boolean hideDetectedFace) throws IOException {
        if (!hideDetectedFace || trackId == null || StringsKt.isBlank(trackId)) {
            stop();
            return false;
        } else if (trackId.equals(this.trackId) && this.processor != null) {
            return true;
        } else {
            // The old processor is stopped before the lookup, so a failed lookup below leaves
            // nothing attached and returns false.
            stop();
            FlutterWebRTCPlugin plugin = FlutterWebRTCPlugin.sharedSingleton;
            LocalTrack track = plugin != null ? plugin.getLocalTrack(trackId) : null;
            LocalVideoTrack videoTrack = track instanceof LocalVideoTrack ? (LocalVideoTrack) track : null;
            if (videoTrack == null) {
                return false;
            }
            // An IOException from opening the asset propagates out of start, with the controller
            // already stopped.
            InputStream stream = this.context.getAssets().open("shaders/natural_camera.frag");
            Charset charset = Charsets.UTF_8;
            InputStreamReader streamReader = new InputStreamReader(stream, charset);
            BufferedReader reader = new BufferedReader(streamReader, 8192);
            String shaderSource;
            try {
                shaderSource = TextStreamsKt.readText(reader);
            } catch (Throwable throwable) {
                // On a read failure the reader is closed, any close error is attached to the
                // original, and the original is rethrown.
                CloseableKt.closeFinally(reader, throwable);
                throw throwable;
            }
            reader.close();

            NaturalCameraProcessor processor = new NaturalCameraProcessor(shaderSource);
            videoTrack.addProcessor(processor);
            this.track = videoTrack;
            this.processor = processor;
            this.trackId = trackId;
            return true;
        }
    }

    public LocalVideoTrack track;

    public NaturalCameraProcessor processor;

    public String trackId;

    public final Context context;
}
