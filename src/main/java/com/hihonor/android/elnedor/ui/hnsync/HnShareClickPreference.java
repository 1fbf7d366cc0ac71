/*
 * Preference whose title text responds to taps on links: after the normal binding, onBindView
 * gives the title view a LinkMovementMethod. The four constructors only pass their arguments to
 * Preference.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.content.Context;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;

import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;

/**
 * preference with clickable item.
 */
public class HnShareClickPreference extends Preference {
    public HnShareClickPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public HnShareClickPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HnShareClickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HnShareClickPreference(Context context) {
        super(context);
    }

    /**
     * A null view skips binding entirely. If the title is missing or not an HwTextView, the
     * resulting exception is caught and logged, so the row still binds.
     */
    @Override
    public void onBindView(View view) {
        if (view == null) {
            return;
        }
        super.onBindView(view);
        try {
            HwTextView title = view.findViewById(android.R.id.title);
            title.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            ElneDorLog.logError("HnShareClickPreference", "Set MovementMethod Error Exception");
        }
    }
}
