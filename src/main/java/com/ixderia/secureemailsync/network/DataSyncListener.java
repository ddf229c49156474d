package com.ixderia.secureemailsync.network;

import java.util.ArrayList;

import com.ixderia.secureemailsync.gpg.KeyInfo;

public interface DataSyncListener {

  /**
   * Asks for the connection PIN
   */
  void requestPin();

  /**
   * Result of checking the proposed PIN
   */
  void checkPinResult(boolean success, String reason);

  void getKeyInfoResult(ArrayList<KeyInfo> yourKeys);

  void getKeyResult(String key, boolean success);

  void saveKeyResult(boolean success, boolean conflict);

  void error(String message, boolean destroy);

}
