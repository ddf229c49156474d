package com.ixderia.secureemail.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseListActivity;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.CreateAndPushKeyService;
import com.ixderia.secureemail.util.UiUtils;

import java.util.ArrayList;

/**
 * Lists the account's private keys and lets the user pick the default one. Tapping a row selects
 * that key, and its details view opens the details screen.
 */
public class SelectDefaultKeyActivity extends BaseListActivity {

  private static final int DETAILS_REQUEST = 1;

  private KeysAdapter mAdapter;
  private ArrayList<Long> mAccountKeys;
  long mKeyId;

  public static void select(Activity activity, int requestCode, Account account) {
    Intent intent = new Intent(activity, SelectDefaultKeyActivity.class);
    intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_select_key);

    // initData returns false when the UUID extra is missing or there are fewer than two keys. In
    // that case the adapter is never created.
    if (initData()) {
      initGui();
    }
  }

  private boolean initData() {
    if (getIntent().getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())) {
      setAccount(Preferences.getPreferences(this)
          .getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
    } else {
      return false;
    }

    mAccountKeys = KeyManager.getPrivateKeyIds(getAccount());
    // With fewer than two keys there is nothing to choose, so the screen shows a toast and closes
    // itself.
    if (mAccountKeys.size() < 2) {
      showToast(getString(R.string.you_have_only_one_keypair));
      finish();
      return false;
    }

    mKeyId = KeyManager.getDefaultKey(getAccount()).getKeyID();

    return true;
  }

  private void initGui() {
    mAdapter = new KeysAdapter();
    getListView().setAdapter(mAdapter);

    setHomeButtonEnabled(true);
  }

  /**
   * Stores the choice on the account, pushes the key through the service, then reports RESULT_OK
   * to the caller.
   */
  private void selectDefaultKey(long keyId) {
    getAccount().setDefaultKeyID(keyId);
    CreateAndPushKeyService.push(this, getAccount().getUuid(), keyId);
    setResult(Activity.RESULT_OK);
    finish();
  }

  private void showKeyDetails(long keyId) {
    KeySelectionDetailsActivity.open(this, DETAILS_REQUEST, getAccount().getUuid(), keyId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case DETAILS_REQUEST:
        // RESULT_OK from the details screen closes this one as well. Any other result reloads the
        // key IDs and the default key, because the details screen may have changed them.
        if (resultCode == RESULT_OK) {
          finish();
        } else {
          mAccountKeys = KeyManager.getPrivateKeyIds(getAccount());
          mKeyId = KeyManager.getDefaultKey(getAccount()).getKeyID();
          mAdapter.notifyDataSetChanged();
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public class KeysAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return mAccountKeys.size();
    }

    @Override
    public KeyPairInformation getItem(int position) {
      return KeyManager.getKey(mAccountKeys.get(position));
    }

    @Override
    public long getItemId(int position) {
      return mAccountKeys.get(position);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView =
            getLayoutInflater().inflate(R.layout.se_select_key_list_item, parent, false);
        // A holder is built once per inflated row and reused through the tag. mKey is replaced on
        // every bind, so clicks always act on the key currently shown.
        KeyHolder holder = new KeyHolder();
        holder.mTitle = (TextView) convertView.findViewById(R.id.title);
        holder.mSubtitle = (TextView) convertView.findViewById(R.id.subtitle);
        holder.mChevron = (ImageView) convertView.findViewById(R.id.chevron);
        holder.mKeyView = convertView.findViewById(R.id.key_view);
        holder.mKeyView.setOnClickListener(holder);
        holder.mKeyDetails = convertView.findViewById(R.id.key_details);
        holder.mKeyDetails.setOnClickListener(holder);
        convertView.setTag(holder);
      }

      KeyHolder holder = (KeyHolder) convertView.getTag();
      holder.mKey = getItem(position);

      // The key ID is shown as 16 zero-padded uppercase hex digits, for example 0x1A2B gives
      // "0000000000001A2B".
      holder.mTitle.setText(getString(R.string.key_id_info,
          String.format("%016x", holder.mKey.getKeyID()).toUpperCase()));
      holder.mSubtitle.setText(getString(R.string.date_of_key_creation,
          holder.mKey.getCreationTime()));
      // Only the row matching the current default key gets the trusted icon.
      holder.mChevron.setImageDrawable(UiUtils.getThemeDrawable(SelectDefaultKeyActivity.this,
          holder.mKey.getKeyID() == mKeyId ? R.attr.iconManageKeyTrusted
              : R.attr.iconManageKeyUnknown));

      return convertView;
    }

    private class KeyHolder implements View.OnClickListener {
      private TextView mTitle;
      private TextView mSubtitle;
      private ImageView mChevron;
      private View mKeyView;
      private View mKeyDetails;
      private KeyPairInformation mKey;

      @Override
      public void onClick(View v) {
        if (v == mKeyView) {
          selectDefaultKey(mKey.getKeyID());
        } else if (v == mKeyDetails) {
          showKeyDetails(mKey.getKeyID());
        }
      }
    }
  }
}
