package com.welmelin.android.common.util;

/**
 * HTML helpers for chat messages.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * The HTML without its font tags (opening and closing); the text inside them stays. Html.toHtml
     * writes one for every coloured or sized span of the input field.
     */
    public static String filterFont(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?i)</?font\\b[^>]*>", "");
    }
}
