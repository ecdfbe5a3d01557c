package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulator;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulatorScaleFruitMagellanPSCSasi;
import com.wn.retail.jpos113.service.jmx.IServiceClaimHandler;
import com.wn.retail.jpos113.service.jmx.IServiceClaimable;
import com.wn.retail.jpos113.service.jmx.ServiceAttributeValuePopulatorFactory;
import com.wn.retail.jpos113.service.jmx.ServiceClaimAndOperationHandler;
import com.wn.retail.jpos113base.utils.DirectIOHelper;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService113;

/**
 * JavaPOS Scale Device Service Class. <br>
 * This class uses the following two classes: <br>
 * <ul>
 * <li>com.wn.rdbd.dmi.JavaCIMAdapter</li>
 * <li>com.wn.retail.jpos113.dcal.IRetailDevice</li>
 * </ul>
 * This class implements the JavaPOS Scale device service class and thus uses
 * the library "jpos.jar". <br>
 * This class implements the interface methods of ScaleService113. <br>
 * The following configuration parameters can be specified in <i>jpos.properties</i> in the scope
 * of the class name: <br>
 * <ul>
 * <li>maxDisplayTextChars</li>
 * <li>MBeanEnabled</li>
 * <li>pipe</li>
 * <li>pipeIn (only Linux)</li>
 * <li>pipeOut (only Linux)</li>
 * <li>productDescription</li>
 * <li>weightUnit</li>
 * <li>maximumWeight</li>
 * </ul>
 */
