/*
 * Drives the contact edit form. It binds the form's views, fills them from a JwsContactInfo or
 * starts a new contact with one empty email row, and reads everything back into a fresh
 * JwsContactInfo through collectContact. Email, phone and address entries are row objects kept in
 * three lists that the row classes and listeners change directly, after which updateAddButtons
 * caps the row counts. availablePhoneTypes and availableAddressTypes give each row only the types
 * no other row holds, and refreshAddresses spreads the choices again after a change. Other apps'
 * copies of the contact are listed, and tapping one opens that app's editor.
 */
package com.ixderia.secureemail.contact.editor;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.securecontacts.ContactInfo;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.AddFieldDialog;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

public class ContactEditor implements View.OnClickListener {
	/**
	 * Contact data to load; null means a new contact, which starts with one empty email row.
	 */
	private JwsContactInfo info;
	/**
	 * Device contact whose raw entries from other apps are listed for editing; may be null.
	 */
	private ContactInfo contact;
	BaseActivity activity;
	private View rootView;

	private EditText nameField;
	private EditText surnameField;
	private EditText middleNameField;
	private EditText nicknameField;
	private EditText companyField;
	private EditText titleField;
	private EditText assistantField;
	private EditText assistantPhoneField;
	private EditText professionField;
	private EditText officeField;
	private EditText departmentField;
	private EditText managerField;
	private EditText notesField;
	LinearLayout emailsLayout;
	LinearLayout phonesLayout;
	LinearLayout addressesLayout;
	private LinearLayout rawContactsLayout;

	private LinearLayout spouseView;
	private LinearLayout weddingView;
	private LinearLayout birthdayView;
	private LinearLayout imAddressView;
	private EditText spouseField;
	private EditText imAddressField;
	public TextView birthdayText;
	public TextView weddingText;

	private Button addEmailButton;
	private Button addPhoneButton;
	private Button addAddressButton;

	/**
	 * Rows in screen order; the type-availability methods, the add-button limits and
	 * collectContact all read these lists.
	 */
	public ArrayList<EmailFieldView> emailRows = new ArrayList<EmailFieldView>();
	public ArrayList<AddressRow> addressRows = new ArrayList<AddressRow>();
	public ArrayList<PhoneFieldView> phoneRows = new ArrayList<PhoneFieldView>();
	
	/**
	 * A shared toggle listener; each section header's tag holds the panel it expands or collapses.
	 */
	View.OnClickListener expandClickListener = ToggleClickListener.getInstance();
	
	public ContactEditor(View v, BaseActivity a, JwsContactInfo info, ContactInfo contact) {
		this.rootView = v;
		this.activity = a;
		this.info = info;
		this.contact = contact;
		bindViews();
	}

