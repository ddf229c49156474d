/*
 * Converts contact data between three shapes: an Exchange Contact or Mailbox, database or Android
 * contacts cursors, and free-form recipient strings are each turned into a JwsContactInfo by a
 * static build method. In the other direction, getItemChange compares two JwsContactInfo snapshots
 * and produces an Exchange ItemChange. That change lists the properties to set and the properties
 * to delete. All the diff helpers funnel into addObjectIfNessesary, which treats null as "absent",
 * so the empty-to-null normalisation done before it decides whether a field is left alone, set or
 * deleted. Dates are carried as "dd.MM.yyyy" strings, and the same pattern is used to format them
 * on the way in and to parse them back for the diff.
 */
package com.ixderia.secureemail.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixderia.securecontacts.SecurePackUtils;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.model.JwsContactInfo.Address;
import com.ixderia.secureemail.model.JwsContactInfo.AddressType;
import com.ixderia.secureemail.model.JwsContactInfo.EmailType;
import com.ixderia.secureemail.model.JwsContactInfo.PhoneTypes;
import com.ixderia.secureemail.model.JwsContactInfo.SecurePackItemType;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.Contact;
import com.independentsoft.exchange.ContactPropertyPath;
import com.independentsoft.exchange.IndexedPropertyPath;
import com.independentsoft.exchange.ItemChange;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.PropertyPath;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Stateless holder of static conversion methods; every method creates a new JwsContactInfo or
 * ItemChange and never keeps one between calls.
 */
