package com.a.a.signing;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * A method to create an {@code oauth_signature} for a request
 */
public interface Signer {
  /**
   * Return the name of the signature method used
   * 
   * @return method name. For instance, {@code "HMAC-SHA1"}
   */
  String getSignatureMethod();
  
  /**
   * Create the signature
   * 
   * @param baseString the base string for the request
   * @return signature
   * @throws GeneralSecurityException signature creation error
   * @throws UnsupportedEncodingException signature creation error
   */
  String sign(String baseString) throws GeneralSecurityException, UnsupportedEncodingException;
  
  /**
   * Set the client's consumer secret for use signing
   * 
   * @param consumerSecret the client's consumer secret
   */
  void setConsumerSecret(String consumerSecret);
  
  /**
   * Set the client's token secret for use signing
   * 
   * @param tokenSecret the client's token secret
   */
  void setTokenSecret(String tokenSecret);
}
