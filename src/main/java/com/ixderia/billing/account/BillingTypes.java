/*
 * Groups shared billing constants with the state enums used by billing code; the deprecated
 * BASE_URL uses a fixed host, while AccountClient derives its base URL per account.
 */
package com.ixderia.billing.account;

public final class BillingTypes {

    public static final class ApiConstants {
        @Deprecated
        public static final String BASE_URL = String.format("https://%s/api.php/", "billing.example");
    }

    public enum SubscriptionState {
        Pending, Active, Fail, Creating;
    }

    public enum VerificationState {
        NOT_CREATED, NOT_VERIFIED, VERIFIED;
    }

    public enum GoogleSubscriptionState {
        NO_SUBSCRIBE_GOOGLE, ACTIVE_GOOGLE, UNSUBSCRIBED_GOOGLE, EXPIRED_GOOGLE, ACTIVE_WHMCS, EXPIRED_WHMCS
    }
}
