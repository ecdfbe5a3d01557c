package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.CommException;

import jpos.JposConst;
import jpos.JposException;

/**
 * Class for DCAL implementation for direct access to physical serial port.
 * This Java implementation is just a wrapper for JNI jpos113base.comm.Comm.
 *
 */
public class SimpleCommDevice extends SharedCommDevice implements Runnable 
{
    /** Version of class. */
     public static final String SVN_REVISION = "$Revision: 20625 $";

     /** Date of class version. */
     public static final String SVN_DATE = "$LastChangedDate:: 2015-03-03 11:07:26#$";

    /**
     * reference the native part.
     */
    volatile com.wn.retail.jpos113base.comm.Comm COM = null;

    /**
     * Counts enable() calls; for a non-shared port it stays 0 or 1.
     */
    private int enableRef = 0;

    /**
     *
     *  flag if Com port error occured and a 'restoring' of port parameters is needed
     *
     */
    private boolean restoreError = false;

    /**
     * False only while release() runs; run() raises no error events then.
     */
    private boolean notInMethodRelease = true;

    /**
     * CTS/DSR check mode taken from the flow control additions
     */
    protected int checkCTSDSR = 0;
    /**
     * write buffer in the case when there is restricted data passing
     * size in getOutputLength()
     */
    private byte[] writeBuffer = null;

    /**
     * device service implementation class name
     * needed to pick up special handling for different device types.
     */
    private String deviceServiceClassName = "";
    
    /**
     * Power reporting via connection check thread.
     */
    private Thread deviceConnectionThread;
    /**
     *  Constructor.
     * @param portAndPortParametersForOneDevice is the portname, e.g. COM1 or /dev/ttyS0
     * @param entries The JavaPOS registry configuration read by the service instance.
     *
     */
    public SimpleCommDevice(String portAndPortParametersForOneDevice, OSServiceConfiguration entries) throws JposException
    {
        super(portAndPortParametersForOneDevice, entries);
        writeBuffer = null;
        // A positive OutputLength splits writes into blocks of that size.
        if (getOutputLength() > 0)
            writeBuffer = new byte[getOutputLength()];
        // A missing serviceClass entry becomes "", so the indexOf checks in claim() and enable()
        // need no null test.
        deviceServiceClassName = entries.getValue("serviceClass");
        if (deviceServiceClassName == null)
            deviceServiceClassName = "";
        if (debug)
            System.out.println(this.getClass().getName()+": Device Service Class is:" + deviceServiceClassName);
    }

