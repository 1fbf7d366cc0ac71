/*
 * Receives a share Intent and, when its stream URIs pass a file check, passes the files or text to
 * a view inflated from the package named by INSTANT_SHARE_PACKAGE_NAME. setShareFileInfo routes
 * SEND to setSingleFileInfo and SEND_MULTIPLE to setMultipleFileInfo. Each starts a
 * ShareCheckThread and waits up to 1000 ms on a latch with count 1. Whichever side finds the count
 * above zero and counts it down owns the outcome: the thread then posts its result to the UI
 * thread, or the waiting method handles the timeout itself. Both paths end in handleShareResult,
 * which toasts and finishes the Activity on failure or calls resetShareView.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.instantshare.R;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InstantShareContainerView extends LinearLayout {
    /**
     * Package whose resources and layout back the share view; used both for createPackageContext
     * and for the layout identifier lookup.
     */
    private static final String INSTANT_SHARE_PACKAGE_NAME = "com.hihonor.android.instantshare";
    private static final String TAG = "InstantShareContainerView";
    /**
     * Milliseconds the requesting method waits on the latch before treating the URI check as timed
     * out.
     */
    private static final int THREAD_DISABLE_SHARE_VIEW_TIMEOUT = 1000;
    /**
     * Set by getInstantShareContext and read right after by initShareView for that package's
     * resources and inflater.
     */
    private Context instantShareContext;
    /**
     * Read from the XML attributes once in the constructor and handed to the share view when it is
     * inflated.
     */
    private final boolean shareFromThird;
    /**
     * Stays null until initShareView inflates a matching root view; the public methods below do
     * nothing while it is null.
     */
    private InstantshareView shareView;

    /**
     * Checks the stream URIs off the calling thread. Mode 1 checks the single EXTRA_STREAM URI,
     * mode 2 checks every URI in the list, and any other mode does nothing. The latch is shared
     * with the method that started the thread.
     */
    class ShareCheckThread extends Thread {
        private int mode;
        private Intent intent;
        private CountDownLatch latch;

        public ShareCheckThread(int mode, Intent intent, CountDownLatch latch) {
            this.mode = mode;
            this.intent = intent;
            this.latch = latch;
        }

        /**
         * Runs on the UI thread. A null fileUri means the check failed, so handleIntentShare can
         * only succeed through its text branch.
         */
        private void onSingleFileChecked(final Uri fileUri) {
            boolean result = handleIntentShare(this.intent, fileUri);
            ElneDorLog.logInfo(InstantShareContainerView.TAG, "setSingleFileInfoResult:" + result);
            handleShareResult(result);
        }

        /**
         * firstUri is null whenever any URI in the list failed, which makes the result false;
         * otherwise the whole list is shared, not just the first entry.
         */
        private void onMultipleFilesChecked(final Uri firstUri, final List<Uri> uriList) {
            boolean result = false;
            if (firstUri != null) {
                result = shareFilesViaIntent(uriList);
            }
            ElneDorLog.logInfo(InstantShareContainerView.TAG, "setMultipleFileInfoResult:" + result);
            handleShareResult(result);
        }

        @Override
        public void run() {
            Uri validUri;
            if (1 == this.mode) {
                validUri = IntentUtils.getUri(this.intent, "android.intent.extra.STREAM");
                ElneDorLog.logInfo(InstantShareContainerView.TAG, "check url valid before");
                // An invalid URI becomes null rather than ending the thread, so the result is
                // still posted and a text share can still go ahead.
                if (!isUriValid(validUri)) {
                    validUri = null;
                }
                ElneDorLog.logInfo(InstantShareContainerView.TAG, "check url valid after");
                // A count already at zero means the waiting method timed out and handled the
                // result, so the thread drops its own to avoid reporting twice.
                if (this.latch.getCount() <= 0) {
                    return;
                }
                this.latch.countDown();
                Context context = getContext();
                // The result is posted only when the view's context is an Activity. Otherwise the
                // latch is already at zero, the waiting method returns too, and nothing is
                // reported.
                if (context instanceof Activity) {
                    final Uri fileUri = validUri;
                    ((Activity) context).runOnUiThread(() -> onSingleFileChecked(fileUri));
                }
            } else if (2 == this.mode) {
                final List<Uri> uriList = IntentUtils.getUris(this.intent, "android.intent.extra.STREAM");
                // For a null or empty list the thread ends without touching the latch.
                // setMultipleFileInfo skips waiting in the same case, so nothing is reported at
                // all.
                if (uriList != null && !uriList.isEmpty()) {
                    final Uri firstUri = uriList.get(0);
                    ElneDorLog.logInfo(InstantShareContainerView.TAG, "check uris valid before");
                    boolean uriValid = true;
                    // Stops at the first failure: with three URIs where the second is invalid, the
                    // third is never checked and validUri ends up null.
                    for (Uri uri : uriList) {
                        if (!isUriValid(uri)) {
                            uriValid = false;
                            break;
                        }
                    }
                    validUri = firstUri;
                    if (!uriValid) {
                        validUri = null;
                    }
                    ElneDorLog.logInfo(InstantShareContainerView.TAG, "check uris valid after");
                    if (this.latch.getCount() <= 0) {
                        return;
                    }
                    this.latch.countDown();
                    Context context = getContext();
                    if (context instanceof Activity) {
                        Uri tempUri = validUri;
                        ((Activity) context).runOnUiThread(() -> onMultipleFilesChecked(tempUri, uriList));
                    }
                }
            }
        }
    }

    public InstantShareContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InstantShareContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.shareFromThird = ShareUtils.getBooleanAttribute(context, attrs);
    }

    /**
     * Returns the "_data" column of the first row the resolver gives for the URI. It returns ""
     * when there is no cursor, no row, a null value or one of the caught exceptions, and the
     * cursor is closed in every case.
     */
    private String getFilePathForUri(Context context, Uri uri) {
        String filePath = "";
        Cursor cursor = null;
        try {
            String[] columns = {"_data"};
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                ElneDorLog.detailLog(TAG, "getFilePathForUri index: " + columnIndex);
                if (columnIndex > -1) {
                    filePath = cursor.getString(columnIndex);
                }
            }
        } catch (SecurityException | IllegalArgumentException | UnsupportedOperationException e) {
            ElneDorLog.logError(TAG, "getFilePathForUri exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath != null ? filePath : "";
    }

    /**
     * True only when the resolver opens a non-null stream for the URI; the stream is closed
     * straight away, and any exception gives false.
     */
    private boolean isContentReadable(Context context, Uri uri) {
        if (context == null) {
            ElneDorLog.logError(TAG, "context null");
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            ElneDorLog.logError(TAG, "contentResolver null");
            return false;
        }

        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            boolean readable = inputStream != null;
            if (inputStream != null) {
                inputStream.close();
            }
            return readable;
        } catch (IOException e) {
            ElneDorLog.logError(TAG, "IOException: " + e.getMessage());
            return false;
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds a context for that package with its code included and security checks ignored, and
     * stores it in instantShareContext. Returns null when the package cannot be found.
     */
    private Context getInstantShareContext() {
        try {
            this.instantShareContext = getContext().createPackageContext(
                INSTANT_SHARE_PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            return this.instantShareContext;
        } catch (PackageManager.NameNotFoundException e) {
            ElneDorLog.logError(TAG, "createPackageContext fail");
            return null;
        }
    }

    /**
     * Looks the layout up by name in that package's resources and inflates it with this view as
     * parent only for layout parameters. It adds the view only when the root is an
     * InstantshareView; otherwise shareView stays null.
     */
    private void initShareView() {
        if (getInstantShareContext() == null) {
            return;
        }
        int layoutId =
            this.instantShareContext.getResources().getIdentifier(
                "layout_instantshare_main", "layout", INSTANT_SHARE_PACKAGE_NAME);
        View inflate =
            LayoutInflater.from(this.instantShareContext).inflate(layoutId, this, false);
        if (inflate instanceof InstantshareView) {
            this.shareView = (InstantshareView) inflate;
            this.shareView.setShareFromeThird(this.shareFromThird);
            addView(this.shareView);
        }
    }

    /**
     * Rejects a null URI or context, then accepts in three steps. A readable URI matched by
     * isWeChatUri passes at once. Otherwise the path of the file behind an opened descriptor must
     * start with "/storage". Failing that, the "_data" path from getFilePathForUri gets the same
     * prefix test.
     */
    private boolean isUriValid(Uri uri) {
        if (uri == null) {
            ElneDorLog.logError(TAG, "uri is null");
            return false;
        }

        Context context = getContext();
        if (context == null) {
            ElneDorLog.logError(TAG, "context is null");
            return false;
        }

        String sourceFilePath = "";
        if (isWeChatUri(uri)) {
            ElneDorLog.logInfo(TAG, "WeChat uri");
            if (isContentReadable(context, uri)) {
                ElneDorLog.detailLog(TAG, "valid uri");
                return true;
            }
        }
        // The descriptor is closed by try-with-resources once the path is read; a caught failure
        // in this block is logged and leaves sourceFilePath as "".
        try (AssetFileDescriptor assetFileDescriptor = context.getContentResolver()
             .openAssetFileDescriptor(uri, "r")) {
            if (assetFileDescriptor == null) {
                ElneDorLog.logWarn(TAG, "assetFileDescriptor is null");
                return false;
            }

            FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
            if (fileDescriptor == null) {
                ElneDorLog.logWarn(TAG, "fileDescriptor is null");
                return false;
            }

            // Resolve the real file behind the descriptor via the hidden ParcelFileDescriptor.getFile
            Class<?> clazz = Class.forName("android.os.ParcelFileDescriptor");
            // getFile is looked up as a static method taking a FileDescriptor, hence the null
            // receiver passed to invoke.
            Method getFileMethod = clazz.getMethod("getFile", FileDescriptor.class);
            Object file = getFileMethod.invoke(null, fileDescriptor);
            if (file instanceof File) {
                // The canonical form resolves ".." parts and symlinks before the prefix test, so
                // "/storage/../data/x" becomes "/data/x" and does not pass.
                sourceFilePath = ((File) file).getCanonicalPath();
            }

        } catch (IOException e) {
            ElneDorLog.logError(TAG, "IOException occurred while get source file path");
        } catch (SecurityException e) {
            ElneDorLog.logError(TAG, "SecurityException occurred while get source file path");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            ElneDorLog.logError(TAG, "Exception occurred while get ParcelFileDescriptor class");
        } catch (IllegalAccessException | InvocationTargetException e) {
            ElneDorLog.logError(TAG, "Exception occurred while invoke getFile method");
        }

        if (sourceFilePath.startsWith("/storage")) {
            return true;
        }
        // Second chance for descriptors whose path was not under "/storage" or could not be
        // resolved through the reflective call.
        sourceFilePath = getFilePathForUri(context, uri);
        if (sourceFilePath.startsWith("/storage")) {
            ElneDorLog.detailLog(TAG, "new source file path is ok");
            return true;
        }
        ElneDorLog.logWarn(TAG, "file is not allow to share!");
        return false;
    }

    private boolean isWeChatUri(Uri uri) {
        return uri != null && "com.tencent.mm.external.fileprovider".equals(uri.getAuthority());
    }

    /**
     * Shares the whole list with a null app type and 0 as the last argument of shareFileList, then
     * reports the list size.
     */
    private boolean shareFilesViaIntent(List<Uri> uriList) {
        if (uriList == null || uriList.isEmpty()) {
            return false;
        }

        ensureShareView();

        shareFileList(uriList, null, 0);

        DataReport.reportThirdShare("SHARE_FILES_VIA_INTENT", uriList.size());
        return true;
    }

    /**
     * Takes the file branch when there is both a URI and a MIME type, the text branch when there
     * is EXTRA_TEXT and a type, and fails otherwise. For example, a SEND intent of type text/plain
     * with EXTRA_TEXT and no valid stream takes the text branch, while the same intent with no
     * type returns false.
     */
    private boolean handleIntentShare(Intent intent, Uri fileUri) {
        String fileType = intent.getType();
        String errorInfo = IntentUtils.getStringExtra(intent, "error_info");
        int minNearbyVersion = IntentUtils.getIntExtra(intent, "min_nearby_version", 0);
        CharSequence extraText =
            IntentUtils.getCharSequenceExtra(intent, "android.intent.extra.TEXT");

        if (fileUri != null && fileType != null) {
            // A single-element list, so one file goes through the same shareFileList path as
            // several.
            List<Uri> uriList = new ArrayList<>(0);
            uriList.add(fileUri);
            ensureShareView();
            this.shareFileList(uriList, errorInfo, minNearbyVersion);
            DataReport.reportThirdShare("SHARE_FILE_VIA_INTENT", 0);
        } else if (extraText != null && fileType != null) {
            ensureShareView();
            this.setShareInfo(extraText);
            DataReport.reportThirdShare("SHARE_TEXT_VIA_INTENT", 0);
        } else {
            ElneDorLog.detailLog(TAG, "file type not support ");
            return false;
        }
        return true;
    }

    /**
     * Inflates the share view on first use; later calls reuse it once inflation has succeeded.
     */
    private void ensureShareView() {
        if (this.shareView == null) {
            this.initShareView();
        }
    }

    /**
     * On failure, shows a toast and finishes the host Activity. If the context is not an Activity,
     * it falls through to resetShareView as on success. A null context ends it silently.
     */
    private void handleShareResult(boolean isValid) {
        if (!isValid) {
            Context context = this.getContext();
            if (context == null) {
                return;
            }

            Toast.makeText(context, R.string.hw_share_third_invalid_file, Toast.LENGTH_LONG).show();
            if (context instanceof Activity) {
                ((Activity) this.getContext()).finish();
                return;
            }
        }
        this.resetShareView();
    }

    /**
     * The URI list is read again on this thread only to decide whether to wait, matching the
     * empty-list case in which the thread reports nothing.
     */
    private void setMultipleFileInfo(Intent intent) {
        CountDownLatch latch = new CountDownLatch(1);
        new ShareCheckThread(2, intent, latch).start();
        try {
            List<Uri> fileUris = IntentUtils.getUris(intent, "android.intent.extra.STREAM");
            if (fileUris != null && !fileUris.isEmpty()) {
                // Wait for Uri check to complete. timeout is 1000ms
                if (latch.await(THREAD_DISABLE_SHARE_VIEW_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    // await returned true, so the thread counted down in time and posts the result
                    // itself.
                    return;
                }
                // Checked again after the timeout, since the thread may have counted down just
                // after await gave up.
                if (latch.getCount() <= 0) {
                    return;
                }
                // Setting the count to zero here makes a late thread drop its result at its own
                // getCount check.
                latch.countDown();

                // For several files a timeout counts as failure, with no fallback share.
                handleShareResult(false);
            }
        } catch (InterruptedException e) {
            ElneDorLog.logWarn(TAG, "mCountDownLatch interrupted");
            handleShareResult(false);
        }
    }

    private void setShareInfo(CharSequence text) {
        if (this.shareView == null) {
            return;
        }
        this.shareView.doSetShareInfoTextThird(text);
    }

    /**
     * Uses the same latch protocol as setMultipleFileInfo, but a timeout retries handleIntentShare
     * with no URI. The file is dropped, but a text share can still go ahead.
     */
    private void setSingleFileInfo(Intent intent) {
        CountDownLatch latch = new CountDownLatch(1);
        new ShareCheckThread(1, intent, latch).start();
        try {
            if (latch.await(THREAD_DISABLE_SHARE_VIEW_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return;
            }
            // Wait for Uri check to complete. timeout is 1000ms
            if (latch.getCount() <= 0) {
                return;
            }
            latch.countDown();

            boolean respond = handleIntentShare(intent, null);
            handleShareResult(respond);
        } catch (InterruptedException e) {
            ElneDorLog.logWarn(TAG, "mCountDownLatch interrupted");
            // Interruption takes the same no-URI path as a timeout.
            handleShareResult(handleIntentShare(intent, null));
        }
    }

    /**
     * Calls startView on the share view; does nothing before the view exists.
     */
    public void resetShareView() {
        if (this.shareView == null) {
            return;
        }
        this.shareView.startView();
    }

    /**
     * Calls stopView on the share view; does nothing before the view exists.
     */
    public void cancelShare() {
        if (this.shareView == null) {
            return;
        }
        this.shareView.stopView();
    }

    /**
     * The int parameter named context receives min_nearby_version from handleIntentShare and 0
     * from shareFilesViaIntent, and is passed on unchanged.
     */
    public void shareFileList(List<Uri> fileUris, String appType, int context) {
        if (this.shareView == null) {
            return;
        }
        this.shareView.doSetShareInfoUrisThird(fileUris, appType, context);
    }

    /**
     * A null intent, or an action other than SEND or SEND_MULTIPLE, fails at once through
     * handleShareResult(false).
     */
    public void setShareFileInfo(Intent intent) {
        if (intent == null) {
            handleShareResult(false);
            return;
        }

        ElneDorLog.detailLog(TAG, "setShareFileInfo");

        String action = intent.getAction();
        if ("android.intent.action.SEND".equals(action)) {
            setSingleFileInfo(intent);
            // single file
        } else if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
            setMultipleFileInfo(intent);
            // multiple file
        } else {
            ElneDorLog.detailLog(TAG, "share type not support ");
            handleShareResult(false);
        }
    }
}
