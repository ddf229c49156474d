/*
 * Runs a step-by-step restore of accounts and keys from a backup file, showing one fragment per
 * import step in a single frame. A KeyImporter holds the current step and the restore data, and
 * this activity registers itself as its listener so that step changes turn into fragment swaps in
 * goToStep. Across recreation the importer is serialized into the saved state, then re-bound to
 * the new activity and to the fragment the fragment manager restored. A swap asked for while the
 * activity is paused is held back and committed in onResume. If AppSettings forbids importing, the
 * screen shows a toast and closes at once.
 */
package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.account.KeyImporter;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.fragment.restore.AccountListFragment;
import com.ixderia.secureemail.fragment.restore.BaseRestoreFragment;
import com.ixderia.secureemail.fragment.restore.PickBackupFileFragment;
import com.ixderia.secureemail.fragment.restore.ProgressFragment;
import com.ixderia.secureemail.fragment.restore.RestoreKeysFragment;
import com.ixderia.secureemail.fragment.restore.ResultFragment;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.KeyboardUtils;

public class RestoreAccountsActivity extends BaseActivity implements KeyImporter.ImportListener {

    /**
     * Fragment now shown in the frame; onBackPressed asks it whether stepping back is allowed, and
     * after recreation it is handed the restored importer.
     */
    private BaseRestoreFragment mCurrentFragment;
    /**
     * Fragment chosen by goToStep while paused; onResume commits it and resets this to null, so
     * non-null means a swap is pending.
     */
    private BaseRestoreFragment mFragmentToShow;
    /**
     * Shared step state, passed to the step fragments that need it and saved as a Serializable in
     * onSaveInstanceState.
     */
    private KeyImporter mController;

    /**
     * The three launchers differ only in who starts the activity; this one sends the result to the
     * fragment's own onActivityResult.
     */
    public static void importAllFromFile(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), RestoreAccountsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void importAllFromFile(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, RestoreAccountsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Started without a request code, so the result set in finish(boolean) reaches no caller.
     */
    public static void importAllFromFile(Context context) {
        Intent intent = new Intent(context, RestoreAccountsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_frame);
        // Keeps the screen on while the restore runs; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!(AppSettings.isImportAllowed())) {
            showToast(getString(R.string.import_keys_and_settings_is_forbidden));
            // Returns without creating the importer or showing any step.
            finish();
        } else {
            if (savedInstanceState != null) {
                // The controller is kept in the saved state across recreation
                mController = (KeyImporter) savedInstanceState.get("controller");
                // The deserialized importer must point at this new instance, not at the destroyed
                // one, for its callbacks and context.
                mController.setListener(this);
                mController.setContext(this);
                // The restored fragment is given this importer so that the fragment and the
                // activity share one object.
                mCurrentFragment = (BaseRestoreFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
                mCurrentFragment.setRestoreController(mController);
            } else {
                mController = new KeyImporter();
                mController.setListener(this);
                mController.setContext(this);
                // A FILE_PATH extra skips file picking: the import starts at once on that path.
                if (getIntent().hasExtra(ExtraKey.FILE_PATH.name())) {
                    mController.setImportPath(getIntent().getStringExtra(ExtraKey.FILE_PATH.name()));
                    mController.startImport();
                }
                // Shows the fragment for whatever step the importer is at after the optional
                // start.
                goToStep(mController.getStep());
            }
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("controller", mController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFragmentToShow != null) {
            KeyboardUtils.hideKeyboard(this);
            // Committing only once resumed avoids a transaction after the state has been saved,
            // when a plain commit can fail.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, mFragmentToShow).commit();
            mCurrentFragment = mFragmentToShow;
            mFragmentToShow = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Read before the branches so the back decision uses the step as it is now.
        final KeyImporter.ImportStep previousStep = mController.previousStep();
        // On the first or last step, back ends the import instead of stepping back.
        if (mController.getStep() == KeyImporter.ImportStep.PickFile || mController.getStep() == KeyImporter.ImportStep.ShowResult) {
            mController.completeImport();
        } else if (mCurrentFragment != null && mCurrentFragment.canGoBack() && previousStep != null) {
            mController.setStep(previousStep);
        } else {
            // Ask before abandoning a restore that is in progress
            showDialog(YesNoDialog.newInstance(R.string.confirm_cancel_restoring_title,
                    R.string.confirm_cancel_restoring_message)
                    .onPositiveClick(() -> mController.cancelImport()),
                    DialogType.YES_NO_DIALOG.name());
        }
    }

    @Override
    public void goToStep(KeyImporter.ImportStep step) {
        // Each step maps to one fragment; the two progress steps get a ProgressFragment with only
        // a message and no importer.
        BaseRestoreFragment fragment = null;
        setTitle(R.string.restore_accounts);
        switch (step) {
            case PickFile:
                fragment = PickBackupFileFragment.getInstance(mController);
                break;
            case UnPackFile:
                fragment = ProgressFragment.getInstance(getString(R.string.processing_file));
                break;
            case SelectAccounts:
                fragment = AccountListFragment.getInstance(mController);
                break;
            case CreateAccounts:
                fragment = ProgressFragment.getInstance(getString(R.string.restoring_account));
                break;
            case PickKeys:
                fragment = RestoreKeysFragment.getInstance(mController);
                break;
            case ShowResult:
                fragment = ResultFragment.getInstance(mController);
                break;
        }
        // While paused the fragment is only remembered, and mCurrentFragment keeps pointing at the
        // old one until onResume.
        if (isPaused()) {
            mFragmentToShow = fragment;
        } else {
            KeyboardUtils.hideKeyboard(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
            mCurrentFragment = fragment;
        }
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public void finish(boolean restoredAccounts) {
        // RESULT_OK only when accounts were restored, otherwise RESULT_CANCELED.
        setResult(restoredAccounts ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
