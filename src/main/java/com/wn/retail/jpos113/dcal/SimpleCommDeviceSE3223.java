package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.Comm;
import com.wn.retail.jpos113base.comm.CommException;

import jpos.JposConst;
import jpos.JposException;

/** This class handles devices which
 * get their commands from COM port and write only small data to the COM port
 */
public class SimpleCommDeviceSE3223 extends SharedCommDevice implements Runnable {
    public static final String SVN_REVISION = "$Revision: 6751 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2011-10-18 11:47:52#$";

    /// Platform independent serial port class
    volatile Comm COM = null;

    private int enableRef = 0; ///< if  zero, the event source is disabled; the last enable sets the value to 1.
    private boolean restoreError = false; // if true, an error was occurred in prior access to COM: this error must be cleared using CLRBREAK etc., before accessing COM again.
    private boolean notInMethodRelease = true; // if false, method release() is executing

    private int checkCTSDSR = 0; ///< Stores whether it has to be checked whether CTS or DSR is low. Contains 256 if CTS shall be checked, 512 if DSR shall be checked

    private byte[] writeBuffer = null;
    
    /**
     * A SimpleCommDeviceSE3223 is a shared device, representing a COM port with
     * a sequential access protocol.
     */
    public SimpleCommDeviceSE3223(final String usesName,
                             final OSServiceConfiguration theRegEntries)
            throws JposException {
        super(usesName, theRegEntries);
        writeBuffer = null;
        if (getOutputLength() > 0) {
            writeBuffer = new byte[getOutputLength()];
        }
    }

