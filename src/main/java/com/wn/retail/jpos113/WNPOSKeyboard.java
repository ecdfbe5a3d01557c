package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.DirectIOHelper;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.awt.im.InputContext;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSKeyboardConst;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService113;

/**
 * WNPOSKeyboard
 * JavaPOS POSKeyboard device service.
 * 
 * There are two operation modes to determine the logical values returned in the posKeyData property:
 * 
 * 1. posKeyDataMode: the key data is composed from the OEM key, the virtual key and the
 *    states of the special keys.
 * 
 * 2. the posKeyData value is translated by a configured key translation table.
 */
public class WNPOSKeyboard extends WNBaseServiceWNLoggerBased implements POSKeyboardService113, JposConst, POSKeyboardConst, DCALEventListener
{
    public static final String SVN_REVISION = "$Revision: 20603 $";
    public static final String SVN_DATE     = "$LastChangedDate:: 2015-03-02 12:59:21#$";


	// shift state bits of a key table entry (UNSET = key must be inactive, SET = key must be active)
	private final static int UNSET_SHIFT     = 0x01;
	private final static int SET_SHIFT       = 0x02;
	private final static int MASK_SHIFT      = 0x03;
	private final static int UNSET_CTRL      = 0x04;
	private final static int SET_CTRL        = 0x08;
	private final static int MASK_CTRL       = 0x0C;
	private final static int UNSET_NUM_LOCK  = 0x10;
	private final static int SET_NUM_LOCK    = 0x20;
	private final static int MASK_NUM_LOCK   = 0x30;
	private final static int UNSET_ALT       = 0x40;
	private final static int SET_ALT         = 0x80;
	private final static int MASK_ALT        = 0xC0;


	// bits of the key code in posKeyDataMode 0 and 1
	protected final static int EXTENDED_KEY = 0x0100;   // Extended key (2 keys with same oem value)
	private final static int CONTEXT_CODE  = 0x0200;
	private final static int PREVIOUS_KEY  = 0x0400;
	private final static int TRANSITION_STATE    = 0x0800;
	
	/**
	 * Lives in the raw key word, above the bits compared by getLogicalValue.
	 */
	protected final static int EXTRA_DS_FLAG	= 0x8000;	// marks queued key-up events which are not counted in dataCount

	// modifier bits of the key code in posKeyDataMode 2 and 3
	private final static int SHIFT_MODE       = 0x0100;
	private final static int CONTROL_MODE     = 0x0200;
	private final static int ALT_MODE         = 0x0400;
	private final static int SHIFT_LOCK_MODE  = 0x0800;
	private final static int NUM_LOCK_MODE    = 0x1000;
	

	// virtual key codes of the special keys
    private final static int SHIFT_KEY  =      0x10;
    private final static int CONTROL_KEY =     0x11;
    private final static int ALT_KEY  =        0x12;
    private final static int SHIFT_LOCK_KEY  = 0x14;
    private final static int NUM_LOCK_KEY    = 0x90;
    /**
     * A logical value of 0xFFFF in the key table suppresses the key; no event is delivered.
     */
    private final static int NO_KEY          = 0xFFFF;	// posKeyData value for which no event is delivered

	// indexes into keyState, specialKeyValues and confKeyNames
	private final static int IS_SHIFT       =  0;
	private final static int IS_CONTROL     =  1;
	private final static int IS_ALT         =  2;
	private final static int IS_SHIFTLOCK   =  3;
	private final static int IS_NUMLOCK     =  4;
	private final static int IS_CONTROLLOCK =  5;
	private final static int IS_ALTLOCK     =  6;
	private final static int IS_KEYDIM      =  7;
	
	// names of the special key entries which may be defined in the key table
	private final static String confKeyNames[] = 
	{
	    "shiftKey",
	    "controlKey",
	    "altKey",
	    "shiftLockKey",
	    "numLockKey",
	    "controlLockKey",
	    "altLockKey"
	};

    // 'keyIsLock' defines the lock state keys (toggled on key down);
    // the state of a non-lock key is computed as follows:
    //  oemcode = get_oem_code()
    //  if keyState.has(oemcode)
    //      keyState[oemcode] = !isKeyUp
    private static final boolean[] keyIsLock = {
        false,  // "shiftKey"
        false,  // "controlKey"
        false,  // "altKey"
        true,   // "shiftLockKey"
        true,   // "numLockKey"
        true,   // "controlLockKey"
        true    // "altLockKey"        
    };

	
	protected boolean capKeyUp;				// Capability: KeyUp events
	protected int eventTypes;				// API-defined int:	allowed event types
	protected int posKeyData;				// API-defined int:	posKeyData
	protected int posKeyEventType;			// API-defined int:	posKeyEventType (down, up)
	
	private static final String traceModule = "DS-WNPOSKeyboard";
	private static final String serviceConfSubkey = "service.POSKeyboard.";
	
	protected KeyInfo theKeyInfo = new KeyInfo();
	
	/**
	 * Indexed by the IS_ constants; IS_KEYDIM is the number of entries.
	 */
	protected boolean keyState[] = new boolean[IS_KEYDIM];

	// default oem codes of the special keys, indexed like confKeyNames;
	// the entries may be overridden by the key translation table
	protected int specialKeyValues[][] = {
        {0x2A, 0x36},  // kbdLeftShift Or kbdRightShift
		{0x1D},        	// kbdLeftCON
		{0x38},        	// kbdLeftALT
		{0x3A},        	// kbdCapsLock
		{0x145},     	// kbdNumLock
        null,           // zero entry for controlLockKey
        null            // zero entry for altLockKey
    };	
	
	
	// true if a key translation table is configured
	protected boolean translationTableIsUsed = false;

	// if localized is set, the virtual key codes must be translated.
	protected boolean localizedIsUsed = false;

	private static boolean isWindows = true;

	protected int posKeyDataMode = 0; 
	// shift state of the currently added key table entry (bits 0-1: SHIFT state, bits 2-3: CTRL state, bits 4-5 NUM LOCK state, bits 6-7 ALT state)
	protected int translationState;
	protected int logicalValue;
	protected int duration;
	protected int frequency;	
	protected String errorText;
	protected String errorTextextended;
	protected IRetailDevice dcal;
	// key translations kept in an array like [n][2]: [i][0] = scan code << 16 | shift state, [i][1] = logical value
	private int[][] keyTableValue = null;
	static final boolean debug;

	private String logicalname;
	private int maxEvents = 200;
    
    static
    {
        boolean doTrace = false;
        doTrace = Boolean.getBoolean( "WNJavaPOS.debug." + "ds" + '.' + "Keyboard" );
        String sn = System.getProperty( "os.name" );
        if( sn != null ) sn = sn.toUpperCase();

        // isWindows is false only when os.name starts with "LINUX", ignoring case. Every other
        // system takes the Windows path, which includes the virtual key localization.
        if( sn.startsWith( "LINUX" ))
            isWindows = false;

        debug = doTrace;
    }


	
    public WNPOSKeyboard()
    {
        super( traceModule, true );
        initializeMembers();
    }
	
