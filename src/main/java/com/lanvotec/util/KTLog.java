/*
 * Wraps android.util.Log so that verbose and debug output appears only while the static logOn flag
 * is set, while info, warning and error output is always written. Each public method goes through
 * one of two printLog overloads, with or without an exception. The w and e methods first turn a
 * null message into an empty string, while v, d and i pass theirs on unchanged.
 */
package com.lanvotec.util;

import android.util.Log;

public class KTLog {

    /**
     * One flag for the whole process; setLogOn changes it for every caller at once.
     */
    private static boolean logOn = false;

    // Enables verbose and debug output; off by default.
    public static final void setLogOn(boolean on) {
        logOn = on;
    }

    public static final void v(String tag, String content) {
        printLog(tag, Log.VERBOSE, content);
    }

    public static final void d(String tag, String content) {
        printLog(tag, Log.DEBUG, content);
    }
    
    public static final void d(String tag, String content, Exception e) {
      printLog(tag, Log.DEBUG, content, e);
  }
    
    public static final void i(String tag, String content) {
        printLog(tag, Log.INFO, content);
    }

    public static final void w(String tag, String content) {
        content = content == null ? "" : content;
        printLog(tag, Log.WARN, content);
    }

    public static final void w(String tag, String content, Exception e) {
        content = content == null ? "" : content;
        printLog(tag, Log.WARN, content, e);
    }

    public static final void e(String tag, String content) {
        content = content == null ? "" : content;
        printLog(tag, Log.ERROR, content);
    }

    public static final void e(String tag, String content, Exception e) {
        content = content == null ? "" : content;
        printLog(tag, Log.ERROR, content, e);
    }

    public static final boolean isLogOn() {
        return logOn;
    }

    /**
     * Any level other than the five handled is dropped without output.
     */
    private static final void printLog(String tag, int logLevel, String content) {
        switch (logLevel) {
        case Log.VERBOSE:
            if (logOn) {
                Log.v(tag, content);
            }
            break;
        case Log.DEBUG:
            if (logOn) {
                Log.d(tag, content);
            }
            break;
        case Log.INFO:
            Log.i(tag, content);
            break;
        case Log.WARN:
            Log.w(tag, content);
            break;
        case Log.ERROR:
            Log.e(tag, content);
            break;
        default:
            break;
        }
    }

    /**
     * Mirrors the overload above, passing the exception to Log so its stack trace is printed too.
     */
    private static final void printLog(String tag, int logLevel, String content,
            Exception e) {
        switch (logLevel) {
        case Log.VERBOSE:
            if (logOn) {
                Log.v(tag, content, e);
            }
            break;
        case Log.DEBUG:
            if (logOn) {
                Log.d(tag, content, e);
            }
            break;
        case Log.INFO:
            Log.i(tag, content, e);
            break;
        case Log.WARN:
            Log.w(tag, content, e);
            break;
        case Log.ERROR:
            Log.e(tag, content, e);
            break;
        default:
            break;
        }
    }

}
