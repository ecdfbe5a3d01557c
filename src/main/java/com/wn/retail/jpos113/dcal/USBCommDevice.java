package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.usb.WNPOSUSB;

import jpos.JposConst;
import jpos.JposException;

/**
*  Implement CommDevice for USB ports.
**/
public class USBCommDevice extends SharedCommDevice implements Runnable
{
   /**
    * Keyword strings filled in by the version control system. No code in this class reads them.
    */
   public final static String SVN_REVISION = "$Revision: 20625 $";
   public final static String SVN_DATE = "$LastChangedDate:: 2015-03-03 11:07:26#$";

   /**
    * Set to a new instance by the first claim and set to null when the async thread ends. It is
    * volatile because both the caller thread and the async thread read it.
    */
   volatile WNPOSUSB  USB = null;
   /**
    * Reused by every write and sets the block size. For example, 2500 bytes are sent as 1024, 1024
    * and 452.
    */
   private byte[] writeBuffer = new byte[1024];
   /**
    * Counts enable calls. When not shared, a repeated enable returns early, so the count stays at
    * 1.
    */
   private int  enableRef = 0;
 

   /**
    * USB has no line settings, so these translations always return 0 and enableFlowControl does
    * nothing.
    */
   protected int  translateBits( int nDataBits )    { return 0; }
   protected int  translateStopBits( String sData ) { return 0; }
   protected int  translateParity( String sData )   { return 0; }
   protected int  translateFlowControl( String sFlow )   { return 0; }
   protected void enableFlowControl( boolean enable ) { }

   
   /**
   * constructor
   * @param mode
   * @param regEntries
   */
   public USBCommDevice( String mode, OSServiceConfiguration regEntries) 
      throws JposException
   {
   super( (mode + ", forUSB"), regEntries );
   }   
   
   
   /**
   * close this commDevice.<br>
   * If this is the last open reference, the USB device is closed physically.<br>
   * <br><br>Exceptions that can occur:
   * <br>E_CLOSED: port is not opened.
   * @throws JposException if already closed
   */
   public void close() throws JposException
   {
      if (debug) System.out.println ( "USBCommDevice.close() called, "
         + "openRef=" + getOpenRef() + "." );
         
      if (!isOpened())
         throw new JposException(JposConst.JPOS_E_CLOSED, 
            "USBCommDevice: for port " + getPortNameCOM() + "is closed.");

      // When not shared, close first undoes enable and claim. Errors are ignored so the close can
      // still go ahead.
      if (!isShared && isEnabled()) try { disable(); } catch (JposException je1) { }
      if (!isShared && isClaimed()) try { release(); } catch (JposException je2) { }
      // Only the last open reference closes the device physically.
      if (getOpenRef() == 1 && USB!=null && USB.isOpened())
      {
         USB.close();
      }
      removeRef();
   }
   
   public void claim() 
      throws JposException
   {
   claim( 0 ) ;
   }
   
