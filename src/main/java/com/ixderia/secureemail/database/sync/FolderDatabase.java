/*
 * Changes and reads folder rows through the app's content provider on folderUri, using the
 * application instance's ContentResolver. Each writer (ordering, drawer visibility, sync flag)
 * updates rows by _id and then sends a local SECUREEMAIL_FOLDERS_CHANGED broadcast. queryFolders
 * returns a cursor over one account's drawer-visible folders, sorted by foldersOrder.
 */
package com.ixderia.secureemail.database.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

import java.util.ArrayList;
import java.util.List;

import static com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn._id;
import static com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn.foldersOrder;
import static com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn.shownInDrawer;
import static com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn.standardFolderName;
import static com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn.synchronize;
import static com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn.userId;

/**
 * Helper class for folder manipulations.
 */
public class FolderDatabase {
	/**
	 * Each pair holds a folder _id and its new foldersOrder value. One update operation per pair
	 * is sent in a single batch to authority "com.ixderia.secureemail". An empty list sends an
	 * empty batch but still broadcasts, and an exception from applyBatch skips the broadcast.
	 */
	public static void updateFoldersOrder(List<Pair<Long, Integer>> orderedIds)
		throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();

		for (Pair<Long, Integer> pair : orderedIds) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.folderUri);
			builder.withSelection(_id.name() + " = ?", new String[]{ String.valueOf(pair.first) });
			builder.withValue(foldersOrder.name(), pair.second);

			ops.add(builder.build());
		}

		getResolver().applyBatch("com.ixderia.secureemail", ops);
		notifyFoldersChanged();
	}

	public static void setShownInDrawer(long folderId, boolean value) {
		ContentValues cv = new ContentValues();
		// Booleans are stored as 1 or 0, and queryFolders relies on 1 meaning shown. If no row has
		// the id, nothing changes, but the broadcast is still sent.
		cv.put(shownInDrawer.name(), value ? 1 : 0);
		String where = DatabaseContract.Tables.FolderColumn._id.name() + " = ?";

		getResolver().update(SecureEmailContentProvider.folderUri, cv, where, new String[]{ String.valueOf(folderId) });
		notifyFoldersChanged();
	}

	public static Cursor queryFolders(long accoundId, List<String> folderNameExceptions) {
		String filter = userId.name() + " = " + String.valueOf(accoundId) + " AND "
			+ shownInDrawer.name() + " = " + String.valueOf(1);
		for (String exc : folderNameExceptions) {
			// Each exclusion becomes a quoted SQL literal with its single quotes doubled: Bob's
			// gives standardFolderName <> 'Bob''s'. An empty list leaves only the account and
			// drawer conditions.
			filter += " AND " + standardFolderName.name() + " <> '" + String.valueOf(exc).replace("'", "''") + "'";
		}

		ContentResolver cr = getResolver();
		// A null projection returns all columns, sorted ascending by foldersOrder.
		return cr.query(SecureEmailContentProvider.folderUri, null,
			filter, null, foldersOrder.name());
	}

	private static void notifyFoldersChanged() {
		// The local broadcast reaches only receivers in this process that are registered for the
		// enum name.
		LocalBroadcastManager.getInstance(SecureEmailApplication.getInstance())
			.sendBroadcast(new Intent(AppEvent.SECUREEMAIL_FOLDERS_CHANGED.name()));
	}

	private static ContentResolver getResolver() {
		return SecureEmailApplication.getInstance().getContentResolver();
	}

	public static void setSynchronize(long folderId, boolean value) {
		ContentValues cv = new ContentValues();
		cv.put(synchronize.name(), value ? 1 : 0);
		String where = DatabaseContract.Tables.FolderColumn._id.name() + " = ?";

		getResolver().update(SecureEmailContentProvider.folderUri, cv, where, new String[]{ String.valueOf(folderId) });
		notifyFoldersChanged();
	}
}
