/*
 * Supplies fixed default values for feature switches, settings visibility, call handling, chat,
 * rooms and XMPP connection parameters, as implicitly public static final interface constants.
 * Every value is either a literal or built from another constant of this interface, so all of them
 * are compile-time constants. The compiler inlines them into the classes that read them, so
 * changing one only takes effect in those readers once they are rebuilt.
 */
package com.belrito.android.common.configuration;

public interface UCConfigurationDefaults {
	/**
	 * Integer codes for network restriction modes. The NETWORK_RESTRICTIONS_XMPP and
	 * NETWORK_RESTRICTIONS_SIP defaults below are assigned from these codes, so both start at 1.
	 */
	final int NETWORK_RESTRICTION_NONE = 1;
	final int NETWORK_RESTRICTION_WIFI = 2;
	final int NETWORK_RESTRICTION_3G = 3;
	boolean USE_DOMAIN_FOR_SSL_VALIDATION = false;
	boolean DIRECTORY_SEARCH_ENABLED = true;
	boolean DIRECTORY_INTEGRATION_ENABLED = true;
    boolean XSI_CACHE_ENABLED = false;
	boolean CHAT_ENABLED = true;
	boolean CHAT_TYPING_NOTIFCATIONS_ENABLED = false;
	String CONTACT_CARD_SYNC_FROM = "automatic";
		
	/**
	 * Project rooms default to off, while CREATE_PROJECT_ROOMS below defaults to true. The two are
	 * independent constants, and nothing here ties one to the other.
	 */
	boolean PROJECT_ROOMS_ENABLED = false;
	boolean ROOMS_ENABLED = true;
	boolean CREATE_PROJECT_ROOMS = true;
	boolean DEFAULT_CALL_TYPE_SHOWN = true;
	String MY_ROOM_TYPE = "meetme";
	boolean MY_ROOM_ENABLED = true;
	String MY_ROOM_CONFERENCE_TITLE = "MyRoom";
	boolean AUTODETECT_MY_ROOM_CONFERENCE = false;
	String MY_ROOM_BRIDGE = "";
	String MY_ROOM_MEDIA_TYPE = "audio";
	

	int ROOM_HISTORY_SIZE = 10;
	String CALL_LOGS_TYPE = "xsi";
	String CHAT_TYPE = "xmpp";
	
	boolean BW_MOBILITY_SHOWN = true;
	boolean REMOTE_OFFICE_SHOWN = true;
	boolean SIM_RING_PERSONAL_SHOWN = true;
	boolean BW_MOBILITY_ANSWER_CONFIRMATION_SHOWN = true;
	boolean BW_MOBILITY_PHONES_TO_RING_SHOWN = true;
	boolean BW_MOBILITY_CALL_CONTROL_SHOWN = true;
	boolean BW_MOBILITY_GROUP_PAGING_CALLS_SHOWN = true;
	boolean BW_MOBILITY_CLICK_TO_DIAL_CALLS_SHOWN = true;
	boolean BW_MOBILITY_DIVERSION_INHIBITOR_SHOWN = true;
	boolean MOBILE_SHOWN = true;
	boolean VOIP_SHOWN = true;
	boolean CALL_THROUGH_SHOWN = true;
	boolean CALL_BACK_SHOWN = true;
	boolean CALL_LOGS_ENABLED = true;
	boolean BW_ANYWHERE_SHOWN = true;
	boolean BW_ANYWHERE_DESCRIPTION_SHOWN = true;
	boolean BW_ANYWHERE_ANSWER_CONFIRMATION_SHOWN = true;
	boolean BW_ANYWHERE_DIVERSION_INHIBITOR_SHOWN = true;
	boolean BW_ANYWHERE_CALL_CONTROL_SHOWN = true;
	boolean BW_ANYWHERE_MANDATORY = false;	
	boolean ADD_CALL_LOG_TO_BUDDIES_ENABLED = false;
	
