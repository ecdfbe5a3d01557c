/*
 * Provides a base for JavaPOS 1.13 device services: property getters that log their result at
 * debug level, shared error reporting that logs and then throws, default checkHealth and directIO
 * behaviour, and helpers for byte arrays and a simple pattern match. A service built with
 * withEventQueue true can start a background thread that owns two parallel FIFOs, one holding
 * events and one holding per-event additional data. putEvent appends to both under the
 * eventObjects lock and wakes the thread. The thread delivers queued events to the EventCallbacks
 * only while events are not frozen and the device is enabled, calling overridable pre/post hooks
 * around each fire. The clear methods and eventQueueIsFull work on the same FIFOs under the same
 * lock.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Implements the common JavaPOS 1.13 methods for device services and delegates all logging to WNLogger.
 */

public class WNBaseServiceWNLoggerBased extends ADSBase0113d implements JposConst
{

    /**
     * Keyword strings read by getDeviceServiceDescription, which keeps only the text between their
     * first and last space.
     */
    public static final String SVN_REVISION = "$Revision: 17702 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2014-09-05 15:20:30#$";

    /**
     * delegated logger for this service
     */
    WNLogger logger;
    
    /**
     * debug flag for event thread
     */
    static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds");
    /*
     * debug flag for input queue
     */
    static boolean queueDebug = Boolean.getBoolean("WNJavaPOS.debug.ds.queue");

    /**
     * Filled in by checkHealth according to the requested level and returned by
     * getCheckHealthText.
     */
    protected String checkHealthText = "";

    protected boolean claimed = false; // false no current claim // true current claim

    protected boolean deviceEnabled = false; // false current disabled // true current enabled

    protected boolean freezeEvents = false; // false current not frozen // true current frozen

    protected String physicalDeviceDescription = "";

    protected String physicalDeviceName = "";

    protected int state = JPOS_S_CLOSED; // or JPOS_S_IDLE, JPOS_S_BUSY, JPOS_S_ERROR

    protected boolean capCompareFirmwareVersion = false;

    protected boolean capUpdateFirmware = false;

    protected boolean capStatisticsReporting = false;

    protected boolean capUpdateStatistics = false;

    protected boolean dataEventEnabled = false; // false disables events // true enables events

    /**
     * Only read in this class; subclasses are expected to maintain dataCount and outputID
     * themselves.
     */
    protected int dataCount = 0;

    protected boolean autoDisable = false;

    protected int outputID = 0;

    protected int capPowerReporting = JPOS_PR_NONE; // or JPOS_PR_STANDARD

    protected int powerNotify = JPOS_PN_DISABLED; // or JPOS_PN_ENABLED

    protected int powerState = JPOS_PS_UNKNOWN; // or JPOS_PS_ONLINE,

    // JPOS_PS_OFF, JPOS_PS_OFFLINE, JPOS_PS_OFF_OFFLINE

    protected EventCallbacks callbacks = null;

    /**
     * Gates startEventThread and stopEventThread; when false, both return at once and Queue stays
     * null.
     */
    private boolean withEventQueue = false;

    /**
     * tells whether the event queue is full; without an event queue it is always regarded as full
     */
    protected boolean eventQueueIsFull()
    {
        // Without a queue this reports full, so callers treat the service as unable to accept
        // events, in line with putEvent returning false in that case.
        if (Queue == null) return true;
        synchronized (Queue.eventObjects)
        {
            // isFull uses the same num >= dim - 1 test as putElement, so true here means the next
            // putEvent will be rejected.
            return Queue.eventObjects.isFull();
        }
    }

    /**
     * constructor without event queue; the trace profile is used as logger name
     */
    protected WNBaseServiceWNLoggerBased(final String traceProfile)
    {
        // Delegates with withEventQueue false, so services built this way never start an event
        // thread.
        this(traceProfile, false);
    }
    
    /**
     * constructor with a given logger, without event queue
     */
    protected WNBaseServiceWNLoggerBased(final WNLogger logger)
    {
        this(logger, false);
    }

    /**
     * constructor with logger name
     */
    protected WNBaseServiceWNLoggerBased(final String loggerName, final boolean withEventQueue)
    {
        // The logger name is resolved through WNLibLoggerFactory and then handled like a supplied
        // logger.
        this(WNLibLoggerFactory.getLogger(loggerName), withEventQueue);
    }
    
    /**
     * constructor with a given logger
     */
    protected WNBaseServiceWNLoggerBased(final WNLogger logger, final boolean withEventQueue)
    {
        this.logger = logger;
        if (logger.isTraceEnabled())
        {
            logger.trace("<ctor> called");

            try
            {
                // Called only for its side effects when tracing is on; the description is
                // discarded and any JposException is ignored. Because it runs inside the
                // constructor, an override in a subclass runs before that subclass's own field
                // initialisers.
                getDeviceServiceDescription();
            } catch (JposException e)
            {
            }
        }
        this.withEventQueue = withEventQueue;
    }
    
