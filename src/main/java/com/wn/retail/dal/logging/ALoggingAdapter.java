package com.wn.retail.dal.logging;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the abstract base class of a LoggingAdapter. It defines a number of
 * functions that are needed to provide a common logging interface within the
 * DAL for different types of loggers.
 */
public abstract class ALoggingAdapter {
    /**
     * Source constants that are needed by the method isLogEnabledForSource.
     */
    public static class Source {
        /**
         * The general source used for error information.
         */
        public final static int GENERAL_ERRORS = 1;

        /**
         * The general source used for warning information.
         */
        public final static int GENERAL_WARNINGS = 2;

        /**
         * The source used by a DeviceIOAdapter.
         */
        public final static int IO_ADAPTER = 3;

        /**
         * The source used by the device proxy.
         */
        public final static int DEV_PROXY = 4;

        /**
         * The source used by the framework interfaces.
         */
        public final static int FW_API = 5;

        /**
         * The source used for class of the DAL.
         */
        public final static int DAL_API = 6;
    }

    /* *************************************************************************
     * Static variables
     * ************************************************************************* */

    /**
     * Cache for all instances of logging adapters.
     */
    private static Map existingAdapters = new HashMap();

    /* *************************************************************************
     * Factory functions
     * ************************************************************************* */
    /**
     * Use this function to get instances of all object of this class or a subclass thereof.
     *
     * @param className Name of the class to use for creating a new instance of the logging adapter.
     * @param config    Configuration object
     * @return If the given class name can be found and instantiated an
     * instance of this class will be returned, otherwise an instance of LoggingAdapterNoLogging will be returned.
     */
    public static final synchronized ALoggingAdapter getInstance(String className, Map config) {
        // Cached adapters are returned as they are; the config of a later call with the same class
        // name is not applied to them.
        try {
            if (existingAdapters.containsKey(className)) {
                return (ALoggingAdapter) existingAdapters.get(className);
            }

            // Class.forName(String) resolves the name with the class loader that defined this
            // class.
            Class adapterClass = Class.forName(className);

            Class[] constructorParams = new Class[0];
            // Only a public constructor without parameters is found; otherwise
            // NoSuchMethodException lands in the generic catch below.
            Constructor ctor = adapterClass.getConstructor(constructorParams);
            Object[] ctorArgs = new Object[0];
            // A class that is not an ALoggingAdapter fails the cast here and also falls back to
            // LoggingAdapterNoLogging.
            ALoggingAdapter ret = (ALoggingAdapter) ctor.newInstance(ctorArgs);
            // Configuration is applied before caching, so an adapter whose setConfiguration throws
            // is never cached.
            ret.setConfiguration(config);
            existingAdapters.put(className, ret);
            return ret;
        } catch (ClassNotFoundException classNotFoundException) {
            showWarning("LoggingAdapter \"" + className + "\" not found, Logging DISABLED!");
        } catch (Exception e) {
            // getMessage() may return null, so the warning can end in "null".
            showWarning("LoggingAdapter create Instance failed:" + e.getMessage());
        }
        // Failures are not cached. Every later call with the same name retries loading, warns
        // again and returns a new LoggingAdapterNoLogging.
        return new LoggingAdapterNoLogging();

    }

    /* *************************************************************************
     * Abstract methods
     * ************************************************************************* */

    /**
     * Sets the configuration of the logging adapter. This is called by getInstance (override this method
     * to use the configuration).
     *
     * @param config Configuration object
     */
    protected void setConfiguration(Map config) {
        // Do as less as possible with the config.
    }


    /**
     * Check if the logging for the given source is enabled.
     *
     * @param source Source number
     * @return True if logging is enabled.
     */
    public abstract boolean isLogEnabledForSource(int source);

    /**
     * Log a string from a given source
     *
     * @param source Source number
     * @param what   The string which should be logged
     */
    public abstract void log(int source, String what);

    /**
     * Log a string from a given source
     *
     * @param source Source number
     * @param what   The string which should be logged
     */
    public abstract void log(int source, StringBuffer what);

    /**
     * Log a string and a exception from a given source
     *
     * @param source Source number
     * @param what   The string which should be logged
     * @param e      The exception which should be logged
     */
    public abstract void log(int source, String what, Exception e);

    /**
     * Log a string and a exception from a given source
     *
     * @param source Source number
     * @param what   The string which should be logged
     * @param e      The exception which should be logged
     */
    public abstract void log(int source, StringBuffer what, Exception e);

    /**
     * Prints out warnings to System.out
     *
     * @param msg Warning Message
     */
    private static void showWarning(String msg) {
        // Goes straight to System.out because no working adapter exists when this is called.
        System.out.println("WARNING: " + msg);
    }

}
