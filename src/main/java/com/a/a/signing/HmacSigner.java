/*
 * Computes an HMAC-SHA1 signature over a request base string, keyed by the consumer and token
 * secrets stored by the two setters, which must be called before sign for the secrets to count.
 */
package com.a.a.signing;

import com.taldador.client.ByteEncoder;
import com.taldador.client.OAuthEncoder;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSigner implements Signer {
  private String consumerSecret;
  private String tokenSecret;

  @Override
  public String getSignatureMethod() {
    return "HMAC-SHA1";
  }

  @Override
  public String sign(String baseString) throws GeneralSecurityException, UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    // A null secret adds nothing, so the key text is consumer secret, '&', token secret; e.g. "c"
    // and "t" give "c&t", and with neither set the key text is "&".
    if (consumerSecret != null) {
      sb.append(consumerSecret);
    }
    sb.append('&');
    if (tokenSecret != null) {
      sb.append(tokenSecret);
    }
    String keyString = sb.toString();
    
    SecretKeySpec key = new SecretKeySpec(OAuthEncoder.utf8Bytes(keyString), "HmacSHA1");
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(key);
    byte[] rawHashBytes = mac.doFinal(OAuthEncoder.utf8Bytes(baseString));
    // The digest becomes hex text, and the UTF-8 bytes of that text, not the raw digest, are what
    // ByteEncoder.encode receives.
    byte[] hexBytes = OAuthEncoder.toHex(rawHashBytes).getBytes("UTF-8");
    String hashString = new String(ByteEncoder.encode(hexBytes));
    return hashString;
  }

  @Override
  public void setConsumerSecret(String consumerSecret) {
    this.consumerSecret = consumerSecret;
  }

  @Override
  public void setTokenSecret(String tokenSecret) {
    this.tokenSecret = tokenSecret;
  }
}
