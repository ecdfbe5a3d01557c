/*
 * Provides a JavaPOS cash drawer service that turns JavaPOS calls into commands on an
 * IRetailDevice ("dcal") and reports the drawer state back. open() reads the configuration,
 * creates the device, starts the event thread and sets up a JMX populator. claim() takes an OS
 * semaphore for the port, and setDeviceEnabled(true) registers this object as the device's
 * listener and claims and enables the device. Status bytes from the device reach inputAvailable(),
 * which updates drawerOpened, wakes any waiter in directIO() or openDrawer() and queues
 * StatusUpdateEvents. Power reports reach statusUpdateOccurred(), which sets a flag that
 * waitForDrawerClose() polls, so drawer operations need open, claim and enable first.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulator;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulatorCashdrawer;
import com.wn.retail.jpos113.service.jmx.IServiceClaimHandler;
import com.wn.retail.jpos113.service.jmx.IServiceClaimable;
import com.wn.retail.jpos113.service.jmx.ServiceAttributeValuePopulatorFactory;
import com.wn.retail.jpos113.service.jmx.ServiceClaimAndOperationHandler;
import com.wn.retail.jpos113base.comm.SemClaimer;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.awt.Toolkit;
import java.util.concurrent.TimeUnit;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

/**
 * Serves as the JavaPOS service object, as the listener for device callbacks (inputAvailable,
 * errorOccurred, statusUpdateOccurred) and as the claimable object handed to the JMX claim
 * handler.
 */
