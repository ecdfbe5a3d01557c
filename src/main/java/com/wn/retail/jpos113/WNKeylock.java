/*
 * Adapts a DCAL retail device to the JavaPOS Keylock service for the two supported keylock types,
 * a 7-position lock and a 256-position waiter lock. open() reads the service configuration,
 * creates the DCAL device and an optional CIM monitoring adapter, and starts the event thread.
 * setDeviceEnabled() claims and enables the DCAL device and registers this object as its listener.
 * The DCAL device then calls inputAvailable() and statusUpdateOccurred(), which update the shared
 * position and power fields and queue StatusUpdateEvents. getKeyPosition() and
 * waitForKeylockChange() read those fields from the caller's thread, and close() undoes open() and
 * resets the fields through initializeMembers().
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.KeylockConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.KeylockService113;

/**
 * Wrapper for DCAL object
 */
public class WNKeylock
	extends ADSBase0113dKeylock
	implements KeylockService113, JposConst, KeylockConst, DCALEventListener
{

	/**
	 * Raw keyword strings; getDeviceServiceDescription passes them to StringHelper to extract the
	 * revision and date parts.
	 */
	static final public String		SVN_REVISION = "$Revision: 2334 $";
	static final public String		SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";

	/**
	 * Created in open() only when getCIMData is on and the adapter class can be loaded; disposed
	 * and nulled in close().
	 */
	protected JavaCIMAdapter		jcim = null;				  // CIMOM Support Reference
	/**
	 * Set from the getDMIInfo configuration value, and forced back to false in open() if the
	 * adapter is unavailable or globally disabled.
	 */
	protected boolean				getCIMData = false;			  // false  = dont communicate to CIMOM

	// device specific settings
	protected int keyPosition;
	/**
	 * Set by getConfigurationStrings: 7 for the lock type, 256 for the waiter lock.
	 */
	protected int positionCount;

	// handling debugging settings
	static boolean				debug		= Boolean.getBoolean( "keylockdebug" );
	/**
	 * Prefixed to the logical name to form the configuration key, e.g. logical name KL1 gives
	 * "service.Keylock.KL1".
	 */
	protected static final String	serviceConfSubkey		= "service.Keylock.";
	protected static final String	traceModule				= "DS-WNKeylock";

	// handling error vars
	protected String				errorText;
	protected String				errorTextextended;
	protected int					errorCode;

	// power notify
	protected boolean				offlineFlag;				//flag for dmi info deviceoffline
	/**
	 * Toggled so that online and offline events alternate: an online event is only posted while
	 * this is 1, and an offline event only while it is 0.
	 */
	protected int					SUE_Power;					// 1: power online event pending, 0: none pending

	// create OSServiceConfiguration object
	protected OSServiceConfiguration serviceConfiguration;

	/**
	 * Null until open() instantiates it and again after close(), so every enable, disable and
	 * description call needs a successful open().
	 */
	protected IRetailDevice			dcal;						// DCAL-device
	protected String				dcalName;					// DCAL-name (service file, DCAL/USB/Touch)
	protected String				logicalname;

	// keylocktype
	private int				keylockType;					// keylocktype
	/**
	 * Both are written by inputAvailable() for the configured type and copied into keyPosition by
	 * getKeyPosition().
	 */
	private int				kl_ActKeyPos;					// actual key position for LOCK mode (1 - 7)
	private int				kl_ActWklPos;					// actual key position for Waiterlock mode (0 - 255)
	/**
	 * Values of keylockType, chosen by the keylocktype configuration entry.
	 */
	static final int		LOCK = 0;
	static final int		WKL = 1;

	
	/**
	 * Constructor.
	 */
	public WNKeylock()
	{
		// initializeMembers() must run right after the superclass constructor so every state field
		// starts out closed and disabled.
		super(traceModule, true);
		initializeMembers(); //first !!

	}

	/**
	 * Same as the default constructor, but logs through the given logger until open() replaces it.
	 */
	public WNKeylock( final WNLogger logger ) {
		super( logger, true );
		initializeMembers();

	}

	/**
	 * Initializes the members.
	 */
	protected void initializeMembers() {

		// Leaves getCIMData, jcim, logger and serviceConfiguration untouched, so close() can still
		// write the final monitoring entry after calling this.
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		freezeEvents = false;
		physicalDeviceDescription = "[physicalDeviceDescription]";
		physicalDeviceName = "[physicalDeviceName]";
		state = JPOS_S_CLOSED;

		// specific Keylock-members
		keyPosition = 0; // will be 0 when powered on, cutted off etc.
		positionCount = 0;

		// Defaults until open(); getConfigurationStrings overwrites the power capability, notify
		// and state from the configuration.
		capPowerReporting = JPOS_PR_NONE;
		powerNotify = JPOS_PN_DISABLED;
		powerState = 0;
		offlineFlag = false;

		SUE_Power = 0;

		callbacks = null;

		dcal = null;

		// keylocktype
		keylockType = 0;											// states: LOCK mode
		// The lock starts at position 1 and the waiter lock at 0 until the device reports a
		// position.
		kl_ActKeyPos = 1;											// states: 1 - 7
		kl_ActWklPos = 0;											// states: WaiterLock mode; 0 - 255 key position

	}

	// ////////////////////////////////////////////////////////////////////////
	// COMMON PROPERTIES AND METHODS /////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////
	// devicEnabled Property
	public void setDeviceEnabled( boolean deviceEnabled )
		throws  JposException
	{
		// Requires an open device; setting the current value again returns without touching the
		// DCAL device.
		logger.debug( "setDeviceEnabled(%b)", Boolean.valueOf( deviceEnabled ));

		// state check
		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"setDeviceEnabled: device closed" ));
		}

		// parameter check
		if( this.deviceEnabled == deviceEnabled )
			return;

		// Set before the DCAL calls and reset to false if any of them fails, so a failed enable
		// leaves the service disabled.
		this.deviceEnabled = deviceEnabled;
		if( deviceEnabled )
		{                                       // go online?
			try
			{
				// The listener is registered before enable(), so input reported as soon as the
				// device is enabled reaches inputAvailable().
				dcal.claim();
				dcal.addEventListener( this );
				dcal.enable();
			}
			catch( JposException je )
			{
				try
				{
					// Undoes whatever part of the enable succeeded; a second failure is ignored so
					// the original DCAL exception is the one reported.
					if( dcal.isEnabled() )
					{
						dcal.disable();
					}
					dcal.removeEventListener( this );
				}
				catch( JposException e )
				{
					// nothing to do, if dcal can't be disabled
				}
				this.deviceEnabled = false;        // device state remains offline
				traceAndThrowExceptionFromDCAL( je,
						"setDeviceEnabled" );
			}
			
			// send power online event
			if ( powerNotify == JPOS_PN_ENABLED )
			{
				// Marks an online event as pending; statusUpdateOccurred then posts it and clears
				// SUE_Power back to 0.
				SUE_Power = 1;
				statusUpdateOccurred( JPOS_SUE_POWER_ONLINE );
			}

			
			// setFreezeEvents calls the same method on unfreeze; here it runs after the device and
			// the power event are set up.
			checkEvents();	// important ! for keylock
			
			// jcim
			if( getCIMData && jcim != null )
				jcim.addMonitoringEntry( 1, 0,
						3, "Keylock is enabled", "" );

		} else
		{                                       // go offline
			// Reverses the enable sequence: disable, drop the listener, then release the claim.
			dcal.disable();
			dcal.removeEventListener( this );
			dcal.release();

			// power state becomes unknown
			powerState = JPOS_PS_UNKNOWN;
			// Cleared so the next enable starts the online/offline alternation afresh.
			SUE_Power = 0;

			offlineFlag = false;

			// jcim
			if( getCIMData && jcim != null )
				jcim.addMonitoringEntry( 1, 0,
						4, "Keylock is disabled", "" );

		}
		logger.debug( "setDeviceEnabled() returns." );
	}

	// ////////////////////////////////////////////////////////////////
	@Override
	public String getDeviceServiceDescription()
		throws  JposException
	{
    logger.debug( "getDeviceServiceDescription()" );
    String S = "Acme Retail JavaPOS Keylock Device Service, ";

    // The patch number is the version minus 1013000, e.g. 1013005 gives "version 1.13.5".
    S += "version 1.13." + ( getDeviceServiceVersion() - 1013000 );
    S +=
	"" + " (SVN rev=" + StringHelper.getVersionFromSVNRevision( SVN_REVISION ) +
	")";
    S
	+= " from " +
	StringHelper.getDateFromSVNDate( SVN_DATE );
    S += ", \u00a9 Acme Retail 1998-2009";

    logger.debug( "returns deviceServiceDescription = \"%s\"", S );
    return S;
	}

	// ////////////////////////////////////////////////////////////////
	public int getDeviceServiceVersion()
		throws  JposException
	{
    logger.debug( "getDeviceServiceVersion()" );
    int dsVersion = WNManifestReader.getDeviceServiceVersion( this
			      .getClass() );
    // A result of 0 from the manifest reader falls back to 1013000, which the description shows as
    // 1.13.0.
    if( dsVersion == 0 )
    {
	dsVersion = 1013000;
    }
    logger.debug( "returns deviceServiceVersion = %d",
		Integer.valueOf( dsVersion ) );

    return dsVersion;

	}

	// ////////////////////////////////////////////////////////////////
	public void setFreezeEvents( boolean freezeEvents )
		throws  JposException
	{
		logger.debug( "setFreezeEvents(%b)", Boolean.valueOf( freezeEvents ));

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"setFreezeEvents: device closed" ));
		}

		if( this.freezeEvents == freezeEvents )
			return;

		this.freezeEvents = freezeEvents;
		if( !freezeEvents )
		{
			checkEvents();
		}
	}

	// ///////////////////////////////////////////////////////////////
	public void claim( int timeout )
		throws  JposException
	{
		logger.debug( "claim(timeout = %d)", Integer.valueOf( timeout ));

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"claim: device closed" ));
		}
		// Once the device is open, claim is always refused with JPOS_E_ILLEGAL, because this
		// keylock is a sharable device that needs no exclusive access.
		traceAndThrowJposException( new JposException(
				JPOS_E_ILLEGAL,
				"claim: not for exclusive access" ));
	}

	// ///////////////////////////////////////////////////////////////
	public void close()
		throws  JposException
	{
		logger.debug( "close()" );

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"close: device closed" ));
		}

		// Disabling first releases the DCAL claim before the event thread is stopped and the
		// device closed.
		if( deviceEnabled )
		{
			setDeviceEnabled( false );
		}

		// delete instances
		stopEventThread();

		// delete objects, and cleanup
		dcal.close();
		// Nulled so later calls cannot reach a closed DCAL device.
		dcal = null;

		// (re)set member variables

		initializeMembers();

		// initializeMembers already sets this; the explicit assignment keeps the closed state
		// independent of that method.
		state = JPOS_S_CLOSED;

		// jcim
		if( getCIMData && jcim != null )
		{
			// Still reachable after initializeMembers() because getCIMData and jcim are not reset
			// there.
			jcim.addMonitoringEntry( 1, 0,
					2, "Keylock is closed", "" );
			jcim.dispose();
			jcim = null;
		}

		logger.info("...Device successfully closed...");
	}

	// ////////////////////////////////////////////////////////////////
	@Override
	public void checkHealth( int level )
		throws  JposException
	{
		logger.debug( "checkHealth(level = %d)", Integer.valueOf( level ));

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"checkHealth: device closed" ));
		}

		if( ! deviceEnabled )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_DISABLED,
					"checkHealth: device disabled" ));
		}

		// Every valid level only records a "not supported" text; no device test is made, and any
		// other level is rejected.
		switch( level )
		{
			case JPOS_CH_INTERNAL:
			checkHealthText = "Internal HealthCheck: not supported";
			 break;

			case JPOS_CH_EXTERNAL:
			checkHealthText = "EXternal HealthCheck: not supported";
			 break;

			case JPOS_CH_INTERACTIVE:
			checkHealthText = "Interactive HealthCheck: not supported";
			 break;

			default:
			traceAndThrowJposException( new JposException(
					JPOS_E_ILLEGAL,
					"checkHealth: unknown level" ));
		}
	}

	// ////////////////////////////////////////////////////////////////
	@Override
	public void directIO( int command, int[] data, Object object )
		throws  JposException
	{
		logger.debug( "directIO(command = %d, ...)", Integer.valueOf( command ));

		// Every command is rejected; the service defines no directIO operations.
		traceAndThrowJposException( new JposException(
				JPOS_E_ILLEGAL,
				"directIO: not supported" ));
	}

	// ///////////////////////////////////////////////////////////////////////
	public void open( String logicalName, EventCallbacks cb )
		throws  JposException
	{
		// initiate logging
		final String loggerBaseName = loggerBaseName( logicalName );
		// The logger is replaced before anything can fail, so even a failed open logs under the
		// logical name.
		logger = WNLibLoggerFactory.getLogger( loggerBaseName, WNKeylock.class.getName() );
		logger.debug( "open(logicalName = \"%s\", ...)", logicalName );

		callbacks = cb;
		logicalname = logicalName;

		// A second open on an open service is rejected with JPOS_E_ILLEGAL.
		if( state != JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_ILLEGAL,
					"open: already open" ));
		}

		// create OSServiceConfiguration to get DCAL
		try
		{
			// Any failure to find the configuration entry for this logical name becomes
			// JPOS_E_NOEXIST.
			serviceConfiguration = new OSServiceConfiguration(
					serviceConfSubkey + logicalname );
			dcalName = serviceConfiguration.getValue(
					"dcalClass" );
			if( debug )
			{
				System.out.print("Keylock -- dcalClass: " + dcalName);
			}

		} catch( Exception e )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_NOEXIST,
					"open: can\'t create object: OSServiceConfiguration:logicalDeviceName \'" + logicalname + "\' not found: " + e.getMessage() ));
		}

		// read parameters from the service configuration
		try
		{
			// Sets the keylock type, the CIM switch and the power capability; any exception from
			// it, including one thrown because dcalName is null, is reported as JPOS_E_NOSERVICE.
			getConfigurationStrings();
		} catch( Exception e )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_NOSERVICE,
					"open: property is illegal" + e.getMessage() ));
		}

		try
		{
			// The state becomes IDLE only after the DCAL device exists, so a failed instantiation
			// leaves the service closed.
			dcal = TraceRetailDevice
							.instanciateRetailDevice( "Keylock." + logicalname,
									traceModule );
			state = JPOS_S_IDLE;

		} catch( JposException je )
		{
			traceAndThrowExceptionFromDCAL( je, "can't create device: RetailDevice" );
		}

		// build device description
		if( keylockType == LOCK ) {
			// Indexes 0 and 1 of dcal.getDescription supply the connection text and the name
			// suffix.
			physicalDeviceDescription = "Keylock TAxx, MF2 Keyboard, integrated Keylock, logicalName="+logicalName+", connected at " + dcal.getDescription( 0 )+", "+serviceConfiguration.getValue("productDescription");
			physicalDeviceName = "KEYLOCK Taxx" + dcal.getDescription( 1 ) ;
		} else{
			physicalDeviceDescription = "Waiter Keylock TAxx, MF2 Keyboard, integrated Keylock, logicalName="+logicalName+", connected at " + dcal.getDescription( 0 )+", "+serviceConfiguration.getValue("productDescription");
			physicalDeviceName = "WKL Taxx" + dcal.getDescription( 1 ) ;
		}

		// The adapter is created only when configured on; otherwise jcim stays null and every
		// later monitoring call is skipped.
		if( getCIMData && jcim == null )
		{
			try
			{
				jcim = new JavaCIMAdapter( "JavaPOS_Keylock", logicalName );
				try
				{
					// A globally disabled adapter is disposed at once and CIM support is turned
					// off for this service.
					if( !jcim.getEnabled() )
					{
						getCIMData = false;
						jcim.dispose();
						jcim = null;
						logger.debug("open(): CIM disabled since globaly disabled" );
					}
				}
				catch( NoSuchMethodError e2 )
				{
					// An adapter without getEnabled() is treated as unusable, but open() still
					// succeeds.
					getCIMData = false;
					jcim.dispose();
					jcim = null;
					logger.warn( "open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", e2.getMessage() );
				}
			}
			catch( NoClassDefFoundError e1 )
			{
				// A missing adapter class only disables CIM reporting instead of failing open().
				jcim = null;
				getCIMData = false;
				logger.warn( "open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", e1.getMessage() );
			}
		}


		// Publishes the configuration as inventory entries, including the type name and position
		// count from getConfigurationStrings.
		if( getCIMData && jcim != null )
		{
			String str = "";
			if ( keylockType == LOCK )
			{
				str = "LOCK";
			} else {
				str = "WKL";
			}
			jcim.addMonitoringEntry(1, 0,
					1, "Keylock is opened", "");
			jcim.setInventoryEntry("CONF_OPENNAME", ""+logicalName+"");
			jcim.setInventoryEntry("CONF_SERVICECLASS", ""+this.getClass().getName()+"");
			jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_Keylock");
			jcim.setInventoryEntry("CONF_DESCRIPTION", ""+serviceConfiguration.getValue("productDescription")+"" );
			jcim.setInventoryEntry("CONF_DRIVER_VERSION",""+getDeviceServiceVersion()+"");
			jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", ""+getDeviceServiceDescription()+"");
			jcim.setInventoryEntry("CONF_TYPE",""+str+"");
			jcim.setInventoryEntry("CONF_POSITION_COUNT",""+positionCount+"");
			jcim.setInventoryEntry("CONF_CONNECTION",""+dcal.getDescription(0)+"");
			jcim.updateInventoryEntries();
		}

		// The event thread is started last, after every step that can fail, so a failed open
		// leaves no thread running.
		startEventThread("WNKeylock-EventThread");

		logger.info( "...Device \"%s\" successfully opened...", logicalName );
	}

	/**
	 * E.g. logical name KL1 yields "Keylock.KL1.DS".
	 */
	private String loggerBaseName( final String logicalName ) {
		// The logger must be constructed from the class.open and the logical name.
		// Otherwise there would be a log entry without an identifier in case the open fails.
		return String.format( "Keylock.%s.DS", logicalName );
	}

	// ///////////////////////////////////////////////////////////////
	public void release()
		throws JposException
	{
		logger.debug( "release()" );
		// Only clears the claimed flag; it does not touch the DCAL device, which
		// setDeviceEnabled(false) releases.
		if( ! claimed )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_ILLEGAL,
					"release: device not claimed" ));
		}
		claimed = false;
		logger.debug( "release: no action" );
	}

	// ////////////////////////////////////////////////////////////////
	// DEVICE SPECIFIC PROPERTIES AND METHODS ////////////////////////////////

	// ////////////////////////////////////////////////////////////////
	public int getKeyPosition()
		throws  JposException
	{
		logger.debug( "getKeyPosition()" );

		if( ! deviceEnabled )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_DISABLED,
					"getKeyPosition: device not enabled" ));
		}

		// Keyposition for LOCK or WKL
		if ( keylockType == LOCK )
		{
			// LOCK
			if ( kl_ActKeyPos != keyPosition ) {
					// Refreshes keyPosition from the field that inputAvailable() wrote for the
					// configured type.
					keyPosition = kl_ActKeyPos;
				}
		} else {
				// WKL
			if ( kl_ActWklPos != keyPosition ) {
				keyPosition = kl_ActWklPos;
			}
		}

		if ( debug )
		{ System.out.println("keyPosition = " + keyPosition); }

		logger.debug( "returns keyPosition = %d", Integer.valueOf( keyPosition ));
		return keyPosition;
	}
	// ////////////////////////////////////////////////////////////////
	public int getPositionCount()
		throws  JposException
	{
		// Returns 7 or 256, depending on the keylock type read at open.
		return returnGetIntProperties( "getPositionCount()", positionCount );
	}
	// ////////////////////////////////////////////////////////////////
	public void waitForKeylockChange( int keyPosition, int timeout )
		throws  JposException
	{
		int		actualKeyPosition;
		final int	wtime		= 50;	// wait time in msec
		logger.debug( "waitForKeylockChange(keyPosition = %d, timeout = %d)", new Object[]{Integer.valueOf( keyPosition ), Integer.valueOf( timeout )});

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"waitForKeylockChange: device closed" ));
		}

		if( ! deviceEnabled )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_DISABLED,
					"waitForKeylockChange: device not enabled" ));
		}

		// Negative timeouts are rejected unless they equal JPOS_FOREVER.
		if( timeout < 0 && timeout != JPOS_FOREVER )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_ILLEGAL,
					"waitForKeylockChange: invalid timeout value" ));
		}

		// A nonzero timeout polls keyPosition every 50 ms, relying on inputAvailable() to change
		// it from the DCAL thread.
		if( timeout != 0 )
		{
			if( keyPosition == 0 )
			{
				// Position 0 means wait for any change: the current value is saved and the method
				// returns as soon as it differs.
				actualKeyPosition = this.keyPosition;
				do
				{
					if( this.keyPosition != actualKeyPosition )
					{
						return;
					}
					if( timeout != JPOS_FOREVER )
					{
						timeout -= wtime;
						// Stops a countdown from landing on JPOS_FOREVER by chance, e.g. a timeout
						// of 49 becomes -1 and is moved to -2 so the loop still ends.
						if( timeout == JPOS_FOREVER )
						{
							--timeout;
						}
					}
					// For timeout 120 the loop sleeps at 70, 20 and -30, then stops because -30 is
					// below 0, giving about 150 ms of polling.
					if( timeout > -wtime )
					{
						try
						{
							Thread.sleep( wtime );
						} catch( InterruptedException e )
						{
						}
					}
				} while( timeout >= 0 || timeout == JPOS_FOREVER );
			}
			else
			{
				// Any other position waits until keyPosition equals exactly that value, using the
				// same countdown as above.
				do
				{
					if( this.keyPosition == keyPosition )
					{
						return;
					}
					if( timeout != JPOS_FOREVER )
					{
						timeout -= wtime;
						if( timeout == JPOS_FOREVER )
						{
							--timeout;
						}
					}
					if( timeout > -wtime )
					{
						try
						{
							Thread.sleep( wtime );
						} catch( InterruptedException e )
						{
						}
					}
				} while( timeout >= 0 || timeout == JPOS_FOREVER );
			}
		}
		else
		{
			// A zero timeout makes a single check without waiting.
			if( keyPosition == this.keyPosition )
			{
				return;
			}
		}
		// Reached only when the wait ended without a match.
		traceAndThrowJposException( new JposException(
				JPOS_E_TIMEOUT,
				"waitForKeylockChange: timeout" ));
	}

	// ////////////////////////////////////////////////////////////////
	// POWER NOTIFICATION FUNCTIONS //////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////
	@Override
	public int getCapPowerReporting()
		throws  JposException
	{
		logger.debug( "getCapPowerReporting()" );

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"getCapPowerReporting: device closed" ));
		}
		logger.debug( "returns capPowerReporting = %d", Integer.valueOf( capPowerReporting ));
		return capPowerReporting;
	}

	// ////////////////////////////////////////////////////////////////
	@Override
	public int getPowerNotify()
		throws  JposException
	{
		logger.debug( "getPowerNotify()" );

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"getPowerNotify: device closed" ));
		}
		logger.debug( "returns powerNotify = %d", Integer.valueOf( powerNotify ));
		return powerNotify;
	}

	// ////////////////////////////////////////////////////////////////
	public void setPowerNotify( int powerNotify )
		throws  JposException
	{
		logger.debug( "setPowerNotify(%d)", Integer.valueOf( powerNotify ));

		// state check
		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"setPowerNotify: device closed" ));
		}

		// Only allowed while disabled; ENABLED also needs a power reporting capability, and any
		// value other than ENABLED or DISABLED is rejected.
		if( deviceEnabled || ( capPowerReporting == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED ) || ( powerNotify != JPOS_PN_ENABLED && powerNotify != JPOS_PN_DISABLED ) )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_ILLEGAL,
					"setPowerNotify: illegal" ));
		}

		if( this.powerNotify == powerNotify )
		{
			return;
		}

		this.powerNotify = powerNotify;
	}

	// ////////////////////////////////////////////////////////////////
	@Override
	public int getPowerState()
		throws  JposException
	{
		logger.debug( "getPowerState()" );

		if( state == JPOS_S_CLOSED )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_CLOSED,
					"getPowerState: device closed" ));
		}
		logger.debug( "returns powerState = %d", Integer.valueOf(powerState) );
		return powerState;
	}

	// ////////////////////////////////////////////////////////////////
	// create a property to DCAL-mapping
	protected void getConfigurationStrings()
		throws  JposException
	{
		String		s;

		// determine type of keylock
		try
		{
			// Throws if the entry is missing or holds anything other than "lock" or "wkl"; the
			// catch below turns every such failure, including the illegal-type exception thrown
			// here, into JPOS_E_NOSERVICE.
			s = serviceConfiguration.getValue( "keylocktype" );

			if( s.equalsIgnoreCase( "lock" ))
			{
				keyPosition = LOCK_KP_LOCK;		/** re-/actualize local buffer with correct sate */
				positionCount = 7;	/** Pos=7 */
				keylockType = LOCK;
			} else if( s.equalsIgnoreCase( "wkl" ))
			{
				keyPosition = 0;
				positionCount = 256;
				keylockType = WKL;
			} else
			{
				// Not reported directly: the enclosing catch turns this into JPOS_E_NOSERVICE.
				traceAndThrowJposException( new JposException(
						JPOS_E_ILLEGAL,
						"getConfigurationStrings: illegal type" ));
		}
		} catch( Exception e )
		{
			// Covers a missing value as well, since calling equalsIgnoreCase on null throws inside
			// the try.
			traceAndThrowJposException( new JposException(
					JPOS_E_NOSERVICE,
					"open-getConfigurationStrings() keylocktype not found or illegal." ));
		}

		if ( logger.isDebugEnabled() )
		{
			final String keyLockTypeName = keylockType == LOCK ? "LOCK" : "WKL";
			logger.debug( "keylocktype = %s", keyLockTypeName );
		}

		// determine jcim enabling
		try
		{
			// A missing entry means off; a value other than on or off ends up as JPOS_E_NOSERVICE
			// through the catch.
			s = serviceConfiguration.getValue( "getDMIInfo" );
			if( s != null )
			{
				if( s.equalsIgnoreCase( "on" ))
				{
					getCIMData = true;
				} else if( s.equalsIgnoreCase( "off" ))
				{
					getCIMData = false;
				} else
				{
					traceAndThrowJposException( new JposException(
							JPOS_E_ILLEGAL,
							"open-getConfigurationStrings(): illegal value for getDMIInfo" ));
		}
		} else
		{
				getCIMData = false;
		}
		} catch( Exception e )
		{
			traceAndThrowJposException( new JposException(
					JPOS_E_NOSERVICE,
					"open-getConfigurationStrings(): key 'getDMIInfo' illegal." ));
		}
		logger.debug("getCIMData = %b", Boolean.valueOf(getCIMData) );

		// set power property
		int		index;			// return value of string index search
		
		// keyboard only in ListenerThread (!)
    index = dcalName.indexOf( "KBDDeviceUSB" );
    // Both class names are checked separately because the proxy name does not contain
    // "KBDDeviceUSB".
    int index2 = dcalName.indexOf( "KBDDeviceLinuxProxyUSB" );
		// Only a match after index 0 counts, e.g. a package-qualified class name; a match at the
		// very start is not enough.
		if( ( index > 0 ) || ( index2 > 0 ))
		{			// at USB keyboard
			capPowerReporting = JPOS_PR_STANDARD;
		} else
		{										// not at USB keyboard
			capPowerReporting = JPOS_PR_NONE;
		}

		// Power notify always starts disabled after open, whatever was set before.
		powerNotify = JPOS_PN_DISABLED;
		powerState = JPOS_PS_UNKNOWN;	// state not yet known
	}


	/**
	 * @see com.wn.retail.jpos113base.ADSBase0113#traceAndThrowExceptionFromDCAL(jpos.JposException,
	 *      java.lang.String)
	 */
	@Override
	protected void traceAndThrowExceptionFromDCAL( final JposException je, final String addText ) throws JposException {
		//	 jcim
		if( getCIMData && jcim != null )
		{
			// Records the DCAL failure with its codes before the base class handles it.
			jcim.addMonitoringEntry( 4, je.getErrorCode(), je.getErrorCodeExtended(), "dcal-exception thrown", "DCAL error: "+addText+":"+je.getMessage() );
		}
		super.traceAndThrowExceptionFromDCAL( je, addText );
	}

	// ////////////////////////////////////////////////////////////////
	@Override
	protected void traceAndThrowJposException( final JposException je ) throws JposException {

		// jcim
		if( getCIMData && jcim != null )
		{
			// Every service-level exception passes through here, so each one is also logged to the
			// CIM adapter when that is active.
			jcim.addMonitoringEntry( 3, je.getErrorCode(), je.getErrorCodeExtended(), "exception thrown", je.getMessage() );
		}
		super.traceAndThrowJposException( je );
	}

	// ////////////////////////////////////////////////////////////////////////////
	// DCAL-EVENT-FUNCTIONS ///////////////////////////////////////////////////

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void statusUpdateOccurred( int status )
	{
		logger.debug( "statusUpdateOccurred, status=%d", Integer.valueOf( status ));

		// Online events are posted only after an enable or an earlier offline event; a repeated
		// offline report is dropped while SUE_Power is 1.
		if( status == JPOS_SUE_POWER_ONLINE )
		{
			offlineFlag = false;
			if( SUE_Power == 1 && powerNotify == JPOS_PN_ENABLED )
			{
				SUE_Power = 0;
				powerState = status;
				// E.g. enable with notify on: SUE_Power becomes 1, this posts ONLINE and sets it
				// to 0; a later offline report posts once and sets it back to 1.
				putEvent( new StatusUpdateEvent( callbacks.getEventSource(), status ), null );
			}
		} else
		{
			offlineFlag = true;
			// offlineFlag follows every report, even when notify is off and no event is posted.
			if( SUE_Power == 0 && powerNotify == JPOS_PN_ENABLED )
			{
				SUE_Power = 1;
				powerState = status;
				putEvent( new StatusUpdateEvent( callbacks.getEventSource(), status ), null );
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	@Override
  public void inputAvailable( byte[] data, int len )
	{
	  if ( debug )	{System.out.println("Keylock: inputAvaliable found: len=" + len);}
		logger.debug( "inputAvailable" );

		// Only the first byte is used; the mask maps a signed byte to 0 to 255, e.g. byte -1
		// becomes 255.
		keyPosition = data[0] & 0xFF;	// one byte is send from keylock driver
		if ( debug )	{System.out.println("keyPosition = " + keyPosition);}

		// Keyposition for LOCK or WKL
		if ( keylockType == LOCK )
		{
			// LOCK
				kl_ActKeyPos = keyPosition;

		} else {
			// WKL
			kl_ActWklPos = keyPosition;

		}
		// The key position itself is sent as the status value of the event.
		putEvent( new StatusUpdateEvent( callbacks.getEventSource(), keyPosition ), null );

		// jcim
		if( getCIMData && jcim != null )
			jcim.addMonitoringEntry( 2, keyPosition, 0,
					"key changed", "" );

	}

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void errorOccurred( int errorCode, int errorCodeExtended, String errorText )
	{
		// DCAL errors are only logged; no ErrorEvent is sent to the application.
		logger.debug( "errorOccurred" );

	}



	/**
	 * Left empty; nothing in this service is released here.
	 */
	public void deleteInstance()
	{
	}
}
