/*
 * Implements the device-independent half of a JavaPOS 1.13 POSPrinter service. Public properties
 * and methods call checkOpenedClaimedEnabled, then check the station and capability flags and
 * their parameters, convert MapMode units to dots, and only then delegate to an abstract doXXX
 * method that a subclass implements against the hardware. specificOpen asks the subclass once for
 * capabilities, DPI values and rotation lists and caches them, and most later checks read those
 * cached fields. StatusUpdateEvents the subclass reports through putEvent update the cached cover,
 * paper and cartridge properties, drop what the capabilities do not allow and forward each change
 * once. Enabling requires the subclass to report its initial sensor states through the
 * internalSetXXX methods from inside doSetDeviceEnabled(true), and slip forms follow a begin/end
 * insertion and removal state machine.
 */
package com.wn.retail.jpos113;

import com.wn.retail.jpos113base.utils.StringHelper;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.POSPrinterService113;

/**
 * This abstract class implements the device independent part of a device service for the JavaPOS device category
 * POSPrinter version 1.13. Parameter and state checks are done here, the part that communicates with the physical
 * device has to be provided by a subclass through the abstract "doXXX" methods.
 */
public abstract class ADSBase0113POSPrinter extends ADSBase0113 implements POSPrinterService113 {

  /**
   * Returned unchanged by specificGetClassRevision, so this keyword text is what the base class
   * receives as the class revision.
   */
  public static final String SVN_REVISION = "$Revision: 21837 $";
  public static final String SVN_DATE     = "$LastChangedDate:: 2015-05-27 16:08:17#$";

  /**
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * SECTION:
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * Internals (variables, class/object-constructors)
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   */

  private int slipState = SLIP_STATE_IDLE;
  /**
   * slipState starts at IDLE. beginInsertion sets INSERTING before calling doBeginInsertion and
   * INSERTED only after it returns, and beginRemoval does the same with REMOVING and REMOVED. A
   * throwing subclass call therefore leaves the intermediate state set, and the switch statements
   * in the slip methods decide what is allowed next from that state.
   */
  private static final int SLIP_STATE_IDLE = 0;
  private static final int SLIP_STATE_INSERTING = 2;
  private static final int SLIP_STATE_INSERTED = 3;
  private static final int SLIP_STATE_REMOVING = 4;
  private static final int SLIP_STATE_REMOVED = 5;

  /**
   * Dots per inch of each station, read once in specificOpen and passed as the dpi argument of
   * convertMapModeUnit for that station's heights, spacings and widths. They stay 0 before open,
   * and a 0 makes every conversion for that station return 0 instead of dividing.
   */
  private int horizontalDPIRec = 0;
  private int verticalDPIRec = 0;
  private int horizontalDPIJrn = 0;
  private int verticalDPIJrn = 0;
  private int horizontalDPISlp = 0;
  private int verticalDPISlp = 0;

  /**
   * dsConfiguration is assigned before doOpen runs, so a subclass may already read its
   * configuration inside doOpen; before the first open it is null and the getConfigXXXValue
   * methods cannot be used.
   */
  private OSServiceConfiguration dsConfiguration = null; // used by the getConfigXXXValue() methods

  /**
   * Last status code forwarded per category. putEvent updates the property on every accepted event
   * but forwards the event only when its code differs from the one stored here. The constructor
   * seeds them with -1 so the first status of each kind is forwarded, and no other code sets them
   * back to -1.
   */
  private int lastCoverStatus;
  private int lastJrnPaperStatus;
  private int lastRecPaperStatus;
  private int lastSlpPaperStatus;
  private int lastJrnCartridgeStatus;
  private int lastSlpCartridgeStatus;
  private int lastRecCartridgeStatus;

  /**
   * True after construction and again after each close. The first enable that passes the
   * initial-state checks resets MapMode to dots and the three LetterQuality properties to false,
   * then clears this flag so later enables keep the application's settings.
   */
  private boolean isFirstEnableAfterOpen;
  /**
   * Text that getPreparedDataString substitutes for the ESC|tL and ESC|bL sequences before data
   * reach the subclass. setLogo sets them, turning null into the empty string, and the shown code
   * does not clear them on close.
   */
  private String topLogo;
  private String bottomLogo;
  private boolean slipTransactionStarted;
  private boolean journalTransactionStarted;
  private boolean receiptTransactionStarted;

  /**
   * AsyncMode property. It is passed as the async argument to doCutPaper, doMarkFeed,
   * doPrintNormal, doPrintTwoNormal, doPrintBarCode, doPrintBitmap, doRotatePrint and
   * doTransactionPrint, but not to doPrintImmediate, doValidateData or doSetBitmap.
   */
  private boolean asyncMode;
  /**
   * Cached capabilities. specificOpen fills the global ones and those of each present station from
   * the subclass, while the capabilities of an absent station keep the false or 0 values from the
   * constructor. The station checks in the setters and print methods rely on those defaults to
   * refuse features of missing stations.
   */
  private int capCharacterSet;
  private boolean capConcurrentJrnRec;
  private boolean capConcurrentJrnSlp;
  private boolean capConcurrentRecSlp;
  private boolean capCoverSensor;
  private boolean capJrn2Color;
  private boolean capJrnBold;
  private int capJrnCartridgeSensor;
  private int capJrnColor;
  private boolean capJrnDhigh;
  private boolean capJrnDwide;
  private boolean capJrnDwideDhigh;
  private boolean capJrnEmptySensor;
  private boolean capJrnItalic;
  private boolean capJrnNearEndSensor;
  private boolean capJrnPresent;
  private boolean capJrnUnderline;
  private boolean capMapCharacterSet;
  private boolean capRec2Color;
  private boolean capRecBarCode;
  private boolean capRecBitmap;
  private boolean capRecBold;
  private int capRecCartridgeSensor;
  private int capRecColor;
  private boolean capRecDhigh;
  private boolean capRecDwide;
  private boolean capRecDwideDhigh;
  private boolean capRecEmptySensor;
  private boolean capRecItalic;
  private boolean capRecLeft90;
  private int capRecMarkFeed;
  private boolean capRecNearEndSensor;
  private boolean capRecPapercut;
  private boolean capRecPresent;
  private boolean capRecRight90;
  private boolean capRecRotate180;
  private boolean capRecStamp;
  private boolean capRecUnderline;
  private boolean capSlp2Color;
  private boolean capSlpBarCode;
  private boolean capSlpBitmap;
  private boolean capSlpBold;
  private boolean capSlpBothSidesPrint;
  private int capSlpCartridgeSensor;
  private int capSlpColor;
  private boolean capSlpDhigh;
  private boolean capSlpDwide;
  private boolean capSlpDwideDhigh;
  private boolean capSlpEmptySensor;
  private boolean capSlpFullslip;
  private boolean capSlpItalic;
  private boolean capSlpLeft90;
  private boolean capSlpNearEndSensor;
  private boolean capSlpPresent;
  private boolean capSlpRight90;
  private boolean capSlpRotate180;
  private boolean capSlpUnderline;
  private boolean capTransaction;

  /**
   * CartridgeNotify is reset to PTR_CN_DISABLED on every open and can only change while the device
   * is disabled. specificSetDeviceEnabled reads it to decide whether initial cartridge states are
   * required, and putEvent drops cartridge events while it is disabled.
   */
  private int cartridgeNotify;
  private String characterSetList;
  /**
   * Live status properties, written only by putEvent from the StatusUpdateEvents the subclass
   * reports; the getters return these cached values without asking the subclass.
   */
  private boolean coverOpen;
  /**
   * ErrorLevel, ErrorStation and ErrorString. preErrorEvent copies them from the ErrorProperties
   * attached to the most recent error event, and they keep those values until the next error
   * event.
   */
  private int errorLevel;
  private int errorStation;
  private String errorString;
  private boolean flagWhenIdle;
  /**
   * Per-station cartridge state. putEvent sets it from cartridge events while CartridgeNotify is
   * enabled, and disabling the device sets it to PTR_CART_UNKNOWN.
   */
  private int jrnCartridgeState;
  private boolean jrnEmpty;
  private boolean jrnLetterQuality;
  private boolean jrnNearEnd;
  /**
   * Unit of all dimension properties and parameters. Heights, spacings, widths and ESC|#uF values
   * reach the subclass in dots and are converted between units by getMapModeDotsValue and
   * getMapModeMappedValue.
   */
  private int mapMode;
  /**
   * Rotation lists, normalized by getValidatedRotationString at open. They are read only when the
   * station has the barcode or bitmap capability, so otherwise they stay empty and every indexOf
   * or token lookup against them fails.
   */
  private String recBarCodeRotationList;
  private String recBitmapRotationList;
  private int recCartridgeState;
  private boolean recEmpty;
  private boolean recLetterQuality;
  private boolean recNearEnd;
  private int recSidewaysMaxLines;
  /**
   * Barcode rotation passed to doPrintBarCode. specificOpen sets it to 1 and only setRotateSpecial
   * changes it afterwards.
   */
  private int rotateSpecial;
  private String slpBarCodeRotationList;
  private String slpBitmapRotationList;
  private int slpCartridgeState;
  private boolean slpEmpty;
  private boolean slpLetterQuality;
  private boolean slpNearEnd;
  /**
   * Side of the inserted slip. endInsertion sets PTR_PS_SIDE1, endRemoval sets PTR_PS_UNKNOWN, and
   * changePrintSide only works while it is SIDE1 or SIDE2.
   */
  private int slpPrintSide;

  /**
   * Only sets defaults. The real capability values arrive in specificOpen, so the values here
   * matter for stations that do not exist and for calls made before the first open.
   */
  protected ADSBase0113POSPrinter() {
    super();
    // initialization of variables to their default values.
    lastCoverStatus = -1;
    lastJrnPaperStatus = -1;
    lastRecPaperStatus = -1;
    lastSlpPaperStatus = -1;
    lastJrnCartridgeStatus = -1;
    lastSlpCartridgeStatus = -1;
    lastRecCartridgeStatus = -1;

    isFirstEnableAfterOpen = true;
    topLogo = "";
    bottomLogo = "";
    slipTransactionStarted = false;
    journalTransactionStarted = false;
    receiptTransactionStarted = false;

    asyncMode = false;
    capCharacterSet = POSPrinterConst.PTR_CCS_ALPHA;
    capConcurrentJrnRec = false;
    capConcurrentJrnSlp = false;
    capConcurrentRecSlp = false;
    capCoverSensor = false;
    capJrn2Color = false;
    capJrnBold = false;
    capJrnCartridgeSensor = 0;
    capJrnColor = 0;
    capJrnDhigh = false;
    capJrnDwide = false;
    capJrnDwideDhigh = false;
    capJrnEmptySensor = false;
    capJrnItalic = false;
    capJrnNearEndSensor = false;
    capJrnPresent = false;
    capJrnUnderline = false;
    capMapCharacterSet = false;
    capRec2Color = false;
    capRecBarCode = false;
    capRecBitmap = false;
    capRecBold = false;
    capRecCartridgeSensor = 0;
    capRecColor = 0;
    capRecDhigh = false;
    capRecDwide = false;
    capRecDwideDhigh = false;
    capRecEmptySensor = false;
    capRecItalic = false;
    capRecLeft90 = false;
    capRecMarkFeed = 0;
    capRecNearEndSensor = false;
    capRecPapercut = false;
    capRecPresent = false;
    capRecRight90 = false;
    capRecRotate180 = false;
    capRecStamp = false;
    capRecUnderline = false;
    capSlp2Color = false;
    capSlpBarCode = false;
    capSlpBitmap = false;
    capSlpBold = false;
    capSlpBothSidesPrint = false;
    capSlpCartridgeSensor = 0;
    capSlpColor = 0;
    capSlpDhigh = false;
    capSlpDwide = false;
    capSlpDwideDhigh = false;
    capSlpEmptySensor = false;
    capSlpFullslip = false;
    capSlpItalic = false;
    capSlpLeft90 = false;
    capSlpNearEndSensor = false;
    capSlpPresent = false;
    capSlpRight90 = false;
    capSlpRotate180 = false;
    capSlpUnderline = false;
    capTransaction = false;

    cartridgeNotify = 0;
    characterSetList = "";
    coverOpen = false;
    errorLevel = 1;
    errorStation = 0;
    errorString = "";
    flagWhenIdle = false;
    jrnCartridgeState = 0x10000000;
    jrnEmpty = false;
    jrnLetterQuality = false;
    jrnNearEnd = false;
    mapMode = 1;
    recBarCodeRotationList = "";
    recBitmapRotationList = "";
    recCartridgeState = 0x10000000;
    recEmpty = false;
    recLetterQuality = false;
    recNearEnd = false;
    recSidewaysMaxLines = 0;
    rotateSpecial = 1;
    slpBarCodeRotationList = "";
    slpBitmapRotationList = "";
    slpCartridgeState = 0x10000000;
    slpEmpty = false;
    slpLetterQuality = false;
    slpNearEnd = false;
    slpPrintSide = 0;
  }

  /**
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * SECTION:
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * Internal "specificXXX" functions. These functions implement the base class hooks, mainly by calling the
   * corresponding abstract "doXXX" functions.
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   */

  @Override
  protected final String specificGetClassName() {
    return "AbstractDSBase0107POSPrinter";
  }

  @Override
  protected final String specificGetClassRevision() {
    return SVN_REVISION;
  }

  @Override
  protected final String specificGetCIMGroupName() {
    return "JavaPOS_POSPrinter";
  }

  @Override
  protected final int specificGetDeviceCategory() {
    return 18;
  }

  @Override
  protected final String specificGetPhysicalDeviceName() {
    // Each of these specificGetXXX identity and version hooks returns the subclass value
    // unchanged, with no caching or validation here.
    return doGetPhysicalDeviceName();
  }

  @Override
  protected final String specificGetDeviceServiceDescription() {
    return doGetDeviceServiceDescription();
  }

  @Override
  protected final String specificGetPhysicalDeviceDescription() {
    return doGetPhysicalDeviceDescription();
  }

  @Override
  protected final int specificGetDeviceServiceVersion() {
    return doGetDeviceServiceVersion();
  }

  @Override
  protected final int specificGetCapPowerReporting() {
    return doGetCapPowerReporting();
  }

