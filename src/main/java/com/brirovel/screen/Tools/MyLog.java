/*
 * Writes debug lines under one tag; String.valueOf turns a null message into "null".
 */
package com.brirovel.screen.Tools;

import android.util.Log;

public class MyLog {

    private static final String TAG = "Screen";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
