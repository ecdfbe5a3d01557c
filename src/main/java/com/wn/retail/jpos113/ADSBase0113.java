package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulator;
import com.wn.retail.jpos113base.utils.StringHelper;

import java.util.Vector;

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
 * Base class for Device Services of all device categories.<br>
 * This class shall not be used by applications!
 */
public abstract class ADSBase0113
{
	public final static String SVN_REVISION = "$Revision: 13138 $";
	public final static String SVN_DATE = "$LastChangedDate:: 2013-10-17 16:47:21#$";
	
	
  // device category codes, as returned by specificGetDeviceCategory()
  protected final static int DEV_CAT_BELT = 24;
  
  /**
   * The codes are not in name order. specificGetDeviceCategory() returns one of them, and
   * getValidatedDeviceCategory() and getAsString_JPOSErrorCodeExtended() switch on them. Changing
   * a value changes which category a subclass opens as.
   */
  protected final static int DEV_CAT_BILL_ACCEPTOR = 25;
  
  protected final static int DEV_CAT_BILL_DISPENSER = 26;
  
  protected final static int DEV_CAT_BIOMETRICS = 27;
  
  protected final static int DEV_CAT_BUMB_BAR = 1;
  
  protected final static int DEV_CAT_CASH_CHANGER = 2;
  
  protected final static int DEV_CAT_CASH_DRAWER = 3;
  
  protected final static int DEV_CAT_CAT = 4;
  
  protected final static int DEV_CAT_CHECK_SCANNER = 5;
  
  protected final static int DEV_CAT_COIN_ACCEPTOR = 28;
  
  protected final static int DEV_CAT_COIN_DISPENSER = 6;
  
  protected final static int DEV_CAT_ELECTRONIC_JOURNAL = 29;
  
  protected final static int DEV_CAT_ELECTRONIC_VALUE_RW = 30;
  
  protected final static int DEV_CAT_FISCAL_PRINTER = 7;
  
  protected final static int DEV_CAT_GATE = 31;
  
  protected final static int DEV_CAT_HARD_TOTALS = 8;
  
  protected final static int DEV_CAT_IMAGE_SCANNER = 32;
  
  protected final static int DEV_CAT_ITEM_DISPENSER = 33;
  
  protected final static int DEV_CAT_KEYLOCK = 9;
  
  protected final static int DEV_CAT_LIGHTS = 34;
  
  protected final static int DEV_CAT_LINE_DISPLAY = 10;
  
  protected final static int DEV_CAT_MICR = 11;
  
  protected final static int DEV_CAT_MOTION_SENSOR = 12;
  
  protected final static int DEV_CAT_MSR = 13;
  
  protected final static int DEV_CAT_PINPAD = 14;
  
  protected final static int DEV_CAT_POINTCARD_READER_WRITER = 15;
  
  protected final static int DEV_CAT_POS_KEYBOARD = 16;
  
  protected final static int DEV_CAT_POS_POWER = 17;
  
  protected final static int DEV_CAT_POS_PRINTER = 18;
  
  protected final static int DEV_CAT_REMOTE_ORDER_DISPLAY = 19;
  
  protected final static int DEV_CAT_RFID_SCANNER = 35;
  
  protected final static int DEV_CAT_SCALE = 20;
  
  protected final static int DEV_CAT_SCANNER = 21;
  
  protected final static int DEV_CAT_SIGNATURE_CAPTURE = 22;
  
  protected final static int DEV_CAT_SMARTCARD_READER_WRITER = 36;
  
  protected final static int DEV_CAT_TONE_INDICATOR = 23;

	/** config of this service (from service configuration), read in open(). */
	private OSServiceConfiguration ossc = null;

	/** this class supports event callbacks */
	private EventCallbacks callbacks;

	/** Event thread of this service */
	private WNDSBaseEventThread eventThread = null;

	/** Logger of this service */
	protected WNLogger logger = null;

	/** debug: true if DeviceService traces user methods to logger */
	private boolean traceUserMethodIsOn = false;

	/** CIM support, null if not enabled or supported */
	private JavaCIMAdapter jcim = null;

	/** CIM support state, once called it remembers and does not try to enable CIM again. */
	private boolean cimInitialized = false;

	/** last power state reported to CIM */
	private int lastCIMPowerState = -1;

	/**
	 * device category name (used as part of the configuration key), set in open()
	 */
	private String deviceCategory = "";
	
	/**
	 * device category (corresponds with DEV_CAT_XXX), set in open()
	 */
	private int iDeviceCategory = -1;

	// <JPOS properties>

	/** true if device is sharable (e.g. CashDrawer, Gate, Keylock, POSPower, MotionSensor, HardTotals, ToneIndicator) */
	private boolean isSharable = false;

	/** true if device is input device (e.g. MSR, PINPad, Scanner, Scale, ...) */
	private boolean isInputDevice = false;

	/** true if device is output device (e.g. POSPrinter, FiscalPrinter, CAT, ...) */
	private boolean isOutputDevice = false;

	/** true while setDeviceEnabled(true) is in progress */
	private boolean isInDeviceEnabled = false;
	
	/** jpos version supported (e.g. 105 for jposVersion 1.5, which is minimum value) */
	private int jposVersion = 105;		// minimum default value, overwritten in open() using properties

	/** <JPOS property> see JPOS-Spec */
	private boolean autoDisable = false;

	/** <JPOS property> see JPOS-Spec */
	private int capPowerReporting = JposConst.JPOS_PR_NONE;

	/** <JPOS property> see JPOS-Spec */
	private String checkHealthText = "";

	/** <JPOS property> see JPOS-Spec */
	private boolean claimed = false;

	/** <JPOS property> see JPOS-Spec */
	private int dataCount = 0;

	/** <JPOS property> see JPOS-Spec */
	private boolean dataEventEnabled = false;

	/** <JPOS property> see JPOS-Spec */
	private boolean deviceEnabled = false;

	/** <JPOS property> see JPOS-Spec */
	private int deviceServiceVersion = 1013000;

	/** <JPOS property> see JPOS-Spec */
	private boolean freezeEvents = false;

	/** <JPOS property> see JPOS-Spec */
	private int outputID = 0;

	/** <JPOS property> see JPOS-Spec */
	private int powerNotify = JposConst.JPOS_PN_DISABLED;

	/** <JPOS property> see JPOS-Spec */
	private int powerState = JposConst.JPOS_PS_UNKNOWN;

	/** <JPOS property> see JPOS-Spec */
	private int state = JposConst.JPOS_S_CLOSED;
	
	/** receives reported power states, may be null */
	private IServiceAttributeValuePopulator populator = null;

	/** <JPOS property> */
	private boolean capCompareFirmwareVersion = false;

	/** <JPOS property> */
	private boolean capUpdateFirmware = false;

	/** <JPOS property> */
	private boolean capStatisticsReporting = false;

	/** <JPOS property> */
	private boolean capUpdateStatistics = false;

	// </JPOS properties>

	/** delay in ms of the idle event thread (for tests), 0 if the system property is missing or invalid */
	private static int eventThreadFinalizationDelay;

