package com.belrito.android.utils;

/**
 * The application's logging front, on android.util.Log. Tags name the layer ("Client" or "UI")
 * and the class; started/finished/detector mark the entry and exit of a step.
 */
public final class Log {

    private static final String PREFIX = "UC";

    private Log() {
    }

    /**
     * Tag for a class of the client's logic.
     */
    public static String getTagClient(Class<?> clazz) {
        return PREFIX + "Client:" + clazz.getSimpleName();
    }

    /**
     * Tag for a class of the user interface.
     */
    public static String getTagUI(Class<?> clazz) {
        return PREFIX + "UI:" + clazz.getSimpleName();
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * Marks the start of a step.
     */
    public static void started(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * Marks the end of a step.
     */
    public static void finished(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * Marks a life-cycle step watched for activity-state detection.
     */
    public static void detector(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    /**
     * Log lines go straight to android.util.Log, so there is no buffer left to write out.
     */
    public static void flushBuffer() {
    }
}
