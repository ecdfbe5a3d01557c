package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService113;

/**
 * JavaPOS device service for the ToneIndicator. The tones are played by the built-in beeper or, on Linux, by an
 * executable configured in the service configuration.
 */
public class WNToneIndicator extends ADSBase0113dToneIndicator implements ToneIndicatorService113, JposConst {

    /**
     * The revision and date keywords are parsed into the text of getDeviceServiceDescription.
     */
    public static final String SVN_REVISION = "$Revision: 5698 $";
    public static final String SVN_DATE =     "$LastChangedDate:: 2011-05-12 19:09:53#$";

    private static boolean debug = false;
    static {
        try {
            // Boolean.getBoolean is true only for the property value "true". If the property
            // cannot be read, debug stays false.
            debug = Boolean.getBoolean("WNJavaPOS.debug.ds.ToneIndicator");
        } catch(SecurityException e) {}    
    }

    protected final static String traceModule = "DS-" + WNToneIndicator.class.getSimpleName();

    protected boolean asyncMode;
    protected boolean capPitch;
    protected boolean capVolume;
    protected int interToneWait;
    protected int tone1Duration; 
    protected int tone1Pitch;
    protected int tone1Volume;
    protected int tone2Duration;
    protected int tone2Pitch;
    protected int tone2Volume;

    protected boolean clearRunningJob;
    protected static int eventThreadFinalizationDelay = 0;

    static {
        try
        {
            // A missing property makes parseInt throw, so the delay stays 0.
            eventThreadFinalizationDelay = Integer.parseInt(System.getProperty("WNTest.eventThreadFinalizationDelay"));
        }
        catch (Exception e)
        {
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    /**
     * Creates the WNToneIndicator, configures the logger for that WNToneIndicator class
     */
    public WNToneIndicator() {
        super(traceModule, WNToneIndicator.class.getName(), true);
        initializeMembers();
    }

    /**
     * Creates the WNToneIndicator using the given logger.
     */
    public WNToneIndicator(WNLogger logger) {
        super(logger, true);
        initializeMembers();
    }

    public int beep(int duration, int frequency)   {
    	if (execName==null)
    		return Beeper.beep(duration, frequency);
    	
    	try {
			
			// The command line is "<executable> <frequency> <duration> debug". Frequency comes
			// before duration here, which is the reverse of this method's parameter order. For
			// example, beep(200, 440) runs "<executable> 440 200 debug".
			Process p = Runtime.getRuntime().exec(""+execName+" "+frequency+ " "+duration + " debug");
			p.waitFor();
			if (logger.isDebugEnabled()) {
		        String o_result = "";
				try {
			        InputStream o = p.getInputStream();
			        int c = 0;
			        while ((c = o.read()) >= 0) {
			        	o_result += (char) c;
			        }
				} catch (Exception ee) {
					o_result += " Exception" + ee.getMessage();
				}
				if (o_result.length()>0) logger.debug("Beep: %s", o_result);
			}
			// The executable's exit code is the result. The async thread treats any nonzero result
			// as an error code and reports it in an ErrorEvent, so the executable must exit with 0
			// on success.
			return p.exitValue();
			
		} catch (Exception e) {
			logger.error("Beep: %s", e.getMessage());
		}
    	// -1 is returned when the process cannot be started or waited for, and it counts as an
    	// error like any other nonzero result.
    	return -1;
    }

    private String execName = null;
    WNToneIndicatorAsyncThread ta = null;
    WNToneIndicatorEventThread te = null;

    /**
     * Initializes the fields of this WNToneIndicator with default values in the open() method of a WNToneIndicator.
     */
    protected void initializeMembers() {

        // initializes fields of the base class:
        checkHealthText = "";
        claimed = false;
        deviceEnabled = false;
        freezeEvents = false;
        outputID = 0;
        physicalDeviceDescription = "";
        physicalDeviceName = "";
        state = JPOS_S_CLOSED;
        capPowerReporting = JPOS_PR_NONE;
        powerNotify = JPOS_PN_DISABLED;
        powerState = JPOS_PS_UNKNOWN;
        callbacks = null;

        asyncMode = false;
        capPitch = true;
        capVolume = false;
        interToneWait = 0;
        tone1Duration = 0; 
        tone1Pitch = 0;
        tone1Volume = 0;
        tone2Duration = 0;
        tone2Pitch = 0;
        tone2Volume = 0;

        clearRunningJob = false;
    }


    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        logger.debug("setDeviceEnabled(%b)", deviceEnabled);
        // Setting the current value again is a no-op.
        if (this.deviceEnabled == deviceEnabled) {
            logger.info("device already %s", (this.deviceEnabled ? "enabled" : "disabled"));
            return;
        }
         
        if (deviceEnabled == false)
             {   
            // Disable device
            this.deviceEnabled = false;
            // Makes a running performSound stop at its next tone boundary so that the join below
            // can finish.
            clearRunningJob = true;
    
            if (ta!=null) {
                // ShouldFinish is set before the notify so the woken async thread sees it and
                // leaves run().
                ta.ShouldFinish = true;
                synchronized (ta) {
                    ta.notify();
                }
                try {
                    ta.join();  // Wait exactly for 1 Thread. But NOT failsafe!!!
                } catch (InterruptedException ie) {}
            }
    
            synchronized (te) {
                te.ClearAll();
            }


            logger.debug("setDeviceEnabled() returns.");
            return;
            }
        else {
            // Enable device
            this.deviceEnabled = true;
    
    
            synchronized (te) {
                te.ClearAll();
            }
    
            // A new async thread is started on every enable. The previous one was ended by the
            // disable branch.
            ta = new WNToneIndicatorAsyncThread (this);
    
            ta.start();
    
            logger.debug("setDeviceEnabled() returns.");
        }
    }

    /**
     * Provides the textual name of WNToneIndicator.
     * 
     * @return description for the WNToneIndicator
     * @throws JposException 
     */
    @Override
    public String getDeviceServiceDescription() throws JposException {
        logger.debug("getDeviceServiceDescription()");
        String description = "Acme Retail JavaPOS ToneIndicator Device Service, ";
        // The patch number is the version minus 1013000. For example, 1013005 gives "version
        // 1.13.5".
        description += "version 1.13." + (getDeviceServiceVersion() - 1013000)
                        + " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")"; 
        description += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
        description += ", © Acme Retail 1998-2009";
        logger.debug("returns deviceServiceDescription = \"%s\"", description);
        return description;
    }


