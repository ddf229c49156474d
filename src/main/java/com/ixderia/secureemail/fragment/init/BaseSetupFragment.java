/*
 * Base for the account setup screens hosted in CreateAccountActivity. It caches the host activity
 * in onCreate, exposes that activity's setup controller, and by default steps the controller back
 * on back press. Subclasses decide what Next does and whether the flow may come back to them.
 */
package com.ixderia.secureemail.fragment.init;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixderia.secureemail.account.AccountSetup;
import com.ixderia.secureemail.activity.CreateAccountActivity;

/**
 * Common base class for the account setup fragments
 */
public abstract class BaseSetupFragment extends Fragment {
    CreateAccountActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails if the fragment is hosted by any other activity type, and mActivity stays
        // null until onCreate runs.
        mActivity = (CreateAccountActivity) getActivity();
    }

    public AccountSetup getController() {
        return mActivity.getController();
    }

    public void onBackPress() {
        mActivity.getController().previous();
    }

    public abstract void onNextPress();

    public abstract boolean canUserReturnHere();

}
