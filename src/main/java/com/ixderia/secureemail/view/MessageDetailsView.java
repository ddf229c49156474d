/*
 * Shows one mail message inside a BaseActivity host and drives loading, decryption and attachment
 * handling for it. After setAccount and setMessageId, onResume starts MessageLoader; its callback
 * stores the message in mHolder, fillMessageData renders headers, body, receipt flags, categories
 * and attachment rows, and an AttachmentDownloader is started. Encrypted bodies are checked with
 * KeyManager, a passphrase is asked for once through PasswordHandler and cached in mPassphrase,
 * and AttachmentDecryptor and KeyInspectionTask report back through listener fields that write the
 * body and signature state into the view. The host must forward onResume, onPause,
 * handleActivityResult, option selections and onFinish.
 */
package com.ixderia.secureemail.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AttachmentDecryptor;
import com.ixderia.secureemail.account.AttachmentDownloader;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.account.MessageLoader;
import com.ixderia.secureemail.activity.DecryptActivity;
import com.ixderia.secureemail.activity.SEContactDetails;
import com.ixderia.secureemail.activity.SECreateContact;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.activity.SEMessageListDetails;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.data.MailMessage;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.DatabaseContract.Tables.ContactColumns;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns2;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.dialog.ChooseCategoriesDialogMaterial;
import com.ixderia.secureemail.fragment.dialog.DeleteMessagesDialog;
import com.ixderia.secureemail.fragment.dialog.ImportAttachmentKeyDialog;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.ReadReceiptConfirmationDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.model.MessageItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.KeyImportTask;
import com.ixderia.secureemail.pgp.keys.KeyInspectionTask;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.KeyStatus;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;
import com.ixderia.secureemail.pgp.keys.PassphraseRequester;
import com.ixderia.secureemail.service.CategoriesService;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.UpdateMessageCategoryService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.AttachmentUtils;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.FileSizeFormatter;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.util.VCardCodec;
import com.independentsoft.exchange.DeleteType;
import com.independentsoft.exchange.StandardFolder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageDetailsView extends RelativeLayout implements View.OnClickListener {

    /**
     * Request codes handed to the compose screen; handleActivityResult closes this viewer when one
     * of these comes back with RESULT_OK.
     */
    private static final int REPLY_REQUEST = 10;
    private static final int REPLY_TO_ALL_REQUEST = 11;
    private static final int FORWARD_REQUEST = 12;

    /**
     * When a listener is set it takes over load reporting: fillMessageData and onResume call it
     * with false instead of hiding mProcessing themselves.
     */
    public interface OnloadListener {
        void onLoad(boolean data);
    }

    /**
     * Taken from the view's context in init by a cast, so the view can only be inflated inside a
     * BaseActivity.
     */
    BaseActivity mActivity;
    private TextView mSubjectTextView;
    private TextView mDateView;
    private TextView mFromTextView;
    MessageWebView mContentView;
    private View mEditDraftButton;
    private View mReplyAllBtn;
    private View mReplyBtn;
    private View mMoreOptions;
    private LetterCheckBox mLetter;
    private View mMainField;
    /**
     * Per-account cache of contact names, photos and categories, created lazily by
     * getExtraDataController from mAccount.
     */
    private MailboxDataCache mExtraDataController;
    /**
     * Categories currently assigned to the message; rebuilt from mCategoriesString, replaced by
     * the chooser dialog, and drawn by updateCategories as one ring color per entry.
     */
    private ArrayList<JwsCategory> mCategoriesForMessage = new ArrayList<>();
    /**
     * Exists only while a category sync started by setCategories is pending; the receiver itself
     * or onPause unregisters it and sets it back to null.
     */
    BroadcastReceiver mCategoriesReceiver;
    private CategoriesRingView mCategories;
    private LinearLayout mToLayout, mCcLayout, mAttachmentsList;
    AdditionalInfo mAdditionalInfo;
    /**
     * Attachment row that is waiting on a storage permission request; the permission callback
     * registered in init resumes its download or open action.
     */
    AttachmentView mCurrentAttachmentView;
    String mMessageId;
    String mFolderId;
    private String mCategoriesString;
    Account mAccount;
    View mProcessing;
    /**
     * Loaded message, null until MessageLoader reports; onResume uses it to choose between
     * starting a load and only re-notifying the load listener.
     */
    MailMessage mHolder;
    ProgressDialogFragment mCategoriesDialogFragment;
    /**
     * Makes signature inspection run once per view, whichever of onDecryptMessage or
     * PasswordHandler.onSuccess reaches it first; an inspection error sets it back to false so a
     * later decryption can retry.
     */
    boolean mSignatureInspected = false;
    /**
     * True while a passphrase prompt is open, so further decrypt requests update the pending
     * handler instead of opening another prompt.
     */
    private boolean mPassphraseCheckerStarted = false;
    private PasswordHandler mPasswordHandler;
    /**
     * Decryption key id from the last successful inspectMessage; handed to DecryptActivity when a
     * .gpg or .pgp attachment is opened.
     */
    private long mKeyId = -1;
    private KeyStatus mInspectionResult;
    private OnloadListener onLoadListener;
    /**
     * Keeps the read-receipt or mark-read step in checkConfirmRequested to one run, even though
     * fillMessageData runs again after attachments download.
     */
    private boolean mConfirmRequested = false;
    /**
     * Turned false when no usable decryption key is found; afterwards encrypted attachments only
     * show a toast and Forward is disabled in the more-options menu.
     */
    private boolean mCanDecrypt = true;
    /**
     * Passphrase kept after the first successful prompt, so later decryptions, such as re-renders
     * after attachments arrive, go straight to AttachmentDecryptor.
     */
    private String mPassphrase;
    /**
     * Created in onMessageDownloaded; before the message has loaded it is null and
     * downloadAttachment has nothing to queue into.
     */
    AttachmentDownloader mAttachmentController;

    public MessageDetailsView(Context context) {
        super(context);
        init(context);
    }

    public MessageDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public MessageDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setOnLoadListener(OnloadListener listener) {
        this.onLoadListener = listener;
    }

    /**
     * Inflates the layout into this view, looks up the child views and registers a permission
     * callback on the host. Reply, Reply all and Edit draft start hidden; updateReplyButton shows
     * the right one once the sender and recipients are known.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.se_message_details, this, true);
        mActivity = (BaseActivity) getContext();

        mProcessing = findViewById(R.id.processing);
        // Outside SEMessageListDetails the spinner is shown from the start and covers the wait for
        // MessageLoader.
        if (!(getContext() instanceof SEMessageListDetails)) {
            mProcessing.setVisibility(VISIBLE);
        }

        mReplyBtn = findViewById(R.id.reply);
        mReplyBtn.setOnClickListener(this);
        mReplyBtn.setVisibility(GONE);

        mReplyAllBtn = findViewById(R.id.reply_all);
        mReplyAllBtn.setOnClickListener(this);
        mReplyAllBtn.setVisibility(GONE);

        mEditDraftButton = findViewById(R.id.edit_draft);
        mEditDraftButton.setOnClickListener(this);
        mEditDraftButton.setVisibility(GONE);

        mMoreOptions = findViewById(R.id.more_options);
        mMoreOptions.setOnClickListener(this);
        findViewById(R.id.more_options).setOnClickListener(this);

        mDateView = (TextView) findViewById(R.id.date);
        mMainField = findViewById(R.id.main_field);
        mFromTextView = (TextView) findViewById(R.id.from);
        mLetter = (LetterCheckBox) findViewById(R.id.char_view);
        mSubjectTextView = (TextView) findViewById(R.id.subject);
        mContentView = (MessageWebView)findViewById(R.id.message_content);
        mContentView.configure();
        mContentView.setVisibility(VISIBLE);
        mToLayout = (LinearLayout) findViewById(R.id.to);
        mCcLayout = (LinearLayout) findViewById(R.id.cc);
        mAttachmentsList = (LinearLayout) findViewById(R.id.attachments);
        mCategories = (CategoriesRingView) findViewById(R.id.categories_view);
        mAdditionalInfo = (AdditionalInfo) findViewById(R.id.additional_info);

        // Runs after a storage permission request made by mAttachmentViewListener. An empty denial
        // message means every requested permission was granted, and the saved row's state decides
        // what resumes: Downloaded opens the file, Download falls through to downloadAttachment,
        // and any other state does nothing. Otherwise the denial text is shown as a long toast.
        mActivity.setPermissionResultListener((requestCode, permissions, grantResults) -> {
            String message = PermissionUtils.buildDeniedMessage(mActivity, permissions, grantResults);
            if (StringUtils.isNullOrEmpty(message)) {
                JwsAttachmentInfo info = (JwsAttachmentInfo) mCurrentAttachmentView.getTag();
                switch (mCurrentAttachmentView.getAttachmentState()) {
                    case Downloaded:
                        openAttachment(info, mCurrentAttachmentView);
                        return;
                    case Download:
                        break;
                    default:
                        return;
                }
                downloadAttachment(info, mCurrentAttachmentView);
            } else {
                mActivity.showLongToast(message);
            }
        });
    }

    /**
     * Builds the cache on first call from mAccount, so setAccount has to come before anything that
     * reaches this method.
     */
    private MailboxDataCache getExtraDataController() {
        if (mExtraDataController == null) {
            mExtraDataController = MailboxDataCache.getInstance(mAccount);
        }
        return mExtraDataController;
    }

    /**
     * Handles only the delete item and only while the spinner is hidden; anything else, including
     * delete during loading or decryption, returns false so the host can deal with it.
     */
    public boolean onOptionsItemSelected(int itemId) {
        boolean isHandled = true;
        boolean isRefresh = mProcessing.getVisibility() == View.VISIBLE;
        if (!isRefresh && R.id.delete == itemId) {
            showDeleteDialog();
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    public boolean isProcessing() {
        return mProcessing != null && mProcessing.getVisibility() == VISIBLE;
    }

    /**
     * Does nothing without an account. The first resume starts the load; later resumes, with
     * mHolder already set, only re-notify the load listener. The cache listener added here is
     * removed in onPause, keeping the two calls paired.
     */
    public void onResume() {
        if (mAccount != null) {
            if (mHolder == null)
                createMessageLoader();
            else if (onLoadListener != null)
                onLoadListener.onLoad(false);
            getExtraDataController().addListener(mExtraDataListener);
        }
    }

    /**
     * Unregisters a pending category-sync receiver and closes its progress dialog so no broadcast
     * reaches the view while paused, then detaches the cache listener added in onResume.
     */
    public void onPause() {
        if (mCategoriesReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCategoriesReceiver);
            mCategoriesReceiver = null;
        }
        if (mCategoriesDialogFragment != null) {
            mActivity.closeDialog(mCategoriesDialogFragment);
            mCategoriesDialogFragment = null;
        }

        getExtraDataController().removeListener(mExtraDataListener);
    }

    private boolean isKeyExisted() {
        return KeyManager.getDefaultKey(mAccount) != null;
    }

    /**
     * Renders a loaded message, or closes the activity when it is null. It also runs again after
     * attachments download, so each step replaces earlier content: fillAddresses and
     * fillAttachments clear their layouts before adding rows.
     */
    final void fillMessageData(MailMessage holder) {
        if (holder == null)
            mActivity.finish();
        else {
            if (!StringUtils.isNullOrEmpty(holder.subject) && mSubjectTextView != null) {
                mSubjectTextView.setText(holder.subject);
            }

            fillUsersData(holder);
            // A sentTime of 0 is treated as no known time and the date row is hidden.
            if (holder.sentTime != 0) {
                String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(holder.sentTime);
                mDateView.setVisibility(VISIBLE);
                mDateView.setText(date);
            } else
                mDateView.setVisibility(GONE);

            mAdditionalInfo.setRetentionDate(holder.retentionDate);
            mAdditionalInfo.setEncrypted(holder.encrypted);
            mContentView.setAttachments(holder.attachments);
            // the last attachment holding a PGP-encrypted HTML body
            JwsAttachmentInfo htmlFileInfo = null;
            // The pattern needs "PGPexch", then ".htm", then a ".pgp" ending: "PGPexch.htm.pgp"
            // matches, "body.htm.pgp" does not.
            for (JwsAttachmentInfo attachment : holder.attachments) {
                if (attachment.name.matches(".*?PGPexch.*?\\.htm.*?\\.pgp"))
                    htmlFileInfo = attachment;
            }
            // For an encrypted message whose text passes inspectMessage, the HTML attachment body
            // is tried first; the plain text is decrypted only when there is no such attachment or
            // decryptHtmFile returns false because the file is missing, unreadable or fails
            // inspection.
            if (holder.encrypted && !StringUtils.isNullOrEmpty(holder.plainText)
                    && inspectMessage(holder.plainText)) {
                if (htmlFileInfo == null || !decryptHtmFile(htmlFileInfo.filePath))
                    onDecryptMessage(holder.plainText, mInspectionResult.decryptionKeyId, holder.getFromEmail(), holder.attachments);
            } else {
                if (!StringUtils.isNullOrEmpty(holder.htmlText)) {
                    mContentView.setText(holder.htmlText);
                } else if (!StringUtils.isNullOrEmpty(holder.plainText)) {
                        mContentView.setPlainText(holder.plainText);
                } else if (htmlFileInfo != null) {
                    // With no text body but an encrypted HTML attachment, the message is marked
                    // encrypted, which also skips the read step at the end so that onBodyDecrypted
                    // runs it once the body is shown.
                    holder.encrypted = true;
                    decryptHtmFile(htmlFileInfo.filePath);
                } else {
                    mAdditionalInfo.setEncrypted(false);
                }
                mAdditionalInfo.setSignedAndVerifiedVisible(false);
            }

            // Receipt indicators appear only for sent items. Each flags field carries two states
            // in bits 1 and 2: flags 3 passes true for both arguments, flags 2 only for the
            // second.
            if (StandardFolder.SENT_ITEMS.equals(holder.folder)) {
                mAdditionalInfo.setReadReceipt((holder.readReceiptFlags & 1) == 1, (holder.readReceiptFlags & 2) == 2);
                mAdditionalInfo.setDeliveryReceipt((holder.deliveryReceiptFlags & 1) == 1, (holder.deliveryReceiptFlags & 2) == 2);
                mAdditionalInfo.setDeliveryDevice((holder.deviceDeliveryReceiptFlags & 1) == 1, (holder.deviceDeliveryReceiptFlags & 2) == 2);
            } else {
                mAdditionalInfo.setReadReceipt(false, false);
                mAdditionalInfo.setDeliveryReceipt(false, false);
                mAdditionalInfo.setDeliveryDevice(false, false);
            }
            mCategoriesString = holder.categories;
            if (getExtraDataController() != null)
                mCategoriesForMessage = getExtraDataController().getCategories(holder.categories);
            updateCategories();
            mCategories.setOnClickListener(this);
            fillAttachments(holder.attachments);
            // With a listener set the host decides when to hide progress; without one the spinner
            // is hidden here.
            if (onLoadListener != null)
                onLoadListener.onLoad(false);
            else
                mProcessing.setVisibility(GONE);

            // Encrypted messages defer the read step to onBodyDecrypted, so any receipt prompt
            // comes after the body is readable.
            if (!holder.encrypted)
                checkConfirmRequested(holder);
        }
    }

    /**
     * Inspects the PGP data of the text with KeyManager. It succeeds only when the account has a
     * default key and the inspection names a decryption key, in which case mKeyId is stored. If
     * either is missing the signed row is hidden, a toast is shown and mCanDecrypt becomes false;
     * a PGPException also returns false but leaves mCanDecrypt as it was.
     */
    private boolean inspectMessage(String plainText) {
        boolean success = true;
        try {
            mInspectionResult = KeyManager.inspectEncryption(plainText, mAccount);
            if (isKeyExisted() && mInspectionResult.hasDecryptionKey) {
                mKeyId = mInspectionResult.decryptionKeyId;
            } else {
                mAdditionalInfo.setSignedAndVerifiedVisible(false);
                mActivity.showToast(mActivity.getString(R.string.keys_not_found_error_msg), true);
                mCanDecrypt = false;
                success = false;
            }
        } catch (PGPException e) {
            AppLogger.logError(e);
            success = false;
        }
        return success;
    }

    /**
     * Fills the sender name, avatar and recipient lists, and picks the visible reply button.
     * mExtraDataListener reruns it when the contact cache updates, so names and photos fill in
     * once contacts load.
     */
    final void fillUsersData(MailMessage holder) {
        if (!StringUtils.isNullOrEmpty(holder.from)) {
            String email = holder.getFromEmail();
            String name = null, photo = null;
            if (getExtraDataController() != null) {
                name = getExtraDataController().getContactName(email, holder.getFromName());
                // When the account itself is the sender, the avatar comes from the first To
                // recipient instead; no recipients, or a first entry that buildFromString cannot
                // parse, leaves no photo.
                if (email.equals(mAccount.getEmail())) {
                    if (holder.toRecipients == null || holder.toRecipients.isEmpty()) {
                        photo = null;
                    } else {
                        JwsRecipientInfo info = JwsRecipientInfo.buildFromString(holder.toRecipients.get(0));
                        if (info != null)
                            photo = getExtraDataController().getContactValue(info.email);
                        else photo = null;
                    }
                } else {
                    photo = getExtraDataController().getContactValue(email);
                }
            } else {
                // Without the cache the display name from the message header is used as it stands.
                name = holder.getFromName();
            }
            mFromTextView.setText(name);
            mLetter.setLetter(name);
            mLetter.setImageURI(StringUtils.isNullOrEmpty(photo) ? null : Uri.parse(photo));
            mFromTextView.setTag(holder.from);
            mFromTextView.setOnClickListener(v -> onContactClick(v));
        } else {
            // A message with an empty sender is labelled as a draft in both the name field and the
            // letter avatar.
            mFromTextView.setText(R.string.draft);
            mLetter.setLetter(mActivity.getString(R.string.draft));
        }
        if (holder.toRecipients == null || holder.toRecipients.size() == 0) {
            updateReplyButton(0, holder.draft);
            mToLayout.setVisibility(GONE);
        } else {
            fillAddresses(mToLayout, holder.toRecipients);
            updateReplyButton(holder.toRecipients.size(), holder.draft);
        }
        if (holder.ccRecipients == null || holder.ccRecipients.size() == 0)
            mCcLayout.setVisibility(GONE);
        else
            fillAddresses(mCcLayout, holder.ccRecipients);
    }

    /**
     * Drafts show only Edit draft and hide the more-options button. Otherwise Reply all replaces
     * Reply when there are at least two To recipients and the account setting asks for it; with
     * three recipients and the setting off, Reply still shows. Cc recipients are not counted.
     */
    private void updateReplyButton(int size, boolean draft) {
        if (draft) {
            mEditDraftButton.setVisibility(VISIBLE);
            mReplyAllBtn.setVisibility(GONE);
            mReplyBtn.setVisibility(GONE);
            mMoreOptions.setVisibility(GONE);
        } else {
            mMoreOptions.setVisibility(VISIBLE);
            if (size > 1 && mAccount.showReplyToAllIfCoupleRecipients()) {
                mReplyAllBtn.setVisibility(VISIBLE);
                mReplyBtn.setVisibility(GONE);
            } else {
                mReplyAllBtn.setVisibility(GONE);
                mReplyBtn.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Runs once per view. An unread message outside Sent Items with bit 4 of readReceiptFlags set
     * asks the user before marking it read; any other unread message is marked read at once; a
     * read message is left alone. Declining the prompt leaves the message unread.
     */
    final void checkConfirmRequested(MailMessage holder) {
        if (!mConfirmRequested) {
            mConfirmRequested = true;
            if (!holder.read && !StandardFolder.SENT_ITEMS.equals(holder.folder) &&
                    (holder.readReceiptFlags & 4) == 4) {
                showConfirmReadReceiptDialog();
            } else if (!holder.read) {
                MessageControlService.markMessage(mActivity, mMessageId, mAccount.getUuid(), true);
            }
        }
    }

    private void showConfirmReadReceiptDialog() {
        ReadReceiptConfirmationDialog.request(mActivity, mAccount, confirmed -> {
            if (confirmed) {
                MessageControlService.markMessage(mActivity, mMessageId, mAccount.getUuid(), true);
            }
        });
    }


    /**
     * Rebuilds the attachment rows from scratch and skips inline parts, which reach the web view
     * through setAttachments instead.
     */
    public void fillAttachments(ArrayList<JwsAttachmentInfo> inlineAttachments) {
        mAttachmentsList.removeAllViews();
        for (JwsAttachmentInfo info : inlineAttachments) {
            if (!info.isInline) {
                addAttachment(info);
            }
        }
    }

    private void addAttachment(JwsAttachmentInfo info) {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AttachmentView view = (AttachmentView) inflater.inflate(R.layout.attachment_view, mAttachmentsList, false);
        view.setTag(info);
        updateAttachmentState(info, view);
        view.setAttachmentListener(mAttachmentViewListener);
        mAttachmentsList.addView(view);
    }


    /**
     * Copies name, formatted size and type onto the row, then maps the download state to the row
     * action: NotDownloaded shows Download, the other two states map by name.
     */
    final void updateAttachmentState(final JwsAttachmentInfo info, AttachmentView attachmentItemView) {
        attachmentItemView.setName(info.name);
        attachmentItemView.setInfo(FileSizeFormatter.formatSize(info.contentSize));
        attachmentItemView.setAttachmentType(info.name);
        switch (info.downloadState) {
            case Downloaded:
                attachmentItemView.setAction(AttachmentView.AttachmentState.Downloaded);
                break;
            case Downloading:
                attachmentItemView.setAction(AttachmentView.AttachmentState.Downloading);
                break;
            case NotDownloaded:
                attachmentItemView.setAction(AttachmentView.AttachmentState.Download);
                break;
        }
    }

    /**
     * Checks connectivity first. When online the attachment is queued on mAttachmentController and
     * the row refreshed; offline, a toast is shown and the row refreshed to its unchanged state.
     * Completion comes back through mAttachmentDownloadListener.
     */
    final void downloadAttachment(JwsAttachmentInfo info, AttachmentView view) {
        NetworkUtils.checkInternetAsync(getContext(), null, new NetworkUtils.InternetCheckListener() {
            @Override
            public void onInternetAvailable() {
                mAttachmentController.queueAttachment(info);
                updateAttachmentState(info, view);
            }

            @Override
            public void onInternetUnavailable() {
                mActivity.showToast(mActivity.getString(R.string.no_internet_connection_available), true);
                updateAttachmentState(info, view);
            }
        });
    }

    /**
     * Picks a handler by file path. An encrypted HTML body is decrypted into the view, other .gpg
     * or .pgp files go to DecryptActivity with mKeyId, vCards open the contact creator, .asc files
     * offer a key import and anything else goes to an external viewer. The HTML test comes first,
     * so "PGPexch.htm.pgp" never reaches the generic .pgp branch. Only the .asc test ignores
     * letter case.
     */
    final void openAttachment(JwsAttachmentInfo info, AttachmentView view) {
        try {
            if (info.filePath.matches(".*?PGPexch.*?\\.htm.*?\\.pgp")) {
                if (mCanDecrypt)
                    decryptHtmFile(info.filePath);
                else
                    mActivity.showToast(mActivity.getString(R.string.keys_not_found_error_msg));
            }
            else if (info.filePath.endsWith(".gpg") || info.filePath.endsWith(".pgp")) {
                if (mCanDecrypt)
                    DecryptActivity.decrypt(mActivity, info.filePath, info.name, mAccount,
                            mKeyId);
                else
                    mActivity.showToast(mActivity.getString(R.string.keys_not_found_error_msg));
            } else if (info.filePath.endsWith(".vcf") || info.filePath.endsWith(".vcard")) {
                SECreateContact.create(mActivity, VCardCodec.parseFile(new File(info.filePath)), mAccount.getUuid());
            } else if (info.filePath.toLowerCase().endsWith(".asc")) {
                ImportAttachmentKeyDialog.newInstance(new AlertDialogClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // The row shows as downloading while KeyImportTask runs and goes back to
                        // Downloaded on success and on error alike, posted through runOnUiThread;
                        // only the toast differs.
                        view.setAction(AttachmentView.AttachmentState.Downloading);
                        new KeyImportTask(new KeyImportTask.KeyImportListener() {
                            @Override
                            public void onKeyImported(KeyPairInformation[] results) {
                                mActivity.runOnUiThread(() ->
                                        view.setAction(AttachmentView.AttachmentState.Downloaded));
                                mActivity.showToast(mActivity.getString(R.string.public_key_imported));
                            }

                            @Override
                            public void onKeyImportError() {
                                mActivity.runOnUiThread(() ->
                                        view.setAction(AttachmentView.AttachmentState.Downloaded));
                                mActivity.showToast(mActivity.getString(R.string.error_key_import));
                            }
                        }).execute(info.filePath);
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
                }).show(mActivity.getSupportFragmentManager(), ImportAttachmentKeyDialog.class.getSimpleName());
            } else
                AttachmentUtils.openFile(getContext(), info.filePath, info.contentType);
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app accepts the file; the user gets a short toast and the
            // exception is logged.
            Toast.makeText(mActivity, mActivity.getString(R.string.no_handler_for_this_type_of_file), Toast.LENGTH_SHORT).show();
            AppLogger.logError(e);
        }
    }

    /**
     * Update message categories display
     */
    public void updateCategories() {
        // Colors are looked up in CategoryUtil.colorByCategory by each category's color key, in
        // list order; an empty list passes null to clear the ring.
        if (!mCategoriesForMessage.isEmpty()) {
            int[] colors = new int[mCategoriesForMessage.size()];
            for (int i = 0; i < mCategoriesForMessage.size(); i++) {
                colors[i] = CategoryUtil.colorByCategory.get(mCategoriesForMessage.get(i).color);
            }
            mCategories.setColors(colors);
        } else {
            mCategories.setColors(null);
        }
    }

    /**
     * Opens the category chooser, syncing first when no categories are stored. In that case it
     * shows a progress dialog, registers for SECUREEMAIL_CATEGORIES_CHANGED and starts
     * CategoriesService; the receiver then opens the chooser and, if the activity is not paused,
     * unregisters itself and closes the dialog. With categories present it checks the network
     * before showing the chooser.
     */
    private void setCategories() {
        if (CategoryUtil.loadCategories(mAccount).size() == 0) {
            mCategoriesReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showChooseCategoriesDialog();
                    if (!mActivity.isPaused()) {
                        if (mCategoriesReceiver != null) {
                            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCategoriesReceiver);
                            mCategoriesReceiver = null;
                            if (mCategoriesDialogFragment != null) {
                                mActivity.closeDialog(mCategoriesDialogFragment);
                                mCategoriesDialogFragment = null;
                            }
                        }
                    }
                }
            };
            mCategoriesDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait_syncing, 0);
            mActivity.showDialog(mCategoriesDialogFragment, DialogType.PROGRESS_DIALOG.name());
            IntentFilter filter = new IntentFilter(AppEvent.SECUREEMAIL_CATEGORIES_CHANGED.name());
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCategoriesReceiver, filter);
            CategoriesService.startSync(getContext(), mAccount.getUuid());
        } else
            NetworkUtils.checkInternetAsync(getContext(), null, new NetworkUtils.InternetCheckListener() {
                @Override
                public void onInternetUnavailable() {
                    mActivity.showToast(mActivity.getString(R.string.no_internet_connection_available), true);
                }

                @Override
                public void onInternetAvailable() {
                    showChooseCategoriesDialog();
                }
            });
    }

    /**
     * The chooser starts from the current selection. On confirm the returned list replaces it, is
     * passed with the message id to UpdateMessageCategoryService, and the ring is redrawn at once.
     */
    final void showChooseCategoriesDialog() {
        ChooseCategoriesDialogMaterial.newInstance(mAccount, mCategoriesForMessage,
                categories -> {
                    mCategoriesForMessage = categories;
                    UpdateMessageCategoryService.updateCategory(mActivity, mMessageId, mAccount.getUuid(), categories);
                    updateCategories();
                }).show(mActivity.getSupportFragmentManager(), DialogType.CHOOSE_CATEGORIES.name());
    }

    /**
     * Account, message id and folder id must be set before onResume; onResume does nothing without
     * an account, and loading, deleting and replying read these fields.
     */
    public void setAccount(Account account) {
        this.mAccount = account;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }

    public void setFolderId(String folderId) {
        this.mFolderId = folderId;
    }

    /**
     * Returns true for the request codes it handles. Reply, reply-all and forward results close
     * the viewer only on RESULT_OK. Code 13 rereads this message's categories column from
     * messagePreviewUri by user id and item id, redraws the ring and then opens the chooser
     * through setCategories.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REPLY_REQUEST:
            case REPLY_TO_ALL_REQUEST:
            case FORWARD_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    mActivity.finish();
                }
                break;
            case 13:
                String projection[] = {MessageColumns2.categories.name()};
                String selection = MessageColumns2.userId.name() + " = ? AND " +
                        MessageColumns2.itemId.name() + " = ? ";
                String selectionArgs[] = {String.valueOf(mAccount.getId()), mMessageId};
                Cursor cursor = getContext().getContentResolver().query(SecureEmailContentProvider.messagePreviewUri, projection, selection, selectionArgs, null);
                // With no matching row the previous mCategoriesString is kept and the ring is
                // rebuilt from it.
                if (cursor.moveToFirst()) {
                    mCategoriesString = cursor.getString(cursor.getColumnIndex(MessageColumns2.categories.name()));
                }
                if (getExtraDataController() != null)
                    mCategoriesForMessage = getExtraDataController().getCategories(mCategoriesString);
                cursor.close();
                updateCategories();
                setCategories();
                break;
            default:
                return false;

        }
        return true;
    }

    /**
     * Each address becomes a clickable row showing the cached contact name. For "Sales
     * <sales@host>" the lookup key is "sales@host" and the fallback name "Sales"; a bare address
     * serves as both. The full original string stays in the tag for onContactClick.
     */
    private void fillAddresses(LinearLayout view, ArrayList<String> addressList) {
        view.removeAllViews();
        for (String address : addressList) {
            View addressView = mActivity.getLayoutInflater().inflate(R.layout.address_item, view, false);
            TextView textView = (TextView) addressView.findViewById(android.R.id.text1);
            if (address.contains("<") && address.contains(">"))
                textView.setText(getExtraDataController().getContactName(
                        address.substring(address.lastIndexOf("<") + 1, address.lastIndexOf(">")).trim(), address.substring(0, address.lastIndexOf("<")).trim()));
            else
                textView.setText(getExtraDataController().getContactName(address,address));
            addressView.setTag(address);
            addressView.setClickable(true);
            addressView.setOnClickListener(v -> onContactClick(v));
            view.addView(addressView);
        }

    }

    /**
     * Takes the address from the tag, the text between the last "<" and ">" or the whole string,
     * and matches it against all three contact email columns while skipping contacts in the
     * DELETED state. A match opens the contact details; no match opens the address menu.
     */
    final void onContactClick(View v) {

        String value = (String) v.getTag();

        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so it
        // can be joined into the selection string as a literal.
        value = DatabaseUtils.sqlEscapeString(
                value.contains("<") && value.contains(">") ? value.substring(value.lastIndexOf("<") + 1, value.lastIndexOf(">")) : value);

        String selection = "(" + ContactColumns.email1Address.name() + " = " + value + " OR "
                + ContactColumns.email2Address.name() + " = " + value + " OR "
                + ContactColumns.email3Address.name() + " = " + value + ") AND " + ContactColumns.state.name() + " <> " + SystemFolders.MessageState.DELETED.ordinal();
        Cursor cursor = mActivity.getContentResolver().query(SecureEmailContentProvider.contactUri, null, selection, null, null);
        if (cursor.moveToFirst()) {
            showContactData(JwsContactUtil.buildFromDBCursor(cursor));
        } else {
            showIconContextMenu((TextView) v);
        }
        cursor.close();
    }

    private void showContactData(JwsContactInfo contact) {
        SEContactDetails.open(getContext(), contact._id, mAccount.getUuid(), true);
    }

    /**
     * Highlights the tapped address while the menu is open. The original text colors are captured
     * first so the dismiss listener can restore them and clear the background, whichever menu item
     * is chosen.
     */
    private void showIconContextMenu(final TextView view) {
        final String text = (String) view.getTag();
        final ColorStateList colorStateList = view.getTextColors();
        view.setBackgroundColor(UiUtils.getThemeColor(getContext(), R.attr.attachmentBackgroundColor, Color.LTGRAY));
        view.setTextColor(UiUtils.getThemeColor(getContext(), R.attr.textColorLightBlue, Color.BLUE));
        IconifiedPopupMenu popupMenu = new IconifiedPopupMenu(getContext(), view, false, true);
        popupMenu.inflate(R.menu.address_item_context);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                    case R.id.send_message:
                        SEMessageComposeHTML.compose(getContext(), mAccount, text);
                        result = true;
                        break;
                    case R.id.save_contact:
                        JwsContactInfo contact = JwsContactUtil.build(text);
                        SECreateContact.create(getContext(), contact, mAccount.getUuid());
                        result = true;
                        break;
                    case R.id.copy_to_clipboard:
                        ClipboardManager clipboard = (ClipboardManager) getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("email", text);
                        clipboard.setPrimaryClip(clip);
                        result = true;
                        break;
                }
                return result;
            }

        });
        popupMenu.setOnDismissListener(menu -> {
            view.setBackgroundColor(Color.TRANSPARENT);

            view.setTextColor(colorStateList);
        });
        popupMenu.show();
    }

    /**
     * Receives the signature check result; on error a toast is shown, the progress bar hidden, and
     * mSignatureInspected cleared.
     */
    private KeyInspectionTask.KeyInspectionListener mSignatureListener = new KeyInspectionTask.KeyInspectionListener() {
        @Override
        public void onInspectionError(String error) {
            mActivity.showToast(error);
            mSignatureInspected = false;
            mAdditionalInfo.setProgressBarVisible(false);
        }

        @Override
        public void onInspected(KeyManager.SigningKeyInfo info) {
            acceptSignInspection(info);
        }
    };

    private AttachmentDecryptor.DecryptionListener mDecryptListener = new AttachmentDecryptor.DecryptionListener() {
        @Override
        public void onDecryptionStarted() {
            mProcessing.setVisibility(VISIBLE);
        }

        @Override
        public void onBodyDecrypted(String body) {
            // The body counts as HTML if it contains "<br>", "</p>" or "<!DOCTYPE html", and as
            // plain text otherwise; after it is shown the deferred read step runs for mHolder.
            mProcessing.setVisibility(GONE);
            if (body.contains("<br>") || body.contains("</p>") || body.contains("<!DOCTYPE html")) {
                mContentView.setText(body);
            } else {
                mContentView.setPlainText(body);
            }
            checkConfirmRequested(mHolder);
        }

        @Override
        public void onError(String error) {
            // Errors only produce a toast when there is text to show; the body is left as it was.
            if (!StringUtils.isNullOrEmpty(error)) {
                mActivity.showToast("Decryption error\n" + error);
            }
        }

        @Override
        public void onAttachmentsDecrypted(String ret) {
            // Attachment output uses the same HTML test without the doctype check, and an empty
            // result leaves the body unchanged.
            mProcessing.setVisibility(GONE);
            if (!StringUtils.isNullOrEmpty(ret))
                if (ret.contains("<br>") || ret.contains("</p>"))
                    mContentView.setText(ret);
                else {
                    mContentView.setPlainText(ret);
                }
        }
    };

    /**
     * Without a cached passphrase, the first call opens a prompt whose PasswordHandler keeps the
     * text; repeat calls during the prompt replace that text only when the key id matches, so the
     * latest text is decrypted once the passphrase arrives, and calls for another key are dropped.
     * With a passphrase cached it decrypts at once and starts the one-time signature check.
     */
    private void onDecryptMessage(String plainText, long keyId, String email, ArrayList<JwsAttachmentInfo> attachments) {
        if (mPassphrase == null) {
            if (!mPassphraseCheckerStarted) {
                mPassphraseCheckerStarted = true;
                mPasswordHandler = new PasswordHandler(plainText, keyId, email, attachments);
                new PassphraseRequester(mActivity, mAccount, keyId, mPasswordHandler).requestPassphrase();
            } else if (mPasswordHandler != null && mPasswordHandler.getKeyId() == keyId) {
                mPasswordHandler.setPlainText(plainText);
            }
        } else {
            mProcessing.setVisibility(VISIBLE);
            new AttachmentDecryptor(mAccount, plainText, mPassphrase, attachments, mDecryptListener).decrypt();
            if (!mSignatureInspected) {
                mSignatureInspected = true;
                mAdditionalInfo.setProgressBarVisible(true);
                new KeyInspectionTask(plainText, email, keyId, mPassphrase, mSignatureListener).execute();
            }
        }

    }

    public View getMainField() {
        return mMainField;
    }

    /**
     * A keyId of 0 means no signing key was found, which passes false as the first argument of
     * both trust and signed indicators.
     */
    final void acceptSignInspection(KeyManager.SigningKeyInfo info) {
        mAdditionalInfo.setProgressBarVisible(false);
        mAdditionalInfo.setTrust(info.keyId != 0, info.trust);
        mAdditionalInfo.setSigned(info.keyId != 0, info.userId);
    }

    /**
     * The spinner is shown here only when no load listener handles progress. Loading runs
     * asynchronously, and the result arrives in mOnMessageDownloadedListener.
     */
    private void createMessageLoader() {
        if (onLoadListener == null)
            mProcessing.setVisibility(VISIBLE);
        if (mAccount == null || StringUtils.isNullOrEmpty(mMessageId))
            mActivity.finish();
        MessageLoader.startFetch(getContext(), mAccount, mMessageId, mOnMessageDownloadedListener);
    }

    /**
     * The message is stored in mHolder even when the activity is paused, so a later onResume will
     * not start another load; rendering and the attachment download happen only when it is not
     * paused.
     */
    MessageLoader.DownloadListener mOnMessageDownloadedListener = new MessageLoader.DownloadListener() {
        @Override
        public void onMessageDownloaded(MailMessage message) {
            mHolder = message;
            if (!mActivity.isPaused()) {
                fillMessageData(message);

                // A new AttachmentDownloader replaces any earlier one, and it only starts
                // downloading by itself when settings allow receiving attachments.
                mAttachmentController = new AttachmentDownloader(mAccount, message.encrypted, mAttachmentDownloadListener);
                if(AppSettings.canReceiveAttachments())
                    mAttachmentController.startDownload(message.attachments);
            }
        }

        @Override
        public void onMessageDownloadError(String error) {
            // On a load error the toast is shown and the activity closed, unless the activity is
            // already dead.
            if (!mActivity.isDead()) {
                mActivity.showToast(error, true);
                mActivity.finish();
            }
        }
    };

    /**
     * Reads the encrypted HTML body from disk and starts decrypting it. True means decryption was
     * started, not finished; the body arrives later through mDecryptListener. A blank path, a
     * missing file, a read failure or a failed inspection return false, and each path hides the
     * spinner here.
     */
    public boolean decryptHtmFile(String filePath) {
        boolean success;
        if (StringUtils.isNullOrEmpty(filePath)) {
            mProcessing.setVisibility(GONE);
            success = false;
        } else {
            File htmlEncryptedFile = new File(filePath);
            if (!htmlEncryptedFile.exists()) {
                mProcessing.setVisibility(GONE);
                success = false;
            } else {
                String textOfHtmlFile = null;
                try {
                    textOfHtmlFile = FileUtil.readFile(htmlEncryptedFile);
                    if (inspectMessage(textOfHtmlFile)) {
                        // Sender and attachments come from mHolder, which onMessageDownloaded sets
                        // before anything in this class can call here.
                        onDecryptMessage(textOfHtmlFile, mInspectionResult.decryptionKeyId, mHolder.getFromEmail(), mHolder.attachments);
                        mProcessing.setVisibility(GONE);
                        return true;
                    }
                } catch (Exception e) {
                    AppLogger.logError(e);
                }
                mProcessing.setVisibility(GONE);
                success = false;
            }
        }

        return success;
    }

    /**
     * In Deleted Items a yes/no dialog confirms and its Yes uses MOVE_TO_DELETED_ITEMS. Elsewhere
     * DeleteMessagesDialog maps the positive button to moving into Deleted Items and the negative
     * button to a hard delete. Every confirmed delete closes the viewer.
     */
    private void showDeleteDialog() {
        if (QueryHelper.getStandardFolder(mAccount.getId(), mFolderId).equals(StandardFolder.DELETED_ITEMS))
            YesNoDialog.newInstance(R.string.delete_message, R.string.selected_messages_will_be_deleted_continue_)
                    .onPositiveClick(() -> {
                        MessageControlService.delete(getContext(), mAccount.getUuid(), new MessageItem(mMessageId, mFolderId), DeleteType.MOVE_TO_DELETED_ITEMS);
                        mActivity.finish();
                    })
                    .show(mActivity.getSupportFragmentManager(), DialogType.DELETE_MESSAGE.name());
        else
            DeleteMessagesDialog.newInstance(new AlertDialogClickListener() {
                @Override
                public void onPositiveClick() {
                    MessageControlService.delete(getContext(), mAccount.getUuid(),
                            new MessageItem(mMessageId, mFolderId), DeleteType.MOVE_TO_DELETED_ITEMS);
                    mActivity.finish();
                }

                @Override
                public void onNegativeClick() {
                    MessageControlService.delete(getContext(), mAccount.getUuid(),
                            new MessageItem(mMessageId, mFolderId), DeleteType.HARD_DELETE);
                    mActivity.finish();
                }

                @Override
                public void onNeutralClick() {

                }

                @Override
                public void onCancel() {

                }
            }).show(mActivity.getSupportFragmentManager(), DialogType.DELETE_MESSAGE.name());
    }

    /**
     * Back closes the host activity directly instead of being handled inside the view.
     */
    public void onBackPressed() {
        mActivity.finish();
    }

    /**
     * delete cache  of downloaded attachments which were decrypted
     */
    public void onFinish() {
        // The whole cache directory is handed to the background delete, so it is cleared as a unit
        // rather than file by file.
        FileUtil.deleteInBackground(new File[]{new File(SecureEmailApplication.getTempDecryptedContentCacheDir())});
    }

    @Override
    public void onClick(View v) {
        // Reply and Reply all pass their request codes so handleActivityResult can close the
        // viewer afterwards; Edit draft passes no code, so no result comes back here for it.
        switch (v.getId()) {
            case R.id.categories_view:
                setCategories();
                break;
            case R.id.reply:
                SEMessageComposeHTML.reply(mActivity, mAccount, mMessageId, REPLY_REQUEST);
                break;
            case R.id.reply_all:
                SEMessageComposeHTML.replyAll(mActivity, mAccount, mMessageId, REPLY_TO_ALL_REQUEST);
                break;
            case R.id.edit_draft:
                SEMessageComposeHTML.openDraft(mActivity, mAccount, mMessageId);
                break;
            case R.id.more_options:
                IconifiedPopupMenu popupMenu = new IconifiedPopupMenu(getContext(), v, true, true);
                popupMenu.inflate(R.menu.se_message_details_more_options);

                // Forward is disabled once inspectMessage found no usable key.
                if (!mCanDecrypt)
                    popupMenu.getMenu().findItem(R.id.forward).setEnabled(false);
                popupMenu.setGravity(Gravity.CENTER_VERTICAL);
                popupMenu.setOnMenuItemClickListener(mMoreOptionsClickListener);
                popupMenu.show();
                break;
        }
    }

    /**
     * Reply, reply-all and forward do nothing while the spinner is visible, yet are still reported
     * as handled; other items return false.
     */
    private PopupMenu.OnMenuItemClickListener mMoreOptionsClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean isHandled = true;
            boolean isRefresh = mProcessing.getVisibility() == View.VISIBLE;
            switch (item.getItemId()) {
                case R.id.reply:
                    if (!isRefresh)
                        SEMessageComposeHTML.reply(mActivity, mAccount, mMessageId, REPLY_REQUEST);
                    break;
                case R.id.reply_all:
                    if (!isRefresh)
                        SEMessageComposeHTML.replyAll(mActivity, mAccount, mMessageId, REPLY_TO_ALL_REQUEST);
                    break;
                case R.id.forward:
                    if (!isRefresh)
                        SEMessageComposeHTML.forward(mActivity, mAccount, mMessageId, FORWARD_REQUEST);
                    break;
                default:
                    isHandled = false;
            }
            return isHandled;
        }
    };

    /**
     * Holds the arguments of a decryption waiting for a passphrase. onSuccess caches the
     * passphrase and runs the same decrypt and one-time signature steps as onDecryptMessage;
     * onFail and onCancel both close the activity.
     */
    private class PasswordHandler implements PassphraseCallback {

        private String mPlainText;
        private long mKeyId;
        private String mEmail;
        private ArrayList<JwsAttachmentInfo> mAttachmentInfos;

        public PasswordHandler(String plainText, long keyId, String email, ArrayList<JwsAttachmentInfo> infos) {
            this.mPlainText = plainText;
            this.mKeyId = keyId;
            this.mEmail = email;
            this.mAttachmentInfos = infos;
        }

        public long getKeyId() {
            return mKeyId;
        }

        public void setPlainText(String mPlainText) {
            this.mPlainText = mPlainText;
        }

        @Override
        public void onSuccess(String passphrase) {
            // Clearing the handler and the started flag before decrypting makes later
            // onDecryptMessage calls take the cached-passphrase path.
            mPasswordHandler = null;
            mPassphrase = passphrase;
            mPassphraseCheckerStarted = false;
            mProcessing.setVisibility(VISIBLE);
            new AttachmentDecryptor(mAccount, mPlainText, mPassphrase, mAttachmentInfos, mDecryptListener).decrypt();
            if (!mSignatureInspected) {
                mSignatureInspected = true;
                mAdditionalInfo.setProgressBarVisible(true);
                new KeyInspectionTask(mPlainText, mEmail, mKeyId, passphrase, mSignatureListener).execute();
            }
        }

        @Override
        public void onFail(String error) {
            onCancel();
        }

        @Override
        public void onCancel() {
            mPasswordHandler = null;
            mPassphraseCheckerStarted = false;
            mActivity.finish();
        }
    }

    /**
     * Small attachments finishing triggers a full re-render, which lets fillMessageData find an
     * encrypted HTML body that is now on disk. Each finished download reloads the attachment list
     * from MailSyncDb, rebuilds the rows and re-renders while the activity is alive; a download
     * error only rebuilds rows from the given list.
     */
    AttachmentDownloader.DownloadListener mAttachmentDownloadListener = new AttachmentDownloader.DownloadListener() {
        @Override
        public void onSmallAttachmentsDownloaded(ArrayList<JwsAttachmentInfo> infos) {
            if (!mActivity.isFinishing() && !mActivity.isDead())
                fillMessageData(mHolder);
        }

        @Override
        public void onAttachmentDownloaded(JwsAttachmentInfo info) {
            // The list is read back from the database by the attachment's message id, replacing
            // mHolder's copy.
            mHolder.attachments = MailSyncDb.getAttachments(info.messageId, mAccount.getId());
            fillAttachments(mHolder.attachments);
            if (!mActivity.isFinishing() && !mActivity.isDead())
                fillMessageData(mHolder);
        }

        @Override
        public void onAttachmentDownloadError(ArrayList<JwsAttachmentInfo> infos) {
            fillAttachments(infos);
        }
    };

    /**
     * Only contact changes are acted on, by refilling sender and recipients; category updates do
     * nothing here, and a full update is treated as a contact update.
     */
    private MailboxDataCache.DataListener mExtraDataListener = new MailboxDataCache.DataListener() {
        @Override
        public void onCategoriesUpdated(Map<Integer, JwsCategory> cList) {
        }

        @Override
        public void onContactsUpdated(Map<String, Pair<String, String>> cList) {
            if (mHolder != null) {
                fillUsersData(mHolder);
            }

        }

        @Override
        public void onAllDataUpdated(Map<Integer, JwsCategory> categories, Map<String, Pair<String, String>> contacts) {
            onContactsUpdated(contacts);
        }

        @Override
        public void onPermissionDenied() {

        }

    };

    /**
     * Handles a tap on an attachment row. With receiving disabled only the encrypted HTML body may
     * proceed. Download and Downloaded rows of type File need READ_EXTERNAL_STORAGE; when it is
     * missing the row is saved in mCurrentAttachmentView and permission requested, and the
     * callback in init resumes. Taps on Downloading rows are ignored.
     */
    private AttachmentView.AttachmentViewListener mAttachmentViewListener = new AttachmentView.AttachmentViewListener() {
        @Override
        public void onMainAction(AttachmentView view) {
            JwsAttachmentInfo info = (JwsAttachmentInfo) view.getTag();
            if (!AppSettings.canReceiveAttachments() && !info.name.matches(".*?PGPexch.*?\\.htm.*?\\.pgp")) {
                DialogUtil.showError(mActivity, R.string.you_cannot_receive_attachments, null, false);
                return;
            }
            switch (view.getAttachmentState()) {
                case Download:
                    List<String> ungranted =
                            PermissionUtils.getUngrantedPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                    if (view.getAttachmentType().equals(AttachmentView.AttachmentType.File)
                            && !ungranted.isEmpty()) {
                        mCurrentAttachmentView = view;
                        PermissionUtils.requestPermissions(mActivity, ungranted);
                        return;
                    }
                    downloadAttachment(info, view);
                    break;
                case Downloading:
                    break;
                case Downloaded:
                    List<String> ungrs =
                            PermissionUtils.getUngrantedPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                    if (view.getAttachmentType().equals(AttachmentView.AttachmentType.File)
                            && !ungrs.isEmpty()) {
                        mCurrentAttachmentView = view;
                        PermissionUtils.requestPermissions(mActivity, ungrs);
                        return;
                    }
                    openAttachment(info, view);
                    break;
            }
        }

        @Override
        public void onIconAction(AttachmentView view) {
            // A tap on the icon does the same as a tap on the row.
            onMainAction(view);
        }

    };

    public String getMessageId() {
        return mMessageId;
    }

    public String getFolderId() {
        return mFolderId;
    }
}