    /** Closes the given device: it has to be disabled and released before. */
    public void close() throws JposException {
        if (debug) System.out.println("SimpleCommDeviceSE3223.close() called, openRef=" + super.getOpenRef() + ".");
        if (!isOpened()) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceSE3223: for port " + getPortNameCOM() + "is closed.");
        }
        // A non-shared port is disabled and released here, with errors ignored. A shared port is
        // left as it is.
        if (!isShared) {
            if (isEnabled()) {
                try {
                    disable();
                } catch (JposException je) {
                }
            }
            if (isClaimed()) {
                try {
                    release();
                } catch (JposException je) {
                }
            }
        }
        // The port is closed only for the last open reference, and only if it is still open.
        if ((super.getOpenRef() == 1) && (COM != null) && (COM.getIsOpened())) {
            try {
                COM.close();
                COM = null;
            }
            catch (CommException ce) {
            }
        }
        super.removeRef();
    }


    /** Request sharing the given device.
     * Throws a JposException if the device cannot be opened. */
    public void claim() throws JposException {
        claim(0);
    }

    /** Request sharing the given device.
     * Throws a JposException if the device cannot be opened. */
    public void claim(final int time) throws JposException {
        int TimeoutInMillis = time;
        if (debug) System.out.println("SimpleCommDeviceSE3223.claim(" + time + ") called.");
        if (!isOpened()) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceSE3223: for port " + getPortNameCOM() + "is closed.");
        }
        // a non-shared port that is already claimed stays as it is
        if (!isShared && isClaimed()) {
            return;
        }
        // Only the first claim opens the port. A repeated claim of a shared port only raises the
        // claim count at the end.
        if (!isClaimed()) {
            try {
                // A claim timeout of 0 is passed to Comm as 1 ms.
                if (TimeoutInMillis == 0) {
                    TimeoutInMillis = 1;
                }

		// This creates a Comm instance and a native WnTerminalComm instance
                COM = new Comm(getPortNameCOM(), TimeoutInMillis, "WN-JavaPOS-SimpleCommDeviceSE3223");
                // Line parameters and the CTS/DSR low check are set here only when no auto or
                // fixed baudrate or parity is configured. Otherwise checkCTSDSR keeps its previous
                // value.
                if (!getAutoBaudrate() && !getFixedBaudrate() && !getAutoParity() && !getFixedParity()) {
                    COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), getFlowControl());
                    // check, whether CTS or DSR lines shall be checked
                    checkCTSDSR = getFlowControlAdditions();
                }
            } catch (CommException ce) {
                // A failed open leaves COM null and the claim count unchanged.
                sharedFlag = 0;
                if (COM != null) {
                    try {
                        COM.close();
                        COM = null;
                    } catch (CommException ce2) {
                    }
                }
                // error code 5: the port does not exist
                if (ce.getErrorCode() == 5) {
                    // Every JposException built from a CommException in this class packs the codes
                    // the same way. The Comm error code goes in the low 16 bits and the native
                    // code in the high 16 bits, because the shift binds tighter than & and & binds
                    // tighter than |. Error 5 with native code 2 gives 0x00020005.
                    throw new JposException(JposConst.JPOS_E_TIMEOUT, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " error: cannot open physically port, '" + getPortNameCOM() + "':" + ce.getMessage());
                }
                throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " error: cannot open physically port, '" + getPortNameCOM() + "':" + ce.getMessage());
            }
            /*  Start the listener thread, which reads the data from the input stream;
            * it waits until the device is enabled
            */
            if (getAsyncThread()) {
		if (debug) System.out.println("SimpleCommDeviceSE3223.claim(): starting async thread");
                // The thread starts parked. It does its first read, then waits until enable()
                // clears this flag.
                letAsyncThreadWait = true;
		if(debug) System.out.println("SimpleCommDeviceSE3223.claim(): letAsyncThreadWait=" + letAsyncThreadWait);
                finishAsyncThread = false;
                // The thread is created only once. A claim made before it has ended only resets
                // the flags.
                if (!asyncThreadWasStarted) {
                    asyncThread = new Thread(this);
                    asyncThread.setName("WNSimpleCommDevice");
                    asyncThread.start();
                    asyncThreadWasStarted = true;
                }
            }
        }
        incrementClaimRef();
    }

    /** Releases the given device, i.e. closes the associated port.
     * It must be disabled before.
     * Throws a JposException if the port cannot be released. */
    public void release() throws JposException {
        if (debug) System.out.println("SimpleCommDeviceSE3223.release() called.");
        if (!isOpened()) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceSE3223: for port " + getPortNameCOM() + " is closed.");
        }
        if (!isClaimed()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceSE3223: for port " + getPortNameCOM() + " is not claimed.");
        }
        // Keeps run() from firing error events for failures caused by closing the port underneath
        // it.
        notInMethodRelease = false;
        /** If the device shall be released, it must be disabled before
        */
        if (!isShared) {
            if (isEnabled()) {
                try {
                    disable();
                } catch (JposException je) {
                }
            }
        }

        // if only one reference remains, then close the port
        if (getClaimRef() == 1) {
            try {
                if (debug) System.out.println("SimpleCommDeviceSE3223.release() : closing COM port.");
                COM.close();
                COM = null;
            } catch (CommException ce) {
                // When close fails, the claim count is not lowered and the thread keeps running.
                notInMethodRelease = true;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " error: cannot close physically port + '" + getPortNameCOM() + "'.");
            }            

            // stop the input thread
            if (asyncThreadWasStarted) {
                if (debug) System.out.println("SimpleCommDeviceSE3223.release() : stopping async thread.");
                // Clearing letAsyncThreadWait together with the notify frees a thread parked for
                // enable, so join() can return.
                finishAsyncThread = true;
                letAsyncThreadWait = false;
                synchronized (this) {
                    notify();
                } 
		try {
		    if (debug) System.out.println("SimpleCommDeviceSE3223.release() : AsyncThread.join().");
		    // join() returns only after run() ends, which can take up to one read timeout.
		    asyncThread.join();
		    if (debug) System.out.println("SimpleCommDeviceSE3223.release() : AsyncThread.join() returned.");
		} catch (InterruptedException ie) {
		}
                asyncThread = null;
            }
        }

        // decrement the claim reference
        if (getClaimRef() > 0) {
            decrementClaimRef();
        }
        notInMethodRelease = true;
    }

    /** Enables the given device; the device may now get events. */
    public void enable() throws JposException {
        if (debug) System.out.println("SimpleCommDeviceSE3223.enable() called, enableRef=" + enableRef);
        checkOpenClaimEnable(false);
        /** If the device shall not be shared, the device is not enabled again,
        * if it is enabled already.
        */
        if (!isShared && isEnabled()) {
            return;
        }
        // here we call DTR only if we enable this port for the first time
        if (enableRef == 0) {
            checkSetDTR(false);
        }

        // FlagDSRControl 1 requires DSR high and 0 requires DSR low; any other value skips the
        // check. A failed check throws before enableRef is raised, with DTR already set.
        if ((getFlagDSRControl() == 0) || (getFlagDSRControl() == 1)) {
            try {
                boolean state = COM.getDSR();
                if (debug) System.out.println("SimpleCommDeviceSE3223.enable(): getDSR()=" + state);
                if ((getFlagDSRControl() == 1 && !state) || (getFlagDSRControl() == 0 && state)) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
                }
            } catch (CommException ce) {
                restoreError = true;
                sharedFlag = 0;
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " enable(): cannot get DSR line at port+ '" + getPortNameCOM() + "':" + ce.getMessage());
            }
        }
        // here we call RTS only if we enable this port for the first time
        if (enableRef == 0) {
            try {
                // A failure to set RTS is not reported. DTR is put back and enabling continues.
                checkSetRTS(false);
            } catch (JposException je1) {
                try {
                    checkSetDTR(true);// negative, because this is an exception handler (keep state)
                } catch (JposException je2) {
                }
            }
        }

        // here we wake up the async thread only if we enable this port for the first time
        if (enableRef == 0) {
            if (getAsyncThread()) {
                if (debug) System.out.println("SimpleCommDeviceSE3223.enable(): letAsyncThreadWait=false");
                letAsyncThreadWait = false;
                synchronized (this) {
                    notify();
                }
            }
        }

        enableRef++;
    }

    /** Disables the given device; the device can get no events longer. */
    public void disable() throws JposException {
        if (debug) System.out.println("SimpleCommDeviceSE3223.disable() called, enableRef=" + enableRef);
        checkOpenClaimEnable(false);
        /*
        * If the device shall not be shared, the device may only be disabled,
        * if it is enabled.
        */
        if (!isShared && !isEnabled()) {
            return;
        }
        if (enableRef == 0) {
            return;
        }
        // Only the last disable drops RTS and DTR and parks the thread, with RTS going first. If
        // resetting DTR fails, RTS is set back.
        if (enableRef == 1) {
            // reset RTS and DTR
            checkSetRTS(true);
            try {
                checkSetDTR(true);// negative, because this is an exception handler (keep state)
            } catch (JposException je1) {
                try {
                    checkSetRTS(false);// negative, because this is an exception handler (keep state)
                } catch (JposException je2) {
                }
            }
            // let the async thread wait
            if (getAsyncThread()) {
                // The thread is not notified. It parks after its current read or delivery.
                letAsyncThreadWait = true;
            }
        }
        // decrement enable reference
        if (enableRef > 0) {
            enableRef--;
        }
    }

    /** Returns, whether the given device is enabled, i.e. may get events. */
    public boolean isEnabled() {
        return enableRef > 0;
    }

    /** Basic IO functions <p>
     * Writes data to the output stream of the device,
     * which is associated with this device's address.
     * The calling method specifies the no of bytes
     * that will be written to the interface to the device.
     * It can also be used, when the no of data bytes is
     * not already defined.
     */
    public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException {
	if (debug) System.out.println(""+System.currentTimeMillis()+"SimpleCommDeviceSE3223:write entry");
	int blockSize = getOutputLength();
	boolean retValue = true;
	int localOffset = 0;
	boolean setRTSValue;
	boolean oldvalueofRTS;
	boolean active = false;
	int ret;

	long endTime;
	checkOpenClaimEnable(true);
	try {
	    if (restoreError) {
		if (debug) System.out.println("SimpleCommDeviceSE3223:clearError()");
		clearError();
	    }
	    // The DSR test, the CTS/DSR wait and the RTS/CTS handshake run again before every block.
	    // With OutputLength 32 and 100 bytes the loop writes 32, 32, 32 and then 4.
	    do {
		// check DSR (if needed), if it is off, then an error is responded
		if ((getFlagDSRControl() == 0) || (getFlagDSRControl() == 1)) {
		    boolean state = COM.getDSR();
		    if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223.write():.DSR is " + state);
		    if ((getFlagDSRControl() == 1 && !state) || (getFlagDSRControl() == 0 && state)) {
			throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
		    }
		}
		// wait until CTS or DSR is high, if this shall be checked
		if (checkCTSDSR != 0) {
		    // timeout bounds this line wait and also every single COM.write call, so a blocked
		    // write can take several times timeout in total.
		    endTime = System.currentTimeMillis() + timeout;
		    String s = "";
		    while (endTime >= System.currentTimeMillis()) {
			boolean doWait = false;
			if (checkCTSDSR == 256) {
			    if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223:.check CTS()...");
			    s = "CTS";
			    doWait = !COM.getCTS();
			} else if (checkCTSDSR == 512) {
			    if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223:.check DSR()...");
			    s = "DSR";
			    doWait = !COM.getDSR();
			}
			if (doWait) {
			    try {
				Thread.sleep(10);// wait 10 millis and repeat
			    } catch (InterruptedException iex) {
			    }
			} else {
			    break;
			}
		    }
		    if (endTime < System.currentTimeMillis()) {
			throw new JposException(JposConst.JPOS_E_TIMEOUT, 0, " error: write timeout for port '" + getPortNameCOM() + "' : " + s + " is low");
		    }
		}
		// Write
		setRTSValue = active;
		oldvalueofRTS = COM.getRTS();
		if (debug) System.out.println("SimpleCommDeviceSE3223.write: oldvalueofRTS = " + oldvalueofRTS);
		// active is always false here, so RTS is driven low to start the transfer, and CTS must
		// follow it low within 2 seconds.
		COM.setRTS(setRTSValue);  // positiv, not inverted
		if (debug) System.out.println("SimpleCommDeviceSE3223.write: setRTS(" + setRTSValue + ") - RTS is " + COM.getRTS());
		// wait up to 2 seconds until CTS follows RTS
		endTime = System.currentTimeMillis() + 2000;
		while (endTime > System.currentTimeMillis()) {
		    if (COM.getCTS() == active) {
			break;
		    }
		    try {
			Thread.sleep(10);// wait 10 millis and repeat
		    } catch (InterruptedException iex) {
		    }
		}
		if (endTime < System.currentTimeMillis()) {
		    throw new JposException(JposConst.JPOS_E_TIMEOUT, 0, " error: write timeout for port '" + getPortNameCOM() + "' : CTS is still inactive");
		}

		// An OutputLength of zero or less turns blocking off and sends all bytes in one call. A
		// short write makes the method return false instead of throwing.
		if (blockSize <= 0) {
		    if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223.write " + bytes + " bytes");
		    ret = COM.write(data, offset, bytes, timeout);
		    if (ret != bytes) {
			retValue = false;
		    }
		    break;
		}
		if (bytes - localOffset <= blockSize) {
		    if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223.write " + (bytes - localOffset) + " bytes");
		    ret = COM.write(data, offset + localOffset, bytes - localOffset, timeout);
		    if (ret != bytes - localOffset) {
			retValue = false;
		    }
		    break;
		}
		if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223.write " + blockSize + " bytes");
		// A short block ends the loop and the remaining blocks are not sent. RTS is still raised
		// and the CTS answer is still awaited.
		ret = COM.write(data, offset + localOffset, blockSize, timeout);
		if (ret != blockSize) {
		    retValue = false;
		    break;
		}
		localOffset += blockSize;
	    } while (bytes - localOffset > 0);
	    // wait, then set RTS back
	    try {
		// The pause grows with the total byte count, not with the last block. For 100 bytes it
		// waits 120 ms before RTS goes back.
		Thread.sleep(20 + bytes);
	    } catch (InterruptedException iex) {
	    }
	    setRTSValue = !active;
	    COM.setRTS(setRTSValue);
	    if (debug) System.out.println("SimpleCommDeviceSE3223.write: setRTS(" + setRTSValue + ") - RTS is " + COM.getRTS());
	    // will now wait 2 seconds for response
	    endTime = System.currentTimeMillis() + 2000;
	    while (endTime > System.currentTimeMillis()) {
		// After RTS returns to !active, CTS must follow within 2 seconds, otherwise the write ends
		// with JPOS_E_TIMEOUT and the saved RTS level is not restored.
		if (COM.getCTS() == !active) {
		    break;
		}
		if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223:wait for CTS=true...");
		try {
		    Thread.sleep(10);// wait 10 millis and repeat
		} catch (InterruptedException iex) {
		}
	    }
	    if (endTime < System.currentTimeMillis()) {
		throw new JposException(JposConst.JPOS_E_TIMEOUT, 0, " error: write timeout for port '" + getPortNameCOM() + "' : CTS remains active");
	    }
	    // set RTS to the state before
	    COM.setRTS(oldvalueofRTS);
	} catch (CommException ce) {
	    // Any Comm failure clears sharedFlag and marks the port so that the next access calls
	    // clearError first. Anything other than a write error is reported as JPOS_E_TIMEOUT.
	    restoreError = true;
	    sharedFlag = 0;
	    if (debug) System.out.println("\t SimpleCommDeviceSE3223.write ERROR , JposException");
	    // error code 11: write error
	    if (ce.getErrorCode() == 11) {
		throw new JposException(JposConst.JPOS_E_FAILURE, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " error: write error for port '" + getPortNameCOM() + "' :" + ce.getMessage());
	    }
	    throw new JposException(JposConst.JPOS_E_TIMEOUT, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " error: write timeout for port '" + getPortNameCOM() + "' :" + ce.getMessage());
	}
	if (debug) System.out.println("\t" + System.currentTimeMillis() + " SimpleCommDeviceSE3223.write  returns " + retValue);
	return retValue;
    }

    /**
     * Basic IO functions <p>
     * Reads data from the input stream of the COM device, which is associated 
     * with this device's address.
     * The calling method specifies the no of bytes that must be read into
     * the buffer.
     *  Throws JposException with the error codes:
     * JPOS_E_TIMEOUT;  JPOS_E_FAILURE
     */
    public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException {
        int ret = 0; // no of the returned bytes
        checkOpenClaimEnable(true);
        // run() reads the same port. A direct read would compete with it for incoming bytes, so
        // synchronous reads are refused while the thread exists.
        if (asyncThreadWasStarted) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceSE3223: PROGRAMMING ERROR: " + "read() called for port " + getPortNameCOM() + " although async thread is running");
        }
        if (restoreError) {
            clearError();
        }
        try {
            if ((getFlagDSRControl() == 0) || (getFlagDSRControl() == 1)) {
                boolean state = COM.getDSR();
                if ((getFlagDSRControl() == 1 && !state) || (getFlagDSRControl() == 0 && state)) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "DSR is not enabled.");
                }
            }
            ret = COM.read(buffer, offset, maxBytes, timeout);
        } catch (CommException ce) {
            sharedFlag = 0;
            restoreError = true;
            if (ce.getErrorCode() == 11) {
                throw new JposException(JposConst.JPOS_E_FAILURE, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " read(): error in read+ '" + getPortNameCOM() + "':" + ce.getMessage());
            }
            throw new JposException(JposConst.JPOS_E_TIMEOUT, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, " read(): timout error in read+ '" + getPortNameCOM() + "':" + ce.getMessage());
        }
        return ret;
    }

    /** Basic IO functions <p>
     * Writes data to the output stream of the device,
     * which is associated with this device's address, and immediately
     * afterwards reads data from the input stream of the device,
     * which is associated with this device's address.
     * The calling method specifies the no of bytes that will be written
     * to the interface to the device and the no of bytes that must be read
     * into the input buffer.
     * Throws JposException with the error codes:
     * JPOS_E_CLOSED;JPOS_E_NOTCLAIMED;JPOS_E_DISABLED;JPOS_E_ILLEGAL;JPOS_E_FAILURE;JPOS_E_TIMEOUT */
    public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout) throws JposException {
        int ret = 0; // no of the returned bytes
        checkOpenClaimEnable(true);
        if (asyncThreadWasStarted) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDeviceSE3223: PROGRAMMING ERROR: readWrite() called for port " + getPortNameCOM() + " although async thread is running");
        }
        if (restoreError) {
            clearError();
        }
        try {
            // write() and read() repeat the state checks and clearError. A false return from
            // write() becomes JPOS_E_FAILURE, so no read follows a short write. Any JposException
            // from either step sets restoreError.
            if (!write(data, dataOffset, bytes, timeout)) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "SimpleCommDeviceSE3223: " + "readWrite() cannot write data on port " + getPortNameCOM());
            }
            ret = read(buffer, bufferOffset, maxBytes, timeout);
        } catch (JposException je) {
            sharedFlag = 0;
            restoreError = true;
            throw je;
        }
        return ret;
    }

    /// Flush pending input data
    public void flush(int timeout) throws JposException {
        boolean IsToBeEnabled = false; // if true,then the method was not enabled and it has to be disabled
        int readData = 0;
        if (debug) System.out.println("SimpleCommDeviceSE3223.flush(" + timeout + ") called.");
        if (getOpenRef() == 0) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceSE3223: flush() for port " + getPortNameCOM() + " is closed.");
        }
        if (getClaimRef() == 0) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDeviceSE3223: flush()  for port " + getPortNameCOM() + " is not claimed.");
        }
        // While this flag is set, run() drops what it reads, fires no error events, and signals
        // syncMasterThreadIsInFlush on the first empty read.
        masterThreadIsInFlush = true;
        if (debug) System.out.println("SimpleCommDeviceSE3223.flush():masterThreadIsInFlush =true");
        clearError();
        // flush() also works on a disabled port by enabling it for the duration. A failed enable
        // is ignored.
        if (!isEnabled()) {
            IsToBeEnabled = true;
            try {
                enable();
            } catch (JposException je) {
            }
        }
        // flush input data
        if (!asyncThreadWasStarted) {
            do {
                try {
                    // Drains with 1-second reads until one returns 0 bytes. A read error ends the
                    // flush silently.
                    readData = COM.read(inputData, 0, inputData.length, 1000);
                } catch (CommException ce) {
                    break;
                }
            } while (readData != 0);
        } else {  // wait until the async thread reads no more data, but no longer than the timeout
            synchronized (syncMasterThreadIsInFlush) {
	        try {
	            // Object.wait(0) has no time limit, so flush(0) returns only once run() signals an
	            // empty read.
	            syncMasterThreadIsInFlush.wait(timeout);
		}
            catch (Exception e){
                
            }
            }
        }
        if (IsToBeEnabled) {
            try {
                disable();
            } catch (JposException je) {
            }
        }
        masterThreadIsInFlush = false;
        if (debug) System.out.println("SimpleCommDeviceSE3223.flush():masterThreadIsInFlush =false");
    }

    /**
     * sel 0 gives e.g. "entry 'X', serial port (COM1,9600,N,8,1,n)", sel 1 the port name, and any
     * other value an empty string. Stop bits 1,5 appear as 3.
     */
    public String getDescription(int sel) {
        if (sel == 0) {
            StringBuffer pp = new StringBuffer(getPortNameCOM());
            if (getBaudrate() < 0) {
                pp.append(",?");
            } else {
                pp.append("," + getBaudrate());
            }
            if (getParity() == 1) {
                pp.append(",N");
            } else if (getParity() == 3) {
                pp.append(",E");
            } else if (getParity() == 2) {
                pp.append(",O");
            } else {
                pp.append(",?");
            }
            pp.append("," + getBits());
            pp.append("," + getStopbits());
            pp.append(",");
            // Without hardware flow control, "Col" or "Dol" show the CTS or DSR low check.
            // Otherwise each set flow bit adds a tag, so 3 prints "CiCo".
            if (getFlowControl() == 0) {
		if (getFlowControlAdditions() == 256) pp.append("Col");
		else if (getFlowControlAdditions() == 512) pp.append("Dol");
		else                                       pp.append("n");
	    }
            if ((getFlowControl() & 1) != 0) pp.append("Ci");
            if ((getFlowControl() & 2) != 0) pp.append("Co");
            if ((getFlowControl() & 4) != 0) pp.append("Xi");
            if ((getFlowControl() & 8) != 0) pp.append("Xo");
            return "entry '" + getUsesName() + "', serial port (" + pp + ")";
        }
        if (sel == 1) {
            return getPortNameCOM();
        }
        return "";
    }

    /**
     * restoreError stays set if the Comm call fails, so the next access tries again. Without a COM
     * the flag is simply dropped.
     */
    private void clearError() {
        if (!restoreError) {
            return;
        }
        try {
            if (COM != null) {
                COM.clearError();
            }
            restoreError = false;
        }
        catch (CommException e) {
        }
    }

    /// verify state of individual port object
    private void checkOpenClaimEnable(boolean QueryEnabledAlso) throws JposException {
        // check whether the device is opened
        if (getOpenRef() == 0) {
            // Checks run in the order closed, not claimed, disabled, so the most basic state error
            // is reported.
            throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDeviceSE3223: for port " + getPortNameCOM() + " is closed.");
        }

        // check whether the device is claimed by the program
        if (getClaimRef() == 0) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDeviceSE3223: for port " + getPortNameCOM() + " is not claimed.");
        }

        // If enabled is necessary, check whether the device is enabled
        if (QueryEnabledAlso) {
            if (enableRef == 0) {
                throw new JposException(JposConst.JPOS_E_DISABLED, "SimpleCommDeviceSE3223: for port " + getPortNameCOM() + " is not enabled.");
            }
        }
    }

    /**
     * Function, that sets (or resets) the RTS line of the serial port
     * The status of the parameter IsNegative determines whether the RTS line is
     * set or negative, according to the the configuration value FlagSetRTS.
     * Default is inverse value (IsNegative=false -> RTS is either off or possitive)
     */
    void checkSetRTS(boolean IsNegative) throws JposException {
        // The level is (FlagSetRTS == 1) XOR IsNegative. With flag 1, false gives true and true
        // gives false; flag 0 is the reverse. Any other flag value leaves the line untouched. A
        // failure marks the port for clearError.
        boolean TheFlag=false;
        if ((getFlagSetRTS() == 0) || (getFlagSetRTS() == 1)) {
            if (getFlagSetRTS() == 1) {
                if (!IsNegative) {
                    TheFlag = true;
                }
                else {
                    TheFlag = false;
                }
            }
            else {
                if (!IsNegative) {
                    TheFlag = false;
                }
                else {
                    TheFlag = true;
                }
            }
            if (debug) System.out.println("SimpleCommDeviceSE3223:.setRTS(" + TheFlag + ")");
            try {
                COM.setRTS(TheFlag);
            } catch (CommException ce) {
                restoreError = true;
                sharedFlag = 0;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, "SimpleCommDeviceSE3223: cannot set RTS to " + TheFlag + " at port '" + getPortNameCOM() + "':" + ce.getMessage());
            }
        }
    }

    /**
     * Function, that sets (or resets) the DTR line of the serial port
     * The status of the parameter IsNegative determines whether the DTR line is
     * set or negative, according to the the configuration value FlagSetDTR.
     * Default is inverse value (IsNegative=false -> DTR is either off or possitive)
     */
    void checkSetDTR(boolean IsNegative) throws JposException {
        // Same mapping as checkSetRTS, driven by FlagSetDTR.
        boolean TheFlag=false;
        if ((getFlagSetDTR() == 0) || (getFlagSetDTR() == 1)) {
            if (getFlagSetDTR() == 1) {
                if (!IsNegative) {
                    TheFlag = true;
                }
                else {
                    TheFlag = false;
                }
            }
            else {
                if (!IsNegative) {
                    TheFlag = false;
                }
                else {
                    TheFlag = true;
                }
            }
            if (debug) System.out.println("SimpleCommDeviceSE3223:.setDTR(" + TheFlag + ")");
            try {
                COM.setDTR(TheFlag);
            } catch (CommException ce) {
                restoreError = true;
                sharedFlag = 0;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16,
                    "SimpleCommDeviceSE3223:cannot set DTR to " + TheFlag + " at port '" + getPortNameCOM() + "':" + ce.getMessage());
            }
        }
    }

