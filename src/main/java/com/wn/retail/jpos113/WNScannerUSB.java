package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;
import com.wn.retail.jpos113base.utils.DirectIOHelper;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService113;

public class WNScannerUSB
    extends WNBaseServiceWNLoggerBased
    implements ScannerService113, JposConst, ScannerConst
{

  public static final  String SVN_REVISION = "$Revision: 21838 $";
  public static final  String SVN_DATE = "$LastChangedDate:: 2015-05-27 16:11:15#$";

  private static final byte[]  ZEROBYTEARRAY = new byte[0];
  private static final int     DATAOFFSET = 4;

  protected JavaCIMAdapter jcim      = null;
  protected boolean        getCIMData = false;

  static final String symbology_names[] = {
      "UPC-A/E, EAN/JAN-8/13, ",             /* Bit: 0 */
      "UPC D1..D5, ",                          /* Bit: 1 */
      "Code 39, ",                           /* Bit: 2 */
      "Interleaved 2 of 5, ",                /* Bit: 3 */
      "Codabar, ",                               /* Bit: 4 */
      "Code 93, ",        /* Bit: 5 */
      "Code 128, ",                           /* Bit: 6 */
      "UCC/EAN 128, "                             /* Bit: 7 */
  };

  static final String suppsCheckdigits_names[] = {
      "2-digit supplementals, ",
      "5-digit supplementals, ",
      "Code 128 supplemental, ",
      "UPC-A Check Digit, ",
      "UPC-E Check Digit, ",
      "Code39 Check Digit, ",
      "ITF Check Digit, ",
  };

  static final String symbologyAttributes_names[] = {
      "EAN/JAN 2-Label decode, ",
      "UPC-A to EAN-13 expansion, ",
      "UPC-E to EAN-13 expansion, ",
      "UPC-E to UPC-A expansion, ",
      "Verif. UPC-A/EAN13 4digit price check character, ",
      "Verif. UPC-A/EAN13 5digit price check character, "
  };

  static final String beeperParams_names[] = {
      "Good-read beep: ",
      "Beeper Volume: ",
      "Beeper frequency: ",
      "Beeper Duration: "
  };

  static final String timeout_names[] = {
      "Motor time-out: ",
      "Laser time-out: ",
      "Double-read time-out: "
  };

  static final String misc_names[] = {
      "LED good-read duration: ",
      "Programming via bar codes: ",
      "Laser ON/OFF switch: ",
      "Volume switch: "
  };

  static final String sDisEnb[]              = {"Disabled, ", "Enabled, "};
  static final String sLow[]                 = {"Lowest, ", "Low, ", "Medium, ", "High, "};
  static final String sLow2[]                = {"Low", "Medium", "High", "Highest"};
  static final String sShort[]               = {"Short, ", "Medium, ", "Long, ", "Longest, "};
  static final String sShort2[]              = {"Short", "Medium", "Long", "unknown"};
  static final String sMotorLaserTimeouts[]    = {"always on, ", "5min, ", "10min, ", "15min, ", "30min, ", "60min, ", "unknown, ", "unknown, "};
  static final String sITFLengthSpec1[]    ={"one ITF length, ", "two ITF lengths, "};
  static final String sITFLengthSpec2[]    ={"ITF lenghts are discrete", "ITF lengths represent range"};

  protected boolean      decodeData = false;
  protected byte[] scanData = ZEROBYTEARRAY;
  protected byte[] scanDataLabel = ZEROBYTEARRAY;
  protected int          scanDataType = 0;
  protected boolean      opened = false;
  protected boolean      queuingMode = false;
  protected int          notClaimedErrorCode;

  protected byte   prefix[];
  protected int labelType;


  protected int                    instanceNo;
  protected int                    usage;
  protected String                 errorText;
  protected String                 errorTextextended;
  protected int                    errorCode;
  protected OSServiceConfiguration serviceConfiguration;

  protected HIDUSBUsbDriverAccess  hidDev;
  /** device access is mocked in testcases when this variable is set */
  static HIDUSBUsbDriverAccess     hidDevForTest = null;

  // checks the connection to the device:
  private boolean         deviceIsConnected = false;
  private boolean         usbDeviceEnabled  = false;
  private AsyncReadThread asyncReadThread   = null;

  // for storing status reports that where withdrawn from the read() Thread
  private byte[]          statusBuffer;

  // required for implementing healthcheck using Status request/response:
  protected byte[]         checkHealthSendBuffer = null;
  protected byte[]         checkHealthReceiveBuffer = null;
  protected Object         checkHealthReceiveSync = new Object();  
  protected int            checkHealthReceiveBufferLen;
  protected int            isInCheckHealth = 0;
  
  /**
   * Number of bytes written to the HID device for each command.
   */ 
  protected static final int PACKET_SIZE_OUT = 11;

  /** time to wait after a successful reconnect before the power state is set to online */
  private static final int TIMEOUT_FOR_RECONNECT = 2000;
  
  private static final int TIMEOUT_FOR_RECONNECT_WAIT_AFTER_OPEN = 2000;
  

  protected String serviceConfSubkey = "service.Scanner.";

  protected static final String traceModule = "DS-WNScannerUSB";


  // private const
  private static final int SCAN_SDT_GS1DATAMATRIX  = 208;
  private static final int SCAN_SDT_GS1QRCODE  = 209;

  // private static vars
  protected static boolean        debug           = false;

  // private member:
  private String         logicalname;
  private boolean        omitUPCALeadingZero = false;
  private boolean        omitUPCELeadingZero = false;
  private boolean        confOposCompatible = false;
  private boolean        confDisableAfterLabel = true;
  /**
   * Labels that are too long may be split into more than one message. All messages but the last
   * one carry 0x10 as first trailer byte; their data is collected here until the last message arrives.
   */
  private int continuedLabelType = -1;
  private byte[] continuedLabelData = null;
  
  private static class CodeTable
  {
    final int        type;
    final byte[]     labelHeader;
    final byte[]     prefix;

    public CodeTable(int type, int len, int header1, char firstPrefix)
    {
      this.type       = type;
      this.labelHeader = new byte[1];
      this.labelHeader[0] = (byte)header1;
      prefix        = new byte[1];
      prefix[0]     = (byte)firstPrefix;
    }

    public CodeTable(int type, int len, int header1, char firstPrefix, char secondPrefix)
    {
      this.type       = type;
      this.labelHeader = new byte[1];
      this.labelHeader[0] = (byte)header1;
      prefix        = new byte[2];
      prefix[0]     = (byte)firstPrefix;
      prefix[1]     = (byte)secondPrefix;
    }

    public CodeTable(int type, int len, int header1, int header2, char firstPrefix, char secondPrefix)
    {
      this.type       = type;
      this.labelHeader = new byte[2];
      this.labelHeader[0] = (byte)header1;
      this.labelHeader[1] = (byte)header2;
      prefix        = new byte[2];
      prefix[0]     = (byte)firstPrefix;
      prefix[1]     = (byte)secondPrefix;
    }
    public CodeTable(int type, int len, int header1, int header2, int header3, char firstPrefix)
    {
      this.type       = type;
      this.labelHeader = new byte[3];
      this.labelHeader[0] = (byte)header1;
      this.labelHeader[1] = (byte)header2;
      this.labelHeader[2] = (byte)header3;
      prefix        = new byte[1];
      prefix[0]     = (byte)firstPrefix;
    }
    public CodeTable(int type, int len, int header1, int header2, int header3, char firstPrefix, char secondPrefix)
    {
      this.type       = type;
      this.labelHeader = new byte[3];
      this.labelHeader[0] = (byte)header1;
      this.labelHeader[1] = (byte)header2;
      this.labelHeader[2] = (byte)header3;
      prefix        = new byte[2];
      prefix[0]     = (byte)firstPrefix;
      prefix[1]     = (byte)secondPrefix;
    }
  }

  private final Vector <CodeTable> codeBytes = new Vector<CodeTable> ();

  private static class ScanDataLabelInfo
  {
    final byte[]     scanData;
    final int        scanDataType;
    final byte[]     scanDataLabel;

    ScanDataLabelInfo(byte[] data, int dataType, byte[] dataLabel)
    {
      scanData      = data;
      scanDataType  = dataType;
      scanDataLabel = dataLabel;      
    }

    @Override
    public String toString()
    {
      return "ScanDataLabelInfo(scanData='" + new String(scanData) + "', type=" + scanDataType + ")";
    }    
  }

  /**
   * ctor
   */
  public WNScannerUSB()
  {
    super("DS-" + WNScannerUSB.class.getSimpleName(), WNScannerUSB.class.getName(), true);

    if (debug)
    { // yes, in this special case it is ok to use system.out
      System.out.println ("WNScannerUSB ctor called");
    }
    initializeMembers();

    addCodeBytes();
  }


  /**
   * ctor for testcases
   */
  public WNScannerUSB(WNLogger testLogger)
  {
    super(testLogger, true);

    if (debug)
    { // yes, in this special case it is ok to use system.out
      System.out.println ("WNScannerUSB ctor called");
    }
    initializeMembers();

    addCodeBytes();
  }

  private void addCodeBytes()
  {
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN13, 13, 0x16, 'A'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN8,   8, 0x0c, 'B'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCA,  12, 0x0d, 'A', '0'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCE,   8, 0x0a, 'C'));

    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCD1,      14, 0x00, 0x11, 'D', '1'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCD2,      20, 0x00, 0x12, 'D', '2'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCD3,      24, 0x00, 0x14, 'D', '3'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCD4,      28, 0x00, 0x17, 'D', '4'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCD5,      32, 0x00, 0x1d, 'D', '5'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCA_S,     14, 0x00, 0x16, 0x0b, 'A', '0'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCA_S,     17, 0x00, 0x11, 0x0b, 'A', '0'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCE_S,     10, 0x00, 0x12, 0x0b, 'C'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_UPCE_S,     13, 0x00, 0x14, 0x0b, 'C'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN8_S,     10, 0x00, 0x17, 0x0b, 'B'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN8_S,     13, 0x00, 0x1d, 0x0b, 'B'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_OCRA,       -1, 0x00, 0x30, 0x0b, 'F'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_OCRA,       -1, 0x10, 0x30, 0x0b, 'F'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_OCRB,       -1, 0x00, 0x31, 0x0b, 'G'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_OCRB,       -1, 0x10, 0x31, 0x0b, 'G'));

    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN13_S,    15, 0x00, 0x13, 0x0b, 'A'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN13_S,    18, 0x00, 0x15, 0x0b, 'A'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_TF,         -1, 0x00, 0x0c, 0x0b, 'H'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_TF,         -1, 0x10, 0x0c, 0x0b, 'H'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_ITF,        -1, 0x00, 0x0d, 0x0b, 'I'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_ITF,        -1, 0x10, 0x0d, 0x0b, 'I'));

    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Code39,     -1, 0x00, 0x0a, 0x0b, 'M'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Code39,     -1, 0x10, 0x0a, 0x0b, 'M'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Code128,    -1, 0x00, 0x18, 0x0b, 'K'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Code128,    -1, 0x10, 0x18, 0x0b, 'K'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Codabar,    -1, 0x00, 0x0e, 0x0b, 'N'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Codabar,    -1, 0x10, 0x0e, 0x0b, 'N'));

    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Code93,     -1, 0x00, 0x19, 0x0b, 'L'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_Code93,     -1, 0x10, 0x19, 0x0b, 'L'));

    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN128,     -1, 0x00, 0x25, 0x0b, 'P'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_EAN128,     -1, 0x10, 0x25, 0x0b, 'P'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_PDF417,     -1, 0x00, 0x2e, 0x0b, 'Q'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_PDF417,     -1, 0x10, 0x2e, 0x0b, 'Q'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_MAXICODE,   -1, 0x00, 0x2f, 0x0b, 'T'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_MAXICODE,   -1, 0x10, 0x2f, 0x0b, 'T'));


    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_RSS_EXPANDED, -1, 0x00, 0x2b, 0x0b, 'E'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_RSS_EXPANDED, -1, 0x10, 0x2b, 0x0b, 'E'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_RSS14,      -1, 0x00, 0x2a, 0x0b, 'E'));
    codeBytes.add (new CodeTable(  jpos.ScannerConst.SCAN_SDT_RSS14,      -1, 0x10, 0x2a, 0x0b, 'E'));

    // add 2D codes
    codeBytes.add (new CodeTable(  SCAN_SDT_GS1DATAMATRIX,     -1, 0x00, 0x36, 0x0b, 'W'));
    codeBytes.add (new CodeTable(  SCAN_SDT_GS1DATAMATRIX,     -1, 0x10, 0x36, 0x0b, 'W'));
    codeBytes.add (new CodeTable(  SCAN_SDT_GS1QRCODE,         -1, 0x00, 0x37, 0x0b, 'X'));
    codeBytes.add (new CodeTable(  SCAN_SDT_GS1QRCODE,         -1, 0x10, 0x37, 0x0b, 'X'));

  }


  /**
   * addMonitoringEntry() for CIM entries if CIM data are activated
   */
  void doConditionalCIMaddMonitoringEntry(int entryType, int entryCode,
                                              int entryLevel, String text, String detail)
  {
    if (!getCIMData || jcim == null)
    {
      return;
    }
    jcim.addMonitoringEntry( entryType, entryCode, entryLevel, text, detail);
    return;
  }

  /**
   * initialize all members
   */
  protected void initializeMembers()
  {
    autoDisable     = false;
    capPowerReporting = JPOS_PR_STANDARD;
    checkHealthText = "";
    claimed           = false;
    dataCount         = 0;
    dataEventEnabled  = false;
    deviceEnabled     = false;
    freezeEvents      = false;
    powerNotify     = JPOS_PN_DISABLED;
    powerState        = JPOS_PS_UNKNOWN;
    state               = JposConst.JPOS_S_CLOSED;
    physicalDeviceDescription = "";
    physicalDeviceName = "[Error]";

    decodeData = false;
    scanData   = ZEROBYTEARRAY;
    scanDataLabel = ZEROBYTEARRAY;
    scanDataType  = 0;
    opened        = false;
    queuingMode   = false;
    prefix        = null;
    errorText     = "";
    errorTextextended = "";
    errorCode = 0;
    notClaimedErrorCode = JposConst.JPOS_E_NOTCLAIMED;

    callbacks = null;

    hidDev = null;

    deviceIsConnected = false;
    usbDeviceEnabled  = false;

    System.gc();
  }

 
  /* (non-Javadoc)
   * @see jpos.services.BaseService#setDeviceEnabled(boolean)
   */
  public void setDeviceEnabled(boolean deviceEnabled)
      throws JposException
  {
    logger.debug("setDeviceEnabled(%b)", Boolean.valueOf(deviceEnabled));
    if (state == JPOS_S_CLOSED)
    {
      traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
    }
    if (!claimed)
    {
      traceAndThrowJposException(new JposException(notClaimedErrorCode, "setDeviceEnabled: device not claimed"));
    }

    if (this.deviceEnabled == deviceEnabled)
    { // nothing to do 
      return;
    }

    boolean doScannerActivateDeactivate = queuingMode | dataEventEnabled;
    if (!confDisableAfterLabel | confOposCompatible)
    { // scanner is switched with the device state if 'disableAfterLabel' is false or if we are in 'opos compatible' mode
      doScannerActivateDeactivate = true;
    }

    if (deviceEnabled == true)
    {
      continuedLabelData = null;
      if (doScannerActivateDeactivate)
      {
        try
        { // switch scanner on
          logger.trace("setDeviceEnabled():activating  scanner.");
          doEnableScanner (true);
          doConditionalCIMaddMonitoringEntry(2,0,5,"scanner is online", "setDeviceEnabled(true)");
        } 
        catch (JposException jex) 
        {
          logger.error("data event():can't activate scanner ret=%d", jex.getMessage());
          state = JPOS_S_ERROR;

          doConditionalCIMaddMonitoringEntry(4, JposConst.JPOS_E_OFFLINE, 0, "scanner is off, offline or disconnected", "setDeviceEnabled(true)");
          traceAndThrowJposException(jex);
        }
      }
      
      state = JPOS_S_IDLE;        
      this.deviceEnabled = deviceEnabled;      
      doConditionalCIMaddMonitoringEntry(1, 0, 3,  "scanner is enabled", "");

      // generate power state event if requested
      if (powerNotify == JPOS_PN_ENABLED )
      {
        if (deviceIsConnected == true)
        {
          if (powerState != JPOS_PS_ONLINE)
          {
            powerState = JPOS_PS_ONLINE;
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), JPOS_PS_ONLINE), null);
          }                
        }
        else
        {
          if (powerState != JPOS_PS_OFF_OFFLINE)
          {
            powerState = JPOS_PS_OFF_OFFLINE;
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), JPOS_PS_OFF_OFFLINE), null);
          }
        }
      }
      else
      {
        powerState = JPOS_PS_UNKNOWN;
      }
      checkEvents();
    }
    else
    {  //deviceEnabled == false
      if (doScannerActivateDeactivate)
      { // switch scanner off
        try
        {
          logger.trace("setDeviceEnabled():deactivating  scanner.");
          doEnableScanner (false);
        }
        catch (JposException jex)
        {
          logger.error("data event():can't deactivate scanner ret=%d", jex.getMessage());
        }
      }      
      this.deviceEnabled = deviceEnabled;
      powerState = JPOS_PS_UNKNOWN;
      doConditionalCIMaddMonitoringEntry(1,0,4,"scanner is disabled","");
    }
    logger.debug("setDeviceEnabled() returns");
  }

  /* (non-Javadoc)
   * @see jpos.services.BaseService#getDeviceServiceDescription()
   */
  public String getDeviceServiceDescription()
      throws JposException
  {
    logger.debug("getDeviceServiceDescription()");
    String description = "Acme Retail Devices JavaPOS Scanner Device Service, ";
    description += "version 1.13." + (getDeviceServiceVersion() - 1013000);
    description +=
        " (SVN rev=" + StringHelper.getVersionFromSVNRevision("$Revision: 21838 $") + ")";
    description += " from " + StringHelper.getDateFromSVNDate("$LastChangedDate:: 2015-05-27 16:11:15#$");
    description += ", ©" + " Acme Retail Devices 1998-2011";
    
    logger.debug("returns deviceServiceDescription = \"%s\"", description);

    return description;
  }


  public int getDeviceServiceVersion()
      throws JposException
  {
    logger.debug("getDeviceServiceVersion()");
    int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
    if (dsVersion == 0)
    {
      dsVersion = 1013000;
    }
    logger.debug("returns deviceServiceVersion = %d", Integer.valueOf(dsVersion));
    return dsVersion;
  }


  /* (non-Javadoc)
   * @see jpos.services.BaseService#setFreezeEvents(boolean)
   */
  public void setFreezeEvents(boolean freezeEvents)
      throws JposException
  {
    logger.debug("setFreezeEvents (%b)", Boolean.valueOf(freezeEvents)); 
    this.freezeEvents = freezeEvents; 
    if (!freezeEvents)
    {
      checkEvents(); // Events needs to be checked
    }
    logger.debug("setFreezeEvents() returns");
  }


  /* (non-Javadoc)
   * @see jpos.services.BaseService#claim(int)
   */
  public void claim(int timeout)
      throws JposException
  {
    logger.debug("claim(timeout = %d)", Integer.valueOf(timeout));
    if ((timeout < 0) && (timeout != JposConst.JPOS_FOREVER))
    {
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter"));
    }

    if (claimed)
    {
      logger.warn("device already claimed");
      return;
    }

    claimed = false;
    isShuttingDown = false;
    long startTime = System.currentTimeMillis();
    long endTime   = 0;
    int ret;
    do
    {
      ret = hidDev.open();
      if (debug)
      {
        System.out.println("claim(): hidDev.open() returned "+ret);
      }
      
      if (ret >= 0)
      {
        isHiddevOpen = true;
        setupPhysicalNames();
        break;
      }
      if (ret == -3)
      { // no more memory
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, 0, "no more memory for native code"));
      }
      try
      {
        Thread.sleep(200);
      }
      catch (InterruptedException ie)
      {
        ;
      }
      endTime = System.currentTimeMillis();
    } while (    (endTime < (startTime + timeout) ) || (timeout < 0));

    if (ret < 0)
    {
      int isClaimed = hidDev.isClaimed();
      if (isClaimed == 2)
      { // claimed by another application
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_TIMEOUT, ret, "cannot claim USB device: claimed by another application"));
      }

      if (ret == -10)
      { // device disconnected
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, ret, "cannot claim USB device: device instance " + instanceNo + " not connected"));
      }

      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, ret, "cannot claim USB device: native error:" + ret));
    }

    clearAllEvents();

    claimed = true;
    deviceIsConnected = true;
    startEventThread("WNScannerUSB-EventThread", 50);

    statusBuffer    = new byte[hidDev.getInputLength()];
    hidOutPackageLength = getHidDevOutputLength();
    inputQueue = new InputQueue(this);
    inputQueue.start();
    
    asyncReadThread = new AsyncReadThread (this, hidDev.getInputLength());
    asyncReadThread.start();
    doReconnectInitalizations();
    
    logger.debug("claim() returns successful");
  }
  
  private int hidOutPackageLength = -1;
  
  /* (non-Javadoc)
   * @see jpos.services.BaseService#close()
   */
  public void close()
      throws JposException
  {
    logger.debug("close()");
    if (deviceEnabled)
    {
      setDeviceEnabled(false);
    }
    if (claimed)
    {
      release();
    }
    if (hidDev.isOpened()) 
    {
      hidDev.close();
      isHiddevOpen = false;
    }
    hidDev = null;
    initializeMembers();

    if (getCIMData && jcim != null)
    {
      jcim.addMonitoringEntry( 1, 0, 2,"scanner is closed","");
      jcim.dispose();
      jcim = null;
    }
  }

  /* (non-Javadoc)
   * @see jpos.services.BaseService#checkHealth(int)
   */
  public void checkHealth(int level)
      throws JposException
  {
    logger.debug("checkHealth(level = %d)", Integer.valueOf(level));
    if (!claimed)
    {
      traceAndThrowJposException(new JposException(notClaimedErrorCode, "device not claimed"));
    }
    if (!deviceEnabled)
    {
      traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
    }

    switch (level)
    {
      case 1: /* JPOS_CH_INTERNAL: */
      case 2: /* JPOS_CH_EXTERNAL: */
      {
        //-- send status report
        byte response[] = null;
        if (isInCheckHealth > 0)
        {
          checkHealthText = "internal test for HID USB Scanner: failed: already in interactive checkHealth!";
          traceAndThrowJposException(new JposException(JPOS_E_FAILURE, " already in interactive checkHealth"));
        }
        try
        {
          response = sendRequest(REQUEST_SCANNER_STATUS);
        }
        catch (JposException je)
        {
          checkHealthText = "internal test for HID USB Scanner failed: " + je.getMessage();
          traceAndThrowJposException(je);
        }

        //-- interpret status report answer
        if (
            (response[0] & 0xff) !=  0x04  ||
            (response[1] & 0x4f) !=  0x00  ||  // 1001111b  mask:  1 = stauts bit forced zero
            (response[2] & 0xfd) !=  0x01  ||  // 11111101b mask:  0 = status bit forced one
            (response[3] & 0xff) !=  0x00   )
        {
          // wrong answer
          checkHealthText = "internal test for HID USB Scanner: failed: wrong status report answer!\n" +
          "     does not match format: 04h, x0xx0000b, 000000x1b, 00000000b";
          traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "HID scanner status report answer: wrong format!"));
        }

        //-- positive answer found
        checkHealthText  = "internal test for HID USB Scanner: status report successfully answered\n";
        checkHealthText += "    answer is: "+  transformFromByteArray2 (response,0,4) + "\n";
        checkHealthText += "    device " +
        (((response[1] & 0x80)!=0) ?"not " : "") + "ready," +
        (((response[1] & 0x20)!=0) ?"hardware error," : "") + "good beep " +
        (((response[1] & 0x10)!=0) ?"enabled,"         : "disabled,")  + "scanning " +
        (((response[2] & 0x02)!=0) ?"enabled"          : "disabled");
        String s  = "\nUSB-VendorName=" +hidDev.getStringDescriptor (1,1033);
        s  +=   "\nUSB-DeviceName=" +hidDev.getStringDescriptor (2,1033);
        s += "\nUSB-SerialNumber=" +hidDev.getStringDescriptor (3,1033);
        checkHealthText += s;        
      }
      break;
      case 3: //-- do an interactive test
      {
        if (isInCheckHealth > 0)
        {
          checkHealthText = "interactive test for HID USB Scanner: failed: already in interactive checkHealth!";
          traceAndThrowJposException(new JposException(JPOS_E_FAILURE, " already in interactive checkHealth"));
        }
        int ret = WNScannerUSBch.doIt(this);
        if (ret< 0)
        {
          checkHealthText  = "this health check level created an error for WNScannerUSB";
          traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "level failed"));
        }
        checkHealthText  = "check health was ok";
      }
      break;
      default:
        checkHealthText = "unknown level for health check";
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "unknown level"));
        break;
    }
    logger.debug("checkHealth() returns.");
  }

  private static class DirectIOCommandDescriptior {
    private final int cmd;
    private final String description;

    DirectIOCommandDescriptior(int cmd, String description) {
      this.cmd = cmd;
      this.description = description;
    }
  }

  private byte[] confCommandGoodBeep = null; 
  private byte[] confCommandBadBeep = null;
  private byte[] confCommandNotOnFileBeep = null;

  public void directIO(int command, int[] data, Object object)
      throws JposException
  {
    logger.debug("directIO(command = %d, ...)", Integer.valueOf(command));
    try {
      if ((command == 999) || (command == 999)) {
        List<DirectIOCommandDescriptior> list = new ArrayList<DirectIOCommandDescriptior>();
        list.add(new DirectIOCommandDescriptior(999, "get directIO command list"));
        list.add(new DirectIOCommandDescriptior(  900, "get USB serial number"));
        list.add(new DirectIOCommandDescriptior(  901, "get USB product string"));
        list.add(new DirectIOCommandDescriptior(  902, "get USB vendor name"));
        list.add(new DirectIOCommandDescriptior(  101, "get scanner identification"));
        list.add(new DirectIOCommandDescriptior(  102, "get scanner health report"));
        list.add(new DirectIOCommandDescriptior(  103, "get scanner status"));
        list.add(new DirectIOCommandDescriptior(  104, "send good read beep"));
        list.add(new DirectIOCommandDescriptior(  105, "send bad read beep"));
        list.add(new DirectIOCommandDescriptior(  106, "send not on file beep"));
        list.add(new DirectIOCommandDescriptior(  199, "send transparent command to scanner"));
        list.add(new DirectIOCommandDescriptior(  114, "get send good read beep supported"));
        list.add(new DirectIOCommandDescriptior(  115, "get send bad read beep supported"));
        list.add(new DirectIOCommandDescriptior(  116, "get send not on file beep supported"));
        DirectIOHelper.checkDirectIOObjectParameter(command, object, "int[" + list.size() + "], String[" + list.size() + "]", logger);
        int  vals [] = (int[])   ((Object[])object)[0];
        String desc[] = (String[])((Object[])object)[1];

        for (int i = 0 ; i < list.size() ; i++) {
          vals[i] = list.get(i).cmd;
          desc[i] = list.get(i).description;
        }
        logger.debug("directIO(command = %d, ...) returns.", Integer.valueOf(command));
        return;
      }

      /* get USB descriptor strings as String */
      if ((command == 900) || (command == 901) || (command == 902) )
      {
        if (!claimed)
        {
          traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED,
                  "directIO(command="+command +", ...): device is not claimed "));
        }
        DirectIOHelper.checkDirectIOObjectParameter(command, object, "String[1]", logger);
        String ret[] = (String[]) object;
        if (command == 900)
        {
          ret[0] = hidDev.getStringDescriptor (3,1033);
        }
        if (command == 901)
        {
          ret[0] = hidDev.getStringDescriptor (2,1033);
        }
        if (command == 902)
        {
          ret[0] = hidDev.getStringDescriptor (1,1033);
        }
        if (ret[0] == null)
        {
          ret[0] = "";
        }
        // remove leading string bytes, e.g. "1033:somestring" --> just return "somestring"
        for (int i = 1; i <= 2; i++)
        {
          int h = ret[0].indexOf(":");
          if (h > 0 && h+1 < ret[0].length())
          {
            ret[0] = ret[0].substring(h+1);
          }
        }
        logger.debug("directIO returns , object=String[0]=\"%s\"", ret[0]);
        return;
      }
    } catch (NoClassDefFoundError ncdfe) {
      traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "cannot call directIO() because of a missing class:" + ncdfe.getMessage() ));
    }

    if (command == 114) {
        checkSendBeepCommandSupported(confCommandGoodBeep, object);
      return;
    }

    if (command == 115) {
        checkSendBeepCommandSupported(confCommandBadBeep, object);
      return;
    }

    if (command == 116) {
        checkSendBeepCommandSupported(confCommandNotOnFileBeep, object);
      return;
    }

    if (!claimed)
    {
      traceAndThrowJposException(new JposException(notClaimedErrorCode, "directIO: device not claimed"));
    }
    if (!deviceEnabled)
    {
      traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "directIO(cmd=" + command + ", ...) : is not allowed while device is not enabled"));
    }
    byte response[] = null;
    if (command == 101)
    {
      response =  sendRequest(REQUEST_SCANNER_IDENTIFICATION);
    }
    else if (command == 102)
    {
      response = sendRequest (REQUEST_HEALTH_REPORT);
    }
    else if (command == 103)
    {
      response = sendRequest (REQUEST_STATUS);
    }
    else if (command == 104)
    {
      response = sendRequest (new Request(confCommandGoodBeep == null ? new byte[] {0x30, 0x00, 0x04} : confCommandGoodBeep, 2000, 1000, ResponseType.DIRECTIO_FRAME, "RequestGoodBeep"));
    }
    else if (command == 105)
    {
      response = sendRequest (new Request(confCommandBadBeep == null ? new byte[] {0x30, 0x00, 0x05} : confCommandBadBeep, 2000, 1000, ResponseType.DIRECTIO_FRAME, "RequestBadBeep"));
    }
    else if (command == 106)
    {
      response = sendRequest (new Request(confCommandNotOnFileBeep == null ? new byte[] {0x30, 0x00, 0x06} : confCommandNotOnFileBeep, 2000, 1000, ResponseType.DIRECTIO_FRAME, "RequestNotOnFileBeep"));
    }
    else if (command == 199)
    {
      //-- send transparent (data=byte[]
      if (!(object instanceof Object[]))
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + " = Send Transparent): illegal argument: 'object' is not an object array"));
      }
      Object[] objArr = (Object[])object;
      if (!(objArr[0] instanceof byte[]))
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + " = Send Transparent): illegal argument: 'object[0]' is not a byte array"));
      }

      response = sendRequest( new Request((byte[]) objArr[0], 2000, 1000, ResponseType.DIRECTIO_FRAME, "SendTransparent"));
    }
    else
    {
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "special commands not defined"));
    }

    if (response == null)
    {
      traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "directIO (cmd=" + command + " : response missing"));
    }

    if (response.length < 4)
    {
      traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "directIO (cmd=" + command + " : invalid response length (" + response.length + ")"));
    }
    if ((response[2] & 0x80)> 0)
    {
      traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "directIO (cmd=" + command + " : command has been rejected by device (undefined command received)"));
    }
    if ((response[3] & 0x08)== 0)
    {
      traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "directIO (cmd=" + command + " : command was not accepted by device "));
    }

    try
    {
      ((Object[])object)[0] = response;
      ((Object[])object)[1] = new String (response);
    }
    catch (Exception e)
    {
      logger.error("directIO(command = %d, ...) failed to store device response due to %s", Integer.valueOf(command), e);
    }
    logger.debug("directIO(command = %d, ...) returns.", Integer.valueOf(command));
  }

    /**
     * Reports whether sending the given beep command is supported
     */
    private void checkSendBeepCommandSupported(byte[] cmd, Object object) throws JposException {

        if (state == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "service must be opened before this method may be called");
        }

        if (!claimed) {
            traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "service is not claimed"));
        }

        String s = hidDev.getStringDescriptor (1,1033);
        try
        {
            if ( s.toLowerCase().contains("datalogic")) {
                // always reported as supported for these scanners
                ((Boolean[]) object)[0] = Boolean.TRUE;
                return;
            }

            ((Boolean[]) object)[0] = new Boolean(cmd != null && cmd.length > 0);
            return;
        }
        catch (Exception e)
        {
            throw new JposException(JPOS_E_ILLEGAL, "invalid object parameter (Boolean[n>0] expected)");
        }
    }


  /* (non-Javadoc)
   * @see jpos.services.BaseService#open(java.lang.String, jpos.services.EventCallbacks)
   */
  public void open(String logicalName, EventCallbacks cb)
      throws JposException
  {
    String loggerBaseName = loggerBaseName(logicalName);
    logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNScannerUSB.class.getName());
    logicalname = logicalName;
    callbacks = cb;
    logger.debug("open(logicalName = \"%s\", ...)", logicalName);

    //-- read service configuration
    try
    {
      serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname);
    }
    catch (Exception e)
    {
      logger.error(" can't create object: OSServiceConfiguration");
      JposException je = new JposException(JPOS_E_ILLEGAL, "can't create object");
      traceAndThrowJposException(je);
    }

    hidDev = (hidDevForTest == null ? new HIDUSBUsbDriverAccess() : hidDevForTest);
    getConfigurationStrings(logicalName);
    logger.debug("open(): , instanceNo=0x%s, usage=0x%s", Integer.toHexString(instanceNo), Integer.toHexString( usage));

    hidDev.setDeviceParams (instanceNo, usage);
    opened = true;
    state = JposConst.JPOS_S_IDLE;

    if (getCIMData && jcim == null)
    { // initialize CIM access
      try
      {
        jcim = new JavaCIMAdapter("JavaPOS_Scanner" , logicalName);

        try
        { // check if CIM is globally enabled
          if (!jcim.getEnabled())
          {
            getCIMData = false;
            jcim.dispose();
            jcim = null;
            logger.debug("open(): CIM disabled since global disabled");
          }
        }
        catch (java.lang.NoSuchMethodError noMethod)
        { // we do not have the right CIM subclient available
          getCIMData = false;
          jcim.dispose();
          jcim = null;
          logger.warn("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", noMethod.getMessage());
        }
      }
      catch (java.lang.NoClassDefFoundError noClass)
      {
        jcim = null;
        getCIMData = false;
        logger.warn("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", noClass.getMessage());
      }
    }

    if (getCIMData && jcim != null)
    {
      jcim.setInventoryEntry( "CONF_OPENNAME","" + logicalName + "");
      jcim.setInventoryEntry( "CONF_SERVICECLASS", "" + this.getClass().getName() + "");
      jcim.setInventoryEntry( "CONF_CATEGORY","" + "JavaPOS_Scanner" + "");
      jcim.setInventoryEntry( "CONF_DESCRIPTION","" + serviceConfiguration.getValue("productDescription") + "");
      jcim.setInventoryEntry( "CONF_DRIVER_VERSION","" + getDeviceServiceVersion() + "");
      jcim.setInventoryEntry( "CONF_DRIVER_DESCRIPTION","" + getDeviceServiceDescription() + "");
      jcim.setInventoryEntry( "CONF_MODE", "queuingMode="+ serviceConfiguration.getValue("queuingMode") + "" );
      jcim.updateInventoryEntries();
      jcim.addMonitoringEntry( 1, 0, 1,"scanner is opened","");
    }

    logger.debug("open() returns");
  }

  /**
   * 
   * @param logicalName
   * @return The name of the logger
   */
  private String loggerBaseName(String logicalName) {
    String loggerBaseName = String.format("Scanner.%s.DS", logicalName);
    return loggerBaseName;
  }

  /* (non-Javadoc)
   * @see jpos.services.BaseService#release()
   */
  public void release()
      throws JposException
  {
    logger.debug("release()");
    if (usbDeviceEnabled)
    {
      try 
      {
        doEnableScanner (false);
      } 
      catch (JposException jex) 
      {
        logger.error("data event():can't deactivate scanner ret=%d", jex.getMessage());      
      } 
    }
    deviceEnabled = false;
    claimed = false;
    isShuttingDown = true;
    if (asyncReadThread != null)
    {
      asyncReadThread.threadShouldFinish = true;
      synchronized (asyncReadThread)
      {
        asyncReadThread.notify();
      }
      try
      {
        asyncReadThread.join();
      } catch (InterruptedException ie)
      {
        // ignore to get on with abort.
      }
      asyncReadThread = null;
    }

    inputQueue.terminate();
    
    stopEventThread();

    if (hidDev.isOpened())  
    {
      hidDev.close();
      isHiddevOpen = false;
    }
    statusBuffer = null;
    clearAllEvents();
    dataCount = 0;
    logger.debug("release() returns");
  }

  /* (non-Javadoc)
   * @see jpos.services.BaseService#setAutoDisable(boolean)
   */
  public void setAutoDisable(boolean autoDisable)
      throws JposException
  {
    logger.debug("setAutoDisable (%b)", Boolean.valueOf(autoDisable));
    this.autoDisable = autoDisable;
    logger.debug("setAutoDisable() returns");
  }

  /* (non-Javadoc)
   * @see jpos.services.EventSource#setDataEventEnabled(boolean)
   */
  public void setDataEventEnabled(boolean dataEventEnabled)
      throws JposException
  {
    logger.debug("setDataEventEnabled(%b)", Boolean.valueOf(dataEventEnabled));
    if (this.dataEventEnabled == dataEventEnabled)
    { // nothing to do 
      return;
    }

    boolean doScannerActivateDeactivate = !queuingMode && deviceEnabled;
    if (!confDisableAfterLabel | confOposCompatible)
    { // scanner is not switched here if 'disableAfterLabel' is false or if we are in 'opos compatible' mode
      doScannerActivateDeactivate = false;
    }
    
    if (dataEventEnabled == true)
    {
      if (doScannerActivateDeactivate)
      { // switch scanner on
        try
        {
          logger.trace("setDataEventEnabled():activating scanner.");
          doEnableScanner (true);
          doConditionalCIMaddMonitoringEntry(2,0,5,"scanner is online","setDataEventEnabled(true)");          
        }
        catch (JposException jex)
        {
          logger.error("data event():can't activate scanner ret=%d", jex.getMessage());
          doConditionalCIMaddMonitoringEntry(4, JposConst.JPOS_E_OFFLINE, 0, "scanner is off, offline or disconnected", "setDataEventEnabled(true)");
        }
      }
      this.dataEventEnabled = dataEventEnabled;
      checkEvents();
    }
    else
    {
      if (doScannerActivateDeactivate)
      {
        // switch scanner off
        try
        {        
          logger.trace("setDataEventEnabled():deactivating scanner.");          
          doEnableScanner (false);
        }
        catch (JposException jex)
        {
          logger.error("data event():can't deactivate scanner ret=%d", jex.getMessage());
        }
      }      
      this.dataEventEnabled = dataEventEnabled;
    }
    logger.debug("setDataEventEnabled() returns");
  }


  /* (non-Javadoc)
   * @see jpos.services.BaseService#deleteInstance()
   */
  public void deleteInstance()
  {
    // nothing to do
  }


  // Methods from Scanner
  /* (non-Javadoc)
   * @see jpos.services.ScannerService113#getDecodeData()
   */
  public boolean getDecodeData()
      throws JposException
  {
    return returnGetBooleanProperties("getDecodeData()", decodeData);
  }

  /* (non-Javadoc)
   * @see jpos.services.ScannerService113#setDecodeData(boolean)
   */
  public void setDecodeData(boolean decodeData)
      throws JposException
  {
    logger.debug("setDecodeData(%b)", Boolean.valueOf(decodeData));
    this.decodeData = decodeData;
    logger.debug("setDecodeData() returns");
  }

  /* (non-Javadoc)
   * @see jpos.services.ScannerService113#getScanData()
   */
  public byte[] getScanData()
      throws JposException
  {
    return returnGetByteArrayProperties  ("getScanData()",scanData, scanData.length);
  }

  /* (non-Javadoc)
   * @see jpos.services.ScannerService113#getScanDataLabel()
   */
  public byte[] getScanDataLabel()
      throws JposException
  {
    byte[] b = scanDataLabel ;
    if (!decodeData)
    {
      b = ZEROBYTEARRAY;
    }
    return returnGetByteArrayProperties  ("getScanDataLabel()", b, b.length);
  }

  /* (non-Javadoc)
   * @see jpos.services.ScannerService113#getScanDataType()
   */
  public int getScanDataType()
      throws JposException
  {
    int v = scanDataType;
    if (!decodeData)
    {
      v = 0;
    }
    return returnGetIntProperties  ("getScanDataType()", v);
  }

  /* (non-Javadoc)
   * @see jpos.services.ScannerService113#clearInput()
   */
  public void clearInput()
      throws JposException
  {
    logger.debug("clearInput()");
    dataCount = 0;
    scanData = ZEROBYTEARRAY;
    scanDataLabel = ZEROBYTEARRAY;
    scanDataType = 0;
    clearInputEvents();
    boolean doActivateScanner = deviceEnabled && dataEventEnabled;
    if (deviceEnabled && (!confDisableAfterLabel | confOposCompatible))
    { // deactivateAfterLabel == false
      //  or we are in 'opos compatible' mode
      doActivateScanner = true;
    }
    
    if (doActivateScanner)
    { // switch scanner on
      try
      {
        doEnableScanner (true);
      }
      catch (JposException jex)
      {
        logger.error("data event():can't activate scanner ret=%d", jex.getMessage());
        state = JPOS_S_ERROR;
        traceAndThrowJposException (new JposException(JPOS_E_FAILURE,"clearInput() can't reenable scanner"));
      }
    }
    
    logger.debug("clearInput() returns");
  }

  /* (non-Javadoc)
   * @see jpos.services.ScannerService113#setPowerNotify(int)
   */
  public void setPowerNotify(int powerNotify)
      throws JposException
  { 
    logger.debug("setPowerNotify(%d)", Integer.valueOf( powerNotify));
    if (deviceEnabled) 
    {
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "device is already enabled"));
    }
    if ((capPowerReporting == JPOS_PR_NONE) && (powerNotify != JPOS_PN_DISABLED ))
    {
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal PowerNotify")); 
    }

    this.powerNotify = powerNotify; 
    logger.debug("setPowerNotify() returns");
  }
  /**
   * Configure the physical device names
   */
  protected void setupPhysicalNames()
  {
    String s = "vendor=-, product=-, serial=-";
    String productName = "ScannerUSB";
    if (hidDev.isOpened())
    {
      s  = "0="+hidDev.getStringDescriptor (0,0);
      s += ", 1="+ (productName = hidDev.getStringDescriptor (1,1033));
      s += ", 2="+ (productName = hidDev.getStringDescriptor (2,1033));
      s += ", 3="+ (productName =hidDev.getStringDescriptor (3,1033));
    }
    physicalDeviceDescription =
      "Scanner LS, logicalName=" + logicalname + ", ("+ s + "), " + serviceConfiguration.getValue("productDescription");
    physicalDeviceName = "USB Scanner " + productName;
    logger.info("NOTE: physicalDeviceName updated to "+ physicalDeviceName );
    logger.info("NOTE: physicalDeviceDescription updated to "+ physicalDeviceDescription );
  }


  /**
   * Get the configuration information
   */
  private void getConfigurationStrings(String logicalName)
      throws JposException
  {
    String s = null;
    setupPhysicalNames();
    
    // check if we are in oposCompatible mode
    s = serviceConfiguration.getValue("oposCompatible");
    if (s!=null && s.compareTo("true")==0) {
      confOposCompatible  = true;
      logger.warn("getConfiguration(): oposCompatible set to 'true'");
    }

    s = serviceConfiguration.getValue("disableAfterLabel");
    if (s!=null && s.compareTo("false")==0) 
    {
      confDisableAfterLabel  = false;
      logger.warn("getConfiguration(): disableAfterLabel set to 'false'");
    }
    
    s = serviceConfiguration.getValue("minimumEnableDelay");
    if (s!=null) {
      confMinimumEnableDelay = string2Int(s, 0);
      logger.debug("getConfiguration(): minimumEnableDelay = %d", Integer.valueOf(confMinimumEnableDelay));
    }

    s = serviceConfiguration.getValue("labelIdDatamatrix");
    if (s!=null) {
      int id = string2Int(s, -1);
      if (id < 1 || id > 65535) {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal labelIdDatamatrix '" + s + "' specified."));
      }
      codeBytes.add(new CodeTable(SCAN_SDT_DATAMATRIX,-1, 0x00, 0xff&(id>>8), 0xff&id, 'R'));
      codeBytes.add(new CodeTable(SCAN_SDT_DATAMATRIX,-1, 0x10, 0xff&(id>>8), 0xff&id, 'R'));
      logger.debug("getConfiguration(): added Datamatrix with labelID = 0x%s", Integer.toHexString(id));
    }

    s = serviceConfiguration.getValue("labelIdMicroPDF417");
    if (s!=null) {
      int id = string2Int(s, -1);
      if (id < 1 || id > 65535) {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal labelIdMicroPDF417 '" + s + "' specified."));
      }
      codeBytes.add(new CodeTable(SCAN_SDT_UPDF417, -1, 0x00, 0xff & (id >> 8), 0xff & id, 'S'));
      codeBytes.add(new CodeTable(SCAN_SDT_UPDF417, -1, 0x10, 0xff & (id >> 8), 0xff & id, 'S'));
      logger.debug("getConfiguration(): added MicroPDF417 with labelID = 0x%s", Integer.toHexString(id));
    }

    s = serviceConfiguration.getValue("labelIdQRCode");
    if (s!=null) {
      int id = string2Int(s, -1);
      if (id < 1 || id > 65535) {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal labelIdQRCode '" + s + "' specified."));
      }
      codeBytes.add(new CodeTable(SCAN_SDT_QRCODE, -1, 0x00, 0xff & (id >> 8), 0xff & id, 'U'));
      codeBytes.add(new CodeTable(SCAN_SDT_QRCODE, -1, 0x10, 0xff & (id >> 8), 0xff & id, 'U'));
      logger.debug("getConfiguration(): added QR Code with labelID = 0x%s", Integer.toHexString(id));
    }

    s = serviceConfiguration.getValue("labelIdAztec");
    if (s!=null) {
      int id = string2Int(s, -1);
      if (id < 1 || id > 65535) {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal labelIdAztec '" + s + "' specified."));
      }
      codeBytes.add(new CodeTable(SCAN_SDT_AZTEC, -1, 0x00, 0xff & (id >> 8), 0xff & id, 'V'));
      codeBytes.add(new CodeTable(SCAN_SDT_AZTEC, -1, 0x10, 0xff & (id >> 8), 0xff & id, 'V'));
      logger.debug("getConfiguration(): added Aztec with labelID = 0x%s", Integer.toHexString(id));
    }

    // should we omit the leading 0?
    s = serviceConfiguration.getValue("omitUPCALeadingZero");
    if (  s != null && s.compareTo("true") == 0) 
    {
      omitUPCALeadingZero = true;
      logger.warn("getConfiguration(): omitUPCALeadingZero set to 'true'");
    }

    // should we omit the leading 0?
    s = serviceConfiguration.getValue("omitUPCELeadingZero");
    if (  s != null && s.compareTo("true") == 0) 
    {
      omitUPCELeadingZero = true;
      logger.warn("getConfiguration(): omitUPCELeadingZero set to 'true'");
    }
    
     // get instanceNo 
    s = serviceConfiguration.getValue("instanceNo");
    if (s == null) 
    {
      logger.warn("instanceNo not set ; set to 0");
      instanceNo =0;
    }
    else
    {
      instanceNo = string2Int (s, -2);
      if (instanceNo == -2)
      {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal instanceNo '" + s + "' specified."));
      }
    }
    
    s = serviceConfiguration.getValue("usage");
    if (s == null) 
    {
      logger.warn("usage not set ; set to 0");
      usage =0;
    }
    else
    {
      usage = string2Int (s, -2);
      if (usage == -2)
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal usage '" + s + "' specified."));
      }
    }
    
    s = serviceConfiguration.getValue("queuingMode");
    if (s != null) // wenn queuingMode im Config File vorhanden
    {
      if (s.equalsIgnoreCase("on"))
      {
        queuingMode = true;
      }
      else if (s.equalsIgnoreCase("off"))
      {
        queuingMode = false;
      }
      else
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal queuingMode value '" + s + "'"));
      }
    }
    else
    {
      logger.warn("entry 'queuingMode' not found: set to default (off)");
      queuingMode = false;
    }
    if (debug)
    {
      System.out.println ("ScannerUSB. queuingMode="+queuingMode);
    }

    // get Information whether the CIM info should be gathered        
    s = serviceConfiguration.getValue("getDMIInfo");
    if (s != null)
    {
      if (s.equalsIgnoreCase("on"))
      {
        getCIMData = true;
      }
      else if (s.equalsIgnoreCase("off"))
      {
        getCIMData = false;
      }
      else
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal getDMIInfo value '" + s + "'"));
      }
    }
    else
    {
      logger.warn("entry 'getCIMData ' not found: set to default (false)");
      getCIMData = false;
    }

    confCommandGoodBeep =  getOptionalConfigurationValue(serviceConfiguration, "commandGoodBeep", null);
    confCommandBadBeep =  getOptionalConfigurationValue(serviceConfiguration, "commandBadBeep", null);
    confCommandNotOnFileBeep =  getOptionalConfigurationValue(serviceConfiguration, "commandNotOnFileBeep", null);
  }

    /**
   * get an optional configuration value and interpret it as byte[]
   * 
   * @throws JposException 
   */
  private byte[] getOptionalConfigurationValue(OSServiceConfiguration ossc, String key, byte[] defaultValue) throws JposException
  {
    String value = ossc.getValue(key);
    if (value == null || value.trim().length() == 0)
    { // optional value not specified, use default instead
      return defaultValue;
    }
    
    try
    {
      String[] bytes = value.split(",");
      byte[] ret = new byte[bytes.length];
      for (int i = 0; i < ret.length; i++)
      {
        ret[i] = parseToByte(bytes[i]);
      }
      return ret;
    }
    catch (IllegalArgumentException iae)
    {
      throw new JposException (JPOS_E_NOSERVICE, "cannot parse \"" + value + "\" to byte[]");
    }
  }

  /** parse string argument to a byte value, may start with "0x" for hex display or stand alone "x" */
  private byte parseToByte(String string) throws IllegalArgumentException
  {
    if (string == null)
    {
      throw new IllegalArgumentException ("argument must not be null");
    }
    String s = string.trim().toLowerCase();
    int i = 0;
    try
    {
      if (s.startsWith("0x"))
      {
        i = Integer.parseInt(s.substring(2), 16);
      }
      else if (s.startsWith("x"))
      {
        i = Integer.parseInt(s.substring(1), 16);
      } 
      else 
      {
        i = Integer.parseInt(s);
      }
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException ("cannot parse argument to byte value");
    }
    if (i < 0 || i > 255)
    {
      throw new IllegalArgumentException ("cannot parse argument to byte value");
    }
    return (byte)(0xff & i);
  }

  /**
   * Call form the Read Thread when some data from the device is available
   */
  private void inputAvailable(byte[] input) 
  {
    byte[] theData = input;
    int bytesRead = input.length;
    logger.trace("inputAvailable(): %d bytes received, deviceEnabled is %b, ('%s')", Integer.valueOf(bytesRead), Boolean.valueOf(deviceEnabled), transformFromByteArray (theData,0,bytesRead));

    if (deviceEnabled == false)
    { // discard data
      return;
    }

    //-- check if we are in port-through mode (that is used by the healthchecks)
    if (checkHealthReceiveBuffer != null)
    {
      synchronized(checkHealthReceiveSync)
      {
        int Len = bytesRead;
        if (checkHealthReceiveBufferLen + Len > checkHealthReceiveBuffer.length)
        {
          Len = checkHealthReceiveBuffer.length - checkHealthReceiveBufferLen;
        }
        if (Len > 0)
        {
          System.arraycopy(theData, 0, checkHealthReceiveBuffer, checkHealthReceiveBufferLen, Len);
        }
        checkHealthReceiveBufferLen += Len;
      }
      return;
    }

    if (bytesRead <= 0)
    {
      return;
    }
    int recordLen =  theData[0] & 0xff ;

    // check if it is a JavaPOS report
    boolean labelFound = false;
    if (bytesRead >= 4)
    {
      labelFound = (theData[0]&0xff) > 4 && theData[3]==0x00 &&
      ((theData[2] & 0xfb) == 0x03)&&
      ((theData[1] & 0xcf) == 0x00);
    }
    if (labelFound == false)
    { // status package
      if (debug)System.out.println("inputAvailable(): status found, len="+recordLen+"!");
      // store complete status package
      int len = theData[0];
      int copyLen = len;
      if (statusBuffer == null)
      {
        return;
      }
      if (copyLen > statusBuffer.length)
      {
        copyLen = statusBuffer.length;
      }
      System.arraycopy(theData,0,statusBuffer,0,copyLen);
      synchronized (statusBuffer)
      {
        statusBuffer.notify();
      }
      return;
    }
    if (debug)System.out.println("inputAvailable(): label found, len="+recordLen+"!");

    //-- it is a label, process it
    int labelTypeStart = -1;

    int trailerSize = findTrailerSize( theData, recordLen) ;

    labelTypeStart = recordLen - trailerSize;
    if (debug)System.out.println("inputAvailable(): labelTypeStart= "+labelTypeStart);

    // convert the label to ASCII if it is BCD
    if ( (theData[DATAOFFSET]&0xff) <= 9 )    
    {
      convertBCDToASCII (theData, labelTypeStart - DATAOFFSET);
    }

    // resolve label type and prefix from the trailer bytes
    labelType = jpos.ScannerConst.SCAN_SDT_UNKNOWN;
    if (labelTypeStart > 0)
    {
      boolean typeFound = false;
      for (int i = 0; i < codeBytes.size(); i++)
      {
        CodeTable ct = codeBytes.elementAt(i);
        if (trailerSize>ct.labelHeader.length)
        { // check if trailer bytes match
          continue;
        }
        for (int j=0; j<ct.labelHeader.length; j++)
        {
          if (debug) System.out.println("\tcomp "+j+ " 0x"+Integer.toHexString(theData[j+labelTypeStart]&0xff)+ " = 0x"+Integer.toHexString(ct.labelHeader[j]&0xff));
          if (theData[j+labelTypeStart] != ct.labelHeader[j])
          {
            break;
          }
          if (j != ct.labelHeader.length-1)
          {
            continue;
          }
          // match found
          if (debug) System.out.println("inputAvailable(): typeFound, i="+i+",j="+j);
          typeFound = true;
          labelType = ct.type;
          break;
        }
        if (typeFound)
        {
          prefix = new byte[ct.prefix.length];
          for (int k= 0 ; k<prefix.length;k++)
          {
            prefix[k] = ct.prefix[k];
          }
          break;
        }
        else
        {
          prefix = new byte[1];
          prefix[0] = (byte)'#';
        }
      }
      if (debug) System.out.println("inputAvailable(): typeFound="+typeFound+", type is "+labelType);
    }
    
    // Labels that are too long are split into two or more messages; all but the last one
    // have 0x10 as first trailer byte.
    if (trailerSize > 1 && (theData[labelTypeStart] & 0x000000ff) == 0x00000010) {
      if (continuedLabelData != null) {
        if (continuedLabelType == labelType) {
          // append data to continuedLabelData array
          byte[] tmp = new byte[recordLen-DATAOFFSET-trailerSize+continuedLabelData.length];
          System.arraycopy(continuedLabelData, 0, tmp, 0, continuedLabelData.length);
          System.arraycopy(theData, DATAOFFSET, tmp, continuedLabelData.length, recordLen-DATAOFFSET-trailerSize);
          continuedLabelData = tmp;
        } else {
          // label types do not match: drop the previously collected data
          if (debug) System.out.println("inputAvailable(): previous incomplete label ignored (labelTypes of incomplete records does not match)!!!");
          continuedLabelData = null;
        }
      }
      if (continuedLabelData == null) {
        continuedLabelType = labelType;
        continuedLabelData = new byte[recordLen-DATAOFFSET-trailerSize];
        System.arraycopy(theData, DATAOFFSET, continuedLabelData, 0, continuedLabelData.length);
      }
      if (debug) System.out.println("inputAvailable(): returns since label data is incomplete yet");
      return; 
    }
    
    if (continuedLabelData != null) {
      // this is the last part of a split message
      if (continuedLabelType == labelType) {
        byte[] completeLabel = new byte[recordLen+continuedLabelData.length];
        System.arraycopy(theData, 0, completeLabel, 0, DATAOFFSET);
        System.arraycopy(continuedLabelData, 0, completeLabel, DATAOFFSET, continuedLabelData.length);
        System.arraycopy(theData, DATAOFFSET, completeLabel, DATAOFFSET+continuedLabelData.length, recordLen-DATAOFFSET);
        theData = completeLabel;
        labelTypeStart += continuedLabelData.length;
        recordLen += continuedLabelData.length;
        continuedLabelData = null;
      } else {
        // label types do not match: drop the previously collected data
        if (debug) System.out.println("inputAvailable(): previous incomplete label ignored (labelType does not match the type of incompleted records)!!!");
        continuedLabelData = null;
      }
    }

    if (labelTypeStart < 0)
    {
      labelTypeStart = recordLen;
    }

    byte[] labelData = null;
    byte[] labelDataBuff = null;

    //-- copy label data to buffer
    if (labelTypeStart > DATAOFFSET)
    {
      boolean CDInsertion=false;
      if (debug)System.out.println("labelTypeStart-DATAOFFSET= "+(labelTypeStart-DATAOFFSET));
      switch (labelType)
      {
        case jpos.ScannerConst.SCAN_SDT_UPCA:
          if ((labelTypeStart-DATAOFFSET) == 11)
          {
            CDInsertion=true;
          }
          if (debug)System.out.println("UPCA: CDInsertion= "+CDInsertion);
          break;
        case jpos.ScannerConst.SCAN_SDT_UPCE:
          if ((labelTypeStart-DATAOFFSET) == 7)
          {
            CDInsertion=true;
          }
          if (debug)System.out.println("UPCE: CDInsertion= "+CDInsertion);
          break;
        case jpos.ScannerConst.SCAN_SDT_UPCA_S:
          if ((labelTypeStart-DATAOFFSET) == 13 || (labelTypeStart-DATAOFFSET) == 16)
          { // +2, +5
            CDInsertion=true;
          }
          if (debug)System.out.println("UPCA_S: CDInsertion= "+CDInsertion);
          break;
        case jpos.ScannerConst.SCAN_SDT_UPCE_S:
          if ((labelTypeStart-DATAOFFSET) == 9 || (labelTypeStart-DATAOFFSET) == 12)
          { // +2, +5
            CDInsertion=true;
          }
          if (debug)System.out.println("UPCE_S: CDInsertion= "+CDInsertion);
          break;
        default:
          if (debug)System.out.println("default: other labelType, no checkDigit will be inserted");
          CDInsertion=false;
          break;
      }
      if (CDInsertion)
      { // provide buffer +1 for checkDigit +1 for CR (i.e. [prefix][label][CheckDigit][CR]
        labelDataBuff  = new byte[(labelTypeStart-DATAOFFSET) +prefix.length + 2];
      }
      else
      { // provide buffer for CR (i.e. [prefix][label][CR]
        labelDataBuff  = new byte[(labelTypeStart-DATAOFFSET) +prefix.length + 1];
      }

      if (debug)System.out.println("length of labelDataBuff: "+labelDataBuff.length);
      System.arraycopy(prefix, 0, labelDataBuff, 0, prefix.length );
      if (labelDataBuff.length > 0)
      {
        switch (labelType)
        {
          case jpos.ScannerConst.SCAN_SDT_UPCA_S:
            if ((labelTypeStart-DATAOFFSET) == 13)
            { // +2
              System.arraycopy(theData, DATAOFFSET, labelDataBuff, prefix.length, 11  );
              System.arraycopy(theData, DATAOFFSET+11, labelDataBuff, prefix.length+12, 2  );
            }
            if ((labelTypeStart-DATAOFFSET) == 16)
            { // +5
              System.arraycopy( theData, DATAOFFSET, labelDataBuff, prefix.length, 11  );
              System.arraycopy( theData, DATAOFFSET+11, labelDataBuff, prefix.length+12, 5 );
            }
            if (((labelTypeStart-DATAOFFSET) ==14) || ((labelTypeStart-DATAOFFSET) ==17))
            { // check digit already included
              System.arraycopy(theData, DATAOFFSET, labelDataBuff, prefix.length, (labelTypeStart-DATAOFFSET));
            }        
            break;
          case jpos.ScannerConst.SCAN_SDT_UPCE_S:
            if ((labelTypeStart-DATAOFFSET) == 9)
            { // +2
              System.arraycopy(theData, DATAOFFSET,   labelDataBuff, prefix.length, 7 );
              System.arraycopy(theData, DATAOFFSET+7, labelDataBuff, prefix.length+8, 2  );
            }
            if ((labelTypeStart-DATAOFFSET) == 12)
            { // +5
              System.arraycopy(theData, DATAOFFSET,   labelDataBuff, prefix.length, 7 );
              System.arraycopy(theData, DATAOFFSET+7, labelDataBuff, prefix.length+8, 5 );
            }
            if (((labelTypeStart-DATAOFFSET) == 10) || ((labelTypeStart-DATAOFFSET) == 13) )
            { // check digit already included
              System.arraycopy(theData, DATAOFFSET, labelDataBuff, prefix.length, (labelTypeStart-DATAOFFSET));
            }
            break;
          default:
            System.arraycopy(theData, DATAOFFSET, labelDataBuff, prefix.length, (labelTypeStart-DATAOFFSET));
            break;
        }
      }
      // add CR to buffer
      final byte cr[] = { (byte)'\r'};
      System.arraycopy( cr, 0, labelDataBuff, labelDataBuff.length-1, 1 );
    }
    else
    {
      labelDataBuff = new byte[0];
    }

    // handle special case: CR within the label data is replaced by '`'
    if (labelType == jpos.ScannerConst.SCAN_SDT_Code128 ||
        labelType == jpos.ScannerConst.SCAN_SDT_Code93 ||
        labelType == jpos.ScannerConst.SCAN_SDT_EAN128)
    {
      for (int i = prefix.length; i < labelDataBuff.length - prefix.length; i++)
      {
        if ((labelDataBuff[i] & 0xff) == 13)
        {
          labelDataBuff[i] = (byte)'`';
        }
      }
    }
    // check length resp. check Digits

    // set len to 'empfangene Labellaenge - DataOffset'

    int dataLen = labelTypeStart - DATAOFFSET;
    
    // copy the received data to member
    if (    labelType == jpos.ScannerConst.SCAN_SDT_EAN13 ||
            labelType == jpos.ScannerConst.SCAN_SDT_EAN13_S)
    {
      if (debug)System.out.println("EAN13/_S: dataLen(Länge empfangener Zeichen): "+dataLen);
      switch (dataLen)
      {
        case 13:
        case 15:
        case 18: // +2 +5
          labelData = new byte[ dataLen ];
          if (checkCD (labelDataBuff, labelType))
          {
            System.arraycopy(labelDataBuff, prefix.length, labelData, 0, dataLen);
            break;
          }
        default:
          labelType = jpos.ScannerConst.SCAN_SDT_UNKNOWN;
          labelData = new byte[0];
          break;
      }
    }
    else if (labelType == jpos.ScannerConst.SCAN_SDT_EAN8 ||
            labelType == jpos.ScannerConst.SCAN_SDT_EAN8_S)
    {
      if (debug)System.out.println("EAN8/_S: dataLen(Länge empfangener Zeichen): "+dataLen);
      switch (dataLen)
      {
        case 8:
        case 10:
        case 13: // +2 +5
          labelData = new byte[ dataLen ];
          if (checkCD (labelDataBuff, labelType))
          {
            System.arraycopy(labelDataBuff, prefix.length, labelData, 0, dataLen);
            break;
          }
        default:
          labelType = jpos.ScannerConst.SCAN_SDT_UNKNOWN;
          labelData = new byte[0];
          break;
      }
    }
    else if (labelType == jpos.ScannerConst.SCAN_SDT_UPCA ||
            labelType == jpos.ScannerConst.SCAN_SDT_UPCA_S)
    {
      // set len to 'empfangene Labellaenge -  DataOffset +1 (buffer mit init len = empfangene Labellaenge +1)'
      if (debug)System.out.println("UPCA/_S: dataLen(Länge empfangener Zeichen): "+dataLen);
      dataLen++; // labelDataBuff hat 1Byte mehr Länge als die empfangene
      switch (dataLen)
      {
        case 12:
        case 14:
        case 17: // +2 +5 // Checkdigit noch nicht im Labeldatenbuffer enthalten
          labelData = new byte[ dataLen + 1 ]; // +1 für CheckDigit!?!
          calcCD (labelDataBuff, labelType );
          System.arraycopy( labelDataBuff, 1, labelData, 0, dataLen + 1 );
          break;
        case 13:
        case 15:
        case 18: // +2 +5  // Checkdigit schon im Labeldatenbuffer enthalten
          labelData = new byte[ dataLen ];
          if (checkCD (labelDataBuff, labelType))
          {
            System.arraycopy(labelDataBuff, 1, labelData, 0, dataLen);
            break;
          }
        default:
          labelType = jpos.ScannerConst.SCAN_SDT_UNKNOWN;
          labelData = new byte[0];
          break;
      }
    }
    else if (labelType == jpos.ScannerConst.SCAN_SDT_UPCE ||
            labelType == jpos.ScannerConst.SCAN_SDT_UPCE_S)
    {
      if (debug)System.out.println("UPCE/_S: dataLen(Länge empfangener Zeichen): "+dataLen);
      switch (dataLen)
      {
        case 7:
        case 9:
        case 12: // +2 +5 // Checkdigit noch nicht im Labeldatenbuffer enthalten
          labelData = new byte[ dataLen+1 ]; // +1 für CheckDigit
          calcCD (labelDataBuff, labelType);
          System.arraycopy( labelDataBuff, prefix.length, labelData, 0,  dataLen+1 );
          labelDataBuff = removeCD(labelDataBuff);
          break;
        case 8:
        case 10:
        case 13: // +2 +5  // Checkdigit schon im Labeldatenbuffer enthalten
          labelData = new byte[ dataLen ];
          if (checkCD ( labelDataBuff, labelType))
          {
            System.arraycopy( labelDataBuff, prefix.length, labelData, 0, dataLen);
          }
          else
          {
            labelType = jpos.ScannerConst.SCAN_SDT_UNKNOWN;
            labelData = new byte[0];
          }
          labelDataBuff = removeCD(labelDataBuff);
          break;
        default:
          labelType = jpos.ScannerConst.SCAN_SDT_UNKNOWN;
          labelData = new byte[0];
          break;
      }
    }
    else
    {
      labelData = new byte [ dataLen];
      System.arraycopy( labelDataBuff, prefix.length, labelData,0, dataLen);
    }

    ScanDataLabelInfo LI = new ScanDataLabelInfo (labelDataBuff, labelType, labelData);

    boolean doScannerActivateDeactivate = (queuingMode==false) || (autoDisable==true);
    if (autoDisable==false && (!confDisableAfterLabel | confOposCompatible) )
    { // scanner stays on if 'disableAfterLabel' is false or if we are in 'opos compatible' mode
      doScannerActivateDeactivate = false;
    }

    if (doScannerActivateDeactivate)
    { // switch scanner off
      try
      {
        logger.info("note: deactivating scanner");
        logger.trace("data event():deactivating  scanner.");
        doEnableScanner (false);
      }
      catch (JposException jex)
      {
        logger.error("data event():can't deactivate scanner ret=%d", jex.getMessage());      
      }
    }
    dataCount++;
    putEvent(new DataEvent(callbacks.getEventSource(),0), LI);

    if (eventQueueIsFull())
    {
      logger.warn("warning: eventqueue full -> disabling scanner");
      if (usbDeviceEnabled) {
        try 
        {
          logger.trace("data event():deactivating  scanner.");
          doEnableScanner (false);
        }
        catch (JposException jex)
        {
          logger.error("data event(): (event queue full) can't deactivate scanner ret=%d", jex.getMessage());        
        }
      }
    }
  }

  /**
   * Remove Checkdigit from labelDataBuff
   */
  byte[] removeCD(byte[] sourceBuff)
  {
    byte[] copy = new byte[sourceBuff.length];
    System.arraycopy(sourceBuff, 0, copy, 0, sourceBuff.length );
    sourceBuff = new byte[sourceBuff.length - 1];
    System.arraycopy(copy, 0, sourceBuff, 0, 8 );
    System.arraycopy(copy, 9, sourceBuff, 8, sourceBuff.length - 8 );
    return sourceBuff;
  }

  /**
   * Check Checkdigit from labelDataBuff
   */
  boolean checkCD (byte[] sourceBuff, int type)
  {
    if (debug) System.out.println("checkCD(): labelDataBuff(1): "+(sourceBuff[1]-48) );
    if (debug) System.out.println("checkCD(): labelDataBuff(2): "+(sourceBuff[2]-48) );
    if (debug) System.out.println("checkCD(): labelDataBuff(3): "+(sourceBuff[3]-48) );
    int i, j, sum;
    byte[] tmpbuf = new byte[ 14 ];
    for (i = 0; i< 14; i++)
    {
      tmpbuf[ i ] =  '0';
    }
    int len = 13;
    if (type == SCAN_SDT_EAN8 ||
            type == SCAN_SDT_EAN8_S)
    {
      len = 8;
    }
    sum = 0;
    if (type == SCAN_SDT_UPCE ||
            type == SCAN_SDT_UPCE_S)
    {
      len = 12;
      // get the bytes of an upce (not uce0) into a correct order
      switch (sourceBuff[7]) // beachte den Trailer mit einbeziehen
      {
        case '0':
        case '1':
        case '2':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0, 3);
          System.arraycopy( sourceBuff, 7, tmpbuf, 3, 1);
          System.arraycopy( sourceBuff, 4, tmpbuf, 8, 3);
          System.arraycopy( sourceBuff, 8, tmpbuf, 11,1);
          break;
        case '3':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0,  4);
          System.arraycopy( sourceBuff, 5, tmpbuf, 9,  2);
          System.arraycopy( sourceBuff, 8, tmpbuf, 11, 1);
          break;
        case '4':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0, 5);
          System.arraycopy( sourceBuff, 6, tmpbuf, 10,1);
          System.arraycopy( sourceBuff, 8, tmpbuf, 11,1);
          break;
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0, 6);
          System.arraycopy( sourceBuff, 7, tmpbuf, 10,1);
          System.arraycopy( sourceBuff, 8, tmpbuf, 11,1);
          break;
      }
    }
    for (i = len-1, j = 0; i >= 0; i--, j++)
    {
      if ( (type == SCAN_SDT_UPCE || type == SCAN_SDT_UPCE_S) )
      {
        if (j % 2 == 0)
        {
          sum += (tmpbuf[i]-48);
        } else
        {
          sum += (tmpbuf[i]-48) * 3;
        }
        if (debug) System.out.println(": sum/Wert/index = "+ sum +"/"+(tmpbuf[i]-48)+ "/" + (i));
      } else
      {
        if (j % 2 == 0)
        {
          sum += (sourceBuff[i+1]-48);
        } else
        {
          sum += (sourceBuff[i+1]-48) * 3;
        }
        if (debug) System.out.println(": sum/Wert/index = "+ sum +"/"+(sourceBuff[i+1]-48)+ "/" + (i+1));
      }
    }
    if (debug) System.out.println("checkCD(): sum modulo 10 = "+ (sum%10));
    if ((sum %= 10) == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Calculate Checkdigit and store it at the last position of the array labelDataBuff
   */
  void calcCD (byte[] sourceBuff, int type)
  {
    if (debug) System.out.println("calcCD(): labelDataBuff(1): "+(sourceBuff[1]-48) );
    if (debug) System.out.println("calcCD(): labelDataBuff(2): "+(sourceBuff[2]-48) );
    if (debug) System.out.println("calcCD(): labelDataBuff(3): "+(sourceBuff[3]-48) );
    int i, j, sum;
    byte CD;
    byte[] tmpbuf = new byte[ 14 ];
    for (i = 0; i< 14; i++)
    {
      tmpbuf[ i ] =  '0';
    }
    int len = 12;
    sum = 0;
    if ((type == SCAN_SDT_UPCE ||
            type == SCAN_SDT_UPCE_S))
    {
      len = 11;
      // get the bytes of an upce (not uce0) into a correct order
      switch (sourceBuff[7]) // beachte den Trailer mit einbeziehen
      {
        case '0':
        case '1':
        case '2':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0, 3);
          System.arraycopy( sourceBuff, 7, tmpbuf, 3, 1);
          System.arraycopy( sourceBuff, 4, tmpbuf, 8, 3);
          break;
        case '3':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0, 4);
          System.arraycopy( sourceBuff, 5, tmpbuf, 9, 2);
          break;
        case '4':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0, 5);
          System.arraycopy( sourceBuff, 6, tmpbuf, 10,1);
          break;
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          System.arraycopy( sourceBuff, 1, tmpbuf, 0, 6);
          System.arraycopy( sourceBuff, 7, tmpbuf, 10,1);
          break;
      }
    }
    for (i = len-1, j = 0; i >= 0; i--, j++)
    {               
      if ((type == SCAN_SDT_UPCE || type == SCAN_SDT_UPCE_S) )
      {
        if (j % 2 == 0)
        {
          sum += (tmpbuf[i]-48) * 3;
        } else
        {
          sum += (tmpbuf[i]-48);
        }
        if (debug) System.out.println(": sum/Wert/index = "+ sum +"/"+(tmpbuf[i]-48)+ "/" + (i));
      } else
      {
        if (j % 2 == 0)
        {
          sum += (sourceBuff[i+1]-48) * 3;
        } else
        {
          sum += (sourceBuff[i+1]-48);
        }
        if (debug) System.out.println(": sum/Wert/index = "+ sum +"/"+(sourceBuff[i+1]-48)+ "/" + (i+1));
      }
    }
    // Checkdigit auf dem entsp. Buffer-offset endend mit \r
    sum %= 10;
    CD = (byte)((sum != 0) ? (10-sum+48) : 48);    

    if (type == SCAN_SDT_UPCE ||
            type == SCAN_SDT_UPCE_S)
    {
      if (debug) System.out.println("calcCD(): UPC_E/S checkDigit = "+(CD-48) );
      sourceBuff[8] = CD;
    }
    if (type == SCAN_SDT_UPCA ||
            type == SCAN_SDT_UPCA_S)
    {
      if (debug) System.out.println("calcCD(): UPC_A/S checkDigit = "+(CD-48) );
      sourceBuff[13] = CD;
    }
  }

  /**
   * Get data from the label and call back the event handler
   */
  protected boolean preDataEvent (Object additionalData, DataEvent e)
  {
    ScanDataLabelInfo lI = (ScanDataLabelInfo)additionalData;
    if (lI == null)
    {
      return false;
    }

    // enabler for upca/upce
    boolean omitFirstByte = false;    
        
    if (omitUPCALeadingZero && lI.scanDataLabel != null && lI.scanDataLabel.length > 0 && lI.scanDataLabel[0] == '0') {
      if ( lI.scanDataType == SCAN_SDT_UPCA && lI.scanDataLabel.length == 13) {
        omitFirstByte = true;
      }
      if ( lI.scanDataType == SCAN_SDT_UPCA_S && lI.scanDataLabel.length == 15) {
        omitFirstByte = true;
      }
      if ( lI.scanDataType == SCAN_SDT_UPCA_S && lI.scanDataLabel.length == 18) {
        omitFirstByte = true;
      }
    }    
    if (omitUPCELeadingZero && lI.scanDataLabel != null && lI.scanDataLabel.length > 0 && lI.scanDataLabel[0] == '0') {
      if ( lI.scanDataType == SCAN_SDT_UPCE && lI.scanDataLabel.length == 7) {
        omitFirstByte = true;
      }
      if ( lI.scanDataType == SCAN_SDT_UPCE_S && lI.scanDataLabel.length == 9) {
          omitFirstByte = true;
      }
      if ( lI.scanDataType == SCAN_SDT_UPCE_S && lI.scanDataLabel.length == 12) {
          omitFirstByte = true;
      }
    }
    if (omitFirstByte) {
      scanData     = lI.scanData;
      scanDataType = lI.scanDataType;
      scanDataLabel = new byte[ lI.scanDataLabel.length-1 ];
      System.arraycopy( lI.scanDataLabel, 1, scanDataLabel,0, scanDataLabel.length);
    } else {
      scanData     = lI.scanData;
      scanDataType = lI.scanDataType;
      scanDataLabel = lI.scanDataLabel;
    }

    if (confOposCompatible)
    {
      // in opos compatibility mode, remove the trailing CR from the data field
      if (scanData != null && scanData.length > 0 && scanData[scanData.length-1] == 13){
        byte[] tmp = new byte[scanData.length-1];
        System.arraycopy(scanData, 0, tmp, 0, scanData.length-1);
        scanData = tmp;
      }
    }
    
    boolean doScannerDeactivate = usbDeviceEnabled && ( queuingMode==false || autoDisable==true);
    if ( (!confDisableAfterLabel | confOposCompatible) && (autoDisable==false) )
    { // scanner stays on if 'disableAfterLabel' is false or if we are in 'opos compatible' mode
      doScannerDeactivate = false;
    }
    if (doScannerDeactivate)
    {
      // switch it off
      try {
        logger.trace("preDataEvent():deactivating scanner");
        this.doEnableScanner (false);
      } catch (JposException e1) {
        logger.error("preDataEvent():can't disable scanner:ret=%d", e1.getMessage());
      }
    }
    if (autoDisable)
    {
      deviceEnabled = false;
    }    
    dataEventEnabled = false;
    dataCount--;
    return true;
  }

  /**
   * Restart scanner if needed
   */
  protected void postDataEvent(Object additionalData, DataEvent e)
  {
    boolean doScannerActivate= (deviceEnabled && dataEventEnabled) && !usbDeviceEnabled;
    doScannerActivate =  (!confDisableAfterLabel | confOposCompatible)  &&  deviceEnabled && !usbDeviceEnabled;

    if (doScannerActivate)
    { // scanner is re-enabled if 'disableAfterLabel' is false or if we are in 'opos compatible' mode
      try
      {
        logger.trace("postDataEvent():activating scanner");
        doEnableScanner (true);
      }
      catch (JposException jex)
      {
        logger.error("postDataEvent(): can't enable usb scanner, ret=%d", jex.getMessage());
      }
    }
  }

  private boolean convertBCDToASCII (byte[] buffer, int size)
  {
    int i = 0;
    // check if BDC label contains only numbers and the CR... 
    for(i = DATAOFFSET ; i < size+DATAOFFSET; i++)
    {
      if (((buffer[i]&0xff) > 9) && ((buffer[i]&0xff)!=13))
      {
        logger.trace("convertBCDToASCII: ERROR BDC Label contains a character "+(char)buffer[i]+" -> NO CONVERSION");
        return false;
      }
    }
    // convert all numbers in the buffer to ASCII numbers, CR is left as it is
    for(i = DATAOFFSET ; i < size+DATAOFFSET; i++)
    {
      if ((buffer[i]&0xff)!=13)
      {
        buffer[i] += 48; 
      }
    }
    logger.trace("convertBCDToASCII: All BCD data have been converted to ASCII ");
    return true;
  }
  /**
   *  find the size of the trailer of code, we do this because the different code types have 
   *  different trailer sizes 
   */
  private int findTrailerSize(byte[] buffer, int size)
  {
    int trailerSize = 0;
    
    if (11 == (buffer[size-1]&0xff) && 
        0 == (buffer[size-3]&0xff) || 16 == (buffer[size-3]&0xff))
    { // trailer 3B
      trailerSize = 3;
    }
    if ( 17 == (buffer[size-1]&0xff) || /* UPC_D1 */
         18 == (buffer[size-1]&0xff) || /* UPC_D2 */
         20 == (buffer[size-1]&0xff) || /* UPC_D3 */
         23 == (buffer[size-1]&0xff) || /* UPC_D4 */
         29 == (buffer[size-1]&0xff)&& 0==(buffer[size-2]&0xff) || 
         16 == (buffer[size-2]&0xff))
    { // trailer 2B
      trailerSize = 2;
    }
    if ( 22 == (buffer[size-1]&0xff) || 
         12 == (buffer[size-1]&0xff) ||
         13 == (buffer[size-1]&0xff) ||
         10 == (buffer[size-1]&0xff))
    { // trailer 1B
      trailerSize = 1;
    }

    if (0 == trailerSize)
    {
      logger.trace("findTrailerSize(): UNKNOWN USB LABEL TYPE with TrailerSize=0. Last data="+(buffer[size-2]&0xff)+"/"+(buffer[size-1]&0xff)+"/"+ (buffer[size]&0xff));
    }
    if (debug) System.out.println("findTrailerSize(): trailerSize="+trailerSize);
    return trailerSize;
  }

  private void doEnableScanner(boolean what) 
  throws JposException
  { // default: we do not ignore any response data
    doEnableScanner(what, false);
  }

  private void doEnableScanner(boolean what, boolean ignoreResponse) 
    throws JposException
  {
    delaySendingEnableCommand(what);
    if (what) {
      sendRequest( REQUEST_ENABLE_SCANNER, ignoreResponse);
    } else {
      sendRequest( REQUEST_DISABLE_SCANNER, ignoreResponse);
    }
    usbDeviceEnabled = what;
  }
  
  private int confMinimumEnableDelay = 50;
  private long lastDisableTimeStamp  = 0;

  /**
   * Ensures a minimum delay between disabling and enabling the scanner.
   * 
   * @param isToBeEnabled 
   */
  private void delaySendingEnableCommand(boolean isToBeEnabled) {
    if (confMinimumEnableDelay > 0)
    {
      if (isToBeEnabled) {
      long delta = System.currentTimeMillis()-lastDisableTimeStamp;
      if (delta  < confMinimumEnableDelay)
      {
        if (debug) System.out.println("EnableDelay = "+(confMinimumEnableDelay-delta));
        try
        {
          Thread.sleep(confMinimumEnableDelay-delta);
        } catch (InterruptedException e) {}
      }
    } else {
        lastDisableTimeStamp = System.currentTimeMillis();
      }

    }
  }
  
  private static int string2Int(String s, int defaultValue){
    int val = defaultValue;
    if (s == null) {
      return val;
    }
    try {
      if (s.startsWith("0x")) {
        val = Integer.parseInt(s.substring(2), 16);
      } else {
        val = Integer.parseInt(s, 10);
      }
    } catch (NumberFormatException e){
      // default value is used
    }
    return val;
  }      


  // throws exceptions and adds a corresponding CIM monitoring message
  protected void traceAndThrowJposException(JposException je)
    throws JposException
  {
    // all exceptions that are thrown will be added to CIM monitoring log
    doConditionalCIMaddMonitoringEntry(3, je.getErrorCode(), je.getErrorCodeExtended(), "exception thrown", je.getMessage());
    super.traceAndThrowJposException(je);
  }


 /**
  *  send some reports for successful connect to CIM 
  */
  private synchronized void doReconnectInitalizations() throws JposException
  {
    if (!getCIMData || jcim == null)
    {
      return;
    }

    String s = "";
    jcim.setInventoryEntry( "CONF_CONNECTION",
        "USB:instance="+instanceNo+
        ",Manufacturer="+hidDev.getManufacturerName()+
        ",Product="+hidDev.getProductName()+
        ",SerialNumber="+(s=hidDev.getSerialString())+
        ""
    );
    jcim.setInventoryEntry( "DEVICE_SERIAL_NUMBER", s);

    byte[]  response= null;
    try
    {
      response = sendRequest(REQUEST_SCANNER_CONFIGURATION);
      if (response == null || response.length < 13 || response[0] != 0x0d)
      {
        throw new JposException(JPOS_E_FAILURE, "get scanner configuration failed due to unexpected response length");
      }
    }
    catch (JposException je)
    {
      doConditionalCIMaddMonitoringEntry(4, JposConst.JPOS_E_OFFLINE, 0, "reconnection scanner get report", "");
      traceAndThrowJposException( new JposException(
          JPOS_E_FAILURE,"doReconnectInitalizations: error during 'Report Scanner Configuration' command: " + je.getMessage()));
    }
    byte bCfg[] = new byte[9];
    System.arraycopy(response, 4, bCfg, 0, bCfg.length);

    // scanner enabled symbologies
    String se = "";
    String sd = "";    
    for (int i = 0; i < 8; i++)
    {
      if (((bCfg[0] >> i) & 1) == 0)
      { // disabled
        sd += symbology_names[i];
      } else
      { // enabled
        se += symbology_names[i];
      }
    }
    jcim.setInventoryEntry( "SCANNER_CONF_ENABLED_SYMBOLOGIES", se);
    jcim.setInventoryEntry( "SCANNER_CONF_DISABLED_SYMBOLOGIES", sd);


    // supplemental and check digits
    se = "";
    for (int i = 0; i < 7; i++)
    {
      if (((bCfg[1] >> i) & 1) != 0)
      { // enabled
        se += suppsCheckdigits_names[i];
      }
    }
    jcim.setInventoryEntry( "SCANNER_CONF_ENABLED_SUPPS_AND_CHECKDIGITS", se);

    // other symbology attributes
    se = "";
    for (int i = 0; i < 6; i++)
    {
      if (((bCfg[2] >> i) & 1) != 0)
      { // enabled
        se += symbologyAttributes_names[i];
      }
    }    
    jcim.setInventoryEntry( "SCANNER_CONF_ENABLED_OTHER_SYMBOLOGY_ATTRIBUTES", se);        
    // Beeper Configuration
    se = "" + beeperParams_names[0];
    if (((bCfg[3] >> 0) & 1) == 0)
    {
      se += sDisEnb[0];
    }
    else
    {
      se += sDisEnb[1];
    }
    se += beeperParams_names[1];
    se += sLow[((bCfg[3] >> 1) & 3)];

    se += beeperParams_names[2];
    se += sLow[((bCfg[3] >> 3) & 3)];

    se += beeperParams_names[3];
    se += sShort[((bCfg[3] >> 5) & 3)];
    
    jcim.setInventoryEntry( "SCANNER_CONF_BEEPER_CONFIGURATION", se);

    // Motor / Laser timeouts
    se = "" + timeout_names[0];
    se += sMotorLaserTimeouts[(bCfg[4] & 7)];
    se += timeout_names[1];
    se += sMotorLaserTimeouts[((bCfg[4] >> 3) & 3)];
    se += timeout_names[2];
    se += sShort2[((bCfg[4] >> 5) & 3)];
    
    jcim.setInventoryEntry( "SCANNER_CONF_MOTOR_LASER_TIMEOUT", se);
        
    // Security/Integrity Level
    se = "" + sLow2[(bCfg[5] & 3)];
    jcim.setInventoryEntry( "SCANNER_CONF_SECURITY/INTEGRITY_LEVEL", se);

    // ITF Length 1
    se = ""+ (bCfg[6] & 0x3F)+ ", ";
    se += sITFLengthSpec1[((bCfg[6] >> 6) & 1)];
    se += sITFLengthSpec2[((bCfg[6] >> 7) & 1)];
    
    jcim.setInventoryEntry( "SCANNER_CONF_ITF_LENGTH_1", se);

  // ITF Length 2
    se = ""+ (bCfg[7] & 0x3F);
    jcim.setInventoryEntry( "SCANNER_CONF_ITF_LENGTH_2", se);

    // miscellaneous
    se = "" + misc_names[0];
    se += sShort[(bCfg[8] & 3)];

    se += misc_names[1];
    se += sDisEnb[(bCfg[8] >> 2) & 1];

    se += misc_names[2];
    se += sDisEnb[(bCfg[8] >> 3) & 1];

    se += misc_names[3];
    se += sDisEnb[(bCfg[8] >> 4) & 1];

    jcim.setInventoryEntry( "SCANNER_CONF_MISC", se);

    jcim.updateInventoryEntries();
  }

  /**
   * Returns the output length reported by the HID layer, 64 bytes if none is reported.
   */
  private int getHidDevOutputLength() {
    int ret = hidDev.getOutputLength();
    if (ret > 0) {
      return ret;
    }
    logger.trace("NOTE: adjusting hidDev.getOutputLength() to 64 bytes");
    return 64;
  }
  

  /**
   * Reads input from the  scanner driver 
   */
  private class AsyncReadThread extends Thread
  {
    WNScannerUSB ds;
    boolean               threadShouldFinish;
    byte[]                readBuffer;
    int                   readBufferSize;

    AsyncReadThread (WNScannerUSB ds, int readBufferSize)
    {
      this.ds              = ds;
      threadShouldFinish = false;
      readBuffer         = new byte[readBufferSize + 128];
      this.readBufferSize = readBufferSize;
    }

    public void run()
    {
      if (debug)
      {
        System.out.println("ScannerUSB.AsyncReadThread: started");
      }
      while (threadShouldFinish == false)
      {
        int ret;
        if (ds.deviceIsConnected)
        {
          ret = ds.hidDev.read(readBuffer, readBufferSize,1000);
          if (threadShouldFinish)
          {
            break;
          }          
          if (debug)
          {
            System.out.println("ScannerUSB.AsyncReadThread: read returns "+ ret);
          }
          if (ret < 0)
          {
            if (ret == -10)
            {
              // DeviceDisconnected
              if (debug) System.out.println("ScannerUSB.AsyncReadThread: device disconnected!");

              if (ds.hidDev.isOpened())
              {
                ds.hidDev.close();
                isHiddevOpen = false;
              }

              ds.doConditionalCIMaddMonitoringEntry(4, JposConst.JPOS_E_OFFLINE, 0, "scanner is offline", "device disconnected");

              if (ds.powerNotify == JPOS_PN_ENABLED)
              {
                if (ds.powerState == JPOS_PS_OFF_OFFLINE)
                {
                  // event already send, nothing to do...
                }
                else
                {
                  ds.powerState = JPOS_PS_OFF_OFFLINE;
                  putEvent(new StatusUpdateEvent(callbacks.getEventSource(), ds.powerState), null);
                }
              }
              ds.deviceIsConnected = false;
            }
            else if (ret != -1)
            {
                if (ds.hidDev.isOpened())
                {
                  ds.hidDev.close();
                  isHiddevOpen = false;
                }
                ret = ds.hidDev.open();                
                if (ret >= 0)
                {
                  isHiddevOpen = true;
                  setupPhysicalNames();                  
                }
              try
              {
                Thread.sleep(200);  // kleine Verzoegerung einbauen
              } catch (InterruptedException ie)
              {
                // ignorieren
              }
            }
          }
          else if (ret > 0)
          {
            // we received input data that has to be transferred
            ds.inputQueue.add(readBuffer, ret);
          }
        }
        else
        {
          ret = 0;
          if (threadShouldFinish)
          {
            break;          
          }          
          if (ds.hidDev.isOpened() == false)
          {
            ret = ds.hidDev.open();                
            if (ret >= 0)
            {
              isHiddevOpen = true;
              setupPhysicalNames();
              try
              {  // do not wait for a response, ignore any received data/responses (deviceIsConnected is "false" at this time) 
                doEnableScanner( usbDeviceEnabled, true); // re-enabled the USB device when we re-open it
              } catch (JposException jex)
              {
                ds.logger.error("data event():can't activate scanner ret=%d", jex.getMessage());
                ds.hidDev.close();
                isHiddevOpen = false;
              }
            }
          }
          if (threadShouldFinish)
          {
            break;          
          }
          if (ret >=0)
          {
            try
            {
              Thread.sleep(TIMEOUT_FOR_RECONNECT);  // wait until scanner is ready to receive commands ...
            }
            catch (InterruptedException ie)
            {
              ; // just wait shorter, that's it
            }
            if (debug) System.out.println("ScannerUSB.AsyncReadThread: device reconnected!");
            if (ds.powerNotify == JPOS_PN_ENABLED)
            {
              if (ds.powerState == JPOS_PS_ONLINE)
              {
                // event already send, nothing to do...
              }
              else
              {
                ds.powerState = JPOS_PS_ONLINE;
                putEvent(new StatusUpdateEvent(callbacks.getEventSource(), ds.powerState), null);
              }
            }

            ds.doConditionalCIMaddMonitoringEntry(2,0,5,"scanner is online", "device reconnected");
          
            // wait shortly after we issue an enable: we do an enable/disable that interferes with the following getReport() 
            try
            {
              Thread.sleep(500); 
            } catch (InterruptedException e) {;}
            
            class AsyncGetReport extends Thread {
              WNScannerUSB ds;
              public AsyncGetReport(WNScannerUSB ds)
              {
                this.ds = ds;
              }
              
              public void run()
              {
                try
                {
                  ds.doReconnectInitalizations();
                }
                catch (JposException je)
                {
                  // ignore any exception here, e.g. thrown error causes by disconnected ...
                }
              }
            } // of class 
            // have to run the doReconnectInit from within a thread: else we would have a
            // dead lock: doReconnectInit waits for the result of the "Get
            // scanner Configuration" which has to be received by this read() Thread
            AsyncGetReport t  = new AsyncGetReport(ds); // fire and forget, 
            t.start();

            ds.deviceIsConnected = true;
          }
          else
          {
            // give system some time for propper cleaup and proper disconnect detection 
            try
            {
              Thread.sleep(2000);          
            }
            catch (InterruptedException e) {;}
          }
        }
      } // of while

      if (debug)
      {
        System.out.println("ScannerUSB.AsyncReadThread: ended");
      }
    } // of run()
  } // of class



  //------------ low level read/write section -------------------------------------------
 
  // for storing input that was previously received from the read() thread
  private final Object  syncRequestResponse = new Object();
  private volatile boolean statusFrameReceived = false;
  private byte [] statusFrameResponse = new byte[0];
  private volatile boolean directIOFrameReceived = false;
  private byte [] directIOFrameResponse = new byte[0];
  private volatile boolean configurationFrameReceived = false;
  private byte [] configurationFrameResponse = new byte[0];
  
  private static final IRequest REQUEST_ENABLE_SCANNER;
  static {
  REQUEST_ENABLE_SCANNER= new Request(new byte[] {0x11}, 2000, 1000, ResponseType.STATUS_FRAME, "EnableScanner");
  }

  private static final IRequest REQUEST_DISABLE_SCANNER;
  static {
  REQUEST_DISABLE_SCANNER= new Request(new byte[] {0x12}, 2000, 1000, ResponseType.STATUS_FRAME, "DisableScanner");
  }

  private static final IRequest REQUEST_SCANNER_STATUS;
  static {
  REQUEST_SCANNER_STATUS = new Request(new byte[] {0x00, 0x20}, 2000, 1000, ResponseType.STATUS_FRAME, "GetStatus");
  }

  private static final IRequest REQUEST_SCANNER_CONFIGURATION;
  static {
  REQUEST_SCANNER_CONFIGURATION = new Request(new byte[] {0x21}, 2000, 1000, ResponseType.CONFIGURATION_FRAME, "GetConfiguration");
  }
  
  private static final IRequest REQUEST_SCANNER_IDENTIFICATION;
  static {
  REQUEST_SCANNER_IDENTIFICATION = new Request(new byte[] {0x30, 0x00, 0x01}, 2000, 1000, ResponseType.DIRECTIO_FRAME, "GetIdentification");
  }
  
  private static final IRequest REQUEST_HEALTH_REPORT;
  static {
  REQUEST_HEALTH_REPORT = new Request(new byte[] {0x30, 0x00, 0x02}, 2000, 1000, ResponseType.DIRECTIO_FRAME, "GetHealthReport");
  }

  private static final IRequest REQUEST_STATUS;
  static {
  REQUEST_STATUS = new Request(new byte[] {0x30, 0x00, 0x03}, 2000, 1000, ResponseType.DIRECTIO_FRAME, "GetDirectIOStatus");
  }
  
  private interface IRequest {

    /** timeout for writing the command */
    int getWriteTimeout();
    
    /** timeout for waiting for the response */
     int getReadTimeout();
    
     byte[] getCommand();
    
     ResponseType getResponseType();
     
     String getName();
  }

  private enum ResponseType {
    STATUS_FRAME,
    DIRECTIO_FRAME,
    CONFIGURATION_FRAME;
  }
  
  private static final class Request implements IRequest {
    
    private final byte[] cmd;
    private final int writeTimeout;
    private final int readTimeout;
    private final ResponseType responseType;
    private final String name;

    private Request(byte[] cmd, int writeTimeout, int readTimeout, ResponseType responseType, String name) {
      this.cmd = cmd;
      this.writeTimeout = writeTimeout;
      this.readTimeout = readTimeout;
      this.responseType = responseType;
      this.name = name;
    }

    public int getWriteTimeout()
    {
      return writeTimeout;
    }
    
    public int getReadTimeout() {
      return readTimeout;
    }
    
    public byte[] getCommand() {
      return cmd;
    }
    
    public ResponseType getResponseType() {
      return responseType;
    }
    
    public String getName() {
      return name;
    }
  }
  
  private final Object    syncRequestCall = new Object();
  private volatile boolean isRequestInProgress = false;
  private volatile boolean isShuttingDown = false;
  private volatile boolean isHiddevOpen = false;

  
  /**
   * send a request, wait for a response
   * 
   * @param    request      the request to send
   * @return   the received response
   * @throws   JposException on communication errors
   */
  private final byte[] sendRequest( IRequest request) throws JposException {
    return sendRequest( request, false);
  }
  

  /**
   * send a request, wait for a response only when expected
   * 
   * @param    request        the request to send
   * @param    ignoreResponse the received data is ignored, we do not wait for a response
   * @return   the received data, null if the response is ignored
   * @throws   JposException on communication errors or if an expected response is missing
   */
  private final byte[] sendRequest( IRequest request, boolean ignoreResponse) throws JposException {


    byte[] response = null;
    logger.debug("sendRequest("+request.getName()+(ignoreResponse?", responseIgnored":"")+") called" + (isRequestInProgress ? " (delayed, waiting for execution)" : ""));

    synchronized(syncRequestCall) {
      this.isRequestInProgress = true;
      try {
        synchronized(syncRequestResponse) {

        // reset frame flags for the next frame
        switch (request.getResponseType()) {
          case STATUS_FRAME : statusFrameReceived = false; break;
          case DIRECTIO_FRAME : directIOFrameReceived = false; break;
          case CONFIGURATION_FRAME : configurationFrameReceived = false; break;
          default:
          }
            int ret = hidDev.write( createCommand(request.getCommand()), PACKET_SIZE_OUT, request.getWriteTimeout());
            if (ret < 0) {
              throw new JposException(JPOS_E_FAILURE, ret,"write failed, ret = " + ret + " ("+ getHIDUSBUsbDriverAccessErrorDescription(ret)+")" );
            }
            
            if (!ignoreResponse) {
                // wait for the response (even when writing is finished, we might still have to wait a little to receive the data)
                long remainingTimeout = request.getReadTimeout();
                long stopTime = System.currentTimeMillis()+remainingTimeout;
                while (remainingTimeout > 0) {
                  switch (request.getResponseType()) {
                    case CONFIGURATION_FRAME :
                    {
                      if (configurationFrameReceived) {
                        response = copyOf(configurationFrameResponse);
                      }
                      break;
                    }
                    case DIRECTIO_FRAME :
                    {
                      if (directIOFrameReceived) {
                        response = copyOf(directIOFrameResponse);
                      }
                      break;
                    }
                    case STATUS_FRAME :
                    {
                      if (statusFrameReceived) {
                        response = copyOf(statusFrameResponse);
                      }
                      break;
                    }
                  }
                  if (response != null) {
                    break;
                  }
                  if (isShuttingDown) {
                    throw new JposException(JPOS_E_FAILURE, "waiting for response aborted, service is being released");
                  }
                  if (!isHiddevOpen) {
                    throw new JposException(JPOS_E_OFFLINE, "waiting for response aborted, USBHID device is not available");
                  }
                  
                  try {
                    syncRequestResponse.wait( remainingTimeout); 
                  }
                  catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                  }
                  
                  switch (request.getResponseType()) {
                    case CONFIGURATION_FRAME :
                    {
                      if (configurationFrameReceived) {
                        response = copyOf(configurationFrameResponse);
                      }
                      break;
                    }
                    case DIRECTIO_FRAME :
                    {
                      if (directIOFrameReceived) {
                        response = copyOf(directIOFrameResponse);
                      }
                      break;
                    }
                    case STATUS_FRAME :
                    {
                      if (statusFrameReceived) {
                        response = copyOf(statusFrameResponse);
                      }
                      break;
                    }
                  }
                  if (response != null) {
                    break;
                  }
                  if (isShuttingDown) {
                    throw new JposException(JPOS_E_FAILURE, "waiting for response aborted, service is being released");
                  }
                  if (!isHiddevOpen) {
                    throw new JposException(JPOS_E_OFFLINE, "waiting for response aborted, USBHID device is not available");
                  }
                  // we might have been woken up by a frame that is NOT what we are waiting for, so 
                  // we possibly have to wait further ...
                  long newRemainingTimeout = stopTime-System.currentTimeMillis();
                  if (newRemainingTimeout < 0 || newRemainingTimeout > remainingTimeout) {
                    break;
                  }
                  remainingTimeout = newRemainingTimeout;
                }
          }
        }
        if (response == null  && !ignoreResponse) {
          throw new JposException(JPOS_E_FAILURE, "missing response");
        }
        logger.trace("sendRequest("+request.getName()+") returns OK");
        return response;
      }
      catch (JposException je) {
        logger.error("sendRequest(%s) failed due to: %s", request.getName(), je.getMessage());
        throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "sendRequest("+request.getName()+") failed due to: " + je.getMessage(), je);
      }
      finally {
        this.isRequestInProgress = false;
      }
    }
  }

  private static byte[] copyOf(byte[] in) {
    if (in == null) {
      return null;
    }
    byte[] out = new byte[in.length];
    System.arraycopy(in, 0, out, 0, out.length);
    return out;
  }
  
  private String getHIDUSBUsbDriverAccessErrorDescription(int ret) {
    if (ret < 0) {
      switch (ret) {
        case -10:
          return "DeviceDisconnected";
        case -1:
          return "Timeout";
        case -2:
          return "ReadWriteError";
        case -3:
          return "NoMoreMemoryError";
        }
      return "UnknownError";
    }
    return "Success";
  }
  
  /**
   * Creates a command padded to the HID output package length
   * @param in
   * @return
   */
  private byte[] createCommand(byte[] in) throws JposException {
    byte[] out = new byte[hidOutPackageLength];
    if (in == null) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "InternalError: command must not be null");
    }
    if (in.length > out.length) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "InternalError: command too long");
    }
    System.arraycopy(in, 0, out, 0, in.length);
    return out;
  }
  

  private InputQueue inputQueue = null;
  private final class InputQueue extends Thread {

    private volatile boolean shouldFinish = false;
    private final List<byte[]> queue = new ArrayList<byte[]>();
    private final Object       syncQueue = new Object();
    
    private final WNScannerUSB ds;
    
    public InputQueue(WNScannerUSB ds) {
      super();
      this.ds = ds;
      setName("ScannerInputProcessor");
    }
    
    public void terminate() {
      shouldFinish = true;
    }
    
    /**
     * Receives all reads from the access driver and separates response frames from scanner data.
     * 
     * @param buffer input buffer
     * @param length how much bytes are valid in this package
     */
    public void add(byte[] buffer, int length) {
      synchronized(syncQueue) {
        if (buffer == null || buffer.length == 0 || buffer.length < length) {
          logger.trace(getName()+": InternalError, ignored invalid input: " + (buffer == null ? "null" : "buffer.length=" + buffer.length + ", length=" + length));
          return;
        }
        byte[] input = new byte[length];
        System.arraycopy(buffer, 0, input, 0, input.length);
        logger.trace("%s received %d bytes: '%s';  DeviceEnabled=%s", getName(), Integer.valueOf(input.length), transformFromByteArray (input,0,input.length), Boolean.toString(deviceEnabled));
        Status status = null;
        if (input.length >= 4 && (input[0]&0xff) >= 4) {
          status = new Status(input[1], input[2], input[3]);
          logger.trace("%s received StatusUpdate: %s", getName(), status.toDetailedString());
        }
        if (status != null && (status.isDirectIOResponse() || status.isDirectIOCommandAccepted() || status.isDirectIOCommandNotAllowed() || status.isDirectIOCommandUndefined())) {
          synchronized(syncRequestResponse) {
            directIOFrameReceived = true;
            directIOFrameResponse = input;
            syncRequestResponse.notifyAll();
          }
          return;
        }
        if (status != null && status.isConfigurationResponse()) {
          synchronized(syncRequestResponse) {
            configurationFrameReceived = true;
            configurationFrameResponse = input;
            syncRequestResponse.notifyAll();
          }
          return;
        }
        if (input.length >= 4 && (input[0]&0xff) == 0x04) {
          synchronized(syncRequestResponse) {
            // detected a new scanner status frame
            statusFrameReceived = true;
            statusFrameResponse = input;
            syncRequestResponse.notifyAll();
          }
          return;
        }
        queue.add(input);
        syncQueue.notify();
      }
    }
    
    public void run() {
      byte[] input = null;
      try {
        logger.trace("%s started", getName());
        while (!shouldFinish) {
          synchronized(syncQueue) {
            if (queue.isEmpty()) {
              try {
                syncQueue.wait(5000);
              } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
              }
            }
            if (queue.size() > 0) {
              input = queue.remove(0);
            } else {
              input = null;
            }
          }
          if (shouldFinish) {
            return;
          }
          if (input != null) {
            try {
              ds.inputAvailable(input);
            } catch(Exception e) {
              logger.error("InternalError: unexpected Exception at inputAvailable(): %s", e.getMessage());
            }
          }
        }
      } finally {
        logger.trace("%s stopped", getName());
      }
    }
  }
  
  /**
   * Encapsulates the three status bytes of a scanner response
   */
  private static final class Status {
    
    private final byte b0;
    private final byte b1;
    private final byte b2;
    
    private Status(byte b0, byte b1, byte b2) {
      this.b0 = b0;
      this.b1 = b1;
      this.b2 = b2;
    }
    
    public boolean isFlashInProgress() {
      return (b0 & 0x01) > 0;
    }

    public boolean isConfigurationResponse() {
      return (b0 & 0x02) > 0;
    }

    public boolean isTwoLabelConfigurationResponse() {
      return (b0 & 0x04) > 0;
    }
    
    public boolean isGoodReadBeepEnabled() {
      return (b0 & 0x10) > 0;
    }
    
    public boolean isHardwareError() {
      return (b0 & 0x20) > 0;
    }
    
    public boolean isDirectIOResponse() {
      return (b0 & 0x40) > 0;
    }
    
    public boolean isDeviceReadyToReceiveCommands() {
      return (b0 & 0x80) == 0;
    }

    public boolean isScannerAlive() {
      return (b1 & 0X01) > 0;
    }

    public boolean isScannerEnabled() {
      return (b1 & 0x02) > 0;
    }

    public boolean isDataLengthOrCheckDigitError() {
      return (b1 & 0x04) > 0;
    }

    public boolean isUndefinedCommandReceived() {
      return (b1 & 0x80) > 0;
    }
    
    
    public boolean isConfigurationSuccessful() {
      return (b2 & 0x01) > 0;
    }

    public boolean isConfigurationCoerced() {
      return (b2 & 0x02) > 0;
    }
    
    public boolean isTwoLabelConfigSuccessful() {
      return (b2 & 0x04) > 0;
    }
    
    public boolean isDirectIOCommandAccepted() {
      return (b2 & 0x08) > 0;
    }

    public boolean isDirectIOCommandNotAllowed() {
      return (b2 & 0x10) > 0;
    }

    public boolean isDirectIOCommandUndefined() {
      return (b2 & 0x20) > 0;
    }

    private String toString(boolean includeDetails) {
      StringBuffer sb = new StringBuffer("Status[");
      sb.append( byteToHexStringBuffer(b0)).append(",");
      sb.append( byteToHexStringBuffer(b1)).append(",");
      sb.append( byteToHexStringBuffer(b2)).append(": ");
    
      if (includeDetails && isConfigurationResponse()) {
        sb.append(" ConfigurationResponse");
        if (isConfigurationSuccessful()) {
          sb.append(" ConfigurationSuccessful");
        }
        if (isConfigurationCoerced()) {
          sb.append(" ConfigurationCoerced");
        }
      }
      if (includeDetails && isTwoLabelConfigurationResponse()) {
        sb.append(" TwoLabelConfigurationResponse");
        if (!isTwoLabelConfigSuccessful()) {
          sb.append(" ConfigurationFailed");
        }
      }
      if (includeDetails && isDirectIOResponse()) {
        sb.append(" DirectIOResponse");
        if (isDirectIOCommandAccepted()) {
          sb.append(" CommandAccepted");
        }
        if (isDirectIOCommandNotAllowed()) {
          sb.append(" CommandNotAllowed");
        }
        if (isDirectIOCommandUndefined()) {
          sb.append(" CommandUndefined");
        }
      }
      if (isFlashInProgress()) {
        sb.append(" FlashInProgress");
      }
      if (isHardwareError()) {
        sb.append(" HardwareError");
      }
      if (isDataLengthOrCheckDigitError()) {
        sb.append(" DataLengthOrCheckDigitError");
      }
      if (isUndefinedCommandReceived()) {
        sb.append(" UndefinedCommandReceived");
      }    
      if (!isScannerAlive()) {
        sb.append(" ScannerNotAlive");
      }    
      if (!isDeviceReadyToReceiveCommands()) {      
        sb.append(" NotReadyToReceiveCommands");
      }
      sb.append(isScannerEnabled() ? " ScannerEnabled" : " ScannerDisabled");
      sb.append(isGoodReadBeepEnabled() ? " GoodBeepEnabled" : " GoodBeepDisabled");
      return sb.append("]").toString();
    }
    
    public String toDetailedString() {
      return toString(true);
    }
    
    public String toString() {
      return toString(false);
   
    }  
    
   
  }
  
  private static StringBuffer byteToHexStringBuffer(byte b) {
    StringBuffer sb = new StringBuffer("x");
    if ((b&0xff) < 16) {
      sb.append( "0" );
    }
    return sb.append(Integer.toHexString(b & 0x0ff).toUpperCase());
  }
  
  
  static {
    try
    {
      debug = Boolean.getBoolean("WNJavaPOS.debug.ds.Scanner");
    }
    catch (java.lang.SecurityException se)
    {
      ;
    }    
  }
  
}
