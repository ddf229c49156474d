package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.ContactsPresenter;
import com.ixderia.secureemail.fragment.SelectEmailsFragment;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the contact picker fragment and returns the contact map when the FAB is pressed.
 */
public class SelectEmailsActivity extends BaseActivity implements ContactsPresenter {

  public HashMap<String, String> mContactList;

  public static void getContacts(Activity fromActivity, int requestCode, String accountId,
                                 HashMap<String, String> contactsList) {
    Intent intent = new Intent(fromActivity, SelectEmailsActivity.class);
    intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountId);
    intent.putExtra(ExtraKey.CONTACTS.name(), contactsList);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    fromActivity.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.clean_frame_with_fab);

    // This is the same map handed out by getSelectedContactList, so whatever is done to it through
    // the presenter is what onOk returns.
    mContactList =
        (HashMap<String, String>) getIntent().getSerializableExtra(ExtraKey.CONTACTS.name());
    setAccount(Preferences.getPreferences(this)
        .getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));

    initGui();
  }

  @Override
  protected void onResume() {
    super.onResume();
    setHomeButtonEnabled(true);
  }

  private void initGui() {
    findViewById(R.id.fab).setOnClickListener(view -> onOk());
    getSupportFragmentManager().beginTransaction().replace(R.id.frame, SelectEmailsFragment.newInstance(this)).commit();
  }

  @Override
  public boolean hasActionBar() {
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Both back and the home button report RESULT_CANCELED, so the selection is discarded.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  private void onOk() {
    Intent returnData = new Intent();
    // The result goes back under CONTACTS_LIST, not the CONTACTS key used for input.
    returnData.putExtra(ExtraKey.CONTACTS_LIST.name(), mContactList);
    setResult(RESULT_OK, returnData);
    finish();
  }

  @Override
  public Map<String, String> getSelectedContactList() {
    return mContactList;
  }
}
