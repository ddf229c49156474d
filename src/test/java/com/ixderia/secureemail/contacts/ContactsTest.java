/*
 * Drives the contacts screen of the main activity from end to end under Robolectric. Each test
 * starts from the main activity with the contacts drawer item open, then works through real views,
 * menu items and dialogs. It then runs the ContactsService that the app started and checks both
 * the account's local contact store and the server copy, fetched by its sync id. A device contacts
 * provider is registered so the screen can list device contacts beside account contacts, and the
 * switcher picks which set is shown. The helpers find the contacts or favourites page among the
 * ContactsFragment's child fragments and wait until its list shows exactly the expected names.
 */
package com.ixderia.secureemail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.activity.SEContactDetails;
import com.ixderia.secureemail.activity.SECreateContact;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.activity.SelectEmailsActivity;
import com.ixderia.secureemail.adapter.contact.BaseContactAdapter;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.exchange.PropertySets;
import com.ixderia.secureemail.fragment.ContactsFragment;
import com.ixderia.secureemail.fragment.contacts.MainActivityContactsFragment;
import com.ixderia.secureemail.fragment.contacts.MainActivityFavoritesFragment;
import com.ixderia.secureemail.fragment.contacts.MultiChoiceContactsFragment;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.service.ContactsService;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.DeviceContactsProvider;
import com.independentsoft.exchange.Contact;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Application context used for content-resolver inserts and for the contact operations that
     * start services.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in every setup. Its uuid keys the local contact store, and its Exchange
     * service is the one the server checks use.
     */
    private Account mAccount;
    private SEMainActivity mMain;

    /** The contacts screen of the drawer, for an account, with the device's address book. */
    @Before
    public void contactsScreen() {
        // The contact editor's type spinners need Android's fire-on-change listener behaviour.
        // tearDown clears this property again so later tests get Robolectric's default.
        ContactsTestSupport.realSpinnerSelection();
        // Registers the provider under the contacts authority, so both the resolver inserts in
        // addDeviceContact and the screen's device-contact queries reach it.
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        // A fresh mail store means stored() can only find the contact made by the current test.
        TestAccounts.freshMailStore();
        mAccount = TestAccounts.create("alice@mail.test", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        // Granted before the activity is built, so the screen, the editor and the photo flow can
        // read and write contacts and files without a permission prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mMain = Robolectric.buildActivity(SEMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        // The contacts page is added asynchronously. The wait polls until that page exists and has
        // a view; otherwise page().getView() in the tests would throw.
        mMain.openPreviousFragment(DrawerModel.DrawerItem.CONTACTS);
        ContactsTestSupport.waitFor(() -> page() != null && page().getView() != null);
    }

    @After
    public void tearDown() {
        ContactsTestSupport.endRealSpinnerSelection();
    }

    private Fragment page() {
        // The contacts tab is the default page for the helpers that take no page argument.
        return page(MainActivityContactsFragment.class);
    }

    /** The contacts or the favourites page of the contacts screen. */
    private Fragment page(Class<? extends Fragment> pageClass) {
        // R.id.frame hosts the drawer's current screen. While it is not yet a ContactsFragment,
        // null is returned so waitFor keeps polling.
        Fragment contacts = mMain.getSupportFragmentManager().findFragmentById(R.id.frame);
        if (!(contacts instanceof ContactsFragment)) {
            return null;
        }
        // The contacts and favourites pages are children of ContactsFragment; the first child of
        // the requested class is returned.
        for (Fragment f : contacts.getChildFragmentManager().getFragments()) {
            if (pageClass.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** Waits for the list to show these contacts, in this order, and returns it. */
    private RecyclerView shows(String... names) {
        return shows(page(), names);
    }

    private RecyclerView shows(Fragment page, String... names) {
        // Each poll re-reads the adapter and rebuilds the shown names. On timeout, waitFor throws
        // an AssertionError.
        RecyclerView list = page.getView().findViewById(R.id.list);
        ContactsTestSupport.waitFor(() -> {
            BaseContactAdapter adapter = (BaseContactAdapter) list.getAdapter();
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                shown.append(adapter.getContact(i).getDisplayName()).append(',');
            }
            // The comparison is exact and ordered. For example, names {"Bob"} expects "Bob,", and
            // no names expects "", which means an empty list.
            return shown.toString().equals(names.length == 0 ? "" : String.join(",", names) + ",");
        });
        return list;
    }

    private void showAccountContacts() {
        showAccountContacts(page());
    }

    /**
     * Checking the switcher makes the page list the account's contacts instead of the device's.
     * Any test that expects account contacts calls this first.
     */
    private static void showAccountContacts(Fragment page) {
        ((SwitchCompat) page.getView().findViewById(R.id.contacts_switcher)).setChecked(true);
    }

    private void addDeviceContact(String name, String email) {
        // The raw contact belongs to a foreign account name and type, so the screen treats it as a
        // device contact rather than an account contact.
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "carol@phone.test");
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.example.phone");
        // parseId takes the new row id from the returned uri; both data rows must point at that
        // id.
        long rawId = ContentUris.parseId(mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        String[][] rows = {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name},
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email}};
        for (String[] row : rows) {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            data.put(ContactsContract.Data.MIMETYPE, row[0]);
            // DATA1 holds the display name for the structured-name row and the address for the
            // email row.
            data.put(ContactsContract.Data.DATA1, row[1]);
            mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        }
    }

    private Contact onServer(String syncId) throws ServiceException {
        // Throws ServiceException once the item is gone from the server; the deletion tests depend
        // on this.
        return ExchangeController.fetchContact(mAccount.makeExchangeService(), new ItemId(syncId));
    }

    @Test
    public void contactCreatedOnTheContactsScreenIsSavedToTheAccountAndListedApartFromDeviceContacts() throws Exception {
        addDeviceContact("Carol", "carol@phone.test");
        // With the switcher unchecked, the screen lists device contacts, so the device contact
        // shows before any account contact exists.
        shows("Carol");

        mMain.findViewById(R.id.fab).performClick();
        // Robolectric records the started intent instead of launching the editor, so the test
        // builds the editor from that intent itself.
        Intent create = Shadows.shadowOf(mMain).getNextStartedActivity();
        SECreateContact editor = Robolectric.buildActivity(SECreateContact.class, create).setup().get();
        ((EditText) editor.findViewById(R.id.name_field)).setText("Bob");
        LinearLayout emails = editor.findViewById(R.id.emails_list_view);
        ((EditText) emails.getChildAt(0).findViewById(R.id.email_field)).setText("Bob@mail.test");
        // The first email row already exists as child 0, but a phone row only appears after
        // add_phone is clicked.
        editor.findViewById(R.id.add_phone).performClick();
        LinearLayout phones = editor.findViewById(R.id.phones_list_view);
        ((EditText) phones.getChildAt(0).findViewById(R.id.phone_field)).setText("+100200");
        // clickMenuItem returns true when the item was handled. A finishing editor shows the save
        // was accepted.
        assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.ok));
        assertTrue(editor.isFinishing());

        // The save is carried out by ContactsService. runStarted waits until the service stops
        // itself, so the store and the server are final before the checks.
        ContactsTestSupport.runStarted(ContactsService.class);
        JwsContactInfo stored = ContactsTestSupport.stored(mAccount);
        // The address was typed with a capital letter and is stored in lower case.
        assertEquals("bob@mail.test", stored.email1Address);
        Contact contact = onServer(stored.getSyncId());
        assertEquals("Bob", contact.getGivenName());
        // The phone typed in the editor ends up as the server contact's business phone.
        assertEquals("+100200", contact.getBusinessPhone());

        showAccountContacts();
        // After switching to account contacts, only the new account contact is listed and the
        // device contact no longer shows.
        shows("Bob");
    }

    @Test
    public void contactWithoutNameOrAddressIsRefused() {
        // The editor is built directly with only the account uuid extra, so it opens on a blank
        // contact.
        SECreateContact editor = Robolectric.buildActivity(SECreateContact.class,
                new Intent().putExtra(ExtraKey.ACCOUNT_UUID.name(), mAccount.getUuid())).setup().get();
        LinearLayout emails = editor.findViewById(R.id.emails_list_view);
        ((EditText) emails.getChildAt(0).findViewById(R.id.email_field)).setText("bob@mail.test");
        // An address without a name is refused with the input_name_first toast. Next, a name
        // without an address is refused with input_email_first.
        Shadows.shadowOf(editor).clickMenuItem(R.id.ok);
        assertEquals(editor.getString(R.string.input_name_first), ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.name_field)).setText("Bob");
        ((EditText) emails.getChildAt(0).findViewById(R.id.email_field)).setText("");
        Shadows.shadowOf(editor).clickMenuItem(R.id.ok);
        assertEquals(editor.getString(R.string.input_email_first), ShadowToast.getTextOfLatestToast());

        // A refused save keeps the editor open and starts no ContactsService. The loop drains
        // every started service to check that none of them is ContactsService.
        assertFalse(editor.isFinishing());
        Intent started;
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().equals(ContactsService.class.getName()));
        }
    }

    /** Opens the details of the account's only contact from the list. */
    private SEContactDetails details() {
        // Expects the account to hold exactly one contact, named Bob. The details screen fills its
        // phone rows asynchronously, so the helper waits until at least one row exists.
        showAccountContacts();
        shows("Bob").getChildAt(0).performClick();
        Intent open = Shadows.shadowOf(mMain).getNextStartedActivity();
        SEContactDetails details = Robolectric.buildActivity(SEContactDetails.class, open).setup().visible().get();
        LinearLayout phones = details.findViewById(R.id.phones_view);
        ContactsTestSupport.waitFor(() -> phones.getChildCount() > 0);
        return details;
    }

    @Test
    public void detailsCallMailFavouriteAndDelete() throws Exception {
        // saveContact stores a given name, one email address and a mobile phone, then runs
        // ContactsService until it stops.
        JwsContactInfo bob = ContactsTestSupport.saveContact(mAccount);
        SEContactDetails details = details();

        ((LinearLayout) details.findViewById(R.id.phones_view)).getChildAt(0).performClick();
        Intent call = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The first phone row opens the dialer with a tel: uri of the stored number, and does not
        // place the call.
        assertEquals("tel:+100200", call.getDataString());
        ((LinearLayout) details.findViewById(R.id.secure_contacts)).getChildAt(0).performClick();
        Intent mail = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(SEMessageComposeHTML.class.getName(), mail.getComponent().getClassName());

        // Marking a favourite goes through ContactsService too. The local flag and the server's
        // extended favourite property must both read true afterwards.
        Shadows.shadowOf(details).clickMenuItem(R.id.add_to_favorites);
        ContactsTestSupport.runStarted(ContactsService.class);
        assertTrue(ContactsTestSupport.stored(mAccount).isFavorite);
        assertEquals("true", onServer(bob.getSyncId()).getExtendedProperty(PropertySets.FavoriteProperty.favoriteName).getValue());
        Fragment favourites = page(MainActivityFavoritesFragment.class);
        // The favourites page has its own switcher, so it must be switched to account contacts
        // separately.
        showAccountContacts(favourites);
        shows(favourites, "Bob");

        Shadows.shadowOf(details).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the callbacks posted by the confirmation dialog before the test checks
        // whether details is finishing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        ContactsTestSupport.runStarted(ContactsService.class);
        // With no names, shows waits until the list is empty.
        shows();
        try {
            onServer(bob.getSyncId());
            throw new AssertionError("still on the server");
        } catch (ServiceException expected) {
            // deleted there too
        }
    }

    @Test
    public void contactDeletedWhileContactsAreNotSavedOnTheServerStaysThere() throws Exception {
        JwsContactInfo bob = ContactsTestSupport.saveContact(mAccount);
        // The setting is saved through Preferences before the delete, so the service reads the new
        // value.
        mAccount.setSaveAccountContactsOnServer(false);
        mAccount.save(Preferences.getPreferences(mContext));

        // Deleted through ContactOperations directly: the contact leaves the local store, but the
        // server copy is kept.
        ContactOperations.deleteContact(mContext, mAccount, bob);
        ContactsTestSupport.runStarted(ContactsService.class);
        assertTrue(QueryHelper.getContactMap(mAccount.getUuid()).isEmpty());
        assertNotNull(onServer(bob.getSyncId()));
    }

    @Test
    public void editFromTheDetailsAddsAnAddressAndACustomField() throws Exception {
        JwsContactInfo bob = ContactsTestSupport.saveContact(mAccount);
        SEContactDetails details = details();
        Shadows.shadowOf(details).clickMenuItem(R.id.edit);
        Intent edit = Shadows.shadowOf(details).getNextStartedActivity();
        // The editor opened from details is expected to come up prefilled with the stored name.
        SECreateContact editor = Robolectric.buildActivity(SECreateContact.class, edit).setup().visible().get();
        assertEquals("Bob", ((EditText) editor.findViewById(R.id.name_field)).getText().toString());

        editor.findViewById(R.id.add_address).performClick();
        LinearLayout addresses = editor.findViewById(R.id.addresses_list_view);
        ((EditText) addresses.getChildAt(0).findViewById(R.id.street_field)).setText("1 Main St");
        editor.findViewById(R.id.add_custom).performClick();
        // The custom-field chooser is a dialog fragment, and idling commits its transaction so
        // findFragmentByTag can find it. Picking item 0 adds the spouse name field that the next
        // step fills.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fields = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(DialogType.SELECT_ADDERSS.name());
        ((AlertDialog) fields.getDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) editor.findViewById(R.id.spouse_name_field)).setText("Alice");
        assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.ok));
        // RESULT_OK is the result that details gets back from the editor.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());

        ContactsTestSupport.runStarted(ContactsService.class);
        assertEquals("Alice", ContactsTestSupport.stored(mAccount).spouseName);
        Contact contact = onServer(bob.getSyncId());
        // The address row's street is stored on the server as the business address street.
        assertEquals("1 Main St", contact.getBusinessAddressStreet());
        assertEquals("Alice", contact.getSpouseName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoPickedFromTheGalleryIsCroppedAndSaved() throws Exception {
        JwsContactInfo bob = ContactsTestSupport.saveContact(mAccount);
        SEContactDetails details = details();

        details.findViewById(R.id.change_acc_photo).performClick();
        // Idling commits the avatar picker dialog fragment. Its first item starts a chooser intent
        // for the gallery.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(DialogType.CHOOSE_AVATAR_PICKER.name());
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, 0, 0);
        Intent gallery = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        File picked = image(new File(mContext.getCacheDir(), "picked.jpg"));
        // The picked file is handed back as the gallery's result. The details screen reacts by
        // starting the crop library's activity.
        Shadows.shadowOf(details).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        // The crop activity's output uri is where the cropped image is expected. The test writes
        // an image there itself before returning RESULT_OK.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(cropped.getPath()));
        Shadows.shadowOf(details).receiveResult(crop, Activity.RESULT_OK, new Intent());

        ContactsTestSupport.runStarted(ContactsService.class);
        // The stored photoUri is the file uri of the cropped image, and the server contact now has
        // a downloadable photo.
        assertEquals(new File(cropped.getPath()).toURI().toString(), ContactsTestSupport.stored(mAccount).photoUri);
        assertNotNull(ExchangeController.downloadContactPhoto(mAccount.makeExchangeService(), onServer(bob.getSyncId()), "bob.jpg"));
    }

    @Test
    public void recipientsArePickedByAddressAndTheChoiceClosesWhenTheDeviceTurns() throws Exception {
        // Two addresses make the picker ask which one to use, rather than selecting the contact
        // outright.
        JwsContactInfo bob = new JwsContactInfo();
        bob.givenName = "Bob";
        bob.email1Address = "bob@mail.test";
        bob.email2Address = "bob@home.test";
        ContactOperations.createContact(mContext, mAccount, bob);
        ContactsTestSupport.runStarted(ContactsService.class);
        Intent pick = new Intent(mContext, SelectEmailsActivity.class)
                .putExtra(ExtraKey.ACCOUNT_UUID.name(), mAccount.getUuid())
                .putExtra(ExtraKey.CONTACTS.name(), new HashMap<String, String>());
        ActivityController<SelectEmailsActivity> picker = Robolectric.buildActivity(SelectEmailsActivity.class, pick).setup().visible();

        // A contact with two addresses asks which to take.
        TestAccounts.find(picker.get().getSupportFragmentManager(), MultiChoiceContactsFragment.class)
                .onItemClick(ContactsTestSupport.stored(mAccount));
        // Idling shows the address choice dialog fragment that onItemClick queued.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ((DialogFragment) picker.get().getSupportFragmentManager()
                .findFragmentByTag(DialogType.SELECT_ADDERSS.name())).getDialog();
        // Position 1 is the second address. Confirming leaves only that address in the selected
        // map.
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton("bob@home.test"), picker.get().getSelectedContactList().keySet());

        // Asked again, the device turns meanwhile: the choice closes, the picker stays.
        TestAccounts.find(picker.get().getSupportFragmentManager(), MultiChoiceContactsFragment.class)
                .onItemClick(ContactsTestSupport.stored(mAccount));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picker.get().getSupportFragmentManager().findFragmentByTag(DialogType.SELECT_ADDERSS.name()));
        // Only the orientation of a copy of the current configuration is changed. The
        // configuration change dismisses the choice dialog, while the picker activity itself
        // stays.
        Configuration landscape = new Configuration(picker.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        picker.configurationChange(landscape);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(picker.get().getSupportFragmentManager().findFragmentByTag(DialogType.SELECT_ADDERSS.name()));
    }

    /**
     * Writes an 8 by 8 JPEG at quality 90 and returns the same file, so calls can be chained.
     */
    private static File image(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