	static {
		// The value is read once, when the class loads. A missing or non-numeric property leaves
		// 0, and then the event thread never sleeps.
		eventThreadFinalizationDelay = 0;
		try {
			// With the property missing, parseInt(null) throws NumberFormatException, which the
			// empty catch absorbs.
			eventThreadFinalizationDelay = Integer.parseInt(System.getProperty("WNTest.eventThreadFinalizationDelay"));
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns the current power state without tracing or state checks.
	 */
	protected int powerState() {
		// This returns the field without the open check or tracing that getPowerState() applies.
		return powerState;
	}

	/**
	 * WNJposEvent - wraps the Java JPOS Event and as well as an additional data object supplied with JOPS Event.
	 */
	private class WNJposEvent
	{
		/**
		 * additionalData is only handed to the pre/post hooks; the application callbacks receive
		 * the bare JPOS event.
		 */
		private JposEvent e;
		private Object additionalData;

		/**
		 * Construct a new WNJposEvent.
		 * @param e
		 *            - the JPOS event to be queued.
		 * @param additionalData
		 *            - the additional data to be queued.
		 */
		public WNJposEvent(JposEvent e, Object additionalData) {
			this.additionalData = additionalData;
			this.e = e;
		}

		/**
		 * Retrieve the JPOS event.
		 * @return the wrapped JPOS event.
		 */
		public JposEvent getJposEvent() {
			return e;
		}

		/**
		 * Retrieve the additional object.
		 * @return the additional object.
		 */
		public Object getAdditionalData() {
			return additionalData;
		}

		/**
		 * Provide a short description of this object.
		 */
		public String toString() {
			// This is used only in trace text; unknown event types show as "unknown".
			if (e instanceof DataEvent)
				return "DataEvent(" + ((DataEvent) e).getStatus() + ")";
			if (e instanceof DirectIOEvent)
				return "DirectIOEvent(" + ((DirectIOEvent) e).getEventNumber() + ")";
			if (e instanceof ErrorEvent)
				return "ErrorEvent(" + ((ErrorEvent) e).getErrorCode() + ")";
			if (e instanceof OutputCompleteEvent)
				return "OutputCompleteEvent(" + ((OutputCompleteEvent) e).getOutputID() + ")";
			if (e instanceof StatusUpdateEvent)
				return "StatusUpdateEvent(" + ((StatusUpdateEvent) e).getStatus() + ")";
			return "unknown";
		}
	}

	/**
	 * Start the Java JPOS Event thread.
	 * @param logicalOpenName
	 *            - the logical open name of the service.
	 */
	private void startEventThread(String logicalOpenName) {
		// A second call while a thread exists does nothing, so only one event thread runs per open
		// device.
		if (eventThread == null) {
			eventThread = new WNDSBaseEventThread(this, logicalOpenName);
			eventThread.start();
		}
	}

	/**
	 * Stop the Java JPOS Event thread.
	 */
	private void stopEventThread() {
		if (eventThread != null) {
			// The flag is set and the thread woken before join(), so a thread blocked in wait()
			// ends without waiting out its timeout. An interrupted join() is ignored.
			eventThread.setShouldFinishFlag();
			eventThread.wakeUp();
			try {
				eventThread.join();
			}
			catch (InterruptedException ie) {
			}
			// Leftover events are dropped and DataCount goes to 0. A reopen of this instance
			// therefore starts with an empty queue.
			eventThread.clearAllEvents();
			eventThread = null;
		}
	}

	/**
	 * WNDSBaseEventThread - the class used to deliver queued Java JPOS events to the callbacks
	 **/
	private class WNDSBaseEventThread extends Thread
	{
		private ADSBase0113 ds = null;					// device service which owns the event thread

		private boolean ShouldFinish = false;			// true when the thread shall terminate

		private Vector Events = new Vector(32);		// list of events to be fired
		
		private Object syncWait = new Object();			// wait operation for thread when events are empty

		WNDSBaseEventThread(ADSBase0113 ds, String name) {
			// The thread name is the logical device name plus "-Events", which identifies the
			// thread in dumps and logs.
			this.setName(name + "-Events");
			this.ds = ds;
			ds.logger.trace("EventThread <ctor> called for device \"%s\"", name);
		}

		public void clearAllEvents() {
			ds.logger.trace("EventThread(size=%d).clearAllEvents() called.", new Integer(getNumberOfEvents()));
			synchronized (Events) {
				// The queue and DataCount are cleared under the same lock, so enqueueEvent()
				// cannot count an event that is then thrown away.
				Events.removeAllElements();
				ds.dataCount = 0;			// clear() sets DataCount to 0
			}
			ds.logger.trace("EventThread(size=%d).clearAllEvents() returns.", new Integer(getNumberOfEvents()));
		}

		/**
		 * Remove pending input(data or error) events
		 */
		public void clearInputEvents() {
			ds.logger.trace("EventThread(size=%d).clearInputEvents() called.", new Integer(getNumberOfEvents()));
			synchronized (Events) {
				JposEvent e = null;
				// removeElementAt() shifts later elements left, so i is stepped back to re-examine
				// the same index. DataCount is lowered for each removed DataEvent.
				for (int i = 0; i < Events.size(); i++) {
					e = ((WNJposEvent) Events.elementAt(i)).getJposEvent();
					if (e instanceof DataEvent) {
						Events.removeElementAt(i);
						ds.dataCount--;	
						i--;
					}
					else if (e instanceof ErrorEvent) {
						// Every error locus other than OUTPUT counts as input and is removed here.
						// Output errors stay queued for clearOutput().
						if (((ErrorEvent) e).getErrorLocus() != JposConst.JPOS_EL_OUTPUT) {
							Events.removeElementAt(i);
							i--;
						}
					}
				}
			}
			ds.logger.trace("EventThread(size=%d).clearInputEvents() returns.", new Integer(getNumberOfEvents()));
		}

		/**
		 * Remove the output (error) events pending so far.
		 */
		public void clearOutputEvents() {
			ds.logger.trace("EventThread(size=%d).clearOutputEvents() called.", new Integer(getNumberOfEvents()));
			synchronized (Events) {
				JposEvent e = null;
				for (int i = 0; i < Events.size(); i++) {
					e = ((WNJposEvent) Events.elementAt(i)).getJposEvent();
					if (e instanceof ErrorEvent) {
						// Only output-locus ErrorEvents are removed. OutputCompleteEvents and all
						// other events stay queued.
						if (((ErrorEvent) e).getErrorLocus() == JposConst.JPOS_EL_OUTPUT) {
							Events.removeElementAt(i);
							i--;
						}
					}
				}
			}
			ds.logger.trace("EventThread(size=%d).clearOutputEvents() returns.", new Integer(getNumberOfEvents()));
		}

		/**
		 * Tell that thread shall finish his action.
		 */
		public void setShouldFinishFlag() {
			ShouldFinish = true;
		}

		/**
		 * Determine how many events are in this event thread
		 * @return the number of events in FIFO.
		 */
		public int getNumberOfEvents() {
			// The size is read without the queue lock. The value is meant for trace text and
			// getNumberOfEnqueuedEvents().
			return Events.size();
		}

		/**
		 * Signal the waiting thread that there is a new event to be worked.
		 */
		public void wakeUp() {
			synchronized (syncWait) {
				syncWait.notify();
			}
		}

		/**
		 * Queue a new event to this event thread.
		 * @param wn_e
		 *            - the event to be queued.
		 */
		public void enqueueEvent(WNJposEvent wn_e) {
			ds.logger.trace("EventThread(size=%d).enqueueEvent(" + wn_e + ") called.", new Integer(getNumberOfEvents()));
			JposEvent e = wn_e.getJposEvent();
			// With AutoDisable set, the device is disabled before the DataEvent is queued, from
			// whichever thread called putEvent(). specificSetDeviceEnabled(false) runs while the
			// queue lock is held, so the event thread cannot take an event until it returns. A
			// failure to disable is logged, and the event is still queued.
			synchronized (Events) {
				if (e instanceof DataEvent) {
					if (ds.autoDisable) {
						try {
							// Disable device, only trace on failure.
							ds.setDeviceEnabled(false);
						}
						catch (JposException je) {
							ds.logger.error("EventThread.enqueueEvent() cannot setDeviceEnabled(false): %s", je
									.getMessage());
						}
					}
					// DataCount counts queued DataEvents from the moment they are queued, even
					// while delivery is held back. Delivery, clearInputEvents() and
					// clearAllEvents() lower it again.
					ds.dataCount++;		// for each DataEvent increment DataCount here
				}
				Events.addElement(wn_e);
			}
			// The notify happens after the queue lock is released, so the woken thread can take
			// the queue lock at once.
			synchronized (syncWait) {
				syncWait.notify();
			}
			ds.logger.trace("EventThread(size=%d).enqueueEvent() returns.", new Integer(getNumberOfEvents()));
		}

		/**
		 * Determine and return next event to be fired. This is necessary since several JPOS device attributes influence
		 * whether an event can be fired now, or later.
		 * @return The next event to be fired, or null if currently there aren't any.
		 */
		private WNJposEvent getNextDeliverableEvent() {
			synchronized (Events) {
				// walk the queue
				for (int i = 0; i < Events.size(); i++) {
					WNJposEvent ret = ((WNJposEvent) Events.elementAt(i));
					JposEvent e = ret.getJposEvent();

					// A DataEvent needs DataEventEnabled for every category. DirectIOEvent and
					// OutputCompleteEvent are never held back.
					if (e instanceof DataEvent && ds.dataEventEnabled) {
						Events.removeElementAt(i);
						return ret;
					}
					else if (e instanceof DirectIOEvent) {
						Events.removeElementAt(i);
						return ret;
					}
					else if (e instanceof ErrorEvent && (ds.dataEventEnabled && ds.isInputDevice || !ds.isInputDevice)) {
						Events.removeElementAt(i);
						return ret;
					}
					else if (e instanceof OutputCompleteEvent) {
						Events.removeElementAt(i);
						return ret;
					}
					else if (e instanceof StatusUpdateEvent && ds.deviceEnabled) {
						Events.removeElementAt(i);
						return ret;
					}
				}
			}
			return null;
		}


		/**
		 * Run this thread until it's flag ShouldFinish == true
		 */
		public void run() {
			WNJposEvent wne;
			JposEvent e;
			Object additionalData;

			while (!ShouldFinish) {

				// FreezeEvents is checked before anything is taken off the queue, so frozen events
				// keep their places. setFreezeEvents(false) wakes the thread so delivery resumes
				// at once.
				if (!ds.freezeEvents && (wne = getNextDeliverableEvent()) != null) {
					ds.logger.trace("EventThread(size=%d).run fireing " + wne + "...", new Integer(getNumberOfEvents()));
					e = wne.getJposEvent();
					additionalData = wne.getAdditionalData();

					// Events are delivered one at a time on this single thread. The Events lock is
					// not held while a callback runs, so other threads can still queue or clear
					// events during delivery.
					if (e instanceof DataEvent) {
						// For input devices each delivered DataEvent clears DataEventEnabled, so
						// the application receives one DataEvent per enablement. Further queued
						// DataEvents wait until it sets DataEventEnabled again. A failure here is
						// only traced, and the event is still fired.
						if (ds.isInputDevice) {
							try {
								ds.setDataEventEnabled(false);
							}
							catch (JposException je) {
								// only trace on failure
								ds.logger.trace("EventThread.run() cannot setDataEventEnabled(false): %s", je
										.getMessage());
							}
						}
						
						// The hooks run on this thread around the callback. DataCount is
						// decremented only after fireDataEvent() returns. Example: with two
						// DataEvents queued, getDataCount() reads 2 inside the first callback and
						// 1 after it.
						preDataEvent((DataEvent) e, additionalData);
						ds.callbacks.fireDataEvent((DataEvent) e);
						ds.dataCount--;			// for each DataEvent decrement DataCount here
						postDataEvent((DataEvent) e, additionalData);
					}
					else if (e instanceof ErrorEvent) {
						preErrorEvent((ErrorEvent) e, additionalData);
						ds.callbacks.fireErrorEvent((ErrorEvent) e);
						postErrorEvent((ErrorEvent) e, additionalData);
					}
					else if (e instanceof DirectIOEvent) {
						preDirectIOEvent((DirectIOEvent) e, additionalData);
						ds.callbacks.fireDirectIOEvent((DirectIOEvent) e);
						postDirectIOEvent((DirectIOEvent) e, additionalData);
					}
					else if (e instanceof OutputCompleteEvent) {
						preOutputCompleteEvent((OutputCompleteEvent) e, additionalData);
						ds.callbacks.fireOutputCompleteEvent((OutputCompleteEvent) e);
						postOutputCompleteEvent((OutputCompleteEvent) e, additionalData);
					}
					else if (e instanceof StatusUpdateEvent) {
						preStatusUpdateEvent((StatusUpdateEvent) e, additionalData);
						ds.callbacks.fireStatusUpdateEvent((StatusUpdateEvent) e);
						postStatusUpdateEvent((StatusUpdateEvent) e, additionalData);
					}

					ds.logger.trace("EventThread(size=%d).run " + wne + " fired.", new Integer(getNumberOfEvents()));
				}
				else {
					// there is no event which can be processed at the moment,
					// wait for the next event to be added or timeout occurs
					// (e.g. dataEventEnabled becomes true later).

					if (eventThreadFinalizationDelay > 0) {
						// for testing purpose: delay the event thread
						try {
							Thread.sleep(eventThreadFinalizationDelay);
						}
						catch (InterruptedException e2) {
						}
					}

					synchronized (syncWait) {
						// wait with timeout, so that a notify() lost before this point cannot block the thread forever

						if (!ShouldFinish) {
							try {
								// ShouldFinish is checked again while syncWait is held. A stop
								// requested after the loop test therefore does not sit out the
								// full timeout. The 10 s limit also re-scans the queue when a
								// condition changed without a wakeUp().
								syncWait.wait(10000);		// wait max 10s instead of infinitely
							}
							catch (InterruptedException ie) {
							}
						}
					}
				}
			}
		}
	}

	/** Return the size of the queue in the service's main event thread
	 @return the number of elements in the Queue
	 */
	protected final int getNumberOfEnqueuedEvents() {
		// eventThread exists only between a successful open() and close(), so 0 is returned
		// outside that span.
		if (eventThread != null)
			return eventThread.getNumberOfEvents();
		else
			return 0;
	}

	/**
	 * Queue an incoming Java JPOS event and provide any additional data for use later.
	 * @param e
	 *            - the incoming Java JPOS event.
	 * @param additionalData
	 *            - the additional data attached with the incoming Java JPOS event.
	 */
	protected void putEvent(JposEvent e, Object additionalData)
	{
		// Translate submitted power events to allowed powerstates, using PowerNotify and CapPowerReporting

		if (e instanceof StatusUpdateEvent) {
			// Status codes 2200 to 2205 are only recorded as CIM entries, with the texts given.
			// They are not power states, so the switch below passes them on unchanged.
			int s = ((StatusUpdateEvent) e).getStatus();

			if (s == 2201)
				addMonitoringEntry(3, s, 0, "Update firmware failed, device is still operational", "");
			if (s == 2202)
				addMonitoringEntry(5, s, 0, "Update firmware failed, device requires service", "");
			if (s == 2203)
				addMonitoringEntry(4, s, 0, "Update firmware failed, retry may be successful", "");
			if (s == 2204)
				addMonitoringEntry(4, s, 0, "Update firmware failed. device is in an indeterminate state", "");
			if (s == 2205)
				addMonitoringEntry(1, s, 0, "Update firmware completed, application needs to reopen device service", "");
			if (s == 2200)
				addMonitoringEntry(2, s, 0, "Update firmware completed successfully", "");

			switch (s) {
				// power states:
				case JposConst.JPOS_SUE_POWER_OFF:
				case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
				case JposConst.JPOS_SUE_POWER_OFFLINE:
				case JposConst.JPOS_SUE_POWER_ONLINE:
					// The populator receives every raw power report, before translation and
					// regardless of PowerNotify or the enabled state. Anything it throws is
					// ignored.
					try {
						if (populator != null)
							populator.populateJavaPosPowerState(s);
					} catch (Exception e1) {
						
					}

					// For CIM only two states are tracked: online, and everything else as
					// OFF_OFFLINE. Example: reporting OFF and then OFFLINE writes one CIM entry.
					// lastCIMPowerState starts at -1, so the first report is always written.
					if (isCIMEnabled()) {
						// avoid dumping many CIM entries because powerstate keeps equal:
						if (s == JposConst.JPOS_SUE_POWER_ONLINE) {
							if (s != lastCIMPowerState) {
								lastCIMPowerState = JposConst.JPOS_SUE_POWER_ONLINE;
								addMonitoringEntry(2, JposConst.JPOS_SUE_POWER_ONLINE, 0, "device is online", "");
							}
						}
						else {
							if (lastCIMPowerState != JposConst.JPOS_SUE_POWER_OFF_OFFLINE) {
								lastCIMPowerState = JposConst.JPOS_SUE_POWER_OFF_OFFLINE; 
								addMonitoringEntry(2, JposConst.JPOS_SUE_POWER_OFF_OFFLINE, 0, "device is off, offline, or disconnected", "");
							}
						}
					}

					// Power events are queued only with PowerNotify enabled and the device enabled
					// or being enabled. Otherwise they are dropped, and PowerState is left as it
					// is.
					if (powerNotify == JposConst.JPOS_PN_ENABLED
							&& (deviceEnabled || isInDeviceEnabled)	// also while setDeviceEnabled(true) is in progress
							) {
						// map the state to the states allowed by CapPowerReporting

						switch (capPowerReporting) {
						// PR_STANDARD folds OFF and OFFLINE into OFF_OFFLINE. Example: a reported
						// SUE_POWER_OFFLINE is delivered as SUE_POWER_OFF_OFFLINE, and PowerState
						// becomes PS_OFF_OFFLINE.
						case JposConst.JPOS_PR_STANDARD:
							if (s == JposConst.JPOS_SUE_POWER_OFF || s == JposConst.JPOS_SUE_POWER_OFFLINE)
								s = JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
							break;
						// PR_ADVANCED splits the combined state. A reported SUE_POWER_OFF_OFFLINE
						// is delivered as SUE_POWER_OFFLINE, while OFF, OFFLINE and ONLINE pass
						// unchanged.
						case JposConst.JPOS_PR_ADVANCED:
							if (s == JposConst.JPOS_SUE_POWER_OFF_OFFLINE)
								s = JposConst.JPOS_SUE_POWER_OFFLINE;
							break;
						// With PR_NONE nothing is queued and PowerState is not touched.
						// setPowerNotify() already refuses PN_ENABLED in that case.
						default:
							return;
						}

						int translatedSUE = 0;						// = illegal
						switch (s) {
						case JposConst.JPOS_SUE_POWER_ONLINE:
							translatedSUE = JposConst.JPOS_PS_ONLINE;
							break;
						case JposConst.JPOS_SUE_POWER_OFF:
							translatedSUE = JposConst.JPOS_PS_OFF;
							break;
						case JposConst.JPOS_SUE_POWER_OFFLINE:
							translatedSUE = JposConst.JPOS_PS_OFFLINE;
							break;
						case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
							translatedSUE = JposConst.JPOS_PS_OFF_OFFLINE;
							break;
						default:
							break;
						}

						// fire only if powerstate CHANGES
						// (this will for itself ensure that two Update-events are never broadcast in a row!)
						if (powerState != translatedSUE) {
							// PowerState is updated when the event is queued, not when it is
							// delivered. getPowerState() can therefore show the new state before
							// the application has received the event. A repeated equal state
							// queues nothing.
							powerState = translatedSUE;
							eventThread.enqueueEvent(new WNJposEvent(new StatusUpdateEvent(e.getSource(), s),
									additionalData));
						}
					}
					break;
				default:
					// pass any SUE event which is not a "powerevent" as is:
					eventThread.enqueueEvent(new WNJposEvent(e, additionalData));
			}
		}
		else if (e instanceof DataEvent)
			eventThread.enqueueEvent(new WNJposEvent(e, additionalData));
		else if (e instanceof DirectIOEvent)
			eventThread.enqueueEvent(new WNJposEvent(e, additionalData));
		else if (e instanceof ErrorEvent) {
			eventThread.enqueueEvent(new WNJposEvent(e, additionalData));
		}
		else if (e instanceof OutputCompleteEvent)
			eventThread.enqueueEvent(new WNJposEvent(e, additionalData));
	}

	/**
	 * The pre/post hooks run on the event thread immediately around each callback. The defaults do
	 * nothing.
	 */
	protected void preDataEvent(DataEvent e, Object additionalData) {}

	protected void postDataEvent(DataEvent e, Object additionalData) {}

	protected void preErrorEvent(ErrorEvent e, Object additionalData) {}

	protected void postErrorEvent(ErrorEvent e, Object additionalData) {}

	protected void preDirectIOEvent(DirectIOEvent e, Object additionalData) {}

	protected void postDirectIOEvent(DirectIOEvent e, Object additionalData) {}

	protected void preOutputCompleteEvent(OutputCompleteEvent e, Object additionalData) {}

	protected void postOutputCompleteEvent(OutputCompleteEvent e, Object additionalData) {}

	protected void preStatusUpdateEvent(StatusUpdateEvent e, Object additionalData) {}

	protected void postStatusUpdateEvent(StatusUpdateEvent e, Object additionalData) {}

	/**
	 * Called by Base Class to request whether Device supports power reporting functionallity.
	 */
	protected abstract int specificGetCapPowerReporting();

	/**
	 * Called by Base Class when DataEventEnabled is set, before the property value is changed.
	 */
	protected abstract void specificSetDataEventEnabled(boolean dataEventEnabled) throws JposException;

	/**
	 * Called by Base Class when DeviceEnabled takes effect.<br>
	 * Class needs to translate property value and interact with hardware (if that's necessary).
	 */
	protected abstract void specificSetDeviceEnabled(boolean deviceEnabled) throws JposException;

	/**
	 * Called by Base Class to request a device service description (used in getDeviceServiceDescription()
	 * implementation.
	 */
	protected abstract String specificGetDeviceServiceDescription();

	/**
	 * Called by Base Class to request the device service version.
	 */
	protected abstract int specificGetDeviceServiceVersion();

	/**
	 * Called by Base Class to request the output id of the device.
	 */
	protected abstract int specificGetOutputID();

	/**
	 * Called by Base Class to request the device's physical device description.
	 */
	protected abstract String specificGetPhysicalDeviceDescription();

	/**
	 * Called by Base Class to request the device's physical device name (e.g. TAROS, MICRON, 
	 * M4025, MK6000, ...). May depend on properties set in Open().
	 */
	protected abstract String specificGetPhysicalDeviceName();

	/**
	 * Called by Base Class when internal health check is requested (but only if device is opened/claimed/enabled).<br>
	 * Returns the CheckHealthText to be used in case the check was successful, raises
	 * exception if the check was not successful.
	 */
	protected abstract String specificCheckHealthInternal() throws JposException;

	/**
	 * Called by Base Class when external health check is requested (but only if device is opened/claimed/enabled).
	 * Returns the CheckHealthText to be used in case the check was successful, raises exception if the check was not
	 * successful.
	 */
	protected abstract String specificCheckHealthExternal() throws JposException;

	/**
	 * Called by Base Class when interactive health check is requested (but only if device is opened/claimed/enabled).
	 * Returns the CheckHealthText to be used in case the check was successful, raises exception if the check was not
	 * successful.
	 */
	protected abstract String specificCheckHealthInteractive() throws JposException;

	/**
	 * Called by Base Class when device shall clear all Inputs, after the queued input events were removed.
	 * Class must clear its input queue (if necessary). If the method raises
	 * an exception, the call fails and the JPOSException is send to the application.
	 */
	protected abstract void specificClearInput() throws JposException;

	/**
	 * Called by Base Class when device shall clear all Outputs. Class must clear its output queue (if necessary). If the method raises
	 * an exception, the call fails and the JPOSException is send to the application.
	 */
	protected abstract void specificClearOutput() throws JposException;

	/**
	 * Called by Base Class when device is going to be claimed. Class must perform a claim call (if
	 * necessary). A JposException is thrown to the application after an exception on return from this method.
	 */
	protected abstract void specificClaim(int timeout) throws JposException;

	/**
	 * Called by Base Class when device is going to be released. Class must perform a release call (if
	 * necessary). A JposException is thrown to the application after an exception on return from this method.
	 */
	protected abstract void specificRelease() throws JposException;

	/**
	 * Called by Base Class when device is going to be closed. Class must perform a close on os level (if necessary)
	 * after device was released and disabled. A JposException is thrown to the application after an
	 * exception on return from this method.
	 */
	protected abstract void specificClose() throws JposException;

	/**
	 * Called by Base Class when device is going to be opened. Class must perform a open on os level (if necessary).<br>
	 * properties (if there is a static configuration value which must be applied to the props in the class) must be set
	 * if an exception is thrown, the device will not be opened then.
	 * @param logicalDeviceName
	 *            The registered name for a device; it is the value supplied to EventCallbacks.
	 * @param ossc The
	 *            OSServiceConfiguration where the device service can query its configuration values.
	 */
	protected abstract void specificOpen(String logicalDeviceName, OSServiceConfiguration ossc) throws JposException;

	/**
	 * Provides the device service a place to receive direct command requests from an application.
	 */
	protected abstract void specificDirectIO(int command, int[] data, Object object) throws JposException;

	/**
	 * Gets the class name of the device service implementation. It is used in the trace output of open().
	 * @return a String containing the class name.
	 */
	protected abstract String specificGetClassName();

	/**
	 * Gets the class revision of the device service implementation. It is used in the trace output of open().
	 * @return a String containing the version.
	 */
	protected abstract String specificGetClassRevision();

	/**
	 * Provides the device service a place to return their proposed CIMGroupName for measurements.
	 */
	protected abstract String specificGetCIMGroupName();

	/**
	 * Provides the device service a place to return properties of nature device category.
	 */
	protected abstract int specificGetDeviceCategory();

	/**
	 * Provides the device service a place to return properties on CapCompareFirmwareVersion method.
	 */
	protected abstract boolean specificGetCapCompareFirmwareVersion();

	/**
	 * Provides the device service a place to return properties on CapUpdateFirmware method.
	 */
	protected abstract boolean specificGetCapUpdateFirmware();

	/**
	 * Provides the device service a place to return properties on CapStatisticsReporting method.
	 */
	protected abstract boolean specificGetCapStatisticsReporting();

	/**
	 * Provides the device service a place to return properties on specificGetCapUpdateStatistics method.
	 */
	protected abstract boolean specificGetCapUpdateStatistics();

	/**
	 * Called by Base Class when input properties shall be cleared (clear input data).
	 */
	protected abstract void specificClearInputProperties() throws JposException;

	/**
	 * Called by Base Class to compare firmware versions.
	 */
	protected abstract void specificCompareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

	/**
	 * Called by Base Class when firmware shall be updated.
	 */
	protected abstract void specificUpdateFirmware(String firmwareFileName) throws JposException;

	/**
	 * Called by Base Class when statistics has to be resetted.
	 */
	protected abstract void specificResetStatistics(String statisticsBuffer) throws JposException;

	/**
	 * Called by Base Class when statistics has to be retrieved.
	 */
	protected abstract void specificRetrieveStatistics(String[] statisticsBuffer) throws JposException;

	/**
	 * Called by Base Class when statistics has to be updated.
	 */
	protected abstract void specificUpdateStatistics(String statisticsBuffer) throws JposException;

	/**
	 * Get value of AutoDisable property.
	 */
	public final boolean getAutoDisable() throws JposException {
		return getBooleanProperty("AutoDisable", autoDisable, true, false, false);
	}

	/**
	 * Set value of AutoDisable property
	 */
	public final void setAutoDisable(boolean autoDisable) throws JposException {
		// AutoDisable requires only an open device. It takes effect on the next DataEvent queued.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("setAutoDisable(" + autoDisable + ") called");
			checkOpenedClaimedEnabled(true, false, false);
			this.autoDisable = autoDisable;
			if (traceUserMethodIsOn)
				traceUserMethod("setAutoDisable() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "setAutoDisable(): ");
		}
	}

	/**
	 * Get value of CapPowerReporting property. Read the returned capPowerReporting value only.
	 */
	public final int getCapPowerReporting() throws JposException {
		// Both branches return the same value; the constant variant only adds a readable name to
		// the trace.
		if (traceUserMethodIsOn) {
			return getConstIntProperty("CapPowerReporting", capPowerReporting,
					getAsString_PowerReporting(capPowerReporting), true, false, false);
		}
		else {
			return getIntProperty("CapPowerReporting", capPowerReporting, true, false, false);
		}
	}

	/**
	 * Get value of CheckHealthText property.
	 */
	public final String getCheckHealthText() throws JposException {
		return getStringProperty("CheckHealthText", checkHealthText, true, false, false);
	}

	/**
	 * Get value of Claimed property.
	 */
	public final boolean getClaimed() throws JposException {
		return getBooleanProperty("Claimed", claimed, true, false, false);
	}

	/**
	 * Get value of DataCount property.
	 */
	public final int getDataCount() throws JposException {
		return getIntProperty("DataCount", dataCount, true, false, false);
	}

	/**
	 * Retrieve data count from internal variable.
	 * @return number of DataEvent contained in event thread.
	 */
	protected final int internalGetDataCount() {
		// Subclasses get the count without tracing or state checks. It includes DataEvents that
		// are queued but not yet delivered.
		return dataCount;
	}

	/**
	 * Get value of DataEventEnabled property.
	 */
	public final boolean getDataEventEnabled() throws JposException {
		return getBooleanProperty("DataEventEnabled", dataEventEnabled, true, false, false);
	}

	/**
	 * Set value of DataEventEnabled property.
	 */
	public final void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		// DataEventEnabled requires only an open device, not a claim. The subclass is called
		// first, so if it throws, the property keeps its old value.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("setDataEventEnabled(" + dataEventEnabled + ") called");
			checkOpenedClaimedEnabled(true, false, false);
			specificSetDataEventEnabled(dataEventEnabled);
			this.dataEventEnabled = dataEventEnabled;
			// Enabling wakes the event thread, because held DataEvents and input ErrorEvents may
			// now be delivered. Disabling needs no wake-up, since every scan reads the flag.
			if (dataEventEnabled) {
				eventThread.wakeUp();
			}
			if (traceUserMethodIsOn)
				traceUserMethod("setDataEventEnabled() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "setDataEventEnabled(): ");
		}
	}

	/**
	 * Get value of DeviceEnabled property.
	 */
	public final boolean getDeviceEnabled() throws JposException {
		return getBooleanProperty("DeviceEnabled", deviceEnabled, true, false, false);
	}

	/**
	 * Set value of DeviceEnabled property. Upon request from application, provides a call to the underlying subclass
	 * services to allow a service to consummate user request.
	 */
	public final void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		try {
			if (traceUserMethodIsOn) {
				traceUserMethod("setDeviceEnabled(" + deviceEnabled + ") called");
			}
			// sharable devices need not be claimed:
			checkOpenedClaimedEnabled(true, !isSharable, false);

			// Only a change calls into the subclass. Enabling an enabled device, or disabling a
			// disabled one, only traces.
			if (this.deviceEnabled != deviceEnabled) {
				// Only process state changes

				if (deviceEnabled) {
					// While this flag is set, putEvent() accepts power reports even though
					// DeviceEnabled is still false. specificSetDeviceEnabled(true) can therefore
					// report the initial power state.
					isInDeviceEnabled = true;		// means: within setDeviceEnabled(true). Needed to broadcast power state changes
					// even if Device is not (yet) enabled.
					
					specificSetDeviceEnabled(true);

					// with PowerNotify enabled, the power state must be known after enabling
					if (powerNotify == JposConst.JPOS_PN_ENABLED && powerState == JposConst.JPOS_PS_UNKNOWN) {
						try {
							specificSetDeviceEnabled(false);		// turn it off again...
						} catch (JposException e) {}
						throw new JposException(JposConst.JPOS_E_FAILURE, "cannot determine PowerState (internal error)");
					}
					// If there is a pending powerstate already: forward it to eventthread, so that state is broadcast.

					this.deviceEnabled = true;
					// Power events queued during enabling were held back because DeviceEnabled was
					// false. This wake-up lets the event thread deliver them now.
					eventThread.wakeUp();			// wake up event thread in case there is a pending SUE_POWER_*, which needs to be broadcast 

					
					if (isCIMEnabled()) {
						addMonitoringEntry(1, 0, 3, "device is enabled", "");
					}
					
					isInDeviceEnabled = false;
				}
				else {
					// DeviceEnabled is cleared only after the subclass succeeds. If
					// specificSetDeviceEnabled(false) throws, the device stays enabled and
					// PowerState is kept. Queued StatusUpdateEvents stay held until the next
					// enable.
					specificSetDeviceEnabled(false);
					this.deviceEnabled = false;
					// a disabled device has an unknown power state
					powerState = JposConst.JPOS_PS_UNKNOWN;

					if (isCIMEnabled()) {
						addMonitoringEntry(1, 0, 4, "device is disabled", "");
					}
				}
			}

			if (traceUserMethodIsOn) {
				traceUserMethod("setDeviceEnabled() returns");
			}
		}
		catch (JposException je) {
			// The flag must not stay set after a failed enable. Otherwise later power reports
			// would be queued for a device that is not enabled.
			isInDeviceEnabled = false;		// it does no harm to make this false even if it was already
			traceAndThrowJposException(je, "setDeviceEnabled(): ");
		}
	}

