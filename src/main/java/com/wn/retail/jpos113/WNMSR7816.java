/*
 * Implements a JavaPOS MSR service for a card reader that exchanges length-prefixed, LRC-checked
 * messages over an IRetailDevice channel. open reads the configuration and creates the channel.
 * claim registers this object as the channel's listener and starts the event thread.
 * setDeviceEnabled enables the channel and sends a reset and a card-status request. Incoming bytes
 * reach inputAvailable, which gathers them into whole messages and queues each one in the static
 * Fifo for directIO reads; card status change messages are also split into checked tracks, which
 * parseCard turns into ErrorEvent and DataEvent objects carrying an MCard. The pre/post event
 * hooks then fill the track and decoded-field properties through createTrackData.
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
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

public class WNMSR7816 extends ADSBase0113dMSR implements MSRService113, JposConst, MSRConst,
   DCALEventListener, WNMSR7816Const
{
   /**
    * Revision and date keyword strings; getDeviceServiceDescription extracts the revision number
    * and the date from them through StringHelper.
    */
   public static final String SVN_REVISION ="$Revision: 2334 $";
   public static final String SVN_DATE ="$LastChangedDate:: 2010-05-20 17:35:28#$";

   /**
    * Optional monitoring adapter, created in open only while getCIMData is on. Every later use
    * tests both getCIMData and jcim, because open drops the adapter again when it cannot be used.
    */
   protected JavaCIMAdapter jcim = null;
   /**
    * Set from the getDMIInfo configuration key ("on" or "off"; an absent key means off) and
    * cleared again by open when the adapter cannot be created or is disabled.
    */
   protected boolean getCIMData = false;


    /**
     * JavaPOS MSR capability and property values. setOpenProperty gives them their open-time
     * defaults, and createTrackData refills the decoded strings after each accepted swipe.
     */
    protected boolean  capISO;
    protected boolean  capJISOne;
    protected boolean  capJISTwo;
    protected boolean  capTransmitSentinels;
    protected String   accountNumber;
    protected boolean  decodeData;
    /**
     * 0 makes parseCard report one JPOS_EMSR_* code per card. Any other value makes it OR a
     * per-track code into the byte lane of each failing track. preErrorEvent fills the track
     * properties early only when the value is 1.
     */
    protected int      errorReportingType;
    protected String   expirationDate;
    protected String   firstName;
    protected String   middleInitial;
    protected boolean  parseDecodeData;
    protected String   serviceCode;
    protected String   suffix;
    protected String   surname;
    protected String   title;
    /**
     * Fixed-size track buffers allocated in initializeMembers; createTrackData zeroes them before
     * copying a new swipe in, and only the first track1Len..track4Len bytes are meaningful.
     */
    protected byte[]   track1Data;
    protected byte[]   track2Data;
    protected byte[]   track3Data;
    protected byte[]   track4Data;
    protected byte[]   track1DiscretionaryData;
    protected byte[]   track2DiscretionaryData;
    /**
     * Number of valid bytes in the discretionary buffers, set at the end of the parse in
     * createTrackData.
     */
    protected int      track1DiscretionaryLen;
    protected int      track2DiscretionaryLen;
    /**
     * Bit mask built from MSR_TR_1, MSR_TR_2 and MSR_TR_3; parseCard and createTrackData ignore
     * every track whose bit is clear.
     */
    protected int      tracksToRead;
    /**
     * When false, inputAvailable drops the last byte of each track it copies; when true,
     * createTrackData leaves the last byte out of the discretionary data instead.
     */
    protected boolean  transmitSentinels;
    protected int      capPowerReporting;
    protected int      powerNotify;
    protected int      powerState;
    

    /**
     * Boolean.getBoolean is true only when the system property MSRdebug equals "true" (case
     * ignored); it switches on extra console output next to the logger.
     */
    static boolean debug = Boolean.getBoolean("MSRdebug");

    /**
     * Prefix of the configuration key; open appends the logical name, so logical name "MSR1" is
     * looked up as "service.MSR.MSR1".
     */
    final String serviceConfSubkey = "service.MSR.";

    protected static final String traceModule = "DS-WNMSR7816";

    protected OSServiceConfiguration  serviceConfiguration;

    /**
     * Device channel, created in open and set to null by close. Claim, enable, disable and every
     * write go through it, and claim registers this object as its event listener.
     */
    protected IRetailDevice   dcal;

    protected String logicalname;

    protected String       errorText         = "";
    protected String       errorTextextended = "";

    protected int          errorCode;
    /**
     * State saved by preErrorEvent before it switches to JPOS_S_ERROR; postErrorEvent restores it.
     */
    protected int          lastState;
    /**
     * Valid byte counts of track1Data..track4Data; 0 means that track holds no data.
     */
    protected int          track1Len;
    protected int          track2Len;
    protected int          track3Len;
    protected int          track4Len;

    /**
     * Holds the Fifo built in initializeMembers. Fifo's sentinel nodes are static, so building one
     * empties the single response queue that every instance shares.
     */
    private static Fifo myFifo = null;

    /**
     * Card status byte copied from the last card status change message in inputAvailable; directIO
     * command 1 reports it.
     */
    protected byte         directIOStatus;
    /**
     * From configuration key trackPriority, 1 or 2. With 2, createTrackData takes the expiration
     * date and service code from track 2 even when track 1 was parsed.
     */
    protected int          trackPriority;
    /**
     * From configuration key track1ExtendedCheck. When on, a track 1 expiration date starting with
     * "0000" is replaced by the track 2 values.
     */
    protected boolean      track1ExtendedCheck;

    /**
     * States of the cardholder-name parser in createTrackData.
     */
    static final byte      SURNAME = 1;
    static final byte      FIRSTNAME = 2;
    static final byte      MIDDLENAME = 3;
    static final byte      TITLE = 4;
    /**
     * Buffer sizes; every value, the largest being 108, fits into a byte.
     */
    static final byte      TRACK1LEN = 80;
    static final byte      TRACK2LEN = 80;
    static final byte      TRACK3LEN = 108;
    static final byte      TRACK4LEN = 108;
    static final byte      TRACK1DISCRETLEN = 80;
    static final byte      TRACK2DISCRETLEN = 80;

    /**
     * Receive buffer in which inputAvailable gathers partial messages. The offset is where the
     * next chunk goes and the length counts the bytes gathered so far; both return to 0 once a
     * message is complete.
     */
    protected byte[]       dataBuffer;
    protected int          dataBuffer_offset;
    protected int          dataBuffer_length;

    /**
     * Negative trackStatus values produced by inputAvailable and mapped to error codes in
     * parseCard; a positive trackStatus is a data length.
     */
    static final int START_CHAR_MISSING = -1;
    static final int LRC_ERROR = -2;
    /**
     * Only messages whose address byte has this value are parsed for track data.
     */
    static final char NAD=0x00;
    /**
     * Value of the message type byte (index 1) that marks a card status change.
     */
    static final char CardStatusChange = '@';

/**
 * Both constructors run initializeMembers, which leaves state at 1, the value of JPOS_S_CLOSED, as
 * open requires.
 */
public WNMSR7816()
{
   super( WNMSR7816.traceModule, true);
   initializeMembers();
}
public WNMSR7816( WNLogger logger)
{
   super( logger, true);
   initializeMembers();
}

/**
 * Resets every field to its closed-state value; called by the constructors and by close. It leaves
 * getCIMData and jcim as they are, and creating a new Fifo empties the response queue shared by
 * all instances.
 */
