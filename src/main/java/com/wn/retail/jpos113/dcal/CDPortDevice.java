package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSSCValueReader;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.portio.PortIO;

import jpos.JposConst;
import jpos.JposException;

/**
 * DCAL for Cash Drawer 1 and 2 control through port (CDPort) 
 */
public class CDPortDevice extends IRetailDevice implements Runnable
{
     public static final String SVN_REVISION = "$Revision: 11271 $";
     public static final String SVN_DATE = "$LastChangedDate:: 2013-04-04 10:01:10#$";
    
  // open status values of CD1 and CD2
  final private static byte OPEN    = 1;
  final private static byte CLOSE   = 0;
  final private static int IS_CD1 = 1;
  final private static int IS_CD2 = 2;
  // type 1 = CD1Device, 2 = CD2Device
  private int type = 0;
  private String usesName = null;
  private OSServiceConfiguration ossc = null;
  // duration of open/close pulses in ms
  private int CDPulseOnTime = 0;
  private int CDPulseOffTime = 0;
  private boolean CDInvertedStatusPolarity = false; 
  // enabled references, counted over all instances  
  static private int CDEnabledRefs = 0;
  // allocated data buffer for inputData read by the polling thread
  static private byte[] CDInputData = new byte[2];
  // opened references, counted over all instances
  static private int CDOpenedRefs = 0;
  // PIO object shared between several CDPortDevices instances
  static private PortIO PIO = null;
  // Configured poll interval in ms.
  static private int CDPollInterval = 0;
  static private String CDPortName = "WNUPIO0";
  // Polling Thread
  static private Thread CDThread =  null;
  static private boolean finishAsyncThread = false;

  /**
   * Counts pulses whose off time has not yet run out; write waits while it is above 0.
   */
  private int isInOpenDrawer = 0;

  // Associate all DCAL instances here
  static private CDPortDevice[] CDDevs = null;
 
  private DCALEventListener DCALl = null;

  // openCommand and openCommandMask used to open the cash drawer
  private byte confOpenCommand = (byte)0x40;	// Set Bit 6
  private byte confOpenCommandMask = (byte)0x40;  // Mask Bit 6
  // statusCommandMask defines which bit is the status signal bit
  private byte confStatusCommandMask = (byte)0x40;  // Mask Bit 6
  // open command, then after delay reset open command (same CD_out port and Bit)
  private boolean confSendResetOpenCommand = false;
  private boolean confInvertOpenCommandLogic = false;

  private boolean isOpened = false;
  private boolean isClaimed = false;
  private boolean isEnabled = false;

  /** 
   * Open CD port with associated configuration.
   *
   * @param devTypeParam "CD1" or "CD2"
   * @param ossc configuration of the device
   * @exception JposException 
   * uses: optional, reference to DeviceService Configuration with port data
   *       for the UPIO port.
   * port: optional, referenced port entry
   * pulseOnTime: mandatory, duration of CD open pulse in ms (min 1)
   * pulseOffTime: mandatory, duration of CD close pulse in ms (min 1)
   * pollInterval: poll interval in ms for checking CD status (min 1)
   * openCommand: optional, default 0x40 for CD1 or 0x80 for CD2
   * openCommandMask: optional, default same like openCommand  
   */
  public CDPortDevice(String devTypeParam, OSServiceConfiguration ossc) 
    throws JposException
  {
    if( debug )
    {
      System.out.println("CDPortDevice('" + devTypeParam + "', " + ossc + ") called.");
    }
    // Surrounding blanks and letter case are ignored, so " cd2 " selects CD2.
    devTypeParam = devTypeParam.trim();
    if( devTypeParam.equalsIgnoreCase("CD1") )
    {
	type = IS_CD1;
    }
    else if( devTypeParam.equalsIgnoreCase("CD2") )
    {
	type = IS_CD2;
    }
    else
    {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, 
                              "param of CDPortDevice not correct under " + ossc.getKeyName());

    }
    this.ossc = ossc;

    // A 'uses' entry must exist or the constructor fails. A 'port' entry under WN.Ports is
    // optional. All values below are read from whichever configuration was resolved.
    usesName = ossc.getValue("uses");
    if( usesName != null )
    {
      // reference service found, write name down and get service reference
      usesName = "service." + usesName;
      try
      {
        this.ossc = new OSServiceConfiguration(usesName);
      }
      catch( Exception e )
      {
        throw new JposException(JposConst.JPOS_E_NOSERVICE, 
                              "configuration entry 'uses' found but reference entry '"
                              + usesName + "' does not exist." );
      }
    }
    else
    {
      // No reference service found, check configuration parameter "port".
      // If the port entry does not exist, take the DS keypath 
      usesName = ossc.getValue( "port" );
      if( usesName != null )
      {
        OSServiceConfiguration t = null;
        usesName = "WN.Ports." + usesName;
        try
        {
          t = new OSServiceConfiguration(usesName);
          this.ossc = t;
        }
        catch(  Exception e )
        {
          // not existing; doesn't care
          usesName = this.ossc.getKeyName();
        }
          
      }
      else
      {
        usesName = this.ossc.getKeyName();
      }
    }
    
