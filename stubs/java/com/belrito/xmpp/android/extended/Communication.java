/*
 * Stand-in for the maker's XMPP library (not available here): one phone number of an address-book
 * entry, read from the contact's vCard.
 */
package com.belrito.xmpp.android.extended;

/**
 * A number of an ExtendedContact.
 */
public class Communication {

    private final String number;

    public Communication(String number) {
        this.number = number;
    }

    /**
     * The number as the vCard gives it.
     */
    public String getNumber() {
        return number;
    }

    /**
     * The number to dial: a SIP URI as it is, a phone number without its spaces, dashes, dots and
     * brackets.
     */
    public String getNumberToBeDialed() {
        if (number.indexOf('@') >= 0 || number.startsWith("sip:")) {
            return number;
        }
        StringBuilder dial = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || c == '+' || c == '*' || c == '#') {
                dial.append(c);
            }
        }
        return dial.toString();
    }
}