	/**
	 * Looks up every view, wires the section headers and add buttons, and fills the form. The add
	 * buttons are looked up before filling and updateAddButtons runs last, so their visibility
	 * reflects the rows just created.
	 */
	private void bindViews() {
		nameField = (EditText) rootView.findViewById(R.id.name_field);
		middleNameField = (EditText) rootView.findViewById(R.id.middlename_field);
		surnameField = (EditText) rootView.findViewById(R.id.surname_field);
		nicknameField = (EditText) rootView.findViewById(R.id.nickname_field);
		companyField = (EditText) rootView.findViewById(R.id.company_name_field);
		titleField = (EditText) rootView.findViewById(R.id.title_field);
		assistantField = (EditText) rootView.findViewById(R.id.assistant_field);
		managerField = (EditText) rootView.findViewById(R.id.manager_field);
		notesField = (EditText) rootView.findViewById(R.id.notes_field);
		departmentField = (EditText) rootView.findViewById(R.id.department_field);
		officeField = (EditText) rootView.findViewById(R.id.office_field);
		professionField = (EditText) rootView.findViewById(R.id.profession_field);
		assistantPhoneField = (EditText) rootView.findViewById(R.id.assistant_phone_field);
		emailsLayout = (LinearLayout) rootView.findViewById(R.id.emails_list_view);
		phonesLayout = (LinearLayout) rootView.findViewById(R.id.phones_list_view);
		addressesLayout = (LinearLayout) rootView.findViewById(R.id.addresses_list_view);
		rawContactsLayout = (LinearLayout) rootView.findViewById(R.id.edit_contact);

		spouseView = (LinearLayout) rootView.findViewById(R.id.spouse_name_view);
		weddingView = (LinearLayout) rootView.findViewById(R.id.wedding_day_view);
		birthdayView = (LinearLayout) rootView.findViewById(R.id.birthday_view);
		imAddressView = (LinearLayout) rootView.findViewById(R.id.imaddress_view);
		spouseField = (EditText) rootView.findViewById(R.id.spouse_name_field);
		imAddressField = (EditText) rootView.findViewById(R.id.imaddress_field);
		birthdayText = (TextView) rootView.findViewById(R.id.birthday_field);
		weddingText = (TextView) rootView.findViewById(R.id.wedding_day_field);

		CheckedTextView emailsSubtitle = (CheckedTextView) rootView.findViewById(R.id.email_data_subtitle);
		CheckedTextView workSubtitle = (CheckedTextView) rootView.findViewById(R.id.work_data_subtitle);
		CheckedTextView phonesAddressesSubtitle = (CheckedTextView) rootView.findViewById(R.id.phone_addresses_subtitle);
		CheckedTextView aboutSubtitle = (CheckedTextView) rootView.findViewById(R.id.about_subtitle);
		emailsSubtitle.setTag(rootView.findViewById(R.id.emails_view));
		emailsSubtitle.setOnClickListener(expandClickListener);
		// Only the emails header starts checked, so the first tap on it unchecks it and collapses
		// its panel.
		emailsSubtitle.setChecked(true);
		workSubtitle.setTag(rootView.findViewById(R.id.work_list));
		workSubtitle.setOnClickListener(expandClickListener);
		phonesAddressesSubtitle.setTag(rootView.findViewById(R.id.phones_addresses_view));
		phonesAddressesSubtitle.setOnClickListener(expandClickListener);
		aboutSubtitle.setTag(rootView.findViewById(R.id.about_view));
		aboutSubtitle.setOnClickListener(expandClickListener);

		addEmailButton = (Button) rootView.findViewById(R.id.add_email);
		addPhoneButton = (Button) rootView.findViewById(R.id.add_phone);
		addAddressButton = (Button) rootView.findViewById(R.id.add_address);
		Button addCustomFieldButton = (Button) rootView.findViewById(R.id.add_custom);

		if (info != null) {
			fillFromContact();
		} else {
			emailRows.add(EmailFieldView.create(activity, emailsLayout, this));
		}
		addEmailButton.setOnClickListener(new AddEmailListener(this));
		addPhoneButton.setOnClickListener(new AddPhoneListener(this));
		addAddressButton.setOnClickListener(new AddAddressListener(this));
		addCustomFieldButton.setOnClickListener(new AddCustomFieldListener(this));
		updateAddButtons();
	}

	/**
	 * Collects the labels and views of the optional fields still hidden in matching order, so the
	 * index the dialog reports selects the right view. When all four fields are already shown, the
	 * dialog gets empty lists.
	 */
	final void showHiddenFields() {
		ArrayList<String> hiddenFields = new ArrayList<String>();
		final ArrayList<View> hiddenViews = new ArrayList<View>();

		if (spouseView.getVisibility() == View.GONE) {
			hiddenFields.add(activity.getString(R.string.contact_field_spouse_name));
			hiddenViews.add(spouseView);
		}

		if (weddingView.getVisibility() == View.GONE) {
			hiddenFields.add(activity.getString(R.string.contact_field_wedding_day));
			hiddenViews.add(weddingView);
		}

		if (birthdayView.getVisibility() == View.GONE) {
			hiddenFields.add(activity.getString(R.string.contact_field_birthday));
			hiddenViews.add(birthdayView);
		}

		if (imAddressView.getVisibility() == View.GONE) {
			hiddenFields.add(activity.getString(R.string.contact_field_im_address));
			hiddenViews.add(imAddressView);
		}

		AddFieldDialog.select(activity, hiddenFields, new FieldSelectedListener(this, hiddenViews));
	}

