package com.belrito.android.mtas;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The local call log, kept in SQLite when the configuration asks for local call logs.
 */
public class MTASDBAdapter {

    private static final String DATABASE_NAME = "mtas.db";
    private static final String TABLE_CALL_LOG = "call_log";

    private final Helper helper;

    private SQLiteDatabase db;

    public MTASDBAdapter() {
        helper = new Helper(ClientCommonApplication.getInstance());
    }

    /**
     * Opens the database for writing, creating it on first use.
     */
    public void open() {
        db = helper.getWritableDatabase();
    }

    /**
     * Adds a call: the remote party's URI or number, when it happened and its type: 32 missed, 64 answered, 128 outgoing.
     */
    public void createCallLog(String uri, long timeMillis, int type) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("time", timeMillis);
        values.put("type", type);
        db.insert(TABLE_CALL_LOG, null, values);
    }

    public void close() {
        helper.close();
        db = null;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CALL_LOG
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, time INTEGER NOT NULL, type INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
