/*
 * Loads one Exchange message for an account, matched by item id and account id, either as a Cursor
 * through the Android loader framework or as a MailMessage handed to a listener from a background
 * thread. Both paths query the local content provider first. They contact the Exchange server only
 * when no row exists or the row's state is PRESYNCED; the fetched message is saved to the database
 * and then read back. The listener path also fills in attachments, fetching and storing their
 * metadata when none are stored, and starts downloads for bodies carried as PGP-encrypted HTML
 * attachments. Results, errors and toasts are posted to the main looper so they run on the UI
 * thread.
 */
package com.ixderia.secureemail.account;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.data.MailMessage;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.AttachmentInfo;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.ServiceException;

import java.util.List;

public class MessageLoader {

    /**
     * Callback for startFetch; at most one of the two methods is called per fetch, always on the
     * main thread through a Handler bound to the main looper.
     */
    public interface DownloadListener {
        void onMessageDownloaded(MailMessage message);

        void onMessageDownloadError(String error);
    }

    /**
     * The returned loader yields a Cursor over the message's row and closes any cursor it
     * replaces, discards or holds at reset.
     */
    public static Loader<Cursor> createLoader(Context context, Account account, String itemId) {
        return new CursorMessageLoader(context, itemId, account);
    }

    /**
     * Each call starts a new plain thread with no handle for cancellation, so the listener stays
     * referenced until the task finishes.
     */
    public static void startFetch(Context context, Account account, String itemId, DownloadListener listener) {
        new Thread(new MessageFetchTask(context, itemId, account, listener)).start();
    }

    /**
     * Used to get a message without processing attachments.
     */
    static class CursorMessageLoader extends AsyncTaskLoader<Cursor> {

        private String messageId;
        private Account account;
        /**
         * Last delivered cursor, kept so onStartLoading can redeliver it without a new query and
         * so it can be closed when replaced or on reset.
         */
        private Cursor cursor;

        /**
         * Main-thread handler, because loadCursor runs on a worker thread and toasts must be shown
         * from the UI thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        public CursorMessageLoader(Context context) {
            super(context);
        }

        public CursorMessageLoader(Context context, String _id, Account account2) {
            this(context);
            this.messageId = _id;
            this.account = account2;
        }

        @Override
        public Cursor loadInBackground() {
            return loadCursor();
        }

        @Override
        public void onCanceled(Cursor c) {
            cancelCursor(c);
        }

        @Override
        public void deliverResult(Cursor data) {
            deliverCursor(data);
        }

        /**
         * Runs on the loader's worker thread. It returns the local row, or fetches the message
         * from Exchange, saves it and queries again. Failures return an empty MatrixCursor with
         * the same column names, so consumers see zero rows instead of null.
         */
        public Cursor loadCursor() {
            // load what is in our database
            String selection = DatabaseContract.Tables.MessageColumns2.itemId.name() + " = ? AND " +
                    DatabaseContract.Tables.MessageColumns2.userId.name() + " = ?";
            // Pairing itemId with the account id means the same item id stored under another
            // account never matches.
            String[] messageArgs = new String[] {messageId, String.valueOf(account.getId())};

            Cursor cursor = getContext().getContentResolver().query(SecureEmailContentProvider.messageUri,
                    null,
                    selection,
                    messageArgs,
                    null);

            try {
                // A row whose state column equals PRESYNCED is handled the same as a missing row:
                // the message is fetched again from the server.
                if (!cursor.moveToFirst()
                        || SystemFolders.MessageState.PRESYNCED.name().equals(cursor.getString(cursor
                                .getColumnIndex(DatabaseContract.Tables.MessageColumns2.state.name())))) {
                    // The first cursor is closed before the network call; a fresh query replaces
                    // it after the save succeeds.
                    cursor.close();
                    // if we have no internet - do not try to fetch
                    if (!NetworkUtils.isOnline()) {
                        // warn the user
                        handler.post(() -> showNoInternetToast());
                        // return empty cursor
                        return new MatrixCursor(cursor.getColumnNames());
                    }
                    // A failure in the fetch or the save is only logged and returns an empty
                    // cursor, with no toast, unlike the outer catch.
                    try {
                        // get the message from the ews server
                        Message message = ExchangeController.fetchMessage(account.makeExchangeService(), messageId);
                        // sync message to the db
                        MailSyncDb.saveMessage(account, message);
                    } catch (Exception e) {
                        AppLogger.logError(e);
                        return new MatrixCursor(cursor.getColumnNames());
                    }

                    // then query our database again, return the newly fetched record
                    cursor = getContext().getContentResolver().query(SecureEmailContentProvider.messageUri,
                            null,
                            selection,
                            messageArgs,
                            null);
                }
            } catch (Exception e) {
                cursor.close();
                AppLogger.logError(e);
                handler.post(() -> showUnableToGetMessageToast());
                // return empty cursor
                return new MatrixCursor(cursor.getColumnNames());
            }
            // On success this is either the original cursor positioned on its first row or the
            // cursor from the second query after a fetch.
            return cursor;
        }

