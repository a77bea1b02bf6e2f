/*
 * Static holder for one file path: setUrl must be called before install, which opens that path as
 * an .apk through an ACTION_VIEW intent.
 */
package com.brirovel.screen.FileManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands an .apk of the file list to the system's package installer.
 */
public class AutoInstall {

    private static String mUrl;

    public static void setUrl(String url) {
        mUrl = url;
    }

    public static void install(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(mUrl)), "application/vnd.android.package-archive");
        // Needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
