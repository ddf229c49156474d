// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public enum StandardFolder {
    MAILBOX_ROOT, INBOX, SENT_ITEMS, DRAFTS, OUTBOX, DELETED_ITEMS, JUNK_EMAIL, CONTACTS, CALENDAR, NOTES, JOURNAL, TASKS
}
