package com.zenveza.scale4j.common.io;

import java.io.File;

/**
 * File and path helpers.
 */
public final class FileUtility {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * @param parts path elements
     * @return the parts joined with the file separator
     */
    public static String path(String... parts) {
        final StringBuilder path = new StringBuilder();
        for (final String part : parts) {
            // A separator goes only between parts, so path("data", "hibernate") gives
            // data/hibernate on Unix, and no parts give an empty string.
            if (path.length() > 0) {
                path.append(File.separator);
            }
            path.append(part);
        }
        return path.toString();
    }

    private FileUtility() {
    }
}