   /**
   * claim port with optional delay.
   * If a serial number is configured, this method searches the device with this serial number,
   * repeating this until success or until the specified timeout has elapsed.<br>
   * Multiple times claim()-ed ports need as many release()-s as claim()s to destroy the device 
   * claiming status for port.<br>
   * USB ports may use a configured serial number,
   * which identifies the device uniquely.
   *
   * @param timeout in msec
   * @throws JposException if the port is closed or cannot be opened physically
   * <br><br>Exceptions that can occur:
   * <br>E_CLOSED: port is not opened
   * <br>E_ILLEGAL: port can not be opened physically
   * <br>E_TIMEOUT: port already claimed by another application
   */
   public void claim( int timeout )
      throws JposException
   {
      if (debug) 
         System.out.println ( "USBCommDevice.claim(" + timeout + ") called." );
         
      if (!isOpened())
         throw new JposException(JposConst.JPOS_E_CLOSED, 
            "USBCommDevice: for port " + getPortNameCOM() + "is closed." ) ;

      // When not shared, a second claim returns without raising the claim count, so one release
      // ends the claim.
      if ( (isShared ==false) && isClaimed() )
         { // already claimed and not shared -> return
         if (debug) System.out.println ( "USBCommDevice.claim() - isShared..." );
         return;
         }

      // Only the first claim opens the device. Later shared claims just raise the count at the
      // end.
      if ( ! isClaimed() ) 
         { // not claimed -> do open, claim
         // also start/interrupt async thread, when planned
         int ret = 0;
         boolean alreadyTriedToOpen = false;
         
         // A timeout of 0 becomes 1 ms. Because each pass sleeps 200 ms before the time check,
         // this gives exactly one pass over both instances.
         if (timeout==0) timeout=1;
         // A new driver object is created for each first claim, because the async thread sets USB
         // to null when it ends.
         USB = new WNPOSUSB();

         // The serial number search runs only when a serial number and both IDs (at least 0) are
         // configured.
         if (getUSBSerialNumber()!=null && getUSBVendorID()>=0 && getUSBProductID()>=0)
         {
            long startTime = System.currentTimeMillis();
            for (;;)
            {
               int instanceCounter=0;
               // Only instances 0 and 1 of the vendor/product pair are searched.
               for (; instanceCounter<2; instanceCounter++)
               {
                  if (debug) System.out.println("USBCommDevice.claim():  " 
                     + "opening WNPOSUSB vid=" + getUSBVendorID() + ", pid=" + getUSBProductID() 
                     + ", usbif=" + getUSBInterfaceNo());

                  USB.setDeviceParams2( getUSBVendorID(), getUSBProductID(), getUSBInterfaceNo(), instanceCounter);
                  ret = USB.open(); 
                  if (ret < 0) 
                  {
                     if (debug) System.out.println("USBCommDevice.claim():  -> open error: ret=" + ret);
                     continue;  // try next instance..
                  }
                  
                  // Each candidate is opened before it is checked. Every rejected candidate is
                  // closed again before the next one is tried.
                  String desc =  USB.getStringDescriptor( 128, // serial num
                     1033);  // 0x0409==1033=english
                  if (desc == null)
                  { // not found -> close and continue with next potential device
                    USB.close();
                    if (debug) System.out.println("USBCommDevice.claim():  -> open, ok, but error: "
                       + "cannot get USB string descriptor 0x80 " );
                    continue;
                  } // if


                  desc = desc.trim();

                  // Keeps the text after the second colon. For example, "a:b:XYZ" becomes "XYZ".
                  // With fewer than two colons, the whole trimmed descriptor is compared.
                  int pos = desc.indexOf(':');
                  if (pos>=0) pos = desc.indexOf(':', pos+1);
                  if (pos>=0) desc = desc.substring(pos+1);


                  // "show" never matches, so every instance is listed and claim always ends with
                  // E_ILLEGAL once the timeout has passed.
                  if (getUSBSerialNumber().equals("show"))
                  { // special case -> show Serial Number
                     System.out.println(USBCommDevice.class.getName()
                        + ":.claim(): SerialNumber=\"show\": opening WNPOSUSB " 
                        + " VID=0x" + Integer.toHexString(getUSBVendorID()) 
                        + ", PID=0x" + Integer.toHexString(getUSBProductID())
                        + ", usbif=" + getUSBInterfaceNo()
                        + ", instance=" + instanceCounter
                        + ": obtained SerialNumber is:" + desc);
                     System.out.println("JAVAPOS XML Entry should be : "
                        + "<prop name=\"serialNumber\" type=\"String\" value=\"" + desc + "\"/>");
                     USB.close();
                    continue; // -> try other instances also
                  } // if

                  if (!getUSBSerialNumber().equals(desc))
                  { // compare failed -> close device and continue to find correct interface
                     USB.close();
                     if (debug) System.out.println("USBCommDevice.claim():  -> serial number mismatch, continue searching...");
                     continue;
                  } // if
                  // The matching device stays open and becomes the claimed port.
                  alreadyTriedToOpen = true;
                  break; // we found one -> break out of loop
                  
               } // for
               
               if (alreadyTriedToOpen) break; // break out of loop 

               try 
               {
                  Thread.sleep(200); // 200 ms
               }
               catch (InterruptedException ie) {} // ignore this exception

               if (!alreadyTriedToOpen && (startTime+timeout >= System.currentTimeMillis())) continue; // retry until timeout elapsed

               // ret is the result of the last open attempt. If that open succeeded but no serial
               // number matched, the general error below is thrown instead.
               if (ret < 0)
               {
                  if (ret == -10) // not connected
                     throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                        "error USBCommDevice: cannot open device with serial number " + getUSBSerialNumber()
                        + "device not connected, cannot open physically port " + getPortNameCOM() );
                  else
                     throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                        "error USBCommDevice: cannot open device with serial number " + getUSBSerialNumber()
                        + ": cannot open physically port " + getPortNameCOM() );
               }
               throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                  "error USBCommDevice: cannot open device with serial number " + getUSBSerialNumber()
                  + "physically port " + getPortNameCOM() );
            } // for
         } // if
         else
         {
            if ( getUSBVendorID()>=0 && getUSBProductID()>=0 )
            {
               if (debug) System.out.println("USBCommDevice.claim():  " 
                  + "opening WNPOSUSB vid=" + getUSBVendorID() + ", pid=" + getUSBProductID() 
                  + ", usbif=" + getUSBInterfaceNo());

               USB.setDeviceParams2( getUSBVendorID(), getUSBProductID(), getUSBInterfaceNo()
               , getUSBInstanceNo());
            }
            else
            {
               if (debug) System.out.println("USBCommDevice.claim(): just opening WNPOSUSB with instance number");
               USB.setDeviceParams( 0, getUSBInstanceNo() );
            }

            // isClaimed returns a negative value on error (-10 means not connected), 1 if already
            // claimed, and 2 if claimed by another application, which is reported as E_TIMEOUT.
            ret = USB.isClaimed();
            if (ret < 0)
            {
               if (ret == -10) // not connected
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                     "error USBCommDevice 1: device not connected, cannot open physically port " + getPortNameCOM() );
               else
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                     "error USBCommDevice 1: cannot open physically port " + getPortNameCOM() );
            }
            else if (ret == 1)
               throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                   "error USBCommDevice 1: already claimed, port " + getPortNameCOM() );
            else if (ret == 2)
               throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, 
                     "error USBCommDevice 1: already claimed by another application, port " + getPortNameCOM() );
               
                  
            ret = USB.open(); 
            if (ret < 0) 
            {
               if (ret == -10) // not connected
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                     "error USBCommDevice: device not connected, cannot open physically port " + getPortNameCOM() );
               else
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, ret, 
                     "error USBCommDevice: cannot open physically port " + getPortNameCOM() );
            }
         } // else
                                              
         // start async input when requested and not already running ====================
         if (getAsyncThread())  
         {
            if (debug) 
                  System.out.println ( "USBCommDevice.claim(): starting async thread" );
            // The thread starts in the waiting state and only begins reading after the first
            // enable.
            letAsyncThreadWait = true;
            if (debug) 
                  System.out.println ( "USBCommDevice.claim(): letAsyncThreadWait=" + letAsyncThreadWait);
            finishAsyncThread = false;
            // Only one async thread is ever started. It clears asyncThreadWasStarted itself when
            // run() ends, so a later first claim starts a new one.
            if (!asyncThreadWasStarted)
            {
               asyncThread = new Thread(this);
               asyncThread.setName("WNUSBCommDevice");
               asyncThread.start();
               asyncThreadWasStarted=true;
            }
         }
             
      } // if
      
      // Reached on every claim that does not return early, so each shared claim needs its own
      // release.
      incrementClaimRef();      
   }
   
   
   /**
   * release this commDevice.<br>
   * If enable has been called before, then disable is called implicitly.<br>
   * At the last release the USB port is closed physically and the async thread is stopped.<br>
   * <br><br>Exceptions that can occur:
   * <br>E_ILLEGAL: port is not claimed.
   * <br>E_CLOSED : port is not opened.
   */
   public void release()
   throws JposException
   {
      if (debug) System.out.println ( "USBCommDevice.release() called." );
      
      if (!isOpened())
         throw new JposException(JposConst.JPOS_E_CLOSED, 
            "USBCommDevice: for port " + getPortNameCOM() + " is closed." ) ;
      
      if ( ! isClaimed() )
         throw new JposException(JposConst.JPOS_E_ILLEGAL, 
            "USBCommDevice: for port " + getPortNameCOM() + " is not claimed." ) ;

      // When not shared, release disables implicitly and ignores errors.
      if (!isShared && isEnabled()) try { disable(); } catch (JposException wne) {}
      
      // Only the last release closes the device and stops the thread.
      if ( getClaimRef() == 1 ) 
         {
         if (debug) System.out.println ( "USBCommDevice.release() : closing USB port." );

         USB.close();
         
         if ( asyncThreadWasStarted ) 
            {
            if (debug) System.out.println ( "USBCommDevice.release() : stopping async thread." );
            // Both flags are set before notify, so the waiting loops in run() see the finish
            // request and leave.
            finishAsyncThread = true;
            letAsyncThreadWait = false;
            
            // wake up the Thread, if waiting
            synchronized(this)
            {
            this.notify();
            }
              
            try 
               {
               if (debug) System.out.println ( "USBCommDevice.release() : AsyncThread.join()." );
               // Waits until run() has closed the device and set USB to null.
               asyncThread.join();
               if (debug) System.out.println ( "USBCommDevice.release() : AsyncThread.join() returned." );
               }
            catch (InterruptedException e)
               {
               }
            asyncThread = null;
            }
         }
         
      if ( getClaimRef() > 0 ) decrementClaimRef();

   }

   
   public void enable()
   throws JposException
   {
   if (debug) System.out.println ( "USBCommDevice.enable() called, enableRef=" + enableRef );
   checkOpenClaimEnable(false);
   if (isShared==false && isEnabled())
      return; // device already enabled
   // Only the first enable (count going from 0 to 1) wakes the async thread. Nested enables only
   // raise the count.
   if (enableRef==0 && getAsyncThread())
      {
      // when planned enable the Thread to read immediately 
         if (debug) System.out.println ( "USBCommDevice.enable(): letAsyncThreadWait=false" );
         letAsyncThreadWait = false;
         
         // wake up the Thread, if waiting
         synchronized(this)
         {
         // The thread waits on this object's monitor in run(), so the notify must hold the same
         // monitor.
         this.notify();
         }
      }      
   enableRef++;
   }
   
   
   public void disable()
   throws JposException
   {
   if (debug) System.out.println ( "USBCommDevice.disable() called, enableRef=" + enableRef );
   checkOpenClaimEnable(false);
   if (isShared==false && (isEnabled()==false))
      return; // device already disabled
   // A disable without a matching enable is ignored instead of making the count negative.
   if (enableRef==0)
      return; // no multiple disable allowed
   // Only the last disable parks the thread. It keeps running until release.
   if (enableRef==1 && getAsyncThread())
      {
      // when planned let the Thread wait,
      // it is stopped at release()
      letAsyncThreadWait = true;
      }      
   if (enableRef>0)
      enableRef--;
   }
   
   
   public boolean isEnabled()
   {
   return enableRef>0;
   }
   
   
   /*
   * Write data to the port.<br> 
   * Checks first communication port state to be open, claimed and enabled.<br>
   */
   
   public boolean write(byte[] data, int offset, int bytes, int timeout)
      throws JposException
   { 
      // Needs open, claimed and enabled.
      checkOpenClaimEnable(true);
      
      // optimized write routine....
      // write in 1024 bytes blocks (= size of writeBuffer)
      int offs=0, ret;
      while (true)
      {
         // The ">=" sends the final block from here. A length of exactly 2048 gives two writes of
         // 1024, and a length of 0 gives one write of 0 bytes.
         if (offs + writeBuffer.length >= bytes)
         {
            // write the left over
            System.arraycopy(data, offset+offs, writeBuffer, 0, bytes-offs);
            ret = USB.write(writeBuffer,bytes-offs,timeout);
            break;
         }
         System.arraycopy(data, offset+offs, writeBuffer, 0, writeBuffer.length);
         ret = USB.write(writeBuffer,writeBuffer.length,timeout);
         // A failing intermediate block stops the loop, and its code is mapped below.
         if (ret < 0)
         {
            break;
         }
         offs+=writeBuffer.length;
      }

      // -10 means the device is not connected and maps to E_OFFLINE. Any other negative result
      // maps to E_TIMEOUT.
      if (ret == -10) // not connected
         throw new JposException(JposConst.JPOS_E_OFFLINE,ret,
            "error " + "USBCommDevice: device not connected, cannot write to physically port " + getPortNameCOM() );
      else if (ret < 0)
         {
          throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, 
             "error " + "USBCommDevice: cannot write to physically port " + getPortNameCOM() );
         }
      else
         {    

         return true; // no exceptions
         }
   }

   /**
   * read data from this commDevice.<br>
   * try to read specified number of bytes to the defined byte array.
   * Eventually the return bytes are less then maxBytes!!<br>
   * <br><br>Exceptions that can occur:
   * <br>E_CLOSED : port is not opened.
   * <br>E_NOTCLAIMED: port is not claimed.
   * <br>E_DISABLED: port is not enabled.
   * <br>E_ILLEGAL: async thread is running or offset is not 0
   * <br>E_OFFLINE: device not connected
   * <br>E_TIMEOUT: port can not be read physically
   */
   public int read(byte[] buffer, int offset, int maxBytes, int timeout) 
   throws JposException
   {
   int ret=0;
   checkOpenClaimEnable(true);
   // While the async thread exists it does the reads and delivers input through
   // fireInputAvailable, so direct reads are refused.
   if (asyncThreadWasStarted)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 
         "USBCommDevice: PROGRAMMING ERROR: read() called for port " + getPortNameCOM() 
         + " although async thread is running");
   // USB.read takes no offset and fills the buffer from index 0, so only offset 0 is accepted.
   if (offset!=0)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 
         "USBCommDevice: PROGRAMMING ERROR: read() offset!=0 !!! called for port " + getPortNameCOM() 
         + " although async thread is running");

   // Returns the number of bytes actually read, which may be fewer than maxBytes.
   ret = USB.read(buffer,maxBytes,timeout);
   if (ret == -10) // not connected
      throw new JposException(JposConst.JPOS_E_OFFLINE,ret,
         "error " + "USBCommDevice: device not connected, cannot read from physically port " + getPortNameCOM() );
   else if (ret < 0)
      {
      throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, 
         "error " + "USBCommDevice: cannot read from physically port " + getPortNameCOM() );
      }
   else
      {    
      return ret;
      }
   }
   
   
   
   /** DCAL extension: write data and then read data from a write/read port.
   * Returns the number of bytes read.
   */
   public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, 
      int bufferOffset, int maxBytes, int timeout) 
   throws JposException
   { 
   int ret=0;
   checkOpenClaimEnable(true);
   
   if (asyncThreadWasStarted)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 
         "USBCommDevice: PROGRAMMING ERROR: readWrite() called for port " + getPortNameCOM() 
         + " although async thread is running");
   if (dataOffset!=0)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 
         "USBCommDevice: PROGRAMMING ERROR: writeRead() dataOffset!=0 !!! called for port " 
         + getPortNameCOM() + " although async thread is running");
   if (bufferOffset!=0)
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 
         "USBCommDevice: PROGRAMMING ERROR: writeRead() bufferOffset!=0 !!! called for port " 
         + getPortNameCOM() + " although async thread is running");
   
   try 
      {
      // write either returns true or throws, so this branch is only a guard.
      if (!write(data,dataOffset,bytes,timeout)) 
         throw new JposException(JposConst.JPOS_E_FAILURE,
            "USBCommDevice: readWrite() cannot write data on port " + getPortNameCOM() );
      ret = read(buffer,bufferOffset,maxBytes,timeout);
      return ret; // ok
      }      
   catch (JposException je)
      {
      // Any failure in write or read clears sharedFlag before the original exception is passed on.
      // The async thread does the same after a read error.
      sharedFlag = 0; // left shared-Section !
      throw je; // forward original Detailed Description
      }
   } // writeRead()
   
      
   /**
   * Flush empty all communication queue on this port.<br>
   */
   public void flush(int timeout)
   throws JposException
   {
      if (debug) System.out.println ( "USBCommDevice.flush(" + timeout + ") called." );
      // flush only needs open and claimed. If the port is disabled, it is enabled for the flush
      // and disabled again afterwards.
      boolean IsToBeEnabled = false; 
      int ret=0;
      if (getOpenRef() == 0) throw new JposException(JposConst.JPOS_E_CLOSED, 
         "USBCommDevice: flush() for port " + getPortNameCOM() + " is closed." );
      if (getClaimRef() == 0) throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
         "USBCommDevice: flush()  for port " + getPortNameCOM() + " is not claimed." );
      // While this flag is set, the async thread throws away what it reads.
      masterThreadIsInFlush = true;
      if (debug) System.out.println ( "USBCommDevice.flush():masterThreadIsInFlush =true" );
      if (!isEnabled())
      { 
         IsToBeEnabled = true; 
         try
         {enable();} catch (JposException wneEn ) {} 
      }
      if (!asyncThreadWasStarted)
      {
         int readData=0;
         do
         {
            // Without an async thread, flush reads up to 128 bytes at a time with a 1 s timeout
            // until a read returns 0 bytes.
            readData = USB.read( inputData, inputData.length, 1000 );
            if (readData == -10) // not connected
               throw new JposException(JposConst.JPOS_E_OFFLINE,ret,
                  "error " + "USBCommDevice: device not connected, cannot flush physically port " + getPortNameCOM() );
            else if (readData < 0)
            {
               throw new JposException(JposConst.JPOS_E_TIMEOUT, ret, 
                  "error " + "USBCommDevice: cannot flush physically port " + getPortNameCOM() );
            }
         } while (readData != 0);
      }
      else
      {
         //make the flush in the async thread
         synchronized (syncMasterThreadIsInFlush)
         {
            // The async thread notifies once one of its reads returns 0 bytes. A timeout of 0
            // makes Object.wait wait without limit.
            try { syncMasterThreadIsInFlush.wait(timeout);} catch ( Exception e) { }
         }
      }
      if (IsToBeEnabled) 
      {  
         try
           {disable();} catch (JposException wneDi ) {}
      }
      masterThreadIsInFlush = false;   
      if (debug) System.out.println ( "USBCommDevice.flush():masterThreadIsInFlush =false" );
   }
   
   
   /**
   * return descriptor string describing the port.<br>
   * <br>idx==0 --> entry info including the USB string descriptors
   * <br>idx==1 --> port name,
   * <br>else an empty string will be returned.
   */
   public String getDescription(int idx) 
   {
      if (idx==0) 
         {
         // Built only while the device is open. Otherwise just the port name appears.
         StringBuffer pp = new StringBuffer(getPortNameCOM());
         if (USB!=null && USB.isOpened())
            {
            // take the language id for the other string descriptors from string descriptor 0
            String s0 = USB.getStringDescriptor(0,0);
            pp.append(",0=" + s0);
            // Stays 0 when descriptor 0 is null or has fewer than two colons.
            int langId = 0;
            int x0 = (s0==null) ? -1 : s0.indexOf(":");
            if (x0>0)
               {
               // s0 :="0: 04 0f 0409 "
               s0 = s0.substring(x0+1);
               x0 = s0.indexOf(":");
               if (x0>0)
                  {
                  s0 = s0.substring(x0+1);
                  x0 = s0.indexOf(' ');
                  if (x0>0) s0 = s0.substring(0,x0);
                  langId = WNPOSUSB.string2Int(s0,0);
                  }
               }

            pp.append(",1=" + USB.getStringDescriptor(1,langId));
            pp.append(",2=" + USB.getStringDescriptor(2,langId));
            pp.append(",x80=" + USB.getStringDescriptor(0x80,langId));
            pp.append(",x81=" + USB.getStringDescriptor(0x81,langId));
            pp.append(",vpid=" + USB.getVendorProductId());
            }
         return "entry '" + getUsesName() + "', USB port ("+pp+")"; 
         }
      if (idx==1) return getPortNameCOM();
      return ""; 
   }
   

   public void ioControl( String commandName, Object buffer) throws JposException 
   { 
      // Other command names are ignored without an error.
      if (commandName != null && commandName.equals("USB_PRINTER_SOFT_RESET") )
      {
         // A class-specific request to an interface (0x21) with bRequest 0x02, which the USB
         // printer class defines as SOFT_RESET.
         int ret = USB.usbGenericSendRequest(0x21, // bmRequestType
            0x02, // bRequest
            0x00, // wValue
            getUSBInstanceNo(), // wIndex
            0x00, // wLength
            1000, // timeout in msec
            new byte[0]); //buffer
         // The caller receives the result only through an int[] with at least one element.
         if ( buffer!=null && (buffer instanceof int[])) ((int[])buffer)[0]=ret; // return value
      }
   }

   public int getCapPowerReporting() throws JposException 
   { 
      // The async thread reports POWER_ONLINE and POWER_OFF_OFFLINE status updates.
      return JposConst.JPOS_PR_STANDARD; 
   }
   
   
   
   // *********************** private methods and members *****************************
   
   
    
    private void checkOpenClaimEnable(boolean QueryEnabledAlso)
    throws JposException
    { // special method to run a check of 
      // open, claim, enable
      if (getOpenRef() == 0) throw new JposException(JposConst.JPOS_E_CLOSED, 
         "USBCommDevice: for port " + getPortNameCOM() + " is closed." );
      if (getClaimRef() == 0) throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
         "USBCommDevice: for port " + getPortNameCOM() + " is not claimed." );
      if (QueryEnabledAlso && enableRef == 0) throw new JposException(JposConst.JPOS_E_DISABLED, 
         "USBCommDevice: for port " + getPortNameCOM() + " is not enabled." );
    }
    
    
    

    // async thread vars
    private Thread  asyncThread = null;
    /**
     * Shared by the async thread and flush. The array passed to fireInputAvailable is overwritten
     * by the next read.
     */
    private volatile byte[] inputData = new byte[128];
    private volatile boolean asyncThreadWasStarted = false;
    private volatile boolean finishAsyncThread = false;
    private volatile boolean letAsyncThreadWait = false;
    private Object syncMasterThreadIsInFlush = new Object();
    private boolean masterThreadIsInFlush = false;