        void showNoInternetToast() {
            Toast.makeText(getContext(), R.string.no_internet_connection_available, Toast.LENGTH_SHORT).show();
        }

        void showUnableToGetMessageToast() {
            Toast.makeText(getContext(), "Unable to get message.", Toast.LENGTH_SHORT).show();
        }

        /**
         * Applies the loader rules for cursor ownership: a result arriving after reset is closed,
         * and the new cursor replaces the stored one but is delivered only while started. The
         * previous cursor is closed after delivery so a consumer never holds a closed cursor. The
         * identity check keeps a redelivered cursor from onStartLoading from being closed.
         */
        public void deliverCursor(Cursor cursor) {
            if (isReset()) {
                // An async query came in while the loader is reset
                closeCursor(cursor);
                return;
            }
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;

            if (isStarted()) {
                super.deliverResult(cursor);
            }

            if (oldCursor != null && oldCursor != cursor) {
                closeCursor(oldCursor);
            }
        }

        @Override
        protected void onStartLoading() {
            // The cached cursor is redelivered at once; a new load runs only when content changed
            // or nothing is cached yet.
            if (cursor != null) {
                deliverCursor(cursor);
            }
            if (takeContentChanged() || cursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Ensure the loader is stopped
            onStopLoading();

            // Dropping the cached cursor makes the next start trigger a fresh load.
            if (cursor != null) {
                closeCursor(cursor);
                cursor = null;
            }
        }

        /**
         * Results of cancelled loads are never stored, so they are closed here after the base
         * class handles them.
         */
        public void cancelCursor(Cursor cursor) {
            super.onCanceled(cursor);
            closeCursor(cursor);
        }

        private void closeCursor(Cursor cursor) {
            cursor.close();
        }

    }

    /**
     * Runnable behind startFetch; it builds a MailMessage from the database or from Exchange,
     * fills attachments, and reports through the listener on the main thread.
     */
    static class MessageFetchTask implements Runnable {

        private Context context;
        private String messageId;
        private Account account;
        private DownloadListener listener;

        private Handler handler = new Handler(Looper.getMainLooper());

        public MessageFetchTask(Context context, String messageId, Account account, DownloadListener listener) {
            this.context = context;
            this.messageId = messageId;
            this.account = account;
            this.listener = listener;
        }

        @Override
        public void run() {
            MailMessage mailMessage;

            // load what is in our database
            String selection = DatabaseContract.Tables.MessageColumns2.itemId.name() + " = ? AND " +
                    DatabaseContract.Tables.MessageColumns2.userId.name() + " = ?";
            String[] messageArgs = new String[] {messageId, String.valueOf(account.getId())};

            Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.messageUri, null, selection,
                    messageArgs, null);

