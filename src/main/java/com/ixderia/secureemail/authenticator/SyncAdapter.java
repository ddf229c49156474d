/*
 * Runs the periodic Exchange sync for one system account. onPerformSync maps the system account to
 * the app's account through the uuid stored as its "Full access" token, and skips the run unless
 * the sync interval has passed. It then drives an RxJava chain on the io scheduler: online and
 * shouldSync checks, category sync and upload of pending drafts, folder sync, then item sync. The
 * account and exchangeService fields are shared by those steps, so the sync thread blocks on a
 * latch until the chain ends. Errors reaching handleSyncException whose message reports an
 * authorization failure send the account to AccountVerifier.
 */
package com.ixderia.secureemail.authenticator;

import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixderia.secureemail.account.AccountVerifier;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.PushService;
import com.ixderia.secureemail.service.helper.SyncFoldersController;
import com.ixderia.secureemail.service.helper.SyncItemsController;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.RecipientUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.CategoryList;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.SyncFoldersResponse;
import com.independentsoft.exchange.UnindexedPropertyPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.schedulers.Schedulers;

class SyncAdapter extends AbstractThreadedSyncAdapter
{
    /**
     * Built from the current account in onPerformSync and used by category and pending-draft sync;
     * item sync makes its own service.
     */
    private Service exchangeService;
    private final AccountManager accountManager;
    private final Context context;
    private Account account;
    /**
     * Guards the executor shutdown in handleSyncException.
     */
    private final Object lock = new Object();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    SyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);

        this.context = context;
        accountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(android.accounts.Account accountToSync, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        // The "Full access" token holds the app account uuid; without it the system account cannot
        // be mapped and the run ends.
        String uuid = accountManager.peekAuthToken(accountToSync, "Full access");
        if (StringUtils.isNullOrEmpty(uuid))
        {
            Log.e(SyncAdapter.class.getName(), "Account uuid is null");
            return;
        }

        account = Preferences.getPreferences(getContext()).getAccount(uuid);
        if (account == null)
        {
            Log.e(SyncAdapter.class.getName(), "Account is not present");
            return;
        }

        // Example: lastSync 1000 and an interval of 600000, on the same millisecond scale as
        // currentTimeMillis, let a run start only after 601000; earlier calls return at once.
        if (System.currentTimeMillis() > account.getLastSync() + account.getSyncInterval())
        {
            // PushService is started on every run that passes the interval check, before the
            // online check.
            PushService.startService(context);
            exchangeService = account.makeExchangeService();
            AtomicBoolean started = new AtomicBoolean(false);
            CountDownLatch done = new CountDownLatch(1);

            // online check -> categories and pending drafts -> folders -> items
            Observable.fromCallable(() -> NetworkUtils.isOnline())
                .filter(isOnline -> isOnline)
                .filter(this::shouldSync)
                .doOnNext(ok -> started.set(true))
                .flatMap(this::prepareCategories)
                .flatMap(result -> syncFolders((Boolean) result))
                .flatMap(response -> syncItems((SyncFoldersResponse) response))
                .toList()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(list ->
                {
                    // started is true only when both filters passed. If the device was offline or
                    // shouldSync said no, toList still delivers an empty list here, but lastSync
                    // stays unchanged, so the next request tries again.
                    if (started.get())
                    {
                        onItemsSynced((List) list);
                    }
                    // The latch is released on both paths, so onPerformSync stops waiting after
                    // either outcome.
                    done.countDown();
                }, error ->
                {
                    // The finally releases the latch even if error handling itself throws.
                    try
                    {
                        onSyncError((Throwable) error);
                    }
                    finally
                    {
                        done.countDown();
                    }
                });

            // Waits for the chain so the next sync cannot replace account while this one runs.
            try
            {
                done.await();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that await cleared, so the caller can see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The argument is the online flag from the previous filter and is ignored; the account
     * decides.
     */
    Boolean shouldSync(Boolean b)
    {
        return account.shouldSync();
    }

    Observable prepareCategories(Boolean b)
    {
        // fromCallable defers runSync until subscription, so it runs on the io scheduler rather
        // than on the sync thread.
        return Observable.fromCallable(this::runSync);
    }

    /**
     * The boolean from runSync is ignored, so folders and items are synced even when category or
     * draft sync returned false.
     */
    Observable syncFolders(Boolean aBoolean)
    {
        SyncFoldersController syncFoldersController = new SyncFoldersController(account, context);
        return syncFoldersController.sync();
    }

    Observable syncItems(SyncFoldersResponse response)
    {
        // Uses a fresh exchange service rather than the exchangeService field. The folder response
        // is ignored, and the default folder set is synced.
        SyncItemsController controller = new SyncItemsController(account, SecureEmailApplication.getNotificationController(account.getUuid()), account.makeExchangeService());
        return controller.sync(controller.getDefaultFoldersToSync());
    }

    void onItemsSynced(List list)
    {
        // Set only here, after item sync completed, so a failed run leaves the interval check open
        // for the next request.
        account.setLastSync(System.currentTimeMillis());
        SecureEmailApplication.getNotificationController(account.getUuid()).clearSyncProgress();
    }

    void onSyncError(Throwable throwable)
    {
        SecureEmailApplication.getNotificationController(account.getUuid()).clearSyncProgress();
        // Sync progress is cleared before the error is handled.
        handleSyncException((Exception) throwable);
    }

    /**
     * Resets AppSettings, then syncs categories before pending drafts; both steps catch errors
     * inside their own bodies.
     */
    final boolean runSync()
    {
        try
        {
            AppSettings.resetSettings();
            syncCategories();
            syncPendingChanges();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    //region Synchronization

    private void syncCategories() throws Exception
    {
        try
        {
            // The request version is set on the shared service and stays in effect for the draft
            // calls in syncPendingChanges.
            exchangeService.setRequestServerVersion(RequestServerVersion.EXCHANGE_2013_SP1);
            CategoryList categories = exchangeService.getCategoryList();
            if (categories != null)
            {
                QueryHelper.syncCategories(categories.getCategories(), account);
            }
            else
            {
                AppLogger.logDebug("getCategoryList", "categories are null");
            }
        }
        catch (Exception e)
        {
            handleSyncException(e);
        }
        finally
        {
            // Sent in finally, so listeners are told to refresh after both success and failure.
            Intent i = new Intent(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
        }
    }

    private void syncPendingChanges()
    {
        if (exchangeService != null)
        {
            ArrayList<JwsMessageInfo> messages = QueryHelper.getDraftMessages(account);
            try
            {
                for (JwsMessageInfo message : messages)
                {
                    // An unknown state string makes valueOf throw; like any failure inside the
                    // loop, that stops the remaining drafts and skips clearTemp.
                    switch (SystemFolders.MessageState.valueOf(message.state))
                    {
                        case NEW:
                            if (createDraft(message, exchangeService))
                            {
                                // Only NEW drafts remove their local row here; rows in the UPDATED
                                // and DELETED states are left as they are.
                                QueryHelper.deleteMessage(message);
                            }
                            break;
                        case UPDATED:
                            updateRemoteItem(message, exchangeService);
                            break;
                        case DELETED:
                            deleteRemoteItem(message, exchangeService);
                            break;
                    }
                }

                FileUtil.clearTemp();
            }
            catch (Exception e)
            {
                handleSyncException(e);
            }
        }
    }

    private boolean createDraft(JwsMessageInfo jwsMessage, Service exchangeService) throws IOException, ServiceException
    {
        Message message = new Message();
        message.setSubject(jwsMessage.subject);
        message.setBody(new Body(jwsMessage.bodyHtml, BodyType.HTML));

        // The draft is created with subject and body first; createItem returns its id with a
        // change key that later updates must present.
        ItemId id = exchangeService.createItem(message, StandardFolder.DRAFTS);

        List<Property> propertyList = new ArrayList<>();
        addRecipientProperties(propertyList, MessagePropertyPath.TO_RECIPIENTS, jwsMessage.to);
        addRecipientProperties(propertyList, MessagePropertyPath.CC_RECIPIENTS, jwsMessage.cc);
        addRecipientProperties(propertyList, MessagePropertyPath.BCC_RECIPIENTS, jwsMessage.bcc);
        // Recipients are set in one updateItem call, skipped when to, cc and bcc are all empty; it
        // returns an id with a new change key.
        if (propertyList.size() > 0)
            id = exchangeService.updateItem(id, propertyList);

        for (JwsAttachmentInfo attach : jwsMessage.attachments)
        {
            InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(attach.uri));
            FileAttachment attachment = new FileAttachment(in, attach.name);

            in.close();
            // Each attachment changes the item, so the id's change key is replaced with the
            // returned root item key, keeping the next attachment call current.
            id.setChangeKey(exchangeService.createAttachment(attachment, id).getRootItemChangeKey());
        }

        return true;
    }

    private boolean deleteRemoteItem(JwsMessageInfo jwsMessageInfo, Service exchangeService) throws ServiceException
    {
        ItemId messageId = new ItemId(jwsMessageInfo.itemId);
        exchangeService.deleteItem(messageId);

        return true;
    }

    private boolean updateRemoteItem(JwsMessageInfo jwsMessageInfo, Service exchangeService) throws ServiceException, IOException
    {
        // An update deletes the remote item, fetched first to get its current id, and creates a
        // new draft, so the remote item ends up with a new id.
        exchangeService.deleteItem(exchangeService.getItem(jwsMessageInfo.itemId).getItemId());
        return createDraft(jwsMessageInfo, exchangeService);
    }

    private void addRecipientProperties(List<Property> propertyList, UnindexedPropertyPath propertyPath, HashMap<String, JwsRecipientInfo> recipients)
    {
        // Adds one Property per mailbox, so three recipients produce three entries for that path.
        for (Mailbox address : RecipientUtils.toMailboxes(recipients))
        {
            propertyList.add(new Property(propertyPath, address));
        }
    }

    private void handleSyncException(Exception e)
    {
        AppLogger.logError(e);
        if (!StringUtils.isNullOrEmpty(e.getMessage()))
        {
            // The checks are substring matches, so a message such as "401 Unauthorized" also
            // counts; a match triggers an account check and stops the executor under lock.
            if (e.getMessage().contains("Unauthorized") || e.getMessage().contains("Access is denied"))
            {
                AccountVerifier.checkAccount(account);
                synchronized (lock)
                {
                    executor.shutdownNow();
                }
            }
        }
    }

    //endregion
}
