// Stand-in for WebRTC's GL helpers.
package org.webrtc;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {
    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    public static void checkNoGLES2Error(String message) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // This stub always throws RuntimeException; WebRTC throws GlOutOfMemoryException for
            // GL_OUT_OF_MEMORY.
            throw new RuntimeException(message + ": GLES20 error: " + error);
        }
    }
}
