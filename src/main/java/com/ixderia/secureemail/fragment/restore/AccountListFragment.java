/*
 * Lets the user choose which accounts from a backup to restore and type a password for each one
 * that needs it, then asks the restore controller to create them. onViewCreated fills a
 * RecyclerView with the controller's getKeysWithFile list. Each AccountHolder row writes its
 * checkbox and text input straight back into its ConversationGroup, so those objects are the state
 * the screen shares. When OK is pressed, validateFields walks the same objects and flags rows
 * still missing a password. createAccounts is called only when no row is flagged.
 */
package com.ixderia.secureemail.fragment.restore;

import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.KeyImporter;
import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.StringUtils;

import java.util.List;

public class AccountListFragment extends BaseRestoreFragment {
    private RecyclerView mRecyclerView;

    public static AccountListFragment getInstance(KeyImporter restoreController) {
        AccountListFragment fragment = new AccountListFragment();
        fragment.setRestoreController(restoreController);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu below is not called and the OK action never appears.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.recycler_view_with_toolbar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows edit the ConversationGroup objects in this list in place, and validateFields reads
        // the same objects back through the adapter.
        mRecyclerView.setAdapter(new AccountsAdapter(getRestoreController().getKeysWithFile()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so menu_ok leaves OK as this
        // screen's only action.
        menu.clear();
        inflater.inflate(R.menu.menu_ok, menu);
    }

    @Override
    public boolean canGoBack() {
        // Overrides the base default of false, so this screen allows going back.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.ok:
                doAction();
                break;
            default:
                // Any other item id goes to the base handling, and its result is returned.
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    private void doAction() {
        // createAccounts runs only when no enabled row that needs a password is left empty;
        // otherwise the flagged rows are redrawn with an error.
        if (validateFields()) {
            getRestoreController().createAccounts();
        }
    }

    /**
     * Flags each enabled row whose state is NOT_PRESENT or RESTORE_ERROR and whose password, kept
     * in server, is null or empty. Such a row's state becomes RESTORE_ERROR and account carries
     * the error text that bind shows. Example: if rows 1 and 3 are flagged, the list scrolls to
     * row 1 only and false is returned.
     */
    private boolean validateFields() {
        boolean retval = true;
        AccountsAdapter adapter = (AccountsAdapter) mRecyclerView.getAdapter();
        for (int i = 0; i < mRecyclerView.getAdapter().getItemCount(); i++) {
            ConversationGroup item = adapter.getItem(i);
            if (item.enabled && (item.state == ConversationGroup.BackupState.NOT_PRESENT || item.state == ConversationGroup.BackupState.RESTORE_ERROR)
                    && StringUtils.isNullOrEmpty(item.server)) {
                item.state = ConversationGroup.BackupState.RESTORE_ERROR;
                item.account = getString(R.string.field_should_not_be_empty);
                // retval is still true only for the first flagged row, so later flagged rows do
                // not move the scroll position.
                if (retval) {
                    mRecyclerView.scrollToPosition(i);
                }
                retval = false;
            }
        }
        // Rebinding every row makes bind show the error text set above on the password fields.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        return retval;
    }

    /**
     * One row: a checkbox for the account and a password field that is shown only when the row
     * needs one. User input is written straight back into the bound ConversationGroup.
     */
    private class AccountHolder extends RecyclerView.ViewHolder implements TextWatcher, CompoundButton.OnCheckedChangeListener {
        private final View mPasswordHolder;
        private final EditText mPassword;
        private final AppCompatCheckBox mAccountName;
        /**
         * Reassigned in bind whenever the holder is recycled; both listeners write into whichever
         * item is current.
         */
        private ConversationGroup mItem;

        public AccountHolder(View itemView) {
            super(itemView);
            mPasswordHolder = itemView.findViewById(R.id.password_holder);
            mPassword = (EditText) itemView.findViewById(R.id.password);
            mPassword.addTextChangedListener(this);
            mAccountName = (AppCompatCheckBox) itemView.findViewById(R.id.account_name);
            mAccountName.setOnCheckedChangeListener(this);
        }

        public void bind(ConversationGroup item) {
            // Assigned before setChecked and setText below, because those can fire this holder's
            // listeners, which must write into the new item and not the one bound before.
            mItem = item;
            mAccountName.setText(StringUtils.isNullOrEmpty(mItem.sortKey) ? getString(R.string.app_settings) : mItem.sortKey);
            mAccountName.setChecked(mItem.enabled);
            // setChecked fires the listener only when the checked state actually changes, so this
            // direct call keeps the password row's visibility matching the new item in either
            // case.
            onCheckedChanged(mAccountName, mItem.enabled);
            // setText fires onTextChanged, which copies the same value back into server, so a null
            // server becomes an empty string here.
            mPassword.setText(mItem.server == null ? "" : mItem.server);
            // SECUREOS and RESTORED rows get a locked checkbox. RESTORE_ERROR shows the message
            // stored in account on the password field, then falls through so its checkbox is
            // enabled like every other state.
            switch (item.state) {
                case SECUREOS:
                case RESTORED:
                    mAccountName.setEnabled(false);
                    break;
                case RESTORE_ERROR:
                    DialogUtil.setFieldError(mPassword, mItem.account);
                default:
                    mAccountName.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke replaces server with the whole current text of the field.
            mItem.server = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mItem.enabled = isChecked;
            // The password field is shown only for checked rows in NOT_PRESENT or RESTORE_ERROR;
            // enabled is stored whatever the state.
            switch (mItem.state) {
                case RESTORE_ERROR:
                case NOT_PRESENT:
                    mPasswordHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    break;
                default:
                    mPasswordHolder.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private class AccountsAdapter extends RecyclerView.Adapter<AccountHolder> {
        private final List<ConversationGroup> mItems;
        private LayoutInflater mInflater;

        public AccountsAdapter(List<ConversationGroup> mItems) {
            this.mItems = mItems;
            this.mInflater = LayoutInflater.from(getContext());
        }

        @Override
        public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AccountHolder(mInflater.inflate(R.layout.restore_account_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AccountHolder holder, int position) {
            holder.bind(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Lets validateFields read the item at each position.
         */
        public ConversationGroup getItem(int i) {
            return mItems.get(i);
        }
    }
}
