/*
 * A stateless, shared comparator that casts both arguments to Item and orders them by
 * MailSyncDb.compareNewestFirst; an argument that is not an Item throws ClassCastException.
 */
package com.ixderia.secureemail.database.sync;

import com.independentsoft.exchange.Item;

import java.util.Comparator;

final class ItemComparator implements Comparator {
	private static final ItemComparator INSTANCE = new ItemComparator();

	private ItemComparator() {
	}

	public static Comparator getInstance() {
		return INSTANCE;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return MailSyncDb.compareNewestFirst((Item) o1, (Item) o2);
	}
}
