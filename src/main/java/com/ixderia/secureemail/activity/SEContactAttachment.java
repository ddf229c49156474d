/*
 * Lets the user pick one contact for an account and returns it as the CONTACT extra with
 * RESULT_OK, while back or home returns RESULT_CANCELED. The SelectContactFragment receives this
 * activity as its listener and reports the choice through onContactSelected.
 */
package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.SelectContactFragment;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

public class SEContactAttachment extends BaseActivity implements SelectContactFragment.OnContactSelectedListener {

    public static void getContact(Activity activity, String accountUuid, int requestCode) {
        Intent intent = new Intent(activity, SEContactAttachment.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        // Clears any activities above an existing instance of this screen before delivering the
        // request.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_frame);
        Preferences preferences = Preferences.getPreferences(this);
        setAccount(preferences.getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        initGui();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The home button is enabled again on each resume.
        setHomeButtonEnabled(true);
    }

    private void initGui() {
        // Runs on every onCreate, recreation included, so a new fragment replaces any restored
        // one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, SelectContactFragment.newInstance(this))
                .commit();
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed so it also returns RESULT_CANCELED.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed so the result is in place when the activity finishes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onContactSelected(JwsContactInfo contactInfo) {
        Intent intent = new Intent();
        intent.putExtra(ExtraKey.CONTACT.name(), contactInfo);
        setResult(RESULT_OK, intent);
        finish();
    }
}
