package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.belrito.android.common.chat.Smiley;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The chat smileys: their text keys (as messages carry them) and pictures. In the input field a
 * smiley is an image span whose source is its key; filterHtml turns those back into the keys before
 * sending, strToHtml turns the keys of a message into images for showing.
 */
public final class SmileyHelper {

    /** Key to drawable, in the order of the resource arrays. */
    private static final Map<String, Integer> smileys = new LinkedHashMap<String, Integer>();

    private static final Pattern IMG_TAG =
            Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*(['\"])(.*?)\\1[^>]*>", Pattern.CASE_INSENSITIVE);

    private SmileyHelper() {
    }

    /**
     * Reads the smileys from the resources (string-array smiley_keys, array smiley_images, same
     * order); later calls do nothing.
     */
    public static synchronized void initSmileysMap(Context context) {
        if (!smileys.isEmpty()) {
            return;
        }
        Resources res = context.getResources();
        String[] keys = res.getStringArray(R.array.smiley_keys);
        TypedArray images = res.obtainTypedArray(R.array.smiley_images);
        try {
            for (int i = 0; i < keys.length; i++) {
                smileys.put(keys[i], images.getResourceId(i, 0));
            }
        } finally {
            images.recycle();
        }
    }

    private static synchronized Map<String, Integer> map() {
        if (smileys.isEmpty()) {
            initSmileysMap(ClientCommonApplication.getInstance());
        }
        return smileys;
    }

    /**
     * The smileys to pick from, in their resource order.
     */
    public static ArrayList<Smiley> getSmilys() {
        ArrayList<Smiley> list = new ArrayList<Smiley>();
        for (Map.Entry<String, Integer> entry : map().entrySet()) {
            list.add(new Smiley(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * The drawable of a smiley key, or 0 when the key is no smiley.
     */
    public static int getSmileyResId(String key) {
        Integer id = map().get(key);
        return id == null ? 0 : id;
    }

    /**
     * The HTML of the input field with each smiley image replaced by its key; images that are no
     * smiley are dropped.
     */
    public static String filterHtml(String html) {
        Matcher m = IMG_TAG.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String key = getSmileyResId(m.group(2)) != 0 ? m.group(2) : "";
            m.appendReplacement(out, Matcher.quoteReplacement(key));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The message HTML with each smiley key in its text (not inside tags) replaced by an image
     * whose source is the key; longer keys win over shorter ones at the same place.
     */
    public static String strToHtml(String message) {
        if (message == null) {
            return "";
        }
        Set<String> keys = map().keySet();
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            if (c == '<') {
                int end = message.indexOf('>', i);
                end = end < 0 ? message.length() : end + 1;
                out.append(message, i, end);
                i = end;
                continue;
            }
            String found = null;
            for (String key : keys) {
                if (message.startsWith(key, i) && (found == null || key.length() > found.length())) {
                    found = key;
                }
            }
            if (found != null) {
                out.append("<img src=\"").append(found).append("\"/>");
                i += found.length();
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
