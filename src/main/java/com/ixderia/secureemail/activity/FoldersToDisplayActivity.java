/*
 * Lets the user choose which folders of an account appear in the navigation drawer and in what
 * order, by filling in the hooks of AbstractFoldersSelectorActivity. Each row's check mark comes
 * from the shownInDrawer column. A tap writes the opposite flag to FolderDatabase, and a finished
 * drag stores the adapter's new order. The folders that are always kept depend on the account's
 * interface view type.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.FolderSelectAdapter;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.sync.FolderDatabase;
import com.ixderia.secureemail.oldcode.Account;

import java.util.ArrayList;
import java.util.List;

public class FoldersToDisplayActivity extends AbstractFoldersSelectorActivity {

    public static void select(Context context, Account account) {
        Intent intent = new Intent(context, FoldersToDisplayActivity.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        context.startActivity(intent);
    }

    @Override
    protected int getInfoMessage() {
        return R.string.folders_to_display_info;
    }

    @Override
    public void onDragDone() {
        try {
            // Both checked exceptions from the order update are only printed as stack traces.
            FolderDatabase.updateFoldersOrder(getAdapter().getFolderOrder());
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(FolderSelectAdapter.FolderViewHolder holder) {
            // Writes the negation of the row's current checked flag, so each tap flips the stored
            // state; the holder itself is not changed here.
            FolderDatabase.setShownInDrawer(holder.getFolder().id, !holder.getFolder().checked);
    }

    @Override
    public String getCheckField() {
        return DatabaseContract.Tables.FolderColumn.shownInDrawer.name();
    }

    @Override
    public boolean supportsSorting() {
        return true;
    }

    @Override
    public boolean includeContactsFolder() {
        return false;
    }

    @Override
    public List<String> getPermanentStandardFolders() {
        List<String> permanentStandardFolders = new ArrayList<>();
        // Each view type adds its exception list from DrawerModel. A view type outside these three
        // cases returns an empty list.
        switch (getAccount().getInterfaceViewType()){
        case  CHAT_VIEW: permanentStandardFolders.addAll(DrawerModel.CHAT_VIEW_EXCEPTIONS); break;
        case  SEPARATED_FOLDERS: permanentStandardFolders.addAll(DrawerModel.SEPARATED_FOLDERS_EXCEPTIONS); break;
        case  THREADED_VIEW: permanentStandardFolders.addAll(DrawerModel.THREADED_VIEW_EXCEPTIONS); break;
        }
        return permanentStandardFolders;
    }
}
