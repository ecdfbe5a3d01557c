/*
 * Writes log text to System.out for the general error and warning sources only, and drops every
 * other source silently. The exception overloads also print the stack trace after the text. Each
 * log method repeats the same source test as isLogEnabledForSource, so callers that skip that
 * check still get no output for other sources.
 */
package com.wn.retail.dal.logging;

/**
 * Alternative logging adapter for logging the into the java standard output system.
 * Note that only logging for the sources Source.GENERAL_WARNINGS and Source.GENERAL_ERRORS
 * is enabled.
 */
public class LoggingAdapterStdout extends ALoggingAdapter {

    public boolean isLogEnabledForSource(int source) {
        if (source == Source.GENERAL_ERRORS || source == Source.GENERAL_WARNINGS) {
            return true;
        }
        return false;
    }

    public void log(int source, String what) {
        if (source == Source.GENERAL_ERRORS || source == Source.GENERAL_WARNINGS) {
            System.out.println(what);
        }
    }

    public void log(int source, StringBuffer what) {
        if (source == Source.GENERAL_ERRORS || source == Source.GENERAL_WARNINGS) {
            System.out.println(what);
        }
    }

    /**
     * e must not be null here, because printStackTrace is called on it whenever the source passes
     * the test.
     */
    public void log(int source, String what, Exception e) {
        if (source == Source.GENERAL_ERRORS || source == Source.GENERAL_WARNINGS) {
            System.out.println(what);
            e.printStackTrace(System.out);
        }
    }

    public void log(int source, StringBuffer what, Exception e) {
        if (source == Source.GENERAL_ERRORS || source == Source.GENERAL_WARNINGS) {
            System.out.println(what);
            e.printStackTrace(System.out);
        }
    }

}
