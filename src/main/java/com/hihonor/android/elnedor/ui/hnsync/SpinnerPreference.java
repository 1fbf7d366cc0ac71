/*
 * A settings Preference that shows a spinner in its widget area, with choices from the styled
 * attributes and a starting value read from ShareUtils.getElneDorState. onBindView builds one
 * adapter whose first entry is a format string filled with a time text. It also attaches a
 * listener that sends user picks through the change listener. Accepted picks update value and
 * rebind. Vetoed or repeated picks move the spinner back to the stored value.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.elnedor.utils.ElneDorLog;
import app.resources2.AttrIds;

import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.hwspinner.widget.HwSpinner;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

/**
 * Preference that shows its choice in a spinner next to the title. It is not persisted; the
 * initial value comes from ShareUtils.getElneDorState.
 */
public class SpinnerPreference extends Preference {
    private String[] entries;
    private String[] entryValues;
    private HwSpinner spinner;
    private TextView titleView;
    private Context context;
    private String value;
    /**
     * Ten minutes in seconds; formatElapsedTime renders it as "10:00".
     */
    private int elapsedSeconds = 600;
    /**
     * Field initialisers run top to bottom, so elapsedSeconds and this reused builder exist before
     * the two formatElapsedTime calls below.
     */
    StringBuilder timeBuilder = new StringBuilder(10);
    private String elapsedText = DateUtils.formatElapsedTime(timeBuilder, (long) elapsedSeconds);
    /**
     * Set only here, so the drop-down rows keep the constructor-time text while the elapsed-text
     * methods change only elapsedText.
     */
    private String dropDownElapsedText = DateUtils.formatElapsedTime(timeBuilder, (long) elapsedSeconds);
    private ArrayAdapter<String> adapter;

    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        this.context = context;
        setWidgetLayoutResource(R.layout.preference_spinner);

        // Index 0 names the entries array and index 1 the values array. A missing attribute leaves
        // its array null, and onBindView then logs and returns.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.spinnerPreferenceAttrs);
        if (a.hasValue(0)) {
            int id = a.getResourceId(0, 0);
            entries = context.getResources().getStringArray(id);
        }

        if (a.hasValue(1)) {
            int id = a.getResourceId(1, 0);
            entryValues = context.getResources().getStringArray(id);
        }

        a.recycle();
        // The state's string form must equal one of entryValues for indexOfValue to find a row.
        value = String.valueOf(ShareUtils.getElneDorState(context));
    }

    /**
     * Linear search for the row holding value; returns -1 when entryValues is null or nothing
     * matches.
     */
    private int indexOfValue(String value) {
        if (entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(value)) return i;
            }
        }
        return -1;
    }

    /**
     * Before the first bind the adapter is null, so only the field changes; the spinner picks it
     * up when the adapter is created.
     */
    public void updateElapsedText() {
        elapsedText = DateUtils.formatElapsedTime(timeBuilder, (long) elapsedSeconds);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setElapsedText(String elapsedText) {
        this.elapsedText = elapsedText;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * notifyChanged leads to a rebind, where the spinner is reselected from this value.
     */
    public void setValue(String value) {
        this.value = value;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        titleView = (TextView) view.findViewById(android.R.id.title);
        spinner = view.findViewById(R.id.tristate_switch_spinner);
        // Any missing view or array leaves the widget unconfigured.
        if (spinner == null || entries == null || entryValues == null || titleView == null) {
            ElneDorLog.logError("SpinnerPreference", "share spinner is null");
            return;
        }
        titleView.setSingleLine(false);
        titleView.setMinWidth(100);
        // Built once and reused on every rebind, so the overrides keep reading this preference's
        // current fields.
        if (adapter == null) {
            adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, entries) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // A new row is inflated on each call; convertView is not reused.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_item, parent, false);
                    HwTextView textView = view.findViewById(R.id.spinner_Text);
                    if (textView == null) {
                        ElneDorLog.logError("SpinnerPreference", "textView is null!");
                        return null;
                    }
                    String entry = getItem(position);
                    // Row 0 is a format template: an entry "%s left" with dropDownElapsedText
                    // "10:00" shows "10:00 left".
                    if (position == 0) {
                        entry = String.format(entry, dropDownElapsedText);
                    }
                    textView.setText(entry);
                    return view;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
                    view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    HwTextView textView = view.findViewById(R.id.spinner_Text);
                    if (textView == null) {
                        ElneDorLog.logError("SpinnerPreference", "textView is null!");
                        return null;
                    }
                    String entry = getItem(position);
                    if (position == 0) {
                        // The closed spinner uses elapsedText, so updateElapsedText and
                        // setElapsedText change only this view.
                        entry = String.format(entry, elapsedText);
                    }
                    textView.setText(entry);
                    return view;
                }
            };
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        }
        spinner.setAdapter(adapter);
        // 172 dp is converted to pixels for the current screen density.
        int dropDownWidth = ShareUtils.dpToPx(context, 172.0f);
        spinner.setDropDownWidth(dropDownWidth);
        final int selectedIndex = indexOfValue(value);
        spinner.setSelection(selectedIndex);
        spinner.setBackgroundResource(android.R.color.transparent);
        // A new listener is attached on every bind, so firstSelection starts as true again after
        // each rebind.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Skips the selection callback delivered right after the listener is attached.
            private boolean firstSelection = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (firstSelection) {
                    firstSelection = false;
                    return;
                }
                if (spinner == null) return;
                String newVal = entryValues[position];
                // callChangeListener lets the owner veto the pick. For example, if value is "1"
                // and the user picks the row whose value is "2" and the listener returns false,
                // the spinner is set back to the row for "1".
                if (!newVal.equals(value) && callChangeListener(newVal)) {
                    value = newVal;
                    notifyChanged();
                } else {
                    spinner.setSelection(indexOfValue(value));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
