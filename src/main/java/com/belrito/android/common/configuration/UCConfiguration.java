package com.belrito.android.common.configuration;

import java.util.ArrayList;

/**
 * The user's configuration, built at login: every setting starts from UCConfigurationDefaults,
 * and the login adds the SIP and XMPP credentials and domains. No device-management server
 * changes it afterwards.
 */
public class UCConfiguration implements UCConfigurationDefaults {

	private String sipUserName;
	private String sipPassword;
	private String domain;
	private String xmppUserName;
	private String xmppPassword;
	private String xmppDomain;
	private ArrayList<OrderedTab> orderedTabsList;
	private String tabSelectedOnLogin;
	private final ArrayList<TestNumber> testNumberList = new ArrayList<TestNumber>();

	/**
	 * Sets the SIP account: user name, password and the SIP domain.
	 */
	public void setSipCredentials(String userName, String password, String domain) {
		this.sipUserName = userName;
		this.sipPassword = password;
		this.domain = domain;
	}

	/**
	 * Sets the XMPP account: user name, password and the XMPP domain.
	 */
	public void setXmppCredentials(String userName, String password, String xmppDomain) {
		this.xmppUserName = userName;
		this.xmppPassword = password;
		this.xmppDomain = xmppDomain;
	}

	public String getSipUserName() {
		return sipUserName;
	}

	public String getDomain() {
		return domain;
	}

	public String getXmppUserName() {
		return xmppUserName;
	}

	public String getXmppDomain() {
		return xmppDomain;
	}

	/**
	 * True when both the SIP user name and password are set.
	 */
	public boolean hasSipCredentials() {
		return !isEmpty(sipUserName) && !isEmpty(sipPassword);
	}

