/*
 * First setup screen, offering sign-up or login. On a secure OS it skips itself by advancing the
 * controller on each resume, and it reports that it cannot be returned to. Sign-up opens
 * SignUpActivityNew for a result, and an OK result advances the flow, as the login button does
 * directly. If a sign-up is still marked as processing when the view is created, sign-up is opened
 * again automatically.
 */
package com.ixderia.secureemail.fragment.init;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixderia.securecontacts.SecurePackUtils;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SignUpActivityNew;
import com.ixderia.secureemail.account.SignupPreferences;

public class StartScreen extends BaseSetupFragment implements View.OnClickListener {

    /**
     * Request code shared by both sign-up launches and checked in onActivityResult.
     */
    private static final int SIGN_UP_REQUEST_CODE = 1;

    @Override
    public void onResume() {
        super.onResume();

        if (SecurePackUtils.isSecureOS(getContext())) {
            getController().next();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.start_screen, container, false);

        v.findViewById(R.id.sign_in).setOnClickListener(this);
        v.findViewById(R.id.login).setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SignupPreferences sp = SignupPreferences.getInstance();
        if (sp.getSignupState() == SignupPreferences.SignupState.PROCESSING) {
            // This resumes an interrupted sign-up without waiting for a tap.
            SignUpActivityNew.signup(this, SIGN_UP_REQUEST_CODE);
        }
    }

    @Override
    public void onNextPress() {
    }

    @Override
    public boolean canUserReturnHere() {
        return !SecurePackUtils.isSecureOS(getContext());
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.sign_in: {
                SignUpActivityNew.signup(this, SIGN_UP_REQUEST_CODE);
                break;
            }
            case R.id.login: {
                getController().next();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled sign-up, goes to the default handling and leaves
        // the screen in place.
        if (requestCode == SIGN_UP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            getController().next();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
