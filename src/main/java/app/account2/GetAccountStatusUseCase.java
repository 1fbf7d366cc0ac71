/*
 * Reads one account-status string from a content provider and passes it to the use case callback
 * in a Bundle under the key "accountstatus". The query runs synchronously inside executeUseCase.
 * Any exception from the query or the read is logged and swallowed. The callback then still fires,
 * with a null status, when the provider is absent, returns no rows or fails. The nested request
 * type carries no data, so its parcel form is empty.
 */
package app.account2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.usecase.UseCase;

import log.Logger;

public class GetAccountStatusUseCase extends UseCase<GetAccountStatusUseCase.AccountStatusResult> {

    /**
     * Used only to reach the content resolver.
     */
    private Context context;

    public GetAccountStatusUseCase(Context context) {
        this.context = context;
    }

    @Override
    protected void executeUseCase(AccountStatusResult requestValues) {
        Logger.info("GetAccountStatusUseCase", "GetAccountStatusUseCase", true);
        Bundle bundle = new Bundle();
        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = Uri.parse("content://com.hihonor.id.api.provider/honor_id_account_status");
        Cursor cursor = null;
        // Stays null unless the cursor has a first row, so a missing provider, an empty result or
        // a failed query all put null into the bundle.
        String accountStatus = null;
        try {
            cursor = resolver.query(contentUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    accountStatus = cursor.getString(cursor.getColumnIndex("accountstatus"));
                }
            }
        } catch (RuntimeException e) {
            Logger.error("GetAccountStatusUseCase", "RuntimeException", true);
        } catch (Exception e) {
            Logger.error("GetAccountStatusUseCase", "Exception", true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        bundle.putString("accountstatus", accountStatus);
        // Reached on every path, including failures, so receivers must handle a null status; no
        // error callback is raised here.
        getCallback().onSuccess(bundle);
    }

    /**
     * Has no fields: both the parcel constructor and writeToParcel do nothing, so a round trip
     * through a Parcel writes and reads nothing.
     */
    public static final class AccountStatusResult extends RequestValues {

        public static final Parcelable.Creator<AccountStatusResult> CREATOR = new Creator<AccountStatusResult>() {
            @Override
            public AccountStatusResult createFromParcel(Parcel source) {
                return new AccountStatusResult(source);
            }

            @Override
            public AccountStatusResult[] newArray(int size) {
                return new AccountStatusResult[size];
            }
        };

        public AccountStatusResult() {

        }

        protected AccountStatusResult(Parcel in) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

}