/**
 * Converts a data bits attribute to required data bits count as an integer
 *
 * @param b data bits attribute
 * @return desired data bits count, or -1 if attribute is unknown
 */
protected int translateBits(final int b) {
    if (b == 5) return 5;
    if (b == 6) return 6;
    if (b == 7) return 7;
    if (b == 8) return 8;
    return -1; // unknown
}


/**
 * Converts a stop bits attribute to the required stop bits count as an integer
 *
 * @param stopbits stop bits attribute (1.5 is meant with "1,5")
 * @return stop bits count, or -1 if attribute is unknown
 */
protected int translateStopBits(final String stopbits) {
    if (stopbits.equalsIgnoreCase("1")) return 1;
    if (stopbits.equalsIgnoreCase("2")) return 2;
    // 1.5 stop bits is coded as 3, not as a count.
    if (stopbits.equalsIgnoreCase("1,5")) return 3;
    return -1; // unknown
}


/**
 * Converts a parity attribute into required parity as an integer
 *
 * @param p parity attribute
 * @return desired parity, or -1 if attribute is unknown
 */
protected int translateParity(final String p) {
    if (p.equalsIgnoreCase("none")) return 1;
    if (p.equalsIgnoreCase("even")) return 3;
    if (p.equalsIgnoreCase("odd")) return 2;
    return -1; // unknown
}