    public int getDeviceServiceVersion() throws JposException {
        logger.debug("getDeviceServiceVersion()");
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        // A manifest version of 0 falls back to 1013000, which is version 1.13.0.
        dsVersion = dsVersion == 0 ? 1013000 : dsVersion;
        logger.debug("returns deviceServiceVersion = %d", dsVersion);
        return dsVersion;
    }

    /**
     * Freeze or unfreeze all events. If set to true, stops all of the device's asynchronous event
     * notifications until set to false.
     * 
     * @param freezeEvents
     *            true = freezes events to the application until freezeEvents is set to false; false = begins sending
     *            events to the application, including any events that have queued since freezeEvents was set to true.
     * @exception JposException
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        logger.debug("setFreezeEvents(%b)", freezeEvents);
        this.freezeEvents = freezeEvents;
        if (freezeEvents == false && te != null) {
            // Wakes the event thread so events queued while frozen are delivered.
            te.putEvent(null);
        }
    }

    /**
     * Opens a connection from an application to the WNToneIndicator. This is the first of the required sequence of
     * methods that must be called before a WNToneIndicator can be used.
     * <p>
     * This method reads the service configuration, sets the physicalDeviceDescription and physicalDeviceName
     * property values and starts the event thread.
     * <p>
     * This method does not communicate with the physical ToneIndicator.
     * 
     * @param logicalName
     *            The logical name of the WNToneIndicator.
     * @param cb
     *            The ToneIndicatorService.EventCallbacks object.
     * @exception JposException
     *                <li>with error code JPOS_E_NOEXIST: if the service configuration for the logical name can't be
     *                created.
     */

