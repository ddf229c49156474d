package com.ixderia.secureemail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.fragment.dialog.SetEmailClientDialog;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.EventHolder;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

/**
 * Shows the client email status and lets the user set, update or resend it. The result carries
 * EMAIL_CLIENT.
 */
public class SetEmailClientActivity extends BaseActivity {

  public static final String SUMMARY = "summary";
  public static final String STATUS_ICON = "status_icon";
  public static final String IS_VERIFIED = "is_verified";
  public static final String EMAIL_CLIENT = "email_client";
  public static final String PASSPHRASE = "passphrase";

  public static final String TAG = "SetClientEmailFragment";

  ImageView status;
  TextView summary;

  int mIcon;
  /**
   * These static fields are shared by every instance of this activity.
   */
  static String mEmailClient;
  String mSummary;
  private static String mPassword;
  Drawable mStatusIcon;
  private boolean mIsVerified;

  private SetEmailClientDialog mDialog;
  private String mTitle;

  private EventHolder.Broadcaster<String> emailClientRxBus = new EventHolder.Broadcaster<>();


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.email_client);

    status = (ImageView) findViewById(R.id.icon);
    summary = (TextView) findViewById(R.id.summary);

    mEmailClient = getIntent().getStringExtra(EMAIL_CLIENT);
    mPassword = getIntent().getStringExtra(PASSPHRASE);
    mIsVerified = getIntent().getBooleanExtra(IS_VERIFIED, false);
    mSummary = getIntent().getStringExtra(SUMMARY);
    // Falls back to the pending icon when no status icon is supplied.
    mIcon = getIntent().getIntExtra(STATUS_ICON, R.attr.iconNotificationPending);
    Log.d(TAG, String.valueOf(mIcon));

    mStatusIcon = UiUtils.getThemeDrawable(this, mIcon);


    summary.setText(mSummary);
    status.setImageDrawable(mStatusIcon);

    Button btnUpdate = (Button) findViewById(R.id.button_update);
    Button btnReSend = (Button) findViewById(R.id.button_resend);
    mTitle = getString(R.string.dialog_update_client_email);
    if (StringUtils.isNullOrEmpty(mEmailClient)) {
      mTitle = getString(R.string.dialog_set_client_email);
    }

    // With no client email, or one already verified, resend is hidden and the update button takes
    // the dialog title.
    if (StringUtils.isNullOrEmpty(mEmailClient) || mIsVerified) {
      btnUpdate.setText(mTitle);
      btnReSend.setVisibility(View.GONE);
    }

    getSupportActionBar().setTitle(mTitle);
    setHomeButtonEnabled(true);
    // The receiver is registered here and unregistered in onDestroy, so status broadcasts update
    // the screen for the whole life of the activity.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(mEmailClientStatusChangeReceiver, mStatusFilter);

    btnUpdate.setOnClickListener((v) -> {
      // The dialog and its subscription are created only on the first tap, so later taps do not
      // add extra subscribers.
      if (mDialog == null) {
        mDialog = new SetEmailClientDialog();
        mDialog.setEmailClientBus(emailClientRxBus);
        emailClientRxBus.asObservable()
            .subscribe(
                (String emailClient) -> {
                  // A null emission is ignored and the activity stays open.
                  if (emailClient != null) {
                    mEmailClient = emailClient;

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(EMAIL_CLIENT, emailClient);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                  }
                },
                throwable -> {
                  // errors are ignored
                }
            );
      }
      // The isAdded check stops the dialog from being shown twice.
      if (!mDialog.isAdded()) {
        mDialog.show(getSupportFragmentManager(), mTitle, mPassword);
      }
    });

    btnReSend.setOnClickListener((v) -> {
      // Resend returns the current address, which a status broadcast may have replaced since
      // launch.
      if (mEmailClient != null) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra(EMAIL_CLIENT, mEmailClient);
        setResult(RESULT_OK, returnIntent);
        finish();
      }
    });
  }

  /**
   * Both fields are set up when the instance is constructed, before onCreate registers the
   * receiver.
   */
  IntentFilter mStatusFilter = new IntentFilter(AppEvent.SECUREEMAIL_EMAIL_CLIENT_STATUS_CHANGE.name());
  BroadcastReceiver mEmailClientStatusChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      mEmailClient = intent.getStringExtra(EMAIL_CLIENT);
      mSummary = intent.getStringExtra(SUMMARY);
      mIcon = intent.getIntExtra(STATUS_ICON, R.attr.iconNotificationPending);

      mStatusIcon = UiUtils.getThemeDrawable(SetEmailClientActivity.this, mIcon);
      summary.setText(mSummary);
      Log.d(SetEmailClientActivity.TAG, String.valueOf(mIcon));

      status.setImageDrawable(mStatusIcon);
    }
  };

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mEmailClientStatusChangeReceiver);
  }
}
