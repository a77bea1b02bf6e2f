/*
 * Turns byte counts into short, readable sizes for the file list.
 */
package com.brirovel.screen.FileManager;

import java.util.Locale;

public class FileUtils {

    /**
     * Formats a byte count: 512 gives "512 B", 1536 "1.5 KB", then MB and GB alike.
     */
    public static String getFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            // One decimal in the US locale, so the separator is always a dot; 1048575 is still
            // below the MB bound and gives "1024.0 KB".
            return String.format(Locale.US, "%.1f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
    }
}
