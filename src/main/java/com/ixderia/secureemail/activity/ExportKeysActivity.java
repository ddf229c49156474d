/*
 * Collects an export destination and a format, then hands the export of one key or of all keys to
 * ExportKeysAndSettingsService. The launch helpers put the account, the action type and, for a
 * single key, its id into the intent. onCreate reads these, and initGui adapts the radio buttons
 * and the default path to the action. The browse button opens a file browser whose answer returns
 * through onActivityResult, and the format radio group rewrites the path field, so mKeyFormat,
 * mFilePath and mFileName are shared between these callbacks. OK first checks storage permission,
 * then doAction validates or creates the target file before starting the export.
 */
package com.ixderia.secureemail.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.settings.ExportFormat;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.service.ExportKeysAndSettingsService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.FileBrowserLauncher;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;

import java.io.File;
import java.util.List;

public class ExportKeysActivity extends BaseActivity{

    /**
     * EXPORT and EXPORT_ALL are both action types in the launch intent and request codes for the
     * file browser, because startIntent passes actionType as the request code and onActivityResult
     * switches on the same values. FINISH is only a request code, and its case clears the
     * temporary import directory and closes the screen.
     */
    public static final int EXPORT = 3;
    public static final int EXPORT_ALL = 4;
    public static final int FINISH = 5;
    int actionType;

    ExportFormat mKeyFormat = ExportFormat.BINARY_ZIP;
    EditText mFilePathEditText;
    /**
     * Directory part of the default path. A browser result replaces it with the chosen file or
     * directory path, and the radio listener appends mFileName to it.
     */
    String mFilePath = TempPaths.Paths.externalDir;
    String mFileName = "settings.gpg4o_backup";
    /**
     * Set to keys_ plus the account email plus .asc only when the intent carries an account id;
     * otherwise it stays null.
     */
    String mAsciiFilename;
    /**
     * Becomes -1 when the intent has no KEY_ID extra, as happens with exportAllKeysToFile.
     */
    private long mKeyId;

    /**
     * Starts the export-all flow from a fragment and waits for a result. No key id is added, so
     * mKeyId falls back to -1.
     */
    public static void exportAllKeysToFile(Fragment fragment, String accountUuid, int requestCode){
        Intent intent = new Intent(fragment.getActivity(), ExportKeysActivity.class);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.ACTION_TYPE.name(), EXPORT_ALL);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts a single-key export with startActivity, so no result reaches the caller.
     */
    public static void exportToFile(Context context, String accountUuid, long keyId) {
        Intent intent = new Intent(context, ExportKeysActivity.class);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.ACTION_TYPE.name(), EXPORT);
        intent.putExtra(ExtraKey.KEY_ID.name(), keyId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The result is set to OK before anything else, so every later finish, including backing
        // out, reports OK to a caller that used exportAllKeysToFile.
        setResult(RESULT_OK);
        setContentView(R.layout.export_keys_activity);

        if(getIntent() != null){
            if(getIntent().getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())){
               setAccount(Preferences.getPreferences(this).getAccount(getIntent().getExtras().getString(ExtraKey.ACCOUNT_UUID.name())));
               mAsciiFilename = "keys_"+getAccount().getEmail()+".asc";
           }
            mKeyId = getIntent().getExtras().getLong(ExtraKey.KEY_ID.name(), -1L);
            // getInt returns 0 when ACTION_TYPE is missing. That value matches neither EXPORT nor
            // EXPORT_ALL, so initGui keeps its defaults and doAction does nothing.
            actionType = getIntent().getExtras().getInt(ExtraKey.ACTION_TYPE.name());
        }

