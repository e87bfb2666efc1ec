package com.belrito.android.mtas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.android.xsilibrary.core.CallLogInfo;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The calls, newest first, as call-log entries (id "local-" and the row's id, no name).
     */
    public List<CallLogInfo> getCallLogs() {
        List<CallLogInfo> logs = new ArrayList<CallLogInfo>();
        Cursor cursor = db.query(TABLE_CALL_LOG, new String[] {"_id", "uri", "type"}, null, null, null, null,
                "time DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(2);
                String kind = type == 128 ? CallLogInfo.PLACED : type == 64 ? CallLogInfo.RECEIVED : CallLogInfo.MISSED;
                logs.add(new CallLogInfo("local-" + cursor.getLong(0), kind, null, cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return logs;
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