  @Override
  protected final void specificSetDataEventEnabled(boolean value) throws JposException {
    // A POSPrinter has no data input, so DataEventEnabled is rejected with JPOS_E_ILLEGAL for any
    // value, true or false.
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "setDataEventEnabled() is not supported by device category POSPrinter");
  }

  // these functions must be called by the derived class if the corresponding
  // initial status event was received from the hard ware. setDeviceEnabled
  // will only succeed when all requested initial status events were received.
  protected void internalSetCoverState(int CoverSUEConst) {
    // Only the flag is recorded; the status constant argument is not stored here. CoverOpen itself
    // changes when the matching StatusUpdateEvent passes through putEvent, and the enable check
    // needs this report only when CapCoverSensor is true.
    coverStateInitialized = true;
  }

  protected void internalSetRecPaperState(int RecPaperSUEConst) {
    // Required at enable only if the receipt exists and has an empty or near-end sensor.
    recPaperStateInitialized = true;
  }

  protected void internalSetSlpPaperState(int SlpPaperSUEConst) {
    // Required at enable only if the slip exists and has an empty or near-end sensor.
    slpPaperStateInitialized = true;
  }

  protected void internalSetJrnPaperState(int JrnPaperSUEConst) {
    // Required at enable only if the journal exists and has an empty or near-end sensor.
    jrnPaperStateInitialized = true;
  }

  protected void internalSetRecCartridgeState(int RecCartridgeSUEConst) {
    // Required at enable only if the receipt exists and CartridgeNotify is PTR_CN_ENABLED; the
    // sensor mask itself is not consulted by that check.
    recCartridgeStateInitialized = true;
  }

  protected void internalSetSlpCartridgeState(int SlpCartridgeSUEConst) {
    // Required at enable only if the slip exists and CartridgeNotify is PTR_CN_ENABLED.
    slpCartridgeStateInitialized = true;
  }

  protected void internalSetJrnCartridgeState(int JrnCartridgeSUEConst) {
    // Required at enable only if the journal exists and CartridgeNotify is PTR_CN_ENABLED.
    jrnCartridgeStateInitialized = true;
  }

  /**
   * Cleared at the start of each enable. specificSetDeviceEnabled then demands that the flags
   * matching the present sensors have been set by the time doSetDeviceEnabled(true) returns.
   */
  private boolean coverStateInitialized = false;
  private boolean recPaperStateInitialized = false;
  private boolean jrnPaperStateInitialized = false;
  private boolean slpPaperStateInitialized = false;
  private boolean recCartridgeStateInitialized = false;
  private boolean jrnCartridgeStateInitialized = false;
  private boolean slpCartridgeStateInitialized = false;

  @Override
  protected final void specificSetDeviceEnabled(boolean deviceEnabled) throws JposException {
    // Enabling is a handshake: clear the report flags, let the subclass enable the hardware and
    // report its initial states through internalSetXXX, then verify that every required report
    // arrived.
    if (deviceEnabled) {
      // prepare initialization of states:
      coverStateInitialized = false;
      recPaperStateInitialized = false;
      jrnPaperStateInitialized = false;
      slpPaperStateInitialized = false;
      recCartridgeStateInitialized = false;
      jrnCartridgeStateInitialized = false;
      slpCartridgeStateInitialized = false;

      // The subclass must call the internalSetXXX methods for each sensed state before this call
      // returns; reports made after it returns are not seen by the checks below.
      doSetDeviceEnabled(true);

      // Plain Exception is thrown only to reach the shared rollback in the catch block. The first
      // missing state wins: a receipt with a near-end sensor but no reported paper state fails
      // with cannot initialize receipt paper state even if the cover report was fine.
      try {
        if (capCoverSensor) {
          if (coverStateInitialized == false) {
            throw new Exception("cannot initialize cover state");
          }
        }
        if (capRecPresent) {
          if (capRecEmptySensor || capRecNearEndSensor) {
            if (recPaperStateInitialized == false) {
              throw new Exception("cannot initialize receipt paper state");
            }
          }
          // Cartridge states are demanded only while CartridgeNotify is enabled, which is why
          // setCartridgeNotify refuses changes while the device is enabled.
          if (cartridgeNotify == POSPrinterConst.PTR_CN_ENABLED) {
            if (recCartridgeStateInitialized == false) {
              throw new Exception("cannot initialize receipt cartridge state");
            }
          }
        }
        if (capSlpPresent) {
          if (capSlpEmptySensor || capSlpNearEndSensor) {
            if (slpPaperStateInitialized == false) {
              throw new Exception("cannot initialize slip paper state");
            }
          }
          if (cartridgeNotify == POSPrinterConst.PTR_CN_ENABLED) {
            if (slpCartridgeStateInitialized == false) {
              throw new Exception("cannot initialize slip cartridge state");
            }
          }
        }
        if (capJrnPresent) {
          if (capJrnEmptySensor || capJrnNearEndSensor) {
            if (jrnPaperStateInitialized == false) {
              throw new Exception("cannot initialize journal paper state");
            }
          }
          if (cartridgeNotify == POSPrinterConst.PTR_CN_ENABLED) {
            if (jrnCartridgeStateInitialized == false) {
              throw new Exception("cannot initialize journal cartridge state");
            }
          }
        }
      } catch (Exception e) {
        // exception occured, disable device again
        try {
          // Asks the subclass to disable again after a failed enable. An exception from this
          // rollback is swallowed so the original reason is the one reported.
          doSetDeviceEnabled(false);
        } catch (JposException e1) {
        }
        // The message of the failed check becomes the JposException message, with error code
        // JPOS_E_FAILURE.
        throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage());
      }

      // Runs after the checks succeed, so a failed enable does not use up the one-time defaults.
      if (isFirstEnableAfterOpen) {
        // The subclass keeps dimensions in dots, so after this reset getters and setters convert
        // nothing until the application picks another MapMode.
        mapMode = POSPrinterConst.PTR_MM_DOTS;
        jrnLetterQuality = false;
        recLetterQuality = false;
        slpLetterQuality = false;

        if (capJrnPresent) {
        }
        if (capRecPresent) {
          if (!capRecLeft90 && capRecRight90) {
          }
        }
        if (capSlpPresent) {
          if (!capSlpFullslip) {
          }
          if (!capSlpLeft90 && capSlpRight90) {
          }
        }

        isFirstEnableAfterOpen = false;
      }
    } else {
      // disable device
      synchronized (syncErrorEvent) {
        // device will be disabled, so wake up all waiting threads
        syncErrorEvent.notifyAll();
      }
      // Cartridge states count as unknown while disabled; putEvent sets them again from cartridge
      // events that arrive after a later enable while CartridgeNotify is enabled.
      jrnCartridgeState = POSPrinterConst.PTR_CART_UNKNOWN;
      recCartridgeState = POSPrinterConst.PTR_CART_UNKNOWN;
      slpCartridgeState = POSPrinterConst.PTR_CART_UNKNOWN;

      // The blocked threads are released before the hardware is disabled. Each of them returns the
      // currentErrorEvent slot from putEvent(ErrorEvent), which can still be null if no error
      // event was delivered.
      doSetDeviceEnabled(false);

    }
  }

  @Override
  protected final int specificGetOutputID() {
    return doGetOutputID();
  }

  @Override
  protected final void specificOpen(String logicalDeviceName, OSServiceConfiguration ossc) throws JposException {
    String[] help = null;

    dsConfiguration = ossc; // used by the getConfigXXXValue() methods
    // doOpen runs before any capability is read, so the subclass can read its configuration and
    // reach the device first; every doGetXXX capability call below may rely on that.
    doOpen(logicalDeviceName, ossc);

    // The DPI values of all three stations are fetched regardless of presence; convertMapModeUnit
    // returns 0 whenever one of them is 0.
    horizontalDPIRec = doGetHorizontalDPIRec();
    verticalDPIRec = doGetVerticalalDPIRec();
    horizontalDPIJrn = doGetHorizontalDPIJrn();
    verticalDPIJrn = doGetVerticalalDPIJrn();
    horizontalDPISlp = doGetHorizontalDPISlp();
    verticalDPISlp = doGetVerticalalDPISlp();

    // Properties the application may change are reset on every open, not only at construction, so
    // a reopened device starts from the same values.
    asyncMode = false;
    capCharacterSet = doGetCapCharacterSet();
    capCoverSensor = doGetCapCoverSensor();
    capMapCharacterSet = doGetCapMapCharacterSet();
    capTransaction = doGetCapTransaction();

    cartridgeNotify = POSPrinterConst.PTR_CN_DISABLED;
    // A null list from the subclass is stored as empty, and setCharacterSet then rejects every
    // character set.
    characterSetList = getNoneNullString(doGetCharacterSetList()); // String
    flagWhenIdle = false;
    rotateSpecial = 1;

    // Presence must be known first, because the station blocks below read the station capabilities
    // only for present stations.
    capJrnPresent = doGetCapJrnPresent();
    capSlpPresent = doGetCapSlpPresent();
    capRecPresent = doGetCapRecPresent();

    // station capabilities are only queried when the station exists.
    if (capJrnPresent) {
      capJrn2Color = doGetCapJrn2Color();
      capJrnBold = doGetCapJrnBold();
      // Sensor and color masks are reduced to the defined PTR_CART and PTR_COLOR bits. The color
      // mask always gains PTR_COLOR_PRIMARY, so setJrnCurrentCartridge accepts PRIMARY on any
      // present journal.
      capJrnCartridgeSensor = getValidatedCapXXXCartridgeSensor(doGetCapJrnCartridgeSensor());
      capJrnColor = getValidatedCapXXXColor(doGetCapJrnColor());
      capJrnDhigh = doGetCapJrnDhigh();
      capJrnDwide = doGetCapJrnDwide();
      capJrnDwideDhigh = doGetCapJrnDwideDhigh();
      capJrnEmptySensor = doGetCapJrnEmptySensor();
      capJrnItalic = doGetCapJrnItalic();
      capJrnNearEndSensor = doGetCapJrnNearEndSensor();
      capJrnUnderline = doGetCapJrnUnderline();
    }
    if (capRecPresent) {
      capRec2Color = doGetCapRec2Color();
      capRecBarCode = doGetCapRecBarCode();
      capRecBitmap = doGetCapRecBitmap();
      capRecBold = doGetCapRecBold();
      capRecCartridgeSensor = getValidatedCapXXXCartridgeSensor(doGetCapRecCartridgeSensor());
      capRecColor = getValidatedCapXXXColor(doGetCapRecColor());
      capRecDhigh = doGetCapRecDhigh();
      capRecDwide = doGetCapRecDwide();
      capRecDwideDhigh = doGetCapRecDwideDhigh();
      capRecEmptySensor = doGetCapRecEmptySensor();
      capRecItalic = doGetCapRecItalic();
      capRecLeft90 = doGetCapRecLeft90();
      capRecMarkFeed = doGetCapRecMarkFeed();
      capRecNearEndSensor = goGetCapRecNearEndSensor();
      capRecPapercut = doGetCapRecPapercut();
      capRecRight90 = doGetCapRecRight90();
      capRecRotate180 = doGetCapRecRotate180();
      capRecStamp = doGetCapRecStamp();
      capRecUnderline = doGetCapRecUnderline();
      // A rotation list is normalized only for a supported feature; without the capability it
      // stays empty and every rotation lookup for that feature fails.
      if (capRecBarCode) {
        recBarCodeRotationList = getValidatedRotationString(doGetRecBarCodeRotationList());
      }
      if (capRecBitmap) {
        recBitmapRotationList = getValidatedRotationString(doGetRecBitmapRotationList());
      }
    }
    if (capSlpPresent) {
      capSlp2Color = doGetCapSlp2Color();
      capSlpBarCode = doGetCapSlpBarCode();
      capSlpBitmap = doGetCapSlpBitmap();
      capSlpBold = doGetCapSlpBold();
      capSlpBothSidesPrint = doGetCapSlpBothSidesPrint();
      capSlpCartridgeSensor = getValidatedCapXXXCartridgeSensor(doGetCapSlpCartridgeSensor());
      capSlpColor = getValidatedCapXXXColor(doGetCapSlpColor());
      capSlpDhigh = doGetCapSlpDhigh();
      capSlpDwide = doGetCapSlpDwide();
      capSlpDwideDhigh = doGetCapSlpDwideDhigh();
      capSlpEmptySensor = doGetCapSlpEmptySensor();
      capSlpFullslip = doGetCapSlpFullslip();
      capSlpItalic = doGetCapSlpItalic();
      capSlpLeft90 = doGetCapSlpLeft90();
      capSlpNearEndSensor = doGetCapSlpNearEndSensor();
      capSlpRight90 = doGetCapSlpRight90();
      capSlpRotate180 = doGetCapSlpRotate180();
      capSlpUnderline = doGetCapSlpUnderline();
      if (capSlpBarCode) {
        slpBarCodeRotationList = getValidatedRotationString(doGetSlpBarCodeRotationList());
      }
      if (capSlpBitmap) {
        slpBitmapRotationList = getValidatedRotationString(doGetSlpBitmapRotationList());
      }
    }
    // Concurrent printing capabilities are asked for only when both stations of the pair exist.
    // printTwoNormal checks presence first and these flags second.
    if (capJrnPresent && capSlpPresent) {
      capConcurrentJrnSlp = doGetCapConcurrentJrnSlp();
    }
    if (capJrnPresent && capRecPresent) {
      capConcurrentJrnRec = doGetCapConcurrentJrnRec();
    }
    if (capRecPresent && capSlpPresent) {
      capConcurrentRecSlp = doGetCapConcurrentRecSlp();
    }
  }

  @Override
  protected final void specificClose() throws JposException {
    // Re-arms the one-time enable defaults before the subclass closes the device, so the next open
    // and enable start from dots and draft quality again.
    isFirstEnableAfterOpen = true;
    doClose();
  }

  @Override
  protected final void specificClaim(int timeout) throws JposException {
    // Claim and release are plain forwards; none of the cached state here depends on them.
    doClaim(timeout);
  }

  @Override
  protected final void specificRelease() throws JposException {
    doRelease();
  }

  @Override
  protected final String specificCheckHealthInternal() throws JposException {
    return doCheckHealthInternal();
  }

  @Override
  protected final String specificCheckHealthExternal() throws JposException {
    return doCheckHealthExternal();
  }

  @Override
  protected final String specificCheckHealthInteractive() throws JposException {
    return doCheckHealthInteractive();
  }

  @Override
  protected final void specificClearInput() throws JposException {
    // A POSPrinter has no input, so clearInput is always rejected while clearInputProperties below
    // has nothing to reset.
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "clearInput(): is not supported by device category POSPrinter");
  }

  @Override
  protected final void specificClearInputProperties() throws JposException {
    // no input properties to clear
  }

  @Override
  protected final void specificClearOutput() {
    // Output clearing is left entirely to the subclass; slip state, logos and cached properties
    // are kept as they are.
    doClearOutput();
  }

  @Override
  protected final void specificDirectIO(int command, int[] data, Object obj) throws JposException {
    // Direct I/O is forwarded without any checks on command or data.
    doDirectIO(command, data, obj);
  }

  /**
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   * public getter
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   */

  public final boolean getAsyncMode() throws JposException {
    // Capability and configuration getters pass the flag triple (true, false, false), while the
    // live status getters such as CoverOpen or RecEmpty pass (true, true, true).
    return getBooleanProperty("AsyncMode", asyncMode, true, false, false);
  }

  public final int getCapCharacterSet() throws JposException {
    // The symbolic text is computed only when user tracing is on; both branches return the same
    // cached value.
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapCharacterSet", capCharacterSet, getAsString_CapCharacterSet(capCharacterSet), true, false, false);
    } else {
      return getIntProperty("CapCharacterSet", capCharacterSet, true, false, false);
    }
  }

  public final boolean getCapConcurrentJrnRec() throws JposException {
    return getBooleanProperty("CapConcurrentJrnRec", capConcurrentJrnRec, true, false, false);
  }

  public final boolean getCapConcurrentJrnSlp() throws JposException {
    return getBooleanProperty("CapConcurrentJrnSlp", capConcurrentJrnSlp, true, false, false);
  }

  public final boolean getCapConcurrentRecSlp() throws JposException {
    return getBooleanProperty("CapConcurrentRecSlp", capConcurrentRecSlp, true, false, false);
  }

  public final boolean getCapCoverSensor() throws JposException {
    return getBooleanProperty("CapCoverSensor", capCoverSensor, true, false, false);
  }

  public final boolean getCapJrn2Color() throws JposException {
    return getBooleanProperty("CapJrn2Color", capJrn2Color, true, false, false);
  }

  public final boolean getCapJrnBold() throws JposException {
    return getBooleanProperty("CapJrnBold", capJrnBold, true, false, false);
  }

  public final int getCapJrnCartridgeSensor() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapJrnCartridgeSensor", capJrnCartridgeSensor, getAsString_CapXXXCartridgeSensor(capJrnCartridgeSensor), true, false,
          false);
    } else {
      return getIntProperty("CapJrnCartridgeSensor", capJrnCartridgeSensor, true, false, false);
    }
  }

  public final int getCapJrnColor() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapJrnColor", capJrnColor, getAsString_CapXXXColor(capJrnColor), true, false, false);
    } else {
      return getIntProperty("CapJrnColor", capJrnColor, true, false, false);
    }
  }

  public final boolean getCapJrnDhigh() throws JposException {
    return getBooleanProperty("CapJrnDhigh", capJrnDhigh, true, false, false);
  }

  public final boolean getCapJrnDwide() throws JposException {
    return getBooleanProperty("CapJrnDwide", capJrnDwide, true, false, false);
  }

  public final boolean getCapJrnDwideDhigh() throws JposException {
    return getBooleanProperty("CapJrnDwideDhigh", capJrnDwideDhigh, true, false, false);
  }

  public final boolean getCapJrnEmptySensor() throws JposException {
    return getBooleanProperty("CapJrnEmptySensor", capJrnEmptySensor, true, false, false);
  }

  public final boolean getCapJrnItalic() throws JposException {
    return getBooleanProperty("CapJrnItalic", capJrnItalic, true, false, false);
  }

  public final boolean getCapJrnNearEndSensor() throws JposException {
    return getBooleanProperty("CapJrnNearEndSensor", capJrnNearEndSensor, true, false, false);
  }

  public final boolean getCapJrnPresent() throws JposException {
    return getBooleanProperty("CapJrnPresent", capJrnPresent, true, false, false);
  }

  public final boolean getCapJrnUnderline() throws JposException {
    return getBooleanProperty("CapJrnUnderline", capJrnUnderline, true, false, false);
  }

  public final boolean getCapMapCharacterSet() throws JposException {
    return getBooleanProperty("CapMapCharacterSet", capMapCharacterSet, true, false, false);
  }

  public final boolean getCapRec2Color() throws JposException {
    return getBooleanProperty("CapRec2Color", capRec2Color, true, false, false);
  }

  public final boolean getCapRecBarCode() throws JposException {
    return getBooleanProperty("CapRecBarCode", capRecBarCode, true, false, false);
  }

  public final boolean getCapRecBitmap() throws JposException {
    return getBooleanProperty("CapRecBitmap", capRecBitmap, true, false, false);
  }

  public final boolean getCapRecBold() throws JposException {
    return getBooleanProperty("CapRecBold", capRecBold, true, false, false);
  }

  public final int getCapRecCartridgeSensor() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapRecCartridgeSensor", capRecCartridgeSensor, getAsString_CapXXXCartridgeSensor(capRecCartridgeSensor), true, false,
          false);
    } else {
      return getIntProperty("CapRecCartridgeSensor", capRecCartridgeSensor, true, false, false);
    }
  }

  public final int getCapRecColor() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapRecColor", capRecColor, getAsString_CapXXXColor(capRecColor), true, false, false);
    } else {
      return getIntProperty("CapRecColor", capRecColor, true, false, false);
    }
  }

  public final boolean getCapRecDhigh() throws JposException {
    return getBooleanProperty("CapRecDhigh", capRecDhigh, true, false, false);
  }

  public final boolean getCapRecDwide() throws JposException {
    return getBooleanProperty("CapRecDwide", capRecDwide, true, false, false);
  }

  public final boolean getCapRecDwideDhigh() throws JposException {
    return getBooleanProperty("CapRecDwideDhigh", capRecDwideDhigh, true, false, false);
  }

  public final boolean getCapRecEmptySensor() throws JposException {
    return getBooleanProperty("CapRecEmptySensor", capRecEmptySensor, true, false, false);
  }

  public final boolean getCapRecItalic() throws JposException {
    return getBooleanProperty("CapRecItalic", capRecItalic, true, false, false);
  }

  public final boolean getCapRecLeft90() throws JposException {
    return getBooleanProperty("CapRecLeft90", capRecLeft90, true, false, false);
  }

  public final int getCapRecMarkFeed() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapRecMarkFeed", capRecMarkFeed, getAsString_CapRecMarkFeed(capRecMarkFeed), true, false, false);
    } else {
      return getIntProperty("CapRecMarkFeed", capRecMarkFeed, true, false, false);
    }
  }

  public final boolean getCapRecNearEndSensor() throws JposException {
    return getBooleanProperty("CapRecNearEndSensor", capRecNearEndSensor, true, false, false);
  }

  public final boolean getCapRecPapercut() throws JposException {
    return getBooleanProperty("CapRecPapercut", capRecPapercut, true, false, false);
  }

  public final boolean getCapRecPresent() throws JposException {
    return getBooleanProperty("CapRecPresent", capRecPresent, true, false, false);
  }

  public final boolean getCapRecRight90() throws JposException {
    return getBooleanProperty("CapRecRight90", capRecRight90, true, false, false);
  }

  public final boolean getCapRecRotate180() throws JposException {
    return getBooleanProperty("CapRecRotate180", capRecRotate180, true, false, false);
  }

  public final boolean getCapRecStamp() throws JposException {
    return getBooleanProperty("CapRecStamp", capRecStamp, true, false, false);
  }

  public final boolean getCapRecUnderline() throws JposException {
    return getBooleanProperty("CapRecUnderline", capRecUnderline, true, false, false);
  }

  public final boolean getCapSlp2Color() throws JposException {
    return getBooleanProperty("CapSlp2Color", capSlp2Color, true, false, false);
  }

  public final boolean getCapSlpBarCode() throws JposException {
    return getBooleanProperty("CapSlpBarCode", capSlpBarCode, true, false, false);
  }

  public final boolean getCapSlpBitmap() throws JposException {
    return getBooleanProperty("CapSlpBitmap", capSlpBitmap, true, false, false);
  }

  public final boolean getCapSlpBold() throws JposException {
    return getBooleanProperty("CapSlpBold", capSlpBold, true, false, false);
  }

  public final boolean getCapSlpBothSidesPrint() throws JposException {
    return getBooleanProperty("CapSlpBothSidesPrint", capSlpBothSidesPrint, true, false, false);
  }

  public final int getCapSlpCartridgeSensor() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapSlpCartridgeSensor", capSlpCartridgeSensor, getAsString_CapXXXCartridgeSensor(capSlpCartridgeSensor), true, false,
          false);
    } else {
      return getIntProperty("CapSlpCartridgeSensor", capSlpCartridgeSensor, true, false, false);
    }
  }

  public final int getCapSlpColor() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CapSlpColor", capSlpColor, getAsString_CapXXXColor(capSlpColor), true, false, false);
    } else {
      return getIntProperty("CapSlpColor", capSlpColor, true, false, false);
    }
  }

  public final boolean getCapSlpDhigh() throws JposException {
    return getBooleanProperty("CapSlpDhigh", capSlpDhigh, true, false, false);
  }

  public final boolean getCapSlpDwide() throws JposException {
    return getBooleanProperty("CapSlpDwide", capSlpDwide, true, false, false);
  }

  public final boolean getCapSlpDwideDhigh() throws JposException {
    return getBooleanProperty("CapSlpDwideDhigh", capSlpDwideDhigh, true, false, false);
  }

  public final boolean getCapSlpEmptySensor() throws JposException {
    return getBooleanProperty("CapSlpEmptySensor", capSlpEmptySensor, true, false, false);
  }

  public final boolean getCapSlpFullslip() throws JposException {
    return getBooleanProperty("CapSlpFullslip", capSlpFullslip, true, false, false);
  }

  public final boolean getCapSlpItalic() throws JposException {
    return getBooleanProperty("CapSlpItalic", capSlpItalic, true, false, false);
  }

  public final boolean getCapSlpLeft90() throws JposException {
    return getBooleanProperty("CapSlpLeft90", capSlpLeft90, true, false, false);
  }

  public final boolean getCapSlpNearEndSensor() throws JposException {
    return getBooleanProperty("CapSlpNearEndSensor", capSlpNearEndSensor, true, false, false);
  }

  public final boolean getCapSlpPresent() throws JposException {
    return getBooleanProperty("CapSlpPresent", capSlpPresent, true, false, false);
  }

  public final boolean getCapSlpRight90() throws JposException {
    return getBooleanProperty("CapSlpRight90", capSlpRight90, true, false, false);
  }

  public final boolean getCapSlpRotate180() throws JposException {
    return getBooleanProperty("CapSlpRotate180", capSlpRotate180, true, false, false);
  }

  public final boolean getCapSlpUnderline() throws JposException {
    return getBooleanProperty("CapSlpUnderline", capSlpUnderline, true, false, false);
  }

  public final boolean getCapTransaction() throws JposException {
    return getBooleanProperty("CapTransaction", capTransaction, true, false, false);
  }

  public final int getCartridgeNotify() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("CartridgeNotify", cartridgeNotify, getAsString_CartridgeNotify(cartridgeNotify), true, false, false);
    } else {
      return getIntProperty("CartridgeNotify", cartridgeNotify, true, false, false);
    }
  }

  protected int internalGetCartridgeNotify() {
    // Lets a subclass see whether cartridge reports are wanted without going through the property
    // checks of getCartridgeNotify.
    return cartridgeNotify;
  }

  public final int getCharacterSet() throws JposException {
    // Not cached here: each read asks the subclass, since setCharacterSet only forwards the
    // accepted value.
    return getIntProperty("CharacterSet", doGetCharacterSet(), true, true, true);
  }

  public final String getCharacterSetList() throws JposException {
    return getStringProperty("CharacterSetList", characterSetList, true, false, false);
  }

  public final boolean getCoverOpen() throws JposException {
    // putEvent writes CoverOpen on every accepted cover event, including repeats that are not
    // forwarded to the application.
    return getBooleanProperty("CoverOpen", coverOpen, true, true, true);
  }

  public final int getErrorLevel() throws JposException {
    // Starts at 1 from the constructor and afterwards holds the level copied from the last error
    // event.
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("ErrorLevel", errorLevel, getAsString_ErrorLevel(errorLevel), true, false, false);
    } else {
      return getIntProperty("ErrorLevel", errorLevel, true, false, false);
    }
  }

  public final int getErrorStation() throws JposException {
    // The trace uses the station names from getAsString_Station; the value is 0 until the first
    // error event.
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("ErrorStation", errorStation, getAsString_Station(errorStation), true, false, false);
    } else {
      return getIntProperty("ErrorStation", errorStation, true, false, false);
    }
  }

  public final String getErrorString() throws JposException {
    return getStringProperty("ErrorString", errorString, true, false, false);
  }

  public final boolean getFlagWhenIdle() throws JposException {
    return getBooleanProperty("FlagWhenIdle", flagWhenIdle, true, false, false);
  }

  public final String getFontTypefaceList() throws JposException {
    // Read from the subclass on every call; a null list becomes the empty string.
    return getStringProperty("FontTypefaceList", getNoneNullString(doGetFontTypefaceList()), true, false, false);
  }

  public final int getJrnCartridgeState() throws JposException {
    if (traceUserMethodIsOn()) {
      // PTR_CART_UNKNOWN after a disable until a journal cartridge event arrives while
      // CartridgeNotify is enabled.
      return getConstIntProperty("JrnCartridgeState", jrnCartridgeState, getAsString_XXXCartridgeState(jrnCartridgeState), true, true, true);
    } else {
      return getIntProperty("JrnCartridgeState", jrnCartridgeState, true, true, true);
    }
  }

  public final int getJrnCurrentCartridge() throws JposException {
    // Without a journal the subclass is not asked and PTR_COLOR_PRIMARY is reported.
    int val = capJrnPresent ? doGetJrnCurrentCartridge() : POSPrinterConst.PTR_COLOR_PRIMARY;
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("JrnCurrentCartridge", val, getAsString_XXXCurrentCartridge(val), true, true, true);
    } else {
      return getIntProperty("JrnCurrentCartridge", val, true, true, true);
    }
  }

  public final boolean getJrnEmpty() throws JposException {
    return getBooleanProperty("JrnEmpty", jrnEmpty, true, true, true);
  }

  public final boolean getJrnLetterQuality() throws JposException {
    return getBooleanProperty("JrnLetterQuality", jrnLetterQuality, true, true, true);
  }

  public final int getJrnLineChars() throws JposException {
    // LineChars is a character count, so unlike height, spacing and width it is returned without
    // MapMode conversion.
    return getIntProperty("JrnLineChars", doGetJrnLineChars(), true, true, true);
  }

  public final String getJrnLineCharsList() throws JposException {
    return getStringProperty("JrnLineCharsList", getNoneNullString(doGetJrnLineCharsList()), true, false, false);
  }

  public final int getJrnLineHeight() throws JposException {
    // The subclass reports dots and this converts them to the current MapMode with the journal
    // vertical DPI. Example: 24 dots at 180 DPI in PTR_MM_METRIC give (24*5080+180)/360 = 339
    // hundredths of a millimetre.
    return getIntProperty("JrnLineHeight", getMapModeMappedValue(doGetJrnLineHeight(), verticalDPIJrn), true, true, true);
  }

  public final int getJrnLineSpacing() throws JposException {
    return getIntProperty("JrnLineSpacing", getMapModeMappedValue(doGetJrnLineSpacing(), verticalDPIJrn), true, true, true);
  }

  public final int getJrnLineWidth() throws JposException {
    // Widths use the horizontal DPI, heights and spacings the vertical one.
    return getIntProperty("JrnLineWidth", getMapModeMappedValue(doGetJrnLineWidth(), horizontalDPIJrn), true, true, true);
  }

  public final boolean getJrnNearEnd() throws JposException {
    return getBooleanProperty("JrnNearEnd", jrnNearEnd, true, true, true);
  }

  public final boolean getMapCharacterSet() throws JposException {
    // Without the mapping capability the subclass is not asked and false is reported.
    return getBooleanProperty("MapCharacterSet", capMapCharacterSet ? doGetMapCharacterSet() : false, true, false, false);
  }

  public final int getMapMode() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("MapMode", mapMode, getAsString_MapMode(mapMode), true, false, false);
    } else {
      return getIntProperty("MapMode", mapMode, true, false, false);
    }
  }

  public final String getRecBarCodeRotationList() throws JposException {
    return getStringProperty("RecBarCodeRotationList", recBarCodeRotationList, true, false, false);
  }

  public final String getRecBitmapRotationList() throws JposException {
    return getStringProperty("RecBitmapRotationList", recBitmapRotationList, true, false, false);
  }

  public final int getRecCartridgeState() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("RecCartridgeState", recCartridgeState, getAsString_XXXCartridgeState(recCartridgeState), true, true, true);
    } else {
      return getIntProperty("RecCartridgeState", recCartridgeState, true, true, true);
    }
  }

  public final int getRecCurrentCartridge() throws JposException {
    int val = capRecPresent ? doGetRecCurrentCartridge() : POSPrinterConst.PTR_COLOR_PRIMARY;
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("RecCurrentCartridge", val, getAsString_XXXCurrentCartridge(val), true, true, true);
    } else {
      return getIntProperty("RecCurrentCartridge", val, true, true, true);
    }
  }

  public final boolean getRecEmpty() throws JposException {
    return getBooleanProperty("RecEmpty", recEmpty, true, true, true);
  }

  public final boolean getRecLetterQuality() throws JposException {
    return getBooleanProperty("RecLetterQuality", recLetterQuality, true, true, true);
  }

  public final int getRecLineChars() throws JposException {
    return getIntProperty("RecLineChars", doGetRecLineChars(), true, true, true);
  }

  public final String getRecLineCharsList() throws JposException {
    return getStringProperty("RecLineCharsList", getNoneNullString(doGetRecLineCharsList()), true, false, false);
  }

  public final int getRecLineHeight() throws JposException {
    return getIntProperty("RecLineHeight", getMapModeMappedValue(doGetRecLineHeight(), verticalDPIRec), true, true, true);
  }

  public final int getRecLineSpacing() throws JposException {
    return getIntProperty("RecLineSpacing", getMapModeMappedValue(doGetRecLineSpacing(), verticalDPIRec), true, true, true);
  }

  public final int getRecLinesToPaperCut() throws JposException {
    // A count of lines, passed through without unit conversion.
    return getIntProperty("RecLinesToPaperCut", doGetRecLinesToPaperCut(), true, true, true);
  }

  public final int getRecLineWidth() throws JposException {
    return getIntProperty("RecLineWidth", getMapModeMappedValue(doGetRecLineWidth(), horizontalDPIRec), true, true, true);
  }

  public final boolean getRecNearEnd() throws JposException {
    return getBooleanProperty("RecNearEnd", recNearEnd, true, true, true);
  }

  public final int getRecSidewaysMaxChars() throws JposException {
    // Without either sideways rotation the subclass is not asked and 0 is reported; the same rule
    // holds for the line limit below.
    return getIntProperty("RecSidewaysMaxChars", capRecLeft90 || capRecRight90 ? doGetRecSidewaysMaxChars() : 0, true, true, true);
  }

  public final int getRecSidewaysMaxLines() throws JposException {
    return getIntProperty("RecSidewaysMaxLines", capRecLeft90 || capRecRight90 ? doGetRecSidewaysMaxLines() : 0, true, true, true);
  }

  public final int getRotateSpecial() throws JposException {
    // The trace names the rotation; the value is what setRotateSpecial last stored, or 1 after an
    // open.
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("RotateSpecial", rotateSpecial, getAsString_Rotation(rotateSpecial), true, false, false);
    } else {
      return getIntProperty("RotateSpecial", rotateSpecial, true, false, false);
    }
  }

  public final String getSlpBarCodeRotationList() throws JposException {
    return getStringProperty("SlpBarCodeRotationList", slpBarCodeRotationList, true, false, false);
  }

  public final String getSlpBitmapRotationList() throws JposException {
    return getStringProperty("SlpBitmapRotationList", slpBitmapRotationList, true, false, false);
  }

  public final int getSlpCartridgeState() throws JposException {
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("SlpCartridgeState", slpCartridgeState, getAsString_XXXCartridgeState(slpCartridgeState), true, true, true);
    } else {
      return getIntProperty("SlpCartridgeState", slpCartridgeState, true, true, true);
    }
  }

  public final int getSlpCurrentCartridge() throws JposException {
    int val = capSlpPresent ? doGetSlpCurrentCartridge() : POSPrinterConst.PTR_COLOR_PRIMARY;
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("SlpCurrentCartridge", val, getAsString_XXXCurrentCartridge(val), true, true, true);
    } else {
      return getIntProperty("SlpCurrentCartridge", val, true, true, true);
    }
  }

  public final boolean getSlpEmpty() throws JposException {
    return getBooleanProperty("SlpEmpty", slpEmpty, true, true, true);
  }

  public final boolean getSlpLetterQuality() throws JposException {
    return getBooleanProperty("SlpLetterQuality", slpLetterQuality, true, true, true);
  }

  public final int getSlpLineChars() throws JposException {
    return getIntProperty("SlpLineChars", doGetSlpLineChars(), true, true, true);
  }

  public final String getSlpLineCharsList() throws JposException {
    return getStringProperty("SlpLineCharsList", getNoneNullString(doGetSlpLineCharsList()), true, false, false);
  }

  public final int getSlpLineHeight() throws JposException {
    return getIntProperty("SlpLineHeight", getMapModeMappedValue(doGetSlpLineHeight(), verticalDPISlp), true, true, true);
  }

  public final int getSlpLinesNearEndToEnd() throws JposException {
    // A count of lines, passed through without unit conversion.
    return getIntProperty("SlpLinesNearEndToEnd", doGetSlpLinesNearEndToEnd(), true, true, true);
  }

  public final int getSlpLineSpacing() throws JposException {
    return getIntProperty("SlpLineSpacing", getMapModeMappedValue(doGetSlpLineSpacing(), verticalDPISlp), true, true, true);
  }

  public final int getSlpLineWidth() throws JposException {
    return getIntProperty("SlpLineWidth", getMapModeMappedValue(doGetSlpLineWidth(), horizontalDPISlp), true, true, true);
  }

  public final int getSlpMaxLines() throws JposException {
    // A full-slip printer reports 0 without asking the subclass; otherwise the subclass supplies
    // the limit.
    return getIntProperty("SlpMaxLines", capSlpFullslip ? 0 : doGetSlpMaxLines(), true, true, true);
  }

  public final boolean getSlpNearEnd() throws JposException {
    return getBooleanProperty("SlpNearEnd", slpNearEnd, true, true, true);
  }

  public final int getSlpPrintSide() throws JposException {
    // PTR_PS_UNKNOWN after endRemoval, SIDE1 after endInsertion, and afterwards whatever
    // changePrintSide set.
    if (traceUserMethodIsOn()) {
      return getConstIntProperty("SlpPrintSide", slpPrintSide, getAsString_SlpPrintSide(slpPrintSide), true, true, true);
    } else {
      return getIntProperty("SlpPrintSide", slpPrintSide, true, true, true);
    }
  }

  public final int getSlpSidewaysMaxChars() throws JposException {
    return getIntProperty("SlpSidewaysMaxChars", capSlpLeft90 || capSlpRight90 ? doGetSlpSidewaysMaxChars() : 0, true, true, true);
  }

  public final int getSlpSidewaysMaxLines() throws JposException {
    return getIntProperty("SlpSidewaysMaxLines", capSlpLeft90 || capSlpRight90 ? doGetSlpSidewaysMaxLines() : 0, true, true, true);
  }

  /**
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   * public setter
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   */

  public final void setAsyncMode(boolean newValue) throws JposException {
    if (traceUserMethodIsOn()) {
      traceUserMethod("setAsyncMode(" + newValue + ") called");
    }
    try {
      checkOpenedClaimedEnabled(true, false, false);
    } catch (JposException je) {
      traceAndThrowJposException(je, "setAsyncMode(): ");
    }
    // Only stored; the next output call passes the value to its doXXX method as the async
    // argument.
    asyncMode = newValue;
    if (traceUserMethodIsOn()) {
      traceUserMethod("setAsyncMode() returns");
    }
  }

  public final void setCartridgeNotify(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setCartridgeNotify(" + getAsString_CartridgeNotify(newValue) + ") called");
      }
      checkOpenedClaimedEnabled(true, false, false);

      // CartridgeNotify must not change while enabled, because the enable handshake and putEvent's
      // cartridge filtering both depend on its value.
      if (internalGetDeviceEnabled()) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "may only be called while device is not enabled");
      }
      if (newValue == POSPrinterConst.PTR_CN_ENABLED || newValue == POSPrinterConst.PTR_CN_DISABLED) {
        // Enabling needs at least one station with a cartridge sensor. Absent stations have mask
        // 0, so a receipt sensor alone is enough even though journal and slip have none; disabling
        // is always accepted.
        if (capJrnCartridgeSensor == 0 && capRecCartridgeSensor == 0 && capSlpCartridgeSensor == 0 && newValue == POSPrinterConst.PTR_CN_ENABLED) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "cartridge notification is not supported");
        }
        cartridgeNotify = newValue;
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter");
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setCartridgeNotify() returns.");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setCartridgeNotify(): ");
    }
  }

  public final void setCharacterSet(int newValue) throws JposException {
    if (traceUserMethodIsOn()) {
      traceUserMethod("setCharacterSet(" + newValue + ") called");
    }
    try {
      checkOpenedClaimedEnabled(true, true, true);

      // Parses CharacterSetList into integers and accepts only an exact member. Example: with the
      // list 101,102 the value 102 is forwarded to the subclass and 103 fails; if the parse yields
      // null, no value matches.
      int[] supportedCharacterSets = StringHelper.getIntArrayFromCommaSeparatedString(characterSetList);
      if (supportedCharacterSets != null) {
        for (int i = 0; i < supportedCharacterSets.length; i++) {
          if (supportedCharacterSets[i] == newValue) {
            // found the requested character set inside the character set list.
            doSetCharacterSet(newValue);
            if (traceUserMethodIsOn()) {
              traceUserMethod("setCharacterSet() returns.");
            }
            return;
          }
        }
      }
      // character set was not found inside the character set list.
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "character set not in CharacterSetList");
    } catch (JposException je) {
      traceAndThrowJposException(je, "setCharacterSet(): ");
    }
  }

  public final void setFlagWhenIdle(boolean newValue) throws JposException {
    if (traceUserMethodIsOn()) {
      traceUserMethod("setFlagWhenIdle(" + newValue + ") called");
    }
    try {
      checkOpenedClaimedEnabled(true, false, false);
    } catch (JposException je) {
      traceAndThrowJposException(je, "setFlagWhenIdle(): ");
    }
    // With newValue true and the device already idle, the IDLE event is queued at once and the
    // property stays false; otherwise the value is stored until postStatusUpdateEvent clears it
    // when an IDLE event is delivered.
    if (newValue == true && isStateIdle()) {
      // immediately fire the flagged event
      putEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_IDLE), null);
    } else {
      // otherwise remember the requested value
      flagWhenIdle = newValue;
    }
    if (traceUserMethodIsOn()) {
      traceUserMethod("setFlagWhenIdle() returns");
    }
  }

  public final void setMapCharacterSet(boolean newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setMapCharacterSet(" + newValue + ") called");
      }
      checkOpenedClaimedEnabled(true, false, false);
      // Turning mapping off is always forwarded, turning it on needs the capability. The value is
      // not cached; getMapCharacterSet asks the subclass.
      if (newValue == true && capMapCharacterSet == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "character mapping is not supported");
      }
      doSetMapCharacterSet(newValue);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setMapCharacterSet() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setMapCharacterSet(): ");
    }
  }

  public final void setMapMode(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setMapMode( " + getAsString_MapMode(newValue) + " ) called");
      }
      checkOpenedClaimedEnabled(true, false, false);

      // Only the unit changes. Stored dimensions stay in dots in the subclass and are converted on
      // the next get or set, so no value is rounded by switching units.
      if (newValue == POSPrinterConst.PTR_MM_DOTS || newValue == POSPrinterConst.PTR_MM_ENGLISH || newValue == POSPrinterConst.PTR_MM_METRIC
          || newValue == POSPrinterConst.PTR_MM_TWIPS) {
        mapMode = newValue;
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'mapMode'");
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setMapMode() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setMapMode(): ");
    }
  }

  public final void setRotateSpecial(int newValue) throws JposException {
    if (traceUserMethodIsOn()) {
      traceUserMethod("setRotateSpecial(" + getAsString_Rotation(newValue) + ") called");
    }
    try {
      checkOpenedClaimedEnabled(true, false, false);

      // Barcode rotation needs a receipt or slip station with barcode support; the journal is not
      // considered.
      if (capRecPresent == false && capSlpPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "neither receipt nor slip station exist");
      }

      if ((capRecBarCode == false) && (capSlpBarCode == false)) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "neither receipt nor slip station supports barcode printing");
      }

      String stringToBeFound = null;

      switch (newValue) {
      case POSPrinterConst.PTR_RP_NORMAL: // supported
        break;
      case POSPrinterConst.PTR_RP_RIGHT90: // supported, but must be supported by any capability
        stringToBeFound = "R90";
        break;
      case POSPrinterConst.PTR_RP_LEFT90: // supported, but must be supported by any capability
        stringToBeFound = "L90";
        break;
      case POSPrinterConst.PTR_RP_ROTATE180: // supported, but must be supported by any capability
        stringToBeFound = "180";
        break;
      default: // not supported
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'rotateSpecial'");
      }
      if (stringToBeFound != null) {
        // Substring tests against the normalized lists, and a rotation found in either station's
        // list is accepted. PTR_RP_NORMAL skips this test, but printBarCode later demands an exact
        // 0 token in the list of the station it prints on, so a receipt list of just R90 accepts
        // NORMAL here and then rejects printBarCode on the receipt.
        if (recBarCodeRotationList.indexOf(stringToBeFound) < 0 && slpBarCodeRotationList.indexOf(stringToBeFound) < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified rotation is not supported");
        }
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setRotateSpecial(): ");
    }
    rotateSpecial = newValue;
    if (traceUserMethodIsOn()) {
      traceUserMethod("setRotateSpecial() returns.");
    }
  }

  public final void setJrnLineChars(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLineChars(" + newValue + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);

      // Only the upper bound comes from the list, so values between list entries pass. Example:
      // with list 42,56 the value 50 passes and 57 fails; the subclass decides what 50 becomes and
      // returns it, which is used only in the trace.
      if (capJrnPresent) {
        if (newValue < 1) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
        }
        // The list is fetched again on every call; an empty or null list gives a maximum of 0, so
        // every value is rejected.
        if (newValue > getMaxIntValueFromCommaSeparatedList(doGetJrnLineCharsList())) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter, value exceeds maximum supported value");
        }
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
      }
      int v = doSetJrnLineChars(newValue);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLineChars() returns, set to " + v);
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setJrnLineChars(): ");
    }
  }

  public final void setJrnLineHeight(int height) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLineHeight(" + height + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capJrnPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
      }
      // Zero is allowed; negative values are rejected before conversion.
      if (height < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "setJrnLineHeight(): illegal parameter");
      }
      // Converted from MapMode to dots with the journal vertical DPI. Example: PTR_MM_ENGLISH 125
      // at 203 DPI gives (125*203+500)/1000 = 25 dots. The value the subclass returns is not used.
      int heightDots = getMapModeDotsValue(height, verticalDPIJrn);
      doSetJrnLineHeight(heightDots);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLineHeight() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setJrnLineHeight(): ");
    }
  }

  public final void setJrnLineSpacing(int spacing) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLineSpacing(" + spacing + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capJrnPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
      }
      if (spacing < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
      }
      // Same conversion as for the height, with the journal vertical DPI; the subclass result is
      // discarded here as well.
      int spacingDots = getMapModeDotsValue(spacing, verticalDPIJrn);
      doSetJrnLineSpacing(spacingDots);

      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLineSpacing() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setJrnLineSpacing(): ");
    }
  }

  public final void setJrnLetterQuality(boolean newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLetterQuality(" + newValue + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capJrnPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
      }
      // The subclass is called only on a change, and the cached property is updated only after it
      // returns normally, so a failing call keeps the old value.
      if (jrnLetterQuality != newValue) {
        doSetJrnLetterQuality(newValue);
        jrnLetterQuality = newValue;
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnLetterQuality() returns.");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setJrnLetterQuality(): ");
    }
  }

  public final void setJrnCurrentCartridge(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnCurrentCartridge(" + getAsString_XXXCurrentCartridge(newValue) + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capJrnPresent == false) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist"));
      }

      // Only a single color constant is accepted, not a combination; a value with two color bits
      // set falls to invalid parameter.
      if (newValue == POSPrinterConst.PTR_COLOR_PRIMARY || newValue == POSPrinterConst.PTR_COLOR_CUSTOM1 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM2
          || newValue == POSPrinterConst.PTR_COLOR_CUSTOM3 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM4 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM5
          || newValue == POSPrinterConst.PTR_COLOR_CUSTOM6 || newValue == POSPrinterConst.PTR_COLOR_CYAN || newValue == POSPrinterConst.PTR_COLOR_MAGENTA
          || newValue == POSPrinterConst.PTR_COLOR_YELLOW) {
        // The cartridge must also be a bit of CapJrnColor. PTR_COLOR_PRIMARY always passes because
        // open adds it to the mask, and both failures use JPOS_E_DISABLED rather than
        // JPOS_E_ILLEGAL.
        if ((capJrnColor & newValue) == 0) {
          throw new JposException(JposConst.JPOS_E_DISABLED, "specified cartridge not supported");
        }
        // Not cached; getJrnCurrentCartridge asks the subclass again.
        doSetJrnCurrentCartridge(newValue);
      } else {
        throw new JposException(JposConst.JPOS_E_DISABLED, "invalid parameter");
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setJrnCurrentCartridge() returns.");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setJrnCurrentCartridge(): ");
    }
  }

  public final void setRecLineChars(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLineChars(" + newValue + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);

      if (capRecPresent) {
        if (newValue < 1) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
        }
        // Example: with list 30,40 the value 35 reaches the subclass and 41 is rejected; the
        // subclass result is only traced.
        if (newValue > getMaxIntValueFromCommaSeparatedList(doGetRecLineCharsList())) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter, value exceeds maximum supported value");
        }
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
      }
      int v = doSetRecLineChars(newValue);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLineChars() returns, set to " + v);
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setRecLineChars(): ");
    }
  }

  public final void setRecLineHeight(int height) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLineHeight(" + height + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capRecPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
      }
      if (height < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
      }
      // Receipt heights use verticalDPIRec. Example: PTR_MM_TWIPS 240 at 180 DPI becomes
      // (240*180+720)/1440 = 30 dots.
      int heightDots = getMapModeDotsValue(height, verticalDPIRec);
      doSetRecLineHeight(heightDots);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLineHeight() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setRecLineHeight(): ");
    }
  }

  public final void setRecLineSpacing(int spacing) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLineSpacing(" + spacing + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capRecPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
      }
      if (spacing < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
      }
      // Example: PTR_MM_METRIC 300 at 200 DPI becomes (300*200+1270)/2540 = 24 dots.
      int spacingDots = getMapModeDotsValue(spacing, verticalDPIRec);
      doSetRecLineSpacing(spacingDots);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLineSpacing() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setRecLineSpacing(): ");
    }
  }

  public final void setRecLetterQuality(boolean newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLetterQuality(" + newValue + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capRecPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
      }
      // As for the journal, the subclass runs only on a change and the property follows only after
      // it returns normally.
      if (recLetterQuality != newValue) {
        doSetRecLetterQuality(newValue);
        recLetterQuality = newValue;
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecLetterQuality() returns.");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setRecLetterQuality(): ");
    }
  }

  public final void setRecCurrentCartridge(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecCurrentCartridge(" + getAsString_XXXCurrentCartridge(newValue) + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capRecPresent == false) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist"));
      }
      if (newValue == POSPrinterConst.PTR_COLOR_PRIMARY || newValue == POSPrinterConst.PTR_COLOR_CUSTOM1 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM2
          || newValue == POSPrinterConst.PTR_COLOR_CUSTOM3 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM4 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM5
          || newValue == POSPrinterConst.PTR_COLOR_CUSTOM6 || newValue == POSPrinterConst.PTR_COLOR_CYAN || newValue == POSPrinterConst.PTR_COLOR_MAGENTA
          || newValue == POSPrinterConst.PTR_COLOR_YELLOW) {
        // Needs a single color bit present in CapRecColor; PTR_COLOR_PRIMARY always passes on a
        // present receipt.
        if ((capRecColor & newValue) == 0) {
          throw new JposException(JposConst.JPOS_E_DISABLED, "specified cartridge not supported");
        }
        // Not cached; getRecCurrentCartridge reads it back from the subclass.
        doSetRecCurrentCartridge(newValue);
      } else {
        throw new JposException(JposConst.JPOS_E_DISABLED, "invalid parameter");
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setRecCurrentCartridge() returns.");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setRecCurrentCartridge(): ");
    }
  }

  public final void setSlpLineChars(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLineChars(" + newValue + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);

      if (capSlpPresent) {
        if (newValue < 1) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
        }
        // The maximum of the slip list bounds the value; an empty list rejects everything.
        if (newValue > getMaxIntValueFromCommaSeparatedList(doGetSlpLineCharsList())) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter, value exceeds maximum supported value");
        }
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
      }
      int v = doSetSlpLineChars(newValue);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLineChars() returns, set to " + v);
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setSlpLineChars(): ");
    }
  }

  public final void setSlpLineHeight(int height) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLineHeight(" + height + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capSlpPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
      }
      if (height < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
      }
      // Slip heights use verticalDPISlp; a slip DPI of 0 turns every height into 0 dots before the
      // subclass sees it.
      int heightDots = getMapModeDotsValue(height, verticalDPISlp);
      doSetSlpLineHeight(heightDots);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLineHeight() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setSlpLineHeight(): ");
    }
  }

  public final void setSlpLineSpacing(int spacing) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLineSpacing(" + spacing + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capSlpPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
      }
      if (spacing < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter");
      }
      // Converted with the slip vertical DPI; the subclass result is discarded.
      int spacingDots = getMapModeDotsValue(spacing, verticalDPISlp);
      doSetSlpLineSpacing(spacingDots);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLineSpacing() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setSlpLineSpacing(): ");
    }
  }

  public final void setSlpLetterQuality(boolean newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLetterQuality(" + newValue + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capSlpPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
      }
      // The subclass runs only on a change; the property follows only after it returns normally.
      if (slpLetterQuality != newValue) {
        doSetSlpLetterQuality(newValue);
        slpLetterQuality = newValue;
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpLetterQuality() returns.");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setSlpLetterQuality(): ");
    }
  }

  public final void setSlpCurrentCartridge(int newValue) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpCurrentCartridge(" + getAsString_XXXCurrentCartridge(newValue) + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capSlpPresent == false) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist"));
      }
      if (newValue == POSPrinterConst.PTR_COLOR_PRIMARY || newValue == POSPrinterConst.PTR_COLOR_CUSTOM1 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM2
          || newValue == POSPrinterConst.PTR_COLOR_CUSTOM3 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM4 || newValue == POSPrinterConst.PTR_COLOR_CUSTOM5
          || newValue == POSPrinterConst.PTR_COLOR_CUSTOM6 || newValue == POSPrinterConst.PTR_COLOR_CYAN || newValue == POSPrinterConst.PTR_COLOR_MAGENTA
          || newValue == POSPrinterConst.PTR_COLOR_YELLOW) {
        // Needs a single color bit present in CapSlpColor; both failure cases report
        // JPOS_E_DISABLED.
        if ((capSlpColor & newValue) == 0) {
          throw new JposException(JposConst.JPOS_E_DISABLED, "specified cartridge not supported");
        }
        doSetSlpCurrentCartridge(newValue);
      } else {
        throw new JposException(JposConst.JPOS_E_DISABLED, "invalid parameter");
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setSlpCurrentCartridge() returns.");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setSlpCurrentCartridge(): ");
    }
  }

  /**
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   * public events, handling their postings and exceptions (inserting/sorting into queue)
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   */

  @Override
  protected final void preDataEvent(DataEvent e, Object additionalData) {
    // not supported by this device class
  }

  @Override
  protected final void postDataEvent(DataEvent e, Object additionalData) {
    // not supported by this device class
  }

  @Override
  protected final void preErrorEvent(ErrorEvent e, Object additionalData) {
    // Every ErrorEvent must be queued with an ErrorProperties as additional data; any other type
    // fails this cast, and null fails at getErrorLevel.
    ErrorProperties props = (ErrorProperties) additionalData;
    // Copies the validated error details into the ErrorLevel, ErrorStation and ErrorString
    // properties that the getters return.
    errorLevel = props.getErrorLevel();
    errorStation = props.getErrorStation();
    errorString = props.getErrorString();
  }

  @Override
  protected final void postErrorEvent(ErrorEvent e, Object additionalData) {
    // Hands the event to a thread blocked in putEvent(ErrorEvent) and wakes one waiter; if no
    // thread waits, the event simply stays in currentErrorEvent.
    synchronized (syncErrorEvent) {
      currentErrorEvent = e;
      syncErrorEvent.notify();
    }
  }

  @Override
  protected final void preDirectIOEvent(DirectIOEvent e, Object additionalData) {
    // nothing to do
  }

  @Override
  protected final void postDirectIOEvent(DirectIOEvent e, Object additionalData) {
    // nothing to do
  }

  @Override
  protected final void preOutputCompleteEvent(OutputCompleteEvent e, Object additionalData) {
    // nothing to do
  }

  protected final void pPostOutputCompleteEvent(OutputCompleteEvent e, Object additionalData) {
    // nothing to do
  }

  @Override
  protected final void preStatusUpdateEvent(StatusUpdateEvent e, Object additionalData) {
    // nothing to do
  }

  @Override
  protected final void postStatusUpdateEvent(StatusUpdateEvent e, Object additionalData) {
    // Delivering an IDLE event ends a pending FlagWhenIdle request, so the property reads false
    // afterwards.
    if (e.getStatus() == POSPrinterConst.PTR_SUE_IDLE) {
      flagWhenIdle = false;
    }
  }

  /**
   * Monitor and hand-over slot shared by putEvent(ErrorEvent), postErrorEvent and the disable
   * branch of specificSetDeviceEnabled.
   */
  private Object syncErrorEvent = new Object();
  private ErrorEvent currentErrorEvent = null;

  /**
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * SECTION: Internal methods
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * Internal helper functions.
   */

  /**
   * Blocking variant of putEvent for error events. Waits until postErrorEvent() has been called (or the device gets
   * disabled) and returns the error event delivered there.
   */
  protected final ErrorEvent putEvent(ErrorEvent e, Object additionalData) {
    // The lock is held while queuing; wait releases it so postErrorEvent can deliver from another
    // thread. If postErrorEvent has already filled the slot by the time queuing returns, the null
    // check skips the wait.
    synchronized (syncErrorEvent) {
      try {
        // queue the event, then wait for postErrorEvent() or disabling of the device
        currentErrorEvent = null;
        // The cast selects the general overload, which forwards error events to the base queue
        // without filtering.
        this.putEvent((JposEvent) e, additionalData);
        if (currentErrorEvent == null) {
          // Woken by postErrorEvent, or by notifyAll when the device is disabled, in which case
          // currentErrorEvent can still be null. An interrupt also ends the wait and the slot is
          // returned as it is.
          syncErrorEvent.wait();
        }
      } catch (InterruptedException e1) {
        // should never occur.
      }
      return currentErrorEvent;
    }
  }

  /**
   * Overwriting base class implementation to provide capability checks for the POSPrintService.
   */
  @Override
  protected final void putEvent(JposEvent e, Object additionalData) {
    // Routes by event type: direct I/O, error and output-complete events are forwarded, status
    // updates are filtered against the capabilities and tracked, and any other type is logged and
    // dropped.
    if (e instanceof DirectIOEvent) {
      String traceMsg = ""; // parameter is needed to trace on return also
      // The message is built only when debug logging is on; otherwise the return trace is passed
      // the empty string.
      if (logger.isDebugEnabled()) {
        DirectIOEvent event = (DirectIOEvent) e;
        traceMsg = "eventNumber=" + event.getEventNumber() + ", data=" + event.getData();
        logger.debug("putEvent(): DirectIOEvent (%s) called.", traceMsg);
      }
      super.putEvent(e, additionalData);
      logger.debug("putEvent(): DirectIOEvent (%s) returned.", traceMsg);
    } else if (e instanceof ErrorEvent) {
      String traceMsg = ""; // parameter is needed to trace on return also
      logger.debug("putEvent(): ErrorEvent(%s) called.", traceMsg);
      try {
        if (additionalData.getClass() != new ErrorProperties(POSPrinterConst.PTR_EL_NONE, 0, "").getClass()) {
          throw new Exception("???");
        }
      } catch (Exception e1) {
        // wrong type of additional data given in call,
        // programmatic error
      }
      // Error events are never filtered or deduplicated.
      super.putEvent(e, additionalData);
    } else if (e instanceof OutputCompleteEvent) {
      String traceMsg = ""; // parameter is needed to trace on return also
      if (logger.isDebugEnabled()) {
        OutputCompleteEvent event = (OutputCompleteEvent) e;
        traceMsg = "outputID=" + event.getOutputID();
        logger.debug("putEvent(): OutputCompleteEvent(outputID=%s) called.", traceMsg);
      }
      super.putEvent(e, additionalData);
      logger.debug("putEvent(): OutputCompleteEvent(outputID=%s) returned.", traceMsg);
    } else if (e instanceof StatusUpdateEvent) {
      int status = ((StatusUpdateEvent) e).getStatus();
      String traceMsg = ""; // parameter is needed to trace on return also
      if (logger.isDebugEnabled()) {
        // This switch only produces a readable name for the debug trace; the filtering below uses
        // its own switch on the same status.
        switch (status) {
        case POSPrinterConst.PTR_SUE_COVER_OPEN:
          traceMsg = "PTR_SUE_COVER_OPEN";
          break;
        case POSPrinterConst.PTR_SUE_COVER_OK:
          traceMsg = "PTR_SUE_COVER_OK";
          break;
        case POSPrinterConst.PTR_SUE_JRN_EMPTY:
          traceMsg = "PTR_SUE_JRN_EMPTY";
          break;
        case POSPrinterConst.PTR_SUE_JRN_NEAREMPTY:
          traceMsg = "PTR_SUE_JRN_NEAREMPTY";
          break;
        case POSPrinterConst.PTR_SUE_JRN_PAPEROK:
          traceMsg = "PTR_SUE_JRN_PAPEROK";
          break;
        case POSPrinterConst.PTR_SUE_REC_EMPTY:
          traceMsg = "PTR_SUE_REC_EMPTY";
          break;
        case POSPrinterConst.PTR_SUE_REC_NEAREMPTY:
          traceMsg = "PTR_SUE_REC_NEAREMPTY";
          break;
        case POSPrinterConst.PTR_SUE_REC_PAPEROK:
          traceMsg = "PTR_SUE_REC_PAPEROK";
          break;
        case POSPrinterConst.PTR_SUE_SLP_EMPTY:
          traceMsg = "PTR_SUE_SLP_EMPTY";
          break;
        case POSPrinterConst.PTR_SUE_SLP_NEAREMPTY:
          traceMsg = "PTR_SUE_SLP_NEAREMPTY";
          break;
        case POSPrinterConst.PTR_SUE_SLP_PAPEROK:
          traceMsg = "PTR_SUE_SLP_PAPEROK";
          break;
        case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY:
          traceMsg = "PTR_SUE_JRN_CARTRIDGE_EMPTY";
          break;
        case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY:
          traceMsg = "PTR_SUE_JRN_CARTRIDGE_NEAREMPTY";
          break;
        case POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING:
          traceMsg = "PTR_SUE_JRN_HEAD_CLEANING";
          break;
        case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_OK:
          traceMsg = "PTR_SUE_JRN_CARTRIDGE_OK";
          break;
        case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY:
          traceMsg = "PTR_SUE_REC_CARTRIDGE_EMPTY";
          break;
        case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY:
          traceMsg = "PTR_SUE_REC_CARTRIDGE_NEAREMPTY";
          break;
        case POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING:
          traceMsg = "PTR_SUE_REC_HEAD_CLEANING";
          break;
        case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_OK:
          traceMsg = "PTR_SUE_REC_CARTRIDGE_OK";
          break;
        case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY:
          traceMsg = "PTR_SUE_SLP_CARTRIDGE_EMPTY";
          break;
        case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY:
          traceMsg = "PTR_SUE_SLP_CARTRIDGE_NEAREMPTY";
          break;
        case POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING:
          traceMsg = "PTR_SUE_SLP_HEAD_CLEANING";
          break;
        case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_OK:
          traceMsg = "PTR_SUE_SLP_CARTRIDGE_OK";
          break;
        case POSPrinterConst.PTR_SUE_IDLE:
          traceMsg = "PTR_SUE_IDLE";
          break;
        case JposConst.JPOS_SUE_POWER_ONLINE:
          traceMsg = "JPOS_SUE_POWER_ONLINE";
          break;
        case JposConst.JPOS_SUE_POWER_OFF:
          traceMsg = "JPOS_SUE_POWER_OFF";
          break;
        case JposConst.JPOS_SUE_POWER_OFFLINE:
          traceMsg = "JPOS_SUE_POWER_OFFLINE";
          break;
        case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
          traceMsg = "JPOS_SUE_POWER_OFF_OFFLINE";
          break;
        default:
          traceMsg = "" + status + " (unknown value)";
          break;
        }
        logger.debug("putEvent(): StatusUpdateEvent (%s) called.", traceMsg);
      }

      switch (status) {
      case POSPrinterConst.PTR_SUE_COVER_OPEN:
      case POSPrinterConst.PTR_SUE_COVER_OK:
        // Cover events without a cover sensor are dropped with a warning, leaving CoverOpen
        // unchanged.
        if (capCoverSensor == false) {
          logger.warn("putEvent(): WARNING: received Cover-StatusUpdateEvent but capability is set to false!");
          return;
        }
        // CoverOpen is written before the duplicate check, so it is current even when the event is
        // not forwarded.
        coverOpen = (status == POSPrinterConst.PTR_SUE_COVER_OPEN);
        // Only a change from the last forwarded cover status creates a monitoring entry and
        // reaches the application. Example: COVER_OPEN, COVER_OPEN, COVER_OK forwards the first
        // and the third event.
        if (lastCoverStatus != status) {
          lastCoverStatus = status;
          addMonitoringEntry(2, status, 0, "printer cover is " + (status == POSPrinterConst.PTR_SUE_COVER_OPEN ? "open" : "ok"), "");
          super.putEvent(e, additionalData);
        }
        break;
      case POSPrinterConst.PTR_SUE_JRN_EMPTY:
      case POSPrinterConst.PTR_SUE_JRN_NEAREMPTY:
      case POSPrinterConst.PTR_SUE_JRN_PAPEROK:
        // A journal paper event is dropped when the journal is absent or when it reports a level
        // the station has no sensor for; PAPEROK passes for any present journal.
        if (capJrnPresent == false || (capJrnNearEndSensor == false && status == POSPrinterConst.PTR_SUE_JRN_NEAREMPTY)
            || (capJrnEmptySensor == false && status == POSPrinterConst.PTR_SUE_JRN_EMPTY)) {
          logger.warn("putEvent(): WARNING: received Journal Paper-StatusUpdateEvent but station or sensor does not exist!");
          return;
        }
        String sState = "";
        switch (status) {
        // EMPTY also sets near end, and each flag changes only if its own sensor exists, so a
        // journal with only an empty sensor leaves JrnNearEnd false.
        case POSPrinterConst.PTR_SUE_JRN_EMPTY:
          sState = "empty";
          if (capJrnEmptySensor) {
            jrnEmpty = true;
          }
          if (capJrnNearEndSensor) {
            jrnNearEnd = true;
          }
          break;
        // NEAREMPTY clears JrnEmpty and sets JrnNearEnd, each subject to its sensor.
        case POSPrinterConst.PTR_SUE_JRN_NEAREMPTY:
          sState = "near empty";
          if (capJrnEmptySensor) {
            jrnEmpty = false;
          }
          if (capJrnNearEndSensor) {
            jrnNearEnd = true;
          }
          break;
        case POSPrinterConst.PTR_SUE_JRN_PAPEROK:
          sState = "paper ok";
          if (capJrnEmptySensor) {
            jrnEmpty = false;
          }
          if (capJrnNearEndSensor) {
            jrnNearEnd = false;
          }
          break;
        }
        // The properties above are always updated; the event is forwarded and logged to monitoring
        // only when the code differs from the last forwarded journal paper status.
        if (lastJrnPaperStatus != status) {
          lastJrnPaperStatus = status;
          addMonitoringEntry(2, status, 0, "Journal paper status changed to " + sState, "");
          super.putEvent(e, additionalData);
        }
        break;
      case POSPrinterConst.PTR_SUE_REC_EMPTY:
      case POSPrinterConst.PTR_SUE_REC_NEAREMPTY:
      case POSPrinterConst.PTR_SUE_REC_PAPEROK:
        // Same filter for the receipt: REC_NEAREMPTY on a printer without a receipt near-end
        // sensor is dropped with a warning and changes nothing.
        if (capRecPresent == false || (capRecNearEndSensor == false && status == POSPrinterConst.PTR_SUE_REC_NEAREMPTY)
            || (capRecEmptySensor == false && status == POSPrinterConst.PTR_SUE_REC_EMPTY)) {
          logger.warn("putEvent(): WARNING: received Receipt Paper-StatusUpdateEvent but station or sensor does not exist!");
          return;
        }
        // sState was declared in the journal case; Java scopes it to the whole switch, so each
        // later case assigns it again before use.
        sState = "";
        switch (status) {
        case POSPrinterConst.PTR_SUE_REC_EMPTY:
          sState = "empty";
          if (capRecEmptySensor) {
            recEmpty = true;
          }
          if (capRecNearEndSensor) {
            recNearEnd = true;
          }
          break;
        case POSPrinterConst.PTR_SUE_REC_NEAREMPTY:
          sState = "near empty";
          if (capRecEmptySensor) {
            recEmpty = false;
          }
          if (capRecNearEndSensor) {
            recNearEnd = true;
          }
          break;
        case POSPrinterConst.PTR_SUE_REC_PAPEROK:
          sState = "paper ok";
          if (capRecEmptySensor) {
            recEmpty = false;
          }
          if (capRecNearEndSensor) {
            recNearEnd = false;
          }
          break;
        }
        // Same duplicate suppression as for the journal: RecEmpty and RecNearEnd are current, the
        // event is forwarded only on a change.
        if (lastRecPaperStatus != status) {
          lastRecPaperStatus = status;
          addMonitoringEntry(2, status, 0, "Receipt paper status changed to " + sState, "");
          super.putEvent(e, additionalData);
        }
        break;
      case POSPrinterConst.PTR_SUE_SLP_EMPTY:
      case POSPrinterConst.PTR_SUE_SLP_NEAREMPTY:
      case POSPrinterConst.PTR_SUE_SLP_PAPEROK:
        // Slip paper events follow the same presence and sensor filter.
        if (capSlpPresent == false || (capSlpNearEndSensor == false && status == POSPrinterConst.PTR_SUE_SLP_NEAREMPTY)
            || (capSlpEmptySensor == false && status == POSPrinterConst.PTR_SUE_SLP_EMPTY)) {
          logger.warn("putEvent(): WARNING: received Slip Paper-StatusUpdateEvent but station or sensor does not exist!");
          return;
        }
        sState = "";
        switch (status) {
        case POSPrinterConst.PTR_SUE_SLP_EMPTY:
          sState = "empty";
          if (capSlpEmptySensor) {
            slpEmpty = true;
          }
          if (capSlpNearEndSensor) {
            slpNearEnd = true;
          }
          break;
        case POSPrinterConst.PTR_SUE_SLP_NEAREMPTY:
          sState = "near empty";
          if (capSlpEmptySensor) {
            slpEmpty = false;
          }
          if (capSlpNearEndSensor) {
            slpNearEnd = true;
          }
          break;
        case POSPrinterConst.PTR_SUE_SLP_PAPEROK:
          sState = "paper ok";
          if (capSlpEmptySensor) {
            slpEmpty = false;
          }
          if (capSlpNearEndSensor) {
            slpNearEnd = false;
          }
          break;
        }
        if (lastSlpPaperStatus != status) {
          lastSlpPaperStatus = status;
          addMonitoringEntry(2, status, 0, "Slip paper status changed to " + sState, "");
          super.putEvent(e, additionalData);
        }
        break;
      case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY:
      case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY:
      case POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING:
      case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_OK:
        // Journal cartridge events need the journal, a nonzero sensor mask and the bit of the
        // reported condition; CARTRIDGE_OK only needs a nonzero mask.
        if (capJrnPresent == false || capJrnCartridgeSensor == 0
            || (status == POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY && (capJrnCartridgeSensor & POSPrinterConst.PTR_CART_EMPTY) == 0)
            || (status == POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY && (capJrnCartridgeSensor & POSPrinterConst.PTR_CART_NEAREND) == 0)
            || (status == POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING && (capJrnCartridgeSensor & POSPrinterConst.PTR_CART_CLEANING) == 0)) {
          logger.warn("putEvent(): WARNING: received Journal Cartridge-StatusUpdateEvent but station or sensor does not exist!");
          return;
        }
        // With CartridgeNotify disabled the event is dropped before JrnCartridgeState changes, so
        // the property is not updated either.
        if (cartridgeNotify == POSPrinterConst.PTR_CN_DISABLED) {
          return;
        }
        sState = "";
        switch (status) {
        case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY:
          sState = "empty";
          jrnCartridgeState = POSPrinterConst.PTR_CART_EMPTY;
          break;
        case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY:
          sState = "near empty";
          jrnCartridgeState = POSPrinterConst.PTR_CART_NEAREND;
          break;
        case POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING:
          sState = "cleaning";
          jrnCartridgeState = POSPrinterConst.PTR_CART_CLEANING;
          break;
        // Only CARTRIDGE_OK reaches default, so it maps to PTR_CART_OK.
        default:
          sState = "cartridge ok";
          jrnCartridgeState = POSPrinterConst.PTR_CART_OK;
          break;
        }
        // The state is always written, but only a change from the last forwarded cartridge status
        // is forwarded and logged to monitoring.
        if (lastJrnCartridgeStatus != status) {
          lastJrnCartridgeStatus = status;
          addMonitoringEntry(2, status, 0, "Journal cartridge status changed to " + sState, "");
          super.putEvent(e, additionalData);
        }
        break;
      case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY:
      case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY:
      case POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING:
      case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_OK:
        // Example: REC_HEAD_CLEANING is dropped with a warning unless capRecCartridgeSensor has
        // PTR_CART_CLEANING set.
        if (capRecPresent == false || capRecCartridgeSensor == 0
            || (status == POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY && (capRecCartridgeSensor & POSPrinterConst.PTR_CART_EMPTY) == 0)
            || (status == POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY && (capRecCartridgeSensor & POSPrinterConst.PTR_CART_NEAREND) == 0)
            || (status == POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING && (capRecCartridgeSensor & POSPrinterConst.PTR_CART_CLEANING) == 0)) {
          logger.warn("putEvent(): WARNING: received Receipt Cartridge-StatusUpdateEvent but station or sensor does not exist!");
          return;
        }
        // Receipt cartridge events are also silent while CartridgeNotify is disabled, and
        // RecCartridgeState stays as it was.
        if (cartridgeNotify == POSPrinterConst.PTR_CN_DISABLED) {
          return;
        }
        sState = "";
        switch (status) {
        case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY:
          sState = "empty";
          recCartridgeState = POSPrinterConst.PTR_CART_EMPTY;
          break;
        case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY:
          sState = "near empty";
          recCartridgeState = POSPrinterConst.PTR_CART_NEAREND;
          break;
        case POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING:
          sState = "cleaning";
          recCartridgeState = POSPrinterConst.PTR_CART_CLEANING;
          break;
        default:
          sState = "cartridge ok";
          recCartridgeState = POSPrinterConst.PTR_CART_OK;
          break;
        }
        if (lastRecCartridgeStatus != status) {
          lastRecCartridgeStatus = status;
          addMonitoringEntry(2, status, 0, "Receipt cartridge status changed to " + sState, "");
          super.putEvent(e, additionalData);
        }
        break;
      case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY:
      case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY:
      case POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING:
      case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_OK:
        // Slip cartridge events need the slip, a nonzero mask and the bit of the reported
        // condition.
        if (capSlpPresent == false || capSlpCartridgeSensor == 0
            || (status == POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY && (capSlpCartridgeSensor & POSPrinterConst.PTR_CART_EMPTY) == 0)
            || (status == POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY && (capSlpCartridgeSensor & POSPrinterConst.PTR_CART_NEAREND) == 0)
            || (status == POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING && (capSlpCartridgeSensor & POSPrinterConst.PTR_CART_CLEANING) == 0)) {
          logger.warn("putEvent(): WARNING: received Slip Cartridge-StatusUpdateEvent but station or sensor does not exist!");
          return;
        }
        if (cartridgeNotify == POSPrinterConst.PTR_CN_DISABLED) {
          return;
        }
        sState = "";
        switch (status) {
        case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY:
          sState = "empty";
          slpCartridgeState = POSPrinterConst.PTR_CART_EMPTY;
          break;
        case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY:
          sState = "near empty";
          slpCartridgeState = POSPrinterConst.PTR_CART_NEAREND;
          break;
        case POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING:
          sState = "cleaning";
          slpCartridgeState = POSPrinterConst.PTR_CART_CLEANING;
          break;
        default:
          sState = "cartridge ok";
          slpCartridgeState = POSPrinterConst.PTR_CART_OK;
          break;
        }
        if (lastSlpCartridgeStatus != status) {
          lastSlpCartridgeStatus = status;
          addMonitoringEntry(2, status, 0, "Slip cartridge status changed to " + sState, "");
          super.putEvent(e, additionalData);
        }
        break;
      case POSPrinterConst.PTR_SUE_IDLE:
        // this idle notification is always posted, and is NOT controlled by the "flagWhenIdle"
        // property.
        super.putEvent(e, additionalData);
        break;
      // Power events are forwarded every time, without state or duplicate tracking.
      case JposConst.JPOS_SUE_POWER_ONLINE:
      case JposConst.JPOS_SUE_POWER_OFF:
      case JposConst.JPOS_SUE_POWER_OFFLINE:
      case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
        super.putEvent(e, additionalData);
        break;
      // Unknown status codes are dropped, so the return trace below is not logged for them.
      default:
        logger.warn("putEvent(): WARNING unknown StatusUpdateEvent ignored");
        return;
      }
      logger.debug("putEvent(): StatusUpdateEvent (%s) returned.", traceMsg);
    } else {
      // Events of any other JposEvent type, such as DataEvent, are discarded with a warning.
      logger.warn("putEvent(): WARNING unknown Event ignored");
    }
  }

  // Errors coded into error events
  protected class ErrorProperties {
    /**
     * Inner, non-static class: the constructor reads the outer station presence flags, so before
     * the first open all stations count as absent and only PTR_EL_NONE can be built.
     */
    private int errorLevel = 0;
    private int errorStation = 0;
    private String errorString = "";

    /**
     * PTR_EL_NONE ignores station and string and stores 0 and the empty string. RECOVERABLE and
     * FATAL need a station that fits the present stations and a non-null string; any other level
     * throws. For two-station values one present station is enough, so PTR_S_JOURNAL_RECEIPT with
     * only a receipt passes.
     */
    public ErrorProperties(int level, int station, String string) throws Exception {
      if (level == POSPrinterConst.PTR_EL_NONE) {
        errorLevel = level;
        errorStation = 0;
        errorString = "";
      } else if (level == POSPrinterConst.PTR_EL_RECOVERABLE || level == POSPrinterConst.PTR_EL_FATAL) {
        errorLevel = level;
        switch (station) {
        case POSPrinterConst.PTR_S_JOURNAL:
          if (capJrnPresent == false) {
            throw new Exception("invalid parameter ErrorStation");
          }
          break;
        case POSPrinterConst.PTR_S_RECEIPT:
          if (capRecPresent == false) {
            throw new Exception("invalid parameter ErrorStation");
          }
          break;
        case POSPrinterConst.PTR_S_JOURNAL_RECEIPT:
        case POSPrinterConst.PTR_TWO_RECEIPT_JOURNAL:
          if (capJrnPresent == false && capRecPresent == false) {
            throw new Exception("invalid parameter ErrorStation");
          }
          break;
        case POSPrinterConst.PTR_S_SLIP:
          if (capSlpPresent == false) {
            throw new Exception("invalid parameter ErrorStation");
          }
          break;
        case POSPrinterConst.PTR_S_JOURNAL_SLIP:
        case POSPrinterConst.PTR_TWO_SLIP_JOURNAL:
          if (capJrnPresent == false && capSlpPresent == false) {
            throw new Exception("invalid parameter ErrorStation");
          }
          break;
        case POSPrinterConst.PTR_S_RECEIPT_SLIP:
        case POSPrinterConst.PTR_TWO_SLIP_RECEIPT:
          if (capSlpPresent == false && capRecPresent == false) {
            throw new Exception("invalid parameter ErrorStation");
          }
          break;
        default:
          throw new Exception("invalid parameter ErrorStation");
        }
        errorStation = station;
        // An empty string is accepted; only null is rejected.
        if (string == null) {
          throw new Exception("invalid parameter ErrorString");
        }
        errorString = string;
      } else {
        throw new Exception("invalid parameter ErrorLevel");
      }
    }

    @Override
    public String toString() {
      // Symbolic names are used for level and station; unknown values appear as numbers.
      return "ErrorProperties(level=" + getAsString_ErrorLevel(errorLevel) + ", station=" + getAsString_Station(errorStation) + ", string=\""
          + errorString + "\")";
    }

    public int getErrorLevel() {
      return errorLevel;
    }

    public int getErrorStation() {
      return errorStation;
    }

    public String getErrorString() {
      return errorString;
    }
  }

  // helper: return maximum integer that is part of a comma separated list
  private int getMaxIntValueFromCommaSeparatedList(String list) {
    // Starts at 0, so negative entries never win and an empty or null list yields 0. Example:
    // 42,56,35 yields 56.
    int max = 0;
    int[] supportedValues = StringHelper.getIntArrayFromCommaSeparatedString(list);
    if (supportedValues != null) {
      for (int i = 0; i < supportedValues.length; i++) {
        if (max < supportedValues[i]) {
          max = supportedValues[i];
        }
      }
    }
    return max;
  }

  // helper: given string may be null ==> then return empty string
  private String getNoneNullString(String s) {
    // Used for the strings fetched from the subclass so the string getters do not hand null to the
    // application.
    if (s == null) {
      return "";
    } else {
      return s;
    }
  }

  /**
   * These functions return string representations of given constants. This allows traces using symbolic values instead
   * of numbers. Unknown values are returned as plain numbers.
   */

  public final String getAsString_CartridgeNotify(int val) {
    String s = "";
    switch (val) {
    case POSPrinterConst.PTR_CN_DISABLED:
      s = "PTR_CN_DISABLED";
      break;
    case POSPrinterConst.PTR_CN_ENABLED:
      s = "PTR_CN_ENABLED";
      break;
    default:
      s = "" + val;
      break;
    }
    return s;
  }

  public final String getAsString_CapRecMarkFeed(int val) {
    String s = "";
    // CapRecMarkFeed is a bit mask, so each set flag is appended. Example: TO_CUTTER plus
    // TO_NEXT_TOF gives the number followed by ( PTR_MF_TO_CUTTER PTR_MF_TO_NEXT_TOF ), and a
    // value with none of the four bits prints as just the number.
    if ((val & POSPrinterConst.PTR_MF_TO_TAKEUP) != 0) {
      s += " PTR_MF_TO_TAKEUP";
    }
    if ((val & POSPrinterConst.PTR_MF_TO_CUTTER) != 0) {
      s += " PTR_MF_TO_CUTTER";
    }
    if ((val & POSPrinterConst.PTR_MF_TO_CURRENT_TOF) != 0) {
      s += " PTR_MF_TO_CURRENT_TOF";
    }
    if ((val & POSPrinterConst.PTR_MF_TO_NEXT_TOF) != 0) {
      s += " PTR_MF_TO_NEXT_TOF";
    }
    if (s.length() > 0) {
      s = val + " (" + s + " )";
    } else {
      s = "" + val;
    }
    return s;
  }

  public final String getAsString_MarkFeed(int value) {
    // Unlike getAsString_CapRecMarkFeed this maps a single markFeed type, so a combination of
    // flags prints as a number.
    switch (value) {
    case POSPrinterConst.PTR_MF_TO_TAKEUP:
      return "PTR_MF_TO_TAKEUP";
    case POSPrinterConst.PTR_MF_TO_CUTTER:
      return "PTR_MF_TO_CUTTER";
    case POSPrinterConst.PTR_MF_TO_CURRENT_TOF:
      return "PTR_MF_TO_CURRENT_TOF";
    case POSPrinterConst.PTR_MF_TO_NEXT_TOF:
      return "PTR_MF_TO_NEXT_TOF";
    default:
      return "" + value;
    }
  }

  public final String getAsString_Alignment(int value) {
    switch (value) {
    case POSPrinterConst.PTR_BC_RIGHT:
      return "PTR_BC_RIGHT";
    case POSPrinterConst.PTR_BC_CENTER:
      return "PTR_BC_CENTER";
    case POSPrinterConst.PTR_BC_LEFT:
      return "PTR_BC_LEFT";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  public final String getAsString_TextPosition(int value) {
    switch (value) {
    case POSPrinterConst.PTR_BC_TEXT_ABOVE:
      return "PTR_BC_TEXT_ABOVE";
    case POSPrinterConst.PTR_BC_TEXT_BELOW:
      return "PTR_BC_TEXT_BELOW";
    case POSPrinterConst.PTR_BC_TEXT_NONE:
      return "PTR_BC_TEXT_NONE";
    default:
      return "" + value;
    }
  }

  public final String getAsString_CapCharacterSet(int val) {
    String s = "";
    switch (val) {
    case POSPrinterConst.PTR_CCS_ALPHA:
      s = "PTR_CCS_ALPHA";
      break;
    case POSPrinterConst.PTR_CCS_ASCII:
      s = "PTR_CCS_ASCII";
      break;
    case POSPrinterConst.PTR_CCS_KANA:
      s = "PTR_CCS_KANA";
      break;
    case POSPrinterConst.PTR_CCS_KANJI:
      s = "PTR_CCS_KANJI";
      break;
    case POSPrinterConst.PTR_CCS_UNICODE:
      s = "PTR_CCS_UNICODE";
      break;
    default:
      s = "" + val;
      break;
    }
    return s;
  }

  private String getAsString_CapXXXCartridgeSensor(int value) {
    String s = "";
    // Bit mask rendering as for the mark feed capability: each defined sensor bit adds its name,
    // undefined bits show only in the leading number.
    if ((value & POSPrinterConst.PTR_CART_REMOVED) != 0) {
      s += " PTR_CART_REMOVED";
    }
    if ((value & POSPrinterConst.PTR_CART_EMPTY) != 0) {
      s += " PTR_CART_EMPTY";
    }
    if ((value & POSPrinterConst.PTR_CART_CLEANING) != 0) {
      s += " PTR_CART_CLEANING";
    }
    if ((value & POSPrinterConst.PTR_CART_NEAREND) != 0) {
      s += " PTR_CART_NEAREND";
    }
    if (s.length() > 0) {
      return value + " (" + s + " )";
    } else {
      return "" + value;
    }
  }

  private String getAsString_CapXXXColor(int value) {
    String s = "";
    // Same bit mask rendering for the color capability, including PTR_COLOR_FULL, which
    // setXXXCurrentCartridge does not accept as a cartridge.
    if ((value & POSPrinterConst.PTR_COLOR_PRIMARY) != 0) {
      s += " PTR_COLOR_PRIMARY";
    }
    if ((value & POSPrinterConst.PTR_COLOR_CUSTOM1) != 0) {
      s += " PTR_COLOR_CUSTOM1";
    }
    if ((value & POSPrinterConst.PTR_COLOR_CUSTOM2) != 0) {
      s += " PTR_COLOR_CUSTOM2";
    }
    if ((value & POSPrinterConst.PTR_COLOR_CUSTOM3) != 0) {
      s += " PTR_COLOR_CUSTOM3";
    }
    if ((value & POSPrinterConst.PTR_COLOR_CUSTOM4) != 0) {
      s += " PTR_COLOR_CUSTOM4";
    }
    if ((value & POSPrinterConst.PTR_COLOR_CUSTOM5) != 0) {
      s += " PTR_COLOR_CUSTOM5";
    }
    if ((value & POSPrinterConst.PTR_COLOR_CUSTOM6) != 0) {
      s += " PTR_COLOR_CUSTOM6";
    }
    if ((value & POSPrinterConst.PTR_COLOR_CYAN) != 0) {
      s += " PTR_COLOR_CYAN";
    }
    if ((value & POSPrinterConst.PTR_COLOR_MAGENTA) != 0) {
      s += " PTR_COLOR_MAGENTA";
    }
    if ((value & POSPrinterConst.PTR_COLOR_YELLOW) != 0) {
      s += " PTR_COLOR_YELLOW";
    }
    if ((value & POSPrinterConst.PTR_COLOR_FULL) != 0) {
      s += " PTR_COLOR_FULL";
    }
    if (s.length() > 0) {
      return value + " (" + s + " )";
    } else {
      return "" + value;
    }
  }

  private String getAsString_ErrorLevel(int value) {
    switch (value) {
    case POSPrinterConst.PTR_EL_FATAL:
      return "PTR_EL_FATAL";
    case POSPrinterConst.PTR_EL_NONE:
      return "PTR_EL_NONE";
    case POSPrinterConst.PTR_EL_RECOVERABLE:
      return "PTR_EL_RECOVERABLE";
    default:
      return "" + value;
    }
  }

  private String getAsString_TransactionControl(int value) {
    switch (value) {
    case POSPrinterConst.PTR_TP_NORMAL:
      return "PTR_TP_NORMAL";
    case POSPrinterConst.PTR_TP_TRANSACTION:
      return "PTR_TP_TRANSACTION";
    default:
      return "" + value;
    }
  }

  private String getAsString_Station(int value) {
    switch (value) {
    case POSPrinterConst.PTR_S_JOURNAL:
      return "PTR_S_JOURNAL";
    case POSPrinterConst.PTR_S_JOURNAL_RECEIPT:
      return "PTR_S_JOURNAL_RECEIPT";
    case POSPrinterConst.PTR_S_JOURNAL_SLIP:
      return "PTR_S_JOURNAL_SLIP";
    case POSPrinterConst.PTR_S_RECEIPT:
      return "PTR_S_RECEIPT";
    case POSPrinterConst.PTR_S_RECEIPT_SLIP:
      return "PTR_S_RECEIPT_SLIP";
    case POSPrinterConst.PTR_S_SLIP:
      return "PTR_S_SLIP";
    case POSPrinterConst.PTR_TWO_RECEIPT_JOURNAL:
      return "PTR_TWO_RECEIPT_JOURNAL";
    case POSPrinterConst.PTR_TWO_SLIP_JOURNAL:
      return "PTR_TWO_SLIP_JOURNAL";
    case POSPrinterConst.PTR_TWO_SLIP_RECEIPT:
      return "PTR_TWO_SLIP_RECEIPT";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  private String getAsString_BitmapWidth(int value) {
    switch (value) {
    case POSPrinterConst.PTR_BM_ASIS:
      return "PTR_BM_ASIS";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  private String getAsString_LogoLocation(int value) {
    switch (value) {
    case POSPrinterConst.PTR_L_BOTTOM:
      return "PTR_L_BOTTOM";
    case POSPrinterConst.PTR_L_TOP:
      return "PTR_L_TOP";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  private String getAsString_MapMode(int value) {
    switch (value) {
    case POSPrinterConst.PTR_MM_DOTS:
      return "PTR_MM_DOTS";
    case POSPrinterConst.PTR_MM_ENGLISH:
      return "PTR_MM_ENGLISH";
    case POSPrinterConst.PTR_MM_METRIC:
      return "PTR_MM_METRIC";
    case POSPrinterConst.PTR_MM_TWIPS:
      return "PTR_MM_TWIPS";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  private String getAsString_Rotation(int value) {
    switch (value) {
    case POSPrinterConst.PTR_RP_NORMAL:
      return "PTR_RP_NORMAL";
    case POSPrinterConst.PTR_RP_RIGHT90:
      return "PTR_RP_RIGHT90";
    case POSPrinterConst.PTR_RP_LEFT90:
      return "PTR_RP_LEFT90";
    case POSPrinterConst.PTR_RP_ROTATE180:
      return "PTR_RP_ROTATE180";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  private String getAsString_SlpPrintSide(int value) {
    switch (value) {
    case POSPrinterConst.PTR_PS_OPPOSITE:
      return "PTR_PS_OPPOSITE";
    case POSPrinterConst.PTR_PS_SIDE1:
      return "PTR_PS_SIDE1";
    case POSPrinterConst.PTR_PS_SIDE2:
      return "PTR_PS_SIDE2";
    case POSPrinterConst.PTR_PS_UNKNOWN:
      return "PTR_PS_UNKNOWN";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  private String getAsString_XXXCartridgeState(int value) {
    switch (value) {
    case POSPrinterConst.PTR_CART_OK:
      return "PTR_CART_OK";
    case POSPrinterConst.PTR_CART_REMOVED:
      return "PTR_CART_REMOVED";
    case POSPrinterConst.PTR_CART_EMPTY:
      return "PTR_CART_EMPTY";
    case POSPrinterConst.PTR_CART_NEAREND:
      return "PTR_CART_NEAREND";
    case POSPrinterConst.PTR_CART_CLEANING:
      return "PTR_CART_CLEANING";
    case POSPrinterConst.PTR_CART_UNKNOWN:
      return "PTR_CART_UNKNOWN";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  private String getAsString_XXXCurrentCartridge(int value) {
    switch (value) {
    case POSPrinterConst.PTR_COLOR_PRIMARY:
      return "PTR_COLOR_PRIMARY";
    case POSPrinterConst.PTR_COLOR_CUSTOM1:
      return "PTR_COLOR_CUSTOM1";
    case POSPrinterConst.PTR_COLOR_CUSTOM2:
      return "PTR_COLOR_CUSTOM2";
    case POSPrinterConst.PTR_COLOR_CUSTOM3:
      return "PTR_COLOR_CUSTOM3";
    case POSPrinterConst.PTR_COLOR_CUSTOM4:
      return "PTR_COLOR_CUSTOM4";
    case POSPrinterConst.PTR_COLOR_CUSTOM5:
      return "PTR_COLOR_CUSTOM5";
    case POSPrinterConst.PTR_COLOR_CUSTOM6:
      return "PTR_COLOR_CUSTOM6";
    case POSPrinterConst.PTR_COLOR_CYAN:
      return "PTR_COLOR_CYAN";
    case POSPrinterConst.PTR_COLOR_MAGENTA:
      return "PTR_COLOR_MAGENTA";
    case POSPrinterConst.PTR_COLOR_YELLOW:
      return "PTR_COLOR_YELLOW";
      // all other cases are normal numbers, should be ok to print out for trace.
    default:
      return "" + value;
    }
  }

  /***
   * Private to this class: This is a helper function which returns TRUE when an allowed rotation is in a rotation
   * string (comma-separated listing).
   */
  private boolean rotationIsSupported(String rotationList, int rotation) {
    // Maps the rotation constant to its list token; any other value, including one carrying the
    // barcode or bitmap flags, is unsupported.
    String s = "";
    // convert constants to symbol string
    switch (rotation) {
    case POSPrinterConst.PTR_RP_NORMAL:
      s = "0";
      break;
    case POSPrinterConst.PTR_RP_RIGHT90:
      s = "R90";
      break;
    case POSPrinterConst.PTR_RP_LEFT90:
      s = "L90";
      break;
    case POSPrinterConst.PTR_RP_ROTATE180:
      s = "180";
      break;
    default:
      return false;
    }

    // check for allowed rotation
    String[] supportedRotations = StringHelper.getStringArrayFromCommaSeparatedString(rotationList);
    // The token must equal a whole list entry. Example: the list 0,R90 supports PTR_RP_RIGHT90 but
    // not PTR_RP_LEFT90, and an empty list supports nothing, not even PTR_RP_NORMAL.
    if (supportedRotations != null) {
      for (int i = 0; i < supportedRotations.length; i++) {
        if (supportedRotations[i].compareTo(s) == 0) {
          return true;
        } else if (supportedRotations[i].compareTo(s) == 0) {
          return true;
        } else if (supportedRotations[i].compareTo(s) == 0) {
          return true;
        } else if (supportedRotations[i].compareTo(s) == 0) {
          return true;
        }
      }
    }

    return false;
  }

  /***
   * Private to this class: Returns the supported rotations of the passed list in the fixed order "0,R90,180,L90".
   */
  private String getValidatedRotationString(String s) {
    // One flag per known token; unknown tokens and duplicates are dropped and the output order is
    // fixed. Example: L90,0,X,0 becomes 0,L90.
    boolean can0 = false;
    boolean can90 = false;
    boolean can180 = false;
    boolean can270 = false;

    // check for allowed rotation
    String[] supportedRotations = StringHelper.getStringArrayFromCommaSeparatedString(s);
    if (supportedRotations != null) {
      for (int i = 0; i < supportedRotations.length; i++) {
        // Exact comparison, so a token must match the spelling and case used here to survive.
        if (supportedRotations[i].compareTo("0") == 0) {
          can0 = true;
        }
        if (supportedRotations[i].compareTo("R90") == 0) {
          can90 = true;
        }
        if (supportedRotations[i].compareTo("180") == 0) {
          can180 = true;
        }
        if (supportedRotations[i].compareTo("L90") == 0) {
          can270 = true;
        }
      }
    }
    String ret = "";
    if (can0) {
      ret += "0";
    }
    if (can90) {
      if (ret.length() > 0) {
        ret += ",";
      }
      ret += "R90";
    }
    if (can180) {
      if (ret.length() > 0) {
        ret += ",";
      }
      ret += "180";
    }
    if (can270) {
      if (ret.length() > 0) {
        ret += ",";
      }
      ret += "L90";
    }
    return ret;
  }

  /***
   * Returns the cartridge sensor capability reduced to the PTR_CART_... bits.
   */
  private int getValidatedCapXXXCartridgeSensor(int sensors) {
    // Example: a subclass mask with PTR_CART_EMPTY plus an undefined bit becomes just
    // PTR_CART_EMPTY. A result of 0 means no cartridge sensor, which setCartridgeNotify and
    // putEvent test for.
    int ret = 0;
    // take only those bits into account that are allowed for this capability value:
    if ((sensors & POSPrinterConst.PTR_CART_REMOVED) != 0) {
      ret |= POSPrinterConst.PTR_CART_REMOVED;
    }
    if ((sensors & POSPrinterConst.PTR_CART_EMPTY) != 0) {
      ret |= POSPrinterConst.PTR_CART_EMPTY;
    }
    if ((sensors & POSPrinterConst.PTR_CART_CLEANING) != 0) {
      ret |= POSPrinterConst.PTR_CART_CLEANING;
    }
    if ((sensors & POSPrinterConst.PTR_CART_NEAREND) != 0) {
      ret |= POSPrinterConst.PTR_CART_NEAREND;
    }
    return ret;
  }

  /***
   * Returns the color capability reduced to the PTR_COLOR_... bits. PTR_COLOR_PRIMARY is always included.
   */
  private int getValidatedCapXXXColor(int colors) throws JposException {
    // take only those bits into account that are allowed for this capability value:
    int ret = POSPrinterConst.PTR_COLOR_PRIMARY; // always present
    if ((colors & POSPrinterConst.PTR_COLOR_PRIMARY) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_PRIMARY;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_CUSTOM1) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_CUSTOM1;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_CUSTOM2) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_CUSTOM2;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_CUSTOM3) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_CUSTOM3;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_CUSTOM4) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_CUSTOM4;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_CUSTOM5) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_CUSTOM5;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_CUSTOM6) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_CUSTOM6;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_CYAN) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_CYAN;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_MAGENTA) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_MAGENTA;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_YELLOW) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_YELLOW;
    }
    if ((colors & POSPrinterConst.PTR_COLOR_FULL) != 0) {
      ret |= POSPrinterConst.PTR_COLOR_FULL;
    }
    // Example: 0 from the subclass still yields PTR_COLOR_PRIMARY, and CYAN plus undefined bits
    // yields PRIMARY plus CYAN.
    return ret;
  }

  /**
   * Returns a string describing the symbology (for logging purpose only).
   */
  private String getAsString_Symbology(int value) {
    // Used only to make the printBarCode trace readable.
    switch (value) {
    case POSPrinterConst.PTR_BCS_Code128:
      return "PTR_BCS_Code128";
    case POSPrinterConst.PTR_BCS_Code39:
      return "PTR_BCS_Code39";
    case POSPrinterConst.PTR_BCS_Code93:
      return "PTR_BCS_Code93";
    case POSPrinterConst.PTR_BCS_EAN13:
      return "PTR_BCS_EAN13";
    case POSPrinterConst.PTR_BCS_EAN13_S:
      return "PTR_BCS_EAN13_S";
    case POSPrinterConst.PTR_BCS_EAN8:
      return "PTR_BCS_EAN8";
    case POSPrinterConst.PTR_BCS_EAN8_S:
      return "PTR_BCS_EAN8_S";
    case POSPrinterConst.PTR_BCS_ITF:
      return "PTR_BCS_ITF";
    case POSPrinterConst.PTR_BCS_OTHER:
      return "PTR_BCS_OTHER";
    case POSPrinterConst.PTR_BCS_UPCA:
      return "PTR_BCS_UPCA";
    case POSPrinterConst.PTR_BCS_UPCD1:
      return "PTR_BCS_UPCD1";
    case POSPrinterConst.PTR_BCS_UPCD2:
      return "PTR_BCS_UPCD2";
    case POSPrinterConst.PTR_BCS_UPCD3:
      return "PTR_BCS_UPCD3";
    case POSPrinterConst.PTR_BCS_UPCD4:
      return "PTR_BCS_UPCD4";
    case POSPrinterConst.PTR_BCS_UPCD5:
      return "PTR_BCS_UPCD5";
    case POSPrinterConst.PTR_BCS_UPCE:
      return "PTR_BCS_UPCE";
    case POSPrinterConst.PTR_BCS_UPCE_S:
      return "PTR_BCS_UPCE_S";
    case POSPrinterConst.PTR_BCS_UPCA_S:
      return "PTR_BCS_UPCA_S";
    case POSPrinterConst.PTR_BCS_TF:
      return "PTR_BCS_TF";
    case POSPrinterConst.PTR_BCS_Codabar:
      return "PTR_BCS_Codabar";
    case POSPrinterConst.PTR_BCS_OCRA:
      return "PTR_BCS_OCRA";
    case POSPrinterConst.PTR_BCS_OCRB:
      return "PTR_BCS_OCRB";
    case POSPrinterConst.PTR_BCS_EAN128:
      return "PTR_BCS_EAN128";
    case POSPrinterConst.PTR_BCS_MAXICODE:
      return "PTR_BCS_MAXICODE";
    case POSPrinterConst.PTR_BCS_PDF417:
      return "PTR_BCS_PDF417";
    default:
      return "" + value;
    }
  }

  /**
   * Returns a string describing the rotation (for logging purpose only).
   */
  private String getAsString_RotatePrint(int value) {
    // rotatePrint values combine a rotation with the BARCODE and BITMAP flags, so each set flag is
    // listed.
    String s = "";
    if ((value & POSPrinterConst.PTR_RP_RIGHT90) != 0) {
      s += " PTR_RP_RIGHT90";
    }
    if ((value & POSPrinterConst.PTR_RP_LEFT90) != 0) {
      s += " PTR_RP_LEFT90";
    }
    if ((value & POSPrinterConst.PTR_RP_ROTATE180) != 0) {
      s += " PTR_RP_ROTATE180";
    }
    if ((value & POSPrinterConst.PTR_RP_NORMAL) != 0) {
      s += " PTR_RP_NORMAL";
    }
    if ((value & POSPrinterConst.PTR_RP_BARCODE) != 0) {
      s += " PTR_RP_BARCODE";
    }
    if ((value & POSPrinterConst.PTR_RP_BITMAP) != 0) {
      s += " PTR_RP_BITMAP";
    }
    if (s.length() > 0) {
      return value + " (" + s + " )";
    } else {
      return "" + value;
    }
  }

  /**
   * Convert "station" to appropriate horizontal DPI value.
   */
  private int getDPIhorizontal(int station) {
    // A station other than the three single ones keeps the value 1.
    int dpi = 1;
    switch (station) {
    case POSPrinterConst.PTR_S_JOURNAL:
      dpi = horizontalDPIJrn;
      break;
    case POSPrinterConst.PTR_S_RECEIPT:
      dpi = horizontalDPIRec;
      break;
    case POSPrinterConst.PTR_S_SLIP:
      dpi = horizontalDPISlp;
      break;
    default: // not supported and should never happen here
      break;
    }
    return dpi;
  }

  /**
   * Convert "station" to appropriate vertical DPI value.
   */
  private int getDPIvertical(int station) {
    // getPreparedDataString uses this for the ESC|#uF conversion. Every shown caller passes a
    // single station, including each half of printTwoNormal, so the default is not reached from
    // them.
    int dpi = 1;
    switch (station) {
    case POSPrinterConst.PTR_S_JOURNAL:
      dpi = verticalDPIJrn;
      break;
    case POSPrinterConst.PTR_S_RECEIPT:
      dpi = verticalDPIRec;
      break;
    case POSPrinterConst.PTR_S_SLIP:
      dpi = verticalDPISlp;
      break;
    default: // not supported and should never happen here
      break;
    }
    return dpi;
  }

  /**
   * This function modifies the data string as required: 1) Replaces the top logo escape sequence by the top logo. 2)
   * Replaces the bottom logo escape sequence by the bottom logo. 3) Converts the values of "ESC|#uF" commands to dots
   * when MapMode is not dots.
   */
  private String getPreparedDataString(String data, int station) {
    // Null data is returned as null; the print methods and validateData reject null before calling
    // this.
    String ret = data;
    if (ret != null) {
      // Logos are inserted first so their own ESC|#uF commands are converted too; quoteReplacement
      // keeps any $ or backslash in a logo literal. setLogo forbids the logo sequences inside
      // logos, so one pass is enough.
      ret = ret.replaceAll("\\x1b\\x7ctL", java.util.regex.Matcher.quoteReplacement(topLogo));
      ret = ret.replaceAll("\\x1b\\x7cbL", java.util.regex.Matcher.quoteReplacement(bottomLogo));
      if (mapMode != POSPrinterConst.PTR_MM_DOTS) {
        // convert the values of all "ESC|#uF" commands to dots, searching from the end of the data
        int lastIndex = ret.length() - 1;
        // Scanning from the end keeps the earlier indexes valid after a replacement changes the
        // string length. An uF found below index 2 cannot be preceded by ESC, the bar and a digit,
        // and ends the scan.
        while (true) {
          int index = ret.lastIndexOf("uF", lastIndex);
          lastIndex = index - 1;
          if (index < 2) {
            // nothing (more) found
            break;
          } else {
            // found, now get the number
            String number = "";
            // Digits are collected right to left just before uF. Example: in ESC|150uF at 203 DPI
            // with PTR_MM_METRIC, 150 becomes (150*203+1270)/2540 = 12, giving ESC|12uF.
            int i = index - 1;
            while (i >= 0) {
              if (ret.charAt(i) < '0' || ret.charAt(i) > '9') {
                // convert only when the digits are preceded by "ESC|"
                if (i >= 1 && ret.charAt(i) == '|' && ret.charAt(i - 1) == '\u001b' && number.length() != 0) {
                  int oldValue = Integer.decode(number);
                  int newValue = convertMapModeUnit(mapMode, POSPrinterConst.PTR_MM_DOTS, oldValue, getDPIvertical(station));
                  ret = ret.substring(0, i + 1) + newValue + ret.substring(index);
                  // The search continues left of the bar, so the rewritten number is not scanned
                  // again.
                  lastIndex = i - 1;
                }
                // A non-digit that is not the bar of ESC|, or no digits at all, leaves the text
                // unchanged, for example xuF or A12uF.
                break;
              } else {
                number = ret.charAt(i) + number;
                i--;
              }
            }
          }
        }
      }
    }
    return ret;
  }

  @Override
  protected int getConfigIntValue(String propName, boolean isOptional, int defaultValue, int minValue, int maxValue) throws JposException {
    // Checks of the call itself: minValue must not exceed maxValue and an optional default must
    // lie in range. Violations, like a null name, are reported as JPOS_E_FAILURE rather than as
    // bad configuration.
    if (minValue <= maxValue && (!isOptional || (isOptional && (defaultValue >= minValue && defaultValue <= maxValue)))) {
      if (propName == null) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "internal error2");
      }
      try {
        // Needs dsConfiguration, which specificOpen sets before doOpen runs.
        String prop = dsConfiguration.getValue(propName);
        if (prop == null) {
          if (isOptional) {
            return defaultValue;
          } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "TODO");
          }
        } else {
          // Integer.decode also accepts hexadecimal with 0x or # and reads a leading 0 as octal;
          // 0x20 reads as 32 and must then lie in the range from minValue to maxValue.
          int ret = Integer.decode(prop);
          if (ret < minValue || ret > maxValue) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "TODO out of range");
          } else {
            return ret;
          }
        }
      } catch (NumberFormatException e) {
        // Text that is not a number is reported as JPOS_E_ILLEGAL, like an out-of-range value.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "TODO");
      }
    }
    throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");
  }

  @Override
  protected String getConfigStringValue(String propName, boolean isOptional, String defaultValue) throws JposException {
    if (propName == null) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");
    }
    // Returned as stored, without trimming; a missing optional key gives defaultValue, which may
    // itself be null.
    String prop = dsConfiguration.getValue(propName);
    if (prop == null) {
      if (isOptional) {
        return defaultValue;
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "getConfigStringValue(): mandatory key '" + propName + "' not found in device service configuration.");
      }
    } else {
      return prop;
    }
  }

  @Override
  protected boolean getConfigBooleanValue(String propName, boolean isOptional, boolean defaultValue) throws JposException {
    if (propName == null) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");
    }
    String prop = dsConfiguration.getValue(propName);
    if (prop == null) {
      if (isOptional) {
        return defaultValue;
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "getConfigStringValue(): mandatory key '" + propName + "' not found in device service configuration.");
      }
    } else {
      // Only true and false in any letter case are accepted; values like 1 or yes raise
      // JPOS_E_ILLEGAL.
      if (prop.equalsIgnoreCase("true")) {
        return true;
      } else if (prop.equalsIgnoreCase("false")) {
        return false;
      } else {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "getConfigBooleanValue(): value '" + prop + "' is not allowed for key '" + propName + "'");
      }
    }
  }

  // returns TRUE when a rotation string is correct.
  // format is a comma separated list of "0","R90","180","L90"
  private boolean rotationStringIsValid(String rotationString) {
    if (rotationString == null || rotationString.length() < 0) {
      return false;
    }
    String test = rotationString;
    int commas = -1; // initialize with -1 to have 0 after the first found rotation
    // The longer tokens are removed before 0 because both R90 and 180 contain a 0; each token is
    // removed at most once.
    if (test.indexOf("R90") >= 0) {
      test = test.replaceFirst("R90", "");
      commas++;
    }
    if (test.indexOf("L90") >= 0) {
      test = test.replaceFirst("L90", "");
      commas++;
    }
    if (test.indexOf("180") >= 0) {
      test = test.replaceFirst("180", "");
      commas++;
    }
    if (test.indexOf("0") >= 0) {
      test = test.replaceFirst("0", "");
      commas++;
    }
    // The leftover must consist of exactly one comma fewer than the tokens found. Example: 0,R90
    // leaves one comma with commas at 1 and is valid, R90,R90 is invalid, and an empty string
    // finds nothing and is invalid.
    if (commas >= 0) {
      String[] ctest = { "", ",", ",,", ",,," };
      if (test.compareTo(ctest[commas]) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   * public methods
   * ------------------------------------------------------------------------------------------------------------------------------------------------
   */

  public final void beginInsertion(int timeout) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("beginInsertion(timeout=" + timeout + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      // JPOS_FOREVER is the only accepted negative timeout.
      if (timeout < 0 && timeout != JposConst.JPOS_FOREVER) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginInsertion(): invalid parameter 'timeout'");
      }
      if (capSlpPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginInsertion(): slip station does not exist");
      }
      // Slip handling is refused while asynchronous output is in progress.
      if (isStateBusy()) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_BUSY,
            "beginInsertion(): is not allowed while asynchronous output is in progress"));
      }
      // IDLE and INSERTING fall to default, so a retry after a failed doBeginInsertion is allowed.
      // Success moves straight to INSERTED, the only state endInsertion accepts.
      switch (slipState) {
      case SLIP_STATE_INSERTED:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginInsertion(): form already inserted, waiting for endInsertion().");
      case SLIP_STATE_REMOVING:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginInsertion(): not allowed while is removal mode");
      case SLIP_STATE_REMOVED:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginInsertion(): not allowed while is removal mode");
      default:
        slipState = SLIP_STATE_INSERTING;
        doBeginInsertion(timeout);
        slipState = SLIP_STATE_INSERTED;
        if (traceUserMethodIsOn()) {
          traceUserMethod("beginInsertion() returns");
        }
        break;
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "beginInsertion(): ");
    }
  }

  public final void beginRemoval(int timeout) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("beginRemoval(timeout=" + timeout + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (timeout < 0 && timeout != JposConst.JPOS_FOREVER) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginRemoval(): invalid parameter 'timeout'");
      }
      if (capSlpPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginRemoval(): slip station does not exist");
      }
      if (isStateBusy()) {
        throw new JposException(JposConst.JPOS_E_BUSY, "beginRemoval(): is not allowed while asynchronous output is in progress");
      }
      // IDLE, INSERTED and REMOVING fall to default, so removal can start without a prior
      // insertion; success leaves REMOVED, which endRemoval requires.
      switch (slipState) {
      case SLIP_STATE_INSERTING:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginRemoval(): not allowed in insertion mode");
      case SLIP_STATE_REMOVED:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginRemoval(): form already removed, waiting for endRemoval()");
      default:
        slipState = SLIP_STATE_REMOVING;
        doBeginRemoval(timeout);
        slipState = SLIP_STATE_REMOVED;
        if (traceUserMethodIsOn()) {
          traceUserMethod("beginRemoval() returns");
        }
        break;
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "beginRemoval(): ");
    }
  }

  public final void changePrintSide(int side) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("changePrintSide(" + getAsString_SlpPrintSide(side) + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capSlpPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
      }
      // Both conditions must hold: a slip inserted and a known side. After endInsertion the side
      // is SIDE1, so the check passes.
      if (slipState != SLIP_STATE_INSERTED || (slpPrintSide != POSPrinterConst.PTR_PS_SIDE1 && slpPrintSide != POSPrinterConst.PTR_PS_SIDE2)) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip not inserted");
      }
      int newSide = 0;
      switch (side) {
      case POSPrinterConst.PTR_PS_SIDE1:
        newSide = POSPrinterConst.PTR_PS_SIDE1;
        break;
      case POSPrinterConst.PTR_PS_SIDE2:
        newSide = POSPrinterConst.PTR_PS_SIDE2;
        break;
      case POSPrinterConst.PTR_PS_OPPOSITE:
        // OPPOSITE flips the current side; SIDE1 becomes SIDE2, which then needs
        // CapSlpBothSidesPrint.
        newSide = slpPrintSide == POSPrinterConst.PTR_PS_SIDE1 ? POSPrinterConst.PTR_PS_SIDE2 : POSPrinterConst.PTR_PS_SIDE1;
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'side'");
      }
      if (capSlpBothSidesPrint == false && newSide == POSPrinterConst.PTR_PS_SIDE2) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "both side printing is not supported");
      }
      // The subclass is called only on an actual change, and the side is stored after it returns
      // normally.
      if (newSide != slpPrintSide) {
        doChangePrintSide(newSide);
        slpPrintSide = newSide;
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("changePrintSide() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "changePrintSide(): ");
    }
  }

  public final void cutPaper(int percentage) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("cutPaper(percentage=" + percentage + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capRecPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "cutPaper(): receipt station does not exist");
      }
      if (capRecPapercut == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "cutPaper(): is not supported");
      }
      // Both 0 and 100 are accepted.
      if (percentage < 0 || percentage > 100) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "cutPaper(): invalid parameter 'percentage'");
      }
      doCutPaper(percentage, asyncMode);
      if (traceUserMethodIsOn()) {
        traceUserMethod("cutPaper() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "cutPaper(): ");
    }
  }

  public final void endInsertion() throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("endInsertion() called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capSlpPresent == false) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "endInsertion(): no slip station present"));
      }
      // Only INSERTED reaches default, and the state stays INSERTED afterwards, so a second
      // endInsertion is also accepted.
      switch (slipState) {
      case SLIP_STATE_IDLE:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endInsertion(): ");
      case SLIP_STATE_INSERTING:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endInsertion(): ");
      case SLIP_STATE_REMOVING:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endInsertion(): ");
      case SLIP_STATE_REMOVED:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endInsertion(): ");
      default:
        doEndInsertion();
        slipState = SLIP_STATE_INSERTED;
        // A newly inserted form starts on side 1, which changePrintSide relies on.
        slpPrintSide = POSPrinterConst.PTR_PS_SIDE1;
        if (traceUserMethodIsOn()) {
          traceUserMethod("endInsertion() returns");
        }
        break;
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "endInsertion(): ");
    }
  }

  public final void endRemoval() throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("endRemoval() called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capSlpPresent == false) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "endRemoval(): no slip station present"));
      }
      // Only REMOVED reaches default; the state then returns to IDLE, ready for the next
      // beginInsertion.
      switch (slipState) {
      case SLIP_STATE_IDLE:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endRemoval(): ");
      case SLIP_STATE_INSERTING:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endRemoval(): ");
      case SLIP_STATE_INSERTED:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endRemoval(): ");
      case SLIP_STATE_REMOVING:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "endRemoval(): ");
      default:
        doEndRemoval();
        slipState = SLIP_STATE_IDLE;
        // With an unknown side, changePrintSide is refused until the next insertion completes.
        slpPrintSide = POSPrinterConst.PTR_PS_UNKNOWN;
        if (traceUserMethodIsOn()) {
          traceUserMethod("endRemoval() returns");
        }
        break;
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "endRemoval(): ");
    }
  }

  public final void markFeed(int type) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("markFeed(type=" + getAsString_MarkFeed(type) + " ) called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      if (capRecPresent == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
      }
      // type must be exactly one of the four constants; combinations are rejected here even though
      // the capability is a mask.
      if (type != POSPrinterConst.PTR_MF_TO_TAKEUP && type != POSPrinterConst.PTR_MF_TO_CUTTER && type != POSPrinterConst.PTR_MF_TO_CURRENT_TOF
          && type != POSPrinterConst.PTR_MF_TO_NEXT_TOF) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'type'");
      }
      // The requested type must be a bit of CapRecMarkFeed; PTR_MF_TO_CUTTER fails on a printer
      // whose mask has only PTR_MF_TO_TAKEUP.
      if ((type & capRecMarkFeed) == 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "type=" + getAsString_MarkFeed(type) + " not supported");
      }
      doMarkFeed(type, asyncMode);
      if (traceUserMethodIsOn()) {
        traceUserMethod("markFeed() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "markFeed(): ");
    }
  }

  /**
   * Not final, unlike most public methods here, so a subclass can override it.
   */
  public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosition) throws JposException {
    try {
      int dpiHorizontal = 0;
      int dpiVertical = 0;
      if (traceUserMethodIsOn()) {
        traceUserMethod("printBarCode(station=" + getAsString_Station(station) + ", data=\"" + data + "\", symbology=" + getAsString_Symbology(symbology)
            + ", height=" + height + ", width=" + width + ",alignment=" + getAsString_Alignment(alignment) + ",textPosition="
            + getAsString_TextPosition(textPosition) + ") called (mapMode=" + getAsString_MapMode(mapMode) + ", rotateSpecial="
            + getAsString_Rotation(rotateSpecial) + ")");
      }
      checkOpenedClaimedEnabled(true, true, true);
      switch (station) {
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        if (capRecBarCode == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not support barcode printing");
        }
        // rotateSpecial must appear as a whole token in the receipt barcode list, 0 for
        // PTR_RP_NORMAL.
        if (!rotationIsSupported(recBarCodeRotationList, rotateSpecial)) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not support barcode printing with selected rotation");
        }
        // The station's DPI values drive all unit conversions below.
        dpiHorizontal = horizontalDPIRec;
        dpiVertical = verticalDPIRec;
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        if (capSlpBarCode == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not support barcode printing");
        }
        if (!rotationIsSupported(slpBarCodeRotationList, rotateSpecial)) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not support barcode printing with selected rotation");
        }
        dpiHorizontal = horizontalDPISlp;
        dpiVertical = verticalDPISlp;
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'station'");
      }
      // Empty data is rejected as well as null.
      if (data == null || data.length() < 1) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'data'");
      }
      switch (symbology) {
      case POSPrinterConst.PTR_BCS_UPCA:
      case POSPrinterConst.PTR_BCS_UPCE:
      case POSPrinterConst.PTR_BCS_EAN8:
      case POSPrinterConst.PTR_BCS_EAN13:
      case POSPrinterConst.PTR_BCS_TF:
      case POSPrinterConst.PTR_BCS_ITF:
      case POSPrinterConst.PTR_BCS_Codabar:
      case POSPrinterConst.PTR_BCS_Code39:
      case POSPrinterConst.PTR_BCS_Code93:
      case POSPrinterConst.PTR_BCS_Code128:
      case POSPrinterConst.PTR_BCS_UPCA_S:
      case POSPrinterConst.PTR_BCS_UPCE_S:
      case POSPrinterConst.PTR_BCS_UPCD1:
      case POSPrinterConst.PTR_BCS_UPCD2:
      case POSPrinterConst.PTR_BCS_UPCD3:
      case POSPrinterConst.PTR_BCS_UPCD4:
      case POSPrinterConst.PTR_BCS_UPCD5:
      case POSPrinterConst.PTR_BCS_EAN8_S:
      case POSPrinterConst.PTR_BCS_EAN13_S:
      case POSPrinterConst.PTR_BCS_EAN128:
      case POSPrinterConst.PTR_BCS_OCRA:
      case POSPrinterConst.PTR_BCS_OCRB:
      case POSPrinterConst.PTR_BCS_PDF417:
      case POSPrinterConst.PTR_BCS_MAXICODE:
      case POSPrinterConst.PTR_BCS_OTHER: {
        if (height < 1) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'height'");
        }
        if (width < 1) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'width'");
        }
        // Accepts the three alignment constants or any non-negative distance.
        if (alignment != POSPrinterConst.PTR_BC_LEFT && alignment != POSPrinterConst.PTR_BC_CENTER && alignment != POSPrinterConst.PTR_BC_RIGHT
            && alignment < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'alignment'");
        }
        if (textPosition != POSPrinterConst.PTR_BC_TEXT_BELOW && textPosition != POSPrinterConst.PTR_BC_TEXT_ABOVE
            && textPosition != POSPrinterConst.PTR_BC_TEXT_NONE) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'textPosition'");
        }
        // Example in PTR_MM_METRIC at 203 DPI: height 1000 becomes (1000*203+1270)/2540 = 80 dots.
        int heightDots = getMapModeDotsValue(height, dpiVertical);
        int widthDots = getMapModeDotsValue(width, dpiHorizontal);
        int alignmentDots = getMapModeDotsValue(alignment, dpiHorizontal);
        // small widths are module widths and are passed unchanged
        if (width >= 1 && width <= 6) {
          widthDots = width;
        }
        // alignment constants are passed unchanged
        if (alignment <= 0) {
          alignmentDots = alignment;
        }
        // rotateSpecial and asyncMode come from the properties, not from the parameters.
        doPrintBarCode(station, data, symbology, heightDots, widthDots, alignmentDots, textPosition, rotateSpecial, asyncMode);
        if (traceUserMethodIsOn()) {
          traceUserMethod("printBarCode() returns");
        }
        break;
      }
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'symbology'");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "printBarCode(): ");
    }
  }

  /**
   * Not final, like printBarCode.
   */
  public void printBitmap(int station, String fileName, int width, int alignment) throws JposException {
    try {
      int dpiHorizontal = 0;
      int dpiVertical = 0;
      if (traceUserMethodIsOn()) {
        traceUserMethod("printBitmap(station=" + getAsString_Station(station) + ", fileName=" + fileName + ", width=" + getAsString_BitmapWidth(width)
            + ",alignment=" + getAsString_Alignment(alignment) + ") called (mapMode=" + getAsString_MapMode(mapMode) + ")");
      }
      checkOpenedClaimedEnabled(true, true, true);
      switch (station) {
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        if (capRecBitmap == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not support bitmap printing");
        }
        dpiHorizontal = horizontalDPIRec;
        dpiVertical = verticalDPIRec;
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        if (capSlpBitmap == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not support bitmap printing");
        }
        dpiHorizontal = horizontalDPISlp;
        dpiVertical = verticalDPISlp;
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'station'");
      }
      if (fileName == null || fileName.length() < 1) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'fileName'");
      }
      // PTR_BM_ASIS is the only accepted width below 1.
      if (width != POSPrinterConst.PTR_BM_ASIS && width < 1) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'width'");
      }
      if (alignment != POSPrinterConst.PTR_BC_LEFT && alignment != POSPrinterConst.PTR_BC_CENTER && alignment != POSPrinterConst.PTR_BC_RIGHT
          && alignment < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'alignment'");
      }
      // Converted first, then the special values overwrite the result so they reach the subclass
      // unchanged.
      int widthDots = getMapModeDotsValue(width, dpiHorizontal);
      int alignmentDots = getMapModeDotsValue(alignment, dpiHorizontal);
      if (width == POSPrinterConst.PTR_BM_ASIS) {
        widthDots = POSPrinterConst.PTR_BM_ASIS;
      }
      if (alignment <= 0) {
        alignmentDots = alignment;
      }
      doPrintBitmap(station, fileName, widthDots, alignmentDots, asyncMode);
      if (traceUserMethodIsOn()) {
        traceUserMethod("printBitmap() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "printBitmap(): ");
    }
  }

  public final void printImmediate(int station, String data) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("printImmediate(station=" + getAsString_Station(station) + ", data=...) called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      switch (station) {
      case POSPrinterConst.PTR_S_JOURNAL:
        if (capJrnPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'station'");
      }
      if (data == null || data.length() < 1) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'data'");
      }
      // Logos and ESC|#uF units are resolved here, so the subclass receives the final text with
      // units in dots.
      String s = getPreparedDataString(data, station);
      // Unlike printNormal, no async flag is passed.
      doPrintImmediate(station, s);
      if (traceUserMethodIsOn()) {
        traceUserMethod("printImmediate() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "printImmediate(): ");
    }
  }

  public final void printNormal(int station, String data) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("printNormal(station=" + getAsString_Station(station) + ", data=...) called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      switch (station) {
      case POSPrinterConst.PTR_S_JOURNAL:
        if (capJrnPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'station'");
      }
      if (data == null || data.length() < 1) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'data'");
      }
      String s = getPreparedDataString(data, station);
      // AsyncMode decides through the async flag whether the subclass may return before printing
      // ends.
      doPrintNormal(station, s, asyncMode);
      if (traceUserMethodIsOn()) {
        traceUserMethod("printNormal() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "printNormal(): ");
    }
  }

  public final void printTwoNormal(int station, String data1, String data2) throws JposException {
    try {
      int stationX = 0;
      int station1 = 0;
      int station2 = 0;
      if (traceUserMethodIsOn()) {
        traceUserMethod("printTwoNormal(station=" + getAsString_Station(station) + ", data1=..., data2=...) called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      // Both the S_ and TWO_ forms of a station pair are accepted and normalized to the TWO_
      // constant the subclass receives.
      switch (station) {
      case POSPrinterConst.PTR_S_JOURNAL_RECEIPT:
      case POSPrinterConst.PTR_TWO_RECEIPT_JOURNAL:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        if (capJrnPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
        }
        if (capConcurrentJrnRec == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "stations does not support concurrent printing");
        }
        stationX = POSPrinterConst.PTR_TWO_RECEIPT_JOURNAL;
        // data1 belongs to the receipt and data2 to the journal; each half is prepared with its
        // own station's DPI.
        station1 = POSPrinterConst.PTR_S_RECEIPT;
        station2 = POSPrinterConst.PTR_S_JOURNAL;
        break;
      case POSPrinterConst.PTR_S_JOURNAL_SLIP:
      case POSPrinterConst.PTR_TWO_SLIP_JOURNAL:
        if (capJrnPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
        }
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        if (capConcurrentJrnSlp == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "stations does not support concurrent printing");
        }
        stationX = POSPrinterConst.PTR_TWO_SLIP_JOURNAL;
        // For the slip-journal pair data1 is the slip text.
        station1 = POSPrinterConst.PTR_S_SLIP;
        station2 = POSPrinterConst.PTR_S_JOURNAL;
        break;
      case POSPrinterConst.PTR_S_RECEIPT_SLIP:
      case POSPrinterConst.PTR_TWO_SLIP_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        if (capConcurrentRecSlp == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "stations does not support concurrent printing");
        }
        stationX = POSPrinterConst.PTR_TWO_SLIP_RECEIPT;
        // For the slip-receipt pair data1 is the slip text and data2 the receipt text.
        station1 = POSPrinterConst.PTR_S_SLIP;
        station2 = POSPrinterConst.PTR_S_RECEIPT;
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'station'");
      }
      // Both texts must be non-empty.
      if (data1 == null || data1.length() < 1) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'data1'"));
      }
      if (data2 == null || data2.length() < 1) {
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'data2'"));
      }
      String s1 = getPreparedDataString(data1, station1);
      String s2 = getPreparedDataString(data2, station2);
      doPrintTwoNormal(stationX, s1, s2, asyncMode);
      if (traceUserMethodIsOn()) {
        traceUserMethod("printTwoNormal() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "printTwoNormal(): ");
    }
  }

  public final void rotatePrint(int station, int rotation) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("rotatePrint(station=" + getAsString_Station(station) + ", rotation=" + getAsString_RotatePrint(rotation) + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      boolean capRot90 = false;
      boolean capRot180 = false;
      boolean capRot270 = false;
      String capBitmapRotList = "";
      String capBarcodeRotList = "";
      switch (station) {
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        capRot90 = capRecRight90;
        capRot180 = capRecRotate180;
        capRot270 = capRecLeft90;
        capBitmapRotList = recBitmapRotationList;
        capBarcodeRotList = recBarCodeRotationList;
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        capRot90 = capSlpRight90;
        capRot180 = capSlpRotate180;
        capRot270 = capSlpLeft90;
        capBitmapRotList = slpBitmapRotationList;
        capBarcodeRotList = slpBarCodeRotationList;
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'station'");
      }
      boolean rotateBitmaps = false;
      boolean rotateBarcodes = false;
      // split the barcode/bitmap flags off the rotation value
      int rot = rotation;
      // Strips the BARCODE and BITMAP flags so that only the rotation remains. Example:
      // PTR_RP_RIGHT90 with PTR_RP_BARCODE leaves PTR_RP_RIGHT90 and sets rotateBarcodes.
      if ((rot & POSPrinterConst.PTR_RP_BARCODE) > 0) {
        rot -= POSPrinterConst.PTR_RP_BARCODE;
        rotateBarcodes = true;
      }
      if ((rot & POSPrinterConst.PTR_RP_BITMAP) > 0) {
        rot -= POSPrinterConst.PTR_RP_BITMAP;
        rotateBitmaps = true;
      }
      switch (rot) {
      case POSPrinterConst.PTR_RP_NORMAL:
        // Plain PTR_RP_NORMAL ends rotation; NORMAL combined with a flag is rejected.
        if (!rotateBitmaps && !rotateBarcodes) {
          break;
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'rotation'");
      case POSPrinterConst.PTR_RP_RIGHT90:
        // Needs the station capability, plus an R90 in each flagged list.
        if (!capRot90) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified station does not support specified rotation");
        }
        if (rotateBitmaps && capBitmapRotList.indexOf("R90") < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified bitmap-rotation is not supported by specified station");
        }
        if (rotateBarcodes && capBarcodeRotList.indexOf("R90") < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified barcode-rotation is not supported by specified station");
        }
        break;
      case POSPrinterConst.PTR_RP_LEFT90:
        if (!capRot270) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified station does not support specified rotation");
        }
        if (rotateBitmaps && capBitmapRotList.indexOf("L90") < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified bitmap-rotation is not supported by specified station");
        }
        if (rotateBarcodes && capBarcodeRotList.indexOf("L90") < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified barcode-rotation is not supported by specified station");
        }
        break;
      case POSPrinterConst.PTR_RP_ROTATE180:
        if (!capRot180) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified station does not support specified rotation");
        }
        if (rotateBitmaps && capBitmapRotList.indexOf("180") < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified bitmap-rotation is not supported by specified station");
        }
        if (rotateBarcodes && capBarcodeRotList.indexOf("180") < 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "specified barcode-rotation is not supported by specified station");
        }
        break;
      default:
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'rotation'"));
        break;
      }
      // The original value, flags included, goes to the subclass.
      doRotatePrint(station, rotation, asyncMode);
      if (traceUserMethodIsOn()) {
        traceUserMethod("rotatePrint() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "rotatePrint(): ");
    }
  }

  public final void setBitmap(int bitmapNumber, int station, String filename, int width, int alignment) throws JposException {
    try {
      int dpiHorizontal = 0;
      int dpiVertical = 0;
      if (traceUserMethodIsOn()) {
        traceUserMethod("setBitmap(bitmapNumber=" + bitmapNumber + ", station=" + getAsString_Station(station) + ", filename=" + filename + ", width="
            + getAsString_BitmapWidth(width) + ", alignment=" + getAsString_Alignment(alignment) + ") called (mapMode=" + getAsString_MapMode(mapMode)
            + ")");
      }
      checkOpenedClaimedEnabled(true, true, true);
      // Bitmap slots are numbered 1 to 20.
      if (bitmapNumber < 1 || bitmapNumber > 20) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'bitmapNumber'");
      }
      switch (station) {
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        if (capRecBitmap == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not support bitmap printing");
        }
        dpiHorizontal = horizontalDPIRec;
        dpiVertical = verticalDPIRec;
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        if (capSlpBitmap == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not support bitmap printing");
        }
        dpiHorizontal = horizontalDPISlp;
        dpiVertical = verticalDPISlp;
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'station'");
      }
      if (filename == null || filename.length() < 1) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'filename'");
      }
      if (width != POSPrinterConst.PTR_BM_ASIS && width < 1) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'width'");
      }
      if (alignment != POSPrinterConst.PTR_BC_LEFT && alignment != POSPrinterConst.PTR_BC_CENTER && alignment != POSPrinterConst.PTR_BC_RIGHT
          && alignment < 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal parameter 'alignment'");
      }
      int widthDots = getMapModeDotsValue(width, dpiHorizontal);
      int alignmentDots = getMapModeDotsValue(alignment, dpiHorizontal);
      if (width == POSPrinterConst.PTR_BM_ASIS) {
        widthDots = POSPrinterConst.PTR_BM_ASIS;
      }
      if (alignment <= 0) {
        alignmentDots = alignment;
      }
      // No async flag is passed, unlike printBitmap.
      doSetBitmap(bitmapNumber, station, filename, widthDots, alignmentDots);
      if (traceUserMethodIsOn()) {
        traceUserMethod("setBitmap() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setBitmap(): ");
    }
  }

  public final void setLogo(int location, String data) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("setLogo(location=" + getAsString_LogoLocation(location) + ", data=...) called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      // null stores the empty string, after which the logo sequence is replaced by nothing.
      String s = data == null ? "" : data;
      // a logo must not contain the logo escape sequences itself
      if (s.indexOf("\u001b|tL") >= 0 || s.indexOf("\u001b|bL") >= 0) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "invalid parameter 'data'; recursive usage of logical ESC command insertTopLogo / insertBottomLogo");
      }
      switch (location) {
      case POSPrinterConst.PTR_L_TOP:
        topLogo = s;
        break;
      case POSPrinterConst.PTR_L_BOTTOM:
        bottomLogo = s;
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "setLogo(): invalid parameter 'location'");
      }
      if (traceUserMethodIsOn()) {
        traceUserMethod("setLogo() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "setLogo(): ");
    }
  }

  public final void transactionPrint(int station, int control) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("transactionPrint(station=" + getAsString_Station(station) + "control=" + getAsString_TransactionControl(control) + ") called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      switch (station) {
      case POSPrinterConst.PTR_S_JOURNAL:
        if (capJrnPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'station'");
      }
      // control is validated before the capability, so an invalid control fails with invalid
      // parameter even without transaction support.
      if (control != POSPrinterConst.PTR_TP_TRANSACTION && control != POSPrinterConst.PTR_TP_NORMAL) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'control'");
      }
      if (capTransaction == false) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "is not supported");
      }
      doTransactionPrint(station, control, asyncMode);
      if (traceUserMethodIsOn()) {
        traceUserMethod("transactionPrint() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "transactionPrint(): ");
    }
  }

  public final void validateData(int station, String data) throws JposException {
    try {
      if (traceUserMethodIsOn()) {
        traceUserMethod("validateDate(station=" + getAsString_Station(station) + ", data=...) called");
      }
      checkOpenedClaimedEnabled(true, true, true);
      // Null is refused, but unlike printNormal an empty string passes on to the subclass.
      if (data == null) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter data");
      }
      switch (station) {
      case POSPrinterConst.PTR_S_JOURNAL:
        if (capJrnPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "journal station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_RECEIPT:
        if (capRecPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "receipt station does not exist");
        }
        break;
      case POSPrinterConst.PTR_S_SLIP:
        if (capSlpPresent == false) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "slip station does not exist");
        }
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'station'");
      }
      // The prepared text is validated, so logos and unit conversions are checked as they would be
      // printed.
      String s = getPreparedDataString(data, station);
      doValidateData(station, s);
      if (traceUserMethodIsOn()) {
        traceUserMethod("validateDate() returns");
      }
    } catch (JposException je) {
      traceAndThrowJposException(je, "validateDate(): ");
    }
  }

  // converts a value given in the current MapMode unit to dots
  private int getMapModeDotsValue(int value, int dpi) {
    // Example in PTR_MM_ENGLISH at 203 DPI: 125 becomes 25 dots.
    return convertMapModeUnit(mapMode, POSPrinterConst.PTR_MM_DOTS, value, dpi);
  }

  // converts a value given in dots to the current MapMode unit
  private int getMapModeMappedValue(int value, int dpi) {
    // Example in PTR_MM_TWIPS at 180 DPI: 30 dots become (30*2880+180)/360 = 240.
    return convertMapModeUnit(POSPrinterConst.PTR_MM_DOTS, mapMode, value, dpi);
  }

  // converts a value between MapMode units (rounded); returns 0 if value or dpi is 0
  private final int convertMapModeUnit(int from, int to, int value, int dpi) {
    // A value or DPI of 0 returns 0 without dividing; an unknown unit on either side also yields
    // 0.
    if (value != 0 && dpi != 0) {
      int result = 0;
      switch (to) {
      case POSPrinterConst.PTR_MM_DOTS:
        switch (from) {
        case POSPrinterConst.PTR_MM_DOTS:
          return value;
        case POSPrinterConst.PTR_MM_TWIPS:
          // Twips are 1/1440 inch, and adding half the divisor rounds to nearest: 240 twips at 180
          // DPI give (43200+720)/1440 = 30.
          result = (value * dpi + 720) / 1440;
          break;
        case POSPrinterConst.PTR_MM_ENGLISH:
          // English units are 1/1000 inch: 500 at 200 DPI give (100000+500)/1000 = 100 dots.
          result = (value * dpi + 500) / 1000;
          break;
        case POSPrinterConst.PTR_MM_METRIC:
          // Metric units are 1/100 mm, 2540 per inch: 1000 at 203 DPI give 80 dots.
          result = (value * dpi + 1270) / 2540;
          break;
        default:
          break;
        }
        break;
      case POSPrinterConst.PTR_MM_TWIPS:
        switch (from) {
        case POSPrinterConst.PTR_MM_DOTS:
          // Dividing by 2*dpi after adding dpi equals value*1440/dpi rounded to nearest.
          result = (value * 2880 + dpi) / (2 * dpi);
          break;
        case POSPrinterConst.PTR_MM_TWIPS:
          return value;
        case POSPrinterConst.PTR_MM_ENGLISH:
          result = (value * 1440 + 500) / 1000;
          break;
        case POSPrinterConst.PTR_MM_METRIC:
          result = (value * 1440 + 1270) / 2540;
          break;
        default:
          break;
        }
        break;
      case POSPrinterConst.PTR_MM_ENGLISH:
        switch (from) {
        case POSPrinterConst.PTR_MM_DOTS:
          // Example: 24 dots at 203 DPI give (240000+1015)/2030 = 118 thousandths of an inch.
          result = (value * 10000 + 1015) / (dpi * 10);
          break;
        case POSPrinterConst.PTR_MM_TWIPS:
          result = (value * 1000 + 720) / 1440;
          break;
        case POSPrinterConst.PTR_MM_ENGLISH:
          return value;
        case POSPrinterConst.PTR_MM_METRIC:
          result = (value * 1000 + 1270) / 2540;
          break;
        default:
          break;
        }
        break;
      case POSPrinterConst.PTR_MM_METRIC:
        switch (from) {
        case POSPrinterConst.PTR_MM_DOTS:
          // Example: 80 dots at 203 DPI give (406400+203)/406 = 1001, so a round trip from 1000
          // can read back as 1001.
          result = (value * 5080 + dpi) / (2 * dpi);
          break;
        case POSPrinterConst.PTR_MM_TWIPS:
          result = (value * 2540 + 720) / 1440;
          break;
        case POSPrinterConst.PTR_MM_ENGLISH:
          result = (value * 2540 + 500) / 1000;
          break;
        case POSPrinterConst.PTR_MM_METRIC:
          return value;
        default:
          break;
        }
        break;
      default:
        break;
      }
      return result;
    }
    return 0;
  }

  /**
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * SECTION: External functions that must be provided by the derived classes
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * These functions are implemented in the derived class to communicate with the physical device.
   */

  protected abstract int doGetCapPowerReporting();

  /**
   * Returned unchanged by specificGetDeviceServiceVersion.
   */
  protected abstract int doGetDeviceServiceVersion();

  protected abstract String doGetDeviceServiceDescription();

  protected abstract String doGetPhysicalDeviceName();

  protected abstract String doGetPhysicalDeviceDescription();

  /**
   * Called with true by specificSetDeviceEnabled, which expects the internalSetXXX reports before
   * return; called with false on disable and to roll back a failed enable, where its own exception
   * is ignored.
   */
  protected abstract void doSetDeviceEnabled(boolean deviceEnabledValue) throws JposException;

  protected abstract int doGetOutputID();

  /**
   * Runs after dsConfiguration is set and before any capability getter, so configuration lookups
   * work here.
   */
  protected abstract void doOpen(String logicalDeviceName, OSServiceConfiguration serviceConfiguration) throws JposException;

  /**
   * Called after the one-time enable defaults are re-armed.
   */
  protected abstract void doClose() throws JposException;

  protected abstract void doClaim(int timeout) throws JposException;

  protected abstract void doRelease() throws JposException;

  protected abstract String doCheckHealthInternal() throws JposException;

  protected abstract String doCheckHealthExternal() throws JposException;

  protected abstract String doCheckHealthInteractive() throws JposException;

  /**
   * Not declared to throw, so a failure cannot reach the application as a JposException.
   */
  protected abstract void doClearOutput();

  protected abstract void doDirectIO(int command, int[] data, Object object) throws JposException;

  protected abstract int doGetSlpLinesNearEndToEnd();

  /**
   * Receives a timeout that is JPOS_FOREVER or non-negative; a throw leaves the slip state at
   * INSERTING.
   */
  protected abstract void doBeginInsertion(int timeout) throws JposException;

  /**
   * Receives a validated timeout; a throw leaves the slip state at REMOVING.
   */
  protected abstract void doBeginRemoval(int timeout) throws JposException;

  /**
   * Called only with SIDE1 or SIDE2 when it differs from the current side.
   */
  protected abstract void doChangePrintSide(int side) throws JposException;

  /**
   * Called only when the receipt exists, has a cutter and percentage lies from 0 to 100.
   */
  protected abstract void doCutPaper(int percentage, boolean asyncMode) throws JposException;

  /**
   * Called only in state INSERTED; afterwards the side is set to SIDE1.
   */
  protected abstract void doEndInsertion() throws JposException;

  /**
   * Called only in state REMOVED; afterwards the side is unknown.
   */
  protected abstract void doEndRemoval() throws JposException;

  /**
   * type is a single constant present in CapRecMarkFeed.
   */
  protected abstract void doMarkFeed(int type, boolean async) throws JposException;

  // NOTE: height, width and align are passed in dots; widths 1..6 and align values <= 0 are passed unchanged.
  protected abstract void doPrintBarCode(int station, String data, int symbology, int height, int width, int align, int textPosition, int rotateSpecial,
      boolean async) throws JposException;

  // NOTE: width and align are passed in dots; width PTR_BM_ASIS and align values <= 0 are passed unchanged.
  protected abstract void doPrintBitmap(int station, String fileName, int width, int align, boolean asyncMode) throws JposException;

  /**
   * The data arrive prepared, with logos inserted and ESC|#uF values in dots.
   */
  protected abstract void doPrintImmediate(int station, String data) throws JposException;

  protected abstract void doPrintNormal(int station, String data, boolean asyncMode) throws JposException;

  /**
   * stations is one of the three TWO_ constants; data1 is the slip text for both slip pairs and
   * the receipt text for the receipt-journal pair.
   */
  protected abstract void doPrintTwoNormal(int stations, String data1, String data2, boolean asyncMode) throws JposException;

  // NOTE: width and align are passed in dots; width PTR_BM_ASIS and align values <= 0 are passed unchanged.
  protected abstract void doSetBitmap(int bitmapNumber, int station, String fileName, int width, int align) throws JposException;

  /**
   * control is PTR_TP_TRANSACTION or PTR_TP_NORMAL, and the station exists.
   */
  protected abstract void doTransactionPrint(int station, int control, boolean asyncMode) throws JposException;

  /**
   * data may be empty here.
   */
  protected abstract void doValidateData(int station, String data) throws JposException;

  // rotation is passed as given by the application, including the PTR_RP_BARCODE / PTR_RP_BITMAP flags
  protected abstract void doRotatePrint(int station, int rotation, boolean asyncMode) throws JposException;

  /**
   * Called only when the slip supports a sideways rotation.
   */
  protected abstract int doGetSlpSidewaysMaxLines();

  protected abstract boolean doGetCapConcurrentJrnRec();

  protected abstract boolean doGetCapConcurrentJrnSlp();

  protected abstract boolean doGetCapConcurrentRecSlp();

  protected abstract boolean doGetCapCoverSensor();

  protected abstract boolean doGetCapJrn2Color();

  protected abstract boolean doGetCapJrnBold();

  protected abstract int doGetCapJrnCartridgeSensor();

  protected abstract int doGetCapJrnColor();

  protected abstract boolean doGetCapJrnDhigh();

  protected abstract boolean doGetCapJrnDwide();

  protected abstract boolean doGetCapJrnDwideDhigh();

  protected abstract boolean doGetCapJrnEmptySensor();

  protected abstract boolean doGetCapJrnItalic();

  protected abstract boolean doGetCapJrnNearEndSensor();

  /**
   * The three presence results decide which station capabilities are read at open.
   */
  protected abstract boolean doGetCapJrnPresent();

  protected abstract boolean doGetCapSlpPresent();

  protected abstract boolean doGetCapRecPresent();

  protected abstract boolean doGetCapJrnUnderline();

  protected abstract boolean doGetCapMapCharacterSet();

  protected abstract boolean doGetCapRec2Color();

  protected abstract boolean doGetCapRecBarCode();

  protected abstract boolean doGetCapRecBitmap();

  protected abstract boolean doGetCapRecBold();

  /**
   * Bits outside the four PTR_CART sensor bits are masked off at open.
   */
  protected abstract int doGetCapRecCartridgeSensor();

  /**
   * Masked to the PTR_COLOR bits at open, with PTR_COLOR_PRIMARY added.
   */
  protected abstract int doGetCapRecColor();

  protected abstract boolean doGetCapRecDhigh();

  protected abstract boolean doGetCapRecDwide();

  protected abstract boolean doGetCapRecDwideDhigh();

  protected abstract boolean doGetCapRecEmptySensor();

  protected abstract boolean doGetCapRecItalic();

  protected abstract boolean doGetCapRecLeft90();

  protected abstract int doGetCapRecMarkFeed();

  /**
   * Supplies CapRecNearEndSensor at open.
   */
  protected abstract boolean goGetCapRecNearEndSensor();

  protected abstract boolean doGetCapRecPapercut();

  protected abstract boolean doGetCapRecRight90();

  protected abstract boolean doGetCapRecRotate180();

  protected abstract boolean doGetCapRecStamp();

  protected abstract boolean doGetCapRecUnderline();

  protected abstract boolean doGetCapSlp2Color();

  protected abstract boolean doGetCapSlpBarCode();

  protected abstract boolean doGetCapSlpBitmap();

  protected abstract boolean doGetCapSlpBold();

  protected abstract boolean doGetCapSlpBothSidesPrint();

  protected abstract int doGetCapSlpCartridgeSensor();

  protected abstract int doGetCapSlpColor();

  protected abstract boolean doGetCapSlpDhigh();

  protected abstract boolean doGetCapSlpDwide();

  protected abstract boolean doGetCapSlpDwideDhigh();

  protected abstract boolean doGetCapSlpEmptySensor();

  protected abstract boolean doGetCapSlpFullslip();

  protected abstract boolean doGetCapSlpItalic();

  protected abstract boolean doGetCapSlpLeft90();

  protected abstract boolean doGetCapSlpNearEndSensor();

  protected abstract boolean doGetCapSlpRight90();

  protected abstract boolean doGetCapSlpRotate180();

  protected abstract boolean doGetCapSlpUnderline();

  protected abstract boolean doGetCapTransaction();

  /**
   * Comma-separated integers; setCharacterSet accepts only values from it, and null is stored as
   * empty.
   */
  protected abstract String doGetCharacterSetList();

  /**
   * Called only with a value from CharacterSetList; the current value is read back through
   * doGetCharacterSet.
   */
  protected abstract void doSetCharacterSet(int characterSet);

  protected abstract String doGetFontTypefaceList();

  /**
   * Only its largest number is used, as the upper limit for setJrnLineChars, and it is fetched
   * again on every call.
   */
  protected abstract String doGetJrnLineCharsList();

  protected abstract boolean doGetMapCharacterSet();

  protected abstract void doSetMapCharacterSet(boolean mapCharacterSet);

  /**
   * Normalized at open to the tokens 0, R90, 180 and L90; read only when the receipt supports
   * barcodes.
   */
  protected abstract String doGetRecBarCodeRotationList();

  protected abstract String doGetRecBitmapRotationList();

  protected abstract String doGetRecLineCharsList();

  protected abstract String doGetSlpBarCodeRotationList();

  protected abstract String doGetSlpBitmapRotationList();

  protected abstract String doGetSlpLineCharsList();

  /**
   * Read once at open; 0 makes all receipt conversions yield 0.
   */
  protected abstract int doGetHorizontalDPIRec();

  protected abstract int doGetVerticalalDPIRec();

  protected abstract int doGetHorizontalDPIJrn();

  protected abstract int doGetVerticalalDPIJrn();

  protected abstract int doGetHorizontalDPISlp();

  protected abstract int doGetVerticalalDPISlp();

  protected abstract int doGetCharacterSet();

  protected abstract int doGetJrnLineChars();

  /**
   * Reported in dots and converted to MapMode by the getter.
   */
  protected abstract int doGetJrnLineHeight();

  protected abstract int doGetJrnLineSpacing();

  protected abstract int doGetJrnLineWidth();

  protected abstract int doGetRecLineChars();

  protected abstract int doGetRecLineHeight();

  protected abstract int doGetRecLineSpacing();

  protected abstract int doGetRecLinesToPaperCut();

  protected abstract int doGetRecLineWidth();

  protected abstract int doGetRecSidewaysMaxChars();

  protected abstract int doGetRecSidewaysMaxLines();

  protected abstract int doGetSlpLineChars();

  protected abstract int doGetSlpLineHeight();

  protected abstract int doGetSlpLineSpacing();

  protected abstract int doGetSlpLineWidth();

  /**
   * Not called on a full-slip printer.
   */
  protected abstract int doGetSlpMaxLines();

  protected abstract int doGetSlpSidewaysMaxChars();

  /**
   * Not called without a journal.
   */
  protected abstract int doGetJrnCurrentCartridge();

  /**
   * Called only with a single color bit that CapJrnColor includes.
   */
  protected abstract void doSetJrnCurrentCartridge(int journalCartridge) throws JposException;

  protected abstract int doGetRecCurrentCartridge();

  protected abstract void doSetRecCurrentCartridge(int receiptCartridge) throws JposException;

  protected abstract int doGetCapCharacterSet();

  protected abstract int doGetSlpCurrentCartridge();

  protected abstract void doSetSlpCurrentCartridge(int slipCartridge) throws JposException;

  // each returns the value actually set
  protected abstract int doSetJrnLineChars(int journalLineChars) throws JposException;

  protected abstract int doSetSlpLineChars(int slipLineChars) throws JposException;

  protected abstract int doSetRecLineChars(int receiptLineChars) throws JposException;

  // each returns the value actually set; parameter is in dots.
  protected abstract int doSetRecLineHeight(int receiptLineHeight) throws JposException;

  protected abstract int doSetJrnLineHeight(int journalLineHeight) throws JposException;

  protected abstract int doSetSlpLineHeight(int slipLineHeight) throws JposException;

  /**
   * The setters here do not use the returned values.
   */
  protected abstract int doSetRecLineSpacing(int receiptLineSpacing) throws JposException;

  protected abstract int doSetJrnLineSpacing(int journalLineSpacing) throws JposException;

  protected abstract int doSetSlpLineSpacing(int slipLineSpacing) throws JposException;

  /**
   * Called only when the value differs from the cached property.
   */
  protected abstract void doSetJrnLetterQuality(boolean journalLetterQuality) throws JposException;

  protected abstract void doSetRecLetterQuality(boolean receiptLetterQuality) throws JposException;

  protected abstract void doSetSlpLetterQuality(boolean slipLetterQuality) throws JposException;

  /**
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   * UNSUPPORTED JAVAPOS METHODS
   * ----------------------------------------------------------------------------------------------------------------------------------------------------
   */

  public void deleteInstance() {
    // nothing to do
  }

  @Override
  public String getPageModeArea() throws JposException {
    // Page mode is not implemented; each page mode property and method throws JPOS_E_ILLEGAL,
    // including the capability getters.
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public int getPageModeDescriptor() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public int getPageModeHorizontalPosition() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public String getPageModePrintArea() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public int getPageModePrintDirection() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public int getPageModeStation() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public int getPageModeVerticalPosition() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public void pageModePrint(int control) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public void setPageModeHorizontalPosition(int position) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public void setPageModePrintArea(String area) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public void setPageModePrintDirection(int direction) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public void setPageModeStation(int station) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public void setPageModeVerticalPosition(int position) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public void drawRuledLine(int station, String positionList, int lineDirection, int lineWidth, int lineStyle, int lineColor) throws JposException {
    // ruled lines are not supported; the call is silently ignored
  }

  @Override
  public int getCapRecRuledLine() throws JposException {
    // The ruled-line capabilities throw instead of reporting 0.
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "not (yet) supported");
  }

  @Override
  public int getCapSlpRuledLine() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "not (yet) supported");
  }

  @Override
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException {
    // Memory bitmaps are refused; within this class bitmaps are only handled by file name through
    // printBitmap and setBitmap.
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "not (yet) supported");
  }

  @Override
  public void clearPrintArea() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "not (yet) supported");
  }

  @Override
  public boolean getCapConcurrentPageMode() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public boolean getCapRecPageMode() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }

  @Override
  public boolean getCapSlpPageMode() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "page mode print not (yet) supported");
  }
}
