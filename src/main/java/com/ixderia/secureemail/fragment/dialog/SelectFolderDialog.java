/*
 * Lists the folders of one account that the selected messages may be moved to, and on a tap asks
 * MessageControlManager to move them there. select() hands the fragment the account, the manager
 * and the message selection query. onCreateDialog works out the source folder id from that query
 * and starts a folder loader. onCreateLoader builds a filter on the account and on which standard
 * folders are allowed from the source. onLoadFinished swaps the cursor into the adapter, whose
 * bindView records each row's FolderEntry by cursor position in folders. The tap handler reads
 * that list by the same position.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.LoaderId;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.data.FolderEntry;
import com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.MessageControlManager;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;

public class SelectFolderDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Starts without a cursor and is given one by onLoadFinished.
     */
    private FolderCursorAdapter mAdapter;
    private Account mAccount;
    /**
     * Selects the messages to move and is also the source for the folder id they are moved from.
     */
    private String mSelectionQuery;
    private MessageControlManager mMessageControlManager;
    /**
     * onCreateLoader handles three cases: a standard source folder, a non-standard one, and null.
     */
    private String mFromFolderId;

    /**
     * Indexed by cursor position and filled only as bindView runs, so a tapped row, which has been
     * bound, already has its entry here.
     */
    private ArrayList<FolderEntry> folders = new ArrayList<>();

    /**
     * mFromFolderId is not set here. It is filled in when the dialog is created.
     */
    public static void select(BaseActivity baseActivity, Account account,
                              MessageControlManager messageControlManager, String selectionQuery) {
        SelectFolderDialog dlg = new SelectFolderDialog();
        dlg.mAccount = account;
        dlg.mSelectionQuery = selectionQuery;
        dlg.mMessageControlManager = messageControlManager;
        baseActivity.showDialog(dlg, DialogType.SELECT_FOLDER.name());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system has no account or message manager, so it is closed.
        if (mAccount == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new FolderCursorAdapter(getActivity(), null, true);
        // Must come before initLoader, because onCreateLoader reads mFromFolderId to build its
        // filter.
        mFromFolderId = QueryHelper.getDistinctFolderId(mSelectionQuery);
        // The loader id is the LoaderId ordinal, which onLoadFinished and onLoaderReset turn back
        // into the enum.
        getLoaderManager().initLoader(LoaderId.FOLDER_LIST.ordinal(), null, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_folder);

        // The source folder is derived from the selection query when the dialog is created and
        // again at the moment a target is picked.
        builder.setAdapter(mAdapter, (dialog, which) -> {
            mFromFolderId = QueryHelper.getDistinctFolderId(mSelectionQuery);
            // The position of the tapped row equals the cursor position under which bindView
            // stored that folder.
            mMessageControlManager
                    .move(mAccount, mFromFolderId, folders.get(which).folderId, mSelectionQuery);
        });

        return builder.create();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Limits rows to this account; an account id of 5 gives "userId = 5".
        String where = FolderColumn.userId.name() + " = " + String.valueOf(mAccount.getId());
        // Null when the source is not a standard folder, or when there is no source folder id.
        StandardFolder from = QueryHelper.getStandardFolder(mAccount.getId(), mFromFolderId);
        // Because "<> value" is never true when the column is NULL, each branch adds "IS NULL" so
        // non-standard folders stay listed. A standard source gets the exclusions from
        // getExcludions. A non-standard source excludes Contacts and its own folder id. With no
        // source, only Contacts is excluded.
        if (from != null) {
            where += " AND ((" + getExcludions(from) + ") OR " + FolderColumn.standardFolderName.name() + " IS NULL) ";
        } else if (mFromFolderId != null) {
            where += " AND (" + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.CONTACTS.name() + "' OR " + FolderColumn.standardFolderName.name() + " IS NULL) ";
            where += " AND " + FolderColumn.folderId.name() + " <> '" + mFromFolderId + "'";
        } else {
            where += " AND (" + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.CONTACTS.name() + "' OR " + FolderColumn.standardFolderName.name() + " IS NULL) ";
        }

        // A null projection returns all columns, and a null sort order leaves row order to the
        // provider.
        return new android.support.v4.content.CursorLoader(getActivity(),
                SecureEmailContentProvider.folderUri,
                null, where, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Works only for ids created from LoaderId ordinals, as initLoader does here.
        LoaderId type = LoaderId.values()[loader.getId()];
        switch (type) {
            case FOLDER_LIST:
                mAdapter.swapCursor(data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LoaderId type = LoaderId.values()[loader.getId()];
        switch (type) {
            case FOLDER_LIST:
                // Drops the adapter's cursor when the loader resets.
                mAdapter.swapCursor(null);
                break;

            default:
                break;
        }
    }

    // Builds the condition excluding the standard folders a message can't be moved to from the given one
    private String getExcludions(StandardFolder from) {
        // Contacts is excluded for every source folder. For INBOX, for example, the result
        // excludes CONTACTS, SENT_ITEMS, OUTBOX and INBOX.
        String where = FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.CONTACTS.name() + "'";
        if (from != null) {
            switch (from) {
                case INBOX:
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.SENT_ITEMS.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.OUTBOX.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + from.name() + "'";
                    break;
                case SENT_ITEMS:
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.INBOX.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.OUTBOX.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.JUNK_EMAIL.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.DRAFTS.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + from.name() + "'";
                    break;
                case JUNK_EMAIL:
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.SENT_ITEMS.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.OUTBOX.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.DRAFTS.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + from.name() + "'";
                    break;
                case OUTBOX:
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.INBOX.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.SENT_ITEMS.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.JUNK_EMAIL.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + StandardFolder.DRAFTS.name() + "'";
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + from.name() + "'";
                    break;
                // A standard folder with no case of its own excludes only Contacts and itself.
                default:
                    where += " AND " + FolderColumn.standardFolderName.name() + " <> '" + from.name() + "'";
                    break;
            }
        }

        return where;
    }

    class FolderCursorAdapter extends CursorAdapter {
        public FolderCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            // Each bound row is read into a FolderEntry, which is used for the label, as the view
            // tag, and as the move target.
            FolderEntry folder = new FolderEntry();
            folder.name = c.getString(c.getColumnIndex(FolderColumn.name.name()));
            folder.folderId = c.getString(c.getColumnIndex(FolderColumn.folderId.name()));
            String standartFolder = c.getString(c.getColumnIndex(FolderColumn.standardFolderName.name()));
            // A null or empty standard name leaves folder.folder unset. A non-empty name must
            // match a StandardFolder constant, or valueOf throws IllegalArgumentException.
            if (!StringUtils.isNullOrEmpty(standartFolder)) {
                folder.folder = StandardFolder.valueOf(standartFolder);
            }

            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(folder.name);

            view.setTag(folder);

            // The source folder's row is also hidden in the view, on top of the filter built in
            // onCreateLoader.
            if (folder.folderId.equals(mFromFolderId)) {
                view.setVisibility(View.GONE);
            }

            int position = c.getPosition();
            // Pads with nulls so that a row bound ahead of earlier ones can still be stored at its
            // own index; binding position 3 into an empty list adds four nulls, then sets index 3.
            while (folders.size() <= position) {
                folders.add(null);
            }
            folders.set(position, folder);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This platform layout supplies the text1 view that bindView fills with the folder
            // name.
            return inflater.inflate(android.R.layout.simple_list_item_1, null, true);
        }
    }
}