	/**
	 * True when both the XMPP user name and password are set.
	 */
	public boolean hasXmppCredentials() {
		return !isEmpty(xmppUserName) && !isEmpty(xmppPassword);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The kind of the user's own room: "meetme" or "UVS".
	 */
	public String getMyRoomType() {
		return MY_ROOM_TYPE;
	}

	/**
	 * The main screen's tabs in order, or null for all of them.
	 */
	public ArrayList<OrderedTab> getOrderedTabsList() {
		return orderedTabsList;
	}

	/**
	 * Tag of the tab shown after login, or null for the first one.
	 */
	public String getTabSelectedOnLogin() {
		return tabSelectedOnLogin;
	}

	public ArrayList<TestNumber> getTestNumberList() {
		return testNumberList;
	}

	/**
	 * Security level shown in the chat when XMPP security levels are enabled; none is assigned.
	 */
	public String getXmppSecurityLevel() {
		return null;
	}

	public String getChatType() {
		return CHAT_TYPE;
	}

	public boolean isLocalCallLogsType() {
		return "local".equals(CALL_LOGS_TYPE);
	}

	public boolean isMyRoomAudioOnly() {
		return "audio".equals(MY_ROOM_MEDIA_TYPE);
	}

	public boolean areProjectRoomsEnabled() {
		return PROJECT_ROOMS_ENABLED;
	}

	public boolean areRoomsEnabled() {
		return ROOMS_ENABLED;
	}

	public boolean isMyRoomEnabled() {
		return MY_ROOM_ENABLED;
	}

	public boolean isGuestClientSupportEnabled() {
		return GUEST_CLIENT_ENABLED;
	}

	public boolean isChatEnabled() {
		return CHAT_ENABLED;
	}

	public boolean isXmppChatRecordingEnabled() {
		return XMPP_CHAT_RECORDING_ENABLED;
	}

	public boolean isXmppSecurityLevelEnabled() {
		return XMPP_SECURITY_LEVEL_ENABLED;
	}

	public boolean isAudioEnabled() {
		return AUDIO_ENABLED;
	}

	public boolean isVideoEnabled() {
		return VIDEO_ENABLED;
	}

	public boolean isCallLogsEnabled() {
		return CALL_LOGS_ENABLED;
	}

	public boolean isAddCallogToBuddiesEnabled() {
		return ADD_CALL_LOG_TO_BUDDIES_ENABLED;
	}

	public boolean isDirectorySearchEnabled() {
		return DIRECTORY_SEARCH_ENABLED;
	}

	public boolean isXsiCacheEnabled() {
		return XSI_CACHE_ENABLED;
	}

	public boolean isConferenceEnabled() {
		return CONFERENCE_ENABLED;
	}

	public boolean isTransferEnabled() {
		return TRANSFER_ENABLED;
	}

	/**
	 * Blind transfer is offered wherever transfer is.
	 */
	public boolean isBlindTransferEnabled() {
		return TRANSFER_ENABLED;
	}

	/**
	 * Talk-first (consultative) transfer is offered wherever transfer is.
	 */
	public boolean isTalkFirstTransferEnabled() {
		return TRANSFER_ENABLED;
	}

	public boolean isTransferToCircuitSwitchEnabled() {
		return TRANSFER_TO_CS_ENABLED;
	}

	public boolean isCallParkEnabled() {
		return CALL_PARK_ENABLED;
	}

	public boolean isTestCallsEnabled() {
		return TEST_CALLS_ENABLED;
	}

	public boolean isTestCallsAddRemoveVideoEnabled() {
		return TEST_CALLS_ADD_REMOVE_VIDEO_ENABLED;
	}

	public boolean isWelcomeDialogEnabled() {
		return WELCOME_DIALOG_ENABLED;
	}

	public boolean isPreventDuplicationEnabled() {
		return PREVENT_DUPLICATION_ENABLED;
	}

	public boolean isCallsCircuitSwitchedEnabled() {
		return CALLS_CS_ENABLED;
	}

	public boolean isAlwaysAskShown() {
		return ALWAYS_ASK_SHOWN;
	}

	public boolean isDefaultCallTypeShown() {
		return DEFAULT_CALL_TYPE_SHOWN;
	}

	public boolean isVoipShown() {
		return VOIP_SHOWN;
	}

	public boolean isCallBackShown() {
		return CALL_BACK_SHOWN;
	}

	public boolean isCallThroughShown() {
		return CALL_THROUGH_SHOWN;
	}

	public boolean isMobileShown() {
		return MOBILE_SHOWN;
	}

	public boolean isCallWaitingShown() {
		return CALL_WAITING_SHOWN;
	}

	public boolean isCallForwardingAlwaysShown() {
		return CALL_FORWARDING_ALWAYS_SHOWN;
	}

	public boolean isCallForwardingBusyShown() {
		return CALL_FORWARDING_BUSY_SHOWN;
	}

	public boolean isCallForwardingNoAnswerShown() {
		return CALL_FORWARDING_NO_ANSWER_SHOWN;
	}

	public boolean isCallForwardingNotReachableShown() {
		return CALL_FORWARDING_NOT_REACHABLE_SHOWN;
	}

	public boolean isCallingLineIdDeliveryBlockingShown() {
		return CALLING_LINE_ID_DELIVERY_BLOCKING_SHOWN;
	}

	public boolean isConnectedLineIdentificationPresentationShown() {
		return CONNECTED_LINE_IDENTIFICATION_PRESENTATION_SHOWN;
	}

	public boolean isConnectedLineIdentificationRestrictionShown() {
		return CONNECTED_LINE_IDENTIFICATION_RESTRICITION_SHOWN;
	}

	public boolean isDoNotDisturbShown() {
		return DND_SHOWN;
	}

	public boolean isRemoteOfficeShown() {
		return REMOTE_OFFICE_SHOWN;
	}

	public boolean isSimultaneousRingPersonalShown() {
		return SIM_RING_PERSONAL_SHOWN;
	}

	public boolean isBroadworksAnywhereShown() {
		return BW_ANYWHERE_SHOWN;
	}

	public boolean isBroadworksAnywhereMandatory() {
		return BW_ANYWHERE_MANDATORY;
	}

	public boolean isBroadworksAnywhereDescriptionShown() {
		return BW_ANYWHERE_DESCRIPTION_SHOWN;
	}

	public boolean isBroadworksAnywhereAnswerConfirmationShown() {
		return BW_ANYWHERE_ANSWER_CONFIRMATION_SHOWN;
	}

	public boolean isBroadworksAnywhereCallControlShown() {
		return BW_ANYWHERE_CALL_CONTROL_SHOWN;
	}

	public boolean isBroadworksAnywhereDiversionInhibitorShown() {
		return BW_ANYWHERE_DIVERSION_INHIBITOR_SHOWN;
	}

	/** Whether a new Anywhere location asks for answer confirmation. */
	public boolean isBroadworksAnywhereConfirmationEnabled() {
		return BW_ANYWHERE_CONFIRMATION_ENABLED;
	}

	/** Whether a new Anywhere location gives the server call control. */
	public boolean isBroadworksAnywhereCallControlEnabled() {
		return BW_ANYWHERE_CALL_CONTROL_ENABLED;
	}

	/** Whether a new Anywhere location uses the diversion inhibitor. */
	public boolean isBroadworksAnywhereDiversionInhibitorEnabled() {
		return BW_ANYWHERE_DIVERSION_INHIBITOR_ENABLED;
	}

	public boolean isBroadworksMobilityShown() {
		return BW_MOBILITY_SHOWN;
	}

	public boolean isBroadworksMobilityAnswerConfirmationShown() {
		return BW_MOBILITY_ANSWER_CONFIRMATION_SHOWN;
	}

	public boolean isBroadworksMobilityCallControlShown() {
		return BW_MOBILITY_CALL_CONTROL_SHOWN;
	}

	public boolean isBroadworksMobilityClickToDialCallsShown() {
		return BW_MOBILITY_CLICK_TO_DIAL_CALLS_SHOWN;
	}

	public boolean isBroadworksMobilityDiversionInhibitorShown() {
		return BW_MOBILITY_DIVERSION_INHIBITOR_SHOWN;
	}

	public boolean isBroadworksMobilityGroupPagingCallsShown() {
		return BW_MOBILITY_GROUP_PAGING_CALLS_SHOWN;
	}

	public boolean isBroadworksMobilityPhonesToRingShown() {
		return BW_MOBILITY_PHONES_TO_RING_SHOWN;
	}

	private String xmppServerHost;
	private int xmppServerPort;

	/**
	 * Sets the XMPP server to connect to (the login form's server host); port 0 means the
	 * standard port.
	 */
	public void setXmppServer(String host, int port) {
		this.xmppServerHost = host;
		this.xmppServerPort = port;
	}

	/**
	 * The XMPP server's host, or null to use the XMPP domain.
	 */
	public String getXmppServerHost() {
		return xmppServerHost;
	}

	/**
	 * The XMPP server's port: the one set, else XMPP_REGISTER_PORT.
	 */
	public int getXmppServerPort() {
		return xmppServerPort > 0 ? xmppServerPort : XMPP_REGISTER_PORT;
	}

	public String getXmppPassword() {
		return xmppPassword;
	}

	/**
	 * True when SIP requests carry the access network info (PANI): cell id and location.
	 */
	public boolean isPaniEnabled() {
		return PANI_ENABLED;
	}

	public String getSipPassword() {
		return sipPassword;
	}
}
