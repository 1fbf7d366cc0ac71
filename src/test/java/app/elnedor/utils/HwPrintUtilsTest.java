/*
 * Checks where the FAQ link opens. skipToFaq starts a VIEW intent whose URL is a base address,
 * then a region and locale path, then the page. If the service base is in the global settings,
 * that base is used; otherwise a built-in address is used, and its region part follows the product
 * locale properties.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwPrintUtilsTest {
    @Test
    public void faqOpensTheServiceUrlFromTheGlobalSettings() {
        Host.system();
        Settings.Global.putString(Host.app().getContentResolver(), "grs.com.hihonor.cloud.tips.CDN",
                "https://cdn.example.com");

        HwPrintUtils.skipToFaq(Host.app(), "/print.html");

        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // With no locale properties set, the path reads global/en-us before the page.
        assertEquals("https://cdn.example.com/global/en-us/print.html", intent.getDataString());
    }

    @Test
    public void withoutServiceUrlTheBuiltInAddressIsUsed() {
        Host.system();
        Host.prop("ro.product.locale.language", "zh");
        Host.prop("ro.product.locale.region", "CN");
        try {
            HwPrintUtils.skipToFaq(Host.app(), "/print.html");
        } finally {
            // Reset in finally so later tests do not see the zh/CN locale.
            Host.prop("ro.product.locale.language", "");
            Host.prop("ro.product.locale.region", "");
        }

        // zh with CN selects the cn region path, while the locale part stays en-us.
        assertEquals("https://help.example.com/cn/en-us/print.html",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }
}
