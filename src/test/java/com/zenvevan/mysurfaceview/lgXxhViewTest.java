/*
 * Tests the camera and recording entry points of the flight screen's lgXxhView. Setup registers
 * two shadow cameras, reaches NewStartActivity through MainActivity's start and remote-mode
 * buttons, and looks the view up by id; teardown destroys the screen. Tests set the draw mode,
 * call CamerasPlay and CamerasCloss, feed preview frames through the shadow camera, and read the
 * private mCamera field by reflection.
 */
package com.zenvevan.mysurfaceview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.elnodex.MainActivity;
import com.elnodex.NewStartActivity;
import com.elnodex.R;
import com.zenvevan.mysurfaceview.lgXxhView.DrawModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;

/** The flight screen's video view (R.id.sView): EGL has no native side here, so it is never ready. */
@RunWith(RobolectricTestRunner.class)
public class lgXxhViewTest {
    private ActivityController<NewStartActivity> flight;
    private lgXxhView view;

    @Before
    public void openFlightScreen() {
        // two cameras, as CamerasPlay reads the info of the one it opens
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.starticonv).performClick();
        main.findViewById(R.id.remote_mode_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        flight = Robolectric.buildActivity(NewStartActivity.class, intent).setup();
        view = flight.get().findViewById(R.id.sView);
    }

    @After
    public void closeFlightScreen() {
        flight.pause().stop().destroy();
    }

    @Test
    public void cameraSwitchIsRefusedWhileBusyAndCloseRestoresTheMode() {
        // Starting from a non-camera mode lets the test see CamerasPlay switch to Camera and
        // CamerasCloss switch back.
        view.mDrawModel = DrawModel.lgLibHard;

        assertEquals(0, view.CamerasPlay(0));
        assertEquals(DrawModel.Camera, view.mDrawModel);
        // A second play while the first camera is still busy returns -1.
        assertEquals(-1, view.CamerasPlay(0));

        view.CamerasCloss();
        assertEquals(DrawModel.lgLibHard, view.mDrawModel);
        // Closing clears the busy flag as well as restoring the mode.
        assertEquals(0, view.CameraIsBusy);
    }

    @Test
    public void switchingCamerasAfterTheBusyFramesStillRestoresTheMode() throws Exception {
        view.mDrawModel = DrawModel.lgLibHard;
        assertEquals(0, view.CamerasPlay(0));
        for (int i = 0; i < 10; i++) {
            // Each frame is 640x480 I420, so 640*480*3/2 = 460800 bytes; ten of them pass the busy
            // frames, after which a switch to camera 1 is accepted.
            shadowOf((Camera) field("mCamera")).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        }
        assertEquals(0, view.CamerasPlay(1));

        view.CamerasCloss();
        assertEquals(DrawModel.lgLibHard, view.mDrawModel);
    }

    @Test
    public void destroyReleasesTheCamera() throws Exception {
        assertEquals(0, view.CamerasPlay(0));
        // The camera object is taken before destroy, so its shadow can still be checked after the
        // view drops it.
        Camera camera = (Camera) field("mCamera");

        view.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on lgXxhView itself; setAccessible allows a
        // private one to be read.
        Field f = lgXxhView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    @Test
    public void recordingIsRefusedWhileTheViewIsNotReady() {
        // With the view never ready, both encoders return -1 and the recorded time stays 0.
        assertEquals(-1, view.startRecord(640, 480, new File(view.getContext().getCacheDir(), "r.mp4").getPath()));
        assertEquals(-1, view.startHwEncoder(640, 480, null));
        assertEquals(0, view.getRecTimeMs());
    }
}
