/*
 * Holds four independent flags covering audio and video, both plain and UVS, all false until
 * LicenseManager's setLicense or setUvsLicense sets them. The class makes no decisions itself;
 * LicenseManager combines these flags with the configuration.
 */
package com.belrito.android.common.module;

public class License {

	private boolean isAudioEnabled;
	private boolean isVideoEnabled;
	private boolean isUvsAudioEnabled;
	private boolean isUvsVideoEnabled;

	public boolean isAudioEnabled() {
		return isAudioEnabled;
	}

	public void setAudioEnabled(boolean isAudioEnabled) {
		this.isAudioEnabled = isAudioEnabled;
	}

	public boolean isVideoEnabled() {
		return isVideoEnabled;
	}

	public void setVideoEnabled(boolean isVideoEnabled) {
		this.isVideoEnabled = isVideoEnabled;
	}

	public boolean isUvsAudioEnabled() {
		return isUvsAudioEnabled;
	}

	public void setUvsAudioEnabled(boolean isUvsAudioEnabled) {
		this.isUvsAudioEnabled = isUvsAudioEnabled;
	}

	public boolean isUvsVideoEnabled() {
		return isUvsVideoEnabled;
	}

	public void setUvsVideoEnabled(boolean isUvsVideoEnabled) {
		this.isUvsVideoEnabled = isUvsVideoEnabled;
	}
}
