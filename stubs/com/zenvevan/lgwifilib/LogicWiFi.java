/*
 * Keeps a single shared client whose StartPlay runs one daemon link thread that connects, sends
 * the request and reads messages until StopPlay clears IsPlaying and LinkThread, closing the
 * socket to end blocked reads. A hello sets protocol, privilege and fps and reports state 1; later
 * frames are converted to RGB only when a capture is pending or recording is on, then fed to the
 * encoder, to each pending JPEG capture, and finally to CallbackStream. When a link fails, pending
 * captures are dropped, state 0 is reported if it was 1, and a new connection is tried after 300
 * ms. Sends share SendLock, recording shares RecLock, and captures lock their own list.
 */
package com.zenvevan.lgwifilib;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in replacement for the drone maker's Wi-Fi client library, with only the members the app
 * calls. It talks to the drone (or stubs/standin/DroneStandIn) over TCP at the Java system
 * properties drone.host (default localhost) and drone.port (default 7060). Every message either
 * way is: type byte, payload length (int), payload.
 * App to drone: 'R' [want privilege 0/1] on connect, 'C' [control bytes].
 * Drone to app: 'H' [protocol][privilege 0/1][frames per second], 'F' [width short][height short][I420].
 * Callbacks come from the link thread.
 */
public class LogicWiFi {
    private static final byte MSG_REQUEST = 'R', MSG_CTRL = 'C', MSG_HELLO = 'H', MSG_FRAME = 'F';

    public LogicWiFiInterface Interface = null;
    public int ConnetTimeOut = 1000;    //链接超时ms
    public int RecvTimeOutMs = 4000;    //接收超时ms
    public int DecodeType = 1;
    public int ListBufferType = 1;
    public int ListCount = 5;
    public boolean EnableSendData = false;
    public int AudioPlay = 0;
    public boolean AudioCapture = false;
    public int AudioRecType = 0;
    public int AudioPushType = 0;
    public boolean AutoGetPriv = false;  //连接时申请控制权
    public boolean EableFlyDbugData = false;

    private static final int RetryMs = 300;
    private static LogicWiFi lgInstance = null;

    private volatile boolean IsPlaying = false;
    private volatile int ConnectState = 0;
    private volatile int lgProtocol = 0;
    private volatile boolean lgCtrlPriv = false;
    private volatile int lgFps = 5;
    private volatile Thread LinkThread = null;
    private volatile Socket lgSocket = null;
    private DataOutputStream lgOut = null;
    private final Object SendLock = new Object();

    // captures waiting for the next frame
    private final List<Object[]> PendCaptures = new ArrayList<>();

    // recording
    private final Object RecLock = new Object();
    private SequenceEncoder lgEncoder = null;
    private Picture RecPic = null;
    private String RecPath = null;
    private long RecFrames = 0;
    private int RecFps = 5;

    public static synchronized LogicWiFi getInstance() {
        if (lgInstance == null) {
            lgInstance = new LogicWiFi();
        }
        return lgInstance;
    }

