package com.wn.retail.dal.logging;

/**
 * Logging adapter which doesn't do anything, i.e. output is suppressed.
 */
public final class LoggingAdapterNoLogging extends ALoggingAdapter {

    /**
     * Always false, so callers that check first can skip building the message. Every log method
     * below discards its input.
     */
    public boolean isLogEnabledForSource(int source) {
        return false;
    }

    public void log(int source, String what) {
        // No code here. This ends logging
    }

    public void log(int source, StringBuffer what) {
        // No code here. This ends logging
    }

    public void log(int source, String what, Exception e) {
        // No code here. This ends logging
    }

    public void log(int source, StringBuffer what, Exception e) {
        // No code here. This ends logging
    }

}
