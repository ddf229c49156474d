/*
 * Asks the user to re-enter the Exchange Web Services password for the account named by the
 * ACCOUNT_UUID extra, and keeps the new password only if a test request with it succeeds. Both
 * fields must be non-empty and equal before ValidatePasswordTask runs. The task shows a progress
 * dialog, stores the new password and tries to open the inbox; on a service error it restores the
 * old password. Its result string goes through onPostExecute to validateResult, where null or
 * empty means success. The static instantiated flag, set in onCreate and cleared in onDestroy,
 * stops updateFromActivity from opening another copy of this screen.
 */
package com.ixderia.secureemail.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.app.task.BackgroundTask;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.PushService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;

public class UpdateEWSPasswordActivity extends BaseActivity implements View.OnClickListener
{
	private EditText mPassword;
	private EditText mPasswordAgain;
	/**
	 * Process-wide flag: set in any instance's onCreate and cleared in any instance's onDestroy.
	 */
	private static boolean instantiated;

    public static void updateFromActivity(Context context, Account account)
    {
        // Does nothing while an instance exists, so repeated calls from other screens do not open
        // another copy.
        if (!instantiated)
        {
            Intent i = new Intent(context, UpdateEWSPasswordActivity.class);
            i.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
            context.startActivity(i);
        }
    }

    /**
     * Builds the launch for a deferred start such as a notification; unlike updateFromActivity it
     * does not check instantiated, and CLEAR_TOP closes activities above an existing instance in
     * its task.
     */
    public static PendingIntent getPendingIntent(Context context, String accountUuid)
    {
        Intent i = new Intent(context, UpdateEWSPasswordActivity.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the current time cast to int. Extras are not part of PendingIntent
        // matching, so a fresh code per call keeps intents for different accounts from returning
        // an earlier PendingIntent with the old account extra.
        return PendingIntent.getActivity(context, (int)System.currentTimeMillis(), i, 0);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instantiated = true;

		// The account is looked up once from the launch intent; getAccount() later supplies the
		// message text and the account for the validation task.
		setAccount(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
		setContentView(R.layout.change_ews_pass_activity);
		mPassword = (EditText)findViewById(R.id.password);
		UiUtils.applyPasswordStyle(mPassword);
		mPasswordAgain = (EditText)findViewById(R.id.password_again);
		UiUtils.applyPasswordStyle(mPasswordAgain);
		// The Done key on the confirmation field runs the same validation as the OK button;
		// returning true consumes the action.
		mPasswordAgain.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                                 {
                                                     @Override
                                                     public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
                                                     {
                                                         if (actionId == EditorInfo.IME_ACTION_DONE)
                                                         {
                                                             validateFieldsAndContinue();
                                                             return true;
                                                         }
                                                         return false;
                                                     }
                                                 });

		TextView message = (TextView)findViewById(R.id.message);
		message.setText(getString(R.string.ews_password_changed, getAccount().getDescription()));
		findViewById(R.id.ok_button).setOnClickListener(this);
        setHomeButtonEnabled(true);
	}

	@Override
	protected void onDestroy()
    {
        instantiated = false;
		super.onDestroy();
	}

	/**
	 * Checks run in order: an empty first field is reported before a mismatch, and the network
	 * check starts only when both pass. For example, "abc" and "abd" puts the error on the second
	 * field.
	 */
	final void validateFieldsAndContinue()
	{
        KeyboardUtils.hideKeyboard(this);

        if (mPassword.getText().toString().isEmpty()) {
            DialogUtil.setFieldError(mPassword, getString(R.string.error_shouldnt_be_blank, getString(R.string.lock_pass_new)));
        } else if (!mPassword.getText().toString().equals(mPasswordAgain.getText().toString())) {
            DialogUtil.setFieldError(mPasswordAgain, getString(R.string.password_error_dont_match));
        } else
		    checkPasswordAsync(mPassword.getText().toString());
	}

	private void checkPasswordAsync(String password)
	{
		new ValidatePasswordTask(this, getAccount()).execute(password);
	}

	private void validateResult(String result)
	{
		// A null or empty result means the test request succeeded; any other text is the error to
		// show. PushService is restarted after the new password has been stored.
		if(StringUtils.isNullOrEmpty(result))
		{
			showToast(getString(R.string.ews_pass_changed));
			PushService.startService(getApplicationContext());
			finish();
		}
		else
		{
			showSnackBar(result);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
        case R.id.ok_button:
        	validateFieldsAndContinue();
        	break;
        }		
	}
	
	private class ValidatePasswordTask extends BackgroundTask<String, String, String>
	{
		private Account mAccount;
		private Context mContext;
		/**
		 * Created in onPreExecute and closed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialogFragment mDialog;

		ValidatePasswordTask(Context context, Account account)
		{
			mAccount = account;
			mContext = context;
		}

		@Override
		protected void onPreExecute()
		{
			mDialog = ProgressDialogFragment.newInstance(R.string.progress_account_check, 0);
			showDialog(mDialog, DialogType.PROGRESS_DIALOG.name());
		}

		@Override
		protected String doInBackground(String... args)
		{
			// Going offline returns early, before the stored password is changed.
			if (!NetworkUtils.isOnline())
			{
				return mContext.getString(R.string.no_internet_connection_available);
			}

			String oldPass = mAccount.getPassword(mContext);
			String newPass = args[0];
			// The new password is stored before makeExchangeService is called, and the old one is
			// kept so it can be restored if the request fails.
			mAccount.setPassword(mContext, newPass);

			try
			{
				Service service = mAccount.makeExchangeService();
				// Reading the inbox folder is the test request; its result is discarded.
				service.getFolder(StandardFolder.INBOX);
			}
			catch (ServiceException e)
			{
				mAccount.setPassword(mContext, oldPass);
				// A ServiceException whose message is exactly "Unauthorized" is reported as a
				// wrong password; any other one is logged and reported as an unknown error. In
				// both cases the old password has already been restored.
				if (e.getMessage().equals("Unauthorized"))
				{
					return mContext.getString(R.string.check_ews_pass_result_failed_wrong_pass);
				}
				else
				{
					AppLogger.logError(e);
					return mContext.getString(R.string.check_ews_pass_result_failed_unknown_error);
				}
			}

			// null signals success to validateResult.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			closeDialog(mDialog);
			validateResult(result);
		}
	}

	@Override
	public void showSnackBar(String text)
	{
		// The snackbar attaches to the R.id.frame view of this layout.
		getSnackBar(findViewById(R.id.frame)).setText(text).show();
	}
}
