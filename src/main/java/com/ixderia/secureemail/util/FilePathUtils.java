package com.ixderia.secureemail.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves raw file paths for media document URIs.
 */
public class FilePathUtils {

    /**
     * Query the given Uri for a filePath. Only supports media provider document URIs.
     *
     * @param context - an Android {@link Context}
     * @param uri - the {@link Uri} to query
     * @return the file path, or null if it could not be found or is not accessible
     */
    public static String getFilePath(Context context, Uri uri) {
        // DocumentsContract exists only from API 19, so the check stops older devices from
        // reaching it.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if (isMediaDocument(uri)) {
                // This is a MediaProvider uri
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids of this provider have the form type:id. The first part picks the
                // media table and the second is the row id.
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri preferredUri = null;
                if ("image".equals(type)) {
                    preferredUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    preferredUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    preferredUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (preferredUri == null) {
                    return null;
                }

                // Do a direct database query for the file path to get a raw file path
                return queryDataColumn(context, preferredUri,
                        MediaStore.Images.ImageColumns._ID + "=?", new String[] { split[1] });
            }
        }

        return null;
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query returns no cursor
     * or no rows. The cursor is always closed.
     */
    private static String queryDataColumn(
            Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.ImageColumns.DATA;
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(
                    uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            } else
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