            // Same decision as loadCursor: fetch from Exchange when the row is missing or
            // PRESYNCED, otherwise build from the local row.
            try {
                if (!cursor.moveToFirst()
                        || SystemFolders.MessageState.PRESYNCED.name().equals(cursor.getString(cursor
                                .getColumnIndex(DatabaseContract.Tables.MessageColumns2.state.name())))) {
                    cursor.close();
                    // if we have no internet - notify and exit
                    if (!NetworkUtils.isOnline()) {
                        // warn the user
                        postError(context.getString(R.string.no_internet_connection_available));
                        return;
                    }
                    try {
                        // get the message from the ews server
                        Message message = ExchangeController.fetchMessage(account.makeExchangeService(), messageId);
                        // sync message to the db
                        MailSyncDb.saveMessage(account, message);
                    } catch (ServiceException e) {
                        AppLogger.logError(e);
                        // A ServiceException with no message, or one mentioning a connection
                        // timeout, is reported as no internet; any other one gets the generic
                        // error.
                        if (StringUtils.isNullOrEmpty(e.getMessage())
                                || e.getMessage().contains("Connection timed out")) {
                            postError(context.getString(R.string.no_internet_connection_available));
                            return;
                        }
                        postError("Unable to get message.");
                        return;
                    }

                    // then query our database again, return the newly fetched record
                    cursor = context.getContentResolver().query(SecureEmailContentProvider.messageUri, null, selection,
                            messageArgs, null);
                    // MailMessage is built from the second query's cursor, which is closed right
                    // after.
                    mailMessage = new MailMessage(cursor, account);
                    cursor.close();
                } else {
                    mailMessage = new MailMessage(cursor, account);
                    cursor.close();
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException while reading the cursor falls back to building the
                // MailMessage directly from the server message, without saving it to the database.
                cursor.close();
                AppLogger.logError(e);
                try {
                    Message message = ExchangeController.fetchMessage(account.makeExchangeService(), messageId);
                    mailMessage = new MailMessage(message, account);
                } catch (ServiceException e2) {
                    AppLogger.logError(e2);
                    postError("Unable to get message.");
                    return;
                }
            }

            if (mailMessage == null) {
                postError("Unable to get message.");
            } else {
                // load attachments
                if (mailMessage.attachmentsCount > 0) {
                    // Fills mailMessage attachments from the database, fetching and storing
                    // attachment metadata first when none is stored.
                    loadAttachments(mailMessage);
                }

                boolean downloadAttachments = false;

                // When both body fields are empty, attachment names are checked against the
                // pattern, which must match the whole name; for example "PGPexch.htm.pgp" matches.
                // Each match is downloaded on its own unless auto-download is disabled in
                // settings.
                if (StringUtils.isNullOrEmpty(mailMessage.htmlText)
                        && StringUtils.isNullOrEmpty(mailMessage.plainText)) {
                    for (JwsAttachmentInfo attachment : mailMessage.attachments) {
                        // PGP-encrypted HTML body attachment
                        if (attachment.name.matches(".*?PGPexch.*?\\.htm.*?\\.pgp")) {
                            if (!AppSettings.isAutoDownloadDisabled()) {
                                AttachmentDownloader.downloadAttachment(account, attachment, true);
                            }
                            downloadAttachments = true;
                        }
                    }
                }

                // Any match also starts a bulk download of all attachments, whether or not
                // auto-download is disabled.
                if (downloadAttachments) {
                    AttachmentDownloader.downloadAttachments(account, mailMessage.attachments, true);
                }

                postResult(mailMessage);
            }
        }

        /**
         * Returns true once attachment rows are loaded into mailMessage. With no stored rows and a
         * connection, it fetches the message again, inserts its attachment metadata under the
         * server's item id, and queries again. Offline, it shows a toast and returns false.
         */
        private boolean loadAttachments(MailMessage mailMessage) {
            String selection = DatabaseContract.Tables.AttachmentColumns.userId.name() + " = ? AND " +
                    DatabaseContract.Tables.AttachmentColumns.messageId.name() + " = ? ";
            // The argument order follows this selection, user id first and then message id, which
            // is the reverse of the message query.
            String[] messageArgs = new String[] {String.valueOf(account.getId()), messageId};

            Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.attachmentUri, null,
                    selection, messageArgs, null);
            if (cursor.moveToFirst()) {
                mailMessage.loadAttachments(cursor);
                cursor.close();
                return true;
            } else {
                cursor.close();
                // we do not have the attachments for this email downloaded
                // exchange should still have the message, let us download the
                // attachments
                if (NetworkUtils.isOnline()) {
                    try {
                        Message msg = ExchangeController.fetchMessage(account.makeExchangeService(), messageId);
                        // store the attachments
                        List<AttachmentInfo> attachments = msg.getAttachments();
                        QueryHelper.insertAttachments(account.getId(), msg.getItemId().getId(), attachments);
                    } catch (Exception e) {
                        AppLogger.logError(e);
                        return false;
                    }

                    cursor = context.getContentResolver().query(SecureEmailContentProvider.attachmentUri, null,
                            selection, messageArgs, null);
                    mailMessage.loadAttachments(cursor);
                    cursor.close();
                    return true;
                } else {
                    handler.post(() -> showNoInternetToast());
                }
            }
            return false;
        }

        void showNoInternetToast() {
            Toast.makeText(context, R.string.no_internet_connection_available, Toast.LENGTH_SHORT).show();
        }

        /**
         * Errors and results go through the main-looper handler so the listener runs on the UI
         * thread; with a null listener, delivery does nothing.
         */
        private void postError(String error) {
            handler.post(() -> notifyError(error));
        }

        void notifyError(String error) {
            if (listener != null) {
                listener.onMessageDownloadError(error);
            }
        }

        private void postResult(MailMessage mailMessage) {
            handler.post(() -> notifyDownloaded(mailMessage));
        }

        void notifyDownloaded(MailMessage mailMessage) {
            if (listener != null) {
                listener.onMessageDownloaded(mailMessage);
            }
        }

    }

}
