/*
 * Checks how the shared LicenseManager singleton turns a licence string and the current
 * configuration into audio, video, UVS and call-log flags. Each test starts with a configuration
 * that has SIP and XMPP credentials registered with the application and one camera on the emulated
 * device. The manager keeps its licences between tests, so the clean-up after each test clears
 * both of them. The tests then set licence strings and change the configuration to see which flags
 * go on or off.
 */
package com.belrito.android.common.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.belrito.android.common.configuration.UCConfiguration;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    /**
     * The same instance serves every test, so a licence set in one test would still apply in the
     * next unless it is cleared.
     */
    private final LicenseManager licenseManager = LicenseManager.getInstance();
    private UCConfiguration config;

    @Before
    public void signIn() {
        // The test keeps this object after registering it, so later changes to its credentials are
        // seen by the licence checks.
        config = new UCConfiguration();
        config.setSipCredentials("alice", "secret", "localhost");
        config.setXmppCredentials("alice", "secret", "localhost");
        ClientCommonApplication.getInstance().setUCConfiguration(config);
        // Registers a camera at index 0 with the shadow camera, so the emulated device reports one
        // camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void clearLicense() {
        // Both licences are reset because the singleton outlives the test.
        licenseManager.setLicense(null);
        licenseManager.setUvsLicense(null);
    }

    @Test
    public void nothingIsLicensedBeforeALicenceIsSet() {
        assertFalse(licenseManager.isAudioLicensed());
        assertFalse(licenseManager.isVideoLicensed());
        assertFalse(licenseManager.isUvsAudioLicensed());
    }

    @Test
    public void videoImpliesAudioAndAnythingElseClearsBoth() {
        // This string is mixed case and the next one is lower case, yet both are recognised, so
        // the match ignores case.
        licenseManager.setLicense("BroadTouch Business Communicator Mobile - Video");
        assertTrue(licenseManager.isAudioLicensed());
        assertTrue(licenseManager.isVideoLicensed());

        licenseManager.setLicense("broadtouch business communicator mobile - audio");
        assertTrue(licenseManager.isAudioLicensed());
        assertFalse(licenseManager.isVideoLicensed());

        // An unrecognised string turns off both audio and video, not just video.
        licenseManager.setLicense("something else");
        assertFalse(licenseManager.isAudioLicensed());
        assertFalse(licenseManager.isVideoLicensed());
    }

    @Test
    public void audioNeedsSipCredentials() {
        licenseManager.setLicense("broadtouch business communicator mobile - audio");
        // Only the SIP password becomes empty, and that alone turns off audio even though the
        // licence names audio.
        config.setSipCredentials("alice", "", "localhost");
        assertFalse(licenseManager.isAudioLicensed());
    }

    @Test
    public void uvsNeedsTheRoomTypeUvs() {
        // A UVS licence string on its own, with no UVS room type, turns on neither UVS flag.
        licenseManager.setUvsLicense("collaborate-video");
        assertFalse(licenseManager.isUvsAudioLicensed());
        assertFalse(licenseManager.isUvsVideoLicensed());
    }

    @Test
    public void callLogsFollowTheConfigurationAndNeedASignIn() {
        // No licence is set here, yet call logs count as licensed; they depend on a configuration
        // being present, not on the licence string.
        assertTrue(licenseManager.isCallogsLicensed());
        ClientCommonApplication.getInstance().setUCConfiguration(null);
        assertFalse(licenseManager.isCallogsLicensed());
    }
}
