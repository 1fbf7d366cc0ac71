/*
 * Process-wide singleton that keeps an RSA key pair in the Android Keystore and uses it to encrypt
 * and decrypt small byte arrays with OAEP. Each call first reloads the keystore and creates the
 * 2048-bit pair under the given alias if missing. It then uses the certificate's public key or the
 * private key. Public methods are synchronized on the instance, so keystore loading, key creation
 * and cipher use do not interleave. Failures are logged and returned as an empty array, not
 * thrown.
 */
package com.hihonor.android.elnedor.hnsync;

import android.security.keystore.KeyGenParameterSpec;

import app.elnedor.utils.ElneDorLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RsaKeyManager {
  /**
   * volatile lets the double-checked locking in getInstance publish a fully built instance.
   */
  private static volatile RsaKeyManager instance = null;
  
  /**
   * Replaced by initKeyStore on every encrypt or decrypt call; null until the first one.
   */
  private KeyStore keyStore = null;
  
  private RsaKeyManager() {}
  
  /**
   * Data encrypted under this alias can only be decrypted with the same alias.
   */
  public static String getKeyAlias() {
    return "TheEncryptionForHwSyncV1";
  }
  
  /**
   * Creates the pair only if the alias is absent, so repeated calls keep the same keys. Needs
   * keyStore loaded by initKeyStore and a non-null context; an empty alias or a keystore error is
   * only logged.
   */
  private void createKeyPair(String paramString) {
    if (HnSyncUtil.getContext() == null) {
      ElneDorLog.logError("EncryptRsa", "createNew:context is null.");
      return;
    } 
    if (!"".equals(paramString))
      try {
        if (!this.keyStore.containsAlias(paramString)) {
          Calendar calendar1 = Calendar.getInstance();
          Calendar calendar2 = Calendar.getInstance();
          // Field 1 is Calendar.YEAR, so the certificate is valid from now for 20 years.
          calendar2.add(1, 20);
          // Purpose 3 allows encrypt and decrypt. The key is authorized for the OAEP padding and
          // SHA-256 digest listed here, which the ciphers below use.
          KeyGenParameterSpec keyGenParameterSpec = (new KeyGenParameterSpec.Builder(paramString, 3)).setKeySize(2048).setEncryptionPaddings(new String[] { "OAEPPadding" }).setDigests(new String[] { "SHA-256" }).setCertificateNotBefore(calendar1.getTime()).setCertificateNotAfter(calendar2.getTime()).build();
          KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
          keyPairGenerator.initialize(keyGenParameterSpec);
          keyPairGenerator.generateKeyPair();
        } else {
          ElneDorLog.logWarn("EncryptRsa", "the key has been created");
        } 
      } catch (KeyStoreException|NoSuchProviderException|NoSuchAlgorithmException|InvalidAlgorithmParameterException exceptionKeyPair) {
        ElneDorLog.logError("EncryptRsa", "createNewKeys Exception:" + exceptionKeyPair.getLocalizedMessage());
      }  
    else
      ElneDorLog.logError("EncryptRsa", "GenerateNew - String is empty");
    // Runs on every path, including the error ones.
    ElneDorLog.detailLog("EncryptRsa", "Key pair are create");
  }
  
  public static RsaKeyManager getInstance() {
    if (instance == null)
      synchronized (RsaKeyManager.class) {
        if (instance == null)
          instance = new RsaKeyManager(); 
      }  
    return instance;
  }
  
  /**
   * Reloads AndroidKeyStore and ensures the pair exists; on a load error it logs and skips
   * createKeyPair.
   */
  private synchronized void initKeyStore(String paramString) {
    try {
      this.keyStore = KeyStore.getInstance("AndroidKeyStore");
      this.keyStore.load(null);
      createKeyPair(paramString);
      return;
    } catch (KeyStoreException|NoSuchAlgorithmException|CertificateException|IOException exception) {
      ElneDorLog.logError("EncryptRsa", "initKeyStore Exception:" + exception.getLocalizedMessage());
      return;
    } 
  }
  
  /**
   * Returns an empty array when the alias is null or empty, when HnSyncUtil.isEmptyBytes rejects
   * the input, or when any keystore or cipher step fails.
   */
  public synchronized byte[] decryptRsa(byte[] paramArrayOfbyte, String paramString) {
    ElneDorLog.detailLog("EncryptRsa", "decryptByteArray");
    if (paramString != null && !"".equals(paramString) && !HnSyncUtil.isEmptyBytes(paramArrayOfbyte)) {
      initKeyStore(paramString);
      try {
        // Keystore entries take no password here, hence null.
        PrivateKey privateKey = (PrivateKey)this.keyStore.getKey(paramString, null);
        // SHA-256 as main digest and SHA-1 for MGF1; encryptRsa uses the same parameters, which
        // decryption needs.
        OAEPParameterSpec oAEPParameterSpec = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(2, privateKey, oAEPParameterSpec);
        paramArrayOfbyte = cipher.doFinal(paramArrayOfbyte);
        return paramArrayOfbyte;
      } catch (UnrecoverableEntryException|KeyStoreException|NoSuchAlgorithmException|NoSuchPaddingException|InvalidKeyException|InvalidAlgorithmParameterException|BadPaddingException|IllegalBlockSizeException exceptionLocalKey) {
        ElneDorLog.logError("EncryptRsa", "decryptByteArray Exception:" + exceptionLocalKey.getLocalizedMessage());
      } 
    } 
    return new byte[0];
  }
  
  /**
   * Encrypts with the public key from the alias's certificate. With a 2048-bit key and SHA-256
   * OAEP, one call takes at most 256 - 2*32 - 2 = 190 bytes of input.
   */
  public synchronized byte[] encryptRsa(byte[] paramArrayOfbyte, String paramString) {
    byte[] arrayOfByte;
    ElneDorLog.detailLog("EncryptRsa", "encryptByteArray");
    if (paramString != null && !"".equals(paramString) && !HnSyncUtil.isEmptyBytes(paramArrayOfbyte)) {
      initKeyStore(paramString);
      try {
        Certificate certificate = this.keyStore.getCertificate(paramString);
        // A missing certificate means no pair exists under the alias, for example after a keystore
        // error in createKeyPair.
        if (certificate == null) {
          ElneDorLog.logError("EncryptRsa", "get certificate fail");
          return new byte[0];
        } 
        PublicKey publicKey = certificate.getPublicKey();
        if (publicKey == null) {
          ElneDorLog.logError("EncryptRsa", "pubKey is null");
          return new byte[0];
        } 
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        AlgorithmParameterSpec algorithmParameterSpec = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
        cipher.init(1, publicKey, algorithmParameterSpec);
        arrayOfByte = cipher.doFinal(paramArrayOfbyte);
        return arrayOfByte;
      } catch (NoSuchAlgorithmException|NoSuchPaddingException|InvalidKeyException|InvalidAlgorithmParameterException|KeyStoreException|BadPaddingException|IllegalBlockSizeException exception) {
        ElneDorLog.logError("EncryptRsa", "encryptByteArray Exception:" + exception.getLocalizedMessage());
      } 
    } else {
      ElneDorLog.logError("EncryptRsa", "EncryptString - String is empty");
    } 
    // Reached when the argument check fails or after a caught exception.
    return new byte[0];
  }
}
