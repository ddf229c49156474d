package com.ixderia.secureemail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;

import com.ixderia.securecontacts.SecurePackConstants;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.fragment.settings.AccountSettingsFragment;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.ContactsService;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.DeviceContactsProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceContactsSyncTest {

    /** Runs the contacts sync adapter as the sync manager does: bound, started, and waited for. */
    static void syncDeviceContacts(Account account) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter is kept for the life of the process; each test is a process of its own.
        Field adapterField = ContactsSyncAdapterService.class.getDeclaredField("sSyncAdapter");
        adapterField.setAccessible(true);
        // The receiver is null because the field is static; clearing it before create() means the
        // service built on the next line cannot pick up an adapter left in that field earlier.
        adapterField.set(null, null);
        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        // onBind is given the sync adapter action, and the binder it returns is wrapped as an
        // ISyncAdapter so the test can call startSync the way the system would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // Written by the onFinished callback and polled by waitFor below; it holds one SyncResult
        // once the sync has reported back.
        List<SyncResult> finished = new ArrayList<>();
        // The adapter takes calls from the system only: here the test is the sync manager.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The callback ignores heartbeats and records only the finish; the sync runs for the
        // contacts authority, the account as the account manager knows it, and no extras.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.add(result);
            }
        }, ContactsContract.AUTHORITY, account.getFromAccountManager(context), null);
        // Resets the calling uid right after startSync, so later binder calls in the test do not
        // also look as if they come from the system.
        ShadowBinder.reset();
        // Blocks until onFinished has added a result, so callers read the address book only after
        // the adapter has reported that it finished.
        ContactsTestSupport.waitFor(() -> !finished.isEmpty());
    }

    /** The device's data rows of the raw contacts of the account, as "mimetype|data1|data3|sync1". */
    static List<String> deviceRows(Account account) {
        List<String> rows = new ArrayList<>();
        // A null projection returns every column; rows are chosen by the raw contact's account
        // name, so only this account's contacts come back.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.RawContacts.ACCOUNT_NAME + " = ?", new String[]{account.getUsername()}, null)) {
            while (c.moveToNext()) {
                // Concatenating a null column gives the text "null", so a name row with no data3
                // reads as "<mimetype>|Bob|null|<sync id>".
                rows.add(c.getString(c.getColumnIndex("mimetype")) + "|" + c.getString(c.getColumnIndex("data1"))
                        + "|" + c.getString(c.getColumnIndex("data3")) + "|" + c.getString(c.getColumnIndex("sync1")));
            }
        }
        return rows;
    }

    @Test
    public void syncWritesTheAccountContactsToTheAddressBookAndTurningItOffRemovesThem() throws Exception {
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        TestAccounts.freshMailStore();
        Account account = TestAccounts.create("alice@mail.test", "Secret-pass1");
        JwsContactInfo bob = ContactsTestSupport.saveContact(account);

        syncDeviceContacts(account);

        List<String> rows = deviceRows(account);
        String id = bob.getSyncId();
        // Each expected row carries the contact's sync id in sync1, which ties every data row back
        // to the stored contact; the secure email row alone has a data3 label.
        assertTrue(rows.toString(), rows.contains(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "|Bob|null|" + id));
        assertTrue(rows.toString(), rows.contains(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "|+100200|null|" + id));
        assertTrue(rows.toString(), rows.contains(SecurePackConstants.SECUREEMAIL_MIME_TYPE + "|bob@mail.test|Mail to bob@mail.test|" + id));

        TestAccounts.bindable(MessageControlService.class);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        main.openPreviousFragment(DrawerModel.DrawerItem.ACCOUNT_SETTINGS);
        ContactsTestSupport.waitFor(() -> find(main) != null);
        SwitchPreferenceCompat sync = (SwitchPreferenceCompat) find(main).findPreference("sync_contacts");
        assertTrue(sync.isChecked());
        // The switch starts out checked, so this click turns contact sync off and brings up a
        // confirmation dialog tagged ERROR_DIALOG.
        sync.performClick();
        // Runs the posted main-looper work, so the dialog fragment has been committed before it is
        // looked up by tag.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag(DialogType.ERROR_DIALOG.name());
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the positive button run before the account's rows are counted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, deviceRows(account).size());
    }

    @Test
    public void contactWithCompanyAndOfficeGetsOneOrganizationRowWithBoth() throws Exception {
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        TestAccounts.freshMailStore();
        Account account = TestAccounts.create("alice@mail.test", "Secret-pass1");
        JwsContactInfo carol = new JwsContactInfo();
        carol.givenName = "Carol";
        carol.companyName = "Acme";
        carol.officeLocation = "Room 7";
        ContactOperations.createContact(RuntimeEnvironment.getApplication(), account, carol);
        ContactsTestSupport.runStarted(ContactsService.class);

        syncDeviceContacts(account);

        List<String> organizations = new ArrayList<>();
        // Selects by mimetype over all data rows, not by account; the exact list match fails if
        // company and office land in two rows, which would read "Acme|null" and "null|Room 7".
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext()) {
                organizations.add(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)) + "|"
                        + c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION)));
            }
        }
        assertEquals(List.of("Acme|Room 7"), organizations);
    }

    /**
     * Searches every fragment the activity holds, nested ones included, and returns null while the
     * settings screen is not shown yet.
     */
    private static AccountSettingsFragment find(SEMainActivity main) {
        return find(main.getSupportFragmentManager().getFragments());
    }

    /**
     * Depth-first: each fragment is checked, then its child fragments, and the first match wins;
     * an empty list gives null.
     */
    private static AccountSettingsFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            AccountSettingsFragment found = f instanceof AccountSettingsFragment ? (AccountSettingsFragment) f
                    : find(f.getChildFragmentManager().getFragments());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
