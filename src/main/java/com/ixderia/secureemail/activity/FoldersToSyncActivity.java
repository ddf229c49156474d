/*
 * Lets the user choose which folders of an account are synchronized. It uses the same selector
 * base as the drawer settings, but binds it to the synchronize column, disables reordering and
 * lists the contacts folder. Inbox, Sent Items and Contacts are always kept, and push for the
 * account restarts whenever the screen pauses.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.FolderSelectAdapter;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.sync.FolderDatabase;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.PushService;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;
import java.util.List;

public class FoldersToSyncActivity extends AbstractFoldersSelectorActivity {

    public static void select(Context context, Account account) {
        Intent intent = new Intent(context, FoldersToSyncActivity.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        context.startActivity(intent);
    }

    @Override
    protected int getInfoMessage() {
        return R.string.folders_to_sync_info;
    }

    @Override
    public void onDragDone() {
        // Do nothing
    }

    @Override
    public void onItemClick(FolderSelectAdapter.FolderViewHolder holder) {
        // Stores the inverse of the row's checked flag, so each tap flips the folder's synchronize
        // setting.
        FolderDatabase.setSynchronize(holder.getFolder().id, !holder.getFolder().checked);
    }

    @Override
    public String getCheckField() {
        return DatabaseContract.Tables.FolderColumn.synchronize.name();
    }

    @Override
    public boolean supportsSorting() {
        return false;
    }

    @Override
    public boolean includeContactsFolder() {
        return true;
    }

    @Override
    public List<String> getPermanentStandardFolders() {
        List<String> permanentStandardFolders = new ArrayList<>();
        // The kept folders are given as the names of StandardFolder constants, as strings.
        permanentStandardFolders.add(StandardFolder.INBOX.name());
        permanentStandardFolders.add(StandardFolder.SENT_ITEMS.name());
        permanentStandardFolders.add(StandardFolder.CONTACTS.name());
        return permanentStandardFolders;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, whether or not any folder was toggled.
        PushService.restartForAccount(this, getAccount());
    }
}
