/*
 * Static shortcut reporting whether LoggingFlags.isSigEnabled() is on; @Keep spares it from code
 * shrinking.
 */
package ru.zenrenix.taxophone.provider.logging_provider.internal;

import androidx.annotation.Keep;

import logging.LoggingFlags;

@Keep
public class LoggingHelper {
    public static boolean show() {
        return LoggingFlags.isSigEnabled();
    }
}
