/*
 * Checks whether the device can reach the internet. isOnline runs a shell ping, retried once, and
 * falls back to an HTTP request. The Rx path wraps that check in NetworkCheckCallable.
 * checkInternetAsync runs it in a PingTask, which shows a progress dialog on a BaseActivity and
 * then calls the listener.
 */
package com.ixderia.secureemail.util;

import android.content.Context;

import com.app.task.BackgroundTask;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;

public class NetworkUtils  {

    public interface InternetCheckListener {
        void onInternetAvailable();
        void onInternetUnavailable();
    }


    /**
     * Blocks while the ping process runs and then, if needed, for up to about ten seconds of HTTP
     * connect and read timeouts.
     */
    public static boolean isOnline() {
       try {
            if (pingHost("ping.vendor.example", true)) {
                return true;
            }
            else {
                AppLogger.logDebug("NetworkUtils", "Ping check failed");
            }
        }
        catch (Exception ex) {
            // A failure to run ping is not fatal; the HTTP check below still decides.
            AppLogger.writeLog("NetworkUtils", "Ping is unreachable");
        }

        // Any HTTP response code counts as online; only an exception while connecting or reading
        // the status turns this false.
        boolean result = true;
        String hostAddress = "http://pingcheck.example";
        HttpURLConnection con = null;
        try {
            AppLogger.logDebug("NetworkUtils", "Checking " + hostAddress);
            URL url=new URL(hostAddress);
            con=(HttpURLConnection)url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.connect();
            int resp = con.getResponseCode();
            AppLogger.logDebug("NetworkUtils", "ResponseCode " + resp);
        }
        catch (Exception e) {
            result= false;
            AppLogger.writeLog("NetworkUtils", "Unable to resolve host");
        }
        finally {
            // Disconnecting in finally releases the connection whether or not the request threw.
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    public static Observable<Boolean> checkInternetObservable() {
        // Subscribers receive true, or an error carrying the ServiceException when offline.
        return Observable.fromCallable(NetworkCheckCallable.getInstance());
    }

    private static class PingTask extends BackgroundTask<Void, Integer, Boolean> {
        Context context;
        String url;
        InternetCheckListener listener;
        ProgressDialogFragment progressDialog;


        public PingTask(Context context, String url, InternetCheckListener listener) {
            this.listener = listener;
            this.context = context;
            this.url = url == null ? "http://pingcheck.example" : url;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Only a BaseActivity can host the dialog; with any other context the check runs
            // without progress UI.
            if (context instanceof BaseActivity) {
                progressDialog = ProgressDialogFragment.newInstance(R.string.check_internet_connection, 0);
                ((BaseActivity)context).showDialog(progressDialog, DialogType.PROGRESS_DIALOG.name());
            }
        }

        protected Boolean doInBackground(Void... params) {
            return isOnline();
        }

        protected void onPostExecute(Boolean result) {
            onConnectionResult(result);
        }

        protected void onConnectionResult(Boolean result) {
            // progressDialog is non-null only when onPreExecute showed it, so this closes just
            // that dialog.
            if (context != null && progressDialog != null) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity)context).closeDialog(progressDialog);
                }
            }

            if (listener != null) {
                if (result) {
                    listener.onInternetAvailable();
                }
                else {
                    listener.onInternetUnavailable();
                }
            }
        }

    }

    public static void checkInternetAsync(Context context, String url, InternetCheckListener listener) {
        new PingTask(context, url, listener).execute();
    }


    /**
     * Returns true when ping exits with 0. With repeat set, a failed attempt is tried once more
     * with repeat cleared, so at most two pings run; for example, exit 1 and then 0 gives true.
     */
    private static boolean pingHost(String server, boolean repeat) throws Exception  {
        int result = Runtime.getRuntime().exec("/system/bin/ping -c 1 " + server).waitFor();
        AppLogger.logDebug("NetworkUtils", "Ping result code " + result);
        return result == 0 || (repeat && pingHost(server, false));
    }

}
