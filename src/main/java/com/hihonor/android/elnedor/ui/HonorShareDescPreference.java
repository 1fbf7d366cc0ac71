/*
 * A preference that supplies its own description view instead of the standard preference layout.
 * onCreateView still calls the superclass, then inflates one of two description layouts depending
 * on the static flag in ElneDorConstants: one with a fixed tip string, or one with a privacy
 * description that ShareUiUtils builds from the "Settings" argument.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

/**
 * The layout and text are chosen from ElneDorConstants.isHonorShareEnabled each time the view is
 * created.
 */
public class HonorShareDescPreference extends Preference {
    public HonorShareDescPreference(Context context) {
        super(context);
    }

    public HonorShareDescPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HonorShareDescPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	/**
	 * defTheme is passed on as the style resource argument of the four-argument Preference
	 * constructor.
	 */
	public HonorShareDescPreference(Context context, AttributeSet attrs, int defStyle, int defTheme) {
        super(context, attrs, defStyle, defTheme);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is built but not returned; the row always shows one of the layouts
        // inflated below.
        super.onCreateView(parent);
        ElneDorLog.detailLog("HonorShareDescPreference", "DescClickPreference onCreateView");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (ElneDorConstants.honorShareEnabled) {
            // Inflated without a parent, so the root's layout parameters come from whatever list
            // later hosts this view.
            View view = inflater.inflate(R.layout.preference_tristate_desc, null);
            HwTextView descTextView = view.findViewById(R.id.desc_text);
            // A layout without desc_text is still returned, just without text.
            if (descTextView != null) {
                descTextView.setText(R.string.tristate_switch_tip);
            }
            return view;
        }
        View view = inflater.inflate(R.layout.preference_desc, null);
        HwTextView descTextView = view.findViewById(R.id.desc_text);
        if (descTextView != null) {
            // Unlike the fixed tip above, this text is built at run time for the given context.
            descTextView.setText(ShareUiUtils.getPrivacyDescription(getContext(), "Settings"));
        }
        return view;
    }
}
