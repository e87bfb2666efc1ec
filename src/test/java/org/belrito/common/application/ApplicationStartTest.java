package org.belrito.common.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.belrito.android.common.configuration.UCBuildTimeProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationStartsWithTheNativeStackLoadedAndNobodySignedIn() {
        ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ClientCommonApplication.getInstance());
        assertTrue(ClientCommonApplication.areLibsLoaded());
        assertFalse(app.isLoggedIn());
        assertFalse(app.isTablet());
    }

    @Test
    public void buildTimePropertiesAreReadFromTheResources() {
        assertTrue(UCBuildTimeProperties.SHOULD_SHOW_WIFI_POLICY_DIALOG);
        assertFalse(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
        assertEquals("en", UCBuildTimeProperties.DEFAULT_LANGUAGE_VALUE);
        assertEquals("localhost", UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN);
    }
}
