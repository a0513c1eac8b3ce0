package com.zenveza.scale4j.common.lang;

import com.zenveza.scale4j.common.io.FileUtility;

import java.io.File;

/**
 * Facts about the running process: where its data lives and how it was started.
 */
public final class RuntimeUtility {
    /**
     * Base data folder: the system property scale4j.data.dir, by default the folder data under the
     * working directory.
     */
    public static final String DATA_DIR = new File(System.getProperty("scale4j.data.dir", "data")).getAbsolutePath();
    /**
     * Hibernate's own files, such as dumped schema scripts.
     */
    public static final String HIBERNATE_DATA_DIR = FileUtility.path(DATA_DIR, "hibernate");
    /**
     * Base folder of the Hibernate Search indexes.
     */
    public static final String HIBERNATE_SEARCH_DATA_DIR = FileUtility.path(DATA_DIR, "hibernate-search");

    /**
     * @return true when the current call runs under JUnit
     */
    public static boolean isJunit() {
        // This walks the whole stack of the current thread, so a JUnit frame at any depth counts.
        // A thread that JUnit did not start returns false.
        for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    private RuntimeUtility() {
    }
}
