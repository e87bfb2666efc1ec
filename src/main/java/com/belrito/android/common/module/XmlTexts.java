package com.belrito.android.common.module;

import android.util.Xml;

import com.belrito.android.utils.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads the texts of the elements of one name from the small XML documents the native stack
 * sends.
 */
final class XmlTexts {

    private static final String TAG = Log.getTagClient(XmlTexts.class);

    private XmlTexts() {
    }

    /**
     * The trimmed texts of every element called name, in document order; empty for null or
     * malformed XML.
     */
    static ArrayList<String> read(String xml, String name) {
        ArrayList<String> texts = new ArrayList<String>();
        if (xml == null) {
            return texts;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && name.equals(parser.getName())) {
                    texts.add(parser.nextText().trim());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "bad XML from the native stack", e);
        }
        return texts;
    }
}
