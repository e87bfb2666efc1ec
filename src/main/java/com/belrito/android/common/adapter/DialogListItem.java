package com.belrito.android.common.adapter;

/**
 * One row of a dialog or overflow list: its title, the command it stands for and whether it can be
 * chosen.
 */
public class DialogListItem {

    private final String title;
    private final int command;
    private final boolean enabled;

    /**
     * A row that only shows its title (command 0).
     */
    public DialogListItem(String title) {
        this(title, 0, true);
    }

    public DialogListItem(String title, int command) {
        this(title, command, true);
    }

    public DialogListItem(String title, int command, boolean enabled) {
        this.title = title;
        this.command = command;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, as the row shows it.
     */
    public CharSequence getText() {
        return title;
    }

    public int getCommand() {
        return command;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