/**
 * Converts a flow control attribute to the required flow control as an integer
 *
 * @param fl flow control as a string
 * @return flow control, or -1 if attribute is unknown
 *         see Comm.setSerialPortParams for valid return values.
 */
protected int translateFlowControl(final String fl) {
    // Bits 1 and 2 are CTS in and out, bits 4 and 8 XON in and out. "cts" and "xon" set both
    // directions.
    if (fl.equalsIgnoreCase("none")) return 0;
    if (fl.equalsIgnoreCase("cts")) return 3;
    if (fl.equalsIgnoreCase("ctsin")) return 1;
    if (fl.equalsIgnoreCase("ctsout")) return 2;
    if (fl.equalsIgnoreCase("xon")) return 12;
    if (fl.equalsIgnoreCase("xonin")) return 4;
    if (fl.equalsIgnoreCase("xonout")) return 8;
    // "ctsl" and "dsrl" turn hardware flow control off here.
    if (fl.equalsIgnoreCase("ctsl"))
	return 0; 
    if (fl.equalsIgnoreCase("dsrl")) 
	return 0; 
    return -1; // unknown
}


/**
 * Enables or disables the configured flow control for this port,
 * including the check of CTS or DSR being low.
 *
 * @param flag true to enable the flow control, false to disable it
 */
