/*
 * Erases the device and the app's data. wipeDevice either broadcasts a wipe request to SecureOS or
 * asks DevicePolicyManager to wipe. That second route needs SEDeviceAdminReceiver to be an active
 * admin, which requestDeviceAdmin and isDeviceAdminActive handle. wipeAndExit follows the device
 * wipe by clearing the app's own data, using ActivityManager.clearApplicationUserData from KitKat
 * on. Before KitKat, or when that call fails, it clears preferences, caches, provider content,
 * settings and account-manager entries by hand, then broadcasts a close event to open screens.
 */
package com.ixderia.secureemail.admin;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ixderia.securecontacts.SecurePackUtils;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.FileUtil;

import java.io.File;

public class DeviceAdminHelper
{
	/**
	 * Send wipe Intent to SecureOS, otherwise wipe the device through the device policy manager
	 */
	public static void wipeDevice(int wipeReason, String wipeDescription)
	{
		try
		{
			// Takes the application context from the singleton, so callers need not pass a
			// context.
			Context context = SecureEmailApplication.getInstance().getApplicationContext();

			if (isSecureOS())
			{
				Intent intent = new Intent("com.ixderia.action.WIPE_DEVICE");
				intent.putExtra("wipe_reason_code", wipeReason);
				intent.putExtra("wipe_reason_description", wipeDescription);
				// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages
				// that are in the stopped state.
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				context.sendBroadcast(intent);
			}
			else
			{
				DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				// wipeData throws SecurityException when this app is not an active device admin.
				// The catch below swallows that and any other failure, so the caller cannot tell
				// whether a wipe happened.
				dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
			}
		}
		catch(Exception e)
		{
			// well, can't do anything better
		}
	}
	
	/**
	 * Request Device Administrator unless running on SecureOS
	 */
	public static void requestDeviceAdmin(Context context, Fragment observingFragment, int requestCode)
    {
		// On SecureOS nothing is started, so observingFragment gets no onActivityResult for
		// requestCode.
		if (!isSecureOS())
		{
	        ComponentName deviceAdminReceiver = new ComponentName(context, SEDeviceAdminReceiver.class);
	        Intent callRegisterDeviceAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);  
	        callRegisterDeviceAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminReceiver);  
	        // The system admin prompt reports its outcome to the fragment's onActivityResult with
	        // requestCode.
	        observingFragment.startActivityForResult(callRegisterDeviceAdmin, requestCode);
		}

    }		
	
	/**
	 * @return true if underlying OS is SecureOS
	 */
	public static boolean isSecureOS()
	{
		return SecurePackUtils.isSecureOS(SecureEmailApplication.getInstance());
	}
    
    /**
     * @return true if Device Administrator policy is set
     */
    public static boolean isDeviceAdminActive(Context context)
    {
    	ComponentName deviceAdminReceiver = new ComponentName(context, SEDeviceAdminReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isAdminActive(deviceAdminReceiver);
    }
    
    /**
     * Wipe Data and close the app
     */
    public static void wipeAndExit(int wipeReason, String wipeDescription)
	{
		wipeDevice(wipeReason, wipeDescription);

    	Context context = SecureEmailApplication.getInstance().getApplicationContext();
		// clearApplicationUserData exists from KitKat, and when it succeeds the system stops the
		// app. The manual clean-up below therefore runs only before KitKat or when that call
		// returned false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !clearUserData(context))
		{
	        Toast.makeText(context, context.getString(R.string.secureemail_was_wiped), Toast.LENGTH_LONG).show();
	        clearAllData(context);
			Intent in = new Intent(AppEvent.SECUREEMAIL_CLOSE_ACTIVITY.name());
			// A local broadcast, received only by receivers registered in this process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(in);
		}
	}
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private static boolean clearUserData(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.clearApplicationUserData();
	}
    
    private static void deleteAllContent()
	{
    	SecureEmailApplication appContext = SecureEmailApplication.getInstance();
    	// Deletes on the provider's clearAllUri with no selection; the row count is only logged.
    	int count = appContext.getContentResolver().delete(SecureEmailContentProvider.clearAllUri, null, null);
    	Log.d("", "deleted " + count);
	}
    
    private static void clearAllData(Context context)
    {
        // Accounts are read before clearPreferences runs, so the loop at the end still holds the
        // objects to remove from the account manager.
        Account[] accounts = Preferences.getPreferences(context).getAccounts();
        clearPreferences(context);
        clearCacheDirs(context);
        deleteAllContent();
        AppSettings.clearSettings();
        for(int i = 0; i < accounts.length; i++)
        {
            accounts[i].removeFromAccountManager(context);
        }
    }
    
    private static void clearPreferences(Context context)
	{
		// commit writes synchronously, so each preference file is cleared before the following
		// steps run.
		Preferences.getPreferences(context).getPreferences().edit().clear().commit();
		context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("securepack", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("Signup", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit().clear().commit();
	}
    
    private static void clearCacheDirs(Context context)
	{
		// Any exception ends the clean-up silently, so a failure on the internal cache also skips
		// the external one.
		try
		{
			File cacheDir = context.getCacheDir();

			// Both getters may return null, for example getExternalCacheDir when external storage
			// is not available, so each directory is checked on its own.
			if (cacheDir != null)
			{
				FileUtil.deleteRecursively(cacheDir);
				Log.e("CacheDir", cacheDir.getAbsolutePath());
			}

			File externalCacheDir = context.getExternalCacheDir();

			if (externalCacheDir != null)
			{
				FileUtil.deleteRecursively(externalCacheDir);
				Log.e("ExternalCacheDir", externalCacheDir.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
		}
	}
}
