/*
 * Loads one stored message and its attachments for an account through the content provider in
 * doInBackground. It can also decrypt the body and attachments with a password, then hands the
 * result to a callback on the main thread. Only the password constructor sets decryptBody. The
 * other constructor downloads attachments and points each uri at its downloaded file. A progress
 * dialog opens in onPreExecute and closes in deliverResult. Errors go into errorMessage instead of
 * being thrown.
 */
package com.ixderia.secureemail.pgp.keys;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AttachmentDownloader;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * AsyncTask for loading and decrypting message and attachments.
 */
public class DecryptMessageTask extends AsyncTask<Void, String, JwsMessageInfo> {
    private DecryptCallback callback;
    private BaseActivity activity;

    private String password;
    private String messageId;
    /**
     * True only with the password constructor; it selects body and attachment decryption and is
     * also passed to downloadAttachments.
     */
    private boolean decryptBody;

    private ProgressDialogFragment progressDialog;

    /**
     * Null unless something failed: a body decrypt failure, or any failure that aborts the whole
     * task, whose text overwrites the earlier one.
     */
    private String errorMessage;

    private Account account;

    public DecryptMessageTask(BaseActivity activity, String messageId, String password, Account account, DecryptCallback callback) {
        this.messageId = messageId;
        this.password = password;
        this.activity = activity;
        this.account = account;
        this.callback = callback;
        this.decryptBody = true;
    }

    public DecryptMessageTask(BaseActivity activity, String messageId, Account account, DecryptCallback callback) {
        this.messageId = messageId;
        this.activity = activity;
        this.account = account;
        this.callback = callback;
        this.decryptBody = false;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogFragment.newInstance(R.string.progress_getting_message, 0);
        activity.showDialog(progressDialog, DialogType.PROGRESS_DIALOG.name());
        super.onPreExecute();
    }

    @Override
    protected JwsMessageInfo doInBackground(Void... voids) {
        JwsMessageInfo message = null;

        try {
            message = loadMessageRow(account.getId(), messageId);

            if (decryptBody) {
                //decrypt body
                try {
                    // A failure here only records the error; attachments are still loaded and
                    // processed.
                    String decryptedBody = KeyManager.decryptString2(message.bodyPlain.trim(), password);

                    // Output containing <br> or <p> is treated as HTML and the plain body cleared:
                    // "a<br>b" goes to bodyHtml, "hello" stays in bodyPlain.
                    if (decryptedBody.contains("<br>") || decryptedBody.contains("<p>")) {
                        message.bodyHtml = decryptedBody;
                        message.bodyPlain = null;
                    } else {
                        message.bodyHtml = null;
                        message.bodyPlain = decryptedBody;
                    }
                } catch (Exception ex) {
                    errorMessage = ex.getMessage();
                }
            }

            // Attachment rows are queried only when the stored count is positive; otherwise the
            // list built from the message row is used.
            if (message.attachmentsCount > 0) {
                loadAttachments(message);
            }

            //check attachments
            if (message.attachments.size() != 0) {
                //download attachments
                AttachmentDownloader.downloadAttachments(account, message.attachments, decryptBody);

                //decrypt attachments
                ArrayList<JwsAttachmentInfo> removeAttachments = new ArrayList<>();
                // Attachments to drop are collected here and removed after the loop, because
                // removing them during the for-each would break the iteration.
                for (JwsAttachmentInfo attachment : message.attachments) {
                    if (decryptAttachment(attachment, message)) {
                        //remove from attachment list
                        removeAttachments.add(attachment);
                    }
                }

                for (JwsAttachmentInfo attachment : removeAttachments) {
                    message.attachments.remove(attachment);
                }
            }
        } catch (Exception ex) {
            // Any failure replaces a partly built message with an empty one, so the callback never
            // receives null.
            AppLogger.logError(ex);
            errorMessage = ex.getMessage();
            message = new JwsMessageInfo();
        }

        return message;
    }

