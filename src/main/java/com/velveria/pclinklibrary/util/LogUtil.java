/*
 * All methods are static; warn and error always log, whatever the debug setting.
 */
package com.velveria.pclinklibrary.util;

import android.util.Log;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;

/**
 * Logs through android.util.Log with the caller's simple class name as the tag. Debug output is
 * written only while PCLinkLibraryConstant.IS_DEBUG is set.
 */
public class LogUtil {

    public static void debug(final Class<?> clazz, final String message) {
        if (PCLinkLibraryConstant.IS_DEBUG) {
            // The tag is the simple class name, so two classes with the same simple name in
            // different packages share a tag.
            Log.d(clazz.getSimpleName(), message);
        }
    }

    /**
     * The throwable's stack trace is logged with the message.
     */
    public static void warn(final Class<?> clazz, final String message, final Throwable throwable) {
        Log.w(clazz.getSimpleName(), message, throwable);
    }

    public static void error(final Class<?> clazz, final String message) {
        Log.e(clazz.getSimpleName(), message);
    }

    public static void error(final Class<?> clazz, final String message, final Throwable throwable) {
        Log.e(clazz.getSimpleName(), message, throwable);
    }
}
