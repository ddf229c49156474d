/*
 * Setup screen for the account description. The field is prefilled with the controller account's
 * e-mail, and Next is enabled only while the trimmed text is non-empty. Pressing Next stores a
 * non-empty description on the controller and advances. Users may come back to this screen.
 */
package com.ixderia.secureemail.fragment.init;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.StringUtils;

public class SetupName extends BaseSetupFragment implements TextWatcher, View.OnClickListener {

    private Button mNextButton;
    private EditText mDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.account_setup_names, container, false);
        mNextButton = (Button) v.findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        mDescription = (EditText) v.findViewById(R.id.account_description);
        mDescription.addTextChangedListener(this);

        Account account = getController().getAccount();
        // The watcher is attached before this setText, so afterTextChanged runs and sets Next's
        // state from the prefilled e-mail.
        mDescription.setText(account.getEmail());
        return v;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming keeps Next disabled for text made only of spaces.
        mNextButton.setEnabled(!mDescription.getText().toString().trim().isEmpty());
    }

    @Override
    public void onNextPress() {
        // Disabled to stop repeated taps; nothing on this screen enables it again unless the text
        // changes.
        mNextButton.setEnabled(false);
        String description = mDescription.getText().toString();
        // The check does not trim, but a description made only of spaces never gets here because
        // Next stays disabled for it.
        if (!StringUtils.isNullOrEmpty(description)) {
            getController().updateDescription(description);
        }
        getController().next();
    }

    @Override
    public boolean canUserReturnHere() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                onNextPress();
                break;
        }
    }
}
