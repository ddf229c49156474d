/*
 * Provider that serves no data: every query, insert, update, delete and getType call throws
 * UnsupportedOperationException, and call() is the only working entry point, relaying each request
 * to UpdateContactService as a started service Intent. The method string becomes the Intent action
 * and the extras go along, so the service decides what to do.
 */
package com.ixderia.securecontacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ixderia.secureemail.service.UpdateContactService;

public class ContactsContentProvider extends ContentProvider {
    /**
     * Names shared with callers for bundle keys and call methods; call() itself does not check the
     * method against METHOD_UPDATE or METHOD_DELETE.
     */
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_CONTACT_ID = "raw_contact_id";

    public static final String METHOD_UPDATE = "update_contact";
    public static final String METHOD_DELETE = "delete_contact";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not used");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not used");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not used");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not used");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not used");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Intent intent = new Intent(getContext(), UpdateContactService.class);
        intent.setAction(method);
        intent.putExtras(extras);
        getContext().startService(intent);
        // The work runs later in the service, so the caller gets an empty Bundle at once, with no
        // result of the update or delete.
        return new Bundle();
    }
}