/**
 * async input thread: reads from the USB device and fires
 * input, status and error events.
 * The thread reopens the device after read errors.
 */
   public void run()
   {
      boolean isOffline = false; 
      // The first read after an open uses 1000 ms instead of the configured read timeout.
      boolean isFirstReadAfterOpen = false;    // use a longer timeout for the first read after open
      if (debug) 
      {
         System.out.println ( "USBCommDevice.run(): started." );
      }
      
      while ( !finishAsyncThread ) 
         {
         if (debug) System.out.println ( "USBCommDevice.run(): before read." );
         int readData = 0;
            // If the thread runs while USB is null, it behaves as if 0 bytes were read.
            if(USB != null)  
            {
               // After an error the device is closed, so this reopen is how the thread reconnects.
               if (!USB.isOpened())
               {
                  readData = USB.open();
                  isFirstReadAfterOpen = true;     // long timeout needed for initial read
               }
               // A failed open is retried once per second. Waiting on the monitor lets release
               // wake the thread sooner.
               if (readData<0) 
               {
                  synchronized(this)
                  {
                     try {this.wait(1000); } catch(InterruptedException e) {}
                  }
                  continue;
               }
               readData = USB.read( inputData, inputData.length, 
                  isFirstReadAfterOpen? 1000 : getReadTimeout());
               isFirstReadAfterOpen = false;
               // The first successful read after a disconnect reports the port as online again.
               if (isOffline && readData >=0)
               { // set status to on-line when no readError occurs any longer
                  fireStatusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
                  isOffline = false;
               }
               else if (isOffline && readData<0)
               { // try to reopen the device if we were offline
                  if (USB.isOpened()) USB.close();
                  synchronized(this)
                  {
                     try {this.wait(100);} catch(InterruptedException e) {}
                  }
                  continue;
               }
            }
            else
            {
            readData = 0;
            }        
                  
         // A first failure closes the device to force a reopen. -10 fires an offline status once,
         // and any other code fires an error event.
         if (readData < 0)
            {
               if (USB.isOpened()) USB.close(); // force re-open to reconnect automatically
               if (readData == -10)
               { // detected disconnect -> fire offline status
                  fireStatusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                  isOffline = true;
               }
               else
               {
                  fireErrorOccurred( JposConst.JPOS_E_FAILURE, readData, "native error" );
               }
            readData=0;
            sharedFlag = 0; // left shared-Section !
            }

         // During a flush, a read of 0 bytes tells the flushing thread the input is drained. Any
         // data read is dropped.
         if (masterThreadIsInFlush)
         {
           if (readData == 0)
           {
             synchronized (syncMasterThreadIsInFlush)
             {
               syncMasterThreadIsInFlush.notify();
             }
           }
           else
           {
             readData = 0;
           }
         }
         if (debug) System.out.println ( "USBCommDevice.run(): after read,readData=" + readData);
         
         if (finishAsyncThread) 
            break;
            
         if (debug) System.out.println ( "USBCommDevice.run():letAsyncThreadWait=" + letAsyncThreadWait);
         // The thread parks here before delivering. Data read just before the last disable is
         // delivered only after the next enable, unless a flush drops it.
         if (letAsyncThreadWait) 
            {
            if (debug) System.out.println ( "USBCommDevice.run(): 1.letAsyncThreadWait=" + letAsyncThreadWait);
            synchronized(this)
            {
            if (finishAsyncThread) break;
            // The loop re-checks both flags, so a wakeup without a matching change is harmless.
            try { while (letAsyncThreadWait && !finishAsyncThread) this.wait(); } catch(InterruptedException e) {}
            }
            }
         if (finishAsyncThread) 
            break;
         // Checked again because a flush may have started while the thread was parked.
         if (masterThreadIsInFlush)
         {
            readData = 0;
         }
         int inputDataLen=readData;

         if ( inputDataLen > 0 ) 
            {
               if (debug) System.out.println ( "USBCommDevice.run(): fireInputAvailable(..,inputDataLen=" + inputDataLen + ")" );
               fireInputAvailable(inputData,inputDataLen);
            }

            
            
         // After delivering, the thread parks until enable or release.
         if (letAsyncThreadWait) 
            {
            if (debug) System.out.println ( "USBCommDevice.run(): 2.letAsyncThreadWait=" + letAsyncThreadWait);
            synchronized(this)
            {
            try { while (letAsyncThreadWait && !finishAsyncThread) this.wait(); } catch(InterruptedException e) {}
            }
            }
      }
      // The device is closed and USB cleared, so the next first claim starts over with a new
      // object.
      if (USB != null) 
      {
         try
         {
            USB.close();
         }
         catch (Exception e) {}
      }
      USB = null;
      asyncThreadWasStarted = false;
      if (debug) System.out.println ( "USBCommDevice.run(): ends." );
   }
   
   
}
