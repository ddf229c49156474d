/*
 * Lets the user browse the device file system and return a chosen file, a chosen directory or a
 * path for a new file, depending on the intent action set by the three static intent builders.
 * onCreate reads the intent to fix the action and the start directory, lists that directory into
 * entries, wraps the list in FileListAdapter and shows the path. Navigation keeps currentDir and
 * pathSegments in step: FileItemClickListener pushes a segment when entering a folder and goUp
 * pops one. Each move is followed by refreshEntries, notifyDataSetChanged and updatePathLabel. The
 * OK menu item checks the input for the current action and finishes with the chosen path in a
 * result intent.
 */
package com.ixderia.secureemail.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends BaseActivity {

    /**
     * Holds the parts of currentDir's absolute path from split("/"), so the first element is
     * empty: "/sdcard/Download" gives ["", "sdcard", "Download"], and "/" gives an empty list.
     */
    ArrayList<String> pathSegments = new ArrayList<>();
    /**
     * Shared with FileListAdapter and FileItemClickListener, and cleared and refilled in place so
     * the adapter keeps the same list object.
     */
    List<FileEntry> entries = new ArrayList<>();
    ArrayAdapter<FileEntry> entryAdapter;
    File currentDir = null;
    private ImageButton upButton;
    private ListView fileListView;
    private View fileNameFrame;
    private EditText fileNameField;
    private TextView pathLabel;
    private MenuItem okMenuItem;
    /**
     * Read from an intent extra; when true, unreadable entries also pass acceptEntry.
     */
    private boolean showCannotRead = false;
    private String filterExtension = null;
    private String action;

    /**
     * Name of the file picked in the list, relative to currentDir, or null when nothing is
     * selected.
     */
    private String selectedName;

    /**
     * The extension filter is matched with endsWith against file names only, so directories are
     * still listed for navigation.
     */
    public static Intent createSelectFileIntent(Context context, String directoryPath, String fileNameFilter) {
        Intent filebrowserIntent = new Intent(context, FileBrowserActivity.class);
        filebrowserIntent.setAction("com.ixderia.secureemail.pgp.activity.SELECT_FILE_ACTION");
        filebrowserIntent.putExtra("com.ixderia.secureemail.pgp.activity.directoryPath", directoryPath);
        filebrowserIntent.putExtra("com.ixderia.secureemail.pgp.activity.FILTER_EXTENSION", fileNameFilter);

        return filebrowserIntent;
    }

    public static Intent createSelectDirectoryIntent(Context context, String directoryPath) {
        Intent filebrowserIntent = new Intent(context, FileBrowserActivity.class);
        filebrowserIntent.setAction("com.ixderia.secureemail.pgp.activity.SELECT_DIRECTORY_ACTION");
        filebrowserIntent.putExtra("com.ixderia.secureemail.pgp.activity.directoryPath", directoryPath);

        return filebrowserIntent;
    }

    /**
     * The file name is only a default placed in the editable name field; the result uses whatever
     * name the user leaves there.
     */
    public static Intent createNewFileIntent(Context context, String directoryPath, String fileName) {
        Intent writeIntent = new Intent(context, FileBrowserActivity.class);
        writeIntent.setAction("com.ixderia.secureemail.pgp.activity.NEW_FILE_ACTION");
        writeIntent.putExtra("com.ixderia.secureemail.pgp.activity.directoryPath", directoryPath);
        writeIntent.putExtra("com.ixderia.secureemail.pgp.activity.file_name", fileName);

        return writeIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filebrowser_layout);

        setHomeButtonEnabled(true);

        pathLabel = (TextView) findViewById(R.id.currentDirectoryTextView);

        fileNameFrame = findViewById(R.id.file_name_frame);
        fileNameField = (EditText) findViewById(R.id.file_name);
        fileListView = (ListView) findViewById(R.id.fileListView);
        upButton = (ImageButton) findViewById(R.id.upDirectoryButton);
        upButton.setOnClickListener(UpDirectoryClickListener.create(this));

        // Must run before refreshEntries, which needs currentDir and action. setupAdapter comes
        // after refreshEntries so the adapter wraps the filled list, and updatePathLabel needs
        // upButton to be found first.
        handleIntent(getIntent());

        refreshEntries();
        setupAdapter();
        setupList();
        updatePathLabel();
    }

    void onUpClick(View v) {
        goUp();
    }

    private void handleIntent(Intent intent) {
        showCannotRead = intent.getBooleanExtra("com.ixderia.secureemail.pgp.activity.showCannotRead", false);
        filterExtension = intent.getStringExtra("com.ixderia.secureemail.pgp.activity.FILTER_EXTENSION");

        resolveStartDirectory(intent);

        action = intent.getAction();
        // Intents from the three builders always carry one of these actions; only new-file mode
        // shows the name field.
        switch (action) {
            case "com.ixderia.secureemail.pgp.activity.SELECT_DIRECTORY_ACTION":
                fileNameFrame.setVisibility(View.GONE);
                break;
            case "com.ixderia.secureemail.pgp.activity.NEW_FILE_ACTION":
                fileNameFrame.setVisibility(View.VISIBLE);
                String fileName = intent.getStringExtra("com.ixderia.secureemail.pgp.activity.file_name");
                fileNameField.setText(fileName == null ? "" : fileName);
                break;
            case "com.ixderia.secureemail.pgp.activity.SELECT_FILE_ACTION":
                fileNameFrame.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Walks up from the requested path to the nearest existing directory; for example,
     * "/sdcard/Download/a.txt" resolves to "/sdcard/Download" when that is a directory. A root
     * reached by walking up is not tested, so currentDir stays null and falls back to external
     * storage, or to "/" if external storage is unreadable.
     */
    private void resolveStartDirectory(Intent intent) {
        String path = intent.getStringExtra("com.ixderia.secureemail.pgp.activity.directoryPath");
        if (!StringUtils.isNullOrEmpty(path)) {
            File pathFile = new File(path);
            do {
                if (pathFile.isDirectory()) {
                    currentDir = pathFile;
                    break; //found it
                }
                pathFile = pathFile.getParentFile();
            } while (!pathFile.getAbsolutePath().equals("/"));
        }

        if (currentDir == null) {
            if (Environment.getExternalStorageDirectory().isDirectory()
                    && Environment.getExternalStorageDirectory().canRead()) {
                currentDir = Environment.getExternalStorageDirectory();
            } else {
                currentDir = new File("/");
            }
        }
        updatePathSegments();
    }

    private void updatePathSegments() {
        pathSegments.clear();
        String[] items = currentDir.getAbsolutePath().split("/");
        Collections.addAll(pathSegments, items);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        okMenuItem = menu.findItem(R.id.ok);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {
            case R.id.ok:
                onOkSelected();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;

        }
        return retval;
    }

    /**
     * A directory is restricted when currentDir is missing or not writable, or, from KitKat on,
     * when it lies under a SECONDARY_STORAGE root. A path under one of the app's own external
     * files directories is exempt, because the first loop returns false before the secondary roots
     * are checked.
     */
    private boolean isDirectoryRestricted() {
        boolean isRestrictedDirectory = currentDir == null || !currentDir.canWrite();
        if (!isRestrictedDirectory && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] secondaryExternalStorageDirs = getSecondaryStorageDirs();
            String[] externalStorageDirs = getExternalStorageDirs();

            if (null != secondaryExternalStorageDirs) {
                for (String externalStorageDir : externalStorageDirs) {
                    if (currentDir.getPath().startsWith(externalStorageDir)) {
                        return isRestrictedDirectory;
                    }
                }
                for (String secondaryExternalStorageDir : secondaryExternalStorageDirs) {
                    if (currentDir.getPath().startsWith(secondaryExternalStorageDir.trim())) {
                        isRestrictedDirectory = true;
                        break;
                    }
                }
            }
        }
        return isRestrictedDirectory;
    }

    private String getSelectedPath() {
        return new File(currentDir + "/" + selectedName).getAbsolutePath();
    }

    private void onOkSelected() {


        // Each branch either shows a toast and keeps the screen open, or finishes with a result;
        // the directory and new-file cases refuse restricted directories.
        switch (action) {
            case "com.ixderia.secureemail.pgp.activity.SELECT_FILE_ACTION":
                if (selectedName != null) {
                    returnFile(getSelectedPath());
                } else {
                    showToast(getString(R.string.please_select_file));
                }
                break;
            case "com.ixderia.secureemail.pgp.activity.SELECT_DIRECTORY_ACTION":
                if (isDirectoryRestricted()) {
                    showToast(getString(R.string.your_system_permits_storing_file));
                } else {
                    returnDirectory();
                }
                break;
            case "com.ixderia.secureemail.pgp.activity.NEW_FILE_ACTION":
                if (isDirectoryRestricted()) {
                    showToast(getString(R.string.your_system_permits_storing_file));
                } else {
                    if (fileNameField.getText().toString().isEmpty()) {
                        showToast(getString(R.string.please_add_file_name));
                    } else {
                        // The name is resolved against currentDir; the file itself is not created
                        // here.
                        returnFile(new File(currentDir, fileNameField.getText().toString()).getAbsolutePath());
                    }
                }
                break;
        }
    }

    private void goUp() {
        popDirectory();
        refreshEntries();
        entryAdapter.notifyDataSetChanged();
        updatePathLabel();
    }

    /**
     * Cuts the last segment off currentDir's string: "/sdcard/Download" minus "Download" is
     * "/sdcard/", which File turns into "/sdcard". At least one segment is needed, and
     * updatePathLabel disables the up button when none remain.
     */
    private void popDirectory() {
        String lastSegment = pathSegments.remove(pathSegments.size() - 1);
        currentDir = new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(lastSegment)));
        entries.clear();
    }

    /**
     * Joins the segments with trailing slashes, so ["", "sdcard"] becomes "/sdcard/" before
     * FileUtil.toRealPath converts it for display.
     */
    final void updatePathLabel() {
        String pathText;
        if (pathSegments.size() == 0) {
            pathText = "/";
            upButton.setEnabled(false);
        } else {
            upButton.setEnabled(true);
            StringBuilder builder = new StringBuilder("");
            for (String segment : pathSegments) {
                builder.append(segment).append("/");
            }
            pathText = builder.toString();
        }

        pathLabel.setText(FileUtil.toRealPath(pathText));
    }

    private void setupList() {

        // Only file selection uses checked rows; in the other modes a tapped file is still
        // recorded in selectedName.
        if (action.equals("com.ixderia.secureemail.pgp.activity.SELECT_FILE_ACTION")) {
            fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        fileListView.setAdapter(entryAdapter);
        fileListView.setOnItemClickListener(new FileItemClickListener(this));
    }

    /**
     * Called for file taps; the adapter item's name becomes the selection that getSelectedPath
     * uses.
     */
    void selectEntry(int position) {
        fileListView.setItemChecked(position, true);
        selectedName = entryAdapter.getItem(position).name;
    }

    final void clearSelection() {
        fileListView.clearChoices();
        selectedName = null;
    }

    private void returnDirectory() {
        Intent result = new Intent();
        result.putExtra("com.ixderia.filebrowser.dir_path", currentDir.getAbsolutePath());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void returnFile(String path) {
        // Prepare the intent with the selected file
        Intent result = new Intent();
        result.putExtra("com.ixderia.filebrowser.file_path", path);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * mkdirs creates currentDir if it does not exist. A SecurityException is only logged, and the
     * exists and canRead check below then decides whether anything is listed.
     */
    final void refreshEntries() {
        try {
            currentDir.mkdirs();
        } catch (SecurityException e) {
            AppLogger.logError(e);
        }

        // Cleared up front, so an unreadable directory ends with an empty list and no placeholder.
        entries.clear();

        if (currentDir.exists() && currentDir.canRead()) {
            // Create a FilenameFilter
            FilenameFilter filter = FileBrowserFilter.create(this, getExternalStorageDirs(), getSecondaryStorageDirs());

            // currentDir.list calls the filter, and through it acceptEntry, once per name; a null
            // result means the directory could not be listed.
            String[] fList = currentDir.list(filter);
            int i = 0;
            if (fList != null) {
                if (fList.length > 0) {
                    for (String file : fList) {
                        File sel = new File(currentDir, file);
                        int drw;
                        // Icons are theme attribute ids that FileListAdapter resolves later; names
                        // ending in ".zip" in any letter case get the zip icon.
                        if (sel.isDirectory()) {
                            drw = R.attr.iconFileBrowserFolder;
                        } else {
                            if (sel.getName().toLowerCase().endsWith(".zip")) {
                                drw = R.attr.iconFileBrowserFileZip;
                            } else {
                                drw = R.attr.iconFileBrowserFile;
                            }
                        }

                        // Add the entry to the list
                        entries.add(i, new FileEntry(file, drw, sel.isDirectory()));
                        i++;
                    }
                }
            }

            // Set the appropriate text for no files in the directory
            if (entries.size() == 0) {
                // The placeholder uses iconRes -1, which the adapter and the click listener treat
                // as a non-entry; it is not sorted.
                entries.add(0, new FileEntry("Directory is empty", -1, true));
            } else {
                Collections.sort(entries, new FileComparator());
            }
        }
    }

    /**
     * Decides whether one directory entry is shown for the current action. isSystemDir marks
     * directories that isUnderStorage places inside a secondary storage root, and only the
     * directory and new-file cases use it.
     */
    boolean acceptEntry(String[] externalStorageDirs, String[] secondaryExternalStorageDirs, File dir, String entry) {
        File sel = new File(dir, entry);
        boolean shouldShow = true;
        boolean isSystemDir = false;
        String filename = sel.getPath();

        if (action != "com.ixderia.secureemail.pgp.activity.SELECT_FILE_ACTION" && sel.isDirectory()) {
            isSystemDir = isUnderStorage(filename, externalStorageDirs, secondaryExternalStorageDirs);
        }
        boolean showReadable = showCannotRead || sel.canRead();

        switch (action) {
            case "com.ixderia.secureemail.pgp.activity.SELECT_DIRECTORY_ACTION":
                // Directory selection lists only readable directories outside secondary storage.
                shouldShow = sel.isDirectory() && showReadable && !isSystemDir;
                break;
            case "com.ixderia.secureemail.pgp.activity.SELECT_FILE_ACTION":
                if (sel.isFile() && filterExtension != null) {
                    // File needs to end in filterExtension and be readable
                    shouldShow = showReadable && sel.getName().endsWith(filterExtension);
                } else {
                    // show readable files or dirs
                    shouldShow = showReadable;
                }
                break;
            case "com.ixderia.secureemail.pgp.activity.NEW_FILE_ACTION":
                // New-file mode lists files and directories alike, readable or not, except those
                // under secondary storage.
                shouldShow = !isSystemDir;
                break;
        }

        return shouldShow;
    }

    /**
     * From KitKat on, returns the app's own external files directory on each volume and skips null
     * entries for volumes that are not available; older versions get an empty array.
     */
    private String[] getExternalStorageDirs() {
        String[] externalStorageDirs = new String[0];

        File[] externalFilesDirs = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            externalFilesDirs = getExternalFilesDirs(null);
        }

        if (externalFilesDirs != null) {
            List<String> externalStoragePaths = new ArrayList<>();
            for (File directory : externalFilesDirs) {
                if (null != directory) {
                    externalStoragePaths.add(directory.getPath());
                }
            }

            externalStorageDirs = new String[externalStoragePaths.size()];
            externalStoragePaths.toArray(externalStorageDirs);
        }
        return externalStorageDirs;
    }

    /**
     * Splits the SECONDARY_STORAGE environment variable on File.pathSeparator. It returns null,
     * not an empty array, when the variable is unset or empty, and callers check for null before
     * iterating.
     */
    private String[] getSecondaryStorageDirs() {
        String[] secondaryExternalStorageDirs = null;

        String secondaryStorageString = System.getenv("SECONDARY_STORAGE");
        if (!StringUtils.isNullOrEmpty(secondaryStorageString)) {
            secondaryExternalStorageDirs = secondaryStorageString.split(File.pathSeparator);
        }
        return secondaryExternalStorageDirs;
    }

    /**
     * Returns true only for a path inside a secondary root that neither lies within nor leads to
     * an app files directory. With root "/storage/ext" and app directory
     * "/storage/ext/Android/data/pkg/files", "/storage/ext/Music" is true, while
     * "/storage/ext/Android" is false because it is a prefix of the app directory.
     */
    private boolean isUnderStorage(String fileName, String[] externalStorageDirs, String[] secondaryExternalStorageDirs) {
        boolean retval = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (secondaryExternalStorageDirs != null && secondaryExternalStorageDirs.length > 0) {

                for (String storageDirectory : externalStorageDirs) {
                    if (fileName.startsWith(storageDirectory) || storageDirectory.startsWith(fileName)) {
                        return retval;
                    }
                }

                for (String secondaryStorageDirectory : secondaryExternalStorageDirs) {
                    if (fileName.equals(secondaryStorageDirectory)) {
                        return retval;
                    } else if (fileName.startsWith(secondaryStorageDirectory.trim())) {
                        retval = true;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    private void setupAdapter() {
        // The adapter wraps entries directly, so in-place changes show after notifyDataSetChanged.
        entryAdapter = new FileListAdapter(this, this, R.layout.filebrowser_list_item, R.id.name, entries);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * One list row, where iconRes is a theme attribute id, or -1 for the empty-directory
     * placeholder.
     */
    class FileEntry {
        public String name;
        public int iconRes;
        private final boolean isDirectory;

        public FileEntry(String name, Integer iconRes, boolean isDirectory) {
            this.name = name;
            this.iconRes = iconRes;
            this.isDirectory = isDirectory;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Folders sort before files, and names within each group compare case-insensitively; for
     * example, folder "b" comes before "A.txt", which comes before "c.txt".
     */
    private class FileComparator implements Comparator {
        @SuppressLint("DefaultLocale")
        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((FileEntry) o1, (FileEntry) o2);
        }

        @SuppressLint("DefaultLocale")
        public int compareEntries(FileEntry o1, FileEntry o2) {
            if (o1.isDirectory == o2.isDirectory) { // either both dirs or both files
                return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
            }

            // one is file, other is dir
            if (o1.isDirectory) {
                return -1;
            } else {
                return 1;
            }
        }
    }

}
