/*
 * Implements a JavaPOS line display service that keeps each window's text in an in-memory
 * character matrix and redraws the window's viewport on the display with ANSI cursor-positioning
 * sequences. Output goes either through a DCAL retail device (modular display) or through a Scale
 * service's directIO (integrated display); configuration read during open chooses which. Callers
 * must run open, claim and setDeviceEnabled(true) before the text, window and health methods work,
 * and close unwinds the same steps in reverse. Each marquee window runs its own thread that
 * redraws its viewport, and every multi-write sequence to the device is serialized on the shared
 * Sync lock. Errors are logged, optionally reported to a CIM monitoring adapter, and thrown as
 * JposException.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.Scale;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService113;

/**
 * While enabled, the service is also registered as a DCALEventListener on the retail device, but
 * the listener callbacks at the end of the class only log what they receive.
 */
public class WNLineDisplay extends WNBaseServiceWNLoggerBased implements LineDisplayService113, JposConst, LineDisplayConst,DCALEventListener {

    /**
     * Keyword strings from which getDeviceServiceDescription extracts the revision and date
     * through StringHelper.
     */
    public static final String SVN_REVISION = "$Revision: 17746 $";

    public static final String SVN_DATE = "$LastChangedDate:: 2014-09-09 09:05:54#$";

  /**
   * Timeout passed to every dispWrite that positions the cursor or writes text from the display,
   * scroll, clear and marquee paths.
   */
  protected int WRITETIMEOUT= 1000;

  /**
   * Trace module name passed to the base class by the no-argument constructor and to the DCAL
   * factory in setupPhysicalNames.
   */
  protected static final String traceModule = "DS-WNLineDisplay";

  /**
   * The capability fields are reported by the getCap getters. Only capHMarquee, capVMarquee,
   * capDescriptors and capMapCharacterSet also affect behaviour here, through the checks in
   * setMarqueeType, the descriptor methods and setMapCharacterSet.
   */
  protected boolean capBitMap;

  protected int capBlink;

  protected boolean capBlinkRate;

  protected boolean capBrightness;

  protected int capCharacterSet;

  protected int capCursorType;

  protected boolean capCustomGlyph;

  protected boolean capDescriptors;

  protected boolean capHMarquee;

  protected boolean capICharWait;

  protected boolean capMapCharacterSet;

  protected int capReadBack;

  protected int capReverse;

  protected boolean capScreenMode;

  protected boolean capVMarquee;

  protected int blinkRate;

  protected int characterSet;

  /**
   * Text list returned by getCharacterSetList; setCharacterSet searches characterSetListInternal
   * instead, so both must list the same codes.
   */
  protected String characterSetList;

  protected int characterSetListInternal[];

  /**
   * Index into windowList that all per-window getters and setters and the text methods act on; 0
   * is the device window created in open.
   */
  protected int currentWindow;

  protected int cursorType;

  protected String customGlyphList;

  protected int deviceBrightness;

  protected int deviceColumns;

  protected int deviceDescriptors;

  protected int deviceRows;

  protected int deviceWindows;

  protected int glyphHeight;

  protected int glyphWidth;

  protected boolean mapCharacterSet;

  /**
   * Records how the mapCharacterSetDefault key was set: 2 when absent, 1 for "true", 0 for
   * "false". Here it is only read for the trace output in getConfigurationStrings.
   */
  protected int configMapCharacterSetDefault= 2;

  /**
   * Character set from the characterSetDefault key, -1 when absent; setDeviceEnabled applies it
   * only when it is greater than zero.
   */
  protected int configCharacterSetDefault= -1;

  /**
   * Retail device for a modular display, created by setupPhysicalNames during open; it stays null
   * for an integrated display, and each use is guarded by integratedDisplay.
   */
  protected IRetailDevice dcal = null;

  /**
   * Lock held around every sequence of position and data writes, so the caller thread and marquee
   * threads cannot interleave their escape sequences on the device.
   */
  protected Object Sync= new Object();

  /**
   * Fixed number of window slots; createWindow fails once all are in use.
   */
  private final static int MAX_WINDOW = 40;
  /**
   * Slot 0 holds the full-device window built in open; createWindow fills the lowest free slot;
   * null marks a free slot.
   */
  private LDWindow[] windowList;

  /**
   * Scale reference delivered through directIO command 1; integrated output uses it first and
   * falls back to the static WNScale.scaleReference1.
   */
  protected Scale sc = null;

  /**
   * Set from the "component" configuration key; true sends all output through Scale directIO and
   * skips every dcal call.
   */
  protected boolean  integratedDisplay=false;

  /**
   * CIM monitoring adapter; it exists only while getCIMData is true and is disposed in close or as
   * soon as open finds CIM disabled.
   */
  private JavaCIMAdapter jcim = null;
  private boolean  getCIMData = false;

    /**
     * Configuration for key "service.LineDisplay." plus the logical name, created in open and read
     * by getConfigurationStrings, setupPhysicalNames and isReadDataPossible.
     */
    protected OSServiceConfiguration serviceConfiguration;
    private String logicalname;

    /**
     * Enables console dumps of the window matrix and exception texts; read once from a system
     * property, and a SecurityException leaves it false.
     */
    static private boolean debug = false;
    static {
        try {
            debug = Boolean.getBoolean("WNJavaPOS.debug.ds.LineDisplay");
        }
        catch(SecurityException ignore) {}
    }


    /**
     * Uses the named trace module for logging; both constructors leave the service closed with
     * default members.
     */
    public WNLineDisplay()
    {
        super ( traceModule, true );

        initializeMembers();
  }

    /**
     * Logs through the supplied logger instead of a module-named one.
     */
    public WNLineDisplay( WNLogger logger )
    {
        super ( logger, true );

        initializeMembers();
  }


  /**
   * Resets inherited and own state to the closed defaults; called by the constructors, open and
   * close. It does not touch getCIMData, jcim, serviceConfiguration or logicalname, which is why
   * close can still report to CIM after calling it.
   */
  protected void initializeMembers()
  {

    checkHealthText= "";

    claimed= false;
    deviceEnabled= false;
    freezeEvents= false;

    physicalDeviceDescription= "";
    physicalDeviceName= "";

    state= JPOS_S_CLOSED;

    this.capBitMap= false;
    this.capBlink= 0;
    this.capBlinkRate= false;
    this.capBrightness= false;
    // 998 is both the default character set and the capability value.
    this.capCharacterSet= 998;
    this.capCursorType= 0;
    this.capCustomGlyph= false;
    this.capDescriptors= false;
    this.capHMarquee= true;
    this.capICharWait= true;
    this.capMapCharacterSet= true;
    this.capReadBack= 0;
    this.capReverse= 0;
    this.capScreenMode= false;
    this.capVMarquee= true;

    this.blinkRate= 0;
    this.characterSet= 998;
    this.characterSetList= "99,101,437,737,813,850,852,857,858,862,866,998,999";
    // Fifty slots with only the first thirteen filled; the remaining zeros mean setCharacterSet(0)
    // matches a slot and then fails in the switch default.
    this.characterSetListInternal= new int[50];
    characterSetListInternal[ 0]=99; characterSetListInternal[ 1]=101; characterSetListInternal[ 2]=437; characterSetListInternal[ 3]=737; characterSetListInternal[ 4]=813;
    characterSetListInternal[ 5]=850; characterSetListInternal[ 6]=852; characterSetListInternal[ 7]=857; characterSetListInternal[ 8]=858; characterSetListInternal[ 9]=862;
    characterSetListInternal[10]=866; characterSetListInternal[11]=998; characterSetListInternal[12]=999;
    this.currentWindow= 0;
    this.cursorType= 0;
    this.customGlyphList= "";
    this.deviceBrightness= 100;
    // The 20x2 size is only a default; getConfigurationStrings sets rows and columns before open
    // builds window 0.
    this.deviceColumns= 20;
    this.deviceDescriptors= 0;
    this.deviceRows= 2;
    this.deviceWindows= 40;
    this.glyphHeight= 0;
    this.glyphWidth= 0;
    this.mapCharacterSet= false;

    this.capPowerReporting= 0;
    this.powerNotify= 0;
    this.powerState= 2000;

    this.callbacks= null;
    this.dcal= null;
    this.windowList= null;

    this.sc =null;
    this.integratedDisplay =false;
  }


    /**
     * Turns device output on or off. Disabling stops marquees, detaches from dcal and drops
     * created windows; enabling attaches, clears the screen, applies the configured character set
     * and reads inventory data.
     */
    public void setDeviceEnabled(final boolean deviceEnabled) throws JposException
    {
    trace_User_Method( "setDeviceEnabled(" + deviceEnabled + ")");

    // Claim is required for both directions, which is why close and release disable before
    // releasing.
    if ( claimed == false )
    {
      traceAndThrowJposException( new JposException(
                      JPOS_E_NOTCLAIMED, "setDeviceEnabled: device not claimed") );
    }

    // Asking for the current state only logs a warning and returns without touching the device.
    if ( this.deviceEnabled == deviceEnabled )
    {
      logger.warn( "device already %s", this.deviceEnabled?"enabled":"disabled" );
      return;
    }

    if ( deviceEnabled == false )
        {
            // Every marquee thread is stopped first; stopMarquee joins the thread, so none is
            // still writing when dcal is disabled.
            for (int i=0;i< MAX_WINDOW; i++)
            {
                if ( windowList[i] != null )
                {
                    windowList[i].stopMarquee();
                }
            }

            // An integrated display has no dcal, so disabling there only resets local state.
            if (integratedDisplay == false)
            {
                try
        {
                  dcal.disable();
                  dcal.removeEventListener( this );
        }
        catch (JposException je)
        {
                  traceAndThrowExceptionFromDCAL( je, "setDeviceEnabled=false failed" );
        }
            }

            // Starting at 1 keeps the device window 0 and its buffer contents while discarding
            // every created window, so a later enable begins with window 0 alone.
            for (int i=1;i< MAX_WINDOW; i++)
            {
                windowList[i] = null;
            }

            this.deviceEnabled = false;
            currentWindow= 0;
            if (getCIMData == true && jcim != null )
            {
                jcim.addMonitoringEntry(1, 0, 4, "LineDisplay is disabled", "");
            }
 
            trace_User_Method( "setDeviceEnabled() returns.");
            return;
        }


        // The listener is added before enable so events raised while enabling are delivered.
        if ( integratedDisplay == false )
        {
          try
        {
            dcal.addEventListener(this);
            dcal.enable();
        }
          catch( final JposException je )
        {
            // Rollback: dcal is disabled if it got enabled and the listener is removed, so a
            // failed enable leaves dcal as it was; errors during rollback are swallowed so the
            // original exception is the one reported.
            try
          {
              if ( dcal.isEnabled() == true )
              {
                  dcal.disable();
              }
              dcal.removeEventListener(this);
          }
            catch( final JposException je2 ) {}
            traceAndThrowExceptionFromDCAL( je, "setDeviceEnabled=true failed" );
        }
        }

        try
        {
            // ANSI erase-display sequence, 4 bytes; it is also the first real write, so a dead
            // connection fails the enable here and gets the same rollback.
            dispWrite( "\033[2J".getBytes(), 0, 4, 2000 );
        }
        catch( final JposException je)
        {
            if ( integratedDisplay == false )
            {
                try
          {
                    if ( dcal.isEnabled() == true )
              {
                        dcal.disable();
              }
                    dcal.removeEventListener(this);
          }
                catch( final JposException je2 ) {}

                // dispWrite already wrapped the error once, so the message reads "DCAL
                // error:setDeviceEnabled=true failed:DCAL error:write error:" followed by the
                // original text.
                traceAndThrowExceptionFromDCAL( je, "setDeviceEnabled=true failed" );
            }
            else
            {
                trace_User_Exception("setDeviceEnabled=true failed (integrated display): " + je.getMessage());
                traceAndThrowJposException( je );
            }
        }
        // Runs before deviceEnabled becomes true; setCharacterSet has no enabled check, so it can
        // send its escape sequence at this point.
        if (configCharacterSetDefault > 0)
        {
            setCharacterSet(configCharacterSetDefault);
        }


        // The flag is set only after attach, clear screen and character set all succeeded.
        this.deviceEnabled = true;

        if (getCIMData == true && jcim != null )
        {
            jcim.addMonitoringEntry(1, 0, 3, "LineDisplay is enabled", "");
        }
        // Queries the display configuration for CIM inventory; its failures are recorded as
        // monitoring entries and do not abort the enable.
        getStaticDMIInfo();

        // Calls the inherited checkEvents, as setFreezeEvents(false) also does.
        checkEvents();

        trace_User_Method( "setDeviceEnabled() returns.");
    }

    /**
     * Builds the text from getDeviceServiceVersion; for example a version of 1013005 gives
     * "version 1.13.5", and the fallback 1013000 gives "1.13.0".
     */
    public String getDeviceServiceDescription() throws JposException {

        trace_User_Method("getDeviceServiceDescription()");

        String S = "Example Retail Systems JavaPOS LineDisplay Device Service, ";

        S += "version 1.13." + (getDeviceServiceVersion() - 1013000) + " (SVN rev=" +
             StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";

        S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE) +
             ", © Example Retail Systems 1998-2009";

        trace_User_Method("returns deviceServiceDescription = \"" + S + "\"");

