/*
 * Holds build-time settings as interface constants. Two of them are literal values, and the rest
 * are read from the application's resources through the shared ClientCommonApplication instance.
 * The resource-backed fields are not compile-time constants, so they are evaluated once, when the
 * interface is first initialized. That instance must therefore already exist and serve its
 * resources before any of those fields is read, and the values then stay fixed for the life of the
 * process.
 */
package com.belrito.android.common.configuration;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Build time configurations
 * 
 *
 */
public interface UCBuildTimeProperties {
	
	static final String DEFAULT_LICENSE = "broadtouch business communicator mobile - video";

	static final boolean SAVE_CRASHES_LOCALLY = true;
	
	/**
	 * Boolean.parseBoolean yields true only for the text "true" in any letter case, so any other
	 * resource text, null included, leaves this flag false.
	 */
	static final boolean ARE_ALL_HTTP_CERTIFICATES_ALLOWED = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.id.allow_all_https_certificates));
	
	static final boolean SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.id.should_prevent_running_on_rooted_device));
	
	static final boolean SHOULD_SHOW_WIFI_POLICY_DIALOG = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.id.show_wifi_warning_dialog));

	String DEFAULT_LANGUAGE_VALUE = ClientCommonApplication.getInstance().getString(R.id.defaultlanguagevalue);
	
	String DEFAULT_CONTACT_DOMAIN = ClientCommonApplication.getInstance().getString(R.id.defaultcontactdomain);

	String LOGIN_URL = ClientCommonApplication.getInstance().getString(R.string.login_url);

	String XSI_ACTIONS_PATH = ClientCommonApplication.getInstance().getString(R.string.xsi_actions_path);
	
	String DEVICE_TYPE_MOBILE = ClientCommonApplication.getInstance().getString(R.string.device_type_mobile);
	
	String DEVICE_TYPE_TABLET = ClientCommonApplication.getInstance().getString(R.string.device_type_tablet);

    String HELPLINK_URL = ClientCommonApplication.getInstance().getString(R.string.helplink);
    
    String HELPLINKTABLET_URL = ClientCommonApplication.getInstance().getString(R.string.helplinktablet);

    String TROUBLESHOOTING_EMAIL = ClientCommonApplication.getInstance().getString(R.string.troubleshooting_email);
    
	
}