	public WNPOSKeyboard( WNLogger logger )
	{
		super( logger, true );
		initializeMembers();
	}

	/**
	 * initialize all members of this class to (save) default values.
	 * Note: re-call this method to re-initialize all members of this class again.
	 */
	protected void initializeMembers() 
	{
		checkHealthText = "";						// Result from CheckHealth
		claimed = false;							// true = service is claimed
        deviceEnabled = false;                      // reset members: deviceEnabled, freezeEvents
        freezeEvents = false;
        
        // jpos.BaseControl-specific members
        physicalDeviceDescription	= "[physicalDeviceDescription]";
        physicalDeviceName			= "[physicalDeviceName]";
        state = JPOS_S_CLOSED;
        
		capKeyUp = false;							// Capability: KeyUp events
		autoDisable = false;
		dataCount = 0;								// count of items in buffer is incremented by one when data has occured
		dataEventEnabled = false;
		eventTypes = KBD_ET_DOWN;					// API-defined int:	allowed event types
		posKeyData = 0;								// API-defined int:	posKeyData
		posKeyEventType = 0;						// API-defined int:	posKeyEventType (down, up)
		capPowerReporting = JPOS_PR_NONE;			// Capability: power events
		powerNotify = JPOS_PN_DISABLED;				// Capability: store last power event
		powerState = 0;								// Current power state
		dcal = null;								// retailDevice
		callbacks = null;							// the event callbacks are set on open()
		posKeyDataMode = 0;							// define 0 as value here (is initialized on open() )
		translationTableIsUsed = false;             // by default the translation table is NOT used (only when keyTable= is specified)
		
		theKeyInfo = new KeyInfo();
		for(int i = 0; i < keyState.length; keyState[i++] = false);	// reset the keyState argument
		
		duration = 0;
		frequency = 0;
    }
	

	
	public void setDeviceEnabled( boolean e ) throws JposException
	{
		logger.debug("setDeviceEnabled(%b)", e );
		if( claimed == false ) {
			JposException je = new JposException( JPOS_E_NOTCLAIMED, "device not claimed"  );
			traceAndThrowJposException(je);
		}
		// Setting the current value again does nothing, so no second LED query occurs.
		if( deviceEnabled == e ) return;
		if( e == true ) {
			if( dcal.isEnabled() == false ) {
				try {
					dcal.enable();
					// inquire the leds (for initial information)
					byte st[] = new byte[1];
					st[0] = 1;
					int ret = dcal.writeRead(st, 0, st.length, st, 0, st.length,0);
					if(ret >=0) {
						keyState[IS_SHIFTLOCK] = ((st[0] & 0x4) != 0);
						keyState[IS_NUMLOCK] = ((st[0] & 0x2) != 0);
					}
					if(debug) {
						System.out.println("enable() CALLED:initial led state (ret="+ret+",st="+st[0]+") is  SHIFTLOCK=" + keyState[3]+", NUMLOCK="+keyState[4]);
					}
				} catch( JposException je ) {
				    logger.error("can't enable");
					// Rolls back a partial enable so that dcal and deviceEnabled stay consistent
					// before the exception is rethrown.
					if(dcal.isEnabled()) dcal.disable();
				    traceAndThrowExceptionFromDCAL(je, "can't enable");
				}
			}
			deviceEnabled = e;
			checkEvents();
		} else {
			try	{
				dcal.disable();
			} catch( JposException je ) {
			    logger.error("can't disable");
			    traceAndThrowExceptionFromDCAL(je, "can't disable");
			}
			deviceEnabled = false;
		}
		logger.debug("setDeviceEnabled() returns");
	}
	
	
	@Override
	public String getDeviceServiceDescription() throws JposException {
	    logger.debug("getDeviceServiceDescription()");
	    String S = "Acme Retail JavaPOS POSKeyboard Device Service, ";
	    // The patch level is the version minus 1013000, e.g. 1013005 gives "1.13.5".
	    S += "version 1.13." + (getDeviceServiceVersion() - 1013000) + 
	        " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
	    S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
	    S += ", \u00A9 Acme Retail 1998-2009";                        
	    logger.debug("returns deviceServiceDescription = \"%s\"", S);
	    return S;
	}

	
	public int getDeviceServiceVersion() throws JposException {
	    logger.debug("getDeviceServiceVersion()");
	    
	    int dsVersion = WNManifestReader.getDeviceServiceVersion(getClass());
	    // 0 means the manifest gave no version; 1013000 stands for 1.13.0.
	    if (dsVersion == 0)
	        dsVersion = 1013000;
	    
	    logger.debug("returns deviceServiceVersion = %d", dsVersion);

	    return dsVersion;
	}


    public void setFreezeEvents( boolean f ) throws JposException 
    {
        logger.debug("setFreezeEvents(%b)", f);

        freezeEvents = f;
		// Unfreezing delivers events that queued up while frozen.
		if(!f) checkEvents();
        logger.debug("setFreezeEvents() returns");
    }
    

