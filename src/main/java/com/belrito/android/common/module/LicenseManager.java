/*
 * Answers whether audio, video, UVS, chat, group chat and call-log features may be used. It
 * combines the License flags with the current UCConfiguration, read from ClientCommonApplication
 * on each check. setLicense and setUvsLicense turn permission strings into flags in the single
 * License held by the lazily created instance. Every check returns false when the configuration is
 * null.
 */
package com.belrito.android.common.module;

import android.hardware.Camera;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

public class LicenseManager {

    private static final String TAG = Log.getTagClient(LicenseManager.class);

    private static LicenseManager instance;

    private License license;

    private LicenseManager() {
        Log.started(TAG, "LicenseManager()#");
        license = new License();
    }

    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public void setLicense(String permissionsString) {
        // Matches ignoring case. The video string enables audio as well, and any other value, null
        // included, turns both flags off.
        if ("broadtouch business communicator mobile - audio".equalsIgnoreCase(permissionsString)) {
            license.setAudioEnabled(true);
            license.setVideoEnabled(false);
        } else if ("broadtouch business communicator mobile - video"
                .equalsIgnoreCase(permissionsString)) {
            license.setAudioEnabled(true);
            license.setVideoEnabled(true);
        } else {
            license.setAudioEnabled(false);
            license.setVideoEnabled(false);
        }
    }

    public void setUvsLicense(String permissionsString) {
        // Same scheme for UVS: the video string enables both flags and anything else clears them.
        if ("Collaborate-Audio".equalsIgnoreCase(permissionsString)) {
            license.setUvsAudioEnabled(true);
            license.setUvsVideoEnabled(false);
        } else if ("Collaborate-Video".equalsIgnoreCase(permissionsString)) {
            license.setUvsAudioEnabled(true);
            license.setUvsVideoEnabled(true);
        } else {
            license.setUvsAudioEnabled(false);
            license.setUvsVideoEnabled(false);
        }
    }

    public boolean isUvsAudioLicensed() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // Requires the room type to be exactly "UVS", with case counted; either UVS flag is enough
        // for audio.
        return config != null && "UVS".equals(config.getMyRoomType())
                && (license.isUvsAudioEnabled() || license.isUvsVideoEnabled());
    }

    public boolean isUvsVideoLicensed() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        return config != null && "UVS".equals(config.getMyRoomType())
                && license.isUvsVideoEnabled();
    }

    public boolean isAudioLicensed() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // Audio is allowed by either the audio or the video license flag, but also needs audio
        // enabled in the configuration and SIP credentials present.
        return config != null && config.isAudioEnabled() && config.hasSipCredentials()
                && (license.isAudioEnabled() || license.isVideoEnabled());
    }

    public boolean isVideoLicensed() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // Video also requires at least one camera on the device, along with the video license flag
        // itself.
        return config != null && config.isVideoEnabled() && config.hasSipCredentials()
                && Camera.getNumberOfCameras() > 0 && license.isVideoEnabled();
    }

    // ===Chat===

    public boolean isChatLicensed() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        return config != null && config.isChatEnabled() && isXMPPEnabled();
    }

    public boolean isXMPPEnabled() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // The chat type must be exactly "xmpp", with case counted, and XMPP credentials must be
        // present.
        return config != null && config.getChatType().equals("xmpp")
                && config.hasXmppCredentials();
    }

    public boolean isGroupChatLicensed() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // Group chat needs XMPP as above, plus rooms enabled in the configuration.
        return isXMPPEnabled() && config != null && config.areRoomsEnabled();
    }

    // ===Call Log===

    public boolean isCallogsLicensed() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        return config != null && config.isCallLogsEnabled();
    }
}
