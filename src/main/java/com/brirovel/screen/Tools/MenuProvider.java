/*
 * Static helpers that each turn a menu action into an intent. URLs from string resources open in a
 * viewer, share actions go through a chooser, and two methods open this app's settings and file
 * screens.
 */
package com.brirovel.screen.Tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brirovel.screen.R;
import com.brirovel.screen.Views.FileManagerActivity;
import com.brirovel.screen.Views.SettingsActivity;

/**
 * The actions behind the main screen's menus and banners.
 */
public class MenuProvider {

    public static void openOfficialSite(Context context) {
        openUrl(context, context.getString(R.string.official_site));
    }

    public static void openSampleVideo(Context context) {
        openUrl(context, context.getString(R.string.sample_video_url));
    }

    public static void rateApp(Context context) {
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    public static void shareApp(Context context) {
        // The shared text is the app name and the download link, separated by a space.
        sendText(context, context.getString(R.string.app_name) + " "
                + context.getString(R.string.app_download_url));
    }

    public static void sendDownloadAddr(Context context) {
        sendText(context, context.getString(R.string.pc_client_download_url));
    }

    public static void startSettingsActivity(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    public static void startFileTransferActivity(Context context) {
        context.startActivity(new Intent(context, FileManagerActivity.class));
    }

    private static void openUrl(Context context, String url) {
        // Uses plain startActivity, so the context passed in must be able to start activities.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void sendText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapped in a chooser so the user picks the target each time; the chooser is titled with
        // the menu_share string.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_share)));
    }
}
