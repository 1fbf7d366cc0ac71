/*
 * Keeps the sync feature's account state in the private "hwsync" preferences file and, where
 * supported, in a separate asset store, and wraps a power-management service for keep-alive
 * requests. A static Context set through setContext must be in place before any preference method
 * or initPowerKit runs, and nearly every preference method first calls migratePrefs so a legacy
 * "hnsync" file is copied over once. Passwords are read through a fallback chain of asset store,
 * then RSA-encrypted hex, then legacy CBC fields, and a value found in an older store is rewritten
 * into a newer one and the older entries removed. Some helpers stage edits on a caller-supplied
 * editor and leave the commit to that caller, while others open and commit their own editor.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.hihonor.android.instantshare.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import app.elnedor.utils.ElneDorLog;
import powerkit.PowerKitListener;
import powerkit.PowerKitManager;

public class HnSyncUtil {
    private static final String TAG = "HnSyncUtil";

    /**
     * Shared by the preference and power-kit methods below; most of them dereference it without a
     * null check, so setContext has to run first.
     */
    private static Context context = null;

    /**
     * Single process-wide instance; its fields are volatile, so a write from one thread is seen by
     * readers on another without locking.
     */
    public static final KeepAliveState keepAliveState = new KeepAliveState();

    /**
     * Holds two flags, whether keep-alive was applied and whether that outcome has been reported;
     * reset returns both to false.
     */
    public static class KeepAliveState {
        private volatile boolean applied = false;
        private volatile boolean notified = false;

        public boolean getApplied() {
            return this.applied;
        }

        public boolean getNotified() {
            return this.notified;
        }

        /**
         * Recording an outcome, true or false, also marks it notified, so getNotified is true
         * after any setApplied call.
         */
        public void setApplied(boolean applied) {
            this.applied = applied;
            setNotified(true);
        }

        public void setNotified(boolean notified) {
            this.notified = notified;
        }

        public void reset() {
            this.applied = false;
            this.notified = false;
        }
    }

    private static PowerKitManager powerKit;

    /**
     * Changed only by the listener callbacks below; the apply and release methods at the end do
     * nothing while it is false, so calls made before the service connects are dropped without
     * error.
     */
    private static boolean powerKitAvailable = false;

    private static PowerKitListener powerKitListener = new PowerKitListener() {

        @Override
        public void onServiceDisconnected() {
            HnSyncUtil.powerKitAvailable = false;
        }

        @Override
        public void onServiceConnected() {
            HnSyncUtil.powerKitAvailable = true;
        }
    };

    /**
     * Guards only the passwd_changed flag; the other preference methods do not take it.
     */
    private static Object lock = new Object();

    /**
     * With no context it logs and returns, leaving powerKit null. The manager reports its
     * connection through powerKitListener, and that callback is what enables the resource calls.
     */
    public static void initPowerKit() {
        Context contextObj = getContext();
        if (contextObj == null) {
            ElneDorLog.e(TAG, "context is null");
            return;
        }
        try {
            powerKit = PowerKitManager.getInstance(contextObj, powerKitListener);
        } catch (SecurityException e) {
            ElneDorLog.e(TAG, "SecurityException");
        }
    }

    static boolean isEmptyBytes(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context contextArgs) {
        context = contextArgs;
    }

    /**
     * Looks the character up in an uppercase digit table, so it decodes the uppercase text written
     * by encodeHex; a character not in the table yields 0.
     */
    private static byte hexCharToByte(char c) {
        int i = "0123456789ABCDEF".indexOf(c);
        if (i < 0) {
            return 0;
        }
        return (byte) i;
    }

    /**
     * Writes each byte as two lowercase hex digits followed by the separator, then cuts off the
     * final separator, so {0x0A, 0xFF} with ":" gives "0a:ff". A null or empty buffer, or a null
     * separator, yields the literal text "null".
     */
    public static String bytesToHexWithSeparator(byte[] buffer, String separator) {
        if (buffer == null || buffer.length <= 0 || separator == null) {
            return "null";
        }
        StringBuilder sBuilder = new StringBuilder(buffer.length * (separator.length() + 2));
        for (byte b : buffer) {
            // Masking with 255 maps negative bytes to 0..255, so 0xFF prints as "ff" and not a
            // sign-extended value; the padding below keeps single digits two characters wide.
            String hex = Integer.toHexString(b & 255);
            if (hex.length() == 1) {
                sBuilder.append("0");
            }
            sBuilder.append(hex);
            if (separator.length() > 0) {
                sBuilder.append(separator);
            }
        }
        return sBuilder.substring(0, sBuilder.length() - separator.length());
    }

    /**
     * Stages the new password and resets pwd_confirmed to false without committing; the caller
     * must commit. The previous password moves to the old slot only when the caller asks for it
     * and the last change was confirmed by clientConfirmLogin.
     */
    static void savePassword(SharedPreferences preSp, SharedPreferences.Editor editor, byte[] passwd, boolean oldPwd) {
        setEncryptedPassword(preSp, editor, passwd, oldPwd & Boolean.valueOf(preSp.getBoolean("pwd_confirmed", false)).booleanValue());
        editor.putBoolean("pwd_confirmed", false);
    }

    /**
     * Reads the legacy CBC triple of ciphertext, random key and work key from the current slot
     * when type is 1 and from the old slot otherwise, then decrypts it with CbcCipher. A
     * decryption failure returns an empty array, not null, and the decoded arrays are zeroed in
     * the finally block either way.
     */
    static byte[] getUnEncryptedPassword(int type) {
        String encryptedPwd;
        String randomKey;
        String workKey;
        ElneDorLog.d(TAG, "getUnEncryptedPassword(), type = ", Integer.valueOf(type));
        migratePrefs();
        SharedPreferences pref = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE);
        if (type == 1) {
            encryptedPwd = pref.getString("encrypted_pwd", "");
        } else {
            encryptedPwd = pref.getString("old_encrypted_pwd", "");
        }
        byte[] encryptedPwdByte = hexToBytes(encryptedPwd);
        if (type == 1) {
            randomKey = pref.getString("random_key", "");
        } else {
            randomKey = pref.getString("old_random_key", "");
        }
        byte[] randomKeyByte = hexToBytes(randomKey);
        if (type == 1) {
            workKey = pref.getString("work_key", "");
        } else {
            workKey = pref.getString("old_work_key", "");
        }
        byte[] workKeyByte = hexToBytes(workKey);
        if (encryptedPwd == null || randomKey == null || workKey == null) {
            return null;
        }
        try {
            byte[] passwdByte = CbcCipher.decryptWithPassword(encryptedPwdByte, randomKeyByte, workKeyByte);
            return passwdByte;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | CbcCipher.CryptoException e) {
            ElneDorLog.e(TAG, "getUnEncryptedPassword() --> unencrypt password failed");
            return new byte[0];
        } finally {
            Arrays.fill(encryptedPwdByte, (byte) 0);
            Arrays.fill(randomKeyByte, (byte) 0);
            Arrays.fill(workKeyByte, (byte) 0);
        }
    }

    /**
     * Builds "TAG-NN" from the marketing-name property, uppercased, trimmed and stripped to A-Z
     * and 0-9. "Model X 5 Plus" gives "MODELX5PLUS" (11 characters) and a result such as
     * "MODELX5PLUS-37"; a tag of 12 or more characters is cut to its first 11, and an empty one is
     * replaced by a fixed default.
     */
    static String generateDiscoveryName() {
        int fixedLen = 12;
        String shortTag = getSystemProperty("ro.config.marketing_name", "")
                .toUpperCase(Locale.ENGLISH).trim().replaceAll("[^A-Z0-9]", "");
        if (shortTag.length() >= fixedLen) {
            shortTag = shortTag.substring(0, fixedLen - 1);
        } else if (shortTag.length() == 0) {
            shortTag = "HONOR";
        } else {
            ElneDorLog.e(TAG, "Error device name length");
        }
        // A tag starting with a digit has its first non-letter replaced by "A", so "5GPHONE"
        // becomes "AGPHONE".
        if (!Character.isLetter(shortTag.charAt(0))) {
            shortTag = shortTag.replaceFirst("[^A-Z]", "A");
        }
        return shortTag + "-" + generateNumericSuffix(2);
    }

    /**
     * Appends suffixLen independent digits 0-9, so zero gives "". If the SHA1PRNG provider is
     * missing it returns "", and the discovery name then ends in "-".
     */
    private static String generateNumericSuffix(int suffixLen) {
        if (suffixLen < 0) {
            return "";
        }
        try {
            Random random = SecureRandom.getInstance("SHA1PRNG");
            StringBuilder randomSBuilder = new StringBuilder();
            for (int toNum = 0; toNum < suffixLen; toNum++) {
                randomSBuilder.append(random.nextInt(10));
            }
            return randomSBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            ElneDorLog.e(TAG, "get suffix name failed, reason: no such algorithm");
            return "";
        }
    }

    /**
     * Returns the stored user name and password, creating or migrating them as needed; edits are
     * staged on one editor and committed once at the end unless nothing changed.
     */
    static LinkDirectory2 getUserInfo() {
        boolean modify = true;
        String pwd = null;
        ElneDorLog.d(TAG, "getUserInfo()");
        migratePrefs();
        SharedPreferences preSp = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preSp.edit();
        String userName = preSp.getString("user_name", "");
        // First run: the user name becomes the lowercased brand property and a fresh random
        // password is stored.
        if ("".equals(userName)) {
            ElneDorLog.d(TAG, "getUserInfo() userName is null");
            String name = getSystemProperty("ro.product.brand", "honor").toLowerCase(Locale.ENGLISH);
            String newPwd = generateRandomPassword();
            try {
                savePassword(preSp, editor, newPwd.getBytes("UTF-8"), false);
            } catch (UnsupportedEncodingException e) {
                ElneDorLog.e(TAG, e.getLocalizedMessage());
            }
            editor.putString("user_name", name);
            userName = name;
            pwd = newPwd;
        } else {
            ElneDorLog.d(TAG, "getUserInfo() userName is not null");
            // When the asset store holds the current password it is returned at once; no edit has
            // been staged yet, so skipping the commit loses nothing.
            if (SyncAssetUtils.isSupportAsset()) {
                Optional<String> passwd = SyncAssetUtils.getPassword(context, false);
                if (passwd.isPresent()) {
                    return new LinkDirectory2(userName, passwd.get());
                }
                ElneDorLog.e(TAG, "getUserInfo: getPassword fail");
            }
            // Fallback order is the RSA entry, then the legacy CBC entry, then a newly generated
            // password when both are empty.
            byte[] rsaPwdByte = getRsaEncryptedPassword(1);
            if (isEmptyBytes(rsaPwdByte)) {
                byte[] cbcPwdByte = getUnEncryptedPassword(1);
                if (isEmptyBytes(cbcPwdByte)) {
                    ElneDorLog.d(TAG, "getUserInfo() pwd is null");
                    pwd = generateRandomPassword();
                    try {
                        savePassword(preSp, editor, pwd.getBytes("UTF-8"), false);
                    } catch (UnsupportedEncodingException e) {
                        ElneDorLog.e(TAG, e.getLocalizedMessage());
                    }
                } else {
                    ElneDorLog.d(TAG, "getUserInfo() pwd is not null");
                    try {
                        pwd = new String(cbcPwdByte, "UTF-8");
                        // A CBC password is re-stored through savePassword and its CBC fields are
                        // staged for removal, so the legacy format is read only once.
                        savePassword(preSp, editor, pwd.getBytes("UTF-8"), false);
                        clearCbcEncryptKey(1, editor);
                    } catch (UnsupportedEncodingException e) {
                        ElneDorLog.e(TAG, e.getLocalizedMessage());
                    }
                    Arrays.fill(cbcPwdByte, (byte) 0);
                }
            } else {
                try {
                    pwd = new String(rsaPwdByte, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ElneDorLog.e(TAG, e.getLocalizedMessage());
                    pwd = null;
                }
                Arrays.fill(rsaPwdByte, (byte) 0);
                if (SyncAssetUtils.isSupportAsset()) {
                    if (SyncAssetUtils.updatePassword(context, pwd, false) != 0) {
                        ElneDorLog.e(TAG, "getUserInfo: updatePassword fail");
                    } else {
                        // The current RSA entry is dropped only once the asset store holds it.
                        clearRsaEncryptedKey(false, editor);
                    }
                } else {
                    // An RSA password without asset support stays where it is and nothing was
                    // staged, so the commit is skipped.
                    modify = false;
                }
            }
        }
        LinkDirectory2 info = new LinkDirectory2(userName, pwd);
        // Commits all staged writes together, including the pwd_confirmed reset made by each
        // savePassword call.
        if (modify) {
            editor.commit();
        }
        return info;
    }

    /**
     * Decrypts the hex-stored RSA ciphertext from the current slot (type 1) or the old slot (any
     * other type). An absent entry decodes to an empty array, which is returned so callers can
     * fall back to other stores through isEmptyBytes.
     */
    static byte[] getRsaEncryptedPassword(int type) {
        String encryptedKey;
        ElneDorLog.d(TAG, "getRsaEncryptedPassword(), type = ", Integer.valueOf(type));
        migratePrefs();
        SharedPreferences pref = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE);
        if (type == 1) {
            encryptedKey = pref.getString("rsa_encrypted_pwd", "");
        } else {
            encryptedKey = pref.getString("rsa_old_encrypted_pwd", "");
        }
        byte[] encryptedByte = hexToBytes(encryptedKey);
        if (isEmptyBytes(encryptedByte)) {
            return new byte[0];
        }
        byte[] key = RsaKeyManager.getInstance().decryptRsa(encryptedByte, RsaKeyManager.getKeyAlias());
        Arrays.fill(encryptedByte, (byte) 0);
        return key;
    }

    static void setPasswdChanged(boolean isChanged) {
        synchronized (lock) {
            migratePrefs();
            SharedPreferences.Editor editor = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).edit();
            editor.putBoolean("passwd_changed", isChanged);
            editor.commit();
        }
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    static boolean getPasswdChanged() {
        boolean changed;
        synchronized (lock) {
            migratePrefs();
            changed = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).getBoolean("passwd_changed", true);
        }
        return changed;
    }

    /**
     * One-time copy from "hnsync" into "hwsync" when only the former exists; only boolean, float,
     * int, long and string values are carried over. After the commit the new file exists, so later
     * calls skip the copy, and the old file is left in place.
     */
    private static void migratePrefs() {
        if (!prefsFileExists("hwsync") && prefsFileExists("hnsync")) {
            SharedPreferences.Editor newSp = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).edit();
            Map<String, ?> oldPrefMap = context.getSharedPreferences("hnsync", Context.MODE_PRIVATE).getAll();
            for (Map.Entry<String, ?> prefEntry : oldPrefMap.entrySet()) {
                Object value = prefEntry.getValue();
                String key = prefEntry.getKey();
                if (value instanceof Boolean) {
                    newSp.putBoolean(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Float) {
                    newSp.putFloat(key, ((Float) value).floatValue());
                } else if (value instanceof Integer) {
                    newSp.putInt(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    newSp.putLong(key, ((Long) value).longValue());
                } else if (value instanceof String) {
                    newSp.putString(key, (String) value);
                }
            }
            newSp.commit();
        }
    }

    private static boolean prefsFileExists(String configName) {
        // Finds the preferences XML as a sibling of the files directory, where Android keeps an
        // app's shared_prefs folder.
        return new File(context.getFilesDir(), "../shared_prefs/" + configName + ".xml").exists();
    }

    /**
     * Returns the discovery name, generating and persisting it on first use, plus a type byte of 1
     * when encrypted_access is true (its default) and 0 otherwise.
     */
    static AuthInfo getBasicInfo() {
        ElneDorLog.d(TAG, "getBasicInfo()");
        migratePrefs();
        SharedPreferences preSp = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preSp.edit();
        String discoveryName = preSp.getString("discovery_name", "");
        boolean modify = false;
        if ("".equals(discoveryName)) {
            discoveryName = generateDiscoveryName();
            editor.putString("discovery_name", discoveryName);
            modify = true;
        }
        boolean encryptedAccess = preSp.getBoolean("encrypted_access", true);
        AuthInfo info = new AuthInfo();
        info.name = discoveryName;
        info.type = (byte) (encryptedAccess ? 1 : 0);
        if (modify) {
            editor.commit();
        }
        return info;
    }

    /**
     * Eight characters drawn with SecureRandom from 56 symbols: upper and lower case letters
     * without I, L and O, plus the ten digits.
     */
    static String generateRandomPassword() {
        char[] chars = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz0123456789".toCharArray();
        StringBuilder randomPwd = new StringBuilder(8);
        Random random = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            randomPwd.append(chars[random.nextInt(chars.length)]);
        }
        return randomPwd.toString();
    }

    /**
     * Encrypts with the RSA key and commits the hex ciphertext to the old-password slot; when
     * encryption yields no bytes it writes nothing and returns false.
     */
    static boolean setOldEncryptedPassword(byte[] passwd) {
        ElneDorLog.d(TAG, "setOldEncryptedPassword");
        migratePrefs();
        SharedPreferences.Editor editor = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).edit();
        // Unlike setEncryptedPassword, this method does not clear the caller's array.
        byte[] passwdCrypt = RsaKeyManager.getInstance().encryptRsa(passwd, RsaKeyManager.getKeyAlias());
        if (isEmptyBytes(passwdCrypt)) {
            return false;
        }
        editor.putString("rsa_old_encrypted_pwd", encodeHex(passwdCrypt));
        editor.commit();
        Arrays.fill(passwdCrypt, (byte) 0);
        return true;
    }

    static String getUserName() {
        ElneDorLog.d(TAG, "getUserName()");
        migratePrefs();
        return context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).getString("user_name", "");
    }

    /**
     * Mode 2 leaves the password untouched and mode 3 leaves the user name untouched; other modes
     * change both. The mode is recorded and userinfo_modify_confirmed reset so a later
     * confirmation can mark it. Always returns true, even when encoding fails.
     */
    static boolean setBasicInfo(LinkDirectory2 userInfo, String discoveryNameStr) {
        ElneDorLog.d(TAG, "setBasicInfo()");
        migratePrefs();
        SharedPreferences preSp = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preSp.edit();
        if (userInfo != null) {
            editor.putInt("userinfo_modify_type", userInfo.getMode());
            editor.putBoolean("userinfo_modify_confirmed", false);
            if (userInfo.getMode() != 2) {
                try {
                    // The value from getPath() is what gets stored as the password; passing true
                    // keeps the previous password as the old one if the last change was confirmed.
                    savePassword(preSp, editor, userInfo.getPath().getBytes("UTF-8"), true);
                } catch (UnsupportedEncodingException e) {
                    ElneDorLog.e(TAG, e.getLocalizedMessage());
                }
            }
            if (userInfo.getMode() != 3) {
                editor.putString("user_name", userInfo.getName());
            }
        }
        if (discoveryNameStr != null) {
            editor.putString("discovery_name", discoveryNameStr);
        }
        editor.commit();
        return true;
    }

    /**
     * With asset support the password goes straight to the asset store and the editor is not
     * touched. Otherwise it is RSA-encrypted and staged as hex; on rotation the previous
     * ciphertext string is first copied unchanged to the old slot. Nothing is committed here, and
     * the caller's array is zeroed on success.
     */
    static boolean setEncryptedPassword(SharedPreferences preSp, SharedPreferences.Editor editor, byte[] passwd, boolean oldPwd) {
        ElneDorLog.d(TAG, "setEncryptedPassword(), saveToOld = ", Boolean.valueOf(oldPwd));
        if (SyncAssetUtils.isSupportAsset()) {
            return setPasswordToAsset(passwd, oldPwd);
        }
        byte[] passwdCrypt = RsaKeyManager.getInstance().encryptRsa(passwd, RsaKeyManager.getKeyAlias());
        if (isEmptyBytes(passwdCrypt)) {
            ElneDorLog.d(TAG, "setEncryptedPassword() false");
            return false;
        }
        String encipheredPwdcrypt = encodeHex(passwdCrypt);
        if (oldPwd) {
            editor.putString("rsa_old_encrypted_pwd", preSp.getString("rsa_encrypted_pwd", ""));
        }
        editor.putString("rsa_encrypted_pwd", encipheredPwdcrypt);
        Arrays.fill(passwd, (byte) 0);
        Arrays.fill(passwdCrypt, (byte) 0);
        return true;
    }

    /**
     * Writes to the asset store, which reports success as 0. With oldPwd, the current password,
     * taken from the asset store or else the RSA entry, is first written to the old asset slot; if
     * that write fails the new password is not stored. When no current password exists, the
     * old-slot step is skipped.
     */
    static boolean setPasswordToAsset(byte[] passwd, boolean oldPwd) {
        ElneDorLog.i(TAG, "setPasswordToAsset(), saveToOld = " + oldPwd);
        String oldStringPwd = null;
        if (oldPwd) {
            Optional<String> savedPasswd = SyncAssetUtils.getPassword(context, false);
            if (savedPasswd.isPresent()) {
                oldStringPwd = savedPasswd.get();
            } else {
                byte[] oldKey = getRsaEncryptedPassword(1);
                if (!isEmptyBytes(oldKey)) {
                    try {
                        oldStringPwd = new String(oldKey, "UTF-8");
                        Arrays.fill(oldKey, (byte) 0);
                    } catch (UnsupportedEncodingException e) {
                        ElneDorLog.e(TAG, e.getLocalizedMessage());
                        return false;
                    }
                }
            }
            if (!(oldStringPwd == null || SyncAssetUtils.updatePassword(context, oldStringPwd, true) == 0)) {
                ElneDorLog.e(TAG, "setPasswordToAsset: update old password fail");
                return false;
            }
        }
        try {
            String newStringPwd = new String(passwd, "UTF-8");
            Arrays.fill(passwd, (byte) 0);
            if (SyncAssetUtils.updatePassword(context, newStringPwd, false) == 0) {
                return true;
            }
            ElneDorLog.e(TAG, "setPasswordToAsset: update new password fail");
            return false;
        } catch (UnsupportedEncodingException e) {
            ElneDorLog.e(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Marks the pending user-info change confirmed. pwd_confirmed is set only when the recorded
     * mode changed the password (any mode but 2, also the default), which lets the next
     * savePassword with oldPwd rotate the current password into the old slot.
     */
    static void clientConfirmLogin() {
        migratePrefs();
        SharedPreferences preSp = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE);
        int modifyType = preSp.getInt("userinfo_modify_type", 2);
        boolean pwdConfirmed = preSp.getBoolean("pwd_confirmed", false);
        SharedPreferences.Editor edit = preSp.edit();
        ElneDorLog.d(TAG, "clientConfirmLogin, modifyType = ", Integer.valueOf(modifyType), "confirm status = ", Boolean.valueOf(pwdConfirmed));
        if (modifyType != 2 && !pwdConfirmed) {
            edit.putBoolean("pwd_confirmed", true);
        }
        edit.putBoolean("userinfo_modify_confirmed", true);
        edit.commit();
    }

    /**
     * Given an editor it only stages the removal and the caller commits; with null it opens its
     * own editor and commits at once. false selects the current RSA entry and true the old one.
     */
    static void clearRsaEncryptedKey(boolean oldKey, SharedPreferences.Editor editor) {
        ElneDorLog.d(TAG, "clearRSAEncryptedKey");
        if (editor != null) {
            editor.remove(!oldKey ? "rsa_encrypted_pwd" : "rsa_old_encrypted_pwd");
        } else if (context == null) {
            ElneDorLog.e(TAG, "clearRSAEncryptedKey: sContext is null");
        } else {
            migratePrefs();
            SharedPreferences preSp = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE);
            if (preSp == null) {
                ElneDorLog.e(TAG, "clearRSAEncryptedKey: getSharedPreferences fail");
                return;
            }
            SharedPreferences.Editor rsaEditor = preSp.edit();
            rsaEditor.remove(!oldKey ? "rsa_encrypted_pwd" : "rsa_old_encrypted_pwd");
            rsaEditor.commit();
        }
    }

    /**
     * Returns the old password or null. Without asset support it reads the old RSA entry, else the
     * old CBC fields, which are then re-saved as an old RSA entry. The old CBC fields are removed
     * whenever a password was found, whichever store it came from.
     */
    static String getOldPassword() {
        ElneDorLog.d(TAG, "getOldPassword");
        if (SyncAssetUtils.isSupportAsset()) {
            return getOldPasswordFromAsset();
        }
        byte[] key = getRsaEncryptedPassword(2);
        if (isEmptyBytes(key)) {
            key = getUnEncryptedPassword(2);
            if (!isEmptyBytes(key)) {
                setOldEncryptedPassword(key);
            }
        }
        String str = null;
        if (!isEmptyBytes(key)) {
            clearCbcEncryptKey(2, null);
            try {
                str = new String(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ElneDorLog.e(TAG, e.getLocalizedMessage());
            }
            Arrays.fill(key, (byte) 0);
        }
        return str;
    }

    /**
     * Sets only userinfo_modify_confirmed, whereas clientConfirmLogin may also set pwd_confirmed.
     */
    static void confirmOldPwdOrNameLogin() {
        ElneDorLog.d(TAG, "confirmOldPwdOrNameLogin");
        migratePrefs();
        SharedPreferences.Editor editor = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).edit();
        editor.putBoolean("userinfo_modify_confirmed", true);
        editor.commit();
    }

    /**
     * Removes the three CBC fields of the current slot (type 1) or the old slot. A null editor
     * makes this method open and commit its own; a supplied editor is only staged.
     */
    static void clearCbcEncryptKey(int type, SharedPreferences.Editor editor) {
        ElneDorLog.d(TAG, "clearCbcEncryptKey(), type: ", Integer.valueOf(type));
        boolean commit = editor == null;
        if (commit) {
            migratePrefs();
            editor = context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).edit();
        }
        if (editor != null) {
            editor.remove(type == 1 ? "encrypted_pwd" : "old_encrypted_pwd");
            editor.remove(type == 1 ? "random_key" : "old_random_key");
            editor.remove(type == 1 ? "work_key" : "old_work_key");
            if (commit) {
                editor.commit();
            }
        }
    }

    public static SpannableStringBuilder getPrivacyDesc(Context contextObj, String userInfoType) {
        if (contextObj != null) {
            return buildPermissionDesc(contextObj, userInfoType);
        }
        ElneDorLog.e(TAG, "getPrivacyDesc context is null");
        return null;
    }

    /**
     * Substitutes the three permission names for %1$s, %2$s and %3$s in turn, recording where each
     * starts. Each index is taken after earlier substitutions: for "Use %1$s and %2$s" with
     * "WLAN", %1$s sits at 4 and %2$s at 13 in "Use WLAN and %2$s". %4$s becomes the settings or
     * dialog wording, chosen by userInfoType, and is not highlighted.
     */
    private static SpannableStringBuilder buildPermissionDesc(Context context, String userInfoType) {
        String description = context.getString(R.string.permission_hnsync_description);
        Map<String, Integer> indexMap = new HashMap<>();
        Map<String, Integer> keyWordsLenMap = new HashMap<>();
        String permissionWlan = context.getString(R.string.permission_wlan);
        int index = description.indexOf("%1$s");
        if (index != -1) {
            indexMap.put("%1$s", Integer.valueOf(index));
            keyWordsLenMap.put("%1$s", Integer.valueOf(permissionWlan.length()));
            description = description.replace("%1$s", permissionWlan);
        }
        String permissionNotification = context.getString(R.string.permission_notification);
        int index2 = description.indexOf("%2$s");
        if (index2 != -1) {
            indexMap.put("%2$s", Integer.valueOf(index2));
            keyWordsLenMap.put("%2$s", Integer.valueOf(permissionNotification.length()));
            description = description.replace("%2$s", permissionNotification);
        }
        String permissionStorage = context.getString(R.string.permission_storage);
        int index3 = description.indexOf("%3$s");
        if (index3 != -1) {
            indexMap.put("%3$s", Integer.valueOf(index3));
            keyWordsLenMap.put("%3$s", Integer.valueOf(permissionStorage.length()));
            description = description.replace("%3$s", permissionStorage);
        }
        String permissionMainStr;
        if (TextUtils.equals(userInfoType, "Settings")) {
            permissionMainStr = context.getString(R.string.permission_main_settings);
        } else {
            permissionMainStr = context.getString(R.string.permission_main_dialog);
        }
        return buildPrivacySpannable(context, description.replace("%4$s", permissionMainStr), indexMap, keyWordsLenMap);
    }

    /**
     * Applies the normal style over the whole text, then the strong style over each recorded
     * placeholder range; placeholders missing from the template have no map entry and are skipped.
     * 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
     */
    private static SpannableStringBuilder buildPrivacySpannable(Context context, String description, Map<String, Integer> indexMap, Map<String, Integer> keyWordsLenMap) {
        SpannableStringBuilder spanString = new SpannableStringBuilder(description);
        TextAppearanceSpan normalSpan = new TextAppearanceSpan(context, R.style.PERMISSION_NORMAL);
        int length = description.length();
        spanString.setSpan(normalSpan, 0, length, 17);
        Integer keyIndex1 = indexMap.get("%1$s");
        Integer keyLen1 = keyWordsLenMap.get("%1$s");
        if (keyIndex1 != null && keyIndex1 >= 0) {
            spanString.setSpan(new TextAppearanceSpan(context, R.style.PERMISSION_STRONG), keyIndex1, keyIndex1 + keyLen1, 17);
        }
        Integer keyIndex2 = indexMap.get("%2$s");
        Integer keyLen2 = keyWordsLenMap.get("%2$s");
        if (keyIndex2 != null && keyIndex2 >= 0) {
            spanString.setSpan(new TextAppearanceSpan(context, R.style.PERMISSION_STRONG), keyIndex2, keyIndex2 + keyLen2, 17);
        }
        Integer keyIndex3 = indexMap.get("%3$s");
        Integer keyLen3 = keyWordsLenMap.get("%3$s");
        if (keyIndex3 != null && keyIndex3 >= 0) {
            spanString.setSpan(new TextAppearanceSpan(context, R.style.PERMISSION_STRONG), keyIndex3, keyIndex3 + keyLen3, 17);
        }
        return spanString;
    }

    /**
     * Calls the static SystemProperties.get(key, default) by reflection, as that class is not in
     * the public SDK; a reflective failure or a non-string result returns defaultValue.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Object result = clz.getMethod("get", String.class, String.class).invoke(clz, key, defaultValue);
            if (result != null && (result instanceof String)) {
                return (String) result;
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            ElneDorLog.e(TAG, "error in getProp " + e.getLocalizedMessage());
        }
        return defaultValue;
    }

    /**
     * When the asset store has no old password, reads the old RSA entry or else the old CBC
     * fields, removes the entry it read, and copies the value into the asset store's old slot. A
     * failed copy is only logged and the password is still returned; null means no store had it.
     */
    static String getOldPasswordFromAsset() {
        String passwdStr;
        ElneDorLog.i(TAG, "getOldPasswordFromAsset");
        Optional<String> passwd = SyncAssetUtils.getPassword(context, true);
        if (passwd.isPresent()) {
            return passwd.get();
        }
        ElneDorLog.e(TAG, "getOldPasswordFromAsset: getPassword fail");
        byte[] oldPwd = getRsaEncryptedPassword(2);
        if (isEmptyBytes(oldPwd)) {
            ElneDorLog.e(TAG, "getOldPasswordFromAsset: getRsaEncryptedPassword fail");
            oldPwd = getUnEncryptedPassword(2);
            if (isEmptyBytes(oldPwd)) {
                ElneDorLog.e(TAG, "getOldPasswordFromAsset: getUnEncryptedPassword fail");
                return null;
            }
            clearCbcEncryptKey(2, null);
        } else {
            clearRsaEncryptedKey(true, null);
        }
        try {
            passwdStr = new String(oldPwd, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ElneDorLog.e(TAG, e.getLocalizedMessage());
            passwdStr = null;
        }
        Arrays.fill(oldPwd, (byte) 0);
        if (!(passwdStr == null || SyncAssetUtils.updatePassword(context, passwdStr, true) == 0)) {
            ElneDorLog.e(TAG, "getOldPassword: updatePassword fail");
        }
        return passwdStr;
    }

    /**
     * Uppercase hex without separator, so {0x0A, 0xFF} becomes "0AFF"; null or empty input gives
     * "" instead of the "null" text from bytesToHexWithSeparator.
     */
    static final String encodeHex(byte[] input) {
        if (input == null || input.length == 0) {
            return "";
        }
        return bytesToHexWithSeparator(input, "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * False until clientConfirmLogin or confirmOldPwdOrNameLogin records a confirmation;
     * setBasicInfo sets it back to false.
     */
    static boolean getOldPwdOrNameLoginConfirmStatus() {
        ElneDorLog.d(TAG, "getOldPwdOrNameLoginConfirmStatus");
        migratePrefs();
        return context.getSharedPreferences("hwsync", Context.MODE_PRIVATE).getBoolean("userinfo_modify_confirmed", false);
    }

    /**
     * Decodes pairs of uppercase hex digits, so "0AFF" becomes {0x0A, (byte) 0xFF}. An odd-length
     * string leaves its last character unread, and null or "" gives an empty array.
     */
    static byte[] hexToBytes(String input) {
        if (input == null) {
            return new byte[0];
        }
        byte[] resultBytes = new byte[(input.length() / 2)];
        char[] hex = input.toCharArray();
        for (int i = 0; i < resultBytes.length; i++) {
            resultBytes[i] = (byte) ((hexCharToByte(hex[i * 2]) << 4) | hexCharToByte(hex[(i * 2) + 1]));
        }
        return resultBytes;
    }

    /**
     * Asks the power-kit service to keep the app alive for timeoutMs under resource type 1;
     * skipped while the service is not connected.
     */
    public static void applyShareResource(long timeoutMs) {
        if (powerKitAvailable) {
            try {
                ElneDorLog.i(TAG, "enter applyForShareResourceUse");
                powerKit.applyForResourceUse("com.hihonor.android.instantshare", 1, timeoutMs, "start share keep alive");
            } catch (RemoteException e) {
                ElneDorLog.e(TAG, "share calling powerKit api err", e);
            }
        }
    }

    /**
     * Withdraws the type 1 request made by applyShareResource or updateNotification.
     */
    public static void releaseShareResource() {
        if (powerKitAvailable) {
            try {
                ElneDorLog.i(TAG, "enter unApplyForShareResourceUse");
                powerKit.unapplyForResourceUse("com.hihonor.android.instantshare", 1, "end share keep alive");
            } catch (RemoteException e) {
                ElneDorLog.e(TAG, "share calling powerKit api err", e);
            }
        }
    }

    /**
     * Each constant carries a fixed integer code set through the constructor.
     */
    public enum SocketEvent {
        SOCKET_COMMAND_CONNECTED(3),
        SOCKET_COMMAND_DISCONNECTED(4),
        SOCKET_DEVICE_INACTIVE(9),
        SOCKET_DEVICE_ACTIVE(10),
        SOCKET_DEVICE_ECHO_INACTIVE(11);

        private int code;

        private SocketEvent(int code) {
            this.code = code;
        }
    }

    /**
     * Same withdrawal as releaseShareResource, sent with a different reason text.
     */
    public static void hideNotificationResource() {
        if (powerKitAvailable) {
            try {
                powerKit.unapplyForResourceUse("com.hihonor.android.instantshare", 1, "HnSync notification invisible");
            } catch (RemoteException e) {
                ElneDorLog.e(TAG, "calling powerkit api err", e);
            }
        }
    }

    /**
     * Same request as applyShareResource, sent with a different reason text.
     */
    public static void updateNotification(long timeoutMs) {
        if (powerKitAvailable) {
            try {
                powerKit.applyForResourceUse("com.hihonor.android.instantshare", 1, timeoutMs, "update HnSync notification");
            } catch (RemoteException e) {
                ElneDorLog.e(TAG, "calling powerkit api err", e);
            }
        }
    }
}