    public void open(String logicalName, EventCallbacks cb) throws JposException {
        // The logger name is derived from the logical name. For example, "TI1" gives
        // "ToneIndicator.TI1.DS".
        logger = WNLibLoggerFactory.getLogger(loggerBaseName(logicalName), WNToneIndicator.class.getName());
        logger.debug("open(logicalName = \"%s\", ...)", logicalName);

        // Resets all properties so a reopen does not inherit state from an earlier session.
        initializeMembers();

        this.callbacks = cb;
        OSServiceConfiguration serviceConfiguration = null;
        try {
            // The configuration key is "service.ToneIndicator.<logicalName>".
            serviceConfiguration = new OSServiceConfiguration("service.ToneIndicator." + logicalName);
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_NOEXIST, "open: can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalName + "' not found."  + e.getMessage()));
        }
        this.physicalDeviceDescription = "ToneIndicator, logicalName=" + logicalName + ", " + serviceConfiguration.getValue("productDescription");
        this.physicalDeviceName = "ToneIndicator";
        String executableName = serviceConfiguration.getValue("useExecutable");
        // The executable is used only on Linux and only if the file exists. Otherwise beep() falls
        // back to the built-in Beeper.
        if (executableName != null)
        	if (System.getProperty("os.name").toLowerCase().startsWith("linux"))	
	        	try {
	        		File file = new File(executableName);
	        		if (file.exists())
	        			execName = executableName;
				} catch (Exception e) {
				}

        this.state = JPOS_S_IDLE;
        // The event thread lives from open to close, while the async thread lives only while the
        // device is enabled.
        this.te = new WNToneIndicatorEventThread(this);
        this.te.start();



        logger.debug("open() returns.");
    }

    private String loggerBaseName(String logicalName) {
        return String.format("ToneIndicator.%s.DS", logicalName);
    }

    /**
     * Closes the device. This method is called once for every open call that is made.
     * 
     * <p>
     * For the WNToneIndicator, this method causes deviceEnabled to be set to false, releases exclusive device access, if
     * necessary, and resets all properties to their defaults.
     * 
     * @exception JposException
     */
    public void close() throws JposException {
        logger.debug("close()");

        // Disable comes before release so the async thread is stopped while the device is still
        // claimed.
        if (deviceEnabled)
            setDeviceEnabled(false);
        if (claimed)
            release();
        if (te != null) {
            // The event thread is told to finish and woken, but it is not joined.
            te.ShouldFinish = true;
            synchronized (te) {
                te.notify();
            }
            te = null;
        }
        initializeMembers();

        logger.debug("close() returns.");
    }

    /**
     * Gain exclusive access to a device. No physical device is locked; the device is only marked as claimed.
     * <p>
     * The caller should set the DeviceEnabled property to true.
     * 
     * @param timeout
     *            The ms timeout for claiming the device, or -1 to wait forever
     * @exception JposException
     *                <li>with error code JPOS_E_ILLEGAL: if timeout is negative and not -1.
     */
    public void claim(int timeout) throws JposException {
        logger.debug("claim(timeout = %d)", timeout);

        if (timeout < 0 && timeout != -1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal parameter"));
        }

        // Claiming an already claimed device succeeds without change.
        if (claimed)
            return;

        // -1 (wait forever) becomes 86,400,000 ms, which is 24 hours.
        if (timeout == -1)
            timeout = 86400000;

        claimed = true;

        logger.debug("claim() returns.");
    }

