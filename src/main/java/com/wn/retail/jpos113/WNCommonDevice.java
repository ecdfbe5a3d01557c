package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos.JposEventProcessor;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulator;
import com.wn.retail.jpos113.service.jmx.IServiceClaimHandler;
import com.wn.retail.jpos113.service.jmx.IServiceClaimable;
import com.wn.retail.jpos113.service.jmx.ServiceAttributeValuePopulatorFactory;
import com.wn.retail.jpos113.service.jmx.ServiceClaimAndOperationHandler;
import com.wn.retail.jpos113base.utils.ManifestReader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.BaseService;
import jpos.services.CashDrawerService12;
import jpos.services.EventCallbacks;
import jpos.services.GateService112;
import jpos.services.HardTotalsService12;
import jpos.services.KeylockService12;
import jpos.services.MotionSensorService17;
import jpos.services.POSPowerService15;
import jpos.services.ToneIndicatorService12;

/**
 * Base for JavaPOS 1.13 services. It holds the common properties and state checks, routes events
 * through a JposEventProcessor, and delegates device work to the ICommon, input, output, firmware
 * and statistics parts supplied by subclasses.
 */
public abstract class WNCommonDevice implements IServiceClaimable, BaseService {

	/**
	 * array constant used as it is needed in more than one place.
	 */
	private final static String[] EMPTY_STRING_ARRAY = {};
	
	/**
	 * used in case of non-functional populator class such that no MBean suport
	 * is being built.
	 */
	private final static IServiceAttributeValuePopulator NON_FUNCTIONAL_ATTRIBUTE_POPULATOR = new IServiceAttributeValuePopulator() {

		public void populateJavaPosState(int newValue) {
			/* no functionality */
		}

		public void populateJavaPosPowerState(int newValue) {
			/* no functionality */
		}

		public void populateJavaPosDeviceServiceVersion(int newValue) {
			/* no functionality */
		}
	};
	
	// timing constants for the event processor
	private final static int EVENT_PROCESSOR_CLOSE_WAITING_TIME = 10000; // see close()
	/**
	 * Used as the event processor's latency when it is started in open(), in milliseconds.
	 */
	private final static int EVENT_PROCESSOR_LATENCY_TIME = 100;         // see open()
	
	/**
	 * Version parts are scaled so that major * 1000000 + minor * 1000 + build gives one int, here
	 * 1.13.x.
	 */
	private final static int JAVAPOS_MAJOR_VERSION   =    1000000;
	private final static int JAVAPOS_MINOR_VERSION   =      13000;
	
	public static class Util {
		public final static boolean arrayIsDifferent(byte[] a, byte[] b) {
			// Two nulls are equal. One null and one array, even an empty one, are different.
			if (a == null && b == null)
				return false;
			if (a == null || b == null)
				return true;
			if (a.length != b.length)
				return true;
			for (int i = 0; i < a.length; i++)
				if (a[i] != b[i])
					return true;
			return false;
		}

		public final static byte[] getArrayCopyOf(byte[] array) {
			// Returns a new array of the same length; null stays null.
			if (array == null)
				return null;
			byte[] toArray = new byte[array.length];
			System.arraycopy(array, 0, toArray, 0, toArray.length);
			return toArray;
		}

		public final static String createCommaSeparatedList(
				String[] stringArray) {
			StringBuilder commaSeparatedListBuf = new StringBuilder();
			// An empty array gives "". A null array throws NullPointerException.
			for (int i = 0; i < stringArray.length; i++) {
				if (i > 0)
					commaSeparatedListBuf.append(",");
				commaSeparatedListBuf.append(stringArray[i]);
			}
			return commaSeparatedListBuf.toString();
		}

		public final static String createCommaSeparatedList(
				int[] intergerArray) {
			StringBuilder commaSepratedListBuf = new StringBuilder();
			// An empty array gives "", e.g. {1, 2, 3} gives "1,2,3". A null array throws
			// NullPointerException.
			for (int i = 0; i < intergerArray.length; i++) {
				if (i > 0)
					commaSepratedListBuf.append(",");
				commaSepratedListBuf.append(intergerArray[i]);
			}
			return commaSepratedListBuf.toString();
		}

		/**
		 * @param s
		 *            input string, may be <code>null</code>
		 * @return s, or "" if s is <code>null</code>
		 */
		public final static String adjustToNotNullString(String s) {
			return (s == null) ? "" : s;
		}

		/**
		 * Validate given filename.
		 * <p>
		 * Checks filename for being <code>null</code> or empty, for referring
		 * to an existing, regular and readable file.
		 * 
		 * @param filename
		 *            to be checked.
		 * @throws JposException
		 *             error codes:
		 *             <ul>
		 *             <li>106: filename is null
		 *             <li>109: filename is empty String
		 *             <li>109: file does not exist
		 *             <li>109: file is not a regular file
		 *             <li>109: file cannot be read by caller
		 *             </ul>
		 */
		public final static void validateFilename(String filename) throws JposException {
			// A null name is JPOS_E_ILLEGAL (106). Every other failure is JPOS_E_NOEXIST (109).
			if (filename == null)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid filename: null");
			if (filename.length() == 0)
				throw new JposException(JposConst.JPOS_E_NOEXIST, "invalid filename: empty string");
			File file = new File(filename);
			if (!file.exists())
				throw new JposException(JposConst.JPOS_E_NOEXIST, "invalid filename: file not found");
			if (!file.isFile())
				throw new JposException(JposConst.JPOS_E_NOEXIST, "invalid filename: not a file");
			if (!file.canRead())
				throw new JposException(JposConst.JPOS_E_NOEXIST, "invalid filename: cannot read from file");
		}

