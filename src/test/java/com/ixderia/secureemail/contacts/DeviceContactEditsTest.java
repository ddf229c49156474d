/*
 * Checks that edits made to an account contact from the device address book side reach both the
 * account's local store and the server. Setup saves a contact, syncs it into the registered
 * contacts provider, and finds the raw contact whose SYNC1 column holds the contact's sync id. One
 * test edits through SECreateContact, opened with ACTION_EDIT on that raw contact's uri. The other
 * calls the edit provider's update_contact and delete_contact methods as another app would, then
 * runs UpdateContactService and ContactsService before checking.
 */
package com.ixderia.secureemail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.ixderia.securecontacts.SecurePackConstants;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SECreateContact;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.ContactsService;
import com.ixderia.secureemail.service.UpdateContactService;
import com.ixderia.standin.DeviceContactsProvider;
import com.independentsoft.exchange.ItemId;

@RunWith(RobolectricTestRunner.class)
public class DeviceContactEditsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Account mAccount;
    /**
     * The raw contact that the sync created for the saved contact. Both tests address the contact
     * through this id.
     */
    private long mRawContactId;

    /** An account contact, synced to the device's address book. */
    @Before
    public void syncedContact() throws Exception {
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        TestAccounts.freshMailStore();
        mAccount = TestAccounts.create("alice@mail.test", "Secret-pass1");
        JwsContactInfo bob = ContactsTestSupport.saveContact(mAccount);
        DeviceContactsSyncTest.syncDeviceContacts(mAccount);
        // The sync writes the account contact's sync id into SYNC1, which is how the raw row is
        // matched back to the contact.
        try (Cursor c = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
                ContactsContract.RawContacts.SYNC1 + " = ?", new String[]{bob.getSyncId()}, null)) {
            assertTrue(c.moveToFirst());
            mRawContactId = c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
        }
    }

    @After
    public void tearDown() {
        // Cleared after every test, though only the editor test sets the property.
        ContactsTestSupport.endRealSpinnerSelection();
    }

    private JwsContactInfo stored() {
        return ContactsTestSupport.stored(mAccount);
    }

    private String surnameOnServer() throws Exception {
        // Reads the sync id from the store at each call, then fetches the current server copy.
        return ExchangeController.fetchContact(mAccount.makeExchangeService(), new ItemId(stored().getSyncId())).getSurname();
    }

    @Test
    public void editOfTheRawContactInTheContactEditorReachesTheAccount() throws Exception {
        // The contact editor's type spinners need the fire-on-change listener behaviour.
        ContactsTestSupport.realSpinnerSelection();
        Uri raw = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, mRawContactId);
        // The class name is set explicitly, so the edit intent targets the app's own editor with
        // the raw contact uri and type.
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(raw, ContactsContract.RawContacts.CONTENT_ITEM_TYPE)
                .setClassName(mContext, SECreateContact.class.getName());
        SECreateContact editor = Robolectric.buildActivity(SECreateContact.class, edit).setup().get();
        assertEquals("Bob", ((EditText) editor.findViewById(R.id.name_field)).getText().toString());
        ((EditText) editor.findViewById(R.id.surname_field)).setText("Builder");
        assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.ok));
        assertTrue(editor.isFinishing());

        ContactsTestSupport.runStarted(ContactsService.class);
        assertEquals("Builder", stored().surname);
        assertEquals("Builder", surnameOnServer());
    }

    @Test
    public void companionAppUpdatesAndDeletesThroughTheEditProvider() throws Exception {
        // The JSON round trip gives an independent copy, so changing the surname leaves the stored
        // object untouched.
        JwsContactInfo changed = JwsContactInfo.fromJson(stored().toJson());
        changed.surname = "Builder";
        Bundle update = new Bundle();
        update.putString("contact", changed.toJson());
        update.putLong("raw_contact_id", mRawContactId);
        // The update bundle carries the full contact as JSON plus the raw contact id.
        // UpdateContactService and then ContactsService both have to run before the store and the
        // server reflect the change.
        mContext.getContentResolver().call(SecurePackConstants.SECUREEMAIL_EDIT_CONTACT_URI, "update_contact", null, update);
        ContactsTestSupport.runStarted(UpdateContactService.class);
        ContactsTestSupport.runStarted(ContactsService.class);
        assertEquals("Builder", stored().surname);
        assertEquals("Builder", surnameOnServer());

        // The sync id is read before the delete, because stored() has nothing to return once the
        // store is empty.
        String syncId = stored().getSyncId();
        Bundle delete = new Bundle();
        delete.putLong("raw_contact_id", mRawContactId);
        // A delete needs only the raw contact id.
        mContext.getContentResolver().call(SecurePackConstants.SECUREEMAIL_EDIT_CONTACT_URI, "delete_contact", null, delete);
        ContactsTestSupport.runStarted(UpdateContactService.class);
        ContactsTestSupport.runStarted(ContactsService.class);
        assertTrue(QueryHelper.getContactMap(mAccount.getUuid()).isEmpty());
        try {
            ExchangeController.fetchContact(mAccount.makeExchangeService(), new ItemId(syncId));
            throw new AssertionError("still on the server");
        } catch (com.independentsoft.exchange.ServiceException expected) {
            // deleted there too
        }
    }
}