    /**
     * constructor with logger name; the trace profile is not used
     */
    protected WNBaseServiceWNLoggerBased(final String traceProfile, final String loggerName, final boolean withEventQueue)
    {
        // traceProfile is ignored; only loggerName selects the logger.
        this.logger = WNLibLoggerFactory.getLogger(loggerName);
        if (logger.isTraceEnabled())
        {
            logger.trace("<ctor> called");

            try
            {
                getDeviceServiceDescription();
            } catch (JposException e)
            {
            }
        }
        this.withEventQueue = withEventQueue;
    }
        
    protected String getDeviceServiceDescription() throws JposException
    {
        String description = "Example Vendor JavaPOS Base Device Service, ";
        // i and j bracket the text between the first and last space; for a keyword like
        // "$Revision: 42 $" the trimmed part is "42", giving "version 1.13.42". If there are fewer
        // than two spaces, the version part is left out.
        int i = SVN_REVISION.indexOf(' ');
        int j = SVN_REVISION.lastIndexOf(' ');
        if (i >= 0 && j > i)
        {
            // substring(i, j) starts at the space itself, hence the trim.
            description += "version 1.13." + SVN_REVISION.substring(i, j).trim();
        }
        i = SVN_DATE.indexOf(' ');
        j = SVN_DATE.lastIndexOf(' ');
        if (i >= 0 && j > i)
        {
            String dateText = SVN_DATE.substring(i, j).trim();
            // Replaces the two characters ".:" with ".0", so "a.:b" becomes "a.0b"; if ".:" is
            // absent the date text is used unchanged.
            i = dateText.indexOf(".:");
            if (i >= 0) dateText = dateText.substring(0, i) + ".0" + dateText.substring(i + 2);

            description += " from " + dateText;
        }
        return description;
    }

    public String getCheckHealthText() throws JposException
    {
        // Every property getter follows this shape: pass its own name and the field to a
        // returnGet...Properties helper, which logs at debug level and returns the value
        // unchanged.
        return returnGetStringProperties("getCheckHealthText()", checkHealthText);
    }

    public boolean getClaimed() throws JposException
    {
        return returnGetBooleanProperties("getClaimed()", claimed);
    }

    public boolean getDeviceEnabled() throws JposException
    {
        return returnGetBooleanProperties("getDeviceEnabled()", deviceEnabled);
    }

    public boolean getFreezeEvents() throws JposException
    {
        return returnGetBooleanProperties("getFreezeEvents()", freezeEvents);
    }

    public int getState() throws JposException
    {
        return returnGetIntProperties("getState()", state);
    }

    public String getPhysicalDeviceDescription() throws JposException
    {
        return returnGetStringProperties("getPhysicalDeviceDescription()", physicalDeviceDescription);
    }

    public String getPhysicalDeviceName() throws JposException
    {
        return returnGetStringProperties("getPhysicalDeviceName()", physicalDeviceName);
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        return returnGetBooleanProperties("getCapCompareFirmwareVersion()", capCompareFirmwareVersion);
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException
    {
        return returnGetBooleanProperties("getCapUpdateFirmware()", capUpdateFirmware);
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException
    {
        return returnGetBooleanProperties("getCapStatisticsReporting()", capStatisticsReporting);
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException
    {
        return returnGetBooleanProperties("getCapUpdateStatistics()", capUpdateStatistics);
    }

    public int getCapPowerReporting() throws JposException
    {
        return returnGetIntProperties("getCapPowerReporting()", capPowerReporting);
    }

    public int getPowerNotify() throws JposException
    {
        return returnGetIntProperties("getPowerNotify()", powerNotify);
    }

    public int getPowerState() throws JposException
    {
        // While power notification is disabled, the reported state is forced to unknown whatever
        // value powerState holds.
        if (JPOS_PN_DISABLED == powerNotify)
            return returnGetIntProperties("getPowerState()", JPOS_PS_UNKNOWN);
        else
            return returnGetIntProperties("getPowerState()", powerState);
    }

    public int getDataCount() throws JposException
    {
        return returnGetIntProperties("getDataCount()", dataCount);
    }

    public boolean getDataEventEnabled() throws JposException
    {
        return returnGetBooleanProperties("getDataEventEnabled()", dataEventEnabled);
    }

    public boolean getAutoDisable() throws JposException
    {
        return returnGetBooleanProperties("getAutoDisable()", autoDisable);
    }

    public int getOutputID() throws JposException
    {
        return returnGetIntProperties("getOutputID()", outputID);
    }

    protected int returnGetIntProperties(String Name, int value) throws JposException
    {
        // The guard keeps the formatting work out of the call when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug(Name);
            logger.debug("returns %d", value);
        }
        return value;
    }

    protected boolean returnGetBooleanProperties(String Name, boolean value) throws JposException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(Name);
            logger.debug("returns %b", value);
        }
        return value;
    }

