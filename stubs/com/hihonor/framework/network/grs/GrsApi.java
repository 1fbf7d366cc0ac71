package com.hihonor.framework.network.grs;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the vendor's service-routing (GRS) client: the URL of a service's key for the country
 * it was set up with comes from the device's global settings table, under
 * "grs.COUNTRY.SERVICE.KEY" or, for every country, "grs.SERVICE.KEY"; with none there, the answer is "".
 */
public class GrsApi {
    private static Context context;
    private static GrsBaseInfo info;

    public static int grsSdkInit(Context context, GrsBaseInfo info) {
        GrsApi.context = context.getApplicationContext();
        GrsApi.info = info;
        return 0;
    }

    public static String synGetGrsUrl(String serviceName, String key) {
        if (context == null) {
            return "";
        }
        String url = null;
        if (info != null && info.getSerCountry() != null) {
            url = Settings.Global.getString(context.getContentResolver(),
                    "grs." + info.getSerCountry() + "." + serviceName + "." + key);
        }
        if (url == null) {
            url = Settings.Global.getString(context.getContentResolver(), "grs." + serviceName + "." + key);
        }
        return url == null ? "" : url;
    }
}
