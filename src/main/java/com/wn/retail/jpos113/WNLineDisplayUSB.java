/*
 * Implements a JavaPOS LineDisplay service for a character display reached as a USB HID device.
 * open reads the service configuration, claim opens the HID handle, and enabling clears the
 * display and starts a reader thread. Text calls first update an in-memory virtual window
 * (LDWindow), then send its viewport to the display as cursor-positioning escape sequences plus
 * characters, which writeUSB splits into HID output reports. Each window can also run its own
 * marquee thread that animates the buffer, and every write sequence is serialized on the Sync
 * monitor. The reader thread collects length-prefixed input packets into a shared buffer that
 * checkHealth and the inventory refresh wait on, and it reports disconnect and reconnect as
 * power-state changes.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;
import com.wn.retail.jpos113base.utils.DirectIOHelper;
import com.wn.retail.jpos113base.utils.SimpleByteBuffer;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService113;


/**
 * Holds the JavaPOS property state, a fixed table of up to MAX_WINDOW virtual windows with slot 0
 * as the full-device window, the HID access object and the reader thread; tracing and exception
 * logging go through the inherited logger and traceAndThrowJposException.
 */
public class WNLineDisplayUSB extends WNBaseServiceWNLoggerBased implements LineDisplayService113, JposConst, LineDisplayConst {

  public final static String SVN_REVISION = "$Revision: 17706 $";
  public final static String SVN_DATE     = "$LastChangedDate:: 2014-09-05 16:42:10#$";

  private static boolean debug = false;

  static {
    try {
      // Read once at class load from the boolean system property; when a security manager forbids
      // the read, the flag stays false.
      debug = Boolean.getBoolean("WNJavaPOS.debug.ds.LineDisplayUSB");
    } catch (SecurityException e) {}
  }

  /**
   * Timeout in milliseconds passed to writeUSB for all text, scroll and marquee output; enabling
   * and character-set selection pass their own 2000 ms instead.
   */
  protected int WRITETIMEOUT = 1000;

  protected final static String traceModule = "DS-WNLineDisplayUSB";

  protected boolean   capBitMap            ;
  protected int       capBlink             ;
  protected boolean   capBlinkRate         ;
  protected boolean   capBrightness        ;
  protected int       capCharacterSet      ;
  protected int       capCursorType        ;
  protected boolean   capCustomGlyph       ;
  protected boolean   capDescriptors       ;
  protected boolean   capHMarquee          ;
  protected boolean   capICharWait         ;
  protected boolean   capMapCharacterSet   ;
  protected int       capReadBack          ;
  protected int       capReverse           ;
  protected boolean   capScreenMode        ;
  protected boolean   capVMarquee          ;

  protected int     blinkRate               ;
  protected int     characterSet            ;
  protected String  characterSetList        ; 

  /**
   * Membership table checked by setCharacterSetInternal; only the first 13 slots are filled, so
   * the remaining 37 slots hold 0.
   */
  protected int[] characterSetListInternal;

  /**
   * Index into windowList of the window that window getters, setters and text output act on; it is
   * reset to 0 when a window is destroyed or the device is disabled.
   */
  protected int     currentWindow           ;
  protected int     cursorType              ;
  protected String  customGlyphList         ; 
  protected int     deviceBrightness        ;
  protected int     deviceColumns           ;
  protected int     deviceDescriptors       ;
  protected int     deviceRows              ;
  protected int     deviceWindows           ;
  protected int     glyphHeight             ;
  protected int     glyphWidth              ;
  protected boolean mapCharacterSet         ;

  // 2 = not configured, 1 = true, 0 = false
  protected int  configMapCharacterSetDefault = MAPTABLE_DEFAULT;

  /**
   * Character set applied on every enable when it is greater than 0; -1 means not configured. It
   * is set from the 'characterSetDefault' key in getConfigurationStrings.
   */
  protected int  configCharacterSetDefault = -1;

  /**
   * Monitor held around each complete sequence of display writes, by the API text methods and by
   * marquee threads, so a cursor-positioning sequence and the characters meant for it are not
   * split by another thread's output.
   */
  protected Object Sync = new Object();

  /**
   * Passed to hidDev.setDeviceParams in open to select the device; both instanceNo and usage come
   * from the configuration, with 0 as default.
   */
  protected int instanceNo;
  protected int usage;
  /**
   * Inventory and monitoring adapter with its switch; getCIMData is set from the 'getDMIInfo' key
   * and cleared again when the adapter is unavailable or globally disabled, and every use tests
   * both.
   */
  private JavaCIMAdapter jcim = null;
  private boolean getCIMData = false;

  protected com.wn.retail.jpos113.OSServiceConfiguration serviceConfiguration;

  protected com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess hidDev;
  /**
   * Guards InputBuffer and InputBufferPos, which the reader thread fills and which checkHealth,
   * getUpdatableDMIInfo and writeUSB read or reset.
   */
  protected Object       InputBufferSync = new Object();
  /**
   * Monitor the reader thread notifies after appending a packet; waiters use wait(1000), so they
   * also return after one second without data.
   */
  protected Object       InputBufferSyncWait = new Object();
  /**
   * Holds packet bytes copied by the reader thread; InputBufferPos is both the fill level and the
   * next write index, and copying stops at 1024 bytes.
   */
  protected byte InputBuffer[] = new byte[1024];
  protected int InputBufferPos = 0;

  protected int notClaimedErrorCode;

  protected WNLineDisplayReadThread  rth ;

  /**
   * True while no usable connection exists: set at construction, on disable and when the reader
   * sees a disconnect, cleared on enable and on reconnect. Text output methods refuse with
   * JPOS_E_OFFLINE while it is true.
   */
  protected boolean usbDevDisconnected;

  private String logicalname;
  /**
   * Slot 0 is created in open to cover the whole device and survives disable; other slots are
   * filled by createWindow at the first free index and cleared on disable.
   */
  private LDWindow windowList[];
  private static final int MAX_WINDOW= 40;
  /**
   * checkHealth refuses every level while this is greater than 0.
   */
  int isInCheckHealth = 0;
  /**
   * Power state seen before the most recent statusUpdateOccurred call.
   */
  protected int lastPowerState;
  private final static int MAPTABLE_DEFAULT = 2;


  /**
   * Starts with the module trace name; open replaces the logger with one named after the logical
   * device.
   */
  public WNLineDisplayUSB() {
    super(traceModule, true);
    initializeMembers();
  }

  public WNLineDisplayUSB(com.wn.log.WNLogger logger) {
    super( logger, true );
    initializeMembers();
  }

  /**
   * Resets every JavaPOS property to its closed-state default and drops the HID, reader-thread and
   * window references. It is called by both constructors, at the start of open and at the end of
   * close, after close has disabled, released and closed the HID handle.
   */
  protected void initializeMembers() {

    checkHealthText   = "";
    claimed           = false;
    deviceEnabled     = false;
    freezeEvents      = false;
    physicalDeviceDescription    = "";
    physicalDeviceName           = "[Error]";
    state                        = JPOS_S_CLOSED;

    capBitMap            = false                  ;
    capBlink             = DISP_CB_NOBLINK          ;

    capBlinkRate         = false                        ;

    capBrightness        = false                        ;
    capCharacterSet      = 998                      ;
    capCursorType        = DISP_CT_NONE         ;
    capCustomGlyph       = false                        ;
    capDescriptors       = false                        ;
    capHMarquee          = true                        ;
    capICharWait         = true                        ;
    capMapCharacterSet   = true                        ;
    capReadBack          = DISP_CRB_NONE         ;
    capReverse           = DISP_CR_NONE        ;
    capScreenMode        = false                        ;
    capVMarquee          = true                        ;
    blinkRate            = 0                          ;
    // Initial character set; getConfigurationStrings overwrites it when 'characterSetDefault' is
    // configured.
    characterSet         = 998                  ;
    // Comma-separated form returned by getCharacterSetList; it lists the same 13 values as
    // characterSetListInternal and the cases in setCharacterSetInternal.
    characterSetList     = "99,101,437,737,813,850,852,857,858,862,866,998,999";
    characterSetListInternal = new int[50];
    characterSetListInternal[0] = 99;
    characterSetListInternal[1] = 101;
    characterSetListInternal[2] = 437;
    characterSetListInternal[3] = 737;
    characterSetListInternal[4] = 813;
    characterSetListInternal[5] = 850;
    characterSetListInternal[6] = 852;
    characterSetListInternal[7] = 857;
    characterSetListInternal[8] = 858;
    characterSetListInternal[9] = 862;
    characterSetListInternal[10] = 866;
    characterSetListInternal[11] = 998;
    characterSetListInternal[12] = 999;
    currentWindow        = 0                        ;
    cursorType           = DISP_CT_NONE         ;
    customGlyphList      = "";
    deviceBrightness     = 100                        ;
    // Defaults for a 2-row, 20-column display; getConfigurationStrings sets the real row count (2
    // or 4) and always 20 columns.
    deviceColumns        = 20                     ;
    deviceDescriptors    = 0                           ;
    deviceRows           = 2                         ;
    // Reported by getDeviceWindows; equals MAX_WINDOW.
    deviceWindows        = 40                        ;
    glyphHeight          = 0                           ;
    glyphWidth           = 0                           ;
    mapCharacterSet      = false                        ;

    // Standard power reporting lets setPowerNotify accept enabling notifications; powerState stays
    // unknown until enabling reports online.
    capPowerReporting    = JPOS_PR_STANDARD             ;
    powerNotify          = JPOS_PN_DISABLED             ;
    powerState           = JPOS_PS_UNKNOWN;
    notClaimedErrorCode  = JposConst.JPOS_E_NOTCLAIMED;

    callbacks                    = null;
    hidDev                       = null;
    rth                          = null;
    // Starts as disconnected, so text output fails until setDeviceEnabled(true) completes.
    usbDevDisconnected           = true;

    windowList = null;

  }