    //开启连接与播放线程，已在播放时不再开启
    public synchronized void StartPlay(int a, int b) {
        if (IsPlaying && LinkThread != null && LinkThread.isAlive()) return;
        IsPlaying = true;
        final String host = System.getProperty("drone.host", "localhost");
        final int port = Integer.parseInt(System.getProperty("drone.port", "7060"));
        LinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                lgLinkLoop(host, port);
            }
        }, "lgLinkThread");
        LinkThread.setDaemon(true);
        LinkThread.start();
    }

    public void StopPlay() {
        Thread t;
        synchronized (this) {
            IsPlaying = false;
            t = LinkThread;
            LinkThread = null;
        }
        StopRecord();
        closeSocket();
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int IsConnect() {
        return ConnectState;
    }

    public int Protocol() {
        return lgProtocol;
    }

    public boolean IsCtrlPrivilege() {
        return lgCtrlPriv;
    }

    //发送控制数据
    public void SendCtrlData(byte[] data, int len) {
        if (ConnectState != 1 || !EnableSendData) return;
        lgSend(MSG_CTRL, data, Math.min(len, data.length));
    }

    //抓图: 下一帧到来时写入JPEG，w,h > 0 时缩放；未连接时不抓
    public void CapturePhoto(String path, int w, int h) {
        if (ConnectState != 1) return;
        synchronized (PendCaptures) {
            PendCaptures.add(new Object[]{path, w, h});
        }
    }

    public void StartRecord(boolean WithAudio, String path) {
        // The stream carries no audio, so the file holds video only.
        synchronized (RecLock) {
            if (lgEncoder != null) return;
            try {
                lgEncoder = SequenceEncoder.createSequenceEncoder(new File(path), lgFps);
                RecFps = lgFps;
                RecPath = path;
                RecFrames = 0;
                RecPic = null;
            } catch (IOException e) {
                lgEncoder = null;
            }
        }
    }

    public void StopRecord() {
        synchronized (RecLock) {
            if (lgEncoder == null) return;
            try {
                if (RecFrames > 0) {
                    lgEncoder.finish();
                } else {
                    new File(RecPath).delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lgEncoder = null;
            RecPic = null;
        }
    }

    public int RecordState() {
        synchronized (RecLock) {
            return lgEncoder != null ? 1 : 0;
        }
    }

    //已录制时长ms
    public long RecordTimes() {
        synchronized (RecLock) {
            return lgEncoder != null ? RecFrames * 1000 / RecFps : 0;
        }
    }

    //本线程仍是当前的播放线程
    private boolean lgAlive() {
        return IsPlaying && LinkThread == Thread.currentThread();
    }

    private void lgLinkLoop(String host, int port) {
        while (lgAlive()) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), ConnetTimeOut);
                s.setSoTimeout(RecvTimeOutMs);
                s.setTcpNoDelay(true);
                synchronized (SendLock) {
                    lgSocket = s;
                    lgOut = new DataOutputStream(s.getOutputStream());
                }
                lgSend(MSG_REQUEST, new byte[]{(byte) (AutoGetPriv ? 1 : 0)}, 1);
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (lgAlive()) {
                    int type = in.readByte();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    if (type == MSG_HELLO) {
                        lgProtocol = payload[0];
                        lgCtrlPriv = payload[1] != 0;
                        lgFps = Math.max(1, payload[2]);
                        ConnectState = 1;
                        if (Interface != null) Interface.CallbackConnectState(1);
                    } else if (type == MSG_FRAME && ConnectState == 1) {
                        lgOnFrame(payload);
                    }
                }
            } catch (IOException e) {
                // refused, timed out or closed: drop the link and try again
            }
            synchronized (SendLock) {
                if (lgSocket == s) {
                    lgSocket = null;
                    lgOut = null;
                }
            }
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
            synchronized (PendCaptures) {
                PendCaptures.clear();
            }
            if (ConnectState == 1) {
                ConnectState = 0;
                if (Interface != null) Interface.CallbackConnectState(0);
            }
            if (lgAlive()) {
                try {
                    Thread.sleep(RetryMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void lgOnFrame(byte[] payload) {
        int w = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
        int h = ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
        byte[] yuv = new byte[payload.length - 4];
        System.arraycopy(payload, 4, yuv, 0, yuv.length);
        lgFrameInFo info = new lgFrameInFo();
        info.Width = w;
        info.Height = h;
        List<Object[]> caps;
        synchronized (PendCaptures) {
            caps = new ArrayList<>(PendCaptures);
            PendCaptures.clear();
        }
        int[] rgb = (caps.isEmpty() && RecordState() == 0) ? null : lgToRgb(yuv, w, h);
        if (rgb != null) lgRecordFrame(rgb, w, h);
        for (Object[] c : caps) {
            String path = (String) c[0];
            if (lgWriteJpeg(rgb, w, h, path, (Integer) c[1], (Integer) c[2]) && Interface != null) {
                Interface.CallbackCapturePhoto(path);
            }
        }
        if (Interface != null) Interface.CallbackStream(info, yuv);
    }

    private void lgRecordFrame(int[] rgb, int w, int h) {
        synchronized (RecLock) {
            if (lgEncoder == null) return;
            try {
                if (RecPic == null) RecPic = Picture.create(w, h, ColorSpace.RGB);
                if (RecPic.getWidth() != w || RecPic.getHeight() != h) return;
                // jcodec keeps samples as signed bytes, value - 128
                byte[] p = RecPic.getPlaneData(0);
                for (int i = 0; i < w * h; i++) {
                    p[i * 3] = (byte) (((rgb[i] >> 16) & 0xff) - 128);
                    p[i * 3 + 1] = (byte) (((rgb[i] >> 8) & 0xff) - 128);
                    p[i * 3 + 2] = (byte) ((rgb[i] & 0xff) - 128);
                }
                lgEncoder.encodeNativeFrame(RecPic);
                RecFrames++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //I420 -> RGB
    private static int[] lgToRgb(byte[] yuv, int w, int h) {
        int[] rgb = new int[w * h];
        int uOff = w * h, vOff = w * h * 5 / 4;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int Y = yuv[y * w + x] & 0xff;
                int c = (y / 2) * (w / 2) + x / 2;
                int U = (yuv[uOff + c] & 0xff) - 128;
                int V = (yuv[vOff + c] & 0xff) - 128;
                rgb[y * w + x] = (clip(Y + 1.402 * V) << 16) | (clip(Y - 0.344 * U - 0.714 * V) << 8) | clip(Y + 1.772 * U);
            }
        }
        return rgb;
    }

    private static boolean lgWriteJpeg(int[] rgb, int w, int h, String path, int dw, int dh) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        if (dw > 0 && dh > 0) {
            BufferedImage small = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = small.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(img, 0, 0, dw, dh, null);
            g2.dispose();
            img = small;
        }
        try {
            // written aside, then renamed, so the file lists never see half a photo
            File f = new File(path), part = new File(path + ".part");
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            return ImageIO.write(img, "jpg", part) && part.renameTo(f);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static int clip(double v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
    }

    private void lgSend(byte type, byte[] data, int len) {
        synchronized (SendLock) {
            if (lgOut == null) return;
            try {
                lgOut.writeByte(type);
                lgOut.writeInt(len);
                lgOut.write(data, 0, len);
                lgOut.flush();
            } catch (IOException e) {
                closeSocket();
            }
        }
    }

    //关闭套接字，阻塞中的读写随之结束
    private void closeSocket() {
        Socket s = lgSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static class lgFrameInFo {
        public int Width = 0;
        public int Height = 0;
    }

    public static class lgSdCarStatusInFo {
    }

    public static class lgSdCarBasicInFo {
    }

    public static class lgSdCarDlState {
    }

    public static class lgSdCarFileInFo {
    }

    public static class lgRecvInFo {
    }

    public static class lgH264StreamInFo {
    }

    public static class lgBroadcastInFo {
    }

    public interface LogicWiFiInterface {
        void CallbackSdCarState(lgSdCarStatusInFo SCSInFo);

        void CallbackSdCarBasicInFo(lgSdCarBasicInFo InFo);

        void CallbackSdCarDlState(lgSdCarDlState ScdlStatus);

        void CallbackSdCarFileInFo(lgSdCarFileInFo FileNodeArray);

        void CallbackConnectState(int status);

        void CallbackParameters(lgRecvInFo[] RecvInFoArray);

        void CallbackStream(lgFrameInFo InFo, byte[] FrameBuf);

        void CallbackCapturePhoto(String FullFileName);

        void CallbackH264Stream(lgH264StreamInFo InFo, byte[] Data);

        void CallbackBroadcastInFo(lgBroadcastInFo bInFo);

        void CallbackRecYuv(byte[] Data, int w, int h);

        void CallbackUpgrade(int Percent, int statie);
    }
}
