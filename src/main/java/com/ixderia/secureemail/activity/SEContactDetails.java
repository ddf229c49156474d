/*
 * Shows one contact's details on a collapsing-toolbar screen, for either an Exchange contact held
 * in the app's own content provider or a device contact read from the Android contacts provider,
 * chosen by a boolean intent extra. open() builds the launch intent, onCreate copies the extras
 * into mLoaderBundle, and each onResume registers a change listener and restarts the loader.
 * onLoadFinished turns the first cursor row into a JwsContactInfo and, when it differs from the
 * one held, posts initData to rebuild every section. Menu actions, row clicks and avatar callbacks
 * all work on the shared mContact field, which stays null until the first load delivers a row.
 */
package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.securecontacts.DeviceContactsUtils;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AvatarController;
import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.contacts.ContactDeleter;
import com.ixderia.secureemail.database.DatabaseContract.Tables.ContactColumns;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.ContactsService;
import com.ixderia.secureemail.util.ContactIconLoader;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Acts as its own loader callbacks, as the click listener for secure-item rows, and as the avatar
 * picker's listener, so all three feed into or read from mContact.
 */
public class SEContactDetails extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AvatarController.AvatarListener {
    /**
     * Each of these two keys is used both in the launch intent and in mLoaderBundle, so the value
     * written by open() reaches onCreateLoader under the same name.
     */
    private static final String IS_EXCHANGE = "IsExchange";
    private static final String CONTACT_ID = "ContactData";
    /**
     * One loader id is shared by every restartLoader call, so each restart replaces the same
     * loader instead of stacking a new one.
     */
    private static final int CONTACT_LOADER_ID = 17;
    /**
     * Request code for the Exchange edit screen; onActivityResult closes this screen only when
     * this request comes back with RESULT_OK.
     */
    private static final int CONTACT_EDIT = 20;

    /**
     * Null until onLoadFinished stores the first contact; the edit and favorite menu actions skip
     * while it is null.
     */
    private JwsContactInfo mContact;

    private boolean mIsExchange;
    /**
     * Main-thread handler used to post initData after a load.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private CollapsingToolbarLayout mCollapsingToolbar;
    private TextView mAppBarSubtitle;
    private ImageView mPhoto;
    private MenuItem mAddToFavoritesButton;

    private LinearLayout mPhonesView;
    private LinearLayout mSecureContacts;
    /**
     * Carries the contact id and Exchange flag into onCreateLoader; filled in onCreate, before the
     * first onResume restarts the loader.
     */
    Bundle mLoaderBundle = new Bundle();
    private long mContactId;
    private String userUuid;


    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an instance of this screen already in the task is reused and
     * the activities above it are cleared.
     */
    public static void open(Context context, long contactId, String accountUuid, boolean isExchane) {
        Intent contactDetailsActivity = new Intent(context, SEContactDetails.class);
        contactDetailsActivity.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        contactDetailsActivity.putExtra(CONTACT_ID, contactId);
        contactDetailsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contactDetailsActivity.putExtra(IS_EXCHANGE, isExchane);
        context.startActivity(contactDetailsActivity);
    }

    @Override
    public boolean hasActionBar() {
        // The layout supplies its own Toolbar, which onCreate installs as the support action bar.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_details_material);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapse_toolbar);
        mAppBarSubtitle = (TextView) findViewById(R.id.app_bar_subtitle);
        Bundle extras = getIntent().getExtras();

        // Only the account uuid and contact id are required; a missing Exchange flag reads as
        // false through getBoolean, which selects the device-contact path.
        if (!extras.containsKey(ExtraKey.ACCOUNT_UUID.name())
                || !extras.containsKey(CONTACT_ID)) {
            finish();
        } else {
            mIsExchange = extras.getBoolean(IS_EXCHANGE);
            mContactId = extras.getLong(CONTACT_ID);
            userUuid = extras.getString(ExtraKey.ACCOUNT_UUID.name());
            setAccountOrFinish(Preferences.getPreferences(this).getAccount(userUuid));
            // The bundle must be filled here because onResume hands it to restartLoader on the
            // very first resume.
            mLoaderBundle.putLong(CONTACT_ID, mContactId);
            mLoaderBundle.putBoolean(IS_EXCHANGE, mIsExchange);
            initGui();
        }

    }