    /**
     * Release exclusive access to a device, allowing other exclusive access to be obtained.
     * 
     * <p>
     * If the device is enabled, it is disabled first.
     * 
     * @exception JposException
     *                <li>with error code JPOS_E_ILLEGAL: the WNToneIndicator is not claimed.
     */
    public void release() throws JposException {
        logger.debug("release()");
        if (!claimed)
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "release: device not claimed."));

        // From JPos spec.: If the device is deviceEnabled, then the device will be disabled
        // and deviceEnabled will be set to false.
        if (deviceEnabled)
            setDeviceEnabled(false);

        claimed = false;

        logger.debug("release() returns.");
    }

    /**
     * Perform diagnostic tests on the WNToneIndicator.
     * 
     * <p>
     * Only the internal check (level one) is supported; the checkHealthText property is updated with the result.
     * 
     * @param level
     *            the health check level.
     * @exception JposException
     *                <li>with error code JPOS_E_DISABLED: if the WNToneIndicator is not enabled.
     *                <li>with error code JPOS_E_ILLEGAL: if the level is not supported or unknown.
     */
    @Override
    public void checkHealth(int level) throws JposException {
        logger.debug("checkHealth(level = %d)", level);
        if (!deviceEnabled)
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));

        switch (level) {
            case JPOS_CH_INTERNAL:
                // ToDo: Do the internal test on the ToneIndicator.
                this.checkHealthText = "internal test for ToneIndicator: successful";
                break;
            case JPOS_CH_EXTERNAL:
            // The health text is set before throwing so it describes the rejected level.
            case JPOS_CH_INTERACTIVE:
                this.checkHealthText = "this health check level for ToneIndicator is not supported";
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "level not supported"));
                break;
            default:
                this.checkHealthText = "unknown level for health check";
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "unknown level"));
        }

        logger.debug("checkHealth() returns.");
    }


    /**
     * Terminate output on the WNToneIndicator, clears all queued sounds and pending events. When output is cleared the
     * OutputID property associated with any <code>OutputComplete</code> event delivered by this WNToneIndicator must be
     * ignored by the application.
     * 
     * @exception JposException
     *                <li>with error code JPOS_E_DISABLED: if the WNToneIndicator is not enabled.
     */
    public void clearOutput() throws JposException {
        logger.debug("clearOutput()");

        if (!deviceEnabled)
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));

        this.clearRunningJob = true;
       
        if (ta != null)
        	 ta.ClearAll();
 
        if (te != null)
        	te.ClearAll();

        logger.debug("clearOutput() returns.");
    }

    /**
     * Allows low-level access to the ToneIndicator or to extend the capabilities of the JavaPOS interface, using a
     * service specific command.
     * <p>
     * 
     * This device service throws a <code>JposException</code> with error code <code>JPOS_E_ILLEGAL</code> for all
     * command codes.
     * 
     * <p>
     * <b>Note:</b> If you need additional non-standard features in this device service, we suggest that you derive a
     * class with this device service class as the base and add these features in the derived class. That way, the
     * added behaviour won't be depending on the JavaPOS device service interface (i.e. directIO), and it can be
     * accessed via the normal API of the derived class. This way it is much clearer to the users of such an API that
     * the features in question are non-standard.
     * 
     * @param command
     *            the requested command.
     * @param data
     *            a data value.
     * @param obj
     *            an object used in the command.
     * @exception JposException
     *                always, since no command codes are defined for the WNToneIndicator.
     */
    @Override
    public void directIO(int command, int[] data, Object obj) throws JposException {
        logger.debug("directIO called (command = %d, ...)", command);
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "special command " + command + " not defined"));
    }
 
    public boolean getCapPitch() throws JposException {
        return returnGetBooleanProperties("getCapPitch()", capPitch);
    }

    public boolean getCapVolume() throws JposException {
        return returnGetBooleanProperties("getCapVolume()", capVolume);
    }

    public boolean getAsyncMode() throws JposException {
        return returnGetBooleanProperties("getAsyncMode()", asyncMode);
    }

    public int getTone1Pitch() throws JposException {
        return returnGetIntProperties("getTone1Pitch()", tone1Pitch);
    }

    public int getTone1Volume() throws JposException {
        return returnGetIntProperties("getTone1Volume()", tone1Volume);
    }

    public int getTone1Duration() throws JposException {
        return returnGetIntProperties("getTone1Duration()", tone1Duration);
    }

    public int getTone2Pitch() throws JposException {
        return returnGetIntProperties("getTone2Pitch()", tone2Pitch);
    }

    public int getTone2Volume() throws JposException {
        return returnGetIntProperties("getTone2Volume()", tone2Volume);
    }

    public int getTone2Duration() throws JposException {
        return returnGetIntProperties("getTone2Duration()", tone2Duration);
    }

    public int getInterToneWait() throws JposException {
        return returnGetIntProperties("getInterToneWait()", interToneWait);
    }

    public void setAsyncMode(boolean asyncMode) throws JposException {
        logger.debug("setAsyncMode(%b)", asyncMode);
        this.asyncMode = asyncMode;
    }

    public void setTone1Pitch(int tone1Pitch) throws JposException {
        logger.debug("setTone1Pitch(%d)", tone1Pitch);
        this.tone1Pitch = tone1Pitch;
    }

    public void setTone1Volume(int tone1Volume) throws JposException {
        logger.debug("setTone1Volume(%d)", tone1Volume);
        this.tone1Volume = tone1Volume;
    }

    public void setTone1Duration(int tone1Duration) throws JposException {
        logger.debug("setTone1Duration(%d)", tone1Duration);
        this.tone1Duration = tone1Duration;
    }

    public void setTone2Pitch(int tone2Pitch) throws JposException {
        logger.debug("setTone2Pitch(%d)", tone2Pitch);
        this.tone2Pitch = tone2Pitch;
    }

    public void setTone2Volume(int tone2Volume) throws JposException {
        logger.debug("setTone2Volume(%d)", tone2Volume);
        this.tone2Volume = tone2Volume;
    }

    public void setTone2Duration(int tone2Duration) throws JposException {
        logger.debug("setTone2Duration(%d)", tone2Duration);
        this.tone2Duration = tone2Duration;
    }

    public void setInterToneWait(int interToneWait) throws JposException {
        logger.debug("setInterToneWait(%d)", interToneWait);
        this.interToneWait = interToneWait;
    }

    /**
     * Plays the tones. Arguments specify the number of tone cycles and the time to wait between
     * tone cycles. If <code>asyncMode</code> is true, the method will return immediately so that sound() will be
     * asynchronous. The application will receive an outputCompleteEvent when the sound completes.
     * 
     * @param numberOfCycles
     *            the number of tone cycles (sounds) to play (1 <= NumberOfCycles, or -1 for forever in async mode)
     * @param interSoundWait
     *            the time in ms to between cycles.
     * 
     * @throws jpos.JposException
     *             <ul>
     *             <li>with error code JPOS_E_DISABLED: if the Device is not enabled.
     *             <li>with error code JPOS_E_ILLEGAL: if NumberOfCycles &lt; 1 and not -1, or interSoundWait or
     *             InterToneWait is &lt; 0, or when asyncMode is set to false and the number of cycles is "forever."
     *             </ul>
     */
    public void sound(int numberOfCycles, int interSoundWait) throws JposException {
        logger.debug("sound(numberOfCycles = %d, interSoundWait = %d)", numberOfCycles, interSoundWait);
        if (!deviceEnabled)
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
        // -1 means forever. It is accepted only in async mode because a sync call would never
        // return.
        if (numberOfCycles <= 0 && numberOfCycles != -1)
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "sound: illegal value " + numberOfCycles + " of numberOfCycles"));
        if (!asyncMode && numberOfCycles == -1)
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "sound(sync): illegal value JPOS_FOREVER of numberOfCycles"));
        // InterToneWait is validated here because its setter accepts any value.
        if (interSoundWait < 0 || interToneWait < 0)
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "sound: illegal value of a tone waiting parameter"));


        // The flag is reset here because an earlier clearOutput, soundImmediate or disable left it
        // true, and performSound would then return at once.
        this.clearRunningJob = false;

        if (asyncMode == false) {
            // In sync mode the tones play on the caller's thread, and outputID is left unchanged.
            performSound (numberOfCycles, interSoundWait);
            }
        else {
            // Only async jobs get an output ID and a later OutputCompleteEvent.
            this.outputID = ta.putJob (numberOfCycles, interSoundWait);
            }
        logger.debug("sound() returns.");
    }

    /**
     * Stops any running or queued sound and plays one tone cycle immediately.
     * 
     * @throws jpos.JposException
     *             <ul>
     *             <li>with error code JPOS_E_DISABLED: if the Device is not enabled.
     *             </ul>
     */

    public void soundImmediate() throws JposException {
        logger.debug("soundImmediate()");

        if (!deviceEnabled)
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));

        // Same as clearOutput to stop any job
        clearRunningJob = true;
        if (ta != null)    ta.ClearAll();
        if (te != null)    te.ClearAll();
        	
        int frequency = 440;
        // Without pitch capability both tones use 440 Hz.
        if (capPitch) frequency = tone1Pitch;
        
        beep(tone1Duration, frequency);
        try {
            Thread.sleep(interToneWait);
        } catch (InterruptedException e) {}
        if (capPitch) frequency = tone2Pitch;
        beep(tone2Duration, frequency);

        logger.debug("soundImmediate() returns.");
    }

    public void setPowerNotify(int powerNotify) throws JposException {
        logger.debug("setPowerNotify(%d)", powerNotify);
        if (deviceEnabled) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "device is enabled"));
        }
        // Without power reporting capability, only JPOS_PN_DISABLED is accepted. Changes are
        // allowed only while the device is disabled.
        if ((capPowerReporting == JPOS_PR_NONE) && (powerNotify != JPOS_PN_DISABLED)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal PowerNotify"));
        }

        this.powerNotify = powerNotify;
    }


    protected int performSound(int nOCycles, int iSWait) {
        int my_interToneWait = 0;
        int my_tone1Pitch = 440;
        int my_tone1Duration = 0;
        int my_tone2Pitch = 440;
        int my_tone2Duration = 0;
        int ret = 0;

        logger.debug("performSound()");

        // A clear that came before this job started makes it a no-op with result 0, so the caller
        // sees success and no tone plays.
        if (this.clearRunningJob) {
           	return ret;
        }

        my_interToneWait = interToneWait;
        if (capPitch) {
            my_tone1Pitch = tone1Pitch;
            my_tone2Pitch = tone2Pitch;
        }
        my_tone1Duration = tone1Duration;
        my_tone2Duration = tone2Duration;

        // Together with the final pair after the loop, this plays exactly nOCycles cycles. For
        // example, 3 runs the loop twice (3>1, 2>1, then 1>1 fails) and then plays the final
        // cycle. -1 never ends the loop; it stops only when clearRunningJob is set.
        while (nOCycles == -1 || nOCycles-- > 1) {

            ret = beep (my_tone1Duration, my_tone1Pitch);
            // clearRunningJob is checked only between tones and pauses, so a beep that is already
            // playing runs to its end before the job stops.
            if (clearRunningJob) return ret;

            // Pause between tones
            try {
                Thread.sleep(my_interToneWait);
            } catch (InterruptedException e) {}
            if (clearRunningJob) return ret;

            ret = beep (my_tone2Duration, my_tone2Pitch);
            // Pause between cycles
            try {
                Thread.sleep (iSWait);
            } catch (InterruptedException e) {}
            if (clearRunningJob) return ret;
            }

        // Final 1st tone
        ret = beep (my_tone1Duration, my_tone1Pitch);
        if (clearRunningJob) return ret;

        // Final 1st tone -- Pause between tones
        try {
            Thread.sleep (my_interToneWait);
        } catch (InterruptedException e) {}
        if (clearRunningJob) return ret;

        // Final 2nd tone
        ret = beep (my_tone2Duration, my_tone2Pitch);

        return ret;
    }



    // ////////////////////////////////////////////////////////////////////////////////////
    /**
     * Separate class for the asynchronous sound jobs.
     * Note that all used method and also the used Data structures need to be synchronized.
     */
    class WNToneIndicatorAsyncThread extends Thread {
        WNToneIndicator indicator;
        volatile boolean ShouldFinish = false;
        boolean is_clearOutput = false;
        int jobIndex;
        /**
         * Each enable creates a new async thread, so output IDs start again at 1 after every
         * disable and enable.
         */
        private int CurrentOutputID = 1;

        WNToneIndicatorAsyncThread(WNToneIndicator i) {
            this.indicator = i;
        }

        class Job {
            Job(int cycles,int waittime) {
                this.cycles = cycles;
                this.waitTime = waittime;
                ID = CurrentOutputID++;
            }
            int ID;
            int cycles;
            int waitTime;
        }

        Vector jobs = new Vector(30);

        /**
         * The returned ID is the job's output ID. The notify wakes run() if it is waiting for
         * work.
         */
        public synchronized int putJob (int cycles, int waitTime) {
            // put one Job
            Job job = new Job(cycles, waitTime);
            jobs.addElement(job);
            notify();
            indicator.state = JPOS_S_BUSY;
            if (debug) System.out.println("putjob: cycles = "+ cycles + ", waittime = " + waitTime + ", ID = "+job.ID + ", jobs = "+jobs.size());
            return job.ID;
        }

        /**
         * Jobs are taken in FIFO order. Null means the queue is empty.
         */
        public synchronized Job getJob() {
            // returns the next job in the Vector.

            if (jobs.isEmpty()) return null;
            Job j = (Job) jobs.firstElement();
            jobs.removeElementAt(0);
            return j;
        }


        public synchronized int getNumberOfJobs()
        {   // returns the number of jobs in the queue
            return jobs.size();
        }

        /**
         * Sets is_clearOutput so the running loop drops the current job. The flag is reset only by
         * run().
         */
        public synchronized void ClearAll () {
            is_clearOutput = true;
            jobs.removeAllElements ();
            indicator.state = JPOS_S_IDLE;
            if (debug) System.out.println("ClearAll: is_clearOutput = "+is_clearOutput);
        }


        @Override
        public void run()  {
            int wtime = 100;
            while (ShouldFinish == false) {

                // ShouldFinish is checked again under the monitor, and a job queued before this
                // point skips the wait. putJob notifies under the same monitor, so its notify
                // cannot be lost.
                synchronized(this) {
                    if (ShouldFinish) return;
                    WNToneIndicator.this.logger.trace("WNToneIndicatorAsyncThread: run 1.");
                    // The state goes back to IDLE each time the queue has drained or been cleared.
                    // putJob sets it to BUSY again.
                    indicator.state = JPOS_S_IDLE;
     
                    try {
                        if (jobs.size()==0)
                            // wait for a job
                            wait();
                    }
                    catch (InterruptedException e) {}

                    WNToneIndicator.this.logger.trace("WNToneIndicatorAsyncThread: run (wakeup!)");
                }


                Job j = null;
                int rc = 0;
                int lastState = 0;
                int errResponse;
                jobIndex = 0;

                // Jedes Mal nur einen Job pro Schleifendurchlauf bearbeiten.
                outside:
                while (ShouldFinish == false) {
                    // ------------------------------------------------------------------
                    // Process one "Job" ...
                    // ------------------------------------------------------------------
                    if (debug) System.out.println("run: is_clearOutput = "+is_clearOutput);
                    if (is_clearOutput  ) break;
                    j = getJob();
                    if (j==null) break;

                    if (debug) System.out.println("run: j.ID = "+j.ID + ", jobs = "+jobs.size()+ ", index = "+jobIndex);

                    errResponse = JPOS_ER_RETRY;
                    WNToneIndicator.this.logger.trace("WNToneIndicatorAsyncThread: run (job!)");

                    while (true) {
                        if (debug) System.out.println("run:is_clearOutput = "+is_clearOutput);
                        // A clear requested during retries drops the job. The outer loop then
                        // breaks on is_clearOutput without an OutputCompleteEvent.
                        if (is_clearOutput ) continue outside;
                        rc = performSound(j.cycles, j.waitTime);
                        if (rc == 0) break;
                        WNToneIndicator.this.logger.trace("WNToneIndicatorAsyncThread: run (with error)");

                        // The state from before the first error is kept, so repeated retries do
                        // not record JPOS_S_ERROR as the state to restore.
                        if (indicator.state != JPOS_S_ERROR) lastState = indicator.state;
                        indicator.state = JPOS_S_ERROR;

                        
                        ErrorEvent ee = new ErrorEvent
                                (WNToneIndicator.this.callbacks.getEventSource(), rc, 0, JPOS_EL_OUTPUT, errResponse);

                        // Wait until the event queue is empty and events are not frozen.
                        while (((te.getNumberOfEvents()!=0) || freezeEvents) && !ShouldFinish) {
                            try {
                                Thread.sleep(wtime);
                            } catch (InterruptedException e) {}
                        }
                        if (ShouldFinish) continue outside;

                        // This call is made on this thread rather than through the event queue, so
                        // the errorResponse set by the application is available right after it
                        // returns.
                        WNToneIndicator.this.callbacks.fireErrorEvent (ee);

                        if (debug) System.out.println ("nach event: errorLocus = "+ee.getErrorLocus()+", errorResponse = "+ee.getErrorResponse());
                        indicator.state = lastState;
                        Thread.yield();
                        // anything but a retry drops the job without an OutputCompleteEvent
                        if (ee.getErrorResponse() != JPOS_ER_RETRY || ShouldFinish) continue outside;
                    }

                    WNToneIndicator.this.logger.trace("WNToneIndicatorAsyncThread: run ( o k )");


                    // ------------------------------------------------------------------
                    // Process succeeded ...
                    // ------------------------------------------------------------------

                    // Now the completion can be reported.
                    if (is_clearOutput) continue outside;


                    // The job ID is the value that sound() returned as outputID, so the
                    // application can match completion to the request.
                    indicator.te.putEvent(new OutputCompleteEvent
                                          (WNToneIndicator.this.callbacks.getEventSource(), j.ID));
                }
                if (ShouldFinish) break;
                // The flag is reset only after the current job has been abandoned, so jobs queued
                // after the clear are processed.
                if (is_clearOutput) {
                    is_clearOutput = false;
                }
            }

        }
    }



    // ///////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////
    /**
     * Separate class for the Eventthread.
     * Note that all used method and also the used Data structures need to be synchronized.
     */
    class WNToneIndicatorEventThread extends Thread {
        WNToneIndicator indicator;
        volatile boolean ShouldFinish = false;

        WNToneIndicatorEventThread(WNToneIndicator i) {
            this.indicator = i;
        }

        Vector Events = new Vector(32);

        public synchronized void ClearAll () {
            Events.removeAllElements ();
        }


        /**
         * A null event only wakes the thread without queueing anything. setFreezeEvents uses this
         * to resume delivery of events already queued.
         */
        public synchronized int putEvent (JposEvent e) {
            // put one Event
            if (e != null) Events.addElement(e);
            notify();
            return 1;
        }

        public synchronized JposEvent getEvent() {
            // here one Event can be removed
            if (Events.isEmpty()) return null;
            JposEvent e = (JposEvent)Events.firstElement();
            Events.removeElementAt(0);
            return e;
        }

        public synchronized int getNumberOfEvents()
        {   // returns the number of Events in the Buffer
            return Events.size();
        }

        @Override
        public void run()  {
            JposEvent e;
            boolean AllowToSend=false;
            while (! ShouldFinish) {
                
                WNToneIndicator.this.logger.trace("WNToneIndicatorEventThread: run (wakeup!) ");

                AllowToSend = false;
                AllowToSend = (! this.indicator.freezeEvents);

                // Events are taken only while events are not frozen. An event of any other type is
                // removed from the queue without being delivered.
                if (AllowToSend && ((e = getEvent()) != null)) {
                    // now Allow to send data.
                    if (e instanceof ErrorEvent)
                        this.indicator.callbacks.fireErrorEvent((ErrorEvent) e);
                    else if (e instanceof DirectIOEvent)
                        this.indicator.callbacks.fireDirectIOEvent((DirectIOEvent) e);
                    else if (e instanceof OutputCompleteEvent) {
                        this.indicator.callbacks.fireOutputCompleteEvent((OutputCompleteEvent) e);
                        WNToneIndicator.this.logger.trace("WNToneIndicatorEventThread: OutputCompleteEvent fired");
                    } else if (e instanceof StatusUpdateEvent)
                        this.indicator.callbacks.fireStatusUpdateEvent((StatusUpdateEvent) e);
                
                    continue;
                }
                

                WNToneIndicator.this.logger.trace("WNToneIndicatorEventThread: run (waiting!) ");

            	// A positive eventThreadFinalizationDelay makes the thread pause before it waits
            	// whenever the queue is empty. A value of 0, from a missing or unparseable
            	// property, skips the pause.
            	WNToneIndicator indicatorCopy = indicator;
            	if (eventThreadFinalizationDelay > 0)
                {
                    try
                    {
                    	indicatorCopy = indicator;
                        Thread.sleep(eventThreadFinalizationDelay);
                    }
                    catch (InterruptedException e1)
                    {
                    }
                }
                
                // Event Queue is empty, now wait for the next event ...
                synchronized(this) {
                    // The empty/frozen test and wait() share the monitor that putEvent uses for
                    // notify(). An event put between the test and the wait therefore cannot be
                    // missed.
                    if (! ShouldFinish && (Events.isEmpty() || this.indicator.freezeEvents)) {
                        try {
                            wait();
                        } catch (InterruptedException ie) {}
                    }
                }

            }
        }
    }


    public void errorOccurred (int errorCode, int errorCodeExtended, String errorText)  {
        logger.debug("errorOccurred , error=%d", errorCode);
    }

    public void statusUpdateOccurred (int status)  {
        logger.info("statusUpdateOccurred, status=%d", status);
    }

    /**
     * A null or non-decimal value gives defaultValue. For example, "12" gives 12 and "x" gives
     * defaultValue.
     */
    private static int string2Int (String val, int defaultValue) {
        if (val==null) return defaultValue;
        try {
            defaultValue = Integer.parseInt(val,10);
        } catch (NumberFormatException n) {}
        return defaultValue;
    }

	public void deleteInstance() 
	{
	}

}