public class JwsContactUtil {
	/**
	 * Builds a JwsContactInfo from an Exchange Contact. Optional groups (e-mails, addresses,
	 * phones) are filled only when their key value is non-empty, so an absent group stays at the
	 * field's default rather than becoming an empty object.
	 */
	public static JwsContactInfo build(Contact contact){
		JwsContactInfo result = new JwsContactInfo();
		
		// The item id string becomes syncId, which getItemChange later turns back into an ItemId;
		// a contact without an id leaves syncId at its default.
		if(contact.getItemId()!=null){
			result.syncId = contact.getItemId().toString();
		}
		result.photoImg = contact.getPhoto();
		
		// Plain-text body wins; the Body object's text is used only when the plain text is null or
		// empty, and notes stays null when both are missing.
		String notes=null;
		if(!StringUtils.isNullOrEmpty(contact.getBodyPlainText())){
			notes = contact.getBodyPlainText();			
		}else if(contact.getBody()!=null){
			notes = contact.getBody().getText();
		}
		result.notes = notes;
				
		
		result.givenName=contact.getGivenName();
		result.surname=contact.getSurname();
		
		// Addresses are lowercased here so later comparisons and secure-pack lookups see one
		// spelling; the type goes through getEmailType, so an empty or unrecognised type becomes
		// Upn.
		if(!StringUtils.isNullOrEmpty(contact.getEmail1Address())){
			result.email1Address=contact.getEmail1Address().toLowerCase();
			result.email1Type=getEmailType(contact.getEmail1Type());
		}
		if(!StringUtils.isNullOrEmpty(contact.getEmail2Address())){
			result.email2Address=contact.getEmail2Address().toLowerCase();
			result.email2Type=getEmailType(contact.getEmail2Type());
		}
		if(!StringUtils.isNullOrEmpty(contact.getEmail3Address())){
			result.email3Address=contact.getEmail3Address().toLowerCase();
			result.email3Type=getEmailType(contact.getEmail3Type());
		}
		
		result.nickname=contact.getNickname();
		result.title=contact.getTitle();
		// An Address is created only when the combined address string is non-empty; the city,
		// street and other parts are then copied even if some of them are null.
		if(!StringUtils.isNullOrEmpty(contact.getBusinessAddress())){
			result.businessAddress = new JwsContactInfo.Address(); 
			result.businessAddress.type = AddressType.WORK;
			result.businessAddress.address = contact.getBusinessAddress();
			result.businessAddress.addressCity = contact.getBusinessAddressCity();
			result.businessAddress.addressCountry = contact.getBusinessAddressCountry();
			result.businessAddress.addressPostalCode = contact.getBusinessAddressPostalCode();
			result.businessAddress.addressState = contact.getBusinessAddressState();
			result.businessAddress.addressStreet = contact.getBusinessAddressStreet();
		}
		if(!StringUtils.isNullOrEmpty(contact.getHomeAddress())){
			result.homeAddress = new JwsContactInfo.Address(); 
			result.homeAddress.type = AddressType.HOME;
			result.homeAddress.address = contact.getHomeAddress();
			result.homeAddress.addressCity = contact.getHomeAddressCity();
			result.homeAddress.addressCountry = contact.getHomeAddressCountry();
			result.homeAddress.addressPostalCode = contact.getHomeAddressPostalCode();
			result.homeAddress.addressState = contact.getHomeAddressState();
			result.homeAddress.addressStreet = contact.getHomeAddressStreet();
		}
		
		
		result.companyName=contact.getCompanyName();
		result.department = contact.getDepartment();
		result.officeLocation = contact.getOfficeLocation();
		
		if(!StringUtils.isNullOrEmpty(contact.getOtherAddress())){
			result.otherAddress = new JwsContactInfo.Address(); 
			result.otherAddress.type = AddressType.OTHER;
			result.otherAddress.address = contact.getOtherAddress();
			result.otherAddress.addressCity = contact.getOtherAddressCity();
			result.otherAddress.addressCountry = contact.getOtherAddressCountry();
			result.otherAddress.addressPostalCode = contact.getOtherAddressPostalCode();
			result.otherAddress.addressState = contact.getOtherAddressState();
			result.otherAddress.addressStreet = contact.getOtherAddressStreet();
		}
		
		result.IMAddress = contact.getInstantMessengerAddress1();
		result.IMAddress2 = contact.getInstantMessengerAddress2();
		result.IMAddress3 = contact.getInstantMessengerAddress3();
		
		result.middleName = contact.getMiddleName();
		result.spouseName = contact.getSpouseName();
		
		// Local formatter, not shared between threads; the pattern must stay identical to the one
		// in addDateIfNessesary, because those strings are parsed back there. Example: 5 March
		// 1990 becomes "05.03.1990".
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		if (contact.getWeddingAnniversary() != null)
			result.weddingAnniversary = format.format(contact.getWeddingAnniversary());
		
		result.profession = contact.getProfession();
		result.assistantName = contact.getAssistantName();
		result.assistantPhone = contact.getAssistantPhone();
		result.manager = contact.getManager();
		
		if (contact.getBirthday() != null)
			result.birthday = format.format(contact.getBirthday());
		
		// Each phone is stored under its PhoneTypes key only when non-empty, so the map never
		// holds null or "" values and a missing key means "no number".
		if(!StringUtils.isNullOrEmpty(contact.getBusinessPhone()))
			result.phones.put(PhoneTypes.businessPhone, contact.getBusinessPhone());
		
		if(!StringUtils.isNullOrEmpty(contact.getBusinessPhone2()))
			result.phones.put(PhoneTypes.businessPhone2, contact.getBusinessPhone2());
		
		if(!StringUtils.isNullOrEmpty(contact.getBusinessFax()))
			result.phones.put(PhoneTypes.businessFax, contact.getBusinessFax());
		
		if(!StringUtils.isNullOrEmpty(contact.getHomePhone()))
			result.phones.put(PhoneTypes.homePhone, contact.getHomePhone());
		
		if(!StringUtils.isNullOrEmpty(contact.getHomePhone2()))
			result.phones.put(PhoneTypes.homePhone2, contact.getHomePhone2());
		
		if(!StringUtils.isNullOrEmpty(contact.getHomeFax()))
			result.phones.put(PhoneTypes.homeFax, contact.getHomeFax());
		
		if(!StringUtils.isNullOrEmpty(contact.getCallbackPhone()))
			result.phones.put(PhoneTypes.callbackPhone, contact.getCallbackPhone());
		
		if(!StringUtils.isNullOrEmpty(contact.getCarPhone()))
			result.phones.put(PhoneTypes.carPhone, contact.getCarPhone());

		if(!StringUtils.isNullOrEmpty(contact.getCompanyPhone()))
			result.phones.put(PhoneTypes.companyPhone, contact.getCompanyPhone());
				
		if(!StringUtils.isNullOrEmpty(contact.getMobilePhone()))
			result.phones.put(PhoneTypes.mobilePhone, contact.getMobilePhone());
		
		if(!StringUtils.isNullOrEmpty(contact.getOtherPhone()))
			result.phones.put(PhoneTypes.otherPhone, contact.getOtherPhone());
		
		if(!StringUtils.isNullOrEmpty(contact.getOtherFax()))
			result.phones.put(PhoneTypes.otherFax, contact.getOtherFax());
		
		return result;
	}
	
