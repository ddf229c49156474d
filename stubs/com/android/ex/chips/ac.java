// Stand-in for the recipient entry of the com.android.ex.chips library (not served by any registry).
package com.android.ex.chips;

import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

public class ac {

    private final String mDisplayName;
    private final String mDestination;
    private final boolean mIsValid;
    private Uri mPhotoThumbnailUri;
    private int mCount;

    private ac(String displayName, String destination, Uri photoThumbnailUri, boolean isValid) {
        // A missing name falls back to the address, so c() never returns null.
        mDisplayName = displayName == null ? destination : displayName;
        mDestination = destination;
        mPhotoThumbnailUri = photoThumbnailUri;
        mIsValid = isValid;
    }

    public static ac a(String displayName, String destination, Uri photoThumbnailUri, boolean isValid) {
        return new ac(displayName, destination, photoThumbnailUri, isValid);
    }

    /**
     * Parses "Name <address>" or a bare address; returns null when the text holds no address.
     */
    public static ac c(String address, boolean isValid) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
        if (tokens.length == 0 || TextUtils.isEmpty(tokens[0].getAddress())) {
            return null;
        }
        String name = tokens[0].getName();
        String destination = tokens[0].getAddress();
        return new ac(TextUtils.isEmpty(name) ? destination : name, destination, null, isValid);
    }

    /**
     * Orders by usage count, most used first.
     */
    public static int a(ac first, ac second) {
        return Integer.compare(second.mCount, first.mCount);
    }

    /**
     * Orders by display name, then by address, ignoring case.
     */
    public static int b(ac first, ac second) {
        int result = compareIgnoreCase(first.mDisplayName, second.mDisplayName);
        return result != 0 ? result : compareIgnoreCase(first.mDestination, second.mDestination);
    }

    private static int compareIgnoreCase(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareToIgnoreCase(second);
    }

    public void a(int count) {
        mCount = count;
    }

    public void a(Uri photoThumbnailUri) {
        mPhotoThumbnailUri = photoThumbnailUri;
    }

    public String c() {
        return mDisplayName;
    }

    public String d() {
        return mDestination;
    }

    public Uri k() {
        return mPhotoThumbnailUri;
    }

    /**
     * The text put into the recipient field: "Name <address>", or the bare address when the name
     * is empty or equals it.
     */
    @Override
    public String toString() {
        if (TextUtils.isEmpty(mDisplayName) || mDisplayName.equalsIgnoreCase(mDestination)) {
            return mDestination;
        }
        return mDisplayName + " <" + mDestination + ">";
    }

    // Count and photo change after entries are put into sets, so only name, address and validity
    // take part.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ac)) {
            return false;
        }
        ac other = (ac) o;
        return mIsValid == other.mIsValid
                && TextUtils.equals(mDisplayName, other.mDisplayName)
                && TextUtils.equals(mDestination, other.mDestination);
    }

    @Override
    public int hashCode() {
        int result = mDisplayName == null ? 0 : mDisplayName.hashCode();
        result = 31 * result + (mDestination == null ? 0 : mDestination.hashCode());
        return 31 * result + (mIsValid ? 1 : 0);
    }
}
