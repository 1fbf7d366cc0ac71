/*
 * Fetches user info for an account, first running a service-token auth request when no cookie is
 * cached for the account's user id. executeUseCase picks the path. On success, the token path's
 * inner callback chains into the same requestUserInfo call that the cookie path uses directly.
 * Results and errors go to the CallbackListener given to the constructor, not to the use case's
 * own callback. The account name comes from the request values, which must be set before
 * execution.
 */
package app.account2;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import account.country.ServiceTokenRequest;
import account.country.UserInfoRequest;

import app.callback2.CallbackListener;
import app.usecase.UseCase;

import autherror.AuthException;

import cookie.CookieManager;

import hnaccount.HnAccount;

import logging.Logger;

public class GetUserInfoUseCase extends UseCase<GetUserInfoUseCase.UserInfoResult> {

    private Context context;
    /**
     * When null, execution only logs and returns, and no listener is notified.
     */
    private HnAccount account;
    /**
     * Receives the user-info outcome and any service-token error, both passed on unchanged apart
     * from the remapped codes below.
     */
    private CallbackListener callback2;

    public GetUserInfoUseCase(Context context, HnAccount account, CallbackListener callGetUserInfo) {
        this.context = context;
        this.account = account;
        this.callback2 = callGetUserInfo;
    }

    @Override
    protected void executeUseCase(UserInfoResult requestValues) {
        Logger.info("GetUserInfoUseCase", "GetUserInfoUseCase", true);
        if (null != account) {
            // without a cached cookie the service token auth has to run before the user info request
            if (TextUtils.isEmpty(CookieManager.getInstance(context).getCookie(account.getUserId()))) {
                Logger.info("GetUserInfoUseCase", "memery has no cookie,need stauth", true);
                requestServiceToken();
            } else {
                Logger.info("GetUserInfoUseCase", "start getUserInfoRequest", true);
                requestUserInfo();
            }
        } else {
            Logger.info("GetUserInfoUseCase", "mHnAccount is null", true);
        }
    }

    private void requestUserInfo() {
        // getRequestValues() must hold a UserInfoResult; its accountName is the only input taken
        // from the request rather than from the account.
        UserInfoRequest request = new UserInfoRequest(context, account.getUserId(), getRequestValues().accountName, null, account.getSiteId());
        request.sendRequest(context, request, account.getAccountConfig(), callback2);
    }

    private void requestServiceToken() {
        // Built only from fields already stored on the account, so it needs no request values.
        ServiceTokenRequest request = new ServiceTokenRequest(
                context, account.getServiceToken(), account.getAppId(), account.getSiteId(), account.getDeviceId(), account.getDeviceType());
        request.sendAuthRequest(context, request, account.getAccountConfig(), new ServiceTokenCallback());
    }

    private class ServiceTokenCallback implements CallbackListener {

        @Override
        public void onResult(Bundle bundle) {
            Logger.info("GetUserInfoUseCase", "finish ServiceTokenAuthRequest", true);
            // Auth succeeded, so the user-info request now runs on the refreshed session, the same
            // call the cookie path makes.
            requestUserInfo();
        }

        @Override
        public void onEvent(AuthException e) {
            Logger.info("GetUserInfoUseCase", "ServiceTokenAuthRequest error", true);
            if (e != null) {
                int errorCode = e.getErrorCode();
                Logger.info("GetUserInfoUseCase", "service token error:" + errorCode, true);
                // Both listed codes collapse into one AuthException with code 4099 and message
                // "token invalid". For example, an error with code 70002015 reaches callback2 as
                // 4099. Any other code is forwarded as the original exception.
                if (70002016 == errorCode || 70002015 == errorCode) { // 当前账号登录态已经失效
                    callback2.onEvent(new AuthException(4099, "token invalid"));
                } else {
                    callback2.onEvent(e);
                }
            }
        }
    }

    public static final class UserInfoResult extends RequestValues {

        public static final Parcelable.Creator<UserInfoResult> CREATOR = new Creator<UserInfoResult>() {
            @Override
            public UserInfoResult createFromParcel(Parcel source) {
                return new UserInfoResult(source);
            }

            @Override
            public UserInfoResult[] newArray(int size) {
                return new UserInfoResult[size];
            }
        };

        /**
         * Forwarded to UserInfoRequest. It is the only parcelled field, written and read as a
         * single string in the same position.
         */
        private String accountName;

        public UserInfoResult(String accountName) {
            this.accountName = accountName;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(accountName);
        }

        protected UserInfoResult(Parcel in) {
            this.accountName = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
