/*
 * Drives the screen for sharing with an iOS device over a hotspot: it shows a QR code for the peer
 * to scan, then switches to a connected view with both device names and icons. onResume registers
 * a ConnectCallback with HotspotShareManager and picks the view from the current
 * LinkWithIosManager link state. The callback posts UI changes to the main-looper handler and
 * reports timings held in static fields to CrossBrandBigDataReporter. Hotspot restarts go through
 * tryReconnect, which skipReconnect can suppress once after onWifiEnabled has opened the hotspot.
 * pauseConnection unregisters the callback and schedules a hotspot stop unless connected, and
 * onResume cancels that stop.
 */
package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import app.link.LinkEvent;
import app.link.LinkWithIosDeviceManager;
import app.link.LinkWithIosManager;
import app.share.hotspot.HotspotShareManager;
import app.elnedor.utils.CrossBrandBigDataReporter;
import app.elnedor.utils.CrossBrandBigDataUtils;
import app.elnedor.utils.DeviceUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.IosShareUtils;
import app.elnedor.utils.QrcodeUtil;
import app.elnedor.utils.ShareUiUtils;
import app.elnedor.utils.ThreadPoolUtil;
import jaldatix.JaldaTixGetter;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.hnsync.HnSyncUtil;
import com.hihonor.android.elnedor.ui.HotSpotCallback;
import com.hihonor.android.elnedor.ui.SafeAreaActivity;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

public class IosShareActivity extends SafeAreaActivity {
    private static final String TAG = "HnIosShareActivity";

    /**
     * 3 * 60 * 1000 = 180000 ms, so a displayed QR code is replaced after three minutes without a
     * connection.
     */
    private static final long QRCODE_REFRESH_TIME = 3 * 60 * 1000;

    private HwToolbar toolbar;
    private HwImageView qrCodeImage;
    private LinearLayout qrLoadingView;
    private HwScrollView waitConnectView;
    private LinearLayout connectedView;

    private LottieAnimationView connectedAnimation;
    private HwTextView localDeviceName;
    private HwTextView peerDeviceName;
    private HwImageView localDeviceIcon;
    private HwImageView peerDeviceIcon;
    private HwButton disconnectButton;

    private HotspotShareManager hotspotController;
    /**
     * Read from the link state in onCreate, set by showConnectedState and cleared in onError;
     * onWifiEnabled opens the hotspot only while it is false.
     */
    private boolean connected;
    /**
     * Set by the disconnect button so that the onError which follows takes the button branch; that
     * branch clears it again.
     */
    private boolean disconnectClicked;
    /**
     * True from onResume until pauseConnection; onError skips its UI reset and restart when this
     * is false, unless the disconnect button caused the error.
     */
    private boolean inForeground;
    /**
     * Set after onWifiEnabled opens the hotspot, so the next tryReconnect returns instead of
     * stopping it; cleared by that call or by onHotspotStarted.
     */
    private boolean skipReconnect = false;
    private Context appContext;

    /**
     * Static and replaced on each onCreate; callback methods use it to move UI work onto the main
     * thread.
     */
    private static Handler handler;
    /**
     * These timestamps come from System.currentTimeMillis and are passed to the reporter;
     * connectResult stays -1 until onDeviceConnected sets it to 3, and shareType is always 2.
     */
    private static long hotspotOpenTime = 0;
    private static long hotspotStartedTime = 0;
    private static long hotspotReadyTime = 0;
    private static long connectResultTime = 0;
    private static int connectResult = -1;
    private static int shareType = 2;

