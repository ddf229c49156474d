// Stand-in for the purchase record of the app store's in-app billing sample code (not served by any registry).
package com.android.billing;

public class f {

    private final String mSku;
    private final String mToken;

    public f(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public String a() {
        return mSku;
    }

    public String b() {
        return mToken;
    }
}
