/*
 * Supplies the fixed app name and id through AppIdentity as one shared instance, built lazily when
 * getInstance first loads the holder class.
 */
package com.taldador.client;

import com.ixderia.billing.AppIdentity;

public class AppCredentials implements AppIdentity {

    private AppCredentials() {
    }

    private static final class InstanceHolder {

        static final AppCredentials INSTANCE = new AppCredentials();
    }

    @Override
    public String getAppName() {
        return "secure_email";
    }

    @Override
    public String getAppId() {
        return "YOUR_APP_ID";
    }

    public static AppCredentials getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
