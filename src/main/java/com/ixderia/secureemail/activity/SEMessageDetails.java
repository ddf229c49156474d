/*
 * Shows a single message in a MessageDetailsView, opened through an Intent that carries the
 * account UUID, message ID and folder ID as extras. onCreate resolves the account first and
 * finishes at once if it is unknown; otherwise it inflates the layout and passes the IDs to the
 * view. After that, the activity forwards menu selections, activity results, pause and resume,
 * back presses and finish to the view, falling back to the base class only where the view reports
 * that it did not handle the event.
 */
package com.ixderia.secureemail.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.view.MessageDetailsView;

public class SEMessageDetails extends BaseActivity {

    private MessageDetailsView messageDetails;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of this activity in the task, clearing
     * the activities above it, instead of stacking a second one.
     */
    public static void openDetails(final Context context, final String messageId, final String folderId,
            final String accountUuid) {
        final Intent intent = new Intent(context, SEMessageDetails.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.MESSAGE_ID.name(), messageId);
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folderId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static PendingIntent getPendingIntent(final Context context, final String messageId, final String folderId,
            final String accountUuid) {
        final Intent intent = new Intent(context, SEMessageDetails.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.MESSAGE_ID.name(), messageId);
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folderId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the clock because extras are not part of PendingIntent
        // matching: with a fixed code and flags 0, a request for another message could get back
        // the earlier PendingIntent with its old extras.
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAccount(
                Preferences.getPreferences(getApplicationContext()).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        // A missing or unknown account UUID ends the activity before any view is set up, and
        // finish copes with the null messageDetails this leaves.
        if (getAccount() == null) {
            finish();
        } else {
            setContentView(R.layout.se_message_details_new);
            init();
            initializeActionBar();
        }
    }

    private void init() {
        final String messageId = getIntent().getStringExtra(ExtraKey.MESSAGE_ID.name());
        final String folderId = getIntent().getStringExtra(ExtraKey.FOLDER_ID.name());
        // Clears this message's notification for the account as soon as its details open.
        SecureEmailApplication.getNotificationController(getAccount().getUuid()).clearMessage(messageId);

        messageDetails = (MessageDetailsView) findViewById(R.id.message_details);
        messageDetails.setAccount(getAccount());
        messageDetails.setMessageId(messageId);
        messageDetails.setFolderId(folderId);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.se_message_details_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return messageDetails.onOptionsItemSelected(item.getItemId()) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        messageDetails.onResume();
    }

    @Override
    protected void onPause() {
        messageDetails.onPause();
        super.onPause();
    }

    private void initializeActionBar() {
        setHomeButtonEnabled(true);
        setTitle("");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (!messageDetails.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving the screen on back is up to the view.
        messageDetails.onBackPressed();
    }

    @Override
    public void finish() {
        // messageDetails is null here when onCreate finished early for a missing account.
        if (messageDetails != null) {
            messageDetails.onFinish();
        }
        super.finish();
    }
}
