package com.belrito.android.common.configuration;

/**
 * One tab of the main screen in the configured order, named by its tag (contacts, call, im,
 * history, rooms).
 */
public class OrderedTab {

    private final String name;

    public OrderedTab(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
