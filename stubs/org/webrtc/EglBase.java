// Stand-in for WebRTC's EGL wrapper (a renderer: not rebuilt); it keeps only whether it is usable.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PIXEL_BUFFER = {};

    /** A shareable EGL context. */
    public interface Context {
    }

    private boolean released;

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    /**
     * Empty here; WebRTC's EglBase creates a 1x1 pixel-buffer surface.
     */
    public void createDummyPbufferSurface() {
    }

    public void makeCurrent() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
    }

    public void release() {
        released = true;
    }
}
