package natural.camera;

import com.cloudwebrtc.webrtc.utils.EglUtils;

import org.webrtc.EglBase;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/** Runs the processor's EGL setup (step 0) or its teardown (any other step) on the GL thread. */
public final class EglSetupTask implements Runnable {

    /**
     * Only 0 runs setup. Every other value tears down; the stop path and the failed-setup path
     * both pass 1.
     */
    public final int step;

    public final NaturalCameraProcessor processor;

    public EglSetupTask(NaturalCameraProcessor processor, int step) {
        this.step = step;
        this.processor = processor;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                // a dummy pbuffer surface lets the shared context be made current
                // without a window
                // Sharing the root EGL context lets this context sample textures created by the
                // camera track.
                EglBase eglBase = EglBase.create(EglUtils.getRootEglBaseContext(), EglBase.CONFIG_PIXEL_BUFFER);

                // The EGL base is stored before the later steps, so if one of them throws,
                // teardown can still release it.
                processor.eglBase = eglBase;

                eglBase.createDummyPbufferSurface();

                eglBase.makeCurrent();

                processor.yuvConverter = new YuvConverter();

                // compile both shaders up front so per-frame lookups hit the cache
                processor.shaderFor(true);

                processor.shaderFor(false);

                return;

            default:
                // mark the processor released, drop the retained frame and free
                // the GL resources once no processed frame is pending
                processor.released = true;

                VideoFrame lastFrame = processor.lastFrame;

                if (lastFrame != null) {
                    lastFrame.release();
                }

                processor.lastFrame = null;

                // This frees GL resources only if no processed frame is pending; otherwise the
                // last buffer release does it.
                processor.disposeWhenIdle();
        }
    }
}