public class WNScale extends ADSBase0113d implements ScaleService113, JposConst,
ScaleConst, IServiceClaimable {
	/** Revision number of last commit (set by subversion on commit). */
	public static final String SVN_REVISION = "$Revision: 13156 $";

	/** Date of last commit (set by subversion on commit). */
	public static final String SVN_DATE = "$LastChangedDate:: 2013-10-21 10:20:33#$";

	/** switch into debug mode if property was set accordingly. */
	static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.Scale");

	/** Logger for every instance of this JavaPos device service class. */
	private final WNLogger logger;

	/**
	 * String for the module name in the trace file.<br>
	 *  If it is empty, then the class name
	 * will be used.
	 */
	protected String traceModule = "";

	/** check health text */
	protected String checkHealthText;

	/** device instance claiming status */
	protected boolean claimed;

	/** device enabling status */
	protected boolean deviceEnabled;

	/** JavaPOS freeze events */
	protected boolean freezeEvents;

	/** The text that describes the physical device. */
	protected String physicalDeviceDescription;

	/** physical device name */
	protected String physicalDeviceName;

	/** device instance state */
	protected int state;

	/** upper bound for weight values */
	protected int maximumWeight;

	/** supported weight units properties */
	protected int weightUnit;

	/** maximum allowed chars for displaying text */
	protected int maxDisplayTextChars;

	/** Scale can display detection status */
	protected boolean capDisplay;

	/** Scale can display text. */
	protected boolean capDisplayText;

	/** Scale can calculate the price and provide it in sales price. */
	protected boolean capPriceCalculating;

	/** Supported power reporting properties. */
	protected int capPowerReporting;

	/**
	 * Scale provides tare weight (via readWeight).
	 */
	protected boolean capTareWeight;

	/**
	 * Scale can set the origin.
	 */
	protected boolean capZeroScale;

	/**
	 * Scale can store status changes.
	 */
	protected boolean capStatusUpdate;

	/** asynchronous or synchronous data read. */
	protected boolean asyncMode;

	/** auto disable after returning weightdata. */
	protected boolean autoDisable;

	/** retrieved bytes but not yet read data */
	protected int dataCount;

	/** receiving or not receiving data events */
	protected boolean dataEventEnabled;

	/** sales price calculated by the scale */
	protected long salesPrice;

	/**
	 * Current tare weight that is sent to the scale during readWeight.
	 */
	protected int tareWeight;

	/** price per weight unit */
	protected long unitPrice;

	/** power level notification on/off */
	protected int powerNotify;

	/** current power state */
	protected int powerState;

	/**
	 * The StatusNotify property controls the operation of the reporting of
	 * status changes on the device and whether or not it generates events to
	 * report these changes.
	 */
	protected int statusNotify;

	/**
	 * Flag that defines if the scale has zero-weight or not.
	 */
	protected boolean zeroValid;

	/**
	 * Weight value read from scale.
	 */
	protected int scaleLiveWeight;

	/** unit-price modified for scales needs */
	protected long unitPriceForScale;

	/** display-Text-Zwischenspeicher: */
	protected String displayTextData;

	/** readWeight is busy-flag */
	protected boolean readWeightIsBusy;

	/** displayText data is set */
	protected boolean displayTextSet;

	/** synchronous read weight */
	protected boolean syncReadWeight;

	/** async thread is running */
	protected boolean asyncThreadIsRunning;

	/** set to true after the scale SW-ID has been displayed once */
	protected boolean idDisplayed;

	/**
	 * JavaPOS callback interface for event firing. The actual concrete object
	 * was delivered by the open call.
	 */
	protected EventCallbacks callbacks;

	/** Error text buffer. */
	protected String errorText;

	/** Error text buffer. */
	protected String errorTextextended;

	/**
	 * scale status flags used together with getStatusNotify method and async
	 * mode.
	 */
	protected int scaleStatus;

	/** The retail device helper class instance. */
	protected IRetailDevice dcal;

	/** The event notifier thread. */
	protected WNScaleEventThread evth;

	/** The async reader thread. */
	protected WNScaleAsyncThread arw;

	protected OSServiceConfiguration serviceConfiguration;
	protected WNPipeThread pit;

	/** The timeout Task **/
	private TimerTask timeoutTask = null;
	/** The timer for timeout task **/
	private static Timer timeoutTimer;

	/** SyncPipeThread: monitor used to wait for the pipe check thread */
	Object SyncPipeThread = new Object();

	/** JavaPOS configuration file: service base entry. */
	protected String serviceConfSubkey = "service.Scale.";


	/** Checksumme. */
	protected String checksumBuffer;

	static final byte ACK = 0x06;

	static final byte NAK = 0x15;

	static final char STX = 0x02;

	static final char ETX = 0x03;

	static final char ESC = 0x1b;

	static final char EOT = 0x04;

	static final char ENQ = 0x05;

	static final char NOERR_NOWIN = 0x30;

	static final char NOERR_WIN = 0x31;

	static final char NOCONNECTION2SCALE = 0x32;

	static final char SCALEBOOTING = 0x33;

	static final char ERRORCODE = 0x34;
	// scaleStatus-flags: ++++++++
	/**
	 * unit price was not given from GP to scale.
	 */
	static final byte STATUS_NOUNITPRICE = 0x0B;

	/**
	 * merchadise is moving on weighing platform.
	 */
	static final byte STATUS_MOVING = 0x14;

	/**
	 * merchadise is not moving on weighing platform.
	 */
	static final byte STATUS_NOMOVING = 0x15;

	/**
	 * weight with price available.
	 */
	static final byte STATUS_NOPRICE = 0x16;

	/**
	 * weight is not (yet) available.
	 */
	static final byte STATUS_NOWEIGHT = 0x1E;

	/**
	 * weight is negative.
	 */
	static final byte STATUS_NEGWEIGHT = 0x1F;

	/**
	 * weight cannot be displayed.
	 */
	static final byte STATUS_OVERWEIGHT = 0x20;

	/**
	 * scale didn't get a zero weight within 2 minutes.
	 */
	static final byte STATUS_NOZEROWEIGHT = 0x21;

	// scaleStatus-flags: --------

	static final char ON = '1';

	static final char OFF = '0';

	public static final int CMD_DISPLAY = 0x80;

	public static final int CMD_RESET = 0x81;


	// ----------------------------------------------------- jcim-relevant
	// members, begin: ---------------

	/** Java Configuration Inventory Management family of class. */
	protected JavaCIMAdapter jcim = null;

	/** Flag to indicate to use the JavaCIM interface. */
	protected boolean getCIMData = false;

	/** Flag to indicate to use the named pipe instead of dcal. */
	protected boolean namedPipe = false;

	/** Flag to indicate to use a status pipe in addition to the communication pipe. */
	protected boolean statusPipe = false;

	/** the pipe-Name !!! */
	protected String pipeName = "";
	protected String statusPipeName = "";

	/** communication pipe */
	protected RandomAccessFile raf = null; //Windows OS

	/** status pipe*/
	protected RandomAccessFile rafStatus = null; //Windows OS

	/** write pipe */
	protected RandomAccessFile rafW = null; //Linux OS

	/** read pipe */
	protected RandomAccessFile rafR = null; //Linux OS

	/** store the result of pipe access */
	protected int pipeErr;

	/** read-path */
	protected String rd_pipepath;

	/** write-path */
	protected String wr_pipepath;

	/** switch for LINUX */
	protected boolean linuxOS = false;

	/** variable for OS Name */
	private static String osName = null;

	/** x-position of virtual display */
	protected int xPositionVD = 0;

	/** y-position of virtual display */
	protected int yPositionVD = 0;

	/** reference to the enabled instance (not set in named pipe mode) */
	protected static WNScale scaleReference1 = null;

	protected static int eventThreadFinalizationDelay = 0;

    StringBuilder statusPipeAnswer;

    private IServiceAttributeValuePopulatorScaleFruitMagellanPSCSasi serviceAttributeValuePopulator;

    private final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler;

	/**
	 * Constructor for <i>WNScale</i> class.
	 */
	public WNScale() {
		this(WNLibLoggerFactory.getLogger(WNScale.class.getName()));
	}

	/**
	 * Constructor for WNScale taking the logger to be used.
	 */
	public WNScale(WNLogger logger) {
		this.logger = logger;
		logger.trace("Constructor called");
		initializeMembers();
	    serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);
	}

	/**
	 * This routine initializes all members to defined starting values. This is
	 * done eg. before open allows multiple opens of this class by initializing
	 * all members.
	 */
	protected void initializeMembers() {
		this.checkHealthText = "";
		this.claimed = false;
		this.deviceEnabled = false;
		this.freezeEvents = false;
		this.physicalDeviceDescription = "Acme Scale";
		this.physicalDeviceName = "Acme Scale";
		this.state = JPOS_S_CLOSED;
		this.maximumWeight = 0;
		this.weightUnit = 0;
		this.capDisplay = false;
		this.capDisplayText = false;
		this.capPriceCalculating = false;
		this.capPowerReporting = JPOS_PR_NONE;
		this.capTareWeight = false;
		this.capZeroScale = false;
		this.capStatusUpdate = false;
		this.statusNotify = SCAL_SN_DISABLED;
		this.zeroValid = false;
		this.scaleLiveWeight = 0;
		this.asyncMode = false;
		this.autoDisable = false;
		this.dataCount = 0;
		this.dataEventEnabled = false;
		this.maxDisplayTextChars = 0;
		this.salesPrice = 0;
		this.tareWeight = 0;
		this.unitPrice = 0;
		this.powerNotify = JPOS_PN_DISABLED;
		this.powerState = JPOS_PS_UNKNOWN;

		readWeightIsBusy = false;
		displayTextSet = false;
		idDisplayed = false;
		asyncThreadIsRunning = false;
		this.displayTextData = "";

		this.callbacks = null;

		this.dcal = null;
		this.evth = null;
		this.arw = null;

		this.errorText = "";
		this.errorTextextended = "";

		this.scaleStatus = -1;
		this.checksumBuffer = "";

	}

	/**
	 * Traces (logger.error(...)) a JposException which was newly created by the
	 * classes code out and also logs it if enabled logging in DMI. Then it
	 * throws this newly created JposException.
	 *
	 * @param jex
	 *            the JposException which was newly generated by this code here.
	 * @throws JposException
	 *             throw again the JposException which was generated by this
	 *             code.
	 */
	private void traceAndThrowJposExceptionInternal(JposException jex)
	throws JposException {
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(3, jex
					.getErrorCode(), jex.getErrorCodeExtended(), jex
					.getMessage(),
					"Exception thrown by traceAndThrowJposException");
		}
		traceAndThrowJposException(jex);
	}

	/**
	 * Traces (logger.error(...)) a JposException reported by the DCAL and also
	 * logs it if enabled logging in DMI. Then it throws a JposException.
	 *
	 * @param jex
	 *            the JposException which was thrown by the DCAL.
	 * @param info
	 *            additional information for the log.
	 * @throws JposException
	 *             always.
	 */
	private void traceAndThrowExceptionFromDCALInternal(JposException jex,
			String info) throws JposException {
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(4, jex
					.getErrorCode(), jex.getErrorCodeExtended(), jex
					.getMessage(),
					"Exception thrown by traceAndThrowExceptionFromDCAL, message = "
					+ info + "");
		}
		traceAndThrowExceptionFromDCAL(jex, info);
	}

	/**
	 * Returns the check health text.
	 */
	public String getCheckHealthText() throws JposException {
		logger.debug("getCheckHealthText() returns = \"%s\"");
		return this.checkHealthText;
	}

	/**
	 * Claimed
	 *
	 * @return true, if claimed
	 *
	 * @see jpos.DeviceControl#getClaimed()
	 */
	public boolean getClaimed() throws JposException {
		logger.debug("getClaimed() returns = \"%b\"");
		return this.claimed;
	}

	protected boolean specificGetCapStatisticsReporting() {
		return true;
	}

	protected boolean specificGetCapUpdateStatistics() {
		return true;
	}

	/**
	 * Device enabled
	 *
	 * @return true, if enabled
	 *
	 * @see jpos.BaseControl#getDeviceEnabled()
	 */
	public boolean getDeviceEnabled() throws JposException {
		logger.debug("getDeviceEnabled() returns = \"%b\"", deviceEnabled);
		return this.deviceEnabled;
	}

	/**
	 * Device enabled
	 *
	 * @see jpos.BaseControl#setDeviceEnabled(boolean)
	 */
	public void setDeviceEnabled(boolean b) throws JposException {
		logger.debug("setDeviceEnabled(%b)", b);
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "setDeviceEnabled: device not claimed"));
		}
		if (this.deviceEnabled == b) {
			logger.debug("device already %s",
					((this.deviceEnabled) ? "enabled" : "disabled"));
			return;
		}
		if (!b) { // disable
			if (!namedPipe) {
				try {
					dcal.disable();
				} catch (JposException je) {
					logger.error("can't disable (dcal)");
					traceAndThrowExceptionFromDCALInternal(je,
					"can't disable (dcal)");
				}
				this.scaleReference1 = null;
			}//(!namedPipe)
			else {
				pipe_close();
			}
			// ... and stop the async thread (if exist) to read serial weight
			// data ...
			if (arw != null) {
				arw.threadShouldFinish = true;
				try {
					arw.join();
				} catch (InterruptedException ie) {
					//intentionally left blank
				}
				arw = null;
			} // if (arw != null)
			enableEventThread(false);
			this.deviceEnabled = false;

			if (true == getCIMData && jcim != null) {
				jcim.addMonitoringEntry(1, 0, 4,
						"Scale is disabled", "");
			}
			logger.debug("device disabled");
			return;
		} // disable

		if (debug)
		System.out.println("namedPipe is = " + namedPipe);
		//enable
		if (!namedPipe) {
			try {
				dcal.enable();
			} catch (JposException je) {
				logger.error("can't enable dcal");
				traceAndThrowExceptionFromDCALInternal(je, "can't enable dcal");
			}
		} else {
			try {
				pipe_close();
			} catch (Exception e) {
				//intentionally left blank
			}
			pipe_open();
		}
		if (debug)
		System.out.println("INTERFACE has been opened! ");

		if (namedPipe) {
            if (statusPipe) {
                logger.debug("checking status pipe");
                statusPipeWrite();
                int answer = statusPipeRead();
                logger.debug("evaluating answer from status pipe:" + answer);
                if (answer > 47 && answer < 50) {
                    logger.info("status pipe reports all good ... so continue");
                } else {
                    logger.error(
                            "status pipe reports some error (%s) ... so return and throw JPOSException",
                            statusPipeAnswer);
                    traceAndThrowJposExceptionInternal(new JposException(
                            JPOS_E_FAILURE,
                            "status pipe gives error (" + statusPipeAnswer + "), scale connected and online?"));
                    return;
                }
            }

			//check also whether the scale answers via the pipe
			installTimeoutTimer(3000);
			//start WNPipeThread to test the pipe
			pit = new WNPipeThread(this);
			if (debug)
			System.out
			.println("setDeviceEnabled(true): starting WNPipeThread checking scale's connection!");
			scaleStatus = -1; // set by WNPipeThread once the scale answers
			pit.start();
			synchronized (SyncPipeThread) {
				while (scaleStatus < 0) {
					if (debug)
					System.out.println("setDeviceEnabled(true): SyncPipeThread.wait");
					try {
						SyncPipeThread.wait();
					} catch (InterruptedException internalException) {
						//intentionally left blank
					}
					if (scaleStatus < 0) { //timeout ends here (scaleStatus <0) 
						if (debug) {
							System.out.println("setDeviceEnabled(true): notified by timeoutTask");
						}
						break;
					}
				}
			} //~synchronized
			if (pit != null) {
				pit = null;
				if (debug) {
					System.out.println("setDeviceEnabled(true): ending WNPipeThread with scaleStatus = " + scaleStatus);
				}
			}
        } else {
			//SATZ08: get scale status
			scaleStatus = checkScaleStatus();
			if (debug)
			System.out.println("scaleStatus = " + scaleStatus);
		}
		if (scaleStatus < 0) {
			if (!namedPipe) {
				try {
					dcal.disable();
				} catch (JposException je) {
					logger.error("can't enable (dcal), scale connected ?");
					traceAndThrowExceptionFromDCALInternal(je,
					"can't enable (dcal)");
				}
				traceAndThrowJposExceptionInternal(new JposException(
						JPOS_E_FAILURE, "can't enable (dcal)"));
			} else {
				pipe_close();
				traceAndThrowJposExceptionInternal(new JposException(
						JPOS_E_FAILURE, "can't enable (pipe), scale connected ?"));
			}

			if (true == getCIMData && jcim != null) {
				jcim.addMonitoringEntry(1, 0, 4,
						"Scale is disabled", "");
			}
		}

		if (true == getCIMData && jcim != null) {
			jcim.addMonitoringEntry(1, 0, 3,
					"Scale is enabled", "");
		}
		if (!idDisplayed) {
			if (checksumBuffer.compareTo("") != 0) {
				displayChecksumAtDisplay();
			}
			displayScaleID(ON);
			try {
				Thread.sleep(8000);
			} catch (InterruptedException internalException) {
				//intentionally left blank
			}
			displayScaleID(OFF);

			if (checksumBuffer.compareTo("") != 0) {
				clearDisplay();
			}
			idDisplayed = true;
		}
		enableEventThread(true);
		this.deviceEnabled = true;
		if(!namedPipe)this.scaleReference1 = this;
	}

	/**
	 * Get DeviceServiceDescription.
	 *
	 * @return Device service description text.
	 *
	 * @see jpos.BaseControl#getDeviceServiceDescription()
	 */
	public String getDeviceServiceDescription() throws JposException {
		logger.debug("getDeviceServiceDescription()");
		String S = "Acme JavaPOS Scale Device Service, ";
		S += "version 1.13." + (getDeviceServiceVersion() - 1013000)
		+ " (rev " + StringHelper.getVersionFromSVNRevision(SVN_REVISION)
		+ ")";
		S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
		S += "";
		logger.debug("returns deviceServiceDescription = \"%s\"");
		return S;
	}

	/**
	 * Get DeviceServiceVersion.
	 *
	 * @return Device service version number.
	 *
	 * @see jpos.BaseControl#getDeviceServiceVersion()
	 */
	public int getDeviceServiceVersion() throws JposException {
		logger.debug("getDeviceServiceVersion()");
		int dsVersion;
		// version from the manifest
		dsVersion = WNManifestReader.getDeviceServiceVersion( this.getClass() );
		if( 0 == dsVersion )
			dsVersion = 1013000; // default version
		logger.debug("returns deviceServiceVersion = %d", dsVersion);
		return dsVersion;
	}

	/**
	 * Get freezeEvents.
	 *
	 * @return a boolean value indicating the current freeze event state.
	 *
	 * @see jpos.BaseControl#getFreezeEvents()
	 */
	public boolean getFreezeEvents() throws JposException {
		logger.debug("getFreezeEvents() returns = %b", freezeEvents);
		return this.freezeEvents;
	}

	/**
	 * Freeze device events.
	 *
	 * @param b
	 *            the possible values for this property are:
	 *            <ul>
	 *            <li>true --> device service will not deliver events through
	 *            callbacks;
	 *            <p>
	 *            <li>false --> utility can be informed (thru events) of the
	 *            device status.
	 *            </ul>
	 *
	 * @see jpos.BaseControl#setFreezeEvents(boolean)
	 */
	public void setFreezeEvents(boolean b) throws JposException {
		logger.debug("setFreezeEvents(%b)", b);
		this.freezeEvents = b;
	}

	/**
	 * The text that describes the physical device.
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		logger.debug("getPhysicalDeviceDescription() returns = \"%s\"",
				this.physicalDeviceDescription);
		return this.physicalDeviceDescription;
	}

	/** physical device name */
	public String getPhysicalDeviceName() throws JposException {
		logger.debug("getPhysicalDeviceName() returns = \"%s\"", this.physicalDeviceName);
		return this.physicalDeviceName;
	}

	/** device instance state : */
	public int getState() throws JposException {
		logger.debug("getState() returns= \"%d\"", state);
		return this.state;
	}

	/** Scale can store status changes. */
	public boolean getCapStatusUpdate() throws JposException {
		return this.capStatusUpdate;
	}

	/** Current weight value read by the scale. */
	public int getScaleLiveWeight() throws JposException {
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "getScaleLiveWeight: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "getScaleLiveWeight: device not claimed"
			));
		}
		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "getScaleLiveWeight: device disabled"));
		}

		return this.scaleLiveWeight;
	}

	/**
	 * The StatusNotify property controls the operation of the reporting of
	 * status changes on the device and whether or not it generates events to
	 * report these changes.
	 */
	public int getStatusNotify() throws JposException {
		return this.statusNotify;
	}

	/**
	 * The StatusNotify property controls the operation of the reporting of
	 * status changes on the device and whether or not it generates events to
	 * report these changes.
	 */
	public void setStatusNotify(int p_setStatusNotify) throws JposException {
		if (deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL,
					"device is already enabled!"));
		}
		if (!getCapStatusUpdate()) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL,
					"capStatusUpdate is false!"));
		}

		if (p_setStatusNotify == SCAL_SN_DISABLED
				|| p_setStatusNotify == SCAL_SN_ENABLED) { // OK
			this.statusNotify = p_setStatusNotify;
		}
		else {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL,
					"illegal value for statusNotify!"));
		}
	}

	/**
	 * Flag that defines if the scale has zero-weight or not.
	 */
	public boolean getZeroValid() throws JposException {
		return zeroValid;
	}

	/**
	 * Not supported by this device service.
	 */
	public void setZeroValid(boolean b) throws JposException {
		traceAndThrowJposExceptionInternal(new JposException(
				JPOS_E_ILLEGAL,
				"Not implemented for WNScale!"));
	}

	/**
	 * lock device for the program instance.
	 *
	 * @param nms_timeout
	 *            :
	 *            <ul>
	 *            <li>0 - no waiting
	 *            <li>other positiv values - timeout in milliseconds
	 *            <li>-1 - method blocks until device is claimed, or a different
	 *            error occurrs (the method does not have a timeout)
	 *            </ul>
	 * @throws JposException
	 *             one of the following values:
	 *             <ul>
	 *             <li>JPOS_E_ILLEGAL exception (if the timeout parameter is
	 *             less than -1).
	 *             <li>JPOS_E_CLOSED exception (if the device is closed)
	 *             <li>the exception reported by dcal if claiming failed.
	 *             </ul>
	 *
	 * @see jpos.DeviceControl#claim(int)
	 */
	public void claim(int nms_timeout) throws JposException {
		logger.debug("claim(timeout = %d)", nms_timeout);
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "claim: device closed"));
		}

		if (claimed) {
			return; //we are done already
		}

		if (nms_timeout < 0)
		if (nms_timeout != -1) //not in case of infinite timeout!!!!
		{
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL, "claim: illegal timeout value "
					+ nms_timeout));
		}
		if (!namedPipe) {
			JposException je = null;
			int waitTime = 500;
			boolean wasClaimed = false;
			while ( !(nms_timeout < 0 && nms_timeout != -1) ) {
				try {
					dcal.claim(0);
					wasClaimed = true;
					break; //from while()
				} catch (JposException jex) {
					je = jex;
				}
				if (nms_timeout != -1) { //not in case of infinite timeout!!!!
					nms_timeout -= waitTime;
					if (nms_timeout == -1) {
						nms_timeout--;
					}
				}
				if (nms_timeout > -waitTime) {
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException ie) {
						//intentionally left blank
					}
				}
			} //while
			if (!wasClaimed) {
				if (je != null) {
					traceAndThrowExceptionFromDCALInternal(je, "claim");
				} else {
					traceAndThrowJposExceptionInternal(new JposException(
							JPOS_E_TIMEOUT, "claim() failed:"));
				}
			} //not wasClaimed
		} //if (!namedPipe)
		claimed = true;

		return;
	}

	private static IServiceAttributeValuePopulatorScaleFruitMagellanPSCSasi createNonFunctionalAttributeValuePopulator() {
	    return new IServiceAttributeValuePopulatorScaleFruitMagellanPSCSasi() {
	        @Override
	        public void populateJavaPosState(int newValue) {}

	        @Override
	        public void populateJavaPosPowerState(int newValue) {}

	        @Override
	        public void populateJavaPosDeviceServiceVersion(int newValue) {}

	        public void populateWeightData(String weightData) {}
	    };
	}

	/**
	 * Closes Scale. Throws JPOS_E_CLOSED if already closed.
	 *
	 * @see jpos.BaseControl#close()
	 */
	public void close() throws JposException {
		logger.debug("close()");
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(JPOS_E_CLOSED, "close: device closed"));
		}

		if (deviceEnabled) {
			setDeviceEnabled(false);
		}
		if (claimed) {
			release();
		}
		if (!namedPipe) {
            try {
                dcal.close();
            } catch (JposException je) {
                logger.error("close(): can't close (dcal)");
                traceAndThrowExceptionFromDCALInternal(je, "close(): can't close (dcal)");
            }
        } else {
			pipe_close();
		}
		dcal = null;

		initializeMembers();

		this.state = JPOS_S_CLOSED;
		if (mBeanEnabled()) {
            serviceAttributeValuePopulator.populateJavaPosPowerState(JPOS_PS_UNKNOWN);
		    ServiceAttributeValuePopulatorFactory.getFactory().disposeServiceAttributeValuePopulator(serviceAttributeValuePopulator);
		}
		if (true == getCIMData && jcim != null) {
			jcim.addMonitoringEntry(1, 0, 2, "Scale is closed",
			"");
			jcim.dispose();
			jcim = null;
		}
	}

	/**
	 * Checks the health of the scale. No level is supported.
	 *
	 * @param level
	 *            : INTERNAL, EXTERNAL, INTERACTIVE, or an extended level
	 * @throws JposException
	 *             <i>JPOS_E_CLOSED</i> if the device is closed;
	 *             <i>JPOS_E_NOTCLAIMED</i> if not claimed;
	 *             <i>JPOS_E_DISABLED</i> if disabled;
	 *             <i>JPOS_E_ILLEGAL</i> otherwise.
	 */
	public void checkHealth(int level) throws JposException {
		logger.debug("checkHealth(level = %d)", level);

		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "checkHealth: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"
			));
		}
		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "checkHealth: device disabled"));
		}

		switch (level) {
		case JPOS_CH_INTERNAL:
		case JPOS_CH_EXTERNAL:
		case JPOS_CH_INTERACTIVE:
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL, "checkHealth: not supported"));
			break;
		default:
			break;
		}
		traceAndThrowJposExceptionInternal(new JposException(JPOS_E_ILLEGAL, "unknown level"));
	}

	/**
	 * <p>
	 * Provides a data communication channel direct to the device.
	 * </p>
	 *
	 * @param command
	 *            -- An integer identifying the command.
	 * @param data
	 *            -- The data for the command.
	 * @param object
	 *            -- The object for the command.
	 * @throws JposException
	 * <ul>
	 * <li><code>JPOS_E_ILLEGAL</code> : Invalid command or object parameter
	 * values passed to <code>directIO.</code>
	 * <li><code>JPOS_E_NOTCLAIMED</code> : The device is not claimed by this
	 * application (display and reset commands).
	 * </ul>
	 *
	 * @see jpos.BaseControl#directIO(int, int[], java.lang.Object)
	 */
	public void directIO(int command, int[] data, Object object)
	throws JposException {
		String applString = "";
		String buffer = "";

		byte[] rspBuffer = new byte[20];

		logger.debug("directIO(command = %d, ...)", command);

		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "directIO: device closed"));
		}

		if (command == CMD_DISPLAY || command == CMD_RESET) {
			if (!claimed) {
				traceAndThrowJposExceptionInternal(new JposException(
						JPOS_E_NOTCLAIMED, "directIO: device not claimed"
				));
			}
			if (!deviceEnabled) {
				traceAndThrowJposExceptionInternal(new JposException(
						JPOS_E_DISABLED, "directIO: device disabled"));
			}
		}

		switch (command) {

	        case 10: // PASSCHECKSUM: checksum text shown on the display
	            DirectIOHelper.checkDirectIOObjectParameter(command, object, "String", logger);
	            checksumBuffer = (String) object;
	            break;

	        case 20:  // DISPLAYSCALEID: show the IDs, then switch them off again
	            displayScaleID(ON);
	            try {
	                Thread.sleep(8000);
	            } catch (InterruptedException intE) {
	                //intentionally left blank
	            }
	            displayScaleID(OFF);
	            break;

	        // SATZ30: raw record, data[0] = offset, data[1] = length, data[2] = timeout
	              case 30:

	                  DirectIOHelper.checkDirectIODataParameter(command, data, 6,logger);
	                  DirectIOHelper.checkDirectIOObjectParameter(command, object, "byte[]", logger);
	                  DirectIOHelper.checkDirectIOObjectParameter(command, object, "byte[" + (data[0] + data[1]) + "]", logger);

	                 applString = new String((byte[])(byte[])object, data[0],data[1], java.nio.charset.StandardCharsets.ISO_8859_1);
	                 buffer =  "" + EOT + STX + "30" + ESC + applString + ETX;

	                rspBuffer = sendSatz(buffer, data[2]);
	                if(rspBuffer[0] != ACK && rspBuffer[0] !=  STX)
	                   traceAndThrowJposExceptionInternal( new JposException(JPOS_E_FAILURE, "directIO (command 30) fails because of NAK-response"));
	                if (rspBuffer[0] != ACK) {
	                   if( new String(rspBuffer, 1, 2).equals("31")  ) {
	                      int i=4;
	                      while (rspBuffer[i] != ETX) {
	                         rspBuffer[i-4] = rspBuffer[i];
	                         i++;
	                      }
	                      System.arraycopy(rspBuffer, 0, (byte[])object, 0, Math.min(i - 4, ((byte[])object).length));
	                      data[5] = 1 ;
	                   }
	                   else
	                      traceAndThrowJposExceptionInternal( new JposException(JPOS_E_FAILURE, "directIO (command 30) fails because of dialog error"));
	                } else { // rspBuffer[0] == ACK
	                   data[5] = 0;
	                }
	                   break;


	        case 40: // READVDPARAMETERS
	            if (debug)
	                System.out.println("scale directIO(command READVDPARAMETERS) starting");
	            DirectIOHelper.checkDirectIODataParameter(command, data, 2, logger);

	            data[0] = xPositionVD;
	            data[1] = yPositionVD;
	            if (debug)
	                System.out.println("scale directIO(command READVDPARAMETERS) ending");
	            break;

	        case 50: // READNAMEDPIPE
	            if (debug)
	                System.out.println("scale directIO(command READNAMEDPIPE) starting");
	            DirectIOHelper.checkDirectIOObjectParameter(command, object, "boolean[1]", logger);

	            boolean[] scb = new boolean[1];
	            scb[0] = namedPipe;
	            System.arraycopy(scb, 0, object, 0, scb.length);

	            if (debug)
	                System.out.println("scale directIO(command READNAMEDPIPE): namedPipe = " + this.namedPipe);
	            if (debug)
	                System.out.println("scale directIO(command READNAMEDPIPE) ending");
	            break;

	        case 60: // GETSTATUS
	            if (debug)
	                System.out.println("scale directIO(command GETSTATUS) starting");
	            DirectIOHelper.checkDirectIODataParameter(command, data, 1, logger);

	            data[0] = scaleStatus;
	            if (debug)
	                System.out.println("scale directIO(command GETSTATUS): status = " + scaleStatus);
	            if (debug)
	                System.out.println("scale directIO(command GETSTATUS) ending");
	            break;

	        case 999: // get directIO command list
	            String[] sCommands = { "get directIO command list",
	                    "check command PASSCHECKSUM",
	                    "check command DISPLAYSCALEID",
	                    "check command for SATZ30",
	                    "check command READVDPARAMETERS",
	                    "check command READNAMEDPIPE",
	                    "check command GETSTATUS", "Display article",
	                    "Reset display" };

	            int[] iCommands = {999, 10, 20, 30, 40, 50, 60, CMD_DISPLAY, CMD_RESET};
	            DirectIOHelper.checkDirectIOObjectParameter(command, object, "int[" + iCommands.length
	                    + "], String[" + sCommands.length + "]", logger);

	            int[] vals = (int[]) ((Object[]) object)[0];
	            String[] desc = (String[]) ((Object[]) object)[1];
	            for (int i = 0; i < iCommands.length && i < sCommands.length; i++) {
	                vals[i] = iCommands[i];
	                desc[i] = sCommands[i];
	            }
	            logger.debug("directIO(command = %d, ...) returns.", command);
	            return;

	        default:
	            if (command == CMD_DISPLAY || command == CMD_RESET) {	//Anzeige oder Reset eines Artikels.
	                if (!(object instanceof String))
	                    traceAndThrowJposExceptionInternal(new JposException(JPOS_E_ILLEGAL, "directIO: invalid object parameter"));

	                applString = (String) object;

	                if (command == CMD_DISPLAY) {
	                    buffer = applString + ETX;
	                }
	                if (command == CMD_RESET) {
	                    buffer = applString + ETX;
	                }

	                rspBuffer = sendSatz(buffer, 1000);
	                if (rspBuffer[0] != ACK && rspBuffer[0] != STX)
	                    traceAndThrowJposExceptionInternal(new JposException(JPOS_E_FAILURE, "directIO: NAK on Display Article."));
	                if (rspBuffer[0] == STX) {
	                    handleCheckAndKorr(rspBuffer);
	                    traceAndThrowJposExceptionInternal(new JposException(JPOS_E_FAILURE, "directIO: write/read operation fails"));
	                }
	            } else
	                traceAndThrowJposExceptionInternal(new JposException(JPOS_E_ILLEGAL, "directIO: invalid command parameter"));
        }
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.services.ScaleService113#open(java.lang.String,
	 *      jpos.services.EventCallbacks)
	 */
	public void open(String logicalName, EventCallbacks cb)
	throws JposException {
		logger.debug("open(logicalName = \"%s\", ...)", logicalName);

		callbacks = cb;

		capDisplay = true;
		capDisplayText = true;
		capPriceCalculating = true;
		capTareWeight = true;
		capZeroScale = false;

		if (state != JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL, "open: already open"));
		}

		try {
			if (debug)
				System.out.println("open logicalname: "+logicalName);
			serviceConfiguration = new OSServiceConfiguration(
					serviceConfSubkey + logicalName);
		} catch (Exception e) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOEXIST,
					"open: can't create object: OSServiceConfiguration:"
					+ "logicalDeviceName '" + logicalName
					+ "' not found."));
		}

		// get the OS name
		try {
			osName = System.getProperty("os.name");
			if (osName != null) osName = osName.toUpperCase();
			if (debug)
			System.out.println("open(): Name of OS is " + osName);
		} catch (SecurityException se) {
			//intentionally left blank
		}//catch 
		if (osName.startsWith("LINUX"))
		linuxOS = true; // it is a LINUX OS


		// Get all the individual String configuration settings and start
		// using
		//

		String err = getConfigurationStrings(logicalName);
		if (err != null) {
			JposException je = new JposException(JPOS_E_ILLEGAL, err);
			traceAndThrowJposExceptionInternal(je);
		}
		state = JPOS_S_IDLE;

		// ---------------------------------------------------------------------------
		// MBean

		if (mBeanEnabled()) {
			// getting MBean class name from configuration
			String mBeanClassName = serviceConfiguration.getValue("DeviceMBean");
			if (mBeanClassName == null) {
				logger.warn("open: MBean class not configiured");
			} else {
				logger.debug("open: configured MBean class: %s", mBeanClassName);
			}
			// getting MBean class
			if (mBeanClassName == null || mBeanClassName.length() == 0) {
				mBeanClassName = "com.wn.retail.jpos113.service.jmx.mbean.ScaleFruit";
			}
			logger.debug("open: used MBean class: %s", mBeanClassName);

			IServiceAttributeValuePopulator populator = ServiceAttributeValuePopulatorFactory.getFactory().
			createServiceAttributeValuePopulator(
			        mBeanClassName,
			        serviceClaimAndOperationHandler,
			        extractSimpleName(this.getClass().getName()),
			        logicalName);
			if (populator == null) {
				logger.debug("open: populator class not instanciated.");
			} else {
				logger.debug("open: populator class instanciated.");
			}
			if (populator == null || !(populator instanceof IServiceAttributeValuePopulatorScaleFruitMagellanPSCSasi)) {
				logger.debug("open: going to create default NON FUNCTIONAL populator class...");
				populator = createNonFunctionalAttributeValuePopulator();
				logger.debug("open: default NON FUNCTIONAL populator class taken.");
			}

	        serviceAttributeValuePopulator = (IServiceAttributeValuePopulatorScaleFruitMagellanPSCSasi) populator;

			// Because JMX Mbean is now ready to use we can put current Device Service Version to JMX MBean
	        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
	        if (dsVersion == 0) {
	            dsVersion = 1013000;
	        }
	        serviceAttributeValuePopulator.populateJavaPosDeviceServiceVersion(dsVersion);
			logger.debug("Device Service Version populated:%d", dsVersion);

			// Because JMX Mbean is now ready to use we can put current JavaPos Device State to JMX MBean
	        serviceAttributeValuePopulator.populateJavaPosState(state);
			logger.debug("Device State populated:%d", state);

			// Because JMX Mbean is now ready to use we can put current JavaPos Power State to JMX MBean
	        serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
			logger.debug("Power State populated:%d", powerState);

			logger.debug("MBean successfully initialized.");

		} else {
            serviceAttributeValuePopulator = createNonFunctionalAttributeValuePopulator();
			logger.debug("open: MBeans NOT enabled; enabledByControls : %b, enabledByConfiguration: %b",
			        Boolean.valueOf(mBeanEnabledByControls), Boolean.valueOf(mBeanEnabledByConfiguration));
		}

		// MBean
		// ---------------------------------------------------------------------------

		if (true == getCIMData && jcim == null) {
			try {
				jcim = new JavaCIMAdapter("JavaPOS_Scale", logicalName);

				try {
					if (false == jcim.getEnabled()) {
						getCIMData = false;
						jcim.dispose();
						jcim = null;
						logger.debug("Scale open(): CIM disabled since global disabled");
					}
				} catch (NoSuchMethodError err2) {
					getCIMData = false;
					jcim.dispose();
					jcim = null;
					logger
					.warn("Scale open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", 
							err2.getMessage() );
				}

			} catch (NoClassDefFoundError err3) {
				jcim = null;
				getCIMData = false;
				logger
				.warn("Scale open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", 
						err3.getMessage() );
			}
		}

		if (true == getCIMData && jcim != null) {
			jcim.addMonitoringEntry(1, 0, 1, "Scale is opened",
			"");
			jcim.setInventoryEntry("CONF_OPENNAME", "" + logicalName + "");

			jcim.setInventoryEntry("CONF_SERVICECLASS", "" + this.getClass().getName()
					+ "");
			final String category = "JavaPOS_Scale";
			jcim.setInventoryEntry("CONF_CATEGORY", category );
			jcim.setInventoryEntry("CONF_DESCRIPTION", ""
					+ serviceConfiguration.getValue("productDescription")
					+ "");
			jcim.setInventoryEntry("CONF_DRIVER_VERSION", ""
					+ getDeviceServiceVersion() + "");
			jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", ""
					+ getDeviceServiceDescription() + "");

			if (!namedPipe) {
				jcim.setInventoryEntry("CONF_CONNECTION", ""
						+ dcal.getDescription(0)
						+ "");

				jcim
				.setInventoryEntry(
						"CONF_ADDITIONALCONNECTION",
						"dsrControl="
						+ serviceConfiguration.getValue("dsrControl"));

			} else {
				if (!linuxOS) {
					jcim.setInventoryEntry("CONF_CONNECTION",
							"entry 'service.Scale.WN_SCALE',"
							+ " named pipe (WINDOWS OS) "
							+ serviceConfiguration.getValue("pipe"));
				} else {
					jcim.setInventoryEntry("CONF_CONNECTION",
							"entry 'service.Scale.WN_SCALE',"
							+ " named pipes (LINUX OS) "
							+ serviceConfiguration.getValue("pipeIn")
							+ ", "
							+ serviceConfiguration.getValue("pipeOut"));
				}
			}

			jcim.updateInventoryEntries();
		}
	}

    String extractSimpleName(String fullName) {
        int pos = fullName.lastIndexOf(".");
        if (pos == -1) {
            return "";
        }
        return fullName.substring(pos + 1);

    }

    private String loggerBaseName(String logicalName) {
        return String.format("Scale.%s.DS", logicalName);
    }

	/**
	 * Release device from utility application. Disables the device if
	 * enabled and sets claimed to false.
	 *
	 * @throws JposException
	 *             one of the following values:
	 *             <ul>
	 *             <li>JPOS_E_ILLEGAL exception if not claimed.
	 *             <li>JPOS_E_CLOSED exception if the device is closed.
	 *             <li>the exception reported by dcal if releasing failed.
	 *             </ul>
	 *
	 * @see jpos.DeviceControl#release()
	 */
	public void release() throws JposException {
		logger.debug("release()");
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(JPOS_E_CLOSED, "release: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL, "release: device not claimed."));
		}
		if (deviceEnabled) {
			// On release, we have to disable the scale
			setDeviceEnabled(false);
		}

		if (!namedPipe) {
			try {
				dcal.release();
			} catch (JposException je) {
				logger.error("can't release (dcal)");
				traceAndThrowExceptionFromDCALInternal(je,
				"release(): can't release dcal");
			}
		}
		claimed = false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getCapDisplay()
	 */
	public boolean getCapDisplay() throws JposException {
		logger.debug("getCapDisplay() returns= \"%b\"", this.capDisplay);
		return this.capDisplay;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getMaximumWeight()
	 */
	/*
	 * Scale's maximal weight value (in weight unit)
	 *
	 * @return set at initialization
	 */
	public int getMaximumWeight() throws JposException {
		logger.debug("getMaximumWeight() returns= \"%d\"", this.maximumWeight);
		return this.maximumWeight;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getWeightUnit()
	 */
	/*
	 * Allowed weight unit for this Device Service.
	 */
	public int getWeightUnit() throws JposException {
		logger.debug("getWeightUnit() returns= \"%d\"", this.weightUnit);
		return this.weightUnit;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#readWeight(int[], int)
	 */
	/**
	 * Read weight data from the scale.
	 *
	 * @param weightData
	 *            the int data gotten by reading.
	 * @param nms_timeout
	 *            an int specifying the time limit in milli- seconds for the new
	 *            weight data.
	 * @throws JposException
	 */
	public void readWeight(int[] weightData, int nms_timeout)
	throws JposException {
		long startTimeout = System.nanoTime();

		logger.debug("readWeight(weightData[] = ..., timeout = %d)", Integer.valueOf(nms_timeout));
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "readWeight: device closed"));
		}

		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "readWeight: device not claimed"
			));
		}

		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "readWeight: device disabled"));
		}

		if (nms_timeout < 0)
		if (nms_timeout != -1) { //not in case of infinite timeout!!!!
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL, "readWeight: illegal timeout value "
					+ nms_timeout));
		}

		if (capPriceCalculating && unitPrice <= 0) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL,
					"readWeight(): unitPrice needs to be set before calling readWeight()"));
		}
		if (readWeightIsBusy) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_BUSY, "readWeight: nesting not allowed"));
		}
		if (asyncThreadIsRunning) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_BUSY,
					"readWeight: nesting of async. method not allowed"));
		}
		scaleStatus = 0;
		readWeightIsBusy = true;
		syncReadWeight = false;
		salesPrice = 0;

		int i;
		String buffer;
		byte[] inBuffer = new byte[20];

		unitPriceForScale = unitPrice;
		unitPriceForScale /= 100;

		// only the last 6 digits of the unit price are sent
		String strUnitPrice = "000000" + unitPriceForScale;
		i = strUnitPrice.length();
		strUnitPrice = strUnitPrice.substring(i - 6);

		String strTareWeight = "0000" + tareWeight; //only 4 valid digits !!!
		i = strTareWeight.length();
		strTareWeight = strTareWeight.substring(i - 4);

		// record: unit price [, ESC, tare weight] [, ESC, display text], ETX
		buffer = "" + EOT + STX + "01" + ESC + strUnitPrice + ESC + ETX;

		if (!displayTextSet)
		if (tareWeight != 0) {
			buffer = "" + EOT + STX + "03" + ESC + strUnitPrice + ESC + strTareWeight + ETX;
		}

		if (displayTextSet)
		if (tareWeight == 0) {
			buffer = "" + EOT + STX + "04" + ESC + strUnitPrice + ESC + displayTextData + ETX;
			displayTextSet = false;
		}

		if (displayTextSet)
		if (tareWeight != 0) {
			buffer = "" + EOT + STX + "05" + ESC + strUnitPrice + ESC + strTareWeight + ESC + displayTextData
			+ ETX;
			displayTextSet = false;
		}

		// send the record until the scale acknowledges it
		while (true) {
			try {
				if (!namedPipe) {
					dcal.write(buffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, buffer.length(), 1000);
				} else {
					// retry until the record could be written to the pipe, 3 tries
					int writeTries = 0;
					while (true) {
						if (statusPipe) {
							statusPipeWrite();
							int answer = statusPipeRead();

							if (answer > 47 && answer < 50) {
								logger.debug("status pipe reports all good ... so continue");
							} else {
								logger.error("status pipe reports some error (%s) ... so return and throw JPOSException", statusPipeAnswer);
								traceAndThrowJposExceptionInternal(new JposException(
									JPOS_E_FAILURE,
									"status pipe gives error (" + statusPipeAnswer + "), scale connected and online?"));
								return;
							}
						}

						pipeErr = pipe_write(buffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
						if (pipeErr >= -1) {
							break;
						}
						inBuffer[0] = (byte) 0x20;
						if (++writeTries == 3) {
							throw new JposException(JPOS_E_FAILURE, "pipe write fails"); // readWeight fails below
						}
					}
				}
				if (debug)
				System.out.println("GP sent (SATZ01/03/04/05 written)");
				int receivedBytes = 0;
				while (receivedBytes < 8) {
					logger.debug("- - - -> waiting on read , len=%d", Integer.valueOf(inBuffer.length - receivedBytes));
					i = 0;
					if (!namedPipe) {
						i = dcal.read(inBuffer, receivedBytes, inBuffer.length - receivedBytes, 500);
					} else {
						i = pipe_read(inBuffer, receivedBytes, inBuffer.length - receivedBytes);
						if (i < -1) {
							inBuffer[0] = 0x20; // error - reading from the pipe!!!
							break;
						}
					}
					logger.debug("- - - -> read returns %d(receivedBytes is %d)", Integer.valueOf(i), Integer.valueOf(receivedBytes + i));
					receivedBytes += i;
					if (i == 0) //Timeout
					{
						break;
					}
					if (receivedBytes > 0 && inBuffer[receivedBytes - 1] == ETX)
					break;
					if (receivedBytes > 0 && inBuffer[0] == ACK) {
						if (debug)
						System.out.println("ACK erhalten (GP gesendet)");
						break;
					}
					if (receivedBytes > 0 && inBuffer[0] == NAK) {
						if (debug)
						System.out.println("NAK erhalten (GP gesendet)");
						break;
					}
				} // while
			} catch (JposException je) {
				if (true == getCIMData && jcim != null) {
					jcim.addMonitoringEntry(2,
							JPOS_E_FAILURE, 0,
							"dcal.write or dcal.read throws exception", "");
				}
			}

			if (inBuffer[0] == NAK) {
				// scaleStatus will be set within checkScaleStatus()
				scaleStatus = checkScaleStatus();

				readWeightIsBusy = false;

				if( scaleStatus == STATUS_OVERWEIGHT)
				traceAndThrowJposExceptionInternal( new JposException (JPOS_E_EXTENDED, 201, "readWeight: ReadWeight - scale has overweight"));
				traceAndThrowJposExceptionInternal(new JposException(
						JPOS_E_FAILURE, scaleStatus,
						"readWeight: NAK on UnitPrice! (Status=" + scaleStatus + ")"));
			}

			if (inBuffer[0] == STX) {
				if (!handleCheckAndKorr(inBuffer)) {
					// an error including TIMEOUT was occurred
					readWeightIsBusy = false;
					traceAndThrowJposExceptionInternal( new JposException( JPOS_E_FAILURE, "readWeight: write/read operation fails"));
				}
				else {
					long endTimeout = System.nanoTime();
					if ( TimeUnit.MILLISECONDS.convert(endTimeout-startTimeout, TimeUnit.NANOSECONDS) <= nms_timeout || nms_timeout == -1) {
						// check sequence done: send the record again
						continue;
					}
					readWeightIsBusy = false;
					traceAndThrowJposExceptionInternal( new JposException(JPOS_E_FAILURE, "readWeight - handleCheckAndKorr returns. Timeout reached, return... ")); 
				}
			}    //if (inBuffer[0] == STX)  

			// received final ACK
			if (inBuffer[0] == ACK) {
				break;
			}
			readWeightIsBusy = false;
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_FAILURE, "readWeight: write/read operation fails"));
		}

		if (asyncMode) {
			if (arw != null) {
				arw.threadShouldFinish = true;
				try {
					arw.join();
				} catch (InterruptedException ie) {
					//intentionally left blank
				}
				arw = null;
			}
			arw = new WNScaleAsyncThread(this, nms_timeout);
			arw.start();
			readWeightIsBusy = false;
		} //if (asyncMode) 
		else {
			syncReadWeight = true;
			arw = new WNScaleAsyncThread(this, nms_timeout);
			arw.run();
			if ((arw.errorException != null)
					|| (arw.errorSyncReadWeight != 0)) {
				readWeightIsBusy = false;
			}

			if (arw.errorException != null)
			traceAndThrowJposExceptionInternal(arw.errorException);

			weightData[0] = arw.scalWeight;
			if ( weightData[0] > maximumWeight ) {
				readWeightIsBusy = false;
				traceAndThrowJposExceptionInternal( new JposException (JPOS_E_EXTENDED, 201, "readWeight - weight was over MaximumWeight"));
			}

			// sales price calculated by the scale
			try {
				salesPrice = new Long(new String(arw.readBuffer, 19,
						6));
			} catch (NumberFormatException nfe) {
				readWeightIsBusy = false;
				if (true == getCIMData && jcim != null) {
					jcim
					.addMonitoringEntry(
							2,
							JPOS_E_FAILURE,
							0,
							" getting scale record 02: field 'calculated-price' format error",
					"");
				}
				traceAndThrowJposExceptionInternal(new JposException(JPOS_E_FAILURE, "readWeight - no correct salesPrice (NumberFormatException)"));
			}
			salesPrice *= 100; /* minorunits */
			readWeightIsBusy = false;
		} //asyncMode if else

	} //readWeight

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getCapDisplayText()
	 */
	public boolean getCapDisplayText() throws JposException {
		logger.debug("getCapDisplayText() returns= \"%b\"", this.capDisplayText);
		return this.capDisplayText;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getCapPriceCalculating()
	 */
	public boolean getCapPriceCalculating() throws JposException {
		logger.debug("getCapPriceCalculating() returns= \"%b\"", this.capPriceCalculating);
		return this.capPriceCalculating;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getCapPowerReporting()
	 */
	public int getCapPowerReporting() throws JposException {
		logger.debug("getCapPowerReporting() returns= \"%d\"", this.capPowerReporting);
		return this.capPowerReporting;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getCapTareWeight()
	 */
	public boolean getCapTareWeight() throws JposException {
		logger.debug("getCapTareWeight() returns= \"%b\"", this.capTareWeight);
		return this.capTareWeight;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getCapZeroScale()
	 */
	public boolean getCapZeroScale() throws JposException {
		logger.debug("getCapZeroScale() returns= \"%b\"", this.capZeroScale);
		return this.capZeroScale;
	}

	/** asynchronous or synchronous data read. */
	public boolean getAsyncMode() throws JposException {
		logger.debug("getAsyncMode() returns= \"%b\"", this.asyncMode );
		return this.asyncMode;
	}

	/** asynchronous or synchronous data read. */
	public void setAsyncMode(boolean x) throws JposException {
		logger.debug("setAsyncMode(%b)", x);
		this.asyncMode = x;
	}

	/**
	 * Auto disable after returning weightdata in async Mode.
	 */
	public boolean getAutoDisable() throws JposException {
		logger.debug("getAutoDisable() returns= \"%b\"", this.autoDisable);
		return this.autoDisable;
	}

	/**
	 * Auto disable after returning weightdata in async Mode.
	 */
	public void setAutoDisable(boolean x) throws JposException {
		logger.debug("setAutoDisable(%b)", x);
		this.autoDisable = x;
	}

	/**
	 * Retrieved weight entries (retrieved, yet unread).
	 */
	public int getDataCount() throws JposException {
		logger.debug("getDataCount() returns= \"%d\"", this.dataCount);
		return this.dataCount;
	}

	/**
	 * indicates the data event status of a <i>Data device</i>.
	 *
	 * @return logical true -- arriving data will initiate data events.
	 */
	public boolean getDataEventEnabled() throws JposException {
		logger.debug("getDataEventEnabled() returns= \"%b\"", this.dataEventEnabled);
		return this.dataEventEnabled;
	}

	/** enables or disables firing of dataEvents */
	public void setDataEventEnabled(boolean x) throws JposException {
		logger.debug("setDataEventEnabled(%b)", x);
		this.dataEventEnabled = x;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getMaxDisplayTextChars()
	 */
	/*
	 * Scale's maximal allowable character count for text displaying.
	 *
	 * @return set at initialization
	 */
	public int getMaxDisplayTextChars() throws JposException {
		logger.debug("getMaxDisplayTextChars() returns= \"%d\"", this.maxDisplayTextChars);
		return this.maxDisplayTextChars;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getSalesPrice()
	 */
	/**
	 * Sales price as result of scale calculation. This values are available
	 * after returned from method readWeight(..). The price values are
	 * in minor units.
	 *
	 * @see #readWeight(int[], int)
	 * @throws JposException
	 */
	public long getSalesPrice() throws JposException {
		logger.debug("getSalesPrice() returns= \"%d\"", this.salesPrice);
		return this.salesPrice;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getTareWeight()
	 */
	public int getTareWeight() throws JposException {
		logger.debug("getTareWeight() returns= \"%d\"", this.tareWeight );
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "getTareWeight: device closed"));
		}

		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "getTareWeight: device not claimed"
			));
		}

		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "getTareWeight: device disabled"));
		}
		return this.tareWeight;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#setTareWeight(int)
	 */
	/**
	 * Set tare weight value for GP.
	 */
	public void setTareWeight(int x) throws JposException {
		logger.debug("setTareWeight(%d)", x);
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "setTareWeight: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "setTareWeight: device not claimed"
			));
		}
		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "setTareWeight: device disabled"));
		}
		this.tareWeight = x;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getUnitPrice()
	 */
	public long getUnitPrice() throws JposException {
		logger.debug("getUnitPrice() returns= \"%d\"", this.unitPrice);
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "getUnitPrice: device closed"));
		}

		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "getUnitPrice: device not claimed"));
		}

		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "getUnitPrice: device disabled"));
		}
		return this.unitPrice;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#setUnitPrice(long)
	 */
	/**
	 * Set unit price value for GP.
	 */
	public void setUnitPrice(long x) throws JposException {
		logger.debug("setUnitPrice(%d)", x);
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "setUnitPrice: device closed"));
		}

		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "setUnitPrice: device not claimed"
			));
		}

		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "setUnitPrice: device disabled"));
		}

		if( x % 100 != 0) {  // price must be a multiple of 100
			traceAndThrowJposExceptionInternal (new JposException (JPOS_E_ILLEGAL, "setUnitPrice: " +
			"an invalid price format was specified (last two digits must be zero)") );
		}

		if (debug)
        System.out.println("Unitprice= " + x);

		this.unitPrice = x;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getPowerNotify()
	 */
	public int getPowerNotify() throws JposException {
		logger.debug("getPowerNotify() returns= \"%d\"", this.powerNotify);
		return this.powerNotify;
	}

	/**
	 * Set power notify flag.
	 *
	 * @see jpos.ScaleControl113#setPowerNotify(int)
	 */
	public void setPowerNotify(int x) throws JposException {
		logger.debug("setPowerNotify(%d)", x);
		if (deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL,
			"device is enabled"));
		}

		if (capPowerReporting == JPOS_PR_NONE && x != JPOS_PN_DISABLED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL, "illegal PowerNotify"));
		}
		this.powerNotify = x;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jpos.ScaleControl113#getPowerState()
	 */
	/** Power state of the Scale. */
	public int getPowerState() throws JposException {
		logger.debug("getPowerState() returns= \"%d\"", this.powerState);
		return this.powerState;
	}

	/**
	 * Clears the input: stops the async reader, restarts the event thread and
	 * reopens the connection to the scale.
	 *
	 * @throws JposException
	 *             with exception codes:
	 *             <ul>
	 *             <li>JPOS_E_CLOSED - Service closed.
	 *             <li>JPOS_E_NOTCLAIMED - Service was not claimed.
	 *             <li>errors of the dcal or the pipe.
	 *             </ul>
	 */
	public void clearInput() throws JposException {
		logger.debug("clearInput()");
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "clearInput: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "clearInput: device not claimed"));
		}

		if (!namedPipe) {
			try {
				dcal.flush(1000);

				if (debug)
				System.out.println("clearInput(): flush ok");
			} catch (JposException je) {
				logger.error("can't flush");
				traceAndThrowExceptionFromDCALInternal(je, "can't flush");
			}
		}

		if (arw != null) {
			arw.threadShouldFinish = true;
			try {
				arw.join();
			} catch (InterruptedException ie) {
				//intentionally left blank
			}
			arw = null;
		}
		// also restart the event thread so pending events will be deleted!!!
		enableEventThread(false);
		enableEventThread(true);

		// reopen the interface (dcal or named pipe)
		if (!namedPipe) {
			try {

				dcal.disable();
			} catch (JposException je) {
				logger.error("can't disable (dcal)");
				traceAndThrowExceptionFromDCALInternal(je,
				"can't disable (dcal)");
			}
			try {
				dcal.enable();
			} catch (JposException je) {
				logger.error("can't enable (dcal)");
				traceAndThrowExceptionFromDCALInternal(je,
				"can't enable (dcal)");
			}
		} else { //pipe!
			pipe_close();
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
				//intentionally left blank
			}
			pipe_open();
		}
	}

	/**
	 * Stores a text message which is sent to the scale display with the next
	 * readWeight.
	 * <p>
	 * capDisplayText must be true in order to use this feature.
	 * <p>
	 * The text must not be longer than the 'maxDisplayTextChars' property.
	 *
	 * @see jpos.ScaleControl113#displayText(java.lang.String)
	 */
	public void displayText(String x) throws JposException {
		logger.debug("displayText(data = \"%s\")", x);
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "displayText: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "displayText: device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "displayText: device disabled"));
		}

		if (!capDisplayText) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL, "displayText: capDisplayText is false"));
		}

		if (x.length() > maxDisplayTextChars) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_ILLEGAL,
					"displayText: String contains too many characters"));
		}

		// display text is padded / truncated to 13 characters
		this.displayTextData = (x + "              ").substring(0, 13);

		displayTextSet = true;
	}

	/**
	 * Set the weigh scale to zero. Not supported by this device service.
	 *
	 * @see jpos.ScaleControl113#zeroScale()
	 */
	public void zeroScale() throws JposException {
		logger.debug("zeroScale()");
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_CLOSED, "zeroScale: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_NOTCLAIMED, "zeroScale: device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposExceptionInternal(new JposException(
					JPOS_E_DISABLED, "zeroScale: device disabled"));
		}

		traceAndThrowJposExceptionInternal(new JposException(JPOS_E_ILLEGAL, "zeroScale: method not supported"));
	}

	/*
	 * <<<<<<<<<<<<<<<<<<<< Implementation >>>>>>>>>>>>>>>>>>>>>>>>>>>>
	 */

	/* (non-Javadoc)
	 * Weight scale status in|at response of SATZ08
	 * 		STATUS_NOWEIGHT 0x1E
	 * 	  	STATUS_NOMOVING 0x15
	 * 	  	STATUS_MOVING 0x14
	 * 		STATUS_NOPRICE = 0x16;
	 *  	STATUS_NEGWEIGHT 0x1F
	 * 	  	STATUS_OVERWEIGHT 0x20
	 * 	  	STATUS_NOZEROWEIGHT 0x21
	 * Returns -1 on failure.
	 */
	protected int checkScaleStatus() {
		int scStatus = -1;
		int i;
		byte[] inBuffer = new byte[20];

		boolean repetition = false;
		do {
			attempts:
			for(int j = 0; j < 3; j++) {
				try {
					String buffer = "" + EOT + STX + "08" + ETX;

					repetition = false;
					if (!namedPipe) {
						dcal.write(buffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, buffer.length(), 1000);
					} else {
						pipeErr = pipe_write(buffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));

						if (debug)
						System.out.println("pipe_write returns " + pipeErr + "");
						if (pipeErr < -1) {
							if (debug)
							System.out.println("ERROR: pipeErr = " + pipeErr);
							inBuffer[0] = 0x20;
							continue; //for
						}
					}

					if (debug)
					System.out.println("SATZ08 written ! ");

					int receivedBytes = 0;
					while (receivedBytes < 8) {
						if (!namedPipe) {
							i = dcal.read(inBuffer, receivedBytes, inBuffer.length - receivedBytes, 500);
						} else {
							if (debug) {
								System.out.println("pipe_read !");
							}
							i = pipe_read(inBuffer, receivedBytes, inBuffer.length - receivedBytes);
							if (debug) {
								System.out.println("pipe_read returns " + i);
							}
							if (i == 0) //Timeout: send the request again
							{
								continue attempts;
							}
							if (i < -1) {
								if (debug)
								System.out.println("ERROR pipe_read = " + i);
								inBuffer[0] = 0x20; // Fehler - Lesen
								// von der Pipe !!!
								continue attempts;
							}
						}
						if (debug)
						System.out.println("read " + i + " bytes");
						receivedBytes += i;
						if (i == 0) //Timeout
						{
							break;
						}
						if (receivedBytes > 0 && inBuffer[receivedBytes - 1] == ETX) {
							if (debug)
							System.out.println("ETX found: ok !");
							break;
						}
						if (receivedBytes > 0 && inBuffer[0] == NAK) {
							if (debug)
							System.out.println("BREAK for NAK !!!");
							break;
						}
					} // while
				} catch (JposException je) {
					if (true == getCIMData && jcim != null) {
					jcim.addMonitoringEntry(2, JPOS_E_FAILURE, 0,
							"dcal.write or dcal.read throws exception", "");
					}
					inBuffer[0] = 0x20;
					continue; //for repetition !!!
				}    //try

				if (inBuffer[0] != NAK) { //no repeats in the case of NAK !!!
					if (new String(inBuffer, 1, 2).equals("09")) {
						try {
							scStatus = new Integer(new String(inBuffer, 4, 2));
							if (debug)
							System.out.println("SATZ09 received: scaleStatus = " + scStatus);
						} catch (NumberFormatException nfe) {
							scStatus = -1;
							return scStatus;
						}
						break;

					}
					if (debug)
					System.out.println("SATZ11 received!");
					if (!handleCheckAndKorr(inBuffer)) {
						return scStatus;
					}
					repetition = true;
					break;
				}
			} //for j...
		} while(repetition);

		return scStatus;
	}//checkScaleStatus

	/** Clears the display and shows the checksum text. */
	protected void displayChecksumAtDisplay() {
		int[] byteParams = new int[10];

		logger.debug("clearing display and displaying SW-ID");

		byteParams[0] = 0;            //offset
		byteParams[1] = 0x0A;         //length
		byteParams[2] = 1000;         //timeout

		// 1. Clear Display
		try {
			directIO(0x1E, byteParams, "\033[2J\033[1;1H".getBytes());
		} catch (Exception e) {
			// Nichts
		}

		// 2. Display Checksum
		byteParams[1] = checksumBuffer.length();
		try {
			directIO(0x1E, byteParams, checksumBuffer.getBytes());
		} catch (Exception e) {
			// Nichts
		}
	}

	/** Clears the display. */
	protected void clearDisplay() {
		int[] byteParams = new int[10];
		logger.debug("clearing display");
		byteParams[0] = 0;            //offset
		byteParams[1] = 0x0A;         //length
		byteParams[2] = 1000;         //timeout

		try {
			directIO(0x1E, byteParams, "\033[2J\033[1;1H".getBytes());
		} catch (Exception e) {
			// Nichts
		}
	}

	/** Switches the display of the scale ID on ('1') or off ('0'). */
	protected int displayScaleID(char Zustand) {

		int i;
		String buffer;
		byte[] inBuffer = new byte[20];

		boolean repetition = false;
		do {
			attempts:
			for(int j = 0; j < 3; j++) {
				try {
					buffer = "" + EOT + STX + "20" + ESC + Zustand + ETX;

					repetition = false;
					if (!namedPipe) {
						dcal.write(buffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, buffer.length(), 1000);
					} else {
						pipeErr = pipe_write(buffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
						if (pipeErr < -1) {
							// error - writing on the pipe!!!
							inBuffer[0] = 0x20;
							continue; //for
						}
					}

					if (debug)
					System.out.println("SATZ20 written)");

					int receivedBytes = 0;
					while (receivedBytes < 8) {
						i = 0;
						if (!namedPipe) {

							i = dcal.read(inBuffer, receivedBytes, inBuffer.length - receivedBytes, 500);
						} else {

							i = pipe_read(inBuffer, receivedBytes, inBuffer.length - receivedBytes);
							if (i < -1) {
								// error - reading from the pipe!!!
								inBuffer[0] = 0x20;
								continue attempts;
							}
						}
						if (debug)
						System.out.println("read " + i + " bytes");
						receivedBytes += i;
						if (i == 0) {
							break; //Timeout
						}
						if (receivedBytes > 0 && inBuffer[receivedBytes - 1] == ETX) {
							break;
						}
						if (receivedBytes > 0 && (inBuffer[0] == NAK || inBuffer[0] == ACK)) {
							break;
						}
					} // while
				} catch (JposException je) {
					if (true == getCIMData && jcim != null) {
						jcim.addMonitoringEntry(2,
								JPOS_E_FAILURE, 0,
									"dcal.write or dcal.read throws exception", "");
					}
					inBuffer[0] = 0x20;
					continue; //for repetition !!!
				} //try
				if (inBuffer[0] != NAK) { //no repetitions on NAK !!!
					if (inBuffer[0] == ACK) { //no next check!!!
						return 0;
					}

					if (!handleCheckAndKorr(inBuffer)) {
						return -1;
					}
					repetition = true;
					break;
				}//if (inBuffer[0] != NAK )
			}

		} while(repetition);

		return 0;
	} //displayScaleID

	/**
	 * Answers a check request (record 11) of the scale with record 10.
	 * Used in checkScaleStatus, displayScaleID, directIO and readWeight.
	 */
	protected boolean handleCheckAndKorr(byte[] buffer) {
		int i;
		int receivedBytes;

		byte[] inBuffer = new byte[20];

		// SATZ_11
		while (new String(buffer, 1, 2).equals("11")) {
			// "<STX>11<ESC>2z1z2..."
			if (buffer[4] != '2') {
				return true;
			}
			char checkSum = 0x3c8b;
			char korrValue = 0x79f7;
			int z1 = Integer.parseInt(new String(buffer, 5, 1), 16);
			int z2 = Integer.parseInt(new String(buffer, 6, 1), 16);

			// Check-Wert z1 mal nach links rotieren:
			char previousCheck = checkSum;
			for (; z1 > 0; z1--) {
				checkSum <<= 1;
				previousCheck &= 0x8000;
				if (previousCheck != 0)
					checkSum |= 0x01;
				previousCheck = checkSum;
			}

			// Korrektur-Wert z2 mal nach rechts rotieren:
			char previousKorr = korrValue;
			for (; z2 > 0; z2--) {
				korrValue >>= 1;
				previousKorr &= 0x01;
				if (previousKorr != 0)
					korrValue |= 0x8000;
				previousKorr = korrValue;
			}

			String checkSumText = Integer.toHexString(checkSum).toUpperCase();
			String korrText = Integer.toHexString(korrValue).toUpperCase();
			checkSumText = format(checkSumText); //4 hex digits with leading zeros
			korrText = format(korrText);
			String Satz10 = "" + EOT + STX + "10" + ESC + checkSumText + korrText + ETX;

			//Daten wiederholen !!!
			attempts:
			for(int j1 = 0; j1 < 3; j1++) {
				try {
					if (!namedPipe) {
						dcal.write(Satz10.getBytes(), 0, Satz10.length(), 1000);
					} else {
						pipeErr = pipe_write(Satz10.getBytes());
						if (pipeErr < -1) {
							// error - writing on the pipe!!!
							inBuffer[0] = 0x20;
							continue;
						}
					}

					if (debug)
					System.out.println("SATZ10 written ! ");

					receivedBytes = 0;
					while (receivedBytes < 8) {
						if (!namedPipe) {

							i = dcal.read(inBuffer, receivedBytes, inBuffer.length - receivedBytes, 500);
						} else {

							i = pipe_read(inBuffer, receivedBytes, inBuffer.length - receivedBytes);
							if (i < -1) {
								// error - reading from the pipe!!!
								inBuffer[0] = 0x20;
								continue attempts;
							}
						}
						if (debug)
						System.out.println("read " + i + " bytes");
						receivedBytes += i;
						if (i == 0) {
							break; //Timeout
						}
						if (receivedBytes > 0 && inBuffer[receivedBytes - 1] == ETX) {
							break;
						}
						if (receivedBytes > 0 && inBuffer[0] == ACK){
							break;
						}
						if (receivedBytes > 0 && inBuffer[0] == NAK){
							break;
						}

					} // while
				} catch (JposException je) {
					if (true == getCIMData && jcim != null) {
						jcim.addMonitoringEntry(2,
								JPOS_E_FAILURE, 0,
									"dcal.write or dcal.read throws exception", "");
					}
					inBuffer[0] = 0x20;
					continue; //for repetition !!!
				}  //try

				if (inBuffer[0] == NAK) {
					 continue;
				}
				else break;
			}    //for j1

			// a new STX record repeats the check sequence
			if (inBuffer[0] != STX) {
				if (debug)
				System.out.println("ENDE DO WHILE !!!");
				if (inBuffer[0] != ACK) {
					return true;
				}
				//Pruefungsergebnis anfordern 
				try {
					if (!namedPipe) {
						dcal.write(new byte[] {EOT, ENQ}, 0, 2, 1000);
					} else {
						pipeErr = pipe_write(new byte[] {EOT, ENQ});
						if (pipeErr < -1) {
							// error - writing on the pipe!!!
							return false;
						}
					}

					if (debug)
					System.out.println("(Pr\u00ef\u00bf\u00bdfungsergebnis anfordern) EOTENQ written ! ");

					receivedBytes = 0;
					while (receivedBytes < 8) {
						if (!namedPipe) {

							i = dcal.read(inBuffer, receivedBytes, inBuffer.length - receivedBytes, 500);
						} else {
							i = pipe_read(inBuffer, receivedBytes, inBuffer.length - receivedBytes);
							if (i < -1) {
								// error - reading from the pipe!!!
								return false;
							}
						}
						if (debug)
						System.out.println("read " + i + " bytes");
						receivedBytes += i;
						if (i == 0) {
							break; //Timeout
						}
						if (receivedBytes > 0 && inBuffer[receivedBytes - 1] == ETX) {
							break;
						}
					} // while
				} catch (JposException je) {
					if (true == getCIMData && jcim != null) {
					jcim.addMonitoringEntry(2,
								JPOS_E_FAILURE, 0,
								"dcal.write or dcal.read throws exception", "");
					}
					return false;
				}

				if (inBuffer[0] == STX ) {
					if (new String(inBuffer, 1, 2).equals("11")) {
						if (inBuffer[4] == '1') {
							// OK
							if (debug)
							System.out.println("(Pr\u00ef\u00bf\u00bdfungsergebnis: OK ! ");
							return true;
						} //if
						if (inBuffer[4] == '0') {
							// NOT OK
							if (debug)
							System.out.println("(Pr\u00ef\u00bf\u00bdfungsergebnis: NOT ok ! ");
							return true;
						} //if
					} //if
				} //if
				return true;
			}    //if inBuffer[0] != STX
			buffer = inBuffer;
			inBuffer = new byte[20];
		}

		return false;
	} //handleCheckAndKorr

	/** Sends a record to the scale and returns the response. */
	protected byte[] sendSatz(String outBuffer, int dTimeout) {

		int i;
		byte[] inBuffer = new byte[20];

		attempts:
		for(int j = 0; j < 3; j++) {
			try {
				if (!namedPipe) {
					dcal.write(outBuffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, outBuffer.length(), dTimeout);
				} else {
					pipeErr = pipe_write(outBuffer.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
					if (pipeErr < -1) {
						// error - writing on the pipe!!!
						inBuffer[0] = 0x20;
						continue;
					}
				}

				if (debug)
				System.out.println("directIO(): SATZxx written ! ");

				int receivedBytes = 0;
				while (receivedBytes < 20) {
					i = 0;
					if (!namedPipe) {
						i = dcal.read(inBuffer, receivedBytes, inBuffer.length - receivedBytes, 1000);
					} else {
						i = pipe_read(inBuffer, receivedBytes, inBuffer.length - receivedBytes);
						if (i < -1) {
							// error - reading from the pipe!!!
							inBuffer[0] = 0x20;
							continue attempts;
						}
					}
					if (debug)
					System.out.println("read " + i + " bytes");
					receivedBytes += i;
					if (i == 0) {
						break; //Timeout
					}
					if (receivedBytes > 0 && inBuffer[receivedBytes - 1] == ETX) {
						break;
					}
					if (receivedBytes > 0 && (inBuffer[0] == ACK || inBuffer[0] == NAK)) {
						break;
					}
				} // while
			} catch (JposException je) {
				if (true == getCIMData && jcim != null) {
					jcim.addMonitoringEntry(2, JPOS_E_FAILURE,
										0, "dcal.write or dcal.read throws exception", "");
				}
			inBuffer[0] = 0x20;
			continue; //for repetition !!!
			}

			if (inBuffer[0] != NAK) {
				return inBuffer;
			}
		}

		return inBuffer;
	}

	/** Pads a hex string to its last 4 digits with leading zeros. */
	protected String format(String s) {
		int i;
		s = "0000" + s;
		i = s.length();
		s = s.substring(i - 4);
		return s;
	}

	/**
	 * Traces (logger.error(...)) a JposException and throws it.
	 *
	 * @param je
	 *            the JposException to throw.
	 * @throws JposException
	 *             rethrows the catched JposException, only additionally it was
	 *             traced (logger.error(..)) before.
	 */
	protected void traceAndThrowJposException(JposException je)
	throws JposException {
		String errorCode;
		switch (je.getErrorCode()) {
		case JPOS_SUCCESS:
			errorCode = "JPOS_SUCCESS";
			break;
		case JPOS_E_CLOSED:
			errorCode = "JPOS_E_CLOSED";
			break;
		case JPOS_E_CLAIMED:
			errorCode = "JPOS_E_CLAIMED";
			break;
		case JPOS_E_NOTCLAIMED:
			errorCode = "JPOS_E_NOTCLAIMED";
			break;
		case JPOS_E_NOSERVICE:
			errorCode = "JPOS_E_NOSERVICE";
			break;
		case JPOS_E_DISABLED:
			errorCode = "JPOS_E_DISABLED";
			break;
		case JPOS_E_ILLEGAL:
			errorCode = "JPOS_E_ILLEGAL";
			break;
		case JPOS_E_NOHARDWARE:
			errorCode = "JPOS_E_NOHARDWARE";
			break;
		case JPOS_E_OFFLINE:
			errorCode = "JPOS_E_OFFLINE";
			break;
		case JPOS_E_NOEXIST:
			errorCode = "JPOS_E_NOEXIST";
			break;
		case JPOS_E_EXISTS:
			errorCode = "JPOS_E_EXISTS";
			break;
		case JPOS_E_FAILURE:
			errorCode = "JPOS_E_FAILURE";
			break;
		case JPOS_E_TIMEOUT:
			errorCode = "JPOS_E_TIMEOUT";
			break;
		case JPOS_E_BUSY:
			errorCode = "JPOS_E_BUSY";
			break;
		case JPOS_E_EXTENDED:
			errorCode = "JPOS_E_EXTENDED";
			break;
		default:
			errorCode = "unknown JPOS error";
			break;
		}
		logger
		.error(
				"throws JposException(errorCode = %d = %s, errorCodeExtended = %d,Msg=%s)",
				je.getErrorCode(),
				errorCode,
				je.getErrorCodeExtended(), 
				je.getMessage() );
		throw je;
	}

	/**
	 * Traces (logger.error(...)) a JposException reported by the DCAL and
	 * throws a new one with additional text.
	 *
	 * @param je
	 *            the JposException thrown by the DCAL.
	 * @param AddText
	 *            for additional information in the log file.
	 * @throws JposException
	 *             always.
	 */
	private void traceAndThrowExceptionFromDCAL(JposException je, String AddText)
	throws JposException {
		traceAndThrowJposException(new JposException(je.getErrorCode(), je
				.getErrorCodeExtended(), "DCAL error:" + AddText + ":"
				+ je.getMessage()));
	}

	/**
	 * Traces (logger.error(...)) a pipe error and throws a JposException
	 * (JPOS_E_FAILURE).
	 *
	 * @param e
	 *            the exception thrown by the pipe access.
	 * @param AddText
	 *            for additional information in the log file.
	 * @throws JposException
	 *             always.
	 */
	private void traceAndThrowExceptionFromPIPE(Exception e, String AddText)
	throws JposException {
		if (true == getCIMData && jcim != null) {
			jcim.addMonitoringEntry(4, JPOS_E_FAILURE,
												0, "Exception thrown by traceAndThrowExceptionFromPIPE" + AddText, "");
		}
		traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0,
				"PIPE error:" + AddText));
	}    //traceAndThrowExceptionFromPIPE

	/**
	 * Starts or stops the event delivery thread.
	 *
	 * @param b
	 *            true - enable thread, false - stop thread.
	 */
	protected void enableEventThread(boolean b) {
		if (b) { // enable
			if (evth != null)
			return;
			evth = new WNScaleEventThread(this);
			evth.start();
		} // (enable)
		else { // stop
			if (evth == null)
			return;
			evth.clearAll();
			evth.shouldFinish = true;
			if (debug)
			System.out.println("notifying WNScaleEventThread()");

			synchronized(evth) {
				evth.notify();
			}

			if (debug)
			System.out.println("wait for end of WNScaleEventThread()");
			try {
				evth.join();
			} catch (InterruptedException ie) {
				//intentionally left blank
			}
			evth = null;
		} // (stop)
	}

	/**
	 * Gather all relevant configuration settings from jpos.properties config
	 * file.
	 *
	 * @param logicalName
	 *            the logical device name used to access the config file.
	 * @return error message in case of any error, else null.
	 *
	 * @throws JposException
	 *             if devCAL instanciation fails.
	 */
	private String getConfigurationStrings(String logicalName)
	throws JposException {
		// ---------------------------------------------------------------------------
		// get the optional MBeanEnabled config value
		mBeanEnabledByConfiguration = serviceConfiguration.getOptionalValue("MBeanEnabled", true);
		logger.debug("config parameter 'MBeanEnabled' configured to : %b");

		String s, err = null;

		//get the name of pipe from configuration file
		namedPipe = false;
		statusPipe = false;
		if (linuxOS==false) { //Windows OS
			s = serviceConfiguration.getValue("pipe");

			if (s != null) { //pipe name was found (switch on named pipe)
				if (debug)
				System.out.println("pipe  property found !");
				if (!s.equalsIgnoreCase("")) {
					if (debug)
					System.out.println("pipe property is " + s);
					pipeName = s;
					namedPipe = true;
					statusPipeName =serviceConfiguration.getValue("statuspipe");
					statusPipe = statusPipeName != null && statusPipeName.length() > 0;
				}
			}
		} //Windows OS
		else { //it is Linux OS
			s = serviceConfiguration.getValue("pipeIn");
			if (s != null)
			if (!s.equalsIgnoreCase("")) {
				if (debug)
				System.out.println("pipeIn property is " + s);
				rd_pipepath = s;
				namedPipe = true;
			}
			s = serviceConfiguration.getValue("pipeOut");
			if (s != null)
			if (!s.equalsIgnoreCase("")) {
				if (debug)
				System.out.println("pipeOut property is " + s);
				wr_pipepath = s;
				namedPipe = true;
			}
		} //Linux OS

		//position of the virtual display
		if (namedPipe) {
			s = serviceConfiguration.getValue("xPositionVD");
			if (s != null) {
				if (debug)
				System.out.println("xPositionVD property found: " + s);
				xPositionVD = Integer.parseInt(s);
			} else
			err = "open-getConfigurationStrings() xPositionVD not found !";

			s = serviceConfiguration.getValue("yPositionVD");
			if (s != null) {
				if (debug)
				System.out.println("yPositionVD property found: " + s);
				yPositionVD = Integer.parseInt(s);
			} else
			err = "open-getConfigurationStrings() yPositionVD not found !";

			if (err != null)
			return err;
		}    //namedPipe

		if (!namedPipe) {
			// Instantiate the DevCAL
			try {
				dcal = TraceRetailDevice.instanciateRetailDevice("Scale." + logicalName, traceModule );
			} catch (JposException je) {
				traceAndThrowExceptionFromDCALInternal(je, "open");
			}

		}

		if (!namedPipe)
		physicalDeviceDescription = "Scale-checkout dialog 06, logicalName="
		+ logicalName + ", connected at "
		+ dcal.getDescription(0) + ", "
		+ serviceConfiguration.getValue("productDescription");
		else if (!linuxOS)
		physicalDeviceDescription = "Scale-checkout dialog 06, logicalName="
		+ logicalName + ", connected via a named pipe (WINDOWS OS): "
		+ serviceConfiguration.getValue("pipe") + ", "
		+ serviceConfiguration.getValue("productDescription");
		else
		physicalDeviceDescription = "Scale-checkout dialog 06, logicalName="
		+ logicalName + ", connected via named pipes (LINUX OS):"
		+ serviceConfiguration.getValue("pipeIn") + ", "
		+ serviceConfiguration.getValue("pipeOut") + ", "
		+ serviceConfiguration.getValue("productDescription");
		physicalDeviceName = "ScaleCheckoutDialog06";
		// -------------------------- Read init parameter from configuration
		s = serviceConfiguration.getValue("weightUnit");
		if (s.equalsIgnoreCase("GRAM")) {
			weightUnit = SCAL_WU_GRAM;
		} else if (s.equalsIgnoreCase("KILOGRAM")) {
			weightUnit = SCAL_WU_KILOGRAM;
		} else if (s.equalsIgnoreCase("OUNCE")) {
			weightUnit = SCAL_WU_OUNCE;
		} else if (s.equalsIgnoreCase("POUND")) {
			weightUnit = SCAL_WU_POUND;
		}

		logger.debug("weightUnit = %s");

		maximumWeight = Integer.decode(
		serviceConfiguration.getValue("maximumWeight")).intValue();
		logger.debug("maximumWeight = %d", maximumWeight);

		// max DisplayTextChars
		int i = Integer.decode(
		serviceConfiguration.getValue("maxDisplayTextChars"))
		.intValue();
		if (i < 0 || i > 40) {
			err = "incorrect property value (MaxDisplayTextChars)";
			logger
			.error("OpenService - incorrect property value (MaxDisplayTextChars).");
			return err;
		}
		maxDisplayTextChars = i;

		s = serviceConfiguration.getValue("getDMIInfo");
		if (s != null) { // config entry with Monitoring parameter exist for this
			// "logical name"
			if (s.equalsIgnoreCase("on")) {
				getCIMData = true;
			} else if (s.equalsIgnoreCase("off")) {
				getCIMData = false;
			} else {
				err = "open-getConfigurationStrings(): found illegal value for property key 'getDMIInfo'."
					+ " (possible values are \"on\" or \"off\".)";
				return err;
			}
		} else {
			getCIMData = false; // the default value
		}

		return err;
	}

	/**
	 * Writes the bytes into the communication pipe.
	 *
	 * @return 0 on success, -2 on error.
	 */
	private int pipe_write(byte[] b) {

		if (b != null && b.length > 0) {
            logger.debug("- - - -> calling pipe.write: %s", WNBaseServiceWNLoggerBased.transformFromByteArray(b, 0, b.length));
		}

		try {
			if (!linuxOS) {
				raf.write(b);
			} // if Windows
			else
			// If Linux
			rafW.write(b);
		} //try
		catch (IOException ioe) {
			if (debug)
			System.out.println("pipe_write IOEXCEPTION !!!");
			if (true == getCIMData && jcim != null) {
				jcim.addMonitoringEntry(2,
						JPOS_E_FAILURE, 0, "pipe write throws exception", "");
			}
			return (-2); // error - writing on the pipe!!!
		} //catch
		return 0; // ok
	} //pipe_write

    // Sends EOT over the status pipe; the answer is evaluated by statusPipeRead().
    private int statusPipeWrite() {
        try {
            logger.debug("write to status pipe");
            rafStatus.write(EOT);
        } catch (IOException ioe) {
            if (debug)
                System.out.println("pipe_write IOEXCEPTION !!!");
            if (true == getCIMData && jcim != null) {
                jcim.addMonitoringEntry(2, JPOS_E_FAILURE, 0, "pipe write throws exception", "");
            }
            return (-2); // error - writing on the pipe!!!
        }
        return 0; // ok
    }

    // Returns the first byte received from the status pipe, 0 if nothing was received, -2 on error.
    private int statusPipeRead() {
        int answer = 0;
        statusPipeAnswer = new StringBuilder();
        logger.debug("read from status pipe");
        try {
            for (int t = 1; t <= 6; t++) {
                try {
                    Thread.sleep((t == 1) ? 200 : 100);
                } catch (InterruptedException cte) {
                   //intentionally left blank
                }
                answer = (int) rafStatus.length();
                if (answer > 0) {
                    break;
                }
            }
            if (answer > 0) {
                logger.debug("reading bytes from status pipe");
                logger.debug("pipe length:" + rafStatus.length());
                byte[] b = new byte[(int) rafStatus.length()];

                int readbytescount = rafStatus.read(b);

                logger.debug("read %s bytes", readbytescount);

                for (int i = 0; i < b.length; i++) {
                    logger.debug("byte array[%s]:%s", i, b[i]);
                    statusPipeAnswer.append(String.format("%02X ", b[i]));
                }

                answer = b[0] & 255;

                logger.debug("done reading bytes (" + statusPipeAnswer + ") from status pipe: -> first byte (converted to int) is: " + answer);
            }
        } catch (Exception ex) {
            logger.error(ex.toString());
            if (true == getCIMData && jcim != null) {
                jcim.addMonitoringEntry(2, JPOS_E_FAILURE, 0, "pipe read throws exception", "");
            }
            return -2;
        }
        logger.debug("- - - -> pipe.read received first byte: %s", answer);

        return answer;
    }

	private int pipe_read(byte[] b, int off, int len) {
		int bytesRead = 0;

		// on Windows only read if some bytes are available in the pipe
		try {
			if (!linuxOS) {
				for (int t = 1; t <= 6; t++) {
					try {
						Thread.sleep((t == 1) ? 200 : 100 );
					} catch (InterruptedException cte ) {
						//intentionally left blank
					}

					bytesRead = (int) raf.length();
					if (bytesRead > 0) break;
				}

				if (bytesRead > 0)
					bytesRead = raf.read(b , off, len);

			}    // if Windows
			else                        // if Linux
	            bytesRead = rafR.read(b ,off ,len );
		} catch (Exception ex) {
			if (true == getCIMData && jcim != null) {
				jcim.addMonitoringEntry(2, JPOS_E_FAILURE, 0,
					"pipe read throws exception", "");
			}
			return (-2); // error - reading from the pipe!!!
		}

		logger.debug("- - - -> pipe.read received: %s", WNBaseServiceWNLoggerBased.transformFromByteArray(b, off, bytesRead));

		return bytesRead;
	} // pipe_read

	/** Closes the pipe(s). */
	private void pipe_close() throws JposException {
	    logger.debug("close pipes called");

		try {
			if (!linuxOS) {
				if (raf != null) {
				  	raf.close();
				   	raf = null;
                    logger.debug("closed communication pipe:"+raf);
                }
				if (statusPipe) {
				    if (rafStatus != null) {
	                    rafStatus.close();
	                    rafStatus = null;
	                    logger.debug("closed status pipe:"+rafStatus);
				    }
			    } //if
			} else {
                if (rafW != null) {
                    rafW.close();
                    rafW = null;
                }
				if (rafR != null) {
                    rafR.close();
                    rafR = null;
                }
			}
		} //try
		catch (IOException ioe) {
		 	if( debug )
		  		System.out.println( "pipe_close IOEXCEPTION !!!" );
			logger.error("can't close (pipe):" + ioe );
			traceAndThrowExceptionFromPIPE(ioe, "can't close (pipe)");
		}
	} // pipe_close()

	/** Opens the pipe(s); up to 3 tries. */
	private void pipe_open() throws JposException {
	    logger.debug("open pipe called");

		int tryCount = 1;
		final int MaxTries = 3;
		while (tryCount <= MaxTries) {
			try {
				if (!linuxOS) {

					logger.debug(
							"try to open pipes (statusPipe:" + statusPipe + " - name from config:" + statusPipeName + ")");
	                if (statusPipe) {
	 	                logger.debug("try to open status pipe");
	 	                rafStatus = new RandomAccessFile("\\\\.\\pipe\\" + statusPipeName, "rw" );
	                }
					logger.debug("try to open communication pipe");
					raf = new RandomAccessFile("\\\\.\\pipe\\" + pipeName, "rw"); 

				} else { //open named pipe for Linux OS
					if (rafR == null) {
						rafR = new RandomAccessFile(wr_pipepath, "rw");
					}
					if (rafW == null) {
						rafW = new RandomAccessFile(rd_pipepath, "rw");
					}
				}
				break;
			} catch (FileNotFoundException f) {
				if (tryCount < MaxTries) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException ie) {
						//intentionally left blank
					}
					logger.error("open pipe (try %d of %d) failed, file not found!", tryCount, MaxTries);
					logger.error( f.toString() );
				}
				else {
					traceAndThrowExceptionFromPIPE(f,
							"open pipe failed, file not found!");
					logger.error( f.toString() );
				}
				tryCount++;
			} //catch
		} //while tryCount
	}//pipe_open

	/** Creates a timeout task which wakes up the waiting setDeviceEnabled(true). */
	void installTimeoutTimer(int milliseconds) {
		timeoutTask = new TimerTask() {
			public void run() {
				synchronized(SyncPipeThread) {
					if (scaleStatus < 0){
						if (debug) {
							System.out.println("timeout reached and notify SyncPipeThread!!!");
						}
						SyncPipeThread.notify();
					}
				} //synchronized
			} //run
		};
		timeoutTimer = new Timer(true);
		try {
			timeoutTimer.schedule(timeoutTask, milliseconds);
		} catch (IllegalStateException internalException) {
			//intentionally left blank
		}
	}

	/** AsyncThread */
	class WNScaleAsyncThread extends Thread {
		WNScale S;

		int timeout;

		int scalWeight = 0;

		int errorSyncReadWeight = 0;

		volatile boolean threadShouldFinish = false;

		byte[] readBuffer = new byte[50]; // record 02 of the scale

		JposException errorException = null;

		int errResponse = 12; // JPOS_ER_CLEAR

		int wTime = 100;

		ErrorEvent ee = null;

		public WNScaleAsyncThread(WNScale S, int timeout) {
			this.S = S;
			this.timeout = timeout;
			threadShouldFinish = false;
		}

		public void run() {

			// synchron or asynchron 
			if (syncReadWeight == false)
			asyncThreadIsRunning = true;

			while (true) {

				try {
					Thread.sleep(150);
				} catch (InterruptedException ie) {
					//intentionally left blank
				}

				scaleStatus = 0;

				// left when an error event was fired
				errorFired: {
					try {
						// request weight data
						if (!namedPipe) {
							dcal.write(new byte[] {EOT, ENQ}, 0, 2, 1000);
						} else {
							pipeErr = pipe_write(new byte[] {EOT, ENQ});
							if (pipeErr < -1) {
								// error - writing on the pipe!!!
								readBuffer[0] = 0x20;
								if (debug)
								System.out.println("pipe (write) error: wiederholen! ");
								throw new JposException(JPOS_E_FAILURE, "pipe write fails"); // repeated after the checks below
							}
						}

						if (debug)
						System.out.println("(Gewichtsdaten anfordern) EOTENQ written ! ");

						int i;
						int receivedBytes = 0;

						for (i = 0; i < readBuffer.length; i++)
						readBuffer[i] = 0;

						while (receivedBytes < 26)
						{
							if (!namedPipe) {
								i = dcal.read( readBuffer, receivedBytes, readBuffer.length - receivedBytes, 500);
							} else {
								i = pipe_read(readBuffer, receivedBytes, readBuffer.length - receivedBytes);

								if (i < -1) {
									// error - reading from the pipe!!!
									readBuffer[0] = 0x20;
									break;
								}
							}
							if (debug) {
								if (readBuffer[0] == NAK)
								System.out.println("read " + i + " bytes: NAK");
								else
								System.out.println("read " + i + " bytes");
							}
							receivedBytes += i;
							if (i == 0) {
								break;
							}//timeout;
							if (receivedBytes > 0 && readBuffer[receivedBytes - 1] == ETX) {
								break;
							}
							if (receivedBytes > 0 && readBuffer[0] == NAK) {
								break;
							}
						}
					} // try
					catch (JposException je) {
						if (true == getCIMData && jcim != null) {
							jcim.addMonitoringEntry(2,
												JPOS_E_FAILURE, 0,
												"dcal.write or dcal.read throws exception", "");
						}
						readBuffer[0] = 0x20;
					}

					if (threadShouldFinish) {
						asyncThreadIsRunning = false;
						return;
					}//if

					if (readBuffer[0] == NAK) {
						scaleStatus = checkScaleStatus();
						if( threadShouldFinish){
							asyncThreadIsRunning = false;
							return;
						}

						if (scaleStatus == 0) {
							if( timeout == -1 ) continue;
						} else if (scaleStatus == STATUS_MOVING) { // moving scale
							if (timeout == -1) continue;
						} else if (scaleStatus == STATUS_NOMOVING) { // no more moving on scale
							if (syncReadWeight) {
								errorException = new JposException(JPOS_E_EXTENDED, 203, "readWeight(): same weight, no move since last weighing");
								return;
							}
							prepareAndFireErrorEvent(JPOS_E_EXTENDED, 203);
							break errorFired;
						} else if (scaleStatus == STATUS_NOPRICE) {
							if( timeout == -1) continue;
						} else if (scaleStatus == STATUS_NOWEIGHT) { // NO Weight
							if( timeout == -1) continue;
						} else if (scaleStatus == STATUS_NEGWEIGHT) { // negative weight
							if (timeout == -1 && tareWeight != 0) continue;
							if (timeout == -1 || tareWeight == 0) {
								if (syncReadWeight) {
									errorException = new JposException(JPOS_E_EXTENDED, 202, "readWeight(): scale has negative weight" );
									return;
								}
								prepareAndFireErrorEvent(JPOS_E_EXTENDED, 202 );
								break errorFired;
							}
						} else if (scaleStatus == STATUS_OVERWEIGHT) { // OverWeight
							if (syncReadWeight) {
								errorException = new JposException( JPOS_E_EXTENDED, 201, "readWeight(): scale has overweight" );
								errorSyncReadWeight = JPOS_E_EXTENDED;
								return;
							}
							prepareAndFireErrorEvent( JPOS_E_EXTENDED, 201 );
							break errorFired;
						} else if (scaleStatus == STATUS_NOUNITPRICE) { // unit price was deleted by the scale
							if (syncReadWeight) {
								errorException = new JposException(JPOS_E_FAILURE, scaleStatus,
													"readWeight(): unitPrice has been deleted by scale: repeat readWeight()!");
								errorSyncReadWeight = JPOS_E_FAILURE;
								return;
							}
							prepareAndFireErrorEvent(JPOS_E_FAILURE, scaleStatus);
							break errorFired;
						} else if (scaleStatus == STATUS_NOZEROWEIGHT) {
							if (syncReadWeight) {
								errorException = new JposException(JPOS_E_FAILURE, scaleStatus,
													"readWeight(): scale has detected no zeroweight for 2 minutes: remove weighing article!");
								errorSyncReadWeight = JPOS_E_FAILURE;
								return;
							}
							prepareAndFireErrorEvent(JPOS_E_FAILURE, scaleStatus);
							break errorFired;
						} else {
							if (syncReadWeight) {
								errorException = new JposException(JPOS_E_FAILURE, scaleStatus, "readWeight(): no stable weight available(Failure)");
								errorSyncReadWeight = JPOS_E_FAILURE;
								return;
							}
							prepareAndFireErrorEvent(JPOS_E_FAILURE, 0);
							break errorFired;
						}

						if( namedPipe && ! linuxOS ) {
							timeout -= wTime *3; // in WIN & PIPE !!!
						} //if namedPipe && !linuxOS

						//timeout after reading
						timeout -= wTime *2;
						if ( timeout <= 0 ) {
							if (syncReadWeight) {
								errorException = new JposException(JPOS_E_TIMEOUT, scaleStatus, "readWeight(): timeout" );
								errorSyncReadWeight = JPOS_E_TIMEOUT;
								return;
							}
							prepareAndFireErrorEvent( JPOS_E_TIMEOUT, scaleStatus);
							break errorFired;
						}
						continue;
					} //end of "if (readBuffer[0] == NAK)"

					if( threadShouldFinish ){
						asyncThreadIsRunning = false;
						return;
					}

					if (readBuffer[0] != STX) {
						//timeout check for other cases
						if( timeout != -1 ) {
							timeout -= wTime *10;
							if ( timeout <= 0 ){
								if (syncReadWeight) {
									errorException = new JposException(JPOS_E_TIMEOUT, 0, "readWeight(): timeout");
									errorSyncReadWeight = JPOS_E_TIMEOUT;
									return;
								}
								prepareAndFireErrorEvent(JPOS_E_TIMEOUT, 0);
								break errorFired;
							}
						}
						continue;
					}

					// record 02 received: check its format
					boolean formatError = false;
					if (readBuffer[0] != STX || readBuffer[1] != '0' || readBuffer[2] != '2'
							|| readBuffer[3] != ESC || readBuffer[5] != ESC
							|| readBuffer[11] != ESC || readBuffer[18] != ESC
									|| readBuffer[25] != ETX)
					formatError = true;

					if (!formatError) {
						try {
							scalWeight = new Integer(new String(readBuffer, 6, 5)).intValue();

						} catch (NumberFormatException nfe) {
							if (true == getCIMData && jcim != null) {
								jcim.addMonitoringEntry(2,
																	JPOS_E_FAILURE, 0,
																	" getting scale record 02: field 'weight' format error", "");
							}
							if (syncReadWeight) {
								errorException = new JposException(JPOS_E_FAILURE, 0,
													"readWeight(): getting scale record 02: field 'weight' format error");
								errorSyncReadWeight = JPOS_E_FAILURE;
								return;
							}
							prepareAndFireErrorEvent(JPOS_E_FAILURE, 0);
							break errorFired;
						}

						if (syncReadWeight) {
							return;
						}

						do {
							if (evth.getNumberOfEvents() == 0 && !freezeEvents && deviceEnabled && dataEventEnabled == true) {
								dataEventEnabled = false;
								if (autoDisable) {
									deviceEnabled = false;
								}
								try {
		                            salesPrice = new Long(new String(readBuffer, 19, 6));
								} catch (NumberFormatException nfe) {
									if (true == getCIMData && jcim != null) {
										jcim.addMonitoringEntry(2,
										JPOS_E_FAILURE, 0, " getting scale record 02: field 'calculated-price' format error", "");
									}
									prepareAndFireErrorEvent(JPOS_E_FAILURE, 0);
									break errorFired;
								}
								salesPrice *= 100;
								callbacks.fireDataEvent(new DataEvent(callbacks.getEventSource(), scalWeight));
								asyncThreadIsRunning = false;
								return;

							}
							try {
		                        Thread.sleep(wTime);
							} catch (InterruptedException ie) {
		                       //intentionally left blank
							}
						} while (!threadShouldFinish);
						asyncThreadIsRunning = false;
						return;
					}

					if (true == getCIMData && jcim != null) {
						jcim.addMonitoringEntry(2, JPOS_E_FAILURE, 0,
										" getting scale record 02: answer format error", "");
					}
					if (syncReadWeight) {
						errorException = new JposException(JPOS_E_FAILURE, 0,
											"readWeight(): getting scale record 02: answer format error");
						errorSyncReadWeight = JPOS_E_FAILURE;
						return;
					}
					prepareAndFireErrorEvent(JPOS_E_FAILURE, 0);
				} // errorFired

				// after an error event: read again only if the application asked for a retry
				if (ee.getErrorResponse() != 11) {
					asyncThreadIsRunning = false;
					return;
				}
			} //while(true)
		}//void run

		protected void prepareAndFireErrorEvent(int error, int exterror) {
			//                  (errorLocus, errorResponse)
			ee = new ErrorEvent(callbacks.getEventSource(), error, exterror, JPOS_EL_INPUT, errResponse );
			while (true) {
				if (evth.getNumberOfEvents() == 0 && !freezeEvents
											&& deviceEnabled && dataEventEnabled == true) {
					dataEventEnabled = false;
					if (true == getCIMData && jcim != null) {
						jcim.addMonitoringEntry(2, error,
									exterror, "ErrorEvent fired", "");
					}
					callbacks.fireErrorEvent(ee);

					if (debug)
					System.out.println("nach event: errorLocus = " + ee.getErrorLocus()
					+ ", errorResponse = " + ee.getErrorResponse());
					break;
				}
				try {
					Thread.sleep(wTime); 
				} catch (InterruptedException ie) {
					//intentionally left blank
				}
				if( threadShouldFinish ) {
					asyncThreadIsRunning = false;
					break;
				}
			}

		}//prepareAndFireErrorEvent
	} //WNScaleAsyncThread(class)

	public void deleteInstance() {
	}

	/** if true, the MBean should be enabled (during open) */
	private boolean mBeanEnabledByControls = false;
	/** if true, the MBean should be enabled (configured) */
	private boolean mBeanEnabledByConfiguration = true;

	public void enableServiceClaimingFunctionality() {
	    mBeanEnabledByControls = true;
	}

	/** returns value of mBeanEnabledByControls AND mBeanEnabledByConfiguration */
	private final boolean mBeanEnabled() {
	    return mBeanEnabledByControls && mBeanEnabledByConfiguration;
	}

    @Override
    public IServiceClaimHandler serviceClaimHandler() {
        return serviceClaimAndOperationHandler;
    }

    @Override
    public String[] methodListNotNeedingClaim() {
        return methodsNotNeedingServiceClaim;
    }

    static final String[] methodsNotNeedingServiceClaim =
        new String[] {
          "getDeviceEnabled"
          ,"getClaimed"
          ,"getPowerState"
        };

    static {
        try {
            eventThreadFinalizationDelay = Integer.parseInt(System.getProperty("WNTest.eventThreadFinalizationDelay"));
        } catch (Exception e) {
            // property not set or not a number: keep the default
        }
    }

} // class
