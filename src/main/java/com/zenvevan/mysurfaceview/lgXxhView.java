/*
 * Renders video frames onto a SurfaceView through an EGL window surface, taking them from one of
 * three sources chosen by mDrawModel: YV12 camera preview frames, I420 frames or bitmaps passed in
 * from outside, and hardware-decoded H.264 that arrives in an external OES texture. surfaceCreated
 * creates the window surface and the lgRectangle program and sets IsReady; the draw paths check
 * that the surface exists, make it current, clear to BgColor, draw and swap. YUV frames are copied
 * into three direct plane buffers, which are also used for redraws when the VR or mirror setting
 * changes. While an encoder is active, YUV frames are drawn into the encoder's input surface
 * before the screen. Each doFrame variant, upDataDrawSelf and the teardown methods synchronize on
 * the view itself.
 */
package com.zenvevan.mysurfaceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvevan.lgwifilib.LogicWiFi;
import com.zenvevan.mysurfaceview.lgProgram.lgOesProgram;
import com.zenvevan.mysurfaceview.lgProgram.lgRectangle;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.microedition.khronos.egl.EGLSurface;

public class lgXxhView extends SurfaceView implements
        SurfaceHolder.Callback, Camera.PreviewCallback, SurfaceTexture.OnFrameAvailableListener
{
    /**
     * The mode decides which doFrame overload draws: each overload returns early unless mDrawModel
     * matches, except the Bitmap one, which draws in any mode.
     */
    public enum DrawModel {Camera, lgLibSoft,lgLibHard}//绘制模式

    private static final String TAG = "lgXxhView";
    /**
     * Read on every YUV and bitmap draw; when true the image is drawn twice at half width, once
     * shifted left and once right. Setting it through setEnableVR also redraws at once.
     */
    public boolean EnableVR = false;//VR模式
    /**
     * Copied into RectProgram.Mirror before each YUV or bitmap draw; lgRectangle decides what its
     * values mean.
     */
    public int Mirror = 0;          //镜像模式

    /**
     * Set true only by surfaceCreated, once the window surface has been made current, and cleared
     * by destroy; the YUV, bitmap and decoder draws and both recording start methods do nothing
     * while it is false.
     */
    private boolean IsReady = false;
    private Context mContext = null;
    /**
     * Last bitmap drawn by doFrame(Bitmap), kept so that setEnableVR and setMirror can draw it
     * again.
     */
    private Bitmap mBitmap = null;

    //绘制
    public DrawModel mDrawModel = DrawModel.lgLibSoft;
    /**
     * Mode to return to when the camera closes; CamerasPlay saves it and CamerasCloss restores it.
     */
    public DrawModel TmpDrawModel = mDrawModel;
    /**
     * Width and height of the frame now held in the plane buffers, so a redraw without a new frame
     * knows the size.
     */
    private lgSize glYUVSize = new lgSize();
    /**
     * The Y plane holds 4,000,000 bytes and each chroma plane 1,000,000; fitsYuvBuffers drops any
     * frame larger than this. For example 2560x1440 gives 3,686,400 Y bytes and fits, while
     * 2560x1600 gives 4,096,000 and is dropped.
     */
    private ByteBuffer glYBuffer = ByteBuffer.allocateDirect(4000000);
    private ByteBuffer glUBuffer = ByteBuffer.allocateDirect(1000000);
    private ByteBuffer glVBuffer = ByteBuffer.allocateDirect(1000000);
    /**
     * Window and encoder surfaces are both created from this environment and made current before
     * each draw; it is null if eglInit fails or after destroy.
     */
    private lgEglEnv EglEnv = new lgEglEnv();
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed or destroy; while it is null every
     * draw returns without drawing.
     */
    private EGLSurface mWindowSurface = null;//屏幕渲染 句柄
    private lgRectangle RectProgram = null;
    private lgSize WinSize = new lgSize();
    /**
     * Mutable width and height pair; its fields are package-visible, so the view reads them
     * directly.
     */
    public class lgSize{
        int w = 0;
        int h = 0;
        public void set(int wl,int hl){
            w = wl;
            h = hl;
        }
    }
    public lgXxhView(Context context) {
        super(context);
        init(context);
    }
    public lgXxhView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * If EGL setup fails, EglEnv becomes null and the holder callback is never added, so
     * surfaceCreated never runs, IsReady stays false and nothing is drawn.
     */
    private void init(Context context) {
        if (EglEnv.eglInit() != 0) {
            EglEnv = null;
            return;
        }
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        mContext = context;

        glYBuffer.order(ByteOrder.nativeOrder());
        glUBuffer.order(ByteOrder.nativeOrder());
        glVBuffer.order(ByteOrder.nativeOrder());
    }
    /**
     * Releases in this order: recording, camera, decoder and its texture, OES program, plane
     * buffers, window surface, EGL environment, then RectProgram. Clearing IsReady makes the draw
     * paths return before they reach the nulled buffers.
     */
    public void destroy() {//主动释放资源
        synchronized (this) {
            stopRecord();
            CamerasCloss();
            if (mHwDecoder != null) {
                mHwDecoder.destroy();
                mHwDecoder = null;
            }
            if (mDecoderSft != null) {
                lgRectangle.destroySurfaceTexture(mDecoderSft);
                mDecoderSft = null;
            }
            if (mOesProgram != null) {
                mOesProgram.destroy();
                mOesProgram = null;
            }
            IsReady = false;
            mContext = null;
            mBitmap = null;
            glYUVSize = null;
            WinSize = null;
            if (glYBuffer != null) {
                glYBuffer.clear();
                glYBuffer = null;
            }
            if (glUBuffer != null) {
                glUBuffer.clear();
                glUBuffer = null;
            }
            if (glVBuffer != null) {
                glVBuffer.clear();
                glVBuffer = null;
            }
            if (EglEnv != null) {
                EglEnv.destroySurface(mWindowSurface);
                mWindowSurface = null;
                EglEnv.destroy();
                EglEnv = null;
            }

            if (RectProgram != null) {
                RectProgram.destroy();
                RectProgram = null;
            }
            Log.i(TAG, "destroy: 释放 lgXxhView !");
        }
    }

    //绘制模式
    public int CameraIsBusy = 0;
    //切换摄像头工作
    private Camera mCamera = null;
    private SurfaceTexture mCamerSft = null;

    /**
     * Opens camera CameraType with a 640x480 YV12 preview and switches to Camera mode. It returns
     * -1 when busy or when the open fails, -2 when the preview texture cannot be attached, and 0
     * on success. CameraIsBusy is set to 10 and onPreviewFrame counts it down, so a second call is
     * refused until ten preview frames have been handled or CamerasCloss resets it.
     */
    public int CamerasPlay(int CameraType){
        int Ret = -1;
        if(CameraIsBusy != 0){
            return Ret;
        }
        CameraIsBusy = 10;
        synchronized (this) {
            // An open camera and its texture are released first, so the same call also switches
            // from one camera to another.
            if (mCamera != null) {//防止重复打开，先释放资源
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            if (mCamerSft != null) {
                lgRectangle.destroySurfaceTexture(mCamerSft);
                mCamerSft = null;
            }
            try {
                mCamera = Camera.open(CameraType); //打开摄像头
            } catch (Exception e) {//创建失败
                Log.e(TAG, "创建相机失败");
            }
            // On failure both the current and the saved mode are set to lgLibSoft.
            if (mCamera == null) {
                mDrawModel = DrawModel.lgLibSoft;//切换失败,返回之前模式
                TmpDrawModel = mDrawModel;
                return Ret;
            }

            Camera.Parameters mParameters = mCamera.getParameters();

            Camera.CameraInfo info = new Camera.CameraInfo();
            Log.i("info", "info " + Camera.getNumberOfCameras());
            // Logs the facing and orientation of each camera, then reloads the info of the opened
            // one, whose orientation sets the display rotation below.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                Log.i("info", "info " + info.facing + " orid" + info.orientation);
            }
            Camera.getCameraInfo(CameraType, info);//打开的摄像头

            List<Camera.Size> listSize = mParameters.getSupportedPreviewSizes();//支持的大小
            // The supported sizes are only logged; the preview size is set to 640x480 regardless.
            if (listSize.size() > 1) { //多余一个，表示支持
                for (Camera.Size size : listSize) {
                    Log.e("came listsize", "listsize " + size.width + " h " + size.height);
                }
            }

            Log.e(TAG, "创建相机成功:" + mParameters.getPictureSize().width + "  " + mParameters.getPictureSize().height);

            mParameters.setPictureFormat(ImageFormat.JPEG);
            mParameters.setPictureSize(640, 480);
            mParameters.setPreviewSize(640, 480);
            mParameters.setPreviewFormat(ImageFormat.YV12);//设置预览图片格式
            mCamera.setParameters(mParameters); //添加配置给相机

            // Android needs a preview target before startPreview. Frames on this texture only lead
            // to a log in onCamerSftFrameAvailable; the image on screen comes from the byte arrays
            // given to onPreviewFrame.
            mCamerSft = lgRectangle.createSurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this);
            //绑定Surface给Camera渲染
            try {
                mCamera.setPreviewTexture(mCamerSft);

            } catch (IOException e) {
                e.printStackTrace();
                Ret = -2;
                return Ret;
            }

            // info.orientation is 0, 90, 180 or 270 degrees and is passed unchanged to
            // setDisplayOrientation.
            mCamera.setDisplayOrientation(info.orientation);//适应屏幕像素0，90，180,270顺时针
            mCamera.setPreviewCallback(this);
            mCamera.startPreview(); //开始预览画面
            // The previous mode is saved before switching, so CamerasCloss can go back to it. A
            // switch between cameras keeps the mode saved by the first one.
            if (mDrawModel != DrawModel.Camera) TmpDrawModel = mDrawModel;//保存切换前模式
            mDrawModel = DrawModel.Camera;//切换并保存模式
            Ret = 0;
        }
        return Ret;
    }
    /**
     * With no camera open it only restores the saved mode and clears the busy count, which lets
     * CamerasPlay run again.
     */
    public void CamerasCloss(){
        synchronized (this) {
            mDrawModel = TmpDrawModel;//设置回切换前模式
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            if (mCamerSft != null) {
                lgRectangle.destroySurfaceTexture(mCamerSft);
                mCamerSft = null;
            }
            CameraIsBusy = 0;
        }
    }
    //Camera preview frame callback
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        synchronized (this) {
            // Frames that arrive after the mode has left Camera are ignored. The size is read from
            // the camera on every frame, so it matches the 640x480 set in CamerasPlay.
            if (mDrawModel != DrawModel.Camera) return;
            if (camera == null || camera.getParameters() == null) return;
            Camera.Size mSize = camera.getParameters().getPreviewSize();
            //渲染YUV数据
            this.doFrame(mSize.width, mSize.height, bytes);
            if(CameraIsBusy > 0){
                CameraIsBusy--;
            }
        }
    }
    private void onCamerSftFrameAvailable(){
        Log.d(TAG, "onCamerSftFrameAvailable: 镜头出帧回调");
    }
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Both textures report to this one listener; comparing identity sends each callback to the
        // matching source.
        if(mCamerSft != null && surfaceTexture == mCamerSft){
            onCamerSftFrameAvailable();
        }
        else if(mDecoderSft != null && surfaceTexture == mDecoderSft){
            onDecoderSftFrameAvailable();
        }
    }

    //lgLibSoft      渲染YUV数据
    public void doFrame(LogicWiFi.lgFrameInFo finfo, byte[] data) {
        // Draws one planar frame from an external source in lgLibSoft mode, with planes taken in
        // Y, U, V order. For 640x480, Y is bytes 0 to 307199, U starts at 307200 and V at 384000,
        // each 76800 bytes; the camera overload reads the same offsets with U and V swapped.
        if (mDrawModel != DrawModel.lgLibSoft || finfo == null) return;
        synchronized (this) {
            int w = finfo.Width;
            int h = finfo.Height;
            // Negative sizes, frames too large for the plane buffers and arrays too short for all
            // three planes are dropped without drawing; a 0x0 frame passes these checks.
            if (data != null && IsReady && mWindowSurface != null
                    && RectProgram != null && w >= 0 && h >= 0 && fitsYuvBuffers(w, h, data)) {
                glYUVSize.set(w, h);
                glYBuffer.clear();
                glUBuffer.clear();
                glVBuffer.clear();
                glYBuffer.put(data, 0, w * h);
                glUBuffer.put(data, w * h, w * h / 4);
                glVBuffer.put(data, w * h * 5 / 4, w * h / 4);
                // Resets the layout to full frame before the encoder draw, so VR settings left by
                // the previous screen draw do not reach the recording.
                RectProgram.ScaleFit = 0;
                RectProgram.lgScaleX = 1;
                RectProgram.MoveX = 0;
                RectProgram.lgScaleY = 1;
                RectProgram.Mirror = Mirror;
                if (mHwEncoder != null && mHwEncoder.getRecordState() > 0) {
                    // Frames go to the encoder only while its EncoderCount is below 4; each frame
                    // drawn here adds one, and frames past that limit are shown on screen but not
                    // encoded.
                    if (mHwEncoder != null && mHwEncoder.EncoderCount < 4) {//连续4帧
                        long newTime = System.nanoTime();
                        // Recording time counts from the first encoded frame: StartRecTimeNs stays
                        // 0 until then, and DurRecTimeNs is the elapsed time that getRecTimeMs
                        // reports.
                        if (StartRecTimeNs == 0) {
                            StartRecTimeNs = newTime;
                        }
                        DurRecTimeNs = newTime - StartRecTimeNs;
                        // If the encoder surface cannot be made current the method returns, so
                        // this frame is not drawn on screen either.
                        if (!EglEnv.makeCurrent(mHwEncoderSerface)) {
                            return;
                        }
                        // The encoder viewport uses the recording size given at start, not the
                        // window size.
                        GLES20.glViewport(0, 0, RecWidth, RecHeight);
                        GLES20.glClearColor(R(), G(), B(), 1.0f);//背景色
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                        if (RectProgram != null) {
                            RectProgram.drawSelf(glYBuffer, glUBuffer, glVBuffer, w, h);
                        }
                        EglEnv.swapBuffers(mHwEncoderSerface);
                        mHwEncoder.EncoderCount++;//已编码一帧
                    }
                }//录像结束
                // The encoder surface was current until here; the screen draw needs the window
                // surface current again.
                if (EglEnv.makeCurrent(mWindowSurface)){
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);//必须 运行之前先绑定默认窗口
                    GLES20.glViewport(0, 0, EglEnv.getWidth(mWindowSurface), EglEnv.getHeight(mWindowSurface));
                    //屏幕刷新
                    if(EnableVR){
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);//底色
                    } else{
                        GLES20.glClearColor(R(), G(), B(), 1.0f);//背景色
                    }
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    RectProgram.ScaleFit = 0;
                    RectProgram.lgScaleX = 1;
                    RectProgram.MoveX = 0;
                    RectProgram.lgScaleY = 1;
                    // In VR the two copies are drawn at half width with MoveX -0.25 and then
                    // +0.25; this path also scales height to 0.65, which the camera, bitmap and
                    // redraw paths do not.
                    if(EnableVR){
                        RectProgram.ScaleFit = 2;
                        RectProgram.lgScaleX = 0.5f;
                        RectProgram.MoveX = -0.25f;
                        RectProgram.lgScaleY = 0.65f;
                    }
                    //比例
                    RectProgram.drawSelf(glYBuffer, glUBuffer, glVBuffer, w, h);
                    if(EnableVR){
                        RectProgram.MoveX = 0.25f;
                        RectProgram.drawSelf(glYBuffer, glUBuffer, glVBuffer, w, h);
                    }
                    //必须交换缓存
                    EglEnv.swapBuffers(mWindowSurface);
                }
            }
        }
    }

    //----------------------------------------硬件解码器----------------------------------
    //----------------------------------------硬件解码器----------------------------------
    //----------------------------------------硬件解码器----------------------------------
    public void lgHwDecoderH264(byte [] h264 , int bIframe, int w, int h){
        // Does nothing until InitHwDecoder has created the decoder; only the data and the size are
        // passed on.
        if(mHwDecoder != null){
            mHwDecoder.onFrameDecod(h264, w, h);
        }
    }
    private lgHwDecoder mHwDecoder = null;
    private SurfaceTexture mDecoderSft = null;
    private boolean IsUpdateSurface = false;

    //lgLibHard      硬件解码,后台处理
    public boolean InitHwDecoder(){
        // Builds the hardware decode path: an OES program, a SurfaceTexture on its texture and a
        // decoder that writes into a Surface wrapping that texture, so decoded frames come back
        // through onFrameAvailable. It returns true in every case and switches to lgLibHard
        // without saving the previous mode.
        mOesProgram = new lgOesProgram();
        mOesProgram.surfaceCreated();
        //创建一个外部OES SurfaceTexture
        mDecoderSft = lgRectangle.createSurfaceTexture(mOesProgram.getTextureId(), this);
        //将 SurfaceTexture 包装为Surface
        mHwDecoder = new lgHwDecoder(new Surface(mDecoderSft));

        mDrawModel = DrawModel.lgLibHard;//切换保存模式
        return true;
    }
    private lgOesProgram mOesProgram = null;
    private void onDecoderSftFrameAvailable(){
        // Each callback sends a message, but the first one handled clears the flag, so callbacks
        // that pile up before the main thread runs lead to a single texture update and draw.
        IsUpdateSurface = true;
        lgHandler.sendEmptyMessage(UpDataTexture);//通知主线程刷新画面
    }
    private static final int UpDataTexture = 1; //更新帧
    /**
     * Runs on the main looper, so texture updates and decoder draws happen on the main thread,
     * whatever thread reported the frame.
     */
    private Handler lgHandler    = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            msg.getData();
            switch (msg.what){
                case UpDataTexture:
                {
                    if( mDecoderSft != null && IsUpdateSurface){
                        IsUpdateSurface = false;
                        // Latches the newest decoded image into the OES texture before it is
                        // drawn.
                        mDecoderSft.updateTexImage(); //Surface 刷新画面
                        doFrame(mDecoderSft);
                    }
                }
                break;
            }
        }
    };
    /**
     * Draws the latest decoded image from the OES texture over a BgColor clear; this path applies
     * no VR or mirror setting and feeds no encoder.
     */
    public void doFrame(SurfaceTexture mSft) {//此回调在主线程中回调
        if (mDrawModel != DrawModel.lgLibHard) return;
        if (mSft == null) return;
        synchronized (this) {
            if (IsReady && mWindowSurface != null){
                if (EglEnv.makeCurrent(mWindowSurface)) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);//必须 运行之前先绑定默认窗口
                    GLES20.glViewport(0, 0, EglEnv.getWidth(mWindowSurface), EglEnv.getHeight(mWindowSurface));
                    //屏幕刷新
                    GLES20.glClearColor(R(), G(), B(), 1.0f);//背景色
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    mOesProgram.drawFrame(mSft);
                    //必须交换缓存
                    EglEnv.swapBuffers(mWindowSurface);
                }
            }
        }
    }

    /**
     * Camera frames are YV12: Y, then V, then U, each chroma plane a quarter of Y. The recording
     * and VR steps match the lgLibSoft overload, except that VR keeps full height here.
     */
    public void doFrame(int w, int h, byte[] data) {
        if (mDrawModel != DrawModel.Camera) return;
        synchronized (this) {
            if (data != null && IsReady && mWindowSurface != null && RectProgram != null && w >= 0 && h >= 0
                    && fitsYuvBuffers(w, h, data)) {
                glYUVSize.set(w, h);
                glYBuffer.clear();
                glUBuffer.clear();
                glVBuffer.clear();
                glYBuffer.put(data, 0, w * h);
                glVBuffer.put(data, w * h, w * h / 4);
                glUBuffer.put(data, w * h * 5 / 4, w * h / 4);//yv12
                RectProgram.ScaleFit = 0;
                RectProgram.lgScaleX = 1;
                RectProgram.MoveX = 0;
                RectProgram.lgScaleY = 1;
                RectProgram.Mirror = Mirror;
                if (mHwEncoder != null && mHwEncoder.getRecordState() > 0) {
                    if (mHwEncoder != null && mHwEncoder.EncoderCount < 4) {//连续4帧
                        long newTime = System.nanoTime();
                        if (StartRecTimeNs == 0) {
                            StartRecTimeNs = newTime;
                        }
                        DurRecTimeNs = newTime - StartRecTimeNs;
                        if (!EglEnv.makeCurrent(mHwEncoderSerface)) {
                            return;
                        }
                        GLES20.glViewport(0, 0, RecWidth, RecHeight);
                        GLES20.glClearColor(R(), G(), B(), 1.0f);//背景色
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                        if (RectProgram != null) {
                            RectProgram.drawSelf(glYBuffer, glUBuffer, glVBuffer, w, h);
                        }
                        EglEnv.swapBuffers(mHwEncoderSerface);
                        mHwEncoder.EncoderCount++;//已编码一帧
                    }
                }
                //录像结束
                if (EglEnv.makeCurrent(mWindowSurface)) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);//必须 运行之前先绑定默认窗口
                    GLES20.glViewport(0, 0, EglEnv.getWidth(mWindowSurface), EglEnv.getHeight(mWindowSurface));
                    //屏幕刷新
                    GLES20.glClearColor(R(), G(), B(), 1.0f);//背景色
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    RectProgram.ScaleFit = 0;
                    RectProgram.lgScaleX = 1;
                    RectProgram.MoveX = 0;
                    RectProgram.lgScaleY = 1;
                    if (EnableVR) {//VR 每只眼睛占一半画面
                        RectProgram.ScaleFit = 2;
                        RectProgram.lgScaleX = 0.5f;
                        RectProgram.MoveX = -0.25f;
                    }
                    //比例
                    RectProgram.drawSelf(glYBuffer, glUBuffer, glVBuffer, w, h);
                    if (EnableVR) {
                        RectProgram.MoveX = 0.25f;
                        RectProgram.drawSelf(glYBuffer, glUBuffer, glVBuffer, w, h);
                    }
                    //必须交换缓存
                    EglEnv.swapBuffers(mWindowSurface);
                }
            }
        }
    }

    private boolean fitsYuvBuffers(int w, int h, byte[] data) {
        // The products are done in long, so large sizes cannot overflow int. data must hold Y plus
        // both quarter planes; for 640x480 that is 307200*5/4 + 76800 = 460800 bytes.
        long ySize = (long) w * h;
        long uvSize = ySize / 4;
        return ySize <= glYBuffer.capacity()
                && uvSize <= glUBuffer.capacity()
                && uvSize <= glVBuffer.capacity()
                && ySize * 5 / 4 + uvSize <= data.length;
    }

    //lgLibSoft      绘制图片
    public void doFrame(Bitmap bitmap) {
        synchronized (this) {
            if (bitmap == null || !IsReady || mWindowSurface == null ||
                    RectProgram == null || !EglEnv.makeCurrent(mWindowSurface)) {
                return;
            }
            // Saved only after every check passes, so a redraw always uses a bitmap that was
            // actually drawn.
            mBitmap = bitmap;//VR/镜像切换时重绘
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);//必须 运行之前先绑定默认窗口
            GLES20.glViewport(0, 0, EglEnv.getWidth(mWindowSurface), EglEnv.getHeight(mWindowSurface));
            //屏幕刷新
            GLES20.glClearColor(R(), G(), B(), 1.0f);//背景色
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            RectProgram.ScaleFit = 0;
            RectProgram.lgScaleX = 1;
            RectProgram.MoveX = 0;
            RectProgram.lgScaleY = 1;
            if(EnableVR){
                RectProgram.ScaleFit = 2;
                RectProgram.lgScaleX = 0.5f;
                RectProgram.MoveX = -0.25f;
            }
            //比例
            RectProgram.Mirror = Mirror;
            RectProgram.drawSelf(bitmap);
            if(EnableVR){
                RectProgram.MoveX = 0.25f;
                RectProgram.drawSelf(bitmap);
            }
            //必须交换缓存
            EglEnv.swapBuffers(mWindowSurface);
        }
    }
    //---------------------------------------------------------------------------------
    private SurfaceHolder mHolder = null;

    /**
     * The flag is applied only once RectProgram exists, then the last content is drawn again: when
     * RectProgram reports mode 1 the saved bitmap, when it reports mode 2 the stored planes at
     * glYUVSize.
     */
    public void setEnableVR(boolean Enable) {
        if(RectProgram != null){
            EnableVR = Enable;
            if (RectProgram.getDrawSelfMode() == 1) {
                doFrame(mBitmap);
            }
            else if (RectProgram.getDrawSelfMode() == 2) {
                upDataDrawSelf(glYBuffer, glUBuffer, glVBuffer, glYUVSize.w, glYUVSize.h);
            }
        }
    }
    /**
     * Same redraw rule as setEnableVR; before surfaceCreated the new value is not stored.
     */
    public void setMirror(int mirror) {
        if(RectProgram != null){
            Mirror = mirror;
            if (RectProgram.getDrawSelfMode() == 1) {
                doFrame(mBitmap);
            }
            else if (RectProgram.getDrawSelfMode() == 2) {
                upDataDrawSelf(glYBuffer, glUBuffer, glVBuffer, glYUVSize.w, glYUVSize.h);
            }
        }
    }
    /**
     * Draws again from the kept plane buffers without a new frame. Sizes below 1 skip the draw, so
     * nothing is drawn before the first YUV frame, since glYUVSize starts at 0x0.
     */
    private void upDataDrawSelf(Buffer mBufferY, Buffer mBufferU, Buffer mBufferV, int w, int h) {//刷新屏幕
        synchronized (this) {
            if (mBufferY == null || mBufferU == null || mBufferV == null || !IsReady ||
                    mWindowSurface == null || RectProgram == null || w < 1 || h < 1 ||
                    !EglEnv.makeCurrent(mWindowSurface)) {
                return;
            }

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);//必须 运行之前先绑定默认窗口
            GLES20.glViewport(0, 0, EglEnv.getWidth(mWindowSurface), EglEnv.getHeight(mWindowSurface));
            //屏幕刷新
            GLES20.glClearColor(R(), G(), B(), 1.0f);//背景色
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            RectProgram.ScaleFit = 0;
            RectProgram.lgScaleX = 1;
            RectProgram.MoveX = 0;
            RectProgram.lgScaleY = 1;
            if (EnableVR) {//VR 每只眼睛占一半画面
                RectProgram.ScaleFit = 2;
                RectProgram.lgScaleX = 0.5f;
                RectProgram.MoveX = -0.25f;
            }
            RectProgram.Mirror = Mirror;
            //比例
            RectProgram.drawSelf(mBufferY, mBufferU, mBufferV, w, h);
            if (EnableVR) {
                RectProgram.MoveX = 0.25f;
                RectProgram.drawSelf(mBufferY, mBufferU, mBufferV, w, h);
            }
            //必须交换缓存
            EglEnv.swapBuffers(mWindowSurface);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (EglEnv != null) {
            // A new window surface is made each time the view comes back, while the EGL context
            // and RectProgram are kept.
            mWindowSurface = EglEnv.createWindowSurface(surfaceHolder);//EglEnv 是与窗口无关的，所以还需要绑定窗口
            //拿到锁后，即可在surface渲染
            if (EglEnv.makeCurrent(mWindowSurface)) {
                // The program lives in the context, not the window, so a recreated surface reuses it.
                if (RectProgram == null) RectProgram = new lgRectangle(null);//只是初始化而已，真正绘制还是要自己调OpenGl接口
                IsReady = true;
                Log.i(TAG, "surfaceCreated 创建------");
            }
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Android calls this after surfaceCreated, which is where RectProgram gets its value.
        // drawColor(0x00FFFFFF) sets a white background (R, G and B all 1.0) and replaces any
        // colour set earlier.
        if (EglEnv != null) {
            Log.i(TAG, "surfaceCreated: 设置窗口:" + "w=" + width + "  h=" + height);
            //设置视窗大小及位置
            GLES20.glViewport(0, 0, width, height);
            WinSize.set(width, height);

            RectProgram.ViewSizeChanged(width, height);
            //清屏
            drawColor(0x00FFFFFF);//不绑定窗口就用不了openGl
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized (this) {
            // surfaceCreated makes a new window surface when the view comes back.
            if (EglEnv != null) {
                // Only the window surface goes; IsReady stays true, but the null mWindowSurface
                // stops every draw until surfaceCreated runs again.
                EglEnv.destroySurface(mWindowSurface);
                mWindowSurface = null;
            }
        }
    }

    //背景色
    private int BgColor = 0;

    /**
     * Example: BgColor 0x336699 gives 0x33 = 51, and 51/255 = 0.2.
     */
    private float R(){
        return ((BgColor >> 16) & 0xFF)/255.0f;
    }
    private float G(){
        return ((BgColor >> 8) & 0xFF)/255.0f;
    }
    private float B(){
        return ((BgColor >> 0) & 0xFF)/255.0f;
    }
    /**
     * The colour is stored first, so later frames use it even when nothing can be drawn now.
     */
    public void drawColor(int color) {//设置背景色并清屏
        BgColor = color;
        if(EglEnv == null || !(EglEnv.makeCurrent(mWindowSurface))){
            return;//返回表示没有绑定surface，导致不能渲染，因为makeCurrent 参数没绑定surface
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);//必须 运行之前先绑定默认窗口
        GLES20.glViewport(0, 0, EglEnv.getWidth(mWindowSurface), EglEnv.getHeight(mWindowSurface));
        GLES20.glClearColor(R(), G(), B(), 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        //必须交换缓存
        EglEnv.swapBuffers(mWindowSurface);
    }

//---------------------------------------------------------------------------------
    //createdFramebuffer 将绘制内容渲染成纹理
    private int mOffscreenTid   = -1;
    private int mFramebuffer    = -1;
    private int mDepthBuffer    = -1;
    /**
     * Builds an offscreen target: an RGBA texture as colour attachment plus a 16-bit depth
     * renderbuffer, both width x height. It throws if the framebuffer is incomplete, and binds
     * framebuffer 0 again before returning, so later draws reach the window.
     */
    private void createdFramebuffer(int width, int height) {
        int[] values = new int[1];

        //1. 生成离屏纹理
        GLES20.glGenTextures(1, values, 0);
        mOffscreenTid = values[0];
        //创建一个Texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOffscreenTid);
        //贴图
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width,
                height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        //设置纹理过滤方式
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // NEAREST when shrinking and LINEAR when enlarging.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        //消除纹理边界 效果是：不论操作的是什么点的纹理坐标（0-1.0），返回的都是0或者1.0的像素颜色
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        //2.生成一个离屏buffer对象，提交后，才会更新
        GLES20.glGenFramebuffers(1, values, 0);
        mFramebuffer = values[0];
        //当glBindFramebuffer的第二个参数为0的时候（未绑定FBO的默认状态），对绘制结果的输出就由窗口决定了
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);

        //3.生成一个renderBuffer
        GLES20.glGenRenderbuffers(1, values, 0);
        mDepthBuffer = values[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mDepthBuffer);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
                width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, mDepthBuffer);

        //4.GLES20.GL_TEXTURE_2D绑定到所创建的framebuffer上
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mOffscreenTid, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);//检查绑定是否正常
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete, status=" + status);
        }

        //清理状态，下次使用默认状态
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }


    /**
     * Deletes only ids above 0 and resets each to -1, so a second call, or a call before any
     * creation, deletes nothing.
     */
    private void destroyFramebuffer() {
        int[] values = new int[1];
        if (mOffscreenTid > 0) {
            values[0] = mOffscreenTid;
            GLES20.glDeleteTextures(1, values, 0);
            mOffscreenTid = -1;
        }
        if (mFramebuffer > 0) {
            values[0] = mFramebuffer;
            GLES20.glDeleteFramebuffers(1, values, 0);
            mFramebuffer = -1;
        }
        if (mDepthBuffer > 0) {
            values[0] = mDepthBuffer;
            GLES20.glDeleteRenderbuffers(1, values, 0);
            mDepthBuffer = -1;
        }
    }
