/*
 * Fetches Exchange attachments for one account into local files and reports progress to a listener
 * on the main thread. startDownload runs a ForegroundDownloadTask on a new thread. That task
 * fetches inline and PGPexch-pattern entries at once, retries failures after refreshing the
 * message, and parks the rest in pendingAttachments. queueAttachment adds entries to that same
 * list and starts a BackgroundDownloadTask to drain it. Every fetch, including those of the static
 * helpers, goes through downloadFile, which writes the file, fills in path, URI, size and content
 * fields, and stores the entry through QueryHelper.
 */
package com.ixderia.secureemail.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Attachment;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;

import java.io.File;
import java.util.ArrayList;

import rx.Observable;
import rx.functions.Func0;

public class AttachmentDownloader {
    /**
     * The post* methods below deliver these callbacks through mainHandler, so they run on the main
     * looper. The error callback receives the entries whose download failed.
     */
    public interface DownloadListener {
        void onSmallAttachmentsDownloaded(ArrayList<JwsAttachmentInfo> downloadedAttachments);

        void onAttachmentDownloaded(JwsAttachmentInfo downloadedAttachment);

        void onAttachmentDownloadError(ArrayList<JwsAttachmentInfo> notDownloadedAttachments);
    }

    private Account account;
    private DownloadListener listener;
    /**
     * Bound to the main looper, so callbacks posted from download threads run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once in the constructor and shared by every download thread this instance starts.
     */
    private Service exchangeService;
    /**
     * True while a ForegroundDownloadTask runs, and processQueue starts no background pass while
     * it is set. Volatile because it is written on the task thread and read on the callers'
     * threads.
     */
    private volatile boolean downloading = false;
    /**
     * Passed to downloadFile: when true, ordinary non-inline files go to the cache directory
     * instead of the account's attachment folder.
     */
    private boolean saveToCache;

    /**
     * Work queue drained by BackgroundDownloadTask. Every access here synchronizes on the list
     * itself, the same lock pollFirst takes.
     */
    private ArrayList<JwsAttachmentInfo> pendingAttachments = new ArrayList<>();

    public AttachmentDownloader(Account account, boolean saveToCache, DownloadListener listener) {
        this.account = account;
        this.listener = listener;
        this.saveToCache = saveToCache;
        this.exchangeService = account.makeExchangeService();
    }

    /**
     * Returns at once when AppSettings.canReceiveAttachments() is false. Entries are marked
     * Downloading only when the account downloads attachments automatically.
     */
    public void startDownload(final ArrayList<JwsAttachmentInfo> attachments) {
        if (!AppSettings.canReceiveAttachments())
            return;

        // The state changes on the calling thread before the task starts, so the caller sees
        // Downloading as soon as this returns. The tasks skip only Downloaded entries, so
        // Downloading ones are still fetched.
        for (JwsAttachmentInfo a : attachments) {
            if (a.downloadState == JwsAttachmentInfo.DownloadState.NotDownloaded && account.isDownloadAttachmentsAutomatically()) {
                a.downloadState = JwsAttachmentInfo.DownloadState.Downloading;
            }
        }
        // The task keeps this same list and sets state on its entries from its own thread.
        Thread t = new Thread(new ForegroundDownloadTask(attachments));
        t.start();
    }

    /**
     * Blocking variant that reports nothing to any listener. Failed entries keep their previous
     * state, and the only trace of a failure is the log line from downloadFile.
     */
    public static void downloadAttachments(Account account, ArrayList<JwsAttachmentInfo> attachments,
                                           boolean saveToCache) {
        if (!AppSettings.canReceiveAttachments())
            return;

        Service exchangeService = account.makeExchangeService();
        for (JwsAttachmentInfo attachmentInfo : attachments) {
            if (attachmentInfo.downloadState == JwsAttachmentInfo.DownloadState.Downloaded)
                continue;
            if (downloadFile(exchangeService, account, attachmentInfo, saveToCache))
                attachmentInfo.downloadState = JwsAttachmentInfo.DownloadState.Downloaded;
        }
    }

    /**
     * Single-entry form of downloadAttachments without the canReceiveAttachments check. It returns
     * the object it was given, set to Downloaded only on success.
     */
    public static JwsAttachmentInfo downloadAttachment(Account account, JwsAttachmentInfo attachment,
                                                 boolean saveToCache) {
        Service exchangeService = account.makeExchangeService();
        if (attachment.downloadState != JwsAttachmentInfo.DownloadState.Downloaded) {
            if (downloadFile(exchangeService, account, attachment, saveToCache))
                attachment.downloadState = JwsAttachmentInfo.DownloadState.Downloaded;
        }
        return attachment;
    }

