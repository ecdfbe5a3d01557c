package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.usb.WNPOSUSB;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/**
 * Implementation of shared comm ports.
 */

public abstract class SharedCommDevice extends IRetailDevice
{
  /** Shows the revision of the class */
  public static final String SVN_REVISION = "$Revision: 11198 $";

  /** Shows the date of the revision */
  public static final String SVN_DATE = "$LastChangedDate:: 2013-03-18 15:08:40#$";

  /**
   * Values of onlineControlCheck, chosen by the connectionControl entry: none, ctscheck or
   * dsrcheck.
   */
  static final int NONE_ONLINE_CHECK = 0;
  static final int CTS_ONLINE_CHECK = 1;
  static final int DSR_ONLINE_CHECK = 2;

  // flow control additions

  static final int FLOW_CONTROL_CTSL    = 0x100;
  /**
   * Separate bits kept apart from flowControl in flowControlAdditions. Set for the protocols
   * "ctsl" and "dsrl".
   */
  static final int FLOW_CONTROL_DSRL    = 0x200;

  /**
   * This flag can be set in the inheriting class
   * to cause the open access to be shared.
   */

  protected int sharedFlag = 0x00;

  /** the com port to be used */
  private String portNameCOM = "";

  /** the name by which this shared port is addressed */
  private String usesName =   "";

  /** the configuration data, either the original one transferred to the factory or a fixed one. */
  private OSServiceConfiguration OSSC = null;

  /** RTS setting */

  private int flagSetRTS = 2;

  /** DTR setting */

  private int flagSetDTR = 2;

  /** DSRcontrol setting */

  private int flagDSRControl = 2;

  /** read timeout */
  private int readTimeout = 10000;

  /**
   * -1 means no outputLength entry was configured.
   */
  private int outputLength = -1;

  /** asynchronous read */

  private boolean isAsyncThread = false;

  /** baud rate */

  private int baudrate;

  /** data bits */

  private int bits;

  /** stop bits */

  private int stopbits;

  /** parity */

  private int parity;

  /** flow control */

  private int flowControl;

  /** flow control additions */

  private int flowControlAdditions = 0;

  // online control sign check
  private int onlineControlCheck = NONE_ONLINE_CHECK;

  /** the control byte refers to an external device which does not strictly use the same
   * baudrate
   *
   * The following syntax is valid:
   *
   * baudrate has the enumeration "set:<baudrate>" (example: "set:19200") or
   *                               only "auto"
   * parity has the enumeration "set:<parity>" (example: "set:odd") or
   *                          only "auto"
   */
  private boolean isSerialSpecial = false;

  /**
   * Determines whether a fixed baudrate is used.
   */
  private boolean fixedBaudrate = false;

  /**
   * Determines whether a fixed parity is used.
   */
  private boolean fixedParity = false;

  /**
   * Determines whether a autoBaudrate is used.
   */
  private boolean autoBaudrate = false;

  /**
   * Determines whether a autoParity is used.
   */
  private boolean autoParity = false;

  // ------------------- USB specific parameters ------------------------------------------

  private boolean isForUSB = false;

  /**
   * Determines whether the port is a USB port.
   *
   * @return boolean true   port is a USB port.
   */
  boolean getForUSB() { return isForUSB; }

  /**
   * Determines the USB device serial number (USB specific parameter)
   */
  private String usbSerialNumber = null;

  /**
   * Returns the USB serial number.
   *
   * @return String the USB serial number.
   */
  String getUSBSerialNumber() { return usbSerialNumber; }

  /**
   * Determines which instance of USB devices shall be opened. (USB specific parameter)
   */
  private int usbInstanceNo = 0;


  /**
   * Returns the instance to be connected.
   *
   * @return int instance to be connected.
   */
  int getUSBInstanceNo() { return usbInstanceNo; }

  /**
   * Determines which instance with a particular Vendor ID shall be opened.
   */
  private int usbVendorID = -1;

  /**
   * Returns the USB vendor ID
   *
   * @return int USB vendor ID.
   */
  int getUSBVendorID() { return usbVendorID; }

  /**
   * Determines for a certain vendor id which product id to open
   */
  private int usbProductID = -1;

  /**
   * Returns the USB product id
   *
   * @return int USB product id.
   */
  int getUSBProductID() { return usbProductID; }

