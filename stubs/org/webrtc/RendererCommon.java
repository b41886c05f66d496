// Stand-in for WebRTC's renderer helpers.
package org.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
    /** The 3x3 android.graphics.Matrix as a column-major 4x4 GL matrix. */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[] {v[0], v[3], 0, v[6], v[1], v[4], 0, v[7], 0, 0, 1, 0, v[2], v[5], 0, v[8]};
    }
}