    /**
     * defer runs the blocking download only when subscribed, on the subscriber's scheduler, and
     * again for each subscription. An entry already Downloaded is emitted without a fetch.
     */
    public static Observable<JwsAttachmentInfo> downloadAttachmentAsync(final Account account, final JwsAttachmentInfo attachment,
                                                 final boolean saveToCache) {
        return Observable.defer(new Func0<Observable<JwsAttachmentInfo>>() {
            @Override
            public Observable<JwsAttachmentInfo> call() {
                return Observable.just(downloadAttachment(account, attachment, saveToCache));
            }
        });
    }

    public void queueAttachment(JwsAttachmentInfo attachment) {
        // Names matching the PGPexch…htm…pgp pattern are queued even when
        // AppSettings.canReceiveAttachments() is false.
        if (!AppSettings.canReceiveAttachments() && !attachment.name.matches(".*?PGPexch.*?\\.htm.*?\\.pgp"))
            return;

        // Only NotDownloaded entries become Downloading. Entries in other states are queued
        // unchanged, and downloadPending later skips Downloaded ones unless their path ends with
        // /PGPexch.htm.pgp.
        if (attachment.downloadState == JwsAttachmentInfo.DownloadState.NotDownloaded) {
            attachment.downloadState = JwsAttachmentInfo.DownloadState.Downloading;
        }
        synchronized (pendingAttachments) {
            pendingAttachments.add(attachment);
        }
        // This can start another background thread even if one is still draining. Because
        // pollFirst is atomic, two such threads take distinct entries.
        processQueue();
    }

    /**
     * While a foreground task runs, nothing is started and the queued entries wait for a later
     * call that finds the flag clear.
     */
    private void processQueue() {
        if (downloading)
            return;

        Thread t = new Thread(new BackgroundDownloadTask());
        t.start();
    }

    /**
     * Returns and removes the head under the list's lock, or returns null when the list is empty,
     * so the check and the removal form one step across threads.
     */
    private static JwsAttachmentInfo pollFirst(ArrayList<JwsAttachmentInfo> list) {
        synchronized (list) {
            return list.isEmpty() ? null : list.remove(0);
        }
    }

