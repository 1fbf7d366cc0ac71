package jaldatix;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.hihonor.nearbysdk.DTCP.IDTCPService;
import com.hihonor.nearbysdk.NearbyAdapter;

/**
 * The app's wrapper over the phone account's sign-in: the account's nick name shown on the share panel.
 * The sign-in service is not part of this build, so an update finds no account: the wrapper answers
 * "not logged in" and has no nick name. The views and services handed to it are kept.
 */
public class JaldaTixGetter {
    private static JaldaTixGetter instance;

    private String nickName;
    private boolean isNeedUpdate = true;
    private boolean isReceiverRegistered;
    private TextView nickNameView;
    private TextView hintView;
    private IDTCPService dtcpService;
    private NearbyAdapter nearbyAdapter;
    private HeadImageListener headImageListener;

    /**
     * Told when the account's head image changes.
     */
    public interface HeadImageListener {
        void onHeadImageChanged();
    }

    private JaldaTixGetter() {
    }

    public static synchronized JaldaTixGetter getInstance(Context context) {
        if (instance == null) {
            instance = new JaldaTixGetter();
        }
        return instance;
    }

    public boolean isAccountLoggedIn() {
        return nickName != null;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isUpdateNeeded() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }

    /**
     * Asks the sign-in service for the account; with none signed in the nick name stays empty.
     */
    public void updateJaldaTix() {
        nickName = null;
        isNeedUpdate = false;
    }

    public void clearAccountInfo() {
        nickName = null;
        isNeedUpdate = true;
    }

    public void setNickNameView(TextView view) {
        nickNameView = view;
    }

    public void setHintView(TextView view) {
        hintView = view;
    }

    public void showNickName(CharSequence text) {
        if (nickNameView != null) {
            nickNameView.setText(text);
        }
    }

    public void hideNickNameHint() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    public void setDtcpService(IDTCPService service) {
        dtcpService = service;
    }

    public void setNearbyAdapter(NearbyAdapter adapter) {
        nearbyAdapter = adapter;
    }

    public void registerHwIdReceiver() {
        isReceiverRegistered = true;
    }

    public void unregisterHwIdReceiver() {
        isReceiverRegistered = false;
    }

    public void setHeadImageListener(HeadImageListener listener) {
        headImageListener = listener;
    }
}