    private JwsMessageInfo loadMessageRow(long accountId, String messageId) {
        JwsMessageInfo message;
        // Selects the row by account id and item id, both bound as selection arguments.
        String where = DatabaseContract.Tables.MessageColumns2.userId.name() + " = ? AND " +
                DatabaseContract.Tables.MessageColumns2.itemId.name() + " = ? ";
        String[] whereArgs = {String.valueOf(accountId), messageId};

        Cursor cursor = activity.getContentResolver().query(
                SecureEmailContentProvider.messageUri, null, where, whereArgs, null);

        // Only the first matching row is read. With no row, or a null cursor, an empty message is
        // returned. The cursor is closed on both paths.
        if (cursor != null && cursor.moveToFirst()) {
            message = JwsMessageInfo.buildFromCursor(cursor);
            cursor.close();
        } else {
            message = new JwsMessageInfo();
            if (cursor != null) {
                cursor.close();
            }
        }

        return message;
    }

    private void loadAttachments(JwsMessageInfo message) {
        String where = DatabaseContract.Tables.AttachmentColumns.userId.name() + " = ? AND " +
                DatabaseContract.Tables.AttachmentColumns.messageId.name() + " = ? ";
        String[] whereArgs = {String.valueOf(account.getId()), messageId};

        Cursor cursor = activity.getContentResolver().query(
                SecureEmailContentProvider.attachmentUri, null, where, whereArgs, null);

        message.attachments = JwsAttachmentInfo.buildArrayFromCursor(cursor);
        cursor.close();
    }

    /**
     * @param attachment attachment
     * @return true if attachment is pgp html body or its file can't be opened
     */
    private boolean decryptAttachment(final JwsAttachmentInfo attachment, JwsMessageInfo message) {
        // Starts true, so an attachment whose path cannot form a File is dropped: a null filePath
        // makes the constructor throw and returns true here.
        boolean toDelete = true;
        File pgpFile;

        try {
            pgpFile = new File(attachment.filePath);
        } catch (Exception ex) {
            return toDelete;
        }

        // With decryptBody set, a path matching .*?PGPexch.*?\.htm.*?\.pgp, such as
        // dir/PGPexch.htm.pgp, is the HTML body. Its decrypted text becomes bodyHtml, and the
        // attachment is dropped even if decryption fails.
        if (decryptBody) {
            //check if it's html body
            if (pgpFile.getAbsolutePath().matches(".*?PGPexch.*?\\.htm.*?\\.pgp")) {

                //decrypt html
                try {
                    String temp = FileUtil.readFile(pgpFile);
                    message.bodyHtml = KeyManager.decryptString2(temp, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                //decrypt file
                try {
                    // Decrypts into the temporary PGP directory; only the first output file
                    // becomes the attachment's uri and name.
                    String[] decryptedFiles = KeyManager.decryptFile(pgpFile.getAbsolutePath(), password, TempPaths.Paths.tempPgpDir);

                    File decryptedFile = new File(decryptedFiles[0]);

                    attachment.uri = Uri.fromFile(decryptedFile).toString();
                    attachment.name = decryptedFile.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                    // publishProgress shows the notice as a toast on the main thread; the
                    // attachment then keeps the uri of its original file.
                    publishProgress("Looks like attachment " + attachment.name + " is not encrypted.");
                    attachment.uri = Uri.fromFile(pgpFile).toString();
                }

                toDelete = false;
            }
        } else {
            //not decrypt
            attachment.uri = Uri.fromFile(pgpFile).toString();
            // Without decryption, the attachment simply points at the downloaded file and stays in
            // the list.
            toDelete = false;
        }

        return toDelete;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        showToast(values);
    }

    /**
     * Only the first value is shown.
     */
    protected void showToast(String... values) {
        Toast.makeText(activity, values[0], Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(JwsMessageInfo message) {
        deliverResult(message);
    }

    /**
     * The callback is optional; the progress dialog is closed either way.
     */
    protected void deliverResult(JwsMessageInfo message) {
        if (callback != null) {
            callback.onDoneDecrypt(message, errorMessage);
        }

        activity.closeDialog(progressDialog);
    }
}
