/*
 * Android service that publishes, refreshes and removes an account's profile photo on the Exchange
 * server and keeps a locally saved copy and the account's photo fields in step. The static push,
 * update and remove helpers build an intent carrying one action string and the account UUID, and
 * onStartCommand looks up the account and dispatches on that action. Network and file work run
 * through RxJava on the io scheduler. Push and remove results are observed on the main thread,
 * while update results are handled on the io thread. Most paths end by storing or clearing the
 * photo and sending a local account-data-changed broadcast.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.taldador.client.AppCredentials;
import com.ixderia.billing.client.ExchangeStatusClient;
import com.ixderia.billing.rest.dto.request.ExchangePhoto;
import com.ixderia.billing.rest.dto.response.ExchangeResponse;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.PhotoSaver;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.UserPhotoSizeType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserPhotoService extends BaseService {

    private static final String TAG = "UserPhotoService";
    /**
     * Action strings matched by the switch in onStartCommand; each static starter sets exactly one
     * of them.
     */
    private static final String PUSH_NEW_PHOTO = "com.ixderia.service.PhotoService.PUSH_NEW_PHOTO";
    private static final String UPDATE_PHOTO = "com.ixderia.service.PhotoService.UPDATE_PHOTO";
    private static final String REMOVE_PHOTO = "com.ixderia.service.PhotoService.REMOVE_PHOTO";

    /**
     * A retry push means the photo file is already stored on the account, so only its server-saved
     * flag is updated on success; if the device is offline, a retry does nothing.
     */
    public static void push(Context context, String accountUuid, String filePath, boolean retry) {

        // Start photo publishing service
        Intent i = new Intent(context, UserPhotoService.class);
        i.setAction(PUSH_NEW_PHOTO);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(ExtraKey.FILE_PATH.name(), filePath);
        i.putExtra(ExtraKey.RETRY.name(), retry);

        context.startService(i);
    }

    public static void update(Context context, String accountUuid) {

        // Start photo updating
        Intent i = new Intent(context, UserPhotoService.class);
        i.setAction(UPDATE_PHOTO);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);

        context.startService(i);
    }

    public static void remove(Context context, String accountUuid) {

        Intent i = new Intent(context, UserPhotoService.class);
        i.setAction(REMOVE_PHOTO);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);

        context.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the main looper so that anything posted through it runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Read extras //
        Account account = Preferences.getPreferences(this).getAccount(intent.getStringExtra(ExtraKey.ACCOUNT_UUID.name()));
        // An unknown UUID only skips setting the user identifier; the null account is still handed
        // to the action handlers below.
        if (account != null) {
            setUserIdentifier(account.getEmail());
        }

        // Check what action was requested //
        final String action = intent.getAction();
        // stopSelf(startId) ends the service only if no newer start request has arrived, so
        // pending work for other requests is not cut off.
        if (StringUtils.isNullOrEmpty(action)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Actions other than the three constants are ignored and the service is left running.
        switch (action) {

            case PUSH_NEW_PHOTO: {
                String photoFileUri = intent.getStringExtra(ExtraKey.FILE_PATH.name());
                boolean isRetry = intent.getBooleanExtra(ExtraKey.RETRY.name(), false);
                onPublish(account, photoFileUri, isRetry);
                break;
            }

            case UPDATE_PHOTO: {
                updateAccountPhoto(account);
                break;
            }

            case REMOVE_PHOTO: {
                removePhoto(account);
                break;
            }

        }

        // If we're stopped, don't restart automatically
        return START_NOT_STICKY;
    }

    /**
     * The delete request is only issued once the connectivity observable emits; its failure goes
     * to the same error callback as a failed delete.
     */
    private void removePhoto(Account account) {

        // Check if device is connected to the Internet
        NetworkUtils.checkInternetObservable()
                .flatMap(aBoolean -> new ExchangeStatusClient(AppCredentials.getInstance(), account.getUsername(), account.getPassword()).deletePhoto())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> handleRemove(status, account), e -> {
                    // Broadcast even on failure so any screen waiting on the account refreshes its
                    // state.
                    handleError((Exception) e, account, true);
                    notifyAccountDataChanged();
                });
    }

    /**
     * Runs on the main thread, because removePhoto observes on AndroidSchedulers.mainThread().
     */
    private void handleRemove(ExchangeResponse response, Account account) {

        String fileUri = account.getPhotoUri();

        // On HTTP 200 the server holds no photo, so the local file is deleted and the account is
        // cleared with saved=true, leaving nothing pending to upload.
        if (response.responseCode == HttpURLConnection.HTTP_OK) {

            // Notify user
            showToast(response.message);

            // Delete removed photo file from storage. Don't set photo not saved
            if (fileUri != null) FileUtil.deleteUriFile(fileUri);
            // A null URI clears the account photo; true marks the now-empty state as matching the
            // server.
            account.setPhoto(this, null, true);
        } else {

            // Prepare notification text
            String notificationText = (response.message != null) ? response.message : getString(R.string.failed_to_delete_photo);

            // If photo failed publish, then remove it from storage
            if (!account.isPhotoSavedOnServer()) {
                // A photo that never reached the server is discarded even though the delete
                // failed, since there is nothing server-side to keep it in sync with; a photo
                // already saved on the server is left in place.
                if (fileUri != null) FileUtil.deleteUriFile(fileUri);
                account.setPhoto(this, null, true);
            }

            // Notify user
            showSnack(notificationText);
        }

        // Notify
        notifyAccountDataChanged();
    }

    /**
     * Publish new profile photo
     */
    private void onPublish(Account account, final String photoFileUri, final boolean retry) {

        // Check if device is connected to the Internet
        NetworkUtils.checkInternetAsync(this, null, new NetworkUtils.InternetCheckListener() {

            // publishPhoto does its own reading and uploading on the io scheduler, so this
            // callback only starts it.
            @Override
            public void onInternetAvailable() {
                publishPhoto(account, photoFileUri, retry);
            }

            @Override
            public void onInternetUnavailable() {

                // Read new photo and set in account
                try {
                    // With no connection, a new photo is still stored locally with saved=false, so
                    // a later push with retry=true can upload it. A retry has its file stored
                    // already, so nothing changes.
                    if (!retry) {

                        // The picked URI is read fully, and handleUpdatePhoto then writes its own
                        // copy under a new name.
                        InputStream in = getContentResolver().openInputStream(Uri.parse(photoFileUri));
                        try {
                            byte[] bytes = IOUtils.toByteArray(in);
                            handleUpdatePhoto(bytes, account, false);
                        } finally {
                            IOUtils.closeQuietly(in);
                        }

                        // Notify user
                        showSnack(getString(R.string.unable_to_publish_photo) + "\n" + getString(R.string.no_internet_connection_check));
                    }
                } catch (Exception e) {
                    AppLogger.logError(e);
                    notifyAccountDataChanged();
                }
            }
        });
    }

    /**
     * fromCallable defers reading and Base64-encoding the file until subscription, so that work
     * runs on the io thread chosen by subscribeOn.
     */
    final void publishPhoto(Account account, final String photoFileUri, final boolean retry) {

        // Prepare request
        Observable<ExchangePhoto> request = Observable.fromCallable(() -> getPhotoRequest(account, photoFileUri));

        // Send request
        new ExchangeStatusClient(AppCredentials.getInstance(), account.getUsername(), account.getPassword()).uploadPhoto(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(

                        // Handle response
                        response -> {
                            // Any exception thrown while handling the response is logged and
                            // followed by a broadcast, so listeners are still told to refresh.
                            try {

                                // Check if we are saving existing photo to server
                                if (retry) {
                                    // Check if saved
                                    account.setPhotoSaved(getApplicationContext(), response.responseCode == HttpURLConnection.HTTP_OK);

                                    // Notify
                                    notifyAccountDataChanged();
                                } else {

                                    // Prepare notification text
                                    String notificationText = StringUtils.isNullOrEmpty(response.message) ?
                                            getString(R.string.unable_to_publish_photo) : response.message;

                                    // Notify user
                                    showToast(notificationText);

                                    // Update status for new photo
                                    boolean isPhotoSaved = (response.responseCode == HttpURLConnection.HTTP_OK);
                                    // The file is read again here on the main thread. For example,
                                    // if the URI is gone, getBytes returns null and
                                    // handleUpdatePhoto clears the account photo.
                                    handleUpdatePhoto(getBytes(photoFileUri), account, isPhotoSaved);
                                }
                            } catch (Exception e) {
                                AppLogger.logError(e);
                                notifyAccountDataChanged();
                            }
                        },

                        // Handle error
                        e -> {
                            AppLogger.logError((Exception) e);
                            notifyAccountDataChanged();
                        }
                );
    }

    /**
     * Returns null on any read or encode failure, after logging it. On success the bytes are
     * Base64 encoded with NO_WRAP, so the payload is a single line with no newlines.
     */
    private ExchangePhoto getPhotoRequest(Account account, final String photoFileUri) {

        ExchangePhoto result;
        InputStream in = null;
        try {
            // Read bytes from existing file
            in = getContentResolver().openInputStream(Uri.parse(photoFileUri));
            byte[] fileBytes = IOUtils.toByteArray(in);

            AppLogger.logDebug(TAG, "FILE LENGTH: " + fileBytes.length);

            // Prepare publish request
            result = new ExchangePhoto(account.getEmail(), android.util.Base64.encodeToString(fileBytes, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            AppLogger.logError(e);
            result = null;
        } finally {
            IOUtils.closeQuietly(in);
        }
        return result;
    }

    /**
     * Fetches the 360x360 picture through the account's Exchange service. There is no observeOn,
     * so both callbacks run on the io thread.
     */
    private void updateAccountPhoto(final Account account) {

        // Prepare the request observable
        Single<byte[]> request = Single.fromCallable(() -> {
            AppLogger.logDebug(TAG, "getting photo for user " + account.getEmail());
            return account.makeExchangeService()
                    .getUserPhoto(account.getEmail(), UserPhotoSizeType.HR360x360)
                    .getPictureData();
        });

        request.subscribeOn(Schedulers.io())
                .subscribe(bytes -> handleUpdatePhoto(bytes, account, true),
                        e -> {
                            // Only an error whose message is exactly "Not Found" is taken to mean
                            // the user has no photo, and the local photo is then cleared as saved.
                            // Any other error leaves the account unchanged and sends no broadcast.
                            AppLogger.logException(TAG, "Unable to get user photo from ews", (Exception) e);
                            if ("Not Found".equals(e.getMessage())) {
                                handleUpdatePhoto(null, account, true);
                            }
                        });
    }

    /**
     * synchronized because it is called from the main thread (the push paths) and from io threads
     * (the update path).
     */
    final synchronized void handleUpdatePhoto(byte[] bytes, Account account, boolean isPhotoSaved) {

        // Create new photo file name based on current date and account email
        SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss_dd.MM.yyyy", Locale.US);
        // The name is the email followed by hours.minutes.seconds_day.month.year and .jpg. This
        // value is only logged; the save call below builds the name again from a fresh Date.
        String fileName = account.getEmail() + sdf.format(new Date()) + ".jpg";

        String photoFileUri = null;
        // Null or empty bytes leave photoFileUri null, so setPhoto clears the account photo rather
        // than saving an empty file.
        if (bytes != null && bytes.length > 0) {

            AppLogger.logDebug(TAG, "saving photo for user " + account.getEmail() + " size " + bytes.length + " file name " + fileName);

            // Save photo to storage
            photoFileUri = PhotoSaver.saveBitmap(this, bytes, account.getEmail() + sdf.format(new Date()) + ".jpg");
        } else {
            AppLogger.logDebug(TAG, "removing photo for user " + account.getEmail());
        }

        // Update photo file
        account.setPhoto(this, photoFileUri, isPhotoSaved);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process see the
     * event; the action string is the enum constant's name.
     */
    final void notifyAccountDataChanged() {

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(AppEvent.SECUREEMAIL_ACCOUNT_DATA_CHANGED.name());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Read file bytes from the given uri
     */
    private byte[] getBytes(String photoFileUri) throws IOException {

        // Returns null when the file is missing or the URI string is null (Uri.parse throws
        // NullPointerException). Other IOExceptions reach the caller, which in publishPhoto logs
        // them and broadcasts.
        byte[] result = null;
        InputStream in = null;
        try {
            // Open current photo file
            in = getContentResolver().openInputStream(Uri.parse(photoFileUri));
            // Read all bytes
            result = IOUtils.toByteArray(in);
        } catch (FileNotFoundException | NullPointerException e) {
            AppLogger.logError(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return result;
    }

}
