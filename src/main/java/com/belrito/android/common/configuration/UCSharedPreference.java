package com.belrito.android.common.configuration;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The user's preferences, kept in the application's default SharedPreferences; the Settings
 * screen writes the same keys.
 */
public final class UCSharedPreference {

	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_HELP_URL = "help_url";
	public static final String KEY_CALL_QUALITY_INFO = "call_quality_info";
	private static final String KEY_SHOW_ANYWHERE_REMINDER = "show_anywhere_reminder";
	private static final String KEY_SHOW_WELCOME_DIALOG = "show_welcome_dialog";

	private UCSharedPreference() {
	}

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
	}

	/**
	 * The language chosen in the settings, or the build's default language.
	 */
	public static String getLanguage() {
		return preferences().getString(KEY_LANGUAGE, UCBuildTimeProperties.DEFAULT_LANGUAGE_VALUE);
	}

	/**
	 * The help page's address: the one set in the settings, or the build's link for this kind of
	 * device.
	 */
	public static String getHelpUrl() {
		String defaultUrl = ClientCommonApplication.getInstance().isTablet()
				? UCBuildTimeProperties.HELPLINKTABLET_URL : UCBuildTimeProperties.HELPLINK_URL;
		return preferences().getString(KEY_HELP_URL, defaultUrl);
	}

	public static boolean isCallQualityInfoEnabled() {
		return preferences().getBoolean(KEY_CALL_QUALITY_INFO, false);
	}

	public static boolean shouldShowAnywhereReminder() {
		return preferences().getBoolean(KEY_SHOW_ANYWHERE_REMINDER, true);
	}

	public static void setShowAnywhereReminder(boolean show) {
		preferences().edit().putBoolean(KEY_SHOW_ANYWHERE_REMINDER, show).apply();
	}

	public static boolean shouldShowWelcomeDialog() {
		return preferences().getBoolean(KEY_SHOW_WELCOME_DIALOG, true);
	}

	public static void setShowWelcomeDialog(boolean show) {
		preferences().edit().putBoolean(KEY_SHOW_WELCOME_DIALOG, show).apply();
	}
}
