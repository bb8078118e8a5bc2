package com.elnodex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.DroneStandIn;

/**
 * The app's start, with Robolectric as its Android host. It starts the drone stand-in on this machine
 * (port: system property drone.port, which the app's LogicWiFi replacement reads too), then the app
 * from its manifest: MyApplication, then the launcher activity (or, with -Dscreen=NAME, that activity
 * of the manifest). It performs the taps given as arguments, in order, and prints the foreground
 * screen after each, with the system screens it started and the toasts shown since the last tap:
 *   ID         click the view with that id (in the foreground activity, else in its open dialog)
 *   long:ID    long click it
 *   wait:MS    let MS milliseconds pass
 *   allow|deny answer the system's permission dialog
 *   videoend   the shown VideoView's video reaches its end
 * Like a phone installed with its permissions granted, it grants the manifest's permissions at start,
 * unless -Dgrant=false; then each request shows the system dialog until allow or deny answers it.
 * Between taps the main looper keeps running, in real time.
 */
public class AppStart {
	public static void main(String[] args) throws Exception {
		// Robolectric loads the session's classes anew in its sandbox, so the taps go by a property.
		System.setProperty("taps", String.join(" ", args).trim());
		DroneStandIn drone = DroneStandIn.start(Integer.getInteger("drone.port", 7060), 2, true);
		Result result;
		try {
			result = new JUnitCore().run(Session.class);
		} finally {
			drone.close();
		}
		result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		/** The system's own screens (intents with no component) started since the last listing. */
		private final List<String> systemScreens = new ArrayList<>();
		/** Permissions refused once: refusing them again counts as "don't ask again". */
		private final Set<String> refused = new HashSet<>();
		private int toastsShown;

		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			if (!"false".equals(System.getProperty("grant"))) {
				String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(),
						PackageManager.GET_PERMISSIONS).requestedPermissions;
				shadowOf(app).grantPermissions(wanted);
			}
			Intent launch = launchIntent(app, System.getProperty("screen", ""));
			if (launch == null) {
				return;
			}
			open(launch);
			pass(300);
			show("start");
			String taps = System.getProperty("taps");
			for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
				if (stack.isEmpty()) {
					break;
				}
				perform(tap);
				show(tap);
			}
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
			}
			pass(300);
			System.out.println("== files on the host's external storage:");
			list(Environment.getExternalStorageDirectory());
		}

		/** The launcher's intent, or for a screen NAME the intent for that activity of the manifest. */
		private static Intent launchIntent(Application app, String screen) throws PackageManager.NameNotFoundException {
			PackageManager manager = app.getPackageManager();
			if (screen.isEmpty()) {
				return manager.getLaunchIntentForPackage(app.getPackageName());
			}
			for (ActivityInfo activity : manager.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (activity.name.equals(screen) || activity.name.endsWith("." + screen)) {
					return new Intent().setClassName(app.getPackageName(), activity.name);
				}
			}
			System.out.println("! no activity '" + screen + "' in the manifest");
			return null;
		}

		private void list(File dir) {
			File[] files = dir.listFiles();
			for (File file : files == null ? new File[0] : files) {
				if (file.isDirectory()) {
					list(file);
				} else {
					System.out.println("   " + file.getPath() + " (" + file.length() + " bytes)");
				}
			}
		}

		private Activity top() {
			return stack.get(stack.size() - 1).get();
		}

		private void perform(String tap) throws Exception {
			if (tap.startsWith("wait:")) {
				pass(Long.parseLong(tap.substring(5)));
				return;
			}
			if (tap.equals("allow") || tap.equals("deny")) {
				answerPermissions(tap.equals("allow"));
			} else if (tap.equals("videoend")) {
				VideoView video = video(top().getWindow().getDecorView());
				if (video == null || shadowOf(video).getOnCompletionListener() == null) {
					System.out.println("! no video playing on this screen");
					return;
				}
				shadowOf(video).getOnCompletionListener().onCompletion(null);
			} else {
				boolean longClick = tap.startsWith("long:");
				String name = longClick ? tap.substring(5) : tap;
				View view = find(name);
				if (view == null) {
					System.out.println("! no view '" + name + "' on this screen");
					return;
				}
				if (longClick) {
					view.performLongClick();
				} else {
					view.performClick();
				}
			}
			pass(300);
		}

		private View find(String name) {
			Activity activity = top();
			Dialog dialog = dialogOf(activity);
			for (String pkg : new String[]{activity.getPackageName(), "android"}) {
				int id = activity.getResources().getIdentifier(name, "id", pkg);
				if (id == 0) {
					continue;
				}
				if (dialog != null && dialog.findViewById(id) != null) {
					return dialog.findViewById(id);
				}
				View view = activity.findViewById(id);
				if (view != null && view.isShown()) {
					return view;
				}
			}
			return null;
		}

		private static VideoView video(View view) {
			if (view instanceof VideoView && view.isShown()) {
				return (VideoView) view;
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					VideoView video = video(group.getChildAt(i));
					if (video != null) {
						return video;
					}
				}
			}
			return null;
		}

		/** The latest dialog, if it is showing in the activity's window (a stopped activity's dialogs don't show). */
		private static Dialog dialogOf(Activity activity) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing()) {
				return null;
			}
			Context context = dialog.getContext();
			while (context != activity && context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			return context == activity ? dialog : null;
		}

		private void answerPermissions(boolean allow) {
			ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
			if (request == null) {
				System.out.println("! no permission dialog");
				return;
			}
			int[] results = new int[request.requestedPermissions.length];
			if (allow) {
				shadowOf(top().getApplication()).grantPermissions(request.requestedPermissions);
			} else {
				Arrays.fill(results, PackageManager.PERMISSION_DENIED);
				// As Android 11+: after a first refusal the app may explain why it asks; a second is "don't ask again".
				for (String permission : request.requestedPermissions) {
					shadowOf(top().getPackageManager()).setShouldShowRequestPermissionRationale(permission, refused.add(permission));
				}
			}
			top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}

		/** Lets ms milliseconds pass in real time, running the main looper and following activity starts and ends. */
		private void pass(long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			do {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				settle();
			} while (System.currentTimeMillis() < end);
		}

		private void settle() {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null) {
					open(next);
				} else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
					// The system's own screen, e.g. the app's settings page: listed, not opened. The permission
					// request is listed as the system dialog of the screen that asked.
					systemScreens.add(next.getAction());
				}
			}
			while (!stack.isEmpty() && top().isFinishing()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().start().resume().topActivityResumed(true);
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void open(Intent intent) {
			try {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).pause().stop();
				}
				stack.add(Robolectric.buildActivity(type, intent).setup());
			} catch (ClassNotFoundException e) {
				System.out.println("! no activity " + intent.getComponent());
			}
		}

		private void show(String after) {
			if (stack.isEmpty()) {
				System.out.println("== after " + after + ": no screen is left");
				printToasts();
				return;
			}
			Activity activity = top();
			System.out.println("== after " + after + ": " + activity.getClass().getSimpleName());
			for (String screen : systemScreens) {
				System.out.println("   [system screen] " + screen);
			}
			systemScreens.clear();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null && activity.getClass().getSimpleName().equals("PermissionActivity")) {
				System.out.println("   [system permission dialog] " + Arrays.toString(request.requestedPermissions));
			}
			print(activity.getWindow().getDecorView(), activity);
			Dialog dialog = dialogOf(activity);
			if (dialog != null) {
				System.out.println("   [dialog]");
				print(dialog.getWindow().getDecorView(), activity);
			}
			printToasts();
		}

		private void printToasts() {
			List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; toastsShown < toasts.size(); toastsShown++) {
				System.out.println("   [toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
			}
		}

		private void print(View view, Activity activity) {
			if (!view.isShown()) {
				return;
			}
			if (view.getId() != View.NO_ID && view.getId() > 0) {
				StringBuilder line = new StringBuilder("   " + name(view, activity) + " (" + view.getClass().getSimpleName() + ")");
				if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
					line.append(" \"").append(((TextView) view).getText()).append('"');
				}
				if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
						&& ((ImageView) view).getDrawable().getLevel() > 0) {
					line.append(" level ").append(((ImageView) view).getDrawable().getLevel());
				}
				if (view instanceof VideoView) {
					ShadowVideoView video = shadowOf((VideoView) view);
					line.append(" video ").append(video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString());
				}
				System.out.println(line);
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), activity);
				}
			}
		}

		private String name(View view, Activity activity) {
			try {
				return activity.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				return "#" + view.getId();
			}
		}
	}
}
