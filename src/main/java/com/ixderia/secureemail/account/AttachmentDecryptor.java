/*
 * Decrypts a message's attachments off the main thread and rewrites the message body so its cid:
 * links point at the decrypted files. decrypt() notifies the listener and hands body decryption to
 * BodyDecryptionTask and BodyDecryptionSubscriber. processAttachments() runs each attachment
 * through filter, download, decryption and link replacement, using the small Func classes in this
 * package, which call back into the package-private methods here. The body field is shared state:
 * replaceCidLinks rewrites it in place, and notifyAttachmentsDecrypted hands the final text to the
 * listener.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AttachmentDecryptor {

    private final ArrayList<JwsAttachmentInfo> attachments;
    private final Account account;
    /**
     * The body is rewritten once for every decrypted attachment, so it accumulates every
     * replacement made so far.
     */
    String body, passphrase;
    DecryptionListener listener;

    public AttachmentDecryptor(Account account, String body, String passphrase,
                               ArrayList<JwsAttachmentInfo> attachments,
                               DecryptionListener listener) {
        this.account = account;
        this.body = body;
        this.passphrase = passphrase;
        this.listener = listener;
        this.attachments = attachments;
    }

    public void decrypt() {
        listener.onDecryptionStarted();
        // decryption runs on the io scheduler, the result is observed on the main thread
        Single.create(new BodyDecryptionTask(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BodyDecryptionSubscriber(this));
    }

    /**
     * The operators after observeOn run on the main thread, so the body field is only changed
     * there. The empty error handler in subscribe keeps a failure from being rethrown; errors
     * reach the listener through handleError instead.
     */
    final void processAttachments() {
        Observable.from(attachments)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(AttachmentFilter.getInstance())
                .flatMap(LoadAttachmentFunc.create(this))
                .flatMap(DecryptAttachmentFunc.create(this))
                .flatMap(ReplaceCidFunc.create(this))
                .doOnError(ErrorHandlerFunc.create(this))
                .doOnCompleted(DelegateAction0.create(this))
                .subscribe(result -> { }, error -> { });
    }

    /**
     * The returned stream must emit the JwsAttachmentInfo again, because DecryptAttachmentFunc
     * casts each item to that type.
     */
    Observable loadAttachment(JwsAttachmentInfo attachment) {
        return AttachmentDownloader.downloadAttachmentAsync(account, attachment, true);
    }

    /**
     * The result must emit String[] paths, because ReplaceCidFunc casts each item to that type.
     */
    Observable decryptAttachment(JwsAttachmentInfo attachment) {
        return KeyManager.decryptFileAsync(attachment.filePath, passphrase,
                SecureEmailApplication.getTempDecryptedContentCacheDir());
    }

    Observable replaceCidLinks(String[] result) {
        if (result != null) {
            for (String attPath : result) {
                File attachment = new File(attPath);

                body = body.replaceAll("\"cid:" + Pattern.quote(attachment.getName()) + "[^\"]+\"",
                        Matcher.quoteReplacement("file://" + attPath));
            }
        }

        return Observable.just(body);
    }

    void handleError(Throwable error) {
        // The Throwable is cast to Exception for the logger. The listener then gets getMessage(),
        // which may be null.
        AppLogger.logError((Exception) error);

        listener.onError(error.getMessage());
    }

    void notifyAttachmentsDecrypted() {
        listener.onAttachmentsDecrypted(body);
    }

    public interface DecryptionListener {
        void onDecryptionStarted();

        void onError(String message);

        void onBodyDecrypted(String body);

        void onAttachmentsDecrypted(String body);
    }
}
