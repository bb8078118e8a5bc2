package com.zenvevan.mysurfaceview.lgProgram;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (filled by a SurfaceTexture, e.g. from the hardware decoder)
 * over the whole viewport, using the SurfaceTexture's transform matrix.
 */
public class lgOesProgram
{
    private static final String VERTEX =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPos;\n" +
            "attribute vec4 aTex;\n" +
            "varying vec2 vTex;\n" +
            "void main() { gl_Position = aPos; vTex = (uTexMatrix * aTex).xy; }\n";
    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTex;\n" +
            "uniform samplerExternalOES sTex;\n" +
            "void main() { gl_FragColor = texture2D(sTex, vTex); }\n";

    private int mProgram = 0;
    private int mTextureId = 0;
    private final float[] mTexMatrix = new float[16];
    private final FloatBuffer mPos = lgRectangle.floats(8);
    private final FloatBuffer mUv = lgRectangle.floats(8);

    /** Builds the program and the OES texture in the current GL context. */
    public void surfaceCreated() {
        mProgram = lgRectangle.createProgram(VERTEX, FRAGMENT);
        mTextureId = lgRectangle.createOesTexture();
        mPos.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        mUv.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1}).position(0);
    }

    public int getTextureId() {
        return mTextureId;
    }

    /** Deletes the program (the texture goes when its SurfaceTexture detaches); GL context current. */
    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }

    /** Draws the texture's latest image (after updateTexImage). */
    public void drawFrame(SurfaceTexture st) {
        st.getTransformMatrix(mTexMatrix);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        lgRectangle.drawQuad(mProgram, mPos, mUv);
    }
}
