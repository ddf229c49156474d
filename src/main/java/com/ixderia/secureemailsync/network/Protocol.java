package com.ixderia.secureemailsync.network;

/**
* Field names and commands of the sync protocol
*/
public interface Protocol {
  enum Key {
    command,
    data,
    userId,
    hasPublic,
    hasPrivate,
    keyId,
    key,
    deviceType,
    login,
    address,
    bitrate,
    result
  }

  enum Command {
    pin,
    getKeyInfo,
    getKey,
    saveKey,
    error
  }
}
