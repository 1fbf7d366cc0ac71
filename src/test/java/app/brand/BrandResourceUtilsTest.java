package app.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hihonor.android.instantshare.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandResourceUtilsTest {
    @Before
    public void setUp() {
        Host.system();
    }

    /** A peer's brand code gives the logo and the logo colour that the device icon draws. */
    @Test
    public void brandCodeGivesLogoAndColour() {
        int logo = BrandResourceUtils.getBrandLogoDrawable(15);
        assertEquals(R.drawable.icon_logo_oppo, logo);
        assertNotNull(Host.app().getDrawable(logo));
        int day = BrandResourceUtils.getBrandLogoColor(15, false);
        int night = BrandResourceUtils.getBrandLogoColor(15, true);
        assertEquals(R.color.brand_color_oppo, day);
        assertEquals(R.color.brand_color_oppo_night, night);
        assertEquals(0xFF1E7F4B, Host.app().getColor(day));
    }

    /** The narrow ranges nested in a wider one win: 11 is REALME, not OPPO; 66 is NUBIA RED MAGIC. */
    @Test
    public void nestedRangesWin() {
        assertEquals("REALME", BrandConstantUtils.BrandType.nameForCode(11));
        assertEquals(R.drawable.icon_logo_realme, BrandResourceUtils.getBrandLogoDrawable(11));
        assertEquals("OPPO", BrandConstantUtils.BrandType.nameForCode(12));
        assertEquals(R.drawable.icon_logo_nubia_red_magic, BrandResourceUtils.getBrandLogoDrawable(66));
        assertEquals(R.drawable.icon_logo_nubia, BrandResourceUtils.getBrandLogoDrawable(67));
        assertEquals("BLACK SHARK", BrandConstantUtils.BrandType.nameForCode(32));
        assertEquals("XIAOMI", BrandConstantUtils.BrandType.nameForCode(33));
    }

    /** Codes outside every range, and brands without a logo, fall back to the phone icon and grey. */
    @Test
    public void unknownCodeFallsBack() {
        assertEquals("", BrandConstantUtils.BrandType.nameForCode(150));
        assertEquals(R.drawable.ic_phone_icon, BrandResourceUtils.getBrandLogoDrawable(150));
        assertEquals(R.drawable.ic_phone_icon, BrandResourceUtils.getBrandLogoDrawable(32));
        assertEquals(com.hihonor.uikit.hnbubble.R.color.magic_color_12_dark,
                BrandResourceUtils.getBrandLogoColor(150, true));
        assertEquals(com.hihonor.uikit.hnbubble.R.color.magic_color_12,
                BrandResourceUtils.getBrandLogoColor(95, false));
    }
}
