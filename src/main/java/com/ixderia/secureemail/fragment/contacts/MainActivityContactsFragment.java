/*
 * Contacts page of the main screen. The factory stores the FAB host, and selecting the page turns
 * the FAB into an add-contact button for the current account. The menu shows only search before
 * the base class configures it. A tap opens contact details for either source, and a long press
 * opens an action sheet only for Exchange contacts.
 */
package com.ixderia.secureemail.fragment.contacts;

import android.view.Menu;
import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEContactDetails;
import com.ixderia.secureemail.activity.SECreateContact;
import com.ixderia.secureemail.adapter.contact.ContactSourceType;
import com.ixderia.secureemail.fragment.dialog.ContactSheetDialogFragment;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.FabHost;

/**
 * Contacts page of the main screen; its FAB opens contact creation.
 */
public class MainActivityContactsFragment extends BaseContactListFragment {


    private FabHost mFabController;

    /**
     * The controller must be set before onPageSelected, which calls it without a null check; this
     * factory is where it gets set.
     */
    public static MainActivityContactsFragment newInstance(FabHost controller) {
        MainActivityContactsFragment fragment = new MainActivityContactsFragment();
        fragment.setFabController(controller);
        return fragment;
    }

    @Override
    public void onPageSelected() {
        getFabController().setFabVisibility(View.VISIBLE);
        getFabController().setFabActionIcon(
                SecureEmailApplication.getInstance().getResources().getDrawable(R.drawable.ic_floating_add_contact)
        );
        // The account is read when the FAB is clicked, not when the page is selected.
        getFabController().setFabClickListener(v -> SECreateContact.create(getContext(), null, getAccount().getUuid()));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.search).setVisible(true);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.switch_settings).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        // The base call then finds the visible search item and attaches the query listener.
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * @param fabController controller handles hiding and displaying FAB
     */
    public void setFabController(FabHost fabController) {
        mFabController = fabController;
    }

    public FabHost getFabController() {
        return mFabController;
    }

    @Override
    public void onItemClick(JwsContactInfo contactInfo) {
        // The last argument tells the details screen whether the id belongs to an Exchange contact
        // or a device contact.
        SEContactDetails.open(
                getContext(),
                contactInfo._id,
                getAccount().getUuid(),
                getDataType() == ContactSourceType.exchange
        );
    }

    @Override
    public boolean onItemLongClick(JwsContactInfo contactInfo) {
        boolean wasItemLongClickHandled = true;
        // Only Exchange contacts get the action sheet; for device contacts false is returned, so
        // the long press is not consumed.
        if (getDataType() == ContactSourceType.exchange) {
            ContactSheetDialogFragment.newInstance(
                    contactInfo,
                    getAccount(),
                    getDataType() == ContactSourceType.exchange)
                    .show(getChildFragmentManager(), "CSDF.TAG");

        } else {
            wasItemLongClickHandled = false;
        }
        return wasItemLongClickHandled;
    }
}
