/*
 * Runs account creation as a fixed sequence of three setup fragments, shown one at a time in a
 * single frame. The AccountSetup controller moves the flow forward and back through the
 * NavigationListener methods goNext and goPrevious. mCurrentFragment indexes mFragments, and each
 * forward step adds a back-stack entry. Stepping past the last fragment hands the account to
 * SEMainActivity and closes this screen. Leaving without saving, or backing out of a fragment that
 * cannot be returned to, discards the account.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AccountSetup;
import com.ixderia.secureemail.fragment.init.BaseSetupFragment;
import com.ixderia.secureemail.fragment.init.SetupBasics;
import com.ixderia.secureemail.fragment.init.SetupName;
import com.ixderia.secureemail.fragment.init.StartScreen;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.KeyboardUtils;

/**
 * Walks the user through the account setup fragments.
 */
public class CreateAccountActivity extends BaseActivity
        implements AccountSetup.NavigationListener {

    /**
     * Holds a fragment that goNext chose while the activity was paused, because fragment
     * transactions cannot be committed after state is saved; onResume shows it and then clears it.
     */
    BaseSetupFragment mFragmentToShow = null;
    /**
     * The array order is the order of the setup steps.
     */
    BaseSetupFragment mFragments[] = {new StartScreen(), new SetupBasics(), new SetupName()};
    private int mCurrentFragment = 0;
    private AccountSetup mController;
    /**
     * Tells whether Back may return to the previous fragment; it comes from that fragment's
     * canUserReturnHere.
     */
    private boolean canUserGoBack = false;

    public static void actionNewAccount(Context context) {
        Intent i = new Intent(context, CreateAccountActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        mController = new AccountSetup(this);
        mController.setNavigationListener(this);
        // The first fragment is added without a back-stack entry, so there is nothing to pop
        // beneath it.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, mFragments[mCurrentFragment]).commit();
    }

    @Override
    public boolean hasActionBar() { return false; }

    @Override
    public void onResume() {
        super.onResume();
        if (mFragmentToShow != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, mFragmentToShow)
                    .addToBackStack(getTitle().toString())
                    .commit();
            mFragmentToShow = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Any account that was never saved is discarded when the activity is destroyed.
        if (!mController.isSaved())
            mController.discardAccount();
        super.onDestroy();
    }

    public AccountSetup getController() {
        return mController;
    }

    @Override
    public void goNext() {
        if (mFragments.length > mCurrentFragment) {
            // canUserGoBack is taken from the fragment being left, before the index moves on.
            canUserGoBack = mFragments[mCurrentFragment].canUserReturnHere();
            mCurrentFragment++;

            KeyboardUtils.hideKeyboard(this);

            // For example, leaving SetupName at index 2 makes the index 3, which equals the
            // length, so the flow ends.
            if (mCurrentFragment == mFragments.length) {
                SEMainActivity.actionHandleAccount(CreateAccountActivity.this, mController.getAccount());
                finish();
            } else {
                if (isPaused())
                    mFragmentToShow = mFragments[mCurrentFragment];
                else
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame, mFragments[mCurrentFragment])
                        .addToBackStack(getTitle().toString())
                        .commit();
            }
        }
    }

    @Override
    public void goPrevious() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (canUserGoBack) {
            mCurrentFragment--;
            // For example, going back from index 2 to 1 sets canUserGoBack from
            // mFragments[0].canUserReturnHere(); at index 0 it is always false.
            canUserGoBack = mCurrentFragment > 0 && mFragments[mCurrentFragment - 1].canUserReturnHere();
            super.onBackPressed();
        } else {
            // When going back is not allowed, the partly created account is dropped instead of
            // popping the back stack.
            mController.discardAccount();
            finish();
        }
    }

    @Override
    public void showSnackBar(String aMessage) {
        getSnackBar(findViewById(R.id.frame)).setText(aMessage).show();
    }
}