	boolean CALL_FORWARDING_ALWAYS_SHOWN = true;
	boolean CALL_FORWARDING_BUSY_SHOWN = true;
	boolean CALL_FORWARDING_NOT_REACHABLE_SHOWN = true;
	boolean CALL_FORWARDING_NO_ANSWER_SHOWN = true;
	boolean DND_SHOWN = true;
	boolean CALL_WAITING_SHOWN = false;
	boolean CONNECTED_LINE_IDENTIFICATION_PRESENTATION_SHOWN = true;
	boolean CONNECTED_LINE_IDENTIFICATION_RESTRICITION_SHOWN = true;
	boolean CALLING_LINE_ID_DELIVERY_BLOCKING_SHOWN = true;
	
	boolean CALLS_CS_ENABLED = true;
	boolean VIDEO_ENABLED = true;
	boolean AUDIO_ENABLED = true;
	boolean GROUP_CHAT_ENABLED = true;
	boolean TRANSFER_ENABLED = true;
	boolean TRANSFER_TO_CS_ENABLED = false;
	boolean SECURITY_CLASSIFICATION_ENABLED = false;
	boolean XMPP_SECURITY_LEVEL_ENABLED = false;
	boolean RCS_TEL_URI_ENABLED = false;
	boolean GUEST_CLIENT_ENABLED = false;
	boolean GUEST_CLIENT_AUTOACCEPT_ENABLED = false;
	boolean CALL_PULL_ENABLED = true;
	boolean CALL_RECORDING_ENABLED = false;
	boolean CONFIRMATION_DIALOG_ENABLED = false;
	boolean CONFIRMATION_DIALOG_RECURRING = false;
	boolean EXTENDED_CALL_CONTROL_ENABLED = true;
	boolean EXTENDED_CALL_CONTROL_WINDOW_ENABLED = true;
	boolean CALL_PARK_ENABLED = false;
	/**
	 * These ENABLED defaults are separate constants from the BW_ANYWHERE SHOWN entries above. They
	 * start at false even though the matching SHOWN values are true.
	 */
	boolean BW_ANYWHERE_CONFIRMATION_ENABLED = false;	
	boolean BW_ANYWHERE_CALL_CONTROL_ENABLED = false;
	boolean BW_ANYWHERE_DIVERSION_INHIBITOR_ENABLED = false;
	/**
	 * Takes the NETWORK_RESTRICTION_NONE code, 1. Because it is assigned from a constant, it is
	 * itself a compile-time constant and is inlined as 1; changing NETWORK_RESTRICTION_NONE
	 * changes it too, but only after rebuilding.
	 */
	int NETWORK_RESTRICTIONS_XMPP = NETWORK_RESTRICTION_NONE;
	int NETWORK_RESTRICTIONS_SIP = NETWORK_RESTRICTION_NONE;
	int GPS_LOCATION_UPDATE_INTERVAL = 120000;
	
	boolean MMTEL_ENABLED = false;
	boolean PANI_ENABLED = false;
	boolean NETWROK_RESTRICTIONS_EDITABLE = false;
	boolean NETWROK_RESTRICTIONS_ENABLED = false;
	boolean TEST_CALLS_ENABLED = false;
	boolean TEST_CALLS_ADD_REMOVE_VIDEO_ENABLED = false;
	boolean DNS_ENABLED = false;
	boolean PREVENT_DUPLICATION_ENABLED = false;
	boolean CONFERENCE_ENABLED = true;
	boolean SELF_SIGNED_CERTIFICATE_ENABLED = false;
	boolean ALWAYS_ASK_SHOWN = true;
	
	boolean XMPP_SRV_ENABLED = true;
	boolean XMPP_SSL_ENABLED = true;
	/**
	 * 5222 is the standard XMPP client-to-server port.
	 */
	int XMPP_REGISTER_PORT = 5222;
	boolean XMPP_AUTO_SUBSCRIBE_ENABLED = false;
	boolean XMPP_SASL_ENABLED = true;
	boolean XMPP_CHAT_RECORDING_ENABLED = false;
	
	boolean WELCOME_DIALOG_ENABLED = false;


}
