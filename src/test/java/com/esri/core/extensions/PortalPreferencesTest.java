/*
 * Checks sign-in preferences kept per portal and per client id. Old keys stored on the XPortal
 * package node are moved to the new layout when autoSignIn probes that portal. Removing a portal's
 * preferences turns auto sign-in off. The preferences root is a temporary folder, set before the
 * tests and reset after all of them.
 */
package com.esri.core.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sign-in preferences per portal and client id, kept in java.util.prefs under a temporary root. */
public class PortalPreferencesTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void prefsRoot() {
        // Set before any test touches Preferences, so every node is created under the temporary
        // folder.
        System.setProperty("java.util.prefs.userRoot", tmp.getRoot().getPath());
    }

    @AfterClass
    public static void reset() {
        PortalPreferences.resetPreferences();
    }

    @Test
    public void keepsSignInPerPortalAndMigratesOldKeys() throws Exception {
        String portal = "https://portal.test/arcgis";
        Preferences legacy = Preferences.userNodeForPackage(XPortal.class);
        // An old key joins the setting name, the host without scheme or path, and the client id
        // into one string.
        legacy.put("refresh_token_portal.test_client_id=arcgisonline", "r1");
        legacy.putBoolean("keep_signed_in_portal.test_client_id=arcgisonline", true);
        assertTrue("probing moves the old keys", PortalPreferences.autoSignIn(portal));

        PortalPreferences prefs = new PortalPreferences(portal + "/sharing?client_id=arcgisonline");
        assertEquals("r1", prefs.getString(PortalPreferences.KEY_REFRESH_TOKEN));
        assertTrue(prefs.getBoolean(PortalPreferences.KEY_KEEP_SIGNED_IN));
        assertNull("old keys are gone", legacy.get("refresh_token_portal.test_client_id=arcgisonline", null));
        assertFalse(PortalPreferences.autoSignIn("https://other.test/arcgis"));

        PortalPreferences.removePreferences(portal);
        assertFalse(PortalPreferences.autoSignIn(portal));
    }

    @Test
    public void stripHTTPKeepsHostAndPort() {
        // The uppercase scheme and the /arcgis/rest path are both removed, leaving only
        // portal.test:7443.
        StringBuilder url = new StringBuilder("HTTPS://portal.test:7443/arcgis/rest");
        CURLTokenManager.stripHTTP(url);
        assertEquals("portal.test:7443", url.toString());
    }
}
