package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.CommException;

import jpos.JposConst;
import jpos.JposException;

public class SimpleTCPIPDevice  extends SharedCommDevice  implements Runnable
{
  public static final String SVN_REVISION = "$Revision: 3920 $";  // Revision of last commit
  public static final String SVN_DATE = "$LastChangedDate:: 2010-10-12 17:31:53#$"; // Date of last commit

  /**
   * Volatile because the async thread reads it while close() and release() set it to null.
   */
  volatile TCPComm COM                = null;
  /**
   * Counts successful enable() calls. Lines and the thread are touched only on the 0→1 and 1→0
   * transitions.
   */
  private int     enableRef           = 0;
  private boolean restoreError        = false;
  private boolean notInMethodRelease  = true;
  /**
   * Copied from getFlowControlAdditions(). write() waits for CTS when this is 256 and for DSR when
   * it is 512.
   */
  protected  int  checkCTSDSR            = 0; // 0, 256 (check CTS) or 512 (check DSR)

  private String deviceServiceClassName = "";       // set from reg entry serviceClass
  
  /**
   * Host and port string handed to TCPComm. It is replaced by the "simulatorHostname" entry when
   * that entry is present.
   */
  private  String conf_Hostname   = "localhost:32000";
  
  /**
   * Creates a TCP/IP connected device for SharedCommManager.
   * The host name is retrieved from the registry entry "simulatorHostname".
   *
   * @param theName name of the uses entry device which is using this manager.
   * @param regEntries registry entries
   *
   * @exception JposException if the device is not available
   */
  public SimpleTCPIPDevice(String theName, OSServiceConfiguration regEntries) throws JposException
  {
    super(theName, regEntries);

    deviceServiceClassName = ((OSServiceConfiguration)regEntries).getValue("serviceClass");
    // Kept non-null because it is searched with indexOf for the keylock class in claim() and
    // enable().
    if(deviceServiceClassName == null)
      deviceServiceClassName = "";

    if(debug)
      System.out.println(this.getClass().getName() + ": Device Service Class is:" + deviceServiceClassName);
    
    String s = ((OSServiceConfiguration)regEntries).getValue("simulatorHostname");
    if (s != null) {
    	this.conf_Hostname = s;
    }
    if(debug)
        System.out.println(this.getClass().getName() + ": hostname is:" + this.conf_Hostname);
  }



  /**
   * Closes the connection.
   * If this is still claimed or enabled it will be disabled and released first.
   *
   * @exception JposException in case of error
   */
  public void close()  throws JposException
  {
    if (debug) System.out.println( "SimpleCommDevice.close() called, openRef=" + getOpenRef() + "." );

    if (isOpened() == false)
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + "is closed." );

    // First disable the device, if not in shared mode only:
    if (!isShared && isEnabled())
    {
      try {
        disable();
      } catch (JposException je) {}
    }

    // release the device, if not in shared mode only:
    if (!isShared && isClaimed())
    {
      try {
          release();
      } catch (JposException je) {}
    }

    // now we have released, but we may still hold the comport's 'close reference':
    if (getOpenRef() == 1  &&  COM != null  &&  COM.getIsOpened())
    {
      try {
    	 COM.close();
        COM = null;
      }
      catch (CommException ce) {}
    }

