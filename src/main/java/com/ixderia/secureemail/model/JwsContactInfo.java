/*
 * Holds one contact in public fields and converts it between the app's sources. buildEwsContact
 * copies the fields into a server Contact, and getFromDeviceContacts folds contacts-provider Data
 * rows into a new instance through readDataRow and its helpers. VCardCodec formats the contact for
 * saveToVCardFile, and Gson serialises it for toJson and fromJson. Phones are keyed by PhoneTypes,
 * and dates stay strings until parseDate turns them into Date for the server. equals and hashCode
 * both compare the JSON form, so a change to any field makes two instances unequal.
 */
package com.ixderia.secureemail.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.google.gson.Gson;
import com.ixderia.securecontacts.SecurePackConstants;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.VCardCodec;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.Contact;
import com.independentsoft.exchange.ContactPropertyPath;
import com.independentsoft.exchange.PropertyPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A contact as the mail server keeps it: names, up to three addresses, phones by kind, three postal
 * addresses, IM handles, dates ("dd.MM.yyyy"), photo and the actions of the secure apps. Built from
 * server contacts, the app database (JwsContactUtil), device contacts and vCards, and turned back
 * into each of them.
 */
public class JwsContactInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Format of birthday and weddingAnniversary, shared with JwsContactUtil.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    /**
     * -1 marks a contact without a device row; getFromDeviceContacts sets it to the device contact
     * id.
     */
    public long _id = -1;
    /**
     * The server's item id; a contact made here carries a local id of its own until the server
     * gives it one, so the stores can find it before that.
     */
    public String syncId = UUID.randomUUID().toString();
    public int version;
    public boolean isFavorite;
    /**
     * True when the photo is the contact's own picture rather than one chosen in this app.
     */
    public boolean isRegularPhoto;

    public String givenName;
    public String middleName;
    public String surname;
    public String nickname;

    public String email1Address;
    public EmailType email1Type;
    public String email2Address;
    public EmailType email2Type;
    public String email3Address;
    public EmailType email3Type;

    public String title;
    public String companyName;
    public String department;
    public String officeLocation;
    public String profession;
    public String manager;
    public String assistantName;
    public String assistantPhone;
    public String spouseName;

    /**
     * Insertion order is kept, so a contact read from the device lists phones in the order their
     * rows came; each kind holds at most one number, since addPhone never overwrites.
     */
    public Map<PhoneTypes, String> phones = new LinkedHashMap<>();

    public Address businessAddress;
    public Address homeAddress;
    public Address otherAddress;

    public String IMAddress;
    public String IMAddress2;
    public String IMAddress3;

    /**
     * Stored as text, e.g. "05.03.1990"; buildEwsContact parses it with parseDate, and a value in
     * any other form reaches the server as null.
     */
    public String birthday;
    public String weddingAnniversary;
    public String notes;

    public String photoUri;
    public byte[] photoImg;

    /**
     * buildEwsContact copies none of these to the server contact.
     */
    public ArrayList<SecurePackItem> securePackItems = new ArrayList<>();

    /**
     * Kinds of phone numbers, as the server names them. The order is that of the
     * phone_types_entries labels.
     */
    public enum PhoneTypes {
        businessPhone,
        businessPhone2,
        homePhone,
        homePhone2,
        mobilePhone,
        businessFax,
        homeFax,
        callbackPhone,
        carPhone,
        companyPhone,
        otherPhone,
        otherFax
    }

    /**
     * Kinds of e-mail address. Upn is the address of an account of the secure apps; device contacts
     * store it as a custom type labelled with the app name.
     */
    public enum EmailType {
        Home(CommonDataKinds.Email.TYPE_HOME),
        Work(CommonDataKinds.Email.TYPE_WORK),
        Other(CommonDataKinds.Email.TYPE_OTHER),
        Upn(CommonDataKinds.Email.TYPE_CUSTOM);

        /**
         * The contacts-provider type the kind maps to; only getStringRes reads it.
         */
        private final int mDeviceType;

        EmailType(int deviceType) {
            mDeviceType = deviceType;
        }

        public int getStringRes() {
            // Upn maps to TYPE_CUSTOM, so its label is the app name; toEmailType compares a custom
            // row's label with this same string to recognise Upn.
            return this == Upn ? R.string.app_name : CommonDataKinds.Email.getTypeLabelResource(mDeviceType);
        }
    }

    /**
     * Kinds of postal address, with the server properties of their parts. The order is that of
     * the address_types_entries labels.
     */
    public enum AddressType {
        /**
         * Each constant carries the server property paths for its city, country, postal code,
         * state and street, in that constructor order.
         */
        WORK(ContactPropertyPath.BUSINESS_ADDRESS_CITY, ContactPropertyPath.BUSINESS_ADDRESS_COUNTRY,
                ContactPropertyPath.BUSINESS_ADDRESS_POSTAL_CODE, ContactPropertyPath.BUSINESS_ADDRESS_STATE,
                ContactPropertyPath.BUSINESS_ADDRESS_STREET),
        HOME(ContactPropertyPath.HOME_ADDRESS_CITY, ContactPropertyPath.HOME_ADDRESS_COUNTRY,
                ContactPropertyPath.HOME_ADDRESS_POSTAL_CODE, ContactPropertyPath.HOME_ADDRESS_STATE,
                ContactPropertyPath.HOME_ADDRESS_STREET),
        OTHER(ContactPropertyPath.OTHER_ADDRESS_CITY, ContactPropertyPath.OTHER_ADDRESS_COUNTRY,
                ContactPropertyPath.OTHER_ADDRESS_POSTAL_CODE, ContactPropertyPath.OTHER_ADDRESS_STATE,
                ContactPropertyPath.OTHER_ADDRESS_STREET);

        private final PropertyPath mCityPath;
        private final PropertyPath mCountryPath;
        private final PropertyPath mPostalCodePath;
        private final PropertyPath mStatePath;
        private final PropertyPath mStreetPath;

        AddressType(PropertyPath cityPath, PropertyPath countryPath, PropertyPath postalCodePath,
                    PropertyPath statePath, PropertyPath streetPath) {
            mCityPath = cityPath;
            mCountryPath = countryPath;
            mPostalCodePath = postalCodePath;
            mStatePath = statePath;
            mStreetPath = streetPath;
        }

        public PropertyPath getCityPath() {
            return mCityPath;
        }

        public PropertyPath getCountryPath() {
            return mCountryPath;
        }

        public PropertyPath getPostalCodePath() {
            return mPostalCodePath;
        }

        public PropertyPath getStatePath() {
            return mStatePath;
        }

        public PropertyPath getStreetPath() {
            return mStreetPath;
        }
    }

    public static class Address implements Serializable {
        private static final long serialVersionUID = 1L;

        public AddressType type;
        /**
         * The whole address as one text, when the source gives one.
         */
        public String address;
        public String addressStreet;
        public String addressCity;
        public String addressState;
        public String addressPostalCode;
        public String addressCountry;

        /**
         * Null and empty strings count alike, so an Address whose six parts are all "" is empty.
         */
        public boolean isEmpty() {
            return StringUtils.isNullOrEmpty(address)
                    && StringUtils.isNullOrEmpty(addressStreet)
                    && StringUtils.isNullOrEmpty(addressCity)
                    && StringUtils.isNullOrEmpty(addressState)
                    && StringUtils.isNullOrEmpty(addressPostalCode)
                    && StringUtils.isNullOrEmpty(addressCountry);
        }

        /**
         * The whole address when known, else its parts joined line by line: street, city with
         * state and postal code, country.
         */
        public String getAddress() {
            // A whole-address text, when present, is returned even if the separate parts disagree
            // with it.
            if (!StringUtils.isNullOrEmpty(address)) {
                return address;
            }
            StringBuilder sb = new StringBuilder();
            appendLine(sb, addressStreet);
            // City "Springfield", state "IL" and code "62701" give "Springfield IL 62701"; a
            // missing part adds no extra space, because joinNonEmpty skips it.
            appendLine(sb, joinNonEmpty(" ", addressCity, addressState, addressPostalCode));
            appendLine(sb, addressCountry);
            // With every part empty the result is "".
            return sb.toString();
        }

        /**
         * Skips empty lines and adds a newline only between lines, so the text never starts or
         * ends with a break.
         */
        private static void appendLine(StringBuilder sb, String line) {
            if (!StringUtils.isNullOrEmpty(line)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        }
    }

    /**
     * The secure apps that can be reached at an address, each with the Intent the app listens to.
     * Constants are compared by order when items are sorted.
     */
    public enum SecurePackItemType {
        SECUREEMAIL(SecurePackConstants.SECUREEMAIL_INTENT, android.R.drawable.sym_action_email, android.R.drawable.ic_menu_send),
        SECURECHAT(SecurePackConstants.SECURECHAT_INTENT, android.R.drawable.sym_action_chat, android.R.drawable.ic_menu_send),
        SECUREVOICE(SecurePackConstants.SECUREVOICE_INTENT, android.R.drawable.sym_action_call, android.R.drawable.ic_menu_call);

        /**
         * Action of the Intent built by SecurePackItem.getIntent, which reads it directly.
         */
        private final String mAction;
        private final int mDrawable;
        private final int mActionDrawable;

        SecurePackItemType(String action, int drawable, int actionDrawable) {
            mAction = action;
            mDrawable = drawable;
            mActionDrawable = actionDrawable;
        }

        public int getDrawable() {
            return mDrawable;
        }

        public int getActionDrawable() {
            return mActionDrawable;
        }
    }

    /**
     * One action row of a contact: which app, the text shown and the address (upn) the app is
     * started with.
     */
    public static class SecurePackItem implements Serializable {
        private static final long serialVersionUID = 1L;

        public SecurePackItemType type;
        /**
         * Id of the device contacts data row it was read from, -1 when built here.
         */
        public long id = -1;
        /**
         * Text shown on the row; the device import takes it from the DATA3 column.
         */
        public String summary;
        public String upn;
        public String displayName;

        /**
         * Leaves id at -1, the value for an item not read from the device.
         */
        public SecurePackItem(SecurePackItemType type, String summary, String upn, String displayName) {
            this.type = type;
            this.summary = summary;
            this.upn = upn;
            this.displayName = displayName;
        }

        /**
         * Leaves displayName null; getFromDeviceContacts fills it once all rows are read.
         */
        public SecurePackItem(SecurePackItemType type, long id, String summary, String upn) {
            this.type = type;
            this.id = id;
            this.summary = summary;
            this.upn = upn;
        }

        public String getEmailField() {
            return upn;
        }

        public Intent getIntent() {
            // The upn is always put, even when null; the display name only when it is set.
            Intent intent = new Intent(type.mAction);
            intent.putExtra(SecurePackConstants.SECUREPACK_EXTRA_UPN, upn);
            if (displayName != null) {
                intent.putExtra(SecurePackConstants.SECUREPACK_EXTRA_DISPLAY_NAME, displayName);
            }
            return intent;
        }
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    /**
     * Given, middle and surname joined by spaces; "" when none is set.
     */
    public String getDisplayName() {
        // Given "Ann", no middle name and surname "Lee" give "Ann Lee"; a missing part adds no
        // separator.
        return joinNonEmpty(" ", givenName, middleName, surname);
    }

    /**
     * The display name, else the nickname, else the first address, else "".
     */
    public String getDisplayNameOrNickname() {
        String name = getDisplayName();
        if (StringUtils.isNullOrEmpty(name)) {
            name = nickname;
        }
        // The count check guards getEmails()[0], which would throw on an empty array.
        if (StringUtils.isNullOrEmpty(name) && getEmailCount() > 0) {
            name = getEmails()[0];
        }
        return name == null ? "" : name;
    }

    /**
     * First character of getDisplayNameOrNickname in upper case, "" for an empty name.
     */
    public String getFirstLetter() {
        String name = getDisplayNameOrNickname().trim();
        // Trimmed first so a leading space does not become the letter; the default locale decides
        // the upper case.
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * The non-empty addresses in slot order.
     */
    public String[] getEmails() {
        ArrayList<String> emails = new ArrayList<>(3);
        // Empty slots are skipped, so with slot 1 empty and slot 2 set, the result starts with
        // slot 2's address.
        for (String email : new String[]{email1Address, email2Address, email3Address}) {
            if (!StringUtils.isNullOrEmpty(email)) {
                emails.add(email);
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    public int getEmailCount() {
        // Builds the whole array on each call.
        return getEmails().length;
    }

    /**
     * Puts the address in the first free slot, typed Other. Addresses already held (ignoring
     * case) and addresses beyond the third are dropped.
     */
    public void addEmail(String email) {
        addEmail(email, EmailType.Other);
    }

    private void addEmail(String email, EmailType type) {
        if (StringUtils.isNullOrEmpty(email)) {
            return;
        }
        for (String present : getEmails()) {
            if (present.equalsIgnoreCase(email)) {
                return;
            }
        }
        // Slots fill in the order 1, 2, 3, and the type goes with its address; a fourth distinct
        // address falls through every branch and is lost.
        if (StringUtils.isNullOrEmpty(email1Address)) {
            email1Address = email;
            email1Type = type;
        } else if (StringUtils.isNullOrEmpty(email2Address)) {
            email2Address = email;
            email2Type = type;
        } else if (StringUtils.isNullOrEmpty(email3Address)) {
            email3Address = email;
            email3Type = type;
        }
    }

    /**
     * Case-insensitive search in names, nickname and addresses.
     */
    public boolean contains(String text) {
        // An empty search term matches every contact.
        if (StringUtils.isNullOrEmpty(text)) {
            return true;
        }
        String needle = text.toLowerCase(Locale.getDefault());
        // Only the joined name, nickname and the three addresses are searched; phones, company and
        // notes are not.
        for (String value : new String[]{getDisplayName(), nickname, email1Address, email2Address, email3Address}) {
            if (value != null && value.toLowerCase(Locale.getDefault()).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the address in the field of its type.
     */
    public void setAddress(Address address) {
        // The type must be set, since a switch on a null enum throws NullPointerException; OTHER
        // takes the default branch.
        switch (address.type) {
            case WORK:
                businessAddress = address;
                break;
            case HOME:
                homeAddress = address;
                break;
            default:
                otherAddress = address;
                break;
        }
    }

    /**
     * Writes the VCardCodec text as UTF-8 and replaces what the file held; any exception, from
     * formatting or from I/O, is logged and gives false.
     */
    public boolean saveToVCardFile(File file) {
        try {
            String vcard = VCardCodec.format(this);
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(vcard.getBytes("UTF-8"));
            } finally {
                // Closed in finally so the stream is released even when write throws; the outer
                // catch then still returns false.
                out.close();
            }
            return true;
        } catch (Exception e) {
            AppLogger.logError(e);
            return false;
        }
    }

    public String toJson() {
        // A new Gson on each call; every non-static, non-transient field is serialised, photo
        // bytes included.
        return new Gson().toJson(this);
    }

    public static JwsContactInfo fromJson(String json) {
        return new Gson().fromJson(json, JwsContactInfo.class);
    }

    /**
     * A new server contact with this contact's values; the server assigns its id.
     */
    public Contact buildEwsContact() {
        // Not copied: _id, syncId, version, favourite flag, photo and secure-app items.
        Contact contact = new Contact();
        contact.setGivenName(givenName);
        contact.setMiddleName(middleName);
        contact.setSurname(surname);
        contact.setNickname(nickname);

        contact.setEmail1Address(email1Address);
        // The enum name is sent as the type text, e.g. "Work"; an unset type stays null.
        contact.setEmail1Type(email1Type != null ? email1Type.name() : null);
        contact.setEmail2Address(email2Address);
        contact.setEmail2Type(email2Type != null ? email2Type.name() : null);
        contact.setEmail3Address(email3Address);
        contact.setEmail3Type(email3Type != null ? email3Type.name() : null);

        contact.setTitle(title);
        contact.setCompanyName(companyName);
        contact.setDepartment(department);
        contact.setOfficeLocation(officeLocation);
        contact.setProfession(profession);
        contact.setManager(manager);
        contact.setAssistantName(assistantName);
        contact.setAssistantPhone(assistantPhone);
        contact.setSpouseName(spouseName);

        contact.setInstantMessengerAddress1(IMAddress);
        contact.setInstantMessengerAddress2(IMAddress2);
        contact.setInstantMessengerAddress3(IMAddress3);

        // Only the five parts are copied; the whole-address text in Address.address is not sent.
        if (businessAddress != null) {
            contact.setBusinessAddressStreet(businessAddress.addressStreet);
            contact.setBusinessAddressCity(businessAddress.addressCity);
            contact.setBusinessAddressState(businessAddress.addressState);
            contact.setBusinessAddressPostalCode(businessAddress.addressPostalCode);
            contact.setBusinessAddressCountry(businessAddress.addressCountry);
        }
        if (homeAddress != null) {
            contact.setHomeAddressStreet(homeAddress.addressStreet);
            contact.setHomeAddressCity(homeAddress.addressCity);
            contact.setHomeAddressState(homeAddress.addressState);
            contact.setHomeAddressPostalCode(homeAddress.addressPostalCode);
            contact.setHomeAddressCountry(homeAddress.addressCountry);
        }
        if (otherAddress != null) {
            contact.setOtherAddressStreet(otherAddress.addressStreet);
            contact.setOtherAddressCity(otherAddress.addressCity);
            contact.setOtherAddressState(otherAddress.addressState);
            contact.setOtherAddressPostalCode(otherAddress.addressPostalCode);
            contact.setOtherAddressCountry(otherAddress.addressCountry);
        }

        // A kind missing from the map gives null, which leaves that server phone unset.
        contact.setBusinessPhone(phones.get(PhoneTypes.businessPhone));
        contact.setBusinessPhone2(phones.get(PhoneTypes.businessPhone2));
        contact.setHomePhone(phones.get(PhoneTypes.homePhone));
        contact.setHomePhone2(phones.get(PhoneTypes.homePhone2));
        contact.setMobilePhone(phones.get(PhoneTypes.mobilePhone));
        contact.setBusinessFax(phones.get(PhoneTypes.businessFax));
        contact.setHomeFax(phones.get(PhoneTypes.homeFax));
        contact.setCallbackPhone(phones.get(PhoneTypes.callbackPhone));
        contact.setCarPhone(phones.get(PhoneTypes.carPhone));
        contact.setCompanyPhone(phones.get(PhoneTypes.companyPhone));
        contact.setOtherPhone(phones.get(PhoneTypes.otherPhone));
        contact.setOtherFax(phones.get(PhoneTypes.otherFax));

        // A string in another format gives null here, and parseDate logs it.
        contact.setBirthday(parseDate(birthday));
        contact.setWeddingAnniversary(parseDate(weddingAnniversary));

        // An empty note sends no body.
        if (!StringUtils.isNullOrEmpty(notes)) {
            contact.setBody(new Body(notes, BodyType.TEXT));
        }
        return contact;
    }

    /**
     * Reads a device contact from the contacts provider's Data rows.
     */
    public static JwsContactInfo getFromDeviceContacts(Context context, long contactId) {
        // Every column is requested, so readDataRow can read whichever column each mime type uses.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        // A null cursor yields a contact that holds only the id.
        if (cursor == null) {
            JwsContactInfo contact = new JwsContactInfo();
            contact._id = contactId;
            return contact;
        }
        try {
            return getFromDeviceContacts(cursor, contactId);
        } finally {
            cursor.close();
        }
    }

    /**
     * Folds the Data rows of one device contact (one row per data item, any position) into a
     * contact. Rows of other contacts in the cursor are skipped; the cursor is not closed.
     */
    public static JwsContactInfo getFromDeviceContacts(Cursor cursor, long contactId) {
        JwsContactInfo contact = new JwsContactInfo();
        contact._id = contactId;
        // The Upn label is looked up once per contact, not once per row.
        String upnLabel = SecureEmailApplication.getInstance().getString(EmailType.Upn.getStringRes());
        String displayNamePrimary = null;

        // Rewinds so that rows the caller has already read are folded in too.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Long rowContactId = getLong(cursor, ContactsContract.Data.CONTACT_ID);
            // A row without the CONTACT_ID column counts as this contact's; only a row with a
            // different id is skipped.
            if (rowContactId != null && rowContactId != contactId) {
                continue;
            }
            // The display name and the photo come from the first row that has a value.
            if (displayNamePrimary == null) {
                displayNamePrimary = getString(cursor, ContactsContract.Data.DISPLAY_NAME_PRIMARY);
            }
            if (contact.photoUri == null) {
                contact.photoUri = getString(cursor, ContactsContract.Data.PHOTO_URI);
            }
            Long starred = getLong(cursor, ContactsContract.Data.STARRED);
            // Any row with STARRED equal to 1 marks the contact a favourite.
            if (starred != null && starred == 1) {
                contact.isFavorite = true;
            }
            contact.readDataRow(cursor, upnLabel);
        }
        // A photo from the device counts as the contact's own picture.
        contact.isRegularPhoto = contact.photoUri != null;

        // When the structured name gave no parts, the provider's full display name goes into
        // givenName whole, e.g. "Ann Lee" as the given name.
        if (StringUtils.isNullOrEmpty(contact.getDisplayName())) {
            contact.givenName = displayNamePrimary;
        }
        // Each item took the name known when its row was read, which is empty if the name row came
        // later; this gives every item the final name.
        for (SecurePackItem item : contact.securePackItems) {
            item.displayName = contact.getDisplayName();
        }
        return contact;
    }

    private void readDataRow(Cursor cursor, String upnLabel) {
        String mimeType = getString(cursor, ContactsContract.Data.MIMETYPE);
        if (mimeType == null) {
            return;
        }
        Long typeValue = getLong(cursor, ContactsContract.Data.DATA2);
        // DATA2 holds the type for e-mails, phones, events, addresses and relations; a missing
        // value becomes 0.
        int type = typeValue != null ? typeValue.intValue() : 0;
        String data1 = getString(cursor, ContactsContract.Data.DATA1);
        switch (mimeType) {
            case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                // A later name row replaces all three parts, with null where that row has none.
                givenName = getString(cursor, CommonDataKinds.StructuredName.GIVEN_NAME);
                middleName = getString(cursor, CommonDataKinds.StructuredName.MIDDLE_NAME);
                surname = getString(cursor, CommonDataKinds.StructuredName.FAMILY_NAME);
                break;
            case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                nickname = data1;
                break;
            case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                addEmail(data1, toEmailType(type, getString(cursor, CommonDataKinds.Email.LABEL), upnLabel));
                break;
            case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                addPhone(data1, type);
                break;
            case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                // Across several organisation rows, each field keeps its first non-empty value.
                companyName = firstNonEmpty(companyName, getString(cursor, CommonDataKinds.Organization.COMPANY));
                department = firstNonEmpty(department, getString(cursor, CommonDataKinds.Organization.DEPARTMENT));
                officeLocation = firstNonEmpty(officeLocation, getString(cursor, CommonDataKinds.Organization.OFFICE_LOCATION));
                title = firstNonEmpty(title, getString(cursor, CommonDataKinds.Organization.TITLE));
                profession = firstNonEmpty(profession, getString(cursor, CommonDataKinds.Organization.JOB_DESCRIPTION));
                break;
            case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                // A later note row replaces an earlier one.
                notes = data1;
                break;
            case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                // Event kinds other than birthday and anniversary are ignored.
                if (type == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    birthday = toContactDate(data1);
                } else if (type == CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                    weddingAnniversary = toContactDate(data1);
                }
                break;
            case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                Address address = new Address();
                // Types other than work and home, custom included, become OTHER; a second row of
                // the same kind replaces the first through setAddress.
                address.type = type == CommonDataKinds.StructuredPostal.TYPE_WORK ? AddressType.WORK
                        : type == CommonDataKinds.StructuredPostal.TYPE_HOME ? AddressType.HOME : AddressType.OTHER;
                address.address = getString(cursor, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                address.addressStreet = getString(cursor, CommonDataKinds.StructuredPostal.STREET);
                address.addressCity = getString(cursor, CommonDataKinds.StructuredPostal.CITY);
                address.addressState = getString(cursor, CommonDataKinds.StructuredPostal.REGION);
                address.addressPostalCode = getString(cursor, CommonDataKinds.StructuredPostal.POSTCODE);
                address.addressCountry = getString(cursor, CommonDataKinds.StructuredPostal.COUNTRY);
                setAddress(address);
                break;
            case CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                // Handles fill the three slots in row order; a fourth is dropped.
                if (StringUtils.isNullOrEmpty(IMAddress)) {
                    IMAddress = data1;
                } else if (StringUtils.isNullOrEmpty(IMAddress2)) {
                    IMAddress2 = data1;
                } else if (StringUtils.isNullOrEmpty(IMAddress3)) {
                    IMAddress3 = data1;
                }
                break;
            case CommonDataKinds.Relation.CONTENT_ITEM_TYPE:
                // Only assistant, manager and spouse relations are kept; for each, a later row
                // replaces an earlier one.
                if (type == CommonDataKinds.Relation.TYPE_ASSISTANT) {
                    assistantName = data1;
                } else if (type == CommonDataKinds.Relation.TYPE_MANAGER) {
                    manager = data1;
                } else if (type == CommonDataKinds.Relation.TYPE_SPOUSE) {
                    spouseName = data1;
                }
                break;
            // Each secure-app row becomes one SecurePackItem, with DATA1 as the address the app is
            // started with.
            case SecurePackConstants.SECUREEMAIL_MIME_TYPE:
                addSecurePackItem(cursor, SecurePackItemType.SECUREEMAIL, data1);
                break;
            case SecurePackConstants.SECURECHAT_MIME_TYPE:
                addSecurePackItem(cursor, SecurePackItemType.SECURECHAT, data1);
                break;
            case SecurePackConstants.SECUREVOICE_MIME_TYPE:
                addSecurePackItem(cursor, SecurePackItemType.SECUREVOICE, data1);
                break;
            default:
                break;
        }
    }

    private void addSecurePackItem(Cursor cursor, SecurePackItemType type, String upn) {
        Long dataId = getLong(cursor, ContactsContract.Data._ID);
        // A missing _ID column gives -1, the same as an item built here.
        SecurePackItem item = new SecurePackItem(type, dataId != null ? dataId : -1,
                getString(cursor, ContactsContract.Data.DATA3), upn);
        item.displayName = getDisplayName();
        securePackItems.add(item);
    }

    private static EmailType toEmailType(int type, String label, String upnLabel) {
        switch (type) {
            case CommonDataKinds.Email.TYPE_HOME:
                return EmailType.Home;
            case CommonDataKinds.Email.TYPE_WORK:
                return EmailType.Work;
            case CommonDataKinds.Email.TYPE_CUSTOM:
                // A custom row is Upn only when its label equals the app-name label exactly; other
                // custom labels become Other.
                return upnLabel.equals(label) ? EmailType.Upn : EmailType.Other;
            // Types with no case here map to Other.
            default:
                return EmailType.Other;
        }
    }

    /**
     * A second work or home number goes to the "2" kind; the assistant's number has its own field.
     * Numbers of a kind already filled are dropped.
     */
    private void addPhone(String number, int type) {
        if (StringUtils.isNullOrEmpty(number)) {
            return;
        }
        PhoneTypes kind;
        switch (type) {
            case CommonDataKinds.Phone.TYPE_WORK:
                // The first work number goes to businessPhone and the second to businessPhone2; a
                // third finds businessPhone2 taken and is dropped by the check below.
                kind = phones.containsKey(PhoneTypes.businessPhone) ? PhoneTypes.businessPhone2 : PhoneTypes.businessPhone;
                break;
            case CommonDataKinds.Phone.TYPE_HOME:
                kind = phones.containsKey(PhoneTypes.homePhone) ? PhoneTypes.homePhone2 : PhoneTypes.homePhone;
                break;
            case CommonDataKinds.Phone.TYPE_MOBILE:
                kind = PhoneTypes.mobilePhone;
                break;
            case CommonDataKinds.Phone.TYPE_FAX_WORK:
                kind = PhoneTypes.businessFax;
                break;
            case CommonDataKinds.Phone.TYPE_FAX_HOME:
                kind = PhoneTypes.homeFax;
                break;
            case CommonDataKinds.Phone.TYPE_CALLBACK:
                kind = PhoneTypes.callbackPhone;
                break;
            case CommonDataKinds.Phone.TYPE_CAR:
                kind = PhoneTypes.carPhone;
                break;
            case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                kind = PhoneTypes.companyPhone;
                break;
            case CommonDataKinds.Phone.TYPE_OTHER_FAX:
                kind = PhoneTypes.otherFax;
                break;
            case CommonDataKinds.Phone.TYPE_ASSISTANT:
                // Kept outside the map, and each later assistant row overwrites it.
                assistantPhone = number;
                return;
            default:
                // Unlisted types, such as TYPE_OTHER, TYPE_PAGER or custom, go to otherPhone.
                kind = PhoneTypes.otherPhone;
                break;
        }
        // Keeps the first number of each kind.
        if (!phones.containsKey(kind)) {
            phones.put(kind, number);
        }
    }

    /**
     * A device event date in year-month-day form as DATE_FORMAT; other forms are kept as they are.
     */
    private static String toContactDate(String date) {
        if (StringUtils.isNullOrEmpty(date)) {
            return date;
        }
        try {
            // "1990-03-05" becomes "05.03.1990"; new formatters are made on each call.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Returns null both for empty input and for text that does not parse in DATE_FORMAT, logging
     * only the latter.
     */
    private static Date parseDate(String date) {
        if (StringUtils.isNullOrEmpty(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            AppLogger.logError(e);
            return null;
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column absent from the cursor gives null rather than an exception.
        return index >= 0 ? cursor.getString(index) : null;
    }

    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // isNull is checked first so SQL NULL gives null, not a number.
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : null;
    }

    private static String firstNonEmpty(String current, String candidate) {
        // Keeps the current value unless it is null or empty.
        return StringUtils.isNullOrEmpty(current) ? candidate : current;
    }

    private static String joinNonEmpty(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!StringUtils.isNullOrEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                // Parts are trimmed before joining; null and empty parts add neither text nor
                // separator.
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /**
     * Contacts are equal when all their values are; used to skip redrawing an unchanged contact.
     */
    @Override
    public boolean equals(Object o) {
        // Compares the full Gson output, so two contacts that differ only in syncId are unequal.
        return o instanceof JwsContactInfo && toJson().equals(((JwsContactInfo) o).toJson());
    }

    @Override
    public int hashCode() {
        // Derived from the same JSON as equals, so equal contacts hash alike; the whole contact is
        // serialised on each call.
        return toJson().hashCode();
    }

    @Override
    public String toString() {
        // Shows the id, the sync id and the name fallback of getDisplayNameOrNickname.
        return "JwsContactInfo{_id=" + _id + ", syncId=" + syncId + ", name=" + getDisplayNameOrNickname() + "}";
    }
}
