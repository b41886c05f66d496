package natural.camera;

import android.os.Handler;
import android.os.HandlerThread;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;

import kotlin.text.StringsKt;

import org.webrtc.EglBase;
import org.webrtc.GlShader;
import org.webrtc.GlUtil;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * Runs the natural camera fragment shader on the texture frames of a local video track, rendering
 * each frame into a texture frame buffer that is handed out as a new frame.
 *
 * <p>Every GL and webrtc resource is owned by one dedicated handler thread.
 */
public final class NaturalCameraProcessor implements LocalVideoTrack.ExternalVideoFrameProcessing {

    /**
     * This blocks until EGL setup has finished on the new thread.
     */
    public NaturalCameraProcessor(String shaderSource) {
        this.shaderSource = shaderSource;
        HandlerThread handlerThread;
        handlerThread = new HandlerThread("RingNaturalCamera");
        handlerThread.start();
        this.thread = handlerThread;
        Handler handler; // the looper exists only once the thread has started
        handler = new Handler(this.thread.getLooper());
        this.handler = handler;
        this.shaders = new LinkedHashMap();
        // A full-viewport quad in clip space, in strip order: (-1,-1), (1,-1), (-1,1), (1,1).
        float[] position = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
        this.positionBuffer = GlUtil.createFloatBuffer(position);
        // Texture coordinates in the same order, so each corner of the quad samples the matching
        // corner of the texture.
        float[] coordinates = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
        this.coordinateBuffer = GlUtil.createFloatBuffer(coordinates);
        try {
            // The setup task runs ahead of anything already queued; this call waits for it and
            // rethrows its exception here.
            ThreadUtils.invokeAtFrontUninterruptibly(handler, new EglSetupTask(this, 0));
        } catch (Throwable throwable) {
            // a failed setup tears down whatever was created before rethrowing
            ThreadUtils.invokeAtFrontUninterruptibly(handler, new EglSetupTask(this, 1));
            throw throwable;
        }
    }

    public final FloatBuffer positionBuffer;

    public final FloatBuffer coordinateBuffer;

    @Override
    public final VideoFrame onFrame(VideoFrame frame) {
        VideoFrame.Buffer source = frame.getBuffer();
        if (source instanceof VideoFrame.TextureBuffer) {
            ProcessingTask task = new ProcessingTask(0, this, frame);
            // process on the GL thread and wait for the result
            return (VideoFrame) ThreadUtils.invokeAtFrontUninterruptibly(handler, task);
        } else {
            // non-texture frames pass through untouched
            return frame;
        }
    }

    /** Frees all GL resources and quits the thread once released and no processed frame is pending. */
    public final void disposeWhenIdle() {
        // Teardown and every buffer release call this. The guards make disposal happen once, only
        // after release and with no processed frame outstanding.
        if (released && (pendingFrames == 0) && !disposed) {
            disposed = true;
            EglBase eglBase = this.eglBase;
            if (eglBase != null) {
                eglBase.makeCurrent();
            }
            LinkedHashMap shaders = this.shaders;
            Iterator iterator = shaders.values().iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                GlShader shader = (GlShader) next;
                shader.release();
            }
            shaders.clear();
            YuvConverter yuvConverter = this.yuvConverter;
            if (yuvConverter != null) {
                yuvConverter.release();
            }
            this.yuvConverter = null;
            EglBase eglBase2 = this.eglBase;
            if (eglBase2 != null) {
                eglBase2.release();
            }

            this.eglBase = null;
            // Once the thread quits, posts made afterwards never run. With pendingFrames at zero,
            // no buffer release is left to post.
            this.thread.quitSafely();
        }
    }

    /** Returns the cached shader for OES or 2D textures, compiling it on first use. */
    public final GlShader shaderFor(boolean oes) {
        // The key is a boxed Boolean, so at most two shaders are cached, one per texture type.
        Object key = oes;
        LinkedHashMap shaderCache = this.shaders;
        Object cached = shaderCache.get(key);
        if (cached == null) {
            String header = oes ? "#extension GL_OES_EGL_image_external : require\n" : "";
            String samplerType = oes ? "samplerExternalOES" : "sampler2D";
            // The vertex shader passes position through and applies textureMatrix to the
            // coordinate. The OES variant puts the extension line before the fragment source.
            GlShader created = new GlShader("attribute vec4 position;\nattribute vec4 coordinate;\nuniform mat4 textureMatrix;\nvarying vec2 texturePoint;\nvoid main() { gl_Position=position; texturePoint=(textureMatrix*coordinate).xy; }", header.concat(StringsKt.replace(shaderSource, "SAMPLER_TYPE", samplerType, false)));
            shaderCache.put(key, created);
            cached = created;
        }
        return (GlShader) cached;
    }

    public final String shaderSource;

    public final HandlerThread thread;

    public final Handler handler;

    public final LinkedHashMap shaders;

    public EglBase eglBase;

    public YuvConverter yuvConverter;

    /**
     * Set by teardown; disposeWhenIdle frees nothing until this is true.
     */
    public boolean released;

    /**
     * Makes disposal run at most once.
     */
    public boolean disposed;

    // processed frames handed out and not yet released
    public int pendingFrames;

    // the last processed frame, released on the next frame or on teardown
    public VideoFrame lastFrame;

    // set after a processing error; later frames pass through raw
    public boolean failed;
}