	/**
	 * Retrieve DeviceEnabled from internal variable.
	 */
	protected final boolean internalGetDeviceEnabled() {
		return deviceEnabled;
	}

	/**
	 * Get value of DeviceServiceDescription property.
	 */
	public final String getDeviceServiceDescription() throws JposException {
		// A null description from the subclass is reported as an empty string, never as null.
		String ret = specificGetDeviceServiceDescription();
		if (ret == null)
			ret = "";

		return getStringProperty("DeviceServiceDescription", ret, true, false, false);
	}

	/**
	 * Get value of DeviceServiceVersion property.
	 */
	public final int getDeviceServiceVersion() throws JposException {
		return getIntProperty("DeviceServiceVersion", deviceServiceVersion, true, false, false);
	}

	/**
	 * Get value of FreezeEvents property.
	 */
	public final boolean getFreezeEvents() throws JposException {
		return getBooleanProperty("FreezeEvents", freezeEvents, true, false, false);
	}

	/**
	 * Set value of FreezeEvents property.
	 */
	public final void setFreezeEvents(boolean freezeEvents) throws JposException {
		// Freezing needs no wake-up, since the thread reads FreezeEvents on every pass.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("setFreezeEvents(" + freezeEvents + ") called");
			checkOpenedClaimedEnabled(true, false, false);
			this.freezeEvents = freezeEvents;
			if (!freezeEvents)
				eventThread.wakeUp();
			if (traceUserMethodIsOn)
				traceUserMethod("setFreezeEvents() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "setFreezeEvents(): ");
		}
	}

