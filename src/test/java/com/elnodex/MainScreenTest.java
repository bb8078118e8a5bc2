/*
 * Drives the launcher screen, the help screen, the runtime-permission flow and the intro video
 * player under Robolectric. Each screen is built from the intent a click queued, since Robolectric
 * does not launch started activities by itself. nextScreen skips the permission-request intents
 * that MainActivity queues, so assertions see the screen a click opened. The permission test
 * builds PermissionActivity twice, once with the rationale flag on and once off, to reach both the
 * cancel path and the settings path.
 */
package com.elnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.VideoView;

import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The start screen (help, permissions) and the intro video, from the manifest's launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static Intent nextStarted() {
		// Robolectric queues every activity started through the application; each call removes and
		// returns the oldest one still queued, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next started activity that is not the permission request of MainActivity's resume. */
	private static Intent nextScreen() {
		Intent intent;
		// Pops intents until one that is not a permission request, or until the queue is empty, so
		// null means only permission requests were started.
		do {
			intent = nextStarted();
		} while (intent != null && intent.getComponent().getClassName().equals(PermissionActivity.class.getName()));
		return intent;
	}

	@Test
	public void startIconOpensChoosePanelAndModesOpenFlightScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View start = main.findViewById(R.id.starticonv);
		View panel = main.findViewById(R.id.choose_popup_root);
		assertEquals(View.GONE, panel.getVisibility());

		start.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, start.getVisibility());

		main.findViewById(R.id.remote_mode_btn).performClick();
		assertEquals(NewStartActivity.class.getName(), nextScreen().getComponent().getClassName());
		// The remote choice is written to a static preference before the flight screen is opened.
		assertTrue(MainActivity.mRemotePreferen.getBoolean("mRemote", false));

		main.findViewById(R.id.photo_mode_btn).performClick();
		assertEquals(NewStartActivity.class.getName(), nextScreen().getComponent().getClassName());
		// Default true here, so this passes only if photo mode actually wrote false.
		assertFalse(MainActivity.mRemotePreferen.getBoolean("mRemote", true));
	}

	@Test
	public void helpIconOpensHelpAndItsBackImageClosesIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.helpiconv).performClick();
		Intent help = nextScreen();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		// The popped help intent is fed to a fresh controller to get the started HelpActivity.
		HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		screen.findViewById(R.id.helpback).performClick();
		assertTrue(screen.isFinishing());
	}

	private static void rationale(boolean show) {
		for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}) {
			// A true rationale flag sends the request through the rationale dialog; false skips
			// it, so a denial afterwards counts as permanent.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.setShouldShowRequestPermissionRationale(permission, show);
		}
	}

	@Test
	public void resumeAsksForPermissionsWithRationaleThenSettingsAfterAlwaysDenied() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent request = nextStarted();
		assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());

		// Denied once before: the rationale dialog asks, and "我拒绝" cancels the request.
		rationale(true);
		Robolectric.buildActivity(PermissionActivity.class, request).setup();
		// Idling the main looper runs what setup posted, so the rationale dialog is showing before
		// its button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null shows the cancel started no other screen, settings included.
		assertNull(nextScreen());

		// Always denied: the cancelled request ends in the system's settings for the app.
		Robolectric.buildActivity(MainActivity.class).setup();
		request = nextStarted();
		rationale(false);
		Robolectric.buildActivity(PermissionActivity.class, request).setup();
		// Without a rationale, the first PermissionActivity starts another one, whose intent is
		// popped and built to reach the system request.
		request = nextStarted();
		Activity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
		String[] wanted = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
		int[] denied = new int[wanted.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// Every requested permission is reported denied, which with the rationale off ends in the
		// app's details settings.
		asking.onRequestPermissionsResult(1, wanted, denied);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void introVideoPlaysTheLanguagesRawVideoAndClosesAtTheEnd() {
		// Languages 1 and 2 each map to their own raw video resource, one id apart.
		for (int language = 1; language <= 2; language++) {
			MyApplication.userInfo.edit().putInt("language", language).commit();
			MainVideoPlayer player = Robolectric.buildActivity(MainVideoPlayer.class).setup().get();
			VideoView video = player.findViewById(R.id.introduce_view);
			String uri = shadowOf(video).getVideoURIString();
			// The video URI ends in the resource id, so its last path segment is parsed back to an
			// int.
			int id = Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
			assertEquals(2131034111 + language, id);
			assertEquals("raw", player.getResources().getResourceTypeName(id));
			assertNotNull(player.getResources().openRawResource(id));

			// Completion is fired by hand with a null MediaPlayer, since the shadow plays nothing.
			shadowOf(video).getOnCompletionListener().onCompletion(null);
			assertTrue(player.isFinishing());
		}
	}
}
