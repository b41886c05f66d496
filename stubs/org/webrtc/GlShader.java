// Stand-in for WebRTC's GL shader program (a renderer: not rebuilt), calling GLES20 directly.
package org.webrtc;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class GlShader {
    private int program;

    public GlShader(String vertexSource, String fragmentSource) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        // The compile status is not checked here; WebRTC's GlShader throws RuntimeException with
        // the info log when compiling or linking fails.
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
    }

    public void setVertexAttribArray(String name, int dimension, FloatBuffer buffer) {
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, dimension, GLES20.GL_FLOAT, false, 0, buffer);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }
}