protected void initializeMembers() {
   myFifo = new Fifo();
   this.directIOStatus                  = (byte)0;
   this.checkHealthText              = "";
   this.claimed                      = false;
   this.deviceEnabled                = false;
   this.freezeEvents                 = false;
   this.physicalDeviceDescription         = "[physicalDeviceDescription]";
   this.physicalDeviceName                = "[physicalDeviceName]";
   // 1 is JPOS_S_CLOSED, so a fresh instance passes the state check in open.
   this.state                        = 1;
   this.capISO                       = false;
   this.capJISOne                    = false;
   this.capJISTwo                    = false;
   this.capTransmitSentinels         = false;
   this.accountNumber                = "";
   this.autoDisable                  = false;
   this.dataCount                    = 0;
   this.dataEventEnabled             = false;
   this.decodeData                   = false;
   this.errorReportingType           = 0;
   this.expirationDate               = "";
   this.firstName                    = "";
   this.middleInitial                = "";
   this.parseDecodeData              = false;
   this.serviceCode                  = "";
   this.suffix                       = "";
   this.surname                      = "";
   this.title                        = "";
   this.track1Data                   = new byte[TRACK1LEN];
   this.track2Data                   = new byte[TRACK2LEN];
   this.track3Data                   = new byte[TRACK3LEN];
   this.track4Data                   = new byte[TRACK4LEN];
   this.track1DiscretionaryData      = new byte[TRACK1DISCRETLEN];
   this.track2DiscretionaryData      = new byte[TRACK2DISCRETLEN];
   this.track1DiscretionaryLen       = 0;
   this.track2DiscretionaryLen       = 0;
   this.tracksToRead                 = 0;
   this.transmitSentinels            = false;
   this.capPowerReporting            = JPOS_PR_NONE;
   this.powerNotify                  = JPOS_PN_DISABLED;
   this.powerState                   = 0;

   callbacks        = null;

   serviceConfiguration   = null;
   dcal                   = null;
   logicalname            = "";
   errorText              = "";
   errorTextextended      = "";
   errorCode              = 0;
   lastState              = 0;
   track1Len              = 0;
   track2Len              = 0;
   track3Len              = 0;
   track4Len              = 0;

   trackPriority          = 1;
   track1ExtendedCheck    = false;

   // One message may grow to 30000 bytes while it is being gathered.
   dataBuffer             = new byte[30000];
   dataBuffer_offset      = 0;
   dataBuffer_length      = 0;
}

    /**
     * Only stores the flag, without any state check. preDataEvent reads it and disables the device
     * after a data event.
     */
    public void setAutoDisable( boolean autoDisable) throws JposException
    {
        logger.debug("setAutoDisable(%b)", new Object[] { new Boolean(autoDisable) });

        if (this.autoDisable == autoDisable)
        {
            return;
        }
        this.autoDisable = autoDisable;
        logger.debug("setAutoDisable() returns.");
    }


   
    /**
     * Requires an open service; an unchanged value is a no-op. Only a change to true calls
     * checkEvents. preDataEvent clears the flag after every data event, so the application has to
     * set it again for each swipe.
     */
    public void setDataEventEnabled( boolean dataEventEnabled) throws JposException
    {
        logger.debug("setDataEventEnabled(%b)", new Object[] { new Boolean(dataEventEnabled) });
        

        if (state == JPOS_S_CLOSED)
        {
            traceAndThrowJposException( new JposException( JPOS_E_CLOSED, 
                                                           "setDataEventEnabled: device closed"));
        }

        if (this.dataEventEnabled == dataEventEnabled)
        {
            return;
        }

        this.dataEventEnabled = dataEventEnabled;

        if (dataEventEnabled)
        {
            checkEvents();
        }
        logger.debug("setDataEventEnabled() returns.");

    }

    /**
     * Requires open and claimed; an unchanged value returns at once. The flag is set before
     * dcal.enable is called. If enabling fails, the channel is disabled again when it reports
     * enabled and the flag is reset before the error is rethrown, so the property does not stay
     * true for a failed channel.
     */
    public void setDeviceEnabled( boolean deviceEnabled) throws JposException
    {
        logger.debug("setDeviceEnabled(%b)", new Object[] { new Boolean(deviceEnabled) });

        if( state == JPOS_S_CLOSED)
        {
            traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
        }

        if( claimed == false)
        {
            traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED, 
                  "setDeviceEnabled: device not claimed"));
        }

        if( this.deviceEnabled == deviceEnabled)
        {
            return;
        }
        this.deviceEnabled = deviceEnabled;
        if( deviceEnabled)
        {
            try
            {
                dcal.enable();
            }
            catch( JposException e)
            {
                // The channel may have come up partly, so it is disabled only when it reports
                // itself enabled.
                if( dcal.isEnabled() == true)
                {
                    dcal.disable();
                }
                this.deviceEnabled = false;
                traceAndThrowExceptionFromDCAL( e, "setDeviceEnabled:");
            }

            checkEvents();

            // reset the device, then ask for the current card status
            try
            {
               // The reset message and then the card-status request are each completed by AddLRC
               // and written with a 1000 ms timeout, 500 ms apart. A JposException from either
               // write is caught, so enabling still succeeds.
               byte[] ResetDevice = {0x00,0x00,0x04,(byte)0xd0,0x00,0x00,0x00,0x00};
               AddLRC(ResetDevice);
               dcal.write(ResetDevice,0,ResetDevice.length,1000);
               try{Thread.sleep(500);} catch(InterruptedException ie) {};
               byte[] RequestCardStatus = {0x00,0x00,0x04,(byte)0xd0,0x60,0x1d,0x00,0x00};
               AddLRC(RequestCardStatus);
               dcal.write(RequestCardStatus,0,RequestCardStatus.length,1000);
            }
            catch (JposException je) {}
            
            // The pause lets the device answer before the queue is emptied.
            try{Thread.sleep(300);} catch(InterruptedException ie) {};
            
            // Drops every response queued up to this point, so later directIO reads only see
            // messages that arrive after enabling.
            Fifo.clear();

            if (getCIMData && jcim != null)
            {
               jcim.addMonitoringEntry(1,0,
                     3,"MSR is enabled","");
            }
        }
        else
        {
            // Disabling goes straight to the channel; an exception from it propagates with
            // deviceEnabled already false.
            dcal.disable();

            if (getCIMData && jcim != null)
            {
               jcim.addMonitoringEntry(1,0,
                     4,"MSR is disabled","");
            }
        }
        logger.debug("setDeviceEnabled() returns.");
    }
    

    // XOR of all bytes except the first, stored in the last byte
    public void AddLRC(byte[] data)
    {
       byte LRC = 0x00;

       // The loop also covers the last byte, so that byte must be 0 on entry. For the reset
       // message, 0x00^0x04^0xD0^0x00^0x00^0x00^0x00 = 0xD4 is stored last; for the status request
       // the XOR gives 0xA9.
       for (int i=1;i<(data.length);i++)
          LRC ^= data[i];

       data[data.length-1]=LRC;
    }

    /**
     * The version suffix is the service version minus 1013000, so 1013005 reads "1.13.5" and the
     * fallback 1013000 reads "1.13.0".
     */
    @Override
    public String getDeviceServiceDescription() throws JposException
    {
       logger.debug("getDeviceServiceDescription()");
       String S="Wincor Nixdorf JavaPOS MSR7816 Device Service" + 
           ", version 1.13." + ( getDeviceServiceVersion() - 1013000 ) + 
           " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")" +
           " from " + StringHelper.getDateFromSVNDate(SVN_DATE) +
           ", \u00A9 Wincor Nixdorf 1998-2009";
       logger.debug("returns deviceServiceDescription = \"%s\"", S);
       return S;
    }
 
    /**
     * Reads the version from the jar manifest through WNManifestReader. A result of 0 falls back
     * to 1013000, which is 1.13.0 in the JavaPOS scheme major*1000000 + minor*1000 + build.
     */
    public int getDeviceServiceVersion() throws JposException
    {
        logger.debug("getDeviceServiceVersion()");
        int dsVersion = WNManifestReader.getDeviceServiceVersion(getClass());
        if (dsVersion == 0)
        {
            dsVersion = 1013000;
        }
        logger.debug("returns deviceServiceVersion = %d", new Integer(dsVersion));
        return dsVersion;
    }

    /**
     * Only a change to false calls checkEvents; freezing just stores the flag.
     */
    public void setFreezeEvents( boolean freezeEvents) throws JposException
    {
        logger.debug("setFreezeEvents(%b)", new Object[] { new Boolean(freezeEvents) });

        if (this.freezeEvents == freezeEvents)
        {
          return;
        }
        this.freezeEvents = freezeEvents;
        if (!freezeEvents)
        {
            checkEvents();
        }
        logger.debug("setFreezeEvents() returns.");
    }


    /**
     * An already claimed service returns without checking the timeout. Otherwise a negative
     * timeout other than JPOS_FOREVER is illegal. The channel is claimed first, then this object
     * is registered as its listener, then the event thread starts; claimed is set only after all
     * three, so a failure at any step leaves it false.
     */
    public void claim(int timeout) throws JposException
    {
        logger.debug("claim(timeout = %d)", new Integer(timeout));

        if (state == JPOS_S_CLOSED)
        {
            traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "claim: device closed"));
        }

        if (claimed)
        {
            return;
        }

        if ((timeout < 0) && (timeout != JPOS_FOREVER))
        {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, 
                  "claim: illegal timeout value " + timeout));
        }

        try
        {
            dcal.claim( timeout);
        }
        catch (JposException e)
        {
            logger.error("can't claim. %s", e.getMessage());
            traceAndThrowExceptionFromDCAL( e, "can't claim");
        }
        try
        {
            dcal.addEventListener(this);
        }
        catch (JposException e)
        {
            logger.error("can't setEventListener");
            traceAndThrowExceptionFromDCAL( e, "claim: can't setEventListener");
        }
        startEventThread( "WNMSR7816-EventThread");
        claimed = true;
        logger.debug("claim() returns.");
    }

    /**
     * Tears down in reverse order of open: disable if enabled, release if claimed, then close the
     * channel and drop it. initializeMembers then resets every property before state becomes
     * JPOS_S_CLOSED. The monitoring entry can still be written after that reset because the reset
     * does not touch getCIMData or jcim.
     */
    public void close() throws JposException
    {
       logger.debug("close()");
       if (state == JPOS_S_CLOSED) {
          traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "close: device closed"));
       }
       if (deviceEnabled) {
          setDeviceEnabled(false);
       }
       if (claimed) {
          release();
       }
       dcal.close();
       dcal = null;

       initializeMembers();
       state   = JPOS_S_CLOSED;

       if (getCIMData && jcim != null)
       {
          jcim.addMonitoringEntry(1,0,
                2,"MSR is closed","");
          jcim.dispose();
          jcim = null;
       }

       logger.info( "...Device successfully closed...");
    }

    /**
     * Requires open, claimed and enabled. None of the three levels talks to the device; each only
     * sets checkHealthText to a not-supported text. Any other level is illegal.
     */
    public void   checkHealth(int level) throws JposException {
        logger.debug("checkHealth(level = %d)", new Integer(level));
        if (state == JPOS_S_CLOSED) {
            traceAndThrowJposException( new JposException( JPOS_E_CLOSED,
                  "checkHealth: device closed"));
        }
        if (claimed == false) {
            traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED,  "checkHealth: device not claimed"));
        }
        if (deviceEnabled == false) {
            traceAndThrowJposException( new JposException( JPOS_E_DISABLED,  "checkHealth: device disabled"));
        }
          switch( level)
          {
             case JPOS_CH_INTERNAL:
                 checkHealthText = "Internal HealthCheck: not supported";
                 break;
             case JPOS_CH_EXTERNAL:
                 checkHealthText = "External HealthCheck: not supported";
                break;
             case JPOS_CH_INTERACTIVE:
                checkHealthText = "Interactive HealthCheck: not supported";
                break;
            default:
                traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,  "checkHealth: unknown level"));
       }
    }
 
   /**
    * Requires open, claimed and enabled, and object must be an Object[]. Command 1 fills [0] with
    * a status code and [1] with the raw status byte. Command 2 needs two entries and puts the
    * oldest queued message into the String[] at [1]. Command 3 needs an Integer count at [0] and a
    * non-empty String at [1], and writes count characters of it.
    */
   @Override
   public void directIO( int command, int[] data, Object object) throws JposException {
      logger.debug("directIO(command = %d, ...)", new Integer(command));

      if (state == JPOS_S_CLOSED) {
         traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "directIO: device closed"));
      }
      if (claimed == false) {
         traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED, "directIO: device not claimed"));
      }
      if (deviceEnabled == false) {
         traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "directIO: device disabled"));
      }

      Object[] callingArguments = null;

        if (object == null) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: argument object is null! "));
        }
        try {
            callingArguments = (Object[]) object;
        }
        catch (ClassCastException cce) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: illegal object for argument object used: should be an array"));
        }

      // Reads the status byte kept from the last card status change; it does not talk to the
      // device.
      if (command == 1) {
         SmartCardGetStatus(callingArguments);
      }
      else if (command == 2) {
         String[] dataS = null;
         if (callingArguments.length < 2) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: READ DATA: argument list too short!"));
         }
         try {
            // The cast succeeds only when entry 1 is a String[]; only its element 0 is read and
            // written.
            dataS = (String[])(String[])callingArguments[1];
         }
         catch( ClassCastException cce2) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: READ DATA: illegal argument list for object used: " +
                  cce2.getMessage()));
         }
         SmartCardReadData(0, 0, dataS);

      }
      else if (command == 3) {
         // The count must not exceed the string length. A negative count passes these checks, and
         // SmartCardWriteData then writes the whole string.
         Integer count = null;
         String dataS = null;
         if (callingArguments.length < 2) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: WRITE DATA: argument list too short!"));
         }
         try {
            count = (Integer)callingArguments[0];
            dataS = (String)callingArguments[1];
         }
         catch( ClassCastException cce3) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: WRITE DATA: illegal argument list for object used: " +
                  cce3.getMessage()));
         }
         if (dataS == null) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: WRITE DATA: data == null !"));
         }
         if (dataS.length() < 1) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: WRITE DATA: data is an empty string !"));
         }
         if (dataS.length() < count.intValue()) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                  "directIO: WRITE DATA: count is invalid "));
         }
         SmartCardWriteData(0, count.intValue(), dataS);
      }
        else {
           traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                 "directIO: command #" + command + " not supported"));
        }
    }

   /**
    * Later tests override earlier ones, so the highest set bit among 0x08, 0x04 and 0x02 decides,
    * and bit 0 counts only when none of them is set. 0x05 gives 3, 0x09 gives 4, 0x01 gives 1 and
    * 0x00 gives 0. A shorter array simply receives fewer values.
    */
   private void SmartCardGetStatus( Object[] o) throws JposException {
      int stat = -1;
      logger.debug("directIO:SmartCardGetStatus()...");
      if ((directIOStatus & 0x01) == 0)
        stat = 0;
      if ((directIOStatus & 0x01) == 1)
        stat = 1;
      if ((directIOStatus & 0x02) == 2)
        stat = 2;
      if ((directIOStatus & 0x04) == 4)
        stat = 3;
      if ((directIOStatus & 0x08) == 8)
        stat = 4;
      if (o.length > 0)
         o[0] = new Integer(stat);
      // & 0xff yields the byte unsigned, so a stored -127 is reported as 129.
      if (o.length > 1)
         o[1] = new Integer(directIOStatus & 0xff);
   }

   /**
    * Takes the oldest complete message from the shared Fifo, or "" when the queue is empty. Each
    * byte becomes one char of the same value 0..255, so the String carries the raw message byte
    * for byte. action and count are only logged, and data[0] must exist because it is logged
    * first.
    */
   private void SmartCardReadData( int action, int count, String[] data) throws JposException {
      logger.debug("directIO:SmartCardReadData(action = %d, count = %d, data[0] = %s )",
            new Object[] { new Integer(action), new Integer(count), data[0] } );
      byte[] response = Fifo.GetResponse();
      if (response == null) {
         data[0] = "";
      }
      else {
         char[] chars = new char[response.length];
         for (int i = 0; i < response.length; i++)
            chars[i] = (char)(response[i]&0xFF);
         data[0] = new String(chars);
      }
      logger.debug("directIO:SmartCardReadData() returns, data[0] = \"%s\".", (Object)data[0]);
   }

   /**
    * Encodes as ISO-8859-1 so each char 0..255 becomes one byte, the reverse of SmartCardReadData.
    * It then writes len bytes with a 1000 ms timeout and waits 500 ms. A JposException from the
    * write is caught, and the method returns normally.
    */
   private void SmartCardWriteData( int action, int count, String data) throws JposException {
      logger.debug("directIO:SmartCardWriteData(action = %d, count = %d, data = \"%d\" )",
            new Object[] { new Integer(action), new Integer(count), data } );
      int len = count;
      if (len < 0)
         len = data.length();
      try {
         dcal.write(data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, len, 1000);
         try{Thread.sleep(500); } catch(InterruptedException ie) {};
      }
      catch (JposException je) {
      }
   }

    /**
     * Builds the logger from the logical name before anything else, then requires the closed
     * state. The configuration under "service.MSR.<logicalName>" is validated by
     * getConfigurationStrings, which also sets the open defaults. Only a successfully created
     * channel moves state to JPOS_S_IDLE, after which the descriptions are built from channel
     * descriptions 0 and 1 plus the configured productDescription.
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException
    {
       String loggerBaseName = loggerBaseName(logicalName);
       logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNMSR7816.class.getName());
       logger.debug("open(logicalName = \"%s\", ...)", logicalName);
       callbacks   = cb;
       logicalname = logicalName;
    if( state != JPOS_S_CLOSED)
        {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "open: already open"));
        }
        try
        {
            // A failure to find the configuration is reported as JPOS_E_NOSERVICE, while an
            // illegal value found inside it is reported as JPOS_E_NOEXIST below.
            serviceConfiguration = new OSServiceConfiguration( serviceConfSubkey + logicalname);
        }
        catch (Exception e)
        {
            traceAndThrowJposException( 
                  new JposException( JPOS_E_NOSERVICE, "open: can't create object: OSServiceConfiguration:" +
                  "logicalDeviceName '" + logicalname + "' not found: " + e.getMessage()));
        }
        try
        {
           getConfigurationStrings();
        }
       catch( Exception e)
        {
          traceAndThrowJposException( new JposException( JPOS_E_NOEXIST,
                  "open: property is illegal" + e.getMessage()));
        }
        try
        {
            dcal = TraceRetailDevice.instanciateRetailDevice( "MSR." + logicalname, traceModule);
            state = JPOS_S_IDLE;
        }
        catch (JposException e)
        {
            traceAndThrowExceptionFromDCAL( e, "can't create device: RetailDevice");
        }
        physicalDeviceDescription = "MSR7816 Swipe & Park, logicalName=" +  logicalName +
                                    ", connected at " +
                                    dcal.getDescription( 0) +
                                    ", " +
                                    serviceConfiguration.getValue( "productDescription");
        physicalDeviceName        = "MSR7816 Swipe & Park, " +
                                    dcal.getDescription( 1);

         // The monitoring adapter is optional: a NoClassDefFoundError, a NoSuchMethodError from
         // getEnabled, or a globally disabled adapter each turn getCIMData off, so every later use
         // skips it.
         if (getCIMData && jcim == null)
         {
            try
            {
               jcim = new JavaCIMAdapter("JavaPOS_MSR", logicalName);
               try
               {
                  if( jcim.getEnabled()== false)
                  {
                     getCIMData = false;
                     jcim.dispose();
                     jcim = null;
                     logger.debug("open(): CIM disabled since globaly disabled");
                  }
               }
               catch (java.lang.NoSuchMethodError e)
               {
                  getCIMData = false;
                  jcim.dispose();
                  jcim = null;
                  logger.debug("open(): CIM disabled :"+
                        "cannot call getEnabled() (NoSuchMethodError):%s",
                        e.getMessage());
               }
            }
            catch (NoClassDefFoundError e1)
            {
               jcim         = null;
               getCIMData = false;
               logger.debug("open(): CIM disabled: cannot find class in classpath"
                     +" (NoClassDefFoundError):%s",e1.getMessage());
            }
         }

         // Inventory entries are recorded once per open, including the raw setRTS, setDTR,
         // dsrControl and readTimeout configuration values.
         if (getCIMData && jcim != null)
         {
            jcim.addMonitoringEntry(1,0,
                  1,
                  "MSR is opened","");
            jcim.setInventoryEntry(
                  "CONF_OPENNAME","" + logicalName + "");
            jcim.setInventoryEntry(
                  "CONF_SERVICECLASS","" + this.getClass().getName() + "");
            jcim.setInventoryEntry(
                  "CONF_CATEGORY","JavaPOS_MSR");
            jcim.setInventoryEntry(
                  "CONF_DESCRIPTION","" + 
                                    serviceConfiguration.getValue("productDescription") + "");
            jcim.setInventoryEntry(
                  "CONF_DRIVER_VERSION","" + 
                                    getDeviceServiceVersion() + "");
            jcim.setInventoryEntry(
                  "CONF_DRIVER_DESCRIPTION","" + 
                                    getDeviceServiceDescription()+ "");
            jcim.setInventoryEntry("CONF_CONNECTION","" 
                  + dcal.getDescription(0)+ "");
            jcim.setInventoryEntry("CONF_ADDITIONALCONNECTION",
                   "setRTS=" + serviceConfiguration.getValue("setRTS")+" / "
                  +"setDTR=" + serviceConfiguration.getValue("setDTR")+" / "
                  +"dsrControl=" + serviceConfiguration.getValue("dsrControl")+ "");
            jcim.setInventoryEntry("CONF_READTIMEOUT","" + 
                  serviceConfiguration.getValue("readTimeout")+ "");
            jcim.updateInventoryEntries();
         }

       logger.info( "...Device \"%s\" successfully opened...", logicalName);
    }

   /**
    * For example, logical name "MSR1" gives logger base name "MSR.MSR1.DS".
    */
   private String loggerBaseName( String logicalDeviceName) {
      return String.format( "MSR.%s.DS", logicalDeviceName);
   }

    /**
     * Checks only that the service is open, not that it is claimed. It disables the channel if
     * enabled, releases it, unregisters this listener and stops the event thread. deviceEnabled is
     * cleared before the release attempt, so a failing release leaves the service disabled but
     * still claimed.
     */
    public void release() throws JposException
    {
       logger.debug("release()");

       if (state == JPOS_S_CLOSED) {
          traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "release: device closed"));
       }
       if (dcal.isEnabled()) {
          try {
             dcal.disable();
          }
          catch( JposException e) {
             logger.error( "can't disable");
             traceAndThrowExceptionFromDCAL( e, "can't disable");
          }
       }
       deviceEnabled = false;
       try {
          dcal.release();
       }
       catch (JposException je) {
          logger.error("can't release");
          traceAndThrowExceptionFromDCAL( je, "can't release");
       }
       claimed = false;
       dcal.removeEventListener(this);
       stopEventThread();
       claimed = false;
       logger.debug("release() returns.");
    }

    /**
     * Requires open and claimed. It discards queued input events, resets dataCount and empties the
     * response queue, so a directIO read returns "" until a new message arrives.
     */
    public void clearInput() throws JposException
    {
       logger.debug("clearInput()");

       if (state == JPOS_S_CLOSED) {
          traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "clearOutput: device closed"));
       }
       if (claimed == false) {
          traceAndThrowJposException( new JposException( JPOS_E_NOTCLAIMED, "clearOutput: not claimed"));
       }
       clearInputEvents();
       dataCount = 0;
       Fifo.clear();
       logger.debug("clearInput() returns.");
    }

    /**
     * Each getter passes its name and value to an inherited helper that logs and returns the
     * value.
     */
    public boolean getCapISO()           throws JposException { return returnGetBooleanProperties( "getCapISO()", capISO ); }
    public boolean getCapJISOne()        throws JposException { return returnGetBooleanProperties( "getCapJISOne()", capJISOne ); }
    public boolean getCapJISTwo()        throws JposException { return returnGetBooleanProperties( "getCapJISTwo()", capJISTwo ); }
    public boolean getCapTransmitSentinels()  throws JposException { return returnGetBooleanProperties( "getCapTransmitSentinels()", capTransmitSentinels ); }
    public String getAccountNumber()          throws JposException { return returnGetStringProperties( "getAccountNumber()", accountNumber );}
    public int getErrorReportingType()        throws JposException
    {
        return returnGetIntProperties( "getErrorReportingType()", errorReportingType );
    }

    /**
     * Any int is accepted and stored. parseCard and postErrorEvent treat 0 specially, and
     * preErrorEvent treats 1 specially.
     */
    public void setErrorReportingType( int errorReportingType) throws JposException
    {
       logger.debug("setErrorReportingType(%d)", new Integer(errorReportingType));

       if( state == JPOS_S_CLOSED) {
          traceAndThrowJposException( new JposException( JPOS_E_CLOSED,
                "setErrorReportingType: device closed"));
       }
       if (this.errorReportingType == errorReportingType) {
          return;
       }

       this.errorReportingType = errorReportingType;
       logger.debug("setErrorReportingType() returns.");
    }

    public String getExpirationDate()         throws JposException { return returnGetStringProperties( "getExpirationDate()", expirationDate ); }
    public String getFirstName()              throws JposException { return returnGetStringProperties( "getFirstName()", firstName); }
    public String getMiddleInitial()          throws JposException { return returnGetStringProperties( "getMiddleInitial()", middleInitial); }

    public boolean getDecodeData()          throws JposException { return returnGetBooleanProperties( "getDecodeData()", decodeData); }

    /**
     * Switching decoding off also switches parsing off. The mutual calls stop because each setter
     * returns early when its flag already has the new value: setDecodeData(false) with parsing on
     * clears parseDecodeData, and setParseDecodeData calls back only for true.
     */
    public void setDecodeData( boolean decodeData) throws JposException
    {
       logger.debug("setDecodeData(%b)", new Boolean(decodeData));

       if( state == JPOS_S_CLOSED) {
          traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "setDecodeData: device closed"));
       }
       if (this.decodeData == decodeData) {
          return;
       }

       this.decodeData = decodeData;

       if (decodeData == false) {
         setParseDecodeData(false);
       }
       logger.debug("setDecodeData() returns.");
    }

    public boolean getParseDecodeData() throws JposException {
       return returnGetBooleanProperties( "getParseDecodeData()", parseDecodeData);
    }

    /**
     * Switching parsing on also switches decoding on. With both off, setParseDecodeData(true) sets
     * parseDecodeData, then setDecodeData(true) sets decodeData and makes no further call.
     */
    public void setParseDecodeData( boolean parseDecodeData) throws JposException {
       logger.debug("setParseDecodeData(%b)", new Boolean(parseDecodeData));
       if (state == JPOS_S_CLOSED) {
          traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "setParseDecodeData: device closed"));
       }
       if( this.parseDecodeData == parseDecodeData) {
          return;
       }
       this.parseDecodeData = parseDecodeData;
       if (parseDecodeData == true) {
          setDecodeData(true);
       }
       logger.debug("setParseDecodeData() returns.");
    }

    public String getServiceCode()            throws JposException { return returnGetStringProperties( "getServiceCode()", serviceCode); }
    public String getSuffix()                 throws JposException { return returnGetStringProperties( "getSuffix()",suffix); }
    public String getSurname()                throws JposException { return returnGetStringProperties( "getSurname()",surname); }
    public String getTitle()                  throws JposException { return returnGetStringProperties( "getTitle()",title); }

    /**
     * Hands over track1Len valid bytes. The last argument is 0 while decodeData is on and -32
     * otherwise; -32 matches the 0x20 that checkLRC subtracts from track 1 characters.
     */
    public byte[] getTrack1Data()              
         throws JposException 
    { 
         return returnGetByteArrayProperties("getTrack1Data()",track1Data,track1Len,
         this.decodeData ? 0 : -32);
    }
         
    public byte[] getTrack1DiscretionaryData() 
         throws JposException 
    { 
         return returnGetByteArrayProperties("getTrack1DiscretionaryData()",track1DiscretionaryData,track1DiscretionaryLen);
    }

    /**
     * Tracks 2 to 4 use -48 instead, matching the 0x30 that checkLRC subtracts for tracks 2 and 3.
     */
    public byte[] getTrack2Data()              
         throws JposException
     { 
         return returnGetByteArrayProperties("getTrack2Data()",track2Data,track2Len,
         this.decodeData ? 0 : -48);
     }
    public byte[] getTrack2DiscretionaryData() 
         throws JposException 
     { 
         return returnGetByteArrayProperties("getTrack2DiscretionaryData()",track2DiscretionaryData,track2DiscretionaryLen);
     }
    public byte[] getTrack3Data()              
         throws JposException 
     { 
         return returnGetByteArrayProperties("getTrack3Data()",track3Data,track3Len,
         this.decodeData ? 0 : -48);
     }
    public byte[] getTrack4Data()              
         throws JposException 
     { 
         return returnGetByteArrayProperties("getTrack4Data()",track4Data,track4Len,
         this.decodeData ? 0 : -48);
     }
    /**
     * Any int is stored; only the MSR_TR_1, MSR_TR_2 and MSR_TR_3 bits are tested, and only when a
     * swipe is processed.
     */
    public int getTracksToRead() throws JposException { return returnGetIntProperties( "getTracksToRead()",tracksToRead); }
    public void setTracksToRead( int tracksToRead) throws JposException {
       logger.debug("setTracksToRead(%d)", new Integer(tracksToRead));
       if (state == JPOS_S_CLOSED) {
          traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "setTracksToRead: device closed"));
       }
       if (this.tracksToRead == tracksToRead) {
          return;
       }
       this.tracksToRead = tracksToRead;
       logger.debug("setTracksToRead() returns.");
    }

    public boolean getTransmitSentinels() throws JposException { return returnGetBooleanProperties( "getTransmitSentinels()",transmitSentinels); }

   /**
    * The value is stored only when capTransmitSentinels is set, which setOpenProperty does at
    * open. Otherwise the call returns without error and the property keeps its old value.
    */
   public void setTransmitSentinels( boolean transmitSentinels) throws JposException {
      logger.debug("setTransmitSentinels(%b)", new Boolean(transmitSentinels));
      if (state == JPOS_S_CLOSED) {
         traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "setTransmitSentinels: device closed"));
      }
      if (this.transmitSentinels == transmitSentinels) {
         return;
      }
      if( capTransmitSentinels)
         this.transmitSentinels = transmitSentinels;
      logger.debug("setTransmitSentinels() returns.");
    }
    /**
     * Rejected while enabled, for any value other than JPOS_PN_ENABLED or JPOS_PN_DISABLED, and
     * for JPOS_PN_ENABLED while capPowerReporting is JPOS_PR_NONE. Every assignment of
     * capPowerReporting sets JPOS_PR_NONE, so only JPOS_PN_DISABLED gets through.
     */
    public void setPowerNotify(int powerNotify) throws JposException {
      logger.debug("setPowerNotify(%d)", new Integer(powerNotify));
      if (state == JPOS_S_CLOSED) {
         traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "setPowerNotify: device closed"));
      }
      if( (deviceEnabled == true) ||
          (capPowerReporting == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED) ||
                (powerNotify != JPOS_PN_ENABLED && powerNotify != JPOS_PN_DISABLED)) {
         traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setPowerNotify: illegal"));
      }
       if ( this.powerNotify == powerNotify) {
          return;
       }
       this.powerNotify = powerNotify;
       logger.debug("setPowerNotify() returns.");
    }





    /**
     * Reads three optional keys, then applies setOpenProperty and fixes power reporting to none
     * with an unknown power state. Because key is assigned inside the same expression that reads
     * the value, the error text names the key being read when something fails.
     */
    protected void getConfigurationStrings() throws JposException {
        String key = "";
        String value = null;
        
        try {

            // Integer.decode accepts decimal, hex or octal notation, so "2" and "0x2" both give 2.
            // A non-number throws and ends in JPOS_E_NOEXIST below; any number other than 1 or 2
            // is illegal.
            if ( (value = serviceConfiguration.getValue(key = "trackPriority"))!=null) {
               trackPriority = Integer.decode(value).intValue();
               if (trackPriority != 1 && trackPriority != 2) {
                  traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, 
                        "open-getConfigurationStrings() key '" + key + "' illegal."));
               }
               if (debug) System.out.println("read conf data: (trackPriority="+trackPriority +")");
                 logger.debug("read conf data: (trackPriority=%d)", new Integer(this.trackPriority));
            }
            if ( (value = serviceConfiguration.getValue(key = "track1ExtendedCheck"))!=null) {
                  if (value.equalsIgnoreCase("on")) {
                     track1ExtendedCheck = true;
                  }
                  else if (value.equalsIgnoreCase("off")) {
                     track1ExtendedCheck = false;
                  }
                  else {
                     traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                           "open-getConfigurationStrings() key '" + key + "' illegal."));
                  }
                  if (debug) System.out.println("read conf data: (track1ExtendedCheck="+track1ExtendedCheck +")");
                    logger.debug("read conf data: (track1ExtendedCheck=%b)", new Boolean(this.track1ExtendedCheck));
            }

            
            // Comparisons ignore case, so "ON" and "Off" are valid too.
            if ( (value = serviceConfiguration.getValue(key = "getDMIInfo"))!=null)
            {
               if (value.equalsIgnoreCase("on"))
               {
                  getCIMData = true;
               }
               else if (value.equalsIgnoreCase("off"))
               {
                  getCIMData = false;
               }
               else 
               {
                  traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                        "open-getConfigurationStrings(): illegal value for " + key));
               }
            }
            else
            {
               getCIMData = false;
            }

        }
        catch( Exception e) {
           // Any exception raised while reading the keys, including NumberFormatException, is
           // reported as JPOS_E_NOEXIST naming the current key.
           traceAndThrowJposException( new JposException( JPOS_E_NOEXIST,
                 "open-getConfigurationStrings() key '" + key + "' illegal."));
        }

        // Runs after the keys are read, so the property defaults are in place before open creates
        // the channel.
        setOpenProperty();

        capPowerReporting = JPOS_PR_NONE;
        powerNotify       = JPOS_PN_DISABLED;
        powerState        = JPOS_PS_UNKNOWN;
    }

    /**
     * Open-time defaults: ISO capability, sentinel capability, decoding and parsing on, and
     * tracksToRead 7, which is MSR_TR_1 | MSR_TR_2 | MSR_TR_3 (1 | 2 | 4).
     */
    protected void setOpenProperty() throws JposException {
      accountNumber                   =  "";
      capISO                          = true;
      capJISOne                       = false;
      capJISTwo                       = false;
      capTransmitSentinels            = true;
      decodeData                      = true;
      errorReportingType              = 0;
      expirationDate                  = "";
      firstName                       = "";
      middleInitial                   = "";
      parseDecodeData                 = true;
      serviceCode                     = "";
      suffix                          = "";
      surname                         = "";
      title                           = "";

      tracksToRead                    = 7; 
      transmitSentinels               = false;
    }

    /**
     * Result of one swipe. inputAvailable sets, per track, a status (0 no data, positive data
     * length, negative error) and the text; parseCard adds the packed lengths and error values.
     * The error and data hooks receive it as additional data.
     */
    class MCard 
    {
       public int[] trackStatus = new int[3];
       public String[] track = new String[3];

       public int data;
       public boolean error;
       public int errorCode;
       public int errorCodeEx;
       public int errorLocus;
       public int errorResponse;

       /**
        * Tracks start as "" so length checks in parseCard work for tracks that were not read.
        */
       public MCard() {
          for (int i = 0; i < track.length; i++)
             track[i] = "";
       }
    }

    /**
     * One queued message. The constructor copies the first len bytes of the source; a null source,
     * as used for the sentinels, leaves len zero bytes.
     */
    static class Knoten {
       public Knoten next;
       public Knoten prev;
       public byte[] data;
       public int len;

       public Knoten(byte[] data, int len) {
          this.data = new byte[len];
          if (data != null)
             System.arraycopy(data, 0, this.data, 0, len);
          this.len = len;
          next = null;
          prev = null;
       }
    }

    // queue of complete device responses between two sentinel nodes;
    // new entries are inserted after lastKnoten, the oldest is taken before firstKnoten
    static class Fifo {
       /**
        * The sentinels are static, so all service instances share one queue, and each new Fifo()
        * replaces them, emptying it. An empty queue is lastKnoten.next == firstKnoten.
        */
       static Knoten firstKnoten = null;
       static Knoten lastKnoten  = null;

       public Fifo() {
          lastKnoten = new Knoten(null, 0);
          firstKnoten = new Knoten(null, 0);
          lastKnoten.next = firstKnoten;
          firstKnoten.prev = lastKnoten;
       }
      /**
       * Detaches every node between the sentinels by clearing their links one by one. The walk
       * stops at firstKnoten, whose next is null; on an empty queue k is firstKnoten at once and
       * the loop does not run.
       */
      public static void clear()
      {
        Knoten k = lastKnoten.next;
        lastKnoten.next = firstKnoten;
        while (k.next != null) {
            k.prev = null;
            k = k.next;
            k.prev.next = null;
        }
        firstKnoten.prev = lastKnoten;
      }

       /**
        * Inserts directly after lastKnoten, so the newest message sits next to lastKnoten and the
        * oldest next to firstKnoten. The bytes are copied into the node, so the caller may reuse
        * its buffer, as inputAvailable does.
        */
       public static void AddResponse(byte[] data, int len) {
          Knoten newKnoten = new Knoten(data, len);
          newKnoten.next = lastKnoten.next;
          newKnoten.prev = lastKnoten;
          newKnoten.next.prev = newKnoten;
          lastKnoten.next = newKnoten;
       }

       /**
        * Removes the node just before firstKnoten, which is the oldest, and returns a copy of its
        * bytes; null when empty. After AddResponse(A) and AddResponse(B), the calls return A, then
        * B, then null.
        */
       public static byte[] GetResponse() {
          byte[] b = null;
          if (lastKnoten.next == firstKnoten)
             return null;
          b = new byte[firstKnoten.prev.len];
          System.arraycopy(firstKnoten.prev.data, 0, b, 0, firstKnoten.prev.len);
          firstKnoten.prev.prev.next = firstKnoten;
          firstKnoten.prev = firstKnoten.prev.prev;
          return b;
       }
    }

    /**
     * Only logs the status; nothing else reacts to it.
     */
    public void statusUpdateOccurred(int status) {
       logger.info("statusUpdateOccurred, status=%d", new Integer( status));
    }

    /**
     * Each chunk is appended at dataBuffer_offset before the first byte of the gathered message is
     * checked. When that byte is not one of the four accepted values, the counters are not
     * advanced, so the next chunk overwrites the rejected bytes.
     */
    public void inputAvailable( byte[] data, int len) {
       System.arraycopy(data, 0, dataBuffer, dataBuffer_offset, len);
       if (dataBuffer[0]!=NAD && dataBuffer[0]!=1 && dataBuffer[0]!=16 && dataBuffer[0]!=17) {
          logger.warn("inputAvailable with wrong address (NAD != 00)");
          return;
       }
       dataBuffer_offset += len;
       dataBuffer_length += len;

       // At least three bytes are needed before the length byte at index 2 can be read.
       if (dataBuffer_length < 3) {
          logger.debug("inputAvailable continue");
          return;
       }
       // byte 2 holds the payload length; wait until the whole message has arrived
       if (((dataBuffer_length-4) < (dataBuffer[2] & 0xff))) {
          logger.debug("inputAvailable continue - Gesamtlaenge=\"%d\" ", new Integer(dataBuffer_length));
          logger.debug("Vergleichswerte:\"%d\"%d\"", 
                new Integer(dataBuffer[2] & 0xff), new Integer(dataBuffer_length-4));
          return;
       }
       logger.debug("inputAvailable: response message complete - received \"%d\"", new Integer(dataBuffer_length));
       // Every complete message, of any type and any accepted address, is queued for directIO. The
       // counters are reset, but dataBuffer still holds the message, and the rest of this method
       // reads from it.
       Fifo.AddResponse(dataBuffer, dataBuffer_length);
       dataBuffer_offset = 0;
       dataBuffer_length = 0;
       if ((dataBuffer[1] & 0xff) != CardStatusChange) {
          return;
       }
       if (dataBuffer[0]!=NAD)
          return;
       logger.debug("inputAvailable: CardStatusChange");
       int tag48Offset;
       // Bit 7 of byte 4 moves the following fields by one byte. Byte tag48Offset+2 is kept as the
       // directIO status, and bit 0 of it and of the next byte must both be set before track
       // parsing starts.
       if ((dataBuffer[4] & 0x80) == 0x80)
          tag48Offset = 6;
       else
          tag48Offset = 5;
   
       directIOStatus = dataBuffer[tag48Offset+2];
   
       if ((dataBuffer[tag48Offset+2] & 0x01) != 0x01) {
          logger.debug("inputAvailable: ignore, no card in slot");
          return;
       }
   
       if ((dataBuffer[tag48Offset+3] & 0x01) != 0x01) {
          logger.debug("inputAvailable: ignore, no tracks read");
          return;
       }
       logger.debug("MSR Data: = '%s'", new String(data));
       if (debug) {
          System.out.print("MSR Data: = '" + new String(data) + "'");
       }
   
       // One trailing byte per track is dropped here when sentinels are not to be transmitted.
       int sentinels = 0;
       if (transmitSentinels == false)
          sentinels = 1;
   
       MCard mc = new MCard();
   
       // findTrackOffset gives the index of the first track's length byte. Each pass checks the
       // tag byte before it, whose low two bits name the track (0x21 gives 1, 0x22 gives 2, 0x23
       // gives 3), so a track that is absent keeps the offset for the next one.
       int offset = findTrackOffset(dataBuffer);
       logger.debug("TrackOffset = \"%d\" / prop_sentinel: \"%d\" / prop_tracksToRead: \"%d\"",
    		   new Object[] { new Integer(offset), new Integer(sentinels), new Integer(tracksToRead) });
       
       for (int i = 0; i < 3; i++) {
          // An offset at or beyond the payload end (length byte + 3) means no further track data,
          // so the status is 0.
          if (offset == -1 || offset >= (dataBuffer[2] & 0xff) + 3)
             mc.trackStatus[i] = 0;
          else {
             if ((dataBuffer[offset - 1] & 0x03) != (i + 1)) {
                mc.trackStatus[i] = 0;
                continue;
             }
             if (i == 0) {
                // The first data byte must be the start character: 0x25 for track 1, 0x3B for
                // tracks 2 and 3.
                if ((dataBuffer[offset + 1] & 0xff) != 0x25) {
                   mc.trackStatus[i] = START_CHAR_MISSING;
                   continue;
                }
             }
             else if ((dataBuffer[offset + 1] & 0xff) != 0x3b) {
                mc.trackStatus[i] = START_CHAR_MISSING;
                continue;
             }
             // After an LRC failure the track is skipped. The next length byte lies L+3 after this
             // one (the length byte, L bytes, two tag bytes), so L=40 at index 20 leads to index
             // 63.
             if (checkLRC(dataBuffer, offset) == false) {
                mc.trackStatus[i] = LRC_ERROR;
                offset = (offset + (dataBuffer[offset] & 0xff) + 3);
                continue;
             }
             // The status is the length minus 2. The offset then moves past the length byte and
             // the start character to the first data byte.
             mc.trackStatus[i] = (dataBuffer[offset] & 0xff) - 2;
             offset += 2;
          }
   
          // Copies status minus sentinels bytes. From the first data byte at offset0+2, adding
          // status+3 reaches offset0+L+3, the same step as after an LRC failure.
          if (mc.trackStatus[i] > 0) {
             byte[] b = null;
             b = new byte[mc.trackStatus[i]-sentinels];
             System.arraycopy(dataBuffer, offset, b, 0, mc.trackStatus[i]-sentinels );
             mc.track[i] = new String(b);
             offset = offset+(mc.trackStatus[i]+1)+2;
          }
          logger.debug("Track\"%d\": status = \"%d\" - track = \"%s\"", 
    		  new Object[] { new Integer(i+1), new Integer(mc.trackStatus[i]), mc.track[i] });
          if (debug)
             System.out.println("\nTrack" + (i + 1) + ": status = " + mc.trackStatus[i] + ", track = '" + mc.track[i] + "'");
       }
       parseCard(mc);
   }

    // searches the tag 0x5F 0x21..0x23 and returns the offset of the track length byte
    public int findTrackOffset( byte[] dB)
    {
       // Scans only the payload, from index 3 to the length byte plus 3. The bound comes from the
       // field dataBuffer while bytes are read from dB, so the caller must pass dataBuffer itself,
       // as inputAvailable does.
       for (int i = 3; i < (dataBuffer[2] & 0xff) + 3; i++) {
           if (((dB[i] & 0xff) == 0x5f) && ((((dB[i + 1] & 0xff) == 0x21) || ((dB[i + 1] & 0xff) == 0x22) || 
                                             ((dB[i + 1] & 0xff) == 0x23)))) {
               return (i + 2);
           }
       }
       return -1;
   }

    /**
     * With L = data[off], the loop XORs the L-1 bytes from off+1 (the start character onward)
     * after subtracting 0x30 for tracks 2 and 3, or 0x20 for track 1. It adds the offset back and
     * compares the result with the byte at off+L. Example for track 2, L=3, bytes 0x3B and 0x31:
     * 0x0B^0x01 = 0x0A, plus 0x30 gives 0x3A.
     */
    public boolean checkLRC( byte[] data, int off)
   {
      int i=0;
      byte LRC = 0x00;
      if ((data[off - 1] & 0x03) > 1)  {
            for (i=off+1;i<(data[off] & 0xff)+off; i++)
               LRC ^= (data[i] & 0xff)-0x30;
            LRC += 0x30;
      }
      else {
            for (i=off+1;i<(data[off] & 0xff)+off; i++)
               LRC ^= (data[i] & 0xff)-0x20;
            LRC += 0x20;
      }
      logger.debug("LRC = \"" + LRC + "\" /data[i] = \"" + data[i] +"\"");
      if( data[i] != LRC) {
         return false;
      }
      return true;
   }

    /**
     * Turns a channel error into an input ErrorEvent with response JPOS_ER_CLEAR and no MCard, so
     * both error hooks return early for it.
     */
    public void errorOccurred( int errorCode, int errorCodeExtended, String errorText)
    {
       logger.debug("errorOccurred, error=%d", new Integer( errorCode) );
       putEvent( new ErrorEvent( callbacks.getEventSource(), errorCode, errorCodeExtended, JPOS_EL_INPUT, JPOS_ER_CLEAR), null );

      if (getCIMData && jcim != null)
         jcim.addMonitoringEntry(4,errorCode, errorCodeExtended, errorText,"");
    }

    /**
     * Events without an MCard pass unchanged. For a swipe, the condition holds exactly when
     * mc.error is true. The state is saved only when it is not already JPOS_S_ERROR, so a second
     * error keeps the first saved state; with errorReportingType 1 the track properties are filled
     * here.
     */
    @Override
    protected boolean preErrorEvent(Object additionalData, ErrorEvent e)
    {
       if (debug) { System.out.println("vor error event: errorLocus = " + e.getErrorLocus() +
             ", errorResponse = " + e.getErrorResponse());
       }
       MCard mc = (MCard)additionalData;
       if (mc == null) return true;
       if ((mc.data > 0 || mc.error == true) && mc.error == true) {
          if( state != JPOS_S_ERROR)
             lastState = state;
          state = JPOS_S_ERROR;
          if( errorReportingType == 1)
             createTrackData(mc);
       }
       return true;
    }

    /**
     * When the application answered JPOS_ER_CONTINUEINPUT, reporting is per card (type 0) and some
     * track had data, the good tracks are copied and the DataEvent queued after the error is let
     * through. Otherwise the flag makes preDataEvent reject it. The state returns to the saved
     * value in both cases.
     */
    @Override
    protected void postErrorEvent(Object additionalData, ErrorEvent e) {
       if (debug) { System.out.println("nach error event: errorLocus = " + e.getErrorLocus() +
             ", errorResponse = " + e.getErrorResponse());
       }
       MCard mc = (MCard)additionalData;
       if (mc == null) return;
       int data = mc.data;
       if( (e.getErrorResponse() == JPOS_ER_CONTINUEINPUT) && (errorReportingType == 0) && ( data > 0)) {
          createTrackData( mc);
          fireAdditionalDataEvent = true;
          dataCount++;
       }
       else {
          fireAdditionalDataEvent = false;
       }
       state = lastState;
    }

    /**
     * A false flag means postErrorEvent rejected this event; the flag is re-armed for the next
     * swipe and false is returned without touching the properties. Otherwise the track properties
     * are refilled, autoDisable disables the device (a channel failure is ignored), dataCount
     * drops by one and dataEventEnabled is cleared.
     */
    protected boolean preDataEvent(Object additionalData, DataEvent e)
    {
       if (debug) { System.out.println("vor data event: "); }
       MCard mc = (MCard)additionalData;
       if (fireAdditionalDataEvent == false)
       {
          fireAdditionalDataEvent = true;
          return false;
       }
       createTrackData(mc);
       if( autoDisable == true) {
          deviceEnabled = false;
          try {
             dcal.disable();
          }
          catch(JposException je) {};
       }
       // Balances the increment made in parseCard for a clean swipe or in postErrorEvent for a
       // continued error.
       dataCount--;
       dataEventEnabled = false;
       return true;
    }

    protected void postDataEvent(Object additionalData, DataEvent e)
    {
    }

    /**
     * Packs the track lengths into mc.data, one byte per track (track 1 bits 0-7, track 2 bits
     * 8-15, track 3 bits 16-23): lengths 76, 37 and 0 give 0x254C. An unselected or unread track
     * contributes 0, and a negative status sets mc.error and the error codes instead.
     */
    protected void parseCard(MCard mc)
    {
       mc.data = 0;
       mc.error = false;
       mc.errorCodeEx = 0;
       String tracksdata = "TracksData: (";
       if ((tracksToRead & MSR_TR_1) > 0) {
          if( mc.trackStatus[0] >= 0) {
             mc.data |= (mc.track[0].length() & 0xff);
             tracksdata += mc.track[0].length() +",";
          }
          else {
             // For tracks 1 and 2, every negative status other than LRC_ERROR and
             // START_CHAR_MISSING is reported as a parity error.
             switch( mc.trackStatus[0]) {
                case LRC_ERROR:
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   // With type 0, ErrorCodeExtended holds one JPOS_EMSR_* value, and the last
                   // failing track wins. Otherwise each track ORs its own code into its byte (LRC
                   // 0xCC, start 0xC9, parity 0xCB), so an LRC error on track 1 plus a start error
                   // on track 2 gives 0xC9CC.
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_LRC;
                   }
                   else {
                      mc.errorCodeEx |= 0xcc;
                   }
                   tracksdata +="LRC,";
                   break;
                case START_CHAR_MISSING:
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_START;
                   }
                   else {
                      mc.errorCodeEx |= 0xc9;
                   }
                   tracksdata +="Start,";
                   break;
                default:
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_PARITY;
                   }
                   else {
                      mc.errorCodeEx |= 0xcb;
                   }
                   tracksdata +="Parity,";
             }
          }
       }
       else {
          mc.data &= ~0x000000ff;
          tracksdata +=",";
       }
       if ((tracksToRead & MSR_TR_2) > 0) {
          if( mc.trackStatus[1] >= 0) {
             mc.data |= ((mc.track[1].length() & 0xff)<<8);
             tracksdata +=mc.track[1].length() +",";
          }
          else {
             switch( mc.trackStatus[1]) {
                case LRC_ERROR: 
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_LRC;
                   }
                   else {
                      mc.errorCodeEx |= 0xcc00;
                   }
                   tracksdata +="LRC,";
                   break;
                case START_CHAR_MISSING:
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_START;
                   }
                   else {
                      mc.errorCodeEx |= 0xc900;
                   }
                   tracksdata +="Start,";
                   break;
                default: 
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_PARITY;
                   }
                   else {
                      mc.errorCodeEx |= 0xcb00;
                   }
                      tracksdata +="Parity,";
             }
          }
       }
       else {
          mc.data &= ~0x0000ff00;
          tracksdata +=",";
       }
       if ((tracksToRead & MSR_TR_3) > 0) {
          if( mc.trackStatus[2] >= 0) {
             mc.data |= ((mc.track[2].length() & 0xff)<<16);
             tracksdata +=mc.track[2].length() +")";
          }
          else {
             // For track 3, only LRC_ERROR, START_CHAR_MISSING and -3 set an error; any other
             // negative status adds nothing.
             switch( mc.trackStatus[2]) {
                case LRC_ERROR: 
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_LRC;
                   }
                   else {
                      mc.errorCodeEx |= 0xcc0000;
                   }
                   tracksdata +="LRC)";
                   break;
                case START_CHAR_MISSING:
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_START;
                   }
                   else {
                      mc.errorCodeEx |= 0xc90000;
                   }
                   tracksdata +="Start)";
                   break;
                case -3: 
                   mc.error = true;
                   mc.errorCode = JPOS_E_EXTENDED;
                   if( errorReportingType == 0) {
                      mc.errorCodeEx = JPOS_EMSR_PARITY;
                   }
                   else {
                      mc.errorCodeEx |= 0xcb0000;
                   }
                   tracksdata +="Parity)";
                   break;
                default:
                   break;
             }
          }
       }
       else {
          mc.data &= ~0x00ff0000;
          tracksdata +=")";
       }
       // With some good data the error asks to continue input at locus JPOS_EL_INPUT_DATA; with
       // none it asks to clear at locus JPOS_EL_INPUT. In both cases a DataEvent with the same
       // MCard follows the ErrorEvent, and postErrorEvent decides whether preDataEvent lets it
       // through.
       if( mc.error == true) {
          if( mc.data != 0) {
             mc.errorLocus = JPOS_EL_INPUT_DATA;
             mc.errorResponse = JPOS_ER_CONTINUEINPUT;
          }
          else {
             mc.errorLocus = JPOS_EL_INPUT;
             mc.errorResponse = JPOS_ER_CLEAR;
          }
          putEvent( new ErrorEvent( callbacks.getEventSource(), mc.errorCode, mc.errorCodeEx, mc.errorLocus, mc.errorResponse), mc);
          putEvent( new DataEvent( callbacks.getEventSource(), mc.data), mc);
       }
       else {
          // Counts data events queued but not yet processed; preDataEvent decrements it.
          dataCount++;
          if(debug) System.out.println("WNMSR7816: put MC data event ");
          putEvent( new DataEvent( callbacks.getEventSource(), mc.data), mc);
       }
      if (getCIMData && jcim != null)
         jcim.addMonitoringEntry(1,0,
               6,tracksdata,"");
    }

    /**
     * Cleared by postErrorEvent to reject the DataEvent that follows an error, and re-armed by
     * preDataEvent; volatile so that a write on one thread is seen on another.
     */
    private volatile boolean fireAdditionalDataEvent = true;

    /**
     * Clears every decoded string, zeroes the buffers and lengths, then copies each selected track
     * that has a positive status, taking the low byte of each char. With parseDecodeData on, track
     * 1 and then track 2 are parsed into the decoded fields.
     */
    protected void createTrackData(MCard mc)
    {
       boolean track1Parsed = false;
       
       accountNumber = "";
       expirationDate = ""; 
       firstName = ""; 
       middleInitial = ""; 
       serviceCode = ""; 
       suffix = "";
       surname = "";
       title = "";
       int i;
       for (i = 0; i < track1Data.length; i++)
          track1Data[i] = 0;
       for (i = 0; i < track2Data.length; i++) 
          track2Data[i] = 0;
       for (i = 0; i < track3Data.length; i++)
          track3Data[i] = 0;
       for (i = 0; i < track4Data.length; i++)
          track4Data[i] = 0;
       for (i = 0; i < track1DiscretionaryData.length; i++)
          track1DiscretionaryData[i] = 0;
       for (i = 0; i < track2DiscretionaryData.length; i++)
          track2DiscretionaryData[i] = 0;
       track1Len = 0;
       track2Len = 0;
       track3Len = 0;
       track4Len = 0;
       track1DiscretionaryLen = 0;
       track2DiscretionaryLen = 0;

       if ((tracksToRead & MSR_TR_1) > 0) {
          if (mc.trackStatus[0] > 0 && mc.track[0].length() > 0) {
             for (i = 0; i < mc.track[0].length(); i++)
                track1Data[i] = (byte) mc.track[0].charAt(i);
             track1Len = mc.track[0].length();
          }
       }
       if ((tracksToRead & MSR_TR_2) > 0) {
          if (mc.trackStatus[1] > 0 && mc.track[1].length() > 0) {
             for (i = 0; i < mc.track[1].length(); i++) 
                track2Data[i] = (byte) mc.track[1].charAt(i);
             track2Len = mc.track[1].length();
          }
       } 
       if ((tracksToRead & MSR_TR_3) > 0) {
          if (mc.trackStatus[2] > 0 && mc.track[2].length() > 0) {
             for (i = 0; i < mc.track[2].length(); i++)
                track3Data[i] = (byte) mc.track[2].charAt(i);
             track3Len = mc.track[2].length();
          }
       }
   
       if( debug) {
          System.out.println("track1Data = " + new String(track1Data));
          System.out.println("track2Data = " + new String(track2Data));
          System.out.println("track3Data = " + new String(track3Data));
          System.out.println("track4Data = " + new String(track4Data));
       }

       int sentinels = 0;
       if( transmitSentinels == true)
          sentinels = 1;
       if (parseDecodeData == true) {
          if (track1Len > 0) {
             byte structure = 0;
             int len = 0;
             boolean check = false;
             // an ISO track 1 has exactly two '^' field separators
             if (track1Data[0] == 'B' || track1Data[0] == '9') {
                // Counts '^' over the whole 80-byte buffer, zero padding included, so a track with
                // exactly two separators passes.
                for (i = 1; i < track1Data.length; i++) {
                   if (track1Data[i] == '^')
                      structure++;
                }
                if (structure == 2)  
                  check = true;
             } 
             if (check == true && (tracksToRead & MSR_TR_1) > 0) {
                if (track1Data[0] == 'B') {
                   logger.debug("createTrackData: ISO track 1 format B detected");
                }
                else {
                   logger.debug("createTrackData: ISO track 1 National Numbering System detected");
                }
                // Format 'B' skips its leading letter; with '9' the account number starts at index
                // 0 and includes the '9'.
                if (track1Data[0] == 'B')
                  len++;
                while (track1Data[len] != '^') {
                   accountNumber += (char) track1Data[len++];
                }
                len++;
                // For account numbers starting with "59", three more characters after the
                // separator are skipped.
                if (accountNumber.length() >= 2 && accountNumber.charAt(0) == '5' && accountNumber.charAt(1) == '9')
                  len += 3;
                // "DOE/JANE A.MS" gives surname "DOE", firstName "JANE", middleInitial "A" and
                // title "MS". A space inside the surname is kept, a space in the first name
                // switches to the middle initial, and '/' and '.' are dropped.
                byte nameState = SURNAME;
                while (track1Data[len] != '^') {
                   switch ((char) track1Data[len]) {
                   case ' ':
                     if (nameState == SURNAME)
                       surname += (char) track1Data[len];
                     else if (nameState == FIRSTNAME)
                        nameState = MIDDLENAME;
                     break;
                   case '/':
                     nameState = FIRSTNAME;
                     break;
                   case '.':
                     nameState = TITLE;
                     break;
                   default:
                      switch (nameState) {
                        case SURNAME   : surname += (char) track1Data[len]; break;
                        case FIRSTNAME : firstName += (char) track1Data[len]; break;
                        case MIDDLENAME: middleInitial += (char) track1Data[len]; break;
                        case TITLE     : title += (char) track1Data[len]; break;
                      }
                      break;
                   }
                   len++; 
                }
                
                // Skips the second '^'. Four expiration date characters and three service code
                // characters follow, each group taken only while enough buffer remains.
                len++;
                
                if ((track1Data.length - len)>=4) {
                  for (i = 0; i < 4; i++)
                     expirationDate += (char) track1Data[len++];
                }
                if ((track1Data.length - len)>=3) {
                  for (i = 0; i < 3; i++)
                    serviceCode += (char) track1Data[len++];
                }

                // Everything after the service code up to track1Len-sentinels is discretionary
                // data; here the last byte is left out when transmitSentinels is true. The buffer
                // was zeroed above, so += stores the byte: with track1Len 60 and the service code
                // ending before index 40, indices 40..58 give 19 bytes.
                for (i = 0; len < track1Len-sentinels; )
                   track1DiscretionaryData[i++] += track1Data[len++];
                track1DiscretionaryLen = i;
                track1Parsed = true;
             } 
             else {
               if ( (tracksToRead & MSR_TR_1) > 0) {
                  logger.debug("createTrackData: Unknown Track 1 structure");
               }
             }
          }
   
          if (track2Len > 0) {
             int len = 0;
             // Track 2 needs an '=' anywhere in its buffer. Without one the method returns and
             // keeps the track 1 results.
             if (track2Data[len] != 0 && (tracksToRead & MSR_TR_2) > 0) {
                boolean track2Standard = false;
                for (i = 0; i < track2Data.length; i++) {
                   if ((char) track2Data[i] == '=')
                     track2Standard = true;
                }
                if (!track2Standard) {
                   logger.debug("createTrackData: Unknown Track 2 structure");
                   return;
                }
                else {
                   logger.debug("createTrackData: ISO Track 2 standard structure");
                   // Track 2 replaces any account number taken from track 1.
                   accountNumber = "";
                   len = 0;
                   while ((char) track2Data[len] != '=') {
                      accountNumber += (char) track2Data[len];
                      len++;
                   }
                    len++;
                
                   if (accountNumber.length() >= 2 && accountNumber.charAt(0) == '5' && accountNumber.charAt(1) == '9')
                     len += 3;
                   // keep expiration date and service code from track 1 unless track 2 has priority
                   if (track1Parsed == true && trackPriority != 2 && !(track1ExtendedCheck && expirationDate.startsWith("0000"))) {
                     len += 7;
                   }
                   else {
                      expirationDate = "";
                      serviceCode = "";
                      if ((track2Data.length - len)>=4) {
                         for (i = 0; i < 4; i++)
                            expirationDate += (char) track2Data[len++];
                      }

                      if ((track2Data.length - len)>=3) {
                         for (i = 0; i < 3; i++) 
                            serviceCode += (char) track2Data[len++];
                      }
                   }
                   // Same rule as for track 1: the last byte is left out when transmitSentinels is
                   // true, and track2DiscretionaryLen receives the copied count.
                   for (i = 0; len < track2Len-sentinels; )
                      track2DiscretionaryData[i++] += track2Data[len++];
                   track2DiscretionaryLen = i;
                }
             }
          }
       }
    }
   
    public void deleteInstance() {
    }
}
