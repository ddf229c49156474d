/*
 * Provides a contact-support form with a category spinner, subject, message, removable attachments
 * and an optional device log. On send it checks connectivity and then validates the subject and
 * message. It builds a message addressed to the support address from the account's first identity.
 * The account's default key, loaded once when the view is created, decides the route: with a
 * usable key a passphrase is requested and the message goes to KeySearchService, and without one
 * it goes straight to SendMessageService. The attachments layout is the only record of user
 * attachments: each child view carries its Attachment as its tag, and removing the view drops that
 * file from the send.
 */
package com.ixderia.secureemail.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.model.Attachment;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Identity;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;
import com.ixderia.secureemail.pgp.keys.PassphraseRequester;
import com.ixderia.secureemail.service.KeySearchService;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.FileSizeFormatter;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.MimeTypes;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.view.AttachmentView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class SEContactUsFragment extends ToolbarFragment implements BaseActivity.OnPermissionResultListener {
    /**
     * Tags the picker started in onAddAttachment2 so that onActivityResult can recognise its
     * result.
     */
    private static final int ACTIVITY_REQUEST_PICK_ATTACHMENT = 1;

    LinearLayout mAttachments;
    EditText mMessage;
    EditText mSubjectView;
    JwsMessageInfo mJwsMessage;
    SEMainActivity mActivity;
    Account mAccount;
    /**
     * Holds the account's default key, or null when there is none, when it has expired, or when
     * the lookup threw; a non-null value makes sendExchangeMessage encrypt.
     */
    private KeyPairInformation mOwnKey;
    private Spinner mCategory;
    private CheckBox mAttachLog;
    /**
     * Both actions remove the view, and because sendExchangeMessage reads attachments from the
     * layout's children, the file is no longer sent.
     */
    private AttachmentView.AttachmentViewListener mAttachmentListener = new AttachmentView.AttachmentViewListener() {
        @Override
        public void onMainAction(final AttachmentView view) {
            onIconAction(view);
        }

        @Override
        public void onIconAction(final AttachmentView view) {

            mAttachments.removeView(view);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The host must be an SEMainActivity or this cast throws; the account read here is used
        // later by getOwnKey and by both send paths.
        mActivity = (SEMainActivity) getActivity();
        mActivity.invalidateOptionsMenu();
        mAccount=mActivity.getAccount();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.se_fragment_contact_us, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        initGui(view);
        // Runs after onCreate so that mActivity and mAccount are already set when the key is
        // looked up.
        getOwnKey();
    }

    private void initGui(View view) {
        mMessage = (EditText) view.findViewById(R.id.message_content);
        mSubjectView = (EditText) view.findViewById(R.id.subject);

        mCategory=view.findViewById(R.id.category_spinner);
        String[] categories = getResources().getStringArray(R.array.contact_us_category_entries);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategory.setAdapter(adapter);

        mAttachments = (LinearLayout) view.findViewById(R.id.attachments);

        mAttachLog = (CheckBox) view.findViewById(R.id.attach_log);
        // Checked by default; if the user unchecks it, sendExchangeMessage skips addLogFile and no
        // log is attached.
        mAttachLog.setChecked(true);   //propose to send log

    }

    /**
     * Any exception is only printed and leaves mOwnKey null, so the message is later sent
     * unencrypted. An expired key shows an error dialog and is then discarded with the same
     * effect.
     */
    private void getOwnKey() {
        try {
            mOwnKey = KeyManager.getDefaultKey(mAccount);
            if (mOwnKey != null) {
                if (mOwnKey.isExpired()) {
                    DialogUtil.showError(mActivity, R.string.your_key_expired, null, false);
                    mOwnKey = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        setHasOptionsMenu(true);
        super.onResume();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the shared menu's list actions and shows only send, plus add-attachment when
        // enabled; findItem returns null for a missing id, so the menu must contain every id used
        // here.
        MenuItem item = menu.findItem(R.id.search);
        item.setVisible(false);
        item = menu.findItem(R.id.set_sort);
        item.setVisible(false);
        item = menu.findItem(R.id.select_all);
        item.setVisible(false);
        item = menu.findItem(R.id.refresh);
        item.setVisible(false);
        item = menu.findItem(R.id.switch_settings);
        item.setVisible(false);
        item = menu.findItem(R.id.add_attachment);
        item.setVisible(AppSettings.isAttachmentEnabled());
        item = menu.findItem(R.id.send);
        item.setVisible(true);
        item = menu.findItem(R.id.delete);
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_attachment:
                // READ_EXTERNAL_STORAGE is needed before the picker opens; when any permission is
                // missing, this fragment registers as the listener and the picker is opened from
                // onRequestPermissionsResult instead.
                final List<String> ungrantedPermissions = PermissionUtils.getUngrantedPermissions(getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                if (!ungrantedPermissions.isEmpty()) {
                    ((BaseActivity) getActivity()).setPermissionResultListener(this);
                    PermissionUtils.requestPermissions(getActivity(), ungrantedPermissions);
                } else {
                    onAddAttachment();
                }

                break;
            case R.id.send:
                onSend();
                break;
        }

        // Handled items still fall through to the superclass, and its return value is what the
        // caller gets.
        return super.onOptionsItemSelected(item);
    }

    private void onAddAttachment() {
        // The workaround toast only informs the user; the picker opens in every case.
        if (SecureEmailApplication.isGalleryBuggy() && SecureEmailApplication.useGalleryBugWorkaround()) {
            Toast.makeText(getActivity(), getString(R.string.message_compose_use_workaround), Toast.LENGTH_LONG).show();
        }
        onAddAttachment2("*/*");
    }

    private void onAddAttachment2(final String mime_type) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime_type);
        startActivityForResult(Intent.createChooser(i, null), ACTIVITY_REQUEST_PICK_ATTACHMENT);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a result without data is ignored, and no attachment view is added.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_PICK_ATTACHMENT: {
                    addAttachment(data.getData());
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A null or empty denial message means nothing was denied, so the pick is retried;
        // otherwise the denial text is shown as a long toast.
        final String permissionsAsString = PermissionUtils.buildDeniedMessage(getContext(), permissions, grantResults);
        if (StringUtils.isNullOrEmpty(permissionsAsString))
            onAddAttachment();
        else {
            final BaseActivity activity = (BaseActivity) getActivity();
            activity.showLongToast(permissionsAsString);
        }
    }

    /**
     * Every call here passes a null contentType, so the type always comes from the content
     * resolver or, failing that, from the file name.
     */
    private void addAttachment(Uri uri, String contentType) {
        ContentResolver contentResolver = getActivity().getContentResolver();

        // Collect metadata on attachment
        long size = -1;
        String name = null;
        // The projection order fixes the column indices read below: 0 for the display name and 1
        // for the size.
        Cursor metadataCursor =
                contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    name = metadataCursor.getString(0);
                    size = metadataCursor.getLong(1);
                }
            } finally {
                metadataCursor.close();
            }
        }

        if (name == null) {
            name = uri.getLastPathSegment();
        }

        if (contentType == null || contentType.indexOf('*') != -1)
            contentType = contentResolver.getType(uri);
        if (contentType == null)
            contentType = MimeTypes.getMimeType(name);

        // Fall back to the file length for file:// URIs when the provider reported no size
        if (size <= 0) {
            String uriString = uri.toString();
            if (uriString.startsWith("file://")) {
                File file = new File(uriString.substring("file://".length()));
                size = file.length();
            } else {
                Log.v("SecureEmailApplication", "Not a file: " + uriString);
            }
        } else {
            Log.v("SecureEmailApplication", "old attachment.size: " + size);
        }
        Log.v("SecureEmailApplication", "new attachment.size: " + size);

        // Create an attachment with the given parameters and insert it into the attachments view
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        attachment.contentType = contentType;
        attachment.name = name;
        attachment.size = size;
        SystemFolders.MessageState s = SystemFolders.MessageState.NEW;
        // The state is stored as the enum constant's name string, not as the enum value.
        attachment.state = s.name();
        addAttachmentView(attachment);
    }

    private void addAttachmentView(Attachment attachment) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated without being attached, so that it can be configured first and then
        // added explicitly below.
        AttachmentView view = (AttachmentView) inflater.inflate(R.layout.attachment_view, mAttachments, false);
        view.setName(attachment.name);
        view.setInfo(FileSizeFormatter.formatSize(attachment.size));
        view.setAttachmentType(attachment.name);
        view.setAttachmentListener(mAttachmentListener);
        view.setAction(AttachmentView.AttachmentState.Remove);
        // The tag is how sendExchangeMessage later recovers the name, URI and type of each
        // attachment.
        view.setTag(attachment);
        mAttachments.addView(view);
    }

    private void addAttachment(Uri uri) {
        addAttachment(uri, null);
    }

    private void onSend() {
        KeyboardUtils.hideKeyboard(mActivity);

        // Validation waits for the connectivity answer, so an empty form with no network reports
        // only the missing connection.
        NetworkUtils.checkInternetAsync(mActivity, null, new NetworkUtils.InternetCheckListener() {
            @Override
            public void onInternetUnavailable() {
                // The connectivity check is asynchronous, so the fragment may already be removed
                // when it answers.
                if (isAdded()) {
                    mActivity.showToast(getString(R.string.no_internet_connection_available), true);
                }
            }

            @Override
            public void onInternetAvailable() {
                if (!isAdded()) {
                    return;
                }
                // Whitespace-only text counts as empty; the subject is checked first, and focus
                // moves to the first field that failed.
                if (mSubjectView.getText().toString().trim().isEmpty()) {
                    mActivity.showToast(getString(R.string.contact_us_error_no_subject), true);
                    mSubjectView.requestFocus();
                } else if (mMessage.getText().toString().trim().isEmpty()) {
                    mActivity.showToast(getString(R.string.contact_us_error_no_message), true);
                    mMessage.requestFocus();
                } else
                    sendExchangeMessage();
            }
        });

    }

    /**
     * Builds a new message on every send, so a failed or cancelled passphrase prompt leaves
     * nothing half-sent behind.
     */
    final void sendExchangeMessage() {
        mJwsMessage = new JwsMessageInfo();
        mJwsMessage.needToEncrypt = mOwnKey != null;
        if (mJwsMessage.needToEncrypt) mJwsMessage.from.publicKeyId = mOwnKey.getKeyID();

        // The sender is always the account's first identity.
        Identity identity = (Identity) mAccount.getIdentities().get(0);

        mJwsMessage.from.email = identity.getEmail();
        mJwsMessage.from.name = identity.getName();

        // The only recipient is the support address, keyed by its own email.
        mJwsMessage.to = new HashMap<>();
        JwsRecipientInfo recipientInfo = new JwsRecipientInfo();
        recipientInfo.email = getString(R.string.support_email);

        mJwsMessage.to.put(recipientInfo.email, recipientInfo);
        mJwsMessage.mFormat = JwsMessageInfo.MessageFormat.PLAIN;
        mJwsMessage.isDraft = false;
        mJwsMessage.bodyPlain = mMessage.getText().toString();
        // The HTML body is the plain text with each newline replaced by a line break tag; for
        // example, "a\nb" becomes "a<br>b".
        mJwsMessage.bodyHtml = mMessage.getText().toString().replaceAll("\\n", "<br>");
        // Attachments are read in their layout order, straight from each child view's tag.
        int count = mAttachments.getChildCount();
        for (int i = 0; i < count; i++) {
            JwsAttachmentInfo attachmentInfo = new JwsAttachmentInfo();
            attachmentInfo.name = ((Attachment) mAttachments.getChildAt(i).getTag()).name;
            attachmentInfo.uri = ((Attachment) mAttachments.getChildAt(i).getTag()).uri.toString();
            attachmentInfo.contentType = ((Attachment) mAttachments.getChildAt(i).getTag()).contentType;

            mJwsMessage.attachments.add(attachmentInfo);
        }

        // The log file is appended after the user's own attachments.
        if (mAttachLog.isChecked()) {
            addLogFile();
        }
        // With category X selected and subject Y typed, the sent subject reads "X: Y".
        mJwsMessage.subject = mCategory.getSelectedItem() + ": " + mSubjectView.getText().toString();

        if (mJwsMessage.needToEncrypt)
            requestPassphraseForSignAndEncrypt();
        else
            onSendUnEncrypted();

    }

    private void requestPassphraseForSignAndEncrypt() {
        mJwsMessage.from.publicKeyId = mOwnKey.getKeyID();
        // Success sends through KeySearchService with the entered passphrase and returns the
        // activity to its first item. Failure and cancel do nothing, so the form stays open with
        // its content and nothing is sent.
        PassphraseRequester r = new PassphraseRequester(mActivity, mAccount,
                mJwsMessage.from.publicKeyId, new PassphraseCallback() {
            @Override
            public void onSuccess(String passphrase) {
                KeySearchService.send(getActivity(), mJwsMessage, mAccount.getUuid(), passphrase);
                mActivity.selectItem(0);
            }

            @Override
            public void onFail(String message) {
            }

            @Override
            public void onCancel() {
            }
        });
        r.requestPassphrase();

    }

    /**
     * Clears the encryption flag explicitly and passes a null passphrase, because this path is
     * also used when no usable key was found.
     */
    public void onSendUnEncrypted() {
        mJwsMessage.needToEncrypt = false;
        SendMessageService.send(getActivity(), mJwsMessage, mAccount.getUuid(), null, true);
        mActivity.selectItem(0);
    }

    private void addLogFile() {
        try {
            // A failure to write device info is only logged, and the existing log file is still
            // attached.
            AppLogger.writeDeviceInfo();
        } catch (IOException e) {
            AppLogger.logException("ContactUs", "Unable to dump settings", e);
        }

        JwsAttachmentInfo attachmentInfo = new JwsAttachmentInfo();
        attachmentInfo.name = "SECUREEMAIL.txt";
        attachmentInfo.uri = Uri.fromFile(AppLogger.getLogFile()).toString();
        // The fixed name gives a content type derived from its .txt extension, whatever the log
        // actually holds.
        attachmentInfo.contentType = MimeTypes.getMimeType("SECUREEMAIL.txt");

        mJwsMessage.attachments.add(attachmentInfo);
    }
}