    /**
     * Performs specific close processing for this device.  <br>
     * If the port is not shared, it is disabled and released first. The physical port is closed
     * with the last open reference.
     * @throws JposException
     */
    public void close() throws JposException
    {
        if (debug)
            System.out.println("SimpleCommDevice.close() called, openRef=" + getOpenRef() + ".");
        if (!this.isOpened())
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + "is closed.");
        }
        // For a non-shared port, close implies disable and release; their errors are ignored so
        // the close still proceeds.
        if (!isShared)
        {
            if (this.isEnabled())
            {
                try
                {
                    disable();
                }
                catch (JposException je)
                {
                }
            }
            if (this.isClaimed())
            {
                try
                {
                    release();
                }
                catch (JposException je)
                {
                }
            }
        }
        // The physical port is closed only with the last open reference. removeRef() follows in
        // every case, including a failed close.
        if (getOpenRef() == 1 && COM != null && COM.getIsOpened()) // to be sure 
        {
            try
            {
                COM.close();
                COM = null;
            }
            catch (com.wn.retail.jpos113base.comm.CommException ce)
            {
                // ignore the outcome of close()
            }
        }
        removeRef();
    }

    /**
     * Claims the port
     * @throws JposException for all errors
     */
    public void claim() throws JposException
    {
        claim(0);
    }

    /**
     * Claims the port.
     * @param timeout for resource guarding. If the resource cannot be claimed within the timeout period,
     *        an exception will be thrown.
     * @throws JposException
     */

    public void claim(int timeout) throws JposException
    {
        if (debug)
            System.out.println("SimpleCommDevice.claim(" + timeout + ") called.");
        if (!isOpened())
        {
            throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + "is closed.");
        }

        if (!isShared && isClaimed())
        {
            return; // nothing else to do
        }
        if (!this.isClaimed())
        {
                try
                {
                    if (timeout == 0)
                        timeout = 1; // Comm gets a timeout of at least 1

                    COM = new com.wn.retail.jpos113base.comm.Comm(getPortNameCOM(), timeout, "WN-JavaPOS-SimpleCommDevice");
                    // For the electronic keylock service a pending port error is cleared right
                    // after opening. restoreError is forced to true because clearError() does
                    // nothing otherwise.
                    if (deviceServiceClassName.indexOf("jpos17.WNElectronicKeylock") >= 0)
                    {
                        restoreError = true;
                        clearError();
                    }

                    // Port parameters and the CTS/DSR check mode are set here only when neither
                    // baud rate nor parity is automatic or fixed.
                    if ((!getAutoBaudrate()) && (!getFixedBaudrate()) && (!getAutoParity()) && (!getFixedParity()))
                    {
                      COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), getFlowControl());
                      checkCTSDSR = this.getFlowControlAdditions();
                    }
                }
                catch (com.wn.retail.jpos113base.comm.CommException ce)
                {
                    sharedFlag=0;
                    // cleanup
                    if (COM != null)
                    {
                        try
                        {
                            COM.close();
                            COM = null;
                        }
                        catch (com.wn.retail.jpos113base.comm.CommException ce2)
                        {
                            // ignore the outcome of close()
                        }
                    }
                    // The error code and native error code are packed into one extended code: the
                    // low 16 bits hold the code, the high 16 bits the native code. For example,
                    // code 5 with native code 121 gives 5 | (121 << 16) = 7929861. Code 5 maps to
                    // JPOS_E_TIMEOUT, every other code to JPOS_E_ILLEGAL.
                    if (ce.getErrorCode() == 5)
                        throw new JposException(JposConst.JPOS_E_TIMEOUT, ce.getErrorCode()&0xFFFF | ((ce.getNativeErrorCode()&0xFFFF)<<16), " error: cannot open physically port, '" + getPortNameCOM() + "':" + ce.getMessage());
                    else
                         throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode()&0xFFFF | ((ce.getNativeErrorCode()&0xFFFF)<<16), " error: cannot open physically port, '" + getPortNameCOM() + "':" + ce.getMessage());
                }

            if (this.getAsyncThread())
            {
                if (debug)
                    System.out.println("SimpleCommDevice.claim(): starting async thread");
                // The async thread starts paused: it performs one read and then waits until
                // enable() clears this flag, so input is delivered only while enabled.
                letAsyncThreadWait = true;
                if (debug)
                    System.out.println("SimpleCommDevice.claim(): letAsyncThreadWait=" + letAsyncThreadWait);
                finishAsyncThread = false;
                // Both threads are created only once. run() clears the flag when the reader thread
                // ends, so a claim after a completed release starts new threads.
                if (!asyncThreadWasStarted)
                {
                    asyncThread = new Thread(this);
                    asyncThread.setName("WNSimpleCommDevice");
                    asyncThread.start();
                    // Without an online check signal no connection thread runs, matching
                    // getCapPowerReporting().
                    if(this.getOnlineCheckSignal() != 0) {
						deviceConnectionThread = new Thread(new Runnable() {
							public void run() {
								deviceConnectionCheck(getOnlineCheckSignal());
							}
						});
						deviceConnectionThread.setName("DeviceConnectionChecker");
						deviceConnectionThread.start();                    	
                    }
                    asyncThreadWasStarted = true;
                }
            }
        }
        // Reached only after a successful open or on an already claimed shared port; a shared port
        // counts each claim.
        incrementClaimRef();
    }
    /**
     * Frees the port.
     * @throws JposException
     */
    public void release() throws JposException
    {
        if (debug)
            System.out.println("SimpleCommDevice.release() called.");
        if (!isOpened())
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + " is closed.");
        }

        if (!isClaimed())
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: for port " + getPortNameCOM() + " is not claimed.");
        }
        // Cleared before the port is closed so that a read failing in the async thread during the
        // close raises no error event. Every exit path of release() sets it back to true.
        notInMethodRelease = false;
        if (!isShared && isEnabled())
            try
            {
                disable();
            }
            catch (JposException je)
            {
            }
        
        // Only the last claim reference closes the port and stops the threads; earlier releases
        // only decrement the count.
        if(this.getClaimRef() == 1) {
			try
			{
				if (debug)
					System.out.println("SimpleCommDevice.release() : closing COM port.");
				COM.close();
				COM = null;
			}
			catch (com.wn.retail.jpos113base.comm.CommException ce)
			{
				notInMethodRelease = true;
				// On a close failure the claim count is left unchanged, so the port stays claimed.
				throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode() & 0xFFFF | ((ce.getNativeErrorCode() & 0xFFFF) << 16), " error: cannot close physically port + '" + getPortNameCOM() + "'.");
			}

			if (asyncThreadWasStarted)
			{
				if (debug)
					System.out.println("SimpleCommDevice.release() : stopping async thread.");

				// tell thread she has to finish
				finishAsyncThread = true;

				// tell thread, she has not to wait at a wait
				synchronized (this)
				{
					letAsyncThreadWait = false;
					// notifyAll() wakes both the reader thread and the connection-check thread,
					// which wait on this object. finishAsyncThread is already set, so both leave
					// their loops.
					notifyAll();
				}

				// wait for the finishing of the async-thread
				try
				{
					if (debug)
						System.out.println("SimpleCommDevice.release() : AsyncThread.join().");
					asyncThread.join();
					if (debug)
						System.out.println("SimpleCommDevice.release() : AsyncThread.join() returned.");
				}
				catch (InterruptedException ie)
				{
				}
				// asyncThreadWasStarted is not cleared here; run() clears it when it ends, and
				// read() and writeRead() refuse to work until then.
				asyncThread = null;
			}
        }

        if (getClaimRef() > 0)
        {
            decrementClaimRef(); // does all the bookkeeping for one claim
        }
        notInMethodRelease = true;
    }

    /**
     *  Writes bytes from this buffer to this device.
     *  If DSR control is configured, the DSR line is checked before writing.
     *  If a CTS or DSR check is configured, writing waits until the line is high or the timeout elapses.
     *  
     *  <br>If <i>OutputLength</i> is configured, the data is written in blocks of that size.
     *  
     * @param data  -    buffer to write.
     * @param offset  -   offset in data to write.
     * @param bytes  -  number of bytes too write.
     * @param timeout  -  amount of time (milliseconds) to allow to complete.
     * @throws JposException if the port is not open or not claimed or not enabled or an i/o error occurs
     * @return  - true the specified data has been written;false otherwise
     */
    public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException
    {
        int blockSize = getOutputLength();
        int localOffset = 0;
        if (debug)
            System.out.println(""+System.currentTimeMillis()+"SimpleCommDevice:write entry");
 
        boolean retValue = true;
        checkOpenClaimEnable(true);
        try
        {
            if (restoreError)
            {
                if (debug)
                    System.out.println("SimpleCommDevice:clearError()");
                clearError();
            }
            while(true) //workaround for goto
            {
            // This check is inside the loop, so with block output the DSR state and the CTS/DSR
            // wait are checked again before every block. Flag 1 requires DSR high, flag 0 requires
            // DSR low, and other values skip the check.
            if (this.getFlagDSRControl() == 0 || this.getFlagDSRControl() == 1)
            {
                boolean state = COM.getDSR();
                if (debug)
                    System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDevice.write():.DSR is " + state);
                if (this.getFlagDSRControl() == 1 && (state == false)||
                    this.getFlagDSRControl() == 0 && (state == true))
                {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
                }

            }
 
            if (checkCTSDSR != 0) // DSR/CTS flow control and we are SimpleCommDevice --> do it my own
            {
                // The timeout applies to this wait and again to each block write, so a write in
                // blocks can take longer than timeout in total. The line is polled every 10 ms.
                long endTime=System.currentTimeMillis() + timeout;
                String s ="";
                while (endTime>=System.currentTimeMillis())
                {
                    boolean doWait =false;
                    if (checkCTSDSR == 256)
                    {
                        if (debug)
                        {
                            System.out.println("\t" + System.currentTimeMillis()+" SimpleCommDevice:.check CTS()...");  
                            s = "CTS";
                        }
                        doWait = (!COM.getCTS());
                    }
                    else
                        if (checkCTSDSR == 512)
                        {
                            if (debug)
                            {
                                System.out.println("\t" + System.currentTimeMillis()+" SimpleCommDevice:.check DSR()...");
                                s = "DSR";
                            }
                            doWait = (!COM.getDSR());
                        }
                    if (doWait)
                    {
                      try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException ie) { }
                    }
                    else
                        break;
                }
                if (endTime < System.currentTimeMillis())
                  throw new JposException(JposConst.JPOS_E_TIMEOUT, 0, " error: write timeout for port '" + getPortNameCOM() + "' : "+s+" is low");
            }
            if (blockSize <= 0) // all data at once. usually we arrive here
            {
                if (debug)
                    System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDevice.write " + bytes + " bytes");
                int ret = COM.write(data, offset, bytes, timeout);
                if (ret != bytes)
                    retValue = false;
                break;
            }
            else // restricted message length request
            {
                // Example with 100 bytes and block size 32: blocks of 32, 32 and 32 are written,
                // then the remaining 4 bytes end the loop.
                if ((bytes - localOffset) <= blockSize) // remaining message is my block --> write
                {
                    if (debug)
                        System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDevice.write " + (bytes - localOffset) + " bytes");
                    int ret = COM.write(data, offset + localOffset, (bytes - localOffset), timeout);
                    if (ret != (bytes - localOffset))
                        retValue = false;
                    break; // all written --> exit
                }
                else // remaining message is larger than my block --> write my block
                {
                    if (debug)
                        System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDevice.write " + blockSize + " bytes");
                    int ret = COM.write(data, offset + localOffset, blockSize, timeout);
                    // A short block write ends the loop, and the method returns false without an
                    // exception; the remaining blocks are not sent.
                    if (ret != blockSize)
                    {
                        retValue = false;
                        break;// write error --> exit
                    }
                    localOffset += blockSize; // prepare next block
                }
            }
        }
        } catch (com.wn.retail.jpos113base.comm.CommException ce)
        {
            // Any native error marks the port for clearError() before the next access. Error code
            // 11 becomes JPOS_E_FAILURE and every other code JPOS_E_TIMEOUT, packed as in claim().
            restoreError = true;
            sharedFlag=0; 
            if (debug)
                System.out.println("\t SimpleCommDevice.write ERROR , JposException");
            if (ce.getErrorCode() == 11)
                throw new JposException(JposConst.JPOS_E_FAILURE, ce.getErrorCode() & 0xFFFF | ((ce.getNativeErrorCode() & 0xFFFF) << 16), " error: write error for port '" + getPortNameCOM() + "' :"+ce.getMessage());
            else
                throw new JposException(JposConst.JPOS_E_TIMEOUT, ce.getErrorCode() & 0xFFFF | ((ce.getNativeErrorCode() & 0xFFFF) << 16), " error: write timeout for port '" + getPortNameCOM() + "' :"+ce.getMessage());
        }

        if (debug)
            System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDevice.write  returns " + retValue);
        
        return (retValue);
    }

    /**
     * Read bytes from the device to buffer. Returns the number of bytes read. This
     * may be less that the argument maxByte. This can only be used if asyncThread==false.
     * @param buffer -  buffer to read into.
     * @param offset -  offset in buffer to read into.
     * @param maxBytes - maximum number of bytes to read.
     * @param timeout -  amount of time (milliseconds) to allow to complete.
     * @return  0 if there is no more data available
     * @exception JposException JPOS_E_CLOSED, JPOS_E_NOTCLAIMED, JPOS_E_TIMEOUT, JPOS_E_FAILURE, JPOS_E_OFFLINE, JPOS_E_DISABLED, JPOS_E_ILLEGAL
     */
    public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException
    {
        int ret = 0;
        checkOpenClaimEnable(true);
        // While the async thread runs it owns all reads of the port, and input arrives only
        // through fireInputAvailable().
        if (asyncThreadWasStarted)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: PROGRAMMING ERROR: read() called for port " + getPortNameCOM() + " although async thread is running");
        if (restoreError)
        {
            clearError();
        }
        try
        {
            if (this.getFlagDSRControl() == 0 || this.getFlagDSRControl() == 1)
            {
                boolean state = COM.getDSR();
                if (this.getFlagDSRControl() == 1 && state == false
                    || this.getFlagDSRControl() == 0 && state == true)
                {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
                }
            }
            ret = COM.read(buffer, offset, maxBytes, timeout);
        }
        catch (com.wn.retail.jpos113base.comm.CommException ce)
        {
            sharedFlag=0;
            restoreError = true;
            if (ce.getErrorCode() == 11) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, ce.getErrorCode()&0xFFFF | ((ce.getNativeErrorCode()&0xFFFF)<<16), " read(): error in read+ '" + getPortNameCOM() + "':"+ce.getMessage());
            }
            else {
                throw new JposException(JposConst.JPOS_E_TIMEOUT, ce.getErrorCode()&0xFFFF | ((ce.getNativeErrorCode()&0xFFFF)<<16), " read(): timout error in read+ '" + getPortNameCOM() + "':"+ce.getMessage());
            }
        }
        return ret;
    }

    /**
     * implements synchronous write-read
     *
     */
    public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout) throws JposException
    {
        int ret = 0;
        checkOpenClaimEnable(true);
        if (asyncThreadWasStarted)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: PROGRAMMING ERROR: readWrite() called for port " + getPortNameCOM() + " although async thread is running");
        if (restoreError)
        {
            clearError();
        }
        try
        {
            // The read gets the same timeout as the write. A short write is reported as
            // JPOS_E_FAILURE instead of a false return.
            if (write(data, dataOffset, bytes, timeout))
                ret = read(buffer, bufferOffset, maxBytes, timeout);
            else
                throw new JposException(JposConst.JPOS_E_FAILURE, "SimpleCommDevice: readWrite() cannot write data on port " + getPortNameCOM());
        }
        catch (JposException je)
        {
            // Any failure, including a DSR offline check, marks the port for clearError().
            sharedFlag=0;
            restoreError = true;
            throw je;
        }
        return ret;
    }

    /**
     * Discards pending input.
     * Without async thread the port is read until no more data arrives.
     * With async thread running, the async thread drops its input while the flush is active
     * and reports an empty read; flush() waits for that report at most timeout milliseconds.
     */
    public void flush(int timeout) throws JposException
    {
        boolean IsToBeEnabled = false;
        if (debug)
            System.out.println("SimpleCommDevice.flush(" + timeout + ") called.");
        if (getOpenRef() == 0)
            throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "SimpleCommDevice: flush() for port " + getPortNameCOM() + " is closed.");
        if (getClaimRef() == 0)
            throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDevice: flush()  for port " + getPortNameCOM() + " is not claimed.");
        // Set before enable() below, so input the woken async thread reads is dropped and not
        // delivered.
        masterThreadIsInFlush = true; // for informing  masterThread
        if (debug)
            System.out.println("SimpleCommDevice.flush():masterThreadIsInFlush =true");
        clearError();
        if (!isEnabled())
        {
            IsToBeEnabled = true;
            try
            {
                 enable();
            }
            catch (JposException je)
            {
            }
        }

        // Without the async thread the timeout parameter is not used. Each read waits up to one
        // second, and the loop ends at the first empty read or read error.
        if (!asyncThreadWasStarted)
        {
            int readData = 0;
            do 
            {
                try
                {
                   readData = COM.read(this.inputData, 0, (inputData.length), 1000); // 1 second
                }
                catch (com.wn.retail.jpos113base.comm.CommException ce) 
                {
                	// timeout or read error ends the flush
                   break; // from do
                }
            }
            while (readData!=0);
        }
        else
        {
            synchronized (syncMasterThreadIsInFlush)
            {
                try
                {
                    // A timeout of 0 makes wait() block without limit until the async thread
                    // reports an empty read.
                    syncMasterThreadIsInFlush.wait(timeout);
                }
                catch (Exception e)
                {
                }
            }
        }

        // Only a port that this flush enabled is disabled again, which restores the caller's
        // state.
        if (IsToBeEnabled)
            try
            {
                disable();
            }
            catch (JposException je)
            {
            }
        this.masterThreadIsInFlush = false; // the async thread passes input on again
        if (debug)
            System.out.println("SimpleCommDevice.flush():masterThreadIsInFlush =false");
    }

    public boolean isEnabled()
    {
        return (enableRef>0);
    }

    /*
     * handle enable counting
     */
    public void enable() throws JposException
    {
        if (debug) {
            System.out.println("SimpleCommDevice.enable() called, enableRef=" + enableRef);
        }
        checkOpenClaimEnable(false);
        // A non-shared port takes a single enable. A shared port counts nested enables and sets up
        // the lines only on the first.
        if (!this.isShared && isEnabled())
            return; // nothing more to do
        /*
         * toggle rts dtr
         */

        if (enableRef == 0) // for first enable
        {
            // For the electronic keylock, DTR and RTS are first driven low and held for 200 ms
            // before the configured levels are applied; failures of this step are ignored.
            if (deviceServiceClassName.indexOf("jpos17.WNElectronicKeylock") >= 0) 
            {
                try
                {
                    if (COM.getDTR()) 
                    {
                        if (debug)
                            System.out.println("SimpleCommDevice.enable(): DTR is currently true --> set to false for first enable");
                        COM.setDTR(false);
                        if (debug)
                            System.out.println("DTR is now: "+COM.getDTR());
                    }
                    if (COM.getRTS())
                    {
                        if (debug)
                            System.out.println("SimpleCommDevice.enable(): RTS is currently true --> set to false for first enable");
                        COM.setRTS(false);
                        if (debug)
                            System.out.println("RTS is now: "+COM.getRTS());
                    }
                    try
                    {
                    	Thread.sleep(200);
                    }
                     catch (InterruptedException ie) {}
                }
                catch (com.wn.retail.jpos113base.comm.CommException ce){}
            }
            checkSetDTR(false);		// enable DTR
        }
        if (this.getFlagDSRControl() == 0 || this.getFlagDSRControl() == 1)
        {
            try
            {
                boolean state= COM.getDSR();
                if (debug)
                    System.out.println("SimpleCommDevice.enable(): getDSR()="+state);
                // This check runs before enableRef is counted up, so a failed check leaves the
                // port disabled.
                if (this.getFlagDSRControl() == 1 && state  == false ||
                    this.getFlagDSRControl() == 0 && state  == true)
                {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
                }
            }
            catch (com.wn.retail.jpos113base.comm.CommException ce) 
            {
                restoreError = true;
                sharedFlag=0;
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, ce.getErrorCode()&0xFFFF | ((ce.getNativeErrorCode()&0xFFFF)<<16), " enable(): cannot get DSR line at port+ '" + getPortNameCOM() + "':"+ce.getMessage());
            }
        }
        if (enableRef == 0) // for first enable
        {
            try 
            {
               // If RTS cannot be set, DTR is returned to its inactive level and the exception is
               // not passed on.
               checkSetRTS(false); // enable RTS
            }
            catch (JposException e) 
            {
 			   try 
			   {
				  checkSetDTR(true);
			   }
			   catch (JposException je) {}
            }
        }
        // Only the first enable wakes the paused threads.
        if (enableRef == 0 && this.getAsyncThread())
        {
            if (debug)
                System.out.println("SimpleCommDevice.enable(): letAsyncThreadWait=false");
            synchronized (this)
            {
                letAsyncThreadWait = false;
                notifyAll();
            }
        }

        enableRef++;
    }

    public void disable() throws JposException
    {
        if (debug)
            System.out.println("SimpleCommDevice.disable() called, enableRef=" + enableRef);

        checkOpenClaimEnable(false);

        if (!this.isShared && !this.isEnabled())
            return; // nothing more to do

        if (enableRef == 0)
            return; // nothing more to do

        // The last disable drives RTS and DTR to their inactive levels; if DTR fails, RTS is set
        // back to active. An exception from RTS leaves enableRef unchanged.
        if (enableRef == 1) // for last disable
        {
        	checkSetRTS(true); // reset RTS and DTR
        	try
        	{
        		checkSetDTR(true);
        	}
        	catch (JposException je)
        	{
        		try
        		{
        			checkSetRTS(false);
        		}
        		catch (JposException e) {}
        	}
            // No notify is needed: the async thread pauses at its next wait point.
            if (this.getAsyncThread())
            {
                letAsyncThreadWait = true;
            }
        }
        if (enableRef > 0)
            enableRef--;
    }

    /**
     * Get the port as needed for the user format
     *
     * @param idx 0 for the readable port description, 1 for the port name
     * @return String the readable desciptionString
     */
    public String getDescription(int idx)
    {
        if (idx == 0)
        {
            StringBuffer pp = new StringBuffer(getPortNameCOM());
            // A negative baud rate is printed as "?".
            if (getBaudrate() < 0)
                pp.append(",?");
            else
                                    pp.append("," + getBaudrate());
            // Parity codes follow translateParity(): 1 none, 3 even, 2 odd. Example output:
            // "COM1,9600,N,8,1,n".
            if (getParity() == 1)
                pp.append(",N");
            else if (getParity() == 3)
                pp.append(",E");
            else if (getParity() == 2)
                pp.append(",O");
            else
                pp.append(",?");
            pp.append("," + getBits());
            pp.append("," + getStopbits());
            pp.append(",");
            // With no native flow control, "Col" or "Dol" marks the CTS or DSR line check
            // (additions 256 or 512). The native bits 1, 2, 4 and 8 add Ci, Co, Xi and Xo, so
            // "cts" (3) shows as "CiCo".
            if (this.getFlowControl() == 0)
            {
                if (this.getFlowControlAdditions() == 256) pp.append("Col");
                else if (this.getFlowControlAdditions() == 512) pp.append("Dol");
                else pp.append("n");
            }
            if ((this.getFlowControl() & 1) != 0)
                pp.append("Ci");
            if ((this.getFlowControl() & 2) != 0)
                pp.append("Co");
            if ((this.getFlowControl() & 4) != 0)
                pp.append("Xi");
            if ((this.getFlowControl() & 8) != 0)
                pp.append("Xo");

            return "entry '" + getUsesName() + "', serial port (" + pp + ")";
        }
        else if (idx == 1)
        {
            return getPortNameCOM();
        }
        else
            return "";
    }

    /**
     * Clears the error state of the port if an error occurred before.
     */
    private void clearError()
    {
        // If the native clearError() fails, restoreError stays true, so the next access tries
        // again. With COM null the flag is cleared without a native call.
        if (restoreError == false)
            return; // nothing to do
        try
        {
            if (debug)
                System.out.println("SimpleCommDevice: clearError() executed");
            if (COM != null)
                COM.clearError();
            restoreError = false;
        }
        catch (com.wn.retail.jpos113base.comm.CommException ce2)
        {
            // ignore the error
            return;
        }
    }

    /**
     * Helper method. see Java doc in base class
     *
     * @param QueryEnabledAlso query for enables aditional
     * @throws JposException if the port is not open or not claimed or not enabled
     */
    private void checkOpenClaimEnable(boolean QueryEnabledAlso) throws JposException
    {
        // enableRef is checked only when QueryEnabledAlso is true, because enable() and disable()
        // need a claimed but not necessarily enabled port.
        if (getOpenRef() == 0)
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: for port " + getPortNameCOM() + " is closed.");
        }
        if (getClaimRef() == 0)
        {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDevice: for port " + getPortNameCOM() + " is not claimed.");
        }
        if (QueryEnabledAlso)
        {
            if (enableRef == 0)
                throw new JposException(JposConst.JPOS_E_DISABLED, "SimpleCommDevice: for port " + getPortNameCOM() + " is not enabled.");
        }
    }

    /**
     * Sets RTS according to the configured RTS flag (0 or 1); other flag values leave RTS unchanged.
     * @param IsNegative boolean inverts the level
     * @throws JposException if the port can not be accessed for setting RTS as well
     */
    void checkSetRTS(boolean IsNegative) throws JposException
    {
        // Flag 0 gives a low active level and flag 1 a high one; IsNegative true inverts it. Other
        // flag values leave the line untouched.
        if ( (getFlagSetRTS() != 1) && (getFlagSetRTS() != 0))
            return;

        boolean TheFlag;

        if (getFlagSetRTS() == 0)
        {
            if (IsNegative)
                TheFlag = true;
            else
                        TheFlag = false;
        }
        else
        {
            if (IsNegative)
                TheFlag = false;
            else
                         TheFlag = true;
        }

        if (debug)
            System.out.println("SimpleCommDevice:.setRTS(" + TheFlag + ")");

        try
        {
            COM.setRTS(TheFlag);
        }
        catch (com.wn.retail.jpos113base.comm.CommException ce)
        {
            restoreError = true;
            sharedFlag=0;
            throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode()&0xFFFF | ((ce.getNativeErrorCode()&0xFFFF)<<16), "SimpleCommDevice: cannot set RTS to " + TheFlag + " at port '" + getPortNameCOM() + "':"+ce.getMessage());
        }
  }

    /**
     * Sets DTR according to the configured DTR flag (0 or 1); other flag values leave DTR unchanged.
     * @param IsNegative boolean inverts the level
     * @throws JposException if the port can not be accessed for setting DTR as well
     */
    void checkSetDTR(boolean IsNegative) throws JposException
    {
        // Same mapping as in checkSetRTS(): flag 0 drives DTR low when active, flag 1 high, and
        // IsNegative inverts it.
        if ( (getFlagSetDTR() != 1) && (getFlagSetDTR() != 0))
            return;

        boolean TheFlag;

        if (getFlagSetDTR() == 0)
        {
            if (IsNegative)
                TheFlag = true;
            else
                         TheFlag = false;
        }
        else
        {
            if (IsNegative)
                TheFlag = false;
            else
                        TheFlag = true;
        }

        if (debug)
            System.out.println("SimpleCommDevice:.setDTR(" + TheFlag + ")");

        try
        {
            COM.setDTR(TheFlag);
        }
        catch (com.wn.retail.jpos113base.comm.CommException ce)
        {
            restoreError = true;
            sharedFlag=0;
            throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode()&0xFFFF | ((ce.getNativeErrorCode()&0xFFFF)<<16), "SimpleCommDevice:cannot set DTR to " + TheFlag + " at port '" + getPortNameCOM() + "':"+ce.getMessage());
        }
    }


    /*
     *  helpers for the DCAL implementation, see Java Doc in base class
     */
    protected int translateBits(int b)
    {
        // Only 5 to 8 data bits are accepted; anything else gives -1.
        if (b == 5)
            return 5;
        else if (b == 6)
            return 6;
        else if (b == 7)
            return 7;
        else if (b == 8)
            return 8;
        else
            return -1;
    }

    protected int translateStopBits(String stopbits)
    {
        // "1,5" stop bits map to 3; unknown strings give -1.
        if (stopbits.equalsIgnoreCase("1"))
            return 1;
        else if (stopbits.equalsIgnoreCase("2"))
            return 2;
        else if (stopbits.equalsIgnoreCase("1,5"))
            return 3;
        else
            return -1;

    }

    protected int translateParity(String p)
    {
        if (p.equalsIgnoreCase("none"))
            return 1;
        else if (p.equalsIgnoreCase("even"))
            return 3;
        else if (p.equalsIgnoreCase("odd"))
            return 2;
        else
            return -1;
    }

    /**
     * Values are bit masks: ctsin 1, ctsout 2, xonin 4, xonout 8, while cts and xon combine both
     * directions (3 and 12). ctsl and dsrl set no native flow control, and unknown names give -1.
     */
    protected int translateFlowControl(String fl)
    {
        if (fl.equalsIgnoreCase("none"))
            return 0;
        else if (fl.equalsIgnoreCase("cts"))
            return 3;
        else if (fl.equalsIgnoreCase("ctsin"))
            return 1;
        else if (fl.equalsIgnoreCase("ctsout"))
            return 2;
        else if (fl.equalsIgnoreCase("xon"))
            return 12;
        else if (fl.equalsIgnoreCase("xonin"))
            return 4;
        else if (fl.equalsIgnoreCase("xonout"))
            return 8;
        // additions just need for CTS or DSR check performed in SimpleCommDevice
        else if (fl.equalsIgnoreCase("ctsl"))
            return 0;
		 else if (fl.equalsIgnoreCase("dsrl"))
            return 0;
        else
            return -1;
    }

    /*
     * helper for the DCAL implementation to (de-) activate hardware flowcontrol.
     *
     * @param flag boolean
     */
    protected void enableFlowControl(boolean flag) throws JposException
    {
        if (debug)
            System.out.println("SimpleCommDevice.enableFlowControl(" + flag + ") (CTS/DSR flow), FlowControl="+ this.getFlowControl()+", FlowControlAdditions"+this.getFlowControlAdditions());

        try
        {
            if (flag)
            {
            	// Set DTR first, then enable flow control, then RTS
            	checkSetDTR(false);
                COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), getFlowControl());
                checkCTSDSR = this.getFlowControlAdditions();
                checkSetRTS(false);

            }
            else
            {
                // Switching off reverses the order: RTS and DTR go inactive first, then the port
                // is set without flow control and without the CTS/DSR line check.
                checkSetRTS(true);
                checkSetDTR(true);
                COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), 0);
                checkCTSDSR = 0;

            }
        }
        catch (com.wn.retail.jpos113base.comm.CommException ce)
        {
            // Unlike the other native failures, this one does not set restoreError.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode() & 0xFFFF | ((ce.getNativeErrorCode() & 0xFFFF) << 16), "SimpleCommDevice.enableFlowControl(): error during setting flowcontrol '" + getPortNameCOM() + "':" + ce.getMessage());
        }
    }

    /*
     * thread that blocks on input
     *
     */
    private Thread asyncThread = null;
    /**
     * Each read fetches at most 50 bytes. The same array is handed to fireInputAvailable() and
     * refilled only after that call returns.
     */
    private volatile byte[] inputData = new byte[50];
    private volatile int inputDataLen = 0;
    private volatile boolean asyncThreadWasStarted = false;
    private volatile boolean finishAsyncThread = false;
    private volatile boolean letAsyncThreadWait = false; // to pause/reactivate the async-thread

    /**
     * for informing masterThread flush()
     */
    private Object syncMasterThreadIsInFlush = new Object();
    /**
     * set by flush(); tells the asyncThread to drop input and to report an empty read
     */
    private boolean masterThreadIsInFlush = false;

    public void run()
    {
        if (debug)
        	System.out.println("SimpleCommDevice.run(): started.");
        while (!finishAsyncThread)
        {
            // do the read
            if (debug)
            	System.out.println("SimpleCommDevice.run(): before read.");
            int readData = 0;
            if (restoreError)
            {
                clearError();
            }
            try
            {
            	// COM can be set to null by release() or close() on another thread at any time.
            	// The local copy keeps the null check and the read on the same object.
            	com.wn.retail.jpos113base.comm.Comm theCOM = COM;
            	if (theCOM != null)
                    readData = theCOM.read(this.inputData, 0, (inputData.length), this.getReadTimeout());
            	else
            	    readData = 0;
            }
            catch (com.wn.retail.jpos113base.comm.CommException ce)
            {
                readData = 0;  // reset our 'local' readdata and wait again
                if (ce.getErrorCode() != 12) // not a timeout
                {
                    sharedFlag=0;
                	if (debug)
                		System.out.println("SimpleCommDevice.run(): CommException error:"+ce.getMessage());
                    // Error events are raised only outside a flush, while COM is still set and
                    // while release() is not running. A read failing because release() closed the
                    // port is therefore not reported.
                    if (!masterThreadIsInFlush && COM != null && notInMethodRelease)
                          fireErrorOccurred(JposConst.JPOS_E_FAILURE, ce.getErrorCode() & 0xFFFF | ((ce.getNativeErrorCode() & 0xFFFF) << 16), ce.getMessage());
                    restoreError = true;
                }
                else {
                	if (debug)
                		System.out.println("SimpleCommDevice.run(): after read COMM_E_TIMEOUT, err="+ce.getErrorCode()+",native err="+ce.getNativeErrorCode() +", msg="+ce.getMessage());
                }
            }
            if (masterThreadIsInFlush)
            {
                // an empty read tells flush() that no more input is pending;
                // input read during the flush is dropped
                if (readData == 0)
                    synchronized (syncMasterThreadIsInFlush)
                    {
                        syncMasterThreadIsInFlush.notify();
                    }
                else
                    readData = 0;
            }
            if (debug)
            	System.out.println("SimpleCommDevice.run(): after read,readData="+readData);

            if (finishAsyncThread)
                break;
            if (debug)
            	System.out.println("SimpleCommDevice.run():letAsyncThreadWait="+letAsyncThreadWait);

            synchronized (this)
            {
                // A read that completed while disabled is held here and delivered after enable(),
                // unless a flush or a release happens meanwhile.
                if (letAsyncThreadWait == true)
                {
                    if (debug)
                    	System.out.println("SimpleCommDevice.run(): 1.letAsyncThreadWait="+letAsyncThreadWait);
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
            if (finishAsyncThread)
                break;

            // handle result from os-read
            if (masterThreadIsInFlush)
            {
                readData = 0;
            }

            inputDataLen = readData;
            if (inputDataLen > 0)
            {
                if (debug)
                	System.out.println("SimpleCommDevice.run(): fireInputAvailable(..,inputDataLen="+inputDataLen+")");
                fireInputAvailable(inputData, inputDataLen); // that can take quite a time in the user application
            }
            synchronized (this)
            {
                if (letAsyncThreadWait == true)
                {
                    if (debug)
                    	System.out.println("SimpleCommDevice.run(): 2.letAsyncThreadWait="+letAsyncThreadWait);
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
        }
        // Cleared only when the thread ends. This allows read() and writeRead() again and lets the
        // next claim() start a new thread.
        this.asyncThreadWasStarted = false;
        if (debug)
        	System.out.println("SimpleCommDevice.run(): ends.");
    }
    
    /**
     * thread to check connectivity by CTS or DSR check signal
     */
    public void deviceConnectionCheck(int onlineControlCheck)
    {
        // Both states start as online. A line that is low at the first poll gives an immediate
        // offline event. A line that is high gives an online event on the first poll, because the
        // timestamp of 0 lies far in the past.
        boolean connectionState = true;
        boolean lastConnectionState = true;
        long lastOfflineToOnlineTimeStamp = 0;
        boolean onlineEventIsDelayed = true;
        while(!finishAsyncThread)
        {
          try
          {            
        	com.wn.retail.jpos113base.comm.Comm theCOM = COM;
          	if (theCOM != null && this.isOpened())
         	{
          		// Signal 1 polls CTS and 2 polls DSR. Any other value leaves the state online.
          		switch(onlineControlCheck) {
          		case 1: 
                    connectionState = theCOM.getCTS();
                    break;
          		case 2: 
                    connectionState = theCOM.getDSR();
                    break;
          		}
                if (connectionState == true && lastConnectionState == false) 
          		{
          			lastOfflineToOnlineTimeStamp = System.currentTimeMillis(); // mark beginning of delayed online event
          			lastConnectionState = connectionState;
          			onlineEventIsDelayed = true;
          		}
          		else if (connectionState == false && lastConnectionState == true)
          		{
          			onlineEventIsDelayed = false;  // reset the pending online event
          			fireStatusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
          			lastConnectionState = connectionState;
          		}
          		// An online event is fired only after more than 500 ms have passed since the
          		// rising edge, and a poll that sees the line low first cancels it. With the 200 ms
          		// poll it fires on the third poll after the edge, about 600 ms later.
          		if (onlineEventIsDelayed && (System.currentTimeMillis() - lastOfflineToOnlineTimeStamp > 500))
   				{
          			onlineEventIsDelayed = false;  // reset the pending online event
          			fireStatusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
          		}
        	}
            if(!finishAsyncThread) {
            	// While the device is disabled the check pauses here until enable() or release()
            	// calls notifyAll(). It then restarts the loop without sleeping.
            	if (this.letAsyncThreadWait) {
            		synchronized (this) {
            			try
            			{
            				if (this.letAsyncThreadWait)
            					this.wait();
            			}
            			catch (InterruptedException ie)
            			{
            			}
            		}
            		continue;
            	}
            }
            if(!finishAsyncThread)
            	try {Thread.sleep(200);} catch (InterruptedException e) {}
          } catch (CommException ce) {}
        }
    }    
      
    /**
     * power reporting is available only with an online check signal
     */
    public int getCapPowerReporting() {
    		if (this.getOnlineCheckSignal()!=0 )
    			return JposConst.JPOS_PR_STANDARD;
    		else 
    			return JposConst.JPOS_PR_NONE;
    }
}
