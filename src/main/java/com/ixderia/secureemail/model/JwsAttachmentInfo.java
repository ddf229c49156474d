package com.ixderia.secureemail.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class JwsAttachmentInfo implements Serializable {

	public enum DownloadState {
		Downloaded,
		Downloading,
		NotDownloaded
	}

	private static final long serialVersionUID = 4210398751011728715L;
	public String             attachmentId;
	public int                _id;
	public String             name;
	/**
	 * Kept as a string; getContentValues writes only its path into the filePath column, and
	 * buildFromCursor rebuilds it from that column as a file URI.
	 */
	public String             uri;
	public String             state;
	public String             messageId;
	public long               contentSize;
	public String             contentType;
	public String             contentLocation;
	public String             contentId;
	public String             userId;
	/**
	 * Not written by getContentValues itself; the filePath column is filled from uri instead.
	 */
	public String             filePath;
	/**
	 * Boxed so it can be null: getContentValues skips it when null and otherwise writes 1 or 0.
	 */
	public Boolean            isInline;

	/**
	 * Starts as NotDownloaded and is reset by buildFromCursor from the file system on every read.
	 */
	public transient DownloadState downloadState = DownloadState.NotDownloaded;

	/**
	 * Null fields are left out, so an update with the result only sets the columns present. _id
	 * and downloadState are never written.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		if (attachmentId != null) values.put(DatabaseContract.Tables.AttachmentColumns.attachmentId.name(), attachmentId);
		if (name != null) values.put(DatabaseContract.Tables.AttachmentColumns.name.name(), name);
		if (state != null) values.put(DatabaseContract.Tables.AttachmentColumns.state.name(), state);
		if (messageId != null) values.put(DatabaseContract.Tables.AttachmentColumns.messageId.name(), messageId);
		// A size of 0 is treated like an unset value and is not written.
		if (contentSize != 0) values.put(DatabaseContract.Tables.AttachmentColumns.contentSize.name(), contentSize);
		if (contentLocation != null) values.put(DatabaseContract.Tables.AttachmentColumns.contentLocation.name(), contentLocation);
		if (uri != null) values.put(DatabaseContract.Tables.AttachmentColumns.filePath.name(), Uri.parse(uri).getPath());
		if (contentType != null) values.put(DatabaseContract.Tables.AttachmentColumns.contentType.name(), contentType);
		if (userId != null) values.put(DatabaseContract.Tables.AttachmentColumns.userId.name(), userId);
		if (contentId != null) values.put(DatabaseContract.Tables.AttachmentColumns.contentId.name(), contentId);
		if (isInline != null) values.put(DatabaseContract.Tables.AttachmentColumns.isInline.name(), isInline ? 1 : 0);

		return values;
	}

	/**
	 * Reads the cursor's current row. Each column is first looked up with getColumnIndex, and -1
	 * means it is not in the projection, so a narrower query leaves those fields at their
	 * defaults.
	 */
	public static JwsAttachmentInfo buildFromCursor(Cursor cursor) {
		JwsAttachmentInfo attachmentInfo = new JwsAttachmentInfo();

		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.attachmentId.name()) != -1)
			attachmentInfo.attachmentId = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.attachmentId.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.name.name()) != -1)
			attachmentInfo.name = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.name.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentLocation.name()) != -1)
			attachmentInfo.contentLocation = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentLocation.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentSize.name()) != -1)
			attachmentInfo.contentSize = cursor.getLong(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentSize.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns._id.name()) != -1)
			attachmentInfo._id = cursor.getInt(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns._id.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentType.name()) != -1)
			attachmentInfo.contentType = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentType.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.filePath.name()) != -1) {
			attachmentInfo.filePath = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.filePath.name()));
			// uri is set only for a non-empty path, which makes it the file-URI form of the stored
			// path that getContentValues wrote from uri.
			if (!StringUtils.isNullOrEmpty(attachmentInfo.filePath))
				attachmentInfo.uri = Uri.fromFile(new File(attachmentInfo.filePath)).toString();
		}
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.userId.name()) != -1)
			attachmentInfo.userId = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.userId.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.state.name()) != -1)
			attachmentInfo.state = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.state.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.messageId.name()) != -1)
			attachmentInfo.messageId = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.messageId.name()));
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentId.name()) != -1)
			attachmentInfo.contentId = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.contentId.name()));
		// Values other than 0 or 1 match no case and leave isInline null.
		if (cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.isInline.name()) != -1)
			switch (cursor.getInt(cursor.getColumnIndex(DatabaseContract.Tables.AttachmentColumns.isInline.name()))) {
				case 0:
					attachmentInfo.isInline = false;
					break;
				case 1:
					attachmentInfo.isInline = true;
					break;
			}

		// The existence check runs against the file system at read time. A row whose file has
		// since been deleted therefore reads as NotDownloaded.
		if ((attachmentInfo.filePath != null) && (new File(attachmentInfo.filePath).exists()))
			attachmentInfo.downloadState = DownloadState.Downloaded;
		else
			attachmentInfo.downloadState = DownloadState.NotDownloaded;

		return attachmentInfo;
	}

	/**
	 * Returns an empty list for a null or empty cursor. Starting with moveToFirst makes the
	 * cursor's earlier position irrelevant. The cursor is left open.
	 */
	public static ArrayList<JwsAttachmentInfo> buildArrayFromCursor(Cursor cursor) {
		ArrayList<JwsAttachmentInfo> list = new ArrayList<>();
		if ((cursor != null) && (cursor.moveToFirst()))
			do {
				list.add(buildFromCursor(cursor));
			} while ((cursor.moveToNext()));
		return list;
	}

	public static ArrayList<JwsAttachmentInfo> buildArrayFromCursorCache(Cursor cursor) {
		ArrayList<JwsAttachmentInfo> list = new ArrayList<>();
		if ((cursor != null) && (cursor.moveToFirst())) {
			do {
				JwsAttachmentInfo attachmentInfo = buildFromCursor(cursor);
				attachmentInfo.uri = "content://media" + attachmentInfo.filePath;
				list.add(attachmentInfo);
			} while (cursor.moveToNext());
		}
		return list;
	}

	/**
	 * Built from filePath, not from uri, and returns Uri.EMPTY rather than null when there is no
	 * path.
	 */
	public Uri getFileUri() {
		if (StringUtils.isNullOrEmpty(filePath)) {
			return Uri.EMPTY;
		} else {
			return Uri.fromFile(new File(filePath));
		}
	}

	@Override
	public String toString() {
		return "JwsAttachmentInfo{" +
				"attachmentId='" + attachmentId + '\'' +
				", _id=" + _id +
				", name='" + name + '\'' +
				", uri='" + uri + '\'' +
				", state='" + state + '\'' +
				", messageId='" + messageId + '\'' +
				", contentSize=" + contentSize +
				", contentType='" + contentType + '\'' +
				", contentLocation='" + contentLocation + '\'' +
				", contentId='" + contentId + '\'' +
				", userId='" + userId + '\'' +
				", filePath='" + filePath + '\'' +
				", downloadState=" + downloadState +
				'}';
	}
}
