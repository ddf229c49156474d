/*
 * Filters Exchange items for one account: test casts each element to Item and returns
 * MailSyncDb.isNewItem for the account bound at creation, so it can serve as a java8.util stream
 * filter.
 */
package com.ixderia.secureemail.database.sync;

import com.ixderia.secureemail.oldcode.Account;
import com.independentsoft.exchange.Item;

import java8.util.function.Predicate;

/**
 * Predicate over exchange items, bound to an account.
 */
final class AccountItemFilter implements Predicate {
	private final Account account;

	private AccountItemFilter(Account account) {
		this.account = account;
	}

	public static Predicate forAccount(Account account) {
		return new AccountItemFilter(account);
	}

	@Override
	public boolean test(Object t) {
		return MailSyncDb.isNewItem(account, (Item) t);
	}
}