protected void enableFlowControl(final boolean flag) throws JposException {
    if (debug) System.out.println("SimpleCommDeviceSE3223.enableFlowControl(" + flag + ") (CTS/DSR flow), FlowControl=" + getFlowControl() + ", FlowControlAdditions" + getFlowControlAdditions());
    try {
	// Enabling sets DTR before the port parameters and RTS last. Disabling drops RTS and DTR
	// first, then reprograms the port with flow control 0 and no CTS/DSR check.
	if (flag) {  // enable CTS flow control
	    checkSetDTR(false);
	    COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), getFlowControl());
	    checkCTSDSR = getFlowControlAdditions();
	    checkSetRTS(false);
	} else {     // disable CTS flow control
	    checkSetRTS(true);
	    checkSetDTR(true);
	    COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), 0);
	    checkCTSDSR = 0;
	}
    }
    catch (CommException ce) {
	throw new JposException(JposConst.JPOS_E_ILLEGAL, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, "SimpleCommDeviceSE3223.enableFlowControl(): error during setting flowcontrol '" + getPortNameCOM() + "':" + ce.getMessage());
    }
}


private Thread asyncThread = null; ///< that thread runs the method run() in parallel with master thread
private volatile byte[] inputData  = new byte[50];
private volatile int inputDataLen = 0;
/// Flag, false, if the thread was not started. Turns true, if thread was started
private volatile boolean asyncThreadWasStarted = false;
private volatile boolean finishAsyncThread = false;
private volatile boolean letAsyncThreadWait = false;
private Object syncMasterThreadIsInFlush = new Object(); // lock for signalling that masterthread is waiting for the data on input stream
private  boolean masterThreadIsInFlush = false; // boolean variable that signalize that the master thread sinchronization is running, it is used to prevent sending data to the event handler