	/**
	 * Get value of OutputID property.
	 */
	public final int getOutputID() throws JposException {
		// OutputID is fetched from the subclass on every read, even when the state check then
		// fails.
		outputID = specificGetOutputID();
		return getIntProperty("OutputID", outputID, true, false, false);
	}

	/**
	 * Get value of PowerNotify property.
	 */
	public final int getPowerNotify() throws JposException {
		if (traceUserMethodIsOn) {
			return getConstIntProperty("PowerNotify", powerNotify, getAsString_PowerNotify(powerNotify), true, false,
					false);
		}
		else {
			return getIntProperty("PowerNotify", powerNotify, true, false, false);
		}
	}

	/**
	 * Set value of PowerNotify property.
	 */
	public final void setPowerNotify(int powerNotify) throws JposException {
		// PowerNotify can only change while the device is disabled. PN_ENABLED is refused when
		// CapPowerReporting is PR_NONE. Values other than the two PN_* constants give E_ILLEGAL.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("setPowerNotify(" + getAsString_PowerNotify(powerNotify) + ") called");
			checkOpenedClaimedEnabled(true, false, false);
			if (powerNotify != JposConst.JPOS_PN_DISABLED && powerNotify != JposConst.JPOS_PN_ENABLED)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter");
			if (deviceEnabled)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal since device is already enabled");
			if (capPowerReporting == JposConst.JPOS_PR_NONE && powerNotify == JposConst.JPOS_PN_ENABLED)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "is not supported");

			this.powerNotify = powerNotify;
			// With notification off there is no known power state, so PowerState returns to
			// PS_UNKNOWN.
			if (powerNotify == JposConst.JPOS_PN_DISABLED)
				powerState = JposConst.JPOS_PS_UNKNOWN;			// then there is no powerstate

