package com.belrito.android.common.module;

/**
 * A pending subscription request or room invite. Two events are equal when type, inviter and room
 * match; name and password are left out.
 */
public class BackgroundEvent {

    private int type;
    private String inviter;
    private String name;
    private String room;
    private String password;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The JID of who asks: the subscriber or the one who invites.
     */
    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    /**
     * The display name of who asks, may be empty.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The room JID of an invite.
     */
    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BackgroundEvent)) {
            return false;
        }
        BackgroundEvent other = (BackgroundEvent) o;
        return type == other.type && same(inviter, other.inviter) && same(room, other.room);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * type + (inviter == null ? 0 : inviter.hashCode()))
                + (room == null ? 0 : room.hashCode());
    }
}
