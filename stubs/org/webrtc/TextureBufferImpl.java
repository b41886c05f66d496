// Stand-in for WebRTC's reference-counted texture buffer: the last release runs the release callback.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Runnable releaseCallback;
    private int refCount = 1;

    /**
     * In this stub toI420Handler and yuvConverter are ignored, unlike WebRTC, which keeps them for
     * I420 conversion.
     */
    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.releaseCallback = releaseCallback;
    }

    public Type getType() {
        return type;
    }

    public int getTextureId() {
        return id;
    }

    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public synchronized void retain() {
        refCount++;
    }

    public void release() {
        synchronized (this) {
            // A release past zero goes negative silently here, unlike WebRTC, which throws
            // IllegalStateException.
            if (--refCount != 0) {
                return;
            }
        }
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