	/**
	 * Email rows cap at three because collectContact has only three email slots. Phone and address
	 * rows cap at the enum size, since each row holds a distinct type; for example, with three
	 * address types the button hides after the third row, which also guarantees a free type for
	 * any new row.
	 */
	public void updateAddButtons() {
		if (emailRows.size() >= 3) {
			addEmailButton.setVisibility(View.GONE);
		} else {
			addEmailButton.setVisibility(View.VISIBLE);
		}
		if (phoneRows.size() >= JwsContactInfo.PhoneTypes.values().length) {
			addPhoneButton.setVisibility(View.GONE);
		} else {
			addPhoneButton.setVisibility(View.VISIBLE);
		}
		if (addressRows.size() >= JwsContactInfo.AddressType.values().length) {
			addAddressButton.setVisibility(View.GONE);
		} else {
			addAddressButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies non-empty values from info into the fields and builds one row per stored email,
	 * address and phone.
	 */
	private void fillFromContact() {
		if (!StringUtils.isNullOrEmpty(info.givenName)) {
			nameField.setText(info.givenName);
		}
		if (!StringUtils.isNullOrEmpty( info.middleName)) {
			middleNameField.setText(info.middleName);
		}
		if (!StringUtils.isNullOrEmpty(info.surname)) {
			surnameField.setText(info.surname);
		}
		if (!StringUtils.isNullOrEmpty(info.nickname)) {
			nicknameField.setText(info.nickname);
		}
		if (!StringUtils.isNullOrEmpty(info.companyName)) {
			companyField.setText(info.companyName);
		}
		if (!StringUtils.isNullOrEmpty(info.assistantPhone)) {
			assistantPhoneField.setText(info.assistantPhone);
		}
		if (!StringUtils.isNullOrEmpty(info.profession)) {
			professionField.setText(info.profession);
		}
		if (!StringUtils.isNullOrEmpty(info.department)) {
			departmentField.setText(info.department);
		}
		if (!StringUtils.isNullOrEmpty(info.officeLocation)) {
			officeField.setText(info.officeLocation);
		}
		if (!StringUtils.isNullOrEmpty(info.title)) {
			titleField.setText(info.title);
		}
		if (!StringUtils.isNullOrEmpty(info.assistantName)) {
			assistantField.setText(info.assistantName);
		}
		if (!StringUtils.isNullOrEmpty(info.manager)) {
			managerField.setText(info.manager);
		}
		if (!StringUtils.isNullOrEmpty(info.notes)) {
			notesField.setText(info.notes);
		}

		//emails
		if (!StringUtils.isNullOrEmpty(info.email1Address)) {
			// Empty email slots get no row, so a contact with only email2 set shows it as the
			// first row and saves it back as email1.
			emailRows.add(EmailFieldView.create(activity, emailsLayout, info.email1Address, info.email1Type, this));
		}
		if (!StringUtils.isNullOrEmpty(info.email2Address)) {
			emailRows.add(EmailFieldView.create(activity, emailsLayout, info.email2Address, info.email2Type, this));
		}
		if (!StringUtils.isNullOrEmpty(info.email3Address)) {
			emailRows.add(EmailFieldView.create(activity, emailsLayout, info.email3Address, info.email3Type, this));
		}

		//addresses
		if (info.homeAddress != null && !info.homeAddress.isEmpty()) { 
			// Each address row first takes a free type, then the given Address replaces it with
			// its own type; rows are added in the order home, business, other.
			addressRows.add(AddressRow.create(activity, addressesLayout, info.homeAddress, this));
		}
		if (info.businessAddress != null && !info.businessAddress.isEmpty()) {
			addressRows.add(AddressRow.create(activity, addressesLayout, info.businessAddress, this));
		}
		if (info.otherAddress != null && !info.otherAddress.isEmpty()) {
			addressRows.add(AddressRow.create(activity, addressesLayout, info.otherAddress, this));
		}

		//hidden fields
		if (!StringUtils.isNullOrEmpty(info.spouseName)) {
			// A stored optional value makes its section visible, which also removes it from the
			// add-field choices.
			spouseView.setVisibility(View.VISIBLE);
			spouseField.setText(info.spouseName);
		}
		if (!StringUtils.isNullOrEmpty(info.IMAddress)) {
			imAddressView.setVisibility(View.VISIBLE);
			imAddressField.setText(info.IMAddress);
		}
		if (!StringUtils.isNullOrEmpty(info.weddingAnniversary)) {
			weddingView.setVisibility(View.VISIBLE);
			weddingText.setText(info.weddingAnniversary);
		}
		if (!StringUtils.isNullOrEmpty(info.birthday)) {
			birthdayView.setVisibility(View.VISIBLE);
			birthdayText.setText(info.birthday);
		}

		// One phone row per map entry, in the map's iteration order, each keeping its stored type.
		for (Map.Entry<JwsContactInfo.PhoneTypes, String> entry : info.phones.entrySet()) {
			phoneRows.add(PhoneFieldView.create(activity, phonesLayout, entry.getValue(), entry.getKey(), this));
		}

		// With no contact or no raw entries, the section is hidden.
		if (contact == null || contact.rawContactEntries.isEmpty()) {
			rawContactsLayout.setVisibility(View.GONE);
		} else {
			for (ContactInfo.RawContactEntry rawcontact : contact.rawContactEntries) {
				// Entries flagged isSecureApp are skipped, leaving only other apps' copies of the
				// contact.
				if (rawcontact.isSecureApp) {
					continue;
				}

				View editView = activity.getLayoutInflater().inflate(R.layout.edit_another_raw_contact, rawContactsLayout, false);
				((TextView) editView.findViewById(R.id.account_type)).setText(rawcontact.appName != null ? rawcontact.appName : "");
				((TextView) editView.findViewById(R.id.account_name)).setText(rawcontact.accountName != null ? rawcontact.accountName : "");
				if (rawcontact.icon != null) {
					((ImageView) editView.findViewById(R.id.account_icon)).setImageDrawable(rawcontact.icon);
				}
				// The edit Intent is carried in the tag, and onClick starts it.
				editView.setTag(rawcontact.getEditContactIntent());
				editView.setOnClickListener(this);

				rawContactsLayout.addView(editView);
			}
		}

	}

	/**
	 * Returns, in ascending order, the ordinals of phone types not held by any row other than e,
	 * so e can keep its own type. Example: with four types and other rows on 1 and 3, the result
	 * is [0,2]. Integer.valueOf makes remove match by value instead of treating the number as an
	 * index.
	 */
	public ArrayList<Integer> availablePhoneTypes(PhoneFieldView e) {
		JwsContactInfo.PhoneTypes[] allTypes = JwsContactInfo.PhoneTypes.values();
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < allTypes.length; i++) {
			types.add(i);
		}
		for (PhoneFieldView editor : phoneRows) {
			if (editor != e) {
				types.remove(Integer.valueOf(editor.getType().ordinal()));
			}
		}
		return types;
	}

	/**
	 * Same rule for address types; passing a row not yet in addressRows excludes every listed
	 * row's type.
	 */
	public ArrayList<Integer> availableAddressTypes(AddressRow e) {
		JwsContactInfo.AddressType[] allTypes = JwsContactInfo.AddressType.values();
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < allTypes.length; i++) {
			types.add(i);
		}
		for (AddressRow editor : addressRows) {
			if (editor != e) {
				types.remove(Integer.valueOf(editor.getType().ordinal()));
			}
		}
		return types;
	}

