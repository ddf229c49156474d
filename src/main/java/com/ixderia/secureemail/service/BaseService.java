/*
 * Base class for the app's started services: a main-thread handler for toasts, a local-broadcast
 * listener that stops the service when accounts change, and error handling that turns failures
 * into snackbar broadcasts. onCreate registers the account-change receiver and onDestroy
 * unregisters it, so subclasses that override either must still call super. handleError logs the
 * exception and maps Exchange errors to a user message through getErrorMessage. On authorization
 * failures it also re-verifies the account's credentials in the background, and the service stops
 * when that check completes.
 */
package com.ixderia.secureemail.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AccountVerifier;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.ServiceException;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseService extends Service {

  protected Handler mHandler;

  /**
   * Any SECUREEMAIL_ACCOUNTS_CHANGED broadcast, not only a removal, runs onKill and then stops the
   * whole service, whatever start requests are still pending.
   */
  private BroadcastReceiver mAccountRemovedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onKill();
      stopSelf();
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the services are driven only through startService
    // intents.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The handler is bound to the main looper so showToast can be called from worker threads,
    // since a Toast needs a thread with a looper.
    mHandler = new Handler(Looper.getMainLooper());
    LocalBroadcastManager.getInstance(this).registerReceiver(mAccountRemovedReceiver, new IntentFilter(AppEvent.SECUREEMAIL_ACCOUNTS_CHANGED.name()));
  }

  @Override
  public void onDestroy() {
    // This undoes the registration made in onCreate, before the service is torn down.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mAccountRemovedReceiver);
    super.onDestroy();
  }

  protected void showToast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(BaseService.this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

  protected void showSnack(String message) {
    // Nothing is drawn here; the text travels in the MESSAGE extra to whichever receiver listens
    // for SECUREEMAIL_SHOW_SNACKBAR_MESSAGE.
    Intent intent = new Intent(AppEvent.SECUREEMAIL_SHOW_SNACKBAR_MESSAGE.name());
    intent.putExtra(ExtraKey.MESSAGE.name(), message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }


  protected void setUserIdentifier(String identifier) {
  }

  /**
   * Stops the given start request and returns START_NOT_STICKY, so the service is not restarted after being killed
   *
   * @return START_NOT_STICKY
   */
  public int returnDropService(int startId) {
    // Android's stopSelf(startId) stops the service only if startId is the most recent start
    // request, so later requests keep it running.
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  /**
   * Returns true only when the message names an authorization failure, meaning a background
   * credential check was started; that path needs a non-null account. showMessage gates both
   * snackbars.
   */
  protected boolean handleError(Exception e, Account account, final boolean showMessage) {
    AppLogger.logError(e);

    if (showMessage) {
      if (e instanceof ServiceException) {
        ServiceException ex = (ServiceException) e;
        String errorMessage = getErrorMessage(ex);
        // An empty result suppresses the snackbar. For example, "Access is denied" maps to ""
        // here, and the branch below reports it instead.
        if (!StringUtils.isNullOrEmpty(errorMessage)) {
          showSnack(errorMessage);
        }
      }
    }
    // On authorization errors the account credentials are verified again
    if (!StringUtils.isNullOrEmpty(e.getMessage()) && (e.getMessage().contains("Unauthorized")
            || e.getMessage().contains("Access is denied"))) {
      // The check runs on the io scheduler. Both callbacks stop the whole service, so other start
      // requests end with it.
      AccountVerifier.verifyCredentials(account)
              .observeOn(Schedulers.io())
              .subscribeOn(Schedulers.io())
              .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean verified) {
                  if (!verified) {
                    // A failed verification clears every notification for this account.
                    SecureEmailApplication.getNotificationController(account.getUuid()).clearAll();
                    if (showMessage)
                      showSnack(getString(R.string.exchange_server_error_unauthorized));
                  }
                  stopSelf();
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  AppLogger.logError(new Exception(throwable));
                  stopSelf();
                }
              });
      return true;
    }
    return false;
  }

  String getErrorMessage(ServiceException e) {
    String msg = e.getMessage();
    // The order of the checks matters. Null or empty gives the default message; an exact "No
    // internet connection available" gives the offline text; "concurrent connections" gives
    // too-many-connections; not-found and authorization texts give "" so nothing is shown;
    // anything else gives the default.
    if (StringUtils.isNullOrEmpty(msg))
      return getString(R.string.exchange_server_error_default);
    else if (msg.equals("No internet connection available"))
      return getString(R.string.no_internet_connection_available);
    else if (msg.contains("You have exceeded the available concurrent connections"))
      return getString(R.string.exchange_server_error_too_many_connections);
    else if (msg.contains("The specified object was not found in the store")
            || msg.contains("Unauthorized") || msg.contains("Access is denied"))
      return "";
    else
      return getString(R.string.exchange_server_error_default);
  }

  /**
   * An empty hook that the account-change receiver calls just before stopSelf.
   */
  public void onKill() {
  }

}
