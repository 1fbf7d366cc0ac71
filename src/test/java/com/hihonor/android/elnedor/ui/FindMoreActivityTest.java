/*
 * Checks the help page opened through FindMoreActivity.launch with window blur on and off. With
 * blur on, launching sets a global share window mode and shows the first help entry expanded. The
 * toolbar then turns transparent while the list is scrolled down and gets its themed background
 * back at the top. With blur off, the toolbar keeps its background while scrolled.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.widget.ExpandableListView;

import com.hihonor.android.instantshare.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindMoreActivityTest {
    /**
     * Returns true only for a ColorDrawable whose colour is Color.TRANSPARENT; any other drawable,
     * null included, counts as not clear, which tells a see-through toolbar from the themed one.
     */
    private static boolean clear(Drawable background) {
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.TRANSPARENT;
    }

    @Test
    public void theHelpPageShowsItsEntriesOpenAndTheToolbarFollowsTheScroll() {
        Host.system();
        Host.prop("persist.sys.window_blur", "true");
        FindMoreActivity.launch(Host.app());
        Host.run(1000);
        assertTrue(Host.screen().contains("activity: " + FindMoreActivity.class.getName()));
        // Launching is expected to write 1 to the global "share_window_mode"; the default of 0
        // makes a missing setting fail this check.
        assertEquals(1, Settings.Global.getInt(Host.app().getContentResolver(), "share_window_mode", 0));
        assertTrue(Host.screen().contains("  Share with a phone or tablet of this brand"));
        ExpandableListView list = Host.top().findViewById(R.id.learnmore_list);
        assertTrue(list.isGroupExpanded(0));
        assertTrue(Host.screen().contains("  Turn on sharing on the other phone or tablet of this brand, unlock its screen and keep it close."));

        // The background from before any scroll is kept so the later check can compare it by
        // equals with the drawable put back at the top.
        Drawable themed = Host.top().findViewById(R.id.hntoolbar).getBackground();
        assertFalse(clear(themed));
        list.scrollListBy(400);
        Host.run(100);
        assertTrue(clear(Host.top().findViewById(R.id.hntoolbar).getBackground()));
        // Scrolling back by 4000 is far more than the 400 moved down, so the list ends at its top
        // whatever its length.
        list.scrollListBy(-4000);
        Host.run(100);
        assertEquals(themed, Host.top().findViewById(R.id.hntoolbar).getBackground());
        // Stops the equality above from passing because both values were null.
        assertNotEquals(null, themed);
    }

    @Test
    public void withoutWindowBlurTheToolbarKeepsItsBackgroundWhileScrolled() {
        Host.system();
        // The launch is the same as above with blur off, so the same 400 scroll must leave the
        // original background in place.
        Host.prop("persist.sys.window_blur", "false");
        FindMoreActivity.launch(Host.app());
        Host.run(1000);
        Drawable themed = Host.top().findViewById(R.id.hntoolbar).getBackground();
        ExpandableListView list = Host.top().findViewById(R.id.learnmore_list);
        list.scrollListBy(400);
        Host.run(100);
        assertEquals(themed, Host.top().findViewById(R.id.hntoolbar).getBackground());
    }
}
