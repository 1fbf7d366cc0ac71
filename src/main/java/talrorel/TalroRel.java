package talrorel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The share sdk.
 */
public class TalroRel {
    /**
     * The delegate keeps the Context passed to activate until release() clears it, which is why
     * the lint warning on this static field is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile TalroRel sInstance;

    private final ShareDelegate mDelegate = new ShareDelegate();

    /**
     * Get shareSdk instance.
     *
     * @return Instance of shareSdk.
     */
    public static synchronized TalroRel getInstance() {
        // Created lazily on first use. Every caller shares this one instance, so all callers share
        // one activation state.
        if (sInstance == null) {
            sInstance = new TalroRel();
        }
        return sInstance;
    }

    /**
     * activate
     *
     * @param context Current Context.
     * @param shareMode share mode, must be greater than 0.
     * @param callback see {@link ShareCallback}.
     * @return 0 on success, otherwise an error code.
     */
    public int activate(Context context, int shareMode, ShareCallback callback) {
        return mDelegate.activate(context, shareMode, callback);
    }

    /**
     * deactivate
     * @param context Current Context.
     * @return 0 on success, otherwise an error code.
     */
    public int deactivate(Context context) {
        return mDelegate.deactivate(context);
    }

    /**
     * check sdk is supported or not.
     */
    public boolean isSupported() {
        return mDelegate.isSupported();
    }

    /**
     * call this method to release sdk, so that sdk will do some recycling work to avoid memory leak.
     * @return 0 on success, otherwise an error code.
     */
    public int release() {
        return mDelegate.release();
    }

    /**
     * send share data.
     * @param data data input.
     * @return 0 on success, otherwise an error code.
     */
    public int share(ShareData data) {
        return mDelegate.share(data);
    }

    /**
     * Data to share.
     */
    public static class ShareData {
        private String action;

        private int type;

        private List<Uri> uris;

        private CharSequence text;

        private String title;

        private Uri thumbnailUri;

        private byte[] thumbnail;

        private Bundle extras;

        public ShareData() {
            type = 0;
        }

        public String getAction() {
            return action;
        }

        public CharSequence getText() {
            return text;
        }

        public int getType() {
            return type;
        }


        public Bundle getExtras() {
            return extras;
        }

        public byte[] getThumbnail() {
            return thumbnail;
        }

        public Uri getThumbnailUri() {
            return thumbnailUri;
        }

        public String getTitle() {
            return title;
        }

        public List<Uri> getUris() {
            return uris;
        }

        /**
         * Verify the share data.
         * @return true when uris, text and extras are all empty.
         */
        public boolean isEmpty() {
            // Title, thumbnail and action are not checked, so data holding only a title counts as
            // empty. Text set to "" also counts as empty.
            if ((uris == null || uris.isEmpty())
                    && TextUtils.isEmpty(text)
                    && (extras == null || extras.isEmpty())) {
                return true;
            }
            return false;
        }

        /**
         * set share content.
         * @param text text need share.
         */
        public void setText(CharSequence text) {
            // Null is stored as "", so getText() is never null once setText has been called.
            this.text = (text == null) ? "" : text;
        }

        /**
         * set share content.
         * @param extras Bundle need share.
         */
        public void setExtras(Bundle extras) {
            this.extras = extras;
        }

        /**
         * Set share uris. A null list is ignored.
         * @param uriList list of uris
         */
        public void setUris(List<Uri> uriList) {
            if (uriList != null) {
                // Copied so later changes to the caller's list do not alter this data. A null list
                // keeps whatever uris were set before.
                this.uris = new ArrayList<>(uriList);
            }
        }
    }
}
