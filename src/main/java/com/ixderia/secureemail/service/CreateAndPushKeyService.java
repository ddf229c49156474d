/*
 * Generates a PGP key pair for an account and uploads its public key to the backend, as a started
 * Android service. create() and push() send intents that onStartCommand dispatches by action.
 * Generation builds the key pair and stores its parameters on an IO thread, then passes the new
 * key to publishKey, the same upload path push uses. publishKey exports the public key, sends it
 * through ExchangeStatusClient and, on the main thread, either makes it the account's default key
 * or opens an error screen. Both the success and the error callbacks end in finish(), which clears
 * the static in-progress list, updates the notification, broadcasts a keys-changed event and stops
 * this start id.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.billing.client.ExchangeStatusClient;
import com.ixderia.billing.rest.dto.response.ExchangeResponse;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.activity.KeyPushingErrorActivity;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.CryptoUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.taldador.client.AppCredentials;
import com.taldador.client.ExchangeErrorMapper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CreateAndPushKeyService extends SingleThreadedExecutorService {

    private static final String ACTION_GENERATE = CreateAndPushKeyService.class.getName() + ".action.GENERATE";
    private static final String ACTION_PUSH = CreateAndPushKeyService.class.getName() + ".action.PUSH";
    private static final String KEY_PARAMS = "key_params";

    /**
     * Account ids with a generation in flight; static so isGenerating can be answered without a
     * service instance. Entries are added in generateAndPublishKey and removed in finish, and
     * since this is a list, remove drops only one occurrence of a repeated id.
     */
    private static ArrayList<String> generatings = new ArrayList<>();

    /**
     * KeyGenParams travels as a Serializable extra and is read back with getSerializableExtra in
     * onStartCommand.
     */
    public static void create(Context context, KeyGenParams keyGenParams) {
        Intent intent = new Intent(context, CreateAndPushKeyService.class);
        intent.setAction(ACTION_GENERATE);
        intent.putExtra(KEY_PARAMS, keyGenParams);
        context.startService(intent);
    }

    public static void push(Context context, String accountUuid, long keyId) {
        Intent intent = new Intent(SecureEmailApplication.getInstance(), CreateAndPushKeyService.class);
        intent.setAction(ACTION_PUSH);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.KEY_ID.name(), keyId);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or one without extras carries no action data, so the command returns at
        // once.
        if (intent == null || intent.getExtras() == null)
            return START_NOT_STICKY;

        if (ACTION_GENERATE.equals(intent.getAction())) {
            KeyGenParams keyGenParams = (KeyGenParams) intent.getSerializableExtra(KEY_PARAMS);
            generateAndPublishKey(keyGenParams, startId);
        } else if (ACTION_PUSH.equals(intent.getAction())) {
            String aUuid = intent.getStringExtra(ExtraKey.ACCOUNT_UUID.name());
            // A missing key id reads as 0.
            long keyId = intent.getLongExtra(ExtraKey.KEY_ID.name(), 0);
            Account account;
            // If the account was removed, the error is logged and only this start id is stopped.
            try {
                account = getAccount(aUuid);
            } catch (IllegalStateException e) {
                AppLogger.logError(e);
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            KeyPairInformation key = KeyManager.getKey(keyId);
            publishKey(account, key, startId);
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    public static boolean isGenerating(Account account) {
        return generatings.contains(account.getUuid());
    }

    /**
     * The params' userName is added to generatings and then looked up by getAccount as an account
     * uuid; isGenerating and finish compare against getUuid(), so these must hold the same value.
     * getAccount runs here on the calling thread and throws IllegalStateException if the account
     * is gone, after the id has been added.
     */
    private void generateAndPublishKey(final KeyGenParams keyGenParams, final int startId) {
        generatings.add(keyGenParams.userName);
        NotificationController controller = SecureEmailApplication.getNotificationController(keyGenParams.userName);
        final Account account = getAccount(keyGenParams.userName);
        controller.showStatusResource(R.string.progress_generating);

        // subscribeOn puts generation and saving on the IO scheduler and observeOn delivers the
        // pair on the main thread, where publishKey starts a second chain. An exception from
        // either step goes to the error callback.
        Observable
                .just(keyGenParams)
                .flatMap(new Func1<KeyGenParams, Observable<Pair<KeyGenParams, KeyPairInformation>>>() {
                    @Override
                    public Observable<Pair<KeyGenParams, KeyPairInformation>> call(KeyGenParams keyGenParams) {
                        return generatePairObservable(keyGenParams);
                    }
                })
                .map(new Func1<Pair<KeyGenParams, KeyPairInformation>, Pair<KeyGenParams, KeyPairInformation>>() {
                    @Override
                    public Pair<KeyGenParams, KeyPairInformation> call(Pair<KeyGenParams, KeyPairInformation> pair) {
                        return saveKeyParams(pair);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<KeyGenParams, KeyPairInformation>>() {
                    @Override
                    public void call(Pair<KeyGenParams, KeyPairInformation> pair) {
                        KeyPairInformation key = pair.second;
                        publishKey(account, key, startId);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppLogger.logError((Exception) throwable);
                        finish(account, false, startId);
                    }
                });
    }

    /**
     * Called from the ACTION_PUSH branch and after generation; the notification first shows the
     * sending status.
     */
    private void publishKey(final Account account, final KeyPairInformation key, final int startId) {
        NotificationController controller = SecureEmailApplication.getNotificationController(account.getUuid());
        controller.showStatusResource(R.string.progress_sending_key);
        getKeyStringObservable(key)
                .flatMap(new Func1<String, Observable<ExchangeResponse>>() {
                    @Override
                    public Observable<ExchangeResponse> call(String key) {
                        // The exported key string is sent with the application credentials and the
                        // account's login, name and email.
                        return new ExchangeStatusClient(AppCredentials.getInstance(), account.getUsername(), account.getPassword()).send("SecureEmail", account.getName(), account.getEmail(), key);
                    }
                })
                .map(new Func1<ExchangeResponse, String>() {
                    @Override
                    public String call(ExchangeResponse exchangeResponse) {
                        // The response is reduced to an error-message string, which the subscriber
                        // checks for emptiness.
                        return ExchangeErrorMapper.toErrorMessage(exchangeResponse);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String errorMessage) {
                        // No error message means the key was accepted by the backend
                        if (StringUtils.isNullOrEmpty(errorMessage)) {
                            // The default key changes only on success, before the broadcast, so
                            // listeners reload after the change.
                            account.setDefaultKeyID(key.getKeyID());
                            KeyManager.broadcastKeysChanged();
                            showToast(getString(R.string.result_generated_sent));
                            finish(account, true, startId);
                        } else {
                            KeyPushingErrorActivity.open(CreateAndPushKeyService.this, account.getUuid(),
                                    key.getKeyID(), errorMessage);
                            finish(account, false, startId);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Reached on export or transport failures rather than a backend rejection,
                        // so a fixed message is shown.
                        KeyPushingErrorActivity.open(CreateAndPushKeyService.this, account.getUuid(),
                                key.getKeyID(), "Backend communication error. Try again later.");
                        AppLogger.logError((Exception) throwable);
                        finish(account, false, startId);
                    }
                });
    }

    /**
     * fromCallable defers the export until subscription, so it runs on the IO scheduler and any
     * thrown exception becomes onError.
     */
    private Observable<String> getKeyStringObservable(final KeyPairInformation key) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return KeyManager.exportPublicKey2(key.getKeyID());
            }
        });
    }

    /**
     * success picks which string is shown; on both outcomes the keys-changed broadcast is sent so
     * screens refresh.
     */
    private void finish(Account account, boolean success, int startId) {
        generatings.remove(account.getUuid());
        SecureEmailApplication.getNotificationController(account.getUuid())
                .showSyncStatus(success ? getString(R.string.result_generated_sent)
                        : getString(R.string.error_pushing_key_toast));
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(AppEvent.SECUREEMAIL_KEYS_CHANGED.name()));
        // stopSelf(startId) stops the service only if startId is the most recent start, so a newer
        // pending command keeps it alive.
        stopSelf(startId);
    }

    /**
     * Pairs the params with the generated key so saveKeyParams can still read the password and
     * user name.
     */
    final Observable<Pair<KeyGenParams, KeyPairInformation>> generatePairObservable(final KeyGenParams keyParams) {
        return Observable.fromCallable(new Callable<Pair<KeyGenParams, KeyPairInformation>>() {
            @Override
            public Pair<KeyGenParams, KeyPairInformation> call() throws Exception {
                return new Pair<>(keyParams, KeyManager.generateKeyPair(keyParams));
            }
        });
    }

    /**
     * Runs inside the map step on the IO thread; if the account has been removed, getAccount
     * throws and the chain goes to the error callback without publishing.
     */
    final Pair<KeyGenParams, KeyPairInformation> saveKeyParams(Pair<KeyGenParams, KeyPairInformation> pair) {
        // The comment is stored encrypted by CryptoUtil.encrypt with the password. It is
        // filed under the new key's id.
        String passwordEnc = CryptoUtil.encrypt(pair.first.password, pair.first.comment);
        AppSettings.storeKeyParams(getAccount(pair.first.userName), pair.second.getKeyID(), passwordEnc);
        getAccount(pair.first.userName).restorePassphraseTries();
        return pair;
    }

    /**
     * Looks up by uuid and turns a missing account into IllegalStateException, which callers
     * either catch or let fail the Rx chain.
     */
    private Account getAccount(String uuid) {
        Account account = Preferences.getPreferences(this).getAccount(uuid);
        if (account == null)
            throw new IllegalStateException("Account was removed");
        return account;
    }
}
