/*
 * Shows one account's settings screen: a toolbar with the account description and avatar above a
 * child AccountSettingsFragment. The arguments carry only the account UUID and the setup flag, and
 * onViewCreated turns them into mAccount and the child fragment. Avatar picks come back through
 * the AvatarController callbacks, which blank the photo, show a progress bar, set
 * mIsPhotoSendingToServer and hand the work to UserPhotoService. The flag keeps onResume from
 * redrawing until an account-changed broadcast reaches initAppBar, which hides the progress bar,
 * clears the flag and reloads the photo.
 */
package com.ixderia.secureemail.fragment.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AvatarController;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.ToolbarFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.UserPhotoService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

import java.io.File;

public class AccountSettingsContainer extends ToolbarFragment implements AvatarController.AvatarListener {

    private Account mAccount;
    private Drawable mDefaultAvatar;
    private ImageView mPhoto;
    private ProgressBar mPhotoProgressBar;
    /**
     * While true, the photo is blank and the progress bar is visible. Both avatar callbacks set
     * it, and only initAppBar clears it.
     */
    private boolean mIsPhotoSendingToServer;
    private TextView mSubTitle;

    /**
     * Only the UUID and the flag go into the arguments, so the Account object is looked up again
     * from Preferences whenever the view is created.
     */
    public static AccountSettingsContainer getInstance(Account account, boolean isEmailClientSetup){

        AccountSettingsContainer res = new AccountSettingsContainer();

        Bundle args = new Bundle();
        args.putString(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        args.putBoolean(ExtraKey.IS_EMAIL_CLIENT_SETUP.name(), isEmailClientSetup);
        res.setArguments(args);

        return res;
    }

    /**
     * Account-changed events refresh the toolbar, which also ends any pending photo progress. The
     * receiver is registered between onViewCreated and onDestroyView, so events sent while paused
     * are still seen.
     */
    private BroadcastReceiver mAccountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // initAppBar also does nothing without an activity, so a broadcast arriving during
            // teardown leaves the views untouched.
            if (!isDetached()) {
                initAppBar();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.acc_settins_container,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        view.findViewById(R.id.change_acc_photo).setOnClickListener(v -> onChangePhoto());

        mPhoto = (ImageView) view.findViewById(R.id.photo);
        mPhotoProgressBar = (ProgressBar) view.findViewById(R.id.progress_photo);
        mSubTitle = (TextView) view.findViewById(R.id.app_bar_subtitle);


        String accountUuid = getArguments().getString(ExtraKey.ACCOUNT_UUID.name());
        mAccount =  Preferences.getPreferences(getContext()).getAccount(accountUuid);
        boolean isEmailClientSetup = getArguments().getBoolean(ExtraKey.IS_EMAIL_CLIENT_SETUP.name());
        mDefaultAvatar = UiUtils.getThemeDrawable(getActivity(), R.attr.defaultAvatarBackground);

        // The child settings fragment is replaced each time the view is created, and it receives
        // the same account and setup flag.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, AccountSettingsFragment.getInstance(mAccount, isEmailClientSetup))
                .commit();

        // Registered against the view's lifetime because the receiver writes into mSubTitle,
        // mPhoto and mPhotoProgressBar, which belong to this view.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mAccountChangedReceiver, new IntentFilter(AppEvent.SECUREEMAIL_ACCOUNT_DATA_CHANGED.name()));
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mAccountChangedReceiver);
        super.onDestroyView();
    }

    private void onChangePhoto(){
        // A new controller is made on every tap, with this fragment as listener, so onNewAvatar
        // and onAvatarRemoved report back here.
        AvatarController avatarController = new AvatarController((BaseActivity) getActivity(), mAccount, this);
        avatarController.showAvatarPicker();
    }

    /**
     * Redraws the toolbar from the mAccount object held since onViewCreated. If an upload or
     * removal was pending, it also counts that as finished.
     */
    final void initAppBar() {

        if (getActivity() != null) {

            mSubTitle.setText(mAccount.getDescription());

            if(mIsPhotoSendingToServer){
                mPhotoProgressBar.setVisibility(View.GONE);
                mIsPhotoSendingToServer = false;
            }

            // A null or empty photo URI falls back to the theme's default avatar drawable.
            if(StringUtils.isNullOrEmpty(mAccount.getPhotoUri())){
                mPhoto.setImageDrawable(mDefaultAvatar);
            }else {
                mPhoto.setImageURI(Uri.parse(mAccount.getPhotoUri()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while a send is pending: initAppBar would hide the progress bar and clear the
        // flag before the account-changed broadcast arrives.
        if(!mIsPhotoSendingToServer){
            initAppBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewAvatar(File file) {

        AppLogger.logDebug("PHOTO", "PHOTO SIZE " + file.length());
        // The old image is cleared so that only the progress bar shows until the broadcast
        // refreshes the photo.
        mPhoto.setImageDrawable(null);
        mPhotoProgressBar.setVisibility(View.VISIBLE);
        mIsPhotoSendingToServer = true;
        UserPhotoService.push(getContext(), mAccount.getUuid(), Uri.fromFile(file).toString(), false);
    }

    @Override
    public void onAvatarRemoved() {
        mIsPhotoSendingToServer = true;
        mPhoto.setImageDrawable(null);
        mPhotoProgressBar.setVisibility(View.VISIBLE);
        UserPhotoService.remove(getContext(), mAccount.getUuid());
    }
}
