// Stands in for the phone maker's account SDK: why a login request failed.
package account.error;

public class LoginError {
    public static final int NO_ACCOUNT = 1;

    private final int errorCode;

    public LoginError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