    /**
     * Looks up the views that initData later refills, and sets up the header differently per
     * source.
     */
    private void initGui() {
        mPhoto = (ImageView) findViewById(R.id.photo);
        mPhonesView = (LinearLayout) findViewById(R.id.phones_view);
        mSecureContacts = (LinearLayout) findViewById(R.id.secure_contacts);

        setHomeButtonEnabled(true);
        LinearLayout iconsLayout = (LinearLayout) findViewById(R.id.icons_layout);
        // Cleared before account icons are added, so only the icons added here appear.
        iconsLayout.removeAllViews();
        ImageButton changePhotoButton = (ImageButton) findViewById(R.id.change_acc_photo);
        // Only Exchange contacts get a working change-photo button; device contacts hide it and
        // show their account icons instead.
        if (mIsExchange) {
            changePhotoButton.setOnClickListener(v -> onChangePhoto());
        } else {
            changePhotoButton.setVisibility(View.GONE);
            ContactIconLoader.addAccountIcons(mContactId, this, getLayoutInflater(), iconsLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.se_contact_details_option, menu);
        // Kept for updateFavoriteButton; it stays null until the menu is created, which can happen
        // after the contact has loaded.
        mAddToFavoritesButton = menu.findItem(R.id.add_to_favorites);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after the invalidateOptionsMenu call at
        // the end of initData, so the icon tracks the loaded favorite flag.
        updateFavoriteButton();
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateFavoriteButton() {
        // Both checks are needed because the menu and the contact arrive in either order.
        if (mAddToFavoritesButton != null && mContact != null) {
            Drawable icon = UiUtils.getThemeDrawable(this,
                    mContact.isFavorite ? R.attr.iconActionBarRemoveFromFavorites : R.attr.iconActionBarAddToFavorites);
            mAddToFavoritesButton.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; unknown ids fall through to the base class result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.delete:
                onDeleteContact();
                break;
            case R.id.edit:
                if (mContact == null) {
                    break;
                }
                if (mIsExchange) {
                    // Only the Exchange edit passes a request code, so only that path can close
                    // this screen through onActivityResult.
                    SECreateContact.edit(this, this.mContact._id, userUuid, CONTACT_EDIT);
                } else {
                    SECreateContact.editDeviceContact(this, mContact._id, userUuid);
                }
                break;
            case R.id.add_to_favorites:
                if (mContact == null) {
                    break;
                }
                // The in-memory flag flips first and is then written to the matching store.
                // Example: isFavorite false becomes true, markAsFavorite is called with true, and
                // the icon switches to the remove-from-favorites drawable.
                mContact.isFavorite = !mContact.isFavorite;
                if (mIsExchange) {
                    ContactsService.markAsFavorite(this, getAccount().getUuid(), mContact, mContact.isFavorite);
                } else {
                    DeviceContactsUtils.markAsFavorite(this, mContact._id, mContact.isFavorite);

                }
                updateFavoriteButton();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * ContactDeleter asks for confirmation; on success this screen finishes, and cancelling leaves
     * it open and unchanged.
     */
    private void onDeleteContact() {
        new ContactDeleter(this, new ContactDeleter.DeleteCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess() {
                SEContactDetails.this.finish();
            }
        }).confirmDelete(getAccount(), mContact, mIsExchange);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful Exchange edit closes the details screen rather than reloading it here.
        if (requestCode == CONTACT_EDIT && resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds every section from mContact; each container is cleared first, so repeated loads
     * replace the rows instead of adding to them.
     */
    private void initData() {
        if (!StringUtils.isNullOrEmpty(mContact.getDisplayName())) {
            this.mCollapsingToolbar.setTitle(mContact.getDisplayName());
        } else {
            this.mCollapsingToolbar.setTitle("");
        }

        // Photo source priority: photoUri, then non-empty decoded photoImg bytes, then the theme's
        // default avatar.
        if (!StringUtils.isNullOrEmpty(mContact.photoUri)) {
            mPhoto.setImageURI(Uri.parse(mContact.photoUri));
        } else if (mContact.photoImg != null && mContact.photoImg.length > 0) {
            mPhoto.setImageBitmap(BitmapFactory.decodeByteArray(mContact.photoImg, 0, mContact.photoImg.length));
        } else {
            mPhoto.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr.defaultAvatarBackground));
        }

        mSecureContacts.removeAllViews();
        // A new list is built, so adding the email rows and sorting leave mContact.securePackItems
        // itself unchanged.
        ArrayList<JwsContactInfo.SecurePackItem> securePackItems = new ArrayList<>(mContact.securePackItems);

        // Each non-empty address of the three email slots becomes a SECUREEMAIL row whose summary
        // is the mail_to string.
        if (!StringUtils.isNullOrEmpty(mContact.email1Address)) {
            securePackItems.add(new JwsContactInfo.SecurePackItem(JwsContactInfo.SecurePackItemType.SECUREEMAIL, getString(R.string.mail_to, mContact.email1Address), mContact.email1Address, mContact.getDisplayName()));
        }

        if (!StringUtils.isNullOrEmpty(mContact.email2Address)) {
            securePackItems.add(new JwsContactInfo.SecurePackItem(JwsContactInfo.SecurePackItemType.SECUREEMAIL, getString(R.string.mail_to, mContact.email2Address), mContact.email2Address, mContact.getDisplayName()));

        }
        if (!StringUtils.isNullOrEmpty(mContact.email3Address)) {
            securePackItems.add(new JwsContactInfo.SecurePackItem(JwsContactInfo.SecurePackItemType.SECUREEMAIL, getString(R.string.mail_to, mContact.email3Address), mContact.email3Address, mContact.getDisplayName()));
        }

        // Null items go last; items whose upn values are both set and differ are ordered by upn;
        // otherwise they are ordered by type, with a null type after a set one. Example: upn "b"
        // before upn "a" gives "a" first; equal upn values fall back to enum declaration order of
        // type.
        Collections.sort(securePackItems, new Comparator<JwsContactInfo.SecurePackItem>() {
            @Override
            public int compare(JwsContactInfo.SecurePackItem o1, JwsContactInfo.SecurePackItem o2) {
                int result = 1;
                if (o1 == null) {
                    return result;
                }

                if (o2 == null) {
                    return -1;
                }

                if (o1.upn != null && o2.upn != null && !o1.upn.equals(o2.upn)) {
                    result = o1.upn.compareTo(o2.upn);
                } else if (o1.type != null) {
                    if (o2.type == null) {
                        result = -1;
                    } else {
                        result = o1.type.compareTo(o2.type);
                    }
                }
                return result;
            }
        });
        // i counts rows added so a divider follows every row except the last; three items give
        // row, divider, row, divider, row.
        int i = 0;
        for (JwsContactInfo.SecurePackItem securePackItem : securePackItems) {
            View item = this.getLayoutInflater().inflate(R.layout.contact_details_material_secure_item, this.mSecureContacts, false);
            ((ImageView) item.findViewById(R.id.icon)).setImageResource(securePackItem.type.getDrawable());
            ((TextView) item.findViewById(R.id.summary)).setText(securePackItem.summary);
            ((ImageView) item.findViewById(R.id.action)).setImageResource(securePackItem.type.getActionDrawable());
            item.setTag(securePackItem);
            item.setOnClickListener(this);
            mSecureContacts.addView(item);
            i++;
            if (i == securePackItems.size()) {
                continue;
            }
            View deliver = this.getLayoutInflater().inflate(R.layout.contact_details_material_deliver, this.mSecureContacts, false);
            mSecureContacts.addView(deliver);
        }

        LinearLayout mainInfo = (LinearLayout) findViewById(R.id.main_info);
        mainInfo.removeAllViews();

        // The name row is always attempted; fillField adds nothing when the value is empty.
        fillField(mainInfo, R.string.name, mContact.getDisplayName());

        mPhonesView.removeAllViews();
        // The whole phones block is hidden when there are no numbers, and shown again on a later
        // load that has some.
        if (mContact.phones.isEmpty()) {
            mPhonesView.setVisibility(View.GONE);
        } else {
            mPhonesView.setVisibility(View.VISIBLE);
            i = 0;
            for (Map.Entry<JwsContactInfo.PhoneTypes, String> entry : mContact.phones.entrySet()) {
                View item = this.getLayoutInflater().inflate(R.layout.contact_details_material_item, this.mPhonesView, false);
                ((TextView) item.findViewById(R.id.field_name)).setText(this.getResources().getStringArray(R.array.phone_types_entries)[entry.getKey().ordinal()]);
                ((TextView) item.findViewById(R.id.field_data)).setText(entry.getValue());
                ((ImageView) item.findViewById(R.id.action)).setImageResource(R.drawable.se_bt_call_voice);
                // The raw number is stored as the tag for mPhoneListener to dial.
                item.setTag(entry.getValue());
                item.setOnClickListener(mPhoneListener);
                mPhonesView.addView(item);
                i++;
                if (i == mContact.phones.size()) {
                    continue;
                }
                View deliver = this.getLayoutInflater().inflate(R.layout.contact_details_material_deliver, this.mPhonesView, false);
                mPhonesView.addView(deliver);
            }
        }


        // The subtitle combines job title and company; see setSubTitle.
        setSubTitle(mContact.title, mContact.companyName);

        LinearLayout otherView = (LinearLayout) findViewById(R.id.other_view);
        otherView.removeAllViews();

        fillField(otherView, R.string.contact_field_job_title, mContact.title);
        fillField(otherView, R.string.contact_field_company, mContact.companyName);
        fillField(otherView, R.string.contact_field_assistant, mContact.assistantName);
        fillField(otherView, R.string.contact_field_manager, mContact.manager);
        fillField(otherView, R.string.contact_field_department, mContact.department);
        fillField(otherView, R.string.contact_field_office, mContact.officeLocation);
        fillAddress(otherView, R.string.address_type_work, mContact.businessAddress);
        fillAddress(otherView, R.string.address_type_home, mContact.homeAddress);
        fillAddress(otherView, R.string.address_type_other, mContact.otherAddress);
        fillField(otherView, R.string.contact_field_im_address, mContact.IMAddress);
        fillField(otherView, R.string.contact_field_birthday, mContact.birthday);
        fillField(otherView, R.string.contact_field_spouse_name, mContact.spouseName);
        fillField(otherView, R.string.contact_field_wedding_day, mContact.weddingAnniversary);
        fillField(otherView, R.string.notes, mContact.notes);

        // Triggers onPrepareOptionsMenu, which refreshes the favorite icon for the newly loaded
        // contact.
        invalidateOptionsMenu();
    }

    /**
     * A string of the current time in milliseconds is the id handed to AvatarController; the
     * existing photoUri is passed only when isRegularPhoto is false, otherwise null.
     */
    private void onChangePhoto() {
        String contactId = String.valueOf(System.currentTimeMillis());
        AvatarController controller = new AvatarController(this, contactId, mContact.isRegularPhoto ? null : mContact.photoUri, this);
        controller.showAvatarPicker();
    }

    //region click listeners
    private View.OnClickListener mPhoneListener = (v) -> {
        // ACTION_DIAL opens the dialer with the trimmed number filled in without placing the call;
        // a failure to start it is logged and shown as a toast.
        String phone = "tel:" + ((String) v.getTag()).trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phone));
        try {
            startActivity(intent);
        } catch (Exception e) {
            AppLogger.logError(e);
            showToast("Unable to start dialer.");
        }
    };

    /**
     * The tag is the label/value Pair set by fillField; first becomes the clip label and second
     * the copied text.
     */
    private View.OnClickListener mCopyClickListener = (v) -> {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        Pair<String, String> pair = (Pair<String, String>) v.getTag();
        ClipData clip = ClipData.newPlainText(pair.first, pair.second);
        clipboard.setPrimaryClip(clip);
        this.showToast(this.getString(R.string.toast_copied_to_clipboard));
    };
    //endregion

    //region UI helpers
    private boolean fillField(LinearLayout view, int id, String value) {
        boolean result;
        if (!StringUtils.isNullOrEmpty(value)) {
            View item = this.getLayoutInflater().inflate(R.layout.contact_details_material_item, view, false);
            ((TextView) item.findViewById(R.id.field_data)).setText(value);
            ((TextView) item.findViewById(R.id.field_name)).setText(id);
            item.setTag(new Pair<>(this.getString(id), value));
            item.setOnClickListener(mCopyClickListener);
            view.addView(item);
            View delivery = this.getLayoutInflater().inflate(R.layout.contact_details_material_deliver_borderles, view, false);
            view.addView(delivery);
            result = true;
        } else {
            result = false;
        }

        return result;


    }

    /**
     * A null or empty address becomes an empty string, so fillField skips the row.
     */
    private boolean fillAddress(LinearLayout view, int id, JwsContactInfo.Address address) {
        String value = "";
        if (address != null && !address.isEmpty()) {
            value = address.getAddress();
        }
        return fillField(view, id, value);
    }

    /**
     * Joins the non-empty parts with a slash. Example: "Engineer" and "Sales" give
     * "Engineer/Sales"; only "Sales" gives "Sales"; neither gives empty text.
     */
    private void setSubTitle(String title, String company) {
        String subtitle = "";
        if (!StringUtils.isNullOrEmpty(title)) {
            subtitle += title;
        }
        if (!StringUtils.isNullOrEmpty(company)) {
            if (!StringUtils.isNullOrEmpty(subtitle)) {
                subtitle += "/";
            }
            subtitle += company;
        }
        mAppBarSubtitle.setText(subtitle);
    }
    //endregion

    @Override
    public void onClick(View v) {
        // Only SecurePackItem tags are acted on: email rows open the composer, others start the
        // item's intent, and a missing handler shows a toast naming the summary; any other
        // exception is only logged.
        try {
            if (v.getTag() != null) {
                if (v.getTag() instanceof JwsContactInfo.SecurePackItem) {
                    JwsContactInfo.SecurePackItem item = (JwsContactInfo.SecurePackItem) v.getTag();

                    if (item.type == JwsContactInfo.SecurePackItemType.SECUREEMAIL) {
                        SEMessageComposeHTML.compose(this, getAccount(), item.getEmailField());
                    } else {
                        Intent intent = item.getIntent();

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppLogger.logError(e);
                            this.showToast(this.getString(R.string.cannot_do_action_update_app, item.summary), true);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.logError(ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Exchange contacts listen for the local SECUREEMAIL_ITEMS_CHANGED broadcast; device
        // contacts observe RawContacts and its descendant URIs. The loader is restarted on every
        // resume so edits made elsewhere show up on return.
        if (mIsExchange) {
            IntentFilter filter = new IntentFilter(
                    AppEvent.SECUREEMAIL_ITEMS_CHANGED.name());
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        } else {
            getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, mContactsContentObserver);
        }
        getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, mLoaderBundle, this);

    }

    @Override
    protected void onPause() {
        // Unregisters whichever listener onResume registered; mIsExchange is set only in onCreate,
        // so the pair always matches.
        if (mIsExchange) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        } else {
            getContentResolver().unregisterContentObserver(mContactsContentObserver);
        }
        super.onPause();
    }

    /**
     * Callbacks run on the main looper; every change callback simply restarts the loader, which
     * reloads the whole contact.
     */
    private ContentObserver mContactsContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            // Also restarts the loader whenever the framework asks this question, and keeps the
            // base answer.
            SEContactDetails.this.getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, mLoaderBundle, SEContactDetails.this);
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            SEContactDetails.this.getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, mLoaderBundle, SEContactDetails.this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            SEContactDetails.this.getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, mLoaderBundle, SEContactDetails.this);

        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Exchange contacts query the app provider by _id and exclude rows whose state equals the
        // DELETED ordinal. Example: id 42 binds "42" to the placeholder. Device contacts query all
        // columns of the Data rows whose CONTACT_ID matches.
        long contactId = bundle.getLong(CONTACT_ID);
        Loader<Cursor> result;

        if (mIsExchange) {
            result = new CursorLoader(this,
                    SecureEmailContentProvider.contactUri,
                    null,
                    ContactColumns._id.name() + " = ?" + " AND " + ContactColumns.state.name() + " <> " + SystemFolders.MessageState.DELETED.ordinal(),
                    new String[]{String.valueOf(contactId)},
                    null);
        } else {
            String clause = ContactsContract.Data.CONTACT_ID + " = ?";
            String[] selectArgs = new String[]{String.valueOf(contactId)};
            result = new CursorLoader(
                    this,
                    ContactsContract.Data.CONTENT_URI,
                    null,// Which columns to return.
                    clause,
                    selectArgs,
                    null);
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor, such as a deleted or DELETED-state contact, closes the screen.
        if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {
            JwsContactInfo contact;
            if (mIsExchange) {
                // The Exchange cursor is read by JwsContactUtil; the device cursor is handed the
                // id from the intent as well.
                contact = JwsContactUtil.buildFromDBCursor(cursor);
            } else {
                contact = JwsContactInfo.getFromDeviceContacts(cursor, mContactId);
            }

            // Skips the rebuild when a restart yields an equal contact, so repeated change
            // notifications do not redraw the screen.
            if (!contact.equals(mContact)) {
                mContact = contact;
                // initData runs later on the main looper, after mContact already holds the new
                // value.
                mHandler.post(() -> initData());
            }
        } else {
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The chosen file is shown at once, then saved as its file URI string; any exception is only
     * logged, so the preview can stay even if saving fails.
     */
    @Override
    public void onNewAvatar(File newAvatarFile) {
        try {
            Uri file = Uri.fromFile(newAvatarFile);
            mPhoto.setImageURI(file);
            ContactOperations.updateContactPhoto(this, getAccount(), mContact, newAvatarFile.toURI().toString());
        } catch (Exception e) {
            AppLogger.logError(e);
        }
    }

    @Override
    public void onAvatarRemoved() {
        // A regular photo is not removed, only reported by toast; otherwise the stored photo is
        // cleared with null and the default avatar shown.
        if (mContact.isRegularPhoto) {
            this.showToast(this.getString(R.string.default_user_photo));
        } else {
            ContactOperations.updateContactPhoto(this, getAccount(), mContact, (String) null);
            mPhoto.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr.defaultAvatarBackground));
        }
    }

    /**
     * Any SECUREEMAIL_ITEMS_CHANGED broadcast reloads this contact, whichever item changed.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SEContactDetails.this.getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, mLoaderBundle, SEContactDetails.this);
        }
    };
}
