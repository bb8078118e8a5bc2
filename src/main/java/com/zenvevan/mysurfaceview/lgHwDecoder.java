package com.zenvevan.mysurfaceview;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 MediaCodec decoder that renders every decoded frame to the given Surface (the view
 * wraps its decoder SurfaceTexture in it).
 */
public class lgHwDecoder
{
    private static final String TAG = "lgHwDecoder";
    private static final String MIME = "video/avc";
    private final Surface mSurface;
    private MediaCodec mCodec = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    public lgHwDecoder(Surface surface) {
        mSurface = surface;
    }

    /** Feeds one access unit; the codec is (re)configured on first use and on a size change. */
    public synchronized void onFrameDecod(byte[] h264, int w, int h) {
        if (h264 == null || w < 1 || h < 1) return;
        if (mCodec == null || w != mWidth || h != mHeight) {
            release();
            try {
                mCodec = MediaCodec.createDecoderByType(MIME);
                MediaFormat format = MediaFormat.createVideoFormat(MIME, w, h);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(w * h * 3 / 2, h264.length));
                mCodec.configure(format, mSurface, null, 0);
                mCodec.start();
                mWidth = w;
                mHeight = h;
            } catch (Exception e) {
                Log.e(TAG, "decoder setup: " + e);
                release();
                return;
            }
        }
        try {
            int in = mCodec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer b = mCodec.getInputBuffer(in);
                b.clear();
                b.put(h264);
                mCodec.queueInputBuffer(in, 0, h264.length, System.nanoTime() / 1000, 0);
            }
            // Every ready output goes to the surface (render = true)
            int out;
            while ((out = mCodec.dequeueOutputBuffer(mInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out >= 0) {
                    mCodec.releaseOutputBuffer(out, true);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "decode: " + e);
            release();
        }
    }

    /** Releases the codec and the output Surface; the view calls it once, at destroy. */
    public synchronized void destroy() {
        release();
        mSurface.release();
    }

    private void release() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (RuntimeException ignored) {
            }
            mCodec.release();
            mCodec = null;
        }
        mWidth = 0;
        mHeight = 0;
    }
}
