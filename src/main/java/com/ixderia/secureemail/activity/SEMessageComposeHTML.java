/*
 * Hosts the mail composer: it resolves an account, builds the recipient, subject, option and
 * attachment views, then fills them from the launching intent, a saved state, a cached failed
 * message, or a stored message that is loaded through a cursor loader and decrypted. Sending and
 * saving both ask the editor for its content with getAllTypes. The answer arrives in
 * mEditorListener, which uses mIsSendingMessage to route it to sendMessage or onSaveDraft.
 * Messages are assembled as JwsMessageInfo objects and handed to SendMessageService,
 * KeySearchService or SaveMessageService; encrypted ones go only after a passphrase is obtained.
 * mDraftNeedsSaving decides whether Back offers to save.
 */
package com.ixderia.secureemail.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.ac;
import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.account.MessageLoader;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExchangeConfig;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.ListType;
import com.ixderia.secureemail.contacts.RecipientSuggestions;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;
import com.ixderia.secureemail.fragment.dialog.SelectAccountDialog;
import com.ixderia.secureemail.fragment.dialog.SendingFailedDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.model.Attachment;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsBody;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsMessageInfo.MessageFormat;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Identity;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.DecryptCallback;
import com.ixderia.secureemail.pgp.keys.DecryptMessageTask;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.KeyStatus;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;
import com.ixderia.secureemail.pgp.keys.PassphraseRequester;
import com.ixderia.secureemail.pgp.keys.RecipientImportTask;
import com.ixderia.secureemail.service.KeySearchService;
import com.ixderia.secureemail.service.SaveMessageService;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.AttachmentUtils;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.FileSizeFormatter;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.MessageHeaderBuilder;
import com.ixderia.secureemail.util.MimeTypes;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.RecipientUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.AttachmentView;
import com.ixderia.secureemail.view.EditorView;
import com.ixderia.secureemail.view.ExpandablePanel;
import com.ixderia.secureemail.view.ResizableCheckBoxWithFlag;
import com.ixderia.secureemail.view.WebViewRichEditor;
import com.independentsoft.exchange.StandardFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;

/**
 * Implements LoaderCallbacks for its single MESSAGE_DETAILS loader. It also implements
 * OnClickListener for the more-options header and the three contact-picker buttons wired in
 * initGui.
 */