    protected String returnGetStringProperties(String Name, String value) throws JposException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(Name);
            logger.debug("returns \"%s\"", value);
        }
        return value;
    }

    protected byte[] returnGetByteArrayProperties(String Name, byte[] value, int len) throws JposException
    {
        // Unlike the scalar helpers, this logs without an isDebugEnabled check, so the String
        // built from the bytes is created on every call.
        logger.debug(Name);
        // Returns a new array of exactly len bytes; len 0 gives an empty array, and value must
        // hold at least len bytes or arraycopy throws IndexOutOfBoundsException.
        byte[] b = new byte[len];
        if (len > 0)
        {
            System.arraycopy(value, 0, b, 0, len);
        }
        // new String(b) decodes with the platform default charset, so the logged text depends on
        // that charset.
        logger.debug("returns (bytearray:len=%d, \"%s\")", new Object[] { b.length, new String(b) });
        return b;
    }

    protected byte[] returnGetByteArrayProperties(String Name, byte[] value, int len, int addOffset)
            throws JposException
    {
        logger.debug(Name);
        byte[] b = new byte[len];
        if (len > 0)
        {
            // With a zero offset the bytes are copied as-is; otherwise each byte is shifted by
            // addOffset.
            if (addOffset == 0)
            {
                System.arraycopy(value, 0, b, 0, len);
            } else
            {
                for (int i = 0; i < len; i++)
                {
                    // The sum is cast back to byte, so it wraps: a value of 0x7f with addOffset 1
                    // gives 128, stored as -128.
                    b[i] = (byte) (value[i] + addOffset);
                }
            }
        }
        logger.debug("returns (bytearray:len=%d, \"%s\")", new Object[] { b.length, new String(b) });
        return b;
    }

    protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException
    {
        // Keeps both error codes and prefixes the message; with addText "open" and message "x" the
        // new message is "DCAL error:open:x".
        traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "DCAL error:"
                + addText + ":" + je.getMessage()));
    }

    protected void traceAndThrowJposException(JposException je) throws JposException
    {
        // The switch only builds the log text; codes outside the listed constants are logged as
        // "unknown JPOS error", and je is rethrown unchanged whether or not error logging is
        // enabled.
        if (logger.isErrorEnabled())
        {
            String errorText;
            switch (je.getErrorCode())
            {
                case JPOS_SUCCESS:
                    errorText = "JPOS_SUCCESS";
                    break;
                case JPOS_E_CLOSED:
                    errorText = "JPOS_E_CLOSED";
                    break;
                case JPOS_E_CLAIMED:
                    errorText = "JPOS_E_CLAIMED";
                    break;
                case JPOS_E_NOTCLAIMED:
                    errorText = "JPOS_E_NOTCLAIMED";
                    break;
                case JPOS_E_NOSERVICE:
                    errorText = "JPOS_E_NOSERVICE";
                    break;
                case JPOS_E_DISABLED:
                    errorText = "JPOS_E_DISABLED";
                    break;
                case JPOS_E_ILLEGAL:
                    errorText = "JPOS_E_ILLEGAL";
                    break;
                case JPOS_E_NOHARDWARE:
                    errorText = "JPOS_E_NOHARDWARE";
                    break;
                case JPOS_E_OFFLINE:
                    errorText = "JPOS_E_OFFLINE";
                    break;
                case JPOS_E_NOEXIST:
                    errorText = "JPOS_E_NOEXIST";
                    break;
                case JPOS_E_EXISTS:
                    errorText = "JPOS_E_EXISTS";
                    break;
                case JPOS_E_FAILURE:
                    errorText = "JPOS_E_FAILURE";
                    break;
                case JPOS_E_TIMEOUT:
                    errorText = "JPOS_E_TIMEOUT";
                    break;
                case JPOS_E_BUSY:
                    errorText = "JPOS_E_BUSY";
                    break;
                case JPOS_E_EXTENDED:
                    errorText = "JPOS_E_EXTENDED";
                    break;
                default:
                    errorText = "unknown JPOS error";
                    break;
            }

            logger.error("throws JposException(errorCode = %d = %s, errorCodeExtended = %d, Msg = %s)", new Object[] {
                    je.getErrorCode(), errorText, je.getErrorCodeExtended(), je.getMessage() });
        }
        // Callers rely on this throw: code after a call to this method runs only when no exception
        // was raised.
        throw je;
    }

    protected void throw_ILLEGAL_Exception(String text) throws JposException
    {
        // Builds a JPOS_E_ILLEGAL exception with the given text and routes it through the common
        // logging path.
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, text));
    }

    /*
     * Implementation of event queue 
     */

    private WNBaseServiceEventQueue Queue = null;

    /**
     * Milliseconds the event thread sleeps before each wait; stays 0 when the system property is
     * missing or not a number.
     */
    protected static int eventThreadFinalizationDelay = 0;
    
    static
    {
        try
        {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric property;
            // the empty catch keeps the default of 0.
            eventThreadFinalizationDelay = Integer.parseInt(System
                    .getProperty("WNTest.eventThreadFinalizationDelay"));
        } catch (Exception e)
        {
        }
    }

    protected void startEventThread()
    {
        startEventThread(null);
    }

    /**
     * Create an event queue with a defined maximum size (number of events in the queue). 
     */
    protected void startEventThread(String name, int maxNum)
    {
        // Each call builds a new queue thread and overwrites the Queue reference, so a call should
        // be paired with stopEventThread before starting again.
        if (!withEventQueue)
            return;
        Queue = new WNBaseServiceEventQueue(this, maxNum);
        if (name != null) Queue.setName(name);
        // Reset before start so the run loop is entered.
        Queue.threadShouldFinish = false;
        Queue.start();
    }
    
    protected void startEventThread(String name)
    {
        if (!withEventQueue)
            return;
        Queue = new WNBaseServiceEventQueue(this);
        if (name != null) Queue.setName(name);
        Queue.threadShouldFinish = false;
        Queue.start();
    }

    protected void stopEventThread()
    {
        if (!withEventQueue)
            return;
        if (Queue != null)
        {
            // The order matters: set the flag, notify while holding the queue's monitor (notify
            // requires it), then join until run() exits.
            Queue.threadShouldFinish = true;
            synchronized (Queue)
            {
                Queue.notify();
            }
            try
            {
                // An interrupt during join is swallowed, so Queue is cleared even if the thread
                // has not yet ended.
                Queue.join();
            } catch (InterruptedException e)
            {
            }
            // Once null, putEvent returns false and the clear and count methods do nothing.
            Queue = null;
        }
    }

    protected void checkEvents()
    {
        if (Queue == null)
            return;
        synchronized (Queue)
        {
            // wakeUp keeps this signal from being lost when the thread has found no event but has
            // not yet entered wait; run() tests wakeUp in the same monitor before waiting.
            Queue.wakeUp = true;
            Queue.notify();
        }
    }

    protected int getNumberOfEvents()
    {
        if (Queue == null)
            return 0;
        // Reads the size without taking the eventObjects lock, so the count can be stale while the
        // thread is delivering.
        return Queue.eventEvents.getSize();
    }

    protected void clearOutputEvents()
    {
        if (Queue == null)
            return;
        // Locking eventObjects is the same lock putEvent and the event thread use, which keeps the
        // two FIFOs at matching indexes.
        synchronized (Queue.eventObjects)
        {
            int max = Queue.eventEvents.getSize();
            // i advances only when nothing is removed, because removal shifts later entries down.
            // For [DataEvent, OutputComplete, output ErrorEvent]: i=0 kept, i=1 removed (max 2),
            // i=1 removed again (max 1), leaving [DataEvent].
            for (int i = 0; i < max;)
            {
                JposEvent e = (JposEvent) Queue.eventEvents.peekElement(i);
                boolean doRemove = false;
                if (e instanceof OutputCompleteEvent)
                {
                    doRemove = true;
                }
                if (e instanceof ErrorEvent)
                {
                    ErrorEvent ee = (ErrorEvent) e;
                    if (ee.getErrorLocus() == JPOS_EL_OUTPUT)
                    {
                        doRemove = true;
                    }
                }
                if (doRemove)
                {
                    // removeElement drops the first entry identical to e, and the additional data
                    // is removed by index i, so both FIFOs shrink at the same position.
                    Queue.eventEvents.removeElement(e);
                    Object o = Queue.eventObjects.peekElement(i);
                    Queue.eventObjects.removeAt(i);
                    max--;
                } else
                {
                    i++;
                }
            }
        }
    }

    protected void clearInputEvents()
    {
        if (Queue == null)
            return;
        synchronized (Queue.eventObjects)
        {
            int max = Queue.eventEvents.getSize();
            for (int i = 0; i < max;)
            {
                JposEvent e = (JposEvent) Queue.eventEvents.peekElement(i);
                boolean doRemove = false;
                // DataEvents and ErrorEvents whose locus is input or input data are removed;
                // output and status events stay queued.
                if (e instanceof DataEvent)
                {
                    doRemove = true;
                }
                if (e instanceof ErrorEvent)
                {
                    ErrorEvent ee = (ErrorEvent) e;
                    if (ee.getErrorLocus() == JPOS_EL_INPUT || ee.getErrorLocus() == JPOS_EL_INPUT_DATA)
                    {
                        doRemove = true;
                    }
                }
                if (doRemove)
                {
                    Queue.eventEvents.removeElement(e);
                    Object o = Queue.eventObjects.peekElement(i);
                    Queue.eventObjects.removeAt(i);
                    max--;
                } else
                {
                    i++;
                }
            }
        }
    }

    protected void clearAllEvents()
    {
        if (Queue == null) return;
        synchronized (Queue.eventObjects)
        {
            // Empties both FIFOs together so that no additional data is left without its event.
            Queue.eventObjects.removeAllElements();
            Queue.eventEvents.removeAllElements();
        }
    }

    protected boolean putEvent(JposEvent e, Object additionalData)
    {
        if (Queue == null)
            return false;
        boolean b = false;
        synchronized (Queue.eventObjects)
        {
            // Additional data goes in first so it lands at the same index as its event; both FIFOs
            // have the same capacity, so both puts fail together when full, and the return value
            // reports the event put.
            Queue.eventObjects.putElement(additionalData);
            b = Queue.eventEvents.putElement(e);
            if (queueDebug)
            {
                System.out.println("Input-Queue.putEvent:");
                for (int i = 0; i < Queue.eventObjects.getSize(); i++)
                {
                    System.out.println("\t\t" + i + " " + Queue.eventObjects.peekElement(i));
                }
            }
        }
        // Called after the lock is released, so the event thread can take the new event at once.
        checkEvents();
        return b;
    }

    /**
     * Hooks run on the event thread around each fire: returning false from a pre hook skips both
     * the callback and the post hook, but the event has already been removed from the queue and is
     * dropped. The defaults deliver everything; each post hook runs only after the callback has
     * returned.
     */
    protected boolean preDataEvent(Object additionalData, DataEvent e)
    {
        return true;
    }

    protected void postDataEvent(Object additionalData, DataEvent e)
    {
    }

    protected boolean preErrorEvent(Object additionalData, ErrorEvent e)
    {
        return true;
    }

    protected void postErrorEvent(Object additionalData, ErrorEvent e)
    {
    }

    protected boolean preOutputCompleteEvent(Object additionalData, OutputCompleteEvent e)
    {
        return true;
    }

    protected void postOutputCompleteEvent(Object additionalData, OutputCompleteEvent e)
    {
    }

    protected boolean preStatusUpdateEvent(Object additionalData, StatusUpdateEvent e)
    {
        return true;
    }

    protected void postStatusUpdateEvent(Object additionalData, StatusUpdateEvent e)
    {
    }

    protected boolean preDirectIOEvent(Object additionalData, DirectIOEvent e)
    {
        return true;
    }

    protected void postDirectIOEvent(Object additionalData, DirectIOEvent e)
    {
    }

    static protected byte[] transformToByteArray(String s)
    {
        // Output is never longer than the input, so buf is sized by s.length() and trimmed at the
        // end. For "A\x0d": 'A' gives 65, then "\x0d" gives 0*16+13, so the result is {65, 13}.
        byte[] buf = new byte[s.length()];
        int idx = 0;
        for (int i = 0; i < s.length() && idx < buf.length; i++)
        {
            if (s.charAt(i) != '\\')
            {
                // Ordinary characters are cast to byte, keeping only their low 8 bits.
                buf[idx++] = (byte) s.charAt(i);
            } else if (i + 3 < buf.length && s.charAt(i + 1) == 'x')
            {
                // This branch needs 'x' and two more characters after the backslash; a backslash
                // that does not meet this is dropped without output.
                int val = 0;
                int firstChar = s.charAt(i + 2);
                int secondChar = s.charAt(i + 3);
                i += 3;
                // A character that is not a hex digit adds 0, so "\xzz" yields byte 0.
                if (firstChar <= '9' && firstChar >= '0')
                    val = firstChar - '0';
                else if (firstChar <= 'f' && firstChar >= ('a'))
                    val = firstChar + 10 - 'a';
                else if (firstChar <= 'F' && firstChar >= ('A'))
                    val = firstChar + 10 - 'A';
                val *= 16;
                if (secondChar <= '9' && secondChar >= '0')
                    val += secondChar - '0';
                else if (secondChar <= 'f' && secondChar >= ('a'))
                    val += secondChar + 10 - 'a';
                else if (secondChar <= 'F' && secondChar >= ('A'))
                    val += secondChar + 10 - 'A';
                buf[idx++] = (byte) val;
            }
        }
        // Copies only the idx bytes that were produced.
        byte[] bret = new byte[idx];
        System.arraycopy(buf, 0, bret, 0, idx);
        return bret;
    }

    static protected String transformFromByteArray(byte[] b)
    {
        if (b == null)
            return "<null>";
        return transformFromByteArray(b, 0, b.length);
    }

    static protected String transformFromByteArray(byte[] b, int offset, int len)
    {
        StringBuffer sb = new StringBuffer();
        if (b == null)
            return "<null>";
        for (int i = offset; i < offset + len; i++)
        {
            // Comparison is on signed bytes, so control characters, the space and every byte of
            // 0x80 or above are written as \xHH; for example 0x0d gives "\x0d" and 0xc3 gives
            // "\xc3".
            if (b[i] > ' ')
                sb.append((char) b[i]);
            else
            {
                sb.append("\\x");
                String s = Integer.toHexString(b[i] & 0xff);
                if (s.length() == 1) sb.append("0");
                sb.append(s);
            }
        }
        return sb.toString();
    }

    static protected String transformFromByteArray2(byte[] b, int offset, int len)
    {
        StringBuffer sb = new StringBuffer();
        if (b == null)
            return "<null>";
        for (int i = offset; i < offset + len; i++)
        {
            // Masking with 0xff turns the signed byte into 0..255 before hex formatting; {0x0a,
            // 0xff} gives "0a ff " with a trailing space.
            int val = ((int) b[i]) & 0xff;
            String s = Integer.toHexString(val);
            if (s.length() == 1) sb.append("0");
            sb.append(s);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Matches a string against a simple pattern ('.' any char, '*' rest, '[...]' char class).
     * Returns 1 on match, 0 on mismatch and a negative value for an unterminated char class.
     */
    static int compareStringPattern(byte[] pattern, byte[] theString, int theStringOffset, int theStringLen)
    {
        // si walks theString from theStringOffset and pi walks the pattern. Example: "A[0-9]*"
        // against "A7xyz": 'A' matches, '7' falls in the range 0-9, pi moves past ']', then '*'
        // returns 1.
        int si = 0;
        int pi = 0;
        while (true)
        {
            if (si >= theStringLen)
            {
                // When the string runs out first, a match needs the pattern to be exhausted too or
                // to stand at '*'; "AB" against "A" returns 0.
                if (pi >= pattern.length || pattern[pi] == '*')
                    return 1;
                return 0;
            }
            if (pi >= pattern.length)
            {
                return 0;
            }

            int pch;
            if ((pch = pattern[pi]) == '*')
            {
                // '*' accepts whatever is left of the string without checking it.
                return 1;
            }

            // Bytes are compared as signed ints, so pattern and string bytes must use the same
            // encoding.
            int ch = theString[theStringOffset + si];
            if (pch == '.')
            {
                pi++;
            } else if (pch == '[')
            {
                boolean doesFit = false;
                boolean shouldMatch = true;
                int pi_max = -1;
                // Searches for the first ']' after the '[' to know where the class ends.
                for (int i = pi; i < pattern.length; i++)
                {
                    if (pattern[i] == ']')
                    {
                        pi_max = i;
                        break;
                    }
                }
                if (pi_max < 0)
                    return 0 - pi;

                // A '^' right after '[' inverts the class, so a byte matches only if it is not
                // listed.
                if ((pch = pattern[pi + 1]) == '^')
                {
                    shouldMatch = false;
                    pi++;
                }
                for (; pi < pi_max; pi++)
                {
                    int pch_next;
                    pch = pattern[pi];
                    // A byte followed by '-' starts a range; the following byte is its inclusive
                    // upper bound.
                    if ((pch_next = pattern[pi + 1]) == '-')
                    {
                        pi += 2;
                        pch_next = pattern[pi];
                        if (ch >= pch && ch <= pch_next)
                        {
                            doesFit = true;
                            break;
                        }
                    } else
                    {
                        if (pch == ch)
                        {
                            doesFit = true;
                            break;
                        }
                    }
                }
                // Whatever the inner loop stopped at, pi jumps to the ']' so the next step
                // continues after the class.
                pi = pi_max;

                // The class succeeds when membership (doesFit) equals the wanted result
                // (shouldMatch).
                if ((shouldMatch && !doesFit) || (!shouldMatch && doesFit))
                {
                    return 0;
                } else
                {
                    pi++;
                }
            } else
            {
                if (pch == ch)
                {
                    pi++;
                } else
                {
                    return 0;
                }
            }
            si++;
        }
    }

    /*
     * Implementation of JPOS methods 
     */
    
    public void checkHealth(int level) throws JposException
    {
        // Checks run in a fixed order, closed, claimed, enabled, idle, so a closed device reports
        // JPOS_E_CLOSED even if it is also disabled.
        logger.debug("checkHealth(level = %d)", level);

        if (state == JPOS_S_CLOSED)
        {
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "checkHealth: device closed"));
        }

        if (claimed == false)
        {
            traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"));
        }

        if (!deviceEnabled)
        {
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "checkHealth: device disabled"));
        }

        if (state != JPOS_S_IDLE)
        {
            traceAndThrowJposException(new JposException(JPOS_E_BUSY, "checkHealth: printer busy"));
        }

        // The three standard levels only set checkHealthText and return normally; an unknown level
        // sets the text and then throws JPOS_E_ILLEGAL.
        switch (level)
        {
            case JPOS_CH_INTERNAL:
                checkHealthText = "Internal HealthCheck: not supported";
                break;
            case JPOS_CH_EXTERNAL:
                checkHealthText = "External HealthCheck : not supported";
                break;
            case JPOS_CH_INTERACTIVE:
                checkHealthText = "Interactive HealthCheck: not supported";
                break;
            default:
                checkHealthText = "unknown level for health check";
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth: unknown level"));
        }
    }

    public void directIO(int command, int[] data, Object object) throws JposException
    {
        logger.debug("directIO(command = %d, ...)", command);

        if (state == JPOS_S_CLOSED)
        {
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "directIO: device closed"));
        }
        // Reached only when the device is open; no command is supported here, so subclasses that
        // support directIO must override this method.
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO: not supported"));
    }

    /**
     * internal helper class that runs in a different thread and controls the delivery of asynchronous events to the
     * event callback.
     */
    private static class WNBaseServiceEventQueue extends Thread
    {

        /**
         * Default capacity; because putElement stops at dim - 1, the default queue holds at most
         * 49 events.
         */
        private static final int eventMAX = 50;

        /**
         * These initialisers are replaced by each constructor, which sets both FIFOs to the
         * requested size.
         */
        FIFO eventObjects = new FIFO(eventMAX);

        FIFO eventEvents = new FIFO(eventMAX);

        /**
         * Read in the run loop without a lock, hence volatile.
         */
        protected volatile boolean threadShouldFinish = false;

        /** set by checkEvents(), so that a notify given before the thread waits is not lost */
        private boolean wakeUp = false;

        /**
         * The owning service; the thread reads its freezeEvents, deviceEnabled, dataEventEnabled,
         * callbacks and hooks.
         */
        private WNBaseServiceWNLoggerBased b = null;

        public WNBaseServiceEventQueue(WNBaseServiceWNLoggerBased b)
        {
            eventObjects = new FIFO(eventMAX);
            eventEvents = new FIFO(eventMAX);
            this.b = b;
        }

        /**
         * maxNum sets the array size; the usable capacity is maxNum - 1.
         */
        public WNBaseServiceEventQueue(WNBaseServiceWNLoggerBased b, int maxNum)
        {
            this.b = b;
            eventObjects = new FIFO(maxNum);
            eventEvents = new FIFO(maxNum);
        }
        
        @Override
        public void run()
        {
            if (debug)
            {
                System.out.println("WNBaseServiceEventQueue(" + getName() + "): start event thread");
            }

            while (threadShouldFinish == false)
            {
                JposEvent event = null;
                Object additionalData = null;

                // Nothing is taken from the queue while events are frozen or the device is
                // disabled; the thread then waits until checkEvents is called.
                if (b.freezeEvents == false && b.deviceEnabled == true)
                {
                    // With data events disabled, DataEvents and input ErrorEvents stay queued, and
                    // the first deliverable status, directIO, output-complete or output-error
                    // event is taken, even if it sits behind them.
                    if (b.dataEventEnabled == false)
                    {
                        // only events not depending on DataEventEnabled may be delivered
                        synchronized (eventObjects)
                        {
                            boolean found = false;
                            int max = eventObjects.getSize();
                            if (queueDebug)
                            {
                                System.out.println("Input-Queue(2).getEvent ("
                                        + eventObjects.getSize() + " events queued)");
                                for (int i = 0; i < eventObjects.getSize(); i++)
                                {
                                    System.out.println("\t\t" + i + " " + eventObjects.peekElement(i));
                                }
                            }
                            for (int i = 0; i < max; i++)
                            {
                                additionalData = eventObjects.peekElement(i);
                                event = (JposEvent) eventEvents.peekElement(i);

                                if (event instanceof StatusUpdateEvent
                                        || event instanceof DirectIOEvent
                                        || event instanceof OutputCompleteEvent
                                        || (event instanceof ErrorEvent && ((ErrorEvent) event).getErrorLocus() == JPOS_EL_OUTPUT))
                                {
                                    found = true;
                                    // The additional data is removed by index and the event by
                                    // identity, keeping the two FIFOs aligned.
                                    eventObjects.removeAt(i);
                                    eventEvents.removeElement(event);
                                    break;
                                }
                            }
                            // Clears the values left over from the last scanned entry so nothing
                            // is delivered.
                            if (!found)
                            {
                                event = null;
                                additionalData = null;
                            }
                        }
                    } else
                    {
                        synchronized (eventObjects)
                        {
                            // Takes the head of both FIFOs regardless of type; getElement returns
                            // null on an empty FIFO, which sends the loop to wait.
                            additionalData = eventObjects.getElement();
                            event = (JposEvent) eventEvents.getElement();
                            if (queueDebug)
                            {
                                System.out.println("Input-Queue(1).getEvent ("
                                        + eventObjects.getSize() + " events queued)");
                                for (int i = 0; i < eventObjects.getSize(); i++)
                                {
                                    System.out.println("\t\t" + i + " " + eventObjects.peekElement(i));
                                }
                                System.out.println("Input-Queue: O=" + additionalData + ", E=" + event);
                            }
                        }
                    }
                }

                if (event != null)
                {

                    // Dispatch is by type; a JposEvent of any other subclass has already been
                    // removed and is dropped without a callback.
                    if (event instanceof DataEvent)
                    {
                        DataEvent e = (DataEvent) event;
                        boolean bret = b.preDataEvent(additionalData, e);
                        if (bret)
                        {
                            b.logger.debug("fireDataEvent(%d) called", e.getStatus());
                            // callbacks must be set on the service before an event is delivered,
                            // since it is dereferenced here without a null check.
                            b.callbacks.fireDataEvent(e);
                            b.logger.debug("fireDataEvent returned");
                            b.postDataEvent(additionalData, e);
                        }
                    } else

                    if (event instanceof ErrorEvent)
                    {
                        ErrorEvent e = (ErrorEvent) event;
                        boolean bret = b.preErrorEvent(additionalData, e);
                        if (bret)
                        {
                            b.logger.debug("fireErrorEvent(%d, ...) called", e.getErrorCode());
                            b.callbacks.fireErrorEvent(e);
                            b.logger.debug("fireErrorEvent returned");
                            b.postErrorEvent(additionalData, e);
                        }
                    } else

                    if (event instanceof DirectIOEvent)
                    {
                        DirectIOEvent e = (DirectIOEvent) event;
                        boolean bret = b.preDirectIOEvent(additionalData, e);
                        if (bret)
                        {
                            b.logger.debug("fireDirectIOEvent(%d,...) called", e.getEventNumber());
                            b.callbacks.fireDirectIOEvent(e);
                            b.logger.debug("fireDirectIOEvent returned");
                            b.postDirectIOEvent(additionalData, e);
                        }
                    } else

                    if (event instanceof OutputCompleteEvent)
                    {
                        OutputCompleteEvent e = (OutputCompleteEvent) event;
                        boolean bret = b.preOutputCompleteEvent(additionalData, e);
                        if (bret)
                        {
                            b.logger.debug("fireOutputCompleteEvent(%d) called", e.getOutputID());
                            b.callbacks.fireOutputCompleteEvent(e);
                            b.logger.debug("fireOutputCompleteEvent returned");
                            b.postOutputCompleteEvent(additionalData, e);
                        }
                    } else

                    if (event instanceof StatusUpdateEvent)
                    {
                        StatusUpdateEvent e = (StatusUpdateEvent) event;
                        boolean bret = b.preStatusUpdateEvent(additionalData, e);
                        if (bret)
                        {
                            b.logger.debug("fireStatusUpdateEvent(%d) called", e.getStatus());
                            b.callbacks.fireStatusUpdateEvent(e);
                            b.logger.debug("fireStatusUpdateEvent returned");
                            b.postStatusUpdateEvent(additionalData, e);
                        }
                    }

                } else
                {
                    if (debug)
                    {
                        System.out.println("WNBaseServiceEventQueue(" + getName() + "): calling wait");
                    }
                    // When the property is set, the thread sleeps before each wait, so delivery
                    // after a wake-up is delayed by that many milliseconds.
                    if (eventThreadFinalizationDelay > 0)
                    {
                        try
                        {
                            Thread.sleep(eventThreadFinalizationDelay);
                        } catch (InterruptedException e)
                        {
                        }
                    }
                    synchronized (this)
                    {
                        // Waits only when no stop was requested and no wake-up arrived since the
                        // last check; the test runs in the same monitor as checkEvents and
                        // stopEventThread.
                        if (threadShouldFinish == false && !wakeUp)
                        {
                            try
                            {
                                wait();
                            } catch (InterruptedException e)
                            {

                            }
                        }
                        // Cleared after every wait attempt, so one checkEvents call causes one
                        // extra pass over the queue.
                        wakeUp = false;
                    }
                    if (debug)
                    {
                        System.out.println("WNBaseServiceEventQueue(" + getName() + "): wait came back");
                    }
                }
            }
            if (debug)
            {
                System.out.println("WNBaseServiceEventQueue(" + getName() + "): end event thread");
            }
        }

        /**
         * Fixed-size array queue; index 0 is the oldest entry and num counts the stored entries.
         */
        class FIFO
        {
            private Object[] objs = null;

            private int num, dim;

            public FIFO(int dim)
            {
                objs = new Object[dim];
                num = 0;
                this.dim = dim;
            }

            public boolean putElement(Object O)
            {
                // Rejects once num reaches dim - 1, so capacity is one less than the array size.
                if (num >= dim - 1)
                    return false;
                num++;
                objs[num - 1] = O;
                return true;
            }

            public Object getElement()
            {
                if (num == 0)
                    return null;
                Object O = objs[0];
                objs[0] = null;
                // Copies num entries starting at index 1; this reads at most index num, which
                // stays inside the array because num never exceeds dim - 1.
                System.arraycopy(objs, 1, objs, 0, num);
                num--;
                objs[num] = null;
                return O;
            }

            public int getSize()
            {
                return num;
            }

            public int getMax()
            {
                return dim;
            }

            public boolean isFull()
            {
                return num >= dim - 1;
            }

            public void removeAllElements()
            {
                // Clears every slot, not just the first num, before resetting the count.
                for (int i = 0; i < dim; i++)
                {
                    objs[i] = null;
                }
                num = 0;
            }

            public boolean removeElement(Object O)
            {
                for (int i = 0; i < num; i++)
                {
                    // Matches by identity, not equals, and removes only the first match.
                    if (O == objs[i])
                    {
                        objs[i] = null;
                        System.arraycopy(objs, i + 1, objs, i, num - i - 1);
                        num--;
                        objs[num] = null;
                        return true;
                    }
                }
                return false;
            }

            public Object removeAt(int pos)
            {
                Object O = peekElement(pos);
                // peekElement has already checked pos, so an invalid position throws
                // ArrayIndexOutOfBoundsException before anything is shifted.
                System.arraycopy(objs, pos + 1, objs, pos, num - pos - 1);
                objs[--num] = null;
                return O;
            }

            public Object peekElement(int pos)
            {
                // Only positions 0 to num - 1 are valid; anything else throws rather than
                // returning null.
                if (pos < 0 || pos >= num)
                    throw new ArrayIndexOutOfBoundsException(pos);
                return objs[pos];
            }
        }

    }

}
