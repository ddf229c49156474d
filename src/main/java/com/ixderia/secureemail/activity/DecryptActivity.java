/*
 * Screen that decrypts one encrypted attachment file into a folder the user picks, then offers to
 * open or delete the decrypted copy. The static decrypt helper packs the file path, file name, key
 * id and account UUID into the launching intent. onCreate resolves the account from that intent,
 * then initGui and initData fill the views and fields. The decrypt button asks for a passphrase,
 * whose success callback runs DecryptAttachmentTask off the UI thread. That task's result sets
 * mDecrypterdFilePath, which the open and delete buttons then act on.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.task.BackgroundTask;
import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.dialog.ImportAttachmentKeyDialog;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.KeyImportTask;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;
import com.ixderia.secureemail.pgp.keys.PassphraseRequester;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.AttachmentUtils;
import com.ixderia.secureemail.util.FileBrowserLauncher;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.VCardCodec;

import java.io.File;

public class DecryptActivity extends BaseActivity {

	/**
	 * Request code passed to the file browser and matched again in onActivityResult.
	 */
	private static final int GET_PATH = 0;
	private TextView mPathTextView;
	private TextView mDecryptedPathTextView;
	/**
	 * Null until a decryption succeeds; only onPostExecute sets it.
	 */
	private String mDecrypterdFilePath;
	private String mEncrypterdFileName;
	private String mEncrypterdFilePath;
	/**
	 * Id of the key whose passphrase is requested before decrypting.
	 */
	private long mKeyId;
	private View mButtonsLayout;
	private View mChooserLayout;

	public static void decrypt(Context context, String filePath,
			String fileName, Account account, long keyId) {
		Intent startDecryptActivityIntent = new Intent(context,
				DecryptActivity.class);
		// CLEAR_TOP means an existing instance of this screen higher in the task is reused rather
		// than stacked.
		startDecryptActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startDecryptActivityIntent
				.putExtra(ExtraKey.FILE_PATH.name(), filePath);
		startDecryptActivityIntent
				.putExtra(ExtraKey.FILE_NAME.name(), fileName);
		startDecryptActivityIntent.putExtra(ExtraKey.KEY_ID.name(), keyId);
		startDecryptActivityIntent.putExtra(ExtraKey.ACCOUNT_UUID.name(),
				account.getUuid());
		context.startActivity(startDecryptActivityIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pgp_decrypt_attachment);
		String accountUuid = getIntent().getStringExtra(
				ExtraKey.ACCOUNT_UUID.name());
		setAccount(Preferences.getPreferences(this).getAccount(accountUuid));
		// Decryption needs a private key, so an account without one gets an error toast and the
		// screen is closed.
		if (!KeyManager.hasPrivateKeys(getAccount())) {
			showToast(
					getString(R.string.keys_not_found_error_att), true);
			finish();
		}
		initGui();
		initData(savedInstanceState);
	}

	private void initGui() {
		mChooserLayout = findViewById(R.id.decrypt_chooser_layout);
		mButtonsLayout = findViewById(R.id.decrypt_buttons_layout);
		mDecryptedPathTextView = (TextView) findViewById(R.id.decrypt_path_decrypted);
		mPathTextView = (TextView) findViewById(R.id.decrypt_path_editext);
		// Output folder starts as the account's encrypted attachment folder, shown as a real path.
		mPathTextView.setText(FileUtil.toRealPath(getAccount()
				.getEncryptedAttachmentFolder()));
		findViewById(R.id.decrypt_open).setOnClickListener(
				v -> openDecryptedAttachment());
		findViewById(R.id.decrypt_delete).setOnClickListener(
				v -> deleteDecryptedAttachment());
		findViewById(R.id.decrypt).setOnClickListener(v -> onDecryptAttachment());
		findViewById(R.id.decrypt_file_browse).setOnClickListener(
				v -> startFileBrowser());
		setHomeButtonEnabled(true);
	}

	private void startFileBrowser() {
		FileBrowserLauncher.launchPicker(this, GET_PATH, mPathTextView
				.getText().toString());

	}

	/**
	 * Picks a handler by file ending: vCard endings as written, ".asc" case-insensitively. For
	 * example, "KEY.ASC" goes to the key import dialog, while "card.VCF" falls through to the
	 * generic opener.
	 */
	private void openDecryptedAttachment() {
		if (mDecrypterdFilePath.endsWith(".vcf")
				|| mDecrypterdFilePath.endsWith(".vcard")) {
			SECreateContact.create(this,
					VCardCodec.parseFile(new File(mDecrypterdFilePath)),
					getAccount().getUuid());
		} else if (mDecrypterdFilePath.toLowerCase().endsWith(".asc")) {
			// Only the positive button acts, importing the decrypted file as a key; the other
			// callbacks do nothing.
			ImportAttachmentKeyDialog
					.newInstance(new AlertDialogClickListener() {
						@Override
						public void onPositiveClick() {
							importKey();
						}

						@Override
						public void onNegativeClick() {
						}

						@Override
						public void onNeutralClick() {
						}

						@Override
						public void onCancel() {
						}
					}).show(getSupportFragmentManager(),
							ImportAttachmentKeyDialog.class.getSimpleName());
		} else {
			AttachmentUtils.openFile(this, mDecrypterdFilePath, null);
		}
	}

	/**
	 * The progress dialog is closed in both listener callbacks, so it is dismissed whether the
	 * import succeeds or fails.
	 */
	final void importKey() {
		final ProgressDialogFragment fragment = ProgressDialogFragment
				.newInstance(R.string.progress_importing, 0);
		showDialog(fragment, DialogType.PROGRESS_DIALOG.name());
		KeyImportTask keyImportTask = new KeyImportTask(
				new KeyImportTask.KeyImportListener() {
					@Override
					public void onKeyImported(final KeyPairInformation[] info) {
						showToast(getString(R.string.public_key_imported));
						closeDialog(fragment);
					}

					@Override
					public void onKeyImportError() {
						showToast(getString(R.string.error_key_import));
						closeDialog(fragment);
					}
				});
		// The decrypted file, not the encrypted original, is the only input passed to the import
		// task.
		keyImportTask.execute(new String[] { mDecrypterdFilePath });
	}

	/**
	 * Does nothing when no decryption has happened yet, since the path is then null or empty.
	 */
	private void deleteDecryptedAttachment() {
		if (!StringUtils.isNullOrEmpty(mDecrypterdFilePath)) {
			File file = new File(mDecrypterdFilePath);
			if (file.exists()) {
				if (!file.delete()) {
					showToast("Error deleting file");
					return;
				}
				// Tells the media scanner the file is gone so media indexes stop listing it; the
				// screen closes only after a successful delete.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(file)));
				finish();
			} else {
				showToast("Error deleting file");
			}
		}
	}

	private void initData(Bundle savedInstanceState) {
		// Intent extras take precedence over saved state. When a file is supplied this way, the
		// open/delete buttons stay hidden until decryption succeeds.
		if ((getIntent().getExtras() != null && getIntent().getExtras()
				.containsKey(ExtraKey.FILE_PATH.name()))) {
			mEncrypterdFilePath = getIntent().getStringExtra(
					ExtraKey.FILE_PATH.name());
			mEncrypterdFileName = getIntent().getStringExtra(
					ExtraKey.FILE_NAME.name());
			mButtonsLayout.setVisibility(View.GONE);
		} else if (savedInstanceState != null) {
			mEncrypterdFilePath = savedInstanceState.getString(ExtraKey.FILE_PATH
					.name());
			mEncrypterdFileName = savedInstanceState.getString(ExtraKey.FILE_NAME
					.name());
		}
		// Falls back to the account's default key id when the launcher supplied none.
		mKeyId = getIntent().getLongExtra(ExtraKey.KEY_ID.name(),
				getAccount().getDefaultKeyID());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((resultCode == RESULT_OK) && (data != null)) {
			switch (requestCode) {
			case GET_PATH:
				try {
					String dirPath = data
							.getStringExtra("com.ixderia.filebrowser.dir_path");
					mPathTextView.setText(FileUtil.toRealPath(dirPath));
				} catch (NullPointerException e) {
					// ignore
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the encrypted file's path and name are kept across recreation; the decrypted path
		// is not saved.
		outState.putString(ExtraKey.FILE_PATH.name(), mEncrypterdFilePath);
		outState.putString(ExtraKey.FILE_NAME.name(), mEncrypterdFileName);
	}

	private void onDecryptAttachment() {
		// The passphrase is requested for mKeyId. Failure and cancellation are ignored, so no
		// decryption task starts in those cases.
		new PassphraseRequester(this, getAccount(), mKeyId,
				new PassphraseCallback() {
					@Override
					public void onSuccess(final String password) {
						new DecryptAttachmentTask(password).execute(new Void[0]);
					}

					@Override
					public void onFail(final String error) {
						// ignore
					}

					@Override
					public void onCancel() {
						// ignore
					}
				}).requestPassphrase();
	}

	/**
	 * Shows a progress dialog, decrypts in the background, and then updates the views with the
	 * result.
	 */
	class DecryptAttachmentTask extends
			BackgroundTask<Void, Void, String> {
		private ProgressDialogFragment mDialog;
		private String mPassword;

		public DecryptAttachmentTask(final String password) {
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialogFragment.newInstance(
					R.string.progress_decrypting, 0);
			showDialog(mDialog, DialogType.PROGRESS_DIALOG.name());
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String decryptedFilePath;
			try {
				// The displayed folder is converted with FileUtil.toVirtualPath for the decrypt
				// call, and the first returned path is taken as the output file.
				decryptedFilePath = KeyManager.decryptFile(
						mEncrypterdFilePath, mPassword,
						FileUtil.toVirtualPath(mPathTextView.getText()
								.toString()))[0];
			} catch (Exception e) {
				// Any exception is logged and reported as a null path, which onPostExecute treats
				// as failure.
				AppLogger.logError(e);
				decryptedFilePath = null;
			}
			return decryptedFilePath;
		}

		@Override
		protected void onPostExecute(String decryptedFilePath) {
			// On success, the folder chooser is swapped for the open/delete buttons, and the
			// stored path enables both actions.
			if (!StringUtils.isNullOrEmpty(decryptedFilePath)) {
				mDecrypterdFilePath = decryptedFilePath;
				mDecryptedPathTextView.setText(FileUtil
						.toRealPath(decryptedFilePath));
				mChooserLayout.setVisibility(View.GONE);
				mButtonsLayout.setVisibility(View.VISIBLE);
			} else {
				DecryptActivity.this.showToast("Decrypting error");
			}
			// Closed in both branches, so the progress dialog never outlives the task.
			closeDialog(mDialog);
		}
	}

}
