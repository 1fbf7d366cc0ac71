/*
 * Crypto helpers: an HMAC-SHA256 over a message under a raw key, and a source of random bytes.
 */
package com.hihonor.android.elnedor.hnsync;

import app.elnedor.utils.ElneDorLog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HmacUtil {
  /**
   * Takes the message first and the key second. Returns the 32-byte MAC, or null after logging if
   * the algorithm or key is rejected.
   */
  static byte[] hmacSha256(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2) {
    byte[] arrayOfByte = null;
    SecretKeySpec secretKeySpec = new SecretKeySpec(paramArrayOfbyte2, "HmacSHA256");
    try {
      Mac mac = Mac.getInstance("HMAC/SHA256");
      mac.init(secretKeySpec);
      paramArrayOfbyte2 = mac.doFinal(paramArrayOfbyte1);
    } catch (NoSuchAlgorithmException|InvalidKeyException noSuchAlgorithmException) {
      ElneDorLog.logError("Encrypt", noSuchAlgorithmException.getLocalizedMessage());
      paramArrayOfbyte2 = arrayOfByte;
    } 
    return paramArrayOfbyte2;
  }
  
  /**
   * Returns paramInt bytes from a new SecureRandom; 0 gives an empty array and a negative count
   * throws NegativeArraySizeException.
   */
  static byte[] randomBytes(int paramInt) {
    SecureRandom secureRandom = new SecureRandom();
    byte[] arrayOfByte = new byte[paramInt];
    secureRandom.nextBytes(arrayOfByte);
    return arrayOfByte;
  }
}
