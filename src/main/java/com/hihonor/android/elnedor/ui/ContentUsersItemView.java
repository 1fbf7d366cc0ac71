/*
 * Renders one nearby device as a tappable list item in a share picker, with a title, an icon, a
 * status line and a circular progress ring. bindDevice or bindDeviceWithColor picks the title and
 * the icon; icon views are inflated lazily from ViewStubs according to the device type and flags.
 * updateStatus turns each status code into status text, a color, progress animations and
 * accessibility announcements, and records it in mCurrentStatus. A tap on the click layout then
 * reads mCurrentStatus and sendCallbackPending to decide which callback to fire on the
 * ShareTransferCallback. mHandler exists only between onAttachedToWindow and onDetachedFromWindow,
 * so every delayed runnable is posted through it or dropped. onFinishInflate must run before
 * binding or status updates, because it looks up every child view they use.
 */
package com.hihonor.android.elnedor.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.brand.BrandComUtils;
import app.brand.BrandResourceUtils;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.talrorel.ui.OneTouchHelpActivity;
import com.hihonor.nearbysdk.NearbyConfig;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import jaldatix.JaldaTixGetter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

public class ContentUsersItemView extends LinearLayout {
    // Statuses whose text is not announced for accessibility
    private static final List<Integer> silentStatusCodes = new ArrayList(3);
    static {
        silentStatusCodes.add(109);
        silentStatusCodes.add(112);
        silentStatusCodes.add(114);
    }
    /**
     * The one progress animator in flight; each new one cancels the previous, so two animators
     * never drive the ring's progress at once.
     */
    private Animator mProgressAnimator;
    /**
     * These five sets are rebuilt on every setProgress call and are started together only by
     * startProgressAnimations, when progress reaches 100.
     */
    private AnimatorSet mScaleAnimatorSet;
    private AnimatorSet mFadeInAnimatorSet;
    private AnimatorSet mResetAnimatorSet;
    private AnimatorSet mFadeOutAnimatorSet;
    private AnimatorSet mtickAnimatorSet;
    /**
     * Loaded in init; both stay null if loading the first one throws.
     */
    private Interpolator mEnterInterpolator;
    private Interpolator mExitInterpolator;
    private UserIconView mUserIcon;
    private RelativeLayout mClickLayout;
    private RelativeLayout mUserIconSmallLayout;
    private RelativeLayout mUserIconBigLayout;
    private HwTextView mTitleView;
    private HwTextView mContentView;
    private View mCustomUserIconView;
    private View mDefaultPcIconView;
    private View mDefaultIconView;
    private View mDefaultTvIconView;
    private View mDefaultPadIconView;
    private View mDefaultCarIconView;
    private View mBrandIconView;
    private View mHelpIconView;
    private View mOneTouchHelpIconView;
    /**
     * Mode flags checked by onItemClick in this order: help-find item, then one-touch help item,
     * then a normal device item.
     */
    private boolean helpFindItem = false;
    private boolean mOneTouchMode = false;
    private boolean mOneTouchHelpItem = false;
    private CircleProgressView mProgressView;
    private FrameLayout mUserIconSet;
    private RelativeLayout mUserInfoSet;
    private CircleView mCircleView;
    private NearByDeviceEx mNearByDevice;
    private ShareTransferCallback mItemActionListener;
    private InstantshareUi mViewStatusListener;
    private Handler mHandler;
    private HwImageView mTickImage;
    private AnimationDrawable mTickAnimation;
    /**
     * Written by setStatusText and read later by showStatus and the color step of updateStatus; a
     * status with no case keeps the previous text and color.
     */
    private String mStatusText = "";
    private int mStatusColorRes = R.color.attr_color;
    private Context mContext;
    // Statuses during which speed events are ignored
    private HashSet<Integer> mStatusSet;
    /**
     * Set through setMeasuredWidth from updateItemWidth; onMeasure forces the measured width to
     * it. It is 0 until updateItemWidth has run.
     */
    private int itemWidth;
    private boolean isThirdShare = false;
    /**
     * Starts at 101, which onItemClick treats like any idle status: a tap calls sendToDevice.
     */
    private int mCurrentStatus = 101;
    /**
     * Created lazily by scheduleHelpAction and set back to null on detach, so a rebound view
     * builds a fresh one.
     */
    private Runnable mDelayedRunnable;
    /**
     * True from a status-201 click until the timeout runs or status 105 arrives; while it is true,
     * further taps on a normal device are only logged.
     */
    private boolean sendCallbackPending = false;
    /**
     * Milliseconds the click lock is held when no status 105 arrives.
     */
    private final static int SEND_TIMEOUT = 4500;
    private Runnable mSendTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            sendCallbackPending = false;
            ElneDorLog.detailLog("UsersItemView", "cancel send callback timed out");
        }
    };
    private IconClickListener mIconClickListener;
    private SmallIconColorListener mSmallIconColorListener;


    /**
     * Child views do not exist yet at this point; onFinishInflate finds them, so only the
     * animation and state setup in init runs here.
     */
    public ContentUsersItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Sets the top margins of the icon group and the text group. The icon group gets 0 except in
     * third-party share; the text group uses the multi-window dimension or the normal one. The
     * unqualified LayoutParams is LinearLayout.LayoutParams, so the margin is changed only when a
     * child's params are of that type; any other params are left as they are.
     */
    private void adjustMargins() {
        if (mUserIconSet != null) {
            int margin = 0;
            if (isThirdShare) {
                margin = mContext.getResources().getDimensionPixelOffset(R.dimen.user_list_view_iconset_margintop_third_share);
            }
            ViewGroup.LayoutParams params = mUserIconSet.getLayoutParams();
            if (params instanceof LayoutParams) {
                LayoutParams layoutParams = (LayoutParams) params;
                layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, layoutParams.bottomMargin);
                mUserIconSet.setLayoutParams(layoutParams);
            }
        }
        if (mUserInfoSet != null) {
            int margin = 0;
            if (InstantshareView.isInMultiWindowMode()) {
                margin = mContext.getResources().getDimensionPixelOffset(R.dimen.user_name_margintop_muti);
            } else {
                margin = mContext.getResources().getDimensionPixelOffset(R.dimen.user_name_margintop);
            }
            ViewGroup.LayoutParams params = mUserInfoSet.getLayoutParams();
            if (params instanceof LayoutParams) {
                LayoutParams layoutParams = (LayoutParams) params;
                layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, layoutParams.bottomMargin);
                mUserInfoSet.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Shrinks the icon group to 70% and back in 300 ms after a 1 ms delay. Both axes share a
     * single set, so they stay in step.
     */
    private void createScaleAnimation() {
        mScaleAnimatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mUserIconSet, "scaleX", 1.0f, 0.7f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mUserIconSet, "scaleY", 1.0f, 0.7f, 1.0f);
        mScaleAnimatorSet.setInterpolator(mEnterInterpolator);
        mScaleAnimatorSet.playTogether(scaleX, scaleY);
        mScaleAnimatorSet.setStartDelay(1);
        mScaleAnimatorSet.setDuration(300);
    }

    /**
     * Only stores the text and color; showStatus and updateStatus apply them afterwards.
     */
    private void setStatusText(int stringId, int colorRes) {
        mStatusText = getResources().getString(stringId);
        mStatusColorRes = colorRes;
    }

    /**
     * Loads the tick drawable fully opaque and keeps its frame animation when it is an
     * AnimationDrawable; otherwise the previous mTickAnimation stays. The alpha fade it builds
     * runs from 900 to 1100 ms after start. Nothing is started here: startProgressAnimations
     * starts the fade, and setProgress starts the frames 300 ms later.
     */
    private void startTickAnimation() {
        mTickImage.setImageResource(R.drawable.tick_gif);
        mTickImage.setAlpha(1.0f);
        Drawable drawable = mTickImage.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            mTickAnimation = (AnimationDrawable) mTickImage.getDrawable();
        }
        mtickAnimatorSet = new AnimatorSet();
        ObjectAnimator tickAlpha = ObjectAnimator.ofFloat(mTickImage, "alpha", 1.0f, 0.0f);
        mtickAnimatorSet.setInterpolator(mEnterInterpolator);
        mtickAnimatorSet.play(tickAlpha);
        mtickAnimatorSet.setStartDelay(900);
        mtickAnimatorSet.setDuration(200);
    }

    /**
     * inflateViewStub returns an Optional; orElse falls back to the earlier reference, so calls
     * after the first reuse the view already inflated. The brand logo drawable comes from
     * BrandResourceUtils for brandId, and the icon inside gets the shared click listener.
     */
    private void showBrandIcon(int deviceType, int brandId, boolean isCommonDevType) {
        ElneDorLog.logInfo("UsersItemView", "showBrandIcon, brandId:" + brandId + ", isCommonDevType:" + isCommonDevType);
        mBrandIconView = ShareUiUtils.inflateViewStub(R.id.brand_user_icon, this).orElse(mBrandIconView);
        if (mBrandIconView == null) {
            ElneDorLog.logWarn("UsersItemView", "showBrandIcon, mBrandIconView is null");
            return;
        }
        HwImageView hwImageView = (HwImageView) mBrandIconView.findViewById(R.id.icon_brand_logo);
        hwImageView.setImageResource(BrandResourceUtils.getBrandLogoDrawable(brandId));
        UserIconView userIconView = (UserIconView) mBrandIconView.findViewById(R.id.icon_brand_view);
        userIconView.setClickListener(this.mIconClickListener);
        userIconView.setBrandId(brandId);
        ShareUiUtils.setViewVisibility(mBrandIconView, VISIBLE);
        // Device types 3, 254, 6, 7 and 9 share the PC glyph; 4 shows the TV glyph, 5 the pad, 10
        // the car, and every other value (for example 0) the phone glyph.
        if (deviceType == 3 || deviceType == 254 ||
                deviceType == 6 || deviceType == 7 ||
                deviceType == 9) {
            HwImageView icon = (HwImageView) mBrandIconView.findViewById(R.id.icon_pc);
            ShareUiUtils.setViewVisibility(icon, VISIBLE);
        } else if (deviceType == 4) {
            HwImageView icon = (HwImageView) mBrandIconView.findViewById(R.id.icon_tv);
            ShareUiUtils.setViewVisibility(icon, VISIBLE);
        } else if (deviceType == 5) {
            HwImageView icon = (HwImageView) mBrandIconView.findViewById(R.id.icon_pad);
            ShareUiUtils.setViewVisibility(icon, VISIBLE);
        } else if (deviceType == 10) {
            HwImageView icon = (HwImageView) mBrandIconView.findViewById(R.id.icon_car);
            ShareUiUtils.setViewVisibility(icon, VISIBLE);
        } else {
            HwImageView icon = (HwImageView) mBrandIconView.findViewById(R.id.icon_phone);
            ShareUiUtils.setViewVisibility(icon, VISIBLE);
        }
        // The small icon layout is shown only for this case; otherwise it keeps whatever
        // visibility it had.
        if (isCommonDevType) {
            ShareUiUtils.setViewVisibility(mUserIconSmallLayout, VISIBLE);
        }
    }

    /**
     * Devices flagged for file circulation always read "headImage.bmp" from app-private storage
     * instead of their own avatar name. With UI status 0 they also show the "my device" content
     * text in the tertiary color.
     */
    private void showUserAvatar(NearByDeviceEx nearByDevice, int deviceType) {
        String fileName = nearByDevice.getAvatar();
        if (nearByDevice.getIsFileCirculation()) {
            if (nearByDevice.getUiStatus() == 0) {
                ElneDorLog.detailLog("UsersItemView", "showUserAvatar, getUiStatus = STATUS_NORMAL");
                mContentView.setText(R.string.userlist_user_content_my_device);
                mContentView.setTextColor(mContext.getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_text_tertiary));
            } else {
                ElneDorLog.detailLog("UsersItemView", "showUserAvatar, getUiStatus = ", nearByDevice.getUiStatus());
            }
            fileName = "headImage.bmp";
        }
        ElneDorLog.debugLog("UsersItemView", "showUserAvatar, avatar = ", fileName);
        // The brand or default icon choice below runs after this step whether or not a bitmap
        // loaded.
        if (fileName != null) {
            // try-with-resources closes the stream. openFileInput throws FileNotFoundException, an
            // IOException, when the file is missing, so a missing avatar is only logged.
            try (FileInputStream in = this.mContext.openFileInput(fileName)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot decode, and in that case no custom
                // avatar view is inflated.
                if (bitmap != null) {
                    mCustomUserIconView = ShareUiUtils.inflateViewStub(R.id.custom_user_icon, this).orElse(mCustomUserIconView);
                    if (mCustomUserIconView != null) {
                        showCustomAvatar(bitmap, deviceType);
                    }
                }
            } catch (IOException e) {
                ElneDorLog.logError("UsersItemView", "showUserAvatar, IOException");
            }
        }
        // Chooses a fixed brand id of 140, the device's manufacturer, or the default per-type
        // icon; only the file-circulation and manufacturer cases also show the small icon layout.
        if (nearByDevice.isHonorDevice() && mOneTouchMode) {
            showBrandIcon(deviceType, 140, false);
        } else if (nearByDevice.isNewHonorDevice()) {
            showBrandIcon(deviceType, nearByDevice.getNearbyDevice().getManufacturer(), true);
        } else if (nearByDevice.getIsFileCirculation()) {
            showBrandIcon(deviceType, 140, true);
        } else {
            setDefaultAvatar(deviceType);
        }
    }

    /**
     * Shows the decoded bitmap in the custom avatar view and reveals the small icon beside it. It
     * then hides whichever default icon matches the device type and also the brand view, so the
     * avatar is not drawn over them.
     */
    private void showCustomAvatar(Bitmap bitmap, int deviceType) {
        this.mCustomUserIconView.setVisibility(View.VISIBLE);
        UserIconAvatarView userIconAvatarView = (UserIconAvatarView) this.mCustomUserIconView.findViewById(R.id.custom_user_icon_avatar);
        userIconAvatarView.setCircleImageBitmap(bitmap);
        userIconAvatarView.setClickListener(this.mIconClickListener);
        mUserIconSmallLayout.setVisibility(View.VISIBLE);
        // findViewById returns null when the small view is absent, so the null check skips it
        // instead of throwing.
        View smallIcon = (UserIconView) this.findViewById(R.id.user_icon_small_view);
        if (smallIcon != null) {
            smallIcon.setVisibility(View.VISIBLE);
        }
        if (deviceType == 3 || deviceType == 254 ||
                deviceType == 6 || deviceType == 7 ||
                deviceType == 9) {
            ShareUiUtils.setViewVisibility(mDefaultPcIconView, GONE);
        } else if (deviceType == 4) {
            ShareUiUtils.setViewVisibility(mDefaultTvIconView, GONE);
        } else if (deviceType == 5) {
            ShareUiUtils.setViewVisibility(mDefaultPadIconView, GONE);
        } else if (deviceType == 10) {
            ShareUiUtils.setViewVisibility(mDefaultCarIconView, GONE);
        } else {
            ShareUiUtils.setViewVisibility(mDefaultIconView, GONE);
        }
        ShareUiUtils.setViewVisibility(mBrandIconView, GONE);
    }

    /**
     * The 1 ms fade-out sets the circle's alpha to 0 before it becomes visible, so it does not
     * flash at full opacity before the 300 ms fade-in. The reset and tick fades then start
     * together 900 ms in.
     */
    private void startProgressAnimations() {
        mFadeOutAnimatorSet.start();
        mCircleView.setVisibility(View.VISIBLE);
        mScaleAnimatorSet.start();
        mFadeInAnimatorSet.start();
        mResetAnimatorSet.start();
        mtickAnimatorSet.start();
    }

    /**
     * Touches the content line only when it is empty or already shows the connected text, so a
     * status message written earlier is not replaced. When the device reports a connection, the
     * connected text is shown in the normal color; otherwise the line is cleared.
     */
    private void updateIosConnectedStatus(final NearByDeviceEx nearByDevice) {
        ElneDorLog.logInfo("UsersItemView", "updateConnectedStatusWithIosIfNeeded");
        if (nearByDevice == null || nearByDevice.getNearbyDevice() == null) {
            ElneDorLog.logInfo("UsersItemView", "updateConnectedStatusWithIosIfNeeded failed. illegal device");
            return;
        }
        CharSequence oldText = this.mContentView.getText();
        String connectedText = mContext.getResources().getString(R.string.connected_content_info);
        ElneDorLog.logInfo("UsersItemView", "currentText: " + oldText + ", connectedText: " + connectedText);
        if (!TextUtils.isEmpty(oldText) && !oldText.equals(connectedText)) {
            ElneDorLog.logWarn("UsersItemView", "updateConnectedStatusWithIosIfNeeded failed. already show other text");
            return;
        }
        boolean isIosConnected = nearByDevice.isConnectedWithLocalDevice();
        ElneDorLog.logInfo("UsersItemView", "updateConnectedStatusWithIosIfNeeded:" + isIosConnected);
        if (isIosConnected) {
            ElneDorLog.logInfo("UsersItemView", "connect with ios device. update content View");
            this.mContentView.setText(R.string.connected_content_info);
            this.mContentView.setTextColor(mContext.getColor(R.color.attr_color));
        } else {
            ElneDorLog.logWarn("UsersItemView", "remove ios connected text");
            this.mContentView.setText("");
        }
    }

    /**
     * Writes the status line that updateStatusForCode prepared. Status 9 instead shows progress as
     * a speed: Formatter turns 2,000,000 into about "2 MB", giving "2 MB/s".
     */
    private void showStatus(int showStatus, int progress) {
        ElneDorLog.detailLog("UsersItemView", "status:", showStatus, "value:", progress);
        if (showStatus == 9) {
            // status 9 carries the transfer speed in bytes per second
            this.mContentView.setText(Formatter.formatFileSize(mContext, progress) + "/s");
        } else {
            // While sending, intermediate progress from 1 to 99 changes neither the text nor the
            // announcement; 0 and 100 fall through to the normal path.
            if (showStatus == 103 && progress > 0 && progress < 100) {
                return;
            }
            this.mContentView.setText(mStatusText);
            // Codes in silentStatusCodes still update the visible text but are not announced.
            if (!silentStatusCodes.contains(showStatus)) {
                announceForAccessibility(mStatusText);
            }
        }
    }

    /**
     * Handles a tap on the click layout. Help items record that their red dot was seen, hide it,
     * and open their help screen. Normal items act only when a listener is set.
     */
    private void onItemClick() {
        if (helpFindItem) {
            BrandComUtils.setClickRedDotOnce(getContext());
            View redDot = mHelpIconView.findViewById(R.id.icon_help_red_bot);
            redDot.setVisibility(View.GONE);
            FindMoreActivity.launch(getContext());
        } else if (mOneTouchHelpItem) {
            BrandComUtils.setClickOneTouchRedDotOnce(getContext());
            View redDot = mOneTouchHelpIconView.findViewById(R.id.icon_help_red_bot);
            redDot.setVisibility(View.GONE);
            // Settings.Global.putInt needs the WRITE_SECURE_SETTINGS permission and throws
            // SecurityException without it.
            Settings.Global.putInt(mContext.getContentResolver(), "share_window_mode", 1);
            Intent intent = new Intent(getContext(), OneTouchHelpActivity.class);
            // The flag lets startActivity succeed when getContext() is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else if (mItemActionListener != null) {
            // Print devices skip the status switch and the click lock and always send action 300.
            if (!HwPrintUtils.isPrintDevice(mNearByDevice)) {
                if (!sendCallbackPending) {
                    // 102, 103 and 108 are exactly the statuses that isSendingState reports. A tap
                    // in them sends action 201 and locks further taps until status 105 or the
                    // timeout.
                    switch (mCurrentStatus) {
                        case 102:
                        case 103:
                        case 108:
                            ElneDorLog.detailLog("UsersItemView", "onClick", mCurrentStatus);
                            this.mItemActionListener.onUserItemClick(this.mNearByDevice, 201);
                            sendCallbackPending = true;
                            // The handler exists only while the view is attached. Without it the
                            // timeout is posted on the next attach, or status 105 clears the lock.
                            if (mHandler != null) {
                                mHandler.postDelayed(mSendTimeoutRunnable, SEND_TIMEOUT);
                            }
                            break;
                        // These cases are exactly the statuses held in mStatusSet; each starts a
                        // new send.
                        case 101:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                        case 109:
                        case 110:
                        case 112:
                        case 113:
                        case 114:
                        case 115:
                        case 11004:
                        case 11007:
                            sendToDevice();
                            break;
                        // Status 111 is queued, so a tap does nothing.
                        case 111:
                            ElneDorLog.detailLog("UsersItemView", "onClick:sending in queue");
                            break;
                        default:
                            ElneDorLog.logWarn("UsersItemView", "onClick:" + mCurrentStatus);
                    }
                } else {
                    ElneDorLog.detailLog("UsersItemView", "Canceling");
                }
            } else {
                ElneDorLog.detailLog("UsersItemView", "user item onClick,print");
                this.mItemActionListener.onUserItemClick(this.mNearByDevice, 300);
            }
            // Runs after any tap on a normal item with a listener, including the ignored and
            // locked ones.
            JaldaTixGetter.getInstance(mContext).hideNickNameHint();
        }
    }

    /**
     * The interpolator ids are raw resource ids; if either lookup throws, the catch logs and init
     * continues with the interpolator fields unset.
     */
    private void init(Context context) {
        try {
            this.mEnterInterpolator = AnimationUtils.loadInterpolator(context, 34078724);
            this.mExitInterpolator = AnimationUtils.loadInterpolator(context, 34078726);
        } catch (Resources.NotFoundException e) {
            ElneDorLog.logError("UsersItemView", "init happened resources exception");
        }
        this.mContext = context;
        this.mStatusSet = new HashSet<>();
        initStatusSet();
        this.mIconClickListener = new IconClickHandler();
        this.mSmallIconColorListener = new SmallIconColorHandler();
    }

    /**
     * The statuses a tap treats as idle. updateStatus drops a speed event (9) that arrives while
     * mCurrentStatus is one of these, so a late speed tick cannot overwrite the final text.
     */
    private void initStatusSet() {
        this.mStatusSet.add(101);
        this.mStatusSet.add(104);
        this.mStatusSet.add(105);
        this.mStatusSet.add(106);
        this.mStatusSet.add(11004);
        this.mStatusSet.add(107);
        this.mStatusSet.add(109);
        this.mStatusSet.add(112);
        this.mStatusSet.add(110);
        this.mStatusSet.add(11007);
        this.mStatusSet.add(113);
        this.mStatusSet.add(114);
        this.mStatusSet.add(115);
    }

    /**
     * Click entry point wired in onFinishInflate; the clicked view argument is ignored.
     */
    private void onClickLayout(View v) {
        onItemClick();
    }

    /**
     * Posted from onMeasure, so the layout params of this view and the click layout catch up with
     * itemWidth after the measure pass.
     */
    private void applyItemWidth() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = itemWidth;
        setLayoutParams(layoutParams);
        layoutParams = mClickLayout.getLayoutParams();
        layoutParams.width = itemWidth;
        mClickLayout.setLayoutParams(layoutParams);
    }

    /**
     * Runs from mDelayedRunnable one second after a finishing status in one-touch mode and asks
     * the listener to remove this device.
     */
    private void onDelayedTimeout() {
        if (mItemActionListener != null) {
            mItemActionListener.removeOneTouchDevice(mNearByDevice);
        }
    }

    /**
     * Shows the busy text like status 109, and also raises a short toast.
     */
    private void showPeerApBusy() {
        setStatusText(R.string.userlist_user_content_state_busy, R.color.attr_error_color);
        Toast.makeText(mContext, R.string.close_peer_ap_tips, Toast.LENGTH_SHORT).show();
    }

    private void setBusyStatus() {
        setStatusText(R.string.userlist_user_content_state_busy, R.color.attr_error_color);
    }

    /**
     * Reached only from onItemClick with a non-null listener. A device that is not ready gets
     * status 106 and nothing is sent. Otherwise the send action 200 fires, the item moves to
     * status 108, the cancel hint appears unless this is a third-party share, and the ring drops
     * straight to 0.
     */
    private void sendToDevice() {
        ElneDorLog.detailLog("UsersItemView", "onClick:", mCurrentStatus);
        boolean isIosDevice = false;
        if (this.mNearByDevice != null && this.mNearByDevice.getNearbyDevice() != null &&
                !TextUtils.isEmpty(this.mNearByDevice.getNearbyDevice().getShareProtocol())) {
            String shareProtocol = this.mNearByDevice.getNearbyDevice().getShareProtocol();
            ElneDorLog.logInfo("UsersItemView", "[IOSTag] onSendAction: shareProtocol: " + shareProtocol);
            // The protocol stays unknown, and isIosDevice false, when the device, its inner device
            // or the protocol string is missing.
            isIosDevice = "IOS".equals(shareProtocol);
        } else {
            ElneDorLog.logWarn("UsersItemView", "[IOSTag] onSendAction: getShareProtocol failed.");
        }
        if (!this.mItemActionListener.isDeviceReady(this.mNearByDevice)) {
            updateStatus(106, 0, 0);
            return;
        }
        if (isIosDevice) {
            updateStatus(108, 0, 0);
        }
        this.mItemActionListener.onUserItemClick(this.mNearByDevice, 200);
        updateStatus(108, 0, 0);
        if (!isThirdShare) {
            JaldaTixGetter.getInstance(this.mContext).showNickName(
                mContentView.getResources().getText(R.string.click_user_icon_to_cancel_share));
        }
        // Set directly without an animator, so the ring empties at once.
        this.mProgressView.setProgress(0.0f);
    }

    /**
     * Inflates and shows one default icon for the device type and gives it the shared click
     * listener. Types 3, 254, 6 and 9 get the PC icon, with type 6 also given brand id -3; 4 gets
     * TV, 5 pad, 10 car, and any other type (7 included) the phone icon. Each branch returns early
     * when its stub cannot be inflated.
     */
    private void setDefaultAvatar(int deviceType) {
        if (deviceType != 3 && deviceType != 254 &&
                deviceType != 6 && deviceType != 9) {
            if (deviceType == 4) {
                mDefaultTvIconView = ShareUiUtils.inflateViewStub(R.id.default_user_icon_tv, this)
                        .orElse(mDefaultTvIconView);
                if (mDefaultTvIconView == null) {
                    ElneDorLog.logWarn("UsersItemView", "mTvIconView is null");
                    return;
                }
                ShareUiUtils.setViewVisibility(mDefaultTvIconView, VISIBLE);
                UserIconView tvUserIconView = (UserIconView) mDefaultTvIconView.findViewById(R.id.icon_tv_view);
                tvUserIconView.setClickListener(this.mIconClickListener);
            } else if (deviceType == 5) {
                ElneDorLog.detailLog("UsersItemView", "deviceType is pad");
                mDefaultPadIconView = ShareUiUtils.inflateViewStub(R.id.default_user_icon_pad, this)
                        .orElse(mDefaultPadIconView);
                if (mDefaultPadIconView == null) {
                    ElneDorLog.logWarn("UsersItemView", "mPadIconView is null");
                    return;
                }
                ShareUiUtils.setViewVisibility(mDefaultPadIconView, VISIBLE);
                UserIconView padUserIconView = (UserIconView) mDefaultPadIconView.findViewById(R.id.icon_pad_view);
                padUserIconView.setClickListener(this.mIconClickListener);
            } else if (deviceType == 10) {
                ElneDorLog.detailLog("UsersItemView", "deviceType is car");
                mDefaultCarIconView = ShareUiUtils.inflateViewStub(R.id.default_user_icon_car, this)
                        .orElse(mDefaultCarIconView);
                if (mDefaultCarIconView == null) {
                    ElneDorLog.logWarn("UsersItemView", "mCarIconView is null");
                    return;
                }
                ShareUiUtils.setViewVisibility(mDefaultCarIconView, VISIBLE);
                UserIconView carUserIconView = (UserIconView) mDefaultCarIconView.findViewById(R.id.icon_car_view);
                carUserIconView.setClickListener(this.mIconClickListener);
            } else {
                mDefaultIconView = ShareUiUtils.inflateViewStub(R.id.default_user_icon, this)
                    .orElse(mDefaultIconView);
                if (mDefaultIconView == null) {
                    ElneDorLog.logWarn("UsersItemView", "mDefaultIconView is null");
                    return;
                }
                ShareUiUtils.setViewVisibility(mDefaultIconView, VISIBLE);
                UserIconView mobileUserIconView = (UserIconView) mDefaultIconView.findViewById(R.id.icon_default_view);
                mobileUserIconView.setClickListener(this.mIconClickListener);
            }
        } else {
            mDefaultPcIconView = ShareUiUtils.inflateViewStub(R.id.default_user_icon_pc, this)
                    .orElse(mDefaultPcIconView);
            if (mDefaultPcIconView == null) {
                ElneDorLog.logWarn("UsersItemView", "mPcIconView is null");
                return;
            }
            ShareUiUtils.setViewVisibility(mDefaultPcIconView, VISIBLE);
            UserIconView pcUserIconView = (UserIconView) mDefaultPcIconView.findViewById(R.id.icon_com_view);
            if (pcUserIconView != null && deviceType == 6) {
                pcUserIconView.setBrandId(-3);
            }
            pcUserIconView.setClickListener(this.mIconClickListener);
        }
    }

    /**
     * Animates the ring from its current value to progress in 100 ms, and rebuilds the completion
     * animations each time. For example, 40 followed by 70 cancels the first animator and runs
     * from wherever the ring stopped up to 70.
     */
    private void setProgress(int progress) {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        mProgressAnimator = ObjectAnimator.ofFloat(mProgressView, "progress", mProgressView.getProgress(),
                (float) progress);
        mProgressAnimator.setDuration(100);
        createScaleAnimation();
        createFadeAnimations();
        startTickAnimation();
        // At 100 the completion sequence runs instead, and the tick frame animation starts 300 ms
        // later on the UI thread.
        if (progress == 100) {
            mProgressAnimator.setInterpolator(mExitInterpolator);
            startProgressAnimations();
            postDelayed(() -> {
                if (mTickAnimation != null) {
                    mTickAnimation.start();
                }
            }, 300);
        } else {
            mProgressAnimator.setInterpolator(mEnterInterpolator);
            mProgressAnimator.start();
        }
    }

    /**
     * getNearbyDevice() must be non-null here, since the device type is read from it without a
     * check.
     */
    private void setSendDevice(NearByDeviceEx nearByDevice) {
        String deviceDisplayNameNoId = ShareUiUtils.getDeviceDisplayName(mContext, nearByDevice);
        setTitle(deviceDisplayNameNoId);
        int deviceType = nearByDevice.getNearbyDevice().getDeviceType();
        ElneDorLog.detailLog("UsersItemView", "deviceType = ", deviceType);
        showByDeviceType(nearByDevice, deviceType);
    }

    /**
     * Without the title view the call only logs.
     */
    private void setTitle(CharSequence title) {
        if (mTitleView == null) {
            ElneDorLog.logError("UsersItemView", "user title is empty");
            return;
        }
        mTitleView.setText(title);
    }

    /**
     * Helper for the failure codes: 112 and 115 show failure, 113 shows busy, and 114 shows busy
     * plus a toast. Any other code leaves the text unchanged.
     */
    private void showFailureStatus(int status) {
        switch (status) {
            case 112:
            case 115:
                setStatusText(R.string.userlist_user_content_state_failure, R.color.attr_error_color);
                break;
            case 113:
                setStatusText(R.string.userlist_user_content_state_busy, R.color.attr_error_color);
                break;
            case 114:
                showPeerApBusy();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the status text and color for each code. -1 and 106 share the failure text. 105, 110
     * and 11007 also animate the ring back to 0, while 107 sets it to 0 at once. Codes not listed,
     * such as the speed code 9, keep the previous text and color.
     */
    private void updateStatusForCode(int status) {
        switch (status) {
            case -1:
            case 106:
                setStatusText(R.string.userlist_user_content_state_failure, R.color.attr_error_color);
                break;
            case 104:
                setStatusText(R.string.userlist_user_content_state_reject, R.color.attr_error_color);
                break;
            case 105:
                setStatusText(R.string.userlist_user_content_state_canceled, R.color.attr_error_color);
                animateProgressToZero();
                break;
            case 102:
                setStatusText(R.string.userlist_user_content_state_waiting, R.color.attr_color);
                break;
            case 107:
                setStatusText(R.string.userlist_user_content_state_success, R.color.attr_color);
                resetProgressToEnd();
                break;
            case 111:
                setStatusText(R.string.userlist_user_content_state_send_queue, R.color.attr_color);
                break;
            case 103:
                setStatusText(R.string.userlist_user_content_state_sending, R.color.attr_color);
                break;
            case 109:
                setBusyStatus();
                break;
            case 112:
            case 113:
            case 114:
            case 115:
                showFailureStatus(status);
                break;
            case 110:
                setStatusText(R.string.userlist_user_content_state_canceled_receiver, R.color.attr_error_color);
                animateProgressToZero();
                break;
            case 11004:
                setStatusText(R.string.click_to_continue_print_text, R.color.attr_error_color);
                break;
            case 11007:
                setStatusText(R.string.userlist_user_content_state_canceled, R.color.attr_error_color);
                animateProgressToZero();
                break;
            case 108:
                setStatusText(R.string.userlist_user_content_state_preparing, R.color.attr_color);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the one-touch removal timer in step with the status. Without a handler (detached)
     * nothing happens, and outside one-touch mode any pending removal is cancelled.
     */
    private void scheduleHelpAction(int status) {
        if (mHandler == null) {
            return;
        }
        if (!mOneTouchMode) {
            if (mDelayedRunnable != null) {
                mHandler.removeCallbacks(mDelayedRunnable);
            }
            return;
        }
        // In one-touch mode the item is removed shortly after the transfer has finished
        if (status == -1 ||
                status == 11004 ||
                status == 109 ||
                status == 110 ||
                status == 104 ||
                status == 105 ||
                status == 106 ||
                status == 107 ||
                status == 112 ||
                status == 113 ||
                status == 114 ||
                status == 115) {
            if (mDelayedRunnable == null) {
                mDelayedRunnable = () -> onDelayedTimeout();
            } else {
                mHandler.removeCallbacks(mDelayedRunnable);
            }
            mHandler.postDelayed(mDelayedRunnable, 1000);
        } else if (mDelayedRunnable != null) {
            mHandler.removeCallbacks(mDelayedRunnable);
        }
    }

    /**
     * Despite the name, it sets the ring to 0 at once after stopping any running animator.
     */
    private void resetProgressToEnd() {
        ElneDorLog.detailLog("UsersItemView", "resetProgress to end");
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        mProgressView.setProgress(0.0f);
    }

    /**
     * Animates from the current value down to 0 in 100 ms with the exit interpolator, replacing
     * any running progress animator.
     */
    private void animateProgressToZero() {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        mProgressAnimator = ObjectAnimator.ofFloat(mProgressView, "progress", mProgressView.getProgress(), 0.0f);
        mProgressAnimator.setDuration(100);
        mProgressAnimator.setInterpolator(mExitInterpolator);
        mProgressAnimator.start();
        ElneDorLog.detailLog("UsersItemView", "progressAnimator start");
    }

    /**
     * Devices flagged by isIOSDevice, and type 7, use brand id -2 and may show the connected text.
     * Devices flagged by isMTADevice use their manufacturer id without the small icon. All others
     * go through the avatar path.
     */
    private void showByDeviceType(NearByDeviceEx nearByDevice, int deviceType) {
        if (nearByDevice.isIOSDevice()
                || deviceType == 7) {
            updateIosConnectedStatus(nearByDevice);
            showBrandIcon(deviceType, -2, true);
        } else if (nearByDevice.isMTADevice()) {
            showBrandIcon(deviceType, nearByDevice.getNearbyDevice().getManufacturer(), false);
        } else {
            showUserAvatar(nearByDevice, deviceType);
        }
    }

    /**
     * Timeline once started: the circle's alpha is 0 at about 1 ms, fades in over 1 to 301 ms, and
     * fades out over 900 to 1100 ms, matching the tick fade.
     */
    private void createFadeAnimations() {
        mFadeOutAnimatorSet = new AnimatorSet();
        ObjectAnimator fadeOutOnce = ObjectAnimator.ofFloat(mCircleView, "alpha", 0, 0);
        mFadeOutAnimatorSet.setInterpolator(mEnterInterpolator);
        mFadeOutAnimatorSet.play(fadeOutOnce);
        mFadeOutAnimatorSet.setDuration(1);
        mFadeInAnimatorSet = new AnimatorSet();
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mCircleView, "alpha", 0, 1);
        mFadeInAnimatorSet.setInterpolator(mEnterInterpolator);
        mFadeInAnimatorSet.setStartDelay(1);
        mFadeInAnimatorSet.play(fadeIn);
        mFadeInAnimatorSet.setDuration(300);
        mResetAnimatorSet = new AnimatorSet();
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mCircleView, "alpha", 1, 0);
        mResetAnimatorSet.setInterpolator(mEnterInterpolator);
        mResetAnimatorSet.play(fadeOut);
        mResetAnimatorSet.setStartDelay(900);
        mResetAnimatorSet.setDuration(200);
    }

    /**
     * A null device is ignored. The trigger type decides mOneTouchMode, and a pending one-touch
     * removal left from the previous binding is cancelled. The icon color is stored on the device
     * before the icon is chosen. When getNearbyDevice() is null, mOneTouchMode keeps its previous
     * value.
     */
    void bindDevice(NearByDeviceEx nearByDevice, int nearbyIconColor) {
        if (nearByDevice == null) {
            return;
        }
        this.mNearByDevice = nearByDevice;
        if (this.mNearByDevice.getNearbyDevice() != null) {
            NearbyConfig.TriggerTypeEnum triggerType = this.mNearByDevice.getNearbyDevice().getTriggerType();
            mOneTouchMode = (triggerType == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR ||
                    triggerType == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_NFC);
            if (mDelayedRunnable != null && mHandler != null) {
                mHandler.removeCallbacks(mDelayedRunnable);
            }
        }
        this.mNearByDevice.setColor(nearbyIconColor);
        if (HwPrintUtils.isPrintDevice(nearByDevice)) {
            showPrinterItem(nearByDevice, nearbyIconColor);
        } else {
            setSendDevice(nearByDevice);
        }
    }

    /**
     * Turns this item into the help-find entry: a three-line title (no limit in Tibetan),
     * autosized from 8 to 10 in steps of 1, where unit 1 is TypedValue.COMPLEX_UNIT_DIP. The red
     * dot is hidden when BrandComUtils says it should not show.
     */
    public void showHelpFindItem() {
        ElneDorLog.logInfo("UsersItemView", "setHelpFindItem");
        setTitle(mContext.getString(R.string.userlist_help_tips_v2));
        if (!ShareUiUtils.isTibetanLanguage()) {
            mTitleView.setMaxLines(3);
        }
        mTitleView.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, 1);
        helpFindItem = true;
        mHelpIconView = ShareUiUtils.inflateViewStub(R.id.help_user_icon, this)
                .orElse(mHelpIconView);
        if (mHelpIconView == null) {
            ElneDorLog.logInfo("UsersItemView", "setHelpFindItem null");
            return;
        }
        if (!BrandComUtils.getShouldShowRedDot(mContext)) {
            View redDot = mHelpIconView.findViewById(R.id.icon_help_red_bot);
            redDot.setVisibility(View.GONE);
        }
        ShareUiUtils.setViewVisibility(mHelpIconView, VISIBLE);
    }

    /**
     * Same layout as the help-find item, but onItemClick opens the one-touch help screen, the help
     * logo is hidden, and the image is replaced with the one-touch drawable.
     */
    public void showOneTouchHelpItem() {
        ElneDorLog.logInfo("UsersItemView", "setHelpOneTouchItemItem");
        setTitle(mContext.getString(R.string.userlist_one_touch_help_new));
        if (!ShareUiUtils.isTibetanLanguage()) {
            mTitleView.setMaxLines(3);
        }
        mTitleView.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, 1);
        mOneTouchHelpItem = true;
        mOneTouchHelpIconView = ShareUiUtils.inflateViewStub(R.id.help_user_icon, this)
                .orElse(mOneTouchHelpIconView);
        if (mOneTouchHelpIconView == null) {
            ElneDorLog.logInfo("UsersItemView", "setHelpOneTouchItemItem null");
            return;
        }
        mOneTouchHelpIconView.findViewById(R.id.icon_help_logo).setVisibility(View.GONE);
        if (!BrandComUtils.getShouldShowOneTouchRedDot(mContext)) {
            View redDot = mOneTouchHelpIconView.findViewById(R.id.icon_help_red_bot);
            redDot.setVisibility(View.GONE);
        }
        HwImageView helpIconView = (HwImageView) mOneTouchHelpIconView.findViewById(R.id.icon_help_view);
        if (helpIconView != null) {
            helpIconView.setImageResource(R.drawable.one_touch_help);
        }
        ShareUiUtils.setViewVisibility(mOneTouchHelpIconView, VISIBLE);
    }

    /**
     * An empty or null printer name gives an empty title. The print icon stub is inflated and
     * given drawColor only while it can still be found; once it cannot, the color step is skipped.
     */
    void showPrinterItem(NearByDeviceEx nearByDevice, int drawColor) {
        String printerName = nearByDevice.getHwPrinterInfo().getName();
        ElneDorLog.detailLog("UsersItemView", "printerName = ", printerName);
        if (printerName != null && !TextUtils.isEmpty(printerName)) {
            setTitle(printerName);
        } else {
            setTitle("");
        }
        mUserIconSmallLayout.setVisibility(View.GONE);
        final UserIconView printIconView;
        ViewStub userIcon = (ViewStub) findViewById(R.id.default_user_icon_print);
        if (userIcon != null) {
            printIconView = (UserIconView) userIcon.inflate().findViewById(R.id.icon_default_background);
            printIconView.setDrawColor(drawColor);
        }
    }

    /**
     * Entry point for status events. A nonzero other skips everything except the one-touch timer.
     * Otherwise the text is prepared, mCurrentStatus is recorded, the line is shown in the status
     * color, and a nonzero progress value animates the ring. Example: 103 with value 40 shows the
     * sending text and animates to 40.
     */
    void updateStatus(int uiStatus, int uiValue, int other) {
        if (other == 0) {
            if (uiStatus == 9 && this.mStatusSet.contains(mCurrentStatus)) {
                ElneDorLog.logWarn("UsersItemView", "mDeviceStatus in mStatusSet, status is STATUS_EVENT_SPEED");
                return;
            }
            // Status 105 releases the click lock set by a 201 click and cancels its timeout.
            if (uiStatus == 105) {
                sendCallbackPending = false;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mSendTimeoutRunnable);
                }
                ElneDorLog.detailLog("UsersItemView", "ItemView status is STATUS_CANCELED");
            }
            updateStatusForCode(uiStatus);
            this.mCurrentStatus = uiStatus;
            // A speed event counts as sending: onItemClick then takes the 201 path, and further
            // speed events are not dropped by the mStatusSet check.
            if (uiStatus == 9) {
                this.mCurrentStatus = 103;
            }
            showStatus(uiStatus, uiValue);
            // The text color is resolved through a theme wrapper built from a raw theme id, so
            // theme attributes behind the color resource resolve against that theme.
            Context themedContext = new ContextThemeWrapper(this.getContext(), 33947656);
            int color = themedContext.getColor(mStatusColorRes);
            this.mContentView.setTextColor(color);
            if (uiValue != 0 && uiStatus != 9) {
                setProgress(uiValue);
            }
        }
        scheduleHelpAction(uiStatus);
    }

    /**
     * Keeps colors already chosen for this item across rebinds. A stored icon color of 0 falls
     * back to drawColor, while any nonzero value is kept; the small icon color follows the same
     * rule before bindDevice runs.
     */
    public void bindDeviceWithColor(NearByDeviceEx nearByDevice, int drawColor) {
        if (nearByDevice == null) {
            return;
        }
        int iconColor = drawColor;
        int smallIconColor = drawColor;
        if (mNearByDevice != null) {
            iconColor = mNearByDevice.getColor() == 0 ? drawColor : mNearByDevice.getColor();
            if (mNearByDevice.getSmallIconColor() != 0) {
                smallIconColor = mNearByDevice.getSmallIconColor();
            }
        }
        nearByDevice.setSmallIconColor(smallIconColor);
        bindDevice(nearByDevice, iconColor);
    }

    /**
     * Reloads the avatar for file-circulation devices; mNearByDevice must already be bound, since
     * it is read without a null check.
     */
    public void refreshFileCirculationAvatar() {
        if (this.mNearByDevice.getIsFileCirculation()) {
            showUserAvatar(this.mNearByDevice, this.mNearByDevice.getDeviceType());
        }
    }

    /**
     * The big-screen width applies only in third-party share on a near-square screen.
     * setMeasuredWidth here only stores itemWidth for onMeasure, and the same width is copied onto
     * the click layout.
     */
    void updateItemWidth() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (ShareUiUtils.isNearSquareScreen(mContext, null) && isThirdShare) {
            layoutParams.width = getContext().getResources()
                    .getDimensionPixelSize(R.dimen.user_item_width_big_screen);
        } else {
            layoutParams.width = getContext().getResources()
                    .getDimensionPixelSize(R.dimen.user_item_width);
        }
        setMeasuredWidth(layoutParams.width);
        setLayoutParams(layoutParams);
        int itemLayoutWidth = layoutParams.width;
        layoutParams = mClickLayout.getLayoutParams();
        layoutParams.width = itemLayoutWidth;
        mClickLayout.setLayoutParams(layoutParams);
    }

    public boolean isSendingState() {
        return (mCurrentStatus == 102) ||
                (mCurrentStatus == 103) ||
                (mCurrentStatus == 108);
    }

    /**
     * Each attach creates a new main-thread handler. If the click lock is still held, the full
     * 4500 ms timeout is posted again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler = new Handler(mContext.getMainLooper());
        if (sendCallbackPending) {
            mHandler.postDelayed(mSendTimeoutRunnable, SEND_TIMEOUT);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustMargins();
        updateItemWidth();
    }

    /**
     * Cancels both delayed runnables and drops the handler. sendCallbackPending is left as it is,
     * so onAttachedToWindow can post the timeout again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mHandler != null) {
            mHandler.removeCallbacks(mSendTimeoutRunnable);
            if (mDelayedRunnable != null) {
                mHandler.removeCallbacks(mDelayedRunnable);
                mDelayedRunnable = null;
            }
            mHandler = null;
        }
    }

    /**
     * Caches the child views from the inflated layout; every other method relies on these lookups
     * having run.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = (HwTextView)this.findViewById(R.id.user_title);
        mContentView = (HwTextView)this.findViewById(R.id.user_content);
        mUserIcon = (UserIconView)this.findViewById(R.id.user_icon);
        mUserIconBigLayout = (RelativeLayout)this.findViewById(R.id.user_icon_big);
        mProgressView = (CircleProgressView)this.findViewById(R.id.user_progress);
        mCircleView = (CircleView)this.findViewById(R.id.user_circle);
        mUserIconSet = (FrameLayout)this.findViewById(R.id.user_icon_set);
        mUserInfoSet = (RelativeLayout)this.findViewById(R.id.user_info_set);
        mTickImage = (HwImageView)this.findViewById(R.id.tick_image);
        mUserIconSmallLayout = (RelativeLayout)this.findViewById(R.id.user_icon_small_layout);
        mClickLayout = (RelativeLayout)this.findViewById(R.id.click_layout);
        mClickLayout.setOnClickListener(view -> onClickLayout(view));
    }

    /**
     * Outside third-party share, forces the measured width to itemWidth and posts applyItemWidth
     * so the layout params match on the next pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isThirdShare) {
            setMeasuredDimension(itemWidth, getMeasuredHeight());
            post(() -> applyItemWidth());
        }
    }

    /**
     * The click layout's clickability follows enabled only when the user icon view was found.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (mUserIcon != null) {
            this.mClickLayout.setClickable(enabled);
        }
        super.setEnabled(enabled);
    }

    void setItemClickListener(ShareTransferCallback shareTransferCallback) {
        this.mItemActionListener = shareTransferCallback;
    }

    void setMeasuredWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setShareFromeThird(boolean isShareFromThird) {
        isThirdShare = isShareFromThird;
    }

    /**
     * Margins and width depend on the share mode and window state, so both are recalculated when
     * the UI interface is set.
     */
    void setViewStatusInterface(InstantshareUi instantshareUi) {
        this.mViewStatusListener = instantshareUi;
        adjustMargins();
        updateItemWidth();
    }

    /**
     * Relays icon events to the listener. onReset asks for a new avatar only while the custom
     * avatar view is visible; onProgress stores the color on the device first, so a later
     * bindDeviceWithColor reuses it.
     */
    private class IconClickHandler implements IconClickListener {
        @Override
        public void onReset() {
            if (mItemActionListener != null) {
                if (ShareUiUtils.isViewVisible(mCustomUserIconView)) {
                    mItemActionListener.changeIconAvatar(mNearByDevice);
                }
            }
        }

        @Override
        public void onProgress(int drawColor) {
            mNearByDevice.setColor(drawColor);
            if (mItemActionListener != null) {
                mItemActionListener.changeIconColor(mNearByDevice, drawColor);
            }
        }
    }

    /**
     * Stores the small icon color on the bound device, so a later bindDeviceWithColor keeps it,
     * and then notifies the listener when one is set.
     */
    private class SmallIconColorHandler implements SmallIconColorListener {
        @Override
        public void onProgress(int smallIconColor) {
            mNearByDevice.setSmallIconColor(smallIconColor);
            if (mItemActionListener != null) {
                mItemActionListener.changeSmallIconColor(mNearByDevice, smallIconColor);
            }
        }
    }
}
