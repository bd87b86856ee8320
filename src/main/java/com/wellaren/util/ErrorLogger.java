/*
 * Writes a throwable with its stack trace to the Android error log under the tag ErrorLogger.
 */
package com.wellaren.util;

import android.util.Log;

public final class ErrorLogger {
    public static void log(Throwable error) {
        // String.valueOf makes a null message print as "null".
        Log.e("ErrorLogger", String.valueOf(error.getMessage()), error);
    }
}
