/*
 * Checks that ConfigurationUrls.init loads the service URLs of a named environment, that an
 * unknown environment leaves the loaded URLs in place, and that the shared settings map is
 * restored afterwards.
 */
package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EnumMap;

import org.junit.Test;

public class ConfigurationUrlsTest {

    @Test
    public void initLoadsTheUrlsOfTheEnvironment() throws Exception {
        // properties is static and shared by every test, so the current map is saved here and put
        // back in finally even when an assertion fails.
        EnumMap<ConfigurationUrls, String> current = ConfigurationUrls.properties;
        try {
            // init answers true when it found settings for the environment, false when it found
            // none.
            assertTrue(ConfigurationUrls.init("prod"));
            assertEquals("https://identity.veldavio.org/identityServer/basic",
                    ConfigurationUrls.identityServerUrl.getUrl().toString());
            assertEquals("https://identity.veldavio.org/identityServer/usermanagement/register",
                    ConfigurationUrls.identityServerRegistrationUrl.getUrl().toString());
            assertEquals("https://atm.veldavio.org:8443/atm", ConfigurationUrls.atmServer.getUrl().toString());
            // getUrlString gives the same text as getUrl().toString(), checked here on the data
            // manager entry.
            assertEquals("https://identity.veldavio.org/datamanager", ConfigurationUrls.dmServer.getUrlString());
            // an environment with no settings on the classpath keeps the loaded ones
            assertFalse(ConfigurationUrls.init("nosuch"));
            assertEquals("https://atm.veldavio.org:8443/atm", ConfigurationUrls.atmServer.getUrlString());
        } finally {
            // other tests point the settings at the stand-in
            ConfigurationUrls.properties = current;
        }
    }
}
