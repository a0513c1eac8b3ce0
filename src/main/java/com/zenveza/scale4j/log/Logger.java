/*
 * Wraps a commons-logging Log so callers pass a String.format pattern plus arguments. Each level
 * method checks whether the level is enabled before formatting, so a disabled level costs no
 * string building. error logs the throwable with its own message as the text.
 */
package com.zenveza.scale4j.log;

import org.apache.commons.logging.Log;

/**
 * Format-string logging over commons-logging: messages are {@link String#format} patterns, built only
 * when their level is enabled.
 */
public final class Logger {
    private final Log log;

    /**
     * Package-private, so instances come from LogFactory in this package.
     */
    Logger(Log log) {
        this.log = log;
    }

    public void trace(String format, Object... args) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(format, args));
        }
    }

    public void debug(String format, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(format, args));
        }
    }

    public void info(String format, Object... args) {
        if (log.isInfoEnabled()) {
            log.info(String.format(format, args));
        }
    }

    public void warn(String format, Object... args) {
        if (log.isWarnEnabled()) {
            log.warn(String.format(format, args));
        }
    }

    public void error(Throwable throwable) {
        log.error(throwable.getMessage(), throwable);
    }
}
