/*
 * Stand-in for the maker's XMPP library (not available here): the local SQLite chat history
 * behind DBMessage.
 */
package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The local chat history: one table of messages, read and deleted per session (bare JID of a
 * one-to-one partner or room JID).
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String NAME = "xmpp_history.db";
    private static final String TABLE = "messages";

    public HistoryDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " session_id TEXT NOT NULL, user_id TEXT, message TEXT,"
                + " archived_time INTEGER NOT NULL, received INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX messages_session ON " + TABLE + " (session_id, archived_time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a message of a session.
     */
    public void insert(DBMessage message) {
        ContentValues values = new ContentValues();
        values.put("session_id", message.getSessionId());
        values.put("user_id", message.getUserId());
        values.put("message", message.getMessage());
        values.put("archived_time", message.getArchivedTime());
        values.put("received", message.isReceived() ? 1 : 0);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * True when the same message of the same writer at the same time is already stored (a room
     * replays its recent history on every join).
     */
    public boolean contains(DBMessage message) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"_id"},
                "session_id = ? AND user_id = ? AND message = ? AND archived_time = ?",
                new String[] {message.getSessionId(), message.getUserId(), message.getMessage(),
                        String.valueOf(message.getArchivedTime())}, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * The messages of a session, oldest first, in a new list.
     */
    public ArrayList<DBMessage> getMessages(String sessionId) {
        ArrayList<DBMessage> messages = new ArrayList<DBMessage>();
        Cursor c = getReadableDatabase().query(TABLE,
                new String[] {"user_id", "message", "archived_time", "received"},
                "session_id = ?", new String[] {sessionId}, null, null, "archived_time, _id");
        try {
            while (c.moveToNext()) {
                messages.add(new DBMessage(sessionId, c.getString(0), c.getString(1),
                        c.getLong(2), c.getInt(3) != 0));
            }
        } finally {
            c.close();
        }
        return messages;
    }

    /**
     * Time of the newest message of a session, or 0 when it has none.
     */
    public long getLastArchivedTime(String sessionId) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"MAX(archived_time)"},
                "session_id = ?", new String[] {sessionId}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Deletes every message of a session.
     */
    public void delete(String sessionId) {
        getWritableDatabase().delete(TABLE, "session_id = ?", new String[] {sessionId});
    }
}
