/*
 * Checks that resource ids held as plain numbers in several classes resolve, in the app's built
 * resource table, to a color, dimension, plural string, drawable and raw resource.
 */
package app.res3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import app.resources.drawable.DrawableIds;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Before
    public void setUp() {
        Host.system();
    }

    /** The ids the code holds as numbers name resources of the right kind in the built table. */
    @Test
    public void numericIdsResolve() throws Exception {
        Resources res = Host.app().getResources();
        // Colors compare as ARGB ints, so the alpha byte is part of each expected value.
        assertEquals(0xE6000000, Host.app().getColor(ResourceIdsPrimary.secondId));
        assertEquals(0xE6FFFFFF, Host.app().getColor(ResourceIdsPrimary.fourthId));
        assertTrue(res.getDimensionPixelSize(ResourceIdsSecondary.firstId) > 0);
        // Quantity 3 picks the plural form, and 3 and 12 MB fill its two format arguments.
        assertEquals("3 files (12 MB)", res.getQuantityString(ResourceIdsTertiary.firstId, 3, 3, "12 MB"));
        assertNotNull(BitmapFactory.decodeResource(res, DrawableIds.drawableId));
        try (InputStream in = res.openRawResource(ResourceIdsQuaternary.fourthId)) {
            // One byte read shows the raw resource exists and is not empty.
            assertTrue(in.read() >= 0);
        }
        assertEquals("raw", res.getResourceTypeName(ResourceIdsQuaternary.thirdId));
    }
}
