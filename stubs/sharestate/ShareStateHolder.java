package sharestate;

import com.hihonor.android.os.SystemPropertiesEx;

import java.util.Arrays;

/**
 * Stand-in for the vendor's share-switch state sync (sharestate): hands out one controller per switch
 * type. The types the device syncs are listed, comma-separated, in persist.sys.share_state_sync.
 */
public class ShareStateHolder {
    public boolean isSupported(int type) {
        return Arrays.asList(SystemPropertiesEx.get("persist.sys.share_state_sync", "").split(","))
                .contains(String.valueOf(type));
    }

    public ShareController createShareController(int type, ShareSwitchSync.ShareControllerCallback callback,
            long timeoutMs) {
        return new ShareController(type, callback, timeoutMs);
    }
}
