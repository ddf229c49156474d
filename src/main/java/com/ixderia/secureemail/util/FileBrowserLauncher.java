package com.ixderia.secureemail.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.ixderia.secureemail.filebrowser.FileBrowserActivity;
import com.ixderia.secureemail.pgp.settings.TempPaths;

import java.io.File;

/**
 * Starts the app's file browser for a result. A folder pick returns the extra
 * "com.ixderia.filebrowser.dir_path", a file pick or a new file "com.ixderia.filebrowser.file_path".
 */
public class FileBrowserLauncher {

    /**
     * Picks a folder, starting at startDirectory (the storage root when it is empty).
     */
    public static void launchPicker(Activity activity, int requestCode, String startDirectory) {
        activity.startActivityForResult(
                FileBrowserActivity.createSelectDirectoryIntent(activity, orRoot(startDirectory)), requestCode);
    }

    public static void launchPicker(Fragment fragment, int requestCode, String startDirectory) {
        fragment.startActivityForResult(
                FileBrowserActivity.createSelectDirectoryIntent(fragment.getContext(), orRoot(startDirectory)), requestCode);
    }

    /**
     * Picks any file, starting at the storage root.
     */
    public static void launchPicker(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(
                FileBrowserActivity.createSelectFileIntent(fragment.getContext(), TempPaths.Paths.externalDir, null), requestCode);
    }

    /**
     * Lets the user confirm or change the folder and name of a file to be written.
     */
    public static void launchFileCreator(Activity activity, File file, int requestCode) {
        activity.startActivityForResult(
                FileBrowserActivity.createNewFileIntent(activity, orRoot(file.getParent()), file.getName()), requestCode);
    }

    private static String orRoot(String directory) {
        return StringUtils.isNullOrEmpty(directory) ? TempPaths.Paths.externalDir : directory;
    }
}
