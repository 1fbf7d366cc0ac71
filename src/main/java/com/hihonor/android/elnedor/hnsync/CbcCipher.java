/*
 * Encrypts and decrypts byte arrays with AES-CBC/PKCS5. The 16-byte key and 16-byte IV come from a
 * root key, which is rebuilt on each use from two fixed Base64 strings and a cached string
 * resource. On the root-key path, HMAC-SHA256 of a caller-supplied input under the root key gives
 * 32 bytes that are split into key and IV. On the password path, PBKDF2 salted with the root key
 * first unwraps a stored blob, and the blob's first 32 bytes then key the payload. Key and IV
 * buffers are zeroed after every cipher call.
 */
package com.hihonor.android.elnedor.hnsync;

import android.util.Base64;

import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class CbcCipher {
  /**
   * Filled from a string resource on first use by getSyncKeyString, then reused by every later
   * root-key build.
   */
  private static String cachedRootKey = null;
  
  /**
   * 256 bits gives 32 bytes of PBKDF2 output, split into a 16-byte AES key and a 16-byte IV.
   */
  private static int KEY_LENGTH_BITS = 256;
  
  private static int PBKDF2_ITERATIONS = 10;
  
  /**
   * Uses the second argument as AES key and the third as IV. Both arrays are zeroed in finally, on
   * success or failure, so callers must pass arrays they no longer need. A null argument or any
   * cipher error, such as bad padding from a wrong key, becomes CryptoException.
   */
  private static byte[] aesDecrypt(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3) throws CryptoException {
    if (paramArrayOfbyte1 != null && paramArrayOfbyte2 != null) {
      if (paramArrayOfbyte3 != null) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(paramArrayOfbyte2, "AES");
        try {
          Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
          // Mode 2 is Cipher.DECRYPT_MODE.
          cipher.init(2, secretKeySpec, new IvParameterSpec(paramArrayOfbyte3));
          paramArrayOfbyte1 = cipher.doFinal(paramArrayOfbyte1);
          return paramArrayOfbyte1;
        } catch (GeneralSecurityException generalSecurityException) {
          throw new CryptoException("decrypt fail");
        } finally {
          Arrays.fill(paramArrayOfbyte2, (byte)0);
          Arrays.fill(paramArrayOfbyte3, (byte)0);
        } 
      } 
      throw new CryptoException("illegal argument!");
    } 
    throw new CryptoException("illegal argument!");
  }
  
  /**
   * Encrypt-mode mirror of aesDecrypt, also wiping key and IV. PKCS5 always pads, so output is the
   * input rounded up to the next multiple of 16: 20 bytes give 32, and 16 bytes also give 32.
   */
  private static byte[] aesEncrypt(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3) throws CryptoException {
    if (paramArrayOfbyte1 != null && paramArrayOfbyte2 != null && paramArrayOfbyte3 != null) {
      try {
        SecretKeySpec secretKeySpec = new SecretKeySpec(paramArrayOfbyte2, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, secretKeySpec, new IvParameterSpec(paramArrayOfbyte3));
        paramArrayOfbyte1 = cipher.doFinal(paramArrayOfbyte1);
        return paramArrayOfbyte1;
      } catch (GeneralSecurityException generalSecurityException) {
        throw new CryptoException("encrypt fail");
      } finally {
        Arrays.fill(paramArrayOfbyte2, (byte)0);
        Arrays.fill(paramArrayOfbyte3, (byte)0);
      } 
    } 
    ElneDorLog.logError("EncryptCBC", "encrypt Key null");
    throw new CryptoException("illegal argument");
  }
  
  /**
   * Takes HMAC-SHA256 of the first argument keyed by the root key. MAC bytes 0-15 go to the third
   * argument and bytes 16-31 to the second. Callers then use the third as AES key and the second
   * as IV.
   */
  private static void deriveRootIvAndKey(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3) throws CryptoException {
    byte[] arrayOfByte1 = generateRootKey("ROOT_KEY_PART_ONE_PLACEHOLDER", "ROOT_KEY_PART_TWO_PLACEHOLDER", getSyncKeyString());
    byte[] arrayOfByte2 = HmacUtil.hmacSha256(paramArrayOfbyte1, arrayOfByte1);
    System.arraycopy(arrayOfByte2, 0, paramArrayOfbyte3, 0, 16);
    System.arraycopy(arrayOfByte2, 16, paramArrayOfbyte2, 0, 16);
    // The root key is only needed for the MAC, so it is wiped at once.
    Arrays.fill(arrayOfByte1, (byte)0);
  }
  
  /**
   * PBKDF2 over the Base64 text of the first argument, salted with the root key, gives 32 bytes:
   * the first half is the AES key and the second half the IV used to decrypt the second argument.
   */
  private static byte[] deriveKeyFromPassword(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2) throws NoSuchAlgorithmException, InvalidKeySpecException, CryptoException {
    byte[] arrayOfByte1 = generateRootKey("ROOT_KEY_PART_ONE_PLACEHOLDER", "ROOT_KEY_PART_TWO_PLACEHOLDER", getSyncKeyString());
    byte[] arrayOfByte2 = deriveKeyPbkdf2(arrayOfByte1, Base64.encodeToString(paramArrayOfbyte1, 0));
    Arrays.fill(arrayOfByte1, (byte)0);
    byte[] arrayOfByte3 = new byte[16];
    arrayOfByte1 = new byte[16];
    // arrayOfByte3 receives bytes 0-15 (key) and arrayOfByte1 receives bytes 16-31 (IV).
    splitKeyMaterial(arrayOfByte2, arrayOfByte1, arrayOfByte3);
    Arrays.fill(arrayOfByte2, (byte)0);
    return aesDecrypt(paramArrayOfbyte2, arrayOfByte3, arrayOfByte1);
  }
  
  /**
   * Two steps: the third argument is unwrapped with the password-derived key, and the unwrapped
   * bytes must be at least 32 long because they then give the key and IV for decrypting the first
   * argument.
   */
  public static byte[] decryptWithPassword(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3) throws NoSuchAlgorithmException, InvalidKeySpecException, CryptoException {
    byte[] arrayOfByte = deriveKeyFromPassword(paramArrayOfbyte2, paramArrayOfbyte3);
    paramArrayOfbyte3 = new byte[16];
    paramArrayOfbyte2 = new byte[16];
    // paramArrayOfbyte2 gets bytes 0-15 as key and paramArrayOfbyte3 gets bytes 16-31 as IV; the
    // source is wiped next, since only the copies are needed.
    splitKeyMaterial(arrayOfByte, paramArrayOfbyte3, paramArrayOfbyte2);
    Arrays.fill(arrayOfByte, (byte)0);
    return aesDecrypt(paramArrayOfbyte1, paramArrayOfbyte2, paramArrayOfbyte3);
  }
  
  /**
   * Reversing encryptWithRootKey requires the same second argument, because the key and IV are
   * derived from it.
   */
  public static byte[] decryptWithRootKey(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2) throws CryptoException {
    byte[] arrayOfByte1 = new byte[16];
    byte[] arrayOfByte2 = new byte[16];
    deriveRootIvAndKey(paramArrayOfbyte2, arrayOfByte2, arrayOfByte1);
    return aesDecrypt(paramArrayOfbyte1, arrayOfByte1, arrayOfByte2);
  }
  
  /**
   * Null salt or password returns an empty array. Otherwise it returns 32 bytes from PBKDF2 with
   * HMAC-SHA256 over 10 iterations, with the byte array as salt.
   */
  public static byte[] deriveKeyPbkdf2(byte[] paramArrayOfbyte, String paramString) throws NoSuchAlgorithmException, InvalidKeySpecException, CryptoException {
    return (paramArrayOfbyte == null || paramString == null) ? new byte[0] : SecretKeyFactory.getInstance("PBKDF2withHmacSHA256").generateSecret(new PBEKeySpec(paramString.toCharArray(), paramArrayOfbyte, PBKDF2_ITERATIONS, KEY_LENGTH_BITS)).getEncoded();
  }
  
  public static byte[] encryptWithRootKey(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2) throws CryptoException {
    byte[] arrayOfByte1 = new byte[16];
    byte[] arrayOfByte2 = new byte[16];
    deriveRootIvAndKey(paramArrayOfbyte2, arrayOfByte2, arrayOfByte1);
    return aesEncrypt(paramArrayOfbyte1, arrayOfByte1, arrayOfByte2);
  }
  
  // Combines the three Base64 key parts by rotating and XOR-ing them.
  private static byte[] generateRootKey(String paramString1, String paramString2, String paramString3) throws CryptoException {
    // A null part is logged and rejected before any decoding.
    ElneDorLog.detailLog("EncryptCBC", "generateRootKey");
    if (paramString1 == null || paramString2 == null || paramString3 == null) {
      ElneDorLog.logError("EncryptCBC", "rootKey is null!");
      throw new CryptoException("null key!");
    } 
    byte[] arrayOfByte1;
    byte[] arrayOfByte2;
    byte[] arrayOfByte3;
    try {
      // Flag 0 is Base64.DEFAULT; malformed text throws IllegalArgumentException, which is mapped
      // to CryptoException below.
      arrayOfByte1 = Base64.decode(paramString1, 0);
      arrayOfByte2 = Base64.decode(paramString2, 0);
      arrayOfByte3 = Base64.decode(paramString3, 0);
    } catch (IllegalArgumentException e) {
      ElneDorLog.logError("EncryptCBC", "generateRootKey root key is not Base64");
      throw new CryptoException("invalid value");
    }
    // Each part must decode to at least 16 bytes. For 16-byte parts A, B and C, result byte 5 is
    // A[3] ^ B[0] ^ C[5]: rotateLeft by 3 moves A[3] to index 0, and rotateRight by 5 moves index
    // 0 to 5.
    if (arrayOfByte1.length >= 16 && arrayOfByte2.length >= 16 && arrayOfByte3.length >= 16)
      return xorBytes(rotateRight(xorBytes(rotateLeft(arrayOfByte1, 3), arrayOfByte2), 5), arrayOfByte3); 
    ElneDorLog.logError("EncryptCBC", "generateRootKey root key is invalid value");
    throw new CryptoException("invalid value");
  }
  
  /**
   * Requires HnSyncUtil.getContext() to be non-null on the first call only; later calls return the
   * cached value.
   */
  private static String getSyncKeyString() {
    if (cachedRootKey == null)
      cachedRootKey = HnSyncUtil.getContext().getResources().getString(R.string.hwsync_c3_key); 
    return cachedRootKey;
  }
  
  /**
   * Sets output[i] = input[(i + paramInt) mod n]. With n = 16 and shift 3, output[0] is input[3]
   * and output[13] is input[0].
   */
  private static byte[] rotateLeft(byte[] paramArrayOfbyte, int paramInt) {
    byte[] arrayOfByte = new byte[paramArrayOfbyte.length];
    System.arraycopy(paramArrayOfbyte, paramInt, arrayOfByte, 0, paramArrayOfbyte.length - paramInt);
    System.arraycopy(paramArrayOfbyte, 0, arrayOfByte, paramArrayOfbyte.length - paramInt, paramInt);
    return arrayOfByte;
  }
  
  /**
   * input[i] lands at output[(i + paramInt) mod n]. With n = 16 and shift 5, input[0] goes to
   * output[5] and input[11] to output[0].
   */
  private static byte[] rotateRight(byte[] paramArrayOfbyte, int paramInt) {
    byte[] arrayOfByte = new byte[paramArrayOfbyte.length];
    System.arraycopy(paramArrayOfbyte, 0, arrayOfByte, paramInt, paramArrayOfbyte.length - paramInt);
    System.arraycopy(paramArrayOfbyte, paramArrayOfbyte.length - paramInt, arrayOfByte, 0, paramInt);
    return arrayOfByte;
  }
  
  /**
   * Source bytes 0-15 go to the third argument and bytes 16-31 to the second; the source must hold
   * at least 32 bytes.
   */
  private static void splitKeyMaterial(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3) {
    System.arraycopy(paramArrayOfbyte1, 0, paramArrayOfbyte3, 0, 16);
    System.arraycopy(paramArrayOfbyte1, 16, paramArrayOfbyte2, 0, 16);
  }
  
  /**
   * The result has the longer length. For lengths 16 and 20, the first 16 bytes are XORed and the
   * last 4 are copied unchanged from the 20-byte array.
   */
  private static byte[] xorBytes(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2) {
    byte b = 0;
    int i = paramArrayOfbyte1.length;
    int j = paramArrayOfbyte2.length;
    if (i <= j) {
      i = paramArrayOfbyte1.length;
    } else {
      i = paramArrayOfbyte2.length;
    } 
    if (paramArrayOfbyte1.length >= paramArrayOfbyte2.length) {
      j = paramArrayOfbyte1.length;
    } else {
      j = paramArrayOfbyte2.length;
    } 
    byte[] arrayOfByte = new byte[j];
    for (j = b; j < i; j++)
      arrayOfByte[j] = (byte)(paramArrayOfbyte1[j] ^ paramArrayOfbyte2[j]); 
    if (i < paramArrayOfbyte1.length) {
      System.arraycopy(paramArrayOfbyte1, i, arrayOfByte, i, paramArrayOfbyte1.length - i);
    } else {
      // With equal lengths this copies zero bytes.
      System.arraycopy(paramArrayOfbyte2, i, arrayOfByte, i, paramArrayOfbyte2.length - i);
    } 
    return arrayOfByte;
  }
  
  /**
   * One checked type for argument, decoding and cipher failures; only the message tells them
   * apart.
   */
  public static class CryptoException extends Exception {
    CryptoException(String param1String) {
      super(param1String);
    }
  }
}
