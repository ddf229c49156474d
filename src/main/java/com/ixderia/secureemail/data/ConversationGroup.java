/*
 * Serializable group record holding naming strings, a Long-keyed ImportState map, one BackupState
 * and an enabled flag, plus an ordering helper.
 */
package com.ixderia.secureemail.data;

import com.ixderia.secureemail.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;

public class ConversationGroup implements Serializable {
	public enum ImportState {
		NOT_IMPORTED, PRESENT, IMPORTED, PUBLIC_IMPORTED, PUBLIC_PRESENT
	}

	public enum BackupState {
		SECUREOS, PRESENT, NOT_PRESENT, RESTORED, RESTORE_ERROR, NONE
	}

	public String displayName;
	public String folderName;
	public String server;
	public String account;
	public String sortKey;
	public HashMap<Long, ImportState> messages = new HashMap<Long, ImportState>();
	public BackupState state = BackupState.NONE;
	public boolean enabled = true;

	/**
	 * Orders by BackupState declaration order, SECUREOS first and NONE last. Equal states fall
	 * back to sortKey only when both keys are non-empty; otherwise they compare as equal.
	 */
	public int compareByState(ConversationGroup other) {
		int result = this.state.compareTo(other.state);

		if (result == 0 && !StringUtils.isNullOrEmpty(this.sortKey) && !StringUtils.isNullOrEmpty(other.sortKey)) {
			return sortKey.compareTo(other.sortKey);
		}

		return result;
	}

}
