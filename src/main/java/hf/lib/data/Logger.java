/*
 * Writes info and error lines to the Android log under one fixed tag. String.valueOf turns a null
 * message into "null" rather than throwing.
 */
package hf.lib.data;

import android.util.Log;

public class Logger {
    private static final String TAG = "hf.lib";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
