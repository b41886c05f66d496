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
                NaturalCameraProcessor naturalCameraProcessor0 = processor;

                EglBase.Context sharedContext0 = EglUtils.getRootEglBaseContext();

                // Sharing the root EGL context lets this context sample textures created by the
                // camera track.
                EglBase createdEgl0 = EglBase.create(sharedContext0, EglBase.CONFIG_PIXEL_BUFFER);

                // The EGL base is stored before the later steps, so if one of them throws,
                // teardown can still release it.
                naturalCameraProcessor0.eglBase = createdEgl0;

                createdEgl0.createDummyPbufferSurface();

                createdEgl0.makeCurrent();

                naturalCameraProcessor0.yuvConverter = new YuvConverter();

                // compile both shaders up front so per-frame lookups hit the cache
                naturalCameraProcessor0.shaderFor(true);

                naturalCameraProcessor0.shaderFor(false);

                return;

            default:
                NaturalCameraProcessor naturalCameraProcessor2 = processor;

                // mark the processor released, drop the retained frame and free
                // the GL resources once no processed frame is pending
                naturalCameraProcessor2.released = true;

                VideoFrame frame0 = naturalCameraProcessor2.lastFrame;

                if (frame0 != null) {
                    frame0.release();
                }

                naturalCameraProcessor2.lastFrame = null;

                // This frees GL resources only if no processed frame is pending; otherwise the
                // last buffer release does it.
                naturalCameraProcessor2.release2();
        }
    }
}
