/*
 * Opens the platform install screen for a previewed app package. onCreate reads the
 * "previewAppInfo" extra and asks the PreviewSessionManager singleton for the matching file path.
 * installApk turns that path into a content Uri, and openApk starts the package installer for a
 * result. When no Uri is obtained, or ShareUiUtils.isOptbAllowed() returns true, control goes to
 * ShareUiUtils.prepareJumpToHidisk instead. The activity finishes if the launch fails, on any
 * result other than RESULT_OK, and whenever it stops.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hihonor.android.elnedor.common.IntentUtils;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.OneStepShareUtils;
import app.elnedor.utils.ShareUiUtils;

/**
 * class for app install
 *
 */
public class JumpToAppInstallActivity extends Activity {
    private static final String TAG = "JumpToAppInstallActivity";

    private PreviewSessionManager installHelper;

    private void installApk(String filePath) {
        ElneDorLog.detailLog(TAG, "jumpToAppInstall");
        Uri apkUri = OneStepShareUtils.getUriForFile(filePath);
        // Checked first so the log line and openApk below never receive a null Uri.
        if (apkUri == null || ShareUiUtils.isOptbAllowed()) {
            ShareUiUtils.prepareJumpToHidisk();
            finish();
            return;
        }
        ElneDorLog.debugLog(TAG, apkUri.toString());
        openApk(apkUri);
    }

    private void openApk(Uri uri) {
        ElneDorLog.detailLog(TAG, "start to openApk");
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        // Only the package installer is targeted. If it is absent, ActivityNotFoundException is
        // logged and the activity finishes.
        openIntent.setPackage("com.android.packageinstaller");
        // The read grant lets the installer open the content Uri without holding its own access to
        // the provider behind it.
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            // Request code 0 is the value onActivityResult matches on.
            startActivityForResult(openIntent, 0);
        } catch (ActivityNotFoundException e) {
            ElneDorLog.logError(TAG, "openApk failed");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ElneDorLog.detailLog(TAG, "onActivityResult requestCode : ", requestCode,
                ",resultCode : ", resultCode);
        // -1 is Activity.RESULT_OK. Any other result or request code finishes the activity at
        // once.
        if (requestCode == 0 && resultCode == -1) {
            ElneDorLog.detailLog(TAG, "jump to install success");
        } else {
            ElneDorLog.detailLog(TAG, "jump to install failed");
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ElneDorLog.detailLog(TAG, "onCreate");
        // 1 is Window.FEATURE_NO_TITLE. It has to be requested before any content is attached to
        // the window.
        requestWindowFeature(1);
        ShareUiUtils.setTransparentBars(getWindow());
        installHelper = PreviewSessionManager.getInstance(JumpToAppInstallActivity.this);
        Intent intent = getIntent();
        String previewAppInfo = IntentUtils.getStringExtra(intent, "previewAppInfo");
        String appSource = installHelper.getAppFilePath(previewAppInfo);
        installApk(appSource);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ElneDorLog.detailLog(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop ties the activity's lifetime to being visible, so it does not linger
        // in the back stack.
        finish();
    }
}
