/*
 * Holds process-wide statics filled once at application start: the screen size normalised to
 * landscape orientation, and the shared "test_info" preferences that the activities use.
 */
package com.elnodex;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import io.vov.vitamio.Vitamio;

public class MyApplication extends Application {
	public static boolean Istrack = false;
	public static String TIMEFLAG = "";
	public static int width;
	public static int height;
	public static SharedPreferences userInfo;
	public static boolean newipbool;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Makes width always the longer side regardless of the current orientation. For example, a
		// portrait 1080x1920 display stores width 1920 and height 1080.
		if (dm.widthPixels < dm.heightPixels) {
			width = dm.heightPixels;
			height = dm.widthPixels;

		} else {
			width = dm.widthPixels;
			height = dm.heightPixels;
		}

		userInfo = getSharedPreferences("test_info", 0);
		Vitamio.isInitialized(this);

	}

	@Override
	public void onTerminate() {
		System.out.println("-----APP onTerminate-----");
		super.onTerminate();

	}
}
