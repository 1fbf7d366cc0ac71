// Stands in for the phone maker's account SDK client: answers a silent login with the accounts of
// the phone's account type that the system AccountManager holds (the account name is the user id).
package account.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import account.error.LoginError;
import account.login.LoginAccount;
import account.login.LoginCallback;

public final class HonorAccountClient {
    public static final String ACCOUNT_TYPE = "com.hihonor.id";

    private HonorAccountClient() {
    }

    public static void login(Context context, String packageName, Bundle params, LoginCallback callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            callback.onError(new LoginError(LoginError.NO_ACCOUNT));
            return;
        }
        LoginAccount[] infos = new LoginAccount[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            infos[i] = new LoginAccount(accounts[i].name);
        }
        callback.onLogin(infos, 0);
    }
}
