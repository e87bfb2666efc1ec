package com.belrito.android.common.utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler whose messages wait while it is paused: those that storeMessage keeps are replayed in
 * order on resume, the others are dropped. It starts unpaused.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> messageQueueBuffer = new ArrayList<Message>();

    private boolean paused;

    /**
     * Replays the messages kept while paused, then handles new ones at once.
     */
    public final void resume() {
        paused = false;
        while (!messageQueueBuffer.isEmpty()) {
            Message message = messageQueueBuffer.remove(0);
            sendMessage(message);
        }
    }

    /**
     * Keeps the messages that arrive from now on until resume().
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Whether a message that arrives while paused is kept for resume().
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while the handler is not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                messageQueueBuffer.add(msgCopy);
            }
        } else {
            processMessage(msg);
        }
    }
}