    OSSCValueReader osscReader = new OSSCValueReader( this.ossc );
    
    CDPulseOnTime = osscReader.getValueForMandatoryKey("pulseOnTime", 1, Integer.MAX_VALUE);
    CDPulseOffTime = osscReader.getValueForMandatoryKey("pulseOffTime", 1, Integer.MAX_VALUE);
    CDInvertedStatusPolarity = osscReader.getValueForOptionalKey("invertedStatusPolarity", false);
    // By default CD1 uses bit 6 (0x40) and CD2 uses bit 7 (0x80). openCommandMask defaults to the
    // configured openCommand, not to the type default.
    confOpenCommand = osscReader.getValueForOptionalKey("openCommand", (type == IS_CD1 ? ((byte)0x40) : ((byte)0x80)) );
    confOpenCommandMask = osscReader.getValueForOptionalKey("openCommandMask", confOpenCommand);
    confStatusCommandMask = osscReader.getValueForOptionalKey("statusCommandMask", (type == IS_CD1 ? ((byte)0x40) : ((byte)0x80)) );
    confSendResetOpenCommand = osscReader.getValueForOptionalKey("sendResetOpenCommand", false);
    confInvertOpenCommandLogic = osscReader.getValueForOptionalKey("invertOpenCommandLogic", false);
    // Only the first instance, opened while no other instance is open, reads pollInterval and
    // creates the slot table; later instances keep that interval and table, so their pollInterval
    // entry is never read.
    if( CDOpenedRefs == 0 )
    {
      CDPollInterval = osscReader.getValueForMandatoryKey( "pollInterval", 1, Integer.MAX_VALUE );
      // There is one slot per drawer type, indexed by type-1: CD1 uses slot 0 and CD2 uses slot 1.
      CDDevs = new CDPortDevice[IS_CD2];
      for( int i=0; i<CDDevs.length; i++ ) CDDevs[i] = null;
      CDDevs[type-1] = this;
    }
    else
    {
      // At most one instance per drawer type may be open at a time, counted over all instances.
      if( CDDevs[type-1] != null )
      {
        throw new JposException(JposConst.JPOS_E_NOSERVICE, 
                              "CDPortDevice:  CD port in configuration " + usesName +
                              " with this cash drawer type " + " type already opened.");

      }
      else
      {
        CDDevs[type-1] = this;
      }
    }
    isOpened = true;
    CDOpenedRefs++;

  }

  /** @return if port is opened  */
  @Override
  public boolean isOpened()
  {
    return isOpened;
  }

  
  /** 
   * Closes the device, disabling and releasing it first if needed.
   *
   * @exception JposException 
   */
  @Override
  public void close() throws JposException
  {
    if( debug )
    {
      System.out.println("CDPortDevice" + type + ".close() called.");
    }
    if (!isOpened)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, 
          "CDPortDevice" + type + ": in configuration " + usesName + "is closed.");
    }
    // Errors while disabling or releasing are ignored, so close always frees this type's slot and
    // it can be opened again.
    if (isEnabled())
    {
      try {disable();} 
      catch (JposException e) {}
    }
    if (isClaimed())
    {
      try {release();} 
      catch (JposException e) {}
    }
    isOpened = false;
    CDOpenedRefs--;
    CDDevs[type-1] = null;
  }

  /**
   * Claim CD device with timeout 0
   */
  @Override
  public void claim() throws JposException
  {
    claim(0);
  }

  /** 
   * Claim device if it's not claimed
   * @param to  claim timeout value in milliseconds
   * @exception JposException 
   */
  @Override
  public void claim(int to) throws JposException
  {
    if( debug )
    {
      System.out.println("CDPortDevice" + type + ".claim(" + to + ") " + type + " called.");
    }
    if (!isOpened)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, 
          "CDPortDevice: in configuration " + usesName + "is closed.");
    }
    // Claiming only sets a local flag; the timeout is not used and other instances are not
    // checked.
    if (isClaimed)
    {  
      return;
    }
    isClaimed = true;
  }

  /** 
   * Release device if it's claimed
   * @exception JposException 
   */
  @Override
  public void release() throws JposException
  {
    if( debug )
    {
      System.out.println("CDPortDevice" + type + ".release()  called.");
    }
    if (!isOpened)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, 
          "CDPortDevice: in configuration " + usesName + "is closed.");
    }
    if (!isClaimed)
    {
      return;
    }
    isClaimed = false;
  }

  /** @return if device is claimed */
  @Override
  public boolean isClaimed()
  {
    return isClaimed;
  }

  /** 
   * Enable device. On the first enable the native port is opened
   * and an async thread is started that polls the status
   * with the poll interval.
   *
   * @exception JposException 
   */
  @Override
  public void enable() throws JposException
  {
    if( debug )
    {
      System.out.println("CDPortDevice" + type + ".enable()  called.");
    }
    if (!isOpened)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, 
          "CDPortDevice: in configuration " + usesName + "is closed.");
    }
    if (isEnabled)
    {
      return;
    }
    // Only the first enable over all instances opens the shared port and starts the one polling
    // thread; later enables only count.
    if( CDEnabledRefs == 0 )
    {
      try
      {
        PIO = new PortIO( CDPortName );
      }
      catch( Exception e )
      {
        PIO = null;
        // On failure neither the count nor isEnabled changes, so the next enable tries to open the
        // port again.
        throw new JposException(JposConst.JPOS_E_FAILURE, "CDPortDevice: in configuration "
          + usesName + ":cannot open native port '" + CDPortName + "':" + e.getMessage());
      }

      finishAsyncThread = false;

      CDThread = new Thread( this );
      CDThread.start();
      CDThread.setName( "WNCDPortDevice" );
    }
    CDEnabledRefs++;
    isEnabled = true;
  }

  /** 
   * Disable device. On the last disable the native port is closed
   * and the async thread is ended.
   *
   * @exception JposException 
   */
  @Override
  public void disable() throws JposException
  {
    if( debug )
    {
      System.out.println("CDPortDevice" + type + ".disable()  called.");
    }
    if (!isEnabled)
    {
      return;
    }
    // Only the last disable over all instances closes the port and stops the polling thread.
    if( --CDEnabledRefs == 0 )
    {
      if( PIO != null )
      {
        try {PIO.close();} catch( Exception e ) {}
        PIO = null;
      }

      // The flag is set before the interrupt so that a thread woken from its sleep sees it and
      // leaves the loop. The join ensures the thread has ended before a later enable starts a new
      // one.
      finishAsyncThread = true;
      try
      {
          CDThread.interrupt();   // if thread is sleep action stops immediately
          CDThread.join();
      }
      catch( InterruptedException e ) {};
      CDThread = null;
    }
    isEnabled = false;
  }

  /** @return if Device is enabled */
  @Override
  public boolean isEnabled()
  {
    return isEnabled;
  }

  // no state check for adding/removing event listener

  /** 
   * Add DCAL event listener. Associates only one listener with this port.
   *
   * param DCALl  DCAL client's event listener to add
   * @exception JposException 
   */
  @Override
  public void addEventListener(DCALEventListener DCALl) throws JposException
  {
    // Only one listener per instance; removeEventListener clears it whatever argument is passed.
    if( this.DCALl != null )
    {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, 
          "CDPortDevice" + type + ": listener already installed.");
    }
    this.DCALl = DCALl;
  }

  /** 
   * Remove DCAL event listener. 
   *
   * param DCALl  ignored, the installed listener is removed
   */
  @Override
  public void removeEventListener(DCALEventListener DCALl) 
  {
    this.DCALl = null;
  }

  /** 
   * Flushes buffers of internal Device if present.
   * Have nothing to flush, returns only if
   * Device is opened.
   *
   * @exception JposException 
   */
  @Override
  public void flush(int timeout) throws JposException
  {
    if (!isOpened)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, 
          "CDPortDevice: in configuration " + usesName + "is closed.");
    }
  }

  /** 
   * Get description from port.
   *
   * @param what  0 get description, 1 get port name
   * @return description, port name or empty string.
   */
  @Override
  public String getDescription(int what) 
  {
    if( what == 0 )
      return "entry '" + usesName + "', io port " + CDPortName; 
    else if( what == 1 )
      return CDPortName;
    else
      return "";
  }

  @Override
  public OSServiceConfiguration getOSServiceConfiguration() 
  {
    return ossc;
  }

  /**
   * Open Cash Drawer using the pulseOnTime and pulseOffTime specified 
   * in constructor. The data is not evaluated.
   *
   * @exception JposException 
   */
  @Override
  public boolean write(byte[] data, int doffs, int dlen, int to) throws JposException
  {
    if (!isOpened)
    {
      throw new JposException(JposConst.JPOS_E_CLOSED, 
          "CDPortDevice: in configuration " + usesName + "is closed.");
    }
    if (!isEnabled)
    {
      throw new JposException(JposConst.JPOS_E_DISABLED, 
          "CDPortDevice: in configuration " + usesName + " is not enabled.");
    }
    // Write blocks in 100 ms steps until the off time of every earlier pulse has run out, so
    // successive openings are at least pulseOffTime apart.
    while( isInOpenDrawer > 0 )
    {
      // Wait pulseOff moment from last openDrawer() call.
      try {Thread.sleep(100);} catch  (InterruptedException e) {}
    }
    // With inverted logic, openCommand 0x40 becomes 0xBF. Only the masked bits are written, so
    // with mask 0x40 bit 6 is driven low.
    byte command = confInvertOpenCommandLogic ?  (byte)(0xff & ~confOpenCommand) : confOpenCommand;
    isInOpenDrawer++;
    try
    {
      // Port errors are ignored; write returns true even if nothing reached the port.
      PIO.maskWrite( 0, command, confOpenCommandMask );
    }
    catch( Exception e ) 
    {
    }
    // With reset, the command is held for pulseOnTime and then its negation is written to the same
    // mask. For 0x40 that is 0xBF, which returns bit 6 to 0. Without reset, the output stays at
    // the command value.
    if( confSendResetOpenCommand )
    {
        // negate each bit of command
        command = (byte)(0xff & ~command);
        // hold the open command for pulseOn time
        try
        {
          Thread.sleep(CDPulseOnTime);
        }
        catch  (InterruptedException e)
        {
        }
        try 
        {
          PIO.maskWrite( 0, command, confOpenCommandMask );
        } 
        catch( Exception e ) 
        {
        }
    }
    // Put a new thread to reset hold-open-Status, so the client can make
    // useful things after an openDrawer() in main thread.
    Thread t = new Thread() 
    {
      @Override
      public void run()
      {
        try
        {
          Thread.sleep(CDPulseOffTime);
        }
        catch  (InterruptedException e)
        {
        }
        isInOpenDrawer--;
      }
    };
    t.start();
    // instead of waiting here, return already now.
    
    return true;
  }

  /** Reading is not supported by this device.
   * @exception JposException always */

  @Override
  public int read(byte[] data, int doffs, int dlen, int to) throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL,
        "CDPortDevice: read() called in configuration " + usesName  + " not allowed");
  }

  /** 
   * Write/read is not supported by this device.
   *
   * @exception JposException always
   */

   @Override
   public int writeRead(byte[] writeData, int writeDataOffset, int writeDataLength, 
                        byte[] readData, int readDataOffset, int maxBytesToRead, int rto)
      throws JposException
   {
     throw new JposException(JposConst.JPOS_E_ILLEGAL,
        "CDPortDevice: writeRead() called in configuration " + usesName + " not allowed ");
   }

    /**
    * Polling loop of CD port device
    */
   @Override
   public void run()
   {
     if( debug ) System.out.println("CDPortDevice" + type + ".run() asyncThread started.");
     while ( !finishAsyncThread )
     {  
       // One shared byte serves both drawers, so one read per poll feeds CD1 and CD2 alike. A
       // failed read is ignored and the previous byte is reported again.
       try {PIO.read(0, CDInputData, 1);} catch( Exception e ) {}

       if( debug ) System.out.println("CDPortDevice" + type + ".run() after read, byte=0x" + Integer.toHexString(CDInputData[0]));
       // Both slots are checked on every poll; an empty slot or a device without a listener is
       // skipped.
       handleEvent( CDDevs[0], CDInputData[0] );
       handleEvent( CDDevs[1], CDInputData[0] );
       if( debug ) System.out.println("CDPortDevice" + type + ".run() before sleep().");
       try
       {
         Thread.sleep(CDPollInterval);
       }
       catch( InterruptedException    e )
       {
       }
     }
     if( debug ) System.out.println("CDPortDevice" + type + ".run() asyncThread ended.");
   }

   // call helper method to check status and call DCAL client callback if exist.
   private void handleEvent( CDPortDevice dev, byte status )
   {
     if( dev != null && dev.DCALl != null )
     {
        // The status is reduced to 0 or 1 from the masked bits. For example, byte 0x45 with mask
        // 0x40 gives 1, and inverted polarity turns that into 0.
        byte t = (byte)(status & (0xff & dev.confStatusCommandMask));
        status = (t != 0 ? (byte)1 : (byte)0);

        if( dev.CDInvertedStatusPolarity )
        {
          status = status == (byte)1 ? (byte)0 : (byte)1;
        }
        // The listener is called on every poll with the current status, not only when the status
        // changes.
        dev.DCALl.inputAvailable( new byte[]{ status }, 1 );
     }
   }
}
