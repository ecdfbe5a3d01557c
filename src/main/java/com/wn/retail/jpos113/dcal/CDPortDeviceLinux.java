package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSSCValueReader;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.utils.ExtCmdExecuter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import jpos.JposConst;
import jpos.JposException;

/**
 * Simple port device for CashDrawers.
 * This class opens the port with the "portiod" daemon. For this it uses the OSServiceConfiguration entry,
 * and it may use another hardware configuration entry. (Reference: uses-entry in OSSC)
 * <br>
 * <b>Offered Interface:</b><br>
 * please see interface description of class "<code>IRetailDevice</code>".<br>
 * <br>
 * @see IRetailDevice
 */
public class CDPortDeviceLinux extends IRetailDevice implements Runnable {

	public static final String SVN_REVISION = "$Revision: 11271 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2013-04-04 10:01:10#$";

	/** open byte */
	private static final byte OPEN = 1;
	/** close byte */
	private static final byte CLOSE = 0;
	
	/** 
	 * Type of Cash Drawer ( CD1 or CD2).
	 * @serial
	 */
	private static final int IS_CD1 = 1;
	/** 
	 * Type of Cash Drawer ( CD1 or CD2).
	 * @serial
	 */
	private static final int IS_CD2 = 2;

	/**
	 * Holds 1 for CD1 or 2 for CD2, set by the constructor. type-1 is the index into CDDevs, so 0
	 * or 1.
	 */
	private int type = 0;
	
	/** Name of the configuration entry which is used for this Device.
	 * @serial
	 */
	private String usesName = null;


	/**
	 * OSServiceConfiguration entry for the used Port
	 */
	private OSServiceConfiguration  OSSC  = null;

	/**
	 * Duration of pulse on, configured by 'pulseOnTime' (milliseconds).
	 * @serial
	 */
	private int CDPulseOnTime  = 0;
	
	/**
	 * Duration of pulse off, configured by 'pulseOffTime' (milliseconds).
	 * @serial
	 */
	private int CDPulseOffTime = 0;
	
	/**
	 * Polarity result, configured by 'invertedStatusPolarity', default is false (normal polarity).
	 * @serial
	 */
	private boolean CDInvertedStatusPolarity = false;



	/**
	 * Lock used to keep each command written to the pipe and its answer together,
	 * shared by write() and the polling thread.
	 * @serial
	 */
	private static Object readWriteSync = new Object ();


	/**
	 * portiod Command
	 * @serial
	 */
	private static String daemonCommand = "";

	/**
	 * portiod Options, configured by 'daemonOptions'.
	 * @serial
	 */
	private static String daemonOptions = "";

	/**
	 * fifo-to-daemon for writing to pipe.
	 * @serial
	 */
	private static String daemonFifoToDaemon;

	/**
	 * fifo-from-daemon for reading from pipe.
	 * @serial
	 */
	private static String daemonFifoFromDaemon;

    /** The logger used by this <code>CDPortDeviceLinux</code> object to
     * produce log output.
     * @serial
     */
    private WNLogger logger = null;


	/**
	 * Records how many CDPortDevices have been enabled. Reference count is needed for
	 * sharing one portiod process instance and for detection when the last CDPort is disabled.
	 * @see #enable()
	 * @see #disable()
	 * @serial
	 */
	private static int CDEnabledRefs = 0;

	
	/** 
	 * Buffer where results of inquire command is stored while running in asynchronous mode
	 * @serial
	 */
	private static byte[] CDInputData = new byte[2];


	/** 
	 * Records how many CDPortDevices have been opened.
	 * @see #close()
	 * @serial
	 */
	private static int CDOpenedRefs = 0;

	
	/** must be set to true to finish the asynchronous thread for inquiring. 
	 * @serial 
	 */
	private static boolean finishAsyncThread = false;
	
	/** 
	 * the delay in ms between two inquiries. 
	 * @serial 
	 */
	private static int CDPollInterval = 0;  // in Milliseconds
	

