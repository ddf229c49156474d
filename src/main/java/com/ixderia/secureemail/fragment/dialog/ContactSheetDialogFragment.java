/*
 * Bottom sheet that shows a contact's name, title, company and photo, with actions to open the
 * contact's details or delete the contact. newInstance sets the account, the contact and whether
 * it is an Exchange contact. onCreateView inflates the layout and wires both actions. onStart
 * fills the views from the contact, or dismisses the sheet when no contact was set. Opening
 * details dismisses the sheet at once; deleting dismisses it only when ContactDeleter reports
 * success or cancel.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEContactDetails;
import com.ixderia.secureemail.contacts.ContactDeleter;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.RoundedImageView;

public class ContactSheetDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "CSDF.TAG";

    private TextView mFirstChar;
    private RoundedImageView mPhotoView;
    private TextView mName;
    private TextView mTitleField;
    private TextView mCompanyField;
    private JwsContactInfo mContactInfo;
    private Account mAccount;
    private boolean mIsExchange;

    public static ContactSheetDialogFragment newInstance(JwsContactInfo contactInfo, Account account, boolean isExchangeContact) {
        ContactSheetDialogFragment dialog = new ContactSheetDialogFragment();
        dialog.setAccount(account);
        dialog.setContactInfo(contactInfo, isExchangeContact);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Done before the returned view becomes the dialog's content, since a window feature
        // cannot be requested after content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_sheet_contact, container, false);
        mFirstChar = (TextView) v.findViewById(R.id.first_char);
        mPhotoView = (RoundedImageView) v.findViewById(R.id.photo);
        // The default avatar is resolved from the current theme attribute, so it follows the
        // active theme.
        mPhotoView.setDefaultAvatar(UiUtils.getThemeDrawable(getContext(), R.attr.defaultAvatarCircle));
        mName = (TextView) v.findViewById(R.id.name);
        mTitleField = (TextView) v.findViewById(R.id.title);
        mCompanyField = (TextView) v.findViewById(R.id.company);
        v.findViewById(R.id.textview_contact_sheet_contact_details).setOnClickListener(view -> contactDetails());
        v.findViewById(R.id.textview_contact_sheet_delete_contact).setOnClickListener(view -> deleteContact());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Filling the views in onStart means every return to the started state re-reads the
        // contact.
        initGUI();
    }

    private void initGUI() {
        // The fields are set only through newInstance, so an instance built by the framework's
        // no-argument constructor has a null contact and closes itself.
        if (mContactInfo != null) {
            initContactData(mContactInfo);
        } else {
            dismiss();
        }
    }

    void contactDetails() {
        // The contact's _id, the account uuid and the Exchange flag are what SEContactDetails.open
        // needs to find the record.
        SEContactDetails.open(getContext(), mContactInfo._id, mAccount.getUuid(), mIsExchange);
        dismiss();
    }

    void deleteContact() {
        // Confirmation is left to ContactDeleter; the sheet stays open until one of the two
        // callbacks fires.
        new ContactDeleter(getActivity(), new ContactDeleter.DeleteCallback() {
            @Override
            public void onSuccess() {
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        }).confirmDelete(mAccount, mContactInfo, mIsExchange);
    }

    private void initContactData(JwsContactInfo contactInfo) {
        // The first-character view is always hidden here; only the photo view represents the
        // contact.
        mFirstChar.setVisibility(View.GONE);
        mName.setText(contactInfo.getDisplayNameOrNickname());
        // A null or empty company hides its row rather than showing a blank line; the title below
        // follows the same rule.
        if (StringUtils.isNullOrEmpty(contactInfo.companyName)) {
            mCompanyField.setVisibility(View.GONE);
        } else {
            mCompanyField.setVisibility(View.VISIBLE);
            mCompanyField.setText(contactInfo.companyName);
        }
        if (StringUtils.isNullOrEmpty(contactInfo.title)) {
            mTitleField.setVisibility(View.GONE);
        } else {
            mTitleField.setVisibility(View.VISIBLE);
            mTitleField.setText(contactInfo.title);
        }

        if (!StringUtils.isNullOrEmpty(contactInfo.photoUri)) {
            mPhotoView.setImageURI(Uri.parse(contactInfo.photoUri));
        } else {
            // Passing null clears any image set by an earlier bind when the contact has no photo
            // URI.
            mPhotoView.setImageURI(null);
        }
    }

    /**
     * The Exchange flag is kept with the contact because both the details and delete actions pass
     * it on.
     */
    private void setContactInfo(JwsContactInfo contactInfo, boolean isExchangeContact) {
        mContactInfo = contactInfo;
        mIsExchange = isExchangeContact;
    }

    private void setAccount(Account account) {
        mAccount = account;
    }
}
