/*
 * Maps MessageState ordinals to fixed case numbers: DELETED to 1 and NEW to 2. Every other state
 * stays 0, and a constant absent at run time is skipped by its NoSuchFieldError catch.
 */
package com.ixderia.secureemail.database.sync;

import com.ixderia.secureemail.database.SystemFolders.MessageState;

/*package*/ class SyncStateSwitchMap {
	/*package*/ static final int[] $SwitchMap$com$ixderia$secureemail$database$DatabaseState$MessageState;

	static {
		// Initialize my map.
		$SwitchMap$com$ixderia$secureemail$database$DatabaseState$MessageState = new int[MessageState.values().length];
		try {
			// Register value in map.
			$SwitchMap$com$ixderia$secureemail$database$DatabaseState$MessageState[MessageState.DELETED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			// Register value in map.
			$SwitchMap$com$ixderia$secureemail$database$DatabaseState$MessageState[MessageState.NEW.ordinal()] = 2;
		} catch (NoSuchFieldError e2) {
		}

	}
}
