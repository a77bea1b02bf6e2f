/*
 * A process-wide singleton shared by the file screen and its other callers. recent_file_dir
 * selects the folder, updatefileManagerlist rebuilds fileinfo_list and fileInfo_dir_navi_list from
 * it, and file_dir_back holds the folders to go back to.
 */
package com.brirovel.screen.FileManager;

import android.content.Context;
import android.os.Environment;

import com.brirovel.screen.Tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * The file manager's state: the folder shown, its entries, its crumbs and the back stack.
 */
public class FileMgr {

    /**
     * Static, so a change affects every caller; it must be set before updatefileManagerlist to
     * list a new folder.
     */
    public static String recent_file_dir = Environment.getExternalStorageDirectory().getPath();

    private static FileMgr ourInstance;

    /**
     * True while updatefileManagerlist() runs; callers wait on it.
     */
    public volatile boolean updating = false;
    public volatile List<FileInfo> fileinfo_list = new ArrayList<>();
    public volatile List<FileInfo> fileInfo_dir_navi_list = new ArrayList<>();
    public Stack<String> file_dir_back = new Stack<>();

    /**
     * The context argument is not used; any context returns the same instance.
     */
    public static synchronized FileMgr getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FileMgr();
        }
        return ourInstance;
    }

    private FileMgr() {
    }

    /**
     * Lists recent_file_dir, folders first, then files, each by name, and its crumbs from "/".
     * Both lists are built aside and then swapped in, so readers never see half a list.
     */
    public void updatefileManagerlist() {
        updating = true;
        File dir = new File(recent_file_dir);

        List<FileInfo> list = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a readable folder; the list is then left
        // empty instead of failing.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files, and within each group case is ignored; "photos",
                    // "b.txt" and "C.txt" order as photos, b.txt, C.txt.
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                list.add(new FileInfo(file.getPath(), 0));
            }
        }

        List<FileInfo> navi = new ArrayList<>();
        // Walks up to the root and inserts each crumb at the front, so the list runs from "/"
        // down; /a/b gives "/", "/a", "/a/b".
        for (File crumb = dir; crumb != null; crumb = crumb.getParentFile()) {
            navi.add(0, new FileInfo(crumb.getPath(), 0));
        }

        fileinfo_list = list;
        fileInfo_dir_navi_list = navi;
        updating = false;
    }

    public boolean copyFile(String src, String dst) {
        return Tools.CopyFile(src, dst, true);
    }
}