    // final remove the open reference counter of this application:
    removeRef();
  }



  /**
   * Claims the com port, incrementing the use counter.
   *
   * @exception JposException in case of error: port not exists or timeout waiting for release by
   * another application.
   */
  public void claim() throws JposException
  {
    claim(0);
  }



  /**
   * Claims the com port, incrementing the use counter.
   *
   * @param  timeOut timeout in ms
   * @exception JposException in case of error: port not exists or timeout waiting for release by another application.
   */
  public void claim(int timeOut) throws JposException
  {
    if (debug) System.out.println( "SimpleCommDevice.claim(" + timeOut + ") called." );

    // Are we opened?
    if (isOpened() == false)
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + "is closed." );

    // the following may happen if the 'Claim' is called inside an 'Enable' statement:
    if (!isShared && isClaimed())
      return;

    // test whether this is the first connection:
    if (isClaimed() == false)
    {
      // Now open the port:

      try {
        // A timeout of 0 is never passed to TCPComm.
        if(timeOut == 0)
          timeOut = 1;  // a timeout of 0 is replaced by 1 ms


        // A new connection is made only on the first claim. Later claims in shared mode just
        // increment the counter.
        COM = new TCPComm(conf_Hostname, timeOut, "WN-JavaPOS-SimpleCommDevice");
        COM.open();

        //-----------------------------------------------
        // Special handling for the Electronic Keylock:
        if( deviceServiceClassName.indexOf("jpos17.WNElectronicKeylock") >= 0)
        {
          // Setting restoreError first makes clearError() actually send a clear to the new keylock
          // connection.
          restoreError = true;
          clearError();
        }
        //-----------------------------------------------


        // if port was switched not already to a given baudrate, do it now:
        if (!getAutoBaudrate() && !getFixedBaudrate() && !getAutoParity() && !getFixedParity())
        {
          // Port parameters are applied here only when no automatic or fixed baudrate or parity
          // handling is configured. checkCTSDSR then takes the configured CTS/DSR write check.
          COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), getFlowControl());
          checkCTSDSR = getFlowControlAdditions();
        }
      }
      catch (CommException ce)
      {
        // make sure to reset shared mode:
        sharedFlag = 0;

        // If the port was already opened. then close it here!
        if (COM != null)
        {
          // On any open failure the half-opened connection is dropped, so COM is null again before
          // the exception is thrown.
          try {
            COM.close();
            COM = null;
          }
          catch (CommException ce2) {}
        }

        // Throw a jpos exception with the error code:
        if (ce.getErrorCode() == 5)
        {
          // The packed extended code keeps the CommException code in the low 16 bits and the
          // native code in the high 16 bits. Example: code 5 with native 2 gives 5 | (2 << 16) =
          // 131077. Code 5 on open maps to JPOS_E_TIMEOUT, and every other code maps to
          // JPOS_E_ILLEGAL.
          throw new JposException(JposConst.JPOS_E_TIMEOUT, ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                  " error: cannot open physically port, '" + getPortNameCOM() + "':" + ce.getMessage());
        } else {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                  " error: cannot open physically port, '" + getPortNameCOM() + "':" + ce.getMessage());
        }
      }

      if (getAsyncThread())
      {
        if (debug) System.out.println( "SimpleCommDevice.claim(): starting async thread" );

        // start the reading thread:
        letAsyncThreadWait = true;
        if (debug) System.out.println( "SimpleCommDevice.claim(): letAsyncThreadWait=" + letAsyncThreadWait );
        // The thread starts out parked. It only begins delivering data after enable().
        finishAsyncThread  = false;

        // A restart of a thread is not possible in Java, so we will only start it once:
        if (asyncThreadWasStarted == false)
        {
          asyncThread = new Thread(this);
          asyncThread.setName("WNSimpleCommDevice");
          asyncThread.start();
          asyncThreadWasStarted = true;
        }

        // Note: The reading enable will be via 'enable' call, not during 'claim' or 'open'...
      }
    }

    // increment the ref counter for this process
    incrementClaimRef();
  }


  /**
   * Decrements the process's claim reference counter and closes the port
   * when the last claim reference is released. If not shared and enabled, the port is disabled first.
   *
   * @exception JposException in case of error
   */
  public void release() throws JposException
  {
    if (debug) System.out.println( "SimpleCommDevice.release() called." );

    // Are we opened?
    if (isOpened() == false)
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + " is closed." );
    if (isClaimed() == false)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: for port " + getPortNameCOM() + " is not claimed." );

    // suppress error events of the async thread while releasing:
    notInMethodRelease = false;

    // First disable the device, if not in shared mode only:
    if (!isShared && isEnabled())
    {
      try {
        disable();
      } catch (JposException je) {}
    }

    // shut down the com port only once:
    if (getClaimRef() == 1)
    {
      try {
        if (debug) System.out.println( "SimpleCommDevice.release() : closing COM port." );
        // The port is closed before the thread is stopped. A read error the thread gets from the
        // closing port is not reported, because notInMethodRelease is false during release.
        COM.close();
        COM = null;
      } catch (CommException ce) {
        // Re-allow error events before throwing. Otherwise they would stay suppressed. In this
        // path the claim counter is not decremented.
        notInMethodRelease = true;
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                " error: cannot close physically port + '" + getPortNameCOM() + "'." );
      }

      // close the background thread:
      if (asyncThreadWasStarted)
      {
        if (debug) System.out.println( "SimpleCommDevice.release() : stopping async thread." );
        // Set finishAsyncThread before waking the thread. The thread checks it right after every
        // read and after every wait, so it leaves the loop instead of delivering data.
        finishAsyncThread  = true;
        synchronized(this)
        {
          letAsyncThreadWait = false;
          notify();                  // give signal to thread to continue...
        }
        try {
          if (debug) System.out.println( "SimpleCommDevice.release() : AsyncThread.join()." );
          // join() blocks until run() returns. If the thread is inside a read, that can take up to
          // the read timeout.
          asyncThread.join();
          if (debug) System.out.println( "SimpleCommDevice.release() : AsyncThread.join() returned." );
        }
        catch (InterruptedException ie) {}
        asyncThread = null;
      }
    }

    // reduce claim ref counter:
    if (getClaimRef() > 0)
      decrementClaimRef();

    // error events of the async thread are allowed again:
    notInMethodRelease = true;
  }



  /**
   * Perform one time initialization that must be done after a successful <code>open</code>.
   *
   * @exception JposException in case of error
   */
  public void enable() throws JposException
  {
    if (debug) System.out.println( "SimpleCommDevice.enable() called, enableRef=" + enableRef);

    // test whether this connection is opened and claimed:
    checkOpenClaimEnable(false);

    // the following may happen if the 'Enable' is called inside an 'Enable' statement:
    if (!isShared && isEnabled())
      return;

    // 1. initialize input/output lines (if this is the first enablement only):
    if (enableRef == 0)
    {
    	//-----------------------------------------------
        // Special handling for the Electronic Keylock:
        if( deviceServiceClassName.indexOf("jpos17.WNElectronicKeylock") >= 0)
        {
          // the state of the DTR and RTS lines is unknown: reset them to false ...
          try {
            // The keylock's line states are unknown on the first enable. DTR and RTS are forced
            // low, then given 200 ms before DTR is set active. Comm errors in this block are
            // ignored.
            if (COM.getDTR())
            {
              if (debug) System.out.println( "SimpleCommDevice.enable(): DTR is currently true --> set to false for first enable");
              COM.setDTR(false);
              if (debug) System.out.println( "DTR is now: " + COM.getDTR());
            }
            if (COM.getRTS())
            {
              if (debug) System.out.println( "SimpleCommDevice.enable(): RTS is currently true --> set to false for first enable");
              COM.setRTS(false);
              if (debug) System.out.println( "RTS is now: " + COM.getRTS());
            }
            try {
              Thread.sleep(200);
            } catch (InterruptedException ie) {}
          } catch (CommException ce) {}

        }
        //-----------------------------------------------

      checkSetDTR(false);
    }

    // 2. for DSR control: check DSR line
    if (getFlagDSRControl() == 0  ||  getFlagDSRControl() == 1 )
    {
      try
      {
        // DSR control flag 1 requires DSR high and flag 0 requires DSR low. Any other value skips
        // the check. The same rule is applied in write() and read().
        boolean state = COM.getDSR();
        if (debug) System.out.println( "SimpleCommDevice.enable(): getDSR()=" + state);

        // DSR state must match the expected state:
        if ( (getFlagDSRControl() ==  1  &&  state == false) ||
             (getFlagDSRControl() ==  0  &&  state == true )    )
        {
          throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
        }
      } catch (CommException ce) {
        // Failure to read DSR leaves enableRef unchanged. The device stays disabled and the next
        // I/O call clears the error.
        restoreError = true;
        sharedFlag = 0;
        throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                " enable(): cannot get DSR line at port+ '" + getPortNameCOM() + "':" + ce.getMessage());
      }
    }

    if (enableRef == 0)
    {
      // 3. eventually:  enable RTS in negative logic:
      try      { checkSetRTS(false); }
      catch (JposException je1)
      {
        // RTS could not be activated, so DTR is returned to its inactive state. enableRef is not
        // incremented because the exception propagates.
        try      { checkSetDTR(true); } // if 1st call failed, reset DTR
        catch (JposException je2) {}
      }
    }

    // 4. if async mode: wake up the thread for input handling
    if (enableRef == 0  &&  getAsyncThread())
    {
      if (debug) System.out.println( "SimpleCommDevice.enable(): letAsyncThreadWait=false" );
      synchronized(this)
      {
        // Only the first enable wakes the thread. The thread was started with letAsyncThreadWait
        // true in claim().
        letAsyncThreadWait = false;
        notify();                  // give signal to thread
      }
    }

    // finally, increment reference counter:
    enableRef++;
  }


  /**
   * Perform one time initialization that must be done before a <code>close</code>.
   * (if you insist to release while enabled)
   *
   * @exception JposException in case of error
   */
  public void disable() throws JposException
  {
    if (debug) System.out.println( "SimpleCommDevice.disable() called, enableRef=" + enableRef);

    // test whether this connection is opened and claimed:
    checkOpenClaimEnable(false);

    // the following may happen if the 'Disable' is called while not enabled:
    if ( !isShared && !isEnabled())
      return;

    // ready: previous disable() call has already handled this control
    if (enableRef == 0)
      return;

    // last enable reference: switch off:
    if (enableRef == 1)
    {
      // 1. disable RTS (negative logic):
      checkSetRTS(true);

      // 2. disable DTR line (active low):
      try      { checkSetDTR(true); }
      catch (JposException je1)
      {
        // DTR could not be deactivated, so RTS is set active again and both lines are left active
        // together.
        try      { checkSetRTS(false); } // if 2nd disable failed, enable RTS again
        catch (JposException je2) {}
      }

      // 3. if async mode: set flag to halt the thread input handling
      if (getAsyncThread())
      {
        // No notify is needed here. The thread checks this flag under the monitor and parks at its
        // next wait point.
        letAsyncThreadWait = true;
      }
    }

    // decrement reference counter:
    if (enableRef > 0)
      enableRef--;
  }

  /**
   * Returns true when one of the owning applications/controls has called Enable with success.
   *
   * @return true while there are more successful enable calls than disable calls
   */
  public boolean isEnabled()
  {
    return (enableRef > 0);
  }


  /**
   * Writes data to com port.
   *
   * Before writing the method checks the following device states according the configuration:
   * <li> DSR (according to "FlagDSRcontrol" flag)
   * <li> CTS (according to "FlowControl" code)
   * <li> DSR (according to "FlowControl" code)
   * The CTS/DSR checks will time out when the requested timeOut time is exceeded.
   *
   * In case of a write error after the write has begun, the written data is undefined.
   * No re-write of the data is performed here.
   *
   * @param message the data
   * @param offset start of the data
   * @param bytes  bytes to write
   * @param timeOut time out time in ms
   *
   * @return true, if full write of data succeeded
   * @exception JposException in case of timeout or error, enable/disable problems.
   */
  public boolean write(byte []message, int offset, int bytes, int timeOut) throws JposException
  {
    // A blockSize of 0 or less means the whole buffer goes out in one write call (B.1).
    int blockSize = getOutputLength();
    int localOffset = 0;

    if (debug) System.out.println( "" + System.currentTimeMillis() + "SimpleCommDevice:write entry"  );

    // test whether this connection is opened, claimed and enabled:
    boolean retValue = true;
    checkOpenClaimEnable(true);

    try {
      if (restoreError)
      {
        if (debug) System.out.println( "SimpleCommDevice:clearError()" );
        clearError();
      }

      // A. Output controlled by DSR lines and flags:

      while(true)
      {
           // A.1 check DSR according to the DSR control flag:
           if (getFlagDSRControl() == 0  ||  getFlagDSRControl() == 1 )
           {
               boolean state = COM.getDSR();
               if (debug) System.out.println( "\t" + System.currentTimeMillis() + " SimpleCommDevice.write():.DSR is " + state);
               // if the current DSR state is not matching to expected state, we have
               // a device error and not a timeout, so don't wait for timeout:
               if ( (getFlagDSRControl() ==  1  &&  state == false) || (getFlagDSRControl() ==  0  &&  state == true) )
               {
                   throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
               }
           }

           // A.2 wait up to timeOut ms for CTS/DSR to become high:
           if (checkCTSDSR != 0)
           {
               // Polls the line every 10 ms until the deadline. With timeOut 0 the line is checked
               // about once. A timeout is detected only by comparing the clock after the loop.
               long endTime = System.currentTimeMillis() + timeOut;
               String s = "";
               while ( endTime >= System.currentTimeMillis() )
               {

                   boolean doWait = false;
                   // Only 256 (CTS) and 512 (DSR) are polled. Any other non-zero value makes
                   // doWait false, and the loop ends at once.
                   if (checkCTSDSR == 256)
                   {
                     if (debug) System.out.println( "\t" + System.currentTimeMillis() + " SimpleCommDevice:.check CTS()..."  );
                     s = "CTS";
                     doWait = ! COM.getCTS();
                   }
                   else
                     if (checkCTSDSR == 512)
                     {
                       if (debug) System.out.println( "\t" + System.currentTimeMillis() + " SimpleCommDevice:.check DSR()..."  );
                       s = "DSR";
                       doWait = !COM.getDSR();
                     }
                   if (!doWait)
                     break;
                   try {
                     Thread.sleep(10);
                   } catch (InterruptedException ie) {}
               }

               // handle time out situation
               if ( endTime < System.currentTimeMillis() )
                    throw new JposException(JposConst.JPOS_E_TIMEOUT, 0,
                                                    " error: write timeout for port '" + getPortNameCOM() + "' : " + s + " is low");
           }

           // B. Now that write control is ok, send the buffer...
           // B.1 processed in one bulk of data:
           if (blockSize <= 0)
           {
             if (debug) System.out.println( "\t" + System.currentTimeMillis() + " SimpleCommDevice.write " +  bytes + " bytes" );
             int ret = COM.write(message, offset, bytes, timeOut);
             if (ret != bytes)
                 retValue = false;
             break;
           }

           // B.2 if rest is smaller than one block:
           if ((bytes-localOffset) <= blockSize)
           {
             if (debug) System.out.println( "\t" + System.currentTimeMillis() + " SimpleCommDevice.write " + (bytes-localOffset) +  " bytes" );

             int ret = COM.write(message, offset + localOffset, bytes-localOffset, timeOut);
             if (ret != bytes-localOffset)
                 retValue = false;
             break;
           }

           // B.3 large amounts: send data bulks...
           if (debug) System.out.println( "\t" + System.currentTimeMillis() + " SimpleCommDevice.write " +  blockSize +  " bytes" );
           // Sends the data in chunks of blockSize, with the DSR and CTS/DSR checks repeated
           // before each chunk. The timeout applies to each chunk separately. Example: 120 bytes
           // with blockSize 50 are sent as 50, 50, then 20. A short chunk stops the loop and
           // returns false.
           int ret = COM.write(message, offset+localOffset, blockSize, timeOut);
           if (ret != blockSize)
           {
             retValue = false;
             break;
           }

           localOffset += blockSize;
      }
    }
    catch (CommException ce) {

      // restoreError makes the next I/O call run clearError() first. sharedFlag 0 ends shared mode
      // after the error.
      restoreError = true;
      sharedFlag = 0;  // finish shared mode
      if (debug) System.out.println( "\t SimpleCommDevice.write ERROR , JposException"  );

      // Code 11 maps to JPOS_E_FAILURE. Every other CommException code is reported as
      // JPOS_E_TIMEOUT.
      if (ce.getErrorCode() == 11)
        throw new JposException(JposConst.JPOS_E_FAILURE, (ce.getErrorCode() & 0xFFFF) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                " error: write error for port '" + getPortNameCOM() + "' :" + ce.getMessage());
      else
        throw new JposException(JposConst.JPOS_E_TIMEOUT, (ce.getErrorCode()& 0xFFFF) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                " error: write timeout for port '" + getPortNameCOM() + "' :" + ce.getMessage());
    }

    if (debug) System.out.println( "\t" + System.currentTimeMillis() + " SimpleCommDevice.write  returns " + retValue  );
    return retValue;
  }

  /**
   * Reads data from com port.
   *
   * Before calling, please make sure that the input line's flow control and input are ready for reading, by calling 'enable()'
   *
   * @param buffer data received
   * @param offset start of the data in the buffer
   * @param maxBytes maximum number of bytes to read
   * @param timeOut timeout in ms
   *
   * @return number of bytes received
   * @exception JposException in case of error or time-out
   */
  public int read(byte []buffer, int offset, int maxBytes, int timeOut) throws JposException
  {
    int ret = 0;

    // test whether this connection is opened, claimed and enabled:
    checkOpenClaimEnable(true);

    // While the async thread exists it is the only reader of COM. A second reader here would take
    // data meant for fireInputAvailable.
    if (asyncThreadWasStarted)
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              "SimpleCommDevice: PROGRAMMING ERROR: read() called for port " + getPortNameCOM() + " although async thread is running" );

    if (restoreError)
      clearError();
    try
    {
       // for DSR control: check DSR line
      if (getFlagDSRControl() == 0  ||  getFlagDSRControl() == 1 )
      {
          boolean state = COM.getDSR();
          // if the current DSR state is not matching to expected state, we have
          // a device error and not a timeout, so don't wait for timeout:
          if ( (getFlagDSRControl() ==  1  &&  state == false) ||
               (getFlagDSRControl() ==  0  &&  state == true)    )
          {
              throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
          }
      }

      // now read the data:
      ret = COM.read(buffer, offset, maxBytes, timeOut);
 } catch (CommException ce) {
      sharedFlag = 0;  // in case we were in shared mode -> finish shared mode
      restoreError = true;
      if (ce.getErrorCode() == 11)
          throw new JposException(JposConst.JPOS_E_FAILURE,
                                  (ce.getErrorCode() & 0xFFFF) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                  " read(): error in read+ '" + getPortNameCOM() + "':" + ce.getMessage());
      else
          throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                  (ce.getErrorCode() & 0xFFFF) |  ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                  " read(): timout error in read+ '" + getPortNameCOM() + "':" + ce.getMessage());
 }
    return ret;
}

  /**
   * Writes data to com port and waits for reply.
   * Before writing the method checks the following device states according the configuration:
   * <li> DSR   (according to "FlagDSRcontrol" flag)
   * <li> CTS/DSR (according to "FlowControl" code)
   *
   * In case of a write error after the write has begun,
   * the written buffer is undefined.
   * No re-write of the data is performed here.
   *
   * @param data the data
   * @param dataOffset start of the data
   * @param bytes  bytes to send
   *
   * @param buffer data received
   * @param bufferOffset start of the data in the buffer
   * @param maxBytes maximum number of bytes to read
   *
   * @param timeOut timeout in ms for writing and for reading
   *
   * @return number of bytes received
   *
   * @exception JposException in case of write/read timeout or error, enable/disable problems
   */
  public int writeRead(byte []data, int dataOffset, int bytes,
                       byte []buffer, int bufferOffset, int maxBytes, int timeOut)
    throws JposException
  {
    int ret = 0;

    // test whether this connection is opened, claimed and enabled:
    checkOpenClaimEnable(true);

    if (asyncThreadWasStarted)
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              "SimpleCommDevice: PROGRAMMING ERROR: readWrite() called for port " + getPortNameCOM() + " although async thread is running" );

    if (restoreError)
      clearError();

    // call write with built in writing control:
    try {
      // A partial write (write() returning false) is reported as JPOS_E_FAILURE. Any exception
      // here, including state-check failures, also sets restoreError and ends shared mode.
      if (!write(data, dataOffset, bytes, timeOut))
        throw new JposException(JposConst.JPOS_E_FAILURE,
                                "SimpleCommDevice: readWrite() cannot write data on port " + getPortNameCOM());
      // now read the data:
      ret = this.read(buffer, bufferOffset, maxBytes, timeOut);
    }
    catch (JposException je)
    {
      sharedFlag = 0;  // finish shared mode
      restoreError = true;
      throw je;
    }

    return ret;
  }


  /**
   * Flushes the input. In synchronous mode this reads from input with a 1000 ms timeout
   * until no more data arrives; in async mode it waits for the reading thread.
   *
   * @param timeOut: timeout in ms waiting for the reading thread
   * @exception JposException in case of any error
   */
  public void flush(int timeOut) throws JposException
  {
    boolean IsToBeEnabled = false;

    if (debug) System.out.println( "SimpleCommDevice.flush(" + timeOut + ") called." );

    // Are we opened?
    if ( getOpenRef() == 0)
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: flush() for port " + getPortNameCOM() + " is closed." );

    // Are we claimed?
    if (getClaimRef() == 0)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDevice: flush()  for port " + getPortNameCOM() + " is not claimed." );

    // a hint for the thread to discard received data during this flush call.
    masterThreadIsInFlush = true;
    if (debug) System.out.println( "SimpleCommDevice.flush():masterThreadIsInFlush =true" );

    // clear error to allow operation
    clearError();

    // Are we enabled?
    // If not and if in async mode, now the thread is enabled to flush.
    if (!isEnabled())
    {
      IsToBeEnabled = true;
      // Enabling is needed so that in async mode the thread is running and can signal. Failures
      // are ignored, and the device is disabled again below only if this call enabled it.
      try { enable(); } catch (JposException je) {}
    }

    // now flush the streams:
    if (!asyncThreadWasStarted)
    {
      // in synch mode, read until time out...
      int readData = 0;

      // Synchronous mode drains the input with 1000 ms reads into inputData. It stops at the first
      // read that returns 0 bytes or throws.
      do {
        try {
          readData = COM.read(inputData, 0, inputData.length, 1000);
        }
       catch (CommException ce) {
          // typically timeout
          break;
       }
      } while (readData != 0);
    }
    else
    {
      // Returns when the thread signals or after timeOut ms. A timeOut of 0 makes Object.wait wait
      // without limit.
      synchronized(syncMasterThreadIsInFlush)
      {
        try {
          syncMasterThreadIsInFlush.wait(timeOut);
        } catch (Exception e) {}
      }
    }

    // if the call above has enabled the device, disable it again...
    if (IsToBeEnabled)
    {
      try { disable(); } catch (JposException je) {}
    }

    // the worker thread may deliver data again from now on:
    masterThreadIsInFlush = false;
    if (debug) System.out.println( "SimpleCommDevice.flush():masterThreadIsInFlush =false" );
  }


  /**
   * Returns description of this managed device.
   *
   * @param descriptionNr the following parts can be queried by number:
   * <li><b>0: </b>device description
   * <li><b>1: </b>physical connection description
   *
   * @return Description string of device connector in requested format
   */
  public String getDescription(int descriptionNr)
  {
    if (descriptionNr == 0)
    {
      StringBuffer pp = new StringBuffer(getPortNameCOM());

      // baudrate:
      if (getBaudrate() < 0)
        pp.append(",?");
      else
        pp.append("," + getBaudrate());

      // Parity:
      if (getParity() == 1)
        pp.append(",N");
      else if (getParity() == 3)
        pp.append(",E");
      else if (getParity() == 2)
        pp.append(",O");
      else
        pp.append(",?");

      // bits:
      pp.append("," + getBits());

      // stopbits:
      pp.append("," + getStopbits());

      // flowcontrol:
      pp.append(",");

      // The CTS/DSR line-check suffixes appear only when flow control is 0, which matches "ctsl"
      // and "dsrl" translating to 0. Example result: "<port>,9600,N,8,1,CiCo" for "cts" (1|2).
      if (getFlowControl() == 0)
      {
        if (getFlowControlAdditions() ==  256)
          pp.append("Col");
        else if (getFlowControlAdditions() ==  512)
          pp.append("Dol");
        else
          pp.append("n");
      }

      // The bits match translateFlowControl: 1 cts-in, 2 cts-out, 4 xon-in, 8 xon-out. So "cts"
      // (3) prints CiCo and "xon" (12) prints XiXo.
      if ( (getFlowControl() & 1) != 0)
        pp.append("Ci");

      if ( (getFlowControl() & 2) != 0)
        pp.append("Co");

      if ( (getFlowControl() & 4) != 0)
        pp.append("Xi");

      if ( (getFlowControl() & 8) != 0)
        pp.append("Xo");

      return "entry '" + getUsesName() + "', serial port (" + pp + ")";
    }
    else
      if(descriptionNr == 1)
        return getPortNameCOM();
      else
        return "";
  }



  /**
   * If COM.clearError() throws, restoreError stays true and the clear is retried before the next
   * I/O. If COM is null, the flag is cleared without any call.
   */
  private void clearError()
  {
    if (restoreError == false)
      return;

    try {
      if (debug) System.out.println( "SimpleCommDevice: clearError() executed" );
      if (COM != null)
        COM.clearError();
     restoreError = false;
    } catch (CommException ce) {}

}

  /**
   * Internal function to evaluate current state of claim and open.
   * @param QueryEnabledAlso if set the state enable is evaluated too
   *
   * @exception JposException if not opened, not claimed or (if queried) not enabled
   */
  private void checkOpenClaimEnable(boolean QueryEnabledAlso)
    throws JposException
  {
    // Are we opened?
    if (getOpenRef() == 0)
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + " is closed." );

    // Are we claimed?
    if (getClaimRef() == 0)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDevice: for port " + getPortNameCOM() + " is not claimed." );

    // Are we enabled?
    if (QueryEnabledAlso  &&  enableRef == 0)
      throw new JposException(JposConst.JPOS_E_DISABLED, "SimpleCommDevice: for port " + getPortNameCOM() + " is not enabled." );
  }


  /** Handling of RTS control, throws if setting of the line fails.
   * Note that we throw also in deactivation.
   * Consider that, when this is called at activation and we throw,
   * we should call checkSetDTR(TRUE) for fail-safe disable of control.
   */
  void checkSetRTS(boolean IsNegative)
    throws JposException
  {
    // for RTS control:
    if (getFlagSetRTS() == 0  ||  getFlagSetRTS() == 1 )
    {
      boolean TheFlag;

      // Only flag values 0 and 1 act on the line; other values leave RTS untouched. Flag 1 drives
      // the line to !IsNegative and flag 0 to IsNegative. So with flag 0, activation (IsNegative
      // false) sets RTS false.
      if (getFlagSetRTS() == 1)
        if (IsNegative == false)
          TheFlag = true;
        else
          TheFlag = false;
      else
        if (IsNegative == false)
          TheFlag = false;
        else
          TheFlag = true;

    if (debug) System.out.println( "SimpleCommDevice:.setRTS(" + TheFlag + ")" );
    try {
      COM.setRTS(TheFlag);
    } catch (CommException ce) {
      restoreError = true;
      sharedFlag = 0;  // in case we were in shared mode -> finish shared mode
      throw new JposException(JposConst.JPOS_E_ILLEGAL, ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                              "SimpleCommDevice: cannot set RTS to " + TheFlag + " at port '" + getPortNameCOM() + "':" + ce.getMessage());
    }
  }
}

  /** Handling of DTR control, throws if setting fails.
   *  Consider that, when this is called at activation and we throw,
   *  we should call checkSetRTS(TRUE) for fail-safe disable of control.
   */
  void checkSetDTR(boolean IsNegative)
    throws JposException
  {
    // for DTR control:
    if (getFlagSetDTR() == 0  ||  getFlagSetDTR() == 1 )
    {
      boolean TheFlag;
      // Same mapping as checkSetRTS: flag 1 gives !IsNegative, flag 0 gives IsNegative, and any
      // other value leaves DTR unchanged.
      if (getFlagSetDTR() == 1)
        if (IsNegative == false)
          TheFlag = true;
        else
          TheFlag = false;
      else
        if (IsNegative == false)
          TheFlag = false;
        else
          TheFlag = true;

      if (debug) System.out.println( "SimpleCommDevice:.setDTR(" + TheFlag + ")" );
      try {
        COM.setDTR(TheFlag);
      } catch (CommException ce) {
        restoreError = true;
        sharedFlag = 0;  // in case we were in shared mode -> finish shared mode
        throw new JposException(JposConst.JPOS_E_ILLEGAL, ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                                "SimpleCommDevice:cannot set DTR to " + TheFlag + " at port '" + getPortNameCOM() + "':" + ce.getMessage());
      }
    }
  }

  protected int translateBits(int b)
{
  // Only 5 to 8 data bits are valid. Anything else gives -1.
  if (b == 5)  return 5;
  if (b == 6)  return 6;
  if (b == 7)  return 7;
  if (b == 8)  return 8;
  return -1;
}

  protected int translateStopBits(String stopbits)
{
   if (stopbits.equalsIgnoreCase("1"))   return 1;
   if (stopbits.equalsIgnoreCase("2"))   return 2;
   // The config string "1,5" maps to code 3. Unknown texts give -1.
   if (stopbits.equalsIgnoreCase("1,5")) return 3;
   return -1;
}

  protected int translateParity(String p)
{
   // Codes 1 none, 2 odd and 3 even are the ones getDescription() prints as N, O and E.
   if (p.equalsIgnoreCase("none")) return 1;
   if (p.equalsIgnoreCase("even")) return 3;
   if (p.equalsIgnoreCase("odd"))  return 2;
   return -1;
}

  protected int translateFlowControl(String fl)
{
  if (fl.equalsIgnoreCase("none"))   return 0;

  if (fl.equalsIgnoreCase("cts"))    return 3;

  if (fl.equalsIgnoreCase("ctsin"))  return 1;

  if (fl.equalsIgnoreCase("ctsout")) return 2;

  if (fl.equalsIgnoreCase("xon"))    return 12;

  if (fl.equalsIgnoreCase("xonin"))  return 4;

  if (fl.equalsIgnoreCase("xonout")) return 8;

  // ctsl/dsrl map to no flow control; the CTS/DSR lines are checked separately
  if (fl.equalsIgnoreCase("ctsl"))    return 0;
  if (fl.equalsIgnoreCase("dsrl"))    return 0;

  return -1;
}

  /**
   * Activation order is DTR, then port parameters with flow control, then RTS. Deactivation goes
   * RTS, DTR, then parameters with flow control 0. JposExceptions from the line helpers pass
   * through unchanged, and CommExceptions become JPOS_E_ILLEGAL.
   */
  protected void enableFlowControl(boolean flag) throws JposException
{
  if (debug)  System.out.println( "SimpleCommDevice.enableFlowControl(" + flag + ") " +
                                       "(CTS/DSR flow), FlowControl=" + getFlowControl()  +
                                               ", FlowControlAdditions" + getFlowControlAdditions());
  try {

    if (flag)
  {
      checkSetDTR(false);

      COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), getFlowControl());

      // For CTS and DSR flow control, define to check for CTS or DSR.
      checkCTSDSR = getFlowControlAdditions();

      // Default ON
      checkSetRTS(false);
  }
  else
  {
    checkSetRTS(true);
    checkSetDTR(true);

    // All controls returned to default values...
    COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), 0);
    // With checkCTSDSR 0, write() no longer waits for CTS or DSR.
    checkCTSDSR = 0;
  }
  } catch (CommException ce) {
     throw new JposException(JposConst.JPOS_E_ILLEGAL,  ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ),
                             "SimpleCommDevice.enableFlowControl(): error during setting flowcontrol '" + getPortNameCOM() + "':" + ce.getMessage());
  }
}


  private Thread       asyncThread = null;
  /**
   * 50 bytes is the largest amount one read delivers, both in run() and in the synchronous drain
   * in flush().
   */
  private volatile byte[]  inputData = new byte[50];
  private volatile int  inputDataLen = 0;
  private volatile boolean  asyncThreadWasStarted = false;
  private volatile boolean  finishAsyncThread = false;
  private volatile boolean  letAsyncThreadWait = false;
  private Object syncMasterThreadIsInFlush      = new Object();
  private boolean masterThreadIsInFlush = false;

