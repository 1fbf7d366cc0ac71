/*
 * Runs a settings screen with a share control and a sync switch. The share control is a two-state
 * switch, or a spinner when sTriStateMode is set, and the sync switch brings its computer name,
 * verify and guide entries with it. onCreate picks the XML layout, looks up the preferences and
 * builds the help strings. onStart reads the current values from Settings.Global, registers three
 * content observers and a local timeout receiver, paints the controls and attaches the change
 * listeners; onStop undoes the registration and detaches them. Observers and the receiver post
 * messages to UiHandler, which repaints states, summaries and countdowns, while user changes go
 * through the listeners to mShareController and applyHnShareState.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowInsets;

import app.capability.LinkWithIosUtil;
import app.capsule.DeviceConnectObserver;
import app.capsule.ShareModeObserver;
import app.capsule.UiStateObserver;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.app.admin.DeviceRestrictionManager;
import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.common.ShareAdapter;
import com.hihonor.android.elnedor.hnsync.SambaServerManager;
import com.hihonor.android.elnedor.hnsync.SyncTimeoutManager;
import com.hihonor.android.elnedor.service.SwitcherService;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import sharestate.ShareController;
import sharestate.ShareStateHolder;
import sharestate.ShareSwitchSync;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HnSyncSettingsFragment extends PreferenceFragment {

    /**
     * Read once when the class loads. True selects the spinner layout and the spinner code paths
     * everywhere in this class; false selects the two-state switch.
     */
    public static boolean sTriStateMode = ElneDorConstants.honorShareEnabled;

    protected final DeviceRestrictionManager mDeviceRestrictionManager = new DeviceRestrictionManager();

    /**
     * Passed to createShareController in onCreate, so the controller can call back here to map
     * values, report switch changes and signal that a request was applied.
     */
    private final ShareSwitchSync.ShareControllerCallback mShareControllerCallback =
            new ShareSwitchSync.ShareControllerCallback() {
        @Override
        public int toShareMode(Object val) {
            if (val instanceof Integer) {
                int v = (int) val;
                switch (v) {
                    case -1:
                        return 0;
                    case 1:
                        return 1;
                    case -2:
                    case 2:
                        return 2;
                    default:
                        return 3;
                }
            }
            return 3;
        }

        @Override
        public void onSwitchChanged(boolean isOn) {
            // Records the new position as 1 or -1 before forwarding it, so onApplied can later
            // compare the controller against it. The current mShareMode is kept as the mode
            // argument.
            mSwitchState = isOn ? 1 : -1;
            applyHnShareState(isOn ? 1 : -1, mShareMode);
        }

        @Override
        public void onApplied() {
            // Repaints the switch only when the controller's on/off state disagrees with the last
            // recorded mSwitchState. It then calls save() whether or not they differed.
            if (mShareController.isOn() != (mSwitchState == 1)) {
                updateHnShareUi(mSwitchState == 1 ? 1 : -1,
                        mShareMode);
            }
            mShareController.save();
        }
    };

    /**
     * Last known instantshare_state value. onStart loads it, and a spinner change overwrites it.
     */
    private int mShareState = -1;

    /**
     * Last UI state that was painted. applyUiState compares against it to drop repeats; onStart
     * reloads it from instantshare_ui_state.
     */
    private int mShareUiState = -1;

    private Context mContext;

    /**
     * Sync mode. A value of 1 checks the sync switch and shows its sub-entries (see
     * updateHnSyncCategory); any other value hides them.
     */
    private int mShareMode = 0;

    /**
     * Count read from honorshare_device_connected. A non-zero value replaces the sync summary with
     * the plural connected text.
     */
    private int mDeviceConnected = 0;

    private SambaServerManager mHnSyncAdapter;

    private HnShareSwitchListener mHnShareListener = new HnShareSwitchListener();

    private HnSyncSwitchListener mHnSyncListener = new HnSyncSwitchListener();

    private SpinnerChangeListener mSpinnerListener = new SpinnerChangeListener();

    private UiStateObserver mInstantShareUiObserver;

    private DeviceConnectObserver mDeviceConnectedObserver;

    private ShareModeObserver mHonorShareModeObserver;

    /**
     * Whether state sync for id 14 is supported. It decides whether the share switch stays enabled
     * after a tap, and whether updateHnShareUi lets a busy controller override the requested
     * state.
     */
    private boolean mSupportsStateSync = false;

    private ShareStateHolder mShareStateHolder = new ShareStateHolder();

    private ShareController mShareController;

    private SwitchPreference mHnShareSwitch;

    private SwitchPreference mHnSyncSwitch;

    private SpinnerPreference mShareSpinner;

    private PreferenceCategory mHnSyncCategory;

    private Preference mComputerNamePref;

    private Preference mComputerVerifyPref;

    private Preference mUseGuidePref; // 使用说明

    private Preference mProblemGuidePref; // 问题指导

    private HnShareClickPreference mHelpPref;

    private PreferenceCategory mTipCategory;

    private ShareTimeoutReceiver mShareTimeoutReceiver;

    /**
     * Switch position as 1 or -1, last set by a user tap or by the controller callback. It is -1
     * until either happens.
     */
    private int mSwitchState = -1;

    /**
     * Filled by reflection in onCreate, together with mGetListViewMethod. Both stay null if the
     * lookup fails, and onViewCreated then leaves the list unstyled.
     */
    private Class<?> mListViewClass = null;

    private Method mGetListViewMethod = null;

    private ListView mListView = null;

    private String mHelpTextNoSync = "";

    private String mHelpText = "";

    /**
     * True while the sync switch is removed from the screen because a screen reader is on. It
     * makes the remove and re-add in updateHnSyncUi happen once per transition.
     */
    private boolean mScreenReaderBlocked = false;

    private final UiHandler mHandler = new UiHandler(this);

    /**
     * Holds the fragment only weakly, so queued or delayed messages don't keep it reachable.
     * Messages arriving after it has been collected are dropped.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<HnSyncSettingsFragment> mOwner;

        UiHandler(HnSyncSettingsFragment owner) {

            mOwner = new WeakReference<HnSyncSettingsFragment>(owner);
        }

        public void handleMessage(Message msg) {
            HnSyncSettingsFragment fragment = mOwner.get();
            if (fragment == null) {
                return;
            }
            // Message codes: 1 paints the UI state in arg1; 2 sets the sync mode when arg1 is 0 or
            // 1; 3 and 6 are the one-second sync and share countdown ticks; 4 restores the default
            // sync summary; 5 shows a connected count or the default summary; 7 clears the share
            // countdown text.
            switch (msg.what) {
                case 1:
                    final int v = msg.arg1;
                    ElneDorLog.i("SettingsFragment", "old+newstate" + v);
                    // In switch mode the controller is given the state first, so its busy/on
                    // checks in updateHnShareUi see the new value. Tri-state mode bypasses the
                    // controller.
                    if (!sTriStateMode) {
                        fragment.mShareController.setState(v);
                    }
                    ElneDorLog.i("SettingsFragment", "handlemsg+process= " + v);
                    fragment.applyUiState(v);
                    break;
                case 4:
                    fragment.mHnSyncSwitch.setSummary(fragment.mContext.getString(R.string.hn_sync_summary));
                    break;
                case 3:
                    fragment.updateTimeSummary(SyncTimeoutManager.getInstance().getRemainingTime(), msg.what);
                    break;
                case 2:
                    int temp = msg.arg1;
                    // Other modes are ignored. For example, an arg1 of 3 leaves mShareMode and the
                    // sync section unchanged.
                    if (temp == 1 || temp == 0) {
                        fragment.setShareMode(temp);

                    }
                    break;
                case 5:
                    int connected = msg.arg1;
                    if (connected != 0) {
                        fragment.showConnectedSummary(connected);
                    } else {
                        fragment.mHnSyncSwitch.setSummary(fragment.mContext.getString(R.string.hn_sync_summary));
                    }
                    break;
                case 6:
                    fragment.updateTimeSummary(ShareLifeManager.getInstance().getRemainingTimeout(), msg.what);
                    break;
                case 7:
                    if (!sTriStateMode) {
                        fragment.mHnShareSwitch.setSummary("");
                    } else {
                        fragment.mShareSpinner.updateElapsedText();
                    }
                    break;
                default:
                    ElneDorLog.e("SettingsFragment", "Exception case during handleMessage");
                    break;
            }
        }
    }

    /**
     * Listens on the local broadcast manager for the start and stop of the two timeouts and turns
     * them into handler messages. Its two sharing flags are what updateTimeSummary and onStart
     * check to decide whether a countdown keeps ticking.
     */
    private class ShareTimeoutReceiver extends BroadcastReceiver {
        private boolean mSharing = false;

        private boolean mSharingForShare = false;

        private boolean mRegistered = false;

        private IntentFilter mActionFilter = new IntentFilter();

        ShareTimeoutReceiver() {
            mActionFilter.addAction("com.hihonor.instantshare.action.LOCAL_ACTION_START_TIMEOUT");
            mActionFilter.addAction("com.hihonor.instantshare.action.LOCAL_ACTION_STOP_TIMEOUT");
            mActionFilter.addAction("com.hihonor.instantshare.action.LOCAL_ACTION_START_TIMEOUT_FOR_SHARE");
            mActionFilter.addAction("com.hihonor.instantshare.action.LOCAL_ACTION_STOP_TIMEOUT_FOR_SHARE");
        }

        /**
         * The mRegistered guard means repeated onStart calls register only once. The flags are
         * then seeded from the managers, so a timeout that started before registration still shows
         * a countdown.
         */
        void registerReceiver(Context context) {
            synchronized (this) {
                if (mRegistered) {
                    return;
                }
                LocalBroadcastManager.getInstance(context).registerReceiver(this, mActionFilter);
                mRegistered = true;
            }
            mSharing = SyncTimeoutManager.getInstance().isTimeoutActive();
            mSharingForShare = ShareLifeManager.getInstance().isTimeoutRunning();
        }

        void unregisterReceiver(Context context) {
            synchronized (this) {
                if (!mRegistered) {
                    return;
                }
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                mRegistered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("com.hihonor.instantshare.action.LOCAL_ACTION_START_TIMEOUT".equals(intent.getAction())) {
                ElneDorLog.d("SettingsFragment", "TIMEOUT_START");
                mSharing = true;
                // Posts message 3 once. From then on updateTimeSummary reposts it every second for
                // as long as mSharing stays true.
                startCountdownUpdates();
            } else if ("com.hihonor.instantshare.action.LOCAL_ACTION_STOP_TIMEOUT".equals(intent.getAction())) {
                ElneDorLog.d("SettingsFragment", "TIMEOUT_STOP");
                mSharing = false;
                stopCountdownUpdates();
            } else if ("com.hihonor.instantshare.action.LOCAL_ACTION_START_TIMEOUT_FOR_SHARE"
                    .equals(intent.getAction())) {
                ElneDorLog.i("SettingsFragment", "share TIMEOUT_START");
                mSharingForShare = true;
                // Message 6 starts the share countdown loop in updateTimeSummary.
                mHandler.sendEmptyMessage(6);
            } else if ("com.hihonor.instantshare.action.LOCAL_ACTION_STOP_TIMEOUT_FOR_SHARE"
                    .equals(intent.getAction())) {
                ElneDorLog.i("SettingsFragment", "share TIMEOUT_STOP");
                mSharingForShare = false;
                // Pending share ticks are removed before message 7 is posted, so a tick already in
                // the queue can't run after the summary has been cleared.
                mHandler.removeMessages(6);
                mHandler.sendEmptyMessage(7);
            } else {
                ElneDorLog.d("SettingsFragment", "Receiver error action ");
            }
        }
    }

    /**
     * Drops repeats: two state-1 messages in a row repaint only once. It then routes to the
     * spinner or switch painter according to sTriStateMode.
     */
    private void applyUiState(int ui_state) {
        if (mShareUiState == ui_state) {
            return;
        }
        mShareUiState = ui_state;

        if (sTriStateMode) {
            updateTriStateUi(ui_state);
        } else {
            updateHnShareUi(ui_state, mShareMode);
        }
    }

    /**
     * Mode 1 checks the sync switch and adds the computer name, verify and both guide entries to
     * the sync category; any other mode unchecks it and removes them. The switch is re-enabled in
     * both cases, which undoes the disable applied in HnSyncSwitchListener.
     */
    private void updateHnSyncCategory(int mode) {
        mHnSyncSwitch.setChecked(mode == 1);
        mHnSyncSwitch.setEnabled(true);
        if (mode == 1) {
            addHnSyncViews();

            getPreferenceScreen();
            {
                mHnSyncCategory.addPreference(mUseGuidePref);
                mHnSyncCategory.addPreference(mProblemGuidePref);
            }
        } else {
            removeHnSyncViews();

            getPreferenceScreen();
            {
                mHnSyncCategory.removePreference(mUseGuidePref);
                mHnSyncCategory.removePreference(mProblemGuidePref);
            }
        }
    }

    private void setHnShareChecked(int state, int mode) {
        mHnShareSwitch.setChecked(true);
        mHnShareSwitch.setEnabled(true);
    }

    /**
     * A failure here is only logged and leaves the category as it was.
     */
    private void removeHnSyncViews() {
        try {
            mHnSyncCategory.removePreference(mComputerNamePref);
            mHnSyncCategory.removePreference(mComputerVerifyPref);
        } catch (Exception e) {
            ElneDorLog.e("SettingsFragment", "remove HnSyncView error");
        }
    }

    /**
     * The connected count is used twice, once to pick the plural form and once as the format
     * argument. For example, 2 selects the plural text and fills in 2.
     */
    private void showConnectedSummary(int mode) {
        mHnSyncSwitch.setSummary(mContext.getResources().getQuantityString(
                R.plurals.notification_open_content_connected, mode, mode));
    }

    private class HnShareSwitchListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference pref, Object val) {
            // Accepts only the switch keyed "elnedor" with a Boolean value. Anything else returns
            // false, so the preference keeps its old value.
            if (val != null && pref != null && pref.getKey().equals("elnedor")) {
                if (!(val instanceof Boolean)) {
                    ElneDorLog.e("SettingsFragment", "HnShareSwitch Value Not a boolean");
                    return false;
                }
                ElneDorLog.w("SettingsFragment",
                        "PrefChange:" + pref.getKey() + " " + val);
                // Without state sync support the switch is disabled here. It stays disabled until
                // a later paint of state -1 or 1 enables it again.
                mHnShareSwitch.setEnabled(mSupportsStateSync);
                // While the controller is busy the tap is rejected. The code requests 2 or -2 from
                // the controller's current on state, repaints the switch to that on/off state, and
                // returns false.
                if (mShareController.isBusy()) {
                    mShareController.requestState(
                            mShareController.isOn() ? 2 : -2);
                    applyUiState(
                            mShareController.isOn() ? 1 : -1);
                    return false;
                } else {
                    // Otherwise checked requests 1 and unchecked requests -1. For example,
                    // switching on requests 1, records mSwitchState 1, paints state 1 and calls
                    // applyHnShareState(1, -1), which reaches openDiscoverableDefault.
                    mShareController.requestState(((Boolean) val).booleanValue()
                            ? 1
                            : -1);
                    final int hwnewstate = ((Boolean) val)
                            ? 1
                            : -1;
                    mSwitchState = hwnewstate;
                    applyUiState(hwnewstate);
                    applyHnShareState(hwnewstate, -1);
                }
                return true;
            }
            ElneDorLog.e("SettingsFragment", "HnShareSwitch Key Error");
            return false;
        }
    }

    private class HnSyncSwitchListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference pref, Object val) {
            if (val != null && pref != null && pref.getKey().equals("hnsync")) {
                if (!(val instanceof Boolean)) {
                    ElneDorLog.e("SettingsFragment", "HnSyncSwitch Value Not a boolean");
                    return false;
                }
                // The sync switch is refused entirely while a screen reader is on. updateHnSyncUi
                // also removes it from the screen in that case.
                if (isScreenReaderEnabled()) {
                    ElneDorLog.e("SettingsFragment", "HnSyncSwitch can not use");
                    return false;
                }
                ElneDorLog.w("SettingsFragment",
                        "onPreferenceChange :" + pref.getKey() + val);
                // Sets the shared opening flag on ShareAdapter and disables the switch.
                // updateHnSyncCategory re-enables it once a new mode is painted.
                ShareAdapter.isHnSyncOpening = true;
                mHnSyncSwitch.setChecked((Boolean) val);
                mHnSyncSwitch.setEnabled(false);

                // State -2 with mode 1 or 0 reaches UiUtil.openHnsync in applyHnShareState. For
                // example, switching sync off passes (-2, 0).
                applyHnShareState(-2,
                        ((Boolean) val) ? 1 : 0);
                if (mListView != null) {
                    // Resets the list footer drawable to transparent after the toggle. This only
                    // happens when onViewCreated obtained the list.
                    mListView.setOverscrollFooter(getResources().getDrawable(R.color.transparent));
                }
                return true;
            }
            ElneDorLog.e("SettingsFragment", "HnShareSwitch Key Error");
            return false;
        }
    }

    /**
     * Stores the mode, then repaints the sync section. updateHnSyncUi may still force mode 0 if a
     * screen reader makes it stop the server.
     */
    private void setShareMode(int mode) {
        mShareMode = mode;
        updateHnSyncUi(mShareMode);
    }

    private boolean isScreenReaderEnabled() {
        // Reads the secure setting with a default of 0, so a missing key counts as off. Only a
        // value of exactly 1 blocks.
        int screen_read_state =
                Settings.Secure.getInt(
                        mContext.getContentResolver(),
                        "accessibility_screenreader_enabled",
                        0);
        if (screen_read_state == 1) {
            ElneDorLog.w("SettingsFragment", "screen reader enabled, can not use this function");
            return true;
        }
        return false;
    }

    private class SpinnerChangeListener implements Preference.OnPreferenceChangeListener {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference != null
                    && "elnedor".equals(preference.getKey())
                    && newValue != null) {
                // Assumes the spinner value is a String. A non-numeric value returns false, so the
                // spinner keeps its selection.
                String newSelection = (String) newValue;
                int newMode = 0;
                try {
                    newMode = Integer.parseInt(newSelection);
                } catch (NumberFormatException nfe) {
                    ElneDorLog.e("SettingsFragment", "Spinner selected value is not a number: " + newSelection);
                    return false;
                }
                ElneDorLog.w("SettingsFragment",
                        "PrefChange:" + preference.getKey() + " " + newMode);
                // For example, selecting "0" paints UI state 0, stores it in mShareState and calls
                // applyHnShareState(0, -1), which reaches resetDiscoverable.
                applyUiState(newMode);
                mShareState = newMode;
                applyHnShareState(newMode, -1);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ElneDorLog.d("SettingsFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Created with id 14, the callback above and an argument of 5000. The listeners and
        // UiHandler message 1 dereference it, so it must exist before onStart attaches them.
        mShareController = mShareStateHolder.createShareController(14,
                mShareControllerCallback, 5000);
        mSupportsStateSync = mShareStateHolder.isSupported(14);
        mContext = getContext();
        ElneDorLog.d("SettingsFragment", "invoke HnSyncAdapter");
        mHnSyncAdapter = SambaServerManager.getInstance(this.mContext);
        boolean isNearSquareScreen = ShareUiUtils.isNearSquareScreen(mContext, null);
        // The pager preferences are added on non-phone layouts, near-square screens or during PC
        // cast. The main XML is then chosen by iOS capability and by sTriStateMode, which decides
        // whether "elnedor" is found as a spinner or a switch below.
        if (!UiUtil.isNotTablet() || isNearSquareScreen || ShareUiUtils.isPcCastModeActive()) {
            addPreferencesFromResource(R.xml.preference_view_pager);
        }
        if (LinkWithIosUtil.checkCapability()) {
            if (sTriStateMode) {
                ElneDorLog.i("SettingsFragment", "add Preferences with ios and tristate");
                addPreferencesFromResource(R.xml.preference_with_ios_tristate);
            } else {
                ElneDorLog.i("SettingsFragment", "add Preferences with ios");
                addPreferencesFromResource(R.xml.preference_with_ios);
            }
        } else {
            if (sTriStateMode) {
                ElneDorLog.i("SettingsFragment", "add Preferences with tristate");
                addPreferencesFromResource(R.xml.preference_tristate);
            } else {
                addPreferencesFromResource(R.xml.preference);
            }
        }
        // The integer passed with each string is its step number. With a screen reader on,
        // help_sync_close_2 is left out and buildCloseHelpText(1) numbers the closing step 2;
        // otherwise it is numbered 3.
        StringBuilder sb = new StringBuilder();
        if (ElneDorConstants.newHonorPrintEnabled) {
            mHelpTextNoSync = sb.append(mContext.getString(R.string.help_sync_close_1, 1))
                    .append(System.lineSeparator())
                    .append(mContext.getString(R.string.help_sync_close_2, 2))
                    .toString();
        } else {
            mHelpTextNoSync = sb.append(mContext.getString(R.string.help_hn_sync_close_3, 1))
                    .append(System.lineSeparator())
                    .append(mContext.getString(R.string.help_sync_close_3, 2))
                    .toString();
        }
        StringBuilder sbScreenRead = new StringBuilder();
        int screen_read_state =
                Settings.Secure.getInt(
                        mContext.getContentResolver(),
                        "accessibility_screenreader_enabled",
                        0);
        if (screen_read_state == 1) {
            mHelpText = sbScreenRead.append(mContext.getString(R.string.help_sync_close_1, 1))
                    .append(System.lineSeparator())
                    .append(buildCloseHelpText(1))
                    .toString();
        } else {
            mHelpText = sbScreenRead.append(mContext.getString(R.string.help_sync_close_1, 1))
                    .append(System.lineSeparator())
                    .append(mContext.getString(R.string.help_sync_close_2, 2))
                    .append(System.lineSeparator())
                    .append(buildCloseHelpText(2))
                    .toString();
        }
        // Preferences are looked up by key. Only one of mShareSpinner or mHnShareSwitch gets set,
        // depending on the type the loaded XML declares under "elnedor"; later code picks between
        // them by sTriStateMode.
        mHnSyncCategory = (PreferenceCategory) findPreference("hnsync_setting_list");
        Preference prefer = findPreference("elnedor");
        if (prefer instanceof SpinnerPreference) {
            mShareSpinner = (SpinnerPreference) prefer;
        } else if (prefer instanceof SwitchPreference) {
            mHnShareSwitch = (SwitchPreference) prefer;
        }
        mHnSyncSwitch = (SwitchPreference) findPreference("hnsync");
        mComputerNamePref = (Preference) findPreference("computer_name");
        mComputerVerifyPref = (Preference) findPreference("computer_verify");
        mHelpPref = (HnShareClickPreference) findPreference("settings_help");
        mTipCategory = (PreferenceCategory) findPreference("tip");
        mUseGuidePref = findPreference("use_guide");
        mProblemGuidePref = findPreference("problem_guide");
        // getListView is looked up reflectively on the framework PreferenceFragment
        try {
            mListViewClass = Class.forName("android.preference.PreferenceFragment");
            mGetListViewMethod = mListViewClass.getDeclaredMethod("getListView");
        } catch (ClassNotFoundException e) {
            ElneDorLog.w("SettingsFragment", "get PreferenceFragment failed!");
        } catch (NoSuchMethodException e) {
            ElneDorLog.w("SettingsFragment", "get PreferenceFragment.getListView failed!");
        }
    }

    /**
     * Returns false when the manager throws, so a query error leaves the share control enabled.
     */
    private boolean isWifiRestricted() {
        boolean isRestricted = false;
        try {
            isRestricted = mDeviceRestrictionManager.isWifiDisabled(null);
        } catch (Exception e) {
            ElneDorLog.e("SettingsFragment", "can not get bluetooth status from DeviceRestrictionManager.");
        }
        return isRestricted;
    }

    private boolean isBluetoothRestricted() {
        boolean isRestricted = false;
        try {
            isRestricted = mDeviceRestrictionManager.isBluetoothDisabled(null);
        } catch (Exception e) {
            ElneDorLog.e("SettingsFragment", "can not get bluetooth status from DeviceRestrictionManager.");
        }
        return isRestricted;
    }

    @Override
    public void onPause() {
        ElneDorLog.d("SettingsFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        ElneDorLog.d("SettingsFragment", "onResume");
        // Refreshes the discovery name on every resume, so a name changed while the screen was
        // hidden is shown.
        mComputerNamePref.setSummary(mHnSyncAdapter.getDiscoveryName());
        super.onResume();
    }

    @Override
    public void onStart() {
        ElneDorLog.d("SettingsFragment", "onStart");
        super.onStart();
        try {
            // Both reads share one try block. If the first key is missing, the second is not read,
            // and both fields keep their previous values.
            mShareState = Settings.Global.getInt(mContext.getContentResolver(), "instantshare_state");
            mShareUiState = Settings.Global.getInt(mContext.getContentResolver(), "instantshare_ui_state");
        } catch (Exception e) {
            ElneDorLog.e("SettingsFragment", "can't get mShareState or mShareUIState");
        }
        try {
            mShareMode = Settings.Global.getInt(mContext.getContentResolver(), "honorshare_mode");
            // When the service reports sharing mode 0, the stored setting and mShareMode are both
            // reset to 0. If reading honorshare_mode throws, this check and the device-connected
            // read are skipped.
            int value = SwitcherService.getSharingMode();
            if (value == 0) {
                Settings.Global.putInt(mContext.getContentResolver(), "honorshare_mode", 0);
                mShareMode = 0;
            }
            mDeviceConnected = Settings.Global.getInt(mContext.getContentResolver(), "honorshare_device_connected");
        } catch (Exception e) {
            ElneDorLog.e("SettingsFragment", "can't get mShareMode");
        }
        ElneDorLog.d("SettingsFragment", "onStart State:", mShareState, ",UIState:", mShareUiState,
                ",Mode:", mShareMode);
        // Each observer is created once per start and stays set until onStop nulls it. Each is
        // given mHandler, which is the only way its updates reach this screen.
        if (mInstantShareUiObserver == null) {
            mInstantShareUiObserver = new UiStateObserver(mContext, mHandler);
            UiUtil.registerObserverForAllUsers(mContext, mInstantShareUiObserver, Settings.Global.getUriFor(
                    "instantshare_ui_state"));
        }
        if (mHonorShareModeObserver == null) {
            mHonorShareModeObserver = new ShareModeObserver(mContext, mHandler);
            UiUtil.registerObserverForAllUsers(mContext, mHonorShareModeObserver, Settings.Global.getUriFor(
                    "honorshare_mode"));
        }
        if (mDeviceConnectedObserver == null) {
            mDeviceConnectedObserver = new DeviceConnectObserver(mContext, mHandler);
            UiUtil.registerObserverForAllUsers(mContext, mDeviceConnectedObserver, Settings.Global.getUriFor(
                    "honorshare_device_connected"));
        }
        if (mShareTimeoutReceiver == null) {
            mShareTimeoutReceiver = new ShareTimeoutReceiver();
        }
        // Called on every start; the receiver's own guard prevents a second registration.
        mShareTimeoutReceiver.registerReceiver(mContext);
        mComputerNamePref.setSummary(mHnSyncAdapter.getDiscoveryName());
        if (!ElneDorConstants.bcmChip) {
            mUseGuidePref.setSummary(R.string.use_guide);
        }
        if (sTriStateMode) {
            // Paints the controls from the stored values before the listeners are attached below.
            updateTriStateUi(mShareUiState);
        } else {
            updateHnShareUi(mShareUiState, mShareMode);
        }
        updateHnSyncUi(mShareMode);
        // Under a Wi-Fi or Bluetooth restriction the share control is disabled. In switch mode it
        // is also shown unchecked.
        if (isWifiRestricted() || isBluetoothRestricted()) {
            if (sTriStateMode) {
                mShareSpinner.setEnabled(false);
            } else {
                mHnShareSwitch.setEnabled(false);
                mHnShareSwitch.setChecked(false);
            }
        }
        if (sTriStateMode) {
            mShareSpinner.setOnPreferenceChangeListener(mSpinnerListener);
        } else {
            mHnShareSwitch.setOnPreferenceChangeListener(mHnShareListener);
        }
        mHnSyncSwitch.setOnPreferenceChangeListener(mHnSyncListener);
        // The sync summary gets the default text unless mode is 1. With mode 1 it shows the
        // countdown if a sync timeout is active, otherwise the connected count if non-zero,
        // otherwise the default text.
        if (mShareMode != 1) {
            mHnSyncSwitch.setSummary(mContext.getString(R.string.hn_sync_summary));
        } else if (mShareTimeoutReceiver.mSharing) {
            startCountdownUpdates();
        } else if (mDeviceConnected != 0) {
            showConnectedSummary(mDeviceConnected);
        } else {
            mHnSyncSwitch.setSummary(mContext.getString(R.string.hn_sync_summary));
        }
        // Runs one share tick now. It keeps repeating if a share timeout is running or the UI
        // state is 1.
        refreshHnShareState();
    }

    private void refreshHnShareState() {
        updateTimeSummary(ShareLifeManager.getInstance().getRemainingTimeout(), 6);
    }

    @Override
    public void onStop() {
        ElneDorLog.d("SettingsFragment", "onStop");
        super.onStop();
        // Observers are unregistered and nulled so the next onStart creates fresh ones. Listeners
        // are detached, and pending sync countdown ticks are dropped.
        UiUtil.unregisterAllObservers(mContext, mInstantShareUiObserver, mHonorShareModeObserver,
                mDeviceConnectedObserver);
        mInstantShareUiObserver = null;
        mHonorShareModeObserver = null;
        mDeviceConnectedObserver = null;
        if (mShareTimeoutReceiver != null) {
            mShareTimeoutReceiver.unregisterReceiver(mContext);
        }
        if (sTriStateMode) {
            mShareSpinner.setOnPreferenceChangeListener(null);
        } else {
            mHnShareSwitch.setOnPreferenceChangeListener(null);
        }
        mHnSyncSwitch.setOnPreferenceChangeListener(null);
        mHandler.removeMessages(3);
    }

    private void startCountdownUpdates() {
        mHandler.sendEmptyMessage(3);
    }

    private void stopCountdownUpdates() {
        mHandler.removeMessages(3);
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Reconciles the sync switch with the screen-reader setting, then repaints the sync section.
     * The first call with a reader on removes the switch; if the server is running, it also
     * unchecks the switch, stores 3 in honorshare_mode, forces mode 0 and stops the server. A
     * later call with the reader off puts the switch back. mScreenReaderBlocked makes each of
     * these happen once.
     */
    void updateHnSyncUi(int mode) {
        StringBuilder sb = new StringBuilder();
        int screen_read_state =
                Settings.Secure.getInt(
                        mContext.getContentResolver(),
                        "accessibility_screenreader_enabled",
                        0);
        if (screen_read_state == 1 && !mScreenReaderBlocked) {
            getPreferenceScreen().removePreference(mHnSyncSwitch);
            mScreenReaderBlocked = true;
            if (mHnSyncAdapter.isServerRunning()) {
                mHnSyncSwitch.setChecked(false);
                mShareMode = 0;
                Settings.Global.putInt(mContext.getContentResolver(), "honorshare_mode", 3);
                ElneDorLog.i("SettingsFragment", "update shareMode' value, because screen reading is open");
                mode = 0;
                mHnSyncAdapter.stopSambaServer();
            }
            mHelpText = sb.append(mContext.getString(R.string.help_sync_close_1, 1))
                    .append(System.lineSeparator())
                    .append(buildCloseHelpText(1))
                    .toString();
            ElneDorLog.d("SettingsFragment", "updateHnShareUI: screen read is opening, block hnsync val");
        } else if (Settings.Secure.getInt(
                mContext.getContentResolver(),
                "accessibility_screenreader_enabled",
                0) != 1 && mScreenReaderBlocked) {
            getPreferenceScreen().addPreference(mHnSyncSwitch);
            mHelpText = sb.append(mContext.getString(R.string.help_sync_close_1, 1))
                    .append(System.lineSeparator())
                    .append(mContext.getString(R.string.help_sync_close_2, 2))
                    .append(System.lineSeparator())
                    .append(buildCloseHelpText(2))
                    .toString();
            mScreenReaderBlocked = false;
            ElneDorLog.d("SettingsFragment", "updateHnShareUI: screen read is closing, open hnsync");
        }
        ElneDorLog.i("SettingsFragment", "updateUI, mode:" + mode);
        updateHnSyncCategory(mode);
    }

    /**
     * Returns an empty string when newHonorPrintEnabled is set. Otherwise it returns the closing
     * string numbered step + 1; for example, step 2 gives number 3.
     */
    private String buildCloseHelpText(int step) {
        return ElneDorConstants.newHonorPrintEnabled
                ? ""
                : mContext.getString(R.string.help_sync_close_3, step + 1);
    }

    void updateHnShareUi(int state, int mode) {
        ElneDorLog.i("SettingsFragment", "updateUI,state:" + state + " mode:" + mode);
        int mShareUiState;
        // When state sync is supported and the controller is busy, the controller's on/off state
        // (1 or -1) replaces the requested state.
        if (mSupportsStateSync && mShareController.isBusy()) {
            mShareUiState = mShareController.isOn() ? 1 : -1;
        } else {
            mShareUiState = state;
        }
        // Paints four cases: -1 unchecked and enabled, 1 checked and enabled, 2 checked and
        // disabled, -2 unchecked and disabled. Any other value is only logged.
        if (mShareUiState == -1) {
            mHnShareSwitch.setChecked(false);
            mHnShareSwitch.setEnabled(true);
        } else if (mShareUiState == 1) {
            setHnShareChecked(state, mode);
        } else if (mShareUiState == 2) {
            mHnShareSwitch.setChecked(true);
            mHnShareSwitch.setEnabled(false);
        } else if (mShareUiState == -2) {
            mHnShareSwitch.setChecked(false);
            mHnShareSwitch.setEnabled(false);
        } else {
            ElneDorLog.e("SettingsFragment", "Exception case during updateHnShareUI");
        }
    }

    private void updateTriStateUi(int state) {
        ElneDorLog.i("SettingsFragment", "updateUI,TriState:" + state);
        // Only -1, 0 and 1 become the spinner's value string. 2, -2 and any other value are logged
        // and leave the spinner unchanged.
        switch (state) {
            case -1:
            case 1:
            case 0:
                mShareSpinner.setValue(String.valueOf(state));
                mShareSpinner.setEnabled(true);
                break;
            case 2:
            case -2:
            default:
                ElneDorLog.e("SettingsFragment", "Exception case during updateHnShareUI: unknown state " + state);
                break;
        }
    }

    private void addHnSyncViews() {
        try {
            mHnSyncCategory.addPreference(mComputerNamePref);
            mHnSyncCategory.addPreference(mComputerVerifyPref);
        } catch (Exception e) {
            ElneDorLog.e("SettingsFragment", "add HnSyncView error");
        }
    }

    /**
     * Flag 3 ticks the sync countdown and flag 6 the share countdown. While one is active, the
     * remaining milliseconds are clamped at 0, divided into seconds and formatted; for example,
     * 65000 ms becomes 65 s, shown as 01:05. The same flag is then reposted after 1000 ms.
     * Otherwise the summary is reset and pending ticks of that flag are removed.
     */
    private void updateTimeSummary(long leftTime, int messageFlag) {
        if (messageFlag == 3) {
            if (mShareTimeoutReceiver.mSharing) {
                if (leftTime < 0) {
                    leftTime = 0;
                }
                String timeString = DateUtils.formatElapsedTime(leftTime / 1000);
                mHnSyncSwitch.setSummary(mContext.getString(R.string.hnsync_summary_visible, timeString));
                mHandler.sendEmptyMessageDelayed(3, 1000);
            } else {
                mHnSyncSwitch.setSummary(mContext.getString(R.string.hn_sync_summary));
                mHandler.removeMessages(3);
            }
        } else if (messageFlag == 6) {
            // The share countdown also keeps running while the UI state is 1, even with no share
            // timeout flagged.
            if (mShareTimeoutReceiver.mSharingForShare || mShareUiState == 1) {
                if (leftTime < 0) {
                    leftTime = 0;
                }
                String timeString = DateUtils.formatElapsedTime(leftTime / 1000);
                if (!sTriStateMode) {
                    mHnShareSwitch.setSummary(mContext.getString(R.string.share_discoverable_countdown_time, timeString));
                } else {
                    mShareSpinner.setElapsedText(timeString);
                }
                mHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                if (!sTriStateMode) {
                    mHnShareSwitch.setSummary("");
                } else {
                    mShareSpinner.updateElapsedText();
                }
                mHandler.removeMessages(6);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // If the reflective lookup failed in onCreate, the list keeps its default styling and
            // mListView stays null.
            if (mListViewClass != null && mGetListViewMethod != null) {
                mListView = (ListView) mGetListViewMethod.invoke(this);
                if (mListView == null) {
                    ElneDorLog.e("SettingsFragment", "mFragmentList is null,return");
                    return;
                }
                mListView.setDivider(getResources().getDrawable(R.drawable.list_divider_p));
                mListView.setOverscrollHeader(getResources().getDrawable(R.color.transparent));
                mListView.setOverscrollFooter(getResources().getDrawable(R.color.transparent));
                // On a non-tablet device with cutout mode 1, the list consumes the display cutout
                // insets it receives.
                if (UiUtil.isNotTablet() && UiUtil.getCutoutMode(mContext) == 1) {
                    ElneDorLog.d("SettingsFragment", "to adpater the cutout area");
                    mListView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                            return insets != null ? insets.consumeDisplayCutout() : insets;
                        }
                    });
                }
            }
        } catch (InvocationTargetException | IllegalAccessException exception) {
            ElneDorLog.w("SettingsFragment", "get fragment list failed!");
        }
    }

    /**
     * Returns null before onViewCreated, or if the reflective lookup or invoke failed.
     */
    public ListView getPreferenceListView() {
        return mListView;
    }

    private void applyHnShareState(int newState, int mode) {
        ElneDorLog.w("SettingsFragment",
                "setHnShareState state:" + newState + " mode:" + mode);
        // Routing rules: -2 with mode -1, 0 or 1 calls openHnsync; 1 with mode -1, 0 or 1 calls
        // openDiscoverableDefault; -1 with any mode calls hideDiscoverable; 0 calls
        // resetDiscoverable. Anything else logs and hides, so (1, 3) or (2, 0) both end in
        // hideDiscoverable.
        if ((newState == -2)
                && (mode == 0
                || mode == 1
                || mode == -1)) {
            UiUtil.openHnsync(mContext, mode);
        } else if ((newState == 1)
                && (mode == 0
                || mode == 1
                || mode == -1)) {
            UiUtil.openDiscoverableDefault(mContext, mode);
        } else if (newState == -1) {
            UiUtil.hideDiscoverable(mContext);
        } else if (newState == 0) {
            UiUtil.resetDiscoverable(mContext);
        } else {
            ElneDorLog.e("SettingsFragment",
                    "Exception case during setHnShareState");
            UiUtil.hideDiscoverable(mContext);
        }
    }
}