    public void claim( int timout ) throws JposException 
    {
        logger.debug( "claim (timeout = %d)", timout );
		if( claimed == true )
	        return;
	
		// JPOS_FOREVER is the only negative timeout accepted.
		if( timout < 0 && timout != JPOS_FOREVER ) {
		    logger.error("Claim - invalid parameter.");
			JposException je = new JposException( JPOS_E_ILLEGAL, "claim: invalid timeout parameter" );
			traceAndThrowJposException(je);
		}
		
		try {
			dcal.claim( timout );
		} catch( JposException je ) {
        	logger.error("can't claim. %s", je.getMessage());
		    traceAndThrowExceptionFromDCAL(je, "can't claim");
		}
		claimed = true;
		
		// The event thread exists only while claimed; release() stops it. Its queue holds
		// maxEvents events.
		startEventThread( "WNPOSKeyboard-EventThread", maxEvents );
		
		state = JPOS_S_IDLE;
    }

	
	public void close() throws JposException {                                
        logger.debug("close()");
		deviceEnabled = false;

		// Release happens before the listener is removed and dcal is closed. initializeMembers
		// then returns the service to JPOS_S_CLOSED.
		if(claimed == true) release();
		dcal.removeEventListener(this);
		dcal.close();
		dcal = null;
		initializeMembers();
	}

	
    @Override
    public void checkHealth( int level ) throws JposException 
    {
        String error = "";
        
		if( claimed == false ) 
		    error = "CheckHealth - Scanner not claimed.";
        if( deviceEnabled == false )
            error = "CheckHealth - device not enabled.";

        // Every level ends in an exception. The switch overwrites the claim and enable messages,
        // so checkHealthText always holds the level message.
        switch( level ) 
        {
            default:
                error = "CheckHealth - Level not supported.";
                break;
            case JPOS_CH_INTERNAL:
                error = "Internal HealthCheck: not supported";
                break;
            case JPOS_CH_EXTERNAL:
                error = "External HealthCheck: not supported";
                break;
            case JPOS_CH_INTERACTIVE:
                error = "Interactive HealthCheck: not supported";
                break;
        }
        
        logger.debug( "checkHealth(level = %d)", level );
        checkHealthText = error;
        JposException je = new JposException( JPOS_E_ILLEGAL, error );
        traceAndThrowJposException( je );
    }

	
    @Override
    public void directIO( int command, int data[], Object object ) throws JposException 
    {
        logger.debug("directIO(command = '%d', ...)", command);

        // Only command 999 may pass null data; it uses the object parameter instead.
        if( command != 999 && data == null )
			throw new JposException(JPOS_E_ILLEGAL, "directIO(): data cannot be null");
		
        switch( command ) 
        {
            case 1:		// get posKeyDataMode
               	data[0] = posKeyDataMode;
               	break;
            case 2:		// set posKeyDataMode
            	// With a key table, posKeyData comes from the table, so the mode is locked. The
            	// value is not range checked; a mode outside 0..4 makes translateKeyData return 0.
            	if(!translationTableIsUsed) {
            		posKeyDataMode = data[0];
            	} else {
    				JposException je = new JposException(JPOS_E_ILLEGAL, "setting posKeyDataMode not allowed when using key translation table." );
    				traceAndThrowJposException(je);
            	}
                break;
            case 19:	// set keyboard states
				// Array positions follow the IS_ indexes. A shorter array updates only the leading
				// states, and extra elements are ignored.
				if(data.length > IS_SHIFT) 	  keyState[IS_SHIFT]	  = (data[IS_SHIFT] != 0);
				if(data.length > IS_CONTROL)  keyState[IS_CONTROL]	  = (data[IS_CONTROL] != 0);
				if(data.length > IS_ALT)	  keyState[IS_ALT]		 = (data[IS_ALT] != 0);
				if(data.length > IS_SHIFTLOCK) keyState[IS_SHIFTLOCK]  = (data[IS_SHIFTLOCK] != 0);
				if(data.length > IS_NUMLOCK)   keyState[IS_NUMLOCK]   = (data[IS_NUMLOCK] != 0);
				if(data.length > IS_CONTROLLOCK) keyState[IS_CONTROLLOCK]  = (data[IS_CONTROLLOCK] != 0);
				if(data.length > IS_ALTLOCK) keyState[IS_ALTLOCK]  = (data[IS_ALTLOCK] != 0);
				break;
            case 3:		// get keyboard states
				if(data.length > IS_SHIFT) 	  data[IS_SHIFT]	  = (keyState[IS_SHIFT] ? 1: 0);
				if(data.length > IS_CONTROL)  data[IS_CONTROL]	  = (keyState[IS_CONTROL] ? 1: 0);
				if(data.length > IS_ALT)	  data[IS_ALT]		 = (keyState[IS_ALT] ? 1: 0);
				if(data.length > IS_SHIFTLOCK) data[IS_SHIFTLOCK]  = (keyState[IS_SHIFTLOCK] ? 1: 0);
				if(data.length > IS_NUMLOCK)   data[IS_NUMLOCK]   = (keyState[IS_NUMLOCK] ? 1: 0);
				if(data.length > IS_CONTROLLOCK) data[IS_CONTROLLOCK]  = (keyState[IS_CONTROLLOCK] ? 1: 0);
				if(data.length > IS_ALTLOCK) data[IS_ALTLOCK]  = (keyState[IS_ALTLOCK] ? 1: 0);
				break;
			case 4:		// get the state keys read from the config file
				if(data.length < 4) throw new JposException(JPOS_E_ILLEGAL, "directIO(4): illegal data argument used (data size array should be greater or equal to 4)");
				// Only the first configured code of each lock key is returned, or 0 when none is
				// defined.
				data[0] = specialKeyValues[IS_SHIFTLOCK]==null?0:specialKeyValues[IS_SHIFTLOCK][0];
				data[1] = specialKeyValues[IS_NUMLOCK]==null?0:specialKeyValues[IS_NUMLOCK][0];
				data[2] = specialKeyValues[IS_CONTROLLOCK]==null?0:specialKeyValues[IS_CONTROLLOCK][0];
				data[3] = specialKeyValues[IS_ALTLOCK]==null?0:specialKeyValues[IS_ALTLOCK][0];
				break;
            case 999:	// get directIO command list
            {
            	final String[] sCommands = { 
            			"get directIO command list", 
            			"get posKeyDataMode", 
            			"set posKeyDataMode", 
            			"get keyboard states", 
            			"set keyboard states", 
            			"get keyboard state keys which are read from the config file" 
            	};
            	final int[] iCommands = {
            			999,
            			1,
            			2,
            			3,
            			19,
            			4
            	};

            	// object must be an Object[] holding an int[6] and a String[6]; command numbers
            	// and descriptions are written pairwise.
            	DirectIOHelper.checkDirectIOObjectParameter(
            			command,
            			object, 
            			"int[" + iCommands.length + "], " + 	// expected return array
            			"String[" + sCommands.length + "]", 	// expected return array
            			logger);

            	// get int and description array from parameter object
            	final Object[] parametervector 	= (Object[])object;
            	final int[] vals 				= (int[])parametervector[0];
            	final String[] desc 			= (String[])parametervector[1];

            	// values returned to the caller are command descriptions
            	for (int i = 0; i < iCommands.length && i < sCommands.length; i++) {
            		vals[i] = iCommands[i];
            		desc[i] = sCommands[i];
            	}

            	logger.debug( "directIO(command = %d, ...) returns.", command );
            }
			return;

            default:
				throw new JposException( JPOS_E_ILLEGAL, "this directIO cmd is not supported by this device / device service" );
        }
    }

    
    public void open( String logicalName, EventCallbacks cb ) throws JposException 
    {
        // creation of the open-specific logger object
        String loggerBaseName = loggerBaseName( logicalName );
        // The logger is replaced per logical name, so output after open() goes to
        // "POSKeyboard.<logicalName>.DS".
        logger = WNLibLoggerFactory.getLogger( loggerBaseName, WNPOSKeyboard.class.getName() );
        
        logger.debug("open(logicalName = '%s', ...)", logicalName);

        logicalname = logicalName;

		callbacks = cb;

        OSServiceConfiguration serviceConfiguration = null;
		try
		{

			serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname );
		} catch( Exception e ) {
		    logger.error("can't create object: OSServiceConfiguration for %s%s", serviceConfSubkey, logicalname );
			JposException je = new JposException( JPOS_E_ILLEGAL, "can't create object" );
			traceAndThrowJposException(je);
		}
		