	/**
	 * Number of open drawer commands in progress on this device;
	 * write() waits while it is not zero.
	 * @serial
	 */
	private int isInOpenDrawer = 0;
	
	
	/** 
	 * Name of the native port, shown in descriptions and error messages.
	 * @serial
	 */
	private static String CDPortName = "WNUPIO0";
	
	/**
	 * One slot per drawer type, shared by all instances and indexed by type-1. A non-null slot
	 * means that drawer type is open. The polling thread delivers each status byte to both slots.
	 */
	private static CDPortDeviceLinux [] CDDevs = null;


	/**
	 * Reference to DCALEventListener if registered by client.
	 * @serial
	 */
	private DCALEventListener DCALl = null;

	/**
	 * The data byte sent to set the cash drawer's status i.e. open it.
	 * @serial
	 */
	private byte confOpenCommand = (byte)0x40;

	/**
	 * Mask the confOpenCommand for setting and resetting while sending open command.
	 * @serial
	 */
	private byte confOpenCommandMask = (byte)0x40;

	/**
	 * Mask which defines the bits to be interpreted during status / sensor update.<p>
	 * @serial
	 */
	private byte confStatusCommandMask = (byte)0x40;

	
	/**
	 * See {@link #CDPortDeviceLinux(String, OSServiceConfiguration)}
	 * @serial
	 */
	private boolean confSendResetOpenCommand = false;

	
	/**
	 * See {@link #CDPortDeviceLinux(String, OSServiceConfiguration)}
	 * @serial
	 */
	private boolean confInvertOpenCommandLogic = false;


	/**
	 * Set to true by the constructor, set to false by close(). Used to check whether this object has
	 * been opened properly.
	 * @serial
	 */
	private boolean isOpened = false;

	/**
	 * Set to true by claim(), set to false by release(). Used to check whether this object has
	 * been claimed properly.
	 * @serial
	 */
	private boolean isClaimed = false;

	/**
	 * Set to true by enable(), set to false by disable(). Used to check whether the port
	 * is enabled.
	 * @serial
	 */
	private boolean isEnabled = false;

	/** named pipe for writing commands to the daemon */
	private static RandomAccessFile fifoToDaemon;