  /**
   * Determines for a composite USB device which interface number to open
   */
  private int usbInterfaceNo = 0;

  /**
   * Returns the USB interface number
   *
   * @return int USB interface number.
   */
  int getUSBInterfaceNo() { return usbInterfaceNo; }

  // ---------------------- open/claim reference counting ----------------------------------------------------------------

  private int openRef = 0;
  private int claimRef = 0;

  /**
   * Counters are exposed read-only to subclasses and changed only through the package-level ref
   * methods.
   */
  protected int getOpenRef() { return openRef; }
  protected int getClaimRef() { return claimRef; }

  // ------------------------ shared DCAL devices -----------------------------------------------------------------------------

  private DCALEventListener DCALListeners[] = new DCALEventListener[10];

  //------------------------ shared DCAL devices end ---------------------------------------------------------------------------

  /**
   * To be set by the derived class in the ctor.
   */
  protected boolean isShared = false;

  /**
   * Collects all known DCALs.
   */
  private static Vector allSimpleCommDevices = new Vector();

  /**
   * Standard ctor for simple device.
   *
   * @param param additional configuration parameters
   * @param regEntries Service entries
   *
   * @exception JposException error cases
   */
  protected SharedCommDevice(final String param, OSServiceConfiguration regEntries)
  throws JposException
  {
    int i;
    for (i = 0; i < DCALListeners.length; i++)
      DCALListeners[i] = null;

    if (debug)
      System.out.println ("SharedCommDevice('"
                          + param
                          + "', "
                          + regEntries
                          + ") called.");

    // determine configuration of posible shared device

    StringTokenizer st = new StringTokenizer(param, ",");

    // The parameter is split on commas, and each token is trimmed and compared without case.
    // Unknown tokens are ignored, and an empty string leaves every flag false.
    while (st.hasMoreTokens())
    {
      String S = st.nextToken().trim();

      if (S.equalsIgnoreCase("shared"))
        isShared = true;
      else if (S.equalsIgnoreCase("asyncRead"))
        isAsyncThread = true;
      else if (S.equalsIgnoreCase("autoSerial"))
        isSerialSpecial = true;

      if (S.equalsIgnoreCase("forUSB"))
        isForUSB = true;
    }

    OSSC = regEntries;

    // does this factory configuration uses a shared port

    usesName = regEntries.getValue("uses");

    // Resolution order for the shared name: a 'uses' entry wins and points at "service.<uses>",
    // for example uses=X gives "service.X". Otherwise a 'port' entry is tried as
    // "WN.Ports.<port>". Otherwise the factory's own key name is used.
    if (usesName != null)
    {
      usesName = "service." + usesName;

      // get shared port data

      try
      {
        // contest the full name of the serial device

        OSSC = new OSServiceConfiguration(usesName);
      }
      catch(Exception e)
      {
        // Any failure to load the referenced entry is reported as NOSERVICE, so the original cause
        // is not kept.
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "configuration entry \'uses\' found but reference entry \'"
                                + usesName
                                + "\' does not exist.");
      }
    }
    else
    {
      // redirect to the WN.Ports entry if it exists

      usesName = OSSC.getValue("port");

      if (usesName != null)
      {
        OSServiceConfiguration t = null;

        usesName = "WN.Ports." + usesName;

        try
        {
          // OSSC is replaced only if the WN.Ports entry loads. If it does not, OSSC stays the
          // factory entry, and its own 'port' value is read again below.
          t = new OSServiceConfiguration(usesName);

          OSSC = t;
        }
        catch(Exception e)
        {
          // does not exist
          // means that this is a serial factory like Serial40

          usesName = OSSC.getKeyName();
        }
      }
      else
        // usesName simple the factory key name
        usesName = OSSC.getKeyName();
    }

    if (debug)
      System.out.println ("SharedCommDevice:<ctor> usesName is \'"
                          + usesName
                          + "\', key code39WithCD is "
                          + OSSC.getValue("code39WithCD"));

    // get configuration data of the factoty entry if this is not a device on a logical PORTS entry

