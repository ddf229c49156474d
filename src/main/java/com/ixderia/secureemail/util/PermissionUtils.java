/*
 * Manages the app's runtime permissions. PERMISSIONS lists what the app may ask for, and
 * hasPermission and getUngrantedPermissions report grant state, with everything treated as granted
 * before Android M. The requestPermissions overloads ask only for missing permissions, using
 * request code 19. buildDeniedMessage turns a result array into one user-facing sentence.
 */
package com.ixderia.secureemail.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ixderia.secureemail.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Filled once by the static block; before API 16 it omits READ_EXTERNAL_STORAGE and
     * SYSTEM_ALERT_WINDOW.
     */
    public static String[] PERMISSIONS;

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            PERMISSIONS = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.CAMERA,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.SYSTEM_ALERT_WINDOW
                    };
        }
        else {
            PERMISSIONS = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.CAMERA,
                    Manifest.permission.GET_ACCOUNTS
                    };
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Before Android M permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns only requested permissions that also appear in PERMISSIONS and are not yet granted.
     * Unknown names are dropped, a name repeated in the input is reported twice, and below Android
     * M the list is always empty.
     */
    public static List<String> getUngrantedPermissions(Context context, String ... permissions) {
        List<String> res = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permissionToGrant : permissions) {
                for (String permission : PERMISSIONS) {
                    if (permission.equals(permissionToGrant) && !hasPermission(context, permission)) {
                        res.add(permission);
                    }
                }
            }
        }
        return res;
    }

    public static void requestPermissions(Activity activity, List<String> permissions) {
        // Converts to an array and defers to the varargs overload, which does the filtering.
        String[] permissionsArray = new String[permissions.size()];
        permissionsArray = permissions.toArray(permissionsArray);
        requestPermissions(activity, permissionsArray);
    }

    public static void requestPermissions(Activity activity, String ... permissions) {
        List<String> ungrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                ungrantedPermissions.add(permission);
            }
        }

        // Skips the system request when everything is already granted; the result arrives in the
        // activity's permission callback under request code 19.
        if (ungrantedPermissions.size() > 0) {
            String[] requestedPermissions = new String[ungrantedPermissions.size()];
            requestedPermissions = ungrantedPermissions.toArray(requestedPermissions);
            ActivityCompat.requestPermissions(activity, requestedPermissions, 19);
        }

    }

    public static void requestAllPermissions(Activity activity) {
        List<String> permissions = new ArrayList<>();
        // Already granted entries are dropped later by requestPermissions.
        for (String permission : PermissionUtils.PERMISSIONS) {
            // The overlay permission is granted from system settings, not by a runtime request.
            if (!Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                permissions.add(permission);
            }
        }
        requestPermissions(activity, permissions);
    }


    /**
     * permissions and grantResults are parallel arrays matched by index. Each denied camera,
     * contacts or storage entry adds a phrase, separated by a comma and newline, and other
     * permissions add nothing. With no phrase the result is null; otherwise the phrases fill the
     * you_have_denied_permission format.
     */
    public static String buildDeniedMessage(Context context, String[] permissions, int[] grantResults) {
        int index = 0;
        String deniedMessage = "";

        for (String permission : permissions) {
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {

                switch (permission) {
                    case Manifest.permission.CAMERA: {
                        if (!deniedMessage.isEmpty()) {
                            deniedMessage += ", \n";
                        }
                        deniedMessage += context.getString(R.string.access_take_pictures_video);
                        break;
                    }

                    case Manifest.permission.READ_CONTACTS:
                    case Manifest.permission.WRITE_CONTACTS: {
                        if (!deniedMessage.isEmpty()) {
                            deniedMessage += ", \n";
                        }
                        deniedMessage += context.getString(R.string.access_contacts);
                        break;
                    }

                    // Read and write storage share one phrase, so the contains check keeps it from
                    // appearing twice; for example, both denied plus CAMERA yields the camera
                    // phrase and then the files phrase once.
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                        String filesMessage = context.getString(R.string.access_photos_media_files);
                        if (!deniedMessage.contains(filesMessage) ) {
                            if (!deniedMessage.isEmpty()) {
                                deniedMessage += ", \n";
                            }
                            deniedMessage += filesMessage;
                        }
                        break;
                    }

                }
            }
            ++index;
        }

        return !deniedMessage.isEmpty() ? String.format(context.getString(R.string.you_have_denied_permission), deniedMessage) : null;
    }



}