	/**
	 * Builds a new JwsContactInfo from the current form; blank text fields stay null.
	 */
	public JwsContactInfo collectContact() {
		JwsContactInfo result = new JwsContactInfo();

		if (!StringUtils.isNullOrEmpty(nameField.getText().toString())) {
			result.givenName = nameField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(surnameField.getText().toString())) {
			result.surname = surnameField.getText().toString();
		}
		if (!StringUtils.isNullOrEmpty(nicknameField.getText().toString())) {
			result.nickname = nicknameField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(middleNameField.getText().toString())) {
			result.middleName = middleNameField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(companyField.getText().toString())) {
			result.companyName = companyField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(titleField.getText().toString())) {
			result.title = titleField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(assistantField.getText().toString())) {
			result.assistantName = assistantField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(assistantPhoneField.getText().toString())) {
			result.assistantPhone = assistantPhoneField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(officeField.getText().toString())) {
			result.officeLocation = officeField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(departmentField.getText().toString())) {
			result.department = departmentField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(professionField.getText().toString())) {
			result.profession = professionField.getText().toString();
		}

		if (!StringUtils.isNullOrEmpty(managerField.getText().toString())) {
			result.manager = managerField.getText().toString();
		}
		if (!StringUtils.isNullOrEmpty(notesField.getText().toString())) {
			result.notes = notesField.getText().toString();
		}

		// A date is kept only in day.month.year digit form: 5.12.1990 passes, while 1990-12-05
		// becomes null.
		result.birthday = (birthdayText.getText().toString().matches("\\d\\d?\\.\\d\\d?\\.\\d\\d\\d\\d"))
				? birthdayText.getText().toString() : null;
		result.weddingAnniversary = (weddingText.getText().toString().matches("\\d\\d?\\.\\d\\d?\\.\\d\\d\\d\\d"))
				? weddingText.getText().toString() : null;

		if (!StringUtils.isNullOrEmpty(spouseField.getText().toString())) {
			result.spouseName = spouseField.getText().toString();
		}
		if (!StringUtils.isNullOrEmpty(imAddressField.getText().toString())) {
			result.IMAddress = imAddressField.getText().toString();
		}

		// Empty addresses are dropped; each remaining one goes to the slot for its type, and a
		// later row overwrites an earlier one of the same type.
		for (AddressRow row : addressRows) {
			JwsContactInfo.Address addr = row.readAddress();
			if (!addr.isEmpty())
				switch (addr.type) {
					case HOME:
						result.homeAddress = addr;
						break;
					case WORK:
						result.businessAddress = addr;
						break;
					case OTHER:
						result.otherAddress = addr;
						break;
				}
		}

		// Phones are keyed by type, so there is one number per type; blank numbers are skipped.
		for (PhoneFieldView row : phoneRows) {
			if (!StringUtils.isNullOrEmpty(row.getPhone())) {
				result.phones.put(row.getType(), row.getPhone());
			}
		}

		// Emails map by row position to slots 1 to 3 and are lower-cased; a blank row leaves its
		// slot null without shifting later rows up.
		if (emailRows.size() > 0 && !StringUtils.isNullOrEmpty(emailRows.get(0).getEmail())) {
			result.email1Address = emailRows.get(0).getEmail().toLowerCase();
			result.email1Type = emailRows.get(0).getType();
		}

		if (emailRows.size() > 1 && !StringUtils.isNullOrEmpty(emailRows.get(1).getEmail())) {
			result.email2Address = emailRows.get(1).getEmail().toLowerCase();
			result.email2Type = emailRows.get(1).getType();
		}

		if (emailRows.size() > 2 && !StringUtils.isNullOrEmpty(emailRows.get(2).getEmail())) {
			result.email3Address = emailRows.get(2).getEmail().toLowerCase();
			result.email3Type = emailRows.get(2).getType();
		}

		return result;
	}

	/**
	 * Has every phone row rebuild its type choices from the types currently taken.
	 */
	public void refreshPhones() {
		for (PhoneFieldView phone : phoneRows) {
			phone.refreshTypes();
		}
	}

	/**
	 * Called by the address type listener and by AddressRow.remove; each row drops types now held
	 * elsewhere and regains any that were freed.
	 */
	public void refreshAddresses() {
		for (AddressRow address : addressRows) {
			address.refreshTypeChoices();
		}
	}

	/**
	 * Starts the Intent tagged on a raw-contact view. If that fails, it opens the generic contact
	 * editor for contactId instead, and if that also fails, it logs the error and shows a toast.
	 * The views that use this listener are built only when contact has entries, so contact is
	 * non-null here.
	 */
	@Override
	public void onClick(View v) {
		if (v.getTag() != null && v.getTag() instanceof Intent) {
			try {
				activity.startActivity((Intent) v.getTag());
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Intent i = new Intent(Intent.ACTION_EDIT);
					i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.contactId)));
                    i.putExtra("finishActivityOnSaveCompleted", true);
					activity.startActivity(i);
				} catch (Exception e2) {
					AppLogger.logError(e2);
					Toast.makeText(activity, R.string.no_handler_for_this_action, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
