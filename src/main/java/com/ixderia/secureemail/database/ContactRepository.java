package com.ixderia.secureemail.database;

/**
 * Holds the contact store under the name the contact screens use; it is the sync ContactStore.
 */
public class ContactRepository {

    public static class ContactStore extends com.ixderia.secureemail.database.sync.ContactStore {
    }
}
