/*
 * Lists the current account's messages that are not deleted, from its inbox and sent-items folders
 * together, and syncs those two folders when the list is first empty. newInstance sets the toolbar
 * flag and the FAB host before the fragment is used.
 */
package com.ixderia.secureemail.fragment;

import android.content.Context;
import android.text.TextUtils;

import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.FabHost;
import com.independentsoft.exchange.StandardFolder;

public class ChatMessageListFragment extends BaseChatMessageListFragment {

    public ChatMessageListFragment() {
    }

    public static ChatMessageListFragment newInstance(FabHost controller, boolean showToolbar) {
        ChatMessageListFragment fragment = new ChatMessageListFragment();

        fragment.setShowToolbar(showToolbar);
        fragment.setFabController(controller);

        return fragment;
    }

    @Override
    protected String getSelectionString() {
        // Each folder id comes from a subquery on the FOLDER table by standard folder name and
        // account id. For account 7 the result reads "state <> "DELETED" AND userId = 7 AND
        // (folderId = (SELECT ... 'INBOX' ... '7') OR folderId = (SELECT ... 'SENT_ITEMS' ...
        // '7'))".
        String selectionString =
                DatabaseContract.Tables.MessageColumns2.state.name() +
                        " <> \"" + SystemFolders.MessageState.DELETED.name() + "\"" +
                        " AND " + DatabaseContract.Tables.MessageColumns2.userId.name() +
                        " = " + String.valueOf(this.getAccount().getId()) +
                        " AND (" + DatabaseContract.Tables.MessageColumns2.folderId.name() +
                        " = ( SELECT " + DatabaseContract.Tables.FolderColumn.folderId.name() +
                        " FROM " + DatabaseContract.Tables.Table.FOLDER.name() +
                        " WHERE " +
                        DatabaseContract.Tables.FolderColumn.standardFolderName.name() +
                        " = '" + StandardFolder.INBOX.name() + "'" +
                        " AND " + DatabaseContract.Tables.FolderColumn.userId +
                        " = '" + String.valueOf(this.getAccount().getId())
                        + "') OR " + DatabaseContract.Tables.MessageColumns2.folderId.name() +
                        " = ( SELECT " + DatabaseContract.Tables.FolderColumn.folderId.name() +
                        " FROM " + DatabaseContract.Tables.Table.FOLDER.name() +
                        " WHERE " +
                        DatabaseContract.Tables.FolderColumn.standardFolderName.name() +
                        " = '" + StandardFolder.SENT_ITEMS.name() + "'" +
                        " AND " + DatabaseContract.Tables.FolderColumn.userId +
                        " = '" + String.valueOf(this.getAccount().getId()) +
                        "'))";

        return selectionString;
    }

    @Override
    protected void onSync() {
        // A sync starts only when a context is available and both folder ids are non-empty;
        // otherwise the call does nothing.
        String sentFolderId = QueryHelper.getFolderIdByStandard(
                this.getAccount(), StandardFolder.SENT_ITEMS);

        String inboxFolderId = QueryHelper.getFolderIdByStandard(
                this.getAccount(), StandardFolder.INBOX);

        Context context = this.getContext();

        if (context != null &&
                !TextUtils.isEmpty(sentFolderId) && !TextUtils.isEmpty(inboxFolderId)) {
            SyncItemsService.startSync(context, this.getAccount().getUuid(),
                    sentFolderId, inboxFolderId);
        }
    }
}
