/*
 * Stand-in for the maker's XMPP library (not available here): the IQ by which a guest client
 * asks to enter a user's own room, with the Smack provider that parses it.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A guest's request to enter a room: {@code <guest xmlns="urn:uc-client:guest"><room>JID</room>
 * <name>guest's name</name></guest>}, sent as an IQ set from the guest's client to the room
 * owner's.
 */
public class GuestIQ extends IQ {

    public static final String ELEMENT = "guest";
    public static final String NAMESPACE = "urn:uc-client:guest";

    private String roomJid;
    private String guestName;

    public GuestIQ(String roomJid, String guestName) {
        this.roomJid = roomJid;
        this.guestName = guestName;
        setType(IQ.Type.SET);
    }

    /**
     * The room the guest asks to enter.
     */
    public String getRoomJid() {
        return roomJid;
    }

    /**
     * The name the guest gave.
     */
    public String getGuestName() {
        return guestName;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        if (roomJid != null) {
            xml.append("<room>").append(StringUtils.escapeForXML(roomJid)).append("</room>");
        }
        if (guestName != null) {
            xml.append("<name>").append(StringUtils.escapeForXML(guestName)).append("</name>");
        }
        xml.append("</").append(ELEMENT).append('>');
        return xml.toString();
    }

    /**
     * Reads a guest element into a GuestIQ.
     */
    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            String room = null;
            String name = null;
            int depth = parser.getDepth();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    if ("room".equals(parser.getName())) {
                        room = parser.nextText();
                    } else if ("name".equals(parser.getName())) {
                        name = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    break;
                }
            }
            return new GuestIQ(room, name);
        }
    }
}
