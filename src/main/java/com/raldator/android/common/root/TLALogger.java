package com.raldator.android.common.root;

import android.util.Log;

import com.raldator.common.root.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;

/**
 * The app's log: static calls for the app's code, and the same sink as a Logger for the protocol
 * layer. The last lines are kept in memory for the feedback and crash reports.
 */
public final class TLALogger {

    /**
     * Every line goes to Android's log under this tag, whether or not it is also kept.
     */
    private static final String TAG = "TLA";
    /**
     * Once 500 lines are kept, the oldest is dropped. A line with a stack trace still counts as
     * one.
     */
    private static final int KEPT_LINES = 500;
    private static final Logger INSTANCE = new Sink();
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    private TLALogger() {
    }

    public static Logger getLogger() {
        return INSTANCE;
    }

    public static void debug(String s) {
        keep("D", s, null);
        Log.d(TAG, s);
    }

    public static void debug(String s, Throwable t) {
        keep("D", s, t);
        Log.d(TAG, s, t);
    }

    /** A line with private data (typed text, whole objects): to Android's log only, never kept for the reports. */
    public static void debugSensitive(String s) {
        Log.d(TAG, s);
    }

    public static void info(String s) {
        keep("I", s, null);
        Log.i(TAG, s);
    }

    public static void warn(String s) {
        keep("W", s, null);
        Log.w(TAG, s);
    }

    public static void warn(String s, Throwable t) {
        keep("W", s, t);
        Log.w(TAG, s, t);
    }

    public static void error(String s) {
        keep("E", s, null);
        Log.e(TAG, s);
    }

    public static void error(String s, Throwable t) {
        keep("E", s, t);
        Log.e(TAG, s, t);
    }

    /** The kept lines, oldest first, one a line. */
    public static String getLogText() {
        StringBuilder text = new StringBuilder();
        // Reads under the same lock as keep, because ArrayDeque's iterator may throw if another
        // thread adds a line mid-loop.
        synchronized (lines) {
            for (String line : lines) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private static void keep(String level, String s, Throwable t) {
        // Example: warn("x", e) keeps "W x", a newline, and e's whole stack trace.
        String line = level + ' ' + s + (t != null ? '\n' + stackTraceToString(t) : "");
        synchronized (lines) {
            // Drops the oldest before adding, so the deque never holds more than KEPT_LINES
            // entries.
            if (lines.size() == KEPT_LINES) {
                lines.removeFirst();
            }
            lines.addLast(line);
        }
    }

    /** The same log, as the protocol layer's Logger. */
    private static final class Sink implements Logger {
        /**
         * Each call goes through the static methods, so protocol-layer lines are also kept for the
         * reports.
         */
        public void error(String s, Throwable t) { TLALogger.error(s, t); }
        public void debug(String s) { TLALogger.debug(s); }
        public void info(String s) { TLALogger.info(s); }
        public void warn(String s) { TLALogger.warn(s); }
    }
}
