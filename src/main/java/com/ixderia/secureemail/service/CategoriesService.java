/*
 * Keeps an account's Exchange mailbox categories and the local category store in step. Static
 * helpers build an intent with the action, the account UUID and, except for sync, the category,
 * then start this service. onStartCommand looks up the account, checks connectivity asynchronously
 * and hands the matching runnable to execute. Add, update and delete each fetch the server's
 * category list, change it and write it back, then always queue a SyncCategoriesRunnable. That
 * runnable stores the list locally through QueryHelper, broadcasts the change events and stops the
 * start request.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.NetworkUtils;
import com.independentsoft.exchange.Category;
import com.independentsoft.exchange.CategoryList;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;

import java.util.UUID;

public class CategoriesService extends SingleThreadedExecutorService {

  /**
   * Refreshes the local categories from the server without changing anything there.
   */
  public static void startSync(Context context, String accountUuid) {
    Intent intent = new Intent(context, CategoriesService.class);
    intent.setAction(Actions.SYNC.name());
    intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
    context.startService(intent);
  }

  public static void add(Context context, String accountUuid, JwsCategory category) {
    Intent intent = new Intent(context, CategoriesService.class);
    intent.setAction(Actions.ADD.name());
    intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
    intent.putExtra(ExtraKey.CATEGORY.name(), category);
    context.startService(intent);
  }

  public static void update(Context context, String accountUuid, JwsCategory category) {
    Intent intent = new Intent(context, CategoriesService.class);
    intent.setAction(Actions.UPDATE.name());
    intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
    intent.putExtra(ExtraKey.CATEGORY.name(), category);
    context.startService(intent);
  }

  public static void delete(Context context, String accountUuid, JwsCategory category) {
    Intent intent = new Intent(context, CategoriesService.class);
    intent.setAction(Actions.DELETE.name());
    intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
    intent.putExtra(ExtraKey.CATEGORY.name(), category);
    context.startService(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    // Only intents carrying an account UUID are handled; a null intent or one without the key
    // falls straight through to START_NOT_STICKY.
    if (intent != null && intent.getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())) {
      String accountUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
      final Account account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
      if (account != null) {
        setUserIdentifier(account.getEmail());
        // Dispatch happens inside the connectivity callback, so onStartCommand returns before any
        // work is queued.
        NetworkUtils.checkInternetAsync(this, null, new NetworkUtils.InternetCheckListener() {
          @Override
          public void onInternetAvailable() {
            // Actions.valueOf throws for any action string that isn't an Actions name; the static
            // helpers always set it from Actions.name().
            switch (Actions.valueOf(intent.getAction())) {
              case ADD:
                JwsCategory add = (JwsCategory) intent.getExtras().getSerializable(ExtraKey.CATEGORY.name());
                execute(new AddCategoryRunnable(account, add, startId));
                break;
              case UPDATE:
                JwsCategory update = (JwsCategory) intent.getExtras().getSerializable(ExtraKey.CATEGORY.name());
                execute(new UpdateCategoryRunnable(account, update, startId));
                break;
              case SYNC:
                execute(new SyncCategoriesRunnable(account, startId));
                break;
              case DELETE:
                JwsCategory delete = (JwsCategory) intent.getExtras().getSerializable(ExtraKey.CATEGORY.name());
                execute(new DeleteCategoryRunnable(account, delete, startId));
                break;
            }
          }

          @Override
          public void onInternetUnavailable() {
            showSnack(getString(R.string.no_internet_connection_available));
            // Listeners still receive an items-changed event even though nothing was synced.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name()));
            stopSelf(startId);
          }
        });
      } else {
        // An unknown account UUID stops just this start request.
        stopSelf(startId);
      }
    }

    // START_NOT_STICKY means the service is not recreated after being killed, and pending category
    // work is dropped.
    return START_NOT_STICKY;
  }

  /**
   * The constant names double as intent action strings.
   */
  enum Actions {SYNC, ADD, UPDATE, DELETE}

  /**
   * The Exchange service object is built in the constructor, so before execute runs the task.
   */
  class AddCategoryRunnable implements Runnable {

    private int mStartId;
    private Account mAccount;
    private JwsCategory mCategory;
    private Service mExchangeService;

    public AddCategoryRunnable(Account account, JwsCategory category, int startId) {
      mAccount = account;
      mCategory = category;
      mStartId = startId;
      mExchangeService = mAccount.makeExchangeService();
    }

    @Override
    public void run() {
      try {
        // Each runnable sets the request version on its own service object before any category
        // call.
        mExchangeService.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010_SP1);
        CategoryList categories = mExchangeService.getCategoryList();
        Category cat = new Category(mCategory.name, mCategory.color);
        // The GUID is the random UUID wrapped in braces; a 36-character UUID string becomes 38
        // characters.
        cat.setGuid("{" + UUID.randomUUID().toString() + "}");
        categories.getCategories().add(cat);
        mExchangeService.updateCategoryList(categories);
      } catch (ServiceException e) {
        handleError(e, mAccount, true);
      } finally {
        // The sync is queued even when the add failed, so the local store follows the server's
        // actual list. mStartId passes on so that the sync is what stops this start request.
        execute(new SyncCategoriesRunnable(mAccount, mStartId));
      }
    }
  }

  class DeleteCategoryRunnable implements Runnable {

    private int mStartId;
    private Account mAccount;
    private JwsCategory mCategory;
    private Service mExchangeService;

    public DeleteCategoryRunnable(Account account, JwsCategory category, int startId) {
      mAccount = account;
      mCategory = category;
      mExchangeService = mAccount.makeExchangeService();
      mStartId = startId;
    }

    @Override
    public void run() {
      try {
        mExchangeService.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010_SP1);
        CategoryList categories = mExchangeService.getCategoryList();
        for (Category category : categories.getCategories()) {
          // The first category matching by GUID or by name is removed. The break ends iteration
          // right after the removal, so the loop never steps over the modified list, and later
          // duplicates stay.
          if (category.getGuid().equals(mCategory.guid) || category.getName().equals(mCategory.name)) {
            categories.getCategories().remove(category);
            break;
          }
        }
        // The list is written back even when nothing matched.
        mExchangeService.updateCategoryList(categories);
      } catch (ServiceException e) {
        handleError(e, mAccount, true);
      } finally {
        execute(new SyncCategoriesRunnable(mAccount, mStartId));
      }
    }
  }

  class UpdateCategoryRunnable implements Runnable {

    private int mStartId;
    private Account mAccount;
    private JwsCategory mCategory;
    private Service mExchangeService;

    public UpdateCategoryRunnable(Account account, JwsCategory category, int startId) {
      mAccount = account;
      mCategory = category;
      mStartId = startId;
      mExchangeService = mAccount.makeExchangeService();
    }

    @Override
    public void run() {
      try {
        mExchangeService.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010_SP1);
        CategoryList categories = mExchangeService.getCategoryList();
        for (Category category : categories.getCategories()) {
          // Matching here is by GUID only, unlike delete, which also accepts a name. With no match
          // the unchanged list is still written back.
          if (category.getGuid().equals(mCategory.guid)) {
            category.setColor(mCategory.color);
            category.setName(mCategory.name);
            break;
          }
        }
        mExchangeService.updateCategoryList(categories);
      } catch (ServiceException e) {
        handleError(e, mAccount, true);
      } finally {
        execute(new SyncCategoriesRunnable(mAccount, mStartId));
      }
    }
  }

  class SyncCategoriesRunnable implements Runnable {

    private int mStartId;
    private Account mAccount;
    private Service mExchangeService;

    public SyncCategoriesRunnable(Account mAccount, int startId) {
      this.mAccount = mAccount;
      this.mStartId = startId;
      this.mExchangeService = this.mAccount.makeExchangeService();
    }

    @Override
    public void run() {
      try {
        mExchangeService.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010_SP1);
        CategoryList categories = mExchangeService.getCategoryList();
        // The server list is handed to QueryHelper.syncCategories along with the account that owns
        // it.
        QueryHelper.syncCategories(categories.getCategories(), mAccount);
      } catch (Exception e) {
        handleError(e, mAccount, true);
      } finally {
        // Both events are broadcast whether the sync succeeded or not, so observers refresh in
        // either case.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name()));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_CATEGORIES_CHANGED.name()));

        // Per Android's stopSelf(startId) rule, this ends the service only if no newer start
        // request has arrived since this one.
        stopSelf(mStartId);
      }
    }
  }

}
