/*
 * Settings screen with one or two switches whose checked state mirrors boolean entries in a
 * private shared-preferences file. A static flag checked in onCreate picks the preference resource
 * and decides whether the second switch exists. onResume copies the stored values into the
 * switches, and onStart and onStop attach and detach the change listeners, so edits are handled
 * only while the fragment is started. Each listener checks the preference key, commits the new
 * value, then calls helpers that update related permission state.
 */
package app.capsule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.SpannableStringBuilder;
import android.view.View;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;
import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.ListView;
import jaldatix.JaldaTixGetter;

import java.text.SimpleDateFormat;

/**
 * PermissionFragment class.
 *
 */
public class PermissionFragment extends PreferenceFragment {
    /**
     * SimpleDateFormat is not thread-safe, so this single shared instance is used only inside a
     * block synchronized on it.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SwitchPreference idSwitch;

    private SwitchPreference honorShareSwitch;

    private IdSwitchListener idSwitchListener = new IdSwitchListener();

    private HonorShareSwitchListener honorShareListener = new HonorShareSwitchListener();

    private Context context;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View rootView = getView();
        if (rootView == null) {
            ElneDorLog.logError("PemissionFragment", "rootView is null,return");
            return;
        }
        // The cast requires the view with id list to be the imported ListView subclass; a null
        // divider removes the separators between rows.
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setDivider(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ElneDorLog.detailLog("PemissionFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // honorShareSwitch is assigned only when the flag is set, so every later use of it is
        // guarded by the same flag.
        if (ElneDorConstants.honorShareEnabled) {
            addPreferencesFromResource(R.xml.preference_permission_enable_share);
            honorShareSwitch = (SwitchPreference)findPreference("enable_HonorShare_switch");
        } else {
            addPreferencesFromResource(R.xml.preference_permission);
        }

        // Stored for the permission-state helper calls made by both listeners.
        context = getContext();

        idSwitch = (SwitchPreference)findPreference("elnedor_id_permission_switch");
    }

    @Override
    public void onResume() {
        ElneDorLog.detailLog("PemissionFragment", "onResume");
        super.onResume();

        Context activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences preference = activity.getSharedPreferences("instantshare_pref",
                Context.MODE_PRIVATE);

        // A missing key reads as false, so each switch starts unchecked until a true value has
        // been stored.
        boolean isHonorInfoOn = preference.getBoolean("should_get_honor_info", false);
        if (isHonorInfoOn) {
            idSwitch.setChecked(true);
            ElneDorLog.detailLog("PemissionFragment", " AccountIdInfo is true");
        } else {
            idSwitch.setChecked(false);
            ElneDorLog.detailLog("PemissionFragment", " AccountIdInfo is false");
        }

        if (ElneDorConstants.honorShareEnabled) {
            boolean hasConfirmHnSyncPermission = preference.getBoolean("user_agree_permissions",
                    false);
            if (hasConfirmHnSyncPermission) {
                honorShareSwitch.setChecked(true);
                ElneDorLog.detailLog("PemissionFragment", " Enable NexaShare service ");
            } else {
                honorShareSwitch.setChecked(false);
                ElneDorLog.detailLog("PemissionFragment", " Disable NexaShare service ");
            }
        }
    }

    @Override
    public void onStart() {
        ElneDorLog.detailLog("PemissionFragment", "onStart");
        super.onStart();
        // A programmatic setChecked, as in onResume, does not call change listeners, so attaching
        // them here captures only the user's own toggles.
        idSwitch.setOnPreferenceChangeListener(idSwitchListener);

        if (ElneDorConstants.honorShareEnabled) {
            honorShareSwitch.setOnPreferenceChangeListener(honorShareListener);

            // The tip preference exists only in some layouts; when it is present, its summary is
            // replaced with a styled privacy description.
            SpannableStringBuilder builder = ShareUiUtils.getPrivacyDescription(getContext(), "Settings");
            Preference preference = findPreference("HonorShare_permission_tip");
            if (preference != null) {
                preference.setSummary(builder);
            }
        }
    }

    @Override
    public void onStop() {
        ElneDorLog.detailLog("PemissionFragment", "onStop");
        super.onStop();
        idSwitch.setOnPreferenceChangeListener(null);

        if (ElneDorConstants.honorShareEnabled) {
            honorShareSwitch.setOnPreferenceChangeListener(null);
        }
    }

    private class IdSwitchListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object switchState) {
            // Returning false rejects the change and leaves the switch in its previous position.
            if (switchState == null || preference == null
                || !preference.getKey().equals("elnedor_id_permission_switch")) {
                ElneDorLog.logError("PemissionFragment", " ElneDorIdSwitch Key Error");
                return false;
            }
            ElneDorLog.detailLog("PemissionFragment", " OnChangeSwitch");
            Context activity = getActivity();
            if (activity == null) {
                ElneDorLog.logError("PemissionFragment",
                        " HnShareIdSwitchChangeListener onPreferenceChange, calling getActivity return null");
                return false;
            }

            // A SwitchPreference reports its new value as a Boolean, which is unboxed here.
            boolean fetchHnSyncEnabled = (boolean) switchState;
            JaldaTixGetter jaldaTix = JaldaTixGetter.getInstance(activity.getApplicationContext());
            SharedPreferences preference2 = activity.getSharedPreferences("instantshare_pref",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preference2.edit();
            edit.putBoolean("should_get_honor_info", fetchHnSyncEnabled);
            synchronized (timeFormat) {
                edit.putString("should_get_honor_info_operate_time",
                        timeFormat.format(System.currentTimeMillis()));
            }
            // commit writes synchronously, so the flag and its operate time are stored together
            // before the follow-up calls run.
            edit.commit();

            // On maps to permission state 1 and report code 37; off maps to -1 and report code 38.
            if (fetchHnSyncEnabled) {
                jaldaTix.updateJaldaTix();
                DataReport.reportMsg(37);
                ShareUtils.putShareIdPermissionState(context, 1);
                ElneDorLog.detailLog("PemissionFragment", " Switch is Open true");
            } else {
                jaldaTix.clearAccountInfo();
                DataReport.reportMsg(38);
                ShareUtils.putShareIdPermissionState(context, -1);
                ElneDorLog.detailLog("PemissionFragment", " Switch is Open false ");
            }
            return true;
        }
    }

    private class HonorShareSwitchListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object switchState) {
            if (preference == null || switchState == null
                    || !"enable_HonorShare_switch".equals(preference.getKey())) {
                ElneDorLog.logError("PemissionFragment", "NexaShareSwitch Key Error");
                return false;
            }
            ElneDorLog.detailLog("PemissionFragment", "enable NexaShare switch changed: " + switchState);

            boolean enableSwitch = (boolean) switchState;
            Context activity = getActivity();
            if (activity == null) {
                ElneDorLog.logError("PemissionFragment", "onPreferenceChange, calling getActivity return null");
                return false;
            }

            SharedPreferences sharePres = activity.getSharedPreferences("instantshare_pref",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharePres.edit();
            edit.putBoolean("user_agree_permissions", enableSwitch);
            // The agreement value is committed first; the off branch then reuses the same editor
            // for a second commit.
            edit.commit();
            ElneDorLog.logInfo("PemissionFragment", "enable NexaShare pref changed: " + enableSwitch);

            // Turning the switch off also resets the no-more-remind flag to false and records
            // privacy state -1, while turning it on records 1. In both cases hideDiscoverable runs
            // afterwards.
            if (!enableSwitch) {
                edit.putBoolean("no_more_remind", false);
                edit.commit();
                ShareUtils.putPrivacyPermissionState(context, -1);
            } else {
                ShareUtils.putPrivacyPermissionState(context, 1);
            }
            UiUtil.hideDiscoverable(context);
            return true;
        }
    }
}
