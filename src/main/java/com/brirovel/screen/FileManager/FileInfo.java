/*
 * Wraps a path with a check state and a type code fixed at construction. Size, readability and
 * name are read from disk on each call, so they reflect the file as it is now.
 */
package com.brirovel.screen.FileManager;

import java.io.File;
import java.util.Locale;

/**
 * One entry of the file list. Type codes: 8 folder, 1 .apk, 2 .jpg/.jpeg, 3 .png, 5 .mp3,
 * 6 .mp4, 7 any other file.
 */
public class FileInfo {

    /**
     * 0 unchecked, 1 checked.
     */
    public int fileCheckBoxState;
    private String filePath;
    private int fileType;

    public FileInfo(String path, int checkState) {
        filePath = path;
        fileCheckBoxState = checkState;
        // The type is computed once here; setFileType can override it later.
        fileType = getTypeOf(new File(path));
    }

    private static int getTypeOf(File file) {
        if (file.isDirectory()) {
            return 8;
        }
        // Lowercasing with Locale.US makes the matches case-insensitive whatever the device
        // locale, so "A.JPG" gives 2.
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".apk")) {
            return 1;
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return 2;
        } else if (name.endsWith(".png")) {
            return 3;
        } else if (name.endsWith(".mp3")) {
            return 5;
        } else if (name.endsWith(".mp4")) {
            return 6;
        }
        return 7;
    }

    public String getName() {
        String name = new File(filePath).getName();
        // The filesystem root has an empty name, so it is shown as "/".
        return name.isEmpty() ? "/" : name;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return new File(filePath).length();
    }

    public boolean getCanRead() {
        return new File(filePath).canRead();
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int type) {
        fileType = type;
    }
}
