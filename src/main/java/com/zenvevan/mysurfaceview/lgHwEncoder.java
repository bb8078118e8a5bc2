/*
 * Encodes frames drawn into the codec's input surface as H.264 at 25 fps with a key frame every
 * second. The constructor configures and starts the codec, then a drain thread pulls encoded
 * output until end of stream or a stop flag, writing to the muxer when a path was given and
 * otherwise passing copies to Interface. getInputSurface is usable between construction and
 * destroy; destroy ends the stream, waits for the drain and releases the codec, surface and muxer,
 * and must be the last call.
 */
package com.zenvevan.mysurfaceview;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 MediaCodec encoder fed through its input Surface (the view renders into it with EGL).
 * A drain thread writes the output to an .mp4 through MediaMuxer, or, without a path, hands each
 * encoded buffer (codec config included) to Interface.
 */
public class lgHwEncoder
{
    private static final String TAG = "lgHwEncoder";
    private static final String MIME = "video/avc";

    public interface lgHwEncoderInterface {
        void onEncodeFrame(byte[] data, MediaCodec.BufferInfo info);
    }
    /**
     * Read by the drain thread on each buffer, and only used when no file path was given.
     */
    public volatile lgHwEncoderInterface Interface = null;
    /** Frames drawn into the input surface and not yet drained: the view raises it, the drain lowers it. */
    public volatile int EncoderCount = 0;

    private final MediaCodec mCodec;
    private final Surface mInputSurface;
    private MediaMuxer mMuxer = null;
    /**
     * Stays -1 until the format change adds the track, so earlier samples are not written and the
     * muxer stop is skipped.
     */
    private int mTrack = -1;
    private volatile int mRecordState = 0;
    private volatile boolean mStop = false;
    private final Thread mDrainThread;

    public lgHwEncoder(int w, int h, String path) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel each second with a floor: 640x480 gives 1,228,800 bit/s, while
        // 320x240 would give 307,200 and is raised to 500,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(w * h * 4, 500000));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mCodec = MediaCodec.createEncoderByType(MIME);
        try {
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = mCodec.createInputSurface();
            if (path != null) {
                mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            mCodec.start();
        } catch (IOException | RuntimeException e) {
            mCodec.release();
            if (mMuxer != null) mMuxer.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        mRecordState = 1;
        // Started only after start(), since output cannot be dequeued before then.
        mDrainThread = new Thread(this::drain, "lgHwEncoder");
        mDrainThread.start();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /** 1 while recording, 0 once destroy() began. */
    public int getRecordState() {
        return mRecordState;
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!mStop) {
                // The 10 ms timeout lets the loop recheck mStop while no output arrives.
                int i = mCodec.dequeueOutputBuffer(info, 10000);
                // This event comes before the first encoded buffer, so the muxer starts before any
                // sample is written; without a muxer it is ignored.
                if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && mMuxer != null) {
                    mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
                    mMuxer.start();
                } else if (i >= 0) {
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    ByteBuffer b = mCodec.getOutputBuffer(i);
                    if (b != null && info.size > 0) {
                        b.position(info.offset).limit(info.offset + info.size);
                        if (mMuxer != null) {
                            // Codec-config buffers are not written, since the track's format
                            // carries them; the Interface path receives them.
                            if (!config && mTrack >= 0) mMuxer.writeSampleData(mTrack, b, info);
                        } else if (Interface != null) {
                            // Copied out because the buffer goes back to the codec just below.
                            byte[] data = new byte[info.size];
                            b.get(data);
                            Interface.onEncodeFrame(data, info);
                        }
                    }
                    mCodec.releaseOutputBuffer(i, false);
                    // Config buffers do not count as frames, and the check keeps the count from
                    // going negative.
                    if (!config && EncoderCount > 0) EncoderCount--;
                    // The end-of-stream buffer follows signalEndOfInputStream in destroy, so
                    // leaving here lets its first join return.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "drain: " + e);
        }
    }

    /** Ends the stream, waits for the drain to finish, closes the file and releases everything. */
    public void destroy() {
        // A second call returns at once.
        if (mRecordState == 0) return;
        mRecordState = 0;
        try {
            mCodec.signalEndOfInputStream();
            // Waits up to 2 s for the drain to reach end of stream; if it does not, mStop below
            // ends the loop within one 10 ms dequeue.
            mDrainThread.join(2000);
        } catch (InterruptedException | RuntimeException e) {
            Log.e(TAG, "destroy: " + e);
        }
        mStop = true;
        try {
            mDrainThread.join(1000);
        } catch (InterruptedException ignored) {
        }
        try {
            // The codec is stopped only after the drain thread has finished or timed out, so the
            // thread is not left dequeuing from a stopped codec.
            mCodec.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop: " + e);
        }
        mCodec.release();
        mInputSurface.release();
        if (mMuxer != null) {
            try {
                if (mTrack >= 0) mMuxer.stop();  //stop fails when no sample was written
            } catch (RuntimeException e) {
                Log.e(TAG, "muxer stop: " + e);
            }
            mMuxer.release();
            mMuxer = null;
        }
    }
}