    if (!isForUSB)
    {
      // When redirected, 'port' comes from the referenced entry, not the factory entry. The same
      // holds for every serial value read below.
      setPortNameCOM(OSSC.getValue("port"));

      String baudrate          = OSSC.getValue("baudrate");
      String stopbits          = OSSC.getValue("stopbits");
      String parity            = OSSC.getValue("parity");
      String bits              = OSSC.getValue("bits");
      String protocol          = OSSC.getValue("protocol");
      String connectionControl = OSSC.getValue("connectionControl");
      String dsrControl        = OSSC.getValue("dsrControl");
      String setRTS            = OSSC.getValue("setRTS");
      String setDTR            = OSSC.getValue("setDTR");
      String readTimeout       = OSSC.getValue("readTimeout");
      String outputLength      = OSSC.getValue("outputLength");

      if (getPortNameCOM() == null)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: port entry in port definition "
                                + usesName
                                +" not found.");

      if (baudrate == null)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: baudrate entry in port definition "
                                + usesName
                                +" not found.");

      // 'set:' and 'auto' are honoured only when autoSerial was given. Without it, "set:19200"
      // reaches the plain integer parse and is rejected as illegal. The 'set:' prefix is case
      // sensitive, while 'auto' is not.
      if (isSerialSpecial && baudrate.startsWith(("set:")))
      {
        try
        {
          // "set:19200" gives baudrate 19200 with fixedBaudrate true.
          this.baudrate = new Integer(baudrate.substring(4).trim()).intValue();
        }
        catch(NumberFormatException ne)
        {
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: baudrate entry in port definition "
                                  + usesName
                                  + " is illegal.");
        }

        fixedBaudrate = true;
      }
      else if (isSerialSpecial && baudrate.equalsIgnoreCase("auto"))
      {
        // has to be set by the factory

        this.baudrate = -1;
        // With 'auto' the baudrate stays -1 until setBaudrate supplies a value. Users must check
        // getAutoBaudrate before relying on getBaudrate.
        autoBaudrate = true;
      }
      else
      {
        try
        {
          this.baudrate = new Integer(baudrate.trim()).intValue();
        }
        catch(NumberFormatException ne)
        {
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: baudrate entry in port definition "
                                  + usesName
                                  + " is illegal.");
        }
      }

      if (bits == null)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: bits entry in port definition "
                                + usesName
                                +" not found.");

      // Bits is parsed as a plain integer before translation, and only the translated value is
      // range-checked.
      this.bits = new Integer(bits.trim()).intValue();

      // translate in device specific code

      this.bits = translateBits(this.bits);

      if (this.bits < 0)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: bits entry in port definition "
                                + usesName
                                + " is illegal.");

      if (stopbits == null)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: stopbits entry in port definition "
                                + usesName
                                +" not found.");

      stopbits = stopbits.trim();

      // translate in device specific code

      this.stopbits = translateStopBits(stopbits);

      if (this.stopbits < 0)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: stopbits entry in port definition "
                                + usesName
                                + " is illegal.");

      if (parity == null)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: parity entry in port definition "
                                + usesName
                                +" not found.");

      parity = parity.trim();

      // Parity is trimmed before the prefix test, but the text after 'set:' is not. "set:odd"
      // passes "odd" to translateParity, while "set: odd" passes " odd".
      if (isSerialSpecial && parity.startsWith("set:"))
      {
        String s = parity.substring(4);

        this.parity = translateParity(s);

        if (this.parity < 0)
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: parity entry in port definition "
                                  + usesName
                                  + " is illegal.");

        fixedParity = true;
      }
      else if (isSerialSpecial && parity.equalsIgnoreCase("auto"))
      {
        // automatically set by the factory

        this.parity = -1;
        // As with the baudrate, parity stays -1 until setParity is called.
        autoParity = true;
      }
      else
      {
        // translate in device specific code

        this.parity = translateParity(parity);

        if (this.parity < 0)
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: parity entry in port definition "
                                  + usesName
                                  + " is illegal.");
      }

      // connectionControl is optional. Without it no online check is done, and any value other
      // than none, ctscheck or dsrcheck fails the constructor.
      if (connectionControl != null)
      {
        connectionControl = connectionControl.trim();

        if (connectionControl.equalsIgnoreCase("none"))
          onlineControlCheck = NONE_ONLINE_CHECK;
        else if (connectionControl.equalsIgnoreCase("ctscheck"))
          onlineControlCheck = CTS_ONLINE_CHECK;
        else if (connectionControl.equalsIgnoreCase("dsrcheck"))
          onlineControlCheck = DSR_ONLINE_CHECK;
        else
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: illegal value for connectionControl entry \'"
                                  + connectionControl
                                  + "\' in port definition "
                                  + usesName
                                  + ".");
      }

      if (protocol == null)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: protcol entry in port definition "
                                + usesName
                                +" not found.");

      protocol = protocol.trim();

      // translate in device specific code

      this.flowControl = translateFlowControl(protocol);

      // set flow control additions

      flowControlAdditions = 0;

      // Additions are matched on the exact, case-sensitive protocol text. translateFlowControl
      // must also accept "dsrl" and "ctsl", or the check below rejects them.
      if (protocol.equals("dsrl"))
        flowControlAdditions = FLOW_CONTROL_DSRL;
      else if (protocol.equals("ctsl"))
        flowControlAdditions = FLOW_CONTROL_CTSL;

      // This check follows the additions assignment, but a rejected protocol throws, so
      // flowControlAdditions is never read in that case.
      if (this.flowControl < 0)
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: protocol entry \'"
                                + protocol
                                + "\'in port definition "
                                + usesName
                                + " is illegal.");

      // process additional optional params

      // dsrControl

      if (dsrControl != null)
      {
        dsrControl = dsrControl.trim();

        // The three-state flags map false to 0, true to 1 and notUsed to 2. An absent entry keeps
        // the default 2.
        if (dsrControl.equalsIgnoreCase("false"))
          flagDSRControl = 0;

        else if (dsrControl.equalsIgnoreCase("true"))
          flagDSRControl = 1;

        else if (dsrControl.equalsIgnoreCase("notUsed"))
          flagDSRControl = 2;

        else
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: dsrControl entry in port definition "
                                  + usesName
                                  + " is illegal.");
      }

      // setRTS

      if (setRTS != null)
      {
        setRTS = setRTS.trim();

        if (setRTS.equalsIgnoreCase("false"))
          flagSetRTS = 0;

        else if (setRTS.equalsIgnoreCase("true"))
          flagSetRTS = 1;

        else if (setRTS.equalsIgnoreCase("notUsed"))
          flagSetRTS = 2;

        else
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: setRTS entry in port definition "
                                  + usesName
                                  + " is illegal.");
      }

      // setDTR

      if (setDTR != null)
      {
        setDTR = setDTR.trim();

        if (setDTR.equalsIgnoreCase("false"))
          flagSetDTR = 0;

        else if (setDTR.equalsIgnoreCase("true"))
          flagSetDTR = 1;

        else if (setDTR.equalsIgnoreCase("notUsed"))
          flagSetDTR = 2;

        else
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: setDTR entry in port definition "
                                  + usesName
                                  + " is illegal.");
      }

      // read timeout

      if (readTimeout != null)
      {
        try
        {
          // Without an entry the read timeout stays 10000.
          this.readTimeout = new Integer(readTimeout.trim()).intValue();
        }
        catch(NumberFormatException ne)
        {
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: readTimeout entry in port definition "
                                  + usesName
                                  + " is illegal.");
        }
      }

      // outputLength

      if (outputLength != null)
      {
        try
        {
          this.outputLength = new Integer(outputLength.trim()).intValue();
        }
        catch(NumberFormatException ne)
        {
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: outputLength entry in port definition "
                                  + usesName
                                  + " is illegal.");
        }

      }

      // The device registers itself only here, after every entry has been parsed. A constructor
      // that throws never reaches portExists, and a finished one starts with openRef 1.
      addRef();

      if (debug)
        System.out.println ("SharedCommDevice('"
                            + param
                            + "', "
                            + OSSC
                            + "): "
                            + " baudrate="
                            + this.baudrate
                            + ", fixedBaudrate="
                            + fixedBaudrate
                            + ", autoBaudrate="
                            + autoBaudrate
                            + ", bits="
                            + this.bits
                            + ", stopbits="
                            + this.stopbits
                            + ", parity="
                            + this.parity
                            + ", fixedParity="
                            + fixedParity
                            + ", autoParity="
                            + autoParity
                            + ", protocol="
                            + this.flowControl
                            + ", dsrControl="
                            + flagDSRControl
                            + ", setRTS="
                            + flagSetRTS
                            + ", setDTR="
                            + flagSetDTR
                            + ", readTimeout="
                            + this.readTimeout
                            + ", outputLength="
                            + this.outputLength);
    }
    else
    {
      // USB specific configuration entries

      String serialNumber      = OSSC.getValue("serialNumber");
      String instanceNo        = OSSC.getValue("instanceNo");
      String vendorID          = OSSC.getValue("vendorID");
      String productID         = OSSC.getValue("productID");
      String usbInterfaceS     = OSSC.getValue("usbif");
      String readTimeout       = OSSC.getValue("readTimeout");

      if (debug)
        System.out.println("SharedCommDevice('"
                           + param
                           + "', "
                           + OSSC
                           + "): "
                           + " vendorID="
                           + vendorID);

      // either serialNumber or instanceNo shall be defined

      if ((instanceNo == null) && (serialNumber == null))
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: instanceNo entry is not defined in definition "
                                + usesName
                                + ".");

      // A serial number takes precedence over instanceNo, and the instance is then set to -1. At
      // least one of the two must be present.
      if (serialNumber != null)
      {
        usbSerialNumber = serialNumber;

        // -1 marks that the device is chosen by serial number, not by its instance position.
        usbInstanceNo = -1;
      }
      else
      {
        // get USB parameters

        try
        {
          usbInstanceNo = new Integer(instanceNo.trim()).intValue();
        }
        catch(NumberFormatException ne)
        {
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: instanceNo \'"
                                  + instanceNo
                                  + "\'entry in definition "
                                  + usesName
                                  + " is illegal.");
        }
      }

      // A missing or unparsable value falls back to -1 for the IDs and 0 for the interface. The
      // port name below still uses the raw text.
      usbVendorID = (vendorID != null) ? WNPOSUSB.string2Int(vendorID, -1) : -1;

      usbProductID = (productID != null) ? WNPOSUSB.string2Int(productID, -1) : -1;

      usbInterfaceNo = (usbInterfaceS != null) ? WNPOSUSB.string2Int(usbInterfaceS, 0) : 0;

      if (readTimeout != null)
      {
        try
        {
          this.readTimeout = new Integer(readTimeout.trim()).intValue();
        }
        catch(NumberFormatException ne)
        {
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: readTimeout entry in port definition "
                                  + usesName
                                  + " is illegal.");
        }
      }

      if (debug)
        System.out.println("SharedCommDevice('"
                           + param
                           + "', "
                           + OSSC
                           + "): "
                           + " usbVendorID="
                           + usbVendorID
                           + ", usbProductID="
                           + usbProductID
                           + ", usbInterfaceNo="
                           + usbInterfaceNo
                           + ", readTimeout="
                           + readTimeout);

      // no additional parameter for USB

      // generate the port name which also includes the VID, PID and usbIF

      String pName = "USB" + usbInstanceNo;

      // Each field adds a colon even when it is absent, so fields keep their positions. Examples:
      // instanceNo 2 with productID "7" only gives "USB2::7:", and serial number "ABC" alone gives
      // "USB-1::::S=ABC".
      if (vendorID == null) pName += ":";
      else                  pName += (":" + vendorID);

      if (productID == null) pName += ":";
      else                   pName += (":" + productID);

      if (usbInterfaceS == null) pName += ":";
      else                       pName += (":" + usbInterfaceS);

      if (usbSerialNumber != null)
        pName += (":S=" + usbSerialNumber);

      setPortNameCOM(pName);

      // this is the decisive difference to the serial shared port
      // the devices are stateless and there is have no "open" command
      // therefore its open state is permanently TRUE.

      addRef();

      if (debug)
        System.out.println("SharedCommDevice('"
                           + param
                           + "', "
                           + OSSC
                           + "): "
                           + " instanceNo="
                           + usbInstanceNo
                           + ", port="
                           + getPortNameCOM());
    }
  }

  /**
   * Returns the factory configuration settings.
   *
   * @return factory configuration settings.
   */

  @Override
  public OSServiceConfiguration  getOSServiceConfiguration()
  {
    // Returns the resolved configuration: the referenced 'uses' or WN.Ports entry when one was
    // found, else the factory entry.
    return OSSC;
  }

  // abstract stubs

  abstract protected int translateBits(int bits) ;

  abstract protected int translateStopBits(String stopbits);

  abstract protected int translateParity(String parity);

  abstract protected int translateFlowControl(String protocol);

  abstract protected void enableFlowControl(final boolean status)
  throws JposException ;

  // -----------------------------------------------------------------------
  //
  //          Open/close/claim/release management for shared ports
  //
  // -----------------------------------------------------------------------

  /**
   * Determine whether a comm port is used by more than one Jpos factory.
   *
   * Note that all shared ports are already allocated by the time portExists
   * is called, the allSimpleCommDevices vector gets filled in the shared ctor before any entry into portExists.
   *
   * @param theUsesName the comm port to be checked.
   *
   * @return the device registered under this name, or null if there is none.
   */
  static SharedCommDevice portExists(final String theUsesName)
  {
    if (debug)
      System.out.println("SharedCommDevice:portExists("
                         +   theUsesName
                         + "):");

    int i;
    // Linear scan that returns the first device whose usesName equals the argument exactly, case
    // sensitive, or null when none matches.
    for (i = 0; i < allSimpleCommDevices.size(); i++)
    {
      SharedCommDevice device = (SharedCommDevice)(allSimpleCommDevices.elementAt(i));

      if (device.usesName.equals(theUsesName))
      {
        if (debug)
          System.out.println("SharedCommDevice.portExists(): usesName "
                             + theUsesName
                             + " exists");

        return device;
      }
    }

    if (debug)
      System.out.println("SharedCommDevice.portExists(): usesName "
                         + theUsesName
                         + " does not exist");

    return null;
  }

  /**
   * This factory creates an instance of a derived SharedCommDevice instance.
   *
   * It tries to find the constructor and then calls it with the supplied parameters
   *
   * @param className name of derived class not including the packag
   * @param param   parameter indicating shared port
   * @param regEntries configuration parameter
   *
   * @return derived SharedCommDevice class
   * @exception JposException error cases
   */
  static SharedCommDevice createInstance(String   className,
                                         final String   param,
                                         OSServiceConfiguration regEntries)
    throws JposException
  {
    // we create an instance of a shared device
    // find first the class belonging to this classname
    // it is not allowed to specify the package directly
    // take the package from this class file

    String baseName = SharedCommDevice.class.getName();
    // Only a simple class name is accepted; the package of this class is put in front. For example
    // "Foo" becomes "com.wn.retail.jpos113.dcal.Foo".
    int pos = baseName.lastIndexOf('.');
    if (pos < 0)
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
                              "error cannot get class name of shared comm class");

    // replace the class name

    className  = baseName.substring(0, pos + 1) + className;

    Class clazz = null;

    try
    {
      // find the shared comm class first

      clazz = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
                              "SharedCommDevice: cannot find class "
                              +   className);
    }

    // find the constructor of the class

    Constructor constructor = null;

    // constructor can be invoked only with those types
    Class [] ConstructorParams = new Class[2];

    ConstructorParams[0] = java.lang.String.class;
    ConstructorParams[1] = OSServiceConfiguration.class;

    try
    {
      // find the required constructors

      constructor = clazz.getConstructor(ConstructorParams);
    }
    catch (NoSuchMethodException  e1)
    {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
                              "SharedCommDevice: class "
                              +   className
                              + " has no constructor (String, OSServiceConfiguration)");
    }
    catch (SecurityException e2)
    {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
                              "SharedCommDevice: class "
                              +   className
                              + " no constructor (String, OSServiceConfiguration), security problems");
    }

    try
    {
      // create parametes
      // then call constructor with the above parameters

      Object [] ConstructorArgs = new Object[2];

      ConstructorArgs[0] = param;
      ConstructorArgs[1] = regEntries;

      // exactly as SharedCommDevice(String param, OSServiceConfiguration regEntries)

      return (SharedCommDevice)constructor.newInstance(ConstructorArgs);

    }
    catch (InvocationTargetException e3)
    {
      // A JposException from the constructor keeps its error code, and only the message is
      // wrapped. Any other throwable is printed and mapped to NOSERVICE.
      if (e3.getTargetException() instanceof JposException)
        throw new JposException(((JposException)e3.getTargetException()).getErrorCode(),
                                "SharedCommDevice: class "
                                + className
                                + " throws exception:"
                                + e3.getTargetException().getMessage());
      else
      {
        e3.getTargetException().printStackTrace();
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                "SharedCommDevice: class "
                                + className
                                + " throws unknown exception:see stacktrace");
      }
    }
    catch (Exception e4)
    {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
                              "SharedCommDevice: cannot instanciate and call  <init>(String, OSServiceConfiguration) for class "
                              + className);
    }
  }

  // ---------------------- Standard open/close/claim/release ----------------------

  /**
   * Add new open reference.
   */

  void addRef()
  {
    if (debug)
      System.out.println("SharedCommDevice: addRef()");

    // A device enters the shared registry only when its open count goes from 0 to 1, so it is
    // listed once however many opens it holds. removeRef takes it out only when the count returns
    // to 0, so every removeRef must pair with an earlier addRef.
    if (openRef == 0)
      allSimpleCommDevices.addElement(this);

    openRef++;
  }

  /**
   * Remove open reference.
   */

  void removeRef()
  {
    if (debug)
      System.out.println("SharedCommDevice: removeRef()");

    // The count is decremented before the test, so only the last release removes the device from
    // the registry.
    openRef--;

    if (openRef == 0)
      allSimpleCommDevices.removeElement(this);
  }

  /**
   * Determines whether one open reference exists.
   *
   * @return boolean true if one open reference exists.
   */
  @Override
  public boolean isOpened()
  {
    // True while any open reference exists, which covers the reference taken by the constructor
    // itself.
    return openRef > 0;
  }

  /**
   * Determines whether one claimed reference exists.
   *
   * @return boolean true if one claimed reference exists.
   */
  @Override
  public boolean isClaimed()
  {
    // True while at least one claim is held. The counter is not bounded, so increments and
    // decrements must pair.
    return claimRef > 0;
  }

  /**
   * Add new claimed reference.
   */

  void incrementClaimRef()
  {
    claimRef++;
  }

  /**
   * Remove claimed reference.
   */

  void decrementClaimRef()
  {
    claimRef--;
  }

  // ---------------------- accessors to private variables -------------------------------------------------

  String getPortNameCOM()          { return portNameCOM;  }

  String getUsesName()             { return usesName;   }

  /**
   * The USB branch also uses this to store its built name, so the "port" name may be a USB
   * descriptor rather than a COM name.
   */
  void setPortNameCOM(String port) {      portNameCOM = port; }

  protected boolean getAutoBaudrate()   { return autoBaudrate; }

  protected boolean getFixedBaudrate()      { return fixedBaudrate;  }

  protected boolean getAutoParity()     { return autoParity; }

  protected boolean getFixedParity()        { return fixedParity;  }

  protected int getBaudrate()                { return baudrate; }

  protected int getBits()                { return bits;  }

  protected int getStopbits()                 { return stopbits; }

  protected int getParity()             { return parity;  }

  protected int getFlowControl()          { return flowControl;  }

  protected int getFlowControlAdditions() { return flowControlAdditions; }

  protected int getOnlineCheckSignal() {return onlineControlCheck;}

  /**
   * Used to fill in a baudrate or parity that was configured as 'auto'.
   */
  protected void setBaudrate(final int nValue)      { baudrate = nValue; }

  protected void setParity(final int nValue)      { parity = nValue; }

  protected int getFlagSetRTS()        { return flagSetRTS;  }

  protected int getFlagSetDTR()        { return flagSetDTR;  }

  protected int getFlagDSRControl()    { return flagDSRControl;  }

  protected int getReadTimeout()       { return readTimeout; }

  protected int getOutputLength()    { return outputLength; }

  protected boolean getAsyncThread()  { return isAsyncThread; }

  // -----------------------------------------------------------------------
  //
  //     Shared DCAL device events
  //
  // -----------------------------------------------------------------------

  /**
   * Implementation of the DCAL addListener command.
   *
   * Note that the method can even be called when the class is closed, claimed or
   * disabled.
   *
   * It will fail if there is already a listener registered for the respective
   * port.
   *
   * @param l the listener
   *
   * @exception JposException error cases.
   */

  @Override
  public void addEventListener(DCALEventListener l)
  throws JposException
  {
    int i = -1;

    // Listener slots are guarded by the array's own monitor. The fire methods use the same
    // monitor, so registration never interleaves with a dispatch.
    synchronized(DCALListeners)
    {
      // An unshared port holds exactly one listener, in slot 0. A second add without a remove in
      // between is rejected.
      if (!isShared)
      {
        if (DCALListeners[0] != null)
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: more than one listeners for port"
                                  + portNameCOM
                                  + " at index 0 added.");

        DCALListeners[0] = l;
      }
      else
      {
        // must be an instance of SimpleCommDeviceInterface

        SimpleCommDeviceInterface sci = null;

        try
        {
          // In shared mode the listener itself chooses its slot through getSubDeviceListenerIndex.
          // The index must lie from 0 to 9, the array length, and two listeners with the same
          // index are rejected.
          sci = (SimpleCommDeviceInterface)l;
          i = sci.getSubDeviceListenerIndex();
        }
        catch(ClassCastException e)
        {
        }

        // A listener of the wrong type and a negative index both end here with NOSERVICE.
        if ((sci == null) || (i < 0))
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: in shared mode: wrong listener class transferred for port "
                                  + portNameCOM
                                  + " (sci="
                                  + sci
                                  + ", i="
                                  + i
                                  + ".");

        // The index is read a second time, so getSubDeviceListenerIndex must return the same value
        // on every call.
        i = sci.getSubDeviceListenerIndex();

        if (DCALListeners[i] != null)
          throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                  "SharedCommDevice: more than one listeners for port"
                                  + portNameCOM
                                  + " at index "
                                  + i
                                  + " (shared) added.");

        // else add to array

        DCALListeners[i] = l;
      }
    }
  }

  /**
   * Implementation of the DCAL removeListener command.
   *
   * Cannot be rejected, if not registered found nothing will happen.
   *
   * @param l the listener to be removed.
   */

  @Override
  public void removeEventListener(DCALEventListener l)
  {
    synchronized(DCALListeners)
    {
      int i;
      // Matching is by identity, not equals. Only the first slot holding this listener is cleared,
      // and a listener that was never added is ignored.
      for (i = 0; i < DCALListeners.length; i++)
      {
        if (DCALListeners[i] == l)
          break;
      }

      // A loop that ends without a break means the listener is not registered, so nothing changes.
      if (i == DCALListeners.length)
        // not found
        return;

      DCALListeners[i] = null;
    }
  }

  /**
   * Implementation of fireInputAvailable.
   *
   * Calls all registered SimpleCommEvent listeners for the given port
   * at once.
   *
   * @param b data input from serial port
   * @param l number of bytes read from serial port
   */

  protected void fireInputAvailable(final byte[] b, int l)
  {
    // The lock is held while the listeners run. An add or remove from another thread waits until
    // every callback returns, while a callback on the same thread may still add or remove, since
    // Java monitors are reentrant.
    synchronized(DCALListeners)
    {
      for (int x = 0; x < DCALListeners.length; x++)
        if (DCALListeners[x] != null)
          DCALListeners[x].inputAvailable(b, l);
    }
  }

  /**
   * Implementaion of fireErrorOccurred.
   *
   * Sends the event to all registered SimpleCommEvent listeners.
   *
   * @param errorCode the jpos error code
   * @param errorCodeExtended the jpos error code extended.
   * @param errorText the Error Text to be sent
   */

  protected void fireErrorOccurred(final int errorCode, final int errorCodeExtended, final String errorText)
  {
    // Every listener gets the same error, whatever slot it occupies.
    synchronized(DCALListeners)
    {
      for (int x = 0; x < DCALListeners.length; x++)
        if (DCALListeners[x] != null)
          DCALListeners[x].errorOccurred(errorCode, errorCodeExtended, errorText);
    }
  }

  /**
   * Implementation of fireStatusUpdateOccurred.
   *
   * Calls all registered SimpleCommEvent listeners at once.
   *
   * @param status the status message
   */

  protected void fireStatusUpdateOccurred(final int status)
  {
    // Status goes to every registered listener in slot order, under the listener lock.
    synchronized(DCALListeners)
    {
      for (int x = 0; x < DCALListeners.length; x++)
        if (DCALListeners[x] != null)
          DCALListeners[x].statusUpdateOccurred(status);
    }
  }
}