public class SEMessageComposeHTML extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so these
     * values, the overlay code and the contact-picker codes below must all differ from one
     * another.
     */
    private static final int ACTIVITY_REQUEST_PICK_ATTACHMENT = 1;

    private static final int ACTIVITY_REQUEST_PICK_ATTACHMENT_CONTACT = 10;
    private static final int ACTIVITY_REQUEST_PICK_ATTACHMENT_KEY = 11;
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 33;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState. Each value must be
     * written and read under the same key, or the restored screen falls back to false, null or the
     * preferred format.
     */
    private static final String STATE_KEY_ATTACHMENTS =
            "com.ixderia.secureemail.activity.SEMessageCompose.attachments";
    private static final String STATE_KEY_CC_SHOWN =
            "com.ixderia.secureemail.activity.SEMessageCompose.ccShown";
    private static final String STATE_IDENTITY =
            "com.ixderia.secureemail.activity.SEMessageCompose.identity";
    private static final String STATE_KEY_DRAFT_NEEDS_SAVING =
            "com.ixderia.secureemail.activity.SEMessageCompose.mDraftNeedsSaving";
    private static final String STATE_KEY_READ_RECEIPT =
            "com.ixderia.secureemail.activity.SEMessageCompose.mReadReceipt";
    private static final String STATE_KEY_DELIVERY_RECEIPT =
            "com.ixderia.secureemail.activity.SEMessageCompose.mDeliveryReceipt";
    private static final String STATE_KEY_DEVICE_RECEIPT =
            "com.ixderia.secureemail.activity.SEMessageCompose.mDeviceReceipt";
    private static final String STATE_KEY_NEED_TO_ENCRYPT =
            "com.ixderia.secureemail.activity.SEMessageCompose.mNeedToEncrypt";
    private static final String STATE_KEY_FORMAT =
            "com.ixderia.secureemail.activity.SEMessageCompose.mFormat";

    /**
     * Request codes for SelectEmailsActivity. The result replaces the whole content of the To, Cc
     * or Bcc field that matches the code.
     */
    private static final int CONTACT_PICKER_TO = 4;
    private static final int CONTACT_PICKER_CC = 5;
    private static final int CONTACT_PICKER_BCC = 6;
    private static final String EXTRA_CONTACT = "contact";
    private EditText mSubjectView;
    private RecipientEditTextView mToView;
    private RecipientEditTextView mCcView;
    private RecipientEditTextView mBccView;
    private View mProcessing;

    ResizableCheckBoxWithFlag mEncryptCheckbox;
    LinearLayout mAttachments;
    private LinearLayout mCcBccWrapper;
    private EditorView mEditorView;
    private Spinner mFormatSpinner;
    ArrayAdapter<String> mFormatArrayAdapter;
    private ExpandablePanel mMoreOptions;
    private String mAction;
    private boolean mToAdded;
    private Identity mIdentity;
    private MenuItem mAddCcBcc;
    Attachment mAttachment;
    private String mReplyToId;
    private ImageView mFormatFlag;
    private ImageView mMoreOptionsFlag;
    private KeyPairInformation mOwnKey;
    /**
     * Handler on the main looper. onMessageLoadFinished posts decryption work through it, so
     * passphrase prompts and tasks start only after the loader callback has returned.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * True while Back should offer to save the message. It is cleared before each finish that must
     * not prompt: after sending or saving, when no account exists, or when account selection is
     * cancelled.
     */
    boolean mDraftNeedsSaving = true;


    /**
     * Holds body text already put into the editor from a shared intent or a mailto body. initData
     * writes the empty, signature-only body only while this is still null. It is set to an empty
     * string when a stored message is about to be loaded instead.
     */
    private String mPuttedText;
    private String mExchangeMessageId;
    private ResizableCheckBoxWithFlag mReadReceipt;
    private ResizableCheckBoxWithFlag mDeliveryReceipt;
    private ResizableCheckBoxWithFlag mDeliveryDevice;
    /**
     * The message being worked on: the decrypted source of a draft, reply or forward, the failed
     * message from the intent, and later the message being sent. prepareSendMessage and saveDraft
     * read its ids before it is replaced.
     */
    JwsMessageInfo mMessage;
    private String mReferences;


    /**
     * Action waiting for a storage permission. onRequestPermissionsResult runs it once every
     * requested permission is granted, then resets the field to null.
     */
    enum UserPermissionAction {
        FILE_ATTACHMENT, FILE_OPEN
    }

    UserPermissionAction mUserPermissionAction;
    /**
     * Set just before mEditorView.getAllTypes, so that onGetAllTypes knows whether the returned
     * body is to be sent (true) or saved as a draft (false).
     */
    boolean mIsSendingMessage;

    /**
     * Writes each receipt checkbox change straight into the account's preferred settings. onPause
     * then saves them, so the choice becomes the default for the next message.
     */
    private CompoundButton.OnCheckedChangeListener mFlagListener = (compoundButton, checked) -> {
        switch (compoundButton.getId()) {
            case R.id.delivery_device_checkbox:
                getAccount().setPreferedDeliveryDevice(checked);
                break;
            case R.id.read_receipt_checkbox:
                getAccount().setPreferedReadReceipt(checked);
                break;
            case R.id.delivery_receipt_checkbox:
                getAccount().setPreferedDeliveryReceipt(checked);
                break;
        }
    };

    /**
     * Falls back to the default account's UUID when no account is given. Every launcher below
     * therefore sets ACCOUNT_UUID, and onCreate takes the direct account path.
     */
    private static String getAccountUuid(Context context, Account account) {
        return null == account ? Preferences.getPreferences(context).getDefaultAccount().getUuid() : account.getUuid();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this composer in
     * the task instead of stacking a second one.
     */
    public static void compose(Context context, Account account) {
        Intent intent = getIntent(context, ExchangeConfig.ComposeAction.COMPOSE, getAccountUuid(context, account), null);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The addresses travel as a string array under CONTACTS, and initData appends them to the To
     * field.
     */
    public static void compose(Context context, Account account, String... contact) {
        Intent intent = getIntent(context, ExchangeConfig.ComposeAction.COMPOSE, getAccountUuid(context, account), null);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ExtraKey.CONTACTS.name(), contact);
        context.startActivity(intent);
    }

    /**
     * Overloads that take an Activity and a request code start the composer for a result. onCreate
     * first sets RESULT_CANCELED, and onMessageComposed or the save choice on Back sets RESULT_OK,
     * so the caller learns whether a message was sent or saved.
     */
    public static void reply(Activity context, Account account, String messageId, int requestCode) {
        context.startActivityForResult(getIntent(context, ExchangeConfig.ComposeAction.REPLY, getAccountUuid(context, account), messageId), requestCode);
    }

    public static void reply(Context context, Account account, String messageId) {
        Intent intent = getIntent(context, ExchangeConfig.ComposeAction.REPLY, getAccountUuid(context, account), messageId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void replyAll(Activity context, Account account, String messageId, int requestCode) {
        context.startActivityForResult(getIntent(context, ExchangeConfig.ComposeAction.REPLY_TO_ALL, getAccountUuid(context, account), messageId), requestCode);
    }

    public static void replyAll(Context context, Account account, String messageId) {
        Intent intent = getIntent(context, ExchangeConfig.ComposeAction.REPLY_TO_ALL, getAccountUuid(context, account), messageId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void forward(Activity context, Account account, String messageId, int requestCode) {
        context.startActivityForResult(getIntent(context, ExchangeConfig.ComposeAction.FORWARD, getAccountUuid(context, account), messageId), requestCode);
    }

    public static void forward(Context context, Account account, String messageId) {
        Intent intent = getIntent(context, ExchangeConfig.ComposeAction.FORWARD, getAccountUuid(context, account), messageId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * With the DRAFT action, fillMessageData refills every field from the stored draft. saveDraft
     * then updates that draft in the Drafts folder rather than creating a new one.
     */
    public static void openDraft(Context context, Account account, String messageId) {
        Intent intent = getIntent(context, ExchangeConfig.ComposeAction.DRAFT, getAccountUuid(context, account), messageId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Reopens a message that could not be sent. The message is cached before it goes into the
     * intent and uncached again in initData. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start the screen.
     */
    public static void sendingFailed(Context context, Account account, JwsMessageInfo message, boolean isInternetAvailable) {
        Intent intent = getIntent(context, ExchangeConfig.ComposeAction.OPEN_FAILED, getAccountUuid(context, account), null);
        message.cache();
        intent.putExtra(ExtraKey.MESSAGE.name(), message);
        intent.putExtra(ExtraKey.INTERNET_AVAILABLE.name(), isInternetAvailable);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds the explicit intent. The compose action name becomes the intent action, which
     * onCreate reads back into mAction. The account and message ids are added only when non-null,
     * so getStringExtra later returns null for absent ones.
     */
    private static Intent getIntent(Context context, ExchangeConfig.ComposeAction action, String accountId, String messageId) {
        Intent intent = new Intent(context, SEMessageComposeHTML.class);
        intent.setAction(action.name());
        if (accountId != null) {
            intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountId);
        }
        if (messageId != null) {
            intent.putExtra(ExtraKey.MESSAGE_ID.name(), messageId);
        }
        return intent;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Hides the window's indeterminate progress indicator once creation is complete.
        super.onPostCreate(savedInstanceState);
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Picks the account before any view setup. An explicit UUID wins; otherwise zero accounts
     * redirect to the main screen, one account is used directly, and several open a selection
     * dialog. initGui and initData run only after handleAccount succeeds, and in that order,
     * because initData writes into the views that initGui looks up.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.se_message_compose_html);

        final Intent intent = getIntent();
        mAction = intent.getAction();
        // 0 is RESULT_CANCELED. It stays the result unless onMessageComposed or the save choice on
        // Back sets RESULT_OK.
        setResult(0);
        if (intent.hasExtra(ExtraKey.ACCOUNT_UUID.name())) {
            final String accountId = intent.getStringExtra(ExtraKey.ACCOUNT_UUID.name());
            final Account account = Preferences.getPreferences(this).getAccount(accountId);
            if (handleAccount(account)) {
                initGui();
                initData(intent, savedInstanceState);
            }
        } else {
            switch (Preferences.getPreferences(this).getAccounts().length) {
                case 0:
                    handleAccountAbsence();
                    break;
                case 1:
                    if (handleAccount(Preferences.getPreferences(this).getDefaultAccount())) {
                        initGui();
                        initData(intent, savedInstanceState);
                    }
                    break;
                default:
                    // The dialog answers later, so the views stay unset until onSelect. Until then
                    // mAttachments is null, which is why the state save and restore methods return
                    // early. Cancelling clears mDraftNeedsSaving and closes the screen.
                    SelectAccountDialog.select(this, new SelectAccountDialog.OnAccountSelectedListener() {
                        @Override
                        public void onSelect(String uuid) {
                            if (handleAccount(Preferences.getPreferences(SEMessageComposeHTML.this).getAccount(uuid))) {
                                initGui();
                                initData(intent, savedInstanceState);
                            }
                        }

                        @Override
                        public void onCancel() {
                            mDraftNeedsSaving = false;
                            finish();
                        }
                    });
                    break;
            }
        }

    }

    /**
     * Looks up every view and attaches the listeners. It must run before initData and before any
     * method that touches these fields, since they are null until here.
     */
    final void initGui() {

        mProcessing = findViewById(R.id.processing);

        mFormatSpinner = (Spinner) findViewById(R.id.format_spinner);

        mToView = (RecipientEditTextView) findViewById(R.id.to);
        mCcView = (RecipientEditTextView) findViewById(R.id.cc);
        mBccView = (RecipientEditTextView) findViewById(R.id.bcc);
        initRecipientEditText(mToView, mCcView, mBccView);
        mSubjectView = (EditText) findViewById(R.id.subject);
        // Puts the allowEmoji flag into the subject field's input extras, where the keyboard can
        // read it.
        mSubjectView.getInputExtras(true).putBoolean("allowEmoji", true);

        findViewById(R.id.add_to).setOnClickListener(this);
        findViewById(R.id.add_cc).setOnClickListener(this);
        findViewById(R.id.add_bcc).setOnClickListener(this);

        mCcBccWrapper = (LinearLayout) findViewById(R.id.cc_bcc_wrapper);
        mEditorView = (EditorView) findViewById(R.id.editor_view);
        // The editor answers getAllTypes through mEditorListener, which drives both sending and
        // draft saving.
        mEditorView.setRichEditorListener(mEditorListener);

        mAttachments = (LinearLayout) findViewById(R.id.attachments);


        // Each receipt checkbox reports to mFlagListener, which dispatches on the view id. These
        // ids must therefore match the cases in that listener.
        mReadReceipt = (ResizableCheckBoxWithFlag) findViewById(R.id.read_receipt_checkbox);
        mReadReceipt.setOnCheckedChangeListener(mFlagListener);
        mReadReceipt.setDrawablesAttrs(R.attr.iconReadReceiptDone, R.attr.iconReadReceiptOff);
        mReadReceipt.setFlagView((ImageView) findViewById(R.id.new_message_request_read_receipt_flag));

        mDeliveryReceipt = (ResizableCheckBoxWithFlag) findViewById(R.id.delivery_receipt_checkbox);
        mDeliveryReceipt.setOnCheckedChangeListener(mFlagListener);
        mDeliveryReceipt.setDrawablesAttrs(R.attr.iconReceiveReceiptDone, R.attr.iconReceiveReceiptOff);
        mDeliveryReceipt.setFlagView((ImageView) findViewById(R.id.new_message_request_delivery_receipt_flag));

        mDeliveryDevice = (ResizableCheckBoxWithFlag) findViewById(R.id.delivery_device_checkbox);
        mDeliveryDevice.setOnCheckedChangeListener(mFlagListener);
        mDeliveryDevice.setDrawablesAttrs(R.attr.iconDeviceReceiveReceiptDone, R.attr.iconDeviceReceiveReceiptOff);
        mDeliveryDevice.setFlagView((ImageView) findViewById(R.id.new_message_request_delivery_device_flag));

        mMoreOptions = (ExpandablePanel) findViewById(R.id.more_options);
        findViewById(R.id.more_options_header).setOnClickListener(this);

        mEncryptCheckbox = (ResizableCheckBoxWithFlag) findViewById(R.id.encrypt_checkbox);
        mEncryptCheckbox.setDrawablesAttrs(R.attr.iconEncryptedActive, R.attr.iconEncryptedInactive, R.attr.iconUnableToEncrypt);
        mEncryptCheckbox.setFlagView((ImageView) findViewById(R.id.new_message_security_flag));


        mFormatFlag = (ImageView) findViewById(R.id.new_message_format_flag);
        mMoreOptionsFlag = (ImageView) findViewById(R.id.new_message_arrow_flag);

        // Builds the format spinner with every MessageFormat. updateFormatAdapter later trims the
        // list according to the encrypt checkbox.
        setFormatSpinner();
    }

    /**
     * All three recipient fields share one validator and one suggestion list, each field wrapping
     * the list in its own MergedAdapter. The Rfc822Tokenizer splits the field text into
     * comma-separated entries.
     */
    private void initRecipientEditText(RecipientEditTextView... views) {
        final AutoCompleteTextView.Validator addressValidator = new AutoCompleteTextView.Validator() {

            @Override
            public boolean isValid(CharSequence text) {
                boolean isValid = Patterns.EMAIL_ADDRESS.matcher(text).matches();
                if (!isValid) {
                    isValid = text.toString().matches(".+<([a-zA-Z0-9_.+-])+@[a-zA-Z]+(\\.([a-zA-Z]+))+>$");
                }

                return isValid;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                // Returns the invalid text unchanged, so the field keeps what the user typed
                // instead of rewriting it.
                return invalidText;
            }
        };

        // The suggestion list is read once, for the account current at this point, so the account
        // must be set before initGui.
        List<ac> recipientCollection = RecipientSuggestions.getRecipientSuggestions(this, getAccount());
        for (RecipientEditTextView v : views) {
            v.setTokenizer(new Rfc822Tokenizer());
            v.setAdapter(new MergedAdapter(this, recipientCollection));
            v.setValidator(addressValidator);
        }
    }

    /**
     * Stores the account through setAccount and reports whether it can be read back. A null
     * account leads to handleAccountAbsence and a false result, so callers skip the GUI setup.
     */
    final boolean handleAccount(Account account) {
        boolean result;

        setAccount(account);
        if (getAccount() == null) {
            handleAccountAbsence();
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Opens the main screen and closes the composer without a save prompt.
     */
    private void handleAccountAbsence() {
        startActivity(new Intent(this, SEMainActivity.class));
        mDraftNeedsSaving = false;
        finish();
    }

    /**
     * Fills the screen after initGui, and the order matters. The format is set or restored before
     * updateFormatAdapter. mIdentity is chosen before initFromIntent reads its signature.
     * initFromIntent runs before setTitle, so an intent-driven compose gets the compose title.
     * getOwnKey runs before setEncryptSpinner, which depends on mOwnKey.
     */
    final void initData(Intent intent, Bundle savedInstanceState) {

        if (null == savedInstanceState) {
            // The preferred format is stored as a MessageFormat ordinal, so it indexes values()
            // directly; a number outside the enum's range would throw here.
            setFormat(MessageFormat.values()[getAccount().getPreferedMessageFormat()]);
        } else {
            mEditorView.restoreInstanceState(savedInstanceState, MessageFormat.values()[getAccount().getPreferedMessageFormat()]);
        }
        updateFormatAdapter();

        mReadReceipt.setChecked(getAccount().getPreferedReadReceipt());
        mDeliveryReceipt.setChecked(getAccount().getPreferedDeliveryReceipt());
        mDeliveryDevice.setChecked(getAccount().getPreferedDeliveryDevice());

        // Holds true exactly when a saved state exists. In that case the body is written again
        // below only for formats other than PLAIN.
        boolean primeRun = null != savedInstanceState;

        setHomeButtonEnabled(true);
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setSubtitle(getAccount().getDescription());
        }

        if (intent.hasExtra(ExtraKey.CONTACTS.name())) {
            String[] emails = intent.getStringArrayExtra(ExtraKey.CONTACTS.name());
            addRecipients(mToView, Arrays.asList(emails));
        }
        // The account's always-Bcc address is added on every start, a recreation included.
        if (!StringUtils.isNullOrEmpty(getAccount().getAlwaysBcc())) {
            addAddress(mBccView, getAccount().getAlwaysBcc());
        }

        // When no identity is set yet, the account's first identity supplies the sender and the
        // signature.
        if (mIdentity == null) {
            mIdentity = getAccount().getIdentity(0);
        }

        // When the intent carries mail content (a mailto, shared text or files, or a contact), the
        // screen is treated as a plain compose whatever the launching action.
        if (initFromIntent(intent, primeRun)) {
            mAction = ExchangeConfig.ComposeAction.COMPOSE.name();
        }

        String savedSignature = mIdentity.getSignatureUse() ? mIdentity.getSignature() : null;
        setTitle();
        getOwnKey();
        setEncryptSpinner(savedInstanceState);

        // A failed message arrives whole in the intent, so no loader is needed. Any other action
        // with a message id loads the message through MESSAGE_DETAILS, and fillMessageData runs
        // after decryption.
        if (ExchangeConfig.ComposeAction.OPEN_FAILED.name().equals(mAction)) {
            mMessage = (JwsMessageInfo) intent.getSerializableExtra(ExtraKey.MESSAGE.name());
            mMessage.unCache();
            fillMessageData(mMessage);
            showSendingFailedDialog(intent.getBooleanExtra(ExtraKey.INTERNET_AVAILABLE.name(), true));
        } else {
            mExchangeMessageId = getIntent().getStringExtra(ExtraKey.MESSAGE_ID.name());
            if (!StringUtils.isNullOrEmpty(mExchangeMessageId)) {
                getLoaderManager().initLoader(ListType.MESSAGE_DETAILS.ordinal(), null, this);
                // Marks the body as pending from the loader, so the empty signature body below is
                // not written over the content that is coming.
                mPuttedText = "";
            }
            if (null == mPuttedText) {
                // On a recreation a PLAIN editor keeps its restored text; other formats are
                // rewritten with an empty body and the signature.
                if (!primeRun || mEditorView.getFormat() != MessageFormat.PLAIN) {
                    mEditorView.putContent("", savedSignature);
                }
                requestFocusInNeededPlace();
            }
        }

    }

    /**
     * Offers the failed message for saving as a draft. onSaveDraftSelected goes through the
     * editor, just like the save choice on Back.
     */
    private void showSendingFailedDialog(boolean isInternetAvailable) {
        SendingFailedDialog dialog = SendingFailedDialog.newInstance(isInternetAvailable, new SendingFailedDialog.Callback() {
            @Override
            public void saveDraft() {
                onSaveDraftSelected();
            }

            @Override
            public void tryAgain() {

            }
        });
        showDialog(dialog, SendingFailedDialog.class.getSimpleName());
    }

    /**
     * Reads external launch data. It returns false only when the action is none of VIEW, SENDTO,
     * the app's MAIL_TO, SEND or SEND_MULTIPLE. A VIEW or SENDTO intent without data, or a MAIL_TO
     * intent without the UPN extra, still returns true.
     */
    private boolean initFromIntent(Intent intent, boolean primeRun) {

        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
            // A mailto: link or a contact URI; the address is in the data.
            if (intent.getData() != null) {
                Uri uri = intent.getData();
                if ("mailto".equals(uri.getScheme())) {
                    initializeFromMailto(uri);
                } else {
                    // Any URI that is not mailto is treated as a contacts row holding an address.
                    initializeFromSecureEmailMime(uri);
                }
                return true;
            }
        } else if ("com.ixderia.secureemail.action.MAIL_TO".equals(action)) {
            if (intent.hasExtra("com.ixderia.bundle.UPN")) {
                String upn = intent.getStringExtra("com.ixderia.bundle.UPN");
                String displayName = null;
                if (intent.hasExtra("com.ixderia.bundle.DISPLAY_NAME")) {
                    displayName = intent.getStringExtra("com.ixderia.bundle.DISPLAY_NAME");
                }
                // With a display name the entry becomes "Name <upn>"; otherwise it is the bare
                // upn.
                String item = StringUtils.isNullOrEmpty(displayName)
                        ? upn
                        : (displayName + " <" + upn + ">");


                addAddress(mToView, item);
                return true;
            }
        } else {
            // Content shared from another app: text, attachments, subject and recipients.
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_SENDTO.equals(action)) {

                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                // Shared text replaces the body, together with the signature. On a recreation a
                // PLAIN editor keeps its restored text, and mPuttedText stays unset.
                if (text != null && !StringUtils.isNullOrEmpty(text)) {
                    String sig = mIdentity.getSignatureUse() ? mIdentity.getSignature() : null;
                    if (!primeRun || mEditorView.getFormat() != MessageFormat.PLAIN) {
                        mEditorView.putContent(text.toString(), sig);
                        mPuttedText = text.toString();
                    }

                }
                String type = intent.getType();

                if (Intent.ACTION_SEND.equals(action)) {
                    // When attachments are not allowed, an error dialog is shown and the streams
                    // are ignored; the subject and recipients are still applied.
                    if (AppSettings.canSendAttachments()) {
                        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        // File URIs inside the app's private data directory are refused; see
                        // isOutsideAppData.
                        if (stream != null && isOutsideAppData(stream)) {
                            addAttachment(stream, type);
                        }
                    } else {
                        DialogUtil.showError(this, R.string.you_cannot_send_attachments, null, true);

                    }
                } else {
                    // The intent carries one MIME type, and it is passed to addAttachment as the
                    // content type for every stream of a multiple share.
                    ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null) {
                        if (AppSettings.canSendAttachments()) {
                            for (Parcelable parcelable : list) {
                                Uri stream = (Uri) parcelable;
                                if (stream != null && isOutsideAppData(stream)) {
                                    addAttachment(stream, type);
                                }
                            }
                        } else {
                            DialogUtil.showError(this, R.string.you_cannot_send_attachments, null, true);
                        }
                    }
                }
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                // The shared subject only fills an empty subject field, so a restored or typed
                // subject is kept.
                if (subject != null && mSubjectView.getText().length() == 0) {
                    mSubjectView.setText(subject);
                }

                String[] addresses = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
                String[] ccAddresses = intent.getStringArrayExtra(Intent.EXTRA_CC);
                String[] bccAddresses = intent.getStringArrayExtra(Intent.EXTRA_BCC);

                if (addresses != null) {
                    addRecipients(mToView, java.util.Arrays.asList(addresses));
                }
                // cc ends up true if either Cc or Bcc received addresses; the Cc/Bcc panel is then
                // toggled once.
                boolean cc = false;
                if (ccAddresses != null) {
                    cc = addRecipients(mCcView, java.util.Arrays.asList(ccAddresses)) || cc;
                }
                if (bccAddresses != null) {
                    cc = addRecipients(mBccView, java.util.Arrays.asList(bccAddresses)) || cc;
                }
                if (cc) {
                    onAddCcBcc();
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a URI may be attached. Non-file schemes pass. A file path is canonicalized,
     * which resolves ".." and links, and is rejected if it equals the app's data directory or lies
     * below it. Appending the separator before startsWith keeps a sibling such as dataDir + "2"
     * from counting as inside. A null path, or an IOException during canonicalization, also
     * rejects the URI.
     */
    private boolean isOutsideAppData(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            boolean outside = !canonical.equals(dataDir) && !canonical.startsWith(dataDir + File.separator);
            if (!outside) {
                AppLogger.logDebug("SecureEmailApplication", "Not attached: " + uri.toString());
            }
            return outside;
        } catch (IOException e) {
            AppLogger.logError(e);
            return false;
        }
    }

    /**
     * Queries the URI and takes the Email.DATA1 column of the first row as one To address. The
     * cursor is closed whether or not a row was found.
     */
    private void initializeFromSecureEmailMime(Uri uri) {
        ContentResolver contentResolver = getContentResolver();

        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                String address = cursor.getString(emailIndex);
                addAddress(mToView, address);
            }
            cursor.close();
        }
    }

    /**
     * Focuses the To field only while it is empty and nothing was added to it by code; otherwise
     * the editor gets the focus.
     */
    private void requestFocusInNeededPlace() {
        if (isEmpty(mToView) && !mToAdded) {
            mToView.requestFocus();
        } else {
            mEditorView.requestFocusInEditor();
        }
    }

    /**
     * Parses a mailto URI. The text before '?' is the primary address. The query is re-parsed
     * under a dummy hierarchical URI, because Uri query-parameter methods throw on opaque URIs
     * such as mailto. For "mailto:A?CC=B&subject=S", To gets A, Cc gets B and the subject becomes
     * S.
     */
    private void initializeFromMailto(Uri uri) {
        String schemaSpecific = uri.getSchemeSpecificPart();
        int end = schemaSpecific.indexOf('?');
        if (end == -1) {
            end = schemaSpecific.length();
        }

        String to = Uri.decode(schemaSpecific.substring(0, end));
        CaseInsensitiveParamWrapper uriWrapper = new CaseInsensitiveParamWrapper(Uri.parse(
                "foo://bar?" + uri.getEncodedQuery()));
        // The address from the path goes first, ahead of any to= values.
        List<String> toValues = uriWrapper.getQueryParameters("to");
        if (to.length() != 0) {
            toValues = new ArrayList<>(toValues);
            toValues.add(0, to);
        }

        addRecipients(mToView, toValues);
        boolean cc = addRecipients(mCcView, uriWrapper.getQueryParameters("cc"));
        boolean bcc = addRecipients(mBccView, uriWrapper.getQueryParameters("bcc"));
        if (cc || bcc) {
            onAddCcBcc();
        }

        List<String> subject = uriWrapper.getQueryParameters("subject");
        if (!subject.isEmpty()) {
            mSubjectView.setText(subject.get(0));
        }
        // Only the first body parameter is used. It replaces the editor content, with the
        // signature, and is remembered in mPuttedText so initData does not overwrite it.
        List<String> body = uriWrapper.getQueryParameters("body");
        if (!body.isEmpty()) {
            String sig = mIdentity.getSignatureUse() ? mIdentity.getSignature() : null;
            mEditorView.putContent(body.get(0), sig);
            mPuttedText = body.get(0);
        }
    }

    /**
     * Appends each address to the field. A null or empty list returns false and changes nothing,
     * which callers use to decide whether to reveal the Cc/Bcc panel. Any non-empty call on the To
     * field sets mToAdded.
     */
    private boolean addRecipients(RecipientEditTextView view, List<String> recipients) {
        if (recipients == null || recipients.size() == 0) {
            return false;
        }
        for (String r : recipients) {
            view.append(r);
            view.c();
        }

        // When cached keys are in use and the account has a default key id above zero, the new
        // addresses are passed to a RecipientImportTask.
        if (SecureEmailApplication.getUseCachedKeys() && getAccount() != null && getAccount().getDefaultKeyID() > 0) {
            RecipientImportTask importKeys = new RecipientImportTask();
            importKeys.execute(recipients.toArray(new String[recipients.size()]));
        }

        if (view == mToView) {
            mToAdded = true;
        }
        return true;
    }

    /**
     * Wraps one address in a list for addRecipients, so it gets the same key import and mToAdded
     * side effects.
     */
    private void addAddress(RecipientEditTextView view, String address) {
        ArrayList<String> list = new ArrayList<>();
        list.add(address);
        addRecipients(view, list);
    }

    /**
     * Shows the encrypt box only when there is an account and an own key. The box starts checked
     * on a fresh start and takes the saved value on a recreation. When unencrypted sending is not
     * allowed, the box is disabled so it cannot be unchecked. Without a key the box is hidden and
     * unchecked, and if unencrypted mail is not allowed an error dialog is shown instead of
     * adapting the format list.
     */
    private void setEncryptSpinner(Bundle savedInstanceState) {
        if (getAccount() != null && mOwnKey != null) {
            mEncryptCheckbox.setVisibility(View.VISIBLE);
            mEncryptCheckbox.setChecked(null == savedInstanceState || savedInstanceState.getBoolean(STATE_KEY_NEED_TO_ENCRYPT));
            // Toggling encryption rebuilds the format list, since the last format is offered only
            // while encryption is on.
            mEncryptCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> updateFormatAdapter());

            updateFormatAdapter();
            mEncryptCheckbox.setEnabled(AppSettings.canSendUnencrypted());

        } else {
            mEncryptCheckbox.setChecked(false);
            mEncryptCheckbox.setVisibility(View.GONE);
            if (AppSettings.canSendUnencrypted()) {
                updateFormatAdapter();
            } else {
                DialogUtil.showError(this, R.string.you_cannot_send_unencrypted_email, null, true);
            }
        }
    }

    /**
     * Spinner positions equal MessageFormat ordinals, which onItemSelected and setFormat rely on.
     * updateFormatAdapter keeps this true by only ever dropping the last entry.
     */
    private void setFormatSpinner() {
        List<String> spinnerArray = new ArrayList<>();
        for (MessageFormat format : MessageFormat.values()) {
            spinnerArray.add(getString(format.getStringResource()));
        }

        mFormatArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
        mFormatArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFormatSpinner.setAdapter(mFormatArrayAdapter);
        mFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                adapter.setSelection(position);
                // Converts the position straight to a MessageFormat and switches the editor; the
                // keyboard is hidden after each change.
                MessageFormat format = MessageFormat.values()[position];
                setFormat(format);
                KeyboardUtils.hideKeyboard(SEMessageComposeHTML.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Switches the editor to the format, selects the matching spinner row and sets the flag icon.
     * Any format other than PLAIN and PARTITION_PGP shows the HTML icon.
     */
    final void setFormat(MessageFormat format) {
        int flagIcon = R.attr.iconMessageFormatHtml;
        mEditorView.setViewType(format);
        switch (format) {
            case PLAIN:
                flagIcon = R.attr.iconMessageFormatPlain;
                break;
            case PARTITION_PGP:
                flagIcon = R.attr.iconMessageFormatPGP;
                break;
        }
        mFormatSpinner.setSelection(format.ordinal());
        mFormatFlag.setImageDrawable(UiUtils.getThemeDrawable(this, flagIcon));
    }

    /**
     * Rebuilds the spinner list from all formats and drops the last one while encryption is off.
     * The previous position is kept, except that position 2 falls back to 0 when encryption is
     * off. For example, turning encryption off at position 2 selects position 0, while position 1
     * stays 1.
     */
    private void updateFormatAdapter() {
        List<String> spinnerArray = new ArrayList<>();
        int selectedPosition = mFormatSpinner.getSelectedItemPosition();

        for (MessageFormat format : MessageFormat.values()) {
            spinnerArray.add(getString(format.getStringResource()));
        }
        if (!mEncryptCheckbox.isChecked())
            spinnerArray.remove(spinnerArray.size() - 1);
        mFormatArrayAdapter.clear();
        mFormatArrayAdapter.addAll(spinnerArray);
        if (mEncryptCheckbox.isChecked()) {
            mFormatSpinner.setSelection(selectedPosition);
        } else {
            mFormatSpinner.setSelection(selectedPosition == 2 ? 0 : selectedPosition);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the account settings, including the receipt preferences written by
        // mFlagListener.
        if (getAccount() != null) {
            getAccount().save(Preferences.getPreferences(this));
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mAttachments stays null until an account is chosen and initGui has run, and until then
        // there is nothing to save.
        if (mAttachments == null) {
            return;
        }

        ArrayList<Uri> attachments = new ArrayList<>();
        int childCount = mAttachments.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Only the URI of each attachment is saved. onRestoreInstanceState rebuilds the rows
            // through addAttachment, which reads the name and size again.
            attachments.add(((Attachment) mAttachments.getChildAt(i).getTag()).uri);
        }
        outState.putParcelableArrayList(STATE_KEY_ATTACHMENTS, attachments);

        outState.putBoolean(STATE_KEY_CC_SHOWN, mCcBccWrapper.getVisibility() == View.VISIBLE);
        outState.putSerializable(STATE_IDENTITY, mIdentity);
        outState.putBoolean(STATE_KEY_DRAFT_NEEDS_SAVING, mDraftNeedsSaving);
        outState.putBoolean(STATE_KEY_READ_RECEIPT, mReadReceipt.isChecked());
        outState.putBoolean(STATE_KEY_DELIVERY_RECEIPT, mDeliveryReceipt.isChecked());
        outState.putBoolean(STATE_KEY_DEVICE_RECEIPT, mDeliveryDevice.isChecked());
        outState.putBoolean(STATE_KEY_NEED_TO_ENCRYPT, mEncryptCheckbox.isChecked());
        // The format is saved as a spinner position, which equals the MessageFormat ordinal.
        outState.putInt(STATE_KEY_FORMAT, mFormatSpinner.getSelectedItemPosition());
        mEditorView.saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Same guard as in onSaveInstanceState. This method runs after onCreate, so the values it
        // restores override what initData set.
        if (mAttachments == null) {
            return;
        }

        ArrayList<Parcelable> attachments = savedInstanceState.getParcelableArrayList(STATE_KEY_ATTACHMENTS);
        // The rows are cleared first, so attachments added from the intent during onCreate are not
        // duplicated by the saved list, which already contains them.
        mAttachments.removeAllViews();
        if (attachments != null) {
            for (Parcelable parcelable : attachments) {
                Uri uri = (Uri) parcelable;
                // The content type is not saved, so null is passed, just as for a freshly picked
                // file.
                addAttachment(uri, null);
            }
        }
        mCcBccWrapper.setVisibility(savedInstanceState.getBoolean(STATE_KEY_CC_SHOWN) ? View.VISIBLE : View.GONE);
        mIdentity = (Identity) savedInstanceState.getSerializable(STATE_IDENTITY);

        mDraftNeedsSaving = savedInstanceState.getBoolean(STATE_KEY_DRAFT_NEEDS_SAVING);
        mEncryptCheckbox.setChecked(savedInstanceState.getBoolean(STATE_KEY_NEED_TO_ENCRYPT));
        mReadReceipt.setChecked(savedInstanceState.getBoolean(STATE_KEY_READ_RECEIPT));
        mDeliveryReceipt.setChecked(savedInstanceState.getBoolean(STATE_KEY_DELIVERY_RECEIPT));
        mDeliveryDevice.setChecked(savedInstanceState.getBoolean(STATE_KEY_DEVICE_RECEIPT));

        mEditorView.restoreInstanceState(savedInstanceState, MessageFormat.values()[getAccount().getPreferedMessageFormat()]);
        // Falls back to the account's preferred format when the bundle holds no saved position.
        setFormat(MessageFormat.values()[savedInstanceState.getInt(STATE_KEY_FORMAT,
                getAccount().getPreferedMessageFormat())]);
    }

    /**
     * DRAFT, and any other action not listed, leaves the title unchanged.
     */
    private void setTitle() {
        if (mAction.equals(ExchangeConfig.ComposeAction.COMPOSE.name()) || mAction.equals(ExchangeConfig.ComposeAction.OPEN_FAILED.name())) {
            setTitle(R.string.compose_title_compose);
        } else if (mAction.equals(ExchangeConfig.ComposeAction.REPLY.name()) || mAction.equals(ExchangeConfig.ComposeAction.REPLY_TO_ALL.name())) {
            setTitle(R.string.compose_title_reply);
        } else if (mAction.equals(ExchangeConfig.ComposeAction.FORWARD.name())) {
            setTitle(R.string.compose_title_forward);
        }
    }

    /**
     * Loads the account's default key. An expired key shows an error and is discarded, so
     * encryption is offered only with an unexpired key. An exception is printed and leaves mOwnKey
     * as it was.
     */
    private void getOwnKey() {
        try {
            mOwnKey = KeyManager.getDefaultKey(getAccount());
            if (mOwnKey != null && mOwnKey.isExpired()) {
                DialogUtil.showError(this, R.string.your_key_expired, null, false);
                mOwnKey = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Validates the recipients, then asks the editor for its content. Encrypted sending first
     * needs the overlay permission; that request comes back through onActivityResult, which calls
     * onSend again once it is granted. The checks run in order: no recipients at all, then the
     * syntax of To, Cc and Bcc. Each failure marks its field and stops there.
     */
    final void onSend() {
        if (mEncryptCheckbox.isChecked() && !canShowSystemAlerts()) {
            YesNoDialog.newInstance(R.string.alert_keys_warning_title, R.string.error_system_alert_permission_absent)
                    .onPositiveClick(() -> requestSystemAlerts(ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE))
                    .show(getSupportFragmentManager(), DialogType.YES_NO_DIALOG.name());
            return;
        }
        mToView.c();
        mCcView.c();
        mBccView.c();

        if (isEmpty(mToView) && isEmpty(mCcView) && isEmpty(mBccView)) {
            mToView.setError(getString(R.string.message_compose_error_no_recipients));
            mToView.requestFocus();
        } else if (!checkRecipients(getRecipients(mToView))) {
            mToView.setError(getString(R.string.message_compose_error_fail_recipients));
            mToView.requestFocus();
        } else if (!checkRecipients(getRecipients(mCcView))) {
            // A hidden Cc/Bcc panel is shown so that the error on the field can be seen.
            if (mCcBccWrapper.getVisibility() == View.GONE) {
                onAddCcBcc();
            }
            mCcView.setError(getString(R.string.message_compose_error_fail_recipients));
            mCcView.requestFocus();
        } else if (!checkRecipients(getRecipients(mBccView))) {
            if (mCcBccWrapper.getVisibility() == View.GONE) {
                onAddCcBcc();
            }
            mBccView.setError(getString(R.string.message_compose_error_fail_recipients));
            mBccView.requestFocus();
        } else {
            // Must be set before getAllTypes, because onGetAllTypes reads it to choose sending
            // over saving.
            mIsSendingMessage = true;
            mEditorView.getAllTypes();
        }
    }

    private boolean isEmpty(RecipientEditTextView view) {
        return view.getText().toString().trim().isEmpty();
    }

    /**
     * Returns the field's comma-separated entries without the empty ones. The g and c calls run on
     * the view before its text is read.
     */
    private ArrayList<String> getRecipients(RecipientEditTextView view) {
        view.g();
        view.c();
        return RecipientUtils.splitNonEmpty(view.getText().toString().trim(), RecipientUtils.Separator.COMMA);
    }

    /**
     * Like getRecipients, but returns the mailbox map parsed by RecipientUtils, which is handed to
     * the contact picker.
     */
    private HashMap<String, String> getRecipientsMap(RecipientEditTextView view) {
        view.g();
        view.c();
        return RecipientUtils.parseMailboxMap(view.getText().toString().trim(), RecipientUtils.Separator.COMMA);
    }

    /**
     * Ends a successful send or save: it clears the save prompt, sets RESULT_OK and closes the
     * screen.
     */
    final void onMessageComposed() {
        mDraftNeedsSaving = false;
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Toggles the Cc/Bcc panel rather than only showing it. The menu icon is updated to match once
     * the menu exists.
     */
    private void onAddCcBcc() {
        boolean view = mCcBccWrapper.getVisibility() == View.GONE;
        mCcBccWrapper.setVisibility(view ? View.VISIBLE : View.GONE);
        if (mAddCcBcc != null) {
            mAddCcBcc.setIcon(UiUtils.getThemeDrawable(this, view ? R.attr.iconActionBarAddCcBccPressed : R.attr.iconActionBarAddCcBcc));
        }
    }

    private void onAddAttachment() {
        // Shows a hint toast when the gallery workaround applies; the picker opens either way.
        if (SecureEmailApplication.isGalleryBuggy() && SecureEmailApplication.useGalleryBugWorkaround()) {
            Toast.makeText(this, getString(R.string.message_compose_use_workaround), Toast.LENGTH_LONG).show();
        }
        onAddAttachment2("*/*");
    }

    /**
     * Uses ACTION_OPEN_DOCUMENT on KitKat and later, and ACTION_GET_CONTENT before that.
     * CATEGORY_OPENABLE limits the results to openable streams. The pick comes back in
     * onActivityResult under ACTIVITY_REQUEST_PICK_ATTACHMENT.
     */
    private void onAddAttachment2(final String mime_type) {
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            i = new Intent(Intent.ACTION_GET_CONTENT);
        }
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime_type);
        startActivityForResult(Intent.createChooser(i, null), ACTIVITY_REQUEST_PICK_ATTACHMENT);
    }

    /**
     * Creates an Attachment and adds a removable row for it. A creation error shows a toast, a
     * null result is only logged, and an oversized file is refused. The Attachment is stored as
     * the view's tag, which state saving, sending and draft saving read back.
     */
    private void addAttachment(Uri uri, String contentType) {
        Attachment attachment;
        try {
            attachment = AttachmentUtils.createAttachment(this, uri, contentType);
        } catch (Exception e) {
            AppLogger.logError(e);
            showToast("Unable to add attachment. Unknown error.");
            return;
        }

        if (null == attachment) {
            AppLogger.logDebug("SecureEmailApplication", "Not a file: " + uri.toString());
            return;
        }
        // 10 MB limit
        if (attachment.size > 10485760L) {
            // Reached only for sizes strictly above 10485760 bytes (10 × 1024 × 1024); a file of
            // exactly that size is accepted.
            showToast(getString(R.string.attachment_size_limit_big));
            return;
        }
        AttachmentView attachmentView = (AttachmentView) getLayoutInflater().inflate(R.layout.attachment_view, mAttachments, false);
        attachmentView.setName(attachment.name);
        // The row type follows the file extension: .vcf files, such as those written by
        // addContactAttachment, show as contacts, and .asc files, such as those written by
        // addKeyAttachment, show as keys.
        if (attachment.name.endsWith(".vcf")) {
            attachmentView.setAttachmentType(AttachmentView.AttachmentType.Contact);

        } else if (attachment.name.endsWith(".asc")) {
            attachmentView.setAttachmentType(AttachmentView.AttachmentType.Key);
        } else {
            attachmentView.setAttachmentType(AttachmentView.AttachmentType.File);
        }
        attachmentView.setAction(AttachmentView.AttachmentState.Remove);
        attachmentView.setInfo(FileSizeFormatter.formatSize(attachment.size));
        attachmentView.setAttachmentListener(mAttachmentListener);
        attachmentView.setTag(attachment);
        mAttachments.addView(attachmentView);
    }

    /**
     * Opening an attachment needs the storage permission only for plain files, and mAttachment
     * holds the target across the permission request. Removing an attachment marks the draft as
     * changed.
     */
    private AttachmentView.AttachmentViewListener mAttachmentListener = new AttachmentView.AttachmentViewListener() {
        @Override
        public void onMainAction(AttachmentView view) {
            mAttachment = (Attachment) view.getTag();
            List<String> ungranted = PermissionUtils.getUngrantedPermissions(SEMessageComposeHTML.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            if (!view.getAttachmentType().equals(AttachmentView.AttachmentType.File) || ungranted.isEmpty()) {
                openAttachment();
            } else {
                mUserPermissionAction = UserPermissionAction.FILE_OPEN;
                PermissionUtils.requestPermissions(SEMessageComposeHTML.this, ungranted);
            }
        }

        @Override
        public void onIconAction(AttachmentView view) {
            mAttachments.removeView(view);
            mDraftNeedsSaving = true;
        }
    };


    /**
     * Views mAttachment with its content type and a read grant on the URI. A failure shows a toast
     * or is logged, and mAttachment is cleared in every case.
     */
    final void openAttachment() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAttachment.uri, mAttachment.contentType);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.no_handler_for_this_type_of_file));
            AppLogger.logError(e);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        mAttachment = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay request carries no result data, so it is handled before the RESULT_OK check;
        // its code does not appear in the switch below.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (!canShowSystemAlerts()) {
                showToast(getString(R.string.error_system_alert_permission_absent), true);
            } else {
                onSend();
            }
        }
        // A cancelled picker or an empty result changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case ACTIVITY_REQUEST_PICK_ATTACHMENT:
                addAttachment(data.getData(), null);
                // Only a picked file marks the draft as changed here.
                mDraftNeedsSaving = true;
                break;

            case ACTIVITY_REQUEST_PICK_ATTACHMENT_CONTACT:
                JwsContactInfo contact = (JwsContactInfo) data.getSerializableExtra(ExtraKey.CONTACT.name());
                addContactAttachment(contact);
                break;


            case ACTIVITY_REQUEST_PICK_ATTACHMENT_KEY:
                long keyId = data.getLongExtra(ExtraKey.KEY_ID.name(), 0);
                addKeyAttachment(keyId);
                break;

            case CONTACT_PICKER_TO:
            case CONTACT_PICKER_CC:
            case CONTACT_PICKER_BCC:
                // The picker returns the whole selection for the field, so the field's text is
                // cleared before the addresses are added back.
                ArrayList<String> contacts = RecipientUtils.mailboxMapToStrings((HashMap<String, String>) data.getSerializableExtra(ExtraKey.CONTACTS_LIST.name()));
                if (requestCode == CONTACT_PICKER_TO) {
                    mToView.getText().clear();
                    addRecipients(mToView, contacts);

                } else if (requestCode == CONTACT_PICKER_CC) {
                    mCcView.getText().clear();
                    addRecipients(mCcView, contacts);
                } else {
                    mBccView.getText().clear();
                    addRecipients(mBccView, contacts);
                }

                break;
        }
    }

    /**
     * Writes the contact to a .vcf file named after its display name and attaches it. Nothing
     * happens when attachments are not allowed or writing fails.
     */
    public void addContactAttachment(JwsContactInfo contact) {
        if (AppSettings.canSendAttachments()) {
            File f = FileUtil.getSignedFile(contact.getDisplayName() + ".vcf");
            if (contact.saveToVCardFile(f)) {
                addAttachment(Uri.fromFile(f), null);
            }
        }
    }

    /**
     * Exports the public key of the picked key id to a file named public_<address>_<key id
     * hex>.asc, taking the address from the key's first user id. Any failure is logged and
     * reported with a toast.
     */
    public void addKeyAttachment(long keyId) {
        if (AppSettings.canSendAttachments()) {
            try {
                KeyPairInformation key = KeyManager.getKey(keyId);
                File f = FileUtil.getEncryptedFile("public_" + getEmail(key.getUserIDs()[0]) + "_" + key.getKeyIDHex() + ".asc");
                key.exportPublicKey(f.getAbsolutePath(), true);
                addAttachment(Uri.fromFile(f), null);
            } catch (Exception e) {
                AppLogger.logError(e);
                showToast(getString(R.string.unable_to_export_public_key));
            }

        }
    }

    /**
     * Returns the text between the last '<' and the last '>'. The input comes back unchanged when
     * either bracket is missing or it ends with '<'. For "A <B>" it returns "B".
     */
    private String getEmail(String email) {
        return email.contains("<") && email.contains(">") && !email.endsWith("<") ?
                email.substring(email.lastIndexOf("<") + 1, email.lastIndexOf(">")) : email;

    }

    /**
     * Opens the contact picker for the given request code with the field's current mailbox map,
     * then hides the keyboard.
     */
    public void doLaunchContactPicker(int contactPickerCc, HashMap<String, String> mailboxMap) {
        SelectEmailsActivity.getContacts(this, contactPickerCc, getAccount().getUuid(), mailboxMap);
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_options_header:
                showOrHideMoreOptions();
                break;
            case R.id.add_to:
                doLaunchContactPicker(CONTACT_PICKER_TO, getRecipientsMap(mToView));
                break;
            case R.id.add_cc:
                doLaunchContactPicker(CONTACT_PICKER_CC, getRecipientsMap(mCcView));
                break;
            case R.id.add_bcc:
                doLaunchContactPicker(CONTACT_PICKER_BCC, getRecipientsMap(mBccView));
                break;
        }
    }

    private void showOrHideMoreOptions() {

        // The arrow icon is switched together with the panel state.
        if (mMoreOptions.isExpanded()) {
            mMoreOptions.collapse();
            mMoreOptionsFlag.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr.iconActionExpand));
        } else {
            mMoreOptions.expand();
            mMoreOptionsFlag.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr.iconActionCollapse));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While mProcessing is visible a stored message is still loading, and every compose action
        // below is ignored.
        KeyboardUtils.hideKeyboard(this);
        switch (item.getItemId()) {

            case R.id.add_cc_bcc:
                if (mProcessing.getVisibility() == View.GONE) {
                    onAddCcBcc();
                }
                break;
            case R.id.add_attachment_file:
                if (mProcessing.getVisibility() == View.GONE) {
                    // The action is recorded before asking, so onRequestPermissionsResult can
                    // continue to the picker once access is granted.
                    mUserPermissionAction = UserPermissionAction.FILE_ATTACHMENT;
                    List<String> ungranted = PermissionUtils.getUngrantedPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                    if (!ungranted.isEmpty()) {
                        PermissionUtils.requestPermissions(this, ungranted);
                    } else {
                        onAddAttachment();
                    }
                }


                break;
            case R.id.add_attachment_contact:
                if (mProcessing.getVisibility() == View.GONE) {
                    onAddAttachmentContact();
                }
                break;
            case R.id.add_attachment_key:
                if (mProcessing.getVisibility() == View.GONE) {
                    onAddAttachmentKey();
                }
                break;
            case R.id.send:
                if (mProcessing.getVisibility() == View.GONE) {
                    onSend();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onAddAttachmentKey() {
        GetAttachmentKeyActivity.getAttachmentKey(this, getAccount().getUuid(), ACTIVITY_REQUEST_PICK_ATTACHMENT_KEY);
    }


    private void onAddAttachmentContact() {
        SEContactAttachment.getContact(this, getAccount().getUuid(), ACTIVITY_REQUEST_PICK_ATTACHMENT_CONTACT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_compose_option, menu);

        // The attachment submenu is hidden when attachments are not allowed.
        menu.findItem(R.id.add_attachment).setVisible(AppSettings.canSendAttachments());

        // Kept so onAddCcBcc can update the icon. Until the menu exists this field is null, which
        // onAddCcBcc checks for.
        mAddCcBcc = menu.findItem(R.id.add_cc_bcc);
        boolean ccVisible = (mCcBccWrapper != null && mCcBccWrapper.getVisibility() == View.VISIBLE);
        mAddCcBcc.setIcon(UiUtils.getThemeDrawable(this, ccVisible ? R.attr.iconActionBarAddCcBccPressed : R.attr.iconActionBarAddCcBcc));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    /**
     * An empty denied message means every requested permission was granted, and the stored action
     * is then resumed; otherwise the refusal is shown. The action is cleared in both cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String deniedMessage = PermissionUtils.buildDeniedMessage(this, permissions, grantResults);
        if (StringUtils.isNullOrEmpty(deniedMessage)) {
            if (mUserPermissionAction != null) {
                switch (mUserPermissionAction) {
                    case FILE_OPEN:
                        openAttachment();
                        break;
                    case FILE_ATTACHMENT:
                        onAddAttachment();
                        break;
                }
            }
        } else {
            showLongToast(deniedMessage);
        }
        mUserPermissionAction = null;
    }

    /**
     * Only MESSAGE_DETAILS creates a loader; any other id yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderType, Bundle data) {
        Loader<Cursor> loader = null;
        switch (ListType.values()[loaderType]) {

            case MESSAGE_DETAILS:
                loader = onCreateMessageLoader();
                break;

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (ListType.MESSAGE_DETAILS.ordinal() == loader.getId()) {
            onMessageLoadFinished(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Shows mProcessing, which blocks the menu actions until onMessageLoadFinished hides it.
     */
    private Loader<Cursor> onCreateMessageLoader() {
        if (getAccount().getId() == -1 || StringUtils.isNullOrEmpty(mExchangeMessageId)) {
            finish();
        }
        mProcessing.setVisibility(View.VISIBLE);
        return MessageLoader.createLoader(this, getAccount(), mExchangeMessageId);
    }

    /**
     * Inspects the loaded body. An armored PGP body that the account can decrypt goes through a
     * passphrase prompt. One without a decryption key may still be replied to, but any other
     * action shows a toast and closes the screen. A plain body loads directly. The work is posted
     * to mHandler, and any error or an empty or null cursor closes the screen.
     */
    private void onMessageLoadFinished(Cursor cursor) {

        try {
            mProcessing.setVisibility(View.GONE);
            if (cursor == null || !cursor.moveToFirst()) {
                finish();
                return;
            }

            String plainBody = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.MessageBodyColumn.plainText.name()));
            // Detection looks only at the start of the trimmed plain body for the armor header.
            if (!StringUtils.isNullOrEmpty(plainBody) && plainBody.trim().startsWith("-----BEGIN PGP MESSAGE-----")) {

                try {
                    KeyStatus status = KeyManager.inspectEncryption(plainBody, getAccount());
                    if (status.hasDecryptionKey) {
                        mHandler.post(() -> getMessageForForward(mExchangeMessageId, status.decryptionKeyId, true));
                    } else {
                        if (ExchangeConfig.ComposeAction.REPLY.name().equals(mAction) || ExchangeConfig.ComposeAction.REPLY_TO_ALL.name().equals(mAction)) {
                            mHandler.post(() -> getMessageForForward(mExchangeMessageId, 0, false));
                        } else {
                            showToast(getString(R.string.keys_not_found_error_msg), true);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logError(e);
                    finish();
                }
            } else {
                mHandler.post(() -> getMessageForForward(mExchangeMessageId, 0, false));
            }

        } catch (Exception e) {
            AppLogger.logError(e);
            finish();
        }
    }

    /**
     * Fills the fields from a loaded or failed message according to mAction. OPEN_FAILED also
     * restores encryption and format, then falls into DRAFT, which copies the subject, all
     * recipients and the body. REPLY_TO_ALL adds the other To, Cc and Bcc recipients, then falls
     * into REPLY, which adds the sender and quotes the body. FORWARD quotes the body under a
     * forward header.
     */
    final void fillMessageData(JwsMessageInfo message) {
        String savedSignature = mIdentity.getSignatureUse() ? mIdentity.getSignature() : null;

        MailboxDataCache cache = MailboxDataCache.getInstance(getAccount());
        // The user's address in angle brackets is matched against each recipient's string form, to
        // leave the user out of replies.
        String userEmailAddress = "<" + getAccount().getEmail().trim() + ">";
        MessageHeaderBuilder messageHeaderBuilder = new MessageHeaderBuilder(this)
                .setAddTimestamp(getAccount().isAddTimestamp())
                .setSubject(message.subject)
                .setFrom(message.from)
                .setHideSenderOnForward(getAccount().getHideSenderWhileForward())
                .setTo(message.to)
                .setCc(message.cc);

        String sentFolderId = QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.SENT_ITEMS);
        String outboxFolderId = QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.OUTBOX);
        // Messages from Sent Items or the Outbox are quoted with their sent time; everything else
        // with the time the device received it.
        if (sentFolderId != null && sentFolderId.equals(message.folderId) || outboxFolderId != null && outboxFolderId.equals(message.folderId)) {
            messageHeaderBuilder.setSentTime(message.sentTime);
        } else {
            messageHeaderBuilder.setReceivedTime(message.deviceReceivedTime);
        }

        switch (ExchangeConfig.ComposeAction.valueOf(mAction)) {
            case OPEN_FAILED:
                // Encryption is restored only if an own key is available.
                mEncryptCheckbox.setChecked(message.needToEncrypt && mOwnKey != null);
                setFormat(message.mFormat);
                // no break here
            case DRAFT:
                mSubjectView.setText(message.subject);
                for (JwsRecipientInfo info : message.to.values()) {
                    // Each name is looked up in MailboxDataCache by address, with the stored name
                    // passed along.
                    info.name = cache.getContactName(info.email, info.name);
                    addAddress(mToView, info.toString());
                }
                for (JwsRecipientInfo info : message.cc.values()) {
                    info.name = cache.getContactName(info.email, info.name);
                    addAddress(mCcView, info.toString());
                }
                for (JwsRecipientInfo info : message.bcc.values()) {
                    info.name = cache.getContactName(info.email, info.name);
                    addAddress(mBccView, info.toString());
                }
                // The header type is taken from the subject, and the body is rebuilt with it.
                messageHeaderBuilder.setHeaderType(JwsBody.HeaderType.getHeaderType(message.subject));
                JwsBody body = JwsBody.parseBody(messageHeaderBuilder, message.bodyPlain, message.bodyHtml);
                mEditorView.putContent(body, messageHeaderBuilder);
                break;
            case REPLY_TO_ALL:
                for (JwsRecipientInfo to : message.to.values()) {
                    if (!to.toString().contains(userEmailAddress) && !StringUtils.isNullOrEmpty(to.toString())) {
                        to.name = cache.getContactName(to.email, to.name);
                        addAddress(mToView, to.toString());
                    }
                }
                for (JwsRecipientInfo cc : message.cc.values()) {
                    if (!cc.toString().contains(userEmailAddress) && !StringUtils.isNullOrEmpty(cc.toString())) {
                        cc.name = cache.getContactName(cc.email, cc.name);
                        addAddress(mCcView, cc.toString());
                    }
                }
                for (JwsRecipientInfo bcc : message.bcc.values()) {
                    if (!bcc.toString().contains(userEmailAddress) && !StringUtils.isNullOrEmpty(bcc.toString())) {
                        bcc.name = cache.getContactName(bcc.email, bcc.name);
                        addAddress(mBccView, bcc.toString());
                    }
                }
                // no break here: the sender and the quoted body are added as for a reply
            case REPLY:
                mSubjectView.setText(JwsBody.HeaderType.REPLY.getSubjectHeader() + message.subject);
                // When the sender is the user, a plain REPLY goes to the original To recipients
                // instead. REPLY_TO_ALL skips this because it already added them above.
                if (message.from != null && !message.from.toString().contains(userEmailAddress)) {
                    message.from.name = cache.getContactName(message.from.email, message.from.name);
                    addAddress(mToView, message.from.toString());
                } else if (message.to != null && ExchangeConfig.ComposeAction.valueOf(mAction) != ExchangeConfig.ComposeAction.REPLY_TO_ALL) {
                    for (JwsRecipientInfo to : message.to.values()) {
                        if (!to.toString().contains(userEmailAddress) && !StringUtils.isNullOrEmpty(to.toString())) {
                            to.name = cache.getContactName(to.email, to.name);
                            addAddress(mToView, to.toString());
                        }
                    }
                }


                messageHeaderBuilder.setHeaderType(JwsBody.HeaderType.REPLY);
                // A plain-only message is converted to HTML by the editor before it is quoted.
                if (!StringUtils.isNullOrEmpty(message.bodyHtml)) {
                    mEditorView.putReplied(message.bodyHtml, savedSignature, messageHeaderBuilder);
                } else {
                    mEditorView.putReplied(mEditorView.getHtml(message.bodyPlain), savedSignature, messageHeaderBuilder);
                }

                break;
            case FORWARD:

                mSubjectView.setText(JwsBody.HeaderType.FORWARD.getSubjectHeader() + message.subject);
                messageHeaderBuilder.setHeaderType(JwsBody.HeaderType.FORWARD);

                if (!StringUtils.isNullOrEmpty(message.bodyHtml)) {
                    mEditorView.putForwarded(message.bodyHtml, savedSignature, messageHeaderBuilder);
                } else {
                    mEditorView.putForwarded(mEditorView.getHtml(message.bodyPlain), savedSignature, messageHeaderBuilder);
                }
                break;
        }

        // The source's internet message id is kept both as the references value and as the
        // reply-to id of the outgoing message.
        mReferences = message.internetMessageId;
        mReplyToId = message.internetMessageId;
        if (AppSettings.canSendAttachments()) {
            // Attachments are copied for drafts, forwards and failed messages but never for
            // replies, and only when attachments are allowed.
            if (mAction.equals(ExchangeConfig.ComposeAction.DRAFT.name()) || mAction.equals(ExchangeConfig.ComposeAction.FORWARD.name()) || mAction.equals(ExchangeConfig.ComposeAction.OPEN_FAILED.name()))
                for (JwsAttachmentInfo attachment : message.attachments) {
                    addAttachment(Uri.parse(attachment.uri), MimeTypes.getMimeType(attachment.name));
                }
        }
        requestFocusInNeededPlace();
    }


    @Override
    public void onBackPressed() {
        // With unsaved changes, Back offers save, discard or cancel. Saving sets RESULT_OK and
        // goes through the editor; discarding closes without saving.
        if (mDraftNeedsSaving) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_or_discard_draft_message_dlg_title);
            builder.setMessage(R.string.save_or_discard_draft_message_instructions_fmt);
            builder.setPositiveButton(R.string.dialog_confirm_save_draft_button, (dialog, which) -> {
                setResult(Activity.RESULT_OK);
                onSaveDraftSelected();
            });

            builder.setNeutralButton(R.string.dialog_confirm_discard_draft_button, (dialog, which) -> finish());
            builder.setNegativeButton(R.string.dialog_confirm_cancel_button, (dialog, which) -> dialog.cancel());

            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes the same path as sending, but with mIsSendingMessage false so that onGetAllTypes saves
     * a draft.
     */
    public void onSaveDraftSelected() {
        mToView.c();
        mCcView.c();
        mBccView.c();
        mIsSendingMessage = false;
        mEditorView.getAllTypes();
    }

    /**
     * An encrypted draft needs the default key's passphrase first; an unencrypted draft is saved
     * at once with an empty passphrase.
     */
    public void onSaveDraft(JwsBody body) {
        if (mEncryptCheckbox.isChecked()) {
            requestPassphraseForSavingDraft(body);
        } else {
            saveDraft("", body);
        }
    }

    /**
     * Every entry must be a bare address, an address in angle brackets, or a name followed by one;
     * the local part and domain allow word characters, '-', '_' and '.'. An empty list passes, so
     * empty fields never fail. For example, ["A <u@d>"] passes and ["A"] fails.
     */
    private static boolean checkRecipients(List<String> recipients) {
        if (!recipients.isEmpty()) {
            for (String email : recipients) {
                if (!email.matches("(([-_\\.\\w]+)@([-_\\.\\w]+)|(<([-_\\.\\w]+)@([-_\\.\\w]+)>)|(.+<([-_\\.\\w]+)@([-_\\.\\w]+)>))"))
                    return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Builds the message, then checks the network asynchronously. Online, the state is cleared and
     * the message is sent. Offline, it is marked CACHED. An unencrypted message, or any message
     * when cached keys are used, is queued directly; otherwise the user is asked whether to send
     * it unencrypted, and declining leaves the screen open.
     */
    final void sendMessage(JwsBody body) {
        mMessage = prepareSendMessage(body);
        NetworkUtils.checkInternetAsync(this, null, new NetworkUtils.InternetCheckListener() {
            @Override
            public void onInternetAvailable() {
                mMessage.state = null;
                sendExchangeMessage(mMessage);
            }

            @Override
            public void onInternetUnavailable() {
                mMessage.state = SystemFolders.MessageState.CACHED.name();
                if (!mEncryptCheckbox.isChecked() || SecureEmailApplication.getUseCachedKeys()) {
                    sendExchangeMessage(mMessage);
                    return;
                }
                NewAlertDialog ynDialog = YesNoDialog.newInstance(R.string.cached_keys, R.string.send_unencrypted_message).onPositiveClick(() -> {
                    mMessage.needToEncrypt = false;
                    sendExchangeMessage(mMessage);
                });
                showDialog(ynDialog, ynDialog.getClass().getSimpleName());
            }
        });
    }

    /**
     * An encrypted message waits for the own key's passphrase; any other message is sent at once.
     */
    final void sendExchangeMessage(JwsMessageInfo forSave) {
        if (forSave.needToEncrypt) {
            requestPassphraseForSignAndEncrypt();
        } else {
            onSendUnEncrypted(forSave);
        }
    }

    private void requestPassphraseForSignAndEncrypt() {

        // The own key's id is recorded as the sender's key and used to ask for its passphrase, so
        // mOwnKey must be set when this runs.
        mMessage.from.publicKeyId = mOwnKey.getKeyID();
        PassphraseRequester passphraseRequester = new PassphraseRequester(this, getAccount(), mMessage.from.publicKeyId,
                new PassphraseCallback() {
                    @Override
                    public void onSuccess(String passphrase) {
                        onSendEncrypted(mMessage, passphrase);
                    }

                    @Override
                    public void onFail(String error) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        passphraseRequester.requestPassphrase();
    }

    /**
     * Without encryption, PARTITION_PGP is sent as HTML. The message goes to SendMessageService
     * and the screen closes.
     */
    public void onSendUnEncrypted(JwsMessageInfo forSave) {
        forSave.needToEncrypt = false;
        if (forSave.mFormat == MessageFormat.PARTITION_PGP) {
            forSave.mFormat = MessageFormat.HTML;
        }
        SendMessageService.send(this, forSave, getAccount().getUuid(), null, true);
        onMessageComposed();
    }

    /**
     * The passphrase goes to KeySearchService along with the message, and the screen closes
     * without waiting.
     */
    public void onSendEncrypted(JwsMessageInfo forSave, String decryptedKey) {

        KeySearchService.send(this, forSave, getAccount().getUuid(), decryptedKey);
        onMessageComposed();
    }

    /**
     * Assembles a new outgoing message from the screen. For DRAFT the stored item id becomes
     * draftId, and for OPEN_FAILED the earlier draftId is carried over. The sender comes from
     * mIdentity and the recipients from the three fields. The bodies are built by the JwsBody with
     * the editor's header builder, and every attachment row contributes its name and URI.
     */
    private JwsMessageInfo prepareSendMessage(JwsBody body) {
        JwsMessageInfo forSave = new JwsMessageInfo();
        if (mMessage != null) {
            if (mAction.equals(ExchangeConfig.ComposeAction.DRAFT.name())) {
                forSave.draftId = mMessage.itemId;
            } else if (mAction.equals(ExchangeConfig.ComposeAction.OPEN_FAILED.name())) {
                forSave.draftId = mMessage.draftId;
            }

        }
        forSave.needToEncrypt = mEncryptCheckbox.isChecked();
        forSave.userIdDb = getAccount().getId();
        forSave.from.email = mIdentity.getEmail();
        forSave.from.name = mIdentity.getName();
        RecipientUtils.addRecipientsFromStrings(getRecipients(mToView), forSave.to);
        RecipientUtils.addRecipientsFromStrings(getRecipients(mCcView), forSave.cc);
        RecipientUtils.addRecipientsFromStrings(getRecipients(mBccView), forSave.bcc);
        forSave.jwsBody = body;
        forSave.bodyHtml = body.buildHtmlBody(mEditorView.getHeaderBuilder());
        forSave.bodyPlain = body.buildPlainBody(mEditorView.getHeaderBuilder());

        if (mEditorView.getHeaderBuilder() != null) {
            forSave.deviceReceivedTime = mEditorView.getHeaderBuilder().getReceivedTime();
        }


        forSave.isDraft = false;
        forSave.mFormat = mEditorView.getFormat();

        forSave.setReadReceiptSet(mReadReceipt.isChecked());
        forSave.setDeliveryReceiptSet(mDeliveryReceipt.isChecked());
        int childCount = mAttachments.getChildCount();
        for (int i = 0; i < childCount; i++) {
            JwsAttachmentInfo attachment = new JwsAttachmentInfo();
            attachment.name = ((Attachment) mAttachments.getChildAt(i).getTag()).name;
            attachment.uri = ((Attachment) mAttachments.getChildAt(i).getTag()).uri.toString();
            forSave.attachments.add(attachment);
        }

        forSave.replyToId = mReplyToId;
        forSave.references = mReferences;
        if (mMessage != null) {
            forSave.conversationId = mMessage.conversationId;
        }
        String subject = mSubjectView.getText().toString();
        // A device delivery request travels in the subject: "Hi" becomes "<confirm>Hi". A subject
        // that already starts with <confirm> or [confirm], in any letter case, is left as it is.
        if (mDeliveryDevice.isChecked()) {
            if (subject.toLowerCase().matches("<confirm>.*") || subject.toLowerCase().matches("\\[confirm\\].*"))
                forSave.subject = subject;
            else
                forSave.subject = "<confirm>" + subject;
        } else {
            forSave.subject = subject;
        }
        return forSave;
    }


    /**
     * Receives the decrypted source message. A body that still holds PGP armor is replaced, in
     * both forms, by placeholder text, so a reply without a key quotes no ciphertext. If both
     * bodies are null, the error is shown and the screen closes.
     */
    DecryptCallback mDecryptListener = new DecryptCallback() {

        @Override
        public void onDoneDecrypt(JwsMessageInfo message, String errorMessage) {
            mMessage = message;
            if (message.bodyPlain != null && message.bodyPlain.contains("-----BEGIN PGP MESSAGE-----")) {
                message.bodyHtml = getString(R.string.encrypted_message_placeholder);
                message.bodyPlain = message.bodyHtml;
            }
            if (message.bodyPlain == null && message.bodyHtml == null) {
                showToast("Decryption error" + '\n' + errorMessage);
                finish();
                return;
            }
            fillMessageData(message);
        }
    };

    /**
     * Loads the message body through DecryptMessageTask. For an encrypted body, the second
     * argument is passed to PassphraseRequester as the key to unlock, and a failed or cancelled
     * prompt closes the screen. Otherwise the task runs without a passphrase. The results arrive
     * in mDecryptListener.
     */
    private void getMessageForForward(final String messageId, long timestamp, boolean isEncrypted) {
        if (isEncrypted) {
            PassphraseRequester passphraseRequester = new PassphraseRequester(this, getAccount(), timestamp,
                    new PassphraseCallback() {
                        @Override
                        public void onSuccess(String passphrase) {
                            new DecryptMessageTask(SEMessageComposeHTML.this, messageId, passphrase, getAccount(), mDecryptListener).execute();
                        }

                        @Override
                        public void onFail(String error) {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
            passphraseRequester.requestPassphrase();
        } else {
            DecryptMessageTask decryptBody = new DecryptMessageTask(this, messageId, getAccount(), mDecryptListener);
            decryptBody.execute();
        }

    }

    /**
     * Asks for the default key's passphrase and saves the draft after success.
     */
    private void requestPassphraseForSavingDraft(JwsBody body) {
        PassphraseRequester passphraseRequester = new PassphraseRequester(this, getAccount(), getAccount().getDefaultKeyID(),
                new PassphraseCallback() {
                    @Override
                    public void onSuccess(String passphrase) {
                        saveDraft(passphrase, body);
                        onMessageComposed();
                    }

                    @Override
                    public void onFail(String error) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        passphraseRequester.requestPassphrase();
    }

    /**
     * Saves the screen as a draft. In DRAFT mode the loaded message object is reused, so its
     * recipient maps are cleared first and SaveMessageService updates it in Drafts. Otherwise a
     * new message with state NEW is created there. The quote timestamp is turned off on the header
     * builder before the bodies are built.
     */
    final void saveDraft(String passphrase, JwsBody body) {
        JwsMessageInfo forSave;
        if (mMessage != null && mAction.equals(ExchangeConfig.ComposeAction.DRAFT.name())) {
            forSave = mMessage;
        } else {
            forSave = new JwsMessageInfo();
        }
        forSave.needToEncrypt = mEncryptCheckbox.isChecked();
        forSave.userIdDb = getAccount().getId();
        forSave.subject = mSubjectView.getText().toString();
        forSave.to.clear();
        forSave.cc.clear();
        forSave.bcc.clear();
        RecipientUtils.addRecipientsFromStrings(getRecipients(mToView), forSave.to);
        RecipientUtils.addRecipientsFromStrings(getRecipients(mCcView), forSave.cc);
        RecipientUtils.addRecipientsFromStrings(getRecipients(mBccView), forSave.bcc);
        if (mEditorView.getHeaderBuilder() != null) {
            mEditorView.getHeaderBuilder().setAddTimestamp(false);
            forSave.deviceReceivedTime = mEditorView.getHeaderBuilder().getReceivedTime();
        }
        forSave.bodyHtml = body.buildHtmlBody(mEditorView.getHeaderBuilder());
        forSave.bodyPlain = body.buildPlainBody(mEditorView.getHeaderBuilder());
        forSave.isDraft = true;
        forSave.mFormat = mEditorView.getFormat();
        // The attachment list is rebuilt from the rows, each entry carrying its attachment's
        // state.
        forSave.attachments = new ArrayList<>();
        if (mMessage != null) {
            forSave.conversationId = mMessage.conversationId;
        }
        forSave.replyToId = mReplyToId;
        int childCount = mAttachments.getChildCount();
        for (int i = 0; i < childCount; i++) {
            JwsAttachmentInfo attachment = new JwsAttachmentInfo();
            Attachment at = (Attachment) mAttachments.getChildAt(i).getTag();
            attachment.name = at.name;
            attachment.uri = at.uri.toString();
            attachment.state = at.state;
            AppLogger.logDebug("Creating attach uri", attachment.uri);
            AppLogger.logDebug("Creating attach name", attachment.name);
            forSave.attachments.add(attachment);
        }
        if (forSave.attachments != null) {
            forSave.attachmentsCount = forSave.attachments.size();
        } else {
            forSave.attachmentsCount = 0;
        }
        String uid = getAccount().getUuid();
        if (mAction.equals(ExchangeConfig.ComposeAction.DRAFT.name())) {
            SaveMessageService.update(this, forSave, uid, QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.DRAFTS), passphrase);
        } else {
            forSave.state = SystemFolders.MessageState.NEW.name();
            SaveMessageService.create(this, forSave, uid, QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.DRAFTS), passphrase);
        }
        onMessageComposed();


    }


    /**
     * Looks up query parameters without regard to key case and merges the values of every
     * spelling, so "CC=a&cc=b" yields both a and b for "cc".
     */
    private static class CaseInsensitiveParamWrapper {
        private final Uri uri;

        public CaseInsensitiveParamWrapper(Uri uri) {
            this.uri = uri;
        }

        public List<String> getQueryParameters(String key) {
            List<String> result = new ArrayList<>();
            for (String realKey : getQueryParameterNames()) {
                if (realKey.equalsIgnoreCase(key)) {
                    result.addAll(uri.getQueryParameters(realKey));
                }
            }
            return result;
        }

        private Set<String> getQueryParameterNames() {
            return uri.getQueryParameterNames();
        }
    }

    /**
     * Only onGetAllTypes acts. It is the single return point of getAllTypes for both sending and
     * saving.
     */
    WebViewRichEditor.RichEditorListener mEditorListener = new WebViewRichEditor.RichEditorListener() {
        @Override
        public void onGetPlain(String text, String signature) {
        }

        @Override
        public void onGetHtml(String html, String signature) {
        }

        @Override
        public void onGetAllTypes(JwsBody jwsBody) {
            if (mIsSendingMessage) {
                sendMessage(jwsBody);
            } else {
                onSaveDraft(jwsBody);
            }

        }

    };

    /**
     * Recipient adapter that serves the fixed suggestion list handed in at construction rather
     * than querying a source.
     */
    public class MergedAdapter extends com.android.ex.chips.a_2 {

        private List<ac> mList;

        public MergedAdapter(Context context, List<ac> list) {
            super(context);
            mList = list;
        }

        /**
         * Returns the entries whose d() value is in inAddresses, keeping the first entry per d()
         * value. The filter removes duplicates before Collectors.toMap, which throws
         * IllegalStateException on a repeated key.
         */
        @Override
        public Map<String, ac> getMatchingRecipients(Set<String> inAddresses) {
            final List<String> foundAddresses = new ArrayList<>();
            Map<String, ac> result = StreamSupport.stream(mList).filter(item -> inAddresses.contains(item.d())).filter(item -> {
                if (foundAddresses.contains(item.d())) {
                    return false;
                } else {
                    foundAddresses.add(item.d());
                    return true;
                }
            }).collect(Collectors.toMap(ac::d, item -> item));
            return result;
        }

        /**
         * Matches entries whose d() or c() value contains the typed text, ignoring case; null
         * entries are skipped.
         */
        @Override
        public List<ac> getAdditionalRecipients(CharSequence constraint) {
            final String filter = constraint.toString();
            List<ac> recipientList = StreamSupport.stream(mList).filter(item ->
                    item != null && (containsIgnoreCase(item.d(), filter) || containsIgnoreCase(item.c(), filter))
            ).collect(Collectors.toList());
            return recipientList;
        }

        /**
         * Keeps the first entry for each pair of lowercased c() and d() values. Observable.from
         * emits synchronously here, so the list is filled before it is returned.
         */
        @Override
        public List<ac> distinctEntries(List<ac> list) {
            ArrayList<ac> recipientList = new ArrayList<>();
            if (!list.isEmpty()) {
                Observable.from(list)
                        .distinct(item -> new Pair<>(item.c() == null ? null : item.c().toLowerCase(), item.d().toLowerCase()))
                        .subscribe(recipientList::add, e -> {
                        });
            }
            return recipientList;
        }

        /**
         * False if either string is null; otherwise a lowercase substring test.
         */
        private boolean containsIgnoreCase(String str, String searchStr) {
            return str != null && searchStr != null && str.toLowerCase().contains(searchStr.toLowerCase());
        }
    }
}
