/*
 * Serializable value object describing one key, filled through setters or from a JSON object whose
 * field names come from Protocol.Key. fromJson requires five fields and reads only those five, so
 * userPresent stays false and the placement stays null until a caller sets them; toString prints
 * every field.
 */
package com.ixderia.secureemailsync.gpg;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixderia.secureemailsync.network.Protocol;

public class KeyInfo implements Serializable {

  private String keyId;
  private String userId;
  private boolean userPresent = false;
  private boolean hasPublic;
  private boolean hasPrivate;
  private int bitrate;
  /**
   * Where the key is held; fromJson leaves it null, and DataSyncService.parseKeyInfos sets
   * computer on each key it parses.
   */
  private Placement mPacement;

  public KeyInfo(){

  }

  public void setBitrate(int bitrate) {
    this.bitrate = bitrate;
  }

  public String getKeyId() {
    return keyId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }


  public void setHasPublic(boolean hasPublic) {
    this.hasPublic = hasPublic;
  }

  public boolean getHasPrivate() {
    return hasPrivate;
  }

  public void setHasPrivate(boolean hasPrivate) {
    this.hasPrivate = hasPrivate;
  }

  public void setPlacement(Placement p){
    mPacement=p;
  }
  public void setUserPresent(boolean present) {
    userPresent = present;
  }

  public boolean getUserPresent() {
    return userPresent;
  }

  public Placement getPlacement() {
    return mPacement;
  }

  public static KeyInfo fromJson(JSONObject object) throws JSONException{
    KeyInfo k = new KeyInfo();
    // A missing field raises the unchecked IllegalArgumentException rather than JSONException.
    if (!object.has(Protocol.Key.keyId.name())||
        !object.has(Protocol.Key.userId.name())||
        !object.has(Protocol.Key.hasPrivate.name())||
        !object.has(Protocol.Key.hasPublic.name())||
        !object.has(Protocol.Key.bitrate.name()))
      throw new IllegalArgumentException("JSONObject is not a key info");

    k.setUserId(object.getString(Protocol.Key.userId.name()));
    k.setKeyId(object.getString(Protocol.Key.keyId.name()));
    // Only presence is checked above, so a wrongly typed value such as the text "yes" for
    // hasPublic still fails here with JSONException.
    k.setHasPublic(object.getBoolean(Protocol.Key.hasPublic.name()));
    k.setHasPrivate(object.getBoolean(Protocol.Key.hasPrivate.name())  );
    k.setBitrate(object.getInt(Protocol.Key.bitrate.name()));
    return k;
  }

  @Override
  public String toString() {
    return "KeyInfo{" +
        "keyId='" + keyId + '\'' +
        ", userId='" + userId + '\'' +
        ", userPresent=" + userPresent +
        ", hasPublic=" + hasPublic +
        ", hasPrivate=" + hasPrivate +
        ", bitrate=" + bitrate +
        ", mPacement=" + mPacement +
        '}';
  }

  public enum Placement {
    computer, phone, both
  }
}
