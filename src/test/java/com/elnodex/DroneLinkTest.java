/*
 * Drives the app from its start screen into the flight screen and checks, over a loopback socket,
 * what the app sends to a DroneStandIn and what it records. openFlight hands the port over in a
 * system property before any activity is built, then builds the flight screen from the intent the
 * mode tap fired. openLinked starts a DroneStandIn first and polls the shared LogicWiFi instance
 * until it reports a link. Tests then read frames from the DroneStandIn's received queue or count
 * files in the snapshot and record directories. tearDown closes the screen and then the
 * DroneStandIn, whichever the test got as far as creating.
 */
package com.elnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvevan.lgwifilib.LogicWiFi;
import com.zenvevan.mysurfaceview.lgXxhView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.DroneStandIn;

/** The drone link through the flight screen, against the drone stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    /**
     * Set by openLinked or directly by a test; it stays null when a test never starts one, which
     * tearDown checks.
     */
    private DroneStandIn drone;
    private ActivityController<NewStartActivity> screen;
    /**
     * The shared LogicWiFi instance; the tests read link, protocol and record state from it rather
     * than from the screen.
     */
    private final LogicWiFi wifi = LogicWiFi.getInstance();

    @After
    public void tearDown() {
        // Takes the screen through pause, stop and destroy; null when the test failed before the
        // screen was built.
        if (screen != null) screen.pause().stop().destroy();
        if (drone != null) drone.close();
    }

    // start icon, then the mode button, then the flight screen the tap starts
    private NewStartActivity openFlight(int modeBtn, int port) {
        // Set before either activity is built, so the flight screen sees the port the test chose,
        // even one nobody listens on.
        System.setProperty("drone.port", String.valueOf(port));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.starticonv).performClick();
        main.findViewById(modeBtn).performClick();
        // Robolectric does not launch the next activity itself, so the intent the mode tap fired
        // is taken from the shadow and built by hand with its extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(NewStartActivity.class, started).setup();
        return screen.get();
    }

    private NewStartActivity openLinked(int modeBtn, int protocol, boolean privilege) throws Exception {
        // Port 0 lets the DroneStandIn pick a free port, which is read back through getPort;
        // protocol and privilege are passed straight through to it.
        drone = DroneStandIn.start(0, protocol, privilege);
        NewStartActivity a = openFlight(modeBtn, drone.getPort());
        waitFor(() -> wifi.IsConnect() == 1);
        return a;
    }

    /**
     * Polls every 20 ms and fails the test with "timed out" once 5000 ms pass, so a caller never
     * goes on with the condition still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * For bytes 0 to 8 of 0x80 and eight zeros, the XOR is (byte) 0x80, and adding 0x55 and
     * keeping a byte gives 0xD5, so f[9] must be (byte) 0xD5.
     */
    private static boolean checkOk(byte[] f) {
        int x = 0;
        for (int i = 0; i < 9; i++) x ^= f[i];
        return (byte) (x + 0x55) == f[9];
    }

    private static int count(String dir, String ext) {
        // listFiles returns null for a directory that does not exist, which counts as zero files.
        File[] fs = new File(dir).listFiles((d, n) -> n.endsWith(ext));
        return fs == null ? 0 : fs.length;
    }

    // files are named by date and time, so the last name is the newest
    private static File newest(String dir, String ext) {
        File last = null;
        for (File f : new File(dir).listFiles((d, n) -> n.endsWith(ext))) {
            // Compares whole file names as strings, keeping the one that sorts last; returns null
            // when no file matches.
            if (last == null || f.getName().compareTo(last.getName()) > 0) last = f;
        }
        return last;
    }

    @Test
    public void aircraftModeSendsCheckedFramesFollowingThrottle() throws Exception {
        // Photo mode with protocol 3 and privilege must deliver a first frame within three
        // seconds.
        openLinked(R.id.photo_mode_btn, 3, true);
        byte[] f = drone.received().poll(3, TimeUnit.SECONDS);
        assertNotNull("no control frame reached the drone", f);
        assertEquals(10, f.length);
        // Byte 0 follows the throttle channel, which starts centred at 128.
        assertEquals(128, f[0] & 0xff);
        // Frames already queued still carry 128, so the loop below takes frames until one shows
        // 200, checking each frame's check byte on the way.
        NewStartActivity.show1.thro = 200;
        long end = System.currentTimeMillis() + 3000;
        do {
            assertTrue("throttle not followed", System.currentTimeMillis() < end);
            // take() blocks without a limit, so the time check only runs between frames.
            f = drone.received().take();
            assertTrue("check byte", checkOk(f));
        } while ((f[0] & 0xff) != 200);
    }

    @Test
    public void protocol3WithoutPrivilegeSendsNothing() throws Exception {
        // Without privilege the link still comes up and reports protocol 3, yet no frame reaches
        // the DroneStandIn within 600 ms.
        openLinked(R.id.photo_mode_btn, 3, false);
        Thread.sleep(600);
        assertEquals(3, wifi.Protocol());
        assertTrue(drone.received().isEmpty());
    }

    @Test
    public void takePhotoWritesJpegOnlyWhileLinked() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that is free and unbound, so the screen
        // opens with its link down.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        NewStartActivity a = openFlight(R.id.photo_mode_btn, port);
        String dir = FileManageSys.get_snapshot_path();
        int before = count(dir, ".jpg");
        a.findViewById(R.id.take_photo).performClick();
        Thread.sleep(600);
        // The photo tap made while the link is down must not add a file.
        assertEquals("photo taken while unlinked", before, count(dir, ".jpg"));

        drone = DroneStandIn.start(port, 2, false); // the link thread reconnects on its own
        waitFor(() -> wifi.IsConnect() == 1);
        a.findViewById(R.id.take_photo).performClick();
        waitFor(() -> count(dir, ".jpg") == before + 1);
        // The newest JPEG must decode and be as wide as DroneStandIn.WIDTH.
        BufferedImage img = ImageIO.read(newest(dir, ".jpg"));
        assertEquals(DroneStandIn.WIDTH, img.getWidth());
    }

    @Test
    public void recordWritesMp4AndThumbnailAndCountsTime() throws Exception {
        NewStartActivity a = openLinked(R.id.photo_mode_btn, 2, false);
        String dir = FileManageSys.get_record_path();
        int before = count(dir, ".mp4");
        a.findViewById(R.id.record).performClick();
        // RecordState is already 1 when the click returns.
        assertEquals(1, wifi.RecordState());
        TextView time = a.findViewById(R.id.record_time);
        // The time label is updated through the main looper, which Robolectric only runs when
        // idled, so each poll idles it first; 00:01 to 00:09 shows at least a second was counted.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return time.getText().toString().matches("00:0[1-9]");
        });
        a.findViewById(R.id.record).performClick();
        assertEquals(0, wifi.RecordState());

        // The count is checked right after the stopping click, so the MP4 must exist by the time
        // that click returns.
        assertEquals(before + 1, count(dir, ".mp4"));
        File mp4 = newest(dir, ".mp4");
        // JCodec must read a first frame, so the file is a playable MP4 and not merely a file with
        // that ending.
        assertNotNull("not playable", FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4)).getNativeFrame());
        // The thumbnail has the video's path with .jpg in place of .mp4 and is 150 by 150.
        BufferedImage thumb = ImageIO.read(new File(mp4.getPath().replace(".mp4", ".jpg")));
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    // counts the frames that reach the video view
    static class CountingView extends lgXxhView {
        /**
         * Incremented on whichever thread delivers frames and read on the test thread, hence
         * atomic.
         */
        final AtomicInteger frames = new AtomicInteger();

        CountingView(Context c) {
            super(c);
        }

        @Override
        public void doFrame(LogicWiFi.lgFrameInFo finfo, byte[] data) {
            // Counts only frames as wide as DroneStandIn.WIDTH whose buffer holds width × height ×
            // 3 / 2 bytes, the size of a 4:2:0 YUV frame (640 × 480 gives 460800); every frame is
            // still passed on to the view.
            if (finfo.Width == DroneStandIn.WIDTH && data.length == finfo.Width * finfo.Height * 3 / 2) {
                frames.incrementAndGet();
            }
            super.doFrame(finfo, data);
        }
    }

    @Test
    public void videoModeShowsFramesAndSendsNoControl() throws Exception {
        // Remote mode links with protocol 2 and privilege, yet no control frame is expected.
        NewStartActivity a = openLinked(R.id.remote_mode_btn, 2, true);
        CountingView view = new CountingView(a);
        // The counting view is put into the private video_view field by reflection, so frames
        // arriving after the link is up reach it.
        Field f = NewStartActivity.class.getDeclaredField("video_view");
        f.setAccessible(true);
        f.set(a, view);
        waitFor(() -> view.frames.get() >= 2);
        // Two frames have arrived by now, so an empty queue shows no control frame was sent in
        // that time.
        assertTrue(drone.received().isEmpty());

        // only back, Wi-Fi, files and the 3D/VR toggle of the controls show
        for (int id : new int[]{R.id.back, R.id.wifi, R.id.files, R.id.d3}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.show1, R.id.show2, R.id.left_up_ll, R.id.turnup_right_ll, R.id.package1,
                R.id.speed2, R.id.stop, R.id.hide, R.id.setheight, R.id.gravity, R.id.mode, R.id.head, R.id.track}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        View whole = a.findViewById(R.id.wholelayout);
        // The first d3 tap turns VR on and paints the whole layout black; the second turns it off
        // and paints it white.
        a.findViewById(R.id.d3).performClick();
        assertTrue(view.EnableVR);
        assertEquals(Color.BLACK, ((ColorDrawable) whole.getBackground()).getColor());
        a.findViewById(R.id.d3).performClick();
        assertFalse(view.EnableVR);
        assertEquals(Color.WHITE, ((ColorDrawable) whole.getBackground()).getColor());
    }
}
