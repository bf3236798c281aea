/*
 * One shared instance sends every message, with its throwable, to Android's debug log under the
 * given tag.
 */
package com.galtavio.utils;

import android.util.Log;

public class LogUtil {

    private static final LogUtil instance = new LogUtil();

    public static LogUtil getInstance() {
        return instance;
    }

    public void log(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }
}
