package com.belrito.android.common.configuration;

/**
 * One tab of the main screen in the configured order, named by its tag (contacts, call, im,
 * history, rooms), with the sub-tab it opens on.
 */
public class OrderedTab {

	private final String name;
	private final String defaultSubTab;

	public OrderedTab(String name, String defaultSubTab) {
		this.name = name;
		this.defaultSubTab = defaultSubTab;
	}

	public String getName() {
		return name;
	}

	/**
	 * The sub-tab the contacts tab opens on ("buddies" or "contacts"), or null.
	 */
	public String getDefaultSubTab() {
		return defaultSubTab;
	}
}
