/*
 * Collects a passphrase, a confirmed key word and an expiration choice for the account's PGP key,
 * then hands them to CreateAndPushKeyService and closes. The static createKey helpers pass only
 * the account UUID, which onCreate resolves before building the form. On the first resume, if the
 * key check setting is on, a background LDAP lookup checks whether the account's email already has
 * a key. If it does, a dialog offers to import accounts from a file instead. While the user types,
 * text watchers clear field errors and re-run validation once typing pauses, and the custom
 * expiration date goes through a date picker into a text field that getDayCount parses back.
 */
package com.ixderia.secureemail.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.KeyIsPresentOnServerDialog;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.ldap.LdapUtils;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.service.CreateAndPushKeyService;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.PasswordValidator;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.app.task.BackgroundTask;
import com.unboundid.ldap.sdk.LDAPException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CreateKeyActivity extends BaseActivity {

	/**
	 * Id of the managed date picker dialog; onCreateDialog builds a DatePickerDialog only for this
	 * id.
	 */
	private static final int DIALOG_DATE = 1;
	/**
	 * Request code for the import started from the key-present dialog; onActivityResult finishes
	 * this screen when it returns, whatever the result code.
	 */
	private static final int IMPORT_REQUEST = 2;
	private Account mAccount;	
	private Spinner mExpirationDate;		
	EditText mPassphraseEditText;
	EditText mPassphraseConfirmEditText;
	EditText mKeyWordEditText;
	EditText mKeyWordConfirmEditText;
	TextView mCustomExpirationDate;
	/**
	 * Set after the first server lookup so later onResume calls skip it; as a plain field it
	 * starts false again in a recreated activity, which then checks once more.
	 */
	private boolean checked = false;
	private Context mContext = this;
	private ProgressDialogFragment mProgressDialog;
	
	/**
	 * Only the UUID travels in the intent, and initData turns it back into an Account. CLEAR_TOP
	 * brings an existing instance forward and drops the activities stacked above it.
	 */
	public static void createKey(Context context, Account account)
	{
		Intent intent = new Intent(context, CreateKeyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
		context.startActivity(intent);
	}
	
	/**
	 * Same launch as the Context variant, but the result goes to the fragment's onActivityResult
	 * under the given request code.
	 */
	public static void createKey(Fragment fragment, Account account, int requestCode)
	{
		Intent intent = new Intent(fragment.getActivity(), CreateKeyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
		fragment.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pgp_create_key);
		// initData must run before initUI, because initUI reads mAccount's email at once.
		initData();
		initUI();
		// RESULT_OK is set up front, before the user submits anything.
		setResult(RESULT_OK);
		setHomeButtonEnabled(true);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){    			    
	    getMenuInflater().inflate(R.menu.menu_ok, menu);	    
	    return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result = false;    	
    	switch(item.getItemId())
    	{
    	    // This OK item and the Done action on the key word confirmation field both lead to
    	    // beginKeyCreation.
    	    case R.id.ok:    	    			 
    	    	beginKeyCreation();
    	    	result = true;
    	    	break;
    	    	
    		default:
    			result = super.onOptionsItemSelected(item);
    	}    	
    	return result;    	
    }


	@Override
	protected void onResume() 
	{
		super.onResume();
		if(!checked && AppSettings.isKeyCheckEnabled())
		{
			new CheckKeyOnServerTask().execute(mAccount.getEmail());
			checked = true;
		}		
	}
	
	private void initData()
	{
		// Requires the ACCOUNT_UUID extra: without it mAccount stays null and initUI fails on its
		// first use.
		if (getIntent() != null &&
	    	getIntent().getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())) 
		{
		    String accountUuid = getIntent().getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
		    mAccount = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
		}		
	}
	
	private void initUI()
	{
		((TextView) findViewById(R.id.key_email)).setText(mAccount.getEmail());
		
		initPassphrase();
		initKeyWord();
		
		mCustomExpirationDate = (TextView) findViewById(R.id.custom_expiration_date);		
		mExpirationDate = (Spinner) findViewById(R.id.expiration_date);		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, getTypes());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mExpirationDate.setAdapter(adapter);
		mExpirationDate.setSelection(0);
		// The last entry of the expiration array is the custom option, which shows the date field
		// and opens the picker; any other entry hides the field.
		mExpirationDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int selectedIndex, long arg3) 
			{				
				if (selectedIndex == getTypes().length - 1) 
				{
					mCustomExpirationDate.setVisibility(View.VISIBLE);
					showDialog(DIALOG_DATE);
				} 
				else 
				{
					mCustomExpirationDate.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Tapping the shown date reopens the picker so the custom date can be changed.
		mCustomExpirationDate.setOnClickListener(v -> showDialog(DIALOG_DATE));
	}
	
	private void initKeyWord()
	{
		mKeyWordEditText = (EditText) findViewById(R.id.passphrase_masterpassword);
		UiUtils.applyPasswordStyle(mKeyWordEditText);
		mKeyWordEditText.addTextChangedListener(mKeyWordWatcher);		
		mKeyWordConfirmEditText = (EditText) findViewById(R.id.passphrase_masterpassword_again);
		UiUtils.applyPasswordStyle(mKeyWordConfirmEditText);
		mKeyWordConfirmEditText.addTextChangedListener(mKeyWordWatcher);
		mKeyWordConfirmEditText.setOnEditorActionListener((v, actionId, event) -> 
		{
		    if (EditorInfo.IME_ACTION_DONE == actionId) 
		    {
		    	beginKeyCreation();
		    }
		    // Returning false lets the editor also apply its default Done handling after
		    // beginKeyCreation.
		    return false;
		});
	}
	
	private void initPassphrase()
	{
		mPassphraseEditText = (EditText) findViewById(R.id.passphrase_passphrase);
		UiUtils.applyPasswordStyle(mPassphraseEditText);
		mPassphraseEditText.addTextChangedListener(mPassphraseWatcher);		
		mPassphraseConfirmEditText = (EditText) findViewById(R.id.passphrase_passphrase_again);
		UiUtils.applyPasswordStyle(mPassphraseConfirmEditText);
		mPassphraseConfirmEditText.addTextChangedListener(mPassphraseWatcher);
		// Losing focus reports a length outside 8 to 32 at once, without waiting for the delayed
		// check; the other rules are checked only in isPassphraseSet.
		mPassphraseEditText.setOnFocusChangeListener((view, isFocused) -> 
		{
	        if (!isFocused && (mPassphraseEditText.getText().toString().length() < 8
	        				|| mPassphraseEditText.getText().toString().length() > 32)) 
	        {
	            DialogUtil.setFieldError(mPassphraseEditText, mContext.getString(R.string.errorMessage,
	 					mContext.getString(R.string.pass_phrase_length_limit)));
	        }
	    });
	}
	
	private void beginKeyCreation()
	{
		// Because of the short-circuit, isKeyWordSet is not called when the passphrase fails, so
		// only one field's error shows at a time.
		if(isPassphraseSet() && isKeyWordSet())
		{
			KeyGenParams params = new KeyGenParams();
			params.email = mAccount.getPgpUserId();
			params.userName = mAccount.getUuid();
			// The passphrase text goes into the comment field and the key word into password; the
			// service receives them under these names.
			params.comment = getPassphrase();
			params.password = getKeyWord();
			// The day count depends on the spinner's array order matching the cases in
			// getDayCount.
			params.expiration = getDayCount(mExpirationDate.getSelectedItemPosition());
			// The screen closes right after the hand-off; nothing here waits for the service's
			// outcome.
			CreateAndPushKeyService.create(this, params);
			CreateKeyActivity.this.finish();
		}
	}
	
	/**
	 * Checks in a fixed order and reports only the first failure: length 8 to 32, then the
	 * PasswordValidator passphrase rule, then equality with the confirmation. A 5-character entry,
	 * for example, gets the length error even if it also breaks the rule. The validator runs on
	 * every call, even when the length check already failed.
	 */
	public boolean isPassphraseSet()
	{
		boolean result = false;
		String passphrase = mPassphraseEditText.getText().toString();
		String passphraseAgain = mPassphraseConfirmEditText.getText().toString();			
		String passphraseError = PasswordValidator.validatePassword(mContext, passphrase,
				PasswordValidator.PasswordRule.KEY_PASSPHRASE_RULE);
		if(passphrase.length() < 8 || passphrase.length() > 32)
		{			
			DialogUtil.setFieldError(mPassphraseEditText, mContext.getString(R.string.errorMessage,
					mContext.getString(R.string.pass_phrase_length_limit)));
		}
		else if(passphraseError != null)
		{
			DialogUtil.setFieldError(mPassphraseEditText, passphraseError);
		}
		else if(!passphrase.equals(passphraseAgain))
		{
			DialogUtil.setFieldError(mPassphraseConfirmEditText, mContext.getString(R.string.errorMessage,
					mContext.getString(R.string.pass_phrases_do_not_match)));				
		}
		else
		{
			result = true;
		}		
		return result;
	}
	
	/**
	 * Only requires a non-empty key word that matches its confirmation; no length or strength rule
	 * applies here.
	 */
	public boolean isKeyWordSet()
	{
		boolean result = false;
		String keyWord = mKeyWordEditText.getText().toString();
		String keyWordAgain = mKeyWordConfirmEditText.getText().toString();			
		if(StringUtils.isNullOrEmpty(keyWord))
		{			
			DialogUtil.setFieldError(mKeyWordEditText, mContext.getString(R.string.errorMessage,
					mContext.getString(R.string.key_word_length_limit)));
		}
		else if(!keyWord.equals(keyWordAgain))
		{
			DialogUtil.setFieldError(mKeyWordConfirmEditText, mContext.getString(R.string.errorMessage,
					mContext.getString(R.string.key_word_do_not_match)));				
		}
		else
		{
			result = true;
		}		
		return result;
	}
	
	public String getPassphrase() 
	{
		return mPassphraseEditText.getText().toString();
	}

	public String getKeyWord() 
	{
		return mKeyWordEditText.getText().toString();
	}
	
	/**
	 * Turns the spinner index into days from now. Index 0 returns 0 and index 5 returns 7
	 * directly. Indexes 1 to 4 move a calendar forward by a year, six, three or one month and
	 * measure the real calendar gap, so one month gives about 28 to 31. The millisecond difference
	 * is divided by 86400000, one day, with truncation, so a gap of 1.5 days gives 1.
	 */
	private long getDayCount(int selectedIndex) 
	{
		java.util.Calendar now = GregorianCalendar.getInstance();
		java.util.Calendar due = GregorianCalendar.getInstance();
		switch (selectedIndex) 
		{
			case 0: 
			{
				return 0;
			}
			
			case 1: 
			{
				due.add(java.util.Calendar.YEAR, 1);
				break;
			}
			
			case 2: 
			{
				due.add(java.util.Calendar.MONTH, 6);
				break;
			}
			case 3: 
			{
				due.add(java.util.Calendar.MONTH, 3);
				break;
			}
			case 4: 
			{
				due.add(java.util.Calendar.MONTH, 1);
				break;
			}
			case 5: 
			{
				return 7;
			}
			
			// The custom date is read back from the field as day.month.year. Months are 1-based in
			// the text and 0-based in Calendar, hence the minus one, and the time of day stays
			// that of now. If the text does not match, due stays at now and the result is 0, as it
			// also is for any index above 6.
			case 6: 
			{
				String customDate = mCustomExpirationDate.getText().toString();			
				if (customDate.matches("\\d\\d?\\.\\d\\d?\\.\\d\\d\\d\\d")) 
				{
					String[] parts = customDate.split("\\.");
					
					int month = Integer.parseInt(parts[1]) - 1;
					due.set(GregorianCalendar.YEAR, Integer.parseInt(parts[2]));
					due.set(GregorianCalendar.MONTH, month);
					due.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
				}
				break;
			}
			
			default: 
			{
				break;
			}		
		}	
		
		long diff = due.getTimeInMillis() - now.getTimeInMillis();
		return diff / 86400000L;
	}
	
	//Dates support
	final String[] getTypes() 
	{
		return getResources().getStringArray(R.array.expiration_days);
	}
	
	/**
	 * Delay in milliseconds after the last edit before the validation runnables run; both watchers
	 * post them to this one Handler.
	 */
	long idleMin = 2000;
	Handler mHandler = new Handler();
	Runnable mPassphraseRunnable = () -> isPassphraseSet();
	Runnable mKeyWordRunnable = () -> isKeyWordSet();
	/**
	 * Same dd.MM.yyyy layout that the regexes in getDayCount and onCreateDialog parse; changing
	 * one means changing the others.
	 */
	SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	
	/**
	 * The picker opens at the date in the field, or at today when the field holds no valid date;
	 * in that case today is also written into the field. With the managed showDialog(int)
	 * mechanism this runs when the dialog is first created for the id, and later openings reuse
	 * that dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog myDialog = null;
		if (id == DIALOG_DATE) 
		{
			String date = mCustomExpirationDate.getText().toString();
			int year, month, day;
			if (date.matches("\\d\\d?\\.\\d\\d?\\.\\d\\d\\d\\d")) 
			{
				String[] parts = date.split("\\.");
				day = Integer.parseInt(parts[0]);
				month = Integer.parseInt(parts[1]) - 1;
				year = Integer.parseInt(parts[2]);
			} 
			else 
			{
				java.util.Calendar cal = GregorianCalendar.getInstance();
				year = cal.get(GregorianCalendar.YEAR);
				month = cal.get(GregorianCalendar.MONTH);
				day = cal.get(GregorianCalendar.DAY_OF_MONTH);
				mCustomExpirationDate.setText(mSimpleDateFormat.format(new Date(cal.getTimeInMillis())));
			}
			
			// Theme 0 keeps the context's default; from Android 5.1 on a light alert dialog theme
			// is used.
			int theme = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
			{
				theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
			}
			myDialog = new DatePickerDialog(this, theme, myCallBack, year, month, day);
		} 
		else 
		{
			myDialog = super.onCreateDialog(id);
		}
		return myDialog;
	}
	
	/**
	 * Accepts the pick only if it lies after the current moment. The picked calendar keeps the
	 * current time of day, so picking today comes out equal or earlier and is refused with a
	 * toast, while tomorrow is accepted. A refused pick leaves the field's previous text.
	 */
	DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() 
	{
		@Override
		public void onDateSet(DatePicker v, int chosenYear, int chosenMonth, int chosenDay) 
		{
			java.util.Calendar date = GregorianCalendar.getInstance();
			java.util.Calendar today = GregorianCalendar.getInstance();
			date.set(GregorianCalendar.YEAR, chosenYear);
			date.set(GregorianCalendar.MONTH, chosenMonth);
			date.set(GregorianCalendar.DAY_OF_MONTH, chosenDay);		
			
			if (mCustomExpirationDate != null) 
			{
				if (today.before(date)) 
				{
					mCustomExpirationDate.setText(mSimpleDateFormat.format(new Date(date.getTimeInMillis())));
				} 
				else 
				{
						showToast(getString(R.string.setted_date_is_below_today));
				}
			}
		}
	};
	
	/**
	 * Shared by both key word fields. An edit that changes the text's length clears both errors,
	 * while an equal-length replacement leaves them. afterTextChanged drops any pending check and
	 * reposts it, so isKeyWordSet runs once, idleMin after the last edit in either field.
	 */
	protected TextWatcher mKeyWordWatcher = new TextWatcher() 
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		        int after) 
		{			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{	
			if (before != count) 
			{
				DialogUtil.setFieldError(mKeyWordConfirmEditText, null);
				DialogUtil.setFieldError(mKeyWordEditText, null);
			}
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
			mHandler.removeCallbacks(mKeyWordRunnable);
		   	mHandler.postDelayed(mKeyWordRunnable, idleMin);
		}
	};
	
	/**
	 * Same scheme as mKeyWordWatcher for the passphrase pair, delaying isPassphraseSet instead.
	 */
	protected TextWatcher mPassphraseWatcher = new TextWatcher() 
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		        int after) 
		{			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{	
			if (before != count) 
			{
				DialogUtil.setFieldError(mPassphraseConfirmEditText, null);
				DialogUtil.setFieldError(mPassphraseEditText, null);
			}
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
			mHandler.removeCallbacks(mPassphraseRunnable);
		   	mHandler.postDelayed(mPassphraseRunnable, idleMin);
		}
	};
	
    /**
     * Looks up the account email through LdapUtils while a progress dialog is shown; a non-empty
     * key ID counts as present.
     */
    private class CheckKeyOnServerTask extends BackgroundTask<String, Void, Boolean>
	{		
		@Override
		protected void onPreExecute()
		{
	        mProgressDialog = ProgressDialogFragment.newInstance(R.string.check_key_on_server, 0);
	        mProgressDialog.show(getSupportFragmentManager(), DialogType.PROGRESS_DIALOG.name());
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			Boolean present;
			try 
			{
				present = !StringUtils.isNullOrEmpty(LdapUtils.getKeyID(params[0]));
			} 
			catch (LDAPException ignored)
			{
				// A lookup failure counts as no key, so the form stays usable for creating one.
				present = false;
			}			
			return present;
		}

		@Override
		protected void onPostExecute(Boolean present)
		{
			closeDialog(mProgressDialog);
						
			if (present)			
			{
				onKeyIsPresentOnServer();
			}			
		}		
	}
      
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		switch (requestCode)
		{
			case IMPORT_REQUEST:
				finish();
				break;
		
			default:
				break;
		}
	}
	
	/**
	 * Only the negative button acts: it starts the import of all accounts from a file under
	 * IMPORT_REQUEST, and that request's return finishes this screen. The other buttons leave the
	 * form as it is.
	 */
	public void onKeyIsPresentOnServer()
	{
		showDialog(KeyIsPresentOnServerDialog.newInstance(new AlertDialogClickListener() 
		{			
			@Override
			public void onPositiveClick()
			{
				
			}

			@Override
			public void onNeutralClick() 
			{				
				
			}
			
			@Override
			public void onCancel() 
			{
				
			}
			
			@Override
			public void onNegativeClick() 
			{				
				RestoreAccountsActivity.importAllFromFile(CreateKeyActivity.this, IMPORT_REQUEST);
			}
		}), DialogType.ALERT_KEYS.toString());
	}
}
