package com.zenvevan.mysurfaceview;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * One EGL display and OpenGL ES 2 context, independent of any window. A 1x1 pbuffer keeps the
 * context current until a window surface (a SurfaceHolder or an encoder's input Surface) is made
 * current. The config is recordable, so MediaCodec input surfaces accept it.
 */
public class lgEglEnv
{
    private static final String TAG = "lgEglEnv";
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    // Null until set: touching EGL10's constants loads the native EGL, which eglInit guards.
    private EGL10 mEgl = null;
    private EGLDisplay mDisplay = null;
    private EGLConfig mConfig = null;
    private EGLContext mContext = null;
    private EGLSurface mPbuffer = null;

    /**
     * Returns 0 on success, non-zero on failure. Without a native EGL (e.g. under Robolectric)
     * EGLContext.getEGL() throws an Error, which is reported here as a failure as well.
     */
    public int eglInit() {
        try {
            int ret = init();
            if (ret != 0) {
                destroy();
            }
            return ret;
        } catch (Throwable e) {
            Log.e(TAG, "eglInit: " + e);
            mEgl = null;
            return -9;
        }
    }

    private int init() {
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mDisplay == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(mDisplay, new int[2])) {
            return -1;
        }
        int[] attr = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        if (!mEgl.eglChooseConfig(mDisplay, attr, configs, 1, num) || num[0] < 1) {
            return -2;
        }
        mConfig = configs[0];
        mContext = mEgl.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (mContext == null || mContext == EGL10.EGL_NO_CONTEXT) {
            mContext = null;
            return -3;
        }
        mPbuffer = mEgl.eglCreatePbufferSurface(mDisplay, mConfig,
                new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        if (!makeCurrent(mPbuffer)) {
            return -4;
        }
        return 0;
    }

    /** win is a SurfaceHolder or a Surface. Returns null when no surface can be made. */
    public EGLSurface createWindowSurface(Object win) {
        if (mEgl == null || mConfig == null || win == null) return null;
        EGLSurface s = mEgl.eglCreateWindowSurface(mDisplay, mConfig, win, new int[]{EGL10.EGL_NONE});
        if (s == null || s == EGL10.EGL_NO_SURFACE) {
            Log.e(TAG, "createWindowSurface: 0x" + Integer.toHexString(mEgl.eglGetError()));
            return null;
        }
        return s;
    }

    /** Binds the context to s for drawing and reading; false when there is no surface or context. */
    public boolean makeCurrent(EGLSurface s) {
        if (mEgl == null || s == null || s == EGL10.EGL_NO_SURFACE || mContext == null) {
            return false;
        }
        return mEgl.eglMakeCurrent(mDisplay, s, s, mContext);
    }

    public boolean swapBuffers(EGLSurface s) {
        if (mEgl == null || s == null) return false;
        return mEgl.eglSwapBuffers(mDisplay, s);
    }

    public int getWidth(EGLSurface s) {
        return query(s, EGL10.EGL_WIDTH);
    }

    public int getHeight(EGLSurface s) {
        return query(s, EGL10.EGL_HEIGHT);
    }

    private int query(EGLSurface s, int what) {
        int[] v = new int[1];
        if (mEgl == null || s == null || !mEgl.eglQuerySurface(mDisplay, s, what, v)) return 0;
        return v[0];
    }

    public void destroySurface(EGLSurface s) {
        if (mEgl == null || s == null || s == EGL10.EGL_NO_SURFACE) return;
        mEgl.eglDestroySurface(mDisplay, s);
    }

    /** Releases the pbuffer, the context and the display. */
    public void destroy() {
        if (mEgl == null) return;
        if (mDisplay != null && mDisplay != EGL10.EGL_NO_DISPLAY) {
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            destroySurface(mPbuffer);
            if (mContext != null) {
                mEgl.eglDestroyContext(mDisplay, mContext);
            }
            mEgl.eglTerminate(mDisplay);
        }
        mPbuffer = null;
        mContext = null;
        mDisplay = null;
        mConfig = null;
        mEgl = null;
    }
}
