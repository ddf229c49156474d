package com.ixderia.secureemail.oldcode.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.oldcode.Account;

/**
 * Handles shortcut creation intents from the launcher for accounts and returns an
 * intent that opens the selected account in our app.
 * It does not actually launch any new activities.
 */
public class LauncherShortcuts extends AccountList {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // Any other action finishes at once with the CANCELED result set in AccountList.onCreate.
        if (!Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            finish();
        }
    }

    @Override
    protected void onAccountSelected(Account account) {
        Intent shortcutIntent = SEMainActivity.actionHandleAccountIntent(this, account);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        String description = account.getDescription();
        // Same fallback as the list rows: an account with no description names its shortcut by
        // email.
        if (description == null || description.length() == 0) {
            description = account.getEmail();
        }
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, description);
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // RESULT_OK with these extras is what asks the launcher to create the shortcut.
        setResult(RESULT_OK, intent);
        finish();
    }
}
