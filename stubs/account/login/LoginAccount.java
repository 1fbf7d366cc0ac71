// Stands in for the phone maker's account SDK: one signed-in account as the login answer carries it.
package account.login;

public class LoginAccount {
    private final String userId;

    public LoginAccount(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