        // Must run after the extras are read, because initGui switches on actionType.
        initGui();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EXPORT:
            case EXPORT_ALL:{
                // A cancelled browser or an empty result leaves the current path untouched.
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        // The separate-ASCII format picks a directory, so its path comes from the
                        // dir_path extra. Every other format picks one file through file_path.
                        if (mKeyFormat == ExportFormat.ASCII_SEPARATE_ASC) {
                            mFilePath = data.getStringExtra("com.ixderia.filebrowser.dir_path");
                        }else{
                            mFilePath = data.getStringExtra("com.ixderia.filebrowser.file_path");
                        }
                        // The field shows a real path, and doAction and startIntent convert it
                        // back with toVirtualPath. If this step throws a NullPointerException, the
                        // exception is only logged and the field keeps its old text.
                        mFilePathEditText.setText(FileUtil.toRealPath(mFilePath));
                    } catch (NullPointerException e) {
                        AppLogger.logError(e);
                    }
                }
                break;
            }
            case FINISH:
                    {
                        // Clears the temporary import directory before closing. This case runs
                        // only when a launched activity returns with FINISH as its request code.
                        FileUtil.deleteRecursively(new File(TempPaths.Paths.tempImportDir));
                        finish();
                        break;
                    }

        };
    }

    /**
     * Opens the browser at the path typed in the field. actionType is the request code, so the
     * answer lands in the matching onActivityResult case.
     */
    private void startIntent() {
        if(mKeyFormat == ExportFormat.ASCII_SEPARATE_ASC){
            FileBrowserLauncher.launchPicker(this, actionType,
                    FileUtil.toVirtualPath(mFilePathEditText.getText().toString()));
        }else{
            FileBrowserLauncher.launchFileCreator(this, new File(FileUtil.toVirtualPath(mFilePathEditText.getText().toString())), actionType);
        }
    }

    private void initGui() {
        setHomeButtonEnabled(true);
        mFilePathEditText = (EditText)findViewById(R.id.import_keys_file_input);
        ImageButton importKeysFileBrowse = (ImageButton) findViewById(R.id.import_keys_file_browse);
        Button okButton = (Button)findViewById(R.id.ok_button);
        String settingsFile = TempPaths.Paths.settingsBackupFile;
        // Default for a single-key export; the actionType switch below may overwrite it.
        mFilePathEditText.setText(FileUtil.toRealPath(settingsFile));

        importKeysFileBrowse.setOnClickListener(v -> startIntent());
        okButton.setOnClickListener(view -> {
            // Only READ_EXTERNAL_STORAGE is checked. When it is missing, the export resumes from
            // onRequestPermissionsResult after the user answers.
            List<String> ungrantedPermissions = PermissionUtils.getUngrantedPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            if (!ungrantedPermissions.isEmpty()) {
                // request permissions
                PermissionUtils.requestPermissions(this, ungrantedPermissions);
            } else {
                doAction();
            }
        });

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_key);
        // The listener is attached before the switch, so radioGroup.check for EXPORT_ALL fires it.
        // That sets mKeyFormat to BINARY_ALL_ZIP and mFileName before the path is set explicitly.
        radioGroup.setOnCheckedChangeListener(mCheckedChangeListener);

        switch (actionType){
            case EXPORT:mFilePathEditText.setText(FileUtil.toRealPath(TempPaths.Paths.settingsBackupFile));;
                break;
            // Export-all hides the three single-key formats, shows only the two all-keys choices
            // and defaults to binary.
            case EXPORT_ALL:findViewById(R.id.radio_asc_separate).setVisibility(View.GONE);
                            findViewById(R.id.radio_asc).setVisibility(View.GONE);
                            findViewById(R.id.radio_zip).setVisibility(View.GONE);
                            findViewById(R.id.radio_all_binary).setVisibility(View.VISIBLE);
                            findViewById(R.id.radio_all_ascii).setVisibility(View.VISIBLE);
                            radioGroup.check(R.id.radio_all_binary);
                            mFilePathEditText.setText(FileUtil.toRealPath(TempPaths.Paths.externalDir +"/"+ mFileName)); ;
                break;
        }
    }

    /**
     * Maps each radio button to an ExportFormat and a file name, then rebuilds the path field.
     * Example: with mFilePath still at its default externalDir, choosing radio_all_ascii gives
     * externalDir/keys.zip, which toRealPath converts for display.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radio_zip: {
                    mKeyFormat = ExportFormat.BINARY_ZIP;
                    mFileName = "settings.gpg4o_backup";
                    break;
                }
                case R.id.radio_asc: {
                    mKeyFormat = ExportFormat.ASCII_ASC;
                    mFileName = mAsciiFilename;
                    break;
                }
                case R.id.radio_asc_separate: {
                    mKeyFormat = ExportFormat.ASCII_SEPARATE_ASC;
                    mFileName = "";
                    break;
                }
                case R.id.radio_all_binary: {
                    mKeyFormat = ExportFormat.BINARY_ALL_ZIP;
                    mFileName = "settings.gpg4o_backup";
                    break;
                }
                case R.id.radio_all_ascii: {
                    mKeyFormat = ExportFormat.ASCII_ALL_ZIP;
                    mFileName = "keys.zip";
                    break;
                }
            }
            if(actionType == EXPORT || actionType == EXPORT_ALL)
            mFilePathEditText.setText(FileUtil.toRealPath(mFilePath+"/"+mFileName));
        };
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A null or empty denial message means every requested permission was granted.
        String deniedMessage = PermissionUtils.buildDeniedMessage(this, permissions, grantResults);
        if (StringUtils.isNullOrEmpty(deniedMessage)) {
            doAction();
        } else {
            showLongToast(deniedMessage);
        }
    }

    private void doAction() {
        // The field holds a real path, so it is turned back into the virtual form that the service
        // and the file check use.
        String exportFilePath = FileUtil.toVirtualPath(mFilePathEditText.getText().toString());
        if (!exportFilePath.isEmpty()) {
            switch(actionType) {
                case EXPORT: {
                    if (checkExportPath(exportFilePath)) {
                        // The screen closes right after handing the job to the service. The path,
                        // format and key id are passed as they stand.
                        ExportKeysAndSettingsService.export(this, getAccount().getUuid(), mKeyFormat, exportFilePath, mKeyId);
                        finish();
                    } else {
                        // A failed check marks the path field with an error and keeps the screen
                        // open.
                        DialogUtil.setFieldError(mFilePathEditText, getString(R.string.invalid_file_path));
                    }
                    break;
                }
                case EXPORT_ALL: {
                    if (checkExportPath(exportFilePath)) {
                        ExportKeysAndSettingsService.exportAll(this, getAccount().getUuid(), mKeyFormat, exportFilePath);
                        finish();
                    } else {
                        DialogUtil.setFieldError(mFilePathEditText, getString(R.string.invalid_file_path));
                    }
                    break;
                }
            }
        } else {
            showToast(getString(R.string.input_path_first),true);
        }
    }

    /**
     * Returns true when the path is an existing regular file, or when FileUtil.createFile can
     * create it in its parent directory. A null from createFile, or any exception, gives false.
     */
    private boolean checkExportPath(String keyFilePath) {
        try {
            File file = new File(keyFilePath);

            // An existing directory does not pass this test and falls through to the creation
            // attempt.
            if(file.exists() && file.isFile()){
                return true;
            }

            // Create file
            if (FileUtil.createFile(file.getParent(), file.getName()) == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
