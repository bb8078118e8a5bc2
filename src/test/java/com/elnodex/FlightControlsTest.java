/*
 * Exercises the flight screen's sticks, keys, trims, tilt, track drawing, flag buttons and timers
 * without a drone, reading the static channel values on AirSld, Seekbar_package and
 * NewStartActivity. Each test opens the screen through the start screen and calls
 * CallbackConnectState(1) when it needs the 40 ms send loop to fill NewStartActivity.targets,
 * which frame() samples. Those values are static, so they outlive an activity; reopen destroys the
 * current screen before building the next, so a test can check what carries over. AirSld's looper
 * threads are flushed with settle and the main looper with idle, since Robolectric runs neither on
 * its own.
 */
package com.elnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The flight screen's controls, reached as the app joins them: start screen, start icon, then
 * "remote control" (video mode) or "phone control" (aircraft mode).
 */
@RunWith(RobolectricTestRunner.class)
public class FlightControlsTest {

    /**
     * Holds the open screen so close and reopen can destroy it.
     */
    private ActivityController<NewStartActivity> controller;
    private NewStartActivity act;

    private NewStartActivity open(int choice) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.starticonv).performClick();
        main.findViewById(choice).performClick();
        // Robolectric does not start the next activity, so the intent the mode tap fired is built
        // here.
        controller = Robolectric.buildActivity(NewStartActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        act = controller.get();
        return act;
    }

    @After
    public void close() {
        if (controller != null) {
            // Takes the screen through pause, stop and destroy, the order the system uses when an
            // activity closes.
            controller.pause().stop().destroy();
        }
    }

    private void reopen(int choice) {
        // The old screen is destroyed before the new one is built, so whatever the new one shows
        // can only come from state that outlives an activity.
        controller.pause().stop().destroy();
        controller = null;
        open(choice);
    }

    private View find(int id) {
        return act.findViewById(id);
    }

    private static void touch(View v, int action, float x, float y) {
        // obtain takes the event from a pool, so it is recycled once dispatched; the down time is
        // 0 and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** AirSld works out its channels on its own looper thread. */
    private static void settle() {
        // Idles each live looper other than the main one, which runs work AirSld posted to its own
        // thread; loopers of dead threads are skipped.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
                shadowOf(l).idle();
            }
        }
    }

    /** Drags a stick from its bubble to (x, y) and returns elev, aile, thro, rudd before release. */
    private static int[] drag(AirSld stick, float x, float y) {
        // Each drag starts at the stick's centre, airsize / 2.
        float c = stick.airsize / 2;
        touch(stick, MotionEvent.ACTION_DOWN, c, c);
        touch(stick, MotionEvent.ACTION_MOVE, x, y);
        settle();
        // Channels are read after the move is handled but before release, because release
        // recentres them.
        int[] got = {AirSld.elev, AirSld.aile, AirSld.thro, AirSld.rudd};
        touch(stick, MotionEvent.ACTION_UP, x, y);
        settle();
        return got;
    }

    /**
     * Polls every 10 ms and returns quietly when ms run out, so each caller asserts the condition
     * itself afterwards.
     */
    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Whether byte 9 is (XOR of bytes 0..8) + 0x55. */
    private static boolean checked(byte[] f) {
        int check = 0;
        for (int i = 0; i < 9; i++) {
            check ^= f[i];
        }
        // The cast keeps only the low 8 bits, so the sum wraps the way a frame byte does.
        return (byte) (check + 0x55) == f[9];
    }

    /**
     * The control frame once the 40 ms send loop has rebuilt it since this call: the check byte is
     * spoilt, and the next whole tick mends it (twice, so no tick begun before the call counts).
     * A tick that never comes fails here, not as a stale byte.
     */
    private static byte[] frame() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            // XOR with 0x7f always changes the byte while bytes 0 to 8 stay as they are, so the
            // check fails until the loop writes a fresh frame.
            NewStartActivity.targets[9] ^= 0x7f;
            waitFor(() -> checked(NewStartActivity.targets), 5000);
            assertTrue("no send tick", checked(NewStartActivity.targets));
        }
        // A copy, since the loop keeps rewriting targets.
        return NewStartActivity.targets.clone();
    }

    private static void idle(long ms) {
        // Advances Robolectric's clock by ms and runs main-looper tasks that fall due; idle(0)
        // runs only what is due already.
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void stickDragMovesItsModesChannelsAndReleaseRecentres() {
        open(R.id.photo_mode_btn);
        AirSld right = NewStartActivity.show2; // mode 2: elevator and aileron on the right
        // The top-right corner drives elevator and aileron to 255 while the throttle stays 128;
        // release puts both back to 128.
        int[] got = drag(right, right.airsize - 1, 0);
        assertEquals(255, got[0]);
        assertEquals(255, got[1]);
        assertEquals(128, got[2]);
        assertEquals(128, AirSld.elev);
        assertEquals(128, AirSld.aile);
        AirSld left = NewStartActivity.show1; // throttle and rudder on the left
        // The top-left corner of the left stick gives full throttle 255 and rudder 0; release
        // recentres the throttle too.
        got = drag(left, 0, 0);
        assertEquals(255, got[2]);
        assertEquals(0, got[3]);
        assertEquals(128, got[0]);
        assertEquals(128, AirSld.thro);
    }

    @Test
    public void arrowKeyGives219Then255AfterASecondAndReleaseCentres() throws Exception {
        open(R.id.photo_mode_btn);
        View up = find(R.id.left_up_ll); // throttle up in mode 2
        // The key gives 219 at once, then 255 within the wait; release returns it to 128.
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(219, AirSld.thro);
        waitFor(() -> AirSld.thro == 255, 3000);
        assertEquals(255, AirSld.thro);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(128, AirSld.thro);

        touch(up, MotionEvent.ACTION_DOWN, 1, 1); // a gesture the system cancels ends as a release
        touch(up, MotionEvent.ACTION_CANCEL, 1, 1);
        assertEquals(128, AirSld.thro);
        // A wait past the second shows the step to 255 ended with the cancel instead of only being
        // delayed.
        Thread.sleep(1200);
        assertEquals(128, AirSld.thro);
    }

    @Test
    public void modeSwitchSwapsRolesAndIsRefusedUnderGravity() {
        open(R.id.photo_mode_btn);
        // Mode 1 sets show1 to mode 3 and show2 to mode 4, swaps the labels above them, and shows
        // package4, rotated -90 degrees with setmode 4, in place of package1.
        find(R.id.mode).performClick();
        assertEquals(1, NewStartActivity.selectmode);
        assertEquals(3, NewStartActivity.show1.mode);
        assertEquals(4, NewStartActivity.show2.mode);
        assertEquals(act.getString(R.string.fb), NewStartActivity.upl.getText().toString());
        assertEquals(act.getString(R.string.throttle), NewStartActivity.upr.getText().toString());
        Seekbar_package left = (Seekbar_package) find(R.id.package4);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, find(R.id.package1).getVisibility());
        assertEquals(4, left.setmode);
        assertEquals(-90f, left.getRotation(), 0);

        // With gravity control on, a further mode tap is refused: selectmode and the labels keep
        // their mode 1 values.
        find(R.id.gravity).performClick();
        find(R.id.mode).performClick();
        assertEquals(1, NewStartActivity.selectmode);
        assertEquals(act.getString(R.string.throttle), NewStartActivity.upr.getText().toString());
    }

    @Test
    public void flagButtonsSetTheirBytesForTheirTime() throws Exception {
        open(R.id.photo_mode_btn);
        act.CallbackConnectState(1); // the drone link is up: the 40 ms send loop starts
        // speed2 toggles bit 0x80 of byte 5; head toggles bit 0x80 of byte 7.
        find(R.id.speed2).performClick();
        assertEquals(0x80, frame()[5] & 0x80);
        find(R.id.speed2).performClick();
        assertEquals(0, frame()[5] & 0x80);
        find(R.id.head).performClick();
        assertEquals(0x80, frame()[7] & 0x80);
        // Headless is switched back off before the flip checks.
        find(R.id.head).performClick();

        // A flip sets byte 4 to 96; outside a flip it reads 32.
        find(R.id.turnup).performClick();
        assertEquals(96, frame()[4]);
        View aileKey = find(R.id.turnleft_right_ll); // stick movement ends the flip
        touch(aileKey, MotionEvent.ACTION_DOWN, 1, 1);
        touch(aileKey, MotionEvent.ACTION_UP, 1, 1);
        // Runs whatever the key posted to the main looper before the frame is sampled.
        idle(200);
        assertEquals(32, frame()[4]);

        // Takeoff sets bit 0x40 of byte 7 for a second, landing sets byte 8 to 0x08 for a second,
        // a long press on stop sets 0x10 for two and resettune sets 32 for three; idle moves
        // Robolectric's clock, so these spans pass without real waiting.
        find(R.id.takeoff).performClick();
        assertEquals(0x40, frame()[7] & 0x40);
        idle(1000);
        assertEquals(0, frame()[7] & 0x40);
        find(R.id.landing).performClick();
        assertEquals(0x08, frame()[8]);
        idle(1000);
        assertEquals(0, frame()[8]);
        find(R.id.stop).performLongClick();
        assertEquals(0x10, frame()[8]);
        idle(2000);
        assertEquals(0, frame()[8]);
        find(R.id.resettune).performClick();
        assertEquals(32, frame()[8]);
        idle(3000);
        assertEquals(0, frame()[8]);
    }

    @Test
    public void flipEndedByTheStickOrSwitchedOffLeavesNoTimeoutToEndTheNextFlip() throws Exception {
        open(R.id.photo_mode_btn);
        act.CallbackConnectState(1);
        AirSld right = NewStartActivity.show2;
        float c = right.airsize / 2;
        touch(right, MotionEvent.ACTION_DOWN, c, c); // stick held, then flip, then the stick moves
        find(R.id.turnup).performClick();
        // The stick moves to the corner twice, which ends the flip, so byte 4 is back at 32 after
        // release.
        for (int i = 0; i < 2; i++) {
            touch(right, MotionEvent.ACTION_MOVE, right.airsize - 1, 0);
            settle();
        }
        touch(right, MotionEvent.ACTION_UP, right.airsize - 1, 0);
        settle();
        idle(200);
        assertEquals(32, frame()[4]);
        find(R.id.turnup).performClick(); // on and off again
        find(R.id.turnup).performClick();

        // Real sleeps here: the check falls about 3.3 s after the earlier flips but only 1.8 s
        // after the new one, so a 3 s timeout left by an earlier flip would already have cleared
        // byte 4, which must still read 96.
        Thread.sleep(1500);
        find(R.id.turnup).performClick(); // this flip's own 3 s timeout is still 1.5 s away
        Thread.sleep(1800);
        // Runs any callback already posted to the main looper before sampling.
        idle(0);
        assertEquals(96, frame()[4]);
    }

    @Test
    public void screenClosedInTrackModeLeavesTheNextOneItsOwnTrackAndFlags() throws Exception {
        open(R.id.photo_mode_btn);
        act.CallbackConnectState(1);
        // Track mode is left on when the screen closes; the next screen must still take off and
        // show its own track view.
        find(R.id.track).performClick();
        reopen(R.id.photo_mode_btn);
        act.CallbackConnectState(1);
        find(R.id.takeoff).performClick();
        assertEquals(0x40, frame()[7] & 0x40);
        find(R.id.track).performClick();
        assertEquals(View.VISIBLE, find(R.id.newtrackview).getVisibility());
    }

    @Test
    public void headlessTurnsItselfOffAfter6sAtZeroThrottle() throws Exception {
        open(R.id.photo_mode_btn);
        act.CallbackConnectState(1);
        find(R.id.head).performClick();
        AirSld left = NewStartActivity.show1; // throttle stick in mode 2, held at the bottom
        // A drag from the centre to the bottom edge drives the throttle to 0 and holds it there
        // without releasing.
        touch(left, MotionEvent.ACTION_DOWN, left.airsize / 2, left.airsize / 2);
        touch(left, MotionEvent.ACTION_MOVE, left.airsize / 2, left.airsize);
        settle();
        assertEquals(0, AirSld.thro);
        // Waits in real time, up to 8 s, for headless to clear itself, then checks that the
        // frame's headless bit has followed.
        waitFor(() -> !NewStartActivity.headbool, 8000);
        assertEquals(0, frame()[7] & 0x80);
        // Released only now, so the throttle stays at 0 for the whole wait.
        touch(left, MotionEvent.ACTION_UP, left.airsize / 2, left.airsize);
    }

    @Test
    public void trimChangeReachesItsByteAndSurvivesARestart() throws Exception {
        open(R.id.photo_mode_btn);
        act.CallbackConnectState(1);
        Seekbar_package bar = (Seekbar_package) find(R.id.package1); // elevator trim in mode 2
        // A tap at 90% of the bar's width must put the trim between 33 and 63, above the reset
        // value 32.
        float x = bar.getWidth() * 0.9f, y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
        int trim = bar.getProgress();
        assertTrue(trim > 32 && trim <= 63);
        assertEquals(trim, Seekbar_package.elev);
        // With speed2's 0x80 bit off, byte 5 equals the trim.
        assertEquals(trim, frame()[5]);

        reopen(R.id.photo_mode_btn);
        // The trim survives destroying and rebuilding the screen; resettune then puts the bar and
        // Seekbar_package.elev back to 32.
        assertEquals(trim, ((Seekbar_package) find(R.id.package1)).getProgress());
        find(R.id.resettune).performClick();
        assertEquals(32, ((Seekbar_package) find(R.id.package1)).getProgress());
        assertEquals(32, Seekbar_package.elev);
    }

    @Test
    public void tiltDrivesTheSticksOnlyWhileTheOverlayIsHeld() {
        open(R.id.photo_mode_btn);
        SensorManager sensors = (SensorManager) act.getSystemService(SensorManager.class);
        // Robolectric's SensorManager has no accelerometer unless one is added, so it is added
        // before gravity mode is turned on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        find(R.id.gravity).performClick();
        View overlay = find(R.id.middle_grivtiybg);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, NewStartActivity.show2.getVisibility());

        // Tilt drives the channels only while the overlay is pressed; after release they return to
        // 128 and further tilt leaves them there.
        touch(overlay, MotionEvent.ACTION_DOWN, 5, 5);
        tilt(sensors, -6, 6); // forward and right, past the maximum angle
        assertEquals(255, AirSld.elev);
        assertEquals(255, AirSld.aile);
        touch(overlay, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(128, AirSld.elev);
        assertEquals(128, AirSld.aile);
        tilt(sensors, -6, 6);
        assertEquals(128, AirSld.elev);
    }

    /**
     * values[0] is read as the forward-back tilt and values[1] as the sideways tilt; 9.8 on z is
     * gravity with the phone flat.
     */
    private static void tilt(SensorManager sensors, float fba, float lra) {
        Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{fba, lra, 9.8f}).build());
    }

    @Test
    public void trackBallLeadsElevatorAndAileronAtItsPaceUntilBack() {
        open(R.id.photo_mode_btn);
        // newtra_sub is pressed once before the first path and newtra_add twice before the second,
        // which must then carry the ball more than 1.5 times as far in the same 120 ms.
        find(R.id.track).performClick();
        View track = find(R.id.newtrackview);
        ImageView ball = NewStartActivity.trackball;
        assertEquals(View.VISIBLE, track.getVisibility());
        assertEquals(View.VISIBLE, ball.getVisibility());
        find(R.id.newtra_sub).performClick();
        idle(0);

        // An upward path pushes the elevator above 128 with the aileron centred; 10 s on, the path
        // has ended and the elevator is back at 128.
        float up = drawUp(track);
        assertTrue(AirSld.elev > 128);
        assertEquals(128, AirSld.aile);
        idle(10000); // the end of the path
        assertEquals(128, AirSld.elev);

        find(R.id.newtra_add).performClick();
        find(R.id.newtra_add).performClick();
        assertTrue(drawUp(track) > up * 1.5f);

        // A rightward path pushes the aileron above 128 instead; back then recentres the aileron
        // at once, hides the view and stops the ball, whose x stays put.
        float y = track.getHeight() / 2f, x = track.getWidth() * 0.2f;
        touch(track, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(track, MotionEvent.ACTION_MOVE, x + i * 30, y);
        }
        touch(track, MotionEvent.ACTION_UP, x + 150, y);
        idle(120);
        assertTrue(AirSld.aile > 128);
        assertEquals(128, AirSld.elev);
        find(R.id.back).performClick();
        assertEquals(128, AirSld.aile);
        assertEquals(View.GONE, track.getVisibility());
        float stopped = ball.getX();
        idle(500);
        assertEquals(stopped, ball.getX(), 0);
    }

    /** Draws a line up the track view and returns how far the ball rose in 120 ms. */
    private static float drawUp(View track) {
        // Starts at 90% of the height and moves up in 40 px steps to 200 px above the start.
        float x = track.getWidth() / 2f, y = track.getHeight() * 0.9f;
        touch(track, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(track, MotionEvent.ACTION_MOVE, x, y - i * 40);
        }
        touch(track, MotionEvent.ACTION_UP, x, y - 200);
        // The rise is measured from where the ball is after the touch, over 120 ms of Robolectric
        // time; y shrinks upward, so upward motion gives a positive result.
        float start = NewStartActivity.trackball.getY();
        idle(120);
        return start - NewStartActivity.trackball.getY();
    }

    @Test
    public void hideThenShowRestoresTheModesControlsAndAltitudeHoldTogglesTheKeys() {
        open(R.id.photo_mode_btn);
        // One hide tap hides these controls, and a second brings each of them back.
        int[] controls = {R.id.show1, R.id.show2, R.id.package1, R.id.left_up_ll, R.id.turnup_right_ll, R.id.speed2};
        find(R.id.hide).performClick();
        for (int id : controls) {
            assertEquals(View.GONE, find(id).getVisibility());
        }
        find(R.id.hide).performClick();
        for (int id : controls) {
            assertEquals(View.VISIBLE, find(id).getVisibility());
        }

        find(R.id.mode).performClick(); // mode 1: the elevator trim is package4, on the left
        find(R.id.hide).performClick();
        assertEquals(View.GONE, find(R.id.package4).getVisibility());
        find(R.id.hide).performClick();
        assertEquals(View.VISIBLE, find(R.id.package4).getVisibility());
        // package1 stays hidden in mode 1, so showing again restores only the current mode's trim.
        assertEquals(View.GONE, find(R.id.package1).getVisibility());

        // The first setheight tap sets the throttle to 64 and leaves left_up_ll visible; the
        // second hides left_up_ll.
        find(R.id.setheight).performClick();
        assertEquals(64, AirSld.thro);
        assertEquals(View.VISIBLE, find(R.id.left_up_ll).getVisibility());
        find(R.id.setheight).performClick();
        assertEquals(View.GONE, find(R.id.left_up_ll).getVisibility());
    }

    @Test
    public void wifiBroadcastsSetTheIconLevel() {
        open(R.id.photo_mode_btn);
        ImageView wifi = (ImageView) find(R.id.wifi);
        // An RSSI of -70 gives icon level 2, and Wi-Fi disabled gives level 0; idle(0) delivers
        // each broadcast to the screen.
        act.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -70));
        idle(0);
        assertEquals(2, wifi.getDrawable().getLevel());
        act.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle(0);
        assertEquals(0, wifi.getDrawable().getLevel());
    }

    @Test
    public void offHookCallStopsSendingAfter20sInAircraftModeOnly() throws Exception {
        // Granted before the screen opens, so the phone-state broadcast can be handled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        open(R.id.photo_mode_btn);
        act.CallbackConnectState(1);
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Off-hook in aircraft mode: the send timer must still run after 15 s and be gone within
        // 25 s.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        Thread.sleep(15000);
        assertNotNull(NewStartActivity.timersend);
        waitFor(() -> NewStartActivity.timersend == null, 10000);
        assertNull(NewStartActivity.timersend);

        reopen(R.id.remote_mode_btn);
        // In remote mode, sendMessage then stopSendMsg leaves timersend set; it is cancelled and
        // cleared by hand so it does not run on into later tests.
        act.sendMessage();
        act.stopSendMsg();
        assertNotNull(NewStartActivity.timersend);
        NewStartActivity.timersend.cancel(); // video mode never ends it itself
        NewStartActivity.timersend = null;
    }

    @Test
    public void stickChannelsKeepTheirDeadZones() {
        open(R.id.photo_mode_btn);
        AirSld right = NewStartActivity.show2, left = NewStartActivity.show1;
        // r is the stick's radius and c its centre; the offsets below are fractions of r from c.
        float r = right.radius, c = right.airsize / 2;
        assertEquals(128, drag(right, c, c - r / 2 + 1)[0]); // elevator: B..C holds 128
        // A full radius up is past the dead zone yet short of full deflection, and the bottom edge
        // gives 0.
        int justOut = drag(right, c, c - r)[0];
        assertTrue(justOut > 128 && justOut < 255);
        assertEquals(0, drag(right, c, right.airsize - 1)[0]);
        // 0.6 r left of centre gives the aileron 77, while the same offset on the left stick
        // leaves the rudder at 128.
        assertEquals(77, drag(right, c - 0.6f * r, c)[1]); // aileron is linear there
        assertEquals(128, drag(left, c - 0.6f * r, c)[3]); // rudder snaps 65..191 to 128
        assertEquals(0, drag(left, 0, c)[3]);
        assertEquals(128, drag(left, c, c)[2]);
        assertEquals(0, drag(left, c, left.airsize - r + 1)[2]); // throttle: 0 from TW down
    }

    @Test
    public void tiltMapsLinearlyFromTheDeadZoneToTheMaximumAngle() {
        open(R.id.photo_mode_btn);
        // Accelerate is built on its own and fed events directly, so no sensor or overlay press is
        // involved.
        Accelerate acc = new Accelerate(act);
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Each row is forward tilt, sideways tilt, expected elevator and expected aileron: ±0.5
        // stays centred, ±3 gives 191 or 64 and ±9 reaches 255 or 0, with negative forward tilt
        // raising the elevator and negative sideways tilt lowering the aileron.
        float[][] cases = {{0.5f, -0.5f, 128, 128}, {-3, -3, 191, 64}, {3, 3, 64, 191}, {-9, -9, 255, 0}, {9, 9, 0, 255}};
        for (float[] t : cases) {
            acc.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{t[0], t[1], 9.8f}).build());
            assertEquals((int) t[2], AirSld.elev);
            assertEquals((int) t[3], AirSld.aile);
        }
        find(R.id.mode).performClick(); // mode 1: sideways tilt is the rudder
        acc.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{0, 3, 9.8f}).build());
        // Sideways tilt 3 now drives the rudder to 191, while the aileron keeps the 255 set by the
        // last row.
        assertEquals(191, AirSld.rudd);
        assertEquals(255, AirSld.aile);
    }

    @Test
    public void frameMirrorsLowValuesAndEndsWithTheCheckByte() throws Exception {
        open(R.id.photo_mode_btn);
        // Values below 32 come back mirrored (0 gives 31, 5 gives 27, 31 gives 1), while 32 to 63
        // pass through unchanged.
        assertEquals(31, act.getSeekbarValue(0));
        assertEquals(27, act.getSeekbarValue(5));
        assertEquals(1, act.getSeekbarValue(31));
        assertEquals(32, act.getSeekbarValue(32));
        assertEquals(63, act.getSeekbarValue(63));

        act.CallbackConnectState(1);
        // Values written straight to the statics reach the next frame: throttle 255 appears as
        // byte 0, bytes 1 to 3 carry the other channels as the screen scales them, and byte 4
        // rests at 32.
        AirSld.elev = 200;
        AirSld.rudd = 36;
        AirSld.aile = 0;
        AirSld.thro = 255;
        byte[] f = frame();
        assertEquals((byte) 255, f[0]);
        assertEquals(72, f[1]);
        assertEquals(91, f[2]);
        assertEquals(127, f[3]);
        assertEquals(32, f[4]);
        assertTrue(checked(f));
    }

    @Test
    public void recordTimeShowsMinutesAndSeconds() {
        // lgformatTime takes milliseconds, drops the remainder and shows mm:ss without folding
        // minutes into hours: 999 ms gives 00:00, and 3725000 ms (62 min 5 s) gives 62:05.
        assertEquals("00:00", NewStartActivity.lgformatTime(999));
        assertEquals("01:05", NewStartActivity.lgformatTime(65000));
        assertEquals("62:05", NewStartActivity.lgformatTime(3725000));
    }
}
