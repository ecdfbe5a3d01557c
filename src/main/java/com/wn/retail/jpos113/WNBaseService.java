package com.wn.retail.jpos113;

import com.wn.retail.jpos113base.trace.Trace;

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
 * Base class for the WN JavaPOS device services.
 * <p>
 * Holds the common JavaPOS properties, traces property access and thrown exceptions and optionally manages an event
 * queue with its own delivery thread.
 */
public class WNBaseService extends ADSBase0113d implements JposConst {
    //~ Static fields/initializers -------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public static final String SVN_REVISION = "$Revision: 17702 $";
    /**
     * Both keyword strings are parsed in getDeviceServiceDescription by their first and last
     * blank. Keep that layout when editing them.
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2014-09-05 15:20:30#$";

    //~ Instance fields ------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    Trace trace;

    /**
     * Debug switch, set by the system property <tt>WNJavaPOS.debug.ds</tt>.
     */
    static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds");

    /**
     * Debug switch for the event queue, set by the system property <tt>WNJavaPOS.debug.ds.queue</tt>.
     *
     * @see #debug
     */
    static boolean queueDebug = Boolean.getBoolean("WNJavaPOS.debug.ds.queue");

    /**
     * Result text of the last check performed by <tt>checkHealth()</tt>.
     */
    protected String checkHealthText = "";

    /**
     * Flag that is <tt>true</tt> when the specified device is claimed for exclusive use by this application ....
     *
     * @jposproperty
     */
    protected boolean claimed = false;

    /**
     * Flag that is <tt>true</tt> when the specified device is on-line ....
     *
     * @jposproperty
     */
    protected boolean deviceEnabled = false;

    /**
     * Flag that is <tt>true</tt> when event delivery is frozen ....
     *
     * @jposproperty
     */
    protected boolean freezeEvents = false;

    /**
     * String data for identifying the specific device. This property contains a vendor-specific description of the
     * device.
     *
     * @jposproperty
     */
    protected String physicalDeviceDescription = "";

    /**
     * Name of the physical device.
     *
     * @jposproperty
     */
    protected String physicalDeviceName = "";

    /**
     * Current state of the service ...
     *
     * @jposproperty
     */
    protected int state = JPOS_S_CLOSED;

    /**
     * Flag that is <tt>true</tt> when the device firmware version can be compared to the version of an update file.
     *
     * @jposproperty
     */
    protected boolean capCompareFirmwareVersion = false;

    /**
     * Flag that is <tt>true</tt> when this device can update its firmware using file-based resources.
     *
     * @jposproperty
     */
    protected boolean capUpdateFirmware = false;

    /**
     * Flag that is <tt>true</tt> when the device can report statistics that are defined and managed by the device
     * itself.
     *
     * @jposproperty
     */
    protected boolean capStatisticsReporting = false;

    /**
     * Flag that is <tt>true</tt> when the device can receive device statistics from an application.
     *
     * @jposproperty
     */
    protected boolean capUpdateStatistics = false;

    /**
     * Flag that is <tt>true</tt> when the DataEvent is enabled
     *
     * @jposproperty
     */
    protected boolean dataEventEnabled = false;

    /**
     * Number of items in the input data queue.
     *
     * @jposproperty
     */
    protected int dataCount = 0;

    /**
     * The AutoDisable property.
     *
     * @jposproperty
     */
    protected boolean autoDisable = false;

    /**
     * Identifier of the asynchronous output request A successful output request generates an event whose
     * <tt>EventID</tt> value is specified by this property.
     *
     * @jposproperty
     */
    protected int outputID = 0;

    /**
     * The power reporting capabilities of the physical device, default {@link #JPOS_PR_NONE PR_NONE}.
     *
     * @jposproperty
     */
    protected int capPowerReporting = JPOS_PR_NONE;

    /**
     * The requested power notification mode, default {@link JposConst#JPOS_PN_DISABLED}.
     *
     * @jposproperty
     */
    protected int powerNotify = JPOS_PN_DISABLED;

    /**
     * The current state of the power to the physical device, default {@link JposConst#JPOS_PS_UNKNOWN}.
     *
     * @jposproperty
     */
    protected int powerState = JPOS_PS_UNKNOWN;

    /**
     * Event callbacks from the service.
     */

    protected EventCallbacks callbacks = null;

    /**
     * Whether this service uses an event queue with its own thread.
     */
    private boolean withEventQueue = false;

    /**
     * Instantiates a new WN base service.
     * @param traceProfile the trace profile
     */
    protected WNBaseService(String traceProfile) {
        /* Default ohne Queue */

        this(traceProfile, false);
    }

    /**
     * Instantiates a new WN base service.
     * @param traceProfile the trace profile
     * @param withEventQueue the with event queue
     */
    protected WNBaseService(String traceProfile, boolean withEventQueue) {
        // Trace Setup
        trace = new Trace(traceProfile);

        // The description is built only while this trace level is on.
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, "<ctor> called");