    /**
     * Puts the screen back into the loading state and restarts the hotspot; onHotspotStarted then
     * shows a new code and re-arms this task. It is removed on connect and on pause.
     */
    private Runnable refreshQrCodeTask = new Runnable() {
        @Override
        public void run() {
            ElneDorLog.logInfo(TAG, "refreshQrCode");
            connectedView.setVisibility(View.GONE);
            waitConnectView.setVisibility(View.VISIBLE);
            qrLoadingView.setVisibility(View.VISIBLE);
            qrCodeImage.setVisibility(View.GONE);
            tryReconnect();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen is used only for a phone in landscape outside fold-screen mode; any other
        // configuration clears the flag.
        if (UiUtil.isPhoneLandscape(this) && !UiUtil.isFoldScreenMode()) {
            ElneDorLog.detailLog(TAG, "onConfigurationChanged to set landscape screen");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ElneDorLog.detailLog(TAG, "onConfigurationChanged to set port screen");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElneDorLog.detailLog(TAG, "onCreate------>");
        UiUtil.applyDecorInsets(this);
        handler = new Handler(Looper.getMainLooper());
        appContext = getApplicationContext();
        // Read before initViews so an already connected link opens straight on the connected view.
        connected = LinkEvent.CONNECT_SUCCESS == LinkWithIosManager.getInstance().getLinkState();
        HnSyncUtil.initPowerKit();
        initViews();
        setupTipTexts();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.ios_share_title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    protected void onPause() {
        ElneDorLog.detailLog(TAG, "onPause");
        // Runs before super.onPause, so the callback is unregistered and the stop scheduled while
        // still in this activity.
        pauseConnection();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ElneDorLog.detailLog(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinkEvent linkState = LinkWithIosManager.getInstance().getLinkState();
        ElneDorLog.detailLog(TAG, "onResume linkState:" + linkState);
        inForeground = true;
        // A new ConnectCallback is passed on each resume; if no manager is returned, the views
        // keep whatever state they already had.
        hotspotController = HotspotShareManager.getInstance(appContext, new ConnectCallback());
        if (hotspotController == null) {
            return;
        }
        // Undoes the stop that pauseConnection may have scheduled, so coming back keeps the
        // running hotspot.
        hotspotController.cancelHotspotStop();
        // The hotspot is already up, so the bitmap stored by onHotspotStarted is reused and only
        // the refresh timer is re-armed instead of restarting the hotspot.
        if (LinkEvent.HOTSPOT_STARTED == linkState) {
            handler.postDelayed(refreshQrCodeTask, QRCODE_REFRESH_TIME);
            qrCodeImage.setImageBitmap(hotspotController.getBitmap());
            qrLoadingView.setVisibility(View.GONE);
            qrCodeImage.setVisibility(View.VISIBLE);
            return;
        }

        if (LinkEvent.CONNECT_SUCCESS == linkState) {
            NearbyDevice peerDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
            if (peerDevice != null) {
                showConnectedState(peerDevice.getBtName(), peerDevice.getDeviceType());
            }
        } else {
            connectedView.setVisibility(View.GONE);
            waitConnectView.setVisibility(View.VISIBLE);
            qrLoadingView.setVisibility(View.VISIBLE);
            qrCodeImage.setVisibility(View.GONE);
            // Any other state shows the loading spinner and restarts the hotspot 100 ms later; a
            // pending skipReconnect turns that into a no-op.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryReconnect();
                }
            }, 100);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button stops the connection work itself before finishing; onPause then calls
        // pauseConnection a second time.
        if (item != null && item.getItemId() == android.R.id.home) {
            ElneDorLog.logInfo(TAG, "go back");
            pauseConnection();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void initViews() {
        UiUtil.adaptNotchWindow(this, getWindow(), true);

        setContentView(R.layout.layout_settings_ios_share);
        toolbar = findViewById(R.id.hntoolbar);
        // If the toolbar is missing or its theme cannot be applied, the remaining views are not
        // looked up and no click listener is set.
        if (toolbar == null) {
            ElneDorLog.logError(TAG, " Layout HwToolbar is null");
            return;
        }

        if (!UiUtil.applyToolbarTheme(this, toolbar)) {
            return;
        }

        qrCodeImage = findViewById(R.id.qrcode_image);
        qrLoadingView = findViewById(R.id.qrcode_load);
        waitConnectView = findViewById(R.id.wait_connect_view);
        connectedView = findViewById(R.id.connected_view);

        connectedAnimation = findViewById(R.id.connected_AnimationView);
        localDeviceName = findViewById(R.id.localRealDevName);
        peerDeviceName = findViewById(R.id.peerRealDevName);
        localDeviceIcon = findViewById(R.id.icon_local_device);
        peerDeviceIcon = findViewById(R.id.icon_peer_device);
        disconnectButton = findViewById(R.id.disconnect_ios_button);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisconnectClicked();
            }
        });

        // Only the connected case changes visibility here; the wait state relies on the layout and
        // on onResume.
        if (connected) {
            if (waitConnectView != null) {
                waitConnectView.setVisibility(View.GONE);
            }
            if (connectedView != null) {
                connectedView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setupTipTexts() {
        HwTextView textView = findViewById(R.id.install_guide_text);
        HwTextView textView1 = findViewById(R.id.refresh_network_text);
        String tip = getString(R.string.ios_share_content_2);
        String keyContent = getString(R.string.install_guide);
        // The literal "%1$s" placeholder is replaced by the link text, then indexOf finds that
        // text to span it; for a tip "See %1$s now" and key "guide", start is 4 and end 9. If the
        // key also appears earlier in the template, the first occurrence is spanned.
        tip = tip.replace("%1$s", keyContent);
        SpannableStringBuilder builder = new SpannableStringBuilder(tip);
        int start = tip.indexOf(keyContent);
        int end = start + keyContent.length();
        // The colour span and the clickable span cover the same [start, end) range.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_yalan)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK because that
                // context is not an activity.
                Intent intent = new Intent(appContext, IosInstallTipsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                if (textPaint == null) {
                    return;
                }
                super.updateDrawState(textPaint);
                // Drops the underline and the highlight background the default link style would
                // paint, leaving only the colour span.
                textPaint.setUnderlineText(false);
                textPaint.bgColor = 0;
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        textView.setText(builder);
        // Without a movement method the spans would not receive taps; the shared instance below
        // only fires them on touch up.
        textView.setMovementMethod(ClickableLinkMovementMethod.getSharedInstance());

        String refreshTip = getString(R.string.ios_share_content_3);
        String refreshKeyContent = getString(R.string.refresh_network);
        refreshTip = refreshTip.replace("%1$s", refreshKeyContent);
        SpannableStringBuilder refreshBuilder = new SpannableStringBuilder(refreshTip);
        int refreshStart = refreshTip.indexOf(refreshKeyContent);
        int refreshEnd = refreshStart + refreshKeyContent.length();
        refreshBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_yalan)), refreshStart, refreshEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        refreshBuilder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.bgColor = 0;
                textPaint.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // The refresh link shows the spinner and restarts the hotspot, subject to the
                // skipReconnect flag.
                qrLoadingView.setVisibility(View.VISIBLE);
                qrCodeImage.setVisibility(View.GONE);
                tryReconnect();
            }
        }, refreshStart, refreshEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView1.setText(refreshBuilder);
        textView1.setMovementMethod(ClickableLinkMovementMethod.getSharedInstance());
    }

    /**
     * Characteristic code 2 maps to the phone drawable and 3 to the pad drawable; any other value
     * is logged and falls back to the phone drawable.
     */
    private int getLocalDeviceIcon(int type) {
        switch (type) {
            case 2:
                return R.drawable.device_honor_phone;
            case 3:
                return R.drawable.device_honor_pad;
            default:
                ElneDorLog.detailLog(TAG, "getDrawableByLocalDeviceType device type error:" + type);
                return R.drawable.device_honor_phone;
        }
    }

    /**
     * Takes the type already converted by CrossBrandBigDataUtils.convertNearbyDeviceType and maps
     * it the same way as getLocalDeviceIcon, with phone as the fallback.
     */
    private int getIosDeviceIcon(int type) {
        switch (type) {
            case 2:
                return R.drawable.device_apple_phone;
            case 3:
                return R.drawable.device_apple_pad;
            default:
                ElneDorLog.detailLog(TAG, "getDrawableByIosDeviceType device type error:" + type);
                return R.drawable.device_apple_phone;
        }
    }

    /**
     * Must run on the main thread; onResume and onDeviceConnected's posted runnable call it. The
     * local name comes from ShareUiUtils.getDisplayName given the local device name and the
     * nickname. Removing refreshQrCodeTask stops the hotspot from being restarted while connected.
     */
    private void showConnectedState(String deviceName, int deviceType) {
        connected = true;
        waitConnectView.setVisibility(View.GONE);
        connectedView.setVisibility(View.VISIBLE);
        connectedAnimation.setAnimation("hihonor/connected_anim.json");
        connectedAnimation.playAnimation();
        String localDevName = ShareUiUtils.getDisplayName(appContext, IosShareUtils.getLocalDeviceName(appContext), JaldaTixGetter.getInstance(appContext).getNickName());
        localDeviceName.setText(localDevName);
        peerDeviceName.setText(deviceName);
        short localDeviceType = DeviceUtils.getDeviceCharacteristicCode();
        localDeviceIcon.setImageResource(getLocalDeviceIcon(localDeviceType));
        int drawableIos = getIosDeviceIcon(CrossBrandBigDataUtils.convertNearbyDeviceType(deviceType));
        peerDeviceIcon.setImageResource(drawableIos);
        handler.removeCallbacks(refreshQrCodeTask);
    }

    /**
     * Receives hotspot and link events from the service; every UI change is posted to handler
     * because these methods may run off the main thread.
     */
    private class ConnectCallback extends HotSpotCallback.Stub {
        private void showToast(String toast) {
            Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onHotspotStarted(String qrStr) throws RemoteException {
            ElneDorLog.logInfo(TAG, "onHotspotStarted");
            // The hotspot is now running, so the next tryReconnect really restarts it.
            skipReconnect = false;
            hotspotStartedTime = System.currentTimeMillis();
            // A 208-pixel black code is built and stored in the controller so that onResume can
            // show it again without a restart.
            Bitmap bitmap = QrcodeUtil.generateQrCode(qrStr, 208, Color.BLACK, appContext);
            hotspotController.setBitmap(bitmap);
            LinkWithIosManager.getInstance().setQrCodeMode(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing before posting keeps at most one refresh pending when several start
                    // events arrive.
                    handler.removeCallbacks(refreshQrCodeTask);
                    handler.postDelayed(refreshQrCodeTask, QRCODE_REFRESH_TIME);
                    qrLoadingView.setVisibility(View.GONE);
                    qrCodeImage.setImageBitmap(bitmap);
                    qrCodeImage.setVisibility(View.VISIBLE);
                }
            });
            // Recorded right after posting, before the runnable has shown the bitmap; 0 in the
            // report marks a successful generation.
            hotspotReadyTime = System.currentTimeMillis();
            CrossBrandBigDataReporter.reportIOSQrcodeGenerate(0, hotspotOpenTime, hotspotStartedTime, hotspotReadyTime);
        }

        @Override
        public void onHotspotStopped() throws RemoteException {
            ElneDorLog.logInfo(TAG, "onHotspotStopped");
        }

        @Override
        public void onHotspotStartFail(int errorCode) throws RemoteException {
            ElneDorLog.logInfo(TAG, "onHotspotStartFail: " + errorCode);
            // Reports the error code with whatever times the previous start left in the static
            // fields; the UI is not changed, so the spinner stays visible.
            CrossBrandBigDataReporter.reportIOSQrcodeGenerate(errorCode, hotspotOpenTime, hotspotStartedTime, hotspotReadyTime);
        }

        @Override
        public void onStateChanged(int state) throws RemoteException {
            // Every state change is treated as a failed connection: a toast is shown and the
            // report uses -1 as the peer device type.
            ElneDorLog.logInfo(TAG, "onConnectFailure: " + state);
            connectResultTime = System.currentTimeMillis();
            String toast = appContext.getResources().getString(R.string.connect_failed);
            handler.post(() -> showToast(toast));
            CrossBrandBigDataReporter.reportIOSQrcodeConnect(state, connectResult, shareType, hotspotReadyTime, connectResultTime, -1);
        }

        @Override
        public void onWifiEnabled(boolean isDtcpServiceEnable) throws RemoteException {
            ElneDorLog.logInfo(TAG, "isDtcpServiceEnable: " + isDtcpServiceEnable + " mIsConnected: " + connected);
            // The hotspot is opened only when no link is up; skipReconnect then makes the next
            // tryReconnect return, so the hotspot just opened is not stopped and reopened.
            if (!connected) {
                try {
                    hotspotOpenTime = System.currentTimeMillis();
                    int result = hotspotController.getWidgetService().openHotSpot();
                    skipReconnect = true;
                    ElneDorLog.logInfo(TAG, "openResult" + result);
                } catch (RemoteException e) {
                    ElneDorLog.logError(TAG, "openHotSpot RemoteException:" + e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void onDeviceConnected(NearByDeviceEx deviceEx) throws RemoteException {
            ElneDorLog.logInfo(TAG, "onConnectSuccess");
            connectResultTime = System.currentTimeMillis();
            // connectResult keeps the value 3 from here on, including in later failure reports.
            connectResult = 3;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null device produces neither a view change nor a report.
                    if (deviceEx != null) {
                        showConnectedState(deviceEx.getDeviceName(), deviceEx.getDeviceType());
                    }
                }
            });
            if (deviceEx != null) {
                CrossBrandBigDataReporter.reportIOSQrcodeConnect(0, connectResult, shareType, hotspotReadyTime, connectResultTime, CrossBrandBigDataUtils.convertNearbyDeviceType(deviceEx.getDeviceType()));
            }
        }

        @Override
        public void onStaConnected(String ssid) throws RemoteException {
            ElneDorLog.logInfo(TAG, "onStaConnected");
        }

        @Override
        public void onClientInfo(String clientInfo) throws RemoteException {
            ElneDorLog.logInfo(TAG, "onBleConnected");
        }

        @Override
        public void onError(int error) throws RemoteException {
            ElneDorLog.logInfo(TAG, "onDisconnect: " + error + ", click button: " + disconnectClicked);
            connected = false;
            // After the button, onDisconnectClicked has already reset the views, so the flag is
            // consumed and the hotspot restarted even if the activity is in the background.
            if (disconnectClicked) {
                disconnectClicked = false;
                tryReconnect();
            } else {
                // An unexpected disconnect while paused only clears connected; onResume later
                // rebuilds the view from the link state.
                if (!inForeground) {
                    ElneDorLog.logWarn(TAG, "not foreground, no need deal return");
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ElneDorLog.logInfo(TAG, "peer device Disconnect");
                        connectedView.setVisibility(View.GONE);
                        waitConnectView.setVisibility(View.VISIBLE);
                        qrLoadingView.setVisibility(View.VISIBLE);
                        qrCodeImage.setVisibility(View.GONE);
                    }
                });
                // Called from the callback thread; tryReconnect hands the restart to the thread
                // pool.
                tryReconnect();
            }
        }
    }

    /**
     * The flag is set before disconnectDevice so that the onError this triggers takes the button
     * branch instead of the foreground check.
     */
    private void onDisconnectClicked() {
        ElneDorLog.logWarn(TAG, "click disconnect button");
        disconnectClicked = true;
        connectedView.setVisibility(View.GONE);
        waitConnectView.setVisibility(View.VISIBLE);
        qrLoadingView.setVisibility(View.VISIBLE);
        qrCodeImage.setVisibility(View.GONE);
        LinkWithIosManager.getInstance().disconnectDevice(true);
    }

    /**
     * Shared by onPause and the Up button. Unregistering first stops events reaching the paused
     * screen; a hotspot stop is scheduled only when no link is up, and onResume cancels it.
     */
    private void pauseConnection() {
        if (hotspotController != null) {
            hotspotController.unregisterCallback();
        }
        handler.removeCallbacks(refreshQrCodeTask);
        inForeground = false;
        if (hotspotController != null && LinkEvent.CONNECT_SUCCESS != LinkWithIosManager.getInstance().getLinkState()) {
            hotspotController.scheduleHotspotStop();
        }
    }

    /**
     * Reached from the refresh task, the refresh link, onResume and onError; each call either
     * consumes a pending skip or queues one restart.
     */
    private void tryReconnect() {
        if (skipReconnect) { // the hotspot was just opened by onWifiEnabled, skip one restart
            ElneDorLog.logWarn(TAG, "first no need reConnect HotSpot");
            skipReconnect = false;
            return;
        }

        // restart the hotspot off the main thread
        ThreadPoolUtil.getInstance().execute(() -> {
            reconnectHotspot();
        });
    }

    /**
     * Runs on a pool thread and returns silently without a controller or service. hotspotOpenTime
     * is reset so the next report measures from this restart; success arrives later through
     * onHotspotStarted.
     */
    private void reconnectHotspot() {
        if (hotspotController == null || hotspotController.getWidgetService() == null) {
            return;
        }
        ElneDorLog.logInfo(TAG, "reConnect HotSpot");
        try {
            hotspotOpenTime = System.currentTimeMillis();
            hotspotController.getWidgetService().stopHotSpot();
            hotspotController.getWidgetService().openHotSpot();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "reConnect RemoteException:" + e.getLocalizedMessage());
        }
    }

    /**
     * A lazily created instance is shared by both tip TextViews; onTouchEvent keeps no state of
     * its own and works only from its arguments.
     */
    public static class ClickableLinkMovementMethod extends LinkMovementMethod {
        private static ClickableLinkMovementMethod instance;

        public static ClickableLinkMovementMethod getSharedInstance() {
            if (instance == null) {
                instance = new ClickableLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable spannable, MotionEvent event) {
            // Only down and up are handled; claiming the down keeps the gesture so the up arrives,
            // and only the up fires the first span. Other actions, and touches outside any span,
            // return false without calling the base class.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                // Converts to layout coordinates; a touch at x = 50 with 16 px left padding and no
                // scroll gives x = 34.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                if (widget.getLayout() != null) {
                    // Finds the line at y, then the character offset nearest x on that line, and
                    // looks for clickable spans covering that offset.
                    int off = widget.getLayout().getOffsetForHorizontal(widget.getLayout().getLineForVertical(y), x);
                    ClickableSpan[] spans = spannable.getSpans(off, off, ClickableSpan.class);
                    if (spans.length != 0) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            spans[0].onClick(widget);
                        }
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
