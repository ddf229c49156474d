/*
 * Base for the app's activities: it applies language and theme before creation, asks for the lock
 * password on resume once the inactivity timeout has passed, and queues dialog show and close
 * requests made while paused until the next onResume. The static enteredFine is shared by all
 * instances; while it is true, starting activities and saving state stamp the last-active time
 * that onResume compares with the lock timeout. Local broadcasts tie instances together: a close
 * event finishes every live BaseActivity, and a snackbar event received between onResume and
 * onPause goes to showSnackBar. Activity and permission results can be intercepted through
 * listeners.
 */
package com.ixderia.secureemail.oldcode.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.analytics.AnalyticsManager;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.PasswordGate;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseActivityCommon.K9ActivityMagic {

    /**
     * Shared by all instances; it is false from the moment the lock prompt opens until the right
     * password is entered, and stays false after a cancel.
     */
    static boolean enteredFine = true;
    /**
     * Set in onDestroy; the dialog methods check it so they never run fragment transactions on a
     * destroyed activity.
     */
    private boolean mIsDead;
    /**
     * Filled while paused and drained in insertion order by onResume.
     */
    private List<DialogFragment> mDialogsToClose = new ArrayList<>();
    private List<DialogToShow> mDialogsToShow = new ArrayList<>();

    private Account mAccount;

    /**
     * Starts true so that dialog requests made before the first onResume are queued.
     */
    private boolean mPaused = true;

    public boolean isDead() {
        return mIsDead;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called for its side effects: it sets the locale and the theme, which must happen before
        // super.onCreate for the theme to take effect.
        BaseActivityCommon.newInstance(this, hasActionBar());
        super.onCreate(savedInstanceState);

        // Close this activity when the close event is broadcast
        IntentFilter filter = new IntentFilter(AppEvent.SECUREEMAIL_CLOSE_ACTIVITY.name());
        // Kept registered until onDestroy, so the activity finishes on the close event even while
        // it is stopped in the back stack.
        LocalBroadcastManager.getInstance(this).registerReceiver(mKillReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance().onActivityPaused();
    }

    /**
     * Whether this activity uses the action bar theme. Returns {@code true} by default.
     */
    public boolean hasActionBar() {
        return true;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    /**
     * A null account finishes the activity instead of being stored; an account set earlier stays
     * in place.
     */
    public void setAccountOrFinish(Account account) {
        if (account != null) {
            setAccount(account);
        } else {
            finish();
        }
    }

    /**
     * Get the associated account if one exists.
     * @return the account (if known) or null
     */
    public Account getAccount() {
        return mAccount;
    }


    @Override
    protected void onDestroy() {
        // Set first, so dialog calls made during teardown are ignored.
        mIsDead = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKillReceiver);

        super.onDestroy();
    }

    @Override
    public void finish() {

        super.finish();
    }

    /**
     * On resume we check whether the lock password has to be entered again.
     */
    @Override
    protected void onResume() {
        Preferences preferences = Preferences.getPreferences(this);

        // No lock check on the first launch.
        if (!preferences.isFirstLaunch()) {

            if (AppSettings.isPasswordLockEnabled()) {
                long lastUserActiveTime = AppSettings.getLastActiveTime();
                long lockTimeout = AppSettings.getLockTimeout();
                // For example, a last-active time of 1000 with a timeout of 300000 prompts only
                // after 301000; a time exactly equal to the sum does not count as exceeded.
                boolean timeoutExceeded = System.currentTimeMillis() > lastUserActiveTime + lockTimeout;

                if (timeoutExceeded && AppSettings.getLockPassword() != null) {
                    showLockPasswordChecker();
                }
            }
        }

        // The lock check runs before super.onResume and before the queued dialogs are drained.
        super.onResume();

        mPaused = false;
        // remove(0) keeps first-in, first-out order; the commit is allowed now that the activity
        // is resumed.
        while (!mDialogsToClose.isEmpty()) {
            getSupportFragmentManager().beginTransaction().remove(mDialogsToClose.remove(0)).commit();
        }
        while (!mDialogsToShow.isEmpty()) {
            DialogToShow dts = mDialogsToShow.remove(0);
            dts.dialog.show(getSupportFragmentManager(), dts.tag);
        }
        //Register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mErrorReceiver, new IntentFilter(AppEvent.SECUREEMAIL_SHOW_SNACKBAR_MESSAGE.name()));
    }

    /**
     * Asks the user for the lock password.
     */
    final void showLockPasswordChecker() {
        // Cleared before the prompt appears so that activity switches during the prompt do not
        // refresh the last-active time.
        enteredFine = false;

        new PasswordGate(this, new PassphraseCallback() {
            @Override
            public void onSuccess(String phrase) {
                enteredFine = true;
            }

            @Override
            public void onFail(String error) {
                // Show the dialog again after a password failure.
                showLockPasswordChecker();
            }

            @Override
            public void onCancel() {
                // Because enteredFine stays false, the last-active time is not refreshed, and the
                // next resume prompts again while the timeout is still exceeded. The close
                // broadcast finishes every live BaseActivity, this one included.
                enteredFine = false;
                LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_CLOSE_ACTIVITY.name()));
            }

        }).prompt();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mPaused is set here and not in onPause because fragment transactions committed after
        // state is saved throw IllegalStateException; from this point showDialog and closeDialog
        // queue their work.
        mPaused = true;

        if (enteredFine) {
            // Update the application-wide bookkeeping of when the user
            // was last active.
            AppSettings.recordLastActiveTime();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mErrorReceiver);
    }


    /**
     * Uses the framework action bar if there is one, otherwise the support one; with neither,
     * nothing happens.
     */
    public void setHomeButtonEnabled(boolean enabled) {
        if (this.getActionBar() != null) {
            this.getActionBar().setHomeButtonEnabled(enabled);
            this.getActionBar().setDisplayHomeAsUpEnabled(enabled);
        } else if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setHomeButtonEnabled(enabled);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (up) button acts like back.
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The app language is put back into the new configuration before super, so the override
        // survives configuration changes.
        BaseActivityCommon.setLanguage(newConfig, SecureEmailApplication.getK9Language());

        super.onConfigurationChanged(newConfig);
    }

    private BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(ExtraKey.MESSAGE.name());
            // A missing or empty message is ignored.
            if (!StringUtils.isNullOrEmpty(message)) {
                showSnackBar(message);
            }
        }
    };

    private Snackbar mSnackBar;

    /**
     * Shows the message as a toast unless a subclass overrides this method.
     */
    public void showSnackBar(String message) {
        // Default behavior for subclasses that do not override it: the message goes to a
        // highlighted short toast, and a reminder is logged on every call.
        showToast(message);
        AppLogger.writeLog(BaseActivity.class.getSimpleName(), "Implement showSnackBar method in order to show errors in a right way. Activity: "
                + getClass().getSimpleName());
    }

    /**
     * Returns the snackbar, creating it on first use.
     *
     * @param view
     *         parent view, used to find root view
     * @return Snackbar
     */
    public Snackbar getSnackBar(View view) {
        // Created once from the first view passed in; views passed on later calls are ignored.
        if (mSnackBar == null) {
            mSnackBar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);
        }
        return mSnackBar;
    }

    private Toast mToast;
    private int mDefaultGravity;
    private int mDefaultxOffset;
    private int mDefaultyOffset;

    public void showToast(String message, boolean highlight) {
        showToast(message, highlight, true);
    }

    private void showToast(String message, boolean highlight, boolean isShort) {
        // One toast is reused, so a new message replaces the old one. Later calls change the
        // text, duration and position.
        if (mToast == null) {
            mToast = Toast.makeText(this, message, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            // The toast's default position is captured so that a non-highlighted call can restore
            // it after a highlighted call has moved it to the center.
            mDefaultGravity = mToast.getGravity();
            mDefaultxOffset = mToast.getXOffset();
            mDefaultyOffset = mToast.getYOffset();
        } else {
            mToast.setText(message);
            mToast.setDuration(isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        }
        if (highlight) {
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setGravity(mDefaultGravity, mDefaultxOffset, mDefaultyOffset);
        }
        mToast.show();
    }

    public void showToast(String message) {
        // The one-argument form is highlighted (centered) and short.
        showToast(message, true);
    }

    public void showLongToast(String message) {
        showToast(message, true, false);
    }

    public void addDialogToClose(DialogFragment dialog) {
        if (dialog != null) {
            // see if we were supposed to show this dialog, just so we don't keep showing it
            boolean found = false;
            // A dialog still waiting to be shown is simply dropped from the queue; breaking right
            // after the removal avoids a ConcurrentModificationException from the for-each loop.
            for (DialogToShow dts : mDialogsToShow) {
                if (dts.dialog.equals(dialog)) {
                    mDialogsToShow.remove(dts);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // otherwise close it once the activity is resumed
                mDialogsToClose.add(dialog);
            }
        }
    }

    @Override
    public void closeDialog(DialogFragment dialog) {
        if (!isDead()) {
            // A null dialog reaches addDialogToClose, which ignores it, so closing null is a
            // no-op.
            if (dialog == null || isPaused()) {
                addDialogToClose(dialog);
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(dialog).commit();
            }
        }
    }

    @Override
    public void showDialog(DialogFragment dialog, String tag) {
        if (!isDead()) {
            if (dialog == null || isPaused()) {
                addDialogToShow(dialog, tag);
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The dialog is added only when it is not already attached, so a fragment is never
                // added twice; show makes a hidden one visible.
                if (!dialog.isAdded()) {
                    ft.add(dialog, tag);
                }
                ft.show(dialog);
                ft.commit();
            }
        }
    }

    private void addDialogToShow(DialogFragment dialog, String tag) {
        if (dialog != null) {
            mDialogsToShow.add(new DialogToShow(dialog, tag));
        }
    }

    /**
     * Holds the tag with its dialog so that onResume can call show(manager, tag).
     */
    static class DialogToShow {
        DialogFragment dialog;
        String tag;

        DialogToShow(DialogFragment dialog, String tag) {
            this.dialog = dialog;
            this.tag = tag;
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    private OnActivityResultListener mActivityResultListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A listener that returns true consumes the result; otherwise super gets it. Unlike the
        // permission listener, this one stays set after delivery.
        if (mActivityResultListener == null || !mActivityResultListener.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface OnActivityResultListener {
        public boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    protected OnPermissionResultListener mPermissionResultListener;

    public interface OnPermissionResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Records the same last-active stamp as startActivity. A missing handler is caught here
        // and shown as a toast instead of crashing.
        if (enteredFine) {
            // Update the application-wide bookkeeping of when the user
            // was last active.
            AppSettings.recordLastActiveTime();
        }
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(e);
            showToast(getString(R.string.no_handler_for_this_action));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (enteredFine) {
            // Update the application-wide bookkeeping of when the user
            // was last active.
            AppSettings.recordLastActiveTime();
        }

        // Unlike startActivityForResult, an ActivityNotFoundException is not caught here.
        super.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The listener is one-shot and cleared after delivery. Results that arrive with no
        // listener set go only to super.
        if (mPermissionResultListener != null) {
            mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mPermissionResultListener = null;
        }
    }

    public void setActivityResultListener(OnActivityResultListener l) {
        mActivityResultListener = l;
    }

    public void setPermissionResultListener(OnPermissionResultListener l) {
        mPermissionResultListener = l;
    }

    /**
     * Whether the app may show system alerts. Always true below API 23.
     */
    public boolean canShowSystemAlerts() {
        // Below API 23 the overlay permission is granted at install, and Settings.canDrawOverlays
        // exists only from API 23 on.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return checkSystemAlertsM();
        }
    }

    /**
     * Check if the app can draw in front of other apps.
     *
     * @return Whether the app can show system alerts
     */
    @TargetApi(23)
    private boolean checkSystemAlertsM() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Take user to the settings to manage "Draw in front of other apps"
     */
    @TargetApi(23)
    public void requestSystemAlerts(int requestCode) {
        String packageName = getPackageName();
        String uri = "package:" + packageName;

        // This action is the system's overlay-permission screen, and the package URI opens it for
        // this app. The outcome arrives in onActivityResult with requestCode, so callers can check
        // canShowSystemAlerts again.
        Intent permissionRequestIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(uri));
        startActivityForResult(permissionRequestIntent, requestCode);
    }


}
