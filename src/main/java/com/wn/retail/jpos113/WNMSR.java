/*
 * Implements a JavaPOS MSR device service on top of a DCAL retail device. open reads the service
 * configuration and creates the device, claim registers this object as the device's event listener
 * and starts the event thread, and setDeviceEnabled switches reading on. Swipe frames arrive
 * through inputAvailable, which splits them into three tracks held in an MCard and hands it to
 * parseCard; parseCard packs track lengths and errors and queues an ErrorEvent and/or DataEvent
 * carrying that same MCard. The pre/post event hooks run as those events are delivered: they
 * rebuild the data properties through createTrackData, which parses ISO track 1 and track 2
 * layouts, and they apply autoDisable, beeping and error-state handling. Power statuses from the
 * device become StatusUpdateEvents, and optional CIM monitoring entries mirror state changes and
 * thrown exceptions.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

public class WNMSR extends ADSBase0113dMSR implements MSRService113, JposConst, MSRConst, DCALEventListener {
	public static final String SVN_REVISION = "$Revision: 18091 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2014-09-24 09:20:34#$";
	// Note: variable for CIM-support
	protected JavaCIMAdapter jcim = null; // centraliced instance
	
	/**
	 * Set from the getDMIInfo configuration value ("on"/"off" in any case; missing means off) and
	 * cleared again in open if the CIM adapter cannot be created or reports itself disabled; every
	 * CIM call checks this flag together with jcim being non-null.
	 */
	protected boolean getCIMData = false;

	protected boolean capISO;
	protected boolean capJISOne;
	protected boolean capJISTwo;
	protected boolean capTransmitSentinels;
	protected String accountNumber;
	protected boolean decodeData;
	protected int errorReportingType;
	protected String expirationDate;
	protected String firstName;
	protected String middleInitial;
	protected boolean parseDecodeData;
	protected String serviceCode;
	protected String suffix;
	protected String surname;
	protected String title;
	/**
	 * Fixed-size track buffers sized by the TRACK*LEN constants; the matching track*Len fields
	 * hold how many leading bytes are valid, and clearAllInputProperties zeroes the whole buffer
	 * before each parse.
	 */
	protected byte[] track1Data;
	protected byte[] track2Data;
	protected byte[] track3Data;
	protected byte[] track4Data;
	protected byte[] track1DiscretionaryData;
	protected byte[] track2DiscretionaryData;
	/**
	 * Number of bytes createTrackData placed in the discretionary buffers; the discretionary
	 * getters pass these as the length to return.
	 */
	protected int track1DiscretionaryLen;
	protected int track2DiscretionaryLen;
	/**
	 * Bit mask of tracks to process: 0x01 is track 1, 0x02 track 2, 0x04 track 3. setOpenProperty
	 * sets 0x07, and parseCard and createTrackData skip any track whose bit is clear.
	 */
	protected int tracksToRead;
	protected boolean transmitSentinels;
	protected int capPowerReporting;
	protected int powerNotify;
	protected int powerState;
	protected boolean offlineFlag;
	/**
	 * Edge flag for power events: 1 lets the next POWER_ONLINE through, 0 lets the next non-online
	 * status through, so statusUpdateOccurred reports only changes. setDeviceEnabled sets it to 1
	 * to force an online event at enable.
	 */
	protected int SUE_Power;

	/**
	 * Read once at class load via Boolean.getBoolean, so it is true only if the system property
	 * equals "true" at that time; it gates the System.out traces.
	 */
	static boolean debug = Boolean.getBoolean(
			"WNJavaPOS.debug.ds.MSR"); // important hidden feature: debugging System.out switch

	/**
	 * Prefix for the configuration subkey; open appends the logical name, e.g. "MSR1" gives
	 * "service.MSR.MSR1".
	 */
	final String serviceConfSubkey = "service.MSR.";
	protected static final String traceModule = "DS-WNMSR";

	protected OSServiceConfiguration serviceConfiguration; // configuration data
	protected IRetailDevice dcal; // DCAL
	protected String dcalName;
	protected String logicalname;

	protected String errorText;
	protected String errorTextextended;
	protected int errorCode;
	/**
	 * State saved by preErrorEvent before it switches to JPOS_S_ERROR, and restored by
	 * postErrorEvent.
	 */
	protected int lastState;
	protected int track1Len;
	protected int track2Len;
	protected int track3Len;
	protected int track4Len;
	/**
	 * Either 1 or 2 after getConfigurationStrings validates it; 2 makes track 2's expiration date
	 * and service code replace the ones parsed from track 1.
	 */
	protected int trackPriority;
	/**
	 * When on, a track 1 expiration date starting with "0000" is not kept, and track 2's date and
	 * service code are parsed instead.
	 */
	protected boolean track1ExtendedCheck;
	/**
	 * Beep parameters from configuration; a duration of 0 means preDataEvent does not beep.
	 */
	protected int duration;
	protected int frequency;

	// definition for data event buffer
	static final byte SURNAME = 1;
	static final byte FIRSTNAME = 2;
	static final byte MIDDLENAME = 3;
	static final byte TITLE = 4;
	/**
	 * createTrackData copies each track byte by byte into buffers of these sizes, so a track must
	 * not be longer than its buffer; 108 still fits the byte type.
	 */
	static final byte TRACK1LEN = 80;
	static final byte TRACK2LEN = 80;
	static final byte TRACK3LEN = 108;
	static final byte TRACK4LEN = 108;
	static final byte TRACK1DISCRETLEN = 80;
	static final byte TRACK2DISCRETLEN = 80;

	// swipe data arriving shortly after enable is discarded
	protected volatile long lEnableTime = 0;
	/**
	 * Window in milliseconds after enabling during which inputAvailable discards frames;
	 * getConfigurationStrings replaces this default with 300 on Windows or 1250 elsewhere, or with
	 * the configured msrClearTime.
	 */
	protected long msrClearTime = 300; // default value

	/**
	 * Both constructors pass true to the base class and reset every field; open later replaces the
	 * logger with one named after the logical device.
	 */
	public WNMSR() {
		super(traceModule, true);
		initializeMembers();
	}

	public WNMSR(WNLogger logger) {
		super(logger, true);
		initializeMembers();
	}

	/**
	 * Returns every property to its pre-open value; state 1 is JPOS_S_CLOSED, which open requires
	 * before it proceeds. jcim and getCIMData are deliberately not touched, and the track buffers
	 * are reallocated at their fixed sizes.
	 */
	protected void initializeMembers() {
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		freezeEvents = false;
		physicalDeviceDescription = "[physicalDeviceDescription]";
		physicalDeviceName = "[physicalDeviceName]";
		state = 1;

		capISO = false;
		capJISOne = false;
		capJISTwo = false;
		capTransmitSentinels = false;
		accountNumber = "";
		autoDisable = false;
		dataCount = 0;
		dataEventEnabled = false;
		decodeData = false;
		errorReportingType = 0;
		expirationDate = "";
		firstName = "";
		middleInitial = "";
		parseDecodeData = false;
		serviceCode = "";
		suffix = "";
		surname = "";
		title = "";
		track1Data = new byte[TRACK1LEN];
		track2Data = new byte[TRACK2LEN];
		track3Data = new byte[TRACK3LEN];
		track4Data = new byte[TRACK4LEN];
		track1DiscretionaryData = new byte[TRACK1DISCRETLEN];
		track2DiscretionaryData = new byte[TRACK2DISCRETLEN];
		track1DiscretionaryLen = 0;
		track2DiscretionaryLen = 0;
		tracksToRead = 0;
		transmitSentinels = false;

		capPowerReporting = 0;
		powerNotify = 0;
		powerState = 0;
		offlineFlag = false;
		SUE_Power = 0;

		callbacks = null;

		serviceConfiguration = null;
		dcal = null;
		logicalname = ""; // the logical name which is necesary for creating the DCAL

		errorText = "";
		errorTextextended = "";
		errorCode = 0;
		lastState = 0;
		track1Len = 0;
		track2Len = 0;
		track3Len = 0;
		track4Len = 0;
		trackPriority = 1;
		track1ExtendedCheck = false;
		duration = 0;
		frequency = 0;
	}

	/**
	 * Only stores the flag; it takes effect in preDataEvent, which disables the device after a
	 * data event is delivered.
	 */
	public void setAutoDisable(boolean s) throws JposException {
		logger.debug("setAutoDisable(%b)", s);
		if (autoDisable == s) return; // nothing to do
		autoDisable = s;
		logger.debug("setAutoDisable() returns.");
	}

	/**
	 * Turning delivery on calls checkEvents so events already queued can go out at once;
	 * preDataEvent clears this flag again after each delivered data event.
	 */
	public void setDataEventEnabled(boolean s) throws JposException {
		logger.debug("setDataEventEnabled(%b)", s);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setDataEventEnabled: device closed"));
		if (dataEventEnabled == s) return; // nothing to do
		dataEventEnabled = s;
		if (dataEventEnabled) checkEvents();
		logger.debug("setDataEventEnabled() returns.");
	}

	/**
	 * Requires an open, claimed device. deviceEnabled becomes true only after the DCAL enable, the
	 * optional power event and checkEvents have run, so a failed enable leaves it false.
	 */
	public void setDeviceEnabled(boolean b) throws JposException {
		logger.debug("setDeviceEnabled(%b)", b);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setDeviceEnabled: device closed"));
		if (!claimed) traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"setDeviceEnabled: device not claimed"));
		if (deviceEnabled == b) return; // nothing to do

		if (b) {
			try {
				// Recorded before the enable so the discard window in inputAvailable starts at the
				// enable request.
				lEnableTime = System.currentTimeMillis();
				dcal.enable();
			} catch (JposException je) {
				// Undoes a partial enable before rethrowing so the DCAL and deviceEnabled agree.
				if (dcal.isEnabled()) dcal.disable();
				deviceEnabled = false;
				traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled:");
			}

			// Forces an online event: with SUE_Power at 1, statusUpdateOccurred accepts
			// JPOS_SUE_POWER_ONLINE, resets SUE_Power to 0, stores the status as powerState and
			// queues the event.
			if (powerNotify == JPOS_PN_ENABLED) {
				SUE_Power = 1;
				statusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
			}

			checkEvents();

			if (getCIMData && jcim != null)	jcim.addMonitoringEntry(1, 0, 3, "MSR is enabled", "");

			deviceEnabled = b;
		} else {
			// Disabling resets power tracking, so powerState is unknown until the next enable
			// reports again.
			dcal.disable();
			powerState = JPOS_PS_UNKNOWN;
			SUE_Power = 0;
			offlineFlag = false;

			if (getCIMData && jcim != null)	jcim.addMonitoringEntry(1, 0, 4, "MSR is disabled", "");

			deviceEnabled = b;
		}
		logger.debug("setDeviceEnabled() returns.");
	}

	// properties with read access only
	public String getDeviceServiceDescription() throws JposException {
		logger.debug("getDeviceServiceDescription()");
		// The minor version is the service version minus 1013000, e.g. 1013005 gives "version
		// 1.13.5".
		String S = "Acme Retail Systems JavaPOS MSR Device Service, ";
		S += "version 1.13." + (getDeviceServiceVersion() - 1013000) + " (SVN rev="
				+ StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
		S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
		S += ", © Acme Retail Systems 1998-2009";
		logger.debug("returns deviceServiceDescription = \"%s\"", S);
		return S;
	}

	public int getDeviceServiceVersion() throws JposException {
		logger.debug("getDeviceServiceVersion()");
		// The version comes from the jar manifest of this class; 0 means none was found and the
		// base value 1013000 is used.
		int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
		if (dsVersion == 0)  
			dsVersion = 1013000; // default
		logger.debug("returns deviceServiceVersion = %d", dsVersion);
		return dsVersion;
	}

	/**
	 * Unfreezing calls checkEvents so events held back while frozen are delivered.
	 */
	public void setFreezeEvents(boolean b) throws JposException {
		logger.debug("setFreezeEvents(%b)", b);
		if (freezeEvents == b) return;// nothing to do
		freezeEvents = b;
		if (freezeEvents == false) // generate events when freezeEvents becomes false
			checkEvents();
		logger.debug("setFreezeEvents() returns.");
	}

	/***********************************************************************************
	 * methodes
	 */
	public void claim(int timeout) throws JposException {
		// Runs in order: DCAL claim, registration of this object as listener, start of the event
		// thread, and only then claimed = true. A negative timeout other than JPOS_FOREVER is
		// rejected first with JPOS_E_ILLEGAL.
		logger.debug("claim(timeout = %d)", timeout);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"claim: device closed"));
		if (claimed) return;// nothing to do
		if (timeout < 0 && timeout != JPOS_FOREVER) traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
				"claim: illegal timeout value " + timeout));
		
		// try claim
		try {
			dcal.claim(timeout);
		} catch (JposException je) {
			logger.error("can't claim. %s", je.getMessage());
			traceAndThrowExceptionFromDCAL(je, "can't claim");
		}
		
		try {
			// get/set input listener
			dcal.addEventListener(this);
		} catch (JposException je) {
			logger.error("can't setEventListener");
			traceAndThrowExceptionFromDCAL(je, "claim: can't setEventListener");
		}
		startEventThread("WNPOSKeyboard-EventThread");
		claimed = true;
		logger.debug("claim() returns.");
	}

	/**
	 * Tears down in reverse order of open: disable, release, close the DCAL, reset members. The
	 * CIM adapter is handled last, after its "closed" entry is written, because initializeMembers
	 * keeps jcim and getCIMData.
	 */
	public void close() throws JposException {
		logger.debug("close()");
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "close: device closed"));
		if (deviceEnabled) setDeviceEnabled(false);
		if (claimed) release();
		// dcal is nulled here, so only a new open makes the device usable again.
		dcal.close();
		dcal = null;
		initializeMembers();
		state = JPOS_S_CLOSED;

		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(1, 0, 2, "MSR is closed", "");
			jcim.dispose();
			jcim = null;
		}
	
		logger.info("...Device successfully closed...");
	}

	/**
	 * Requires open, claimed and enabled. Each of the three known levels only stores a
	 * not-supported message in checkHealthText; any other level is rejected with JPOS_E_ILLEGAL.
	 */
	public void checkHealth(int level) throws JposException {
		logger.debug("checkHealth(level = %d)", level);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"checkHealth: device closed"));
		if (!claimed) traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"checkHealth: device not claimed"));
		if (!deviceEnabled) traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED,
				"checkHealth: device disabled"));

		switch (level) {
		case JPOS_CH_INTERNAL: // internal HealthCheck
			checkHealthText = "Internal HealthCheck: not supported";
			break;
		case JPOS_CH_EXTERNAL: // external HealthCheck
			checkHealthText = "External HealthCheck: not supported";
			break;
		case JPOS_CH_INTERACTIVE: // interactive HealthCheck
			checkHealthText = "Interactive HealthCheck: not supported";
			break;
		default:
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth: unknown level"));
			break;
		}
	}

	/**
	 * After the closed check, every command is reported as not supported with JPOS_E_ILLEGAL.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {
		logger.debug("directIO(command = %d, ...)", command);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"directIO: device closed"));
		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: not supported"));
	}

	/**
	 * Steps run in order: read the service configuration and its dcalClass, evaluate the remaining
	 * settings, create the DCAL device (which moves state to idle), then build the descriptions
	 * and the optional CIM inventory.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		String loggerBaseName = loggerBaseName(logicalName);
		logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNMSR.class.getName());
		logger.debug("open(logicalName = \"%s\", ...)", logicalName);
		callbacks = cb;
		logicalname = logicalName;

		if (state != JPOS_S_CLOSED)	traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open: already open"));
		
		try {
			serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname);
			// dcalName is needed by getConfigurationStrings to decide power reporting, so it must
			// be read before that call.
			dcalName = serviceConfiguration.getValue("dcalClass");
			if (debug) System.out.print("MSR -- dcalClass: " + dcalName);
		} catch (Exception e) {
			traceAndThrowJposException(new JposException(JPOS_E_NOEXIST,
					"open: can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalname + "' not found: "
							+ e.getMessage()));
		}

		// evaluate ConfigurationStrings which belong to this IService instance
		try {
			getConfigurationStrings();
		} catch (Exception e) {
			traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE, "open: property is illegal" + e.getMessage()));
		}

		// create the device
		try {
			// The device is created under "MSR." plus the logical name; state becomes JPOS_S_IDLE
			// only when this succeeds.
			dcal = TraceRetailDevice.instanciateRetailDevice("MSR." + logicalname, traceModule);
			state = JPOS_S_IDLE;
		} catch (JposException je) {
			traceAndThrowExceptionFromDCAL(je, "can't create device: RetailDevice");
		}

		// getDescription(0) supplies the connection text here and for CIM, getDescription(1) a
		// suffix for the device name.
		physicalDeviceDescription = "MSR Taxx, "
				+ "MF2 Keyboard, "
				+ "integrated MSR, "
				+ "logicalName=" + logicalName + ", "
				+ "connected at " + dcal.getDescription(0) 
				+ ", " + serviceConfiguration.getValue("productDescription");

		physicalDeviceName = "MSR Taxx"	+ dcal.getDescription(1);
		
		//CIM
		if(getCIMData){
			// The adapter is dropped and CIM turned off when it reports itself disabled, when
			// getEnabled is absent at run time (NoSuchMethodError), or when its class is not on
			// the classpath (NoClassDefFoundError); later getCIMData checks then skip all CIM
			// calls.
			if(jcim == null){
				try{
					jcim = new JavaCIMAdapter("JavaPOS_MSR",logicalName);
					try{
						if(!jcim.getEnabled()){
							getCIMData = false;
							jcim.dispose();
							jcim = null;
							logger.debug("open(): CIM disabled since globaly disabled");
						}
					}catch(NoSuchMethodError e){
						//can not call this method in this version of dmi.jar
						getCIMData = false;
						jcim.dispose();
						jcim = null;
						logger.warn("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s",e.getMessage());
					}			
				}catch(NoClassDefFoundError e){
					jcim = null;
					getCIMData = false;
					logger.warn("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s",e.getMessage());
				}
			}
		}
		
		// Inventory entries are set one by one and published together by updateInventoryEntries.
		if (getCIMData && jcim != null) {
				jcim.addMonitoringEntry(1, 0, 1, "MSR is opened", "");

				jcim.setInventoryEntry("CONF_OPENNAME", "" + logicalName + "");
				jcim.setInventoryEntry("CONF_SERVICECLASS", "" + this.getClass().getName() + "");
				jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_MSR");
				jcim.setInventoryEntry("CONF_DESCRIPTION", "" + serviceConfiguration.getValue("productDescription") + "");
				jcim.setInventoryEntry("CONF_DRIVER_VERSION", "" + getDeviceServiceVersion() + "");
				jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", "" + getDeviceServiceDescription() + "");
				jcim.setInventoryEntry("CONF_CONNECTION", "" + dcal.getDescription(0) + "");
				jcim.updateInventoryEntries();	
			}
		
		logger.info("...Device \"%s\" successfully opened...", logicalName);
	}

	/**
	 * Logger name per logical device, e.g. "MSR1" gives "MSR.MSR1.DS".
	 */
	private String loggerBaseName(String logicalName) {
		return String.format( "MSR.%s.DS", logicalName);
	}
	
	/**
	 * Disables through the DCAL directly rather than through setDeviceEnabled, so the power fields
	 * keep their values until the next enable or close. Then the DCAL is released, this listener
	 * removed and the event thread stopped.
	 */
	public void release() throws JposException {
		logger.debug("release()");
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"release: device closed"));
		if (dcal.isEnabled()) {
			try {
				dcal.disable();
			} catch (JposException je) {
				logger.error("can't disable");
				traceAndThrowExceptionFromDCAL(je, "can't disable");
			}
			
		}
		deviceEnabled = false;
		
		try {
			dcal.release();
		} catch (JposException je) {
			logger.error("can't release");
			traceAndThrowExceptionFromDCAL(je, "can't release");
		}
		
		claimed = false;
		dcal.removeEventListener(this);
		stopEventThread();
		claimed = false;
		logger.debug("release() returns.");
	}

	/**
	 * Clears the data properties, drops queued input events and resets dataCount, which counts
	 * data events queued but not yet delivered.
	 */
	public void clearInput() throws JposException {
		logger.debug("clearInput()");
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"clearOutput: device closed"));
		if (!claimed) traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"clearOutput: not claimed"));

		clearAllInputProperties();
		clearInputEvents();
		dataCount = 0; // clear also all internal queued data
		logger.debug("clearInput() returns.");
	}

	/**
	 * The capability and data getters hand the method name and value to base-class helpers, which
	 * trace the call.
	 */
	public boolean getCapISO() throws JposException {
		return returnGetBooleanProperties("getCapISO()", capISO);
	}

	public boolean getCapJISOne() throws JposException {
		return returnGetBooleanProperties("getCapJISOne()", capJISOne);
	}

	public boolean getCapJISTwo() throws JposException {
		return returnGetBooleanProperties("getCapJISTwo()", capJISTwo);
	}

	public boolean getCapTransmitSentinels() throws JposException {
		return returnGetBooleanProperties("getCapTransmitSentinels()", capTransmitSentinels);
	}

	public String getAccountNumber() throws JposException {
		return returnGetStringProperties("getAccountNumber()", accountNumber);
	}

	public int getErrorReportingType() throws JposException {
		return returnGetIntProperties("getErrorReportingType()", errorReportingType);
	}

	/**
	 * Any int is stored. parseCard treats 0 as whole-card reporting with one extended code and any
	 * other value as per-track reporting, while preErrorEvent fills the properties early only for
	 * 1.
	 */
	public void setErrorReportingType(int i) throws JposException {
		logger.debug("setErrorReportingType(%d)", i);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setErrorReportingType: device closed"));
		if (errorReportingType == i) return; // nothing to do

		errorReportingType = i;
		logger.debug("setErrorReportingType() returns.");
	}

	public String getExpirationDate() throws JposException {
		return returnGetStringProperties("getExpirationDate()", expirationDate);
	}

	public String getFirstName() throws JposException {
		return returnGetStringProperties("getFirstName()", firstName);
	}

	public String getMiddleInitial() throws JposException {
		return returnGetStringProperties("getMiddleInitial()", middleInitial);
	}

	public boolean getDecodeData() throws JposException {
		return returnGetBooleanProperties("getDecodeData()", decodeData);
	}

	/**
	 * Coupled with setParseDecodeData: turning decoding off also turns parsing off, and turning
	 * parsing on also turns decoding on. The early return when a value is unchanged stops the two
	 * setters from calling each other forever; e.g. setParseDecodeData(true) with decoding off
	 * sets parse, calls setDecodeData(true), which sets decode and calls nothing back.
	 */
	public void setDecodeData(boolean s) throws JposException {
		logger.debug("setDecodeData(%b)", s);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setDecodeData: device closed"));
		if (decodeData == s) return; // nothing to do
		decodeData = s;
		if (decodeData == false) setParseDecodeData(false);
		logger.debug("setDecodeData() returns.");
	}

	public boolean getParseDecodeData() throws JposException {
		return returnGetBooleanProperties("getParseDecodeData()", parseDecodeData);
	}

	public void setParseDecodeData(boolean s) throws JposException {
		logger.debug("setParseDecodeData(%b)", s);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setParseDecodeData: device closed"));
		if (parseDecodeData == s) return; // nothing to do
		parseDecodeData = s;
		if (parseDecodeData == true) setDecodeData(true);
		logger.debug("setParseDecodeData() returns.");
	}

	public String getServiceCode() throws JposException {
		return returnGetStringProperties("getServiceCode()", serviceCode);
	}

	public String getSuffix() throws JposException {
		return returnGetStringProperties("getSuffix()", suffix);
	}

	public String getSurname() throws JposException {
		return returnGetStringProperties("getSurname()", surname);
	}

	public String getTitle() throws JposException {
		return returnGetStringProperties("getTitle()", title);
	}

	/**
	 * Returns the first track1Len bytes of the buffer; the extra byte argument, chosen by
	 * decodeData, is passed through to the base helper.
	 */
	public byte[] getTrack1Data() throws JposException {
		return returnGetByteArrayProperties("getTrack1Data()", track1Data, track1Len,
				(decodeData) ? (byte) 0x00 : (byte) 0xE0);
	}

	/**
	 * Length is the discretionary count from createTrackData, which stays 0 unless track 1 was
	 * parsed in its ISO layout.
	 */
	public byte[] getTrack1DiscretionaryData() throws JposException {
		return returnGetByteArrayProperties("getTrack1DiscretionaryData()", track1DiscretionaryData,
				track1DiscretionaryLen);
	}

	public byte[] getTrack2Data() throws JposException {
		return returnGetByteArrayProperties("getTrack2Data()", track2Data, track2Len,
				(decodeData) ? (byte) 0x00 : (byte) 0xD0);
	}

	public byte[] getTrack2DiscretionaryData() throws JposException {
		return returnGetByteArrayProperties("getTrack2DiscretionaryData()", track2DiscretionaryData,
				track2DiscretionaryLen);
	}

	public byte[] getTrack3Data() throws JposException {
		return returnGetByteArrayProperties("getTrack3Data()", track3Data, track3Len,
				(decodeData) ? (byte) 0x00 : (byte) 0xD0);
	}

	public byte[] getTrack4Data() throws JposException {
		return returnGetByteArrayProperties("getTrack4Data()", track4Data, track4Len,
				(decodeData) ? (byte) 0x00 : (byte) 0xD0);
	}

	public int getTracksToRead() throws JposException {
		return returnGetIntProperties("getTracksToRead()", tracksToRead);
	}

	/**
	 * Stores any mask without a range check; only bits 0x01, 0x02 and 0x04 are consulted when a
	 * card is read.
	 */
	public void setTracksToRead(int i) throws JposException {
		logger.debug("setTracksToRead(%d)", i);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setTracksToRead: device closed"));
		if (tracksToRead == i) return; // nothing to do

		tracksToRead = i;
		logger.debug("setTracksToRead() returns.");
	}

	public boolean getTransmitSentinels() throws JposException {
		return returnGetBooleanProperties("getTransmitSentinels()", transmitSentinels);
	}

	/**
	 * Ignored unless capTransmitSentinels, which setOpenProperty sets to true. The flag decides
	 * how many bytes inputAvailable keeps per track and where createTrackData stops reading
	 * discretionary data.
	 */
	public void setTransmitSentinels(boolean s) throws JposException {
		logger.debug("setTransmitSentinels(%b)", s);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setTransmitSentinels: device closed"));
		if (transmitSentinels == s) return; // nothing to do

		if (capTransmitSentinels) transmitSentinels = s;
		logger.debug("setTransmitSentinels() returns.");
	}

	public int getCapPowerReporting() throws JposException {
		logger.debug("getCapPowerReporting()");
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"getCapPowerReporting: device closed"));
		logger.debug("returns capPowerReporting = %d", capPowerReporting);
		return capPowerReporting;
	}

	public int getPowerNotify() throws JposException {
		logger.debug("getPowerNotify()");
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"getPowerNotify: device closed"));
		logger.debug("returns powerNotify = %d", powerNotify);
		return powerNotify;
	}

	/**
	 * Rejected while enabled, when asking for JPOS_PN_ENABLED while capPowerReporting is
	 * JPOS_PR_NONE, and for any value other than JPOS_PN_ENABLED or JPOS_PN_DISABLED.
	 */
	public void setPowerNotify(int i) throws JposException {
		logger.debug("setPowerNotify(%d)", i);
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"setPowerNotify: device closed"));
		if (deviceEnabled
				|| (((capPowerReporting == JPOS_PR_NONE) && (i == JPOS_PN_ENABLED)) || !((i == JPOS_PN_ENABLED)
						|| (i == JPOS_PN_DISABLED))))
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "setPowerNotify: illegal"));
		if (powerNotify == i) return; // nothing to do
		powerNotify = i;
		logger.debug("setPowerNotify() returns.");
	}

	public int getPowerState() throws JposException {
		logger.debug("getPowerState()");
		if (state == JPOS_S_CLOSED) traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
				"getPowerState: device closed"));
		logger.debug("returns powerState = %d", powerState);
		return powerState;
	}

	// protected methodes
	// evaluate only restricted ConfigurationStrings
	protected void getConfigurationStrings() throws JposException {
		// key always names the setting being read, so the catch below can report which entry
		// failed; any exception leaving the block, including a NumberFormatException from
		// Integer.decode, is reported as JPOS_E_NOSERVICE.
		String key = "";
		String value = null;
		try {
			key = "beepFrequency";
			if ((value = serviceConfiguration.getValue(key)) != null) {
				// Integer.decode accepts decimal, 0x hex and leading-zero octal. Positive values
				// under 0x25 are raised to 0x25, e.g. "10" becomes 37, and 0 is kept.
				frequency = Integer.decode(value).intValue();
				if (frequency > 0 && frequency < 0x25) frequency = 0x25;
				if (frequency < 0) traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
						"open-getConfigurationStrings() key '" + key + "' illegal."));
				if (debug) System.out.println("read conf data: (frequency = " + frequency + ")");
				logger.debug("read conf data: (frequency = %d)", frequency);
			}

			key = "beepDuration";
			if ((value = serviceConfiguration.getValue(key)) != null) {
				duration = Integer.decode(value).intValue();
				// A positive duration under 20 is raised to 20, e.g. 5 becomes 20; 0 keeps the
				// beep off.
				if (duration > 0 && duration < 20) duration = 20;
				if (duration < 0) traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
						"open-getConfigurationStrings() key '" + key + "' illegal."));
				if (debug) System.out.println("read conf data: (duration = " + duration + ")");
				logger.debug("read conf data: (duration = %d)", duration);
			}

			key = "trackPriority";
			if ((value = serviceConfiguration.getValue(key)) != null) {
				trackPriority = Integer.decode(value).intValue();
				if (trackPriority != 1)
					if (trackPriority != 2)
						traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
								"open-getConfigurationStrings() key '" + key + "' illegal."));
				if (debug) System.out.println("read conf data: (trackPriority=" + trackPriority + ")");
				logger.debug("read conf data: (trackPriority=%d)", trackPriority);
			}

			key = "track1ExtendedCheck";
			if ((value = serviceConfiguration.getValue(key)) != null) {
				// Only "on" or "off", in any case, are accepted.
				if (value.equalsIgnoreCase("on")) {
					track1ExtendedCheck = true;
				} else
					if (value.equalsIgnoreCase("off"))
						track1ExtendedCheck = false;
					else
						traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
								"open-getConfigurationStrings() key '" + key + "' illegal."));
				if (debug) System.out.println("read conf data: (track1ExtendedCheck=" + track1ExtendedCheck + ")");
				logger.debug("read conf data: (track1ExtendedCheck=%b)", track1ExtendedCheck);
			}

			// Read the operating system the program is running on
			String OS = System.getProperty("os.name").toLowerCase();

			// The platform default is chosen first so a configured msrClearTime, if present,
			// overrides it.
			if (OS.indexOf("win") >= 0) 
				msrClearTime = 300; // default value for Windows platform
			else 
				msrClearTime = 1250;// default value for Linux

			key = "msrClearTime";
			if ((value = serviceConfiguration.getValue(key)) != null) {
				msrClearTime = Integer.decode(value).intValue();
				if (msrClearTime < 0) traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
						"open-getConfigurationStrings() key '" + key + "' illegal."));
				if (debug) System.out.println("read conf data: (msrClearTime = " + msrClearTime + ")");
			}
			logger.debug("read conf data: (msrClearTime = %d)", msrClearTime);
		

			key = "getDMIInfo";
			String s = serviceConfiguration.getValue(key);
				
			if (s != null) {
				if(s.equalsIgnoreCase("on")) {
					getCIMData=true;
				} else if (s.equalsIgnoreCase("off")) {
					getCIMData=false;
				} else {
					traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "open-getConfigurationStrings(): illegal value for " + key));
				}
			} else {
					getCIMData=false;
			}

		} catch (Exception e) {
			traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE, "open-getConfigurationStrings() key '" + key
					+ "' illegal."));
		}

		// set additional properties
		setOpenProperty(); // called after the ConfigurationStrings are evaluated
		// capPowerReporting is 1 only when dcalClass contains one of these two names after its
		// first character. Power notification starts off and power state unknown after each open.
		int index = dcalName.indexOf("KBDDeviceUSB");
		int index1 = dcalName.indexOf("KBDDeviceLinuxProxyUSB");
		if (index > 0 || index1 > 0)
			capPowerReporting = 1;
		else
			capPowerReporting = 0;

		powerNotify = 0;
		powerState = JPOS_PS_UNKNOWN;
	}

	/**
	 * Open-time capabilities and defaults: ISO reading and sentinel transmission are supported,
	 * decoding and parsing are on, all three tracks are requested, and sentinels are not
	 * transmitted.
	 */
	protected void setOpenProperty() throws JposException {
		// properties
		accountNumber = "";
		capISO = true;
		capJISOne = false;
		capJISTwo = false;
		capTransmitSentinels = true;
		decodeData = true;
		errorReportingType = 0;
		expirationDate = "";
		firstName = "";
		middleInitial = "";
		parseDecodeData = true;
		serviceCode = "";
		suffix = "";
		surname = "";
		title = "";
		tracksToRead = 0x07;
		transmitSentinels = false;
	}

	/**
	 * Packs each requested track's length into one byte of mc.data (track 1 in bits 0-7, track 2
	 * in 8-15, track 3 in 16-23), e.g. lengths 76, 37 and 0 give 76 | 37<<8 = 0x254C. A negative
	 * status sets error code 114 and an extended code. With errorReportingType 0 each failing
	 * track overwrites errorCodeEx with its unshifted code; otherwise codes are ORed into that
	 * track's byte, so a track 1 Start error and a track 3 Parity error give 0xCB00C9.
	 */
	protected void parseCard(MCard mc) {
		mc.data = 0x00000000;
		mc.error = false;
		mc.errorCodeEx = 0x00;
		// Readable summary for the CIM entry, e.g. "TracksData: (76,37,0)", or "TracksData:
		// (Start,37,)" for a track 1 error and an unrequested track 3.
		String tracksdata = "TracksData: (";
		// bits 0-7 track 1 data length
		if ((tracksToRead & 0x01) > 0) {
			if (mc.trackStatus[0] >= 0) {
				mc.data |= (mc.track[0].length() & 0xff);
				tracksdata += mc.track[0].length() + ",";
			} else {
				switch (mc.trackStatus[0]) {
				case -1:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xc9;
					else
						mc.errorCodeEx |= 0xc9;
					tracksdata += "Start,";
					break;
				case -2:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xcc;
					else
						mc.errorCodeEx |= 0xcc;
					tracksdata += "LRC,";
					break;
				default:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xcb;
					else
						mc.errorCodeEx |= 0xcb;
					tracksdata += "Parity,";
					break;
				}
			}
		} else {
			// Unrequested track: its length byte stays 0 and only an empty slot is added to the
			// summary.
			mc.data &= ~0x000000ff;
			tracksdata += ",";
		}
		// bits 8-15 track 2 data length
		if ((tracksToRead & 0x02) > 0) {
			if (mc.trackStatus[1] >= 0) {
				mc.data |= ((mc.track[1].length() & 0xff) << 8);
				tracksdata += mc.track[1].length() + ",";
			} else {
				switch (mc.trackStatus[1]) {
				case -1:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xc9;
					else
						mc.errorCodeEx |= 0xc900;
					tracksdata += "Start,";
					break;
				case -2:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xcc;
					else
						mc.errorCodeEx |= 0xcc00;
					tracksdata += "LRC,";
					break;
				default:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xcb;
					else
						mc.errorCodeEx |= 0xcb00;
					tracksdata += "Parity,";
					break;
				}
			}
		} else {
			mc.data &= ~0x0000ff00;
			tracksdata += ",";
		}
		// bits 16-23 track 3 data length
		if ((tracksToRead & 0x04) > 0) {
			if (mc.trackStatus[2] >= 0) {
				mc.data |= ((mc.track[2].length() & 0xff) << 16);
				tracksdata += mc.track[2].length() + ")";
			} else {
				switch (mc.trackStatus[2]) {
				case -1:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xc9;
					else
						mc.errorCodeEx |= 0xc90000;
					tracksdata += "Start)";
					break;
				case -2:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xcc;
					else
						mc.errorCodeEx |= 0xcc0000;
					tracksdata += "LRC)";
					break;
				case -3:
					mc.error = true;
					mc.errorCode = 114;
					if (errorReportingType == 0)
						mc.errorCodeEx = 0xcb;
					else
						mc.errorCodeEx |= 0xcb0000;
					tracksdata += "Parity)";
					break;
				}
			}
		} else {
			mc.data &= ~0x00ff0000;
			tracksdata += ")";
		}
		// bits 24-31 reserved
		// Swipe data is only processed while the device is enabled, otherwise it is ignored.
		// On error an error event is followed by a data event.
		if (deviceEnabled) {
			// The error and data events share one MCard and are queued in that order. If some
			// track was read (data non-zero) the error carries errorLocus 3 and response 13,
			// otherwise locus 2 and response 12; postErrorEvent later decides whether the data
			// event is delivered.
			if (mc.error) {
				if (mc.data != 0) {
					mc.errorLocus = 3;
					mc.errorResponse = 13;
				} else {
					mc.errorLocus = 2;
					mc.errorResponse = 12;
				}
				putEvent(new ErrorEvent(callbacks.getEventSource(), mc.errorCode, mc.errorCodeEx, mc.errorLocus,
						mc.errorResponse), mc);
				putEvent(new DataEvent(callbacks.getEventSource(), mc.data), mc);
			} else {
				// Counted here only for a clean read; on the error path postErrorEvent increments
				// it when the data event will be delivered, and preDataEvent decrements it on
				// delivery.
				dataCount++;
				if (debug) System.out.println("WNMSR: put MC data event ");
				putEvent(new DataEvent(callbacks.getEventSource(), mc.data), mc);
			}
		} else {
			logger.warn("swipe before device enabled -> data ignored");
		}

		// Written even when the swipe was ignored because the device was disabled.
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(1, 0, 6, tracksdata, "");
		}
	}

	/**
	 * Handshake between postErrorEvent and preDataEvent: false makes preDataEvent drop the next
	 * data event once and set this back to true.
	 */
	private volatile boolean fireAdditionalDataEvent = true;

	/**
	 * Enters JPOS_S_ERROR, keeping the state from before the first error in lastState, and for
	 * errorReportingType 1 fills the properties before the error event is delivered so the tracks
	 * that did decode can be read. Returns true in every case.
	 */
	protected boolean preErrorEvent(Object additionalData, ErrorEvent e) {
		if (debug) System.out.println("vor error event: errorLocus = " + e.getErrorLocus() + ", errorResponse = "
				+ e.getErrorResponse());
		MCard mc = (MCard) additionalData;
		if (((mc.data > 0) || mc.error) && mc.error) {
			if (state != JPOS_S_ERROR) lastState = state;
			state = JPOS_S_ERROR;
			// update the data properties
			if (errorReportingType == 1) createTrackData(mc);
		}
		return true;
	}

	/**
	 * Runs after the application answered the error event. Only with response 13,
	 * errorReportingType 0 and some decoded length are the properties built and the queued data
	 * event allowed; any other outcome sets the flag that makes preDataEvent drop it. The saved
	 * state is restored either way.
	 */
	protected void postErrorEvent(Object additionalData, ErrorEvent e) {
		if (debug) System.out.println("nach error event: errorLocus = " + e.getErrorLocus() + ", errorResponse = "
				+ e.getErrorResponse());
		MCard mc = (MCard) additionalData;
		int data = mc.data;
		if (e.getErrorResponse() == 13 && errorReportingType == 0 && data > 0) {
			createTrackData(mc);
			// a data event is generated from the processed card data
			fireAdditionalDataEvent = true;
			dataCount++;
		} else
			fireAdditionalDataEvent = false;

		state = lastState;
	}

	/**
	 * Account number of the previous delivered data event, used only for the repeat warning.
	 */
	private String lastAccountNumber = "";

	// deliver only MC data
	protected boolean preDataEvent(Object additionalData, DataEvent e) {
		if (debug) System.out.println("vor data event: ");
		MCard mc = (MCard) additionalData;

		if (!fireAdditionalDataEvent) {
			// suppress the data event following an error event that was not continued
			fireAdditionalDataEvent = true;
			return false;
		}

		createTrackData(mc);
		// end processing
		if (autoDisable) {
			deviceEnabled = false;
			try {
				// Disable failures are ignored so the data event is still delivered.
				dcal.disable();
			} catch (JposException je) {
				// ignored
			}
		} // if( autoDisable )
		dataCount--;
		dataEventEnabled = false;

		// beep if necessary
		if (duration > 0) Beeper.beep(duration, frequency);
		// Warns when two delivered data events in a row carry the same non-empty account number.
		if (accountNumber != null && accountNumber.length() > 0) {
			if (lastAccountNumber.equals(accountNumber))
				logger.warn("NOTE: unchanged AccountNumber since last DataEvent!");
			lastAccountNumber = accountNumber;
		}

		return true;
	}

	protected void postDataEvent(Object additionalData, DataEvent e) {
	}

	/**
	 * Checked variant of clearAllInputProperties for the application; unlike clearInput it leaves
	 * queued events and dataCount alone.
	 */
	public void clearInputProperties() throws JposException {
		if (getState() == JPOS_S_CLOSED) throw new JposException(JPOS_E_CLOSED, "Device is closed");
		if (!getClaimed()) throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		clearAllInputProperties();
	}

	/**
	 * Empties every string property and zeroes each whole buffer, not just its used length, so
	 * bytes from a longer earlier swipe cannot remain; createTrackData relies on this, because it
	 * adds bytes into the discretionary buffers instead of assigning them.
	 */
	private void clearAllInputProperties() {
		accountNumber = "";
		expirationDate = "";
		firstName = "";
		middleInitial = "";
		serviceCode = "";
		suffix = "";
		surname = "";
		title = "";
		track1Len = 0;
		for (int i = 0; i < track1Data.length; i++)
			track1Data[i] = 0x00;
		track2Len = 0;
		for (int i = 0; i < track2Data.length; i++)
			track2Data[i] = 0x00;
		track3Len = 0;
		for (int i = 0; i < track3Data.length; i++)
			track3Data[i] = 0x00;
		track4Len = 0;
		for (int i = 0; i < track4Data.length; i++)
			track4Data[i] = 0x00;
		track1DiscretionaryLen = 0;
		for (int i = 0; i < track1DiscretionaryData.length; i++)
			track1DiscretionaryData[i] = 0x00;
		track2DiscretionaryLen = 0;
		for (int i = 0; i < track2DiscretionaryData.length; i++)
			track2DiscretionaryData[i] = 0x00;
	}

	/**
	 * Copies each requested track with a positive status into its buffer, taking the low byte of
	 * each char. With parseDecodeData it then parses ISO track 1 into account, name, expiration,
	 * service code and discretionary data, and track 2 into account, expiration, service code and
	 * discretionary data, with track 2's account number replacing track 1's.
	 */
	private void createTrackData(MCard mc) {
		boolean track1Parsed = false;
		// *** clear all input properties ***
		clearAllInputProperties();

		// copy Track1 - Track3 data
		if ((tracksToRead & 0x01) > 0)
			if (mc.trackStatus[0] > 0)
				if (mc.track[0].length() > 0) {
					for (int i = 0; i < mc.track[0].length(); i++) {
						track1Data[i] = (byte) (mc.track[0].charAt(i));
					}
					track1Len = mc.track[0].length();
				}

		if ((tracksToRead & 0x02) > 0)
			if (mc.trackStatus[1] > 0)
				if (mc.track[1].length() > 0) {
					for (int i = 0; i < mc.track[1].length(); i++) {
						track2Data[i] = (byte) (mc.track[1].charAt(i));
					}
					track2Len = mc.track[1].length();
				}

		if ((tracksToRead & 0x04) > 0)
			if (mc.trackStatus[2] > 0)
				if (mc.track[2].length() > 0) {
					for (int i = 0; i < mc.track[2].length(); i++) {
						track3Data[i] = (byte) (mc.track[2].charAt(i));
					}
					track3Len = mc.track[2].length();
				}
		if (debug) {
			System.out.println("track1Data = " + new String(track1Data));
			System.out.println("track2Data = " + new String(track2Data));
			System.out.println("track3Data = " + new String(track3Data));
			System.out.println("track4Data = " + new String(track4Data));
		}
		// *** set the track data ***
		// -- set account number --
		int sentinels = (transmitSentinels) ? 1 : 0;
		// Parsing runs only with parseDecodeData. sentinels here is 1 when transmitSentinels is
		// on, so the discretionary loops stop one byte before the track's end.
		if (parseDecodeData) {
			// -- for track 1 --
			if (track1Len > 0) {
				int i = 0;
				boolean check = false; // (ISO) Format B 0x42 - National Numbering Sys 0x39
				int count = 0;
				// Track 1 is parsed only when it starts with 0x42 or 0x39 and the buffer after the
				// first byte holds exactly two 0x5e separators; the zeroed padding holds none, so
				// only the used part counts.
				if ((track1Data[0] == 0x42) || (track1Data[0] == 0x39)) {
					for (int k = 1; k < track1Data.length; k++) {
						if (track1Data[k] == 0x5e) count++;
					}
					if (count == 2) check = true;
				}
				if (check && ((tracksToRead & 0x01) > 0)) // ISO Format B
				{
					if (track1Data[0] == 0x42)
						logger.debug("createTrackData: ISO track 1 format B detected");
					else
						logger.debug("createTrackData: ISO track 1 National Numbering System detected");
					// The Format B code is skipped, while a leading 0x39 is kept as the first
					// character of the account number.
					if (track1Data[0] == 0x42) i++; // skip Format B code
					// parse primary account number
					while (track1Data[i] != 0x5e)
						accountNumber += (char) (track1Data[i++]);
					// Steps past the first separator; an account number starting "59" skips three
					// more bytes before the name.
					i++;
					// check for tax file number data 59
					if ((accountNumber.length() >= 2) && (accountNumber.charAt(0) == '5') && (accountNumber.charAt(1) == '9'))
						i = i + 3;

					// parse name: surname, first name, middle initial, title
					byte state = 0x01;
					// The local state here shadows the device state field. State 1 collects the
					// surname, '/' switches to first name, a space in the first name switches to
					// middle initial, and '.' switches to title; a space in the surname is kept.
					// E.g. "DOE/JOHN A.MR" gives surname DOE, first name JOHN, middle initial A,
					// title MR.
					while (track1Data[i] != 0x5e) {
						switch ((char) (track1Data[i])) {
						case ' ': // end of primary info in surname field
							if (state == 0x01)
								surname += (char) (track1Data[i]);
							else if (state == 0x02) state = 0x03;
							break;
						case '/': // from surname to firstname
							state = 0x02;
							break;
						case '.': // from here on title
							state = 0x04;
							break;
						default:
							switch (state) {
							case 0x01:
								surname += (char) (track1Data[i]);
								break;
							case 0x02:
								firstName += (char) (track1Data[i]);
								break;
							case 0x03:
								middleInitial += (char) (track1Data[i]);
								break;
							case 0x04:
								title += (char) (track1Data[i]);
								break;
							}
						}
						i++;
					}
					// Steps past the second separator; the next 4 bytes are the expiration date
					// and the following 3 the service code, with the room checks measured against
					// the full buffer length, not track1Len.
					i++;
					// parse expiration date
					if ((track1Data.length - i) >= 4) for (int j = 0; j < 4; j++) {
						expirationDate += (char) (track1Data[i++]);
					}
					// parse service code
					if ((track1Data.length - i) >= 3) for (int j = 0; j < 3; j++) {
						serviceCode += (char) (track1Data[i++]);
					}
					// parse discretionary data
					int j = 0;
					// The rest up to track1Len, less the sentinel byte when sentinels is 1, is
					// discretionary data; adding into the freshly zeroed buffer acts as a copy.
					while (i < (track1Len - sentinels))
						track1DiscretionaryData[j++] += track1Data[i++];
					track1DiscretionaryLen = j;
					track1Parsed = true;
				} else if ((tracksToRead & 0x01) > 0) logger.warn("createTrackData: Unknown Track 1 structure");
			}

			// -- for track 2 --
			if (track2Len > 0) {
				int i = 0;
				// Track 2 needs a non-zero first byte and an '=' anywhere in the buffer; without
				// '=' the method returns, keeping whatever track 1 produced.
				if (track2Data[i] != 0x00) if ((tracksToRead & 0x02) > 0) {
					// check for ISO standard Structure
					boolean track2Standard = false;
					for (int k = 0; k < track2Data.length; k++)
						if ((char) track2Data[k] == '=') track2Standard = true;
					if (track2Standard == false) {
						logger.warn("createTrackData: Unknown Track 2 structure");
						return;
					}
					logger.debug("createTrackData: ISO Track 2 standard structure");

					// Track 2's account number always replaces the one from track 1.
					accountNumber = "";
					i = 0;
					// parse primary account number
					while (((char) track2Data[i]) != '=')
						accountNumber += (char) (track2Data[i++]);
					// After '=' and an optional three-byte skip for "59" accounts, the next seven
					// bytes are expiration date and service code. They are skipped, keeping track
					// 1's values, when track 1 parsed, trackPriority is not 2 and the extended
					// check does not flag a "0000" date; otherwise they are parsed here, e.g.
					// "4111111111111111=2512101..." gives 2512 and 101.
					i++;
					// check for tax file number data 59
					if ((accountNumber.length() >= 2) && (accountNumber.charAt(0) == '5') && (accountNumber.charAt(1) == '9'))
						i = i + 3;
					// keep expiration date and service code from track 1 if track 1 was parsed,
					// otherwise parse them from track 2
					if (track1Parsed && (trackPriority != 2)
							&& !(track1ExtendedCheck && expirationDate.startsWith("0000"))) i = i + 7;
					else {
						expirationDate = "";
						serviceCode = "";
						// parse expiration date
						if ((track2Data.length - i) >= 4) for (int j = 0; j < 4; j++) {
							expirationDate += (char) (track2Data[i++]);
						}
						// parse service code
						if ((track2Data.length - i) >= 3) for (int j = 0; j < 3; j++) {
							serviceCode += (char) (track2Data[i++]);
						}
					}
					// parse discretionary data
					int j = 0;
					while (i < (track2Len - sentinels))
						track2DiscretionaryData[j++] += track2Data[i++];
					track2DiscretionaryLen = j;
				}
			}
		}
	}

	/**
	 * Writes a CIM monitoring entry with the DCAL error codes and context text, then hands the
	 * exception to the base class.
	 */
	protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException {
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(4, je.getErrorCode(), je.getErrorCodeExtended(),
					"dcal-exception thrown", "DCAL error: " + addText + ":" + je.getMessage());
		}

		super.traceAndThrowExceptionFromDCAL(je, addText);
	}

	/**
	 * Same CIM mirroring for exceptions raised by the service itself, using a separate entry type
	 * from the DCAL variant above.
	 */
	protected void traceAndThrowJposException(JposException je) throws JposException {
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(3, je.getErrorCode(), je.getErrorCodeExtended(),
					"exception thrown", je.getMessage());
		}

		super.traceAndThrowJposException(je);
	}

	/**
	 * One swipe as split by inputAvailable: per track a status (positive byte count, 0 for no
	 * data, negative for a read error) and its text, plus the packed lengths and error details
	 * that parseCard fills for the queued events. Tracks start as empty strings so length checks
	 * never see null.
	 */
	class MCard {
		int[] trackStatus = new int[3];
		String[] track = new String[3];
		int data;
		boolean error;
		int errorCode;
		int errorCodeEx;
		int errorLocus;
		int errorResponse;

		public MCard() {
			for (int i = 0; i < track.length; i++)
				track[i] = "";
		}
	}// MCard

	// from DCALEventListener
	public void statusUpdateOccurred(int status) {
		// Any status other than JPOS_SUE_POWER_ONLINE counts as offline. An event is queued only
		// with power notification enabled and only on a change tracked by SUE_Power, so repeated
		// offline statuses give one event.
		logger.debug("statusUpdateOccurred, status=%d", status);
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(2, status, 0, "status update occurred", "");
		}

		if (status == JPOS_SUE_POWER_ONLINE) {
			offlineFlag = false;
			if ((SUE_Power == 1) && (powerNotify == JPOS_PN_ENABLED)) {
				SUE_Power = 0;
				powerState = status;
				putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
			}
		} else {
			offlineFlag = true;
			if ((SUE_Power == 0) && (powerNotify == JPOS_PN_ENABLED)) {
				SUE_Power = 1;
				powerState = status;
				putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
			}
		}
	}

	// from DCALEventListener
	public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
		// DCAL errors are only logged and mirrored to CIM; no ErrorEvent is queued here.
		logger.debug("errorOccurred , error=%d", errorCode);
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(3, errorCode, errorCodeExtended, "error occurred", errorText);
		}
	}

	// from DCALEventListener
	public void inputAvailable(byte[] data, int len) {
		// Accepts a frame only outside the enable window and only if its first byte is 0x03. After
		// that byte, each of three tracks has a status byte followed, when positive, by that many
		// data bytes. sentinels is 1 when transmitSentinels is off, so the last byte of each track
		// is dropped from the string while the index still advances by the full count; e.g. status
		// 40 keeps 39 bytes and moves i by 40.
		logger.debug("inputAvailable: %d bytes", len);

		if (debug) System.out.print("MSR Data: = '" + new String(data) + "'");
		int sentinels = (transmitSentinels) ? 0 : 1;

		// E.g. enabled at 10000 ms with msrClearTime 1250 drops every frame arriving before 11250
		// ms.
		if (System.currentTimeMillis() < (lEnableTime + msrClearTime)) {
			logger
					.debug(
							"inputAvailable: discard swipe data while device disabled %d ms after enable", System
									.currentTimeMillis()
									- lEnableTime);
			// msrClearTime milli seconds for clearing buffer after deviceEnable to
			// not process wrong swipe data
			return;
		}

		if ((len > 0) && (data[0] == 0x03)) {
			// parse the data
			MCard mc = new MCard();
			int i = 1;
			for (int j = 0; j < 3; j++) {
				// A status of 0 or below carries no bytes, so the index stays on the next status
				// byte and the track keeps its empty string.
				mc.trackStatus[j] = data[i++];
				if (mc.trackStatus[j] > 0) {
					byte[] b = null;
					b = new byte[mc.trackStatus[j] - sentinels]; // strip sentinel if desired
					System.arraycopy(data, i, b, 0, mc.trackStatus[j] - sentinels);
					i += mc.trackStatus[j];
					mc.track[j] = new String(b);
				}
				if (debug) System.out.println("\nTrack" + (j + 1) + ": status = " + mc.trackStatus[j] + ", track = '"
						+ mc.track[j] + "'");
			} // for( int j=0; j<3; j++ )
			logger.debug("inputAvailable: going to parse card data at time[%d]", System.currentTimeMillis());

			// parseCard decides, from deviceEnabled and the track statuses, which events are
			// queued for this swipe.
			parseCard(mc);
		} // if ((len > 0) && (data[0]==0x03))
	}

	public void deleteInstance() {
	}
}
