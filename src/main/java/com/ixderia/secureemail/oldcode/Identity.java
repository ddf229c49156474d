/*
 * Mutable bean of six sender fields, each read and written only through its own getter and setter
 * with no checks, so any of them may be null; it is Serializable under a fixed version id.
 */
package com.ixderia.secureemail.oldcode;

import java.io.Serializable;

/**
 * A sender identity of an account: name and address shown as sender, signature, reply-to address
 * and a description to tell identities apart.
 */
public class Identity implements Serializable {
    /**
     * Pinned so serialized instances stay readable while the fields stay compatible; changing it
     * makes existing streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String mDescription;
    private String mName;
    private String mEmail;
    private String mSignature;
    /**
     * Set apart from mSignature, so a signature is kept even while this flag is false.
     */
    private boolean mSignatureUse;
    private String mReplyTo;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public boolean getSignatureUse() {
        return mSignatureUse;
    }

    public void setSignatureUse(boolean signatureUse) {
        mSignatureUse = signatureUse;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    @Override
    public String toString() {
        // Prints only name, email and description; signature, its flag and reply-to are left out.
        return "Identity{name=" + mName + ", email=" + mEmail + ", description=" + mDescription + "}";
    }
}
