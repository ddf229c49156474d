/*
 * Singleton comparator that delegates to FolderItem.compareTo. It lets Collections.sort order
 * folder items, since FolderItem does not implement Comparable itself.
 */
package com.ixderia.secureemail.adapter;

import java.util.Comparator;

final class FolderComparator implements Comparator<FolderSelectAdapter.FolderItem>
{
	private static final FolderComparator INSTANCE = new FolderComparator();
	private FolderComparator() {}

	public static Comparator<FolderSelectAdapter.FolderItem> getInstance()
	{
		return INSTANCE;
	}

	@Override
	public int compare(FolderSelectAdapter.FolderItem lhs, FolderSelectAdapter.FolderItem rhs)
	{
		return lhs.compareTo(rhs);
	}
}
