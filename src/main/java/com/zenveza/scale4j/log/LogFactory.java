package com.zenveza.scale4j.log;

/**
 * Hands out {@link Logger}s named after their class.
 */
public final class LogFactory {
    /**
     * @param type class the log is named after
     * @return logger backed by commons-logging
     */
    public static Logger getLogger(Class<?> type) {
        // Each call builds a new wrapper around the commons-logging log for that class.
        return new Logger(org.apache.commons.logging.LogFactory.getLog(type));
    }

    private LogFactory() {
    }
}
