/*
 * A progress callback that receives how many contacts were processed out of the total.
 */
package com.ixderia.secureemail.database.sync;

public interface UpdateListener {
	void onUpdate(int contactsProcessed, int contactsTotal);
}