		try
		{
			// The device is created before the configuration is read. The listener is added only
			// after the configuration succeeded.
			dcal = TraceRetailDevice.instanciateRetailDevice( "POSKeyboard." + logicalname, traceModule );
			String errorString = getConfigurationStrings( serviceConfiguration );
			if( errorString != null )
			{
			    logger.error(errorString);			    
				JposException je = new JposException( JPOS_E_ILLEGAL, errorString );
				traceAndThrowJposException(je);
			}
			state = JPOS_S_IDLE;
			capKeyUp = true;							// device supports key-up/key-down distinction
			dcal.addEventListener(this);
		} catch( JposException je ) {
		    logger.error("can't create object: RetailDevice");
		    traceAndThrowExceptionFromDCAL(je, "can't create object: RetailDevice");
		}
        
    }


    /**
     * @param logicalName
     * @return the posKeyboard logger name (the logicalName is part of the loggerName)
     */
    private String loggerBaseName( String logicalName )
    {
        return String.format( "POSKeyboard.%s.DS", logicalName );
    }

    
    public void release() throws JposException 
    {
        logger.debug("release()");
		if(dcal.isEnabled() ) 
		{
			try {
				dcal.disable();
			} catch( JposException je ) {
			    logger.error("can't disable");
				traceAndThrowExceptionFromDCAL(je, "can't disable");
			}
		}
		deviceEnabled = false;		
		// release dcal
		try 
		{
			dcal.release();
		} catch( JposException je ) {
		    logger.error("can't release");
			traceAndThrowExceptionFromDCAL(je, "can't release");
		}
		claimed = false;
		stopEventThread();
    }
	
	/**
	 * Returns the value of the <b>CapKeyUp</b> property.
	 * <pre>
	 * inst_var:
	 *		capKeyUp
	 *  
	 * ret_val:
	 * 		value of instance variable capKeyUp
	 * </pre>
	 */
	public boolean getCapKeyUp() throws JposException
	{
        return returnGetBooleanProperties("getCapKeyUp()", capKeyUp);        
	}

	
	/**
	 * Use this method in order to define the AutoDisable property.
	 * <pre>
	 * inst_var:
	 *		autoDisable
	 *  
	 * ret_val:
	 * 		none		 
	 * </pre>
	 */
    public void setAutoDisable( boolean ad ) throws JposException {
        logger.debug("setAutoDisable(%b)", ad);
        
        autoDisable = ad;
        
        logger.debug("setAutoDisable() returns");
    }


	/**
	 * Use this method in order to toggle the DataEvent delivery.
	 * <pre>
	 * inst_var:
	 * 		dataEventEnabled
	 * 
	 * ret_val:
	 * 		none
	 * 
	 * more information:
	 * 		Enabling checks for queued events to be delivered.
	 * </pre>
	 */
    public void setDataEventEnabled( boolean e ) throws JposException {
        logger.debug("setDataEventEnabled(%b)", e);
        
        dataEventEnabled = e;
        if( e == true )
            checkEvents();
        
        logger.debug("setDataEventEnabled() returns");
    }


    public int getEventTypes() throws JposException { 
        return returnGetIntProperties("getEventTypes()", eventTypes); 
    }
    
    
    public void setEventTypes( int et ) throws JposException { 
        logger.debug("setEventTypes(%d)", et);

        eventTypes = et;
        
        logger.debug("setEventTypes() returns");
    }


    public int getPOSKeyData() throws JposException { 
        return returnGetIntProperties("getPOSKeyData()", posKeyData); 
    }
    
    
    public int getPOSKeyEventType() throws JposException { 
        return returnGetIntProperties("getPOSKeyEventType()", posKeyEventType); 
    }


    public void clearInput() throws JposException { 
        logger.debug("clearInput()");
        
        clearInputEvents();
		// The counter is reset together with the queue so it matches the empty queue.
		dataCount = 0;
        
        logger.debug("clearInput() returns");
    }


    public void setPowerNotify( int pn ) throws JposException {
        logger.debug("setPowerNotify(%d)", pn);

        if( state == JPOS_S_CLOSED )
            traceAndThrowJposException( new JposException(JPOS_E_CLOSED, "setPowerNotify: device closed") );
        // Only allowed while disabled. With capPowerReporting JPOS_PR_NONE, as initialized, only
        // JPOS_PN_DISABLED is accepted.
        if( deviceEnabled == true || (capPowerReporting == JPOS_PR_NONE && pn == JPOS_PN_ENABLED) || (pn != JPOS_PN_ENABLED && pn != JPOS_PN_DISABLED) )
            throw_ILLEGAL_Exception( "setPowerNotify: illegal" );
        powerNotify = pn;
        logger.debug("setPowerNotify() returns");
    }


	/**
	 * POSKeyboard minidriver receive method for one single event
	 * 
	 * @param data a byte array containing the key data 
	 * @param bytesRead valid size of data
	 */
	@Override
	public void inputAvailable(byte[] data, int bytesRead) {
		int keyDataInternal = 0;
		// should be a multiple of 4
		if(bytesRead%4 != 0) {
			if(debug) {
				System.out.println("ERROR:odd no of bytes read!");
			}
			return;
		}
        // logger debug trace: print received data as hex bytes...
        StringBuffer SB = new StringBuffer();
        for(int i = 0; i < bytesRead; i++) {
        	String s = Integer.toHexString( data[i] & 0xff);
        	SB.append(" ");
            if ( s.length() ==  1 ) { SB.append("0"); }
           	SB.append(s);
        }
        logger.debug("inputAvailable(): [" + SB + "]");
        // convert the first 4 bytes into numeric value
        keyDataInternal = 0;
        // Big-endian: bytes 00 1E 00 41 give 0x001E0041.
        for(int j = 0; j < 4; j++) {
        	keyDataInternal = (keyDataInternal << 8) | (data[j] & 0xff);
        }
		if(debug) {
			System.out.println("DS-WNPOSKeyboard-KB-Data read:0x"+Integer.toHexString(keyDataInternal));
		}
        keyDataInternal = keyDataInternal & ~EXTRA_DS_FLAG;	// clear EXTRA_DS_FLAG
        // EXTRA_DS_FLAG is cleared first, so only this decision sets it, whatever the device sent.
        // Key-up events are still queued when only key-down events are wanted. That way
        // computePOSKeyState sees the release of Shift, Ctrl and Alt. They are flagged so they
        // don't count in dataCount.
        if(eventTypes == KBD_ET_DOWN && KeyInfo.IsKeyUp(keyDataInternal)) {
            // key-up events are only queued for the key state computation when just
            //   down events are requested, hence they are flagged and not counted
            keyDataInternal = keyDataInternal | EXTRA_DS_FLAG;	// set EXTRA_DS_FLAG
        } else {
            dataCount++;
        }
        if(debug) {
			System.out.println("WNPOSKeyboard: putKeyData (DOWN or UP_DOWN)");
        }
        if( !putEvent(new DataEvent(callbacks.getEventSource(), 0), new Integer( keyDataInternal ) ) ) {
            // Undoes the count when the event queue, sized by maxEvents at claim(), is full.
            dataCount--;
            logger.warn("putEvent failed, eventQueue is full....");
        }
	}


	/**
	 * POSKeyboard minidriver status notification
	 * 
	 * @param status the reported status
	 */
	@Override
	public void statusUpdateOccurred( int status )
	{
	    logger.info("statusUpdateOccurred, status=%d", status);
	}


	/**
	 * POSKeyboard minidriver error notification
	 * 
	 * @param errorCode the error code
	 * @param errorCodeExtended the extended error code
	 * @param errorText the error description
	 */
	@Override
	public void errorOccurred( int errorCode, int errorCodeExtended, String errorText )
	{
	    logger.error("errorOccurred , error=%d", errorCode);
	}


	/**
     * Gets invoked right before a DataEvent is delivered from the device. 
     * The object parameter is the object passed to putEvent() by inputAvailable().
     * 
     * If false is returned by this method, then the event will NOT be delivered!
      */
	@Override
    protected boolean preDataEvent( Object o, DataEvent theDataEvent )
	{
		int theKeyData = ((Integer)o).intValue();
		
		if(theKeyData == 0) return false;
		theKeyInfo.setKeyInfo(theKeyData);
		int posKeyEventTypeInternal = KBD_KET_KEYDOWN;
        boolean IsUpKey = false; 
		if ( KeyInfo.IsKeyUp(theKeyData) )
		{
			posKeyEventTypeInternal = KBD_KET_KEYUP;
            IsUpKey = true;
		}

        // compute shift, control, alt and all lock-state's --- even if keys are NOT enabled
        computePOSKeyState( IsUpKey );
        
        // only events without EXTRA_DS_FLAG were counted
        if( (theKeyData & EXTRA_DS_FLAG) == 0 ) {
        	dataCount--;
        }
		
        if((eventTypes == KBD_ET_DOWN && !IsUpKey) || (eventTypes == KBD_ET_DOWN_UP))
        {
            if (isWindows)
            {
            	doTranslateVirtualKey();
            }
			
			posKeyEventType = posKeyEventTypeInternal;
			posKeyData = translateKeyData(theKeyData);

			// posKeyEventType and posKeyData are already updated when a key maps to NO_KEY and is
			// suppressed.
			if( posKeyData == NO_KEY) return false;
			
			// Under AutoDisable the device is disabled after the first delivered key. Disable
			// errors are ignored so the event is still delivered.
			if(autoDisable)
			{
				if(debug) System.out.println("WNPOSKeyboard.preDataEvent():disable DCAL due to AutoDisable!");
				if(dcal.isEnabled())
				{
					try
					{
						dcal.disable();		// disable the RetailDevice
					} catch (JposException je) {
						/* errors on disabling are ignored */
					}
				}
               	deviceEnabled = false;
			}
			// JavaPOS clears DataEventEnabled after each delivered DataEvent; the application
			// re-enables it to get the next key.
			dataEventEnabled = false;
			// A beep happens only when beepDuration is configured above 0; frequency alone has no
			// effect.
			if( duration > 0 ) Beeper.beep(duration, frequency);
			return true;
		}
		 return false;
	}
	
	
	
	/**
	 * Reads POS keyboard specific configuration strings from jpos.xml form OSServiceConfiguration.
	 * Also a key translation table is loaded if specified
	 * 
	 * @param cfg		jpos.xml conf
	 * @return		null if no error occurred, else text describing the error
	 */
	protected String getConfigurationStrings( OSServiceConfiguration cfg )
	{

		// pre-computed key string value read from config file
		String key = "";
		
		// pre-computed value string read from config file
		String value = null;
		
		// The logical name must have at least three characters; its first three are left out of
		// the physical name.
		physicalDeviceName = "WN POSKeyboard " + ( logicalname.substring(3) );
        
        //--- read optional 'maxEvents' parameter
		key = "maxEvents";
		value = cfg.getValue( key );
		
		// parameter value is optional, hence it is null if not present
		if(value != null) {
			try
			{
			    // Integer.decode also accepts hex with "0x" or "#" and octal with a leading 0.
			    // Values below 50 are rejected; 200 is used when absent.
			    maxEvents = Integer.decode( value );
			} catch( NumberFormatException nfe ) {
				return "open-getConfigurationStrings() key '" + key + "' illegal (" + value + " is not an integer).";
			}
			// minimum value
			if(maxEvents < 50) {
				return "open-getConfigurationStrings() key '" + key + "' illegal (maxEvents needs to be at least 50).";
			}
			if(debug) System.out.println("read conf data: (maxEvents = " + maxEvents + ")");
	        logger.debug("read conf data: (maxEvents = %d)", maxEvents);
		} else {
		    maxEvents = 200;
		}
        
		//--- read optional 'frequency' parameter
		
		key = "beepFrequency";
		value = cfg.getValue( key );
		
		// parameter value is optional, hence it is null if not present		
		if(value != null) {       
			frequency = Integer.decode( value );
			if(frequency < 0) {
				return "open-getConfigurationStrings() key '" + key + "' illegal.";
			} else {
				// 0 is kept as is, and 1..36 is raised to 37.
				if( frequency > 0 && frequency < 37 ) frequency = 37;
			}
	        if(debug) System.out.println("read conf data: (frequency = " + frequency + ")");
	        logger.debug("read conf data: (frequency = %d)", frequency);
		}

		
		//--- read optional 'duration' parameter
		key = "beepDuration";
		value = cfg.getValue( key );
		
		// parameter value is optional, hence it is null if not present		
		if(value != null) {			
			duration = Integer.decode( value );
			if(duration < 0) {
				return "open-getConfigurationStrings() key '" + key + "' illegal.";
			} else {
				// 0 means no beep, and 1..19 is raised to 20.
				if( duration > 0 && duration < 20 ) duration = 20;
			}
	        if(debug) System.out.println("read conf data: (duration = " + duration + ")");
	        logger.debug("read conf data: (duration = %d)", duration);
		}
		
		//--- read optional 'openMode' parameter
		key = "openMode";
        // Any openMode value containing "localized" turns on virtual key localization.
        if( (value = cfg.getValue( key )) != null && value.indexOf( "localized" ) >= 0 )
            localizedIsUsed = true;
		
		
		String valueKeyTable = cfg.getValue( "keyTable" );
        // "notused" is treated like an absent keyTable entry.
        if( valueKeyTable != null && valueKeyTable.equals( "notused" ) )
            valueKeyTable = null;
		String valuePOSKeyDataMode = cfg.getValue( "posKeyDataMode" );
        
		posKeyDataMode = 0;
		if((valuePOSKeyDataMode == null) && (valueKeyTable == null)) {
			return "configuration error: neither key table nor POSKeyDataMode defined.";
		}
		// When a key table is given, posKeyDataMode is ignored and stays 0.
		if(valueKeyTable != null) {				// keyTable= is specified
		    logger.debug("keyTable= '%s'", valueKeyTable);
			String errorString = getkeyTable( cfg, valueKeyTable );
			if(errorString == null )
			{
				physicalDeviceDescription = physicalDeviceName + " running with translation table "+ valueKeyTable +"(dim=" + keyTableValue.length + ")";
			}
			return errorString;
		} else { 								// keyTable= is not specified, use posKeyDataMode=
	        logger.debug("posKeyDataMode= '%s'", valuePOSKeyDataMode);			
			// Decimal only, unlike the other numeric entries; a non-numeric value throws
			// NumberFormatException.
			posKeyDataMode = Integer.parseInt(valuePOSKeyDataMode, 10);
			physicalDeviceDescription = physicalDeviceName + " running in posKeyDataMode=" + posKeyDataMode;
		}
		return null;
	}

	
	/**
	 * Reads a key translation table from the jpos.xml configuration file.
	 * 
	 * The table is either the service configuration itself ("local") or
	 * the configuration "WN.KeyTranslation.<keyTableName>".
	 * 
	 * The optional special key entries (e.g. "shiftKey") contain comma separated oem codes.
	 * The translation entries are named "1", "2", ... (also "01" or "001") and have the form
	 *   [<shiftstate>-]<scanCode>=<logicalCode>
	 * where scanCode and logicalCode are decimal or hex (0x...) numbers and the optional
	 * shiftstate consists of the letters (uppercase: key active, lowercase: key not active):
	 *   'S or s' -> shiftkey
	 *   'C or c' -> ctrlkey
	 *   'A or a' -> altkey
	 *   'N or n' -> num lockkey
	 *
	 * @return null if no error occurred, else text describing the error
	 */
	protected String getkeyTable( OSServiceConfiguration osc, String keyTableName )
	{
		String scanCode = new String("");
		String logicalCode = new String("");
		String value = null;
		String WN_OLD_KEY_LOCATION = "WN.KeyTranslation";

		String no = "";			// compose the strings to searchpattern for the keytable definition
		String prefix = "";
		
		OSServiceConfiguration osKeys = null;
		
		// "local", in any case, reads the entries from the service configuration itself instead of
		// a separate table.
		if( keyTableName.equalsIgnoreCase("local"))
		{
		    logger.debug(" assuming local key table like \"%s.<entries>\"", osc.getKeyName());
			osKeys = osc;
		} else {
			try
			{
			    logger.debug("try to read key table \"%s\" from \"%s\"", keyTableName, WN_OLD_KEY_LOCATION);
			    osKeys = new OSServiceConfiguration( WN_OLD_KEY_LOCATION + "." + keyTableName );
			    logger.debug("Key table \"%s\" read from \"%s\"", keyTableName, WN_OLD_KEY_LOCATION);
			} catch(Exception e) {
			    logger.debug("can't create object %s for \"WN.KeyTranslation\"", keyTableName);
			    return "configuration error: key table '" + keyTableName + "' not found.";
			}
		}
		
		// Set before the entries are parsed; addKey clears it again on an exception.
		translationTableIsUsed = true;// enable important flag

		
		// read the seven (optional) special key entries
		int i;
		for(i = 0; i < confKeyNames.length; i++)
        {
			value = osKeys.getValue(prefix + confKeyNames[i]);
			if( value != null)
			{
				// Configured entries replace the defaults; absent entries keep them, including
				// null for the Ctrl Lock and Alt Lock keys.
				specialKeyValues[i] = String2intArray(value);
			}
            if( logger.isDebugEnabled() )
            {
                String s = "";
                if( specialKeyValues[i] != null ) 
                {                    
                    for( int j = 0; j < specialKeyValues[i].length; j++ )
                        s += (" 0x" + Integer.toHexString( specialKeyValues[i][j]));
                    logger.debug("%s='%s'",  confKeyNames[i], s );                    
                }
            }
		}

		// count the translation entries; an entry can be named "n", "0n" or "00n"
		for(i = 0; (osKeys.getValue(prefix + (i + 1)) != null) || (osKeys.getValue(prefix +"0"+( i + 1))!=null) || (osKeys.getValue(prefix +"00"+(i + 1))!=null); i++);
		
		// now i contains the number of key translations
		keyTableValue = new int[i][2];
        logger.trace("get first %d keyTableValues from keyTable: %s", keyTableValue.length, keyTableName);

		//--- NOW continue reading the key translation from the file
		int no_of_translEntries = 0; 				// index of the currently read translation entries
		do
		{
			value=null;
			no = "" + (no_of_translEntries + 1);										// keys are indexed "1", "2", ...
			translationState = 0;
			
			if((value=osKeys.getValue(prefix + no)) == null)
				if(((value=osKeys.getValue(prefix+"0"+no)) == null))
					value=osKeys.getValue(prefix+"00"+no);
			if(value == null) break;											// no more usable value entries
			
			StringTokenizer st = new StringTokenizer( value, "=" );
			if( st.hasMoreElements() )
            {
			    String scanCodeShiftState = st.nextToken();
				scanCode = scanCodeShiftState;									// split into shift state and scan code by addKey()
			}
			if(st.hasMoreElements())
            {
			    logicalCode = st.nextToken();	
            }
            logger.trace("%d. value: '%s' / scanCode: '%s' / logicalCode: '%s'", no_of_translEntries, value,scanCode, logicalCode);                                                                                       
            if(debug) {
                System.out.println("POSKeyboard:"+ no_of_translEntries + ". value: '" + value + "' / scanCode: '" + scanCode + "' / logicalCode: '" + logicalCode + "'");
            }
			String errorString = addKey(scanCode, logicalCode, no_of_translEntries);
			if(errorString !=null)
			{
			    logger.error("error: %s", errorString);
				return errorString;
			}
			no_of_translEntries++;
        } while(true);
        
		return null;
	}

	
	/**
	 * Adds a translation entry to the translation table
	 * @param scanCodeString				scan code with optional shift state prefix ("<shiftstate>-<scanCode>")
	 * @param logicalCodeString				the logical value of the entry
	 * @param currentIndex					the index into the table (0 based)
	 * @return 								null if no error occured, else corresponding description
	 */
	protected String addKey(String scanCodeString, String logicalCodeString, int currentIndex)
	{
		int i = 0;
		String shiftMask = null;
		String scanCode = null;

		// split '<shiftstate>-<scanCode>'
		i = scanCodeString.indexOf('-');
		if(i < 0)
		{
			shiftMask = "";
			scanCode = scanCodeString;
		} else	{
			shiftMask = scanCodeString.substring(0,i);
			scanCode = scanCodeString.substring(i + 1);
		}

		// translate the shift state letters to the bitwise definition
		translationState = 0;
		for(i = 0; i < shiftMask.length(); i++)
		{
			char b = shiftMask.charAt(i);
			switch(b) 
			{
				case 's':
					translationState |= UNSET_SHIFT;			// meaning this key is NOT active
					break;
				case 'S':
					translationState |= SET_SHIFT;			// meaning this key IS active
					break;
				case 'c':
					translationState |= UNSET_CTRL;			// meaning this key is NOT active
					break;
				case 'C':
					translationState |= SET_CTRL;			// meaning this key IS active
					break;
				case 'n':
					translationState |= UNSET_NUM_LOCK;		// meaning this key is NOT active
					break;
				case 'N':
					translationState |= SET_NUM_LOCK;		// meaning this key IS active
					break;
				case 'a':
					translationState |= UNSET_ALT;			// meaning this key is NOT active
					break;
				case 'A':
					translationState |= SET_ALT;			// meaning this key IS active
					break;
					
				default:
					// Any letter other than s, S, c, C, n, N, a, A rejects the whole table.
					return "wrong key table entry #"+(currentIndex+1)+": '" + shiftMask + "'";
			}
		}
		
		try 
		{
			//-- add current entry into two-dimensional keyTableValue location
			keyTableValue[currentIndex][0] = translationState | ( String2int(scanCode) << 16 );
			keyTableValue[currentIndex][1] = String2int(logicalCodeString);
			if(debug) System.out.println("POSKeyboard: ADDKEY(index="+currentIndex+", value1="+Integer.toHexString(keyTableValue[currentIndex][0])+", value2="+Integer.toHexString(keyTableValue[currentIndex][1])+")");
		} catch( Exception e ) {
            e.printStackTrace();
			translationTableIsUsed = false;
			return "wrong key table entry #"+(currentIndex+1)+": logical code wrong syntax'" + logicalCodeString + "'";
		}
		return null;
	}
		
	
	/**
	 * Returns the logical key value based on the key states and the key translation table,
	 * or 0 if no entry matches.
	 */
	protected int getLogicalValue( int thekeyData )
	{
		
		if(debug) System.out.println("WN:POSKeyboard.getLogicalValue(keyCode(given)=0x"+Integer.toHexString(thekeyData)+", states: A="+keyState[IS_ALT]+",NL="+keyState[IS_NUMLOCK]+",C="+keyState[IS_CONTROL]+",S="+keyState[IS_SHIFT]+",SL="+keyState[IS_SHIFTLOCK]+"--------------)");
		int thescna = 0;
		// compute the current shift state in the same bit format as the table entries;
		//   a key counts as active if either the key or its lock key is active
		thescna = thescna+(((! keyState[IS_SHIFT]) && (! keyState[IS_SHIFTLOCK])) ? 1 : 2);
		thescna = thescna+(((! keyState[IS_CONTROL]) && (! keyState[IS_CONTROLLOCK])) ? 4 : 8);
		
		if (keyState[IS_NUMLOCK]) {
			thescna = thescna+32;					// 16*2
		}
		else { thescna = thescna+16; }
		
		thescna = thescna+(((! keyState[IS_ALT]) && (! keyState[IS_ALTLOCK])) ? 64 : 128);
		// Only the low nine bits of the raw key word are compared. A table scan code above 0x1FF
		// is masked off in the same way and never matches its full value.
		int thekeyCode = (thekeyData & 0x01ff)<<16;
		
		for(int i = 0; i < keyTableValue.length; i++){
			int mykeyCode = keyTableValue[i][0] & 0x01ff0000;
			int keyTablescna = keyTableValue[i][0] & 0xff;
			

			// An entry with no shift letters matches in any state, and the first match wins. So
			// for the same scan code, an unconditional entry placed before conditional ones hides
			// them, and table order matters.
			if(thekeyCode == mykeyCode && (keyTablescna == 0) )			// NO corresponding shiftState, 
				// return first match
			{
				if(debug) System.out.println("WN:POSKeyboard.getLogicalValue():#"+i+", scna(table)=0x"+Integer.toHexString(keyTablescna)+", scna(given)= d.c., keyCode(table)=0x"+Integer.toHexString(mykeyCode)+", keyCode(given)=0x"+Integer.toHexString(thekeyCode));
				return keyTableValue[i][1];
			}
			
			if(thekeyCode == mykeyCode)			// corresponding shiftState
			{
				if(debug) System.out.println("   #"+i+" WNPOSKeyboard.getLogicalValue():, scna(table)=0x"+Integer.toHexString(keyTablescna)+", scna(given)=0x"+Integer.toHexString(thescna)+", keyCode(table)=0x"+Integer.toHexString(mykeyCode)+", keyCode(given)=0x"+Integer.toHexString(thekeyCode));
				// every key group either is not specified in the table entry or must match the current state
				if((
						((keyTablescna & 3) == 0)	|| 		// group not specified, hence OK
						(( thescna & 3) == ( keyTablescna & 3 ))		) 		// there must a a match in this mask
						&&	((
								((keyTablescna & 12) == 0)	|| 		// group not specified, hence OK
								(( thescna & 12) == ( keyTablescna & 12 ))		)
								&& ((
										((keyTablescna & 48) == 0)	|| 		// group not specified, hence OK
										(( thescna & 48) == ( keyTablescna & 48 ))		) &&
										(((keyTablescna & 192) == 0)				// group not specified, hence OK
												|| ((thescna & 192) == (keyTablescna & 192))))))	 
							{
					return keyTableValue[i][1];
				}	
			}
		}
		// 0 is returned when nothing matches. preDataEvent filters only NO_KEY, so an unmatched
		// key is delivered with posKeyData 0.
		return 0;
	}

	
    protected void doTranslateVirtualKey()
    {
        // Runs only with openMode "localized". -1 means leave the virtual key unchanged; 0
        // overwrites it.
        if (localizedIsUsed)
        {
            // translate the virtual key of some oem keys

            int translatedVirtualKey = -1;
            switch(theKeyInfo.oemKey)
            {
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 87:
            case 88:
            case 325:
            case 327:
            case 328:
            case 329:
            case 331:
            case 333:
            case 335:
            case 336:
            case 337:
            case 338:
            case 347:
            case 348:
            case 349:
                // the translated key code is always zero
                translatedVirtualKey = 0;
                break;

            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
            case 77:
            case 79:
            case 80:
            case 81:
            case 82:
                if (keyState[IS_NUMLOCK])
                {
                    // if numlock is on, then translate the key value 48 .. 57
                    translatedVirtualKey = theKeyInfo.virtualKey - 48;
                }
                else
                    // store zero as virtual key value, when numlock is turned off
                    translatedVirtualKey = 0;
                break;

            case 83:
                if (keyState[IS_NUMLOCK])
                {
                    // if numlock is on then translate the key into localized decimal format
                    NumberFormat nf = NumberFormat.getNumberInstance(InputContext.getInstance().getLocale());
                    // The cast relies on getNumberInstance returning a DecimalFormat for the input
                    // locale.
                    DecimalFormat df = (DecimalFormat)nf;
                    translatedVirtualKey = df.getDecimalFormatSymbols().getDecimalSeparator();
                }
                else
                {
                    // store the delete key code, when numlock is turned off
                    translatedVirtualKey = 127;
                }
                break;

            case 309:
                translatedVirtualKey =  '/';
                break;

            case 339:
                translatedVirtualKey = 127;
                break;

            default:
                break;
            }

            if (translatedVirtualKey != -1)
            {
                logger.debug("doTranslateVirtualKey(): convert virtual key 0x%s to value (0x%s)", Integer.toHexString(theKeyInfo.virtualKey), Integer.toHexString(translatedVirtualKey));
                theKeyInfo.virtualKey = translatedVirtualKey;
            }
        }
    }
	
	protected int translateKeyData( int thekeyData )
	{
		int keyCode = 0;
		int i = 0;

		if(translationTableIsUsed)	// logical value is taken from the key translation table
		{
			keyCode = getLogicalValue(thekeyData);	
			if(debug)
			{
				String s = "virtualKey: '" + (padString(Integer.toHexString(theKeyInfo.virtualKey), 7, "0")) + "'"; 
				System.out.println(s);
			}
		} else {

			switch(posKeyDataMode)
			{
			case 0:
				// Mode 0 example: oem 0x1E, virtual key 0x41, not extended gives 0x0041001E.
				keyCode = theKeyInfo.oemKey;
				if(theKeyInfo.extendedKey) keyCode |= EXTENDED_KEY;
				keyCode += theKeyInfo.virtualKey << 16;
				break;
			case 1:
				keyCode = theKeyInfo.oemKey;
				if(theKeyInfo.extendedKey) keyCode |= EXTENDED_KEY;
				if(theKeyInfo.contextKey) keyCode |= CONTEXT_CODE;
				if(theKeyInfo.previousKey) keyCode |= PREVIOUS_KEY;
				if(theKeyInfo.transitionKey) keyCode |= TRANSITION_STATE;
				i = theKeyInfo.virtualKey  * 65536;	// equivalent to theKeyInfo.virtualKey << 16
				keyCode = keyCode + i;
				i = 0;
				// key states in the most significant byte
				if(keyState[IS_SHIFT]) i |= 0x01000000;
				if(keyState[IS_CONTROL]) i |= 0x02000000;
				if(keyState[IS_ALT]) i |= 0x04000000;
				if(keyState[IS_NUMLOCK]) i |= 0x10000000;
				if(keyState[IS_SHIFTLOCK]) i |= 0x08000000;
				keyCode = keyCode + i;
				break;
				
			case 2:			// keyCode := lower int value encoding the virtualKey value
				// Mode 2 example: virtual key 0x41 with Shift held gives 0x141; an extended key
				// adds 0x2000.
				keyCode = theKeyInfo.virtualKey;
				if(theKeyInfo.extendedKey) keyCode |= 0x2000;
				i = 0;
				if(keyState[IS_SHIFT]) i |= SHIFT_MODE;
				if(keyState[IS_CONTROL]) i |= CONTROL_MODE;
				if(keyState[IS_ALT]) i |= ALT_MODE;
				if(keyState[IS_NUMLOCK]) i |= NUM_LOCK_MODE;
				if(keyState[IS_SHIFTLOCK]) i |= SHIFT_LOCK_MODE;
				keyCode = keyCode + i;
				break;

			case 3:			// like mode 2, shift lock counts as shift, no num lock bit
				keyCode = theKeyInfo.virtualKey;
				if(theKeyInfo.extendedKey) keyCode |= 0x2000;
				i = 0;
				if(keyState[IS_SHIFT]) i |= SHIFT_MODE;
				if(keyState[IS_SHIFTLOCK]) i |= SHIFT_MODE;
				if(keyState[IS_CONTROL]) i |= CONTROL_MODE;
				if(keyState[IS_ALT]) i |= ALT_MODE;
				keyCode = keyCode + i;
				break;
				
            // Mode 4 returns the bare virtual key without any state bits.
            case 4:
            	keyCode = theKeyInfo.virtualKey;
				break;

			default:
				break;
			}
		}
		return keyCode;
	}
	
	
	/**
	 * Compute shift, control, alt and all lock-state's
	 *   - lock keys toggle their state on key down
	 *   - the other special keys are active while pressed
	 */
	protected void computePOSKeyState(boolean IsKeyUp )
	{
		if(debug)
		{
			String s = "###computePOSKeyState():" + (IsKeyUp ? "UP" : "DOWN");
			s += ", repeatKey="+theKeyInfo.repeatKey;
			s += ", virtualKey:0x"+padString(Integer.toHexString(theKeyInfo.virtualKey), 4, "0");
			s += ", flagsKey="+theKeyInfo.flagsKey;
			s += ", oemKey=0x"+padString(Integer.toHexString(theKeyInfo.oemKey), 4, "0");
			s += ", oemAndVirtualKey=0x"+padString(Integer.toHexString(theKeyInfo.oemAndVirtualKey), 4, "0");
			System.out.println(s);
		}
		for(int i = 0; i < specialKeyValues.length; i++)
		{
			if(specialKeyValues[i] != null)
			{
			    /* Get one or more values defined for this key */
			    for ( int j = 0; j < specialKeyValues[i].length; j++ )
			    {
			        // One oem code may appear under several special keys; every matching state is
			        // updated.
			        if(theKeyInfo.oemKey == specialKeyValues[i][j])
			        {
                        if( debug )
                            System.out.println("computePOSKeyState(): special key index " + i + " " + confKeyNames[i].toUpperCase() + " found." );

                        // Lock keys toggle on key down and ignore key up; the other special keys
                        // are active exactly while pressed.
                        if( keyIsLock[i] )
                        {
                            if( !IsKeyUp )
                                keyState[i] = !keyState[i];

                        }
                        else
                        {
                            /* this key is not a lock key, hence take state from keyUp-flag */
                            keyState[i] = !IsKeyUp;
                        }
			        }
			    }
			}
		}
	}
	
    protected int String2int(String value){
		int result = 0;
		int radix;
		String newvalue = value;
		if( (value.startsWith("0x") ) ||  (value.startsWith("0X") ) )
		{
			radix = 16;
			newvalue = value.substring(2);
		} else {
			radix = 10;
		}
		try {
			// Malformed text is logged and yields 0, so callers never see a NumberFormatException.
			// "0x" or "0X" selects hex, anything else is decimal.
			result = Integer.parseInt(newvalue, radix);
		} catch( NumberFormatException e ) {
		    logger.error("wrong format in keyTranslation table: '%s", value);	
		}
		return result;
	}
	
	protected int[] String2intArray(String value){
		StringTokenizer st;
		int arr[];
		int i = 0;
		
		if(value == null) return null;
		// Counts commas plus one. StringTokenizer skips empty tokens, so "0x2A,,0x36" gives an
		// array of 3 whose last element stays 0.
		int dim = 1;
		for(i = 0; i<value.length(); i++){
			if(value.charAt(i) == ','){ dim++; }
		}
		st = new StringTokenizer( value , ",");
		arr = new int[dim];
		dim = 0;
		while( st.hasMoreTokens() ) {
			String s = st.nextToken();
			arr[dim++] = String2int(s);
		}
		return arr;
	}
	
	protected String padString(String s, int size, String filler) {
		String result = s;
		// Left-pads, e.g. ("1e", 4, "0") gives "001e"; longer strings are returned unchanged.
		while(result.length() < size) {
			result = filler + result;
		}
		return result;
	}

	public void deleteInstance(){

	}



}
