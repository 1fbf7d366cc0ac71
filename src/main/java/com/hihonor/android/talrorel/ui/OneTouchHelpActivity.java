package com.hihonor.android.talrorel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.res3.IdRes;
import app.res3.LayoutRes;
import app.res3.StringRes;

/**
 * The one-touch help page: the ways to share by touch (phone to phone, by NFC, phone to computer),
 * each with its guide picture and text. Started by the share panel, the cross-brand tips and the
 * settings page.
 */
public class OneTouchHelpActivity extends Activity {
    /**
     * The guide page of one way to touch: 1 phone to phone, 2 by NFC, 3 phone to computer; null
     * for any other.
     */
    static View inflateGuidePage(Activity activity, LayoutInflater inflater, LinearLayout parent, int type) {
        switch (type) {
            case 1:
                return inflater.inflate(LayoutRes.gsensor_guide_page, parent, false);
            case 2:
                View nfcPage = inflater.inflate(LayoutRes.nfc_guide_page, parent, false);
                TextView nfcDesc = nfcPage.findViewById(IdRes.guide_description);
                nfcDesc.setText(activity.getString(StringRes.nfc_guide_desc,
                        activity.getString(StringRes.nfc_settings_link)));
                return nfcPage;
            case 3:
                return inflater.inflate(LayoutRes.mac_guide_page, parent, false);
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringRes.settings_title);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        for (int type = 1; type <= 3; type++) {
            pages.addView(inflateGuidePage(this, getLayoutInflater(), pages, type));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);
    }
}
