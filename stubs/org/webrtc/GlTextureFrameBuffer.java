// Stand-in for WebRTC's texture frame buffer (a renderer: not rebuilt), calling GLES20 directly.
package org.webrtc;

import android.opengl.GLES20;

public class GlTextureFrameBuffer {
    private final int pixelFormat;
    private final int[] frameBuffer = new int[1];
    private final int[] texture = new int[1];

    public GlTextureFrameBuffer(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void setSize(int width, int height) {
        // This stub allocates on every call, unlike WebRTC, which rejects sizes that are not
        // positive and allocates only once.
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getFrameBufferId() {
        return frameBuffer[0];
    }

    public int getTextureId() {
        return texture[0];
    }

    public void release() {
        GLES20.glDeleteTextures(1, texture, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
    }
}