            // the description is built here, its result is not used
            try {
                // This calls an overridable method during construction. An override runs before
                // the subclass fields are initialised and must not depend on them.
                getDeviceServiceDescription();
            } catch (JposException je) {}
        }

        //
        // Queue verwalten
        //
        this.withEventQueue = withEventQueue;

    }

    /**
     * Build an displayable string for the version of the implemented JavaPOS Standard including the SVN revision number
     * and data
     *
     * @return the device service description (including SVN revision number)
     *
     * @throws JposException never thrown here
     */
    protected String getDeviceServiceDescription() throws JposException {
        String S = "Wincor Nixdorf JavaPOS Base Device Service, ";
        // Takes the text between the first and the last blank. "$Revision: 17702 $" yields
        // "17702", giving "version 1.13.17702".
        int i = SVN_REVISION.indexOf(' ');
        int j = SVN_REVISION.lastIndexOf(' ');
        // If a keyword holds fewer than two blanks, that part is left out of the description.
        if (i >= 0 && j > i) {
            S += ("version 1.13." + SVN_REVISION.substring(i, j).trim());
        }
        // Text after the last blank of the date keyword is dropped, so only the part before it is
        // shown.
        i = SVN_DATE.indexOf(' ');
        j = SVN_DATE.lastIndexOf(' ');
        if (i >= 0 && j > i) {
            String S1 = SVN_DATE.substring(i, j).trim();
            // The first ".:" is turned into ".0", so a text "a.:b" becomes "a.0b".
            i = S1.indexOf(".:");
            if (i >= 0) {
                S1 = S1.substring(0, i) + ".0" + S1.substring(i + 2);
            }
            S += (" from " + S1);
        }
        return S;
    }

    // JavaPOS Properties...

    /**
     * Return a Text describing the result of the last performed CheckHealth().
     *
     * @return the check health text
     *
     * @throws JposException the jpos exception

     */
    public String getCheckHealthText() throws JposException {
        return (returnGetStringProperties("getCheckHealthText()", checkHealthText));
    }

    /**
     * States whether the service has exclusive access to the physical device.<br>
     * <b>getClaimed() = true, after Claim().</b>
     *
     * @return true, if successful
     *
     * @throws JposException the jpos exception

     */
    public boolean getClaimed() throws JposException {
        return (returnGetBooleanProperties("getClaimed()", claimed));
    }

    /**
     * States whether the JavaPOS device object is on-line.
     *
     * @return true, if operation succeeded
     *
     * @throws JposException the jpos exception

     */
    public boolean getDeviceEnabled() throws JposException {
        return returnGetBooleanProperties("getDeviceEnabled()", deviceEnabled);
    }

    /**
     * States whether the device service allows delivery of events.
     *
     * @return true, Freeze Events
     *
     * @throws JposException the jpos exception

     */
    public boolean getFreezeEvents() throws JposException {
        return (returnGetBooleanProperties("getFreezeEvents()", freezeEvents));
    }


    /**
     * The current state of the JavaPOS device object, as defined by the JposConst state constants.
     *
     * @return the state
     *
     * @throws JposException the jpos exception
     *
     * @see #JPOS_S_CLOSED
     * @see #JPOS_S_IDLE
     */
    public int getState() throws JposException {
        return (returnGetIntProperties("getState()", state));
    }



    /**
     * String data for identifying the specific device. This property contains a vendor-specific description of the
     * device.
     *
     * @return the physical device description
     *
     * @throws JposException the jpos exception
     *
     * @jposproperty
     */
    public String getPhysicalDeviceDescription() throws JposException {
        return returnGetStringProperties("getPhysicalDeviceDescription()", physicalDeviceDescription);
    }

    /**
     * Name of the physical device.
     *
     * @return the physical device name
     *
     * @throws JposException the jpos exception
     *
     * @jposproperty
     */
    public String getPhysicalDeviceName() throws JposException {
        return returnGetStringProperties("getPhysicalDeviceName()", physicalDeviceName);
    }

    /**
     * Flag that is <tt>true</tt> when the device firmware version can be compared to the version of an update file.
     *
     * @return the cap compare firmware version
     *
     * @throws JposException the jpos exception

     */
    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return (returnGetBooleanProperties("getCapCompareFirmwareVersion()", capCompareFirmwareVersion));
    }


    /**
     * Flag that is <tt>true</tt> when this device can update its firmware using file-based resources.
     *
     * @return the cap update firmware
     *
     * @throws JposException the jpos exception

     */
    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        return (returnGetBooleanProperties("getCapUpdateFirmware()", capUpdateFirmware));
    }

    /**
     * Flag that is <tt>true</tt> when the device can report statistics that are defined and managed by the device
     * itself.
     *
     * @return the cap statistics reporting
     *
     * @throws JposException the jpos exception

     */
    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        return (returnGetBooleanProperties("getCapStatisticsReporting()", capStatisticsReporting));
    }

    /**
     * Flag that is <tt>true</tt> when the device can receive device statistics from an application.
     *
     * @return the cap update statistics
     *
     * @throws JposException the jpos exception

     */
    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        return (returnGetBooleanProperties("getCapUpdateStatistics()", capUpdateStatistics));
    }

    /**
     * The power reporting capabilities of the physical device.
     *
     * @return the cap power reporting
     *
     * @throws JposException the jpos exception

     */
    public int getCapPowerReporting() throws JposException {
        return (returnGetIntProperties("getCapPowerReporting()", capPowerReporting));
    }

    /**
     * The current power notification mode Supported values are {@link JposConst#JPOS_PN_DISABLED JPOS_PN_DISABLED}
     * <b>default</b> or {@link JposConst#JPOS_PN_ENABLED JPOS_PN_ENABLED}.
     *
     * @return the power notify
     *
     * @throws JposException the jpos exception

     */
    public int getPowerNotify() throws JposException {
        return (returnGetIntProperties("getPowerNotify()", powerNotify));
    }

    /**
     * Returns {@link JposConst#JPOS_PS_UNKNOWN JPOS_PS_UNKNOWN} while power notification is disabled, otherwise the
     * value of {@link #powerState}.
     * <p>
     * the derived classes are responsible for enabling/disabling.
     *
     * @return the power state
     *
     * @throws JposException the jpos exception

     */
    public int getPowerState() throws JposException {
        // While notification is disabled the stored powerState is never reported.
        if (JPOS_PN_DISABLED == powerNotify) {
            // not enabled always unknown
            return (returnGetIntProperties("getPowerState()", JPOS_PS_UNKNOWN));
        }
        return (returnGetIntProperties("getPowerState()", powerState));
    }

    //
    // POS Properties...
    //
    /**
     * Number of items in the input data queue.
     *
     * @return the data count
     *
     * @throws JposException the jpos exception

     */
    public int getDataCount() throws JposException {
        return (returnGetIntProperties("getDataCount()", dataCount));
    }

    /**
     * Whether data events are enabled.
     *
     * @return the data event enabled
     *
     * @throws JposException the jpos exception

     */
    public boolean getDataEventEnabled() throws JposException {
        return (returnGetBooleanProperties("getDataEventEnabled()", dataEventEnabled));
    }


    /**
     * The AutoDisable property.
     *
     * @return the auto disable
     *
     * @throws JposException the jpos exception

     */
    public boolean getAutoDisable() throws JposException {
        return (returnGetBooleanProperties("getAutoDisable()", autoDisable));
    }



    /**
     * Identifier of the asynchronous output request A successful output request generates an event whose
     * <tt>EventID</tt> value is specified by this property.
     *
     * @return the output id
     *
     * @throws JposException the jpos exception

     */
    public int getOutputID() throws JposException {
        return (returnGetIntProperties("getOutputID()", outputID));
    }



    /**
     * Helper method for the get-properties: traces the name and the returned value.
     *
     * @param Name the name
     * @param value the value
     *
     * @return the int
     *
     * @throws JposException never thrown here
     */
    protected int returnGetIntProperties(String Name, int value) throws JposException {
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, Name);
        }
        int i;

        i = value;
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, "returns " + i);
        }

        return i;
    }

    /**
     * Helper method for the get-properties: traces the name and the returned value.
     *
     * @param Name the name
     * @param value the value
     *
     * @return the boolean
     *
     * @throws JposException never thrown here
     */
    protected boolean returnGetBooleanProperties(String Name, boolean value) throws JposException {
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, Name);
        }
        boolean b;

        b = value;
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, "returns " + b);
        }

        return b;
    }

    /**
     * Helper method for the get-properties: traces the name and the returned value.
     *
     * @param Name the name
     * @param value the value
     *
     * @return the string
     *
     * @throws JposException never thrown here
     */
    protected String returnGetStringProperties(String Name, String value) throws JposException {
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, Name);
        }
        String s;

        s = value;
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, "returns \"" + s + '\"');
        }

        return s;
    }

    /**
     * Helper method for the get-properties: returns a copy of the first <code>len</code> bytes of the value and traces
     * it.
     *
     * @param Name the name
     * @param value the value
     * @param len the len
     *
     * @return the byte[]
     *
     * @throws JposException never thrown here
     */
    protected byte[] returnGetByteArrayProperties(String Name, byte[] value, int len) throws JposException {
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, Name);
        }
        byte[] b;

        // len must not exceed value.length or arraycopy throws. A negative len throws when the
        // array is created.
        b = new byte[len];
        // With len 0 an empty array is returned and value is never read, so it may then be null.
        if (len > 0) {
            System.arraycopy(value, 0, b, 0, len); // value muss auch eine immer
                                                   // gültige größe haben !!!!
        }
        if (trace.isOn(1, 1)) {
            // new String(b) decodes with the platform charset, so the trace text can differ from
            // the raw bytes.
            trace.println(1, 1, "returns (bytearray:len=" + b.length + ", \""
                    + new String(b) + "\")");
        }

        return b;
    }

    /**
     * Helper method for the get-properties: returns a copy of the first <code>len</code> bytes of the value, each byte
     * increased by <code>addOffset</code>, and traces it.
     *
     * @param Name the name
     * @param value the value
     * @param len the len
     * @param addOffset the add offset
     *
     * @return the byte[]
     *
     * @throws JposException never thrown here
     */
    protected byte[] returnGetByteArrayProperties(String Name, byte[] value, int len, int addOffset)
            throws JposException {
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, Name);
        }
        byte[] b;
        int i;

        b = new byte[len];
        if (len > 0) {
            if (addOffset == 0) {
                System.arraycopy(value, 0, b, 0, len); // value muss auch eine immer
                                                       // gueltige groesse haben !!!!
            } else {
                for (i = 0; i < len; ++i) {
                    // The sum wraps within a byte: 0x7F + 1 gives -128 (0x80).
                    b[i] = (byte)(value[i] + addOffset);
                }
            }
        }
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, "returns (bytearray:len=" + b.length + ", \""
                    + new String(b) + "\")");
        }

        return b;
    }

    /**
     * Wrap the given DCAL {@link JposException} with the additional text, trace it and throw it.
     *
     * @param je the je
     * @param addText the additional text
     *
     * @throws JposException the jpos exception
     */
    protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException {
        // Error code and extended code are kept. Only the message gains the "DCAL error:" prefix
        // and the text passed in.
        traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "DCAL error:"
                + addText + ':' + je.getMessage()));
    }

    /**
     * send the given {@link JposException} to the caller and trace it before
     *
     * @param je the je
     *
     * @throws JposException the jpos exception
     */
    protected void traceAndThrowJposException(JposException je) throws JposException {
        String s;

        if (trace.isOn(1, 4)) {
            // The name lookup runs only when trace level (1, 4) is on. The exception is thrown
            // either way.
            switch (je.getErrorCode()) {
                case JPOS_SUCCESS:
                    s = "JPOS_SUCCESS";
                    break;
                case JPOS_E_CLOSED:
                    s = "JPOS_E_CLOSED";
                    break;
                case JPOS_E_CLAIMED:
                    s = "JPOS_E_CLAIMED";
                    break;
                case JPOS_E_NOTCLAIMED:
                    s = "JPOS_E_NOTCLAIMED";
                    break;
                case JPOS_E_NOSERVICE:
                    s = "JPOS_E_NOSERVICE";
                    break;
                case JPOS_E_DISABLED:
                    s = "JPOS_E_DISABLED";
                    break;
                case JPOS_E_ILLEGAL:
                    s = "JPOS_E_ILLEGAL";
                    break;
                case JPOS_E_NOHARDWARE:
                    s = "JPOS_E_NOHARDWARE";
                    break;
                case JPOS_E_OFFLINE:
                    s = "JPOS_E_OFFLINE";
                    break;
                case JPOS_E_NOEXIST:
                    s = "JPOS_E_NOEXIST";
                    break;
                case JPOS_E_EXISTS:
                    s = "JPOS_E_EXISTS";
                    break;
                case JPOS_E_FAILURE:
                    s = "JPOS_E_FAILURE";
                    break;
                case JPOS_E_TIMEOUT:
                    s = "JPOS_E_TIMEOUT";
                    break;
                case JPOS_E_BUSY:
                    s = "JPOS_E_BUSY";
                    break;
                case JPOS_E_EXTENDED:
                    s = "JPOS_E_EXTENDED";
                    break;
                default:
                    s = "unknown JPOS error";
                    break;
            }
            trace.println(1, 4, "throws JposException(errorCode = "
                    + je.getErrorCode() + " = " + s + ", errorCodeExtended = " + je.getErrorCodeExtended() + ", Msg = "
                    + je.getMessage() + ")");
        }
        // This method always throws, even for JPOS_SUCCESS. Callers rely on code after the call
        // not being reached.
        throw je;
    }

    /**
     * Throw illegal exception.
     *
     * @param text the text
     *
     * @throws JposException the jpos exception
     */
    protected void throw_ILLEGAL_Exception(String text) throws JposException {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, text));
    }

    // Hardware-Events...
    private WNBaseServiceEventQueue Queue = null; // Callback Queue

    protected static int eventThreadFinalizationDelay;

    //
    // setup for the static part
    //
    static {
        // optional delay, read from the system property WNTest.eventThreadFinalizationDelay
        eventThreadFinalizationDelay = 0;
        // A missing or non-numeric property makes parseInt throw, and the delay stays 0.
        try {
            eventThreadFinalizationDelay = Integer.parseInt(System.getProperty("WNTest.eventThreadFinalizationDelay"));
        } catch (Exception e) {
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Start event thread.
     */
    protected void startEventThread() {
        startEventThread(null);
    }

    /**
     * Start event thread.
     *
     * @param name
     *        the name
     * @param maxNum
     *        the max num
     */
    protected void startEventThread(String name, int maxNum) {
        // Without an event queue chosen in the constructor this does nothing, and the event
        // methods below then see no queue.
        if (!withEventQueue)
            return;

        // Each call creates a new queue thread. Call stopEventThread first when restarting, since
        // the old reference is overwritten here.
        Queue = new WNBaseServiceEventQueue(this, maxNum);

        if (name != null)
            Queue.setName(name);
        // Reset before start() so the new thread does not end right away.
        Queue.threadShouldFinish = false;
        Queue.start();
    }

    /**
     * Start event thread.
     *
     * @param name
     *        the name
     */
    protected void startEventThread(String name) {
        if (!withEventQueue)
            return;

        Queue = new WNBaseServiceEventQueue(this);
        if (name != null)
            Queue.setName(name);
        Queue.threadShouldFinish = false;
        Queue.start();
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Terminate the Event-Thread.
     * <p>
     * Sets the finish flag, wakes up the thread with notify() and waits until it has ended.
     */
    protected void stopEventThread() {
        if (!withEventQueue)
            return;

        if (Queue != null) {
            // The flag is set before notify() so the woken thread sees that it should end, not
            // just that events arrived.
            Queue.threadShouldFinish = true; // Terminate.
            synchronized (Queue) {
                // notify() requires holding the monitor of Queue. Without the synchronized block
                // it throws IllegalMonitorStateException.
                Queue.notify();
            }
            try {
                // Waits until the event thread has finished. An interrupt ends the wait early, and
                // the reference is dropped regardless.
                Queue.join();
            } catch (InterruptedException ije) {
            }
            Queue = null;
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Wake up event Thread if there is any Event's in the Queue.
     */
    protected void checkEvents() {
        if (Queue == null)
            return;
        synchronized (Queue) {
            // Same monitor rule as in stopEventThread. A thread that is not waiting simply misses
            // this notify.
            Queue.notify();
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * return the number of Events in the Eventqueue.
     *
     * @return the number of events
     */
    protected int getNumberOfEvents() {
        if (Queue == null)
            return (0);
        return (Queue.eventEvents.getSize());
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Clear output events. Remove possible Output related events.
     *
     * @see #clearInputEvents
     */
    protected void clearOutputEvents() {
        if (Queue == null)
            return;
        // eventEvents and eventObjects are parallel lists: the event at index i belongs to the
        // object at index i. Removals must stay on the same lock as putEvent so both lists change
        // together.
        synchronized (Queue.eventObjects) {
            JposEvent e;
            ErrorEvent ee;
            Object o;
            int i;
            int max;
            boolean doRemove;

            max = Queue.eventEvents.getSize();
            // i is not advanced after a removal, because the next entry moves down into index i.
            // max shrinks so the loop stops at the new end.
            for (i = 0; i < max;) {
                doRemove = false;
                e = (JposEvent)Queue.eventEvents.peekElement(i);
                if (e instanceof OutputCompleteEvent) {
                    doRemove = true;
                }
                if (e instanceof ErrorEvent) {
                    ee = (ErrorEvent)e;
                    // Only error events with output locus go. Input and other error events stay
                    // queued.
                    if (ee.getErrorLocus() == JPOS_EL_OUTPUT) {
                        doRemove = true;
                    }
                }
                if (doRemove) { // Remove Output related Events
                    // The event and its object at index i are removed together to keep the two
                    // lists aligned.
                    Queue.eventEvents.removeElement(e);
                    o = Queue.eventObjects.peekElement(i);
                    Queue.eventObjects.removeAt(i);
                    max -= 1;
                } else
                    ++i;
            }
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Clear all input events. Remove possible Input related events.
     *
     * @see #clearOutputEvents
     */
    protected void clearInputEvents() {
        if (Queue == null)
            return;
        synchronized (Queue.eventObjects) {
            ErrorEvent ee;
            JposEvent e;
            Object o;
            int i;
            int max;
            boolean doRemove;

            max = Queue.eventEvents.getSize();
            for (i = 0; i < max;) {
                doRemove = false;
                e = (JposEvent)Queue.eventEvents.peekElement(i);
                if (e instanceof DataEvent) {
                    doRemove = true;
                }
                if (e instanceof ErrorEvent) {
                    ee = (ErrorEvent)e;
                    // Both input loci count as input related. Output error events remain in the
                    // queue.
                    if (ee.getErrorLocus() == JPOS_EL_INPUT || ee.getErrorLocus() == JPOS_EL_INPUT_DATA) {
                        doRemove = true;
                    }
                }
                if (doRemove) { // Remove Data related Events
                    Queue.eventEvents.removeElement(e);
                    o = Queue.eventObjects.peekElement(i);
                    Queue.eventObjects.removeAt(i);
                    max -= 1;
                } else
                    ++i;
            }
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Clear all events in Queue.
     */
    protected void clearAllEvents() {
        if (Queue == null)
            return;
        synchronized (Queue.eventObjects) {
            // Both parallel lists are emptied under one lock so they stay the same length.
            Queue.eventObjects.removeAllElements();
            Queue.eventEvents.removeAllElements();
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Puts the event and its additional data into the queue and wakes up the event thread.
     *
     * @param event the event
     * @param eventObject the additional data of the event
     * @return the result of putting the event, <tt>false</tt> if there is no queue
     */
    protected boolean putEvent(JposEvent event, Object eventObject) {
        if (Queue == null)
            return (false);

        boolean b = false;
        // The object is put before the event, and both happen under the same lock. Their indexes
        // therefore always pair up for the event thread and for the clear methods.
        synchronized (Queue.eventObjects) { // An dieser Stelle ist synchronized Wichtig !!!
            Queue.eventObjects.putElement(eventObject);
            b = Queue.eventEvents.putElement(event);

            if (queueDebug) {
                System.out.println("Input-Queue.putEvent:");
                for (int i = 0; i < Queue.eventObjects.getSize(); ++i) {
                    System.out.println("\t\t" + i + ' ' + Queue.eventObjects.peekElement(i));
                }
            }
        }
        // The event thread is woken after the lock on eventObjects is released.
        checkEvents();
        return b;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Input-Event-Queue full?.
     *
     * @return true, if event queue is full or there is no queue
     */
    protected boolean eventQueueIsFull() {
        // No queue counts as full, so callers do not try to put events.
        if (Queue == null) {
            return true;
        }

        synchronized (Queue.eventObjects) {
            // Checked under the same lock as putEvent so the answer matches the current list.
            return (Queue.eventObjects.isFull());
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // JavaPOS.ServiceClass (WNADS_ServiceClass)
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Pre Processing/Filtering des DataEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the data event
     * @return true, if pre data event
     */
    protected boolean preDataEvent(Object obj, DataEvent e) {
        return (true);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Post Processing des DataEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the data event
     */
    protected void postDataEvent(Object obj, DataEvent e) {


        return;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Pre Processing/Filtering des ErrorEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the error event
     * @return true, if pre error event
     */
    protected boolean preErrorEvent(Object obj, ErrorEvent e) {


        return (true);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Post Processing des ErrorEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the error event
     */
    protected void postErrorEvent(Object obj, ErrorEvent e) {


        return;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Pre Processing/Filtering des OutputCompleteEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the output complete event
     * @return true, if pre output complete event
     */
    protected boolean preOutputCompleteEvent(Object obj, OutputCompleteEvent e) {


        return (true);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Post Processing des OutputCompleteEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the output complete event
     */
    protected void postOutputCompleteEvent(Object obj, OutputCompleteEvent e) {


        return;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Pre Processing/Filtering des StatusUpdateEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the status update event
     * @return true, if pre status update event
     */
    protected boolean preStatusUpdateEvent(Object obj, StatusUpdateEvent e) {


        return (true);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Post Processing des StatusUpdateEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the status update event
     */
    protected void postStatusUpdateEvent(Object obj, StatusUpdateEvent e) {


        return;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Pre Processing/Filtering des DirectIOEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the DirectIO-Event
     * @return true, if pre direct io event
     */
    protected boolean preDirectIOEvent(Object obj, DirectIOEvent e) {


        return (true);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /**
     * Post Processing des DirectIOEvents innerhalb des Service-Threads.
     *
     * @param obj the obj
     * @param e the DirectIO-Event
     */
    protected void postDirectIOEvent(Object obj, DirectIOEvent e) {


        return;
    }




    // --------------------------------------------------------------------------
    //
    // Hilfsroutinen
    //
    // --------------------------------------------------------------------------
    /**
     * Transform a {@link String} containing c-like hex codes ("\xab\x01") to a byte array.
     *
     * @param s the s
     *
     * @return the byte[]
     */
    protected static byte[] transformToByteArray(String s) {
        byte[] b, bret;
        int i;
        int idx;
        int val, hi, lo;

        // Each input char yields at most one byte, so s.length() is an upper bound. The array is
        // cut to the real length at the end.
        b = new byte[s.length()];
        for (idx = 0, i = 0; i < s.length() && idx < b.length; ++i) {
            if (s.charAt(i) != '\\') {
                // The cast keeps only the low 8 bits of the char, so only chars up to 0xFF come
                // through unchanged.
                b[idx++] = (byte)(s.charAt(i));
            } else {
                // An escape needs "x" plus two more chars. Otherwise the backslash is dropped with
                // nothing written, and the chars after it are taken literally. For example,
                // backslash followed by "n" yields just 'n'.
                if (i + 3 < b.length && s.charAt(i + 1) == 'x') {
                    hi = s.charAt(i + 2);
                    lo = s.charAt(i + 3);
                    i = i + 3;
                    // A char that is not a hex digit counts as 0. "\x4G" therefore gives 4 * 16 +
                    // 0 = 0x40.
                    val = 0;
                    if (hi <= '9' && hi >= '0') {
                        val = hi - '0';
                    } else if (hi <= 'f' && hi >= 'a') {
                        val = hi + 10 - 'a';
                    } else if (hi <= 'F' && hi >= 'A') {
                        val = hi + 10 - 'A';
                    }
                    // Worked number: "\x1b" gives 1 * 16 + 11 = 27.
                    val = val * 16;
                    if (lo <= '9' && lo >= '0') {
                        val += lo - '0';
                    } else if (lo <= 'f' && lo >= 'a') {
                        val += lo + 10 - 'a';
                    } else if (lo <= 'F' && lo >= 'A') {
                        val += lo + 10 - 'A';
                    }
                    // Values above 127 are stored as negative bytes, so "\xff" becomes -1.
                    b[idx++] = (byte)val;
                }
            }
        }
        bret = new byte[idx];
        // Only the filled part is returned. An empty input gives an empty array.
        System.arraycopy(b, 0, bret, 0, idx);
        return (bret);
    }

    /**
     * Transform a byte array to a {@link String}, bytes up to 0x20 and negative bytes are written as c-like hex codes
     * ("\xab\x01").
     *
     * @param b the b
     *
     * @return the string
     */
    protected static String transformFromByteArray(byte[] b) {
        if (b == null) {
            return ("<null>");
        }
        // A null array gives "<null>" and not an exception.
        return (transformFromByteArray(b, 0, b.length));
    }

    /**
     * Transform a part of a byte array to a {@link String}, bytes up to 0x20 and negative bytes are written as c-like
     * hex codes ("\xab\x01").
     *
     * @param b the b
     * @param offset the offset
     * @param len the len
     *
     * @return the string
     */
    protected static String transformFromByteArray(byte[] b, int offset, int len) {
        int i;
        String s;
        StringBuffer sb;

        sb = new StringBuffer();
        if (b == null) {
            return ("<null>");
        }
        // offset + len must stay within the array or indexing throws.
        for (i = offset; i < offset + len; ++i) {
            // Space (0x20), control bytes and negative bytes (0x80 to 0xFF) are written as
            // escapes. For example, byte -1 gives "\xff" and 0x0A gives "\x0a".
            if (b[i] > 0x20) {
                sb.append((char)(b[i]));
            } else {
                sb.append("\\x");
                s = Integer.toHexString(b[i] & 0xff);
                if (s.length() == 1) {
                    sb.append("0");
                }
                sb.append(s);
            }
        }
        return (sb.toString());
    }

    /**
     * Transform a part of a byte array to a {@link String} of two-digit hex values, each followed by a blank.
     *
     * @param b the b
     * @param offset the offset
     * @param len the len
     *
     * @return the string
     */
    protected static String transformFromByteArray2(byte[] b, int offset, int len) {
        int i, val;
        String s;
        StringBuffer sb;

        sb = new StringBuffer();
        if (b == null) {
            return ("<null>");
        }
        for (i = offset; i < offset + len; ++i) {
            val = b[i] & 0xff;
            // Single hex digits are padded. {0x0A, 0xFF} gives "0a ff ", including the trailing
            // blank.
            s = Integer.toHexString(val);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
            sb.append(" ");
        }
        return (sb.toString());
    }

    /**
     * This Method implements pattern matching as used for scan filters. Pattern and string are interpreted as byte
     * arrays; only ".", "*" and "[...]" are pattern matching characters, other characters have to match exactly.
     * <ul>
     * <li>"." = accepts any single byte
     * <li>"*" = accepts all following bytes
     * <li>"[...]" = accepts a byte only if it fits into this set; a "-" between two characters accepts that range of
     * characters and a leading "^" inverts the set
     * </ul>
     *
     * @param pattern
     *        <b>Pattern</b> to be verified.
     * @param theString
     *        <b>String</b> to be matched.
     * @param theStringOffset
     *        Offset in theString.
     * @param theStringLen
     *        Number of Bytes from theStringOffset to match against pattern
     *
     * @return <code>1</code> if the string matches, <code>0</code> if it does not match, the negative index of an
     *         unclosed "[" in the pattern otherwise
     */
    static int compareStringPattern(byte[] pattern, byte[] theString, int theStringOffset, int theStringLen) {
        int pi, si;
        int pi_last;
        int pch, pch_next, ch;
        boolean doesFit;
        boolean shouldMatch;
        int pi_max;

        // Each pass consumes one byte of the string and one element of the pattern. For pattern
        // "A[0-9]." the string "A5x" gives 1, while "A5" gives 0 because "." is left over.
        for (si = 0, pi = 0; si < theStringLen; ++si) {
            // The pattern is used up while string bytes remain, so there is no match.
            if (pi >= pattern.length) {
                return 0; // more characters in String than in pattern
            }
            // "*" accepts whatever bytes are still left. An empty remainder is handled after the
            // loop.
            if ((pch = pattern[pi]) == '*')
                return 1; // match!!! (despite of chars left)
            ch = theString[theStringOffset + si];
            if (pch == '.') {
                ++pi;
                continue;
            }
            if (pch == '[') {
                doesFit = false;
                shouldMatch = true;
                // Find the closing "]" for the set that opens at pi. The set is read from pi up to
                // that bracket, and no deeper nesting is recognised.
                for (pi_max = -1, pi_last = pi; pi_last < pattern.length; ++pi_last) {
                    if (pattern[pi_last] == ']') {
                        pi_max = pi_last;
                        break;
                    }
                }
                // An unclosed "[" gives the negative index of that bracket. For the pattern "AB[0"
                // this is -2, so callers can tell it apart from a plain 1 or 0.
                if (pi_max < 0)
                    return -pi; // position
                // A "^" right after "[" inverts the set. pi moves onto the "^", so the scan below
                // starts there.
                if ((pch = pattern[pi + 1]) == '^') {
                    shouldMatch = false;
                    ++pi;
                }
                for (pi_last = pi; pi_last < pi_max; ++pi_last) { // Bereich
                                                                  // bereichsweise
                    pch = pattern[pi_last];
                    // "x-y" is an inclusive range. The comparison uses signed byte values, so
                    // bytes from 0x80 upwards are negative and sort below every ASCII character.
                    if ((pch_next = pattern[pi_last + 1]) == '-') { // es sind
                                                                    // einige
                                                                    // Zeichen im
                                                                    // Bereich
                        pi_last += 2;
                        pch_next = pattern[pi_last];
                        if (ch >= pch && ch <= pch_next) {
                            doesFit = true;
                            break;
                        }
                    } else if (pch == ch) { // Match mit normaler Zeichenkette
                        doesFit = true;
                        break;
                    }
                }
                // pi now points at the closing "]". The "++pi" in the branches below steps past
                // it, so the whole set counts as one pattern element for one string byte.
                pi = pi_max; // auf das schliessende "]" setzen
                if (shouldMatch) {
                    if (doesFit) {
                        ++pi;
                        continue;
                    } // Bereichs-Response gescheitert -> Match
                      // unsuccessful
                } else if (doesFit) {
                    return 0; // Matche, obwohl es nicht vorhanden sein soll
                } else {
                    ++pi;
                    continue;
                }

                // Plain set without a fitting byte: the string does not match.
                return 0;
            }
            if (pch != ch)
                return 0;
            ++pi; // Zeiger auf nächstes Zeichen in Pattern / Diff String
        }
        // String ist abgearbeitet: nur ein Match, wenn auch das Pattern
        // vollstaendig abgearbeitet wurde
        if (pi >= pattern.length || pattern[pi] == '*')
            return 1; // jopp, Pattern ist auch abgearbeitet

        // The string is used up but pattern elements other than a single "*" remain.
        return 0;
    }

    // --------------------------------------------------------------------------
    //
    // JavaPOS.ServiceClass
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /* Generic */
    /**
     * Checks the state of the device; the health check itself is not supported here, only
     * {@link #checkHealthText} is set.
     *
     * @param level CHECK_HEALTH_INTERNAL = 1, CHECK_HEALTH_EXTERNAL = 2 or CHECK_HEALTH_INTERACTIVE = 3
     *
     * @throws JposException All JavaPOS exceptions are reported in an exception.
     *
     * @see jpos.events.ErrorEvent
     */
    public void checkHealth(int level) throws JposException {
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, "checkHealth(level = " + level + ")");
        }
        // The checks run in this order, so the first failing condition decides the error code
        // reported.
        if (state == JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "checkHealth: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"));
        }
        if (!deviceEnabled) {
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "checkHealth: device disabled"));
        }
        if (state != JPOS_S_IDLE) {
            traceAndThrowJposException(new JposException(JPOS_E_BUSY, "checkHealth: printer busy"));
        }

        switch (level) {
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
                // The text is set before the exception, so CheckHealthText shows the rejected
                // level afterwards.
                checkHealthText = "unknown level for health check";
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth: unknown level"));
                break;
        }
    }

    /**
     * Support for vendor specific commands. Not supported here: always throws a JposException.
     *
     * @param command the command ID
     * @param data the data field
     * @param object the object field
     *
     * @throws JposException All JavaPOS exceptions are reported in an exception.
     */
    public void directIO(int command, int[] data, Object object) throws JposException {
        if (trace.isOn(1, 1)) {
            trace.println(1, 1, "directIO(command = " + command + ", ...)");
        }
        if (state == JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "directIO: device closed"));
        }

        // Every call that passes the closed check ends here with JPOS_E_ILLEGAL.
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO: not supported"));
    }

}
