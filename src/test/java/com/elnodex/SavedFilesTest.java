/*
 * Exercises the saved-files screens against real files. setUp empties the snapshot and record
 * folders, and helpers write JPEGs with ImageIO or create zero-byte files. Each test opens
 * FilesActivity, clicks one of its tiles and builds the started screen from the queued intent.
 * Touches are built as MotionEvents and dispatched to PhotoView, and delete dialogs are answered
 * through ShadowAlertDialog. The shared static PhotoAdapter.picList is checked directly after each
 * delete.
 */
package com.elnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvevan.photoView.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Files screen, photo grid, photo pager with PhotoView, and video list, with real files in the app's folders. */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {
	/**
	 * Folders the app reads its photos and recordings from. They are created and emptied before
	 * each test, so counts depend only on the files a test writes.
	 */
	private File photos, videos;
	private FilesActivity files;

	@Before
	public void setUp() {
		photos = new File(FileManageSys.get_snapshot_path());
		videos = new File(FileManageSys.get_record_path());
		for (File dir : new File[] { photos, videos }) {
			dir.mkdirs();
			// Leftover files from earlier tests would change every count; only the files directly
			// in each folder are deleted.
			for (File f : dir.listFiles()) f.delete();
		}
	}

	private static File jpg(File dir, String name, int w, int h) throws IOException {
		File f = new File(dir, name);
		// A black RGB image of the given size; ImageIO picks its JPEG writer by the format name.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	private static File empty(File dir, String name) throws IOException {
		File f = new File(dir, name);
		// A zero-length file; the files-screen test expects an empty photo like this to be
		// removed.
		f.createNewFile();
		return f;
	}

	// Builds the screen that the last click on `from` started.
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checks the target class before building, so a wrong screen fails here rather than later
		// as a failed view lookup.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		// Idling runs work posted during setup, so adapters have filled their views before callers
		// count children.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	// FilesActivity, then one of its two tiles.
	private <T extends Activity> ActivityController<T> open(Class<T> cls) {
		// Kept in the field so tests can read the tile counters afterwards.
		files = Robolectric.buildActivity(FilesActivity.class).setup().get();
		(cls == PhotoActivity.class ? files.an : files.bn).performClick();
		return next(files, cls);
	}

	private static void click(AdapterView<?> list, int position) {
		// The position also serves as the item id; the row comes from getChildAt, so it must
		// already be laid out.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	// The delete image, then "Yes" (the negative button) or "No".
	private static void delete(ImagePagerActivity pager, boolean yes) {
		pager.findViewById(R.id.hackdelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the button layout first: Yes sits on the negative button, so yes clicks negative
		// and no clicks positive.
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(yes ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// One event with a finger at each x,y pair.
	private static void touch(View v, int action, float... xy) {
		// Coordinates come in x,y pairs, so n is half the array length; an odd trailing value is
		// ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		// Down time equals event time; metaState and buttonState are 0, x and y precision 1, and
		// deviceId, edgeFlags, source and flags 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// Horizontal scale factor of the image matrix, compared before and after the pinch.
		return m[Matrix.MSCALE_X];
	}

	@Test
	public void filesScreenCountsAndOpensBothLists() throws IOException {
		jpg(photos, "a.jpg", 40, 30);
		jpg(photos, "b.jpg", 40, 30);
		File zero = empty(photos, "c.jpg");
		empty(videos, "v1.mp4");
		jpg(videos, "v1.jpg", 150, 150);
		empty(videos, "v2.mov");
		empty(videos, "v3.avi");

		open(PhotoActivity.class);
		// Two photos, because the zero-byte c.jpg is not counted. Three videos, because v1.jpg is
		// a thumbnail while v1.mp4, v2.mov and v3.avi are recordings.
		assertEquals("2", files.at.getText().toString());
		assertEquals("3", files.bt.getText().toString());
		// Scanning the photo folder deleted the empty file.
		assertFalse(zero.exists());
		files.bn.performClick();
		next(files, VideoActivity.class);
	}

	@Test
	public void gridOpensPagerWhichDeletesOnYesAndKeepsOnNo() throws IOException {
		File a = jpg(photos, "a.jpg", 40, 30), b = jpg(photos, "b.jpg", 40, 30);
		ActivityController<PhotoActivity> grid = open(PhotoActivity.class);
		AdapterView<?> gv = grid.get().findViewById(R.id.photo_grid);
		assertEquals(2, gv.getChildCount());
		// The second cell already holds a decoded drawable once the grid is laid out.
		assertNotNull(((ImageView) gv.getChildAt(1)).getDrawable());

		click(gv, 1);
		// peek leaves the intent queued for next below; the extra carries the clicked index, 1.
		assertEquals(1, shadowOf(grid.get()).peekNextStartedActivity().getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1));
		// The grid is paused and stopped, as it would be behind the pager, so that restarting it
		// later reloads the list.
		grid.pause().stop();
		ImagePagerActivity pager = next(grid.get(), ImagePagerActivity.class).get();
		delete(pager, false);
		// No keeps both the file and its list entry.
		assertTrue(b.exists());
		assertEquals(2, PhotoAdapter.picList.size());

		delete(pager, true);
		assertFalse(b.exists());
		assertTrue(a.exists());
		// Yes deleted the shown photo b and removed it from the shared list.
		assertEquals(1, PhotoAdapter.picList.size());
		assertEquals(a.getPath(), PhotoAdapter.picList.get(0).getFileName());
		// The pager stays open while a photo is left.
		assertFalse(pager.isFinishing());

		pager.findViewById(R.id.hackyback).performClick();
		assertTrue(pager.isFinishing());
		// Restarting rebuilds the grid from the folder, which now holds one file.
		grid.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, gv.getChildCount());

		click(gv, 0);
		pager = next(grid.get(), ImagePagerActivity.class).get();
		delete(pager, true);
		assertFalse(a.exists());
		// Deleting the last photo also finishes the pager.
		assertTrue(pager.isFinishing());
	}

	@Test
	public void photoViewReportsTapFractionsAndZoomsOnPinch() throws IOException {
		jpg(photos, "a.jpg", 200, 100);
		ActivityController<PhotoActivity> grid = open(PhotoActivity.class);
		click((AdapterView<?>) grid.get().findViewById(R.id.photo_grid), 0);
		PhotoView pv = next(grid.get(), ImagePagerActivity.class).get().findViewById(R.id.photoview);

		// The point a quarter across and three quarters down the picture, on the screen.
		Drawable d = pv.getDrawable();
		// A point in drawable pixels, for example (50, 75) for a 200x100 drawable; mapPoints then
		// turns it into view coordinates through the image matrix.
		float[] p = { d.getIntrinsicWidth() * 0.25f, d.getIntrinsicHeight() * 0.75f };
		pv.getImageMatrix().mapPoints(p);
		final float[] got = { -1, -1 };
		// The listener receives the tap as fractions of the drawable's width and height.
		pv.setOnPhotoTapListener((view, x, y) -> { got[0] = x; got[1] = y; });
		touch(pv, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(pv, MotionEvent.ACTION_UP, p[0], p[1]);
		assertEquals(0.25f, got[0], 0.01f);
		assertEquals(0.75f, got[1], 0.01f);

		// Two fingers spread from 100 to 400 pixels apart.
		float s0 = scale(pv), cx = pv.getWidth() / 2f, cy = pv.getHeight() / 2f;
		touch(pv, MotionEvent.ACTION_DOWN, cx - 50, cy);
		// The second finger goes down at pointer index 1, shifted into the action's pointer-index
		// bits.
		touch(pv, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
		// Half-spacing steps of 100, 150 and 200 give finger spans of 200, 300 and 400 pixels.
		for (int half = 100; half <= 200; half += 50)
			touch(pv, MotionEvent.ACTION_MOVE, cx - half, cy, cx + half, cy);
		// Pointer 1 lifts first, then ACTION_UP ends the gesture with the remaining finger.
		touch(pv, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 200, cy, cx + 200, cy);
		touch(pv, MotionEvent.ACTION_UP, cx - 200, cy);
		// The scale is expected to double from its starting value, within ten percent.
		assertEquals(2 * s0, scale(pv), 0.1f * s0);
	}

	@Test
	public void videoListShowsRecordingsWithThumbnailsAndPlaysOne() throws IOException {
		empty(videos, "a.mp4");
		jpg(videos, "a.jpg", 60, 40);
		File b = empty(videos, "b.avi");
		VideoActivity screen = open(VideoActivity.class).get();
		AdapterView<?> list = screen.findViewById(R.id.video_list);
		// Two rows: a.jpg is the thumbnail beside a.mp4, not a recording.
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("a.mp4", ((TextView) row.findViewById(R.id.video_name)).getText().toString());
		// The 60x40 thumbnail that recording wrote beside a.mp4.
		assertEquals(60, ((ImageView) row.findViewById(R.id.video_thumb)).getDrawable().getIntrinsicWidth());
		assertEquals("b.avi", ((TextView) list.getChildAt(1).findViewById(R.id.video_name)).getText().toString());

		// Clicking b.avi plays it in the list screen's own VideoView.
		click(list, 1);
		VideoView video = screen.findViewById(R.id.video_view);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(b.getPath(), shadow.getVideoPath());
		// START is the shadow's state once start() has been called.
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		shadow.getOnCompletionListener().onCompletion(null);
		// Completion hides the player again.
		assertEquals(View.GONE, video.getVisibility());
	}
}
