package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113base.comm.Comm;
import com.wn.retail.jpos113base.comm.CommException;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.Timer;
import java.util.TimerTask;

import jpos.JposConst;
import jpos.JposException;
import jpos.MotionSensorConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MotionSensorService113;

/** 
 * 
 * JavaPOS MotionSensor Device Service implementation. <P>
 * Motion is detected by polling the CTS or DSR signal of a serial port.
 *  
 */



public class WNMotionSensor extends WNBaseServiceWNLoggerBased implements
                                                  MotionSensorService113, JposConst, MotionSensorConst, Runnable {


	// used for Comm access to GPIO
	volatile Comm COM = null; 
	
	public static final String SVN_REVISION = "$Revision: 8069 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2012-02-08 09:53:54#$";
	
	
	/**
	 * Latest polled signal state. Written by the polling thread in run() and read by getMotion()
	 * and waitForMotion().
	 */
	protected boolean motion = false; 
	
	/**
	 * Milliseconds without motion before MOTION_M_ABSENT is sent; -1 means the expiration timer
	 * never fires. run() reads it each time motion starts, and enabling resets it to 0.
	 */
	protected int timeout = 0; 
	
	static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MotionSensor");
	
	protected static final String serviceConfSubkey = "service.MotionSensor.";
	protected static final String traceModule = "DS-WNMotionSensor";
	
	protected String errorText;
	protected String errorTextextended;
	protected int errorCode;
	protected OSServiceConfiguration serviceConfiguration;
	protected String logicalname;
	

	
	// member variables for multithreading
	// used as thread indicator
	Thread myThread = null; 
	/**
	 * Set only by run(): false while the polling loop is active, true once it has left.
	 */
	boolean threadStopped; 
	/**
	 * Loop condition of run(). It is set before the thread starts, and cleared to ask the thread
	 * to finish.
	 */
	boolean threadRunning;
	
	
	/**
	 * Poll period in milliseconds. run() sleeps at least 10 ms per cycle, even when this is 0 or
	 * negative.
	 */
	protected int motionDetectInterval; 	
	protected boolean ctsDetection;
	protected boolean invertedSignalPolarity;
	protected String port;	

	
	
	/**
	* Constructor, which creates a private logger of the class logger.  
	*
	*/
	public WNMotionSensor() {
		super(traceModule, true); // initializes the private logger, autoconfigures
		initializeMembers();
	}


	/**
	* Constructor, which uses a given logger as class logger of this instance.
	*  
	*/
	public WNMotionSensor(WNLogger logger) {
		super(logger, true); // initializes the private logger, autoconfigures
		initializeMembers();
	}

	
	/**
	 * Resets every member to its closed-state default. Called from both constructors and from
	 * close(), so a closed instance can be opened again.
	 */
	protected void initializeMembers() {
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		freezeEvents = false;
		physicalDeviceDescription = "[physicalDeviceDescription]";
		physicalDeviceName = "[physicalDeviceName]";
		state = JPOS_S_CLOSED;
		
		motion = false;
		timeout = 0;

		capPowerReporting = JposConst.JPOS_PR_NONE;
		powerNotify       = JposConst.JPOS_PN_DISABLED;
		powerState        = 0;

		threadStopped = true; 
		threadRunning = false;
		motionDetectInterval = 0;
		ctsDetection = false;
		invertedSignalPolarity = false;
		port = "";

		callbacks = null;
	}

	
	/**
	 * Enabling opens the port and then starts the polling thread. Disabling stops the thread
	 * before closing the port. Setting the current value again does nothing.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		
		logger.debug("setDeviceEnabled(%b)", deviceEnabled);

		if ( state == JPOS_S_CLOSED ) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "setDeviceEnabled: device closed") );
		}
		
		if (this.deviceEnabled == deviceEnabled) {
			return;
		}
		
		// Set before the port is opened and set back to false if opening fails.
		this.deviceEnabled = deviceEnabled;

		if ( deviceEnabled ) {
			
			checkEvents();
			
			// open port
			
			try {
				
				COM = new Comm(port, 1000, "");
				
			} catch (CommException ce) {
				this.deviceEnabled = false;
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, 
						" error: cannot open physically port + '" + port + "'." ) );				
			}

			if (debug) System.out.println("setDeviceEnable(): open COM, port= "+ port);

			/* initialization */
			timeout = 0;
			
			// start thread
			if (!threadRunning) {
				
				// Set before start() so the loop condition in run() is already true when the
				// thread begins.
				threadRunning = true;
				myThread = new Thread(this);
				myThread.start();
				
				if (debug) System.out.println("setDeviceEnable(): myThread started");
				
			}				
			
			
		} else {
			
			// With no polling thread, disabling only clears deviceEnabled.
			if ( myThread != null ) {

				if (debug) System.out.println("setDeviceEnable(false) wants to stop myThread");
				
				// release resources
				threadRunning = false;

				// wait for termination of thread
				try {
					// The join must finish before COM.close(), because run() reads CTS/DSR from
					// COM every cycle.
					myThread.join();   
				} catch (InterruptedException e) {}

				if (debug) System.out.println("setDeviceEnable(false): myThread joined");

				myThread = null;
				
				try {
					COM.close();
				} catch (CommException ce) {
					traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, 
							" error: cannot close port + '" + port + "'." ) );				
				}
				
				COM = null;
			}
				
			logger.debug("setDeviceEnabled(false): myThread = null");
		
		} // else
	}
	
	
	
	public String getDeviceServiceDescription() throws JposException {
		logger.debug("getDeviceServiceDescription()");
		String S = "Wincor Nixdorf JavaPOS MotionSensor Device Service, ";
		// Patch level is the version minus 1013000, e.g. 1013005 gives "version 1.13.5".
		S += "version 1.13." + (getDeviceServiceVersion() - 1013000) + 
		     " (SVN rev=" + StringHelper.getVersionFromSVNRevision(WNMotionSensor.SVN_REVISION) + ")";
		S += " from " +  StringHelper.getDateFromSVNDate(WNMotionSensor.SVN_DATE);
		S += ", \u00a9 Wincor Nixdorf 1998-2009";
		logger.debug("returns deviceServiceDescription = \"%s\"", S);
		return S;
	}

	
	
	public int getDeviceServiceVersion() throws JposException {
		logger.debug("getDeviceServiceVersion()");
		int dsVersion = WNManifestReader.getDeviceServiceVersion( this.getClass() );
		if (dsVersion == 0) {
			dsVersion = 1013000;  // fallback if no version is found in the manifest
		}
		logger.debug("returns deviceServiceVersion = %d", dsVersion);
		return dsVersion;
	}

	
	
	public void setFreezeEvents(boolean freezeEvents)
			throws JposException {
		
		logger.debug("setFreezeEvents(%b)", freezeEvents);
		
		if ( state == JPOS_S_CLOSED ) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "setFreezeEvents: device closed") );
		}
		
		if (this.freezeEvents == freezeEvents) {
			return;
		}
		
		this.freezeEvents = freezeEvents;

		// Unfreezing delivers events that were held while frozen.
		if ( ! freezeEvents ) {
			
			checkEvents();

		}
	}

	

	
	public void claim(int timeout) throws JposException {
		logger.debug("claim(timeout = %d)", timeout);
		if ( state == JPOS_S_CLOSED ) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "claim: device closed") );
		}
		// Exclusive access is not offered. claim always throws: JPOS_E_CLOSED when closed,
		// otherwise JPOS_E_ILLEGAL.
		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "claim: not for exclusive access") );
	}

	
	
	/**
	 * Order matters: disable first (stops the poller and closes the port), then stop the event
	 * thread, then reset members.
	 */
	public void close() throws JposException {
		logger.debug("close()");
		if ( state == JPOS_S_CLOSED ) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "close: device closed") );
		}
		if (deviceEnabled) {
			setDeviceEnabled(false); // will set deviceEnabled to false 
		}
		stopEventThread();
		initializeMembers();
		
		state = JPOS_S_CLOSED;
		logger.info("...Device successfully closed...");
	}

	
	
	
	/**
	 * Only checkHealthText is set, because no level is performed. An unknown level throws
	 * JPOS_E_ILLEGAL.
	 */
	public void checkHealth(int level) throws JposException {
		logger.debug("checkHealth(level = %d)", level);
		
		if ( state == JPOS_S_CLOSED ) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "checkHealth: device closed") );
		}
		if (! deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "checkHealth: device disabled") );
		}
		
		switch (level) {
			case JposConst.JPOS_CH_INTERNAL:
				// deviceService checks the internal state like socket/file connection, IOExceptions
				checkHealthText = "Internal HealthCheck: not supported";
				break;
			case JposConst.JPOS_CH_EXTERNAL:
				// deviceService checks if device replies the attempt to use it.
				checkHealthText = "EXternal HealthCheck: not supported";
				break;
			case JposConst.JPOS_CH_INTERACTIVE:
				// Same as for JPOS_CH_EXTERNAL, but can be more dangerous, since
				// the deviceService sends data to the device.
				checkHealthText = "Interactive HealthCheck: not supported";
				break;
			default:
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth: unknown level") );
		} // switch
	} // checkHealth

	
	public void directIO(int command, int[] data, Object object) throws JposException {
		logger.debug("directIO(command = %d, ...)", command);
		
		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: not supported") );
	}	
	
	
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		
		String loggerBaseName = loggerBaseName(logicalName);
		logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNMotionSensor.class.getName());
		
		logger.debug("open(logicalName = \"%s\", ...)", logicalName);
		callbacks = cb;

		logicalname = logicalName;

		if (state != JPOS_S_CLOSED) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "open: already open") );
		}


		// A missing logical device gives JPOS_E_NOEXIST. A bad configuration value gives
		// JPOS_E_NOSERVICE. The state becomes IDLE only after both steps succeed.
		try {
			serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname);
			
		} catch (Exception e) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOEXIST
					, "open: can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalname +
					    "' not found: " + e.getMessage() ) );
		}

		try {
			// read motionDetectInterval, motionDetectSignal, invertedSignalPolarity, port
			getConfigurationStrings();
		} catch (Exception e) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOSERVICE, "open: property is illegal" + e.getMessage()) );
		}


		state = JPOS_S_IDLE;

		physicalDeviceDescription = "MotionSensor Device" + ", logicalName="+ logicalName + ", "
		+ serviceConfiguration.getValue("productDescription");

		physicalDeviceName = "MOTIONSENSOR" + " ";

		startEventThread("WNMotionSensor-EventThread");
		
		logger.info("...Device \"%s\" successfully opened...", logicalName);
	}
	
	/**
	 * @see WNLibLoggerFactory 
	 */
	private String loggerBaseName(String logicalName) {
		// E.g. logical name "POS1" gives "MotionSensor.POS1.DS".
		return String.format("MotionSensor.%s.DS", logicalName);
	}	

	
	public void release() throws JposException {
		
		logger.debug("release()");
		
		if (!claimed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "release: device not claimed") );
		}

		claimed = false; 

		logger.debug("release: no action");
	}



	
	// -------------------------------------------------------------------------
	//  Specific service methods follow here
	
	
	
	public boolean getMotion() throws JposException {
		
		logger.debug("getMotion()");
		
		
		if ( ! deviceEnabled ) { 
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "getMotion: device not enabled") );
		}
		
		if (debug) System.out.println("motion = " + motion);
		
		logger.debug("getMotion() returns motion = %b", motion);
		
		return motion; 
	}

	
	
	public int getTimeout() throws JposException {

		logger.debug("getTimeout()");

		if ( ! deviceEnabled ) { 
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "getTimeout: device not enabled") );
		}
	
		return returnGetIntProperties("getTimeout()", timeout);
	}	

	
	
	public void setTimeout(int timeout) throws JposException {
		
		logger.debug("setTimeout(%d)", timeout);
		
		if ( ! deviceEnabled ) { 
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "setTimeout: device not enabled") );
		}
		
		this.timeout = timeout;
		logger.debug("setTimeout() returns.");
	}

	
	
	/**
	 * The parameter shadows the Timeout property, which is not used here. -1 waits forever, 0
	 * returns at once without checking motion, and other negatives throw JPOS_E_ILLEGAL.
	 */
	public void waitForMotion(int timeout) throws JposException {
		
		logger.debug("waitForMotion(timeout = %d)", timeout);

		if ( state == JPOS_S_CLOSED ) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "waitForMotion: device closed") );
		}
		if (! deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "waitForMotion: device not enabled") );
		}
		if (timeout < 0 && timeout != -1) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "waitForMotion: invalid timeout value") );
		}

		final int wtime = 50;
		final boolean forever = (timeout == -1);
		if (timeout == 0) {
			return;
		}
		// Checks every 50 ms. E.g. timeout=100 checks motion at 0, 50 and 100 ms, then throws
		// JPOS_E_TIMEOUT without a further sleep.
		while (forever || timeout >= 0) {
			if (motion) {
				return;
			}
			if (!forever) {
				timeout -= wtime;
			}
			// Skips the sleep once the budget is used up, so no extra 50 ms is spent before the
			// timeout.
			if (timeout > -wtime) {
				try {
					Thread.sleep(wtime);
				} catch (InterruptedException e) {}
			}
		} // whole timeout elapsed........
		traceAndThrowJposException(new JposException(JposConst.JPOS_E_TIMEOUT, "waitForMotion: timeout") );
	}// waitForMotion


	public void setPowerNotify(int powerNotify) throws JposException {
		
		logger.debug("setPowerNotify(%d)", powerNotify);

		if ( state == JPOS_S_CLOSED ) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "setPowerNotify: device closed") );
		}
		// Allowed only while disabled. Since capPowerReporting is JPOS_PR_NONE, requesting
		// JPOS_PN_ENABLED always throws.
		if (deviceEnabled || (capPowerReporting == JposConst.JPOS_PR_NONE && powerNotify == JposConst.JPOS_PN_ENABLED) 
		|| (powerNotify != JposConst.JPOS_PN_ENABLED && powerNotify != JposConst.JPOS_PN_DISABLED)) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "setPowerNotify: illegal") );
		}
		if (this.powerNotify == powerNotify) {
			return;
		}
		this.powerNotify = powerNotify;
	}
	

	
	
	/**
	 * Keys that are missing keep their defaults: interval 0, DSR signal, normal polarity, empty
	 * port. Unknown values throw JPOS_E_ILLEGAL.
	 */
	protected void getConfigurationStrings() throws JposException {

		String key = "";
		String value = null;

		key = "motionDetectInterval";
		// Integer.decode also treats a leading 0 as octal, e.g. "010" gives 8. A non-number throws
		// NumberFormatException.
		if ((value = serviceConfiguration.getValue(key)) != null) {
			// use Integer.decode() instead of Integer.parseInt() because string value
			// may have a 0x prefix if specified in hex!
			motionDetectInterval = Integer.decode(serviceConfiguration.getValue(key)).intValue();
		}

		key = "motionDetectSignal";
		if ((value = serviceConfiguration.getValue(key)) != null) {
			if (value.equalsIgnoreCase("cts")) {
				ctsDetection = true;
			} else if (value.equalsIgnoreCase("dsr")) {
				ctsDetection = false;
			} else {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, 
						"open-getConfigurationStrings() key '" + key + "' illegal.")); 
			}
		}

		key = "invertedSignalPolarity";
		if ((value = serviceConfiguration.getValue(key)) != null) {
			if (value.equalsIgnoreCase("true")) {
				invertedSignalPolarity = true;
			} else if (value.equalsIgnoreCase("false")) {
				invertedSignalPolarity = false;
			} else {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, 
						"open-getConfigurationStrings() key '" + key + "' illegal.")); 
			}
		}

		key = "port";
		if ((value = serviceConfiguration.getValue(key)) != null) {
				port = value;
		}

		
		if (debug) {
			System.out.println("Config parameters: MotionDetectInterval= " + motionDetectInterval
												+  " / Port= " + port 
												+  " / MotionDetected by CTS=" + ctsDetection 
												+  " /  MotionDetected by DSR=" + ! ctsDetection
												+  " /  Signal polarity inverted=" + invertedSignalPolarity);
		}
		


		// Power reporting is fixed, whatever the configuration says.
		capPowerReporting = JPOS_PR_NONE;
		powerNotify       = JPOS_PN_DISABLED;
		powerState        = JPOS_PS_UNKNOWN;   
	
	
	}  // getConfigurationStrings
	

	public void deleteInstance() {
	}


	/**
	 * Polling loop. MOTION_M_PRESENT is sent once when motion starts, and the timer is then
	 * restarted on every poll that still sees motion. MOTION_M_ABSENT is sent on the first quiet
	 * poll after timeout ms without motion.
	 */
	@Override
	public void run() {
		
		logger.debug("Thread run(): Thread started...");

		boolean motionDetect = false;

		threadStopped = false;

		int to=0;

		try {
			// getTimeout throws while disabled, leaving to at 0. The value is replaced by
			// acceptTimeout before every start anyway.
			to = getTimeout();
		} catch (JposException e) {
		}

		ExpirationTimer toTimer = new ExpirationTimer(to); 


		while (threadRunning) {

			// On a CommException motionDetect keeps the previous poll's value.
			try {
				if (ctsDetection) {
				    motionDetect = COM.getCTS();
				} else {
				    motionDetect = COM.getDSR();
				}
			} catch (CommException e) {}


			if (invertedSignalPolarity) {
				motionDetect = ! motionDetect;
			}

			if (debug) System.out.println("motionDetect = " + motionDetect);

			if (motionDetect) {

				motion = motionDetect;

				if (!toTimer.returnStarted()) { 			

					putEvent(new StatusUpdateEvent(callbacks.getEventSource(),
							MOTION_M_PRESENT), null);

					try {
						to = getTimeout();
					} catch (JposException e) {
					}

					// Read fresh for each motion start, so a new Timeout applies from the next
					// detection.
					toTimer.acceptTimeout(to); 	

					// if potential timeout == -1 (infinity)
					// the expiration timer is started but never expires
					toTimer.start();

				} else {

					// Reschedules the expiry to timeout ms from this poll.
					toTimer.reset();
				}
			} else {

				motion = motionDetect;

				if (toTimer.returnExpired()) { 

					// timer has expired - stop it
					toTimer.stop();

					putEvent(new StatusUpdateEvent(callbacks.getEventSource(),
							MOTION_M_ABSENT), null);
					logger.info("Timer ending!");
				}
			}

			try {Thread.sleep(Math.max(motionDetectInterval, 10));} 
			catch (InterruptedException ex) {}
		} // while
		// Ends the Timer's background thread. Each enable creates a new run() with its own timer.
		toTimer.cancel();

		threadStopped = true;

		logger.debug("Thread run(): leave Thread");
	}	

	
	/**
	 * A java.util.Timer whose background thread sets expired once timeout ms have passed since
	 * start() or reset(). With -1 nothing is scheduled.
	 */
	private class ExpirationTimer extends Timer {

		private int timeout;
		private boolean expired = false;
		private boolean started = false;
		private TimerTask setExpiredTask; // timer task for timer setExpired

			// timertask for ExpirationTimer
			private class SetExpiredTask extends TimerTask{
				/**
				 * Runs on the Timer thread, not the polling thread.
				 */
				public void run() {
					expired = true;
				}
			}

			ExpirationTimer(int timeout) {
				this.timeout = timeout;
			}

			private void acceptTimeout(int timeout) {

				this.timeout = timeout;
			}

			synchronized boolean returnExpired() {

				return expired;
			}

			/**
			 * Throws if already started, so callers check returnStarted() first.
			 */
			void start() {

				if (started) {
					throw new IllegalStateException("timer already running!");
				} else {
					started = true;
					setExpiredTask = new SetExpiredTask();
					if (timeout != -1)
						this.schedule(setExpiredTask, timeout);
				}
			}

			/**
			 * Valid only after start(), since setExpiredTask is null before then. expired is not
			 * cleared here; only stop() clears it.
			 */
			void reset() {

				setExpiredTask.cancel();
				setExpiredTask = new SetExpiredTask();
				if (debug) System.out.println("timeout = " + timeout);
				if (timeout != -1)
					this.schedule(setExpiredTask, timeout); 
			}

			void stop() {
				setExpiredTask.cancel();
				started = false;
				expired = false;
			}

			synchronized boolean returnStarted() {
				return started;
			}
	}	

}  // class WNMotionSensor
