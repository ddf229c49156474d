/*
 * Favorites page of the main activity's view pager that starts a new message to a tapped contact.
 * A tap goes through selectEmails: a contact with no address does nothing, one address goes
 * straight to compose, and several open a dialog whose ticked addresses become recipients, each
 * formatted as "Name <address>". newInstance stores a fab host, which the page uses to hide the
 * floating button when it becomes current. A long press opens a contact sheet only for
 * exchange-sourced contacts.
 */
package com.ixderia.secureemail.fragment.contacts;

import android.view.Menu;
import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.adapter.contact.ContactSourceType;
import com.ixderia.secureemail.fragment.base.ViewPagerFragment;
import com.ixderia.secureemail.fragment.dialog.ContactSheetDialogFragment;
import com.ixderia.secureemail.fragment.dialog.SelectEmailsDialog;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.FabHost;

import java.util.ArrayList;

/**
 * Holds the favorites contacts
 * <p/>
 * <p>Favorites fragment of the contacts, {@link BaseFavoritesFragment} is extended to show contacts
 * which are stared/favorite.</p>
 */
public class MainActivityFavoritesFragment extends BaseFavoritesFragment {

    private FabHost mFabController;

    /**
     * Stores the host before returning so onPageSelected can reach it; an instance made any other
     * way has a null host until setFabController is called.
     */
    public static ViewPagerFragment newInstance(FabHost fabController) {
        final MainActivityFavoritesFragment fragment = new MainActivityFavoritesFragment();
        fragment.setFabController(fabController);

        return fragment;
    }

    @Override
    public void onPageSelected() {
        // Hides the floating button each time this page becomes current, and relies on the fab
        // host having been set.
        getFabController().setFabVisibility(View.GONE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Leaves only search visible on this page, then lets the base class adjust the menu last,
        // so it can still change any of these items.
        menu.findItem(R.id.search).setVisible(true);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.switch_settings).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    public void setFabController(FabHost fabController) {
        this.mFabController = fabController;
    }

    public FabHost getFabController() {
        return mFabController;
    }

    @Override
    public void onItemClick(JwsContactInfo contactInfo) {
        selectEmails(contactInfo);
    }

    private void selectEmails(final JwsContactInfo contactInfo) {
        // Example: a contact named Ann with the single address a@x composes to "Ann <a@x>"; with
        // two or more addresses the user picks them in the dialog instead.
        switch (contactInfo.getEmailCount()) {
            case 0:
                break;

            case 1:
                compose(contactInfo.getDisplayNameOrNickname() + " <" + contactInfo.getEmails()[0] + ">");
                break;

            default:
                // default: more than one email address

                SelectEmailsDialog.select((BaseActivity) getActivity(), contactInfo, new SelectEmailsDialog.EmailSelectionListener() {
                    @Override
                    public void onSelect(JwsContactInfo contactInfo, String[] emails, boolean[] selected) {
                        // emails and selected are index-aligned: emails {a, b, c} with selected
                        // {false, true, true} yields two recipients, for b and c.
                        final ArrayList<String> selectedEmails = new ArrayList<>();
                        for (int i = 0; i < emails.length; i++) {
                            if (selected[i]) {
                                selectedEmails.add(contactInfo.getDisplayNameOrNickname() + " <" + emails[i] + ">");
                            }
                        }

                        // Ticking nothing closes the dialog without opening the composer.
                        if (selectedEmails.size() > 0) // at least 1 selection made
                        {
                            compose(selectedEmails.toArray(new String[selectedEmails.size()]));
                        }
                    }

                    // A fresh boolean array is all false, so the dialog opens with every address
                    // unticked.
                    @Override
                    public boolean[] getSelectedEmails(JwsContactInfo contactInfo, String[] emails) {
                        // none selected by default
                        return new boolean[emails.length];
                    }
                });

                break;
        }
    }

    /**
     * Launches the HTML message composer with the given recipients.
     *
     * @param to the target recipients
     */
    final void compose(String ... to) {
        // Accepts one or many recipients, and sends from the account the base fragment reports.
        SEMessageComposeHTML.compose(getContext(), getAccount(), to);
    }

    @Override
    public boolean onItemLongClick(JwsContactInfo contactInfo) {
        // Returns true only when the sheet was shown, so a long press on a contact from any other
        // source is reported as unhandled.
        boolean shownContextDialog=false;
        if (getDataType() == ContactSourceType.exchange) {
            ContactSheetDialogFragment contactSheetDialogFragment = ContactSheetDialogFragment.newInstance(contactInfo, getAccount(), getDataType() == ContactSourceType.exchange);
            contactSheetDialogFragment.show(getChildFragmentManager(), "CSDF.TAG");
            shownContextDialog=true;
        }
        return shownContextDialog;
    }
}
