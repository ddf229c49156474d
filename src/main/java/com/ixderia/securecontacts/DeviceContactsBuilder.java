/*
 * Turns a contact record into a list of ContentProviderOperation inserts for the Android contacts
 * provider, either for a new raw contact under an account or for an existing raw contact id. Both
 * public entry points call the same row helpers in the same order, and each helper appends one or
 * more ContactsContract.Data inserts with a MIME type and skips empty values. Most rows also carry
 * the record's syncId in SYNC1. Each row is linked to its raw contact in one of two ways: a back
 * reference to operation 0, which is the RawContacts insert buildContact puts first, or the given
 * rawItemId. The list must therefore be applied as one batch, in the order it was built. The
 * methods only build operations; nothing in this class applies them.
 */
package com.ixderia.securecontacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Holds only static helpers and no state. Each helper receives the shared operation list and
 * appends to it, so the list's order is the order in which the inserts run.
 */
public class DeviceContactsBuilder {
    /**
     * Builds the full insert batch for a contact that does not yet exist on the device under
     * account. The RawContacts insert goes first so every later row can back-reference index 0,
     * and the helpers get null as rawItemId to select that back reference. Empty fields add no
     * row, except the name row, which is always added. A photo that cannot be read is logged and
     * left out, and the rows built before it are still returned.
     */
    protected static ArrayList<ContentProviderOperation> buildContact(Context context,
                                                                      Account account,
                                                                      JwsContactInfo newContact) {
        // A fresh list per call; index 0 of this list is what every back reference in it points
        // to.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        //Create RawContact
        createRawContact(operationList, account, newContact.syncId);

        // Passing null as rawItemId makes the helper link the row to the result of operation 0,
        // the raw contact inserted just above. Putting any row before createRawContact would shift
        // that index and link rows to the wrong result.
        addName(operationList, newContact, newContact.syncId, null);

        addNickname(operationList, newContact.nickname, newContact.syncId, null);

        // Up to three email rows, each skipped when its address is null or empty. A Upn-typed
        // address also adds the extra profile rows from addSecureData.
        addEmail(context, operationList, newContact.email1Address, newContact.email1Type, newContact.syncId, null);
        addEmail(context, operationList, newContact.email2Address, newContact.email2Type, newContact.syncId, null);
        addEmail(context, operationList, newContact.email3Address, newContact.email3Type, newContact.syncId, null);

        // One row per map entry, with the key chosen as the phone type. Entries whose key has no
        // case in addPhone add nothing.
        for (Map.Entry<JwsContactInfo.PhoneTypes, String> phone : newContact.phones.entrySet()) {
            addPhone(operationList, phone.getValue(), phone.getKey(), newContact.syncId, null);
        }
        // The assistant phone passes an int platform type, so the int overload of addPhone is
        // called directly and no PhoneTypes mapping happens.
        addPhone(operationList, newContact.assistantPhone, ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT, newContact.syncId, null);

        addNote(operationList, newContact.notes, newContact.syncId, null);

        // Birthday is a date
        addDate(operationList, newContact.birthday, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, newContact.syncId, null);

        // The anniversary uses the same Event row kind as the birthday, told apart only by its
        // TYPE value.
        addDate(operationList, newContact.weddingAnniversary, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, newContact.syncId, null);

        // Up to three postal rows, each tagged with its platform type; a null or empty address
        // adds nothing.
        addAddress(operationList, newContact.businessAddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, newContact.syncId, null);
        addAddress(operationList, newContact.homeAddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, newContact.syncId, null);
        addAddress(operationList, newContact.otherAddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER, newContact.syncId, null);

        // The three IM addresses are passed as varargs, so each non-empty one becomes its own Im
        // row.
        addImAddress(operationList, newContact.syncId, null, newContact.IMAddress, newContact.IMAddress2, newContact.IMAddress3);

        // addOrganisation adds the contact's only Organization row, and only when one of its five
        // fields is set.
        addOrganisation(operationList, newContact, newContact.syncId, null);

        // Assistant, manager and spouse are stored as names only, each as a separate Relation row.
        addRelations(operationList, newContact.assistantName, newContact.manager, newContact.spouseName, newContact.syncId, null);
        // The photo is added last, so if reading it throws IOException, every earlier row is
        // already in the list and only the photo row is missing. The error is printed and the list
        // is still returned.
        try {
            addPhoto(context, operationList, newContact.photoUri, newContact.syncId, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return operationList;
    }

    /**
     * Builds the data rows for a raw contact that already exists, using the same helpers and order
     * as buildContact but with no RawContacts insert. Every helper gets rawItemId and writes it
     * straight into RAW_CONTACT_ID. rawItemId is expected to be non-null: this list has no raw
     * contact at index 0, and a null value would make each row back-reference this list's first
     * operation, which is a data row. The list only adds rows; it removes and updates nothing.
     */
    protected static ArrayList<ContentProviderOperation> addContactData(Context context,
                                                                        JwsContactInfo newContact,
                                                                        Long rawItemId) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        // Full name
        addName(operationList, newContact, newContact.syncId, rawItemId);

        addNickname(operationList, newContact.nickname, newContact.syncId, rawItemId);

        addEmail(context, operationList, newContact.email1Address, newContact.email1Type, newContact.syncId, rawItemId);
        addEmail(context, operationList, newContact.email2Address, newContact.email2Type, newContact.syncId, rawItemId);
        addEmail(context, operationList, newContact.email3Address, newContact.email3Type, newContact.syncId, rawItemId);

        for (Map.Entry<JwsContactInfo.PhoneTypes, String> phone : newContact.phones.entrySet()) {
            addPhone(operationList, phone.getValue(), phone.getKey(), newContact.syncId, rawItemId);
        }
        addPhone(operationList, newContact.assistantPhone, ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT, newContact.syncId, rawItemId);

        addNote(operationList, newContact.notes, newContact.syncId, rawItemId);

        // Birthday is a date
        addDate(operationList, newContact.birthday, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, newContact.syncId, rawItemId);

        addDate(operationList, newContact.weddingAnniversary, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, newContact.syncId, rawItemId);

        addAddress(operationList, newContact.businessAddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, newContact.syncId, rawItemId);
        addAddress(operationList, newContact.homeAddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, newContact.syncId, rawItemId);
        addAddress(operationList, newContact.otherAddress, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER, newContact.syncId, rawItemId);

        addImAddress(operationList, newContact.syncId, rawItemId, newContact.IMAddress, newContact.IMAddress2, newContact.IMAddress3);

        addOrganisation(operationList, newContact, newContact.syncId, rawItemId);

        addRelations(operationList, newContact.assistantName, newContact.manager, newContact.spouseName, newContact.syncId, rawItemId);

        // Same handling as in buildContact: a failed photo read drops only the photo row.
        try {
            addPhoto(context, operationList, newContact.photoUri, newContact.syncId, rawItemId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return operationList;
    }

    /**
     * Reads the whole image behind photoUri through the ContentResolver and stores the bytes in
     * the Photo column of a new Photo row. A null or empty photoUri adds nothing. The stream is
     * opened and read in full before the row is added. Any IOException from opening or reading
     * therefore reaches the caller before anything is added, and no partial row is left in the
     * list.
     */
    private static void addPhoto(Context context,
                                 ArrayList<ContentProviderOperation> operationList,
                                 String photoUri,
                                 String syncId,
                                 Long rawItemId) throws IOException {
        if (!StringUtils.isNullOrEmpty(photoUri)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            // A null rawItemId means a new raw contact built in the same batch:
            // withValueBackReference takes the id returned by operation 0 when the batch is
            // applied. A non-null id links the row directly to that existing raw contact. Every
            // helper below repeats this choice.
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            byte[] photoBytes;
            // try-with-resources closes the stream even when toByteArray throws.
            try (InputStream photoStream = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
                // IOUtils.toByteArray reads the stream to its end, so the whole photo is held in
                // memory and carried inside the operation.
                photoBytes = IOUtils.toByteArray(photoStream);
            }
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes);
            // Every data row built by the helpers, except the addSecureData rows, gets the
            // record's syncId in SYNC1, so all rows of one record share that value.
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
    }

    /**
     * Adds up to three Relation rows, one for each non-empty value among assistantName, manager
     * and spouseName, each with its matching platform relation type. The three blocks are
     * independent: for example, a record with only a manager value yields exactly one row, of
     * TYPE_MANAGER.
     */
    private static void addRelations(ArrayList<ContentProviderOperation> operationList,
                                     String assistantName,
                                     String manager,
                                     String spouseName,
                                     String syncId,
                                     Long rawItemId) {
        if (!StringUtils.isNullOrEmpty(assistantName)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Relation.DATA, assistantName);
            builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
        if (!StringUtils.isNullOrEmpty(manager)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Relation.DATA, manager);
            builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
        if (!StringUtils.isNullOrEmpty(spouseName)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Relation.DATA, spouseName);
            builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
    }

    /**
     * Adds nothing when company, title, department, office location and profession are all empty.
     */
    private static void addOrganisation(ArrayList<ContentProviderOperation> operationList,
                                        JwsContactInfo newContact,
                                        String syncId,
                                        Long rawItemId) {
        if (StringUtils.isNullOrEmpty(newContact.companyName) && StringUtils.isNullOrEmpty(newContact.title)
                && StringUtils.isNullOrEmpty(newContact.department)
                && StringUtils.isNullOrEmpty(newContact.officeLocation) && StringUtils.isNullOrEmpty(newContact.profession)) {
            return;
        }
        // Past the early return at least one field is set, so exactly one Organization row is
        // built, and only its non-empty fields become columns.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        if (rawItemId == null)
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        else
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        if (!StringUtils.isNullOrEmpty(newContact.companyName)) {
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, newContact.companyName);
        }
        if (!StringUtils.isNullOrEmpty(newContact.department)) {
            builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, newContact.department);
        }
        if (!StringUtils.isNullOrEmpty(newContact.officeLocation)) {
            builder.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, newContact.officeLocation);
        }
        if (!StringUtils.isNullOrEmpty(newContact.title)) {
            builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, newContact.title);
        }
        // profession is stored in the JOB_DESCRIPTION column. This method sets no Organization
        // TYPE.
        if (!StringUtils.isNullOrEmpty(newContact.profession)) {
            builder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, newContact.profession);
        }
        builder.withValue(ContactsContract.Data.SYNC1, syncId);
        operationList.add(builder.build());
    }

    /**
     * Adds one Nickname row holding the nickname unchanged, or nothing when it is null or empty.
     */
    private static void addNickname(ArrayList<ContentProviderOperation> operationList,
                                    String nickname,
                                    String syncId,
                                    Long rawItemId) {
        if (!StringUtils.isNullOrEmpty(nickname)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Nickname.DATA, nickname);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
    }

    /**
     * Adds one Im row per non-empty address, in argument order; for example, the addresses "a",
     * null and "b" give two rows. Only the address text is set, with no protocol or type column.
     */
    private static void addImAddress(ArrayList<ContentProviderOperation> operationList,
                                     String syncId,
                                     Long rawItemId,
                                     String... addresses) {
        for (String address : addresses) {
            if (!StringUtils.isNullOrEmpty(address)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                if (rawItemId == null)
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                else
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, address);
                builder.withValue(ContactsContract.Data.SYNC1, syncId);
                operationList.add(builder.build());
            }
        }
    }

    /**
     * Appends the RawContacts insert that records the account type and name. It has no
     * RAW_CONTACT_ID link of its own. In buildContact it must be the first operation, because
     * every data row back-references index 0. Its SYNC1 gets the same syncId as the data rows.
     */
    private static void createRawContact(ArrayList<ContentProviderOperation> operationList,
                                         Account account,
                                         String syncId) {
        // account must be non-null, since its type and name fields are read directly.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(ContactsContract.RawContacts.SYNC1, syncId);
        operationList.add(builder.build());
    }

    /**
     * Always adds a StructuredName row, even when the given, middle and family names are all
     * empty, because DISPLAY_NAME is written unconditionally from getDisplayName. Each name part
     * is set only when non-empty, so an empty part is left out of the row rather than stored as
     * empty text.
     */
    private static void addName(ArrayList<ContentProviderOperation> operationList,
                                JwsContactInfo newContact,
                                String syncId,
                                Long rawItemId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        if (rawItemId == null)
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        else
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newContact.getDisplayName());
        if (!StringUtils.isNullOrEmpty(newContact.givenName))
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newContact.givenName);
        if (!StringUtils.isNullOrEmpty(newContact.middleName))
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, newContact.middleName);
        if (!StringUtils.isNullOrEmpty(newContact.surname))
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newContact.surname);
        builder.withValue(ContactsContract.Data.SYNC1, syncId);
        operationList.add(builder.build());
    }

    /**
     * Adds one Note row with the notes text unchanged, or nothing when notes is null or empty.
     */
    private static void addNote(ArrayList<ContentProviderOperation> operationList,
                                String notes,
                                String syncId,
                                Long rawItemId) {
        if (!StringUtils.isNullOrEmpty(notes)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, notes);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
    }

    /**
     * Adds one Email row for a non-empty address and maps the record's email type to a platform
     * type. Home, Work and Other map to their matching constants. Upn becomes TYPE_CUSTOM with a
     * label read from the type's string resource, and any other value becomes TYPE_CUSTOM with no
     * label. The switch runs only for non-empty addresses, and there a null type throws
     * NullPointerException, so type must be set whenever email is.
     */
    private static void addEmail(Context context,
                                 ArrayList<ContentProviderOperation> operationList,
                                 String email, JwsContactInfo.EmailType type,
                                 String syncId,
                                 Long rawItemId) {
        if (!StringUtils.isNullOrEmpty(email)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
            switch (type) {
                case Home:
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                    break;
                case Work:
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                    break;
                case Other:
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                    break;
                case Upn:
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                    // The label is resolved through Context.getString, so it is the resource text
                    // for the current configuration.
                    builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, context.getString(type.getStringRes()));
                    break;
                default:
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                    break;
            }
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
            // The profile rows are appended after the Email row, so a Upn address adds the email
            // row followed by one to three profile rows.
            if (type == JwsContactInfo.EmailType.Upn) {
                addSecureData(context, operationList, email, rawItemId);
            }
        }
    }

    /**
     * Adds rows of custom MIME types keyed by the email address. DATA1 holds the address, DATA2 a
     * fixed label and DATA3 an action text. The first two rows are added only when the matching
     * SecurePackUtils check returns true at build time, and the third is always added; with both
     * checks false, exactly one row is added. These rows set no SYNC1 value.
     */
    private static void addSecureData(Context context,
                                      ArrayList<ContentProviderOperation> operationList,
                                      String email,
                                      Long rawItemId) {
        if (SecurePackUtils.isSecureChatInstalled(context)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.ixderia.securechat.android.profile");
            builder.withValue(ContactsContract.Data.DATA1, email);
            builder.withValue(ContactsContract.Data.DATA2, "Securechat Profile");
            // DATA3 prefixes the address with a fixed phrase; for example, "a@b" gives "Chat to
            // a@b".
            builder.withValue(ContactsContract.Data.DATA3, "Chat to " + email);
            operationList.add(builder.build());
        }
        if (SecurePackUtils.isSecureVoiceInstalled(context)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.ixderia.securevoice.android.profile");
            builder.withValue(ContactsContract.Data.DATA1, email);
            builder.withValue(ContactsContract.Data.DATA2, "Securevoice Profile");
            builder.withValue(ContactsContract.Data.DATA3, "Call to " + email);
            operationList.add(builder.build());
        }
        // This last row has no check and is added for every Upn address.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        if (rawItemId == null)
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        else
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.ixderia.secureemail.android.profile");
        builder.withValue(ContactsContract.Data.DATA1, email);
        builder.withValue(ContactsContract.Data.DATA2, "Secureemail Profile");
        builder.withValue(ContactsContract.Data.DATA3, "Mail to " + email);
        operationList.add(builder.build());
    }

    /**
     * Maps the record's phone type to a platform Phone type and delegates to the int overload.
     * Both business variants map to TYPE_WORK and both home variants to TYPE_HOME, so a record
     * with businessPhone and businessPhone2 set gets two TYPE_WORK rows. Any other enum value hits
     * default and returns without a row, even when phone is non-empty.
     */
    private static void addPhone(ArrayList<ContentProviderOperation> operationList,
                                 String phone,
                                 JwsContactInfo.PhoneTypes type,
                                 String syncId,
                                 Long rawItemId) {
        // This initial TYPE_WORK is overwritten in every case that reaches the delegate call.
        int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        // type must be non-null: switching on a null enum throws NullPointerException, and this
        // happens before the phone value is checked for emptiness.
        switch (type) {
            case businessFax:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                break;
            case businessPhone:
            case businessPhone2:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                break;
            case callbackPhone:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
                break;
            case carPhone:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
                break;
            case companyPhone:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
                break;
            case homeFax:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                break;
            case homePhone:
            case homePhone2:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                break;
            case mobilePhone:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                break;
            case otherFax:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
                break;
            case otherPhone:
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                break;
            default:
                return;
        }
        addPhone(operationList, phone, phoneType, syncId, rawItemId);
    }

    /**
     * Adds one Phone row with the number as given and the platform type, or nothing when phone is
     * null or empty. The number is neither formatted nor validated.
     */
    private static void addPhone(ArrayList<ContentProviderOperation> operationList,
                                 String phone,
                                 int phoneType,
                                 String syncId,
                                 Long rawItemId) {
        if (!StringUtils.isNullOrEmpty(phone)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
    }

    /**
     * Adds one Event row whose START_DATE is the date string exactly as supplied, with type
     * choosing birthday or anniversary at the call sites. The string is not parsed, so it is
     * stored in whatever format the record holds.
     */
    private static void addDate(ArrayList<ContentProviderOperation> operationList,
                                String date,
                                int type,
                                String syncId,
                                Long rawItemId) {
        if (!StringUtils.isNullOrEmpty(date)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, date);
            builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, type);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
    }

    /**
     * Adds one StructuredPostal row when address is non-null and its isEmpty check returns false.
     * Only the non-empty values among city, country, postal code, state and street are set, and
     * state goes into REGION. No formatted-address column is written.
     */
    private static void addAddress(ArrayList<ContentProviderOperation> operationList,
                                   JwsContactInfo.Address address,
                                   int type,
                                   String syncId,
                                   Long rawItemId) {
        if (address != null && !address.isEmpty()) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type);
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            if (!StringUtils.isNullOrEmpty(address.addressCity))
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.addressCity);
            if (!StringUtils.isNullOrEmpty(address.addressCountry))
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.addressCountry);
            if (!StringUtils.isNullOrEmpty(address.addressPostalCode))
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.addressPostalCode);
            if (!StringUtils.isNullOrEmpty(address.addressState))
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.addressState);
            if (!StringUtils.isNullOrEmpty(address.addressStreet))
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.addressStreet);
            operationList.add(builder.build());
        }
    }

    /**
     * Builds one Organization row when any of company, jobTitle or department is non-empty.
     * company goes into the Organization DATA column. TYPE_WORK is set once for each non-empty
     * field, always to the same value, so the row ends with TYPE_WORK whichever fields are
     * present.
     */
    private static void addCompany(ArrayList<ContentProviderOperation> operationList,
                                   String jobTitle,
                                   String company,
                                   String department,
                                   String syncId,
                                   Long rawItemId) {
        if (!StringUtils.isNullOrEmpty(company) || !StringUtils.isNullOrEmpty(jobTitle) || !StringUtils.isNullOrEmpty(department)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            if (rawItemId == null)
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawItemId);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            if (!StringUtils.isNullOrEmpty(company)) {
                builder.withValue(ContactsContract.CommonDataKinds.Organization.DATA, company);
                builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            }
            if (!StringUtils.isNullOrEmpty(jobTitle)) {
                builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
                builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            }
            if (!StringUtils.isNullOrEmpty(department)) {
                builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
                builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            }
            builder.withValue(ContactsContract.Data.SYNC1, syncId);
            operationList.add(builder.build());
        }
    }
}
