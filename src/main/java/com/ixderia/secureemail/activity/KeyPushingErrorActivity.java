/*
 * Shows the error message from a failed key push and lets the user either retry the push of the
 * same key or close the screen. The account UUID, key ID and message all arrive as intent extras
 * set by open. A retry hands the work back to CreateAndPushKeyService and closes the screen.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.CreateAndPushKeyService;

public class KeyPushingErrorActivity extends BaseActivity implements View.OnClickListener {
    private Button mTryAgain;
    private Button mCancelButton;
    private long mKeyId;

    public static void open(Context context, String accountUuid, long keyId, String message) {
        Intent intent = new Intent(context, KeyPushingErrorActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.KEY_ID.name(), keyId);
        intent.putExtra(ExtraKey.MESSAGE.name(), message);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_pushing_error_activity);
        String accountUuid = getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name());
        setAccountOrFinish(Preferences.getPreferences(this).getAccount(accountUuid));
        String message = getIntent().getStringExtra(ExtraKey.MESSAGE.name());
        ((TextView) findViewById(R.id.error_message)).setText(message);
        // Defaults to 0 when the extra is absent. A retry then pushes key ID 0.
        mKeyId = getIntent().getLongExtra(ExtraKey.KEY_ID.name(), 0L);
        mTryAgain = (Button) findViewById(R.id.try_again);
        mTryAgain.setOnClickListener(this);
        mCancelButton = (Button) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onCancel();
                break;
            case R.id.try_again:
                onTryAgain();
                break;
        }
    }

    public void setButtonsEnabled(boolean enabled) {
        mTryAgain.setEnabled(enabled);
        mCancelButton.setEnabled(enabled);
    }

    private void onTryAgain() {
        // Both buttons are disabled before the push starts so neither can be pressed twice while
        // the activity finishes.
        setButtonsEnabled(false);
        CreateAndPushKeyService.push(this, getAccount().getUuid(), mKeyId);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back acts as cancel only while the buttons are enabled. Otherwise the press is ignored,
        // because super.onBackPressed is never called.
        if (mCancelButton.isEnabled()) {
            onCancel();
        }
    }

    private void onCancel() {
        finish();
    }
}
