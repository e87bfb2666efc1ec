package com.belrito.android.common.chat;

/**
 * A smiley of the chat: the text key typed or stored in messages and the picture shown for it.
 */
public class Smiley {

    private final String key;
    private final int drawableId;

    public Smiley(String key, int drawableId) {
        this.key = key;
        this.drawableId = drawableId;
    }

    /**
     * The text that stands for the smiley, e.g. ":-)".
     */
    public String getKey() {
        return key;
    }

    /**
     * The drawable resource of its picture.
     */
    public int getDrawableId() {
        return drawableId;
    }
}