//---------------------------------------------------------------------------------开始录像
    private lgHwEncoder mHwEncoder = null;
    private EGLSurface mHwEncoderSerface = null;
    private int     RecWidth = 0;
    private int     RecHeight= 0;
    private long    StartRecTimeNs = 0;
    private long    DurRecTimeNs = 0;
    /**
     * Has no effect before an encoder has been started.
     */
    public void setHwEncoderInterface(lgHwEncoder.lgHwEncoderInterface Interface){
        if(mHwEncoder != null){
            mHwEncoder.Interface = Interface;
        }
    }
    /**
     * Returns -1 when an encoder already exists or the surface is not ready, -2 when lgHwEncoder
     * throws IOException, and 0 otherwise. It passes a null path, unlike startRecord; doFrame then
     * feeds frames to the encoder.
     */
    public int startHwEncoder(int w,int h, lgHwEncoder.lgHwEncoderInterface Interface) {
        if(mHwEncoder != null){
            return -1;
        }
        if(!IsReady){
            return -1;
        }
        StartRecTimeNs = 0;
        DurRecTimeNs = 0;
        //配置编码器
        try {
            mHwEncoder = new lgHwEncoder(w, h ,null);
        } catch (IOException e) {
            e.printStackTrace();
            mHwEncoder = null;
            return -2;
        }
        RecWidth = w;
        RecHeight = h;
        mHwEncoder.Interface = Interface;
        // Wrapping the encoder input as an EGL window surface lets the same GL context draw
        // recording frames into it.
        mHwEncoderSerface = EglEnv.createWindowSurface(mHwEncoder.getInputSurface());
        //开始编码了
        Log.i("FboSurfaceCreated", "开始编码");
        return 0;
    }
    /**
     * The EGL surface is destroyed before the encoder, and the timing is reset, so getRecTimeMs
     * reads 0 afterwards.
     */
    public void stopHwEncoder(){
        synchronized (this){
            if(mHwEncoder != null){
                Log.d(TAG, "停止编码!");
                EglEnv.destroySurface(mHwEncoderSerface);
                mHwEncoder.destroy();
                mHwEncoder = null;
                mHwEncoderSerface = null;
                StartRecTimeNs = 0;
                DurRecTimeNs = 0;
                RecWidth = 0;
                RecHeight = 0;
            }
        }
    }

    /**
     * Example: 2,500,000,000 ns of recording gives 2500 ms.
     */
    public long getRecTimeMs(){
        return DurRecTimeNs / 1000000;
    }
    /**
     * Same return codes as startHwEncoder, but it passes Path to the encoder and sets no
     * Interface.
     */
    public int startRecord(int w,int h,String Path) {
        if(mHwEncoder != null){
            return -1;
        }
        if(!IsReady){
            return -1;
        }
        StartRecTimeNs = 0;
        DurRecTimeNs = 0;
        //配置编码器
        try {
            mHwEncoder = new lgHwEncoder(w, h ,Path);
        } catch (IOException e) {
            e.printStackTrace();
            mHwEncoder = null;
            return -2;
        }
        RecWidth = w;
        RecHeight = h;
        mHwEncoderSerface = EglEnv.createWindowSurface(mHwEncoder.getInputSurface());
        //开始录像了
        Log.i("FboSurfaceCreated", "开始录像 Path: " + Path);
        return 0;
    }
    /**
     * Same teardown as stopHwEncoder; destroy calls it first.
     */
    public void stopRecord(){
        synchronized (this){
            if(mHwEncoder != null){
                EglEnv.destroySurface(mHwEncoderSerface);
                mHwEncoder.destroy();
                mHwEncoder = null;
                mHwEncoderSerface = null;
                StartRecTimeNs = 0;
                DurRecTimeNs = 0;
                RecWidth = 0;
                RecHeight = 0;
                Log.d(TAG, "停止录像!");
            }
        }
    }
}
