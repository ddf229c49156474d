/*
 * Hosts a ThreadChatMessageListFragment for one conversation, identified by the account UUID and
 * conversation ID extras, and finishes immediately when the account cannot be resolved.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.ThreadChatMessageListFragment;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

public class SEMessageListDetails extends BaseActivity {

    /**
     * Clears activities above an existing instance instead of opening another one.
     */
    public static void openDetails(final Context context, final long conversationId,
            final String accountUuid) {
        final Intent intent = new Intent(context, SEMessageListDetails.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.CONVERSATION_ID.name(), conversationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAccount(Preferences.getPreferences(getApplicationContext())
                .getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        if (getAccount() == null) {
            finish();
        } else {
            setContentView(R.layout.se_message_list_details);
            // The fragment is added only on first creation, because after recreation the fragment
            // manager restores the existing fragment and adding it again would stack a duplicate.
            if (savedInstanceState == null) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final ThreadChatMessageListFragment fragment = ThreadChatMessageListFragment
                    .newInstance(null, getIntent().getLongExtra(ExtraKey.CONVERSATION_ID.name(), 0));
            // Retaining the instance keeps the same fragment object across configuration changes
            // instead of rebuilding it.
            fragment.setRetainInstance(true);
            // The transaction joins the back stack, but onBackPressed finishes the activity
            // directly, so back never pops it.
            fragmentTransaction.addToBackStack(ThreadChatMessageListFragment.TAG);
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
            }
            initializeActionBar();
        }
    }

    private void initializeActionBar() {
        setHomeButtonEnabled(true);
        setTitle("");
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