        return S;
    }

    /**
     * Reads the version from the manifest that belongs to the runtime class; a result of 0 means
     * none was found and 1013000 is used.
     */
    public int getDeviceServiceVersion() throws JposException {

        trace_User_Method("getDeviceServiceVersion()");

        int dsVersion = WNManifestReader.getDeviceServiceVersion( this.getClass() );


        if (0 == dsVersion){
            dsVersion = 1013000;
        }


        trace_User_Method("returns deviceServiceVersion = " + dsVersion);

        return dsVersion;
    }


    /**
     * Only unfreezing triggers checkEvents; freezing just stores the flag. Neither direction
     * checks open, claim or enable state.
     */
    public void setFreezeEvents(  boolean freeze) throws JposException
    {
      trace_User_Method( "setFreezeEvents(" + freeze + ")");

      freezeEvents= freeze;
      if ( freeze == false )
      {
        checkEvents();
      }
    }




    /**
     * Claims the display; for a modular display the claim goes to dcal, for an integrated one only
     * the local flag changes.
     */
    public void claim( final int timeout)  throws JposException
    {
        trace_User_Method( "claim(timeout = " + timeout + ")");

        // Accepted timeouts are zero or positive, or -1 for the long wait below; anything else
        // negative is illegal.
        if ( ((timeout < 0)&&(timeout!=-1)) == true )
        {
            traceAndThrowJposException( new JposException(
                                            JPOS_E_ILLEGAL, "illegal parameter") );
        }

        // A second claim while claimed returns at once without contacting dcal.
        if ( claimed == true ) return;

        int timeoutToUse = timeout;

        if ( timeoutToUse == -1 )
        {
            // 24 hours
            timeoutToUse = 0x05265C00;
        }

        if ( integratedDisplay == false )
        {
            try
            {
              dcal.claim( timeoutToUse);
          }
          catch (final JposException e)
          {
              trace_User_Exception("can't claim. " + e.getMessage());
              traceAndThrowExceptionFromDCAL( e, "can't claim" );
          }
        }

        // Set only after dcal.claim returned, so a failed claim leaves the service unclaimed.
        claimed= true;

        trace_User_Method( "claim() returns.");
    }


    /**
     * Tears down in dependency order: disable, release, close dcal, drop windows, reset members,
     * then dispose CIM.
     */
    public void close() throws JposException
    {
        trace_User_Method( "close()" );
        

    // Disable must come before release because setDeviceEnabled refuses to run on an unclaimed
    // device.
    if ( deviceEnabled == true )
    {
      this.setDeviceEnabled( false );
    }

    if ( claimed == true )
    {
      this.release();
    }

        // Only a modular display owns a dcal to close; it is nulled so the next open creates a
        // fresh one.
        if (integratedDisplay == false)
        {
      dcal.close();
      dcal = null;
    }

        // The window array is discarded; the next open builds a new one with a fresh window 0.
        windowList[ 0]= null;
    windowList= null;

        initializeMembers();
        // Still reachable after initializeMembers because that method leaves getCIMData and jcim
        // as they are.
        if (getCIMData == true && jcim != null )
        {
            jcim.addMonitoringEntry(1, 0, 2, "LineDisplay is closed", "");
            jcim.dispose();
            jcim = null;
        }

        trace_User_Method( "close() returns." );
    }

    /**
     * The health check and inventory query read replies from the device, which is attempted only
     * when the configured dcalClass name contains "SimpleCommDevice"; a missing key returns false.
     */
    private boolean isReadDataPossible() {
        String dcalClassProperty = serviceConfiguration.getValue("dcalClass");

        if (dcalClassProperty != null) {
            if (dcalClassProperty.indexOf("SimpleCommDevice") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Internal and external levels query the display configuration and put the result into
     * checkHealthText; device read failures change only that text and do not throw. Interactive
     * and unknown levels throw JPOS_E_ILLEGAL.
     */
    public void checkHealth( final int level ) throws JposException
    {
        trace_User_Method( "checkHealth(level = " + level + ")");

    if ( claimed == false )
    {
      traceAndThrowJposException( new JposException(JPOS_E_NOTCLAIMED, "device not enabled") );
    }

    if ( deviceEnabled == false )
    {
      traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    switch ( level )
    {
    // Both levels share one path; checkHealthText starts as success and is replaced on any
    // failure.
    case JPOS_CH_INTERNAL:
    case JPOS_CH_EXTERNAL:
        byte[] b= new byte[20];
        int ret= 0;

        checkHealthText= "internal test for LineDisplay: successful";

            if (integratedDisplay == false) {
                // A modular display without read support ends the check with a "not supported"
                // text and no exception.
                if (!isReadDataPossible()) {
                    checkHealthText= "internal test for LineDisplay: not supported (connected as sub device)";
                    break;
                }

                try {
                    // Drains pending input with a short timeout before the request; the byte count
                    // is discarded because writeRead below overwrites ret.
                    ret = dcal.read( b, 0, b.length, 10 );
                }
                catch ( final JposException je ) {}
            }

        try
        {
            String s;
            if ( integratedDisplay == false )
            {
                trace_User_Method( "writeRead data from display (dcal)" );
            int retCount= 0;
            // request the display configuration (ESC [ 0 c)
            ret = dcal.writeRead( "\033[0c".getBytes(), 0, 4, b, 0, b.length, 500 );
            // If the first reply did not fill the 20-byte buffer, reading continues until a 'c'
            // appears after index 0, the buffer is full, or a read fails.
            if ( ret < b.length )
            {
                  while ( true )
            {
                        s = new String( b, 0, ret );
                        // A 'c' at index 0 does not count as the terminator, so only a reply that
                        // has content before the 'c' stops the loop.
                        if ( s.indexOf( "c" ) > 0 )
              {
                  break;
              }
                        final int offs= ret;
              try
              {
                        // A full buffer ends the loop even when no terminator arrived.
                        if ( ( b.length - offs ) > 0 )
                {
                            final int ret0= dcal.read( b, offs, b.length - offs, 1000);
                    // retCount is only incremented on empty reads because of short-circuit
                    // evaluation; the first six empty reads pass with counts 0 to 5, the seventh
                    // finds 6 > 5 and throws, which the inner catch turns into a break.
                    if ((ret0 <= 0)&&(retCount++ > 5))
                    {
                        throw new JposException( JPOS_E_ILLEGAL, "no data");
                    }
                    ret+= ret0;
                }
                    else break;
              }
              catch ( final JposException je ) { break; }
            }
                }
            }
            else {
              // The integrated path sends the same 4-byte request through Scale directIO and
              // expects the reply back in b.
              final int[] byteParams= new int[ 10];
                trace_User_Method( "write data to display (scale directIO) and get response" );
                // Needs either the directIO-supplied scale or the static scale reference; the
                // exception thrown here is caught below and ends as fault text.
                if ( sc == null && WNScale.scaleReference1 == null )
                {
                    traceAndThrowJposException( new JposException ( JPOS_E_ILLEGAL, "no connection to integrated display !" ) );
                }

                // Same parameter layout as dispWrite: offset 0, length 4 and timeout 1000; here
                // byteParams[5] must equal 1, otherwise the check fails with "no data".
                byteParams[ 0]= 0;
              byteParams[ 1]= 4;
              byteParams[ 2]= 1000;

              System.arraycopy( "\033[0c".getBytes(), 0, b, 0, 4 );
              if ( sc != null )
              {
                sc.directIO( 30, byteParams, b );
              }
              else
              {
                WNScale.scaleReference1.directIO( 30, byteParams, b );
              }
              if ( byteParams[ 5] != 1 )
              {
                throw new JposException( JPOS_E_ILLEGAL, "no data");
              }
              // The reply length is taken up to and including the first 'c'; with no 'c' at all
              // ret becomes 0 and nothing is parsed.
              ret= new String( b ).indexOf( 'c' ) + 1;
            }

                s= new String( b, 0, ret );
                checkHealthText = checkHealthText + "\ninit string is: '" + s + "'";

            // Replies of three characters or fewer are shown raw but not split into fields.
            if ( ret > 3 )
            {
                // Drops the first three characters of the reply, then splits the rest into up to
                // five fields.
                s= s.substring( 3 );

                String[] Pn= new String[ 5];
                String[] Text= { "Type of display (2=VFD display):",
                                "PROM version                   :",
                                 "Characterset (indx, 2=modified):",
                                 "Number of lines                :",
                                 "Number of columns per line     :" };
                // Each field ends at the next ';', the last at the 'c'; for example a remainder of
                // "2;1;0;2;20c" gives the fields 2, 1, 0, 2 and 20, each added with its label.
                for ( int i= 0; i < Pn.length; i++ )
                {
                  Pn[ i]= null;
                    int pos= s.indexOf( (int)';', 0 );
                    if( pos < 0 ) pos= s.indexOf( (int)'c', 0 );
                    // A field of length zero (pos 0) leaves that entry null and does not advance
                    // s, so every later field also stays null.
                    if( pos > 0 )
                    {
                        Pn[ i]= s.substring( 0, pos );
                        s= s.substring( pos + 1, s.length() );
                        checkHealthText= checkHealthText + "\n" + Text[ i] + " " + Pn[ i];
                    }
                }
            }
          // The break keeps the internal and external levels from falling into the interactive
          // case.
          break;
        }
        catch( final JposException je)
        {
            // Any failure in the query, including the "no connection" exception from the
            // integrated path, turns into this fault text instead of an exception.
            checkHealthText= "internal test for LineDisplay: fault; no configuration read possible";
          break;
        }
    // The interactive level throws, and the default case throws as well.
    case JPOS_CH_INTERACTIVE:
        checkHealthText= "this health check level for LineDisplay is not supported";
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "level not supported") );
    default:
        checkHealthText= "unknown level for health check";
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "unknown level") );
    }
        trace_User_Method( "checkHealth() returns." );
    }


    /**
     * Three commands are supported: 1000 lists the used window slots, 1 hands over a Scale
     * reference, and Integer.MAX_VALUE returns the dcal object; any other command throws
     * JPOS_E_ILLEGAL.
     */
    public void directIO( final int command, final int[] data, final Object obj ) throws JposException
    {
    trace_User_Method( "directIO called (command = " + command + ", ...)" );

     // Writes the used slot indices as a comma list into element 0 of obj, which must be a String
     // array; with windows in slots 0 and 3 the result is "0,3".
     if ( command == 1000 )
        {
            String S= null;
            for( int i= 0; i < MAX_WINDOW; i++ )
            {
                if ( windowList[i] != null )
                {
                    if ( S == null ) S= "" + i;
                    else S= S + "," + i;
                }
                ( (java.lang.String[]) obj )[ 0]= ( S != null ) ? S : "";

            }
            trace_User_Method( "directIO returns , obj=String[0]=\"" + S + "\"" );
            return;
        }

        // Stores the passed Scale as the integrated output path and answers in data[0] with 1 for
        // an integrated display, 0 for a modular one.
        if ( command == 1 )
        {
          sc = (Scale)obj;
          trace_User_Method( "directIO (SETSCALEREF,...,obj=" + obj + ") - sc=" + sc );
          if (integratedDisplay == true) data[0] = 1;
          else data[0] = 0;
          return;
        }

        // obj must be an Object array with at least one element; element 0 receives the current
        // dcal reference, which is null for an integrated display.
        if(command == Integer.MAX_VALUE )
        {
            if(obj == null || !(obj instanceof Object[]) || ((Object[]) obj).length < 1)
            {
                throw new JposException
                (
                    JPOS_E_ILLEGAL,
                    "directIO("+command+"/RetailDeviceSimulator):" +
                    " for parameter 'obj' an Object array with 1 element is expected"
                );
            }

            ( ((Object[]) obj) [0] ) = this.dcal;
            return;
        }


        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "special command" + command + "not defined") );
    }

    /**
     * Resets members, reads configuration (which also creates dcal), sets up CIM, builds window 0
     * covering the device and moves to the idle state.
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException {

        trace_User_Method("open(logicalName = \"" + logicalName + "\", ...)");

        logicalname = logicalName;

        // Reset runs first so values from an earlier open do not carry over before configuration
        // is read.
        initializeMembers();

        this.callbacks = cb;

        serviceConfiguration = null;

        try {
            // A logical name without a service configuration fails with JPOS_E_NOEXIST.
            serviceConfiguration = new OSServiceConfiguration("service.LineDisplay." + logicalName);
        } catch (final Exception e) {
            traceAndThrowJposException(
                new JposException(JPOS_E_NOEXIST, "open: can't create object: OSServiceConfiguration:logicalDeviceName '" +
                                      logicalName + "' not found." + e.getMessage()));
        }

        // Sets the display size, integrated mode, CIM flag and character set defaults and creates
        // dcal; this must precede the window 0 construction, which uses deviceRows and
        // deviceColumns.
        getConfigurationStrings(logicalName);

        // A CIM adapter that reports itself disabled is disposed right away and CIM stays off for
        // this open.
        if ((getCIMData == true) && (jcim == null)) {
            try {
                jcim = new JavaCIMAdapter("JavaPOS_LineDisplay", logicalName);
                try {
                    boolean cimEnabled = jcim.getEnabled();
                    if (cimEnabled == false) {
                        getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        trace_User_Method("open(): CIM disabled since globaly disabled");
                    }
                } catch (final NoSuchMethodError e2) {
                    getCIMData = false;
                    jcim.dispose();
                    jcim = null;
                    trace_User_Method("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):" +
                                          e2.getMessage());
                }
            }
            catch (final NoClassDefFoundError e1) {
                jcim = null;
                getCIMData = false;
                trace_User_Method("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):" +
                                      e1.getMessage());
            }
        }

        // Window 0 sits at the origin with viewport and virtual size equal to the device, so it
        // can never scroll or run a marquee.
        this.windowList = new LDWindow[MAX_WINDOW];
        this.windowList[ 0]= new LDWindow( 0, 0, deviceRows, deviceColumns, deviceRows, deviceColumns, logger );
        this.currentWindow= 0;

        state= JPOS_S_IDLE;

        // Inventory entries describe the configuration; the connection entries depend on whether
        // dcal exists.
        if (getCIMData == true && jcim != null) {
            jcim.addMonitoringEntry(1, 0, 1, "LineDisplay is opened", "");

            jcim.setInventoryEntry("CONF_OPENNAME", logicalName);
            jcim.setInventoryEntry("CONF_SERVICECLASS", this.getClass().getName());
            jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_LineDisplay");
            jcim.setInventoryEntry("CONF_DESCRIPTION", serviceConfiguration.getValue("productDescription"));
            jcim.setInventoryEntry("CONF_DRIVER_VERSION", getDeviceServiceVersion() + "");
            jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription());
            if (dcal != null) {
                jcim.setInventoryEntry("CONF_CONNECTION", "" + dcal.getDescription(0) + "");
                jcim.setInventoryEntry("CONF_ADDITIONALCONNECTION", "setRTS=" + serviceConfiguration.getValue("setRTS") +
                                           " / setDTR=" + serviceConfiguration.getValue("setDTR") + " / dsrControl=" +
                                           serviceConfiguration.getValue("dsrControl") + "");
            } else
                jcim.setInventoryEntry("CONF_CONNECTION", "connected via embedded Scale Controller");
            jcim.setInventoryEntry("CONF_SIZE", deviceColumns + "x" + deviceRows);
            jcim.updateInventoryEntries();
        }

        trace_User_Method("open() returns.");
    }


    /**
     * Disables if needed, releases dcal and stops the event thread; releasing an unclaimed device
     * throws.
     */
    public void release() throws JposException
    {
    trace_User_Method( "release()" );

    if ( claimed == false )
    {
      traceAndThrowJposException( new JposException(JPOS_E_NOTCLAIMED, "release: device not claimed.") );
    }


    // Disable must run while still claimed, since setDeviceEnabled requires the claim.
    if ( deviceEnabled == true )
    {
      this.setDeviceEnabled( false );
    }

        if ( integratedDisplay == false )
        {
    	  try
    	  {
    		  dcal.release();
    	  }
    	  catch ( final JposException je )
    	  {
    		  trace_User_Exception("can't release");
    		  traceAndThrowExceptionFromDCAL( je, "can't release" );
    	  }
        }

    // Cleared only after dcal.release succeeded; a failed release leaves the service claimed.
    claimed= false;

    // Stops the inherited event thread once the claim is gone.
    this.stopEventThread();

    trace_User_Method( "release() returns." );
    }



  /**
   * Property getters hand name and value to the inherited returnGet helpers; per-window properties
   * read windowList[currentWindow], so they follow whichever window is current.
   */
  public int getCapBlink() throws JposException
  {

        return this.returnGetIntProperties( "getCapBlink()", capBlink );
  }


  public boolean getCapBrightness() throws JposException
  {
   return this.returnGetBooleanProperties( "getCapBrightness()", capBrightness );
  }

  public int getCapCharacterSet() throws JposException
  {
        return this.returnGetIntProperties( "getCapCharacterSet()", capCharacterSet );
  }

  public boolean getCapDescriptors() throws JposException
  {
  return this.returnGetBooleanProperties( "getCapDescriptors()", capDescriptors);
  }

  public boolean getCapHMarquee() throws JposException
  {
   return this.returnGetBooleanProperties( "getCapHMarquee()", capHMarquee);
  }

  public boolean getCapICharWait() throws JposException
  {
  return this.returnGetBooleanProperties( "getCapICharWait()", capICharWait );
  }

  public boolean getCapVMarquee() throws JposException
  {
   return this.returnGetBooleanProperties( "getCapVMarquee()", capVMarquee);
  }

  public int getCharacterSet() throws JposException
  {
        return this.returnGetIntProperties( "getCharacterSet()", characterSet );
  }

  /**
   * Sends ESC R with a one-character code for the character set, for example 850 sends "\033R1",
   * and stores the new value only after the write succeeded. It has no enabled check, which lets
   * setDeviceEnabled call it before enabling completes.
   */
  public void setCharacterSet( final int characterSet ) throws JposException
  {
    char csCode= '\0';
    trace_User_Method( "setCharacterSet(" + characterSet + ")" );

    // Linear search of the internal list; a value not found anywhere is rejected after the loop.
    for ( int i= 0; i < characterSetListInternal.length; i++ )
    {
      if ( characterSet == characterSetListInternal[ i] )
      {
        switch ( characterSet )
        {
        case 99:
        case 101:
            csCode= 'c';
            break;
        case 437:
        case 998:
            csCode= '0';
            break;
        case 737:
            csCode= '6';
            break;
        case 813:
            csCode= '8';
            break;
        case 850:
            csCode= '1';
            break;
        case 852:
            csCode= '2';
            break;
        case 857:
            csCode= '3';
            break;
        case 858:
        case 999:
            csCode= '4';
            break;
        case 862:
            csCode= '7';
            break;
        case 866:
            csCode= '5';
            break;
        default:
            // Reached only for values present in the internal list but missing here, such as 0
            // from an unused slot.
            traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "character set not supported") );
        }

        trace_User_Method( "ESC R " + csCode );
        try
        {
            // Three bytes: ESC, 'R' and the code character.
            dispWrite( ( "\033R" + csCode ).getBytes(), 0, 3, 2000 );
            this.characterSet= characterSet;
        }
        catch ( final JposException je )
        {
            traceAndThrowExceptionFromDCAL( je, "cannot set character Set" );
        }

        // Inventory reports the new code page when CIM is active.
        if ( getCIMData == true && jcim != null )
        {
            jcim.setInventoryEntry( "LINEDISPLAY_CP", "" + characterSet );
            jcim.updateInventoryEntries();
        }

        trace_User_Method( "setCharacterSet() returns." );
        return;
      }
    }

    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal characterSet " + characterSet) );
  }

  public String getCharacterSetList() throws JposException
  {
        return this.returnGetStringProperties( "getCharacterSetList()", characterSetList );
  }

  /**
   * Columns, rows and cursor properties are those of the current window's virtual buffer, not of
   * the device.
   */
  public int getColumns() throws JposException
  {
        return this.returnGetIntProperties( "getColumns()", windowList[ currentWindow].columns );
  }

  public int getCurrentWindow() throws JposException
  {
        return this.returnGetIntProperties( "getCurrentWindow()", currentWindow );
  }

  /**
   * Selects which window later calls act on; the index must name an existing window.
   */
  public void setCurrentWindow( final int currentWindow ) throws JposException
  {
    trace_User_Method( "setCurrentWindow(" + currentWindow + ")" );

    // While disabled only window 0 exists, so selecting it is accepted silently; any other index
    // needs the device enabled.
    if ( deviceEnabled == false && currentWindow == 0 )
    {
        return;
    }

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    // Range check first so the array index below cannot go out of bounds.
    if ( currentWindow < 0 || currentWindow >= MAX_WINDOW )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal currentWindow " + currentWindow) );
    }

    if ( windowList[ currentWindow] == null )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal currentWindow " + currentWindow) );
    }

    this.currentWindow= currentWindow;
    trace_User_Method( "setCurrentWindow() returns." );
  }

  public int getCursorColumn() throws JposException
  {
        return this.returnGetIntProperties( "getCursorColumn()", windowList[ currentWindow].cursorColumn );
  }

  /**
   * The column may equal columns; displayText0 then wraps before placing the next character.
   */
  public void setCursorColumn( final int cursorColumn ) throws JposException
  {
    trace_User_Method( "setCursorColumn(" + cursorColumn + ")" );

    if ( cursorColumn < 0 || cursorColumn > windowList[ currentWindow].columns )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal cursorColumn " + cursorColumn) );
    }

    windowList[ currentWindow].cursorColumn= cursorColumn;
    trace_User_Method( "setCursorColumn() returns." );
  }

  public int getCursorRow() throws JposException
  {
        return this.returnGetIntProperties( "getCursorRow()", windowList[ currentWindow].cursorRow );
  }

  public void setCursorRow( final int cursorRow ) throws JposException
  {
    trace_User_Method( "setCursorRow(" + cursorRow + ")" );

    // Rows are 0-based and must be below the current window's virtual height.
    if ( cursorRow < 0 || cursorRow >= windowList[ currentWindow].rows )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal cursorRow " + cursorRow) );
    }

    windowList[ currentWindow].cursorRow= cursorRow;
    trace_User_Method( "setCursorRow() returns." );
  }

  public boolean getCursorUpdate() throws JposException
  {
        return this.returnGetBooleanProperties( "getCursorUpdate()", windowList[ currentWindow].cursorUpdate );
  }

  /**
   * When false, displayText0 leaves the cursor where it was instead of moving it past the written
   * text.
   */
  public void setCursorUpdate( final boolean cursorUpdate ) throws JposException
  {
    trace_User_Method( "setCursorUpdate(" + cursorUpdate + ")" );
    windowList[ currentWindow].cursorUpdate= cursorUpdate;
    trace_User_Method( "setCursorUpdate() returns." );
  }

  public int getDeviceBrightness() throws JposException
  {
        return this.returnGetIntProperties( "getDeviceBrightness()", deviceBrightness );
  }

  /**
   * The value is range-checked and stored only; no command is sent to the display.
   */
  public void setDeviceBrightness( final int deviceBrightness ) throws JposException
  {
    trace_User_Method( "setDeviceBrightness(" + deviceBrightness + ")" );

    if ( deviceBrightness < 0 || deviceBrightness > 100 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal deviceBrightness " + deviceBrightness) );
    }

    this.deviceBrightness= deviceBrightness;
    trace_User_Method( "setDeviceBrightness() returns." );
  }

  public int getDeviceColumns() throws JposException
  {
        return this.returnGetIntProperties( "getDeviceColumns()", deviceColumns );
  }

  public int getDeviceDescriptors() throws JposException
  {
        return this.returnGetIntProperties( "getDeviceDescriptors()", deviceDescriptors );
  }

  public int getDeviceRows() throws JposException
  {
        return this.returnGetIntProperties( "getDeviceRows()", deviceRows );
  }

  public int getDeviceWindows() throws JposException
  {
        return this.returnGetIntProperties( "getDeviceWindows()", deviceWindows );
  }

  public int getInterCharacterWait() throws JposException
  {
        return this.returnGetIntProperties( "getInterCharacterWait()", windowList[ currentWindow].interCharacterWait );
  }

  /**
   * Any value above zero turns the current window into teletype mode, in which displayText0 writes
   * one character at a time and sleeps this long after each.
   */
  public void setInterCharacterWait( final int interCharacterWait ) throws JposException
  {
    trace_User_Method( "setInterCharacterWait(" + interCharacterWait + ")" );

    if ( interCharacterWait < 0 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal interCharacterWait " + interCharacterWait) );
    }

    windowList[ currentWindow].interCharacterWait= interCharacterWait;
    trace_User_Method( "setInterCharacterWait() returns." );
  }

  public int getMarqueeFormat() throws JposException
  {
        return this.returnGetIntProperties( "getMarqueeFormat()", windowList[ currentWindow].marqueeFormat );
  }

  /**
   * Only formats 0 and 1 are accepted, and not for window 0 or while the window's marquee type is
   * none, so a window must be put into init mode first.
   */
  public void setMarqueeFormat( final int marqueeFormat ) throws JposException
  {
    trace_User_Method( "setMarqueeFormat(" + marqueeFormat + ")" );

    if ( marqueeFormat != 0 && marqueeFormat != 1 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal marqueeFormat " + marqueeFormat) );
    }

    if ( currentWindow == 0 || windowList[ currentWindow].marqueeType == DISP_MT_NONE )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal option") );
    }

    windowList[ currentWindow].marqueeFormat= marqueeFormat;
    trace_User_Method( "setMarqueeFormat() returns." );
  }

  public int getMarqueeRepeatWait() throws JposException
  {
        return this.returnGetIntProperties( "getMarqueeRepeatWait()", windowList[ currentWindow].marqueeRepeatWait );
  }

  /**
   * The marquee thread sleeps this long after each full cycle before starting the next.
   */
  public void setMarqueeRepeatWait( final int marqueeRepeatWait ) throws JposException
  {
    trace_User_Method( "setMarqueeRepeatWait(" + marqueeRepeatWait + ")" );

    if ( marqueeRepeatWait < 0 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal marqueeRepeatWait " + marqueeRepeatWait) );
    }

    windowList[ currentWindow].marqueeRepeatWait= marqueeRepeatWait;
    trace_User_Method( "setMarqueeRepeatWait() returns." );
  }

  public int getMarqueeType() throws JposException
  {
        return this.returnGetIntProperties( "getMarqueeType()", windowList[ currentWindow].marqueeType );
  }

  /**
   * Moves the current window between none, init and the four scroll directions, stopping and
   * starting its marquee thread as needed.
   */
  public synchronized void setMarqueeType( final int marqueeType ) throws JposException
  {
    trace_User_Method( "setMarqueeType(" + marqueeType + ")" );

    // Window 0 can only have type none, since its buffer never exceeds its viewport.
    if ( currentWindow == 0 && marqueeType != DISP_MT_NONE )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal marqueeType " + marqueeType) );
    }

    // Directions the capabilities do not allow are rejected before any state changes.
    if ( ( capVMarquee == false && ( marqueeType == DISP_MT_UP || marqueeType == DISP_MT_DOWN ) )
         || ( capHMarquee == false && ( marqueeType == DISP_MT_LEFT || marqueeType == DISP_MT_RIGHT ) ) )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal marqueeType " + marqueeType) );
    }

    LDWindow w= windowList[ currentWindow];

    // A direction needs the virtual window to be larger than the viewport on its axis; for example
    // a 20-column viewport over a 40-column window allows left and right but not up or down.
    if ( marqueeType == DISP_MT_UP || marqueeType == DISP_MT_DOWN )
    {
        if ( w.rows <= w.viewportHeight )
        {
            traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal option: rows <= viewportHeight") );
        }
    }
    else if ( ( marqueeType == DISP_MT_LEFT || marqueeType == DISP_MT_RIGHT ) && w.columns <= w.viewportWidth )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal option: columns <= viewportWidth") );
    }

    switch ( marqueeType )
    {
    // None and init stop the thread; the type stored at the end of the method then makes
    // displayText0 fill the buffer without output while in init.
    case DISP_MT_NONE:
    case DISP_MT_INIT:
        w.stopMarquee();
        break;
    case DISP_MT_UP:
    case DISP_MT_DOWN:
    case DISP_MT_LEFT:
    case DISP_MT_RIGHT:
        // A scrolling type must be entered from init or another running type; a direct change from
        // none is rejected.
        if ( w.marqueeType == DISP_MT_NONE )
        {
            traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL,
                            "illegal state transmission from " + w.marqueeType + " to " + marqueeType) );
        }
        // Changing between two running directions stops the old thread before the type changes.
        if ( ( w.marqueeType == DISP_MT_UP || w.marqueeType == DISP_MT_DOWN
               || w.marqueeType == DISP_MT_LEFT || w.marqueeType == DISP_MT_RIGHT )
             && w.marqueeType != marqueeType )
        {
            w.stopMarquee();
            w.marqueeType= marqueeType;
        }
        // The type is set before startMarquee so the new thread reads the new direction;
        // startMarquee also stops any thread still attached.
        w.marqueeType= marqueeType;
        w.startMarquee();
        break;
    default:
        break;
    }

    // Stores the type for every case, including none and init, which did not set it in the switch.
    w.marqueeType= marqueeType;
    trace_User_Method( "setMarqueeType() returns." );
  }

  public int getMarqueeUnitWait() throws JposException
  {
        return this.returnGetIntProperties( "getMarqueeUnitWait()", windowList[ currentWindow].marqueeUnitWait );
  }

  /**
   * The marquee thread sleeps this long between steps within one cycle.
   */
  public void setMarqueeUnitWait( final int marqueeUnitWait ) throws JposException
  {
    trace_User_Method( "setMarqueeUnitWait(" + marqueeUnitWait + ")" );

    if ( marqueeUnitWait < 0 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal marqueeUnitWait " + marqueeUnitWait) );
    }

    windowList[ currentWindow].marqueeUnitWait= marqueeUnitWait;
    trace_User_Method( "getMarqueeUnitWait() returns." );
  }

  public int getRows() throws JposException
  {
        return this.returnGetIntProperties( "getRows()", windowList[ currentWindow].rows );
  }

  /**
   * Descriptors are only validated against the capability; nothing is cleared on the device.
   */
  public void clearDescriptors() throws JposException
  {
    trace_User_Method( "clearDescriptors()" );

    if ( capDescriptors == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "no descriptors available") );
    }

    trace_User_Method( "clearDescriptors() returns." );
  }

  /**
   * Blanks the current window's buffer and its viewport area on the display and resets cursor and
   * viewport offsets to the top left.
   */
  public void clearText() throws JposException
  {
    trace_User_Method( "clearText()" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    LDWindow w= windowList[ currentWindow];

    if ( w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "marquee mode = on") );
    }

    // The window must be in immediate or teletype mode, which both require marquee type none.
    if ( w.isImmediate() == false && w.isTeleType() == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal window mode " + w.marqueeType) );
    }

    if ( w.marqueeType == DISP_MT_INIT )
    {
        return;
    }

    // The buffer is cleared and offsets reset before the device is blanked, so a later refresh
    // shows the same empty state.
    w.clearWindow();
    w.cursorColumn= 0;
    w.cursorRow= 0;
    w.viewportVRow= 0;
    w.viewportVColumn= 0;

    // One blank line as wide as the viewport, written once per viewport row.
    byte[] blanks= new byte[ w.viewportWidth];
    for ( int i= 0; i < w.viewportWidth; i++ )
    {
        blanks[ i]= ' ';
    }

    // Held for the whole loop so no marquee write lands between a cursor move and its blanks.
    synchronized ( Sync )
    {
    for ( int y= w.viewportRow; y < w.viewportRow + w.viewportHeight; y++ )
    {
        try
        {
            // ANSI cursor position takes 1-based row and column, hence the +1; viewportRow 1 and
            // viewportColumn 0 give "\033[2;1H".
            String Setpos= "\033[" + (y + 1) + ";" + (w.viewportColumn + 1) + "H";
            dispWrite( Setpos.getBytes(), 0, Setpos.length(), WRITETIMEOUT );
            dispWrite( blanks, 0, w.viewportWidth, WRITETIMEOUT );
        }
        catch ( final JposException je )
        {
            traceAndThrowExceptionFromDCAL( je, "clearText" );
        }
    }
    }

    trace_User_Method( "clearText() returns." );
  }

  /**
   * Creates a window with a viewport on the device and a virtual buffer that may exceed the
   * viewport in one direction, stores it in the lowest free slot and makes it current.
   */
  public void createWindow( int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth,
                            int windowHeight, int windowWidth ) throws JposException
  {
    trace_User_Method( "createWindow(viewportRow = " + viewportRow + ", viewportColumn = " + viewportColumn
                       + ", viewportHeight = " + viewportHeight + ", viewportWidth = " + viewportWidth
                       + ", windowHeight = " + windowHeight + ", windowWidth = " + windowWidth + ")" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    // Negative values and empty viewports are rejected; a zero window size passes this check but
    // fails the next one because the viewport is at least 1.
    if ( viewportRow < 0 || viewportColumn < 0 || windowHeight < 0 || windowWidth < 0
         || viewportHeight < 1 || viewportWidth < 1 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal windowValue(s)") );
    }

    if ( viewportHeight > windowHeight || viewportWidth > windowWidth )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "viewport is larger than virtual window") );
    }

    // Growing in both directions is rejected; for example a 2x20 viewport over a 4x40 window
    // fails, while 2x20 over 2x40 passes.
    if ( viewportHeight < windowHeight && viewportWidth < windowWidth )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL,
                        "window may be larger in _one_ direction as viewport only") );
    }

    // The viewport must lie inside the device; on a 2-row device, viewportRow 1 with height 2
    // gives 3 > 2 and is rejected.
    if ( viewportRow + viewportHeight > deviceRows || viewportColumn + viewportWidth > deviceColumns )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "viewport is overlapping devicewindow") );
    }

    int i;
    // Slot 0 is always occupied while open, so new windows start at slot 1.
    for ( i= 0; i < MAX_WINDOW; i++ )
    {
        if ( windowList[ i] == null )
        {
            windowList[ i]= new LDWindow( viewportRow, viewportColumn, viewportHeight, viewportWidth,
                                          windowHeight, windowWidth, logger );
            currentWindow= i;
            trace_User_Method( "window# " + i + " created" );
            break;
        }
    }

    // The loop ran through without a free slot, meaning all windows are in use.
    if ( i >= MAX_WINDOW )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "no more windows available") );
    }

    trace_User_Method( "createWindow() returns." );
  }

  /**
   * Stops the current window's marquee, frees its slot and makes window 0 current; window 0 itself
   * cannot be destroyed.
   */
  public void destroyWindow() throws JposException
  {
    trace_User_Method( "destroyWindow()" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    if ( currentWindow == 0 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "device window can't be deleted") );
    }

    windowList[ currentWindow].stopMarquee();
    windowList[ currentWindow]= null;
    trace_User_Method( "window# " + currentWindow + " destroyed" );
    currentWindow= 0;

    trace_User_Method( "destroyWindow() returns." );
  }

  /**
   * Writes text into the current window's buffer at the cursor, wrapping and scrolling the buffer
   * as needed, then redraws the whole viewport unless the window is in init mode.
   */
  private void displayText0( final String data, final int attribute ) throws JposException
  {
    // Attributes 0 to 3 pass validation but have no effect on the output.
    if ( attribute != 1 && attribute != 0 && attribute != 2 && attribute != 3 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal attribute " + attribute) );
    }

    LDWindow w= windowList[ currentWindow];

    if ( w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "marquee mode = on") );
    }

    // xe and ye are the virtual buffer size, which bounds wrapping and scrolling, not the viewport
    // size.
    int xe= w.columns;
    int ye= w.rows;
    int dl= data.length();
    int x= w.cursorColumn;
    int y= w.cursorRow;
    // Characters are mapped into the selected code page first when mapCharacterSet is on; the loop
    // still counts the original length.
    String s= convertUniCode( data );

    for ( int index= 0; index < dl; index++ )
    {
        char c= s.charAt( index );
        // A carriage return moves to column 0 of the same row.
        if ( c == '\r' )
        {
            x= 0;
        }
        else if ( c == '\n' )
        {
            x= 0;
            // A line feed on the last row scrolls the buffer up: on a 2-row buffer with y at 1, y
            // stays 1, row 1 is copied to row 0 and row 1 is blanked.
            if ( ++y >= ye )
            {
                // scroll the window content up by one line
                y= ye - 1;
                for ( int xs= 0; xs < xe; xs++ )
                {
                    for ( int ys= 0; ys < ye - 1; ys++ )
                    {
                        w.window[ xs][ ys]= w.window[ xs][ ys + 1];
                    }
                }
                for ( int xs= 0; xs < xe; xs++ )
                {
                    w.window[ xs][ ye - 1]= ' ';
                }
            }
        }
        else
        {
            // Automatic wrap: in a 20-column buffer, a character arriving at x 20 goes to column 0
            // of the next row, scrolling as a line feed would when that row does not exist.
            if ( x >= xe )
            {
                x= 0;
                if ( ++y >= ye )
                {
                    y= ye - 1;
                    for ( int xs= 0; xs < xe; xs++ )
                    {
                        for ( int ys= 0; ys < ye - 1; ys++ )
                        {
                            w.window[ xs][ ys]= w.window[ xs][ ys + 1];
                        }
                    }
                    for ( int xs= 0; xs < xe; xs++ )
                    {
                        w.window[ xs][ ye - 1]= ' ';
                    }
                }
            }
            // Only the low byte of the character is stored, so values above 0xFF lose their high
            // byte.
            w.window[ x][ y]= (byte)c;
            x++;
        }
    }

    // With cursorUpdate on, the cursor ends just after the last character; writing "ABCD" from
    // (row 0, column 18) in a 2x20 buffer leaves it at row 1, column 2.
    if ( w.cursorUpdate == true )
    {
        w.cursorColumn= x;
        w.cursorRow= y;
    }

    if ( debug )
    {
        w.showWindow();
    }

    // In init mode the text only fills the buffer for a marquee that starts later; nothing is
    // sent.
    if ( w.marqueeType == DISP_MT_INIT )
    {
        return;
    }

    // The whole viewport is redrawn from the buffer no matter how much text changed.
    synchronized ( Sync )
    {
    // Teletype writes character by character and sleeps while holding Sync, so marquee threads and
    // other writers wait for the whole redraw.
    if ( w.interCharacterWait > 0 )
    {
        byte[] oneChar= new byte[ 1];
        try
        {
            // yd walks device rows from starty to endey while yvp walks buffer rows from
            // viewportVRow, so a scrolled viewport shows the offset rows.
            int yd= w.starty;
            int yvp= w.viewportVRow;
            while ( yd < w.endey )
            {
                String Setpos= "\033[" + (yd + 1) + ";" + (w.startx + 1) + "H";
                dispWrite( Setpos.getBytes(), 0, Setpos.length(), WRITETIMEOUT );
                int xvp= w.viewportVColumn;
                int xd= 0;
                while ( xd < w.viewportWidth )
                {
                    oneChar[ 0]= w.window[ xvp][ yvp];
                    dispWrite( oneChar, 0, 1, WRITETIMEOUT );
                    try { Thread.sleep( w.interCharacterWait ); } catch ( final InterruptedException e ) {}
                    xd++;
                    xvp++;
                }
                yd++;
                yvp++;
            }
        }
        catch ( final JposException je )
        {
            traceAndThrowExceptionFromDCAL( je, "write error (teletype)" );
        }
    }
    else
    {
        try
        {
            // Immediate mode copies one viewport row into the col scratch buffer and writes it
            // with a single call per row.
            int yd= w.starty;
            int yvp= w.viewportVRow;
            while ( yd < w.endey )
            {
                String Setpos= "\033[" + (yd + 1) + ";" + (w.startx + 1) + "H";
                trace_User_Method( "vor dispWrite(CursorPos):" + new String( Setpos.getBytes() ) + " , " + Setpos.length() );
                dispWrite( Setpos.getBytes(), 0, Setpos.length(), WRITETIMEOUT );
                int xvp= w.viewportVColumn;
                int xd= 0;
                while ( xd < w.viewportWidth )
                {
                    w.col[ xd]= w.window[ xvp][ yvp];
                    xd++;
                    xvp++;
                }
                trace_User_Method( "vor dispWrite(Daten):" + new String( w.col ) + " , " + w.viewportWidth );
                dispWrite( w.col, 0, w.viewportWidth, WRITETIMEOUT );
                yd++;
                yvp++;
            }
        }
        catch ( final JposException je )
        {
            traceAndThrowExceptionFromDCAL( je, "write error (immediate)" );
        }
    }
    }
  }

  /**
   * Moves the current window's cursor to the given 0-based position, then writes like displayText.
   */
  public void displayTextAt( final int row, final int column, final String data, final int attribute ) throws JposException
  {
    trace_User_Method( "displayTextAt(row = " + row + ", column = " + column + ", data = \"" + data
                       + "\", attribute = " + attribute + ")" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    LDWindow w= windowList[ currentWindow];

    if ( row < 0 || row >= w.rows || column < 0 || column >= w.columns )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal displaycoordinates (" + row + "," + column + ")") );
    }

    // The cursor is moved before displayText0 checks the marquee state, so a rejected call still
    // leaves the cursor moved.
    w.cursorRow= row;
    w.cursorColumn= column;
    displayText0( data, attribute );

    trace_User_Method( "displayTextAt() returns." );
  }

  public void displayText( final String data, final int attribute ) throws JposException
  {
    trace_User_Method( "displayText(data = \"" + data + "\", attribute = " + attribute + ")" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    displayText0( data, attribute );

    trace_User_Method( "displayText() returns." );
  }

  /**
   * Redraws the given window's viewport from its buffer and makes that window current as a side
   * effect.
   */
  public void refreshWindow( final int window ) throws JposException
  {
    trace_User_Method( "refreshWindow(window = " + window + ")" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    if ( window < 0 || window >= MAX_WINDOW || windowList[ window] == null )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "window " + window + " doesn't exist") );
    }

    LDWindow w= windowList[ window];

    if ( w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "marquee mode = on") );
    }

    // setCurrentWindow already validated the window above, so this call only switches the current
    // window.
    setCurrentWindow( window );

    synchronized ( Sync )
    {
    // Same row-by-row redraw as in scrollText, under Sync.
    int y= w.viewportRow;
    int yvp= w.viewportVRow;
    while ( y < w.viewportRow + w.viewportHeight )
    {
        int x= 0;
        int xvp= w.viewportVColumn;
        while ( x < w.viewportWidth )
        {
            w.col[ x]= w.window[ xvp][ yvp];
            x++;
            xvp++;
        }
        String Setpos= "\033[" + (y + 1) + ";" + (w.viewportColumn + 1) + "H";
        try
        {
            dispWrite( Setpos.getBytes(), 0, Setpos.length(), WRITETIMEOUT );
            dispWrite( w.col, 0, w.viewportWidth, WRITETIMEOUT );
        }
        catch ( final JposException je )
        {
            traceAndThrowExceptionFromDCAL( je, "refresh window error" );
        }
        y++;
        yvp++;
    }
    }

    trace_User_Method( "refreshWindow() returns." );
  }

  /**
   * Scrolls the current immediate-mode window by the given units. If the viewport covers the whole
   * window on that axis, the buffer content is shifted; otherwise the viewport offset moves, and
   * the viewport is redrawn either way.
   */
  public void scrollText( final int direction, final int units ) throws JposException
  {
    trace_User_Method( "scrollText(direction = " + direction + ", units = " + units + ")" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    LDWindow w= windowList[ currentWindow];

    if ( w.marqueeType != DISP_MT_NONE && w.marqueeType != DISP_MT_INIT )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "marquee mode = on") );
    }

    // Teletype windows are rejected as well as marquee windows.
    if ( w.isImmediate() == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "window# " + currentWindow + " isn't allowed to scroll") );
    }

    if ( units < 1 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal scroll steps " + units) );
    }

    // when the viewport covers the whole window the content is moved, otherwise the viewport
    switch ( direction )
    {
    // Direction 1 on a full-height viewport shifts content toward row 0 and blanks the freed
    // bottom rows; with 2 rows and 1 unit, row 1 moves to row 0 and row 1 becomes blank.
    case 1:
        if ( w.viewportHeight == w.rows )
        {
            // Scrolling by the full height or more just clears the buffer.
            if ( units >= w.rows )
            {
                w.clearWindow();
                break;
            }
            for ( int x= 0; x < w.columns; x++ )
            {
                for ( int y= 0; y + units < w.rows; y++ )
                {
                    w.window[ x][ y]= w.window[ x][ y + units];
                }
            }
            for ( int s= 1; s <= units; s++ )
            {
                for ( int x= 0; x < w.columns; x++ )
                {
                    w.window[ x][ w.rows - s]= ' ';
                }
            }
            break;
        }
        // Otherwise the viewport moves down and is clamped at the last full position; with 6 rows,
        // height 2, offset 3 and 2 units, 3+2+2 is not below 6, so the offset becomes 4.
        if ( w.viewportVRow + w.viewportHeight + units < w.rows )
        {
            w.viewportVRow+= units;
            break;
        }
        w.viewportVRow= w.rows - w.viewportHeight;
        break;
    // Direction 2 mirrors direction 1: content shifts toward higher rows and the top rows are
    // blanked, or the viewport moves back toward row 0, stopping there.
    case 2:
        if ( w.viewportHeight == w.rows )
        {
            if ( units >= w.rows )
            {
                w.clearWindow();
                break;
            }
            for ( int x= 0; x < w.columns; x++ )
            {
                for ( int y= w.rows - 1; y > units - 1; y-- )
                {
                    w.window[ x][ y]= w.window[ x][ y - units];
                }
            }
            for ( int s= 0; s < units; s++ )
            {
                for ( int x= 0; x < w.columns; x++ )
                {
                    w.window[ x][ s]= ' ';
                }
            }
            break;
        }
        if ( w.viewportVRow >= units )
        {
            w.viewportVRow-= units;
            break;
        }
        w.viewportVRow= 0;
        break;
    // Direction 3 shifts content toward column 0 or moves the viewport right; with 40 columns,
    // width 20, offset 15 and 10 units, 45 is not below 40, so the offset is clamped to 20.
    case 3:
        if ( w.viewportWidth == w.columns )
        {
            if ( units >= w.columns )
            {
                w.clearWindow();
                break;
            }
            for ( int x= 0; x + units < w.columns; x++ )
            {
                for ( int y= 0; y < w.rows; y++ )
                {
                    w.window[ x][ y]= w.window[ x + units][ y];
                }
            }
            for ( int s= 1; s <= units; s++ )
            {
                for ( int y= 0; y < w.rows; y++ )
                {
                    w.window[ w.columns - s][ y]= ' ';
                }
            }
            break;
        }
        if ( w.viewportVColumn + w.viewportWidth + units < w.columns )
        {
            w.viewportVColumn+= units;
            break;
        }
        w.viewportVColumn= w.columns - w.viewportWidth;
        break;
    // Direction 4 shifts content toward higher columns and blanks the left ones, or moves the
    // viewport left, stopping at column 0.
    case 4:
        if ( w.viewportWidth == w.columns )
        {
            if ( units >= w.columns )
            {
                w.clearWindow();
                break;
            }
            for ( int x= w.columns - 1; x > units - 1; x-- )
            {
                for ( int y= 0; y < w.rows; y++ )
                {
                    w.window[ x][ y]= w.window[ x - units][ y];
                }
            }
            for ( int s= 0; s < units; s++ )
            {
                for ( int y= 0; y < w.rows; y++ )
                {
                    w.window[ s][ y]= ' ';
                }
            }
            break;
        }
        if ( w.viewportVColumn >= units )
        {
            w.viewportVColumn-= units;
            break;
        }
        w.viewportVColumn= 0;
        break;
    default:
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal scroll direction") );
    }

    // The redraw uses the updated offsets and buffer, one cursor move and one data write per
    // viewport row.
    synchronized ( Sync )
    {
    int y= w.viewportRow;
    int yvp= w.viewportVRow;
    while ( y < w.viewportRow + w.viewportHeight )
    {
        int x= 0;
        int xvp= w.viewportVColumn;
        while ( x < w.viewportWidth )
        {
            w.col[ x]= w.window[ xvp][ yvp];
            x++;
            xvp++;
        }
        try
        {
            String Setpos= "\033[" + (y + 1) + ";" + (w.viewportColumn + 1) + "H";
            dispWrite( Setpos.getBytes(), 0, Setpos.length(), WRITETIMEOUT );
            dispWrite( w.col, 0, w.viewportWidth, WRITETIMEOUT );
        }
        catch ( final JposException je )
        {
            traceAndThrowExceptionFromDCAL( je, "scroll error" );
        }
        y++;
        yvp++;
    }
    }

    trace_User_Method( "scrollText() returns." );
  }

  /**
   * Checks enable state, capability, index and attribute only; nothing is sent, and with
   * capDescriptors false every call throws.
   */
  public void setDescriptor( final int descriptor, final int attribute ) throws JposException
  {
    trace_User_Method( "setDescriptor(descriptor = " + descriptor + ", attribute = " + attribute + ")" );

    if ( deviceEnabled == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_DISABLED, "device not enabled") );
    }

    if ( capDescriptors == false )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "no descriptors available") );
    }

    if ( descriptor < 0 || descriptor >= deviceDescriptors )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal descriptor" + descriptor) );
    }

    switch ( attribute )
    {
    case 0:
    case 1:
    case 2:
        break;
    default:
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal attribute " + attribute) );
    }

    trace_User_Method( "setDescriptor() returns." );
  }

  /**
   * Only allowed while disabled; without power reporting only 0 is accepted. The value is stored
   * and nothing is sent.
   */
  public void setPowerNotify( final int powerNotify ) throws JposException
  {
    trace_User_Method( "setPowerNotify(" + powerNotify + ")" );

    if ( deviceEnabled == true )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "device is enabled") );
    }

    if ( capPowerReporting == 0 && powerNotify != 0 )
    {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal PowerNotify") );
    }

    this.powerNotify= powerNotify;
  }

  public boolean getCapBlinkRate() throws JposException
  {
        return this.returnGetBooleanProperties( "getCapBlinkRate()", capBlinkRate );
  }

  public int getCapCursorType() throws JposException
  {
        return this.returnGetIntProperties( "getCapCursorType()", capCursorType );
  }

  public boolean getCapCustomGlyph() throws JposException
  {
        return this.returnGetBooleanProperties( "getCapCustomGlyph()", capCustomGlyph );
  }

  public int getCapReadBack() throws JposException
  {
        return this.returnGetIntProperties( "getCapReadBack()", capReadBack );
  }

  public int getCapReverse() throws JposException
  {
        return this.returnGetIntProperties( "getCapReverse()", capReverse );
  }

  /**
   * Unsupported property: the call always throws, and the return statement only satisfies the
   * method signature.
   */
  public int getBlinkRate() throws JposException
  {
    trace_User_Method( "getBlinkRate() :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "getBlinkRate: not supported") );
        return 0;
  }

  public void setBlinkRate( final int bR) throws JposException
  {
    trace_User_Method( "setBlinkRate(" + bR + ") :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "setBlinkRate: not supported") );
  }

  /**
   * Returns the stored default, although setCursorType always throws.
   */
  public int getCursorType() throws JposException
  {
    trace_User_Method( "getCursorType() returns \"" + cursorType + "\"" );
        return cursorType;
  }

  public void setCursorType( final int cT) throws JposException
  {
    trace_User_Method( "setCursorType(" + cT + ") :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "setCursorType: not supported") );
  }

  public String getCustomGlyphList() throws JposException
  {
    trace_User_Method( "getCustomGlyphList() returns \"" + customGlyphList + "\"" );
    return returnGetStringProperties( "getCustomGlyphList()", customGlyphList );
  }

  public int getGlyphHeight() throws JposException
  {
    trace_User_Method( "getGlyphHeight() :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "getGlyphHeight: not supported") );
        return 0;
  }

  public int getGlyphWidth() throws JposException
  {
    trace_User_Method( "getGlyphWidth() :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "getGlyphWidth: not supported") );
        return 0;
  }

  /**
   * Claim and enable are checked first, so callers see those errors before the unsupported error;
   * both checks use JPOS_E_DISABLED.
   */
  public void defineGlyph( final int glyphCode, byte[] glyph) throws JposException
  {
        trace_User_Method( "defineGlyph(" + glyphCode + ",...)" );

        if (claimed == false){
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not claimed"));
        }

        if (deviceEnabled == false){
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
        }

        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "defineGlyph: not supported"));
  }

  public void readCharacterAtCursor( final int[] aChar) throws JposException
  {
        trace_User_Method( "readCharacterAtCursor(" + aChar + ")" );

        if (claimed == false){
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not claimed"));
        }

        if (deviceEnabled == false){
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
        }

        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "readCharacterAtCursor: not supported"));
  }

  public boolean getCapBitmap() throws JposException
  {
        return returnGetBooleanProperties( "getCapBitMap()", capBitMap);
  }

  public boolean getCapScreenMode() throws JposException
  {
        return returnGetBooleanProperties( "getCapScreenMode()", capScreenMode);
  }

  public boolean getCapMapCharacterSet() throws JposException
  {
        return returnGetBooleanProperties( "getCapMapCharacterSet()", capMapCharacterSet );
  }

  /**
   * No graphics are supported, so the maximum coordinates and screen mode are fixed at 0.
   */
  public int getMaximumX() throws JposException
  {
    trace_User_Method( "getMaximumX() returns 0" );
      return 0;
  }

  public int getMaximumY() throws JposException
  {
    trace_User_Method( "getMaximumY() returns 0" );
        return 0;
  }

  public int getScreenMode() throws JposException
  {
    trace_User_Method( "getScreenMode() returns 0" );
        return 0;
  }

  public void setScreenMode(final int screenMode)  throws JposException
  {
    trace_User_Method( "setScreenMode(" + screenMode + ") :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "setScreenMode: not supported") );
  }

  /**
   * Lists the single fixed mode as rows x columns, for example "2x20".
   */
  public String getScreenModeList() throws JposException
  {
    String s= "" + deviceRows + "x" + deviceColumns;
    trace_User_Method( "getScreenModeList() returns \"" + s + "\"");
      return s;
  }

  public boolean getMapCharacterSet() throws JposException
  {
    return returnGetBooleanProperties( "getMapCharacterSet()", mapCharacterSet);
  }

  /**
   * Turning mapping on requires the capability; turning it off is always accepted.
   */
  public void setMapCharacterSet( final boolean mCS ) throws JposException
  {
    trace_User_Method( "setMapCharacterSet(" + mCS + ")" );
    if ( mCS == true )
    {
      if ( capMapCharacterSet == false )
      {
        traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "illegal mapCharacterSet") );
      }
    }
    mapCharacterSet= mCS;
  }


  public void displayBitmap( String hOFP, int size, int aX, int aY) throws JposException
  {
    trace_User_Method( "displayBitmap(...) :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "displayBitmap: not supported") );
  }


  public void setBitmap (int b, String hOFP, int size, int aX, int aY) throws JposException
  {
    trace_User_Method( "setBitmap(...) :" );
    traceAndThrowJposException( new JposException(JPOS_E_ILLEGAL, "setBitmap: not supported") );
  }

  /**
   * Leaves the text unchanged unless mapCharacterSet is on, then converts it through the
   * WNDeviceServiceUtils routine for the current character set.
   */
  public String convertUniCode ( String data )
  {
      if ( mapCharacterSet == false )
      {
          return data;
      }

    trace_User_Method( "convert UNICODE data: \"" + data + "\" to " + characterSet );
      String dest;

    // Sets 437 and 998 have no converter and fall to the default, which keeps the text unchanged.
    switch ( characterSet )
    {
    case 99:
    case 101:
        dest= WNDeviceServiceUtils.uniCodeTo101( data );
        break;
    case 737:
        dest= WNDeviceServiceUtils.uniCodeTo737( data );
        break;
    case 813:
        dest= WNDeviceServiceUtils.uniCodeTo813( data );
        break;
    case 850:
        dest= WNDeviceServiceUtils.uniCodeTo850( data );
        break;
    case 852:
        dest= WNDeviceServiceUtils.uniCodeTo852( data );
        break;
    case 857:
        dest= WNDeviceServiceUtils.uniCodeTo857( data );
        break;
    case 858:
    case 999:
        dest= WNDeviceServiceUtils.uniCodeTo858( data );
        break;
    case 862:
        dest= WNDeviceServiceUtils.uniCodeTo862( data );
      break;
    case 866:
        dest= WNDeviceServiceUtils.uniCodeTo866( data );
      break;
    default:
      dest= data;
    }

    trace_User_Method( "converted data: \"" + dest + "\"" );
      return dest;
  }

    /**
     * Single exit for all device output: modular displays write through dcal, integrated ones
     * through Scale directIO command 30 with offset, length and timeout in byteParams[0..2].
     */
    public boolean dispWrite( byte[] data, int offset, int bytes, int timeout ) throws JposException {
     boolean returnVal= false;
     final int[] byteParams= new int[ 10];

      if ( integratedDisplay == false ) {
      trace_User_Method( "write data to display (dcal)" );
                try {
          // The boolean from dcal.write is passed back; errors are rethrown with a "write error"
          // prefix.
          returnVal= dcal.write( data, offset, bytes, timeout );
                }
                catch ( final JposException je ) {
          traceAndThrowExceptionFromDCAL( je, "write error" );
        }
            }
            else {
                trace_User_Method( "write data to display (scale directIO)" );
                // Without a Scale from directIO command 1, the static reference is used; with
                // neither, the write fails with JPOS_E_ILLEGAL.
                if (sc == null) {
                    if (com.wn.retail.jpos113.WNScale.scaleReference1==null) {
                        traceAndThrowJposException( new JposException ( JPOS_E_ILLEGAL, "no connection to integrated display !" ) );
                    }

                    byteParams[0] = offset;
                    byteParams[1] = bytes;
                    byteParams[2] = timeout;
                    com.wn.retail.jpos113.WNScale.scaleReference1.directIO ( 30, byteParams, data);
                    // byteParams[5] equal to 0 yields true, any other value false; no exception is
                    // thrown for a non-zero value.
                    if (byteParams[5] == 0) returnVal= true;
                    else returnVal= false;
                    return returnVal;
                }

          byteParams[ 0]= offset;
                byteParams[ 1]= bytes;
                byteParams[ 2]= timeout;
                sc.directIO ( 30, byteParams, data);
                if(byteParams[5]==0) returnVal= true;
                else returnVal= false;
            }
        return returnVal;

    }

    /**
     * One window: a column-major virtual buffer, a viewport placed on the device, cursor and
     * marquee settings, and an optional thread that plays the marquee.
     */
    private final class LDWindow implements Runnable
    {
        /**
         * Sets properties before clearing, because clearWindow loops over rows and columns.
         */
        LDWindow( int _viewportRow, int _viewportColumn, int _viewportHeight, int _viewportWidth,
              int wH, int wW, WNLogger log )
        {
            this.logger= log;
            this.myThread = null;
            // Indexed [column][row]; every access in the class uses window[x][y].
            this.window= new byte[ wW][ wH];

            this.getWindowProps( _viewportRow, _viewportColumn, _viewportHeight, _viewportWidth,
                       wH, wW );

            clearWindow();

            // col is the scratch row that the redraw loops fill before one write per viewport row.
            this.col= new byte[ _viewportWidth];
            this.row= new byte[ _viewportHeight];

            // Device coordinates of the viewport: startx and starty are the top-left cell, endex
            // and endey the exclusive right and bottom limits.
            this.startx= _viewportColumn;
            this.starty= _viewportRow;
            this.endex= startx + _viewportWidth;
            this.endey= starty + _viewportHeight;

            // A row of spaces as wide as the device; run appends its first viewportWidth
            // characters to blank each viewport row, which createWindow keeps within the device
            // width.
            this.linie= new char[ deviceColumns];
            for (int i= 0; i < deviceColumns; i++ )
            {
                linie[ i]= ' ';
            }
        }

        /**
         * Resets cursor to the top left, cursorUpdate on, type none, walk format and all waits 0,
         * and stores the geometry.
         */
        private void getWindowProps( int _viewportRow, int _viewportColumn, int _viewportHeight, int _viewportWidth, int wH, int wW )
        {
            this.viewportVRow= 0;
            this.viewportVColumn= 0;

            this.viewportHeight= _viewportHeight;
            this.viewportWidth= _viewportWidth;

            this.rows= wH;
            this.columns= wW;

            this.viewportRow= _viewportRow;
      this.viewportColumn= _viewportColumn;

            this.cursorRow= 0;
            this.cursorColumn= 0;
            this.cursorUpdate= true;

            this.marqueeType= LineDisplayConst.DISP_MT_NONE;
            this.marqueeFormat= LineDisplayConst.DISP_MF_WALK;
            this.marqueeUnitWait= 0;
            this.marqueeRepeatWait= 0;

            this.interCharacterWait= 0;
        }

        byte[][] window= (byte[][])null;
        protected WNLogger logger;
        int viewportRow;
        int viewportColumn;
        int viewportHeight;
        int viewportWidth;
        int viewportVRow= 0;
        int viewportVColumn= 0;
        int rows;
        int columns;
        int cursorRow= 0;
        int cursorColumn= 0;
        boolean cursorUpdate= true;
        int marqueeType= DISP_MT_NONE;
        int marqueeFormat= DISP_MF_WALK;
        int marqueeUnitWait= 0;
        int marqueeRepeatWait= 0;
        int interCharacterWait= 0;
        Thread myThread= null;

        /**
         * Fills the whole virtual buffer with spaces; only the buffer changes, nothing is written
         * to the device.
         */
        void clearWindow()
        {
            logger.debug( "LDWindow.clearWindow()" );
            for (int y= 0; y < rows; y++ )
            {
                for (int x= 0; x < columns; x++ )
                {
                    window[ x][ y]= ' ';
                }
            }
        }

        /**
         * Synchronized on the window, like stopMarquee, so start and stop cannot overlap.
         * pleaseFinish is cleared before start so run enters its loop.
         */
        synchronized void startMarquee()
        {
            logger.debug( "LDWindow.startMarquee()" );

            if ( myThread!=null )
            {
                stopMarquee();
            }

            myThread= new Thread( this );
            pleaseFinish= false;
            myThread.start();
        }

        /**
         * The flag is set before the join; run checks it before each write, so the join waits at
         * most for the current step, including any sleep in progress.
         */
        synchronized void stopMarquee()
        {
            logger.debug( "LDWindow.stopMarquee()" );
            pleaseFinish= true;

            if ( myThread == null )
            {
                return;
            }

            try
            {
                myThread.join();
            }
            catch ( final InterruptedException e )  {}

            myThread= null;
        }

    /**
     * Debug dump of the buffer row by row followed by all properties; it prints nothing unless
     * debug is set.
     */
    void showWindow()
    {
      if ( debug == false ) return;

      System.out.println( "window matrix" );
      for (int y= 0; y < rows; y++ )
      {
        for (int x= 0; x < columns; x++ )
        {
            System.out.print( (char)window[ x][ y]  );
        }
        System.out.println();
      }
      this.showProps();
    }

    void showProps()
    {
        if ( debug == false ) return;

      System.out.println( "Show all window properties" );
        System.out.println( "myThread           = " + myThread);

        System.out.println( "rows               = " + rows);
        System.out.println( "columns            = " + columns);

        System.out.println( "viewportVRow       = " + viewportVRow);
        System.out.println( "viewportVColumn    = " + viewportVColumn);
        System.out.println( "viewportRow        = " + viewportRow);
      System.out.println( "viewportColumn     = " + viewportColumn);
        System.out.println( "viewportHeight     = " + viewportHeight);
        System.out.println( "viewportWidth      = " + viewportWidth);

        System.out.println( "cursorRow          = " + cursorRow);
        System.out.println( "cursorColumn       = " + cursorColumn);
      System.out.println( "cursorUpdate       = " + cursorUpdate);

        System.out.println( "marqueeType        = " + marqueeType);
        System.out.println( "marqueeFormat      = " + marqueeFormat);
        System.out.println( "marqueeUnitWait    = " + marqueeUnitWait);
        System.out.println( "marqueeRepeatWait  = " + marqueeRepeatWait);

        System.out.println( "interCharacterWait = " + interCharacterWait);
    }


        /**
         * Immediate and teletype both need marquee type none and differ only in whether
         * interCharacterWait is zero.
         */
        boolean isImmediate()
        {
            return ( marqueeType==DISP_MT_NONE && interCharacterWait==0 );
        }

        boolean isTeleType()
        {
            return ( marqueeType==DISP_MT_NONE && interCharacterWait != 0 );
        }

        boolean isMarquee()
        {
            return ( marqueeType != DISP_MT_NONE );
        }

        /**
         * Volatile because stopMarquee sets it on another thread while run polls it.
         */
        private volatile boolean pleaseFinish= true;

        private char[] linie;
        private byte[] col;
        private byte[] row;

        private int startx;
        private int starty;
        private int endex;
        private int endey;

        /**
         * Replaces the digits between the first ';' and the following 'H' with x in decimal,
         * inserting extra digits when x is longer. For "\033[1;#H" and x 20, the '#' becomes '0'
         * and a '2' is inserted, giving "\033[1;20H".
         */
        private StringBuffer setX(StringBuffer sb, int x){
            int start=sb.toString().indexOf(";")+1;
            int ende=sb.toString().indexOf("H")-1;
            int dpos=ende;
            while(dpos>=start){
                sb.setCharAt(dpos, (char)((x%10)+48));
                x=x/10;
                dpos--;
            }
            while(x!=0){
                sb.insert(start, (char)((x%10)+48));
                x=x/10;
            }
            return sb;
        }

    /**
     * Marquee thread body: each cycle blanks the viewport, runs a walk-in or place phase, scrolls
     * through the rest of the buffer, sleeps marqueeRepeatWait and starts again until pleaseFinish
     * is set.
     */
    public void run()
    {
        StringBuffer Setpos= null;

            logger.debug( "LDWindow.run() start, p=%b: Thread = %s",
                  pleaseFinish, Thread.currentThread().getName() );

        // The type is read again at each cycle start, so a changed type takes effect on the next
        // cycle.
        while (pleaseFinish == false)
        {
            // "break marquee" leaves the switch and reaches the break after it, which ends the
            // while loop and the thread; the scroll cases end with continue to start the next
            // cycle.
            marquee:
            switch ( this.marqueeType )
            {

            // None and init end the thread at once via the break after the switch.
            case DISP_MT_NONE:
            case DISP_MT_INIT:
                break;

            // Blank phase: one position-and-spaces sequence per viewport row, sent in a single
            // write.
            case DISP_MT_UP:
                // blank the viewport before the marquee starts
                Setpos = new StringBuffer();
                for (int y=starty;y<endey;y++){
                   Setpos.append('\033').append("[").append(y+1).append(";").
                   append(startx+1).append("H").append(linie,0,viewportWidth);
                }
          // pleaseFinish is checked before each write so a stop takes effect between steps.
          if(pleaseFinish==true) break;
                synchronized(Sync){
                    try
                    {
                        dispWriteData(Setpos);
                    }
                    catch ( final JposException je)
                    {
                        logger.error("run marquee UP error %s", je.getMessage());
                        break;
                    }
                }
                // Walk format for up: step s writes buffer rows 0..s starting at device row
                // endey-1-s, so text rises from the bottom; with height 2 and endey 2, step 0 puts
                // row 0 at device row 1 and step 1 puts rows 0 and 1 at rows 0 and 1.
                if(marqueeFormat==DISP_MF_WALK){
                    for (int s=0;s<viewportHeight;s++){
                        Setpos = new StringBuffer();
                        int y=endey-1-s;
                        int yvp=0;
                        while ((y<=endey-1)&&(yvp<rows)) {
                            Setpos.append('\033').append("[").append(y+1).append(";").
                                   append(startx+1).append("H");
                            int xvp=viewportVColumn;
                            for (int x=startx; ( (x<endex)&&(xvp<columns) ); x++, xvp++){
                                Setpos.append((char)window[xvp][yvp]);
                            }
              y++;
              yvp++;
                        }
                  if(pleaseFinish==true) break marquee;
                        synchronized(Sync){
                            try
                            {
                                dispWriteData(Setpos);
                }
                            catch ( final JposException je)
                {
                                logger.error("run marquee UP error %s", je.getMessage());
                                break marquee;
                }
              }
                        try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
                    }
                } else {
                    // Place format draws the buffer rows top-down, one per unit wait; Setpos is
                    // not recreated in the loop, so each write sends all rows appended so far.
                    Setpos = new StringBuffer();
                        int y=starty;
                      int yvp=0;
                      while ( ( y<endey )&&( yvp< rows ) ) {
                          Setpos.append('\033').append("[").append(y+1).append(";").
                                 append(startx+1).append("H");
                          int xvp=0;
                          for (int x=0; ( (x<viewportWidth)&&(xvp<columns) ); x++, xvp++){
              Setpos.append((char)window[xvp][yvp]);
            }
                    if(pleaseFinish==true) break marquee;
                    synchronized(Sync){
                        try
                        {
                            dispWriteData(Setpos);
              }
                        catch ( final JposException je)
              {
                            logger.error("run marquee UP error %s", je.getMessage());
                            break marquee;
              }
            }
                    try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
            y++;
            yvp++;
          }
                }
                // Scroll phase: offset runs from 1 to rows-viewportHeight, each step drawing the
                // viewport from that buffer row; with 4 rows and height 2 the offsets are 1 and 2.
                for (int offset=1;offset+viewportHeight<=rows;offset++){
                    Setpos = new StringBuffer();
                      int y=starty;
                      int yvp=offset;
                      while ( ( y<endey )&&( yvp< rows ) ) {
                          Setpos.append('\033').append("[").append(y+1).append(";").
                                 append(startx+1).append("H");
                          int x=startx;
                          int xvp=viewportVColumn;
                          for (; ( (x<endex)&&(xvp<columns) ); x++, xvp++){
                              Setpos.append((char)window[xvp][yvp]);
                          }
              y++;
              yvp++;
                      }
                    if(pleaseFinish==true) break marquee;
                    synchronized(Sync){
                        try
                        {
                            dispWriteData(Setpos);
                }
                        catch ( final JposException je)
                {
                            logger.error("run marquee UP error %s", je.getMessage());
                            break marquee;
                }
              }
                    try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
                }
                // After the repeat wait the next cycle blanks the viewport and starts over.
                try { Thread.sleep( marqueeRepeatWait ); } catch ( final InterruptedException e ) {}
        continue;

            // Down mirrors up: blank the viewport, bring in the last buffer rows from the top,
            // then scroll toward row 0.
            case DISP_MT_DOWN:
                Setpos = new StringBuffer();
                for (int y=starty;y<endey;y++){
                   Setpos.append('\033').append("[").append(y+1).append(";").
                   append(startx+1).append("H").append(linie,0,viewportWidth);
                }
          if(pleaseFinish==true) break;
                synchronized(Sync){
                    try
                    {
                        dispWriteData(Setpos);
                    }
                    catch ( final JposException je)
                    {
                        logger.error("run marquee DOWN error %s", je.getMessage());
                        break;
                    }
                }
          // Walk format for down: step s writes buffer rows from the last one upward at device
          // rows starty+s down to starty, with one write and one unit wait per row.
          if(marqueeFormat==DISP_MF_WALK){
                    for (int s=0;s<viewportHeight-1;s++){
                        Setpos = new StringBuffer();
                        int y=starty+s;
                        int yvp=rows-1;
                        while ((y>=starty)&&(yvp>=0)) {
                            Setpos.append('\033').append("[").append(y+1).append(";").
                                   append(startx+1).append("H");
                            int xvp=viewportVColumn;
                            for (int x=0; ( (x<viewportWidth)&&(xvp<columns) ); x++, xvp++){
                                Setpos.append((char)window[xvp][yvp]);
                            }
              if(pleaseFinish==true) break marquee;
                            synchronized(Sync){
                                try
                                {
                                    dispWriteData(Setpos);
                }
                                catch ( final JposException je)
                {
                                    logger.error("run marquee DOWN error %s", je.getMessage());
                                    break marquee;
                }
              }
                            try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
                  y--;
              yvp--;
                        }
                    }
                } else {
                    // Place format for down positions each character on its own, bottom viewport
                    // row first; the buffer again grows across writes.
                    Setpos = new StringBuffer();
                    int y=endey-1;
                      int yvp=rows-1;
                      while ( ( y>=starty )&&( yvp>=0 ) ) {
                      int x=startx;
                      int xvp=viewportVColumn;
                          for (; ( (x<endex)&&(xvp<columns) ); x++, xvp++){
                Setpos.append('\033').append("[").append(y+1).append(";").
                       append(x+1).append("H").append((char)window[xvp][yvp]);
              }
                      if(pleaseFinish==true) break marquee;
                            synchronized(Sync){
                                try
                                {
                                    dispWriteData(Setpos);
                }
                                catch ( final JposException je)
                {
                                    logger.error("run marquee DOWN error %s", je.getMessage());
                                    break marquee;
                }
              }
                            try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
            y--;
            yvp--;
          }
                }
                // Scroll phase for down: offset runs from rows-2 down to 0, drawing the viewport
                // from that buffer row.
                for (int offset=rows-2;offset>=0;offset--){
                    Setpos = new StringBuffer();
                      int y=starty;
                      int yvp=offset;
                      while ( ( y<endey )&&( yvp< rows ) ) {
                          Setpos.append('\033').append("[").append(y+1).append(";").
                                 append(startx+1).append("H");
                          int x=startx;
                          int xvp=viewportVColumn;
                          for (; ( (x<endex)&&(xvp<columns) ); x++, xvp++){
                              Setpos.append((char)window[xvp][yvp]);
                          }
              y++;
              yvp++;
                      }
                    if(pleaseFinish==true) break marquee;
                    synchronized(Sync){
                        try
                        {
                            dispWriteData(Setpos);
                }
                        catch ( final JposException je)
                {
                            logger.error("run marquee DOWN error %s", je.getMessage());
                            break marquee;
                }
              }
                    try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
                }
                try { Thread.sleep( marqueeRepeatWait ); } catch ( final InterruptedException e ) {}
        continue;

            // Left: blank, walk the buffer's left columns in from the right edge, then scroll
            // right through the buffer.
            case DISP_MT_LEFT:
              Setpos = new StringBuffer();
              for (int y=starty;y<endey;y++){
                  Setpos.append('\033').append("[").append(y+1).append(";").
                  append(startx+1).append("H").append(linie,0,viewportWidth);
                }
                if(pleaseFinish==true) break;
                synchronized(Sync){
                    try
                    {
                        dispWriteData(Setpos);
                    }
                    catch ( final JposException je)
                    {
                        logger.error("run marquee LEFT error %s", je.getMessage());
                        break;
                    }
                }
                // Walk format for left: step s positions at 1-based column endex-s and writes
                // buffer columns 0..s; with endex 20, step 0 puts column 0 in the last cell and
                // step 19 fills 20 cells from column 1.
                if(marqueeFormat==DISP_MF_WALK){
                  for (int s=0;s<viewportWidth;s++){
                      Setpos = new StringBuffer();
                      int yvp=0;
                      int y=starty;
                      while (yvp<viewportHeight) {
                          Setpos.append('\033').append("[").append(y+1).append(";").
                                 append(endex-s).append("H");
                          for (int x=0;x<=s;x++){
                              Setpos.append((char)window[x][yvp]);
                          }
              yvp++;
              y++;
                      }
                      if(pleaseFinish==true) break marquee;
                      synchronized(Sync){
                          try
                          {
                              dispWriteData(Setpos);
              }
                          catch ( final JposException je)
              {
                              logger.error("run marquee LEFT error %s", je.getMessage());
                              break marquee;
              }
            }
                      try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
              }
                } else {
                  // Place format for left writes one buffer column per step, with a newline before
                  // each further row, backspace unless offset is set, and a repositioning sequence
                  // appended between steps; the buffer grows across writes.
                  Setpos = new StringBuffer();
                  boolean offset=false;
                  Setpos.append('\033').append("[").append(starty+1).append(";").append(startx+1).append("H");
                  int x=startx+1;
                  int xvp=0;
                  int yvp=0;
                    while ( ( x<endex+1 )&&( xvp < columns ) ) {
                      Setpos.append((char)window[xvp][yvp]);
                        for ( yvp=1; yvp<viewportHeight; yvp++ ) {
                             if(offset==false) Setpos.append('\b');
                             Setpos.append('\n').append((char)window[xvp][yvp]);
            }
            if(pleaseFinish==true) break marquee;
                        synchronized(Sync){
                          try
                          {
                              dispWriteData(Setpos);
              }
                          catch ( final JposException je)
              {
                              logger.error("run marquee LEFT error %s", je.getMessage());
                              break marquee;
              }
            }
            if(viewportHeight>1) Setpos.append('\033').append("[").append(starty+1).append(";").append(x).append("H");
                      try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
            x++;
            xvp++;
            // Once x reaches the device width the backspaces are no longer emitted.
            offset=(x==deviceColumns);
                      yvp=0;
          }
                }
                // Scroll phase for left: offset runs from 1 to columns-viewportWidth, showing
                // buffer columns offset onward.
                for (int offset=1;offset+viewportWidth<=columns;offset++){
                    Setpos = new StringBuffer();
                      int y=starty;
                      int yvp=0;
                      while ( ( y<endey )&&( yvp<rows ) ) {
                          Setpos.append('\033').append("[").append(y+1).append(";").
                                 append(startx+1).append("H");
                          int xvp=offset;
                          for (int x=0; ( (x<viewportWidth)&&(xvp<columns) ); x++, xvp++){
                              Setpos.append((char)window[xvp][yvp]);
                          }
              y++;
              yvp++;
                      }
                    if(pleaseFinish==true) break marquee;
                    synchronized(Sync){
                        try
                        {
                            dispWriteData(Setpos);
                }
                        catch ( final JposException je)
                {
                            logger.error("run marquee LEFT error %s", je.getMessage());
                            break marquee;
                }
              }
                    try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
                }
                try { Thread.sleep( marqueeRepeatWait ); } catch ( final InterruptedException e ) {}
        continue;

            // Right: blank, walk the buffer's right columns in from the left edge, then scroll
            // back toward column 0.
            case DISP_MT_RIGHT:
          Setpos = new StringBuffer();
          for (int y=starty;y<endey;y++){
                   Setpos.append('\033').append("[").append(y+1).append(";").
                   append(startx+1).append("H").append(linie,0,viewportWidth);
                }
                if(pleaseFinish==true) break;
                synchronized(Sync){
                    try
                    {
                        dispWriteData(Setpos);
                    }
                    catch ( final JposException je)
                    {
                        logger.error("run marquee RIGHT error %s", je.getMessage());
                        break;
                    }
                }
                // Walk format for right: step s writes buffer columns columns-1-s to the end at
                // startx; here the unit wait comes before the write.
                if(marqueeFormat==DISP_MF_WALK){
                    for (int s=0;s<viewportWidth;s++){
              Setpos = new StringBuffer();
              int y=starty;
              int yvp=viewportVRow;
              while ((y<endey)&&(yvp<rows)) {
                  Setpos.append('\033').append("[").append(y+1).append(";").
                         append(startx+1).append("H");
                  int xvp=columns-1-s;
                  for (int x=0;(x<=s)&&(xvp<columns);x++, xvp++){
                      Setpos.append((char)window[xvp][yvp]);
                  }
            y++;
            yvp++;
          }
          try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
          if(pleaseFinish==true) break marquee;
          synchronized(Sync){
              try
              {
                  dispWriteData(Setpos);
                }
                catch ( final JposException je)
                {
                    logger.error("run marquee RIGHT error %s", je.getMessage());
                    break marquee;
                }
            }
          }
                } else {
                  // The '#' is a placeholder column that setX replaces with x before each write;
                  // characters are inserted directly after the 'H'.
                  Setpos = new StringBuffer();
                  boolean offset=false;
                  Setpos.append('\033').append("[").append(starty+1).append(";").
                         append('#').append("H");
                  int x=endex;
                  int xvp=columns-1;
                  int yvp=0;
                  while ( ( x>startx )&&( xvp >= 0 ) ) {
                      Setpos= setX(Setpos, x);
                    int pos=Setpos.toString().indexOf("H")+1;
                    Setpos.insert(pos, (char)window[xvp][yvp]);
                      for ( yvp=1; yvp<viewportHeight; yvp++ ) {
                          Setpos.insert(pos, (char)window[xvp][yvp]).insert(pos, '\n');
                          if(offset==false) Setpos.insert(pos, '\b');
                      }
                      try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
            if(pleaseFinish==true) break marquee;
                      synchronized(Sync){
                          try
                          {
                              dispWriteData(Setpos);
                }
                          catch ( final JposException je)
                {
                              logger.error("run marquee RIGHT error %s", je.getMessage());
                              break marquee;
                }
              }
                      if(viewportHeight>1) Setpos.append('\033').append("[").append(starty+1).append(";").append(x).append("H");
                      x--;
                      xvp--;
                      yvp=0;
                        offset=(x==deviceColumns);
                    }
                }
                // Scroll phase for right: offset runs from columns-2 down to viewportWidth-1, each
                // step showing buffer columns offset-viewportWidth+1 through offset; with 40
                // columns and width 20, from 19..38 down to 0..19.
                for (int offset=columns-2;offset>=viewportWidth-1;offset--){
                    Setpos = new StringBuffer();
                      int y=starty;
                      int yvp=viewportVRow;
                      while ( ( y<endey )&&( yvp<rows ) ) {
                          Setpos.append('\033').append("[").append(y+1).append(";").
                                 append(startx+1).append("H");
                          int x=viewportWidth-1;
                          int xvp=offset-viewportWidth+1;
                          for (; ( (x>=0)&&(xvp<columns) ); x--, xvp++){
                              Setpos.append((char)window[xvp][yvp]);
                          }
            y++;
            yvp++;
                      }
                    if(pleaseFinish==true) break marquee;
                    synchronized(Sync){
                        try
                        {
                            dispWriteData(Setpos);
                }
                        catch ( final JposException je)
                {
                            logger.error("run marquee RIGHT error %s", je.getMessage());
                            break marquee;
                }
              }
                    try { Thread.sleep( marqueeUnitWait ); } catch ( final InterruptedException e ) {}
                }
                try { Thread.sleep( marqueeRepeatWait ); } catch ( final InterruptedException e ) {}
        continue;

            // An unknown type is logged and the thread ends via the break below.
            default:
            logger.error( "run marquee error: illegal direction" );
        }
            // Reached after none, init, an unknown type or any write error; it ends the loop, so
            // the thread stops without clearing marqueeType.
            break;
      }
        logger.debug( "LDWindow.run() end: Thread = %s",Thread.currentThread().getName() );
    }

    /**
     * Narrows each char to a byte; window bytes were widened by a (char) cast, and casting back
     * restores the same byte, so the round trip keeps them intact.
     */
    private boolean dispWriteData(StringBuffer Setpos) throws JposException{
        final byte[] sendPos= new byte[Setpos.length()];
        for(int i=0; i<Setpos.length();i++) sendPos[i]= (byte)Setpos.charAt(i);
        final boolean ret= dispWrite( sendPos, 0, sendPos.length, WRITETIMEOUT );
        return ret;
    }

    }

  /**
   * Empty; nothing is released here.
   */
  public void  deleteInstance(){};

  /**
   * DCAL listener callbacks only log; no JavaPOS events are raised from device input, errors or
   * status.
   */
  public void inputAvailable( final byte[] data, final int len){
    logger.debug( "inputAvailable , len=%d",len );
  }

  public void errorOccurred( final int errorCode, final int errorCodeExtended, final String errorText ){
     logger.debug( "errorOccurred , error=%d", errorCode );
  }

  public void statusUpdateOccurred( final int status){
     logger.debug( "statusUpdateOccurred, status=%d", status );
  }

     /**
      * Parses decimal, or hexadecimal with a "0x" prefix; null or unparsable text returns the
      * default, so "0x1F" gives 31 and "abc" gives the default.
      */
     private static int string2Int(String s, int defaultValue) {
  int val= defaultValue;

  if (s == null) {
      return val;
  }

  try {
      if (s.startsWith("0x")) {
                    val= Integer.parseInt(s.substring(2), 16);
      } else {
                    val= Integer.parseInt(s, 10);
      }
  } catch (NumberFormatException e) {
  }

  return val;
     }

     /**
      * A modular display gets its dcal from the TraceRetailDevice factory and builds its name and
      * description from the row count and dcal's descriptions; an integrated display gets fixed
      * texts.
      */
     protected void setupPhysicalNames()
           throws JposException {
        if (integratedDisplay == false) {
      try {
                // The factory is keyed by "LineDisplay." plus the logical name; a failure is
                // rethrown with an "open" prefix and aborts open.
                dcal = TraceRetailDevice.instanciateRetailDevice("LineDisplay."+ logicalname,
                                         traceModule);

        // Rows 2 and 4 select different descriptions; the row count was already checked to be one
        // of the two.
        if ( deviceRows == 2 )
        {
                    physicalDeviceDescription = "LineDisplay BA63, logicalName=" +
                    logicalname + ", connected at " + dcal.getDescription( 0 ) + "," +
                    " " + serviceConfiguration.getValue("productDescription");
                    physicalDeviceName= "BA63Display" + dcal.getDescription(1);
        }else if ( deviceRows == 4 )
        {
                    physicalDeviceDescription= "LineDisplay BA66, logicalName=" +
                    logicalname + ", connected at " + dcal.getDescription( 0 ) + "," +
                    " " + serviceConfiguration.getValue("productDescription");
                    physicalDeviceName= "BA66Display" + dcal.getDescription(1);
        }
      }
      catch( final JposException je )
      {
        traceAndThrowExceptionFromDCAL( je, "open" );
      }
        } else {
            // An integrated display needs no dcal; its texts name the Scale controller connection.
            physicalDeviceDescription = "LineDisplay BA69, logicalName=" +
        logicalname + ", connected at Scale controller, " + serviceConfiguration.getValue("productDescription");
            physicalDeviceName= "BA69 display at Scale controller";
        }
     }


     /**
      * Reads the configuration keys in a fixed order, each invalid value aborting open, and calls
      * setupPhysicalNames last, since it needs the row count, the integrated flag and
      * serviceConfiguration.
      */
     protected void getConfigurationStrings(String logicalName)
           throws JposException {

        String err= null;
        String s = null;
        String prop_getDMIInfo = "";

        // Without a "lines" key the row count is guessed from the logical name; every path uses 20
        // columns.
        s= serviceConfiguration.getValue("lines");
        if ( s == null ) {
            trace_User_Method( "lines value not set - detecting by open name." );
            // Searched upper-cased, so the marker substrings match in any case; a name with
            // neither marker fails with JPOS_E_NOEXIST.
            s = logicalName.toUpperCase();

            if (s.indexOf("BA63") >= 0) {
                deviceColumns = 20;
                deviceRows = 2;
            } else if (s.indexOf("BA66") >= 0) {
                deviceColumns = 20;
                deviceRows = 4;
            } else
            {
                err = "no lines config parameter" +
                        " no BA63/BA66 in open name:error - cannot get type of display";
                trace_User_Method(err);
                traceAndThrowJposException( new JposException( JPOS_E_NOEXIST,
                                "open: can't create object: " +
                                "OSServiceConfiguration:logicalDeviceName '" + logicalName + "': " + err) );
            }
        }
        else {
      // The default -2 makes unparsable text fail the 2-or-4 check; "0x4" parses to 4 and is
      // accepted.
      deviceRows = this.string2Int( s, -2 );
      deviceColumns = 20;

      if ( (deviceRows != 2) && (deviceRows != 4) )
      {
                err = "illegal lines " + deviceRows + " specified.";
                trace_User_Method( err );
                traceAndThrowJposException( new JposException( JPOS_E_NOEXIST,
                                "open: can't create object: " +
                                "OSServiceConfiguration:logicalDeviceName '" +
                                logicalName + "': " + err) );
      }
        }
        // Only "integrated", in any case, selects the integrated path; any other value or no key
        // means modular.
        s = serviceConfiguration.getValue("component");
        if ( s == null ) {
            trace_User_Method( "component value not set - modular display." );
        }
        else
        {
            if ( s.compareToIgnoreCase("integrated") == 0 )
            {
                trace_User_Method( "component value set to integrated display." );
                integratedDisplay = true;
            }
            else
            {
                trace_User_Method( "component value set to modular display." );
        integratedDisplay = false;
            }
        }

        // getDMIInfo controls CIM: absent or "on" in any case enables it, "off" disables it, any
        // other value aborts open.
        try {
            s = serviceConfiguration.getValue("getDMIInfo");
            prop_getDMIInfo = (s != null) ? s : "key not found" ;
        } catch ( final Exception e )
        {
            trace_User_Exception("getConfigurationStrings(): error after value=" + s );
            traceAndThrowJposException(
                    new JposException(JPOS_E_FAILURE,
                            "open-getConfigurationStrings(): cannot get configuration strings")
                            );
        }
        if ( (prop_getDMIInfo.compareTo("key not found") == 0) ||
                (prop_getDMIInfo.equalsIgnoreCase("on")) )
        {
            getCIMData = true;
        }
        else if ( prop_getDMIInfo.equalsIgnoreCase("off") )
        {
            getCIMData = false;
        }
        else
        {
            traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL,
                    "open-getConfigurationStrings(): key 'getDMIInfo' illegal value " +
                    "(\"on\", \"off\" or not present is allowed).")
                    );
        }

        // Only the exact lowercase words are accepted; without the key mapCharacterSet keeps its
        // reset value false.
        s= serviceConfiguration.getValue("mapCharacterSetDefault");
        if ( s == null )
        {
            configMapCharacterSetDefault = 2;
        }
        else if ( s.equals( "true" ) )
        {
            configMapCharacterSetDefault = 1;
            mapCharacterSet= true;
        }
        else if ( s.equals( "false" ) )
        {
            configMapCharacterSetDefault = 0;
            mapCharacterSet= false;
        }
        else
        {
            traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL,
                    "open-getConfigurationStrings(): key 'mapCharacterSetDefault' " +
                    "illegal value '" + s + "'; (\"true\", \"false\" or not present is allowed)." )
                    );
        }
        if (logger.isDebugEnabled()){
            s = "not set";
            if ( configMapCharacterSetDefault == 1 )
                s = "true";
            if ( configMapCharacterSetDefault == 0 )
                s = "false";
      trace_User_Method(
                    " config parameter 'mapCharacterSetDefault' is " + s );
        }

        // characterSetDefault may be decimal or "0x"-prefixed, so "0x352" means 850. The value is
        // stored at once, but only checked against the supported sets when setDeviceEnabled passes
        // it to setCharacterSet.
        s = serviceConfiguration.getValue("characterSetDefault");
        if ( s == null )
        {
            configCharacterSetDefault = -1;
        }
        else
        {
            configCharacterSetDefault = string2Int( s, -1 );
            // 0 passes here, but setDeviceEnabled applies the default only when it is above 0.
            if (configCharacterSetDefault >= 0)
            {
                characterSet = configCharacterSetDefault;
            }
            else
            {
                traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                        "open-getConfigurationStrings(): key 'characterSetDefault' " +
                        "illegal value '" + s + "'; (valid numbers are only allowed)."));
            }
        }

        if (logger.isDebugEnabled()) {
            s = "not set";
      if ( configCharacterSetDefault > 0 )
      {
                s = "" + configCharacterSetDefault;
      }
      trace_User_Method(
                    " config parameter 'characterSetDefault' is " + s );
        }


        setupPhysicalNames();

      if (debug){
        System.out.println( "getConfigurationStrings(): getCIMData="+getCIMData+
               ", deviceRows="+deviceRows+", deviceColumns="+deviceColumns+
         ", integratedDisplay="+ integratedDisplay );
        }
     }


    /**
     * Turns a property name and numeric value into its JavaPOS constant name for trace texts;
     * unknown error codes give "unknown error code", and any other unmatched pair gives the number
     * as text.
     */
    private String getStringDescription (final String property,final int value) {
         if ( ( property.compareTo("capPowerReporting") == 0 )&&(value==0 ) ) {
             return "JPOS_PR_NONE";
             }
         if ( ( property.compareTo("capPowerReporting") == 0 )&&(value==1 ) ) {
             return "JPOS_PR_STANDARD";
             }
         if ( ( property.compareTo("capPowerReporting") == 0 )&&(value==2 ) ) {
             return "JPOS_PR_ADVANCED";
             }
         if ( ( property.compareTo("powerNotify") == 0 )&&(value==0 ) ) {
             return "JPOS_PN_DISABLED";
             }
         if ( ( property.compareTo("powerNotify") == 0 )&&(value==1 ) ) {
             return "JPOS_PN_ENABLED";
             }
         if ( ( property.compareTo("powerState") == 0 )&&(value==2000 ) ) {
             return "JPOS_PS_UNKNOWN";
             }
         if ( ( property.compareTo("powerState") == 0 )&&(value==2001 ) ) {
             return "JPOS_PS_ONLINE";
             }
         if ( ( property.compareTo("powerState") == 0 )&&(value==2002 ) ) {
             return "JPOS_PS_OFF";
             }
         if ( ( property.compareTo("powerState") == 0 )&&(value==2003 ) ) {
             return "JPOS_PS_OFFLINE";
             }
         if ( ( property.compareTo("powerState") == 0 )&&(value==2004 ) ) {
             return "JPOS_PS_OFF_OFFLINE";
             }
         if ( ( property.compareTo("state") == 0 )&&(value==1 ) ) {
             return "JPOS_S_CLOSED";
             }
         if ( ( property.compareTo("state") == 0 )&&(value==2 ) ) {
             return "JPOS_S_IDLE";
             }
         if ( ( property.compareTo("state") == 0 )&&(value==3 ) ) {
             return "JPOS_S_BUSY";
             }
         if ( ( property.compareTo("state") == 0 )&&(value==4 ) ) {
             return "JPOS_S_ERROR";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==0 ) ) {
             return "JPOS_SUCCESS";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==101 ) ) {
             return "JPOS_E_CLOSED";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==102 ) ) {
             return "JPOS_E_CLAIMED";
            }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==103 ) ) {
             return "JPOS_E_NOTCLAIMED";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==104 ) ) {
             return "JPOS_E_NOSERVICE";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==105 ) ) {
             return "JPOS_E_DISABLED";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==106 ) ) {
             return "JPOS_E_ILLEGAL";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==107 ) ) {
             return "JPOS_E_NOHARDWARE";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==108 ) ) {
             return "JPOS_E_OFFLINE";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==109 ) ) {
             return "JPOS_E_NOEXIST";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==110 ) ) {
             return "JPOS_E_EXISTS";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==111 ) ) {
             return "JPOS_E_FAILURE";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==112 ) ) {
             return "JPOS_E_TIMEOUT";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==113 ) ) {
             return "JPOS_E_BUSY";
             }
         if ( ( property.compareTo("Jpos_errorCode") == 0 )&&(value==114 ) ) {
             return "JPOS_E_EXTENDED";
             }
         if ( property.compareTo("Jpos_errorCode") == 0 ) {
             return "unknown error code";
             }
         if ( ( property.compareTo("checkHealth") == 0 )&&(value==1 ) ) {
             return "JPOS_CH_INTERNAL";
             }
         if ( ( property.compareTo("checkHealth") == 0 )&&(value==2 ) ) {
             return "JPOS_CH_EXTERNAL";
             }
         if ( ( property.compareTo("checkHealth") == 0 )&&(value==3 ) ) {
             return "JPOS_CH_INTERACTIVE";
             }
         return ""+value + "";
      }

    /**
     * Method traces go to debug level only.
     */
    public void trace_User_Method( String text )
    {
        logger.debug( text );
    }

    /**
     * Exception traces go to error level and, with debug on, also to the console.
     */
    public void trace_User_Exception( String text )
    {
        logger.error( text );
        if ( debug )
        {
            System.out.println( text );
        }
    }

    /**
     * Logs with the decoded error code, records a CIM monitoring entry when active, and rethrows
     * the same exception object.
     */
    public void traceAndThrowJposException( JposException je ) throws JposException
    {
        trace_User_Exception( "throws JposException(errorCode = " + je.getErrorCode() + " = "
                              + getStringDescription( "Jpos_errorCode", je.getErrorCode() ) + ", errorCodeExtended = "
                              + je.getErrorCodeExtended() + ",Msg=" + je.getMessage() + ")" );
        if ( getCIMData == true && jcim != null )
        {
            jcim.addMonitoringEntry( 3, je.getErrorCode(), je.getErrorCodeExtended(), "Exception", je.getMessage() );
        }
        throw je;
    }

    /**
     * Unlike traceAndThrowJposException, this throws a new exception that keeps both error codes
     * and prefixes the message with "DCAL error:" and addText.
     */
    protected void traceAndThrowExceptionFromDCAL( JposException je, String addText ) throws JposException
    {
        trace_User_Exception( "throws JposException(errorCode = " + je.getErrorCode() + " = "
                              + getStringDescription( "Jpos_errorCode", je.getErrorCode() ) + ", errorCodeExtended = "
                              + je.getErrorCodeExtended() + ",Msg=DCAL error:" + addText + ":" + je.getMessage() + ")" );
        if ( getCIMData == true && jcim != null )
        {
            jcim.addMonitoringEntry( 4, je.getErrorCode(), je.getErrorCodeExtended(), "dcal-exception thrown",
                                     "DCAL error:" + addText + ":" + je.getMessage() );
        }
        throw new JposException( je.getErrorCode(), je.getErrorCodeExtended(),
                                 "DCAL error:" + addText + ":" + je.getMessage() );
    }

     /**
      * Runs the same configuration query as checkHealth but stores the parsed fields as CIM
      * inventory; it does nothing when CIM is off, and failures only add monitoring entries.
      */
     private void getStaticDMIInfo() {
        trace_User_Method("getStaticDMIInfo()");
        if ((getCIMData == true) && (jcim != null)) {


            byte[] b= new byte[20];
            int ret= 0;

            String s;
            // Same gate as checkHealth: a modular display without read support records a
            // monitoring entry and returns.
            if (integratedDisplay == false) {
                if (!isReadDataPossible()) {
                    trace_User_Exception("internal test for LineDisplay: not supported (connected as sub device)");
                    jcim.addMonitoringEntry(1, 106, 0,
                                                "some dmi info could not be retrieved since the LineDisplay is connected as sub device", "");
                    return;
                }

                try {
                    ret = dcal.read(b, 0, b.length, 10);
                }
                catch (final JposException je) {}
            }

            try {
                if (integratedDisplay == false) {
                    trace_User_Method("writeRead data from display (dcal)");
                    int retCount = 0;
                    // Same request and reply loop as checkHealth, including the limit of seven
                    // empty reads.
                    ret = dcal.writeRead("\033[0c".getBytes(), 0, 4, b, 0, b.length, 500);
                    if (ret < b.length) {
                        while (true) {
                            s = new String(b, 0, ret);
                            if (s.indexOf("c") > 0) {
                                break;
                            }
                            final int offs = ret;
                            try {
                                if ((b.length - offs) > 0)
                                {
                                    final int ret0 = dcal.read(b, offs, b.length - offs, 1000);
                                    if ((ret0 <= 0) && (retCount++ > 5)) {
                                        throw new JposException(JPOS_E_ILLEGAL, "no data");
                                    }
                                    ret += ret0;
                                } else
                                    break;
                            }
                            catch (final JposException je) {
                                break;
                            }
                        }
                    }
                } else {
                    // Unlike checkHealth, this path uses only the directIO-supplied scale, with no
                    // fallback to the static reference.
                    final int[] byteParams = new int[10];
                    trace_User_Method("getStaticDMIInfo(): write data to display (scale directIO) and get response");
                    if (sc == null) {
                        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "no connection to integrated display !"));
                    }

                    byteParams[0] = 0;
                    byteParams[1] = 4;
                    byteParams[2] = 1000;

                    b = "\033[0c".getBytes();
                    sc.directIO(30, byteParams, b);
                    if (byteParams[5] != 1) {
                        throw new JposException(JPOS_E_ILLEGAL, "no data");
                    }
                }

                s = new String(b, 0, ret);
                // Same field parsing as checkHealth: skip three characters, then split on ';' with
                // 'c' ending the last field.
                if (ret > 3) {
                    s = s.substring(3);

                    String[] Pn = new String[5];
                    for (int i = 0; i < Pn.length; i++) {
                        Pn[i] = null;
                        int pos = s.indexOf(';', 0);
                        if (pos < 0) pos = s.indexOf('c', 0);
                        if (pos > 0) {
                            Pn[i] = s.substring(0, pos);
                            s = s.substring(pos + 1);
                        }
                    }
                    if (Pn.length >= 5) {
                        // The size entry is columns x rows, built from the fifth and fourth
                        // fields.
                        jcim.setInventoryEntry("LINEDISPLAY_SIZE", Pn[4]+"x"+Pn[3]);
                        jcim.setInventoryEntry("DEVICE_CONFIGURATION", "PROM version="+Pn[1]+";Characterset (indx, 2=modified)="+Pn[2]);
                        jcim.setInventoryEntry("LINEDISPLAY_CP",""+ characterSet);
                        jcim.updateInventoryEntries();
                    }
                }
            }
            catch (final JposException je) {
                trace_User_Exception("getStaticDMIInfo(): internal test for LineDisplay: fault; no configuration read possible");
                trace_User_Exception("getStaticDMIInfo(): error: Linedisplay: msg = " + je.getMessage());
                jcim.addMonitoringEntry(3, je.getErrorCode(), je.getErrorCodeExtended(),
                                            "internal test for LineDisplay: fault; no configuration read possible",
                                            je.getMessage()
                                        );
            }

        }
        trace_User_Method("getStaticDMIInfo() returns.");
    }

}
