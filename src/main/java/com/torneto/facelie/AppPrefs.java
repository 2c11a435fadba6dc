/*
 * Static helpers that keep the app's counters and its rated flag in one private SharedPreferences
 * file. Every getter reads with a default (0 or false), and every setter writes through an editor
 * and commit.
 */
package com.torneto.facelie;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

	/**
	 * Name of the SharedPreferences file shared by all the keys below.
	 */
	private static final String PREFS = "CAMERA";
	
	private static final String KEY_APPRATE = "APPRATE";
	private static final String KEY_INFOSHOW_COUNT = "INFO_SHOW";
    private static final String KEY_VIDEO_USE_COUNT = "USE_COUNTER";
	
	public static final boolean isAppRated(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Returns false until markAppRated has stored true.
		return prefs.getBoolean(KEY_APPRATE, false);
	}
	
	public static final int getInfoShowCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getInt(KEY_INFOSHOW_COUNT, 0);
	}

    public static final int getUseCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_VIDEO_USE_COUNT, 0);
    }
	
	/**
	 * Reads the current count (0 when never set) and writes back count+1. For example, a stored 3
	 * becomes 4. commit writes synchronously before returning.
	 */
	public static final void incrementInfoShowCount(Context context) {
        int count = getInfoShowCount(context);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putInt(KEY_INFOSHOW_COUNT, count+1);
		editor.commit();
	}

    /**
     * Same read-then-write pattern as incrementInfoShowCount, but on the use counter read by
     * getUseCount.
     */
    public static final void incrementUseCount(Context context) {
        int count = getUseCount(context);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_VIDEO_USE_COUNT,count+1);
        editor.commit();
    }

    /**
     * Sets the flag that isAppRated reads. Nothing here ever resets it to false.
     */
    public static final void markAppRated(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_APPRATE, true);
        editor.commit();
    }
}
