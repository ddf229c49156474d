/*
 * Shows the stored accounts in a list and passes the tapped one to a subclass through
 * onAccountSelected. Each resume starts a LoadAccounts task, which reads the accounts off the UI
 * thread and then rebuilds the adapter on the UI thread through populateListView. The result is
 * set to canceled up front, so leaving without a choice reports cancellation unless a subclass
 * sets another result.
 */
package com.ixderia.secureemail.oldcode.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AccountList extends BaseListActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preset so that back or finish without a selection returns RESULT_CANCELED; a subclass
        // replaces it when an account is chosen.
        setResult(RESULT_CANCELED);

        ListView lv = getListView();
        lv.setOnItemClickListener(this);
        // Keeping child views unfocusable lets the row itself take the tap, so onItemClick fires.
        lv.setItemsCanFocus(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only at creation, so changes made elsewhere show up on return;
        // a fresh task is needed because an AsyncTask instance can execute only once.
        LoadAccounts task = new LoadAccounts();
        task.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The items are the Account objects handed to AccountsAdapter, so the cast holds.
        Account account = (Account)parent.getItemAtPosition(position);
        onAccountSelected(account);
    }

    class LoadAccounts extends AsyncTask<Void, Void, Account[]> {
        @Override
        protected Account[] doInBackground(Void... unused) {
            Preferences prefs = Preferences.getPreferences(getApplicationContext());
            return prefs.getAccounts();
        }

        @Override
        protected void onPostExecute(Account[] accounts) {
            populateListView(accounts);
        }
    }

    public void populateListView(Account[] accounts) {
        List<Account> list = new ArrayList<Account>();
        // Copied into an ArrayList because Arrays.asList is fixed-size and ArrayAdapter's add and
        // remove need a growable list.
        list.addAll(Arrays.asList(accounts));
        AccountsAdapter adapter = new AccountsAdapter(list);

        ListView lv = getListView();
        lv.setAdapter(adapter);
        lv.invalidate();
    }

    protected abstract void onAccountSelected(Account account);

    class AccountsAdapter extends ArrayAdapter<Account> {
        public AccountsAdapter(List<Account> accounts) {
            // The resource id is 0 because getView inflates its own row layout and never uses the
            // default one.
            super(AccountList.this, 0, accounts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Account account = getItem(position);
            AccountViewHolder holder;
            View view;

            if (convertView != null) {
                view = convertView;
            } else {
                view = getLayoutInflater().inflate(R.layout.accounts_item, parent, false);
                // The chip views are hidden only at inflation, because recycled views already have
                // them hidden.
                View chip = view.findViewById(R.id.active_icons);
                chip.setVisibility(View.GONE);
                chip = view.findViewById(R.id.folders);
                chip.setVisibility(View.GONE);
            }

            holder = (AccountViewHolder)view.getTag();

            if (holder == null) {
                holder = new AccountViewHolder();
                holder.description = (TextView)view.findViewById(R.id.description);
                holder.email = (TextView)view.findViewById(R.id.email);
                view.setTag(holder);
            }

            String description = account.getDescription();

            // An email line equal to the title would repeat it, so it is hidden; this check runs
            // before the fallback below, so a null or empty description leaves the email shown on
            // both lines.
            if (account.getEmail().equals(description)) {
                holder.email.setVisibility(View.GONE);
            } else {
                holder.email.setVisibility(View.VISIBLE);
                holder.email.setText(account.getEmail());
            }

            if (description == null || description.length() == 0) {
                description = account.getEmail();
            }

            holder.description.setText(description);

            return view;
        }

        /**
         * Caches both TextViews in the row's tag so that recycled rows skip findViewById.
         */
        class AccountViewHolder {
            public TextView description;
            public TextView email;
        }
    }
}
