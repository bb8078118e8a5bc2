package io.vov.vitamio;

import android.content.Context;

/**
 * Plain stand-in for the Vitamio native video engine, which no registry serves. The real engine
 * unpacks and loads its native libraries here; this stand-in has none to load, so the engine is
 * always ready.
 */
public class Vitamio {
	public static boolean isInitialized(Context ctx) {
		return true;
	}
}
