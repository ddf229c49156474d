/*
 * Creates or edits one inbox rule for an account inside a RuleEditorFragment and hands the result
 * back to the calling fragment. The two launchers differ only in whether a RULE extra is passed;
 * its presence picks the edit or create title and seeds the editor, otherwise the editor starts
 * from an empty JwsRule. Tapping OK first checks the connection asynchronously, then validates,
 * builds the rule and returns it as the RULE extra with RESULT_OK.
 */
package com.ixderia.secureemail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.rules.RuleEditorFragment;
import com.ixderia.secureemail.model.rule.JwsRule;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;

public class RuleEditActivity extends BaseActivity {

    /**
     * Package-private; after recreation it is looked up again from the fragment manager rather
     * than rebuilt.
     */
    RuleEditorFragment mFragment;

    public static void add(Fragment fragment, String accountUuid, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), RuleEditActivity.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void edit(Fragment fragment, String accountUuid, JwsRule rule, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), RuleEditActivity.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.RULE.name(), rule);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_frame);
        Preferences preferences = Preferences.getPreferences(this);
        // The account comes from the ACCOUNT_UUID extra, and its UUID is later passed to the
        // editor.
        setAccount(preferences.getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        setTitle(getIntent().hasExtra(ExtraKey.RULE.name()) ? R.string.edit_inbox_rule : R.string.create_inbox_rule);
        if (savedInstanceState != null) {
            // Reusing the restored editor keeps the user's unsaved edits and avoids stacking a
            // second fragment.
            mFragment = (RuleEditorFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
        }
        // Reached on first launch, or when no editor was restored into the frame.
        if (mFragment == null) {
            mFragment = RuleEditorFragment.newInstance(getIntent().hasExtra(ExtraKey.RULE.name()) ?
                    (JwsRule) getIntent().getSerializableExtra(ExtraKey.RULE.name()) : new JwsRule(), getAccount().getUuid());
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, mFragment).commit();
        }
        setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ok:
                checkInternetAndSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void checkInternetAndSave() {
        // The result arrives later; saving happens only when the connection is available,
        // otherwise a snackbar is shown and the editor stays open.
        NetworkUtils.checkInternetAsync(this, null, new NetworkUtils.InternetCheckListener() {
            @Override
            public void onInternetAvailable() {
                onSave();
            }

            @Override
            public void onInternetUnavailable() {
                showSnackBar(getString(R.string.no_internet_connection_available));
            }
        });
    }

    final void onSave() {
        KeyboardUtils.hideKeyboard(this);
        // An invalid rule leaves the screen open with no result set.
        if (mFragment.validateRule()) {
            JwsRule rule = mFragment.buildRule();
            Intent intent = new Intent();
            intent.putExtra(ExtraKey.RULE.name(), rule);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void showSnackBar(String message) {
        // The snackbar is anchored to the frame that holds the editor.
        getSnackBar(findViewById(R.id.frame)).setText(message).show();
    }
}