/**
 * This is the listener thread's loop. It reads up to 50 bytes with the configured read timeout,
 * holds them while the port is disabled, then delivers them through fireInputAvailable. The first
 * wait sits between the read and the delivery, so bytes read before enable() are delivered after
 * enable() wakes the thread. The loop ends once finishAsyncThread is set.
 */
public void run() {
    if (debug) System.out.println("SimpleCommDeviceSE3223.run(): started.");
    int readData = 0;
    while (!finishAsyncThread) {
        if (debug) System.out.println("SimpleCommDeviceSE3223.run(): before read.");
	readData = 0;
	if (restoreError) {
	    clearError();
	}
        try {
            // theCOM is used because the Comm reference COM may became null by removing of the device
            Comm theCOM=COM;
            if( theCOM != null ) {
                // The same 50-byte inputData array is refilled by every read and passed to every
                // event, so one event carries at most 50 bytes.
                readData = theCOM.read(inputData, 0, inputData.length, getReadTimeout());
            }
            else {
            	readData = 0;
            }
        }
        catch (CommException ce) {
            // error code 12: read timeout
            if (ce.getErrorCode() == 12) {
                readData = 0;
                if (debug) System.out.println("SimpleCommDeviceSE3223.run(): after read COMM_E_TIMEOUT, err=" + ce.getErrorCode() + ",native err=" + ce.getNativeErrorCode() + ", msg=" + ce.getMessage());
            }
            else {
                readData = 0;
                sharedFlag = 0;
                // if this is not a timeout problem, cancel active status (the socket may be no longer valid)
                if (debug) System.out.println("SimpleCommDeviceSE3223.run(): CommException error:" + ce.getMessage());
                // No error event is fired during a flush, after COM has become null, or while
                // release() runs. restoreError is set in every case, so the next pass calls
                // clearError first.
                if (!masterThreadIsInFlush &&
	    COM != null &&
		notInMethodRelease) {
		fireErrorOccurred(JposConst.JPOS_E_FAILURE, ce.getErrorCode() & 0xFFFF | (ce.getNativeErrorCode() & 0xFFFF) << 16, ce.getMessage());
            }
                restoreError = true;
            }
        }
	if (masterThreadIsInFlush) {
	    if (readData == 0) { // if no data is bearing on input stream, end flush and signalize this on synchronizing object
		synchronized (syncMasterThreadIsInFlush) {
		    syncMasterThreadIsInFlush.notify(); // signalize on synchronizing object that there is now data on input stream
		}}	   
	    else {
		// A non-empty read during a flush is discarded. The flush only ends on a read that comes
		// back empty.
		readData = 0;
	    }
	}
	if (debug) System.out.println("SimpleCommDeviceSE3223.run(): after read,readData=" + readData);
        if (finishAsyncThread) {
            break; // leave from async mode
        }

        if (debug) System.out.println("SimpleCommDeviceSE3223.run():letAsyncThreadWait=" + letAsyncThreadWait);
        if (letAsyncThreadWait) { // wait until eventclass calls enable()
	    if (debug) System.out.println("SimpleCommDeviceSE3223.run(): 1.letAsyncThreadWait=" + letAsyncThreadWait);
            synchronized (this) {
                try {
                    if (letAsyncThreadWait) wait(); // tested again under the lock: enable's notify may have come first
                }
                catch (InterruptedException ie) {
                }
            }
        }
        if (finishAsyncThread) {
            break; // leave from async mode
        }
	// If flush is in progress,communication is handled by master binding thread, so we send
	// no data to event handler
	if (masterThreadIsInFlush) {
	    readData = 0; // Simulate that we read 0 bytes
        }
        inputDataLen = readData; // send data to event handler
        if(inputDataLen > 0 ) { // Never fire when no data is in the inputStream
            if (debug) System.out.println("SimpleCommDeviceSE3223.run(): fireInputAvailable(..,inputDataLen=" + inputDataLen + ")");
            fireInputAvailable(inputData,inputDataLen);
        }

        
        // This second wait lets a disable() take effect right after a delivery, before the next
        // read starts.
        if (letAsyncThreadWait) {
	    if (debug) System.out.println("SimpleCommDeviceSE3223.run(): 2.letAsyncThreadWait=" + letAsyncThreadWait);
            synchronized (this) {
                try {
                    if (letAsyncThreadWait) wait(); // tested again under the lock: enable's notify may have come first
                }
                catch (InterruptedException ie) {
                }
            }
        }
    }
    // Reset so that the next claim() starts a new thread, and read() and writeRead() are accepted
    // again.
    asyncThreadWasStarted = false;
    if (debug) System.out.println("SimpleCommDeviceSE3223.run(): ends.");
}

}
