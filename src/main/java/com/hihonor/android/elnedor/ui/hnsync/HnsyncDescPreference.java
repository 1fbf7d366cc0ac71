/*
 * A Preference whose row is replaced by a custom layout showing a privacy description. All four
 * constructors only forward to Preference. onCreateView inflates the layout and sets its text from
 * HnSyncUtil.getPrivacyDesc, with the context and "Settings" as arguments.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hihonor.android.elnedor.hnsync.HnSyncUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;

public class HnsyncDescPreference extends Preference {
    public HnsyncDescPreference(Context context, AttributeSet attrs, int defStyleAttr, int styleNum) {
        super(context, attrs, defStyleAttr, styleNum);
    }

    public HnsyncDescPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HnsyncDescPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HnsyncDescPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The default view from super is discarded; only the custom layout is returned.
        super.onCreateView(parent);
        ElneDorLog.detailLog("HonorShareDescPreference", "DescClickPreference onCreateView");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null root means the layout's root layout_ attributes are not resolved
        // against the parent.
        View view = inflater.inflate(R.layout.preference_desc_hnsync, null);
        HwTextView text = view.findViewById(R.id.desc_text);
        text.setText(HnSyncUtil.getPrivacyDesc(getContext(), "Settings"));
        return view;
    }
}
