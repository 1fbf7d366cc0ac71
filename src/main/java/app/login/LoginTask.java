/*
 * Runs one sign-in request against an external account service over a bound AIDL interface and
 * turns the reply into task callbacks and reports. `execute` emits a start report and passes
 * `serviceType` and `loginArgs` to `signIn`, along with a stub from `createCallback`. Only
 * `onBundleResult` acts on the reply: it drops the reply if the task was already cancelled,
 * otherwise runs timeout handling and hands off to `handleLoginResult`. Every path reports with
 * the same `loginArgs`, `signInMode`, `serviceType` and `transactionId`, and measures elapsed time
 * from `startTime`.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import logging.Logger;

import cloud.jallevan.HnIdCallback;

import account.AccountInfo;
import account.TaskCallback;

import task.AidlClientManager;
import task.TaskBase;

import result.SignInResult;

import error.ErrorResult;

import report.ReportHelper;
import report.ReportUtil;

import helper.AccountHelper;

import session.SessionManager;

import notification.LoginNotifier;

import signin.SignInUtil;

public class LoginTask extends TaskBase {
    protected Bundle loginArgs;

    /**
     * Set when the task is constructed, not when `execute` runs, so reported elapsed times include
     * any wait before execution.
     */
    private long startTime = System.currentTimeMillis();

    protected String serviceType;

    /**
     * Report mode, fixed in the constructor from the `silentSignIn` argument flag, which defaults
     * to false.
     */
    private int signInMode;

    /**
     * Taken from `bundle_key_transid`, or empty when absent, and attached to every report.
     */
    protected String transactionId;

    public LoginTask(Context ctx, String serviceType, Bundle args, TaskCallback callback) {
        super(ctx, callback);
        signInMode = args.getBoolean("silentSignIn", false) ? 907114521 : 907114505;
        this.serviceType = serviceType;
        loginArgs = args;
        transactionId = args.getString("bundle_key_transid", "");
    }

    /**
     * Replaces a user id that is empty or the literal text "null" (any case) with the locally
     * stored one, or with "" when none is stored, so the result is never saved with those values.
     */
    private void ensureUserId(SignInResult result)
    {
        String userId = result.getUserId();
        if ((TextUtils.isEmpty(userId)) || ("null".equalsIgnoreCase(userId)))
        {
            String localUserId = SignInUtil.getUserId(context, 0);
            if (localUserId == null) {
                localUserId = "";
            }
            result.setUserId(localUserId);
        }
    }

    // Callback handed to the account service; only the login result is handled
    private HnIdCallback createCallback() {
        // Only `onBundleResult` handles the login outcome; the other overrides either do nothing
        // or just log.
        return new HnIdCallback.HnIdCallbackStub() {

            @Override
            public void onMessage(int code, String message)
            {
            }

            @Override
            public void onTextResult(int code, String text)
            {
            }

            @Override
            public void onUserInfo(int code, Bundle bundle)
            {
            }

            @Override
            public void onAccountInfo(int code, Bundle bundle)
            {
                Logger.d("LoginTask", "getRealNameInfoResult", true);
            }

            @Override
            public void onStatusChanged(int code)
            {
                Logger.d("LoginTask", "logoutResult", true);
            }

            @Override
            public void onIntentResult(int code, Intent intent)
            {
                Logger.d("LoginTask", "getIntentResult", true);
            }

            @Override
            public void onTokenResult(int code, String content)
            {
                Logger.d("LoginTask", "getQrContentResult", true);
            }

            @Override
            public void onBundleResult(int retCode, Bundle bundle)
            {
                String str = "";
                Logger.d("LoginTask", "getCallback retCode:" + retCode, true);
                // Elapsed milliseconds since construction, passed into every report message built
                // below.
                long l = System.currentTimeMillis() - startTime;
                // A reply that arrives after the task was cancelled is reported with code 4000 and
                // not delivered, so callers are not notified twice.
                if (cancelled.get())
                {
                    Logger.d("LoginTask", "has cancelled by timeout, return directly", true);
                    str = ReportHelper.getInstance().buildMessage("has cancelled by timeout, return directly", loginArgs, l);
                    ReportUtil.report(context, loginArgs, signInMode, 4000, str, serviceType, transactionId, "api_ret");
                    return;
                }
                // Base-class timeout handling runs before the result is processed.
                handleTimeout();
                handleLoginResult(retCode, bundle, l);
            }
        };
    }

    @Override
    protected void execute() {
        Logger.d("LoginTask", "LoginTask execute", true);
        AidlClientManager aidlClientManager = AidlClientManager.getInstance(context);

        // With no client manager, only a 5000 report is made and the task callback is never
        // notified on this path.
        if (aidlClientManager == null){
            Logger.e("LoginTask", "aidlClientManager is null", true);
            ReportUtil.report(context, loginArgs, signInMode, 5000, "aidlClientManager is null", serviceType, transactionId, "api_ret");
            return;
        }
        boolean isHonorAIDL = aidlClientManager.isHonorAidl();
        Logger.d("LoginTask", "execute : isHonorAIDL : " + isHonorAIDL, true);
        try {
            ReportUtil.report(context,
                    loginArgs, signInMode, 3000,
                    "call honorid apk login", serviceType, transactionId, "start_hnid_apk");
            // When the manager is not the expected AIDL kind, no sign-in call is made after the
            // start report.
            if (isHonorAIDL) {
                aidlClientManager.getSignInService().signIn(serviceType, loginArgs, createCallback());
            }
        } catch (RemoteException e) {
            Logger.d("LoginTask", "login remote exception", true);
        }
    }

    @Override
    protected void handleTimeout()
    {
        super.handleTimeout();
    }

    @Override
    public void onFailure(ErrorResult result)
    {
        // A null result is replaced by error 39. Whatever the result, the logged and reported
        // message is the timeout text and the report code is 39.
        ErrorResult errorResult = result;
        if (result == null) {
            errorResult = new ErrorResult(39, "login timeout. retry again");
        }
        String failureMsg = "login timeout. retry again";
        Logger.d("LoginTask", failureMsg, true);
        notifyFailure(errorResult);
        long l = System.currentTimeMillis() - startTime;
        ReportUtil.report(context, loginArgs,
                signInMode, 39, ReportHelper.getInstance()
                        .buildMessage(failureMsg, loginArgs, l),
                serviceType, transactionId, "api_ret");
    }

    /**
     * Always reports that the service returned (code 4000), then maps the service's `retCode` to
     * one failure notification or to the success path. Each failure is also reported with its own
     * code.
     */
    public void handleLoginResult(int retCode, Bundle bundle, long elapsed)
    {
        ReportUtil.report(context, loginArgs, signInMode, 4000, ReportHelper.getInstance()
                .buildMessage("call honorid apk login return", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
        switch (retCode)
        {
        // Any code not listed, such as 3, becomes error 58.
        default:
            Logger.d("LoginTask", "DONT KNOW RET_CODE:", true);
            notifyFailure(new ErrorResult(58, "Other errors"));
            ReportUtil.report(context, loginArgs, signInMode, 200, ReportHelper.getInstance()
                    .buildMessage("DONT KNOW RET_CODE", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        case 0:
            notifyFailure(new ErrorResult(31, "Account hasnot login"));
            ReportUtil.report(context, loginArgs, signInMode, 31, ReportHelper.getInstance()
                    .buildMessage("Account hasnot login", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        case 1:
            notifyFailure(new ErrorResult(29, "Signature invalid"));
            ReportUtil.report(context, loginArgs, signInMode, 29, ReportHelper.getInstance()
                    .buildMessage("Signature invalid", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        case 2:
            notifyFailure(new ErrorResult(30, "serviceToken invalid"));
            ReportUtil.report(context, loginArgs, signInMode, 30, ReportHelper.getInstance()
                    .buildMessage("serviceToken invalid", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        case 15:
            notifyFailure(new ErrorResult(55, "scopes not authorize"));
            ReportUtil.report(context, loginArgs, signInMode, 55, ReportHelper.getInstance()
                    .buildMessage("scopes not authorize", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        // Server-side error. The detail comes from the bundle: `errCode` 1101 maps to 67, 1202
        // maps to 68, and any other code is passed through unchanged, e.g. 1300 stays 1300. With a
        // null bundle the code is 56 and the message is empty. The report always uses 56.
        case 16:
            String errMsg = "";
            int i = 56;
            if (bundle != null)
            {
                i = bundle.getInt("errCode", 56);
                errMsg = bundle.getString("errMsg", "access server return error");
            }
            Logger.e("LoginTask", "loginResult : errCode = " + i + " errMsg = " + errMsg, true);
            if (1101 == i) {
                notifyFailure(new ErrorResult(67, errMsg));
            } else if (1202 == i) {
                notifyFailure(new ErrorResult(68, errMsg));
            } else {
                notifyFailure(new ErrorResult(i, errMsg));
            }
            ReportUtil.report(context, loginArgs, signInMode, 56, ReportHelper.getInstance()
                    .buildMessage("access server return error \uff1a " + errMsg, loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        case 17:
            notifyFailure(new ErrorResult(57, "Mcp check fail"));
            ReportUtil.report(context, loginArgs, signInMode, 57, ReportHelper.getInstance()
                    .buildMessage("mcp check fail", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        case 18:
            // The caller gets error 5, while the report uses -1.
            notifyFailure(new ErrorResult(5, "network unaviable"));
            ReportUtil.report(context, loginArgs, signInMode, -1, ReportHelper.getInstance()
                    .buildMessage("network unaviable", loginArgs, elapsed), serviceType, transactionId, "ret_hnid_apk");
            break;
        // Success path. The user id is repaired before the result is saved. Accounts are then read
        // back and matched by login name, which is "" when the result has none.
        case -1:
            SignInResult signInResult = new SignInResult().fromBundle(bundle);
            ensureUserId(signInResult);
            SessionManager.getInstance(context).save(signInResult);
            AccountInfo[] accountInfos = AccountHelper.getAccounts(context);
            String loginName = "";
            if (!TextUtils.isEmpty(signInResult.getLoginName())) {
                loginName = signInResult.getLoginName();
            }
            Logger.d("LoginTask", "loginResult", true);
            notifyAccounts(accountInfos, AccountHelper.findAccount(accountInfos, loginName));
            LoginNotifier.getInstance(context).notifyResult(context, signInResult);
            ReportUtil.report(context,
                    loginArgs,
                    this.signInMode,
                    200,
                    ReportHelper.getInstance()
                            .buildMessage("ret onLogin", loginArgs, elapsed),
                    serviceType,
                    transactionId,
                    "ret_hnid_apk");
        }
    }

    @Override
    public String toString()
    {
        // Shows only the service type, for use in logs.
        return "LoginTask{mServiceType='" + serviceType + '\'' + '}';
    }
}
