/*
 * Checks HnSyncUtil's device identity and login. The discovery name is built from the
 * marketing-name system property. The generated login keeps its password in getPath(), which is
 * stable across calls and can be replaced with setBasicInfo. A password becomes the old password
 * only after clientConfirmLogin() has marked it as used.
 */
package com.hihonor.android.elnedor.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HnSyncUtilTest {
    @Before
    public void setUp() {
        Host.system();
        // The context is set before any HnSyncUtil call the tests make.
        HnSyncUtil.setContext(Host.app());
    }

    @Test
    public void discoveryNameIsTheMarketingNameCutWithALetterFirstAndKept() {
        ShadowSystemProperties.override("ro.config.marketing_name", "9X Pro-Max 2024");
        AuthInfo info = HnSyncUtil.getBasicInfo();
        // Expected from "9X Pro-Max 2024": space and hyphen dropped, letters upper-cased, the
        // leading 9 shown as A, cut to the 11 characters AXPROMAX202, then a hyphen and two
        // digits.
        assertTrue(info.name, info.name.matches("AXPROMAX202-\\d\\d"));
        assertEquals(1, info.type);
        assertEquals(info.name, HnSyncUtil.getBasicInfo().name);
    }

    @Test
    public void generatedLoginIsKeptAndOldPasswordIsTheLastOneAComputerLoggedInWith() {
        LinkDirectory2 first = HnSyncUtil.getUserInfo();
        // Eight letters or digits; the character class leaves out I, L and O in both cases.
        assertTrue(first.getPath(), first.getPath().matches("[A-HJKMNP-Za-hjkmnp-z0-9]{8}"));
        assertEquals(first.getPath(), HnSyncUtil.getUserInfo().getPath());
        // Nothing to fall back on yet: the legacy stores are empty, so no old password.
        assertNull(HnSyncUtil.getOldPassword());

        HnSyncUtil.setBasicInfo(new LinkDirectory2("desk", "secret12"), null);
        assertEquals("desk", HnSyncUtil.getUserInfo().getName());
        assertEquals("secret12", HnSyncUtil.getUserInfo().getPath());
        // Changed again before any computer logged in with it: it does not become the old one.
        HnSyncUtil.setBasicInfo(new LinkDirectory2("desk", "secret34"), null);
        assertNull(HnSyncUtil.getOldPassword());

        // Marks secret34, the current password, as one a computer logged in with, so the next
        // change turns it into the old password.
        HnSyncUtil.clientConfirmLogin();
        HnSyncUtil.setBasicInfo(new LinkDirectory2("desk", "newpass9"), null);
        assertEquals("newpass9", HnSyncUtil.getUserInfo().getPath());
        assertEquals("secret34", HnSyncUtil.getOldPassword());
    }
}
