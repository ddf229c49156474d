package com.ixderia.secureemail.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator component (policies in xml/device_admin). DeviceAdminHelper asks
 * the user to activate it and, once it is active, wipes the device through the policy manager.
 */
public class SEDeviceAdminReceiver extends DeviceAdminReceiver {
}