public class WNCashDrawer extends WNBaseServiceWNLoggerBased implements CashDrawerService113, JposConst,
		CashDrawerConst, DCALEventListener,IServiceClaimable {
	/**
	 * JavaPOS Driver for a Cash Drawer.
	 * <br>
	 * Since the Cash Drawer Object has only one interface, all commands
	 * and killing the connection
	 * are done over that port.
	 * <br>
	 * If configuration entry openDrawerWaitTime exists, see openDrawer()
	 * <p>
	 *
	 */
	// **********************************************************

	public final static String SVN_REVISION = "$Revision: 21126 $";

	public final static String SVN_DATE = "$LastChangedDate:: 2015-03-26 16:05:22#$";

    /**
     * common preamble for service
     */
	public static final String SERVICECONFSUBKEY = "service.CashDrawer.";


	/*
	 *  variables
	 */

	// debug, set property on java call with -Ddebug=true
	static boolean debug = Boolean.getBoolean("debug");

	/** module name for log and trace file */
	protected static final String TRACEMODULE = "DS-WNCashDrawer";


	// Cash Drawer capabilities
	/** True if UPOS CapStatus returns true */
	boolean capStatus;

	/**
	 * True if UPOS CapStatusMultiDrawerDetect returns true;
	 * WN always returns false here
	 */
	boolean capStatusMultiDrawerDetect;

	// Cash Drawer state

	/**
	 * True if UPOS DrawerOpened returns true
	 */
	boolean drawerOpened;


	// the propeties of the object
	/** ServiceConfiguration which is valid and read at open-time */
	OSServiceConfiguration serviceConfiguration;

    /** Name of the port used by the device */
    String portName;

    /** OS Claims mechanism */
    SemClaimer theClaimer;

	/**
	 * indicates whether AWT must not be used
	 *
	 * Note: headless equals not useAWT.
	 */
	private boolean headless = false;

    /**
     * instance of the device control abstraction
     */
    protected IRetailDevice dcal;

	/**
	 * Lock for offlineFlag, which the device callback thread sets in statusUpdateOccurred and the
	 * waitForDrawerClose loop reads and clears.
	 */
	private Object syncOffline = new Object();

	/** True if the device reported a non-online power status */
	private boolean offlineFlag = false;

	/** Synchronizes DrawerStates in inputAvailable and directIO */
	private Object syncDrawerStatusReceived = new Object();

	/** Basis for while loop inside directIO */
	private boolean drawerStatusUpdated = false;

	/* Synchronizes DrawerStates with openDrawer() */
	private Object syncDrawerIsOpen = new Object();

	/** configuration entry 'openDrawerWaitTime' in ms, else 'maxOpenDrawerWaitTime', -1 if neither is configured */
	private int confDrawerOpenWaitTime = -1;

	/** configuration entry 'maxOpenDrawerWaitTime' in ms, -1 if not configured */
	private int confMaxDrawerOpenWaitTime = -1;

    // ***********
    // constructors and utility
    // ***********

	/** standard WN base constructor (needed for container create) */
	public WNCashDrawer() {
		super(TRACEMODULE,true);
		// Starts in the closed state, with no device and no callbacks, until open() is called.
		initializeMembers();
		// The handler field is final, so each constructor must create it; serviceClaimHandler()
		// hands it out and doOpenMBeans passes it to the populator factory.
		serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);
    }

    /** logger based constructor */
    public WNCashDrawer(WNLogger logger)
    {
        super(logger,true);
        initializeMembers();
        serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);

    }


	/** Initializer for all members which have to be reset for open() */
    private void initializeMembers() {
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		freezeEvents = false;
		physicalDeviceDescription = "Wincor Nixdorf CashDrawer";
		physicalDeviceName = "Wincor Nixdorf CashDrawer";
		// Stays closed until open() sets JPOS_S_IDLE; directIO command 20 rejects the closed
		// state.
		state = JPOS_S_CLOSED;
		capStatus = true;
		capStatusMultiDrawerDetect = false;
		drawerOpened = false;
		// With no power reporting, setPowerNotify accepts only JPOS_PN_DISABLED.
		capPowerReporting =  JPOS_PR_NONE ;
		powerNotify = JPOS_PN_DISABLED;
		powerState = JPOS_PS_UNKNOWN;
		callbacks = null;
        // close() closes the device and then calls this method, so dcal is null again until the
        // next open().
        dcal = null;
    }

	// *****************************************************************
	// public JavaPOS methods (and constructor)
	// *****************************************************************
	public void setDeviceEnabled(boolean deviceEnabled)
		throws JposException
	{
		logger.debug("setDeviceEnabled(%b)",deviceEnabled);

		// Setting the current value again does nothing, so repeated disable calls never touch a
		// device that is already released.
		if (this.deviceEnabled == deviceEnabled) {
			logger.debug("device already %s", this.deviceEnabled ? "enabled" : "disabled");
			return;
		}

		// Errors from disable and release are dropped, so the listener is still removed and the
		// flags are still cleared even if the device fails.
		if (deviceEnabled == false) {
			try{
				dcal.disable();
				dcal.release();
			} catch(JposException je) {}
	    	dcal.removeEventListener(this);
	    	this.deviceEnabled = false;
	    	// Forces DrawerOpened to report closed while disabled; a fresh value only comes from
	    	// the next status read after enabling.
	    	drawerOpened = false;
			logger.debug("device disabled");
			return;
		}

		/* enable device ***********************************************************/
		try {
			// Enabling runs listener, claim, enable in that order, and each failure undoes the
			// earlier steps in reverse order before the exception is raised.
			dcal.addEventListener(this);
		} catch(JposException je){
			traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled - DCAL error 1");
		}
		try {
			dcal.claim();
		}
		catch( JposException je ){
			dcal.removeEventListener(this);
			traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled - DCAL error 2");
		}

		try {
			dcal.enable();
		}
		catch( JposException je ){
			// Enable failed after a successful claim, so the device is released and the listener
			// removed.
			dcal.release();
			dcal.removeEventListener(this);
			traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled - DCAL error 3");
		}

		this.deviceEnabled = true;
		// Same inherited event check that setFreezeEvents runs on unfreezing, made once the device
		// is usable.
		checkEvents();
		return;
	}

	public String getDeviceServiceDescription()
		throws JposException
	{
		logger.debug("getDeviceServiceDescription()");

		String serviceDesc = "Wincor Nixdorf JavaPOS CashDrawer Device Service";
		// The minor part is the version minus 1013000; with the fallback 1013000 the text reads
		// "version 1.13.0".
		serviceDesc += ", version 1.13."+(getDeviceServiceVersion()  - 1013000);
		serviceDesc += " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
		serviceDesc += " from " +  StringHelper.getDateFromSVNDate(SVN_DATE);
		serviceDesc += ", \u00A9 Wincor Nixdorf 1998-2009";

		logger.debug("returns deviceServiceDescription = \"%s\"",serviceDesc);
		return serviceDesc;
	}

	public int getDeviceServiceVersion()
		throws JposException
	{
		logger.debug("getDeviceServiceVersion()");
		// A result of 0 from the manifest reader means no version was found, and the fallback is
		// used.
		int dsVersion =WNManifestReader.getDeviceServiceVersion( this.getClass());
		if (dsVersion == 0) {
			/* fallback if no version info is available */
			dsVersion = 1013000;
		}

		logger.debug("returns deviceServiceVersion = %d",dsVersion);
		return dsVersion;
	}

	public void setFreezeEvents(boolean freezeEvents)
		throws JposException
	{
		logger.debug("setFreezeEvents(%b)",freezeEvents);
		this.freezeEvents = freezeEvents;
		if (freezeEvents == false) {
			checkEvents();
		}
		return;
	}

	public void claim(int timeout)
		throws JposException
	{
		logger.debug("claim(timeout = %d)",timeout);
		if ( claimed == true ){
			logger.warn("device already claimed");
			return; // warning device already claimed
		}
        try {
            // The semaphore is named after the configured port, so services that share a port name
            // exclude each other; with no port configured all of them share "<unknown>".
            theClaimer = new SemClaimer("WN-Drawer-" + portName);
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "cannot claim port '" + portName + "', no instance for SemClaimer available."));
        }
        // A negative result means the semaphore was not obtained; the claimer is closed and
        // dropped before the timeout error is raised.
        int ret = theClaimer.claim(timeout, this.getClass().getName());
        if (ret < 0) {
            // port not claimable
            theClaimer.close();
            theClaimer = null;
            traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "cannot claim port '" + portName + "', no instance for SemClaimer available."));
        }
        // JPOS_FOREVER is the only negative timeout accepted.
        if (timeout < 0 && timeout != JPOS_FOREVER) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal parameter"));
		}
		claimed = true;
		logger.debug("claim() returns");
		return;
	}
	public void close()
		throws JposException
	{
		logger.debug("close()");
		// Tear-down runs disable, release, event thread, device close, in that order, and needs a
		// prior open() since dcal is used directly.
		if ( deviceEnabled == true ) {
			setDeviceEnabled(false);
		}
		if ( claimed == true ) {
			release();
		}
		stopEventThread();

		this.dcal.close();
		this.dcal = null;

		// Resets every member to the closed state, so a later open() starts fresh.
		initializeMembers();

		// Publishes the closed state to the JMX populator before it is disposed in doCloseMBeans.
		if(serviceAttributeValuePopulator != null){
			serviceAttributeValuePopulator.populateJavaPosState(getState());
		}

		logger.debug("close() returns");
		doCloseMBeans();

		return;
	}
	public void checkHealth(int level) throws JposException {
		logger.debug("checkHealth(level = %d)",level);
		// Health checks need an enabled device.
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
		}
		if(serviceAttributeValuePopulator != null){
			serviceAttributeValuePopulator.populateJavaPosState(getState());
		}
		// Only the internal level succeeds; external and interactive set a "not supported" text
		// and raise JPOS_E_ILLEGAL, and any other level gets its own text and error.
		switch(level) {
		case JPOS_CH_INTERNAL:
			checkHealthText = "internal test for CashDrawer: successful";
			break;
		case JPOS_CH_EXTERNAL:
		case JPOS_CH_INTERACTIVE :
			checkHealthText = "this health check level for CashDrawer is not supported";
			traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "level not supported"));
		default:/* looks like an invalid settings */
			checkHealthText = "unknown level for health check";
			traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "unknown level"));
		}

	}
	public void directIO(int command, int[] data, Object object) throws JposException {
        try {
            logger.debug("directIO(command = %d, ...)", command);
            switch (command) {

                // Command 20 asks the device for a fresh drawer status and blocks until
                // inputAvailable reports one; the caller then reads it through getDrawerOpened().
                case 20: // command = 20 => getDrawerState
                    if (state == JPOS_S_CLOSED) {
                        throw new JposException(JPOS_E_CLOSED, "device service is closed");
                    }
                    if (!claimed) {
                    }
                    if (!deviceEnabled) {
                        throw new JposException(JPOS_E_DISABLED, "device service not enabled");
                    }

                    // Default timeout is 100 ms; data[0] is used only when above 100 and is capped
                    // at 60000. For example 50 gives 100, 5000 gives 5000 and 90000 gives 60000.
                    int timeout = 100; // in ms
                    if (data != null && data.length > 0 && data[0] > 100) {
                        timeout = data[0]; // in ms
                        if (timeout > 60000) {
                            timeout = 60000;
                        }
                    }
                    // The flag is cleared before the request, so only a status that arrives after
                    // it counts.
                    synchronized (syncDrawerStatusReceived) {
                        drawerStatusUpdated = false;
                    }
                    // send command
                    dcal.writeRead(null, 0, 0, null, 0, 0, timeout);
                    synchronized (syncDrawerStatusReceived) {
                        // The flag is checked before waiting because inputAvailable may already
                        // have answered during writeRead, and waiting then would run out the full
                        // timeout.
                        if (!drawerStatusUpdated) {
                            try {
                                syncDrawerStatusReceived.wait(timeout);
                            }
                            catch (InterruptedException e) {
                                // no problem
                            }
                        }
                        // A wake-up by timeout or interrupt leaves the flag false, which is
                        // reported as JPOS_E_TIMEOUT.
                        if (!drawerStatusUpdated) {
                            throw new JposException(JPOS_E_TIMEOUT, "no cash drawer status available within " + "specified time");
                        }
                    }
                    break;

                default:
                    throw new JposException(JPOS_E_ILLEGAL, "unknown or unimplemented command");
            }
        } catch(JposException je){
            // Every JposException is raised again with the same codes and with the command number
            // added to the message.
            traceAndThrowJposException(new JposException(je.getErrorCode(),je.getErrorCodeExtended(), "directIO(cmd="+command+"): "+je.getMessage(), je));
        }
		logger.debug("directIO(command = %d, ...) returns",command);
	}
	public void open(String logicalName, EventCallbacks cb)
		throws JposException
	{
		// Each logical name gets its own logger, e.g. "CashDrawer.MyDrawer.DS" for "MyDrawer".
		String loggerBaseName = loggerBaseName(logicalName);
        logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNCashDrawer.class.getName());
		logger.debug("open(logicalName = \"%s\", ...)", logicalName);

		// Reset here too, so an open after an earlier open starts from the closed defaults.
		initializeMembers();

        callbacks = cb;

		try {
			/* get port name from service configuration (and stop with exception, if problem ...) */
			serviceConfiguration = new OSServiceConfiguration(SERVICECONFSUBKEY + logicalName);

			// A missing "port" entry falls back to "<unknown>", which claim() then uses in the
			// semaphore name.
			if ((portName = serviceConfiguration.getValue("port")) == null) {
                portName = "<unknown>";
            }
		} catch (Exception e) {
			traceAndThrowJposException(new JposException(JPOS_E_NOEXIST, "open: can't create object: "
					+ "OSServiceConfiguration:logicalDeviceName '" + logicalName + "' not found."));
		}
		// Both wait times are read as whole milliseconds; a value that is present but not a number
		// fails open() with JPOS_E_ILLEGAL.
		String value = serviceConfiguration.getValue("openDrawerWaitTime");
        if (value != null)
		{
			try{
				confDrawerOpenWaitTime = Integer.parseInt( value.trim() );
			} catch (NumberFormatException e) {
				traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "open: invalid configuration entry: 'openDrawerWaitTime' = "+value));
			}
		}
		// write out values
        logger.debug("open, configuration entry: 'confDrawerOpenWaitTime' = %d",confDrawerOpenWaitTime );


		// Same parsing for the upper bound of the openDrawer wait.
		value = serviceConfiguration.getValue("maxOpenDrawerWaitTime");
        if (value != null)
		{
			try{
				confMaxDrawerOpenWaitTime = Integer.parseInt( value.trim() );
			} catch (NumberFormatException e) {
				traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "open: invalid configuration entry: 'maxOpenDrawerWaitTime' = "+value));
			}
		}
		// write out values
        logger.debug("open, configuration entry: 'confMaxDrawerOpenWaitTime' = %d",confMaxDrawerOpenWaitTime );
		// With only maxOpenDrawerWaitTime=3000, both fields become 3000; with only
		// openDrawerWaitTime=500, the max stays -1 and openDrawer never fails for a closed drawer.
		if (confDrawerOpenWaitTime <= 0) {
			confDrawerOpenWaitTime = confMaxDrawerOpenWaitTime; // maxOpenDrawerWaitTime alone: wait up to it
		}


		try {
			// The device is found under "CashDrawer." plus the logical name; a failure here stops
			// open() before the state changes.
			dcal = TraceRetailDevice.instanciateRetailDevice("CashDrawer." + logicalName, TRACEMODULE);
	    } catch(JposException je) {
			traceAndThrowExceptionFromDCAL(je, "open");
		}

		// The state is set to idle before the event thread starts, so later state reports show the
		// service as open.
		state = JPOS_S_IDLE;
		startEventThread("WNCashDrawer-EventThread");

		physicalDeviceDescription = "CashDrawer, logicalName=" + logicalName + ", connected at "+ dcal.getDescription(0) + ", "
			+ serviceConfiguration.getValue("productDescription");
		// Both descriptions use the device's description entries 0 and 1, so they need the device
		// created just above.
		physicalDeviceName = "GenericCashDrawer" + dcal.getDescription(1);

		// Sets up the populator that writeStatusUpdateEvent and errorOccurred call.
		doOpenMBeans(logicalName, serviceConfiguration);

		try {
			// Headless is true only when JavaPOS.XWindows is exactly "false"; the default "true"
			// keeps it false.
			headless = "false".equals(System.getProperty("JavaPOS.XWindows", "true"));
		} catch (SecurityException se) {
            logger.debug("open(): security exception on accessing property JavaPOS.XWindows %s",se.getMessage());
		}
        logger.warn("open(): intenal property (XWindows) headless is set to %b",headless);
		logger.debug("open() returns");
		return;

	}

	private String loggerBaseName(String logicalName) {
		return String.format("CashDrawer.%s.DS", logicalName);
	}

	public void release() throws JposException {
		logger.debug("release()");
		// Releasing an unclaimed service is an error, unlike claim(), which only warns when
		// already claimed.
		if ( claimed == false ){
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "device not claimed"));
		}
		// The semaphore is released and closed; claim() builds a new claimer each time.
		theClaimer.release();
		theClaimer.close();
		claimed = false;
		logger.debug("release() returns");
		return;
	}
	public boolean getCapStatus() throws JposException{
		// Each capability getter passes its name and value to the inherited helper.
		return returnGetBooleanProperties("getCapStatus()",capStatus);
	}
	public boolean getCapStatusMultiDrawerDetect() throws JposException{
		return returnGetBooleanProperties("getCapStatusMultiDrawerDetect()",capStatusMultiDrawerDetect);
	}
	public boolean getDrawerOpened() throws JposException{
		return returnGetBooleanProperties("getDrawerOpened()",drawerOpened);
	}

	/**
	 * internal flag which is used to suppress SUE in inputAvailable()
	 * while openDrawer() is running
 	*/
	private boolean suspendSUE = false;

	/**
	 * Opens the drawer.
	 * <p>
	 * If configuration entry openDrawerWaitTime (or else maxOpenDrawerWaitTime) is set to n ms (n &gt; 0),
	 * openDrawer() waits until DrawerOpened changes to true or the maximum wait time elapsed.
	 * If configuration entry maxOpenDrawerWaitTime is set and the drawer is still closed,
	 * a JposException is raised.<br>
	 *
	 */
	public void openDrawer() throws JposException 	{

		logger.debug("openDrawer() called");

		if( !deviceEnabled ){
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "openDrawer: device not enabled"));
		}

		// open Drawer
		try {
			// Sends a one-byte command, the character '1', with a 1000 ms write timeout.
			byte[] status = new byte[1];
			status[0]= '1';
			// While a waiting openDrawer runs, inputAvailable queues no event; this method writes
			// one event itself after the wait.
			suspendSUE = confDrawerOpenWaitTime > 0; // a waiting openDrawer reports the state itself
			dcal.write(status, 0, 1, 1000);
		} catch(JposException je){
			// Suppression is lifted on a failed write so later status changes still raise events.
			suspendSUE = false;
			traceAndThrowExceptionFromDCAL(je, "openDrawer");
		}


		// code for new feature wait-for-DR_OPEN
		int maxWaitTime = 2000;	// internal back-up default value, in ms
		/* maxOpenDrawerWaitTime set ?*/
		if (confMaxDrawerOpenWaitTime < 0){
			// The deadline is maxOpenDrawerWaitTime when it is configured, else
			// openDrawerWaitTime.
			maxWaitTime = confDrawerOpenWaitTime;    	
		} else {
			maxWaitTime = confMaxDrawerOpenWaitTime;
		}
		// Waiting happens only when open() left a positive openDrawerWaitTime, either its own
		// value or the one taken from the maximum.
		if(confDrawerOpenWaitTime > 0){
			// System.nanoTime() gives a deadline that does not depend on wall-clock changes.
			long stop = System.nanoTime()+ TimeUnit.MILLISECONDS.toNanos(maxWaitTime);
            synchronized (syncDrawerIsOpen) {
                try {
					// The loop checks drawerOpened after each wake-up and waits in slices of
					// openDrawerWaitTime; with 500 and a max of 3000 it waits in up to six slices,
					// about 3000 ms.
					while ((!drawerOpened) && (stop > System.nanoTime())) {
                        syncDrawerIsOpen.wait(confDrawerOpenWaitTime);
						logger.debug("waiting for notification ... nanotime ("+stop+">):"+System.nanoTime());
                    }
                } catch (InterruptedException e) {
					logger.error("Error occured during openDrawer: " + e);
				} finally {
					// write SUE to make sure another one happens
					logger.debug("writing explicit SUE for openDrawer");
                    // Exactly one event with the current state is queued after waiting, whether
                    // the drawer opened, time ran out or the wait was interrupted.
                    writeStatusUpdateEvent();
					suspendSUE = false;
                }
			}
        }
	    suspendSUE = false;

		// check whether the drawer is still closed after waiting
		if( (!drawerOpened) && (confMaxDrawerOpenWaitTime > -1) ) {
			logger.warn("maxWaitTime elapsed and drawer is (still) closed");
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "openDrawer: after maxWaitTime ("+
			maxWaitTime+") the drawer status is not open" ));
		}
		// no exception was thrown
		logger.debug("openDrawer() returns with drawerOpened:"+drawerOpened);

	}
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay)throws JposException {

		logger.debug("waitForDrawerClose(beepTimeout = %d, beepFrequency = %d, beepDuration = %d, beepDelay = %d)",beepTimeout,beepFrequency, beepDuration, beepDelay);

		if ( !deviceEnabled){
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "waitForDrawerClose(): device not enabled"));
		}

		// The offline flag is cleared first, so only offline reports that arrive during this wait
		// end it.
		int cycles = 0;
		synchronized(syncOffline) {
			offlineFlag = false;
		}
		boolean beepEnabled = true;
        while(true) {
			synchronized(syncOffline) {
				if (offlineFlag) {
					traceAndThrowJposException( new JposException(JPOS_E_OFFLINE, "waitForDrawerClose(): device is offline"));
				}
			}
			try {
			    // Polls every 500 ms, so cycles * 500 is the elapsed time in ms; the loop ends
			    // only when the drawer closes or the device goes offline.
			    Thread.sleep(500);
			} catch (InterruptedException e) {}
			cycles++;
			// drawerOpened is updated by inputAvailable on the device thread; a closed drawer ends
			// the wait.
			if (!drawerOpened)  {
                logger.debug("waitForDrawerClose() returns");
                return;
            }

			// buzz until the drawer was closed
			if (beepEnabled && (cycles * 500) > beepTimeout) {
				try {
					Toolkit.getDefaultToolkit().beep();
				} catch (Throwable t) {
					// an error like 'Can't connect to X11 window server using ':0.0' as the value of the DISPLAY variable.' might happen
					beepEnabled = false; // ignore further beep calls
					logger.error("waitForDrawerClose() failed to beep: %s",t.getMessage());
				}
			}
		}
	}
	public void setPowerNotify(int powerNotify) throws JposException {
		logger.debug("setPowerNotify(%d)",powerNotify);
		// PowerNotify may change only while the device is disabled.
		if ( deviceEnabled == true ) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "device is enabled"));
		}

		// initializeMembers sets capPowerReporting to none, so any value other than
		// JPOS_PN_DISABLED is rejected.
		if ( capPowerReporting == JPOS_PR_NONE && powerNotify != JPOS_PN_DISABLED ){
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal PowerNotify"));
		}
		this.powerNotify = powerNotify;
	}

    /* Inherited from DCALEventListener */
    public void inputAvailable(byte[] data, int len) {
		logger.debug("inputAvailable()");
		// Empty input is ignored and neither wakes waiters nor changes the state.
		if(len > 0) {
			boolean newDrawerOpened;
            // Any non-empty input counts as the answer a directIO command 20 is waiting for.
            synchronized (syncDrawerStatusReceived) {
				drawerStatusUpdated = true;
				syncDrawerStatusReceived.notify();
            }

            // a first status byte of 1 means the drawer is open
			newDrawerOpened = (data[0] == 1);

			// Only the first byte is checked: a value of 1 means open, anything else means closed.
			logger.debug("drawerOpened = %b, newDrawerOpened = %b",drawerOpened,newDrawerOpened);
			// Events are queued only on a change of state and only when no waiting openDrawer is
			// running.
			if (newDrawerOpened != drawerOpened) {
				drawerOpened = newDrawerOpened;
				if (!suspendSUE) {
					writeStatusUpdateEvent();
				}
			}

            // notifying syncDrawerIsOpen if openDrawerWaitTime is configured and drawer is open
			if ( (confDrawerOpenWaitTime > 0) && (drawerOpened == true) ){
                synchronized (syncDrawerIsOpen) {
					logger.debug("notify thread - drawer is OPEN!");
					syncDrawerIsOpen.notify();
                }
            }

        }

		logger.debug("drawerOpened = %b",drawerOpened);
    }

	private void writeStatusUpdateEvent(){
		logger.debug("drawerOpened = %b -> statuseventupdate", drawerOpened);
		// Needs open() to have set callbacks and the populator; the same DRAWEROPEN or
		// DRAWERCLOSED code goes to the queued event and to the populator.
		putEvent(new StatusUpdateEvent(callbacks.getEventSource(), drawerOpened?CASH_SUE_DRAWEROPEN:CASH_SUE_DRAWERCLOSED), null);
        serviceAttributeValuePopulator.populateDeviceStatus(drawerOpened?CASH_SUE_DRAWEROPEN:CASH_SUE_DRAWERCLOSED);
	}

	// ***********************************************************************
	// JavaPOS DCAL Event Listener
	// ***********************************************************************

    /* Inherited from DCALEventListener */
    public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
    {
        logger.debug("errorOccurred , error=%d",errorCode);
        // Device errors are only passed to the populator; no JavaPOS ErrorEvent is queued.
        serviceAttributeValuePopulator.populateDeviceErrorOccurred(errorCode);
    }

    /* Inherited from DCALEventListener */
	public void statusUpdateOccurred(int status) {
		logger.debug("statusUpdateOccurred, status=%d",status);
		// Any status other than JPOS_SUE_POWER_ONLINE sets the offline flag, which makes a running
		// waitForDrawerClose raise JPOS_E_OFFLINE.
		if ((status != JposConst.JPOS_SUE_POWER_ONLINE) && (status != JposConst.JPOS_SUE_POWER_ONLINE)){

			synchronized(syncOffline) {
				offlineFlag = true;
			}

			try{
				if (serviceAttributeValuePopulator != null) {
					// Publishes the current JavaPOS state and the offline power state to the
					// populator.
					serviceAttributeValuePopulator.populateJavaPosState(getState());
					serviceAttributeValuePopulator.populateJavaPosPowerState(JPOS_PS_OFFLINE);
				}
			}catch (JposException je) {
				writeTraceInformation("Exception while getting current JposState");
			}

		} // something offline ...

        // something has happened, what is it exactly???
        else {
            // TODO: analyze the information in status, write this into JmxDevice State Description and set JPOS_S...

            // we got JPOS_SUE_POWER_ONLINE from DCAL
            // reset physical state as well as JPOS_S... state in this case
            try {
                // The online branch also publishes the current state to the populator.
                if (serviceAttributeValuePopulator != null) {
                    serviceAttributeValuePopulator.populateJavaPosState(getState());
                    serviceAttributeValuePopulator.populateJavaPosPowerState(JPOS_PS_OFFLINE);
                }
            } catch (JposException je) {
                writeTraceInformation("Exception while getting current JposState");
            }
        }
		return;
	}

	/*
	 * internals for cash drawer
	 */

	/** interface of the delgate real to use */
	private IServiceAttributeValuePopulatorCashdrawer serviceAttributeValuePopulator;

	/**
	 * Created in both constructors and handed out by serviceClaimHandler().
	 */
	private final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler;

    public void deleteInstance() {
    }
    
    protected void doOpenMBeans(String logicalDeviceName, OSServiceConfiguration serviceConfiguration) throws JposException {
        // The "MBeanEnabled" entry defaults to true when absent, and its value is logged.
        mBeanEnabledByConfiguration = serviceConfiguration.getOptionalValue("MBeanEnabled", true);
        logger.debug("config parameter 'MBeanEnabled' configured to : %b",mBeanEnabledByConfiguration);
        if (mBeanEnabled()) {
        	
			String mBeanClassName = serviceConfiguration.getValue("DeviceMBean");
            if (mBeanClassName == null) {
                writeTraceInformation("open: MBean class not configured in JavaPOS configuration (XML file)");
            } else {
                writeTraceInformation("open: configured \"DeviceMBean\" class is: " + mBeanClassName);
            }
            
            // An absent or empty "DeviceMBean" entry falls back to the built-in cash drawer MBean
            // class.
            if (mBeanClassName == null || mBeanClassName.length() == 0) {
				mBeanClassName = "com.wn.retail.jpos113.service.jmx.mbean.Cashdrawer";
            }
            
            writeTraceInformation("open: used \"DeviceMBean\" class is: " + mBeanClassName);
            
            // The factory receives the class name, the claim handler, this class's simple name and
            // the logical name.
            IServiceAttributeValuePopulator populator = ServiceAttributeValuePopulatorFactory.getFactory()
					.createServiceAttributeValuePopulator(mBeanClassName,serviceClaimAndOperationHandler,
                            this.getClass().getSimpleName(), logicalDeviceName);
            
            if (populator == null) {
                writeTraceInformation("open: populator class not instanciated.");
            } else {
                logger.info("open: populator class instanciated.");             
            }
            
            // A null populator or one of the wrong type is replaced by the no-op populator, so the
            // field is not null after open().
            if (populator == null || !(populator instanceof IServiceAttributeValuePopulatorCashdrawer)) {
                writeTraceInformation("open: going to create default NON FUNCTIONAL populator class...");
                populator = createNonFunctionalAttributeValuePopulator();
                writeTraceInformation("open: default NON FUNCTIONAL populator class taken.");
            }
            
			// The cast holds because of the type check just above.
			this.serviceAttributeValuePopulator = (IServiceAttributeValuePopulatorCashdrawer) populator;
            // Publishes the service version and the current state when the MBean is set up.
            serviceAttributeValuePopulator.populateJavaPosDeviceServiceVersion(doGetDeviceServiceVersion());
            logger.error("Device Service Version populated:%d",doGetDeviceServiceVersion() );
            serviceAttributeValuePopulator.populateJavaPosState(getState());
            logger.error("Device State populated:%d", getState());
            logger.debug("MBean successfully initialized.");
        } else {
        	// In this branch the no-op populator is used, so later populator calls do nothing.
        	this.serviceAttributeValuePopulator = createNonFunctionalAttributeValuePopulator();
			writeTraceInformation("open: MBeans NOT enabled; enabledByControls : " + mBeanEnabledByControls
					+ ", enabledByConfiguration: " + mBeanEnabledByConfiguration);
        }
	}
	
	protected void doCloseMBeans() {
        if (mBeanEnabled()) {
            // Reports the power state as unknown before handing the populator back to the factory.
            serviceAttributeValuePopulator.populateJavaPosPowerState(JPOS_PS_UNKNOWN);
            ServiceAttributeValuePopulatorFactory.getFactory().disposeServiceAttributeValuePopulator(serviceAttributeValuePopulator);
        }
	}
    
    private final boolean mBeanEnabled() {
        // JMX MBeans are enabled by default
        return true;
    }

    /*
     * Marks the service specific JMX MBean functionality as enabled by the controls.
     */
	public void enableServiceClaimingFunctionality() {
        mBeanEnabledByControls = true;
	}
	
	//
	// Internal helper
	//
	
	private static IServiceAttributeValuePopulatorCashdrawer createNonFunctionalAttributeValuePopulator() {
        // Each method is empty, so callers can use the populator without checking what was
        // configured.
        return new IServiceAttributeValuePopulatorCashdrawer() {
            public void populateJavaPosState(int newValue) {
            }
            public void populateJavaPosDeviceServiceVersion(int newValue) {
            	
            }
            public void populateDeviceErrorOccurred(int systemError) {
            	
            }
            public void populateDeviceStatus(int state) {
            	
            }
			public void populateJavaPosPowerState(int newValue) {
				
			}
        };
    }
    
    /**
     * Same manifest lookup and 1013000 fallback as getDeviceServiceVersion(), without the logging.
     */
    protected int doGetDeviceServiceVersion() {
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        if (dsVersion == 0) {
            /* fallback if no version info is available */
            dsVersion = 1013000;
        }
        return dsVersion;
    }
	
	private boolean mBeanEnabledByControls = false;
    private boolean mBeanEnabledByConfiguration = true;
    
    

	/**
	 * Returns the handler built in the constructor, so every caller gets the same instance.
	 */
	public IServiceClaimHandler serviceClaimHandler() {
		return serviceClaimAndOperationHandler;
	}


	/**
	 * Trace text goes to the logger at debug level.
	 */
	private void writeTraceInformation(String text) {
		this.logger.debug(text);
	}


	/**
	 * Returns an empty array: no method is listed as working without a claim.
	 */
	public String[] methodListNotNeedingClaim() {
		return new String[]{};
	}



}
