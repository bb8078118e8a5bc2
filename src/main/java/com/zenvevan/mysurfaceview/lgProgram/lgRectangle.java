package com.zenvevan.mysurfaceview.lgProgram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Textured rectangle in the current GL context: I420 frames as three luminance textures (Y, U, V)
 * converted to RGB in the fragment shader, or a Bitmap as one RGBA texture. The rectangle covers
 * lgScaleX x lgScaleY of the view, centred MoveX view widths right of the centre.
 */
public class lgRectangle
{
    private static final String TAG = "lgRectangle";
    private static final String VERTEX =
            "attribute vec4 aPos;\n" +
            "attribute vec2 aTex;\n" +
            "varying vec2 vTex;\n" +
            "void main() { gl_Position = aPos; vTex = aTex; }\n";
    // uRgb 1: sY holds an RGBA bitmap; 0: sY/sU/sV hold the YUV planes (BT.601 full range)
    private static final String FRAGMENT =
            "precision mediump float;\n" +
            "varying vec2 vTex;\n" +
            "uniform sampler2D sY;\n" +
            "uniform sampler2D sU;\n" +
            "uniform sampler2D sV;\n" +
            "uniform float uRgb;\n" +
            "void main() {\n" +
            "  vec4 c = texture2D(sY, vTex);\n" +
            "  float u = texture2D(sU, vTex).r - 0.5;\n" +
            "  float v = texture2D(sV, vTex).r - 0.5;\n" +
            "  vec4 yuv = vec4(c.r + 1.402 * v, c.r - 0.344 * u - 0.714 * v, c.r + 1.772 * u, 1.0);\n" +
            "  gl_FragColor = mix(yuv, c, uRgb);\n" +
            "}\n";

    public int ScaleFit = 0;      //0 stretch to the area, 2 keep the picture's aspect inside it
    public float lgScaleX = 1;    //area width, in view widths
    public float lgScaleY = 1;    //area height, in view heights
    public float MoveX = 0;       //area centre shift, in view widths
    public int Mirror = 0;        //non-zero flips horizontally

    private int mProgram;
    private final int[] mTex = new int[4];  //Y, U, V, RGBA
    private int mDrawSelfMode = 0;
    private int mViewW = 1;
    private int mViewH = 1;
    private final FloatBuffer mPos = floats(8);
    private final FloatBuffer mUv = floats(8);

    /** context is not needed for drawing and may be null. A GL context must be current. */
    public lgRectangle(Context context) {
        mProgram = createProgram(VERTEX, FRAGMENT);
        GLES20.glGenTextures(4, mTex, 0);
        for (int t : mTex) {
            setupTexture(GLES20.GL_TEXTURE_2D, t);
        }
    }

    /** 1 after a bitmap was drawn, 2 after YUV, 0 before any draw. */
    public int getDrawSelfMode() {
        return mDrawSelfMode;
    }

    public void ViewSizeChanged(int w, int h) {
        mViewW = Math.max(w, 1);
        mViewH = Math.max(h, 1);
    }

    /** I420 planes: y is w x h, u and v are w/2 x h/2. */
    public void drawSelf(Buffer y, Buffer u, Buffer v, int w, int h) {
        if (y == null || u == null || v == null || w < 1 || h < 1) return;
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, y, w, h);
        upload(1, u, w / 2, h / 2);
        upload(2, v, w / 2, h / 2);
        mDrawSelfMode = 2;
        draw(w, h, 0);
    }

    public void drawSelf(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTex[3]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        mDrawSelfMode = 1;
        draw(bitmap.getWidth(), bitmap.getHeight(), 1);
    }

    private void upload(int i, Buffer b, int w, int h) {
        b.position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTex[i]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, b);
    }

    // Textures are already bound: Y/U/V on units 0..2, or the bitmap on unit 0 (rgb = 1).
    private void draw(int picW, int picH, int rgb) {
        float hw = lgScaleX, hh = lgScaleY;   //half sizes in NDC (the view is 2 x 2)
        if (ScaleFit == 2) {
            float area = (lgScaleX * mViewW) / (lgScaleY * mViewH);
            float pic = (float) picW / picH;
            if (area > pic) hw *= pic / area;
            else hh *= area / pic;
        }
        float cx = MoveX * 2;
        mPos.put(new float[]{cx - hw, -hh, cx + hw, -hh, cx - hw, hh, cx + hw, hh}).position(0);
        float l = Mirror != 0 ? 1 : 0, r = 1 - l;
        mUv.put(new float[]{l, 1, r, 1, l, 0, r, 0}).position(0);

        GLES20.glUseProgram(mProgram);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sY"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sU"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sV"), 2);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uRgb"), rgb);
        drawQuad(mProgram, mPos, mUv);
    }

    public void destroy() {
        GLES20.glDeleteTextures(4, mTex, 0);
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }

    /**
     * textureId is the OES texture the SurfaceTexture streams into (the decoder passes
     * lgOesProgram.getTextureId()). Given GLES11Ext.GL_TEXTURE_EXTERNAL_OES itself (the camera,
     * which draws from its preview callbacks), a new OES texture is made for it.
     */
    public static SurfaceTexture createSurfaceTexture(int textureId, SurfaceTexture.OnFrameAvailableListener l) {
        if (textureId == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            textureId = createOesTexture();
        }
        SurfaceTexture st = new SurfaceTexture(textureId);
        st.setOnFrameAvailableListener(l);
        return st;
    }

    /** Detaching deletes its texture when the owning context is current; then it is released. */
    public static void destroySurfaceTexture(SurfaceTexture st) {
        if (st == null) return;
        st.setOnFrameAvailableListener(null);
        try {
            st.detachFromGLContext();
        } catch (RuntimeException e) {
            Log.w(TAG, "destroySurfaceTexture: " + e.getMessage());
        }
        st.release();
    }

    //---------------------------------------------------------------- shared with lgOesProgram
    static int createOesTexture() {
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        setupTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, t[0]);
        return t[0];
    }

    private static void setupTexture(int target, int t) {
        GLES20.glBindTexture(target, t);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    static FloatBuffer floats(int n) {
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Draws a 4-vertex strip with attributes aPos (xy) and aTex (st). */
    static void drawQuad(int program, FloatBuffer pos, FloatBuffer uv) {
        int aPos = GLES20.glGetAttribLocation(program, "aPos");
        int aTex = GLES20.glGetAttribLocation(program, "aTex");
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 8, pos);
        GLES20.glEnableVertexAttribArray(aTex);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 8, uv);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPos);
        GLES20.glDisableVertexAttribArray(aTex);
    }

    static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vs);  //freed with the program
        GLES20.glDeleteShader(fs);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String src) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
