package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The drone stand-in: a plain program in place of the Wi-Fi camera drone, which no machine here
 * has. It listens on this machine (loopback) and speaks the message format of the stand-in
 * com.zenvevan.lgwifilib.LogicWiFi (type byte, payload length int, payload): on the app's 'R'
 * [want privilege] it answers 'H' [protocol][privilege][fps], then streams 'F' [w][h][I420] frames
 * of a moving picture, and prints every 'C' control frame it receives, decoded.
 * Run alone: java standin.DroneStandIn [port [protocol [privilege]]] (port also from -Ddrone.port,
 * default 7060; protocol 3 and privilege true by default).
 */
public class DroneStandIn {
    public static final int WIDTH = 320, HEIGHT = 240, FPS = 5;

    private final ServerSocket server;
    private final int protocol;
    private final boolean privilege;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private volatile Socket client = null;

    private DroneStandIn(int port, int protocol, boolean privilege) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.protocol = protocol;
        this.privilege = privilege;
    }

    /** Listens on port (0 picks a free one) and serves apps one after another. */
    public static DroneStandIn start(int port, int protocol, boolean privilege) throws IOException {
        final DroneStandIn d = new DroneStandIn(port, protocol, privilege);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                d.acceptLoop();
            }
        }, "drone-accept");
        t.setDaemon(true);
        t.start();
        return d;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The control frames received so far, oldest first. */
    public BlockingQueue<byte[]> received() {
        return received;
    }

    public void close() {
        try {
            server.close();
            Socket s = client;
            if (s != null) s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                serve(server.accept());
            } catch (IOException e) {
                // app gone or server closed
            }
        }
    }

    private void serve(final Socket s) throws IOException {
        client = s;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            final DataOutputStream out = new DataOutputStream(s.getOutputStream());
            boolean granted = false;
            while (true) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == 'R') {
                    granted = privilege && payload.length > 0 && payload[0] != 0;
                    System.out.println("drone: app connected, protocol " + protocol
                            + (granted ? ", control privilege granted" : ", no control privilege"));
                    writeMsg(out, 'H', new byte[]{(byte) protocol, (byte) (granted ? 1 : 0), FPS});
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            streamFrames(s, out);
                        }
                    }, "drone-video");
                    t.setDaemon(true);
                    t.start();
                } else if (type == 'C') {
                    received.add(payload);
                    System.out.println("drone: " + decode(payload));
                }
            }
        } finally {
            s.close();
            System.out.println("drone: app disconnected");
        }
    }

    private static void streamFrames(Socket s, DataOutputStream out) {
        try {
            for (int n = 0; !s.isClosed(); n++) {
                writeMsg(out, 'F', frame(n));
                Thread.sleep(1000 / FPS);
            }
        } catch (IOException | InterruptedException e) {
            // app gone
        }
    }

    private static void writeMsg(DataOutputStream out, char type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Frame n: [w][h] then I420, a grey ramp with a white square sliding across and shifting colour. */
    static byte[] frame(int n) {
        int w = WIDTH, h = HEIGHT, ySize = w * h;
        byte[] f = new byte[4 + ySize * 3 / 2];
        f[0] = (byte) (w >> 8);
        f[1] = (byte) w;
        f[2] = (byte) (h >> 8);
        f[3] = (byte) h;
        int sq = 60, sx = (n * 16) % (w - sq), sy = (h - sq) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean in = x >= sx && x < sx + sq && y >= sy && y < sy + sq;
                f[4 + y * w + x] = (byte) (in ? 235 : 16 + (x + y) * 160 / (w + h));
            }
        }
        for (int i = 0; i < ySize / 4; i++) {
            f[4 + ySize + i] = (byte) (128 + 40 * Math.sin(n * 0.2));
            f[4 + ySize + ySize / 4 + i] = (byte) (128 + 40 * Math.cos(n * 0.2));
        }
        return f;
    }

    /** One control frame as text: the four channels, bytes 4..8 and the check byte's verdict. */
    static String decode(byte[] c) {
        if (c.length < 10) return "short control frame, " + c.length + " bytes";
        int x = 0;
        for (int i = 0; i < 9; i++) x ^= c[i];
        boolean ok = (byte) (x + 0x55) == c[9];
        return "throttle " + (c[0] & 0xff) + " elevator " + (c[1] & 0xff) + " rudder " + (c[2] & 0xff)
                + " aileron " + (c[3] & 0xff) + " bytes4-8 " + (c[4] & 0xff) + " " + (c[5] & 0xff) + " "
                + (c[6] & 0xff) + " " + (c[7] & 0xff) + " " + (c[8] & 0xff) + (ok ? " check ok" : " check BAD");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("drone.port", 7060);
        int protocol = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        boolean privilege = args.length <= 2 || Boolean.parseBoolean(args[2]);
        DroneStandIn d = start(port, protocol, privilege);
        System.out.println("drone stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + d.getPort() + ", protocol " + protocol + ", privilege " + privilege);
        Thread.currentThread().join();
    }
}