			if (traceUserMethodIsOn)
				traceUserMethod("setPowerNotify() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "setPowerNotify(): ");
		}
	}

	/**
	 * Retrieve powerNotify On value from internal variable.
	 */
	protected final int internalGetPowerNotify() {
		return powerNotify;
	}

	/**
	 * Get value of PowerState property.
	 */
	public final int getPowerState() throws JposException {
		if (traceUserMethodIsOn) {
			return getConstIntProperty("PowerState", powerState, getAsString_PowerState(powerState), true, false, false);
		}
		else {
			return getIntProperty("PowerState", powerState, true, false, false);
		}
	}

	/**
	 * Create a new event to set the powerstate of the device service and fire it.<br> 
	 * The event is only broadcast if the powerstate changes.<br>  
	 * This method is left 'protected' because of the access restriction policy of Java (does not provide for 'friend/internal'),
	 * but it is <em>not</em> a public API! 
	 *
	 */
	protected final void setPowerState(int ps) throws JposException {
		if (ps != JposConst.JPOS_SUE_POWER_OFF 
				&& ps != JposConst.JPOS_SUE_POWER_OFFLINE 
				&& ps != JposConst.JPOS_SUE_POWER_ONLINE 
				&& ps != JposConst.JPOS_SUE_POWER_OFF_OFFLINE)
			logger.warn("setPowerState(): (internal method) WARNING called with invalid value=%d", new Integer(ps));
		else
			// create event and fire it. 
			putEvent(new StatusUpdateEvent(this, ps), null);
	}

	/**
	 * Get value of PhysicalDeviceDescription property.
	 */
	public final String getPhysicalDeviceDescription() throws JposException {
		String ret = specificGetPhysicalDeviceDescription();
		if (ret == null)
			ret = "";

		return getStringProperty("PhysicalDeviceDescription", ret, true, false, false);
	}

	/**
	 * Get value of PhysicalDeviceName property. <br>
	 * The value is provided by specificGetPhysicalDeviceName().
	 */
	public final String getPhysicalDeviceName() throws JposException {
		String ret = specificGetPhysicalDeviceName();
		if (ret == null)
			ret = "";

		return getStringProperty("PhysicalDeviceName", ret, true, false, false);
	}

	/**
	 * Get value of State property.
	 */
	public final int getState() throws JposException {
		if (traceUserMethodIsOn) {
			// State is the only property readable while closed. Its open check is switched off.
			return getConstIntProperty("State", state, getAsString_State(state), false, false, false);
		}
		else {
			return getIntProperty("State", state, false, false, false);
		}
	}

	/**
	 * Get the current value of property 'State' (= JPOS device state). Can be used internal only(!).
	 */
	protected final int internalGetState() {
		return state;
	}

	/**
	 * Set the current value of property 'State' (= JPOS device state). Only IDLE, BUSY and ERROR are accepted.
	 */
	protected final void setState(int s) {
		// CLOSED cannot be set here; only close() does that. Any value other than IDLE, BUSY or
		// ERROR is ignored without an error.
		if (s == JposConst.JPOS_S_IDLE || s == JposConst.JPOS_S_BUSY || s == JposConst.JPOS_S_ERROR)
			state = s;
	}

	/**
	 * Return true if current JPOS state is IDLE
	 */
	protected final boolean isStateIdle() {
		return state == JposConst.JPOS_S_IDLE;
	}

	/**
	 * Return true if current JPOS state is BUSY
	 */
	protected final boolean isStateBusy() {
		return state == JposConst.JPOS_S_BUSY;
	}

	/**
	 * Get value of CapCompareFirmwareVersion property.
	 */
	public final boolean getCapCompareFirmwareVersion() throws JposException {
		return getBooleanProperty("CapCompareFirmwareVersion", capCompareFirmwareVersion, true, false, false);
	}

	/**
	 * Get value of CapUpdateFirmware property.
	 */
	public final boolean getCapUpdateFirmware() throws JposException {
		return getBooleanProperty("CapUpdateFirmware", capUpdateFirmware, true, false, false);
	}

	/**
	 * Get value of CapStatisticsReporting property.
	 */
	public final boolean getCapStatisticsReporting() throws JposException {
		return getBooleanProperty("CapStatisticsReporting", capStatisticsReporting, true, false, false);
	}

	/**
	 * Get value of CapUpdateStatistics property.
	 */
	public final boolean getCapUpdateStatistics() throws JposException {
		return getBooleanProperty("CapUpdateStatistics", capUpdateStatistics, true, false, false);
	}

	/**
	 * Performs the health check of the given level (device must be opened, claimed unless sharable, and enabled).
	 */
	public final void checkHealth(int level) throws JposException {
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("checkHealth(level=" + getAsString_CheckHealthLevel(level) + ") called");
			// A health check needs an open and enabled device, and a claim unless the device is
			// sharable.
			checkOpenedClaimedEnabled(true, !isSharable, true);

			switch (level) {
			case JposConst.JPOS_CH_INTERNAL: {
				checkHealthText = specificCheckHealthInternal();
			}
				break;
			case JposConst.JPOS_CH_EXTERNAL: {
				checkHealthText = specificCheckHealthExternal();
			}
				break;
			case JposConst.JPOS_CH_INTERACTIVE: {
				checkHealthText = specificCheckHealthInteractive();
			}
				break;
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter");
			}
			// A null result from the subclass is shown as "<null>", so CheckHealthText is never
			// null after a successful check.
			if (checkHealthText == null)
				checkHealthText = "<null>";
			if (traceUserMethodIsOn)
				traceUserMethod("checkHealth() returns");
		}
		catch (JposException je) {
			// Every failure, including an invalid level or a failed state check, replaces
			// CheckHealthText with "Health check failed: " and the message.
			checkHealthText = "Health check failed: " + je.getMessage();
			traceAndThrowJposException(je, "checkHealth(): ");
		}
	}

	/**
	 * Claims the device. The derived class is only called if the device is not claimed yet.
	 */
	public final void claim(int timeout) throws JposException {
		// claim() on an already claimed device succeeds without calling the subclass. Claimed
		// becomes true only after specificClaim() returns.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("claim(timeout = " + timeout + ") called");
			checkOpenedClaimedEnabled(true, false, false);			// claim is allowed on open AND on claim (meaning: Re-CLaimable) 
			// JPOS_FOREVER is the only negative timeout accepted; any other negative value is
			// rejected.
			if (timeout < 0 && timeout != JposConst.JPOS_FOREVER)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "claim(): invalid parameter");
			if (!claimed) {
				// forward only if ADS wasn't claimed before
				specificClaim(timeout);

				claimed = true;
			}
			if (traceUserMethodIsOn)
				traceUserMethod("claim() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "claim(): ");
		}
	}

	/**
	 * Get the current value of property 'Claimed' (= JPOS device state). Can be used internal only(!).
	 */
	protected final boolean internalGetClaimed() {
		return claimed;
	}

	/**
	 * Clears the input of the device: removes queued input events, then calls specificClearInput().
	 */
	public final void clearInput() throws JposException {
		// Queued DataEvents and input ErrorEvents are dropped before specificClearInput() runs. If
		// the subclass then throws, those events are already gone.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("clearInput() called");
			
			// sharable devices need not be claimed:
			checkOpenedClaimedEnabled(true, !isSharable, false);

			// CLear event queue from input data
			eventThread.clearInputEvents();
			logger.debug("input events cleared");
			specificClearInput();
			
			if (traceUserMethodIsOn)
				traceUserMethod("clearInput() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "clearInput(): ");
		}
	}

	/**
	 * Clears the output of the device: removes queued output error events, then calls specificClearOutput().
	 */
	public final void clearOutput() throws JposException {
		// Only queued output ErrorEvents are dropped; OutputCompleteEvents still reach the
		// application.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("clearOutput() called");
			checkOpenedClaimedEnabled(true, !isSharable, false);

			// CLear event queue from output data
			eventThread.clearOutputEvents();
			logger.debug("output events cleared");
			specificClearOutput();
			if (traceUserMethodIsOn)
				traceUserMethod("clearOutput() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "clearOutput(): ");
		}
	}

	/**
	 * Closes the device. An enabled device is disabled and a claimed device is released first.
	 */
	public final void close() throws JposException {
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("close() called");
			// close() on a closed device fails with E_ILLEGAL. Errors from the steps below are
			// wrapped as E_FAILURE, with the original codes and message in the text.
			if (state == JposConst.JPOS_S_CLOSED) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "device already closed");
			}
			// The device is disabled here, before release(). release() only disables non-sharable
			// devices, and an enabled sharable device might not be claimed at all.
			if (deviceEnabled) {
				try {
					setDeviceEnabled(false);
				}
				catch (JposException je) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"disabling device failed: exception(" + je.getErrorCode() + ", "
									+ je.getErrorCodeExtended() + ", " + je.getMessage() + ")", je);
				}
			}
			if (claimed) {
				try {
					release();
				}
				catch (JposException je) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"releasing device failed: exception(" + je.getErrorCode() + ", "
									+ je.getErrorCodeExtended() + ", " + je.getMessage() + ")", je);
				}
			}
			// now device is disabled and released, so specific class may close it
			specificClose();
			stopEventThread();

			// The "closed" CIM entry is written before the adapter is disposed, because
			// addMonitoringEntry() does nothing once jcim is null.
			state = JposConst.JPOS_S_CLOSED;
			if (isCIMEnabled()) {
				addMonitoringEntry(1, 0, 2, "device is closed", "");
			}

			// clean up of CIM resources
			if (jcim != null) {		// dispose only if initialized
				jcim.dispose();
				jcim = null;
			}

			if (traceUserMethodIsOn)
				traceUserMethod("close() returns");
		}
		catch (JposException jec) {
			traceAndThrowJposException(jec, "close(): ");
		}
	}

	/**
	 * directIO is a JAVA JPOS method used to communicate directly with the device. The effect of this call is
	 * device-specific.
	 */
	public final void directIO(int command, int[] data, Object obj) throws JposException {
		// directIO() has no open, claim or enable check. specificDirectIO() receives the call in
		// any state.
		try {
			if (traceUserMethodIsOn)
				traceUserMethod("directIO(command=" + command + ", ...) called");
			
			specificDirectIO(command, data, obj);
			
			if (traceUserMethodIsOn)
				traceUserMethod("directIO() returns");
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "directIO(): ");
		}
	}

	/**
	 * Attempts to open the device. 
	 */
	public final void open(String logicalDeviceName, EventCallbacks cb) throws JposException {

		// Subclasses must call initializeTrace() before open(). Without a logger even the error
		// path cannot trace.
		if (logger == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"open(): DeviceService Constructor does not called ADSBase0113.initializeTrace(...)");
		}

		if (traceUserMethodIsOn) {
			traceUserMethod("open(logicalDeviceName = " + logicalDeviceName + ") called");
			traceUserMethod("open() using ADSBase0113"
					+ ", revision = " + commonGetRevision());
			traceUserMethod("open() using " + specificGetClassName() + ", revision = "
					+ specificGetClassRevision());
		}

		// traceAndThrowJposException() always throws, so each failed check ends open() here.
		if (state != JposConst.JPOS_S_CLOSED) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "device already opened"));
		}
		if (logicalDeviceName == null || logicalDeviceName.length() < 1) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'logicalDeviceName'"));
		}

		try {
			// get device category
			getValidatedDeviceCategory();
			try {
				ossc = new OSServiceConfiguration("service." + deviceCategory + "." + logicalDeviceName);
				traceUserMethod("open(" + logicalDeviceName + ", ..) called with following configuration "
						+ ossc.getJposEntry().toString());
			}
			catch (Exception e) {
				// Any exception while reading the configuration, including runtime ones, becomes
				// E_FAILURE, and the device stays closed.
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"cannot get configuration for service." + deviceCategory + "." + logicalDeviceName);
			}
			
			// get reference to JAVA CIMAdapter (for DMI data inventory/monitoring)
			// This method must be called AFTER the configuration was read above
			initializeCIM(specificGetCIMGroupName(), logicalDeviceName, ossc);

			// jposVersion is mandatory and must match exactly, as "1.N" with N from 5 to 20. It is
			// stored as 100 + N, so "1.13" gives 113. "1.4", "1.013" or "1.13 " make open() fail.
			String val = ossc.getValue("jposVersion");
			if (val == null) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "cannot get property value for service."
						+ deviceCategory + "." + "jposVersion");
			}

			if (val.compareTo("1.5") == 0) {
				jposVersion = 105;
			}
			else if (val.compareTo("1.6") == 0) {
				jposVersion = 106;
			}
			else if (val.compareTo("1.7") == 0) {
				jposVersion = 107;
			}
			else if (val.compareTo("1.8") == 0) {
				jposVersion = 108;
			}
			else if (val.compareTo("1.9") == 0) {
				jposVersion = 109;
			}
			else if (val.compareTo("1.10") == 0) {
				jposVersion = 110;
			}
			else if (val.compareTo("1.11") == 0) {
				jposVersion = 111;
			}
			else if (val.compareTo("1.12") == 0) {
				jposVersion = 112;
			}
			else if (val.compareTo("1.13") == 0) {
				jposVersion = 113;
			}
			else if (val.compareTo("1.14") == 0) {
				jposVersion = 114;
			}
			else if (val.compareTo("1.15") == 0) {
				jposVersion = 115;
			}
			else if (val.compareTo("1.16") == 0) {
				jposVersion = 116;
			}
			else if (val.compareTo("1.17") == 0) {
				jposVersion = 117;
			}
			else if (val.compareTo("1.18") == 0) {
				jposVersion = 118;
			}
			else if (val.compareTo("1.19") == 0) {
				jposVersion = 119;
			}
			else if (val.compareTo("1.20") == 0) {
				jposVersion = 120;
			}
			else {
				throw new JposException(JposConst.JPOS_E_FAILURE, "unsupported value for service." + deviceCategory
						+ "." + "jposVersion");
			}
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "open(): ");
		}

		try {
			// The callbacks are set before the thread starts, because run() fires through them.
			// The thread starts before specificOpen(), so events put during specificOpen() already
			// have a queue.
			callbacks = cb;
			startEventThread(logicalDeviceName);
			
			// If specificOpen() fails, specificClose() is not called on this path. Only the event
			// thread and the CIM adapter are released, and state stays CLOSED.
			try { 
				specificOpen(logicalDeviceName, ossc);				// let derived class open
			}
			catch (JposException je) {
				// open failed: stop event thread

				stopEventThread();

				// clean up of CIM resources
				if (jcim != null) {
					// cimInitialized stays true after this dispose. A later open() of the same
					// instance therefore runs without a CIM adapter. The same applies after
					// close().
					jcim.dispose();
					jcim = null;
				}

				throw je;
			}

			// These defaults are applied after specificOpen(). Any of these fields set inside
			// specificOpen() is overwritten, including a PowerState reported there.
			try {
				// set J.Pos properties to defaults (valid according to J.Pos spec)
				autoDisable = false;
				capPowerReporting = getValidatedCapPowerReporting();
				claimed = false;
				dataCount = 0;
				dataEventEnabled = false;
				deviceEnabled = false;
				freezeEvents = false;
				powerNotify = JposConst.JPOS_PN_DISABLED;
				powerState = JposConst.JPOS_PS_UNKNOWN;

				// BaseCLass gets device service settings from derived class
				deviceServiceVersion = specificGetDeviceServiceVersion();
				state = JposConst.JPOS_S_IDLE;
				// further initializations
				capCompareFirmwareVersion = specificGetCapCompareFirmwareVersion();
				capUpdateFirmware = specificGetCapUpdateFirmware();
				capStatisticsReporting = specificGetCapStatisticsReporting();
				// CapUpdateStatistics is only asked for when statistics reporting is supported.
				// Otherwise it is forced to false.
				capUpdateStatistics = capStatisticsReporting ? specificGetCapUpdateStatistics() : false;

				if (isCIMEnabled()) {
					addMonitoringEntry(1, 0, 1, "device is open", "");
				}
			}
			catch (JposException je) {
				// ensure that SpecificClose is called to release resources
				try { specificClose(); } catch (JposException e) {}
				
				stopEventThread();		// clean up threading resources

				// clean up of CIM resources
				if (jcim != null) {
					jcim.dispose();
					jcim = null;
				}

				// fire exception for device not opened
				throw je;
			}
		}
		catch (JposException jec) {
			traceAndThrowJposException(jec, "open(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("open() returns");
	}

	/**
	 * Release (Un-claim) device on application's request.
	 */
	public final void release() throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("release() called.");

		try {
			// release() needs a claim even for sharable devices.
			checkOpenedClaimedEnabled(true, true, false);
			// Only non-sharable devices are disabled here, while Claimed is still true, because
			// setDeviceEnabled() checks the claim for them. A sharable device may stay enabled
			// after release.
			if (deviceEnabled && !isSharable) {
				try {
					setDeviceEnabled(false);
				}
				catch (JposException je) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"disabling device failed: exception(" + je.getErrorCode() + ", "
									+ je.getErrorCodeExtended() + ", " + je.getMessage() + ")", je);
				}
			}
			// Claimed stays true if specificRelease() throws.
			specificRelease();
			claimed = false;
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "release(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("release() returns.");
	}

	/**
	 * Clear all input properties (device must be opened and claimed unless sharable).
	 */
	public final void clearInputProperties() throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("clearInputProperties() called.");

		try {
			
			// sharable devices need not be claimed:
			checkOpenedClaimedEnabled(true, !isSharable, false);
			
			specificClearInputProperties();
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "clearInputProperties(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("clearInputProperties() returns.");
	}

	/**
	 * Compare firmware version.
	 */
	public final void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("compareFirmwareVersion(firmwareFileName='" + firmwareFileName + "', ...) called.");

		try {
			checkOpenedClaimedEnabled(true, !isSharable, true);
			if (firmwareFileName == null || firmwareFileName.length() < 1)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'firmwareFileName'");
			// At least one result slot is required, because the trace after success reads
			// result[0].
			if (result == null || result.length < 1)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'result'");

			// The capability is checked after the parameters, so an invalid argument gives
			// E_ILLEGAL even when comparing is not supported.
			if (!capCompareFirmwareVersion)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "is not supported (capCompareFirmwareVersion==false)");

			specificCompareFirmwareVersion(firmwareFileName, result);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "compareFirmwareVersion(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("compareFirmwareVersion() returns " + getAsString_CompareFWVersionResult(result[0]));
	}

	/**
	 * Update firmware.
	 */
	public final void updateFirmware(String firmwareFileName) throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("updateFirmware(firmwareFileName='" + firmwareFileName + "') called.");

		try {
			checkOpenedClaimedEnabled(true, !isSharable, true);
			if (firmwareFileName == null || firmwareFileName.length() < 1)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'firmwareFileName'");

			if (!capUpdateFirmware)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "is not supported (capUpdateFirmware==false)");

			specificUpdateFirmware(firmwareFileName);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "updateFirmware(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("updateFirmware() returns.");
	}

	/**
	 * Reset statistics.
	 */
	public final void resetStatistics(String statisticsBuffer) throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("resetStatistics(statisticsBuffer='" + statisticsBuffer + "') called.");

		try {
			checkOpenedClaimedEnabled(true, !isSharable, true);
			if (statisticsBuffer == null)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'statisticsBuffer'");

			// Reset and update need both capabilities, while retrieve needs only
			// CapStatisticsReporting. An empty buffer string is accepted here.
			if (!capStatisticsReporting || !capUpdateStatistics)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"is not supported (capStatisticsReporting==false || capUpdateStatistics==false)");

			specificResetStatistics(statisticsBuffer);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "resetStatistics(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("resetStatistics() returns.");
	}

	/**
	 * Retrieve statistics.
	 */
	public final void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		if (traceUserMethodIsOn) {
			if (statisticsBuffer != null && statisticsBuffer.length >= 1 && statisticsBuffer[0] != null)
				traceUserMethod("retrieveStatistics(statisticsBuffer='" + statisticsBuffer[0] + "') called.");
			else
				traceUserMethod("retrieveStatistics(...) called.");
		}

		try {
			checkOpenedClaimedEnabled(true, !isSharable, true);
			// The buffer array must hold a non-null first element, which is passed in to the
			// subclass.
			if (statisticsBuffer == null || statisticsBuffer.length < 1 || statisticsBuffer[0] == null)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'statisticsBuffer'");

			if (!capStatisticsReporting)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "is not supported (capStatisticsReporting==false)");

			specificRetrieveStatistics(statisticsBuffer);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "retrieveStatistics(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("retrieveStatistics() returns.");
	}

	/**
	 * Update statistics.
	 */
	public final void updateStatistics(String statisticsBuffer) throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("updateStatistics(statisticsBuffer='" + statisticsBuffer + "') called.");

		try {
			checkOpenedClaimedEnabled(true, !isSharable, true);
			if (statisticsBuffer == null)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'statisticsBuffer'");

			if (!capStatisticsReporting || !capUpdateStatistics)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"is not supported (capStatisticsReporting==false || capUpdateStatistics==false)");

			specificUpdateStatistics(statisticsBuffer);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "updateStatistics(): ");
		}

		if (traceUserMethodIsOn)
			traceUserMethod("updateStatistics() returns.");
	}

	/**
	 * Validates the value returned by specificGetCapPowerReporting() (e.g. inside open())
	 */
	private int getValidatedCapPowerReporting() throws JposException {
		// validate
		int ret = specificGetCapPowerReporting();

		// An out-of-range CapPowerReporting from the subclass makes open() fail. It is never
		// clamped to a valid value.
		if (ret != JposConst.JPOS_PR_NONE && ret != JposConst.JPOS_PR_STANDARD && ret != JposConst.JPOS_PR_ADVANCED) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Programming Error of Device Service: invalid initialization of CapPowerReporting");
		}
		// return the (base-)class capPowerReporting property
		return ret;
	}

	/**
	 * Determine device category and set category name and input/output/sharable flags accordingly.
	 */
	private void getValidatedDeviceCategory() throws JposException {
		// This sets the input, output and sharable flags that drive event delivery and claim
		// checks. It also sets the name used in the configuration key.
		int ret = specificGetDeviceCategory();
		switch (ret) {
			case DEV_CAT_BUMB_BAR:
				isOutputDevice = true;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "BumpBar";
				break;
			case DEV_CAT_BELT:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "Belt";
				break;
			case DEV_CAT_BILL_ACCEPTOR:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "BillAcceptor";
				break;
			case DEV_CAT_BILL_DISPENSER:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "BillDispenser";
				break;
			case DEV_CAT_BIOMETRICS:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "Biometrics";
				break;
			case DEV_CAT_CASH_CHANGER:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "CashChanger";
				break;
			case DEV_CAT_CASH_DRAWER:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = true;
				deviceCategory = "CashDrawer";
				break;
			case DEV_CAT_CAT:
				isOutputDevice = true;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "CAT";
				break;
			case DEV_CAT_CHECK_SCANNER:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "CheckScanner";
				break;
			case DEV_CAT_COIN_ACCEPTOR:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "CoinAcceptor";
				break;
			case DEV_CAT_COIN_DISPENSER:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "CoinDispenser";
				break;
			case DEV_CAT_ELECTRONIC_JOURNAL:
				isOutputDevice = true;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "ElectronicJournal";
				break;
			case DEV_CAT_ELECTRONIC_VALUE_RW:
				isOutputDevice = true;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "ElectronicValueRW";
				break;
			case DEV_CAT_FISCAL_PRINTER:
				isOutputDevice = true;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "FiscalPrinter";
				break;
			case DEV_CAT_GATE:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = true;
				deviceCategory = "Gate";
				break;
			case DEV_CAT_HARD_TOTALS:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = true;
				deviceCategory = "HardTotals";
				break;
			case DEV_CAT_IMAGE_SCANNER:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "ImageScanner";
				break;
			case DEV_CAT_ITEM_DISPENSER:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "ItemDispenser";
				break;
			case DEV_CAT_KEYLOCK:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = true;
				deviceCategory = "Keylock";
				break;
			case DEV_CAT_LIGHTS:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "Lights";
				break;
			case DEV_CAT_LINE_DISPLAY:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "LineDisplay";
				break;
			case DEV_CAT_MICR:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "MICR";
				break;
			case DEV_CAT_MOTION_SENSOR:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = true;
				deviceCategory = "MotionSensor";
				break;
			case DEV_CAT_MSR:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "MSR";
				break;
			case DEV_CAT_PINPAD:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "PINPad";
				break;
			case DEV_CAT_POINTCARD_READER_WRITER:
				isOutputDevice = true;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "PointCardRW";
				break;
			case DEV_CAT_POS_KEYBOARD:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "POSKeyboard";
				break;
			case DEV_CAT_POS_POWER:
				isOutputDevice = false;
				isInputDevice = false;
				isSharable = true;
				deviceCategory = "POSPower";
				break;
			case DEV_CAT_POS_PRINTER:
				isOutputDevice = true;
				isInputDevice = false;
				isSharable = false;
				deviceCategory = "POSPrinter";
				break;
			case DEV_CAT_REMOTE_ORDER_DISPLAY:
				isOutputDevice = true;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "RemoteOrderDisplay";
				break;
			case DEV_CAT_RFID_SCANNER:
				isOutputDevice = true;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "RFIDScanner";
				break;
			case DEV_CAT_SCALE:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "Scale";
				break;
			case DEV_CAT_SCANNER:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "Scanner";
				break;
			case DEV_CAT_SIGNATURE_CAPTURE:
				isOutputDevice = false;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "SignatureCapture";
				break;
			case DEV_CAT_SMARTCARD_READER_WRITER:
				isOutputDevice = true;
				isInputDevice = true;
				isSharable = false;
				deviceCategory = "SmartCardRW";
				break;
			case DEV_CAT_TONE_INDICATOR:
				isOutputDevice = true;
				isInputDevice = false;
				isSharable = true;
				deviceCategory = "ToneIndicator";
				break;
			default:
				// An unknown code fails open() before any configuration is read. iDeviceCategory
				// is assigned only after a valid code.
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid or unsupported device category");
		}
		// assign 2nd copy of value
		iDeviceCategory = ret;
	}

	/**
	 * Returns the revision of this ADSBase class, taken from its SVN revision string.
	 */
	public final String commonGetRevision() {
		// The revision is taken from the SVN_REVISION keyword string, so that string's format must
		// stay as StringHelper expects.
		return "" + StringHelper.getVersionFromSVNRevision(SVN_REVISION);
	}

	/**
	 * Returns the JavaPOS version read from the configuration in open() (e.g. 113 for 1.13).
	 */
	protected final int getConfiguredJposVersion() {
		// This stays 105 until open() has read jposVersion from the configuration.
		return jposVersion;
	}

	/**
	 * Create the library logger of this service.
	 * @param loggerName
	 *            The name of the logger
	 */
	protected final void initializeTrace(String loggerName) {
		// create the logger only once
		if (logger == null) {
			// A second call keeps the first logger, so the name cannot be changed later.
			logger = WNLibLoggerFactory.getLogger(loggerName);
		}
	}

	/**
	 * Internal method, which creates a JposException from e with msgPrefix and then calls traceAndThrowJposException(...)
	 */
	protected final void traceAndThrowJposException(JposException je, String msgPrefix) throws JposException {
		// The error codes are kept and the original is nested. When one public method calls
		// another, as close() calls setDeviceEnabled(), the error is logged at each level and the
		// prefixes stack.
		traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), msgPrefix
				+ je.getMessage(), je));		// nested exception information was passed
	}

	/**
	 * Internal method, which throws a JposException. <br> It is used every time WNDSBase wants to
	 * throw a JposException or rethrow a catched java exception to the application using the service. 
	 */
	protected final void traceAndThrowJposException(JposException je) throws JposException {
		// Every exception passed here is logged as an error and, with CIM on, also recorded as a
		// CIM entry. This includes failed property reads.
		logger.error("JposException: errorCode=%s, errorCodeExtended=%s, message=%s", new Object[] {
				getAsString_JPOSErrorCode(je.getErrorCode()),
				getAsString_JPOSErrorCodeExtended(je.getErrorCodeExtended()), je.getMessage() });

		if (isCIMEnabled()) {
			addMonitoringEntry(4, je.getErrorCode(), je.getErrorCodeExtended(), "JposException thrown", je.getMessage());
		}

		// This method always throws, which callers rely on to leave the method.
		throw je;
	}

	/**
	 * internal get for a property with type boolean. 
	 */
	protected final boolean getBooleanProperty(String name, boolean value, boolean needsOpen, boolean needsClaim,
			boolean needsEnable) throws JposException {
		// value is read by the caller before the state check. The check only decides whether it is
		// returned or an exception is thrown.
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() called");
		try {
			checkOpenedClaimedEnabled(needsOpen, needsClaim, needsEnable);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "get" + name + "(): ");
		}
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() returns " + value);

		return value;
	}

	/**
	 * internal get for a property with type int
	 */
	protected final int getIntProperty(String name, int value, boolean needsOpen, boolean needsClaim,
			boolean needsEnable) throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() called");
		try {
			checkOpenedClaimedEnabled(needsOpen, needsClaim, needsEnable);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "get" + name + "(): ");
		}
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() returns " + value);

		return value;
	}

	/**
	 * internal get for a property of type int which represents a constant.<br> 
	 * The valueAsString parameter is only used in the logging output.
	 */
	protected final int getConstIntProperty(String name, int value, String valueAsString, boolean needsOpen,
			boolean needsClaim, boolean needsEnable) throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() called");
		try {
			checkOpenedClaimedEnabled(needsOpen, needsClaim, needsEnable);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "get" + name + "(): ");
		}
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() returns " + value + (valueAsString == null ? "" : " (=" + valueAsString + ")"));

		return value;
	}

	/**
	 * internal get for a property with type String
	 */
	protected final String getStringProperty(String name, String value, boolean needsOpen, boolean needsClaim,
			boolean needsEnable) throws JposException {
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() called");
		try {
			checkOpenedClaimedEnabled(needsOpen, needsClaim, needsEnable);
		}
		catch (JposException je) {
			traceAndThrowJposException(je, "get" + name + "(): ");
		}
		if (traceUserMethodIsOn)
			traceUserMethod("get" + name + "() returns \"" + value + "\"");

		return value;
	}

	/**
	 * Check if user method trace is enabled.
	 */
	protected final boolean traceUserMethodIsOn() {
		return traceUserMethodIsOn;
	}

	/**
	 * Trace user method call.
	 */
	protected final void traceUserMethod(String msg) {
		logger.debug(msg);
	}

	/**
	 * Checks whether device is opened/claimed/enabled. Throws JposException (JPOS_E_XXX) on failure.
	 * @param needsOpen
	 *            Check for OPENED state of the device
	 * @param needsClaim
	 *            Check for CLAIMED state of the device
	 * @param needsEnable
	 *            Check for ENABLED state of the device
	 */
	protected void checkOpenedClaimedEnabled(boolean needsOpen, boolean needsClaim, boolean needsEnable)
			throws JposException {
		// The checks run in order open, claim, enable, so a closed device reports E_CLOSED even
		// when claim or enable are also missing.
		if (needsOpen) {
			if (state == JposConst.JPOS_S_CLOSED) {
				throw new JposException(JposConst.JPOS_E_CLOSED, "device not opened");
			}
		}
		if (needsClaim) {
			if (!claimed) {
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed");
			}
		}
		if (needsEnable) {
			if (!deviceEnabled) {
				throw new JposException(JposConst.JPOS_E_DISABLED, "device not enabled");
			}
		}
	}

	/********************************************************************************************
	 * getAsString_XXX-Functions FOR OPOS API CONSTANTS
	 ********************************************************************************************/

	/**
	 * Returns string name of jOPS JPOSErrorCode. Does not cover class specific errorCodeExtended!
	 * @param e
	 *            error code to be mapped
	 * @return Readable string name
	 */
	public final String getAsString_JPOSErrorCode(int e) {
		switch (e) {
			case JposConst.JPOS_SUCCESS:
				return "JPOS_SUCCESS";
			case JposConst.JPOS_E_ILLEGAL:
				return "JPOS_E_ILLEGAL";
			case JposConst.JPOS_E_CLOSED:
				return "JPOS_E_CLOSED";
			case JposConst.JPOS_E_CLAIMED:
				return "JPOS_E_CLAIMED";
			case JposConst.JPOS_E_NOTCLAIMED:
				return "JPOS_E_NOTCLAIMED";
			case JposConst.JPOS_E_NOSERVICE:
				return "JPOS_E_NOSERVICE";
			case JposConst.JPOS_E_TIMEOUT:
				return "JPOS_E_TIMEOUT";
			case JposConst.JPOS_E_DISABLED:
				return "JPOS_E_DISABLED";
			case JposConst.JPOS_E_BUSY:
				return "JPOS_E_BUSY";
			case JposConst.JPOS_E_FAILURE:
				return "JPOS_E_FAILURE";
			case JposConst.JPOS_E_NOHARDWARE:
				return "JPOS_E_NOHARDWARE";
			case JposConst.JPOS_E_DEPRECATED:
				return "JPOS_E_DEPRECATED";
			case JposConst.JPOS_E_EXTENDED:
				return "JPOS_E_EXTENDED";
			case JposConst.JPOS_E_NOEXIST:
				return "JPOS_E_NOEXIST";
			case JposConst.JPOS_E_EXISTS:
				return "JPOS_E_EXISTS";
			case JposConst.JPOS_E_OFFLINE:
				return "JPOS_E_OFFLINE";
			default:
				return "" + e + " (unknown value)";
		}
	}

	/**
	 * Returns string name of jOPS JPOSErrorCodeExtended. Statistics and firmware codes are mapped for all devices,
	 * other codes depending on the device category of the opened device, since extended error codes have device
	 * specific meanings!
	 * @param e
	 *            extended error code to be mapped
	 * @return Readable string name
	 */
	public final String getAsString_JPOSErrorCodeExtended(int e) {
		// Codes 280 to 282 are named the same for every category and are checked first.
		switch (e) {
			case 280:
				return "JPOS_ESTATS_ERROR";
			case 281:
				return "JPOS_EFIRMWARE_BAD_FILE";
			case 282:
				return "JPOS_ESTATS_DEPENDENCY";
			default:
				// Other codes depend on the opened category, so the same number gets different
				// names. Example: 201 is "JPOS_EMSR_START" on an MSR and "JPOS_EPPAD_BAD_KEY" on a
				// PINPad. Before the first open, iDeviceCategory is -1 and only the number is
				// returned.
				switch (iDeviceCategory) {
					case DEV_CAT_CASH_CHANGER:
						switch (e) {
							case 201:
								return "JPOS_ECHAN_OVERDISPENSE";
							default:
								break;
						}
						break;
					case DEV_CAT_CAT:
						switch (e) {
							case 1:
								return "JPOS_ECAT_CENTERERROR";
							case 90:
								return "JPOS_ECAT_COMMANDERROR";
							case 91:
								return "JPOS_ECAT_RESET";
							case 92:
								return "JPOS_ECAT_COMMUNICATIONERROR";
							case 200:
								return "JPOS_ECAT_DAILYLOGOVERFLOW";
							case 201:
								return "JPOS_ECAT_DEFICIENT";
							case 202:
								return "JPOS_ECAT_OVERDEPOSIT";
							default:
								break;
						}
						break;
					case DEV_CAT_CHECK_SCANNER:
						switch (e) {
							case 201:
								return "JPOS_ECHK_NOCHECK";
							case 202:
								return "JPOS_ECHK_CHECK";
							case 203:
								return "JPOS_ECHK_NOROOM";
							default:
								break;
						}
						break;
					case DEV_CAT_FISCAL_PRINTER:
						switch (e) {
							case 201:
								return "JPOS_EFPTR_COVER_OPEN";
							case 202:
								return "JPOS_EFPTR_JRN_EMPTY";
							case 203:
								return "JPOS_EFPTR_REC_EMPTY";
							case 204:
								return "JPOS_EFPTR_SLP_EMPTY";
							case 205:
								return "JPOS_EFPTR_SLP_FORM";
							case 206:
								return "JPOS_EFPTR_MISSING_DEVICES";
							case 207:
								return "JPOS_EFPTR_WRONG_STATE";
							case 208:
								return "JPOS_EFPTR_TECHNICAL_ASSISTANCE";
							case 209:
								return "JPOS_EFPTR_CLOCK_ERROR";
							case 210:
								return "JPOS_EFPTR_FISCAL_MEMORY_FULL";
							case 211:
								return "JPOS_EFPTR_FISCAL_MEMORY_DISCONNECTED";
							case 212:
								return "JPOS_EFPTR_FISCAL_TOTALS_ERROR";
							case 213:
								return "JPOS_EFPTR_BAD_ITEM_QUANTITY";
							case 214:
								return "JPOS_EFPTR_BAD_ITEM_AMOUNT";
							case 215:
								return "JPOS_EFPTR_BAD_ITEM_DESCRIPTION";
							case 216:
								return "JPOS_EFPTR_RECEIPT_TOTAL_OVERFLOW";
							case 217:
								return "JPOS_EFPTR_BAD_VAT";
							case 218:
								return "JPOS_EFPTR_BAD_PRICE";
							case 219:
								return "JPOS_EFPTR_BAD_DATE";
							case 220:
								return "JPOS_EFPTR_NEGATIVE_TOTAL";
							case 221:
								return "JPOS_EFPTR_WORD_NOT_ALLOWED";
							case 222:
								return "JPOS_EFPTR_BAD_LENGTH";
							case 223:
								return "JPOS_EFPTR_MISSING_SET_CURRENCY";
							case 224:
								return "JPOS_EFPTR_DAY_END_REQUIRED";
							default:
								break;
						}
						break;
					case DEV_CAT_HARD_TOTALS:
						switch (e) {
							case 201:
								return "JPOS_ETOT_NOROOM";
							case 202:
								return "JPOS_ETOT_VALIDATION";
							default:
								break;
						}
						break;
					case DEV_CAT_LINE_DISPLAY:
						switch (e) {
							case 201:
								return "JPOS_EDISP_TOOBIG";
							case 202:
								return "JPOS_EDISP_BADFORMAT";
							default:
								break;
						}
						break;
					case DEV_CAT_MICR:
						switch (e) {
							case 201:
								return "JPOS_EMICR_NOCHECK";
							case 202:
								return "JPOS_EMICR_CHECK";
							case 203:
								return "JPOS_EMICR_BADDATA";
							case 204:
								return "JPOS_EMICR_NODATA";
							case 205:
								return "JPOS_EMICR_BADSIZE";
							case 206:
								return "JPOS_EMICR_JAM";
							case 207:
								return "JPOS_EMICR_CHECKDIGIT";
							case 208:
								return "JPOS_EMICR_COVEROPEN";
							default:
								break;
						}
						break;
					case DEV_CAT_MSR:
						switch (e) {
							case 201:
								return "JPOS_EMSR_START";
							case 202:
								return "JPOS_EMSR_END";
							case 203:
								return "JPOS_EMSR_PARITY";
							case 204:
								return "JPOS_EMSR_LRC";
							case 205:
								return "JPOS_EMSR_DEVICE_AUTHENTICATION_FAILED";
							case 206:
								return "JPOS_EMSR_DEVICE_DEAUTHENTICATION_FAILED";
							default:
								break;
						}
						break;
					case DEV_CAT_PINPAD:
						switch (e) {
							case 201:
								return "JPOS_EPPAD_BAD_KEY";
							default:
								break;
						}
						break;
					case DEV_CAT_POINTCARD_READER_WRITER:
						switch (e) {
							case 201:
								return "JPOS_EPCRW_READ";
							case 202:
								return "JPOS_EPCRW_WRITE";
							case 203:
								return "JPOS_EPCRW_JAM";
							case 204:
								return "JPOS_EPCRW_MOTOR";
							case 205:
								return "JPOS_EPCRW_COVER";
							case 206:
								return "JPOS_EPCRW_PRINTER";
							case 207:
								return "JPOS_EPCRW_RELEASE";
							case 208:
								return "JPOS_EPCRW_DISPLAY";
							case 209:
								return "JPOS_EPCRW_NOCARD";
							case 210:
								return "JPOS_EPCRW_START";
							case 211:
								return "JPOS_EPCRW_END";
							case 212:
								return "JPOS_EPCRW_PARITY";
							case 213:
								return "JPOS_EPCRW_ENCODE";
							case 214:
								return "JPOS_EPCRW_LRC";
							case 215:
								return "JPOS_EPCRW_VERIFY";
							default:
								break;
						}
						break;
					case DEV_CAT_POS_PRINTER:
						switch (e) {
							case 201:
								return "JPOS_EPTR_COVER_OPEN";
							case 202:
								return "JPOS_EPTR_JRN_EMPTY";
							case 203:
								return "JPOS_EPTR_REC_EMPTY";
							case 204:
								return "JPOS_EPTR_SLP_EMPTY";
							case 205:
								return "JPOS_EPTR_SLP_FORM";
							case 206:
								return "JPOS_EPTR_TOOBIG";
							case 207:
								return "JPOS_EPTR_BADFORMAT";
							case 208:
								return "JPOS_EPTR_JRN_CARTRIDGE_REMOVED";
							case 209:
								return "JPOS_EPTR_JRN_CARTRIDGE_EMPTY";
							case 210:
								return "JPOS_EPTR_JRN_HEAD_CLEANING";
							case 211:
								return "JPOS_EPTR_REC_CARTRIDGE_REMOVED";
							case 212:
								return "JPOS_EPTR_REC_CARTRIDGE_EMPTY";
							case 213:
								return "JPOS_EPTR_REC_HEAD_CLEANING";
							case 214:
								return "JPOS_EPTR_SLP_CARTRIDGE_REMOVED";
							case 215:
								return "JPOS_EPTR_SLP_CARTRIDGE_EMPTY";
							case 216:
								return "JPOS_EPTR_SLP_HEAD_CLEANING";
							default:
								break;
						}
						break;
					case DEV_CAT_REMOTE_ORDER_DISPLAY:
						switch (e) {
							case 201:
								return "JPOS_EROD_BADCLK";
							case 202:
								return "JPOS_EROD_NOCLOCKS";
							case 203:
								return "JPOS_EROD_NOREGION";
							case 204:
								return "JPOS_EROD_NOBUFFERS";
							case 205:
								return "JPOS_EROD_NOROOM";
							default:
								break;
						}
						break;
					case DEV_CAT_SCALE:
						switch (e) {
							case 201:
								return "JPOS_ESCAL_OVERWEIGHT";
							case 202:
								return "JPOS_ESCAL_UNDER_ZERO";
							case 203:
								return "JPOS_ESCAL_SAME_WEIGHT";
							default:
								break;
						}
						break;
					default:
						break;
				}
				// if we arrive here, then the errorcode extended is an unmapped number.
				return "" + e;
		}
	}

	/**
	 * Returns string name of jOPS CompareFWVersionResult
	 * @param cfv
	 *            version result
	 * @return Readable string name
	 */
	public final String getAsString_CompareFWVersionResult(int cfv) {
		switch (cfv) {
			case 1:
				return "CFV_FIRMWARE_OLDER";
			case 2:
				return "CFV_FIRMWARE_SAME";
			case 3:
				return "CFV_FIRMWARE_NEWER";
			case 4:
				return "CFV_FIRMWARE_DIFFERENT";
			case 5:
				return "CFV_FIRMWARE_UNKNOWN";
			default:
				return "" + cfv + " (unknown value)";
		}
	}

	/**
	 * Returns string name of jOPS PowerReporting
	 * @param pr
	 *            powerreporting
	 * @return Readable string name
	 */
	public final String getAsString_PowerReporting(int pr) {
		switch (pr) {
			case JposConst.JPOS_PR_NONE:
				return "PR_NONE";
			case JposConst.JPOS_PR_STANDARD:
				return "PR_STANDARD";
			case JposConst.JPOS_PR_ADVANCED:
				return "PR_ADVANCED";
			default:
				return "" + pr + " (unknown value)";
		}
	}

	/**
	 * Returns string name of jOPS PowerNotify
	 * @param pn
	 *            powernotify
	 * @return Readable string name
	 */
	public final String getAsString_PowerNotify(int pn) {
		switch (pn) {
			case JposConst.JPOS_PN_DISABLED:
				return "JPOS_PN_DISABLED";
			case JposConst.JPOS_PN_ENABLED:
				return "JPOS_PN_ENABLED";
			default:
				return "" + pn + " (unknown value)";
		}
	}

	/**
	 * Returns string name of jOPS PowerState
	 * @param ps
	 *            powerstate
	 * @return Readable string name
	 */
	public final String getAsString_PowerState(int ps) {
		switch (ps) {
			case JposConst.JPOS_PS_UNKNOWN:
				return "JPOS_PS_UNKNOWN";
			case JposConst.JPOS_PS_ONLINE:
				return "JPOS_PS_ONLINE";
			case JposConst.JPOS_PS_OFF:
				return "JPOS_PS_OFF";
			case JposConst.JPOS_PS_OFFLINE:
				return "JPOS_PS_OFFLINE";
			case JposConst.JPOS_PS_OFF_OFFLINE:
				return "JPOS_PS_OFF_OFFLINE";
			default:
				return "" + ps + " (unknown value)";
		}
	}

	/**
	 * Returns string name of jOPS State
	 * @param s
	 *            state
	 * @return Readable string name
	 */
	public final String getAsString_State(int s) {
		switch (s) {
			case JposConst.JPOS_S_CLOSED:
				return "JPOS_S_CLOSED";
			case JposConst.JPOS_S_IDLE:
				return "JPOS_S_IDLE";
			case JposConst.JPOS_S_BUSY:
				return "JPOS_S_BUSY";
			case JposConst.JPOS_S_ERROR:
				return "JPOS_S_ERROR";
			default:
				return "" + s + " (unknown value)";
		}
	}

	/**
	 * Returns string name of jOPS CheckHealth Level
	 * @param l
	 *            level
	 * @return Readable string name
	 */
	public final String getAsString_CheckHealthLevel(int l) {
		switch (l) {
			case JposConst.JPOS_CH_INTERNAL:
				return "JPOS_CH_INTERNAL";
			case JposConst.JPOS_CH_EXTERNAL:
				return "JPOS_CH_EXTERNAL";
			case JposConst.JPOS_CH_INTERACTIVE:
				return "JPOS_CH_INTERACTIVE";
			default:
				return "" + l + " (unknown value)";
		}
	}

	/********************************************************************************************
	 * config helpers (always ensure 'optional' setting and return the default if it is not present)
	 ********************************************************************************************/

	/**
	 * Get a boolean value from the Device Service configuration. Returns the default value for optional, or
	 * if a non-optional property is missing an exception is thrown.
	 * @param propName
	 *            the name of the property to be retrieved from the configuration.
	 * @param isOptional
	 *            boolean value indicating whether the property is optional.
	 * @param defaultValue
	 *            the assumed default value, used as return if the property is not explicitly defined and has been
	 *            optionally flagged.
	 * @return the boolean value for the property.
	 */
	protected boolean getConfigBooleanValue(String propName, boolean isOptional, boolean defaultValue)
			throws JposException {
		// ossc is assigned in open() before specificOpen(), so the configuration helpers work from
		// specificOpen() on.
		if (propName == null)
			throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");

		String prop = ossc.getValue(propName);
		if (prop == null) {
			if (isOptional)
				return defaultValue;			// property may be omittied
			else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "getConfigStringValue(): mandatory key '" + propName
						+ "' not found in device service configuration.");
			}
		}

		// The match ignores case, so "TRUE" and "False" are accepted. "yes", "1" or an empty value
		// fail with E_ILLEGAL.
		if (prop.equalsIgnoreCase("true"))
			return true;
		if (prop.equalsIgnoreCase("false"))
			return false;

		// So the prop is given in configuration but it is something other than a boolean. Throw error.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "getConfigBooleanValue(): value '" + prop
				+ "' is not allowed for key '" + propName + "'");
	}

	/**
	 * Retrieve a string property value from the configuration. Returns the default value for optional,
	 * or if a non-optional property is missing an exception is thrown.
	 * @param propName
	 *            the name of the property to be retrieved from the configuration.
	 * @param isOptional
	 *            boolean value indicating whether the property is optional.
	 * @param defaultValue
	 *            the assumed default value, used as return if the property is not explicitly defined and has been
	 *            optionally flagged.
	 * @return the string value for the property.
	 */
	protected String getConfigStringValue(String propName, boolean isOptional, String defaultValue)
			throws JposException {
		// An empty configured string is returned as is; only a missing key falls back to the
		// default.
		if (propName == null)
			throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");

		String prop = ossc.getValue(propName);
		if (prop == null) {
			if (isOptional)
				return defaultValue;			// property may be omittied
			else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "getConfigStringValue(): mandatory key '" + propName
						+ "' not found in device service configuration.");
			}
		}

		return prop;		// there is a configured property
	}

	/**
	 * Get the property from the service configuration. Use this function to get an integer value from the device
	 * service configuration.
	 * @param propName
	 *            the name of the required configuration property to get the int value from.
	 * @param isOptional
	 *            flag if the property is optional or not, if a property is not optional and there was an error while
	 *            retrieving the value, an exception is thrown. Otherwise the value given ahead is used.
	 * @param defaultValue
	 *            the value to resort to in case of a missing optional property.
	 * @return a int value.
	 * @throws JposException
	 *             if the property is missing or could not be parsed into an int
	 */
	protected int getConfigIntValue(String propName, boolean isOptional, int defaultValue) throws JposException {
		if (propName == null)
			throw new JposException(JposConst.JPOS_E_FAILURE, "internal error: no propertyname was given!");

		String prop = ossc.getValue(propName);

		try {
			if (prop == null) {
				if (isOptional)
					return defaultValue;
				else
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"Configuration error: mandatory configuration property '" + propName + "' is missing!");
			}
			else {
				// parseInt() takes decimal only, with an optional sign. "0x10" or " 5" fail with
				// E_ILLEGAL, not with the default.
				return Integer.parseInt(prop);
			}
		}
		catch (NumberFormatException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Configuration error: configuration property '"
					+ propName + "' with value '" + prop + "' could not be parsed into an int!)");
		}
	}

	/**
	 * Get and validate the property from the service configuration. Use this function to get an integer value from the
	 * device service configuration.
	 * @param propName
	 *            the name of the required configuration property to get the int value from.
	 * @param isOptional
	 *            flag if the property is optional or not, if a property is not optional and there was an error while
	 *            retrieving the value, an exception is thrown. Otherwise the value given ahead is used.
	 * @param defaultValue
	 *            the value to resort to in case of a missing optional property.
	 * @param minValue
	 *            the minimum accepted value for this property (inclusive)
	 * @return a int value.
	 * @throws JposException
	 *             if the property is missing, out of range or could not be parsed into an int
	 */
	protected int getConfigIntValue(String propName, boolean isOptional, int defaultValue, int minValue)
			throws JposException {
		// The default must lie at or above minValue even for a mandatory property. A bad pairing
		// is a programming error, reported as E_FAILURE.
		if (defaultValue < minValue)
			throw new JposException(JposConst.JPOS_E_FAILURE, "internal error: invalid programmed values for property name '" + propName + "'; min='" + minValue
						+ "', default='" + defaultValue + "'");
		if (propName == null)
			throw new JposException(JposConst.JPOS_E_FAILURE, "internal error: no propertyname was given!");

		String prop = ossc.getValue(propName);

		try {
			if (prop == null) {
				if (isOptional)
					return defaultValue;
				else
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"Configuration error: mandatory configuration property '" + propName + "' is missing!");
			}
			else {
				int ret = Integer.parseInt(prop);
				// Example: with minValue 1, "0" is rejected as out of range and "1" is returned.
				if (ret >= minValue)
					return ret;
				else
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "Configuration error: configuration property '"
							+ propName + "' with value '" + prop + "' is out of allowed range! Allowed values should "
							+ "be >= '" + minValue + "'");
			}
		}
		catch (NumberFormatException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Configuration error: configuration property '"
					+ propName + "' with value '" + prop + "' could not be parsed into an int!)");
		}
	}

	/**
	 * Get and validate the property from the service configuration. Use this function to get an integer value from the
	 * device service configuration.
	 * @param propName
	 *            the name of the required configuration property to get the int value from.
	 * @param isOptional
	 *            flag if the property is optional or not, if a property is not optional and there was an error while
	 *            retrieving the value, an exception is thrown. Otherwise the value given ahead is used.
	 * @param defaultValue
	 *            the value to resort to in case of a missing optional property.
	 * @param minValue
	 *            the minimum accepted value for this property (inclusive)
	 * @param maxValue
	 *            the maximum accepted value for this property (inclusive)
	 * @return a int value.
	 * @throws JposException
	 *             if the property is missing, out of range or could not be parsed into an int
	 */
	protected int getConfigIntValue(String propName, boolean isOptional, int defaultValue, int minValue, int maxValue)
			throws JposException {
		// The default is checked against the range only when the property is optional, because
		// otherwise it is never returned.
		if (minValue > maxValue || (isOptional && (defaultValue < minValue || defaultValue > maxValue)))
			throw new JposException(JposConst.JPOS_E_FAILURE, "internal error: invalid programmed values for property name '" + propName + "'; min='" + minValue
						+ "', max='" + maxValue + "', default='" + defaultValue + "'");
		if (propName == null)
			throw new JposException(JposConst.JPOS_E_FAILURE, "internal error: no propertyname was given!");

		String prop = ossc.getValue(propName);

		try {
			if (prop == null) {
				if (isOptional)
					return defaultValue;
				else
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"Configuration error: mandatory configuration property '" + propName + "' is missing!");
			}
			else {
				// hexadecimal and octal numbers are allowed too
				int ret = Integer.decode(prop);
				
				// The range applies to the decoded value. With min 0 and max 20, "0x1F" (31) fails
				// while "0x10" (16) and "010" (8) pass.
				if (ret >= minValue && ret <= maxValue)
					return ret;
				else
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "Configuration error: configuration property '"
							+ propName + "' with value '" + prop
							+ "' is out of allowed range! Allowed values are between '" + minValue + "' and '"
							+ maxValue + "'");
			}
		}
		catch (NumberFormatException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Configuration error: configuration property '"
					+ propName + "' with value '" + prop + "' could not be parsed into an int!)");
		}
	}

	/********************************************************************************************
	 * JavaCIM interface
	 ********************************************************************************************/

	/**
	 * Initializes JavaCIM adapter, called from open()
	 * @param groupName
	 *            Group name for JavaCIM adapter
	 * @param logicalDeviceName
	 *            Logical name for service
	 * @param ossc
	 *            Configuration object containing values from service.xyz.<name>
	 */
	private final void initializeCIM(String groupName, String logicalDeviceName, OSServiceConfiguration ossc)
			throws JposException {
		// shall only be called once!
		if (cimInitialized)
			return;
		// The flag is set before any check. Bad parameters, getDMIData "off" or a missing adapter
		// all leave CIM off for the life of this instance.
		cimInitialized = true;

		// An empty group or logical name makes open() fail, not merely switch CIM off.
		if (groupName == null || groupName.length() < 1 || logicalDeviceName == null || logicalDeviceName.length() < 1)
			throw new JposException(JposConst.JPOS_E_FAILURE, "invalid parameter for initializeCIM()");

		// might need to switch off CIM data recording explicitly
		if (ossc != null) {
			String value = ossc.getValue("getDMIData");
			// Only the exact lower-case "off" disables CIM; "OFF" does not.
			if (value != null && value.compareTo("off") == 0) {
				if (traceUserMethodIsOn) {
					traceUserMethod("open(): CIM disabled for this device (getDMIData==off)");
				}
				return;
			}
		}

		// OK, now create JavaCIM object.        
		if (jcim == null) {
			try {
				jcim = new JavaCIMAdapter(groupName, logicalDeviceName);
				try {
					// An adapter that reports itself disabled is disposed at once, so
					// isCIMEnabled() stays false.
					if (jcim.getEnabled() == false) {
						jcim.dispose();
						jcim = null;								// Prevent future access
						if (traceUserMethodIsOn) {
							traceUserMethod("open(): CIM disabled since globaly disabled");
						}
					}
				}
				catch (NoSuchMethodError e2) {
					// adapter without getEnabled(): disable CIM

					jcim.dispose();
					jcim = null;			// Prevent future access
					if (traceUserMethodIsOn) {
						traceUserMethod("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):"
								+ e2.getMessage());
					}
				}
			}
			catch (NoClassDefFoundError nce) {
				// When the adapter class cannot be loaded, open() continues without CIM; other
				// errors from the adapter constructor are not caught here.
				jcim = null;
				if (traceUserMethodIsOn)
					traceUserMethod("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):"
							+ nce.getMessage());
			}
		}
	}

	/**
	 * Checks if JavaCIM enabled
	 *
	 * @return	true=JavaCIM is enabled
	 */
	protected final boolean isCIMEnabled() {
		// Both conditions are needed: jcim stays null before initializeCIM() and after dispose.
		return (cimInitialized && jcim != null) ? true : false;
	}

	/**
	 * Add monitoring entry to CIM object (for diagnostics, parameters, ...), if CIM is enabled.
	 * @param severity
	 *            Severity of the entry
	 * @param code
	 *            Code to differentiate actions of integrator
	 * @param codeExtended
	 *            extended code to differentiate actions of the integrator
	 * @param s
	 *            Text which is written to CIM system.
	 * @param sExtended
	 *            Additional text which is written to CIM system. 
	 * @see JavaCIMAdapter#addMonitoringEntry(int, int, int, String, String)
	 */
	protected final void addMonitoringEntry(int severity, int code, int codeExtended, String s, String sExtended) {
		// This is a no-op while CIM is off. The isCIMEnabled() checks at call sites only skip
		// building the arguments.
		if (isCIMEnabled())
			jcim.addMonitoringEntry(severity, code, codeExtended, s, sExtended);
	}

	/**
	 * Set value of inventory entry (for device identification), if CIM is enabled.
	 * @param fieldName
	 *            Name of the inventory value (for example: "Firmware")
	 * @param value
	 *            Value which shall be stored for this name
	 * @see JavaCIMAdapter#setInventoryEntry(String, String)
	 */
	protected final void addInventoryEntry(String fieldName, String value) {
		if (isCIMEnabled())
			jcim.setInventoryEntry(fieldName, value);
	}

	/**
	 * Writes all inventory entries (for device identification), if CIM is enabled.
	 * @see JavaCIMAdapter#updateInventoryEntries()
	 */
	protected final void updateInventoryEntries() {
		if (isCIMEnabled())
			jcim.updateInventoryEntries();
	}

	/**
	 * Set the populator which receives the reported power states.
	 */
	protected void setServiceAttributeValuePopulator(IServiceAttributeValuePopulator populator) {
		// Passing null stops power-state reporting. The populator is called on whichever thread
		// calls putEvent().
		this.populator = populator;
	}
}