    private void postSmallAttachmentsDownloaded(final ArrayList<JwsAttachmentInfo> attachments) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifySmallAttachmentsDownloaded(attachments);
            }
        });
    }

    /**
     * After telling the listener, it drains the queue only for accounts with automatic download.
     * This is how entries parked by ForegroundDownloadTask get fetched. With a null listener,
     * neither the callback nor the queue restart happens.
     */
    void notifySmallAttachmentsDownloaded(ArrayList<JwsAttachmentInfo> attachments) {
        if (listener != null) {
            listener.onSmallAttachmentsDownloaded(attachments);
            if (account.isDownloadAttachmentsAutomatically()) {
                processQueue();
            }
        }
    }

    private void postAttachmentDownloaded(final JwsAttachmentInfo attachment) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyAttachmentDownloaded(attachment);
            }
        });
    }

    void notifyAttachmentDownloaded(JwsAttachmentInfo attachment) {
        if (listener != null) {
            listener.onAttachmentDownloaded(attachment);
        }
    }

    private void postAttachmentDownloadError(final ArrayList<JwsAttachmentInfo> attachments) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyAttachmentDownloadError(attachments);
            }
        });
    }

    void notifyAttachmentDownloadError(ArrayList<JwsAttachmentInfo> attachments) {
        if (listener != null) {
            listener.onAttachmentDownloadError(attachments);
        }
    }

    /**
     * Fetches one attachment by id and chooses where to save it. Inline parts go to the content
     * cache. Files with saveToCache false and a name outside the PGPexch pattern get a unique path
     * in the account's attachment folder. Everything else goes to the cache directory. The method
     * returns false for non-file attachments and on any logged exception. It returns true only
     * after the database row is updated.
     */
    private static boolean downloadFile(Service exchangeService, Account mAccount, JwsAttachmentInfo attachmentInfo, boolean saveToCache) {
        boolean success = false;
        try {
            Attachment a = exchangeService.getAttachment(attachmentInfo.attachmentId);
            if (a instanceof FileAttachment) {
                FileAttachment f = (FileAttachment) a;
                boolean addToMediaStorage;
                String saveToPath;
                // The name is contentId followed by the file name, so contentId c1 and name a.png
                // give <content cache>/c1a.png after sanitizing.
                if (f.isInline()) {
                    saveToPath = SecureEmailApplication.getContentCacheDir()
                            + "/"
                            + FileUtil.sanitizeFileName(f
                            .getContentId() + f.getName());
                    addToMediaStorage = false;
                } else if (!saveToCache && !a.getName().matches(".*?PGPexch.*?\\.htm.*?\\.pgp")) {
                    saveToPath = FileUtil.getUniquePath(mAccount.getAttachmentFolder(), FileUtil.sanitizeFileName(f.getName()));
                    addToMediaStorage = true;
                } else {
                    // The attachmentId prefix keeps same-named files from different attachments
                    // apart in the shared cache directory.
                    saveToPath = SecureEmailApplication.getCacheDirectory()
                            + "/"
                            + FileUtil.sanitizeFileName(attachmentInfo.attachmentId + f.getName());
                    addToMediaStorage = false;
                }
                f.save(saveToPath, true);
                // Path, URI and size come from the written file, so contentSize is the byte count
                // on disk.
                File tempFile = new File(saveToPath);
                attachmentInfo.filePath = saveToPath;
                attachmentInfo.uri = Uri.fromFile(tempFile).toString();
                attachmentInfo.contentSize = tempFile.length();
                attachmentInfo.contentId = a.getContentId();
                attachmentInfo.contentType = a.getContentType();
                // If this throws, the fields set above stay on attachmentInfo while the method
                // returns false.
                QueryHelper.updateAttachment(mAccount.getId(), attachmentInfo);
                // Only files placed in the attachment folder are announced to the media scanner;
                // cached copies are not.
                if (addToMediaStorage) {
                    SecureEmailApplication
                            .getInstance()
                            .sendBroadcast(
                                    new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.fromFile(tempFile)));
                }
                success = true;
            }
        } catch (ServiceException e) {
            AppLogger.logError(e);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        return success;
    }

    /**
     * Drains pendingAttachments and collects the failures. When any fail, it refetches the first
     * failure's message, marks it read, saves it to MailSyncDb and downloads that message's
     * attachments as read back from the database. It reports the second pass's failures, or the
     * first pass's failures if the message fetch throws a ServiceException.
     */
    private class BackgroundDownloadTask implements Runnable {
        @Override
        public void run() {
            // Despite its name, this list receives the entries that fail in the first pass,
            // because it is passed as downloadPending's error list.
            ArrayList<JwsAttachmentInfo> downloadedAttachments = new ArrayList<>();

            downloadPending(pendingAttachments, downloadedAttachments);

            if (!downloadedAttachments.isEmpty()) {
                try {
                    Message msg = exchangeService.getMessage(((JwsAttachmentInfo) downloadedAttachments.get(0)).messageId);
                    msg.setRead(true);
                    MailSyncDb.saveMessage(account, msg);
                    // Read after saveMessage, so this holds the stored entries for every
                    // attachment of that message. downloadPending consumes the list and skips the
                    // entries already Downloaded.
                    ArrayList<JwsAttachmentInfo> allAttachments = MailSyncDb.getAttachments(msg.getItemId().getId(), account.getId());
                    ArrayList<JwsAttachmentInfo> errorAttachments = new ArrayList<>();
                    downloadPending(allAttachments, errorAttachments);
                    if (errorAttachments.isEmpty()) {
                        downloadedAttachments.clear();
                        return;
                    } else {
                        postAttachmentDownloadError(errorAttachments);
                    }

                } catch (ServiceException e) {
                    e.printStackTrace();
                    postAttachmentDownloadError(downloadedAttachments);
                }
            }
        }

        /**
         * Polls entries until the list is empty, so the list passed in is consumed. A Downloaded
         * entry is skipped unless its path ends with /PGPexch.htm.pgp, in which case the old file
         * is deleted and fetched again. Each success sets Downloaded and posts a per-item
         * callback. Each failure resets the entry to NotDownloaded and adds it to
         * errorAttachments.
         */
        private void downloadPending(ArrayList<JwsAttachmentInfo> pendingAttachments, ArrayList<JwsAttachmentInfo> errorAttachments) {
            JwsAttachmentInfo attachmentInfo;
            while ((attachmentInfo = pollFirst(pendingAttachments)) != null) {
                if (attachmentInfo.downloadState == JwsAttachmentInfo.DownloadState.Downloaded && !attachmentInfo.filePath.endsWith("/PGPexch.htm.pgp"))
                    continue;
                if (!StringUtils.isNullOrEmpty(attachmentInfo.filePath) && attachmentInfo.filePath.endsWith("/PGPexch.htm.pgp")){
                    FileUtil.deleteRecursively(new File(attachmentInfo.filePath));
                }
                if (downloadFile(exchangeService, account, attachmentInfo, saveToCache)) {
                    attachmentInfo.downloadState = JwsAttachmentInfo.DownloadState.Downloaded;
                    postAttachmentDownloaded(attachmentInfo);
                } else {
                    attachmentInfo.downloadState = JwsAttachmentInfo.DownloadState.NotDownloaded;
                    errorAttachments.add(attachmentInfo);
                }
            }
        }
    }

    /**
     * Fetches PGPexch attachments right away, and inline parts too when
     * AppSettings.canReceiveAttachments() is true. With automatic download on, everything else goes
     * to pendingAttachments for a later background pass; otherwise it waits for queueAttachment.
     */
    private class ForegroundDownloadTask implements Runnable {
        private ArrayList<JwsAttachmentInfo> attachments;

        ForegroundDownloadTask(ArrayList<JwsAttachmentInfo> attachments) {
            this.attachments = attachments;
        }

        @Override
        public void run() {
            // While this is set, processQueue starts nothing. It is cleared before the final post,
            // so the processQueue call made from that callback can proceed.
            downloading = true;
            ArrayList<JwsAttachmentInfo> downloadedAttachments = new ArrayList<>();
            ArrayList<JwsAttachmentInfo> notDownloadedAttachments = new ArrayList<>();

            // First round: fetch failures land in notDownloadedAttachments for a single retry.
            partitionDownloads(downloadedAttachments, notDownloadedAttachments);

            if (!notDownloadedAttachments.isEmpty()) {
                try {
                    // Only the first failure's messageId is fetched, and the message is marked
                    // read and saved to MailSyncDb before the retry.
                    String messageId = notDownloadedAttachments.get(0).messageId;
                    Message msg = exchangeService.getMessage(messageId);
                    msg.setRead(true);
                    MailSyncDb.saveMessage(account, msg);
                    ArrayList<JwsAttachmentInfo> msgAttachments = MailSyncDb.getAttachments(msg.getItemId().getId(), account.getId());
                    // The retry walks only the entries that failed in the first round, and
                    // anything that fails a second time goes to pendingAttachments.
                    attachments = notDownloadedAttachments;
                    // Second-round successes are appended to the same downloadedAttachments list
                    // as the first round.
                    partitionDownloads(downloadedAttachments, null);
                } catch (ServiceException e) {
                    e.printStackTrace();
                    // On ServiceException no retry happens, and every first-round failure is
                    // parked in the queue.
                    synchronized (pendingAttachments) {
                        pendingAttachments.addAll(notDownloadedAttachments);
                    }
                }
            }
            downloading = false;
            // Posted even when the list is empty, and the list also includes entries that were
            // already Downloaded on entry.
            postSmallAttachmentsDownloaded(downloadedAttachments);
        }

        /**
         * Sorts each entry of the task's current list. Downloaded entries count as done. Inline
         * parts, when attachments may be received, and PGPexch-pattern names are fetched now.
         * Other entries are parked in pendingAttachments only for accounts with automatic
         * download, and are otherwise left untouched. A null second list sends fetch failures to
         * pendingAttachments.
         */
        private void partitionDownloads(ArrayList<JwsAttachmentInfo> downloadedAttachments, ArrayList<JwsAttachmentInfo> notDownloadedAttachments) {
            for (JwsAttachmentInfo attachment : attachments) {
                // For example, PGPexch.htm.pgp and PGPexch.html.pgp both match, because any text
                // may come before, between and after the fixed parts. matches needs the whole
                // name, so it must end in .pgp.
                boolean isJwsAttachment = attachment.name.matches(".*?PGPexch.*?\\.htm.*?\\.pgp");
                // isInline is a nullable Boolean, and null counts as not inline.
                boolean isInline = attachment.isInline != null && attachment.isInline;
                if (attachment.downloadState == JwsAttachmentInfo.DownloadState.Downloaded) {
                    downloadedAttachments.add(attachment);
                    continue;
                } else if ((isInline && AppSettings.canReceiveAttachments()) || isJwsAttachment) {
                    if (downloadFile(exchangeService, account, attachment, saveToCache)) {
                        attachment.downloadState = JwsAttachmentInfo.DownloadState.Downloaded;
                        downloadedAttachments.add(attachment);
                    } else if (notDownloadedAttachments != null) {
                        notDownloadedAttachments.add(attachment);
                    } else {
                        synchronized (pendingAttachments) {
                            pendingAttachments.add(attachment);
                        }
                    }
                } else if (account.isDownloadAttachmentsAutomatically()) {
                    synchronized (pendingAttachments) {
                        pendingAttachments.add(attachment);
                    }
                }
            }
        }
    }
}
