package natural.camera;

import org.webrtc.EglBase;
import org.webrtc.GlTextureFrameBuffer;

/** Frees a processed frame's texture frame buffer: step 0 posts step 1 to the GL thread, which releases it. */
public final class FrameReleaseTask implements Runnable {

    /**
     * 0 is installed as the frame buffer's release callback; 1 does the actual work on the handler
     * thread.
     */
    public final int kind;

    public final NaturalCameraProcessor processor;

    public final GlTextureFrameBuffer buffer;

    public FrameReleaseTask(NaturalCameraProcessor processor, GlTextureFrameBuffer buffer, int kind) {
        this.kind = kind;
        this.processor = processor;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // freeing a texture frame buffer is a GL call, so it moves to the
                // GL thread
                processor.handler.post(new FrameReleaseTask(processor, buffer, 1));

                return;

            default:
                EglBase eglBase = processor.eglBase;

                // The buffer belongs to this processor's context, which must be current for the
                // delete.
                eglBase.makeCurrent();

                buffer.release();

                // The count drops only after the buffer is freed; disposeWhenIdle then disposes if this
                // was the last one and the processor is released.
                processor.pendingFrames = processor.pendingFrames - 1;

                processor.disposeWhenIdle();
        }
    }
}