	/** named pipe for reading answers from the daemon */
	private static RandomAccessFile fifoFromDaemon;


	
	
	
    /**
     * Creates a new WN Port Device.
     *
	 * @param param CD1 or CD2 as String, first and Second CD.
     * @param _OSSC associated OSServiceConfiguration data key name manager
     * database entry
     */
	public CDPortDeviceLinux ( String param, OSServiceConfiguration _OSSC ) throws JposException {
		// The logger is named "<category>.<logicalName>.DCAL" after the original entry, even when
		// 'uses' or 'port' later switches OSSC to another entry.
		String openname = _OSSC.getValue("logicalName");
		String category = _OSSC.getValue("category");
		logger = WNLibLoggerFactory.getLogger(String.format("%s.%s.DCAL", category, openname));
		logger.debug("CDPortDeviceLinux('%s', %s) called", new Object[]{param, _OSSC});

		// Leading and trailing blanks are removed and case is ignored, so " cd2 " selects CD2. Any
		// other value is rejected with JPOS_E_NOSERVICE.
		param = param.trim();
		if (param.equalsIgnoreCase ("CD1")) {
			this.type = IS_CD1;
		}
		else {
			if (param.equalsIgnoreCase ("CD2")) {
				this.type = IS_CD2;
			}
			else {
				throw new JposException (JposConst.JPOS_E_NOSERVICE,"param of CDPortDevice not correct under " + _OSSC.getKeyName()); 
			}
		}
		
 		OSSC     = _OSSC;

        // 'uses' wins over 'port'. A missing 'uses' target is fatal, while a missing 'port' target
        // falls back to this device's own entry.
        usesName = _OSSC.getValue ("uses") ;			// means usesName = configuration name
        if (usesName != null) {
        	usesName = "service."+usesName;
            try {
                OSSC = new OSServiceConfiguration (usesName);
            } catch (Exception e) {
           		throw new JposException (JposConst.JPOS_E_NOSERVICE,"configuration entry 'uses' found but reference entry '"+usesName+"' does not exist.");            	 
            }
        }
        else {
         	usesName = OSSC.getValue("port");
        	if (usesName != null) {
        		// The result goes into a temporary so that OSSC keeps the original entry if the
        		// lookup throws.
        		OSServiceConfiguration t = null;	// store override on temporary variable
        		usesName = "WN.Ports."+usesName;
        		try {
        			t = new OSServiceConfiguration (usesName);
        			OSSC = t;					// if no exception, then overwrite
        		} catch (Exception e) {
        			// ignored: keep default OSSC, its key name is shown in error messages
        			usesName = OSSC.getKeyName();
        		}
        	}
        	else {
        		usesName = OSSC.getKeyName();// shown in error messages
        	}
        }
  		
	    // From here on, every key is read from the resolved entry, which may be the 'uses' or
	    // 'port' target rather than the entry passed in.
	    OSSCValueReader osscReader = new OSSCValueReader(OSSC);
	    
		// read pulse-on time for CD (mandatory)
	    CDPulseOnTime = osscReader.getValueForMandatoryKey("pulseOnTime",1,Integer.MAX_VALUE);

		// read pulse-off time for CD (mandatory)
	    CDPulseOffTime = osscReader.getValueForMandatoryKey("pulseOffTime",1,Integer.MAX_VALUE);

		// read status polarity flag for CD, return default value false if not configured
	    CDInvertedStatusPolarity = osscReader.getValueForOptionalKey("invertedStatusPolarity",false);
		
		// read open command for CD, return default value from type
	    confOpenCommand = osscReader.getValueForOptionalKey("openCommand",type == IS_CD1 ? (byte)0x40 : (byte)0x80);

		// read open command mask, return default value from confOpenCommand if not configured
	    confOpenCommandMask = osscReader.getValueForOptionalKey("openCommandMask",confOpenCommand);
	    
		// read status command mask for CD, return determined value from type if not configured
	    confStatusCommandMask = osscReader.getValueForOptionalKey("statusCommandMask",type == IS_CD1 ? (byte)0x40 : (byte)0x80);
		
		// read send reset with open command flag for CD, return default value false if not configured
	    confSendResetOpenCommand = osscReader.getValueForOptionalKey("sendResetOpenCommand",false);
		
		// read flag to invert the open command logic, return default value false if not configured
	    confInvertOpenCommandLogic = osscReader.getValueForOptionalKey("invertOpenCommandLogic",false);

		// The poll interval, daemon command, options and fifo paths are static. They are read only
		// while no device is open, so the values from the first opened device apply to all of
		// them.
		if (CDOpenedRefs == 0) {
			CDPollInterval = osscReader.getValueForMandatoryKey("pollInterval",1,Integer.MAX_VALUE);

		    /* the Daemon command */
		    daemonCommand = osscReader.getValueForOptionalKey("daemonCommand","/usr/local/javapos/wn/bin/wn-portio");

			/* the options for the wn-portio  */
		    daemonOptions = osscReader.getValueForOptionalKey("daemonOptions","-b");

			/* the Fifo for writing to the daemon */
		    daemonFifoToDaemon = osscReader.getValueForOptionalKey("daemonFifoToDaemon","/opt/wn/fifos/wn-portio/fifo-to-daemon");
		    
			/* the Fifo for reading from the daemon  */
		    daemonFifoFromDaemon = osscReader.getValueForOptionalKey("daemonFifoFromDaemon","/opt/wn/fifos/wn-portio/fifo-from-daemon");
	
			// A new slot table is made only when no device is open, which drops stale entries.
			CDDevs = new CDPortDeviceLinux [2];
			for (int i=0;i<CDDevs.length;i++) {CDDevs[i] = null;}
			CDDevs[this.type-1] = this;
		}
		else {
			// A second open of the same drawer type fails until the first one is closed.
			if (CDDevs[this.type-1] != null) {
				throw new JposException (JposConst.JPOS_E_NOSERVICE,"CDPortDevice:  CD port in configuration "+usesName+" with this cash drawer type  type already opened."); 
			}
			else {
				CDDevs[this.type-1] = this;
			}
		}
		isOpened = true;
		
		CDOpenedRefs++;
		
		if(logger.isDebugEnabled()){
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: CDPulseOnTime = %d",new Object[]{type,CDPulseOnTime});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: CDPulseOffTime = %d",new Object[]{type,CDPulseOffTime});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: CDInvertedStatusPolarity = %b",new Object[]{type,CDInvertedStatusPolarity});
			// These lines concatenate the byte as a signed value, so an open command of 0x80 is
			// logged as -128.
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: confOpenCommand = "+confOpenCommand,type);
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: confOpenCommandMask = "+confOpenCommandMask,type);
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: confStatusCommandMask = "+confStatusCommandMask,type);
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: confSendResetOpenCommand = %b",new Object[]{type,confSendResetOpenCommand});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: confInvertOpenCommandLogic = %b",new Object[]{type,confInvertOpenCommandLogic});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: CDPollInterval = %d",new Object[]{type,CDPollInterval});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: daemonCommand = %s",new Object[]{type,daemonCommand});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: daemonOptions = %s",new Object[]{type,daemonOptions});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: daemonFifoToDaemon = %s",new Object[]{type,daemonFifoToDaemon});
			logger.debug("CDPortDeviceLinux(type=%d)' configuration: daemonFifoFromDaemon = %s",new Object[]{type,daemonFifoFromDaemon});
		}

	}

	public boolean isOpened () {
		return isOpened;
	}
	
	/**
	 * Disables before releasing, so the last enabled device still stops the daemon. Errors from
	 * both steps are ignored, so the slot and the open count are always freed.
	 */
	public void close () throws JposException {
		if (debug)
			System.out.println ("CDPortDevice"+type+".close() called.");
		if (!isOpened)
		{
			throw new JposException (JposConst.JPOS_E_CLOSED,"CDPortDevice"+type+": in configuration "+usesName+"is closed.");
		}

		if (isEnabled ()) {
			try {
				disable ();
			}
			catch (JposException jpos_e) {
				// ignored while closing
			}
		}

		if (isClaimed ()) {
			try {
				release ();
			}
			catch (JposException jpos_e) {
				// ignored while closing
			}
		}

		isOpened = false;
		
		// Clearing the slot lets this drawer type be opened again. When the count reaches 0, the
		// next constructor re-reads the shared settings.
		CDOpenedRefs--;
		CDDevs[this.type-1] = null;
	}



	public void claim() throws JposException {
		claim (0);
 	}
	public void claim(int timeout) throws JposException {
		if (debug)
			System.out.println ("CDPortDevice"+type+".claim("+timeout+") "+type+" called.");

		if (!isOpened)
		{
			throw new JposException (JposConst.JPOS_E_CLOSED,"CDPortDevice: in configuration "+usesName+"is closed.");
	 	}
 		// The timeout is not evaluated; claiming only sets a flag.
 		if (isClaimed) {
 			return;	// already claimed: repeated call of claim() is allowed
 		}

 		isClaimed = true;		
 	}

	public void release () throws JposException {
		if (debug)
			System.out.println ("CDPortDevice"+type+".release()  called.");

		if (!isOpened)
		{
			throw new JposException (JposConst.JPOS_E_CLOSED,"CDPortDevice: in configuration "+usesName+"is closed.");
	 	}

		if (!isClaimed) {
 			return;	// already released: repeated call of release() is allowed
 		}

 		isClaimed = false;
 	}



	public boolean isClaimed () {
		return isClaimed;
	}



	/* --------------------------------------------------------------------------------- */
	/* opens the named pipes to and from the daemon, with 10 trials                      */
	/* --------------------------------------------------------------------------------- */
	private int createFifo () throws JposException {
		// Ten trials with a 400 ms sleep before each give the daemon at most about 4 seconds to
		// create the fifos.
		return createFifo(10);
	}


	/* --------------------------------------------------------------------------------- */
	/* opens the named pipes to and from the daemon                                      */
	/* --------------------------------------------------------------------------------- */
	private int createFifo (int trials) throws JposException {
		if (trials <= 0) {
			if (debug)
				System.out.println ("createFifo: wrong parameter trials: " + trials);
			throw new JposException (JposConst.JPOS_E_ILLEGAL,"CDPortDeviceLinux"+type+" wrong parameter.");
		}

		while (true) {
			// give the daemon time to create the fifos
			try {
				// The sleep also runs before the first attempt, because the daemon was started
				// asynchronously just before.
				Thread.sleep(400);
			} catch (InterruptedException e) {}

			if (debug)
				System.out.println ("createFifo: Trying to access the pipes...");

			try {
				// The fifo from the daemon is opened first and only this open is retried while the
				// file does not exist yet. A read-only open of a FIFO waits until the daemon opens
				// its write end.
				fifoFromDaemon = new RandomAccessFile (daemonFifoFromDaemon, "r");
				if (debug)
					System.out.println ("+++ fifo-to-daemon: " + fifoFromDaemon);
			}
			catch (FileNotFoundException f) {
				trials--;
				// let's check whether we have any chance to read the pipe ...
				if (trials <= 0) {
					if (debug)
						System.out.println ("ERROR opening named pipe!");

					// ... unfortunately, we have no chance to read the pipe
					throw new JposException (JposConst.JPOS_E_NOSERVICE,"CDPortDeviceLinux"+type+" named pipe not available.");
				}
				continue;
			}

			try {
				// Opening read-write does not wait for a reader on a FIFO. A failure here is not
				// retried.
				fifoToDaemon = new RandomAccessFile (daemonFifoToDaemon, "rw");
				if (debug)
					System.out.println ("+++ fifo-to-daemon: " + fifoToDaemon);
				return 0;
			}
			catch (FileNotFoundException f) {
				if (debug)
					System.out.println ("ERROR opening named pipe!");

					throw new JposException (JposConst.JPOS_E_NOSERVICE,"CDPortDeviceLinux"+type+" named pipe not available");
			}
		}	// while
	}


	/* --------------------------------------------------------------------------------- */
	/* writes a bytefield to the pipe                                                    */
	/* --------------------------------------------------------------------------------- */
	private int pipe_write (byte[] b) {
		try {
			fifoToDaemon.write (b);
			return 0;
		}
		catch (IOException ioe) {
			if (debug)
				System.out.println ("pipe IOEXCEPTION !!!");
			return -2;
		}
	}


	/* --------------------------------------------------------------------------------- */
	/* read bytes from the pipe                                                          */
	/* --------------------------------------------------------------------------------- */
	private int pipe_read (byte[] b, int off, int len) {
		int i = 0;
		try {
			// May return fewer than len bytes, or -1 at end of stream.
			i = fifoFromDaemon.read(b, off, len);
			
			if (debug)
				System.out.println ("pipe_read readed length: " + i);
		
			return i;
		}
		catch (Exception ex) {
			if (debug)
				System.out.println ("pipe IOEXCEPTION !!!");
			return -2;
		}
		
	}

	/* --------------------------------------------------------------------------------- */
	/* close the Pipe, and free resources !                                              */
	/* --------------------------------------------------------------------------------- */
	private void pipe_close () throws JposException {
		try {
			if (fifoFromDaemon != null)
				fifoFromDaemon.close ();
			if (fifoToDaemon != null)
				fifoToDaemon.close ();
			
			return;
 		}
		catch (IOException ioe) {
			if (debug)
				System.out.println ("pipe IOEXCEPTION !!!");
			
			throw new JposException (JposConst.JPOS_E_ILLEGAL,"KBDDeviceLinuxProxyUSB"+type+" can't close the Pipe");
		}

	}

	
	/* --------------------------------------------------------------------------------- */
	/* enables the port: on the first enable the portiod is started, the pipes are       */
	/* opened and the polling thread is started.                                         */
	/* --------------------------------------------------------------------------------- */
	public void enable ()  throws JposException {
		
		if (debug)
			System.out.println ("CDPortDevice"+type+".enable()  called.");

		if (!isOpened)
		{
			throw new JposException (JposConst.JPOS_E_CLOSED,"CDPortDevice: in configuration "+usesName+"is closed.");
	 	}
		if (isEnabled)
			return;			// already enabled
		// The daemon and the polling thread are shared. Only the first enable starts them, using
		// this device's pulse, invert and mask settings.
		if(CDEnabledRefs == 0) {
			// if we get here for the first time, portiod must be started
			// because it is shared by all CD*Ds, we execute it once only
			String cmd = daemonCommand;
			String parameter = daemonOptions;
			
			// pulse on time
			if (CDPulseOnTime > 0) parameter = parameter + " -pn " + CDPulseOnTime; 
			// pulse off time
			if (CDPulseOffTime > 0) parameter = parameter + " -pf " + CDPulseOffTime; 
			
			// target for inverting confOpenCommand
			if (confInvertOpenCommandLogic) parameter = parameter + " -i "; 
			
			// target for masking confOpenCommand
			if (this.type == IS_CD1 && ((confOpenCommand == (byte)0x40) == false)) parameter = parameter + " -m1 " + (0xff&confOpenCommand) ; 
			// The mask is passed only when the open command differs from the type default. 0xff&
			// gives the unsigned value, so (byte)0xC0 is passed as 192, not -64.
			if (this.type == IS_CD2 && ((confOpenCommand == (byte)0x80) == false)) parameter = parameter + " -m2 " + (0xff&confOpenCommand); 
			
			// fifo to daemon
			parameter = parameter + " " + daemonFifoToDaemon;
 			
			// fifo from daemon
			parameter = parameter + " " + daemonFifoFromDaemon; 
			try {
				if (debug) 
					System.out.println ("Try to call portiod: " + cmd + " " + parameter);
				
				logger.debug("CDPortDeviceLinux(type=%d): calling wn-portio: %s %s", new Object[]{type, cmd, parameter});

				// call the wn-portio with parameter
				int rvalue;
				try {
					boolean startAsync=true;
					int maxTries=1;
					// With startAsync the call returns without waiting for the daemon to exit.
					// maxTries=1 means there is no retry.
					rvalue = ExtCmdExecuter.executeCommand (cmd+" "+parameter,logger,startAsync,maxTries);
				}
				catch (Exception e) {
					throw new JposException (JposConst.JPOS_E_NOSERVICE,"CDPortDeviceLinux: call of portiod failed:" + cmd);
				}
				if (debug) 
					System.out.println ("+++ call of portiod returned: " + rvalue);
	
	
				// The fifos are created by the daemon, so they can only be opened after it has
				// started.
				rvalue = createFifo ();
				if (debug) 
					System.out.println ("+++ call of createFifo returned: " + rvalue);
								
			}
			catch (Exception e) {
                // something went wrong opening the port
                throw new JposException (JposConst.JPOS_E_FAILURE,"CDPortDevice"+type+": in configuration "
                                         +usesName+":cannot open native port '"+CDPortName+"':"+e.getMessage());
			}
			// if everything seems to work, start thread for async read mode
			finishAsyncThread = false;
			// A single thread polls for both drawer types, whichever device started it.
			CDThread = new Thread(this);
			CDThread.start();
			CDThread.setName("WNCDPortDevice");
		}
		// Later enables only count up, so disable knows when the last device goes away.
		CDEnabledRefs++;
		isEnabled = true;
	}


	public void disable () throws JposException {
		// The single character 'e' is the stop command sent to the daemon once the last device is
		// disabled.
		String disableCmd = "e";

		if (debug)
			System.out.println ("CDPortDeviceLinux"+type+".disable() called with isEnabled="+isEnabled+", CDEnabledRefs="+CDEnabledRefs+".");
		if (!isEnabled) {
			return;	// already disabled: repeated call of disable() is allowed
		}

		/* portiod has only to be shutdown if no more CDPorts are enabled */
		if (--CDEnabledRefs == 0) {

			// sending stop command...
			pipe_write (disableCmd.getBytes());

			if (debug)
				System.out.println ("+++ portiod stop command was sent, closing pipes...");
			
			// The stop command is written before the pipes are closed.
			pipe_close ();
			
			finishAsyncThread = true;
			try {
				// The interrupt cuts the poll sleep short, so join does not wait a full poll
				// interval.
				CDThread.interrupt();
				CDThread.join();								
			} catch (InterruptedException e) {}
			CDThread = null;
		}
		isEnabled = false;
	}


	public boolean isEnabled () {
		return isEnabled;
	}


	/**
	 * Only one listener is allowed per device. A second add throws until removeEventListener is
	 * called.
	 */
	public void addEventListener (DCALEventListener l) throws JposException {
		if (DCALl != null) {
			throw new JposException (JposConst.JPOS_E_NOSERVICE,"CDPortDevice"+type+": listener already installed.");
		}
		DCALl = l;
	}


	public void removeEventListener (DCALEventListener l) {
  		// The argument is not compared; any installed listener is removed.
  		DCALl = null;
	}


	/**
	 * Nothing is buffered on this device; flush only checks that it is open.
	 */
	public void flush (int timeout) throws JposException {
		if (!isOpened)
		{
			throw new JposException (JposConst.JPOS_E_CLOSED,"CDPortDevice: in configuration "+usesName+"is closed.");
	 	}
	}


	/**
	 * idx 0 gives the long description, idx 1 the port name, and any other index an empty string.
	 */
	public String getDescription (int idx) {
		if (idx == 0)
			return "entry '" + usesName + "', io port " + CDPortName;
		if (idx == 1)
			return CDPortName;
		
		return "";
	}


	public OSServiceConfiguration getOSServiceConfiguration () {
		return OSSC;
	}
 
	

	/* --------------------------------------------------------------------------------- */
	/* writes a one byte open drawer command (the drawer type) to the pipe               */
	/* and reads the daemon's answer.                                                    */
	/* --------------------------------------------------------------------------------- */
	public boolean write (byte[] data,int offset,int bytes,int timeout) throws JposException {
	    byte[] inBuffer = new byte[5];
	    String inBuffString;
		if (!isOpened) {
			throw new JposException (JposConst.JPOS_E_CLOSED,"CDPortDevice: in configuration "+usesName+"is closed.");
		}
		if (!isEnabled) {
			throw new JposException (JposConst.JPOS_E_DISABLED,"CDPortDevice: in configuration "+usesName+" is not enabled.");			
		}

		// Waits in 100 ms steps while another open command on this device is in progress. The
		// counter is per instance; readWriteSync orders access across devices.
		while (isInOpenDrawer > 0) {
			try{
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}

		isInOpenDrawer++;

		try {
			// The command and its answer are held under one lock, so the polling thread's "s"
			// request cannot take this answer.
			synchronized (readWriteSync) {
				// The caller's data is not sent. The command is the drawer type digit, "1" or "2".
				pipe_write ((type == IS_CD1 ? "1" : "2").getBytes());
				pipe_read (inBuffer, 0 , inBuffer.length);
			}
			
			
			if (debug) {
				inBuffString = new String (inBuffer);
				// Drops the last of the five buffer characters.
				inBuffString = inBuffString.substring (0, inBuffString.length () - 1);
				System.out.println ("CDPortDevice"+type+".run() answer to open drawer command: " + inBuffString);
			}
		    
		} catch (Exception e) {
			
		}
		// Exceptions are swallowed above, so the counter always returns to zero and the call
		// always returns true.
		isInOpenDrawer--;
				
		return true;
	}



	/**
	 * not allowed for this device
	 */
	public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException {
		throw new JposException (JposConst.JPOS_E_ILLEGAL,"CDPortDevice: read() called in configuration "+usesName+" not allowed");
	}
	

	/**
	 * not allowed for this device
	 */
	public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout) throws JposException {
            throw new JposException (JposConst.JPOS_E_ILLEGAL,"CDPortDevice: writeRead() called in configuration "+usesName+" not allowed ");
	}



	
	private static Thread CDThread = null;
	
	
	public void run () {
        byte[] inBuffer = new byte[5];
        String inBuffString;
        
	    if (debug)
	        System.out.println ("CDPortDevice"+type+".run() asyncThread started.");


	    while(finishAsyncThread == false) {
	    	try {
	    		synchronized(readWriteSync) {
		    		// "s" asks the daemon for the input status. Its answer and the open answers
		    		// share one pipe, hence the lock.
		    		pipe_write (("s").getBytes()); 
					pipe_read (inBuffer, 0 , inBuffer.length);
				}
	    		
	    		inBuffString = new String(inBuffer);
	    		// Drops the last of the five buffer characters before decoding.
	    		inBuffString = inBuffString.substring (0, inBuffString.length() - 1);

	    		if (debug) System.out.println ("CDPortDevice"+type+".run() inBuffString="+inBuffString);
						
				try {
				   // Integer.decode accepts decimal, "0x"/"#" hex and leading-0 octal, e.g. "0x40"
				   // gives 64. byteValue keeps the low 8 bits, so 0x1C0 becomes 0xC0.
				   byte inByte = Integer.decode(inBuffString).byteValue();
				   CDInputData[0] = inByte;
				} catch (Exception e) {
					if (debug) System.out.println ("CDPortDevice"+type+".run() decoding of inBuffString="+inBuffString+" failed.");
					 // An undecodable answer counts as 0, so every drawer reports its status bit
					 // as clear.
					 CDInputData[0] = 0;
				}								
			} catch (Exception e) {}

	    	if (debug) System.out.println ("CDPortDevice"+type+".run() after read, byte=0x"+Integer.toHexString(0xff&CDInputData[0]));
	    	
	    	// now generate events for both CD*Devices
	  		handleEvent(CDDevs[0], CDInputData[0]);
	  		// The same status byte goes to both drawer types, and each device picks its own bit.
	  		// Events are sent on every poll, not only on change.
	  		handleEvent(CDDevs[1], CDInputData[0]);
		    

			if (debug) System.out.println ("CDPortDevice"+type+".run() before sleep().");
	    	try {
	    		// wait until the next inquiry
				Thread.sleep(CDPollInterval);
			} catch (InterruptedException e) {}

	    } 
	    
        if (debug)
            System.out.println ("CDPortDevice"+type+".run() asyncThread ended.");            
	}//run
	
	
	private void handleEvent(CDPortDeviceLinux device, byte response) {
  		if (device == null) return;

  		if (device.DCALl != null) {
  			// check status of corresponding CD*Device
			byte status = (response&(0xff&device.confStatusCommandMask)) != 0 ? (byte)1 : (byte)0;
			
			// if option is set by configuration, invert status
			if (device.CDInvertedStatusPolarity) {
				status = (status == (byte)1) ? (byte)0:(byte)1;
			}
			
			// The listener always gets a single byte of 0 or 1, after any polarity inversion.
			device.DCALl.inputAvailable (new byte[]{status}, 1);
		}
	} //handleEvent
}