	/**
	 * Builds a JwsContactInfo from the current row of a cursor over the app's own contact table.
	 * Each column is looked up by the name of its ContactColumns constant, so the query must
	 * project those names. Unlike build(Contact), this method always creates all three Address
	 * objects.
	 */
	public static JwsContactInfo buildFromDBCursor( Cursor contact ) {
		JwsContactInfo result = new JwsContactInfo();
		
        // The local row id and the stored Exchange item id are both kept, so the result can be
        // matched to the database row and to the server item.
        result._id = contact.getLong(contact.getColumnIndex(
                DatabaseContract.Tables.ContactColumns._id.name()
        ));
        
        result.syncId = contact.getString(contact.getColumnIndex(
                DatabaseContract.Tables.ContactColumns.itemId.name()));
        
        result.givenName = contact.getString(contact.getColumnIndex(
                        DatabaseContract.Tables.ContactColumns.givenName.name()
                ));
        
        result.surname = contact.getString(contact.getColumnIndex(
                DatabaseContract.Tables.ContactColumns.surname.name()
        ));
        
        result.email1Address = contact.getString(contact.getColumnIndex(
                        DatabaseContract.Tables.ContactColumns.email1Address.name()
                ));
        // Stored type strings go back through getEmailType, so a null or unknown value reads as
        // Upn even when the address column is empty.
        result.email1Type = getEmailType(contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.email1Type.name()
        		)));
        
        result.email2Address = contact.getString(contact.getColumnIndex(
                DatabaseContract.Tables.ContactColumns.email2Address.name()
        		));

        result.email2Type = getEmailType(contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.email2Type.name()
        		)));
        
        result.email3Address = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.email3Address.name()
        		));
        result.email3Type = getEmailType(contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.email3Type.name()
        		)));
        result.photoUri = contact.getString(contact.getColumnIndex(
                DatabaseContract.Tables.ContactColumns.photoPath.name()
        ));
        // Only the integer 1 counts as true; 0, any other value or a null column gives false.
        result.isRegularPhoto = contact.getInt(
                contact.getColumnIndex(
                        DatabaseContract.Tables.ContactColumns.isUserPhoto.name()))==1;
        result.title = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.title.name()));

        result.notes = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.notes.name()));
        
        result.version = contact.getInt(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.version.name()));

        // Created unconditionally, so each address exists even when all its columns are null.
        // getItemChange then sees null parts, just as it does for an address it replaced with an
        // empty Address.
        result.businessAddress = new JwsContactInfo.Address();
        result.businessAddress.type = AddressType.WORK;
        result.businessAddress.address = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.businessAddress.name()));
        
        result.businessAddress.addressCity = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.businessAddressCity.name()));
        
        result.businessAddress.addressCountry = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.businessAddressCountry.name()));
        
        result.businessAddress.addressPostalCode = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.businessAddressPostalCode.name()));
        
        result.businessAddress.addressState = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.businessAddressState.name()));
        
        result.businessAddress.addressStreet = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.businessAddressStreet.name()));

        result.homeAddress = new JwsContactInfo.Address();
        result.homeAddress.type = AddressType.HOME;
        result.homeAddress.address = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.homeAddress.name()));
        
        result.homeAddress.addressCity = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.homeAddressCity.name()));
        
        result.homeAddress.addressCountry = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.homeAddressCountry.name()));
        
        result.homeAddress.addressPostalCode = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.homeAddressPostalCode.name()));
        
        result.homeAddress.addressState = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.homeAddressState.name()));
        
        result.homeAddress.addressStreet = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.homeAddressStreet.name()));
        
        
        result.companyName = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.companyName.name()));
        
        result.department = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.department.name()));
        
        result.officeLocation = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.officeLocation.name()));
        
        result.otherAddress = new JwsContactInfo.Address();
        result.otherAddress.type = AddressType.OTHER;
        result.otherAddress.address = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.otherAddress.name()));
        
        result.otherAddress.addressCity = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.otherAddressCity.name()));
        
        result.otherAddress.addressCountry = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.otherAddressCountry.name()));
        
        result.otherAddress.addressPostalCode = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.otherAddressPostalCode.name()));
        
        result.otherAddress.addressState = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.otherAddressState.name()));
        
        result.otherAddress.addressStreet = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.otherAddressStreet.name()));
        
        result.IMAddress = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.IMAddress.name()));
        
        result.IMAddress2 = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.IMAddress2.name()));
        
        result.IMAddress3 = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.IMAddress3.name()));
        
        result.middleName = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.middleName.name()));
        
        result.spouseName = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.spouseName.name()));
        
        // Wedding anniversary and birthday are read as the stored "dd.MM.yyyy" strings, with no
        // reformatting.
        result.weddingAnniversary = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.weddingAnniversary.name()));

        result.profession = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.profession.name()));
        
        result.assistantName = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.assistantName.name()));
        
        result.assistantPhone = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.assistantPhone.name()));
        
        result.manager = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.manager.name()));
        
        result.birthday = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.birthday.name()));
        
        result.nickname = contact.getString(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.nickname.name()));
        
        // Same rule as isRegularPhoto: the favourite flag is true only for the value 1.
        result.isFavorite = contact.getInt(contact.getColumnIndex(
        		DatabaseContract.Tables.ContactColumns.favorite.name()))==1;
        
		// Phone columns are named exactly after the PhoneTypes constants. Adding a constant
		// therefore needs a matching column, and also a case in getPropertyPath. Empty or null
		// numbers are skipped, as in build(Contact).
		for (PhoneTypes type: PhoneTypes.values()) {
			String phone = contact.getString(contact.getColumnIndex(type.name()));
			if(!StringUtils.isNullOrEmpty(phone))
				result.phones.put(type, phone);
		}
		
		// The installation checks run once per row and are reused for all three addresses below.
		Context context = SecureEmailApplication.getInstance();
		boolean isChat = SecurePackUtils.isSecureChatInstalled(context);
		boolean isVoice = SecurePackUtils.isSecureVoiceInstalled(context);
		
		// Secure chat and voice items are offered only for Upn addresses
		if(StringUtils.isNullOrEmpty(result.email1Address) ||
				result.email1Type == null || 
				result.email1Type != EmailType.Upn) {
			
		} else {
			// For a qualifying address, a chat item is added before a voice item. Label, address
			// and display name all use the lowercased address, because stored addresses are not
			// lowercased on this path.
			if(isChat) {
				result.securePackItems.add(new JwsContactInfo.SecurePackItem(SecurePackItemType.SECURECHAT, 
						context.getString(R.string.chat_to, result.email1Address.toLowerCase()),
						result.email1Address.toLowerCase(),
						result.getDisplayName()));
			}
			if(isVoice) {
				result.securePackItems.add(new JwsContactInfo.SecurePackItem(SecurePackItemType.SECUREVOICE, 
						context.getString(R.string.call_to, result.email1Address.toLowerCase()),
						result.email1Address.toLowerCase(),
						result.getDisplayName()));
			}
		}
		
		// Same rule for the second address; items are appended after those of the first, so list
		// order follows email1, email2, email3 and then chat before voice.
		if(StringUtils.isNullOrEmpty(result.email2Address) ||
				result.email2Type == null || 
				result.email2Type != EmailType.Upn){
			
		} else {
			if(isChat) {
				result.securePackItems.add(new JwsContactInfo.SecurePackItem(SecurePackItemType.SECURECHAT, 
						context.getString(R.string.chat_to, result.email2Address.toLowerCase()),
						result.email2Address.toLowerCase(),
						result.getDisplayName()));
			}
			if(isVoice) {
				result.securePackItems.add(new JwsContactInfo.SecurePackItem(SecurePackItemType.SECUREVOICE, 
						context.getString(R.string.call_to, result.email2Address.toLowerCase()),
						result.email2Address.toLowerCase(),
						result.getDisplayName()));
			}
		}
		
		// Third address, handled like the first two. With both apps installed and three Upn
		// addresses, the list ends with six items.
		if(StringUtils.isNullOrEmpty(result.email3Address) ||
				result.email3Type == null || 
				result.email3Type != EmailType.Upn) {
			
		} else {
			if(isChat) {
				result.securePackItems.add(new JwsContactInfo.SecurePackItem(SecurePackItemType.SECURECHAT, 
						context.getString(R.string.chat_to, result.email3Address.toLowerCase()),
						result.email3Address.toLowerCase(),
						result.getDisplayName()));
			}

			if(isVoice) {
				result.securePackItems.add(new JwsContactInfo.SecurePackItem(SecurePackItemType.SECUREVOICE, 
						context.getString(R.string.call_to, result.email3Address.toLowerCase()),
						result.email3Address.toLowerCase(),
						result.getDisplayName()));
			}
		}
		
		return result;
	}
	
	/**
	 * Maps a stored or server type name to EmailType by exact enum constant name. Null, an empty
	 * string, or any name valueOf rejects all fall back to Upn, so the method never returns null.
	 * Example: "Upn" gives Upn, and "upn" also ends as Upn, through the catch.
	 */
	private static EmailType getEmailType(String type){
		EmailType result;
		if(StringUtils.isNullOrEmpty(type)){
			result = EmailType.Upn;
		}else{
			try {
				result=EmailType.valueOf(type);
			} catch (Exception e) {
				result = EmailType.Upn;
			}
		}
		return result;
	}	
	
	/**
	 * Reads the Android contacts provider row. The whole display name goes into givenName unsplit,
	 * and only the id and photo URI are copied alongside it.
	 */
	public static JwsContactInfo buildFromContactCursor(Cursor contact){
		JwsContactInfo result = new JwsContactInfo();
		
        result._id= contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
		
        result.givenName = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        result.photoUri = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
		
		return result;
		
	}
	
	/**
	 * Splits the mailbox display name into name parts with fillNames and lowercases the address.
	 * The mailbox name and address must be non-null, because both are dereferenced directly.
	 */
	public static JwsContactInfo build(Mailbox mailbox){
		JwsContactInfo contact = new JwsContactInfo();
		fillNames(mailbox.getName(), contact);
		contact.email1Address=mailbox.getEmailAddress().toLowerCase();
		return contact;
	}	

	public static JwsContactInfo build(String emeailTo){
		JwsContactInfo contact = new JwsContactInfo();
		// lastIndexOf is used for both brackets, so earlier brackets stay in the name part. The
		// string must have its last "<" before its last ">", or substring throws.
		if(emeailTo.contains("<") && emeailTo.contains(">")){
			fillNames(emeailTo.substring(0, emeailTo.lastIndexOf("<")).trim(), contact);
			contact.email1Address=emeailTo.substring(emeailTo.lastIndexOf("<")+1, emeailTo.lastIndexOf(">")).toLowerCase().trim();
			return contact;
		}
		contact.email1Address=emeailTo.toLowerCase();
		return contact;
	}

	/**
	 * Splits on single whitespace characters, so two spaces in a row produce an empty token that
	 * counts as a word. Example: "Anna Maria Lopez" gives given name "Anna", middle "Maria" and
	 * surname "Lopez".
	 */
	private static void fillNames(String fullName,JwsContactInfo contact){
		String[] namesSplit = fullName.split("\\s");
		switch (namesSplit.length) {
		// Java's split drops trailing empty strings, so length 0 only happens when the name is
		// nothing but whitespace; then no name fields are set.
		case 0:
			break;
		case 1:
			contact.givenName=namesSplit[0];//it`s Given Name in 1 word
			return;
		case 2:
			contact.surname=namesSplit[1];//it`s Surname in 2 words, 1st word - Given Name, 2nd - SurName
			contact.givenName=namesSplit[0];
			return;
		// With four words, "A B C D" gives given name A and surname D, and the inner words are
		// joined with spaces and trimmed to "B C".
		default:
			contact.givenName=namesSplit[0];//it`s Given Name in 3 or more words, 1st - Given Name
			contact.surname=namesSplit[namesSplit.length-1];//last - surname
			contact.middleName=""; //between - middle name
			for (int i = 1; i < namesSplit.length-1; i++) {
				contact.middleName+=namesSplit[i]+" ";
			}
			contact.middleName = contact.middleName.trim();
		}
	}
	

	/**
	 * Diffs oldContact against newContact field by field and records only what differs, on an
	 * ItemChange aimed at the old contact's syncId. A field present in old and missing in new
	 * becomes a delete, a changed or newly present one becomes a set, and equal or both-missing
	 * fields add nothing.
	 */
	public static ItemChange getItemChange(JwsContactInfo oldContact,JwsContactInfo newContact){
		ItemChange result = new ItemChange(new ItemId(oldContact.getSyncId()));
		
		addPropertyIfNessesary(result, ContactPropertyPath.GIVEN_NAME,oldContact.givenName,newContact.givenName);
		addPropertyIfNessesary(result, ContactPropertyPath.EMAIL1_ADDRESS,oldContact.email1Address,newContact.email1Address);
		// An e-mail type is compared only when the new address is non-empty. When an address is
		// removed, its type is neither set nor deleted, and a default Upn type never goes to the
		// server on its own.
		if(!StringUtils.isNullOrEmpty(newContact.email1Address))
			addPropertyIfNessesary(result, ContactPropertyPath.EMAIL1_TYPE,oldContact.email1Type,newContact.email1Type);
		addPropertyIfNessesary(result, ContactPropertyPath.EMAIL2_ADDRESS,oldContact.email2Address,newContact.email2Address);
		if(!StringUtils.isNullOrEmpty(newContact.email2Address))
			addPropertyIfNessesary(result, ContactPropertyPath.EMAIL2_TYPE,oldContact.email2Type,newContact.email2Type);
		addPropertyIfNessesary(result, ContactPropertyPath.EMAIL3_ADDRESS,oldContact.email3Address,newContact.email3Address);
		if(!StringUtils.isNullOrEmpty(newContact.email3Address))
			addPropertyIfNessesary(result, ContactPropertyPath.EMAIL3_TYPE,oldContact.email3Type,newContact.email3Type);
		addPropertyIfNessesary(result, ContactPropertyPath.TITLE,oldContact.title,newContact.title);
		addPropertyIfNessesary(result, ContactPropertyPath.COMPANY_NAME,oldContact.companyName,newContact.companyName);
		addPropertyIfNessesary(result, ContactPropertyPath.SURNAME,oldContact.surname,newContact.surname);
		addPropertyIfNessesary(result, ContactPropertyPath.DEPARTMENT,oldContact.department,newContact.department);
		addPropertyIfNessesary(result, ContactPropertyPath.OFFICE_LOCATION,oldContact.officeLocation,newContact.officeLocation);
		addPropertyIfNessesary(result, ContactPropertyPath.INSTANT_MESSENGER_ADDRESS1,oldContact.IMAddress,newContact.IMAddress);
		addPropertyIfNessesary(result, ContactPropertyPath.INSTANT_MESSENGER_ADDRESS2,oldContact.IMAddress2,newContact.IMAddress2);
		addPropertyIfNessesary(result, ContactPropertyPath.INSTANT_MESSENGER_ADDRESS3,oldContact.IMAddress3,newContact.IMAddress3);
		addPropertyIfNessesary(result, ContactPropertyPath.MIDDLE_NAME,oldContact.middleName,newContact.middleName);
		addPropertyIfNessesary(result, ContactPropertyPath.SPOUSE_NAME,oldContact.spouseName,newContact.spouseName);
		addPropertyIfNessesary(result, ContactPropertyPath.PROFESSION,oldContact.profession,newContact.profession);
		addPropertyIfNessesary(result, ContactPropertyPath.ASSISTANT_NAME,oldContact.assistantName,newContact.assistantName);
		addPropertyIfNessesary(result, ContactPropertyPath.ASSISTANT_PHONE,oldContact.assistantPhone,newContact.assistantPhone);
		addPropertyIfNessesary(result, ContactPropertyPath.MANAGER,oldContact.manager,newContact.manager);
		addPropertyIfNessesary(result, ContactPropertyPath.NICKNAME,oldContact.nickname,newContact.nickname);
		
		// Notes go through addBodyIfNessesary instead of the plain string helper, because the
		// server body must be a text Body object.
		addBodyIfNessesary(result, ContactPropertyPath.BODY, oldContact.notes, newContact.notes);
		
		// Addresses are diffed part by part (city, country, postal code, state, street); the
		// combined address string is not compared.
		addAddressIfNessesary(result, AddressType.WORK, oldContact.businessAddress, newContact.businessAddress);
		addAddressIfNessesary(result, AddressType.HOME, oldContact.homeAddress, newContact.homeAddress);
		addAddressIfNessesary(result, AddressType.OTHER, oldContact.otherAddress, newContact.otherAddress);
		
		// Each date is in its own try, so a string that does not match "dd.MM.yyyy" skips only
		// that field. The exception is printed and the rest of the change is still built.
		try {
			addDateIfNessesary(result, ContactPropertyPath.BIRTHDAY,oldContact.birthday,newContact.birthday);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			addDateIfNessesary(result, ContactPropertyPath.WEDDING_ANNIVERSARY,oldContact.weddingAnniversary,newContact.weddingAnniversary);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Every PhoneTypes constant is compared. Missing map entries read as null, so a number
		// present only in the old contact becomes a delete of that phone path.
		for (PhoneTypes type: PhoneTypes.values()) {
			addPropertyIfNessesary(result, getPropertyPath(type),oldContact.phones.get(type),newContact.phones.get(type));			
		}
		
		return result;
	}
	
	/**
	 * A null address is swapped for an empty one, so a removed address deletes each part that was
	 * set before, and a newly added address sets each non-empty part.
	 */
	private static void addAddressIfNessesary(ItemChange itemChange,AddressType type,Address oldAddress,Address newAddress){
		if(newAddress==null) newAddress = new Address();
		if(oldAddress==null) oldAddress = new Address();
		addPropertyIfNessesary(itemChange, type.getCityPath(),oldAddress.addressCity,newAddress.addressCity);
		addPropertyIfNessesary(itemChange, type.getCountryPath(),oldAddress.addressCountry,newAddress.addressCountry);
		addPropertyIfNessesary(itemChange, type.getPostalCodePath(),oldAddress.addressPostalCode,newAddress.addressPostalCode);
		addPropertyIfNessesary(itemChange, type.getStatePath(),oldAddress.addressState,newAddress.addressState);
		addPropertyIfNessesary(itemChange, type.getStreetPath(),oldAddress.addressStreet,newAddress.addressStreet);
		
	}
	
	/**
	 * Mirrors addObjectIfNessesary, except that empty new text counts as absent and a change is
	 * wrapped in a text Body. Example: old "hi" and new "" deletes the body, while old null and
	 * new "hi" sets it.
	 */
	private static void addBodyIfNessesary(ItemChange itemChange,PropertyPath path,String oldData,String newData){
		if(!StringUtils.isNullOrEmpty(newData)){
			if(!newData.equals(oldData)){
				itemChange.getPropertiesToSet().add(new Property(path,new Body(newData, BodyType.TEXT)));
			}
		}else{
			if(!StringUtils.isNullOrEmpty(oldData))
				itemChange.getPropertiesToDelete().add(path);
		}
	}
	
	
	/**
	 * Both strings are parsed to Date so the comparison is by value rather than by text. An empty
	 * string becomes null, and a malformed one throws ParseException to the caller before anything
	 * is added.
	 */
	private static void addDateIfNessesary(ItemChange itemChange,PropertyPath path,String oldData,String newData)throws ParseException{
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		addObjectIfNessesary(itemChange, path, StringUtils.isNullOrEmpty(oldData)?null:format.parse(oldData),
				StringUtils.isNullOrEmpty(newData)?null:format.parse(newData));
	}
	
	/**
	 * Types are compared and sent by their enum names; null stays null and can trigger a delete.
	 */
	private static void addPropertyIfNessesary(ItemChange itemChange,PropertyPath path,EmailType oldData,EmailType newData){
		addObjectIfNessesary(itemChange, path, oldData!=null?oldData.name():null,
				newData!=null?newData.name():null);
	}
	
	/**
	 * Empty strings are turned into null before the diff, so a change between "" and null is not
	 * reported.
	 */
	private static void addPropertyIfNessesary(ItemChange itemChange,PropertyPath path,String oldData,String newData){
		addObjectIfNessesary(itemChange, path, StringUtils.isNullOrEmpty(oldData)?null:oldData,
				StringUtils.isNullOrEmpty(newData)?null:newData);
	}	
	
	/**
	 * Core diff rule: a non-null new value that is not equal to the old one is added to
	 * properties-to-set, and a null new value with a non-null old one is added to
	 * properties-to-delete. A set is always recorded when the old value is null and the new one is
	 * not.
	 */
	private static void addObjectIfNessesary(ItemChange itemChange,PropertyPath path,Object oldData,Object newData){
		if(newData!=null){
			if(!newData.equals(oldData)){
				itemChange.getPropertiesToSet().add(new Property(path,newData));
			}
		}else{
			if(oldData!=null)
				itemChange.getPropertiesToDelete().add(path);
		}
	}		
	
	/**
	 * Maps a phone kind to its Exchange indexed property path. The switch covers the twelve
	 * constants listed, and any other value returns null.
	 */
	public static IndexedPropertyPath getPropertyPath(PhoneTypes type){
		IndexedPropertyPath result = null;
		switch (type) {
		case businessFax:
			result = ContactPropertyPath.BUSINESS_FAX;
			break;
		case businessPhone:
			result =  ContactPropertyPath.BUSINESS_PHONE;
			break;
		case businessPhone2:
			result =  ContactPropertyPath.BUSINESS_PHONE2;
			break;
		case callbackPhone:
			result =  ContactPropertyPath.CALLBACK_PHONE;
			break;
		case carPhone:
			result =  ContactPropertyPath.CAR_PHONE;
			break;
		case companyPhone:
			result =  ContactPropertyPath.COMPANY_PHONE;
			break;
		case homeFax:
			result =  ContactPropertyPath.HOME_FAX;
			break;
		case homePhone:
			result =  ContactPropertyPath.HOME_PHONE;
			break;
		case homePhone2:
			result =  ContactPropertyPath.HOME_PHONE2;
			break;
		case mobilePhone:
			result =  ContactPropertyPath.MOBILE_PHONE;
			break;
		case otherFax:
			result =  ContactPropertyPath.OTHER_FAX;
			break;
		case otherPhone:
			result =  ContactPropertyPath.OTHER_PHONE;
			break;
		}
		return result;
	}
	
}
