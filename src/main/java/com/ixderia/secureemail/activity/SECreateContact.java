/*
 * Screen for creating or editing a contact. Static launchers build intents that carry an account
 * UUID and either contact data or a database id; onCreate turns those, or an external edit intent
 * on a device raw contact, into mContact (the stored version), mContactData (the device
 * raw-contact data) and mIsNewContact. These three fill a ContactEditor form. The OK menu item
 * collects the form, validates it, and creates or updates the contact through ContactOperations;
 * for an existing contact it then sends the update to each linked raw contact's provider. Photo
 * picks arrive through AvatarController callbacks into mPhotoUri, and both date fields share one
 * date picker dialog through mDateView.
 */
package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.securecontacts.ContactInfo;
import com.ixderia.securecontacts.DeviceContactsUtils;
import com.ixderia.securecontacts.SecurePackConstants;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AvatarController;
import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.contact.editor.ContactEditor;
import com.ixderia.secureemail.contacts.ContactDeleter;
import com.ixderia.secureemail.database.ContactRepository;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class SECreateContact extends BaseActivity implements AvatarController.AvatarListener {

    /**
     * Intent extra keys: CONTACT_ID carries a long database id for editing, and CONTACT_DATA
     * carries a contact object that prefills a new contact.
     */
    private static final String CONTACT_ID = "ContactId";
    private static final String CONTACT_DATA = "ContactData";

    /**
     * Contact as loaded from the database or the device. On save it is compared with the form to
     * detect changes and supplies the sync id and _id for an update. It stays null for a plain new
     * contact.
     */
    private JwsContactInfo mContact;
    /**
     * Device contact data with its raw contact entries; notifyUpdates walks these entries after an
     * existing contact is saved.
     */
    private ContactInfo mContactData;
    /**
     * Stays true until an existing contact is loaded. It decides between create and update, sets
     * the title, and controls whether Delete is shown.
     */
    private boolean mIsNewContact = true;
    private ContactEditor mHolder;

    private ImageView mPhoto;
    private Uri mPhotoUri;
    /**
     * Date field that the date dialog writes back to. A click on the birthday or wedding field
     * sets it just before showDialog.
     */
    TextView mDateView;
    private static final int DIALOG_DATE = 1;

    ContactRepository.ContactStore mContactsQueryHelper;

    /**
     * Opens the screen for a new contact, prefilled from contact when one is given; with null the
     * form starts empty. CLEAR_TOP closes any activities above an existing instance of this screen
     * in the task.
     */
    public static void create(Context context, JwsContactInfo contact, String accountUuid) {
        Intent intent = new Intent(context, SECreateContact.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        if (contact != null) {
            intent.putExtra(CONTACT_DATA, contact);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Edits a contact by database id and returns a result to activity. onOptionsItemSelected sets
     * RESULT_OK only after a successful save.
     */
    public static void edit(Activity activity, long contactId, String accountUuid, int requestCode) {
        Intent i = new Intent(activity, SECreateContact.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(CONTACT_ID, contactId);
        activity.startActivityForResult(i, requestCode);
    }

    public static void edit(Context context, long contactId, String accountUuid) {
        Intent i = new Intent(context, SECreateContact.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(CONTACT_ID, contactId);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }


    /**
     * Picks an editor for a device contact. It prefers a raw contact from the secure email
     * package, and among those the one whose account name equals this account's username. Without
     * one, it uses the last secure-app raw contact seen before any email entry. If there is
     * neither, or the launch throws, it falls back to the system contacts editor.
     */
    public static void editDeviceContact(Context context, long contactId, String secureEmailAccount) {
        Intent emailDeviceEdit = null;
        Intent secureAppEdit = null;

        ArrayList<ContactInfo.RawContactEntry> rawContacts = DeviceContactsUtils.getRawContactsByContactId(context, contactId);
        Account secureEmail = Preferences.getPreferences(context).getAccount(secureEmailAccount);

        boolean emailPackageDetected = false;
        for (ContactInfo.RawContactEntry rawContact : rawContacts) {
            if ("com.ixderia.secureemail".equals(rawContact.packageName)) {
                emailDeviceEdit = rawContact.getEditContactIntent();
                emailPackageDetected = true;
                // On a username mismatch the scan continues, so when nothing matches, the last
                // email raw contact wins.
                if (secureEmail.getUsername().equals(rawContact.accountName)) {
                    break;
                }
            } else if (rawContact.isSecureApp && !emailPackageDetected) {
                secureAppEdit = rawContact.getEditContactIntent();
            }
        }

        Intent editIntent = null;
        if (emailDeviceEdit != null) {
            editIntent = emailDeviceEdit;
        } else if (secureAppEdit != null) {
            editIntent = secureAppEdit;
        }

        if (editIntent != null) {
            try {
                context.startActivity(editIntent);
            } catch (Exception ex) {
                AppLogger.logError(ex);
                // Clearing editIntent routes a failed launch into the system-editor fallback
                // below.
                editIntent = null;
            }

        }

        if (editIntent == null) {
            Intent i = new Intent(Intent.ACTION_EDIT);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
            i.setData(uri);
            // Extra read by the contacts editor so that it finishes once the save completes.
            i.putExtra("finishActivityOnSaveCompleted", true);
            try {
                context.startActivity(i);
            } catch (Exception ex) {
                AppLogger.logError(ex);
                Toast.makeText(context, R.string.no_handler_for_this_action, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.se_create_conact_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        // External edit intents carry a raw contact URI, and the account is resolved from that raw
        // contact's account name. Only non-empty contact data marks the contact as an existing
        // one.
        if ((Intent.ACTION_EDIT.equals(getIntent().getAction())
                || "com.ixderia.intent.action.EDIT_CONTACT".equals(getIntent().getAction()))
                && getIntent().getData() != null) {
            mContactData = DeviceContactsUtils.getContactDataByRawContact(this, getIntent().getData());
            if (!mContactData.isEmpty()) {
                mIsNewContact = false;
                final Preferences prefs = Preferences.getPreferences(this);
                setAccountOrFinish(prefs.getAccountByUserName(mContactData.accountName));
                getDeviceContact(mContactData.contactId);
            }

        } else if (extras != null) {
            // Launcher path: the account comes from the UUID extra.
            if (extras.containsKey(ExtraKey.ACCOUNT_UUID.name())) {
                Preferences prefs = Preferences.getPreferences(this);
                Account account = prefs.getAccount(extras.getString(ExtraKey.ACCOUNT_UUID.name()));
                setAccount(account);
            } else {
                finish();
            }

            // CONTACT_DATA wins over CONTACT_ID when both are present, and a prefilled contact is
            // still treated as new.
            if (extras.containsKey(CONTACT_DATA)) {
                mContact = (JwsContactInfo) extras.get(CONTACT_DATA);
                mIsNewContact = true;
            } else if (extras.containsKey(CONTACT_ID)) {
                long contactId = extras.getLong(CONTACT_ID);
                getExchangeContact(contactId);
                mIsNewContact = false;
            } else {
                mIsNewContact = true;
            }

            // Looks up device data by the contact's sync id, so that after an edit by id
            // notifyUpdates has raw contact entries to update.
            if (mContact != null) {
                mContactData = DeviceContactsUtils.getContactDataSyncId(this, mContact.getSyncId());
            }
        }

        if (mIsNewContact) {
            setTitle(getString(R.string.add_contact_action));
        } else {
            String name = mContact != null ? mContact.getDisplayName() : null;
            if (!StringUtils.isNullOrEmpty(name)) {
                setTitle(name);
            } else {
                setTitle(getString(R.string.edit_contact_action));
            }
        }
        // Built only after mContact and mContactData are settled, because the editor is filled
        // from them.
        mHolder = new ContactEditor(findViewById(R.id.main_view), this, mContact, mContactData);
        initGui();
    }

    /**
     * Loads the device contact, then finds the stored record by the raw contact's sync id and
     * copies its _id and sync id, so that a later update targets the stored row. Any failure,
     * including no stored match, shows a toast and ends the screen.
     */
    private void getDeviceContact(long contactId) {
        try {
            mContact = JwsContactInfo.getFromDeviceContacts(this, contactId);
            JwsContactInfo tmpContactInfo = ContactRepository.ContactStore.getContactInfo(mContactData.syncId);
            mContact._id = tmpContactInfo._id;
            mContact.syncId = mContactData.syncId;
        } catch (Exception ex) {
            showToast("Unable to edit contact." );
            finish();
        }
    }

    /**
     * Loads the row whose _id equals contactId. If no row matches, the activity finishes and
     * mContact stays null.
     */
    private void getExchangeContact(long contactId) {
        Cursor cursor = getContentResolver().query(SecureEmailContentProvider.contactUri, null, DatabaseContract.Tables.ContactColumns._id.name() + " = ?",
                new String[] { String.valueOf(contactId) }, null);

        if (cursor.moveToFirst()) {
            mContact = JwsContactUtil.buildFromDBCursor(cursor);
        } else {
            finish();
        }
        cursor.close();
    }

    private void initGui() {
        // Date
        mHolder.birthdayText.setOnClickListener(v -> {
            mDateView = mHolder.birthdayText;
            showDialog(DIALOG_DATE);
        });
        mHolder.weddingText.setOnClickListener(v -> {
            mDateView = mHolder.weddingText;
            showDialog(DIALOG_DATE);
        });

        setHomeButtonEnabled(true);

        mPhoto = findViewById(R.id.photo);
        // An existing photo becomes mPhotoUri, so setPhotoPath writes it into the saved contact
        // unless it is replaced or removed.
        if (mContact != null && !StringUtils.isNullOrEmpty(mContact.photoUri)) {
            mPhotoUri = Uri.parse(mContact.photoUri);
            mPhoto.setImageURI(mPhotoUri);
        }
        findViewById(R.id.change_acc_photo).setOnClickListener(v -> {
            onChangePhoto();
        });
    }

    private void onChangePhoto() {
        // The current time in milliseconds names the new avatar file, so each pick gets a fresh
        // name. The current photo path is handed to the picker.
        String filename = String.valueOf(System.currentTimeMillis());
        String photoPath = mPhotoUri != null ? mPhotoUri.getPath() : null;
        new AvatarController(this, filename, photoPath, this).showAvatarPicker();
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.se_contact_edit_option, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is hidden for new contacts because nothing stored exists to remove.
        if (mIsNewContact) {
            menu.findItem(R.id.delete).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.ok:
                // The screen closes only on success. On a validation failure or an unchanged
                // contact, a toast is shown and the screen stays open.
                boolean success = onSave();
                if (success) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case R.id.delete:
                onDeleteContact();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    private void onDeleteContact() {
        // Deletion goes through ContactDeleter's confirmation. onSuccess closes the screen, while
        // cancelling keeps it open.
        ContactDeleter deleter = new ContactDeleter(this, new ContactDeleter.DeleteCallback() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onCancel() { /* nothing to do here */ }
            });
        boolean isEnterprise = true;
        deleter.confirmDelete(getAccount(), mContact, isEnterprise);
    }

    private boolean onSave() {
        // Device raw contacts are notified only after the stored contact has been updated, and
        // only for existing contacts.
        boolean result = onSaveOnExchange();
        if (result) {
            if (!mIsNewContact) {
                onSaveToDevice();
            }
        }
        return result;
    }

    private void onSaveToDevice() {
        // Collects the form again instead of reusing the object built in onSaveOnExchange.
        JwsContactInfo contact = mHolder.collectContact();
        // As onSaveOnExchange sends it: with the chosen photo and the stored contact's sync id.
        setPhotoPath(contact);
        contact.setSyncId(mContact.syncId);

        boolean isEnterprise = true;
        notifyUpdates(contact, mContactData, isEnterprise);
    }

    private void notifyDelete() {
        Bundle params = new Bundle();
        for (ContactInfo.RawContactEntry rawEntry : mContactData.rawContactEntries) {
            params.putLong("raw_contact_id", rawEntry.rawContactId);
            try {
                if ("com.ixderia.securechat".equals(rawEntry.packageName)) {
                    getContentResolver().call(SecurePackConstants.SECURECHAT_EDIT_CONTACT_URI, "delete_contact", null, params);
                } else if ("com.ixderia.secureemail".equals(rawEntry.packageName)) {
                    getContentResolver().call(SecurePackConstants.SECUREEMAIL_EDIT_CONTACT_URI, "delete_contact", null, params);
                } else if ("com.ixderia.securevoice".equals(rawEntry.packageName)) {
                    getContentResolver().call(SecurePackConstants.SECUREVOICE_EDIT_CONTACT_URI, "delete_contact", null, params);
                }
            } catch (Exception ex) {
                AppLogger.logDebug("DeleteContact", "Unable to find " + rawEntry.packageName);
            }
        }
    }

    /**
     * Sends the contact as JSON to the edit provider matching each raw contact's package, calling
     * update_contact with that raw contact's id. Entries from other packages are skipped. The same
     * Bundle is reused, with raw_contact_id overwritten for each entry. A call that throws is
     * logged, and the remaining entries are still updated.
     */
    private void notifyUpdates(JwsContactInfo contact, ContactInfo contactData, boolean isEnterprise) {
        Bundle params = new Bundle();
        params.putString("contact", contact.toJson());
        for (ContactInfo.RawContactEntry rawEntry : contactData.rawContactEntries) {
            params.putLong("raw_contact_id", rawEntry.rawContactId);
            try {
                if ("com.ixderia.securechat".equals(rawEntry.packageName)) {
                    getContentResolver().call(SecurePackConstants.SECURECHAT_EDIT_CONTACT_URI, "update_contact", null, params);
                } else if ("com.ixderia.secureemail".equals(rawEntry.packageName)) {
                    getContentResolver().call(SecurePackConstants.SECUREEMAIL_EDIT_CONTACT_URI, "update_contact", null, params);
                } else if ("com.ixderia.securevoice".equals(rawEntry.packageName)) {
                    getContentResolver().call(SecurePackConstants.SECUREVOICE_EDIT_CONTACT_URI, "update_contact", null, params);
                }
            } catch (Exception ex) {
                AppLogger.logDebug("EditContact", "Unable to find " + rawEntry.packageName);
            }
        }
    }

    /**
     * Checks run in this order: each filled email must be well formed, then a given name or
     * surname must be present, then at least one email. Only the first failure is shown. For
     * example, an empty given name with a set surname, an empty email1 and a valid email2 passes.
     */
    private boolean onSaveOnExchange() {
        JwsContactInfo updateContact = mHolder.collectContact();
        boolean result = false;

        if (!isValidEmail(updateContact.email1Address)) {
            showToast(getString(R.string.email_not_valid));
        } else if (!isValidEmail(updateContact.email2Address)) {
            showToast(getString(R.string.email_not_valid));
        } else if (!isValidEmail(updateContact.email3Address)) {
            showToast(getString(R.string.email_not_valid));
        } else {
            boolean hasName = !(StringUtils.isNullOrEmpty(updateContact.givenName) && StringUtils.isNullOrEmpty(updateContact.surname));
            boolean hasEmail = !(StringUtils.isNullOrEmpty(updateContact.email1Address) && StringUtils.isNullOrEmpty(updateContact.email2Address) && StringUtils.isNullOrEmpty(updateContact.email3Address));
            if (!hasName) {
                showToast(getString(R.string.input_name_first));
            } else if (!hasEmail) {
                showToast(getString(R.string.input_email_first));
            } else {
                setPhotoPath(updateContact);
                if (mIsNewContact) {
                    ContactOperations.createContact(this, getAccount(), updateContact);
                    result = true;
                } else if (mContact != null) {
                    updateContact.setSyncId(mContact.syncId);
                    updateContact._id = mContact._id;
                    if (mContact.equals(updateContact)) {
                        showToast(getString(R.string.nothing_changed));
                    } else {
                        ContactOperations.updateContact(this, getAccount(), mContact, updateContact);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private void setPhotoPath(JwsContactInfo updateContact) {
        // With no photo chosen, the collected photoUri is left as it is.
        if (mPhotoUri != null) {
            updateContact.photoUri = mPhotoUri.toString();
        }
    }

    public static boolean isValidEmail(String target) {
        return StringUtils.isNullOrEmpty(target) || Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DATE) {
            // Parses text in d.m.yyyy form. For example, "5.12.1990" gives day 5, month 11 (zero
            // based) and year 1990. Any other text opens the picker at 1 January 2014.
            String date_selected = mDateView.getText().toString();

            int day = 1, month = 0, year = 2014;

            if (date_selected.matches("\\d\\d?\\.\\d\\d?\\.\\d\\d\\d\\d")) {
                String[] split = date_selected.split("\\.");
                day = Integer.parseInt(split[0]);
                month = Integer.parseInt(split[1]) - 1;
                year = Integer.parseInt(split[2]);
            }
            // Uses the themed alert-style dialog from API 22 on, and the default style below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                return new DatePickerDialog(this,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, myCallBack, year, month, day);
            } else {
                return new DatePickerDialog(this,
                        myCallBack, year, month, day);
            }
        } else {
            return super.onCreateDialog(id);
        }
    }

    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            if (mDateView != null) {
                // Writes the date back in the same d.m.yyyy form the parser accepts, adding 1 to
                // the zero-based month.
                mDateView.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
            }
        }
    };

    @Override
    public void onNewAvatar(File newAvatar) {
        AppLogger.logDebug("PHOTO", "PHOTO SIZE " + newAvatar.length());
        // The chosen file becomes mPhotoUri, which setPhotoPath applies to the contact on save.
        mPhotoUri = Uri.fromFile(newAvatar);
        mPhoto.setImageURI(mPhotoUri);
    }

    @Override
    public void onAvatarRemoved() {
        // A regular photo is kept and only a toast is shown. Otherwise mPhotoUri is cleared, so
        // setPhotoPath leaves the collected photoUri untouched on save.
        if (mContact != null && mContact.isRegularPhoto) {
            showToast(getString(R.string.default_user_photo));
        } else {
            mPhotoUri = null;
            mPhoto.setImageDrawable(null);
        }
    }
}
