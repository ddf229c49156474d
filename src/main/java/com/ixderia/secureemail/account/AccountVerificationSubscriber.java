/*
 * Handles the result of one account's credential check. It first clears the account from
 * AccountVerifier's pending set. When the Boolean result is false, it asks that account's
 * notification controller to show a password mismatch.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

import rx.functions.Action1;

final class AccountVerificationSubscriber implements Action1 {
    private final Account account;

    private AccountVerificationSubscriber(Account account) {
        this.account = account;
    }

    public static Action1 create(Account account) {
        return new AccountVerificationSubscriber(account);
    }

    @Override
    public void call(Object item) {
        AccountVerifier.pendingAccounts.remove(account);
        boolean isConnectionIssue = (Boolean) item;
        if (!isConnectionIssue) {
            SecureEmailApplication.getNotificationController(account.getUuid()).showPasswordMismatch();
        }
    }
}