  /**
   * Enabling clears the display, starts the reader thread and reports online; disabling stops all
   * marquees, drops every window except 0, stops the reader and resets the window and power state.
   * A prior claim is required, and setting the value the device already has returns without
   * action.
   */
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    trace_User_Method("setDeviceEnabled(" + deviceEnabled + ")");
    if (!claimed) {
      traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED, "setDeviceEnabled: device not claimed" ) );
    }
    if (this.deviceEnabled == deviceEnabled) {
      trace_User_Method("device already " + (this.deviceEnabled ? "enabled" : "disabled"));
      return;
    }
    if (!deviceEnabled) {
      // Each marquee thread is joined before its window is dropped, so none keeps writing after
      // disable.
      for (int i = 0; i < MAX_WINDOW; i++) {
        if (windowList[i] != null) {
          windowList[i].stopMarquee();
        }
      }
      // the device window (0) is kept
      for (int i = 1; i < MAX_WINDOW; i++) {
        windowList[i] = null;
      }
      usbDevDisconnected = true;
      // deviceEnabled goes false before the interrupt because the reader loop also exits on
      // !deviceEnabled; an interrupt arriving during the reader's sleep is caught there, which
      // clears the interrupted flag.
      this.deviceEnabled = false;
      rth.interrupt();
      try {
        // Waits for the reader to leave its loop, which can take one 500 ms read plus a 500 ms
        // error pause.
        rth.join();
      } catch (InterruptedException e) {}
      rth = null;
      currentWindow = 0;
      // powerState is reset directly rather than through statusUpdateOccurred, so no event is
      // queued for the disable.
      powerState = JPOS_PS_UNKNOWN;
      if(getCIMData && jcim != null) jcim.addMonitoringEntry(1, 0, 4, "LineDisplay is disabled", "");
      trace_User_Method("setDeviceEnabled(false) returns.");
      return;
    }
    // clear display and select default code page
    int ret = writeUSB("\033[2J\033R0".getBytes(), 7, 2000);
    // A failed write leads to one close-and-reopen; the open result then decides, so enabling can
    // succeed even though the clear sequence was not sent.
    if (ret < 0) {
      hidDev.close();
      ret = hidDev.open();
    }
    if (ret < 0) {
      traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "cannot enable USB device" ) );
    }
    // Discards input left over from before the enable.
    InputBufferPos = 0;
    this.deviceEnabled = true;
    // The reader must run before getUpdatableDMIInfo below, which waits for packets that only the
    // reader copies into InputBuffer.
    rth = new WNLineDisplayReadThread();
    rth.start();
    // Only values above 0 are applied here, so a configured 0 is stored in characterSet by
    // getConfigurationStrings but never sent to the display.
    if (configCharacterSetDefault > 0) {
      setCharacterSet(configCharacterSetDefault);
    }
    usbDevDisconnected = false;
    state = JPOS_S_IDLE;
    if(getCIMData && jcim != null) jcim.addMonitoringEntry(1, 0, 3, "LineDisplay is enabled", "");
    // Reports online through statusUpdateOccurred, which queues a StatusUpdateEvent only when
    // powerNotify is enabled.
    statusUpdateOccurred(JPOS_PS_ONLINE);
    checkEvents();
    trace_User_Method("setDeviceEnabled(true) returns.");
    // Pauses 500 ms before requesting the configuration report for the inventory;
    // getUpdatableDMIInfo returns at once when inventory data is off.
    try{Thread.sleep(500);}catch(Exception e){}
    getUpdatableDMIInfo();
  }

  @Override
  public String getDeviceServiceDescription() throws JposException {
    trace_User_Method("getDeviceServiceDescription()");
    String S = "Acme Retail Devices JavaPOS LineDisplayUSB Device Service, ";
    S += "version 1.13." + (getDeviceServiceVersion() - 1013000) + " (SVN rev="
        + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
    S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
    S += ", \u00a9 Acme Retail Devices 1998-2009";
    trace_User_Method("returns deviceServiceDescription = \"" + S + "\"");
    return S;
  }

  public int getDeviceServiceVersion() throws JposException {
    trace_User_Method("getDeviceServiceVersion()");
    // A result of 0 from the manifest reader means no version was found and is replaced by
    // 1013000, which the description shows as 1.13.0.
    int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
    if (dsVersion == 0) {
      dsVersion = 1013000;
    }
    trace_User_Method("returns deviceServiceVersion = " + dsVersion);
    return dsVersion;
  }

  public void setFreezeEvents(boolean freezeEvents) throws JposException {
    trace_User_Method("setFreezeEvents(" + freezeEvents + ")");
    this.freezeEvents = freezeEvents;
    // Unfreezing calls checkEvents so events held while frozen can be delivered.
    if (!freezeEvents) {
      checkEvents();
    }
  }

  /**
   * Opens the HID device, retrying every 200 ms until timeout milliseconds have passed, then
   * records inventory data and starts the event thread. A negative timeout other than JPOS_FOREVER
   * is rejected, and a claim while already claimed returns at once.
   */
  public void claim(int timeout) throws JposException {
    trace_User_Method("claim(timeout = " + timeout + ")");
    if (timeout < 0 && timeout != JPOS_FOREVER) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal parameter" ) );
    }
    if (claimed) {
      return;
    }
    if (timeout == JPOS_FOREVER) {
      // JPOS_FOREVER becomes 86,400,000 ms, i.e. 24 hours of retries.
      timeout = 86400000;
    }
    claimed = false;
    long startTime = System.currentTimeMillis();
    long endTime = 0;
    int ret;
    // With timeout 0 the do-while still makes exactly one open attempt, because the end time
    // cannot lie before the start time.
    do {
      ret = hidDev.open();
      if(debug) System.out.println("claim(): hid-open returned " + ret);
      if (ret >= 0) {
        setupPhysicalNames();
        break;
      }
      // Return code -3 ends the retries at once, with the reason the code attaches to it.
      if (ret == -3) {
        traceAndThrowJposException( new JposException( JPOS_E_FAILURE, 0, "no more memory for native code" ) );
      }
      try {Thread.sleep(200);} catch (InterruptedException e) {}
      endTime = System.currentTimeMillis();
    } while (endTime < startTime + timeout || timeout < 0);
    // When every attempt failed, isClaimed() == 2 is reported as a timeout caused by another
    // application, -10 as the configured instance not being connected, and any other code as
    // JPOS_E_ILLEGAL with the native code as extended error.
    if (ret < 0) {
      int isClaimed = hidDev.isClaimed();
      if (isClaimed == 2) {
        traceAndThrowJposException( new JposException( JPOS_E_TIMEOUT, ret, "cannot claim USB device: claimed by another application" ) );
      }
      if (ret == -10) {
        traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "cannot claim USB device: device instance " + instanceNo + " not connected" ) );
      }
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, ret, "cannot claim USB device: native error:" + ret ) );
    }
    // Events queued from an earlier claim are dropped before claimed is set.
    clearAllEvents();
    claimed = true;
    if (getCIMData && jcim != null) {
      String Pn[] = new String[5];
      // vendor id, product id and firmware version separated by ':'
      Pn = hidDev.getVendorProductId().split(":");
      jcim.setInventoryEntry("CONF_CONNECTION", "USB:instance=" + instanceNo + ",Manufacturer=" + hidDev.getManufacturerName() + ",vid=" + Pn[0] + ",pid=" + Pn[1]);
      jcim.setInventoryEntry("DEVICE_FIRMWARE_VERSION", Pn[2]);
      // String descriptor 0x80 is read as the serial number, the same index directIO command 900
      // reads.
      jcim.setInventoryEntry("DEVICE_SERIAL_NUMBER", hidDev.getStringDescriptor(0x80, 0));
      jcim.setInventoryEntry("DEVICE_MODEL_NUMBER", hidDev.getProductName());
      jcim.updateInventoryEntries();
    }
    startEventThread("WNLineDisplayUSB-EventThread");
    trace_User_Method("claim() returns.");
  }

  /**
   * Tears down in the reverse order of setup: disable, release, close the HID handle, reset all
   * members, then dispose the inventory adapter. Each of the first three steps runs only when its
   * state is active, so close also works right after open.
   */
  public void close() throws JposException {
    trace_User_Method("close()");
    if (deviceEnabled) {
      setDeviceEnabled(false);
    }
    if (claimed) {
      release();
    }
    if (hidDev.isOpened()) {
      hidDev.close();
    }
    hidDev = null;
    // Slot 0 is cleared here because it survives disable; the other slots were cleared when the
    // device was disabled.
    windowList[0] = null;
    windowList = null;
    initializeMembers();
    if(getCIMData && jcim != null) jcim.addMonitoringEntry(1, 0, 2, "LineDisplay is closed", "");
    if(getCIMData) jcim.dispose();
    jcim = null;
    trace_User_Method("close() returns.");
  }

  @Override
  public void checkHealth(int level) throws JposException {
    trace_User_Method("checkHealth(level = " + level + ")");
    if (!claimed) {
      traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED, "device not claimed" ) );
    }
    if (!deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled" ) );
    }
    switch (level) {
      case JPOS_CH_INTERNAL :
      case JPOS_CH_EXTERNAL :
      {
        if (isInCheckHealth > 0) {
          checkHealthText = "internal test for WNLineDisplayUSB: failed: already in interactive checkHealth!";
          traceAndThrowJposException( new JposException( JPOS_E_FAILURE, " already in interactive checkHealth" ) );
        }
        byte b[] = new byte[256];
        int ret = 0;
        checkHealthText = "internal test for WNLineDisplayUSB: successful";
        // The request goes out as one raw output report of the HID output length, without
        // writeUSB's chunk header; the zero fill makes every byte after the command byte 0.
        int out_pkg_len = hidDev.getOutputLength();
        if (debug) System.out.println("checkHealth:out_pkg_len is " + out_pkg_len);
        int i;
        for (i = 0; i < out_pkg_len; i++) {
          b[i] = 0;
        }
        // Emptying the buffer before the request means only the reply, and anything else arriving
        // during the wait, is collected.
        synchronized (InputBufferSync) {
          InputBufferPos = 0;
        }
        // request the configuration string of the display
        b[0] = (byte)0x21;
        ret = hidDev.write(b, out_pkg_len, 1000);
        if (debug) System.out.println("checkHealth: write returns " + ret);
        if (ret < 0) {
          checkHealthText = "internal test for WNLineDisplayUSB: fault; no test no configuration read possible";
          break;
        }
        int offset = 0;
        // Collects the reply in rounds: each round waits up to one second for the reader's notify,
        // copies what has accumulated and empties the buffer; the first round that finds the
        // buffer empty ends the loop.
        while (true) {
          synchronized(InputBufferSyncWait){try{InputBufferSyncWait.wait(1000);}catch(InterruptedException e){}}
          synchronized (InputBufferSync) {
            if (InputBufferPos == 0) {
              break;
            }
            // The i < b.length test bounds each round's copy count, while offset continues across
            // rounds.
            for (i = 0; i < InputBufferPos && i < b.length; i++) {
              b[offset++] = InputBuffer[i];
            }
          }
          InputBufferPos = 0;
        }
        if (debug) System.out.println("checkHealth: " + offset + " bytes read");
        // If nothing arrived, checkHealth returns normally with the fault text and no exception.
        if (offset <= 0) {
          checkHealthText = "internal test for WNLineDisplayUSB: fault; no test no configuration read possible";
          break;
        }
        if (debug) {
          System.out.println("WNLineDisplayUSB chkHealth display read returns: " + ret + "\t");
          for (int i0 = 0; i0 < ret; i0++) System.out.print(" " + java.lang.Integer.toHexString(b[i0] & 0xFF));
          System.out.println("");
        }
        // The first reply byte is the packet length and the text starts at byte 4; a length byte
        // of 20 gives the 16 characters at bytes 4 to 19.
        int len = b[0];
        String s = new String(b, 4, len - 4);
        if (len > 0) {
          checkHealthText = checkHealthText + "\ninit string is: '" + s + "'";
          String Pn[] = new String[6];
          String Text[] = { "Type of display (2=VFD display):", "current code page              :",
              "country code                   :", "Number of lines                :",
              "Number of columns per line     :", "Code page loaded in space page :" };
          // Takes up to six fields, each ending at a ';'. A field without a trailing ';' is not
          // listed, and an empty field (';' at position 0) leaves s unchanged, so every later
          // field is skipped too; for 'a;b;' only the first two labels are filled.
          for (i = 0; i < Pn.length; i++) {
            Pn[i] = null;
            int pos = s.indexOf(';');
            if (pos > 0) {
              Pn[i] = s.substring(0, pos);
              s = s.substring(pos + 1);
              checkHealthText = checkHealthText + "\n" + Text[i] + " " + Pn[i];
            }
          }
        }
        break;
      }
      case JPOS_CH_INTERACTIVE :
      {
        if (isInCheckHealth > 0) {
          checkHealthText = "interactive test for WNLineDisplayUSB: failed: already in interactive checkHealth!";
          traceAndThrowJposException( new JposException( JPOS_E_FAILURE, " already in interactive checkHealth" ) );
        }
        // A negative result from the interactive test throws JPOS_E_FAILURE; any other result is
        // reported as ok.
        int ret = WNLineDisplayUSBch.doIt(this);
        if (ret < 0) {
          checkHealthText = "this health check level created an error for WNLineDisplayUSB";
          traceAndThrowJposException( new JposException( JPOS_E_FAILURE, "level failed" ) );
        }
        checkHealthText = "check health was ok";
        break;
      }
      default :
        checkHealthText = "unknown level for health check";
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "unknown level" ) );
    }
    trace_User_Method("checkHealth() returns.");
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws JposException {
    trace_User_Method("directIO(command = " + command + ", ...)");
    try {
      if (command == 999) {
        String sCommands[] = { "get all known windows", "get directIO command list", "get USB serial number",
            "get USB product string", "get USB vendor name" };
        int iCommands[] = { 1000, 999, 900, 901, 902 };
        // object is expected as an Object[] whose element 0 is an int[] and element 1 a String[],
        // each with room for the five entries; entry i of one pairs with entry i of the other.
        DirectIOHelper.checkDirectIOObjectParameter(command, object,
            "int[" + iCommands.length + "], String[" + sCommands.length + "]", logger);
        int vals[] = (int[]) ((Object[]) object)[0];
        String desc[] = (String[]) ((Object[]) object)[1];
        for (int i = 0; i < iCommands.length && i < sCommands.length; i++) {
          vals[i] = iCommands[i];
          desc[i] = sCommands[i];
        }
        trace_User_Method("directIO(command = " + command + ", ...) returns.");
        return;
      }
      if (command == 1000) {
        // Builds a comma list of occupied slots, for example '0,2,5' when slots 0, 2 and 5 hold
        // windows; object must be a String[] with at least one element. The result is stored on
        // every pass of the loop, so the last store holds the full list.
        String S = null;
        for (int i = 0; i < MAX_WINDOW; i++) {
          if (windowList[i] != null) {
            if (S == null) {
              S = "" + i;
            } else {
              S = S + "," + i;
            }
          }
          String stringArray[] = (String[]) object;
          if (S == null) {
            S = "";
          }
          stringArray[0] = S;
        }
        trace_User_Method("directIO returns , object=String[0]=\"" + S + "\"");
        return;
      }
      if (command == 900 || command == 901 || command == 902) {
        if (!claimed) {
          traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED, "directIO(command=" + command + ", ...): device is not claimed " ) );
        }
        // Requires a claim because the descriptors are read through the opened HID handle.
        DirectIOHelper.checkDirectIOObjectParameter(command, object, "String[1]", logger);
        String ret[] = (String[]) object;
        int idx = 0;
        // Following the command list, 900 (serial number) reads descriptor 0x80, 901 (product)
        // index 2 and 902 (vendor) index 1, each with language id 0x409, US English.
        switch (command) {
          case 900 :
            idx = 0x80;
            break;
          case 901 :
            idx = 2;
            break;
          case 902 :
            idx = 1;
            break;
          default :
            break;
        }
        ret[0] = hidDev.getStringDescriptor(idx, 0x409);
        // A missing descriptor is returned as an empty string.
        if (ret[0] == null) {
          ret[0] = "";
        }
        // strip up to two "prefix:" parts
        for (int i = 1; i <= 2; i++) {
          int h = ret[0].indexOf(":");
          if (h > 0 && h + 1 < ret[0].length()) {
            ret[0] = ret[0].substring(h + 1);
          }
        }
        trace_User_Method("directIO returns , object=String[0]=\"" + ret[0] + "\"");
        return;
      }
      // Command 1 has no effect on this device beyond answering data[0] = 0.
      if (command == 1) {
        trace_User_Method("directIO (SETSCALEREF,...,obj) LineDisplayUSB only modular");
        data[0] = 0;
        return;
      }
    } catch (NoClassDefFoundError ncdfe) {
      traceAndThrowJposException( new JposException( JPOS_E_FAILURE, "cannot call directIO() because of a missing class:" + ncdfe.getMessage() ) );
    }
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "special commands not defined" ) );
  }

  /**
   * Creates the per-device logger, resets members, loads the configuration section
   * 'service.LineDisplay.<logicalName>' and creates the HID access object, then sets up the
   * inventory adapter and the full-device window 0. The HID device itself is opened later, by
   * claim.
   */
  public void open(String logicalName, EventCallbacks cb) throws JposException {
    logicalname = logicalName;
    String loggerBaseName = loggerBaseName(logicalName);
    logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNLineDisplayUSB.class.getName());
    trace_User_Method("open(logicalName = \"" + logicalName + "\", ...)");
    initializeMembers();
    callbacks = cb;
    try {
      serviceConfiguration = new OSServiceConfiguration("service.LineDisplay." + logicalName);
    } catch (Exception e) {
      traceAndThrowJposException( new JposException( JPOS_E_NOEXIST, "open: can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalName + "' not found." + e.getMessage() ) );
    }
    // hidDev must exist before getConfigurationStrings, whose setupPhysicalNames call asks it
    // whether it is opened.
    hidDev = new HIDUSBUsbDriverAccess();
    // A non-null result is an error text and ends open with JPOS_E_ILLEGAL; the configuration
    // reader can also throw on its own.
    String err = getConfigurationStrings(logicalName);
    if (err != null) {
      JposException je = new JposException( JPOS_E_ILLEGAL, err );
      traceAndThrowJposException(je);
    }
    // The adapter is dropped and getCIMData cleared when the adapter reports itself globally
    // disabled, when its getEnabled method is absent (NoSuchMethodError) or when its class is
    // missing (NoClassDefFoundError), so later code only has to test getCIMData and jcim.
    if (getCIMData && jcim == null) {
      try {
        jcim = new JavaCIMAdapter("JavaPOS_LineDisplay", logicalName);
        try {
          if (!jcim.getEnabled()) {
            getCIMData = false;
            jcim.dispose();
            jcim = null;
            trace_User_Method("open(): CIM disabled since globaly disabled");
          }
        } catch (NoSuchMethodError e2) {
          getCIMData = false;
          jcim.dispose();
          jcim = null;
          trace_User_Method("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):" + e2.getMessage());
        }
      } catch (NoClassDefFoundError e1) {
        jcim = null;
        getCIMData = false;
        trace_User_Method("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):" + e1.getMessage());
      }
    }
    trace_User_Method("open():, instanceNo=0x" + Integer.toHexString(instanceNo) + ", usage=0x" + Integer.toHexString(usage));
    // instanceNo and usage select which HID device claim will open.
    hidDev.setDeviceParams(instanceNo, usage);
    windowList = new LDWindow[MAX_WINDOW];
    // Window 0 has viewport and virtual size both equal to the device size, so scrollText shifts
    // its contents instead of moving a viewport, and setMarqueeType accepts only DISP_MT_NONE for
    // it.
    windowList[0] = new LDWindow(0, 0, deviceRows, deviceColumns, deviceRows, deviceColumns, logger);
    currentWindow = 0;
    state = JPOS_S_IDLE;
    if (getCIMData && jcim != null) {
      jcim.addMonitoringEntry(1, 0, 1, "LineDisplay is opened", "");
      jcim.setInventoryEntry("CONF_OPENNAME", logicalName);
      jcim.setInventoryEntry("CONF_SERVICECLASS", this.getClass().getName());
      jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_LineDisplay");
      jcim.setInventoryEntry("CONF_DESCRIPTION", serviceConfiguration.getValue("productDescription"));
      jcim.setInventoryEntry("CONF_DRIVER_VERSION", getDeviceServiceVersion() + "");
      jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription());
      jcim.setInventoryEntry("CONF_CONNECTION", "USB:instance=" + instanceNo + ",Manufacturer=" + hidDev.getManufacturerName());
      jcim.setInventoryEntry("CONF_SIZE", deviceColumns + "x" + deviceRows);
      jcim.updateInventoryEntries();
    }
    trace_User_Method("open() returns.");
  }

  private String loggerBaseName(String logicalName) {
    // For logical name 'LD1' the base name is 'LineDisplay.LD1.DS'.
    return String.format("LineDisplay.%s.DS", logicalName);
  }

  /**
   * Disables if needed, then stops the event thread, closes the HID handle and drops queued
   * events; throws JPOS_E_NOTCLAIMED when not claimed.
   */
  public void release() throws JposException {
    trace_User_Method("release()");
    if (!claimed) {
      traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED, "release: device not claimed." ) );
    }
    if (deviceEnabled) {
      setDeviceEnabled(false);
    }
    claimed = false;
    stopEventThread();
    if (hidDev.isOpened()) {
      hidDev.close();
    }
    clearAllEvents();
    trace_User_Method("release() returns.");
  }

  /**
   * Capability getters return the fixed values set in initializeMembers, traced through the
   * inherited helpers.
   */
  public int getCapBlink()          throws JposException {
    return returnGetIntProperties   ("getCapBlink()"         , capBlink);

  }
  public boolean getCapBrightness() throws JposException {
    return returnGetBooleanProperties("getCapBrightness()"   , capBrightness);
  }
  public int getCapCharacterSet() throws JposException {
    return returnGetIntProperties("getCapCharacterSet()", capCharacterSet);
  }
  public boolean getCapDescriptors() throws JposException {
    return returnGetBooleanProperties("getCapDescriptors()"   , capDescriptors);
  }
  public boolean getCapHMarquee()   throws JposException {
    return returnGetBooleanProperties("getCapHMarquee()"    , capHMarquee);
  }
  public boolean getCapICharWait()   throws JposException {
    return returnGetBooleanProperties("getCapICharWait()"    , capICharWait);
  }

  public boolean getCapVMarquee()   throws JposException {
    return returnGetBooleanProperties("getCapVMarquee()"    , capVMarquee);
  }

  /**
   * The return statement is never reached because traceAndThrowJposException always throws.
   */
  public int getBlinkRate()          throws JposException {
    trace_User_Method("getBlinkRate() :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "getBlinkRate: not supported") );
    return 0;
  }

  public void setBlinkRate(int blinkRate) throws JposException {
    trace_User_Method("setBlinkRate(" + blinkRate + ") :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setBlinkRate: not supported") );
  }

  public int getCharacterSet() throws JposException {
    return returnGetIntProperties("getCharacterSet()" , characterSet);
  }

  /**
   * The public path refreshes the inventory after the change; the reader thread calls
   * setCharacterSetInternal with false instead.
   */
  public void   setCharacterSet(int characterSet)     throws JposException {
    setCharacterSetInternal(characterSet, true);
  }
  /**
   * Checks the requested code page against the table, maps it to the one-character code for the
   * ESC R selection, sends it and only then stores it. A failed write throws JPOS_E_FAILURE with
   * the write result as extended code and leaves characterSet unchanged.
   */
  private void setCharacterSetInternal(int characterSet, boolean updateCimInfo) throws JposException {
    trace_User_Method("setCharacterSet(" + characterSet + ")");
    boolean found = false;
    // 0 passes this check because the unused table slots hold 0, and is then rejected by the
    // switch default below.
    for (int i=0; i < characterSetListInternal.length; i++) {
      if ( characterSet == characterSetListInternal[i] ) {
        found = true;
        break;
      }
    }
    if (! found ) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal characterSet " + characterSet ) );
    }

    char csCode = 0;
    // Several sets share a code: 99 and 101 send 'c', 437 and 998 send '0', 858 and 999 send '4'.
    switch ( characterSet )
    {
      case 99:
      case 101:
        csCode = 'c';
        break;
      case 437:
      case 998:
        csCode = '0';
        break;
      case 737:
        csCode = '6';
        break;
      case 813:
        csCode = '8';
        break;
      case 850:
        csCode = '1';
        break;
      case 852:
        csCode = '2';
        break;
      case 857:
        csCode = '3';
        break;
      case 858:
      case 999:
        csCode = '4';
        break;
      case 862:
        csCode = '7';
        break;
      case 866:
        csCode = '5';
        break;
      default:
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "character set not supported" ) );
    }

    // ESC R <code> selects the code page of the display
    int ret = writeUSB( ("\033R" + csCode).getBytes(), 3, 2000);
    if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "cannot set character Set" ) );

    this.characterSet = characterSet;

    // Waits 500 ms, then rereads the display configuration so the inventory shows the new code
    // page; the reader thread skips this because getUpdatableDMIInfo waits for packets that only
    // the reader thread delivers.
    if(updateCimInfo)
    {
      try{Thread.sleep(500);}catch(Exception e){}
      getUpdatableDMIInfo();
    }
    trace_User_Method("setCharacterSet() returns.");
  }
  public String getCharacterSetList() throws JposException {  return returnGetStringProperties("getCharacterSetList()"  , characterSetList);       }
  /**
   * Window-dependent getters read windowList[currentWindow], which exists only between open and
   * close.
   */
  public int getColumns()    throws JposException {  return returnGetIntProperties   ("getColumns()"            , windowList[currentWindow].columns);     }
  public int getCurrentWindow()    throws JposException {  return returnGetIntProperties("getCurrentWindow()", currentWindow); }
  /**
   * Selecting window 0 while disabled returns quietly, since disable already reset currentWindow
   * to 0; any other window needs the device enabled and an occupied slot between 0 and
   * MAX_WINDOW-1.
   */
  public void setCurrentWindow(int currentWindow)    throws JposException {
    trace_User_Method("setCurrentWindow(" + currentWindow + ")");
    if ( !deviceEnabled && currentWindow == 0) {
      return;
    }
    if ( !deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (currentWindow < 0 || currentWindow >= MAX_WINDOW) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal currentWindow " + currentWindow  ) );
    }
    if (windowList[currentWindow] == null) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal currentWindow " + currentWindow  ) );
    }
    this.currentWindow = currentWindow;
    trace_User_Method("setCurrentWindow() returns.");
  }
  public int getCursorColumn() throws JposException {  return returnGetIntProperties   ("getCursorColumn()"  , windowList[currentWindow].cursorColumn); }
  public void setCursorColumn(int cursorColumn) throws JposException {
    trace_User_Method("setCursorColumn(" + cursorColumn + ")");
    // Columns up to and including columns are accepted, so the cursor may sit one past the last
    // column; the next character then wraps to the next row in displayText0. Rows must stay below
    // rows.
    if (cursorColumn < 0 || cursorColumn > windowList[currentWindow].columns) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal cursorColumn " + cursorColumn  ) );
    }
    windowList[currentWindow].cursorColumn  = cursorColumn;
    trace_User_Method("setCursorColumn() returns.");
  }
  public int getCursorRow()       throws JposException {  return returnGetIntProperties    ("getCursorRow()"     , windowList[currentWindow].cursorRow); }
  public void setCursorRow(int cursorRow)      throws JposException {
    trace_User_Method("setCursorRow(" + cursorRow + ")");
    if (cursorRow < 0 || cursorRow >= windowList[currentWindow].rows) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal cursorRow " + cursorRow  ) );
    }
    windowList[currentWindow].cursorRow  = cursorRow;
    trace_User_Method("setCursorRow() returns.");
  }
  public boolean getCursorUpdate()       throws JposException {  return returnGetBooleanProperties   ("getCursorUpdate()"  , windowList[currentWindow].cursorUpdate); }
  /**
   * When false, displayText0 writes text but keeps the stored cursor where it was.
   */
  public void setCursorUpdate(boolean cursorUpdate) throws JposException {
    trace_User_Method("setCursorUpdate(" + cursorUpdate + ")");
    windowList[currentWindow].cursorUpdate  = cursorUpdate;
    trace_User_Method("setCursorUpdate() returns.");
  }
  public int getDeviceBrightness()     throws JposException {  return returnGetIntProperties("getDeviceBrightness()"  , deviceBrightness); }
  public void setDeviceBrightness(int deviceBrightness) throws JposException {
    trace_User_Method("setDeviceBrightness(" + deviceBrightness + ")");
    if (deviceBrightness < 0 || deviceBrightness > 100) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal deviceBrightness " + deviceBrightness  ) );
    }
    this.deviceBrightness =  deviceBrightness;
    trace_User_Method("setDeviceBrightness() returns.");
  }
  public int getDeviceColumns()     throws JposException {  return returnGetIntProperties("getDeviceColumns()"  ,deviceColumns); }

  public int getDeviceDescriptors()    throws JposException {  return returnGetIntProperties("getDeviceDescriptors()" , deviceDescriptors); }
  public int getDeviceRows()        throws JposException {  return returnGetIntProperties   ("getDeviceRows()"        , deviceRows); }
  public int getDeviceWindows()     throws JposException {  return returnGetIntProperties   ("getDeviceWindows()"     , deviceWindows); }
  public int getInterCharacterWait() throws JposException {  return returnGetIntProperties("getInterCharacterWait()", windowList[currentWindow].interCharacterWait); }
  public void setInterCharacterWait(int interCharacterWait)    throws JposException {
    trace_User_Method("setInterCharacterWait(" + interCharacterWait + ")");
    if (interCharacterWait < 0 ) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal interCharacterWait " + interCharacterWait  ) );
    }
    // A nonzero value makes displayText0 send this window one character per write with that many
    // milliseconds between, and makes scrollText refuse the window.
    windowList[currentWindow].interCharacterWait  = interCharacterWait;
    trace_User_Method("setInterCharacterWait() returns.");
  }

  public int getMarqueeFormat()    throws JposException {  return returnGetIntProperties ("getMarqueeFormat()"   , windowList[currentWindow].marqueeFormat); }
  public void setMarqueeFormat(int marqueeFormat)    throws JposException {
    trace_User_Method("setMarqueeFormat(" + marqueeFormat + ")");
    // Only walk and place formats exist; the window must not be window 0 and must already have a
    // marquee type other than DISP_MT_NONE.
    if (marqueeFormat != DISP_MF_WALK && marqueeFormat != DISP_MF_PLACE) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal marqueeFormat " + marqueeFormat  ) );
    }
    if (currentWindow == 0 || windowList[currentWindow].marqueeType == DISP_MT_NONE) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal option"));
    }
    windowList[currentWindow].marqueeFormat  = marqueeFormat;
    trace_User_Method("setMarqueeFormat() returns.");
  }

  public int getMarqueeRepeatWait() throws JposException {  return returnGetIntProperties("getMarqueeRepeatWait()" , windowList[currentWindow].marqueeRepeatWait); }
  public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException {
    trace_User_Method("setMarqueeRepeatWait(" + marqueeRepeatWait + ")");
    if (marqueeRepeatWait < 0) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal marqueeRepeatWait " + marqueeRepeatWait  ) );
    }
    windowList[currentWindow].marqueeRepeatWait  = marqueeRepeatWait;
    trace_User_Method("setMarqueeRepeatWait() returns.");
  }
  public int getMarqueeType()      throws JposException {  return returnGetIntProperties("getMarqueeType()" , windowList[currentWindow].marqueeType); }
  /**
   * Drives the marquee states of the current window: NONE and INIT stop its thread, and UP, DOWN,
   * LEFT and RIGHT start one. A moving type can only be entered from a non-NONE type, so callers
   * go NONE, then INIT, then a direction. The method is synchronized, so two callers cannot run it
   * at once.
   */
  public synchronized void setMarqueeType(int marqueeType)      throws JposException {
    trace_User_Method("setMarqueeType(" + marqueeType + ")");
    if (currentWindow == 0 && marqueeType != DISP_MT_NONE) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal marqueeType " + marqueeType  ) );
    }
    // Vertical types need capVMarquee and horizontal types capHMarquee; both are true by default.
    if (  ! capVMarquee && ( marqueeType == DISP_MT_UP || marqueeType == DISP_MT_DOWN ) ||
        ! capHMarquee && ( marqueeType == DISP_MT_LEFT || marqueeType == DISP_MT_RIGHT )) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal marqueeType " + marqueeType  ) );
    }
    LDWindow w = windowList[currentWindow];
    // Scrolling needs more virtual lines than the viewport shows in that direction; for a 2-row
    // viewport over a 2-row window, UP and DOWN are rejected.
    if ((marqueeType == DISP_MT_UP || marqueeType == DISP_MT_DOWN) && w.rows <= w.viewportHeight) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal option: rows <= viewportHeight"));
    }
    if (( marqueeType == DISP_MT_LEFT || marqueeType == DISP_MT_RIGHT ) && w.columns <= w.viewportWidth) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal option: columns <= viewportWidth"));
    }
    switch ( marqueeType ) {
      case DISP_MT_NONE :
      case DISP_MT_INIT :
        w.stopMarquee();
        break;
      case DISP_MT_UP :
      case DISP_MT_DOWN :
      case DISP_MT_LEFT :
      case DISP_MT_RIGHT :
        if (w.marqueeType == DISP_MT_NONE) {
          traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal state transmission from " + w.marqueeType + " to " + marqueeType  ) );
        }
        // Switching directly between moving types stops the old thread first; startMarquee would
        // also stop a running thread before starting another.
        if (( w.marqueeType == DISP_MT_UP || w.marqueeType == DISP_MT_DOWN || w.marqueeType == DISP_MT_LEFT || w.marqueeType == DISP_MT_RIGHT )) {
          if ( w.marqueeType != marqueeType ) {
            w.stopMarquee();
            w.marqueeType = marqueeType;
          }
        }
        // marqueeType is set before startMarquee because the new thread reads it to pick its
        // direction; with NONE or INIT the thread would end at once.
        w.marqueeType = marqueeType;
        w.startMarquee();
        break;
      default:;
    }
    // After stopping for INIT the type is kept, and while INIT, displayText0 fills the virtual
    // window without sending anything.
    w.marqueeType = marqueeType;
    trace_User_Method("setMarqueeType() returns.");
  }
  public int getMarqueeUnitWait() throws JposException {  return returnGetIntProperties("getMarqueeUnitWait()" , windowList[currentWindow].marqueeUnitWait); }
  public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
    trace_User_Method("setMarqueeUnitWait(" + marqueeUnitWait + ")");
    if (marqueeUnitWait < 0) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal marqueeUnitWait " + marqueeUnitWait  ) );
    }
    windowList[currentWindow].marqueeUnitWait  = marqueeUnitWait;
    trace_User_Method("getMarqueeUnitWait() returns.");
  }

  public int getRows()        throws JposException {  return returnGetIntProperties   ("getRows()"        , windowList[currentWindow].rows); }



  /**
   * capDescriptors is false from initializeMembers on, so this throws JPOS_E_ILLEGAL.
   */
  public void clearDescriptors( ) throws JposException {
    trace_User_Method("clearDescriptors()");
    if (capDescriptors == false ) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "no descriptors available"  ) );
    }
    trace_User_Method("clearDescriptors() returns.");
  }
  /**
   * Blanks the current window's buffer, resets its cursor and viewport offset, and blanks its
   * viewport area on the display row by row. Moving marquees are refused; INIT is refused by the
   * window-mode check, because it counts as neither immediate nor teletype.
   */
  public void clearText() throws JposException {
    int ret=0;
    trace_User_Method("clearText()");
    if (! deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (usbDevDisconnected) {
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_OFFLINE, "device is disconnected" ) );
    }

    LDWindow w = windowList[currentWindow];
    if (w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "marquee mode = on"  ) );
    }
    if (! w.isImmediate()  && ! w.isTeleType() ) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal window mode " + w.marqueeType ) );
    }
    if (w.marqueeType == DISP_MT_INIT  ) {
      return;
    }
    w.clearWindow();
    w.cursorColumn = 0;
    w.cursorRow= 0;
    w.viewportVRow = 0;
    w.viewportVColumn = 0;

    // One row of viewportWidth spaces, written after positioning at each viewport row; the escape
    // sequence takes 1-based row and column, hence the +1.
    byte blanks[] = new byte[w.viewportWidth];
    for (int i=0; i<w.viewportWidth; ) {
      blanks[i++]=(byte)' ';
    }
    synchronized(Sync){
    for (int y=w.viewportRow; y<w.viewportRow+w.viewportHeight; y++) {
      String Setpos = "\033" + "["  + (y+1) + ";" + (w.viewportColumn+1) +  "H";
      ret=writeUSB(Setpos.getBytes(),Setpos.length(),WRITETIMEOUT);
      if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "clearText" ) );
      ret=writeUSB(blanks,w.viewportWidth, WRITETIMEOUT);
      if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "clearText" ) );
    }
    }
    trace_User_Method("clearText() returns.");
  }
  /**
   * Creates a window in the first free slot and makes it current. The viewport must fit on the
   * device, and the virtual window may exceed the viewport in at most one direction: on a 2x20
   * device, (0,0,1,20,5,20) gives a 5-row window shown one row at a time, while a 1x10 viewport
   * over a 5x30 window is rejected.
   */
  public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth) throws JposException {
    trace_User_Method("createWindow(viewportRow = " + viewportRow
        + ", viewportColumn = " + viewportColumn + ", viewportHeight = "
        + viewportHeight + ", viewportWidth = "+ viewportWidth
        + ", windowHeight = " + windowHeight + ", windowWidth = " + windowWidth + ")");

    int i;
    if ( !deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (viewportRow < 0 || viewportColumn < 0 || windowHeight < 0 || windowWidth < 0 || viewportHeight < 1 || viewportWidth < 1) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal windowValue(s)" ) );
    }
    if (viewportHeight > windowHeight || viewportWidth > windowWidth) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "viewport is larger than virtual window"  ) );
    }
    if ((viewportHeight < windowHeight ) && (viewportWidth < windowWidth)) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "window may be larger in _one_ direction as viewport only" ) );
    }

    if (viewportRow + viewportHeight > deviceRows || viewportColumn + viewportWidth > deviceColumns ) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "viewport is overlapping devicewindow"  ) );
    }

    // Slot 0 is occupied from open to close, so new windows get indices from 1 upward.
    for (i=0; i<MAX_WINDOW; i++) {
      if (windowList[i] == null) {
        windowList[i] = new LDWindow(viewportRow, viewportColumn, viewportHeight, viewportWidth, windowHeight, windowWidth,logger);
        currentWindow = i;
        trace_User_Method ("window# " + i + " created");
        break;
      }
    }
    // With all 40 slots in use the loop ends with i equal to MAX_WINDOW.
    if (i>=MAX_WINDOW) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "no more windows available"  ));
    }
    trace_User_Method("createWindow() returns.");
  }
  /**
   * Stops the current window's marquee, frees its slot and falls back to window 0; window 0 itself
   * cannot be destroyed.
   */
  public void destroyWindow() throws JposException {
    trace_User_Method("destroyWindow()");
    if ( !deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (currentWindow == 0) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "device window can't be deleted" ) );
    }
    windowList[currentWindow].stopMarquee();
    windowList[currentWindow]=null;
    trace_User_Method ("window# " + currentWindow + " destroyed");
    currentWindow = 0;
    trace_User_Method("destroyWindow() returns.");
  }
  /**
   * Writes the text into the current window's buffer at its cursor, then redraws the viewport
   * unless the window is in INIT state. '\r' returns to column 0, '\n' starts a new row, and a
   * character past the last column wraps; moving past the last row shifts the buffer up one row
   * and blanks the bottom row.
   */
  private void displayText0(String data, int attribute) throws JposException {
    if (attribute != DISP_DT_BLINK && attribute != DISP_DT_NORMAL && attribute != DISP_DT_REVERSE && attribute != DISP_DT_BLINK_REVERSE) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal attribute " + attribute ) );
    }
    LDWindow w = windowList[currentWindow];
    if (w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "marquee mode = on"  ) );
    }
    // The buffer is indexed window[column][row].
    int xe = w.columns;
    int ye = w.rows;
    int dl = data.length();
    int x = w.cursorColumn;
    int y = w.cursorRow;
    int ret =0;

    int xs, ys;
    String s = "";
    // With mapCharacterSet on, the text is first converted for the current code page.
    s=convertUniCode(data);

    // update the virtual window, scrolling up when the last row is passed
    for (int index = 0; index< dl; index++) {
      char dummy = s.charAt(index);
      if (dummy == '\r') {
        x = 0;
      } else if (dummy == '\n') {
        x = 0;
        y++;
        if (y >= ye) {
          y = ye-1;
          for (xs=0; xs<xe; xs++) {
            for (ys=0; ys<ye-1; ys++) {
              w.window[xs][ys]= w.window[xs][ys+1];
            }
          }
          for (xs=0; xs<xe; xs++) {
            w.window[xs][ye-1]=' ';
          }
        }
      } else {
        // Example on a 2x20 window with the cursor at row 1, column 19: 'A' lands at column 19,
        // then 'B' finds x = 20, wraps to row 2, which shifts the buffer up, so 'B' goes to row 1,
        // column 0.
        if (x >= xe) {
          x = 0;
          y++;
          if (y >= ye) {
            y = ye-1;
            for (xs=0; xs<xe; xs++) {
              for (ys=0; ys<ye-1; ys++) {
                w.window[xs][ys]= w.window[xs][ys+1];
              }
            }
            for (xs=0; xs<xe; xs++) {
              w.window[xs][ye-1]=' ';
            }
          }
        }
        w.window[x][y]=(byte)dummy;
        x++;
      }
    }
    // The cursor ends after the last character written, column 1 of row 1 in the example above.
    if (w.cursorUpdate) {
      w.cursorColumn=x;
      w.cursorRow=y;
    }
    if (debug)  w.showWindow();

    // INIT state only buffers text; nothing is sent.
    if (w.marqueeType == DISP_MT_INIT  ) {
      return;
    }

    synchronized(Sync){
    // Both branches send each viewport row from screen row starty to endey-1, taking buffer rows
    // from viewportVRow and columns from viewportVColumn; teletype sends one byte per write with
    // interCharacterWait milliseconds between, immediate sends a whole row per write through the
    // reusable col buffer.
    if (w.interCharacterWait > 0) {
      byte dummy[] = new byte[1];
      int xvp,xd,yvp,yd;
      yd = w.starty;
      yvp = w.viewportVRow;
      while (yd < w.endey) {
        // Row and column are 1-based here: screen row 0, column 0 gives ESC [1;1H.
        String Setpos = "\033"+"["+(yd+1)+";"+(w.startx+1)+"H";
        ret=writeUSB(Setpos.getBytes(),Setpos.length(), WRITETIMEOUT);
        if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "write error (teletype)" ) );

        xd=0;
        xvp=w.viewportVColumn;
        while (xd < w.viewportWidth) {
          dummy [0] = w.window[xvp][yvp];
          ret=writeUSB(dummy, 1, WRITETIMEOUT);
          if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "write error (teletype)" ) );
          try {
            Thread.sleep(w.interCharacterWait);
          } catch (InterruptedException e) {}
          xd++;
          xvp++;
        }
        yd++;
        yvp++;
      }
    }else{
      int xvp,xd,yvp,yd;
      yd = w.starty;
      yvp = w.viewportVRow;
      while (yd < w.endey) {
        String Setpos = "\033"+"["+(yd+1)+";"+(w.startx+1)+"H";
        ret=writeUSB(Setpos.getBytes(),Setpos.length(),WRITETIMEOUT);
        if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "write error (immediate)" ) );

        xd=0;
        xvp=w.viewportVColumn;
        while (xd < w.viewportWidth) {
          w.col[xd]=w.window[xvp][yvp];
          xd++;
          xvp++;
        }
        ret=writeUSB(w.col,w.viewportWidth, WRITETIMEOUT);
        if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "write error (immediate)" ) );

        yd++;
        yvp++;
      }
    }
    }
  }
  /**
   * Moves the current window's cursor to the given virtual position, then displays as displayText
   * does; row and column are checked against the virtual window size, not the viewport.
   */
  public void displayTextAt(int row, int column, String data, int attribute) throws JposException {
    trace_User_Method("displayTextAt(row=" + row + ", column=" + column + ", data=\"" + data + "\", attribute=" + attribute + ")");
    if (! deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (usbDevDisconnected) {
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_OFFLINE, "device is disconnected" ) );
    }
    LDWindow w = windowList[currentWindow];
    if (row <  0 || row >= w.rows  || column < 0 || column >= w.columns) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal displaycoordinates (" + row + "," + column  + ")"));
    }
    w.cursorRow = row;
    w.cursorColumn = column;
    displayText0(data, attribute);
    trace_User_Method("displayTextAt() returns.");
  }

  public void displayText(String data, int attribute) throws JposException {
    trace_User_Method("displayText(data = \"" + data + "\", attribute = " + attribute + ")");
    if (! deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (usbDevDisconnected) {
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_OFFLINE, "device is disconnected" ) );
    }

    displayText0(data, attribute);
    trace_User_Method("displayText() returns.");
  }
  /**
   * Makes the given window current and redraws its viewport from the virtual buffer; the window
   * must exist and must not be running a moving marquee.
   */
  public void refreshWindow(int window) throws JposException {
    trace_User_Method("refreshWindow(window = " + window + ")");
    if (! deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (usbDevDisconnected) {
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_OFFLINE, "device is disconnected" ) );
    }
    if (window < 0 || window >= MAX_WINDOW || windowList[window] == null) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "window " + window + " doesn't exist"  ));
    }

    LDWindow w = windowList[window];
    if (w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "marquee mode = on"));
    }
    // The window is selected before the redraw, so it stays current even if a write fails.
    setCurrentWindow(window);
    synchronized(Sync){
    for (int y= w.viewportRow, yvp = w.viewportVRow; y< w.viewportRow+w.viewportHeight; y++, yvp++) {
      for (int x = 0, xvp = w.viewportVColumn; x < w.viewportWidth; x++, xvp++) {
        w.col[x] =  (byte)w.window[xvp][yvp];
      }
      String Setpos = "\033" + "["  + (y+1) + ";" + (w.viewportColumn+1) +  "H";
      int ret = writeUSB(Setpos.getBytes(),Setpos.length(),WRITETIMEOUT);
      if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "refresh window error" ) );
      ret = writeUSB(w.col,w.viewportWidth, WRITETIMEOUT);
      if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "refresh window error" ) );
    }
    }
    trace_User_Method("refreshWindow() returns.");
  }
  /**
   * Scrolls the current window, which must be immediate (no marquee, no inter-character wait), by
   * at least one unit, then redraws its viewport. When the viewport spans the whole window in the
   * scroll direction the buffer contents shift and the freed lines are blanked; otherwise the
   * contents stay and the viewport offset moves, clamped at the window edges.
   */
  public void scrollText(int direction, int units) throws JposException {
    trace_User_Method("scrollText(direction = " + direction + ", units = " + units  + ")");
    if (! deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (usbDevDisconnected) {
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_OFFLINE, "device is disconnected" ) );
    }
    LDWindow w = windowList[currentWindow];
    if (w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "marquee mode = on"));
    }
    if (! w.isImmediate()) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "window# " + currentWindow + " isn't allowed to scroll" ) );
    }
    if (units < 1 ) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal scroll steps " + units  ));
    }
    int x, y, xvp, yvp, s, ret;
    // if the viewport covers the whole window the content is shifted, otherwise the viewport is moved
    switch (direction) {
      case DISP_ST_UP :
        // Example with rows 10 and viewportHeight 2: from viewportVRow 0, UP by 3 gives 3, and UP
        // by 9 is clamped to 10 - 2 = 8. A full-height window of 4 rows scrolled UP by 3 keeps
        // only its last row, moved to the top.
        if (w.viewportHeight == w.rows) {
          if (units >= w.rows) {
            w.clearWindow();
          } else {
            for (x = 0; x<w.columns; x++) {
              for (y=0; y+units<w.rows; y++) {
                w.window[x][y] = w.window[x][y+units];
              }
            }
            for (s=1; s<=units; s++) {
              for (x = 0; x<w.columns; x++) {
                w.window[x][w.rows-s] = (byte)' ';
              }
            }
          }
        } else if (w.viewportVRow + w.viewportHeight + units < w.rows) {
          w.viewportVRow += units;
        } else {
          w.viewportVRow = w.rows - w.viewportHeight;
        }
        break;

      // DOWN moves contents or viewport the other way; the offset stops at 0, so DOWN by 5 from
      // viewportVRow 3 gives 0.
      case DISP_ST_DOWN :
        if (w.viewportHeight == w.rows) {
          if (units >= w.rows) {
            w.clearWindow();
          } else {
            for (x = 0; x<w.columns; x++) {
              for (y=w.rows-1; y>units-1; y--) {
                w.window[x][y] = w.window[x][y-units];
              }
            }
            for (s=0; s<units; s++) {
              for (x = 0; x<w.columns; x++) {
                w.window[x][s] = (byte)' ';
              }
            }
          }
        } else if (w.viewportVRow >= units) {
          w.viewportVRow -= units;
        } else {
          w.viewportVRow = 0;
        }
        break;
      // LEFT and RIGHT mirror UP and DOWN on columns: with columns 30 and viewportWidth 20, LEFT
      // by 4 from offset 0 gives 4, and any LEFT reaching 10 or more is clamped to 30 - 20 = 10.
      case DISP_ST_LEFT :
        if (w.viewportWidth == w.columns) {
          if (units >= w.columns) {
            w.clearWindow();
          } else {
            for (x = 0; x+units<w.columns; x++) {
              for (y=0; y<w.rows; y++) {
                w.window[x][y] = w.window[x+units][y];
              }
            }
            for (s=1; s<=units; s++) {
              for (y=0; y<w.rows; y++) {
                w.window[w.columns-s][y] = (byte)' ';
              }
            }
          }
        } else if (w.viewportVColumn + w.viewportWidth + units < w.columns) {
          w.viewportVColumn += units;
        } else {
          w.viewportVColumn = w.columns - w.viewportWidth;
        }
        break;
      case DISP_ST_RIGHT :
        if (w.viewportWidth == w.columns) {
          if (units >= w.columns) {
            w.clearWindow();
          } else {
            for (x = w.columns-1; x>units-1; x--) {
              for (y=0; y<w.rows; y++) {
                w.window[x][y] = w.window[x-units][y];
              }
            }
            for (s=0; s<units; s++) {
              for (y=0; y<w.rows; y++) {
                w.window[s][y] = (byte)' ';
              }
            }
          }
        } else if (w.viewportVColumn >= units) {
          w.viewportVColumn -= units;
        } else {
          w.viewportVColumn = 0;
        }
        break;
      default :
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal scroll direction"  ) );
    }
    // Redraws the viewport with the same row loop as refreshWindow.
    synchronized(Sync){
    for (y= w.viewportRow, yvp = w.viewportVRow; y< w.viewportRow+w.viewportHeight; y++, yvp++) {
      for (x = 0, xvp = w.viewportVColumn; x < w.viewportWidth; x++, xvp++) {
        w.col[x] =  (byte)w.window[xvp][yvp];
      }
      String Setpos = "\033" + "["  + (y+1) + ";" + (w.viewportColumn+1) +  "H";
      ret = writeUSB(Setpos.getBytes(),Setpos.length(),WRITETIMEOUT);
      if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "scroll error" ) );
      ret=writeUSB(w.col,w.viewportWidth,WRITETIMEOUT);
      if(ret<0) traceAndThrowJposException( new JposException( JPOS_E_FAILURE, ret, "scroll error" ) );
    }
    }
    trace_User_Method("scrollText() returns.");
  }
  /**
   * Throws JPOS_E_ILLEGAL unless the device is enabled and capDescriptors is set; only descriptor
   * indices below deviceDescriptors and attributes 0 to 2 pass.
   */
  public void setDescriptor(int descriptor, int attribute) throws JposException {
    trace_User_Method("setDescriptor(descriptor = " + descriptor + ", attribute = " + attribute + ")");
    if (! deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    }
    if (capDescriptors == false) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "no descriptors available"  ) );
    }
    if (descriptor < 0 || descriptor >= deviceDescriptors) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal descriptor" + descriptor  ) );
    }
    switch (attribute) {
      case 0 :
        break;
      case 1 :
        break;
      case 2 :
        break;
      default :
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal attribute " + attribute  ) );
    }
    trace_User_Method("setDescriptor() returns.");
  }

  /**
   * Can change only while the device is disabled; the stored value later decides whether
   * statusUpdateOccurred queues events.
   */
  public void setPowerNotify(int powerNotify)       throws JposException {
    trace_User_Method("setPowerNotify(" + powerNotify + ")");
    if (deviceEnabled) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "device is enabled" ) );
    }
    if (capPowerReporting == JPOS_PR_NONE && powerNotify != JPOS_PN_DISABLED) {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal PowerNotify" ) );
    }
    this.powerNotify=powerNotify;
  }

  public boolean getCapBlinkRate       ()                                    throws JposException {
    return returnGetBooleanProperties("getCapBlinkRate()", capBlinkRate);
  }
  public int getCapCursorType ()                                    throws JposException {
    return returnGetIntProperties    ("getCapCursorType()"       , capCursorType);
  }
  public boolean getCapCustomGlyph()  throws JposException {
    return returnGetBooleanProperties("getCapCustomGlyph()"  , capCustomGlyph);
  }

  public int getCapReadBack()                      throws JposException {
    return returnGetIntProperties   ("getCapReadBack()"         , capReadBack);
  }

  public int getCapReverse()                      throws JposException {
    return returnGetIntProperties   ("getCapReverse()"         , capReverse);
  }

  public int getCursorType() throws JposException {
    trace_User_Method("getCursorType() :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "getCursorType: not supported") );
    return 0;
  }


  public void setCursorType(int cursorType) throws JposException {
    trace_User_Method("setCursorType(" + cursorType + ") :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setCursorType: not supported") );
  }


  public String getCustomGlyphList() throws JposException {
    return returnGetStringProperties("getCustomGlyphList()", customGlyphList);
  }


  public int getGlyphHeight() throws JposException {
    trace_User_Method("getGlyphHeight() :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "getGlyphHeight: not supported") );
    return 0;
  }


  public int getGlyphWidth()                          throws JposException {
    trace_User_Method("getGlyphWidth() :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "getGlyphWidth: not supported") );
    return 0;
  }

  public void defineGlyph(int glyphCode, byte[] glyph) throws JposException {
    trace_User_Method("defineGlyph(" + glyphCode + ",...)");
    // The not-claimed case is reported with JPOS_E_DISABLED; in every state the call ends in an
    // exception.
    if(! claimed)  traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not claimed"  ) );
    if(! deviceEnabled)  traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "defineGlyph: not supported") );
  }

  public void readCharacterAtCursor(int[] aChar) throws JposException {

    trace_User_Method("readCharacterAtCursor(" + aChar + ")");
    if(! claimed)  traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not claimed"  ) );
    if(! deviceEnabled)  traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"  ) );
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "readCharacterAtCursor: not supported") );
  }

  public boolean getCapBitmap()  throws JposException {

    return returnGetBooleanProperties("getCapBitMap()"  , capBitMap);
  }

  public boolean getCapScreenMode()  throws JposException {
    return returnGetBooleanProperties("getCapScreenMode()"  , capScreenMode);
  }

  public boolean getCapMapCharacterSet()  throws JposException {
    return returnGetBooleanProperties("getCapMapCharacterSet()"  , capMapCharacterSet);
  }

  /**
   * Without bitmap support the graphic extent and the screen mode all report 0.
   */
  public int getMaximumX() throws JposException {
    trace_User_Method("getMaximumX() returns "+0);
    return 0;
  }

  public int getMaximumY() throws JposException {
    trace_User_Method("getMaximumY() returns "+0);
    return 0;
  }

  public int getScreenMode() throws JposException {
    trace_User_Method("getScreenMode() returns "+0);
    return 0;
  }

  public void setScreenMode(int screenMode) throws JposException {
    trace_User_Method("setScreenMode(" + screenMode + ") :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setScreenMode: not supported") );
  }

  public String getScreenModeList() throws JposException {
    // A 2-row, 20-column display reports '2x20'.
    String s=""+deviceRows+"x"+deviceColumns;
    trace_User_Method("getScreenModeList() returns \"" + s + "\"");
    return s;
  }

  public boolean getMapCharacterSet() throws JposException {
    return returnGetBooleanProperties("getMapCharacterSet()", mapCharacterSet);
  }

  /**
   * Enabling mapping requires capMapCharacterSet, which is true by default; disabling is always
   * accepted.
   */
  public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
    trace_User_Method("setMapCharacterSet(" + mapCharacterSet + ")");
    if(mapCharacterSet && ! capMapCharacterSet) {
      traceAndThrowJposException (new JposException(JPOS_E_ILLEGAL, "illegal mapCharacterSet"));
    }
    this.mapCharacterSet = mapCharacterSet;
  }
  public void displayBitmap(String fileName, int width, int alignmentX, int alignmentY) throws JposException {
    trace_User_Method("displayBitmap(...) :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "displayBitmap: not supported") );
  }

  public void setBitmap(int bitmapNumber, java.lang.String fileName, int width, int alignmentX, int alignmentY) throws JposException {
    trace_User_Method("setBitmap(...) :");
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setBitmap: not supported") );
  }

  /**
   * Builds the physical name and description from the configured row count and, once the device is
   * open, its string descriptors 0, 1, 2, 0x80 and 0x81 with language 0x409. s1 ends as the 0x81
   * descriptor when open, else the fixed default. For row counts other than 2 or 4 both names keep
   * their earlier values. It runs in open, after a successful claim and after a reconnect.
   */
  protected void setupPhysicalNames() {
    String s = "vendor=-, product=-, serial=-";
    String s1="LineDisplayUSB";
    if(hidDev.isOpened()) {
      s = "0="+hidDev.getStringDescriptor(0, 0x409);
      s+= ", 1="+(s1=hidDev.getStringDescriptor(1, 0x409));
      s+= ", 2="+(s1=hidDev.getStringDescriptor(2, 0x409));
      s+= ", x80="+(s1=hidDev.getStringDescriptor(0x80, 0x409));
      s+= ", x81="+(s1=hidDev.getStringDescriptor(0x81, 0x409));
    }
    if (deviceRows==2) {
      physicalDeviceDescription = "LineDisplay BA63_USB, logicalName=" + logicalname+ ", (" +s+ "), " + serviceConfiguration.getValue("productDescription");
      physicalDeviceName        = "BA63DisplayUSB "+ s1;

    } else if (deviceRows==4) {
      physicalDeviceDescription = "LineDisplay BA66_USB, logicalName=" + logicalname+ ", (" +s+ "), " + serviceConfiguration.getValue("productDescription");
      physicalDeviceName        = "BA66DisplayUSB "+ s1;
    }
  }
  /**
   * Reads instanceNo, usage, lines, getDMIInfo, mapCharacterSetDefault and characterSetDefault
   * from serviceConfiguration and sets the matching fields. It returns null or an error text, and
   * throws JPOS_E_ILLEGAL for bad getDMIInfo, mapCharacterSetDefault or characterSetDefault
   * values.
   */
  protected String getConfigurationStrings(String logicalName) throws JposException {
    String result = null;
    String value = null;
    String prop_getDMIInfo = "";

    value=serviceConfiguration.getValue("instanceNo");
    if (value==null) {
      trace_User_Method("instanceNo not set ; set to 0");
      instanceNo = 0;
    } else {
      // string2Int returns -2 for unparsable text, the marker tested below; the literal '-2' gives
      // the same result.
      instanceNo = string2Int(value,-2);
      if(instanceNo==-2) {
        trace_User_Method("illegal instanceNo '" + value + "' specified.");
        return(result);
      }
    }

    value=serviceConfiguration.getValue("usage");
    if (value==null) {
      trace_User_Method("usage not set ; set to 0");
      usage = 0;
    } else {
      usage = string2Int(value,-2);
      if(usage==-2) {
        trace_User_Method("illegal usage '" + value + "' specified.");
        return(result);
      }
    }

    // Without a 'lines' key the type is taken from the logical name, matched case-insensitively
    // against two type markers for 2 or 4 rows; any other name makes open fail with the returned
    // text.
    value=serviceConfiguration.getValue("lines");
    if (value==null) {
      trace_User_Method("lines value not set - detecting by open name.");
      String s1 = logicalName.toUpperCase();
      if(s1.indexOf("BA63")>=0) {
        deviceColumns = 20;
        deviceRows = 2;
      } else if(s1.indexOf("BA66")>=0) {
        deviceColumns = 20;
        deviceRows = 4;
      } else {
        result = "no lines config parameter no BA63/BA66 in open name:error - cannot get type of display";
        trace_User_Exception(result);
        return(result);
      }
    } else {
      // An explicit value must be 2 or 4; columns are always 20.
      deviceRows = string2Int(value, -2);
      deviceColumns = 20;
      if(deviceRows!=2 && deviceRows!=4) {
        trace_User_Exception("illegal lines " + deviceRows +" specified.");
        return(result);
      }
    }

    try
    {
      value = serviceConfiguration.getValue("getDMIInfo");
      if (value == null)
        prop_getDMIInfo = "key not found";
      else
        prop_getDMIInfo = value;
    }
    catch(Exception e){
      trace_User_Exception("getConfigurationStrings(): error after value=" + value);
      traceAndThrowJposException( new JposException( JPOS_E_FAILURE, "open-getConfigurationStrings(): cannot get configuration strings" ) );
    }
    // An absent key or 'on' in any case enables inventory data, 'off' disables it, and anything
    // else throws.
    if(prop_getDMIInfo.compareTo("key not found")==0 || prop_getDMIInfo.equalsIgnoreCase("on"))
    {
      getCIMData = true;
    }
    else if(prop_getDMIInfo.equalsIgnoreCase("off"))
    {
      getCIMData = false;
    }
    else
    {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'getDMIInfo' illegal value (\"on\", \"off\" or not present is allowed)." ) );
    }

    value=serviceConfiguration.getValue("mapCharacterSetDefault");
    if ( value==null )
    {
      configMapCharacterSetDefault = MAPTABLE_DEFAULT;
    }
    else
    {
      // Only the exact lowercase strings 'true' and 'false' are accepted; they also set the
      // initial mapCharacterSet.
      if ( value.equals("true") )
      {
        configMapCharacterSetDefault = 1;
        mapCharacterSet = true;
      }
      else if ( value.equals("false") )
      {
        configMapCharacterSetDefault = 0;
        mapCharacterSet = false;
      }
      else
      {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'mapCharacterSetDefault' illegal value '"+value+"'; (\"true\", \"false\" or not present is allowed)." ) );
      }
    }
    String s1 = "not set";
    if ( configMapCharacterSetDefault==1 )
      s1= "true";
    if ( configMapCharacterSetDefault==0 )
      s1= "false";
    trace_User_Method(" config parameter 'mapCharacterSetDefault' is " + s1);

    value=serviceConfiguration.getValue("characterSetDefault");
    if ( value==null )
    {
      configCharacterSetDefault = -1;
    }
    else
    {
      // Accepts decimal or 0x-hex, e.g. '858' or '0x35A'; a value of 0 or more becomes the initial
      // characterSet and is checked against the supported list only when setDeviceEnabled applies
      // it, while unparsable or negative text throws.
      configCharacterSetDefault = string2Int(value,-1);
      if(configCharacterSetDefault >= 0)
        characterSet = configCharacterSetDefault;
      else
      {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'characterSetDefault' illegal value '"+value+"'; (valid numbers are only allowed)." ) );
      }
    }

    if ( configCharacterSetDefault>0 && configMapCharacterSetDefault==0 )
      s1 = ""+configMapCharacterSetDefault;
    trace_User_Method(" config parameter 'characterSetDefault' is " + s1);

    // Runs before any claim, so the names use the row count and the defaults for an unopened
    // device.
    setupPhysicalNames();
    if(debug) System.out.println("getConfigurationStrings(): getCIMData="+getCIMData+", instanceNo="+instanceNo+", usage="+usage+", deviceRows="+deviceRows+", deviceColumns="+deviceColumns);

    return result;
  }

  // accepts decimal or "0x"-prefixed hexadecimal values
  private static int string2Int(String s, int defaultValue) {
    int val = defaultValue;
    if (s == null) {
      return val;
    }
    // '0x1F' gives 31 and '42' gives 42; an uppercase '0X1F', an empty or non-numeric string
    // returns defaultValue, as does null.
    try {
      if (s.startsWith("0x")) {
        val = Integer.parseInt(s.substring(2), 16);
      } else {
        val = Integer.parseInt(s, 10);
      }
    } catch (NumberFormatException e) {}
    return val;
  }

  public String convertUniCode(String data)
  {
    // Returns data unchanged unless mapCharacterSet is on; otherwise converts with the
    // WNDeviceServiceUtils routine for the current set. 99 shares the 101 routine and 999 the 858
    // routine, and sets without a routine, such as 437 and 998, pass through unchanged.
    if(!mapCharacterSet) return data;

    trace_User_Method("convert UNICODE data: \""+data+"\" to "+characterSet);
    String dest="";
    switch( characterSet )
    {
      case (99):
      case (101):dest=WNDeviceServiceUtils.uniCodeTo101(data); break;
      case (737):dest=WNDeviceServiceUtils.uniCodeTo737(data); break;
      case (813):dest=WNDeviceServiceUtils.uniCodeTo813(data); break;
      case (850):dest=WNDeviceServiceUtils.uniCodeTo850(data); break;
      case (852):dest=WNDeviceServiceUtils.uniCodeTo852(data); break;
      case (857):dest=WNDeviceServiceUtils.uniCodeTo857(data); break;
      case (858):dest=WNDeviceServiceUtils.uniCodeTo858(data); break;
      case (862):dest=WNDeviceServiceUtils.uniCodeTo862(data); break;
      case (866):dest=WNDeviceServiceUtils.uniCodeTo866(data); break;
      case (999):dest=WNDeviceServiceUtils.uniCodeTo858(data); break;
      default   :dest=data;
    }
    trace_User_Method("converted data: \""+dest+"\"");
    return dest;
  }


  // splits the data into HID output reports: report number, 0, payload length, payload
  public int writeUSB(byte[] buffer, int bufferSize, int timeOut)
  {
    // Payload per report is the HID output length minus the 3 header bytes, capped at 255: with a
    // 32-byte output length each report carries 29 bytes, so 70 bytes go out as two full reports
    // and one report with length byte 12. Only the result of the last hid write is returned.
    boolean rest = false;
    int ret=0;
    int outputReportLen=hidDev.getOutputLength();
    final int WNLD_MAX_USB_MESSAGE_LENGTH = 255;
    final int USB_OUTPUT_REPORT_LENGTH = 32;
    final int HID_REPORT_NR_LENGTH = 3;
    int bufferLen;

    byte outputReport[] = new byte[USB_OUTPUT_REPORT_LENGTH];
    // Emptying InputBufferPos here drops pending input before every output sequence.
    synchronized (InputBufferSync) {
      InputBufferPos = 0;
      bufferLen = WNLD_MAX_USB_MESSAGE_LENGTH < (outputReportLen - HID_REPORT_NR_LENGTH)? WNLD_MAX_USB_MESSAGE_LENGTH : (outputReportLen - HID_REPORT_NR_LENGTH);
    }
    for (int i = 0; i < outputReportLen;){
      outputReport[i++] = (byte)0;
    }
    outputReport[0] = HID_REPORT_NR;
    outputReport[1] = (byte)0x00;
    outputReport[2] = (byte)bufferLen;
    // bufferNumber counts full reports; the remaining bytes go out in a second pass of the while
    // loop with bufferNumber 1 and the header length byte set to the remainder. A bufferSize of 0
    // sends nothing and returns 0.
    int bufferNumber = bufferSize/bufferLen;

    trace_User_Method("     writeUSB STARTS:-------------->:"+bufferSize+"/"+timeOut+"/"+outputReportLen+"/"+bufferLen+"/"+bufferNumber);
    int pos = 0;
    while(true)
    {
      for (int i = 0; i < bufferNumber; i++)
      {
        // Bytes from the previous report stay after a short payload; the length byte in
        // outputReport[2] tells how many are valid.
        for (int x = HID_REPORT_NR_LENGTH; x < bufferLen + HID_REPORT_NR_LENGTH && pos < bufferSize; x++, pos++)
        {
          outputReport[x] = buffer[pos];
        }
        trace_User_Method("     writeUSB --->:"+Byte.toString(outputReport[0])+","+Byte.toString(outputReport[1])+","+Byte.toString(outputReport[2])+", data = \""+ new String(outputReport, HID_REPORT_NR_LENGTH, bufferLen) + "\"");
        ret = hidDev.write(outputReport, outputReportLen, timeOut);
      }
      // send the remaining bytes in one last report
      bufferLen = bufferSize - bufferLen*bufferNumber;
      // rest makes the remainder pass run only once, and a bufferSize that is an exact multiple of
      // the payload size ends with a remainder of 0.
      if (bufferLen == 0 || rest) break;
      outputReport[2] = (byte)bufferLen;
      bufferNumber = 1;
      rest = true;
    }
    trace_User_Method("     writeUSB ends: OK ------------>"+ret);
    return ret;
  }
  /**
   * Report number written into byte 0 of every output report.
   */
  static final byte HID_REPORT_NR= (byte)0x02;
  /**
   * Reads input reports while the device is enabled, reassembles length-prefixed packets into
   * InputBuffer for waiting readers, and handles disconnect and reconnect of the HID device.
   */
  class WNLineDisplayReadThread extends Thread {
    /**
     * Carries the bytes of an incomplete packet over to the next read.
     */
    SimpleByteBuffer byteBuffer = new SimpleByteBuffer();

    @Override
    public void run()
    {
      int ret = 0;
      byte b[] = new byte[256];
      int timeout;
      timeout=500;
      if(debug) System.out.println("LineDisplayUSB  thread starts !");

      while(true)
      {
        // Each read waits at most 500 ms, so the exit check below is reached regularly even when
        // the device is idle.
        ret=hidDev.read(b, hidDev.getInputLength(), timeout);
        if(debug)
        {
          System.out.println("WNLineDisplayUSB hidDev.read() returns: "+ret+"\t");
          for(int i0=0;i0<ret;i0++) System.out.print(" "+java.lang.Integer.toHexString(b[i0] & 0xFF));
          System.out.println("");
        }
        if(ret>0)
        {
          byteBuffer.add(b, 0, ret);
          byte[] buffer = byteBuffer.get();
          byteBuffer.clear();
          // packets start with their length; incomplete packets are kept for the next read
          for (int i = 0; i < buffer.length; i++)
          {
            // Zero bytes between packets are skipped.
            if(buffer[i] == 0)
              continue;
            // Example: with 6 bytes buffered and a length byte of 10 at index 2, the 4 bytes from
            // index 2 on are kept for the next read.
            if( ( 0xFF & buffer[i]) > buffer.length - i)
            {
              byteBuffer.add(buffer, i, buffer.length - i);
              break;
            }

            // packets of length 4 are skipped
            if( (0xFF & buffer[i]) == 0x04){i = i + 4; continue;}
            synchronized (InputBufferSync)
            {
              // The whole packet, its length byte included, is appended while InputBuffer has
              // room; bytes beyond 1024 are dropped.
              for (int ii = i; ii < i + (0xFF & buffer[i]) && InputBufferPos < InputBuffer.length; ii++)
                InputBuffer[InputBufferPos++] = buffer[ii];
              i = i + (0xFF & buffer[i]) ;
            }
            // Wakes one waiter in checkHealth or getUpdatableDMIInfo for each packet.
            synchronized (InputBufferSyncWait) {InputBufferSyncWait.notify();}
          }
        }

        // Tested after processing, so data from the last read is still delivered before the thread
        // ends.
        if(isInterrupted()||!deviceEnabled) break;

        // An error result pauses 500 ms before the next attempt.
        if(ret<0)
        {
          try {Thread.sleep(timeout);} catch (InterruptedException e) {}
        }
        // -10 closes the handle, marks the device disconnected and reports JPOS_PS_OFFLINE;
        // statusUpdateOccurred ignores an unchanged status, so only the first of several such
        // reports changes powerState.
        if(ret==-10)
        {
          trace_User_Method("*** thread *** --------> DEVICE DISCONNECTED !!!"+ret);
          if(debug) System.out.println("LineDisplayUSB  thread: device disconnected!");
          if(hidDev.isOpened()) hidDev.close();
          usbDevDisconnected=true;
          statusUpdateOccurred(JPOS_PS_OFFLINE);
        }
        else if((ret==-2||ret==-3) && !hidDev.isOpened())
        {
          // -2 or -3 on a closed handle triggers a reopen attempt on each pass; on success the
          // names are rebuilt, and after 200 ms the code page is selected again before online is
          // reported.
          int ret1=hidDev.open();
          if(ret1>=0) {
            setupPhysicalNames();
            try {Thread.sleep(200);} catch (InterruptedException e) {}
            trace_User_Method("*** thread *** --------> DEVICE RECONNECTED !!!"+ret);
            if(debug)System.out.println("LineDisplayUSB  thread: device reconnected!");
            usbDevDisconnected=false;

            if(debug) System.out.println( "reset characterSet to " + characterSet );

            try{
              // false skips the inventory refresh, which would wait for packets that only this
              // thread delivers.
              setCharacterSetInternal(characterSet, false);
            } catch(JposException je) {
              trace_User_Exception("WNLineDisplayReadThread: exception while trying to reset characterSet: "+ je.getMessage());
              if(debug) System.out.println("WNLineDisplayReadThread: exception while trying to reset characterSet: "+ je.getMessage());
            }

            statusUpdateOccurred(JPOS_PS_ONLINE);
          }
        }
        // Notifies any thread waiting on this reader object once per pass.
        synchronized(this) {
          notify();
        }
      }
      if(debug) System.out.println("LineDisplayUSB  thread ends !");
    }
  }
  /**
   * One virtual window: a [column][row] byte buffer initialized to blanks, its viewport position
   * on the device and its offset into the buffer, a per-window cursor, wait and marquee settings,
   * and an optional marquee thread that runs the Runnable below.
   */
  private final class LDWindow implements Runnable {

    int viewportRow, viewportColumn, viewportHeight, viewportWidth;
    /**
     * viewportVRow and viewportVColumn are the buffer row and column shown at the viewport's
     * top-left; rows and columns are the buffer size.
     */
    int viewportVRow = 0, viewportVColumn = 0, rows, columns;
    int cursorRow = 0;
    int cursorColumn = 0;

    boolean cursorUpdate = true;

    int marqueeType = 0;
    int marqueeFormat = 0;
    int marqueeUnitWait = 0;
    int marqueeRepeatWait = 0;
    byte[][] window = null;
    int interCharacterWait = 0;
    private char[] linie;
    private byte[] col ;
    private byte[] row ;
    /**
     * Screen rectangle of the viewport, fixed at construction: startx and starty inclusive, endex
     * and endey exclusive.
     */
    private int startx,  starty, endex, endey;

    Thread myThread = null;
    /**
     * Starts true, so a window without a started thread counts as finished; volatile so the
     * marquee thread sees the change made by stopMarquee.
     */
    private volatile boolean pleaseFinish = true;

    protected WNLogger logger;


    public LDWindow(int viewportRow,
                    int viewportColumn,
                    int viewportHeight,
                    int viewportWidth,
                    int windowHeight,
                    int windowWidth,
                    WNLogger aLogger)
    {

      this.window = new byte[windowWidth][windowHeight];
      this.logger = aLogger;

      viewportVRow     = 0;
      viewportVColumn  = 0;

      this.viewportHeight = viewportHeight;
      this.viewportWidth  = viewportWidth;
      this.rows           = windowHeight;
      this.columns        = windowWidth;
      this.viewportRow    = viewportRow;
      this.viewportColumn = viewportColumn;

      clearWindow();

      // col holds one viewport row for writes and is sized to viewportWidth.
      col = new byte[viewportWidth];
      row = new byte[viewportHeight];
      startx = viewportColumn;
      starty = viewportRow;
      endex  = startx + viewportWidth;
      endey  = starty + viewportHeight;
      // linie is a line of deviceColumns spaces that marquees write to blank the viewport;
      // viewportWidth never exceeds deviceColumns because createWindow keeps viewports on the
      // device.
      linie = new char[deviceColumns];
      for (int i=0; i<deviceColumns;) {
        linie[i++]=' ';
      }

    }
    void clearWindow() {
      this.logger.trace("LDWindow.clearWindow()");

      for (int y=0; y<rows; y++) {
        for (int x=0; x<columns; x++) {
          window[x][y]=(byte)' ';
        }
      }
    }

    /**
     * Stops any running thread first, and sets pleaseFinish false before start so the new thread's
     * loop runs.
     */
    synchronized void startMarquee() {
      logger.trace("LDWindow.startMarquee()");
      if (myThread != null) stopMarquee();
      myThread = new Thread(this);
      pleaseFinish = false;
      myThread.start();
    }

    /**
     * Signals the thread and waits for it; the wait can last through the current marqueeUnitWait
     * or marqueeRepeatWait sleep, since the loop tests pleaseFinish only between writes.
     */
    synchronized void stopMarquee() {
      logger.trace("LDWindow.stopMarquee()");
      pleaseFinish=true;
      if (myThread == null) return;
      try {
        myThread.join();
      } catch (InterruptedException e) {}
      myThread=null;
    }

    void showWindow() {
      if(!debug) return;
      System.out.println("window matrix");
      for (int y=0; y<rows; y++) {
        for (int x=0; x<columns; x++) {
          System.out.print((char)window[x][y]);
        }
        System.out.println();
      }
      showProps();
    }

    void showProps() {
      if(!debug) return;
      System.out.println("Show all window properties");
      System.out.println("myThread           = "+ myThread);
      System.out.println("rows               = "+ rows);
      System.out.println("columns            = "+ columns);
      System.out.println("viewportVRow       = "+ viewportVRow);
      System.out.println("viewportVColumn    = "+ viewportVColumn);
      System.out.println("viewportRow        = "+ viewportRow);
      System.out.println("viewportColumn     = "+ viewportColumn);
      System.out.println("viewportHeight     = "+ viewportHeight);
      System.out.println("viewportWidth      = "+ viewportWidth);
      System.out.println("cursorRow          = "+ cursorRow);
      System.out.println("cursorColumn       = "+ cursorColumn);
      System.out.println("cursorUpdate       = "+ cursorUpdate);
      System.out.println("marqueeType        = "+ marqueeType);
      System.out.println("marqueeFormat      = "+ marqueeFormat);
      System.out.println("marqueeUnitWait    = "+ marqueeUnitWait);
      System.out.println("marqueeRepeatWait  = "+ marqueeRepeatWait);
      System.out.println("interCharacterWait = "+ interCharacterWait);
    }

    /**
     * Immediate and teletype both need DISP_MT_NONE and differ only in interCharacterWait; every
     * other type, INIT included, counts as marquee.
     */
    boolean isImmediate() {
      return marqueeType == DISP_MT_NONE && interCharacterWait == 0;
    }

    boolean isTeleType() {
      return marqueeType == DISP_MT_NONE && interCharacterWait != 0;
    }

    boolean isMarquee() {
      return marqueeType != DISP_MT_NONE;
    }

    // replaces the column number between ';' and 'H' of a cursor positioning sequence
    private StringBuffer setX(StringBuffer sb, int x) {
      // Digits are written right to left over the existing field and extra ones are inserted at
      // its start, so the field never shrinks: '#' with x = 20 becomes '20', 19 then gives '19',
      // and 9 after 10 gives '09'.
      int start,ende;
      start = sb.toString().indexOf(";")+1;
      ende  = sb.toString().indexOf("H")-1;
      for(int i=ende;i>=start;i--) {
        sb.setCharAt(i, (char)(x%10+0x30));
        x/=10;
      }
      while(x!=0){
        sb.insert(start, (char)(x%10+0x30));
        x/=10;
      }
      return sb;
    }

    /**
     * Marquee loop: each pass blanks the viewport, brings the buffer in (walk slides it in from an
     * edge, place draws it piece by piece at its final position), steps through the remaining
     * buffer offsets with marqueeUnitWait between frames, sleeps marqueeRepeatWait and repeats. A
     * write error or pleaseFinish leaves through 'break marquee' and the break after the switch,
     * which ends the thread; NONE, INIT and unknown types end it at once.
     */
    @Override
    public void run() {
      StringBuffer Setpos = null;
      this.logger.trace("LDWindow.run() start, p=%b: Thread = %s", pleaseFinish, Thread.currentThread().getName());
      while(!pleaseFinish) {
        marquee:
        switch(marqueeType) {
          case DISP_MT_NONE :
          case DISP_MT_INIT:
            break;
          case DISP_MT_UP   :
            Setpos = new StringBuffer();
            int y;
            for(y = starty; y < endey  ; y++) {
              // Each frame is one string of positioning sequences and characters, sent in one
              // writeUSBData call while holding Sync.
              Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H").append(linie,0,viewportWidth);
            }
            if(pleaseFinish) break;
            synchronized(Sync){
              int ret=writeUSBData(Setpos);
              if(ret < 0) {
                this.logger.error("run marquee UP error: ret=%d");
                break;
              }
            }
            // Walk for UP: frame s draws buffer rows 0 to s on the bottom s+1 screen rows of the
            // viewport, so the text rises in from below.
            if(marqueeFormat == DISP_MF_WALK) {
              for(int s=0;s<viewportHeight;s++) {
                Setpos = new StringBuffer();
                y = endey-1-s;
                int yvp = 0;
                while(y <= endey-1 && yvp < rows){
                  Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H");
                  int k = startx;
                  for(int x = viewportVColumn; k < endex && x < columns;k++, x++) {
                    Setpos.append((char)window[x][yvp]);
                  }
                  y++;yvp++;
                }
                if(pleaseFinish) break marquee;
                synchronized(Sync){
                  int ret = writeUSBData(Setpos);
                  if(ret<0){
                    this.logger.error("run marquee UP error: ret=%d", ret);
                    break marquee;
                  }
                }
                try 	{Thread.sleep(marqueeUnitWait);}
                catch (InterruptedException e) {}
              }
            }
            else {
              // Place for UP: rows are appended one at a time and the growing string is resent
              // after each, so each write repeats the rows already drawn.
              Setpos = new StringBuffer();
              int yvp=0;
              y = starty;
              while(y < endey && yvp < rows) {
                Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H");
                int xvp=0;
                for (int x = 0; x < viewportWidth && xvp < columns; x++, xvp++) {
                  Setpos.append((char)window[xvp][yvp]);
                }
                y++; yvp++;
                if(pleaseFinish) break marquee;
                synchronized(Sync){
                  int ret = writeUSBData(Setpos);
                  if(ret<0){
                    this.logger.error("run marquee UP error: ret=%d", ret);
                    break marquee;
                  }
                }
                try 	{Thread.sleep(marqueeUnitWait);}
                catch (InterruptedException e) {}
              }
            }

            // Scroll phase: frame offset shows buffer rows offset to offset+viewportHeight-1; with
            // rows 5 and viewportHeight 2 the offsets are 1, 2 and 3.
            for(int offset = 1; offset + viewportHeight <= rows;offset++) {
              Setpos = new StringBuffer();
              int yvp = offset;
              y = starty;
              while(y < endey && yvp < rows) {
                Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H");
                int x = startx;
                for (int xvp = viewportVColumn; x < endex && xvp < columns; x++, xvp++) {
                  Setpos.append((char)window[xvp][yvp]);
                }
                y++; yvp++;
              }
              if(pleaseFinish) break marquee;
              synchronized(Sync) {
                int ret = writeUSBData(Setpos);
                if(ret<0){
                  this.logger.error("run marquee UP error: ret=%d", ret);
                  break marquee;
                }
              }
              try 	{Thread.sleep(marqueeUnitWait);}
              catch (InterruptedException e) {}
            }
            try {Thread.sleep(marqueeRepeatWait);}
            catch (InterruptedException e) {}
            continue;
          case DISP_MT_DOWN :
            Setpos = new StringBuffer();
            for(y = starty; y < endey ; y++) {
              Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H").append(linie,0,viewportWidth);
            }
            if(pleaseFinish) break;
            synchronized(Sync){
              int ret=writeUSBData(Setpos);
              if(ret < 0){
                this.logger.error("run marquee DOWN error: ret=%d", ret);
                break;
              }
            }
            // Walk for DOWN: pass s starts at screen row starty+s and draws buffer rows upward
            // from the last one, one row per write with marqueeUnitWait between writes.
            if(marqueeFormat == DISP_MF_WALK) {
              for(int s=0;s<viewportHeight-1;s++) {
                Setpos = new StringBuffer();
                y = starty + s;
                int yvp = rows -1;
                while(y >= starty && yvp >= 0) {
                  Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H");
                  for(int x = 0, xvp = viewportVColumn; x < viewportWidth && xvp < columns; x++, xvp++){
                    Setpos.append((char)window[xvp][yvp]);
                  }
                  if(pleaseFinish) break marquee;
                  synchronized(Sync){
                    int ret = writeUSBData(Setpos);
                    if(ret<0) {
                      this.logger.error("run marquee DOWN error: ret=%d", ret);
                      break marquee;
                    }
                  }
                  try 	{Thread.sleep(marqueeUnitWait);}
                  catch (InterruptedException e) {}
                  y--;yvp--;
                }
              }
            }
            else {
              // Place for DOWN: each character gets its own positioning sequence, bottom row
              // first; the loop stops above screen row starty, and the string keeps growing across
              // writes.
              Setpos = new StringBuffer();
              y = endey - 1;
              int yvp = rows -1;
              while(y > starty && yvp >= 0){
                for(int x = startx, xvp = viewportVColumn; x < endex && xvp < columns; x++, xvp++){
                  Setpos.append('\033').append("[").append(y+1).append(";").append(x+1).append("H").append((char)window[xvp][yvp]);
                }
                if(pleaseFinish) break marquee;
                synchronized(Sync){
                  int ret=writeUSBData(Setpos);
                  if(ret<0) {
                    this.logger.error("run marquee DOWN error: ret=%d", ret);
                    break marquee;
                  }
                }
                try 	{Thread.sleep(marqueeUnitWait);}
                catch (InterruptedException e) {}
                y--;yvp--;
              }
            }

            // Scroll phase runs offsets from rows-2 down to 0, moving the view back toward the top
            // of the buffer; with rows 5 and viewportHeight 2 it shows rows 3-4, 2-3, 1-2 and 0-1.
            for(int offset = rows-2;offset >= 0;offset--) {
              Setpos = new StringBuffer();
              int yvp = offset;
              y = starty;
              while(y < endey && yvp < rows) {
                Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H");
                int x = startx;
                for (int xvp = viewportVColumn; x < endex && xvp < columns; x++, xvp++)
                  Setpos.append((char)window[xvp][yvp]);
                y++; yvp++;
              }
              if(pleaseFinish) break marquee;
              synchronized(Sync){
                int ret=writeUSBData(Setpos);
                if(ret<0) {
                  this.logger.error("run marquee DOWN error: ret=%d", ret);
                  break marquee;
                }
              }
              try 	{Thread.sleep(marqueeUnitWait);}
              catch (InterruptedException e) {}
            }
            try {Thread.sleep(marqueeRepeatWait);}
            catch (InterruptedException e) {}
            continue;
          case DISP_MT_LEFT :
            Setpos = new StringBuffer();
            for(y = starty; y < endey  ; y++) {
              Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H").append(linie,0,viewportWidth);
            }
            if(pleaseFinish) break;
            synchronized(Sync){
              int ret=writeUSBData(Setpos);
              if(ret< 0){
                this.logger.error("run marquee LEFT error: ret=%d", ret);
                break;
              }
            }
            // Walk for LEFT: frame s writes buffer columns 0 to s starting at 1-based screen
            // column endex-s, so with startx 0 and viewportWidth 20 the first frame writes one
            // character at column 20 and the last writes 20 characters from column 1.
            if(marqueeFormat == DISP_MF_WALK) {
              for(int s=0;s<viewportWidth;s++) {
                Setpos = new StringBuffer();
                int yvp =0;
                y = starty;
                while(yvp < viewportHeight) {
                  Setpos.append('\033').append("[").append(y+1).append(";").append(endex-s).append("H");
                  for(int xvp=0;xvp<=s;xvp++) {
                    Setpos.append((char)window[xvp][yvp]);
                  }
                  yvp++;y++;
                }
                if(pleaseFinish) break marquee;
                synchronized(Sync){
                  int ret = writeUSBData(Setpos);
                  if(ret< 0) {
                    this.logger.error("run marquee LEFT error: ret=%d", ret);
                    break marquee;
                  }
                }
                try 	{Thread.sleep(marqueeUnitWait);}
                catch (InterruptedException e) {}
              }
            }
            else {
              // Place for LEFT: one column is added per step; each lower row of the column follows
              // a line feed, preceded by a backspace until x reaches deviceColumns, and the
              // string, appended repositioning sequences included, grows across writes.
              Setpos = new StringBuffer();
              boolean offset = false;
              Setpos.append('\033').append("[").append(starty+1).append(";").append(startx+1).append("H");
              int x = startx+1;
              int xvp = 0;
              int yvp = 0;
              while(x < endex + 1 && xvp < columns) {
                Setpos.append((char)window[xvp][yvp]);
                while(++yvp < viewportHeight) {
                  if(!offset)	Setpos.append('\b');
                  Setpos.append('\n').append((char)window[xvp][yvp]);
                }
                if(pleaseFinish) break marquee;
                synchronized(Sync) {
                  int ret = writeUSBData(Setpos);
                  if(ret< 0) {
                    this.logger.error("run marquee LEFT error: ret=%d", ret);
                    break marquee;
                  }
                }
                if (viewportHeight > 1) Setpos.append('\033').append("[").append(starty+1).append(";").append(x).append("H");
                try 	{Thread.sleep(marqueeUnitWait);}
                catch (InterruptedException e) {}
                x++;
                xvp++;
                offset = (x == deviceColumns);
                yvp = 0;
              }
            }
            // Scroll phase moves the buffer column offset from 1 up to columns-viewportWidth; with
            // columns 30 and viewportWidth 20 that is offsets 1 to 10.
            for(int offset = 1;offset + viewportWidth <= columns; offset++) {
              Setpos = new StringBuffer();
              int yFrame = starty;
              int yvp = 0;
              while(yFrame < endey && yvp < rows) {
                Setpos.append('\033').append("[").append(yFrame+1).append(";").append(startx+1).append("H");
                for (int x = 0, xvp = offset; x < viewportWidth && xvp < columns; x++, xvp++)
                  Setpos.append((char)window[xvp][yvp]);
                yFrame++; yvp++;
              }
              if(pleaseFinish) break marquee;
              synchronized(Sync){
                int ret=writeUSBData(Setpos);
                if(ret< 0) {
                  this.logger.error("run marquee LEFT error: ret=%d", ret);
                  break marquee;
                }
              }
              try 	{Thread.sleep(marqueeUnitWait);}
              catch (InterruptedException e) {}
            }
            try {Thread.sleep(marqueeRepeatWait);}
            catch (InterruptedException e) {}
            continue;
          case DISP_MT_RIGHT :
            Setpos = new StringBuffer();
            for(y = starty; y < endey ; y++) {
              Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H").append(linie,0,viewportWidth);
            }
            if(pleaseFinish) break;
            synchronized(Sync) {
              int ret=writeUSBData(Setpos);
              if(ret < 0) {
                this.logger.error("run marquee RIGHT error: ret=%d", ret);
                break;
              }
            }
            // Walk for RIGHT: frame s shows the last s+1 buffer columns at the viewport's left
            // edge, starting at buffer row viewportVRow; in this branch the sleep comes before the
            // write.
            if(marqueeFormat == DISP_MF_WALK) {
              for(int s=0;s<viewportWidth;s++) {
                Setpos = new StringBuffer();
                y = starty;
                int yvp=viewportVRow;
                while(y < endey && yvp < rows) {
                  Setpos.append('\033').append("[").append(y+1).append(";").append(startx+1).append("H");
                  int xvp=columns-1-s;
                  for(int x=0;x<=s&&xvp<columns;x++, xvp++) {
                    Setpos.append((char)window[xvp][yvp]);
                  }
                  y++;yvp++;
                }
                try 	{Thread.sleep(marqueeUnitWait);}
                catch (InterruptedException e) {}
                if(pleaseFinish) break marquee;
                synchronized(Sync){
                  int ret=writeUSBData(Setpos);
                  if(ret<0) {
                    this.logger.error("run marquee RIGHT error: ret=%d", ret);
                    break marquee;
                  }
                }
              }
            }
            else {
              Setpos = new StringBuffer();
              boolean offset = false;
              // '#' is a placeholder for the column, replaced by setX()
              Setpos.append('\033').append("[").append(starty+1).append(";").append("#").append("H");
              // The column number starts at endex and decreases; after setX, each step inserts the
              // next column's characters right after 'H', so earlier characters move right in the
              // string.
              int x = endex;
              int xvp = columns-1;
              int yvp = 0;
              while(x > startx && xvp >= 0) {
                Setpos = setX(Setpos,x);
                int pos = Setpos.toString().indexOf("H")+1;
                Setpos.insert(pos,(char)window[xvp][yvp]);
                while(++yvp < viewportHeight) {
                  Setpos.insert(pos,(char)window[xvp][yvp]).insert(pos,'\n');
                  if(!offset)	Setpos.insert(pos,'\b');
                }
                try 	{Thread.sleep(marqueeUnitWait);}
                catch (InterruptedException e) {}
                if(pleaseFinish) break marquee;
                synchronized(Sync) {
                  int ret = writeUSBData(Setpos);
                  if(ret< 0) {
                    this.logger.error("run marquee RIGHT error: ret=%d", ret);
                    break marquee;
                  }
                }
                if (viewportHeight > 1) Setpos.append('\033').append("[").append(starty+1).append(";").append(x).append("H");
                x--;
                xvp--;
                yvp = 0;
                offset = (x == deviceColumns);
              }
            }
            // Scroll phase: offset is the last buffer column shown, from columns-2 down to
            // viewportWidth-1; with columns 30 and viewportWidth 20 the view moves from columns
            // 9-28 to 0-19.
            for(int offset = columns-2;offset >= viewportWidth-1; offset--) {
              Setpos = new StringBuffer();
              int yFrame = starty;
              int yvp = viewportVRow;
              while(yFrame < endey && yvp < rows) {
                Setpos.append('\033').append("[").append(yFrame+1).append(";").append(startx+1).append("H");
                for (int x = viewportWidth-1, xvp = offset - viewportWidth + 1; x >= 0 && xvp < columns;x--, xvp++) {
                  Setpos.append((char)window[xvp][yvp]);
                }
                yFrame++; yvp++;
              }
              if(pleaseFinish) break marquee;
              synchronized(Sync) {
                int ret=writeUSBData(Setpos);
                if(ret< 0) {
                  this.logger.error("run marquee RIGHT error: ret=%d", ret);
                  break marquee;
                }
              }
              try 	{Thread.sleep(marqueeUnitWait);}
              catch (InterruptedException e) {}
            }
            try {Thread.sleep(marqueeRepeatWait);}
            catch (InterruptedException e) {}
            continue;
          default :
            logger.debug("run marquee error: illegal direction");
            break;
        }
        break;
      }
      this.logger.trace("LDWindow.run() end: Thread = %s", Thread.currentThread().getName());
    }

    /**
     * Each char is cast to a byte, keeping only its low 8 bits, and the frame goes out through
     * writeUSB with WRITETIMEOUT; every caller holds Sync.
     */
    private int writeUSBData(StringBuffer Setpos)
    {
      byte sendPos[] = new byte[Setpos.length()];
      for(int i=0;i<Setpos.length(); i++) {
        sendPos[i] = (byte)Setpos.charAt(i);
      }
      int ret=writeUSB(sendPos, sendPos.length, WRITETIMEOUT);
      return ret;
    }
  }

  public void deleteInstance() {
  }

  public void inputAvailable(byte[] data, int len) {
    logger.debug("inputAvailable , len=%d", len);
  }

  public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
    logger.debug("errorOccurred , error=%d", errorCode);
  }

  /**
   * Records a power change, logs it to the inventory adapter and queues a StatusUpdateEvent when
   * powerNotify is enabled; ONLINE also sets state to idle. lastPowerState is updated on every
   * call, even when status equals powerState and nothing else happens.
   */
  public void statusUpdateOccurred(int status) {
    trace_User_Method("statusUpdateOccurred(status="+status+"="
                              + getStringDescription("powerState", status ) +")" );
    lastPowerState = powerState;
    if( status == powerState ) {
      return;
    }
    if( debug )
      System.out.println("statusUpdateOccurred(status="+status+"="
                             + getStringDescription("powerState", status ) +")" );

    if (status == JPOS_PS_ONLINE ) {
      state = JPOS_S_IDLE;
      if(getCIMData && jcim != null) jcim.addMonitoringEntry(2, 0 , 5, "LineDisplay is online", "");
    }
    else
    {
      if(getCIMData && jcim != null) jcim.addMonitoringEntry(4, JPOS_E_OFFLINE , 0, "LineDisplay is off, offline, or disconnected", "");
    }

    powerState = status;

    if( powerNotify == JPOS_PN_ENABLED ) {
      // The event carries the new power state as its status, with the event source taken from the
      // callbacks given to open.
      putEvent( new StatusUpdateEvent( callbacks.getEventSource(), status ), null );
    }

    trace_User_Method("statusUpdateOccurred(...) returns");
  }



  /**
   * Turns a property value into its constant name for trace text, e.g. ('powerState',
   * JPOS_PS_ONLINE) gives 'JPOS_PS_ONLINE'; unmatched values fall back to the decimal number,
   * except error codes, which give 'unknown error code'.
   */
  private String getStringDescription(String property, int value)
  {
    if ( property.compareTo("capPowerReporting")==0 )
    {
      switch( value )
      {
        case JPOS_PR_NONE: return "JPOS_PR_NONE";
        case JPOS_PR_STANDARD: return "JPOS_PR_STANDARD";
        case JPOS_PR_ADVANCED: return "JPOS_PR_ADVANCED";
      }
    }
    if ( property.compareTo("powerNotify")==0 )
    {
      switch( value )
      {
        case JPOS_PN_DISABLED: return "JPOS_PN_DISABLED";
        case JPOS_PN_ENABLED : return "JPOS_PN_ENABLED";
      }
    }
    if ( property.compareTo("powerState")==0 )
    {
      switch( value )
      {
        case JPOS_PS_UNKNOWN      : return "JPOS_PS_UNKNOWN";
        case JPOS_PS_ONLINE       : return "JPOS_PS_ONLINE";
        case JPOS_PS_OFF          : return "JPOS_PS_OFF";
        case JPOS_PS_OFFLINE      : return "JPOS_PS_OFFLINE";
        case JPOS_PS_OFF_OFFLINE  : return "JPOS_PS_OFF_OFFLINE";
      }
    }
    if ( property.compareTo("state")==0 )
    {
      switch( value )
      {
        case JPOS_S_CLOSED        : return "JPOS_S_CLOSED";
        case JPOS_S_IDLE          : return "JPOS_S_IDLE";
        case JPOS_S_BUSY          : return "JPOS_S_BUSY";
        case JPOS_S_ERROR         : return "JPOS_S_ERROR";
      }
    }
    if ( property.compareTo("Jpos_errorCode")==0 )
    {
      switch( value )
      {
        case JPOS_SUCCESS                    : return "JPOS_SUCCESS";
        case JPOS_E_CLOSED                   : return "JPOS_E_CLOSED";
        case JPOS_E_CLAIMED                  : return "JPOS_E_CLAIMED";
        case JPOS_E_NOTCLAIMED               : return "JPOS_E_NOTCLAIMED";
        case JPOS_E_NOSERVICE                : return "JPOS_E_NOSERVICE";
        case JPOS_E_DISABLED                 : return "JPOS_E_DISABLED";
        case JPOS_E_ILLEGAL                  : return "JPOS_E_ILLEGAL";
        case JPOS_E_NOHARDWARE               : return "JPOS_E_NOHARDWARE";
        case JPOS_E_OFFLINE                  : return "JPOS_E_OFFLINE";
        case JPOS_E_NOEXIST                  : return "JPOS_E_NOEXIST";
        case JPOS_E_EXISTS                   : return "JPOS_E_EXISTS";
        case JPOS_E_FAILURE                  : return "JPOS_E_FAILURE";
        case JPOS_E_TIMEOUT                  : return "JPOS_E_TIMEOUT";
        case JPOS_E_BUSY                     : return "JPOS_E_BUSY";
        case JPOS_E_EXTENDED                 : return "JPOS_E_EXTENDED";
      }
      return "unknown error code";
    }
    if ( property.compareTo("checkHealth")==0 )
    {
      switch( value )
      {
        case JPOS_CH_INTERNAL        : return "JPOS_CH_INTERNAL";
        case JPOS_CH_EXTERNAL        : return "JPOS_CH_EXTERNAL";
        case JPOS_CH_INTERACTIVE     : return "JPOS_CH_INTERACTIVE";
      }
    }

    return "" + value + "";
  }




  /**
   * Normal trace goes to debug level; exception text goes to error level and, in debug mode, also
   * to standard output.
   */
  public void trace_User_Method( String text )
  {
    logger.debug(text);
  }

  public void trace_User_Exception( String text )
  {
    logger.error(text);
    if(debug) System.out.println(text);
  }

  /**
   * Logs the error code with its name, the extended code and the message, adds a monitoring entry
   * when inventory data is on, and always throws je, so statements after a call to it never run.
   */
  @Override
  public void traceAndThrowJposException( JposException je) throws JposException
  {
    trace_User_Exception( "throws JposException(errorCode = "
                              + je.getErrorCode()
                              + " = "
                              + getStringDescription( "Jpos_errorCode", je.getErrorCode() )
                              + ", errorCodeExtended = "
                              + je.getErrorCodeExtended()
                              + ",Msg="
                              + je.getMessage()
        + ")" );
    if(getCIMData && jcim != null) jcim.addMonitoringEntry(3, je.getErrorCode(), je.getErrorCodeExtended(), "Exception", je.getMessage());
    throw je;
  }

  // reads the configuration string of the display and updates the CIM inventory
  private void getUpdatableDMIInfo() throws JposException
  {
    // Does nothing unless inventory data is on. Otherwise it sends the same configuration request
    // as checkHealth, waits for the first complete packet in InputBuffer and stores the code page,
    // country code and size fields.
    byte myBuffer[]=new byte[256];
    int ret = 0;

    if( ( getCIMData && jcim != null ))
    {
      int out_pkg_len = hidDev.getOutputLength();
      if (debug) System.out.println("getUpdatableDMIInfo: out_pkg_len is "+out_pkg_len);

      synchronized (InputBufferSync) {
        InputBufferPos = 0;
      }

      // Bytes after the command byte are 0 because the array is freshly allocated.
      myBuffer[0] = (byte)0x21;

      ret = hidDev.write( myBuffer, out_pkg_len, 1000 );
      if ( debug) System.out.println("getUpdatableDMIInfo: write returns " + ret);

      if ( ret < 0 )	{
        trace_User_Exception("getUpdatableDMIInfo: no configuration read possible");
        return;
      }

      int maxTries = 30;
      hidDev.getInputLength();
      int myOffset = 0;
      // The condition is tested after each round and maxTries counts down from 30, so at most 31
      // one-second rounds run when no packet arrives.
      do
      {
        synchronized(InputBufferSyncWait){try{InputBufferSyncWait.wait(1000);}catch(InterruptedException e){}}
        synchronized (InputBufferSync)
        {
          // Finds the first complete packet: zero bytes are skipped, a byte value of 4 skips four
          // bytes (i += 3 plus the loop step), a packet reaching past InputBufferPos is passed
          // over, and the first complete one is copied and ends the scan.
          for ( int i = 0; i < InputBufferPos; i++ )
          {
            if ( InputBuffer[i] == 0 )
              continue;
            if ( InputBuffer[i] == (byte)4 )
            {
              i += 3;
              continue;
            }
            if ( i + InputBuffer[i] > InputBufferPos )
              continue;
            for ( int j = i; j < i + InputBuffer[i]; j++ )
            {
              myBuffer[myOffset++] = InputBuffer[j];
              if(debug) System.out.print(" "+java.lang.Integer.toHexString(InputBuffer[j] & 0xFF));
            }
            if(debug) System.out.println("");
            break;
          }
        }
      }while(myOffset<=0 && maxTries-->0);
      if ( debug) System.out.println("getUpdatableDMIInfo: " + myOffset + " bytes read");
      if ( myOffset <= 0 )	{
        trace_User_Exception("getUpdatableDMIInfo: no configuration read possible");
        return;
      }
      if ( debug)
      {
        for (int i=0;i<myOffset;i++) System.out.print(" "+java.lang.Integer.toHexString(myBuffer[i] & 0xFF));
        System.out.println("");
      }

      // Same layout as in checkHealth: length byte first, text from byte 4.
      int len = myBuffer[0];
      String s = new String(myBuffer,4,len - 4);
      if (len > 0)
      {
        String Pn[] = new String[6];
        Pn = s.split(";");
        if(debug) {
          System.out.println("Pn length is "+Pn.length);
          for(int i = 0; i < Pn.length; i++)
            System.out.println("Pn"+i+": "+Pn[i]);
        }
        // split drops trailing empty fields, so at least six fields must remain; the size is
        // stored as columns x rows, e.g. '20x2' when field 3 is '2' and field 4 is '20'.
        if(Pn.length > 5)
        {
          jcim.setInventoryEntry("LINEDISPLAY_CP", Pn[1]);
          jcim.setInventoryEntry("LINEDISPLAY_COUNTRYCODE", Pn[2]);
          jcim.setInventoryEntry("LINEDISPLAY_SIZE", Pn[4] + "x" + Pn[3]);
          jcim.updateInventoryEntries();
        }
      }
    }
  }

}