/**
 * Read/listener thread for all received data.
 */
public void run()
{
  if (debug) System.out.println( "SimpleCommDevice.run(): started." );

  while (!finishAsyncThread)
  {
    // First read:
    if (debug) System.out.println( "SimpleCommDevice.run(): before read." );

    // blocking read until data arrives or timeout occurs
    int readData = 0;

    if (restoreError)
        clearError();
    try
    {
      // Take one local copy of the volatile COM field, because close() and release() may set it to
      // null from another thread between the null check and the read call.
      TCPComm theCOM = COM;
      if (theCOM != null)
        readData = theCOM.read(inputData, 0, inputData.length, getReadTimeout());
      else
        readData = 0;
    }
    catch (CommException ce)
    {
      // No data received: distinguish between a real error and a normal time out.
      readData = 0;
      // Error code 12 counts as an ordinary read timeout. It fires no event, does not end shared
      // mode and does not set restoreError. Any other code is treated as a real error.
      if (ce.getErrorCode() != 12)
      {
        // error -> fire error event... (if we are not in flush or release)
        sharedFlag = 0;  // abort the shared mode (from now an error has occured)
        if (debug) System.out.println( "SimpleCommDevice.run(): CommException error:" + ce.getMessage());

        // No error event is fired while flush() runs, or while release() is in progress
        // (notInMethodRelease false). In those cases the error is only remembered through
        // restoreError.
        if (!masterThreadIsInFlush)
          // fire the error to the device connector:
          if (COM != null  &&  notInMethodRelease)
          {
            fireErrorOccurred(JposConst.JPOS_E_FAILURE,
                              ( ce.getErrorCode() & 0xFFFF ) | ( (ce.getNativeErrorCode() & 0xFFFF) << 16 ), ce.getMessage() );

          }
        restoreError = true;
      } else {
        if (debug) System.out.println( "SimpleCommDevice.run(): after read COMM_E_TIMEOUT, err=" + ce.getErrorCode() + ",native err=" + ce.getNativeErrorCode() + ", msg=" + ce.getMessage());
      }
    }

    // Cross synchronize the thread in case of enter of flush():
    if (masterThreadIsInFlush)
    {
      // nothing read anymore: wake up flush(); otherwise discard the data
      if (readData == 0)
      {
        // Once the thread's read returns no data, it signals flush(), which is waiting on this
        // object. While flush is active, data that was read is dropped instead.
        synchronized(syncMasterThreadIsInFlush)
        {
          syncMasterThreadIsInFlush.notify();
        }
      }
      else
        readData = 0; // don't send anyting while flush is in process...
    }

    if (debug) System.out.println( "SimpleCommDevice.run(): after read,readData=" + readData);

    // here we enter in case of finishing async thread:
    if (finishAsyncThread)
      break;

    if (debug) System.out.println( "SimpleCommDevice.run():letAsyncThreadWait=" + letAsyncThreadWait);
    // The flag is checked inside the same monitor that enable() and release() use to clear it and
    // notify. If the flag is cleared before this block is entered, the thread does not wait, so
    // the wake-up is not lost.
    synchronized(this)
    {
      if (letAsyncThreadWait)
      {
        if (debug) System.out.println( "SimpleCommDevice.run(): 1.letAsyncThreadWait=" + letAsyncThreadWait);
        try {
          // Woken by enable() or release(). An interrupt just continues the loop.
          wait();
        } catch (InterruptedException ie) {}
      }
    }

    // here we enter in case of finishing async thread:
    if (finishAsyncThread)
      break;

    // notification could happen within a flush...
    // send received data:

    if (masterThreadIsInFlush)
      readData= 0;  // entered flush... throw all received data

    // inputData is one 50-byte array reused for every read. A listener must consume the bytes
    // before the next loop pass overwrites them.
    inputDataLen = readData;
    if (inputDataLen > 0)
    {
      if (debug) System.out.println( "SimpleCommDevice.run(): fireInputAvailable(..,inputDataLen=" + inputDataLen + ")" );
      fireInputAvailable(inputData, inputDataLen);
    }

    // Parks again after delivering if disable() ran meanwhile, so no further read starts until the
    // device is re-enabled or released.
    synchronized(this)
    {
      if (letAsyncThreadWait)
      {
        if (debug) System.out.println( "SimpleCommDevice.run(): 2.letAsyncThreadWait=" + letAsyncThreadWait);
        try {
          wait();
        } catch (InterruptedException ie) {}
      }
    }
  }
  // Reset here so that the next claim() creates and starts a new Thread. A finished Java Thread
  // cannot be restarted. release() joins the thread, so this has run by the time release()
  // returns.
  asyncThreadWasStarted = false;
  if (debug) System.out.println( "SimpleCommDevice.run(): ends." );
}


}