		public static <T> T instantiateDeviceAdapter(Class<T> returnClazz, JposEntry jposEntry, Object... constructorArguments)
				throws JposException {
			// The "deviceAdapter" property wins. Without it the service class entry itself is
			// instantiated as the adapter.
			Object value = jposEntry.getPropertyValue("deviceAdapter");
			if (value == null)
				value = jposEntry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
			if (value == null)
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "service class not is unset");
			String adapterClassName = value.toString();
			Class<?> clazz = null;
			try {
				clazz = Class.forName(adapterClassName);
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot find device adapter class " + adapterClassName, e);
			}
			Constructor<?> constructor = null;
			Class<?>[] constructorParams = null;
			// A null argument array means the public no-argument constructor is looked up.
			if (constructorArguments == null) {
				constructorParams = new Class<?>[0];
			} else {
				// Argument types come from the runtime classes of the arguments. A null argument
				// gives a null type, which only findConstructor can match.
				constructorParams = new Class<?>[constructorArguments.length];
				for (int i = 0; i < constructorArguments.length; i++)
					constructorParams[i] = (constructorArguments[i] == null) ? null : constructorArguments[i].getClass();
			}
			try {
				constructor = findConstructor(clazz, constructorParams);
			} catch (NoSuchMethodException e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "device adapter class " + adapterClassName
						+ " does not has correct constructor");
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "failed to call constructor of device adapter class "
						+ adapterClassName, e);
			}
			try {
				return getCastedObject(returnClazz, constructor.newInstance(constructorArguments));
			} catch (Exception e) {
				// The constructor's own exception is unwrapped, so its message reaches the
				// JposException cause.
				if (e instanceof InvocationTargetException) {
					Throwable t = ((InvocationTargetException) e).getTargetException();
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "failed to call constructor of device adapter class "
							+ adapterClassName, new Exception(t.getMessage(), t));
				} else
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "failed to call constructor of device adapter class "
							+ adapterClassName, e);
			}
		}

		private static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] argTypes) throws NoSuchMethodException {
			try {
				// An exact public-constructor match is tried first.
				return clazz.getConstructor(argTypes);
			} catch (NoSuchMethodException e) {
				// The fallback matches public constructors by assignability. A null argument fits
				// any non-primitive parameter. Boxed arguments never match primitive parameters,
				// because isAssignableFrom does not unbox. getConstructors() has no defined order,
				// so when several constructors fit, which one is chosen is not fixed.
				for (Constructor<?> c : clazz.getConstructors()) {
					Class<?>[] p = c.getParameterTypes();
					if (p.length != argTypes.length)
						continue;
					boolean match = true;
					for (int i = 0; i < p.length && match; i++)
						match = (argTypes[i] == null) ? !p[i].isPrimitive() : p[i].isAssignableFrom(argTypes[i]);
					if (match)
						return c;
				}
				throw e;
			}
		}

		@SuppressWarnings("unchecked")
		private static <T> T getCastedObject(Class<T> returnClazz, Object o) {
			// The cast is unchecked and erased, so a wrong adapter type shows up as a
			// ClassCastException at the caller's assignment, not here.
			return (T) o;
		}

	}

	/*
	 **************************************************************************
	 * instance fields
	 **************************************************************************
	 */

	// interface related data
	private boolean autoDisable = false;
	private boolean capCompareFirmwareVersion = false;
	private int capPowerReporting = JposConst.JPOS_PR_NONE;
	private boolean capStatisticsReporting = false;
	private boolean capUpdateFirmware = false;
	private boolean capUpdateStatistics = false;
	private String checkHealthText = "";
	private boolean claimed = false;
	private boolean dataEventEnabled = false;
	private boolean deviceEnabled = false;
	private boolean freezeEvents = false;
	private int powerNotify = JposConst.JPOS_PN_DISABLED;
	private int powerState = JposConst.JPOS_PS_UNKNOWN;
	private int state = JposConst.JPOS_S_CLOSED;

	// auxiliaries
	private boolean stateIsError = false;
	private String deviceServiceDescription = null;
	private volatile int deviceServiceVersion = 0;
	private final WNLogger logger;
	private final JposEventProcessor eventProcessor;
	private final boolean isExclusiveUseDevice;
	private final boolean isClaimAllowed;

	private ICommon iCommon;
	private IOutputDevice iOutputDevice;
	private IInputDevice iInputDevice;
	private IFirmware iFirmware;
	private IStatistics iStatistics;
	
	/** Provides JMX Service Claiming functionality - as own aggregated implementation. */
	private final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler
			.createServiceClaimAndOperationHandler(this);

	/**
	 * Provides JMX Attribute Getter--Population functionality - usually being
	 * exposed by a JMX DeviceMBean implementation. Initialized to non-functional
	 * value as otherwise non-initialized and than NPE will occur.
	 */
	private IServiceAttributeValuePopulator serviceAttributeValuePopulator = NON_FUNCTIONAL_ATTRIBUTE_POPULATOR;

	/** Whether controls activated service and device claiming functionality. */
	private boolean mBeanEnabledByControls = false;
	
	/** Whether device MBean registration is switched ON. */
	private boolean isMBeanEnabled = false;

	/**
	 * Public constructor to be called from derived devices.
	 * <p>
	 * Creates the event processor a la JavaPOS to avoid event dispatching from
	 * within a service's thread as for large event sets this may affect device
	 * and/or service timing negatively.
	 * 
	 * @param logger
	 */
	public WNCommonDevice(WNLogger logger) {
		this(null, logger);
	}

	/**
	 * Public constructor to be called from derived devices.
	 * <p>
	 * Creates the event processor a la JavaPOS to avoid event dispatching from
	 * within a service's thread as for large event sets this may affect device
	 * and/or service timing negatively.
	 * 
	 * @param logger
	 * @param statusUpdateEventGroups
	 */
	public WNCommonDevice(List<List<Integer>> statusUpdateEventGroups, WNLogger logger) {
		this.logger = logger;
		// The callbacks are an inner class bound to this instance. The event processor calls back
		// into the device parts lazily, so a subclass need not have built them yet.
		this.eventProcessor = new JposEventProcessor(new ServiceCallbacks(), this.logger, statusUpdateEventGroups);
		// instanceof sees the runtime subclass even inside the base constructor, so both flags are
		// fixed for the object's lifetime. The methods are private and final, so subclass state is
		// never touched here.
		this.isExclusiveUseDevice = isExclusiveUseDevice();
		this.isClaimAllowed = isClaimAllowed();
	}

	/**
	 * Provides access to the event processor.
	 * 
	 * @return event processor, never null
	 */
	private JposEventProcessor eventProcessor() {
		return eventProcessor;
	}

	/**
	 * Provides access to the internal logger instance to be used in derived
	 * classes.
	 * 
	 * @return logger, never null
	 */
	protected final WNLogger getLogger() {
		return logger;
	}

	/**
	 * Must be implemented by derived classes and must never return null.
	 * 
	 * @return common device methods interface
	 */
	protected abstract ICommon getCommon();

	/**
	 * Provides access to the derived classes' ICommon implementation.
	 * 
	 * @return non-null reference to common device methods interface
	 */
	private ICommon iCommon() {
		// Fetched on first use and cached, not in the constructor, because an abstract getter
		// called from the base constructor would see the subclass fields uninitialized. A null
		// result is not cached and the getter is asked again on the next call.
		if (iCommon == null)
			iCommon = getCommon();
		return iCommon;
	}

	/**
	 * Must be implemented by derived classes, must return a
	 * NonFunctionalOutputDevice if device has no output functionality.
	 * 
	 * @return device output methods interface
	 */
	protected abstract IOutputDevice getOutputDevice();

	/**
	 * Provides access to the derived classes' IOutputDevice.
	 * 
	 * @return reference to device output methods interface or
	 *         NonFunctionalOutputDevice if it has none.
	 */
	private IOutputDevice iOutputDevice() {
		if (iOutputDevice == null)
			iOutputDevice = getOutputDevice();
		return iOutputDevice;
	}

	/**
	 * Must be implemented by derived classes, must return a
	 * NonFunctionalInputDevice if device has no input functionality.
	 * 
	 * @return device input methods interface
	 */
	protected abstract IInputDevice getInputDevice();

	/**
	 * Provides access to the derived classes' IInputDevice.
	 * 
	 * @return reference to device input methods interface or
	 *         NonFunctionalInputDevice if it has none.
	 */
	private IInputDevice iInputDevice() {
		if (iInputDevice == null)
			iInputDevice = getInputDevice();
		return iInputDevice;
	}

	/**
	 * Must be implemented by derived classes, must return a
	 * NonFunctionalFirmwareDevice if device has no firmware functionality.
	 * 
	 * @return device firmware methods interface
	 */
	protected abstract IFirmware getFirmware();

	/**
	 * Provides access to the derived classes' IFirmware implementation.
	 * 
	 * @return reference to device firmware methods interface or
	 *         NonFunctionalFirmwareDevice if it has none.
	 */
	private IFirmware iFirmware() {
		if (iFirmware == null)
			iFirmware = getFirmware();
		return iFirmware;
	}

	/**
	 * Must be implemented by derived classes, must return a
	 * NonFunctionalStatisticsDevice if device has no statistics functionality.
	 * 
	 * @return device statistics methods interface
	 */
	protected abstract IStatistics getStatistics();

	/**
	 * Provides access to the derived classes' IStatistics implementation.
	 * 
	 * @return reference to device statistics methods interface or
	 *         NonFunctionalStatisticsDevice if it has none.
	 */
	private IStatistics iStatistics() {
		if (iStatistics == null)
			iStatistics = getStatistics();
		return iStatistics;
	}

	/**
	 * Decide about exclusive or non-exclusive use of devices. Cash drawer,
	 * gate, hard totals, keylock, motion sensor, POS power and tone indicator
	 * are sharable devices, all others are used exclusively.
	 * 
	 * @return false for sharable devices, true otherwise
	 */
	@SuppressWarnings("deprecation")
	private final boolean isExclusiveUseDevice() {
		if (this instanceof CashDrawerService12)
			return false;
		if (this instanceof GateService112)
			return false;
		if (this instanceof HardTotalsService12)
			return false;
		if (this instanceof KeylockService12)
			return false;
		if (this instanceof MotionSensorService17)
			return false;
		if (this instanceof POSPowerService15)
			return false;
		if (this instanceof ToneIndicatorService12)
			return false;
		return true;
	}

	/**
	 * Decide about the device's claim() method to be allowed or not. Keylock
	 * and MotionSensor devices must not be claimed or released.
	 * 
	 * @return false for devices w/o claim and release methods, true otherwise
	 */
	private final boolean isClaimAllowed() {
		if (this instanceof KeylockService12)
			return false;
		if (this instanceof MotionSensorService17)
			return false;
		return true;
	}

	/**
	 * Provide access to the claimed state for use in derived classes.
	 * 
	 * @return true if OCX is claimed, false otherwise.
	 */
	protected boolean claimed() {
		return claimed;
	}

	/**
	 * Provide access to the DeviceEnabled state for use in derived classes.
	 * 
	 * @return true if OCX is enabled, false otherwise.
	 */
	protected boolean deviceEnabled() {
		return deviceEnabled;
	}

	/**
	 * @throws JposException
	 *             if service state is closed = code 101.
	 */
	protected final void checkIsOpen() throws JposException {
		// Only the closed state is rejected; idle, busy and error all count as open.
		if (this.state == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED, "operation not allowed service is closed");
	}

	/**
	 * @throws JposException
	 *             if service is not claimed = code 103.
	 */
	protected final void checkIsClaimed() throws JposException {
		if (!this.claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "operation not allowed while service is not claimed");
	}

	/**
	 * @throws JposException
	 *             if <code>DeviceEnabled</code> is <code>false</code> service is
	 *             not enabled = code 105.
	 */
	protected final void checkIsEnabled() throws JposException {
		if (!this.deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED, "operation not allowed while service is not enabled");
	}

	/**
	 * @throws JposException
	 *             if <code>DeviceEnabled</code> is <code>true</code> service is
	 *             enabled = code 106.
	 */
	protected final void checkIsNotEnabled() throws JposException {
		if (this.deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not allowed while service is enabled");
	}

	/**
	 * Adds a new outbound event to the event queue.
	 */
	protected final void addOutputCompleteEventToQueue(int outputID) {
		this.eventProcessor().addOutputCompleteEvent(outputID, null);
	}

	/**
	 * Adds a new outbound event to the event queue.
	 */
	protected final void addDirectIOEventToQueue(int eventNumber, int data, Object object) {
		this.eventProcessor().addDirectIOEvent(eventNumber, data, object, null);
	}

	/**
	 * Adds a new DataEvent to the event queue. In addition DeviceEnabled =
	 * false is set automatically when AutoDisable = true, regardless whether
	 * the queued event has already been delivered.
	 * 
	 * @param status
	 * @param additionalData
	 */
	protected final void addDataEventToQueue(int status, Object additionalData) {
		// The event is queued before AutoDisable is applied, so DeviceEnabled may already be false
		// when the event is delivered. A failure to disable is logged and never reaches the
		// caller.
		this.eventProcessor().addDataEvent(status, additionalData);
		try {
			if (this.autoDisable) {
				logger.trace("auto-disabling device after enqueuing DataEvent...");
				this.setDeviceEnabled(false);
			}
		} catch (JposException je) {
			logger.error(String.format("Ignored Error: Auto-setDeviceEnabled(false) due to DataEvent enqueueing failed due to %s",
					je.getMessage()), je);
		}
	}

	/**
	 * Adds a new StatusUpdateEvent to the event queue.
	 * 
	 * @param status
	 *            the status to be delivered with the StatusUpdateEvent.
	 */
	protected final void addStatusUpdateEventToQueue(int status) {
		this.addStatusUpdateEventToQueue(status, null);
	}

	/**
	 * Adds a new StatusUpdateEvent to the event queue.
	 * <p>
	 * <u>Notice:</u> if the new status is a power status, the power state is
	 * updated and the event is only queued if power notification is enabled.
	 * The status is checked against the device's {@link #capPowerReporting}:
	 * <code>JPOS_SUE_POWER_ONLINE</code> is valid for every power reporting
	 * capability, <code>JPOS_SUE_POWER_OFF</code> and
	 * <code>JPOS_SUE_POWER_OFFLINE</code> only for "advanced" and
	 * <code>JPOS_SUE_POWER_OFF_OFFLINE</code> only for "standard". In case of
	 * mismatch, a warning is logged.
	 * 
	 * @param status
	 * @param additionalData
	 */
	protected final void addStatusUpdateEventToQueue(int status, Object additionalData) {
		boolean isPowerStateSUE = false;
		boolean isValidPowerSUE = true;
		// Starting from the current power state means a status that is not a power status leaves
		// powerState untouched.
		int newPowerState = this.powerState; // hold prev. power state
		switch (status) {
		case JposConst.JPOS_SUE_POWER_ONLINE:
			newPowerState = JposConst.JPOS_PS_ONLINE;
			isPowerStateSUE = true;
			isValidPowerSUE = true; // ADVANCED/STANDARD
			break;
		case JposConst.JPOS_SUE_POWER_OFF:
			newPowerState = JposConst.JPOS_PS_OFF;
			isPowerStateSUE = true;
			isValidPowerSUE = this.capPowerReporting == JposConst.JPOS_PR_ADVANCED;
			break;
		case JposConst.JPOS_SUE_POWER_OFFLINE:
			newPowerState = JposConst.JPOS_PS_OFFLINE;
			isPowerStateSUE = true;
			isValidPowerSUE = this.capPowerReporting == JposConst.JPOS_PR_ADVANCED;
			break;
		case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
			newPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
			isPowerStateSUE = true;
			isValidPowerSUE = this.capPowerReporting == JposConst.JPOS_PR_STANDARD;
			break;
		default:
			/* not a power status */
			break;
		}
		// The power state and its JMX value are updated even when PowerNotify is disabled. Only
		// the event itself is dropped.
		if (isPowerStateSUE) {
			if (this.powerState != newPowerState) {
				this.powerState = newPowerState;
				this.serviceAttributeValuePopulator.populateJavaPosPowerState(this.powerState);
			}
			if (this.powerNotify != JposConst.JPOS_PN_ENABLED) {
				logger.info("Ignored Power-StatusUpdateEvent as power notification is currently disabled");
				return;
			}
			// An event that does not match CapPowerReporting is still enqueued; only a warning is
			// logged.
			if (!isValidPowerSUE)
				logger.warn("Enqueueing invalid Power-StatusUpdateEvent.");
		}
		this.eventProcessor().addStatusUpdateEvent(status, additionalData);
	}

	/**
	 * Enqueues an ErrorEvent and waits for response from application side.
	 * <p>
	 * Regarding the ErrorState status: Using the response code, the service's
	 * stateIsError is automatically adjusted - it is reset if the response is
	 * {@link JposConst#JPOS_ER_CLEAR} or {@link JposConst#JPOS_ER_RETRY} or if
	 * waiting has been interrupted. As a consequence it is no longer allowed
	 * for callers to handle stateIsError.
	 *
	 * @param errorLocus
	 *            either {@link JposConst#JPOS_EL_OUTPUT} or
	 *            {@link JposConst#JPOS_EL_INPUT} or {@link JposConst#JPOS_EL_INPUT_DATA}.
	 * @param errorCode
	 * @param errorCodeExtended
	 * @param additionalData
	 * @return response to the error event, 0 if waiting has been interrupted.
	 * @throws InterruptedException
	 */
	protected final int addErrorEventToQueueAndWaitForErrorResponse(int errorLocus,
			int errorCode, int errorCodeExtended, Object additionalData) throws InterruptedException {
		int response = 0;
		// Set before waiting, so getState() reports JPOS_S_ERROR while the application has not yet
		// answered.
		this.stateIsError = true;
		try {
			switch (errorLocus) {
			case JposConst.JPOS_EL_OUTPUT:
				response = this.eventProcessor().addErrorEventOutputAndWaitForResponse(errorCode, errorCodeExtended,
						additionalData);
				break;
			case JposConst.JPOS_EL_INPUT:
				response = this.eventProcessor().addErrorEventInputAndWaitForResponse(errorCode, errorCodeExtended,
						additionalData);
				break;
			case JposConst.JPOS_EL_INPUT_DATA:
				response = this.eventProcessor().addErrorEventInputDataAndWaitForResponse(errorCode, errorCodeExtended,
						additionalData);
				break;
			default:
				throw new IllegalArgumentException("cannot create ErrorEvent with invalid ErrorLocus = " + errorLocus);
			}
		} catch (InterruptedException ie) {
			// An interrupted wait is not rethrown. The error state is cleared and 0 is returned as
			// the response.
			stateIsError = false;
		}
		// Other responses, such as JPOS_ER_CONTINUEINPUT, leave the service in the error state.
		if (response == JposConst.JPOS_ER_CLEAR || response == JposConst.JPOS_ER_RETRY)
			this.stateIsError = false;
		return response;
	}

	/*
	 **************************************************************************
	 * service methods and properties
	 **************************************************************************
	 */

	/**
	 * {@inheritDoc getAutoDisable}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final boolean getAutoDisable() throws JposException {
		checkIsOpen();
		return this.autoDisable;
	}

	/**
	 * {@inheritDoc setAutoDisable}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final void setAutoDisable(boolean autoDisable) throws JposException {
		checkIsOpen();
		this.autoDisable = autoDisable;
	}

	/**
	 * {@inheritDoc getClaimed}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final boolean getClaimed() throws JposException {
		checkIsOpen();
		return this.claimed;
	}

	/**
	 * {@inheritDoc getDataCount}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final int getDataCount() throws JposException {
		checkIsOpen();
		// DataCount is the number of DataEvents still queued in the event processor.
		return this.eventProcessor().getNumberOfQueuedDataEvents();
	}

	/**
	 * {@inheritDoc getDeviceEnabled}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final boolean getDeviceEnabled() throws JposException {
		checkIsOpen();
		return this.deviceEnabled;
	}

	/**
	 * {@inheritDoc getDataEventEnabled}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final boolean getDataEventEnabled() throws JposException {
		checkIsOpen();
		return this.dataEventEnabled;
	}

	/**
	 * {@inheritDoc setDataEventEnabled}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		checkIsOpen();
		// The input part is asked first. If it throws, the event processor and the stored property
		// keep their old values.
		this.iInputDevice().setDataEventEnabled(dataEventEnabled);
		if (dataEventEnabled)
			this.eventProcessor().setServiceStateDataEventEnabled();
		else
			this.eventProcessor().setServiceStateDataEventDisabled();
		this.dataEventEnabled = dataEventEnabled;
	}

	/**
	 * {@inheritDoc getDeviceServiceDescription}
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final String getDeviceServiceDescription() throws JposException {
		checkIsOpen();
		return this.deviceServiceDescription;
	}

	/**
	 * {@inheritDoc getDeviceServiceVersion}
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final int getDeviceServiceVersion() throws JposException {
		checkIsOpen();
		return deviceServiceVersion;
	}

	/**
	 * Determine the device service version.
	 * <p>
	 * Provide a version number of the form <b>1.13.build</b>, where build is
	 * read from the attribute "Device-Service-Version" of the jar's manifest
	 * file (modulo 1000):
	 * <ul>
	 * <li>In case of empty value, build 999 is used and a warning is logged.
	 * <li>In case of non-parsable (to int numbers) values, build 999 is used
	 * and a warning is logged.
	 * <li>In case of negative values, build 999 is used and a warning is
	 * logged.
	 * </ul>
	 * If no class for the determination is provided, build 999 is used. An
	 * already determined version is returned unchanged.
	 */
	private final int getInitializedDeviceServiceVersion() {
		// A version already set by an earlier open is returned unchanged, so the manifest is read
		// only once per instance.
		if (deviceServiceVersion != 0)
			return deviceServiceVersion;

		// The build part defaults to 999, giving 1000000 + 13000 + 999 = 1013999, reported as
		// 1.13.999.
		final String DEFAULT_BUILD_VERSION = "999";
		int build = Integer.parseInt(DEFAULT_BUILD_VERSION);

		Class<?> clazz = getClassForDeviceServiceVersionDetermination();
		if (clazz != null) {
			String dsVersion = ManifestReader.getAttributesValue(clazz, "Device-Service-Version");
			if (dsVersion != "") {
				try {
					// Only the last three digits are kept, e.g. a manifest value of "1234" gives
					// build 234 and version 1013234. A null value also ends in the
					// NumberFormatException branch.
					build = Integer.parseInt(dsVersion) % 1000;
				} catch (NumberFormatException nfe) {
					logger.warn("DeviceServiceVersion could not be determined as build version read from jar's manifest is not an integer - 1.13.999 is used instead: %s", nfe.getMessage());
					build = Integer.parseInt(DEFAULT_BUILD_VERSION);
				}
				// The remainder keeps the sign, e.g. "-5" gives -5 % 1000 = -5, which is replaced
				// by 999 here.
				if (build < 0) {
					logger.warn("DeviceServiceVersion determined from jar's manifest is less tha zero - 1.13."
							+ DEFAULT_BUILD_VERSION + " is used instead");
					build = Integer.parseInt(DEFAULT_BUILD_VERSION);
				}
			} else{
				logger.warn("DeviceServiceVersion could not be determined from jar's manifest as empty string is returned - 1.13."
					+ DEFAULT_BUILD_VERSION + " is used instead");
			}
		}

		// Encodes major.minor.build as major*1000000 + minor*1000 + build, e.g. 1000000 + 13000 +
		// 234 = 1013234.
		return JAVAPOS_MAJOR_VERSION + JAVAPOS_MINOR_VERSION + build;
	}
	
	/**
	 * Provide the Class which will be used as reference to determine the
	 * Device-Service-Version value from the component's MANIFEST file - in
	 * method {@link #getInitializedDeviceServiceVersion}.
	 * 
	 * @return class-instance of which MANIFEST should include the attribute
	 *         named 'Device-Service-Version', or null.
	 */
	protected abstract Class<?> getClassForDeviceServiceVersionDetermination();

	/**
	 * {@inheritDoc getFreezeEvents}
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final boolean getFreezeEvents() throws JposException {
		checkIsOpen();
		return freezeEvents;
	}

	/**
	 * {@inheritDoc setFreezeEvents}
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final void setFreezeEvents(boolean isfrozen) throws JposException {
		checkIsOpen();
		// When freezing, the processor is frozen before the property reads true. When unfreezing,
		// the property reads false before delivery resumes, so listeners called right after
		// resumption already see FreezeEvents false.
		if (isfrozen) {
			this.eventProcessor().setServiceStateEventDeliveryFrozen();
			this.freezeEvents = isfrozen;
		} else {
			this.freezeEvents = isfrozen;
			this.eventProcessor().setServiceStateEventDeliveryUnFrozen();
		}
	}

	/**
	 * {@inheritDoc getPhysicalDeviceDescription}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final String getPhysicalDeviceDescription() throws JposException {
		checkIsOpen();
		// A null description from the device part is returned to applications as "".
		return Util.adjustToNotNullString(iCommon().getPhysicalDeviceDescription());
	}

	/**
	 * {@inheritDoc getPhysicalDeviceName}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final String getPhysicalDeviceName() throws JposException {
		checkIsOpen();
		// A null name from the device part is returned to applications as "".
		return Util.adjustToNotNullString(iCommon().getPhysicalDeviceName());
	}

	/**
	 * {@inheritDoc getState}
	 */
	@Override
	public final int getState() {
		// Works on a closed service without throwing. The error state takes precedence over busy,
		// and busy means either the input or the output part is busy.
		if (this.state == JposConst.JPOS_S_CLOSED)
			return JposConst.JPOS_S_CLOSED;
		if (this.stateIsError)
			return JposConst.JPOS_S_ERROR;
		if (!iOutputDevice().isBusy() && !iInputDevice().isBusy())
			return JposConst.JPOS_S_IDLE;
		return JposConst.JPOS_S_BUSY;
	}

	/**
	 * {@inheritDoc getOutputID}
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final int getOutputID() throws JposException {
		checkIsOpen();
		return iOutputDevice().getOutputID();
	}

	/**
	 * {@inheritDoc claim}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final void claim(int timeout) throws JposException {
		checkIsOpen();
		// Negative timeouts are rejected except JPOS_FOREVER.
		if (timeout < 0 && timeout != JposConst.JPOS_FOREVER)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid timeout");
		// Checked after the timeout, so an invalid timeout is reported first even for devices that
		// cannot be claimed.
		if (!this.isClaimAllowed)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "claim() must not be called for this device category");
		// Claiming an already claimed service returns without calling the device part again.
		if (!this.claimed) {
			iCommon().claim(timeout);
			this.claimed = true;
		}
	}

	/**
	 * {@inheritDoc close}
	 * @throws JposException
	 *             service is already closed : code 106
	 */
	@Override
	public final void close() throws JposException {
		// Disable and release must run while the state is still open, because both begin with
		// checkIsOpen(). The state is set to closed only after the device and the event processor
		// have shut down.
		if (this.state == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "service already closed");
		if (this.deviceEnabled)
			setDeviceEnabled(false);
		if (this.claimed)
			release();
		iCommon().close();
		// Waits up to EVENT_PROCESSOR_CLOSE_WAITING_TIME (10000 ms) for the event processor to
		// stop.
		this.eventProcessor().stop(EVENT_PROCESSOR_CLOSE_WAITING_TIME);
		this.state = JposConst.JPOS_S_CLOSED;
		this.serviceAttributeValuePopulator.populateJavaPosState(this.state);
	}

	/**
	 * {@inheritDoc checkHealth}
	 * <p>
	 * All levels internal, external and interactive are supported.
	 * 
	 * @throws JposException
	 *             if not claimed (if required) or disabled = code 103 or 105,
	 *             if level is invalid = code 106.
	 */
	@Override
	public final void checkHealth(int level) throws JposException {
		checkIsOpen();
		// Shareable devices may run the health check without a claim, but every device must be
		// enabled.
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		checkIsEnabled();
		try {
			String tmp;
			switch (level) {
			case JposConst.JPOS_CH_INTERNAL:
				tmp = iCommon().checkHealthInternal();
				break;
			case JposConst.JPOS_CH_EXTERNAL:
				tmp = iCommon().checkHealthExternal();
				break;
			case JposConst.JPOS_CH_INTERACTIVE:
				tmp = iCommon().checkHealthInteractive();
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid health check level specified");
			}
			// A null check-health result is stored as "".
			this.checkHealthText = (tmp == null) ? "" : tmp;
		} catch (JposException je) {
			// Any JposException, including the invalid level thrown above, replaces
			// CheckHealthText with a failure message before it is rethrown.
			this.checkHealthText = "Health check failed: " + je.getMessage();
			throw je;
		}
	}

	/**
	 * {@inheritDoc getCheckHealthText}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	public final String getCheckHealthText() throws JposException {
		checkIsOpen();
		return this.checkHealthText;
	}

	/**
	 * {@inheritDoc directIO}
	 * <p>
	 * Command 999 returns the list of supported DirectIO commands.
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void directIO(int command, int[] data, Object obj) throws JposException {
		checkIsOpen();
		// Command 999 is answered here and is never forwarded to the device part's directIO().
		if (command == 999) {
			List<DirectIOCommandDescriptor> list = iCommon().directIO999();
			// A null descriptor list yields empty result arrays.
			if (list == null)
				list = new ArrayList<DirectIOCommandDescriptor>();
			int[] retCommands = new int[list.size()];
			String[] retCommandDescriptions = new String[list.size()];
			int[][] retData = new int[list.size()][];
			Object[] retObject = new Object[list.size()];
			for (int i = 0; i < list.size(); i++) {
				retCommands[i] = list.get(i).command();
				retCommandDescriptions[i] = list.get(i).commandDescription();
				retData[i] = list.get(i).data();
				retObject[i] = list.get(i).object();
			}
			// A String[] obj receives no result; only data[0] is set to 0 when data has at least
			// one element.
			if (obj != null && (obj instanceof String[])) {
				if (data != null && data.length > 0)
					data[0] = 0;
			} else if (obj instanceof Object[]) {
				// Result layout: [0] int[] command numbers, [1] String[] descriptions, [2]
				// Object[] per-command objects if the array has at least 3 elements, [3] int[][]
				// per-command data if it has at least 4.
				Object[] objects = (Object[]) (Object[]) obj;
				if (objects == null || objects.length < 1)
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"directIO(999) cannot return result (parameter is not an Object[] array of length>=2)");
				// Exceptions are mapped to JPOS_E_ILLEGAL so that a caller array of a narrower
				// element type, which makes the store fail with ArrayStoreException, is reported
				// as an illegal parameter.
				try {
					objects[0] = retCommands;
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"directIO(999) cannot return result (parameter Object[0] is not of type int[])");
				}
				try {
					objects[1] = retCommandDescriptions;
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"directIO(999) cannot return result (parameter Object[1] is not of type String[])");
				}
				if (objects.length >= 3)
					try {
						objects[2] = retObject;
					} catch (Exception e) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"directIO(999) cannot return result (parameter Object[2] is not of type Object[])");
					}
				if (objects.length >= 4)
					try {
						objects[3] = retData;
					} catch (Exception e) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"directIO(999) cannot return result (parameter Object[3] is not of type int[][])");
					}
			} else
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"directIO(999) cannot return result (parameter is not an Object[])");
		} else
			iCommon().directIO(command, data, obj);
	}

	/**
	 * {@inheritDoc clearOutput}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if
	 *             required) = code 103.
	 */
	public final void clearOutput() throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		// Queued output events are discarded even when the device part fails to clear its output.
		try {
			iOutputDevice().clearOutput();
		} finally {
			this.eventProcessor().clearOutputEvents();
		}
	}

	/**
	 * {@inheritDoc clearInput}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if
	 *             required) = code 103.
	 */
	public final void clearInput() throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		// Clearing input also clears the input properties. Queued input events are discarded even
		// if either call throws.
		try {
			iInputDevice().clearInput();
			iInputDevice().clearInputProperties();
		} finally {
			this.eventProcessor().clearInputEvents();
		}
	}

	/**
	 * {@inheritDoc clearInputProperties}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if
	 *             required) = code 103.
	 */
	public final void clearInputProperties() throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		iInputDevice().clearInputProperties();
	}

	/**
	 * {@inheritDoc open}
	 * 
	 * @throws JposException
	 *             if service is already open or logicalName is
	 *             <code>null</code> = code 106.
	 */
	@Override
	public final void open(final String logicalName, final EventCallbacks callbacks) throws JposException {
		if (this.state != JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "service already opened");
		if (logicalName == null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "parameter is a null string");

		OSServiceConfiguration deviceConfiguration = new OSServiceConfiguration(logicalName);
		// If getJposEntry() is absent from the JposEntry class found at runtime, the JVM throws
		// NoSuchMethodError, and logging falls back to the logical name only.
		try {
			this.logger.info(" opening %s: %s", logicalName, deviceConfiguration.getJposEntry().toString());
		} catch (NoSuchMethodError nsme) {
			this.logger.info(" opening %s", logicalName);
		}

		// Runs before the device part opens, so the populator chosen for this open is already in
		// place for the populate calls below. It is reset on every open, so a device reopened with
		// MBeanEnabled=false drops the earlier populator.
		initializeMBean(deviceConfiguration);
		iCommon().open(logicalName, deviceConfiguration);

		// Every property is reset on each open, so values from an earlier open-close cycle never
		// carry over.
		this.autoDisable = false;
		// Capabilities are read only after the device part has opened, and are then fixed until
		// the next open.
		this.capCompareFirmwareVersion = iFirmware().getCapCompareFirmwareVersion();
		// unknown power reporting values are mapped to NONE
		this.capPowerReporting = adjustPowerReportingValue(iCommon().getCapPowerReporting());
		this.capStatisticsReporting = iStatistics().capStatisticsReporting();
		this.capUpdateFirmware = iFirmware().getCapUpdateFirmware();
		// CapUpdateStatistics is forced to false whenever CapStatisticsReporting is false.
		this.capUpdateStatistics = (!this.capStatisticsReporting) ? false : iStatistics().capUpdateStatistics();
		this.claimed = false;
		this.dataEventEnabled = false;
		this.deviceEnabled = false;
		this.freezeEvents = false;
		this.powerNotify = JposConst.JPOS_PN_DISABLED;
		this.powerState = JposConst.JPOS_PS_UNKNOWN;
		this.state = JposConst.JPOS_S_IDLE;

		// Must run after state is set to idle: the description calls getPhysicalDeviceName(),
		// which throws while the state is closed, and the name would then fall back to "(unknown
		// name)".
		this.deviceServiceDescription = this.initializeAndGetServiceDescription();
		this.deviceServiceVersion = getInitializedDeviceServiceVersion();

		this.serviceAttributeValuePopulator.populateJavaPosDeviceServiceVersion(this.deviceServiceVersion);
		this.serviceAttributeValuePopulator.populateJavaPosState(this.state);
		this.serviceAttributeValuePopulator.populateJavaPosPowerState(this.powerState);

		// The event processor starts last, so no event is delivered before the service state is
		// complete. The latency is EVENT_PROCESSOR_LATENCY_TIME, 100 ms.
		this.eventProcessor().start(logicalName, callbacks, EVENT_PROCESSOR_LATENCY_TIME);
	}

	/**
	 * Returns the description of this specific device service based on the
	 * manifest meta data of the implementation's package.
	 * <p>
	 * If some or all meta-data cannot be found then default values are used
	 * in place.
	 * <p>
	 * The description has the form:
	 * <pre>
	 * "{spec-title} {spec-version} for device {device-name} from {package-title}({package-version}:{package-revision}), {vendor}".
	 * </pre>
	 * 
	 * @return never null
	 */
	private String initializeAndGetServiceDescription() {
		// The description is built once and kept, so later opens reuse the physical device name
		// from the first successful open.
		if (this.deviceServiceDescription != null) {
			return deviceServiceDescription;
		}

		String packageTitle = ManifestReader.getAttributesValue(getClass(), "Implementation-Title");
		String packageVendor = ManifestReader.getAttributesValue(getClass(), "Implementation-Vendor");
		String packageVersion = ManifestReader.getAttributesValue(getClass(), "Implementation-Version");
		String packageRevision = ManifestReader.getAttributesValue(getClass(), "Project-Revision");

		String specTitle = ManifestReader.getAttributesValue(getClass(), "Specification-Title");
		String specVersion = ManifestReader.getAttributesValue(getClass(), "Specification-Version");

		if (packageTitle == null || packageTitle.length() == 0)
			packageTitle = "[unknown package]";
		if (packageVendor == null || packageVendor.length() == 0)
			packageVendor = "Example Vendor";
		if (packageVersion == null || packageVersion.length() == 0)
			packageVersion = "[unknown version]";
		if (packageRevision == null || packageRevision.length() == 0)
			packageRevision = "[unknown revision]";
		if (specTitle == null || specTitle.length() == 0)
			specTitle = "JavaPOS";
		if (specVersion == null || specVersion.length() == 0)
			specVersion = "[unknown version]";
		String physicalName;
		try {
			physicalName = getPhysicalDeviceName();
		} catch (JposException e) {
			physicalName = "(unknown name)";
		}
		StringBuilder description = new StringBuilder();
		description.append(specTitle).append(" ").append(specVersion).append(" for device ").append(physicalName).append(" from ")
				.append(packageTitle).append("(").append(packageVersion).append(":").append(packageRevision).append(")").append(", ")
				.append(packageVendor);
		deviceServiceDescription = description.toString();
		return deviceServiceDescription;
	}

	/**
	 * Check whether passed value is power value NONE, ADVANCED or STANDARD, in
	 * case of not return JPOS_PR_NONE.
	 * 
	 * @param powerReportingValue
	 * @return see above
	 */
	private int adjustPowerReportingValue(int powerReportingValue) {
		// Unknown CapPowerReporting values from the device part are mapped to JPOS_PR_NONE.
		switch (powerReportingValue) {
		case JposConst.JPOS_PR_NONE:
		case JposConst.JPOS_PR_ADVANCED:
		case JposConst.JPOS_PR_STANDARD:
			return powerReportingValue;
		}
		return JposConst.JPOS_PR_NONE;
	}

	/**
	 * {@inheritDoc release}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if release is not allowed
	 *             for this device category = code 106, if not claimed = code
	 *             103.
	 */
	@Override
	public final void release() throws JposException {
		checkIsOpen();
		// Keylock and motion sensor services reject release() even while open.
		if (!this.isClaimAllowed)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "release() must not be called for this device category");
		checkIsClaimed();
		// Only exclusive-use devices are disabled on release. Shareable devices stay enabled after
		// release.
		if (this.isExclusiveUseDevice && this.deviceEnabled)
			setDeviceEnabled(false);
		iCommon().release();
		// The event processor is told about the release only for exclusive-use devices.
		if (this.isExclusiveUseDevice)
			this.eventProcessor().setServiceStateReleased();
		this.claimed = false;
	}

	/**
	 * {@inheritDoc compareFirmwareVersion}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if required)
	 *             or disabled = code 103 or 105, if not supported (see
	 *             {@link #getCapCompareFirmwareVersion}) or param
	 *             <code>null</code> = code 106, if file is invalid = code 109.
	 */
	public final void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		checkIsEnabled();
		if (!this.capCompareFirmwareVersion)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "compareFirmwareVersion() is not supported, CapCompareFirmwareVersion is false");
		// The file is validated before the device part is called, so the device part receives only
		// a name of an existing, readable regular file.
		Util.validateFilename(firmwareFileName);
		// The result array needs at least one element; only result[0] is written.
		if (result == null || result.length < 1)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'result'");
		result[0] = adjustCompareFirmwareVersionResult(iFirmware().compareFirmwareVersion(firmwareFileName));
	}

	/**
	 * Keeps the result values 1 to 4 and maps any other value to "Unknown=5".
	 * 
	 * @return older=1, same=2, newer=3, different=4, (else) unknown=5
	 */
	private final int adjustCompareFirmwareVersionResult(final int result) {
		// Keeps results 1 to 4 and maps anything else, including a device-returned 5, to
		// JPOS_CFV_FIRMWARE_UNKNOWN.
		switch (result) {
		case JposConst.JPOS_CFV_FIRMWARE_OLDER:
		case JposConst.JPOS_CFV_FIRMWARE_SAME:
		case JposConst.JPOS_CFV_FIRMWARE_NEWER:
		case JposConst.JPOS_CFV_FIRMWARE_DIFFERENT:
			return result;
		}
		return JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
	}

	/**
	 * {@inheritDoc getCapCompareFirmwareVersion}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final boolean getCapCompareFirmwareVersion() throws JposException {
		checkIsOpen();
		return this.capCompareFirmwareVersion;
	}

	/**
	 * {@inheritDoc getCapUpdateFirmware}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final boolean getCapUpdateFirmware() throws JposException {
		checkIsOpen();
		return this.capUpdateFirmware;
	}

	/**
	 * {@inheritDoc updateFirmware}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if required)
	 *             or disabled or not supported (see
	 *             {@link #getCapUpdateFirmware}) = codes 103, 105 and 106, if
	 *             file is invalid = code 109.
	 */
	public final void updateFirmware(final String firmwareFileName) throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		checkIsEnabled();
		if (!this.capUpdateFirmware)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "updateFirmware() is not supported, CapUpdateFirmware is false");
		Util.validateFilename(firmwareFileName);
		iFirmware().updateFirmware(firmwareFileName);
	}

	/**
	 * {@inheritDoc getCapStatisticsReporting}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final boolean getCapStatisticsReporting() throws JposException {
		checkIsOpen();
		return this.capStatisticsReporting;
	}

	/**
	 * {@inheritDoc getCapUpdateStatistics}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final boolean getCapUpdateStatistics() throws JposException {
		checkIsOpen();
		return this.capUpdateStatistics;
	}

	/**
	 * {@inheritDoc resetStatistics}
	 * <p>
	 * Statistics are not implemented; after all checks passed code 111 is
	 * thrown.
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if required)
	 *             or disabled = code 103 or 105, if not supported or param
	 *             <code>null</code> = code 106, otherwise code 111.
	 */
	public final void resetStatistics(String statisticsBuffer) throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		checkIsEnabled();
		// Both capabilities are required; when they are false the checks throw JPOS_E_ILLEGAL
		// before the buffer is examined.
		if (!this.capUpdateStatistics)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "resetStatistics() is not supported, CapUpdateStatistics is false");
		if (!this.capStatisticsReporting)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "resetStatistics() is not supported, CapStatisticsReporting is false");
		if (statisticsBuffer == null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid argument statisticsBuffer: null");
		// Once all checks pass, this always throws JPOS_E_FAILURE (111).
		throw new JposException(JposConst.JPOS_E_FAILURE, "resetStatistics() is not implemented");
	}

	/**
	 * {@inheritDoc retrieveStatistics}
	 * <p>
	 * Statistics are not implemented; after all checks passed code 111 is
	 * thrown.
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if required)
	 *             or disabled = code 103 or 105, if not supported or param
	 *             <code>null</code> or empty = code 106, otherwise code 111.
	 */
	public final void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		checkIsEnabled();
		/*
		 * only requires CapStatisticsReporting to be true, CapUpdateStatistics
		 * is not checked
		 */
		if (!this.capStatisticsReporting)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "retrieveStatistics() is not supported, CapStatisticsReporting is false");
		if (statisticsBuffer == null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid argument statisticsBuffer: must not be null");
		if (statisticsBuffer.length < 1)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid argument statisticsBuffer: must be of length >= 1");
		// Once all checks pass, this always throws JPOS_E_FAILURE (111).
		throw new JposException(JposConst.JPOS_E_FAILURE, "retrieveStatistics() is not implemented");
	}

	/**
	 * {@inheritDoc updateStatistics}
	 * <p>
	 * Statistics are not implemented; after all checks passed code 111 is
	 * thrown.
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if required)
	 *             or disabled = code 103 or 105, if not supported or param
	 *             <code>null</code> = code 106, otherwise code 111.
	 */
	public final void updateStatistics(String statisticsBuffer) throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();
		checkIsEnabled();
		if (!this.capUpdateStatistics)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "updateStatistics() is not supported, CapUpdateStatistics is false");
		if (!this.capStatisticsReporting)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "updateStatistics() is not supported, CapStatisticsReporting is false");
		if (statisticsBuffer == null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "parameter statisticsBuffer must not be null");
		// Once all checks pass, this always throws JPOS_E_FAILURE (111).
		throw new JposException(JposConst.JPOS_E_FAILURE, "updateStatistics() is not implemented");
	}

	/**
	 * {@inheritDoc setDeviceEnabled}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if not claimed (if required)
	 *             = code 103, or errors of the ICommon implementation.
	 */
	@Override
	public final void setDeviceEnabled(boolean enableDevice) throws JposException {
		checkIsOpen();
		if (this.isExclusiveUseDevice)
			checkIsClaimed();

		/* setting the current value again has no effect */
		if (this.deviceEnabled == enableDevice)
			return;

		// The event processor is put into its "in enable" state before the device part is enabled.
		// If setDeviceEnabledTrue throws, the finally block returns the processor to disabled
		// while deviceEnabled stays false.
		if (enableDevice) {
			this.eventProcessor().setServiceStateInEnable();
			try {
				// Passes whether PowerNotify is enabled, so the device part can start power
				// reporting together with enabling.
				iCommon().setDeviceEnabledTrue(this.powerNotify == JposConst.JPOS_PN_ENABLED);
				this.deviceEnabled = true;
				this.eventProcessor().setServiceStateEnabled();
			} finally {
				if (this.deviceEnabled == false)
					this.eventProcessor().setServiceStateDisabled();
			}
		} else {
			// If the device part throws, neither the event processor nor deviceEnabled is changed,
			// and the service still reports enabled.
			iCommon().setDeviceEnabledFalse();
			this.eventProcessor().setServiceStateDisabled();
			this.deviceEnabled = false;
		}

	}

	/**
	 * {@inheritDoc getCapPowerReporting}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final int getCapPowerReporting() throws JposException {
		checkIsOpen();
		return this.capPowerReporting;
	}

	/**
	 * {@inheritDoc getPowerNotify}
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final int getPowerNotify() throws JposException {
		checkIsOpen();
		return this.powerNotify;
	}

	/**
	 * {@inheritDoc setPowerNotify}
	 * 
	 * @throws JposException
	 *             service is not open : code 101, if device is enabled or the
	 *             value is invalid = code 106, if supposed to be set to
	 *             {@link JposConst#JPOS_PN_ENABLED} but power reporting is
	 *             {@link JposConst#JPOS_PR_NONE} = code 106 too.
	 */
	public final void setPowerNotify(int notification) throws JposException {
		checkIsOpen();
		// PowerNotify can only be changed while the device is disabled.
		checkIsNotEnabled();
		if (notification != JposConst.JPOS_PN_ENABLED && notification != JposConst.JPOS_PN_DISABLED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid PowerNotify value");
		// Enabling notification requires power reporting. Disabling it is allowed for every
		// capability.
		if (this.capPowerReporting == JposConst.JPOS_PR_NONE && notification == JposConst.JPOS_PN_ENABLED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapPowerReporting is false");
		this.powerNotify = notification;
	}

	/**
	 * {@inheritDoc getPowerState}
	 * <p>
	 * Returns {@link JposConst#JPOS_PS_UNKNOWN} unless power reporting is
	 * supported, power notification is enabled and the device is enabled.
	 * 
	 * @throws JposException
	 *             service is not open : code 101
	 */
	public final int getPowerState() throws JposException {
		checkIsOpen();
		// The stored power state is reported only when reporting is supported, notification is
		// enabled and the device is enabled. Otherwise the result is JPOS_PS_UNKNOWN.
		if (this.capPowerReporting == JposConst.JPOS_PR_NONE)
			return JposConst.JPOS_PS_UNKNOWN;
		if (this.powerNotify == JposConst.JPOS_PN_DISABLED)
			return JposConst.JPOS_PS_UNKNOWN;
		if (!this.deviceEnabled)
			return JposConst.JPOS_PS_UNKNOWN;
		return this.powerState;
	}

	/*
	 **************************************************************************
	 * non-functional default implementations
	 **************************************************************************
	 */

	/**
	 * Firmware part for devices without firmware functionality.
	 */
	public static class NonFunctionalFirmwareDevice implements IFirmware {

		@Override
		public boolean getCapCompareFirmwareVersion() {
			return false;
		}

		@Override
		public boolean getCapUpdateFirmware() {
			return false;
		}

		@Override
		public int compareFirmwareVersion(String firmwareFileName) throws JposException {
			// Reached only if a caller bypasses the capability check in compareFirmwareVersion(),
			// which already rejects the call because the capability is false.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "compareFirmwareVersion() not supported as CapCompareFirmwareVersion is false");
		}

		@Override
		public void updateFirmware(String firmwareFileName) throws JposException {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "updateFirmware() not supported as CapUpdateFirmware is false");
		}
	}

	/**
	 * Output part for devices without output functionality.
	 */
	public static class NonFunctionalOutputDevice implements IOutputDevice {

		@Override
		public int getOutputID() {
			// Devices without output always report OutputID 0.
			return 0;
		}

		@Override
		public void clearOutput() throws JposException {
			/* no functionality */
		}

		@Override
		public void preEventDelivery(OutputCompleteEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public void postEventDelivery(OutputCompleteEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public void preEventDelivery(ErrorEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public void postEventDelivery(ErrorEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public boolean isBusy() {
			// Never busy, so getState() depends on the input part only.
			return false;
		}
	}

	/**
	 * Input part for devices without input functionality.
	 */
	public static class NonFunctionalInputDevice implements IInputDevice {

		@Override
		public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
			/* no functionality */
		}

		@Override
		public void clearInput() throws JposException {
			/* no functionality */
		}

		@Override
		public void clearInputProperties() throws JposException {
			/* no functionality */
		}

		@Override
		public void preEventDelivery(DataEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public void postEventDelivery(DataEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public void preEventDelivery(ErrorEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public void postEventDelivery(ErrorEvent e, Object additionalData) {
			/* no functionality */
		}

		@Override
		public boolean isBusy() {
			// Never busy, so getState() depends on the output part only.
			return false;
		}
	}

	/**
	 * Statistics part for devices without statistics functionality.
	 */
	public static class NonFunctionalStatisticsDevice implements IStatistics {

		@Override
		public boolean capStatisticsReporting() {
			return false;
		}

		@Override
		public boolean capUpdateStatistics() {
			return false;
		}
	}

	/*
	 **************************************************************************
	 * nested device interfaces
	 **************************************************************************
	 */

	/**
	 * All devices must provide at least the methods defined in this interface.
	 */
	public interface ICommon {

		/**
		 * Must return the value to be returned to Applications as constant
		 * CapPowerReporting.
		 * <p>
		 * This getter is called while opening a service.
		 */
		int getCapPowerReporting();

		/**
		 * Must take the device from disabled to enabled state.
		 * <p>
		 * Is called from {@link WNCommonDevice#setDeviceEnabled}.
		 * 
		 * @param enablePowerReporting
		 *            whether power notification is enabled in the service.
		 * @throws JposException
		 */
		void setDeviceEnabledTrue(boolean enablePowerReporting) throws JposException;

		/**
		 * Must take the device from enabled to disabled state.
		 * <p>
		 * Is called from {@link WNCommonDevice#setDeviceEnabled}.
		 * 
		 * @throws JposException
		 */
		void setDeviceEnabledFalse() throws JposException;

		/**
		 * Returns the physical device's description.
		 * 
		 * @return description, <code>null</code> is returned as "" to
		 *         applications
		 */
		String getPhysicalDeviceDescription() throws JposException;

		/**
		 * Return the name of the physical device.
		 * 
		 * @return name, <code>null</code> is returned as "" to applications
		 */
		String getPhysicalDeviceName() throws JposException;

		/**
		 * Must open the device with the values given by the passed parameters.
		 * <p>
		 * Is called from {@link WNCommonDevice#open}.
		 * 
		 * @param logicalName
		 * @param deviceConfiguration
		 * @throws JposException
		 */
		void open(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException;

		/**
		 * <b>Must release all encapsulated resources.</b>
		 * <p>
		 * Is called from {@link WNCommonDevice#close}.
		 * 
		 * @throws JposException
		 */
		void close() throws JposException;

		/**
		 * Must claim the device i.e. get its exclusive access.
		 * <p>
		 * Is called from {@link WNCommonDevice#claim}.
		 * 
		 * @param timeout
		 *            how long to wait or -1 (=forever).
		 * @throws JposException
		 *             if for example a timeout occurs
		 */
		void claim(int timeout) throws JposException;

		/**
		 * Must give back the exclusive access of the device.
		 * <p>
		 * Is called from {@link WNCommonDevice#release}.
		 * 
		 * @throws JposException
		 */
		void release() throws JposException;

		/**
		 * Must perform an internal health check.
		 * <p>
		 * Is called from {@link WNCommonDevice#checkHealth}.
		 * 
		 * @return failure resp. success string
		 * @throws JposException
		 * @see WNCommonDevice#checkHealth(int level)
		 */
		String checkHealthInternal() throws JposException;

		/**
		 * Must perform an external health check.
		 * <p>
		 * Is called from {@link WNCommonDevice#checkHealth}.
		 * 
		 * @return failure resp. success string
		 * @throws JposException
		 * @see WNCommonDevice#checkHealth(int level)
		 */
		String checkHealthExternal() throws JposException;

		/**
		 * Must perform an interactive health check.
		 * <p>
		 * Is called from {@link WNCommonDevice#checkHealth}.
		 * 
		 * @return failure resp. success string
		 * @throws JposException
		 * @see WNCommonDevice#checkHealth(int level)
		 */
		String checkHealthInteractive() throws JposException;

		/**
		 * Must process all DirectIO commands except 999.
		 * 
		 * @param command
		 * @param data
		 * @param object
		 * @see WNCommonDevice#directIO
		 */
		void directIO(int command, int[] data, Object object) throws JposException;

		/**
		 * Provides the descriptors of the supported DirectIO commands returned
		 * by DirectIO command 999.
		 * 
		 * @return list of supported commands' descriptors, may be null
		 * @see WNCommonDevice#directIO
		 */
		List<DirectIOCommandDescriptor> directIO999();

		/**
		 * hook to provide additional functionality before event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		void preEventDelivery(DirectIOEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality after event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		void postEventDelivery(DirectIOEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality before event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		void preEventDelivery(StatusUpdateEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality after event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		void postEventDelivery(StatusUpdateEvent e, Object additionalData);
	}

	/**
	 * Nested concern: <b>DeviceInputPart</b> providing additional common
	 * methods with the common device. Every implementing objects of this
	 * interface have to be maintained by the derived (specific device-)class.
	 */
	public interface IInputDevice {

		/**
		 * Must process a DataEventEnabled setting.
		 * 
		 * @throws JposException
		 */
		public void setDataEventEnabled(boolean dataEventEnabled) throws JposException;

		/**
		 * Must clear the device's input.
		 * 
		 * @throws JposException
		 */
		public void clearInput() throws JposException;

		/**
		 * Must clear the device's input properties.
		 * 
		 * @throws JposException
		 */
		public void clearInputProperties() throws JposException;

		/**
		 * hook to provide additional functionality before event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void preEventDelivery(DataEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality after event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void postEventDelivery(DataEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality before event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void preEventDelivery(ErrorEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality after event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void postEventDelivery(ErrorEvent e, Object additionalData);

		/**
		 * Returns whether device input is currently busy. If so, the
		 * service's getState() returns {@link JposConst#JPOS_S_BUSY}.
		 * 
		 * @return boolean: true if it is busy, false otherwise
		 */
		public boolean isBusy();

	}

	/**
	 * Nested concern: <b>DeviceOutputPart</b> providing additional common
	 * methods with the common device. Every implementing objects of this
	 * interface have to be maintained by the derived (specific device-)class.
	 */
	public interface IOutputDevice {

		public int getOutputID();

		/**
		 * Returns whether device output is currently busy e.g. printing. If
		 * so, the service's getState() returns {@link JposConst#JPOS_S_BUSY}.
		 * 
		 * @return boolean: true if it is busy, false otherwise
		 */
		public boolean isBusy();

		/**
		 * Must clear the device's output.
		 * 
		 * @throws JposException
		 */
		public void clearOutput() throws JposException;

		/**
		 * hook to provide additional functionality before event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void preEventDelivery(OutputCompleteEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality after event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void postEventDelivery(OutputCompleteEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality before event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void preEventDelivery(ErrorEvent e, Object additionalData);

		/**
		 * hook to provide additional functionality after event delivery
		 * 
		 * @param e
		 * @param additionalData
		 */
		public void postEventDelivery(ErrorEvent e, Object additionalData);

	}

	/**
	 * Nested concern: <b>DeviceFirmware</b> providing additional common methods
	 * with the common device. Every implementing objects of this interface have
	 * to be maintained by the derived (specific device-)class.
	 */
	public interface IFirmware {

		/**
		 * Must return the value to be returned to Applications as constant
		 * CapCompareFirmwareVersion.
		 * <p>
		 * This getter is called while opening a service.
		 */
		boolean getCapCompareFirmwareVersion();

		/**
		 * Must perform a comparison of firmware versions.
		 * <p>
		 * It is called from {@link WNCommonDevice#compareFirmwareVersion} which
		 * has validated the given parameter firmwareFileName.
		 * 
		 * @param firmwareFileName
		 * @return either JPOS_CFV_OLDER(=1), JPOS_CFV_SAME(=2),
		 *         JPOS_CFV_NEWER(=3), JPOS_CFV_DIFFERENT(=4) or
		 *         JPOS_CFV_UNKNOWN(=5); other values are mapped to 5
		 * @throws JposException
		 */
		int compareFirmwareVersion(String firmwareFileName) throws JposException;

		/**
		 * Must return the value to be returned to Applications as constant
		 * CapUpdateFirmware.
		 * <p>
		 * This getter is called while opening a service.
		 */
		boolean getCapUpdateFirmware();

		/**
		 * Must perform a firmware update.
		 * <p>
		 * It is called from {@link WNCommonDevice#updateFirmware} which has
		 * validated the given parameter firmwareFileName.
		 * 
		 * @param firmwareFileName
		 * @throws JposException
		 */
		void updateFirmware(String firmwareFileName) throws JposException;

	}

	/**
	 * Nested concern: <b>DeviceStatistics</b> providing additional common
	 * methods with the common device. Every implementing objects of this
	 * interface have to be maintained by the derived (specific device-)class.
	 */
	public interface IStatistics {

		/**
		 * see {@link WNCommonDevice#getCapStatisticsReporting}
		 */
		boolean capStatisticsReporting();

		/**
		 * see {@link WNCommonDevice#getCapUpdateStatistics}
		 */
		boolean capUpdateStatistics();

	}

	/**
	 * Callbacks of the event processor, delegating the pre- and
	 * post-processing of events to the device parts.
	 */
	private class ServiceCallbacks implements JposEventProcessor.IPrePostProcessing {

		/*
		 * implicitly sets DataEventEnabled to false before delivering a DataEvent
		 */
		public void preEventDelivery(DataEvent e, Object additionalData) {
			// DataEventEnabled is cleared before each DataEvent is delivered. Any failure,
			// including a checked or unchecked exception after close, is only logged, so the input
			// part's hook and the delivery still run.
			try {
				setDataEventEnabled(false);
			} catch (JposException je) {
				logger.error(String.format("implicit setDataEventEnabled(false) failed unexpectedly: %s", je.getMessage()), je);
			} catch (Throwable t) {
				logger.error(String.format("implicit setDataEventEnabled(false) failed unexpectedly with non checked Exception: %s",
						t.getMessage()), t);
			}
			iInputDevice().preEventDelivery(e, additionalData);
		}

		public void postEventDelivery(DataEvent e, Object additionalData) {
			iInputDevice().postEventDelivery(e, additionalData);
		}

		public void preEventDelivery(DirectIOEvent e, Object additionalData) {
			iCommon().preEventDelivery(e, additionalData);
		}

		public void postEventDelivery(DirectIOEvent e, Object additionalData) {
			iCommon().postEventDelivery(e, additionalData);
		}

		public void preEventDelivery(StatusUpdateEvent e, Object additionalData) {
			iCommon().preEventDelivery(e, additionalData);
		}

		public void postEventDelivery(StatusUpdateEvent e, Object additionalData) {
			iCommon().postEventDelivery(e, additionalData);
		}

		/*
		 * output errors go to the output part, all others to the input part
		 */
		public void preEventDelivery(ErrorEvent e, Object additionalData) {
			// JPOS_EL_INPUT and JPOS_EL_INPUT_DATA both go to the input part. Only JPOS_EL_OUTPUT
			// goes to the output part.
			if (e.getErrorLocus() == JposConst.JPOS_EL_OUTPUT)
				iOutputDevice().preEventDelivery(e, additionalData);
			else
				iInputDevice().preEventDelivery(e, additionalData);
		}

		public void postEventDelivery(ErrorEvent e, Object additionalData) {
			if (e.getErrorLocus() == JposConst.JPOS_EL_OUTPUT)
				iOutputDevice().postEventDelivery(e, additionalData);
			else
				iInputDevice().postEventDelivery(e, additionalData);
		}

		public void preEventDelivery(OutputCompleteEvent e, Object additionalData) {
			iOutputDevice().preEventDelivery(e, additionalData);
		}

		public void postEventDelivery(OutputCompleteEvent e, Object additionalData) {
			iOutputDevice().postEventDelivery(e, additionalData);
		}
	};

	/*
	 **************************************************************************
	 * JMX Device Service specifics
	 **************************************************************************
	 */

	/**
	 * Enable JMX Service Claiming functionality at the internally used
	 * {@link ServiceClaimAndOperationHandler}.
	 * <p>
	 * <u>Concerning JMX initialization</u>: Derived devices have to call this
	 * method explicitly, so that the basic common device creation is not
	 * affected.
	 */
	public final void enableServiceClaimingFunctionality() {
		// Takes effect only at the next open(), because initializeMBean reads this flag there.
		this.mBeanEnabledByControls = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wn.retail.jpos113.service.jmx.IServiceClaimable#methodListNotNeedingClaim()
	 */
	public String[] methodListNotNeedingClaim() {
		// One shared empty array is returned. Subclasses override this to list methods callable
		// without a claim.
		return EMPTY_STRING_ARRAY;
	}

	/* (non-Javadoc)
	 * @see com.wn.retail.jpos113.service.jmx.IServiceClaimable#serviceClaimHandler()
	 */
	public final IServiceClaimHandler serviceClaimHandler() {
		return this.serviceClaimAndOperationHandler;
	}

	/**
	 * @return whether device MBean registration is switched ON.
	 */
	protected final boolean isMBeanEnabled() {
		return this.isMBeanEnabled;
	}

	/**
	 * Provide className for corresponding JMX "MBean" object, used as
	 * "DeviceMBean" entry if not declared in the device configuration.
	 * 
	 * @return class name, {@code null} by default
	 */
	protected String getMBeanClassName() {
		return null;
	}

	/**
	 * Return the {@link IServiceAttributeValuePopulator} used to build JMX
	 * available information of the service.
	 * <p>
	 * If MBean-Support is disabled, then calling populateJavaPosXXX methods on
	 * the resulting Populator (which has no functionality at all) is allowed
	 * and has no effect.
	 *
	 * @return populator implementation, non-null.
	 */
	protected final IServiceAttributeValuePopulator getJmxAttributePopulator() {
		return this.serviceAttributeValuePopulator;
	}

	/**
	 * Initialize the {@link IServiceAttributeValuePopulator} created by the
	 * {@link ServiceAttributeValuePopulatorFactory}, if MBean functionality is
	 * enabled by Controls and by the device configuration ("MBeanEnabled",
	 * "DeviceMBean"). Otherwise the non-functional populator is used.
	 * 
	 * @param deviceConfiguration
	 *            the jpos device configuration, non-null.
	 */
	private final void initializeMBean(OSServiceConfiguration deviceConfiguration) {
		// Reset on every call, so each return path below leaves the non-functional populator in
		// place.
		this.serviceAttributeValuePopulator = NON_FUNCTIONAL_ATTRIBUTE_POPULATOR;
		this.isMBeanEnabled = false;
		
		/* Do not create the populator if not enabled on control side */
		if (!this.mBeanEnabledByControls) {
			this.logger.debug("MBean NOT enabled as not enabled by Controls");
			return;
		}

		// MBeanEnabled defaults to true when it is missing from the configuration.
		if (!deviceConfiguration.getOptionalValue("MBeanEnabled", true)) {
			this.logger.debug("MBean NOT enabled as disabled by configuration (MBeanEnabled==false)");
			return;
		}

		// A DeviceMBean entry in the configuration takes precedence over getMBeanClassName(). An
		// empty or whitespace-only name disables MBean support.
		String mBeanClassName = deviceConfiguration.getOptionalValue(
				"DeviceMBean", this.getMBeanClassName());
		if (mBeanClassName == null || mBeanClassName.trim().isEmpty()) {
			this.logger.debug("MBean NOT enabled as disabled by configuration (DeviceMBean==empty)");
			return;
		}

		IServiceAttributeValuePopulator populator = (ServiceAttributeValuePopulatorFactory
				.getFactory().createServiceAttributeValuePopulator(mBeanClassName,
						this.serviceClaimAndOperationHandler, this.getClass()
						.getSimpleName(), deviceConfiguration.getKeyName()));
		if (populator == null) {
			this.getLogger()
					.warn("Using non-functional JmxAttributePopulator as createServiceAttributeValuePopulator() returned null");
			this.logger.debug("MBean NOT enabled as createServiceAttributeValuePopulator() returned null for logicalName=%s and mBeanClassName=%s",
					deviceConfiguration.getKeyName(), mBeanClassName);
			return;
		}
		
		this.serviceAttributeValuePopulator = populator;
		this.isMBeanEnabled = true;
	}

}
