// Stands in for the phone maker's account SDK: the answer to a login request.
package account.login;

import account.error.LoginError;

public interface LoginCallback {
    void onError(LoginError errCode);

    void onLogin(LoginAccount[] acctInfo, int acctInfoDefIdx);
}
