/*
 * Asks for the backup file to restore from and hands its path to the restore controller. The text
 * field starts with the default settings backup location, and an external file picker can fill it
 * through onActivityResult. Pressing OK first checks read access to external storage; if it is
 * missing, it is requested and the flow resumes in onRequestPermissionsResult. Only then are the
 * path checked and the import started. Paths are shown to the user in real form and converted to
 * virtual form before use.
 */
package com.ixderia.secureemail.fragment.restore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.KeyImporter;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.util.FileBrowserLauncher;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.AppLogger;

import java.io.File;
import java.util.List;

public class PickBackupFileFragment extends BaseRestoreFragment implements BaseActivity.OnPermissionResultListener {
    /**
     * Request code for the file picker; onActivityResult acts on picker results only under this
     * code.
     */
    public static final int REQUEST_CODE_IMPORT = 2;

    private EditText mFilePathEditText;

    public static PickBackupFileFragment getInstance(KeyImporter restoreController) {
        PickBackupFileFragment fragment = new PickBackupFileFragment();
        fragment.setRestoreController(restoreController);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.restore_pick_file_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mFilePathEditText = (EditText) view.findViewById(R.id.import_keys_file_input);
        String virtualPath = TempPaths.Paths.settingsBackupFile;
        // The default path is kept in virtual form and converted to a real path for display.
        mFilePathEditText.setText(FileUtil.toRealPath(virtualPath));
        View button = view.findViewById(R.id.import_keys_file_browse);
        button.setOnClickListener(
                v -> FileBrowserLauncher.launchPicker(PickBackupFileFragment.this, REQUEST_CODE_IMPORT));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_ok, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.ok:
                List<String> permissions = PermissionUtils.getUngrantedPermissions(getContext(),
                        new String[] {"android.permission.READ_EXTERNAL_STORAGE"});
                if (!permissions.isEmpty()) {
                    ((BaseActivity) getActivity()).setPermissionResultListener(this);
                    PermissionUtils.requestPermissions(getActivity(), permissions);
                }
                else {
                    doAction();
                }
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    private void doAction() {
        String path = mFilePathEditText.getText().toString();
        // Converted back to virtual form; the File check and setImportPath both use this form.
        path = FileUtil.toVirtualPath(path);
        File file = new File(path);
        // A missing path and a directory are both rejected: the import is not started and an error
        // is shown on the field.
        if (file.exists() && !file.isDirectory()) {
            getRestoreController().setImportPath(path);
            getRestoreController().startImport();
        } else {
            DialogUtil.setFieldError(mFilePathEditText, getString(R.string.invalid_file_path));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // doAction runs only when buildDeniedMessage returns null or empty text; any other text is
        // shown as a long toast and the import is not started.
        String toastText = PermissionUtils.buildDeniedMessage(getContext(), permissions, grantResults);
        if (StringUtils.isNullOrEmpty(toastText)) {
            doAction();
        } else {
            ((BaseActivity) getActivity()).showLongToast(toastText);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are dropped for every request code, so the
        // base method is not reached for them.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CODE_IMPORT:
                    try {
                        // The picker returns its path under this extra key, and it is displayed in
                        // real form.
                        String path = data.getStringExtra("com.ixderia.filebrowser.file_path");
                        mFilePathEditText.setText(FileUtil.toRealPath(path));
                    } catch (NullPointerException e) {
                        AppLogger.logError(e);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
