/*
 * Writes info-level messages to the Android log under the tag "Camera" while enabled is true.
 */
package com.torneto.facelie;

import android.util.Log;

public class DebugLog {
    public static boolean enabled = true;
        public static void log(String message) {
            if (enabled) Log.i("Camera", message);
        }
}
