/*
 * Fetches the signed-in account id through a login request and reduces it to a 16-bit short id.
 * The asynchronous callback and the waiting caller share a CountDownLatch and an AtomicInteger.
 * The callback stores the parsed id and releases the latch. getShortHonorId waits at most one
 * second and returns whatever value is stored by then, or -1 if nothing arrived.
 */
package app.log;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import account.client.HonorAccountClient;
import account.error.LoginError;
import account.login.LoginAccount;
import account.login.LoginCallback;

public final class HonorIdUtils {

    /**
     * Keeps the low 16 bits of the numeric id, so any parsed result lies in 0..65535; for example
     * "70000" gives 70000 & 65535 = 4464. Empty, "0" and non-numeric ids give -1.
     */
    private static int parseShortId(String userId) {
        if (TextUtils.isEmpty(userId) || TextUtils.equals("0", userId)) {
            return -1;
        }
        long longId;
        try {
            longId = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return -1;
        }
        long shortId = longId & 65535L;
        return (int) shortId;
    }

    public static int getShortHonorId(Context context) {
        OneTouchLog.info("HonorIdUtils", "getShortHonorId");
        Bundle params = new Bundle();
        params.putBoolean("needAuth", false);
        params.putInt("loginChannel", 67000100);
        params.putInt("reqClientType", 67);
        params.putBoolean("check_sim_status", true);
        params.putBoolean("AIDL", true);
        // Every callback path releases the latch, so the waiter wakes as soon as any outcome is
        // known.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicInteger honorId = new AtomicInteger(-1);
        HonorAccountClient.login(context, context.getPackageName(), params, new LoginCallback() {
            @Override
            public void onError(LoginError errCode) {
                OneTouchLog.info("HonorIdUtils", "onError");
                latch.countDown();
            }

            @Override
            public void onLogin(LoginAccount[] acctInfo, int acctInfoDefIdx) {
                OneTouchLog.info("HonorIdUtils", "onLogin");
                if (acctInfo == null) {
                    latch.countDown();
                    return;
                }
                // The default index must fall inside the array. A null entry at that index leaves
                // the id at -1, and an index outside the array is logged as invalid.
                if (acctInfoDefIdx > -1 && acctInfo.length > acctInfoDefIdx) {
                    LoginAccount loginAccount = acctInfo[acctInfoDefIdx];
                    if (loginAccount != null) {
                        String userId = loginAccount.getUserId();
                        OneTouchLog.info("HonorIdUtils", "userId=" + maskUserId(userId));
                        honorId.set(parseShortId(userId));
                    }
                    latch.countDown();
                    return;
                }
                latch.countDown();
                OneTouchLog.error("HonorIdUtils", "have the invalid params");
            }
        });
        try {
            // The boolean returned by await is ignored. On timeout the method returns the value
            // stored so far, normally -1, and a callback that arrives later only updates an
            // AtomicInteger nobody reads.
            latch.await(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            OneTouchLog.error("HonorIdUtils", "get honor id error, e:" + e.getMessage());
        }
        return honorId.get();
    }

    /**
     * Keeps the second half of the id behind a star: "12345678" becomes "*5678". For odd lengths
     * the longer half is kept, so "12345" gives "*345".
     */
    private static String maskUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return userId;
        }
        String maskedId = "*" + userId.substring(userId.length() / 2);
        return maskedId;
    }
}
