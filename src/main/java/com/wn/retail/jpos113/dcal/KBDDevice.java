package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.SemClaimer;
import com.wn.retail.jpos113base.kbdclaimer.WindowsAdapter;

import jpos.JposConst;
import jpos.JposException;

/**
 * KBDDevice implements an "IRetailDevice" to support access to Keyboard, Lock, WKL and MSR via the system keyboard.
 */
public class KBDDevice extends IRetailDevice implements Runnable
{
    /** Subversion-ID */
    public static final String SVN_REVISION = "$Revision: 9411 $";
    
    /** Subversion-ID */
    public static final String SVN_DATE = "$LastChangedDate:: 2012-07-11 17:11:39#$";

    // Types of supported Devices
    /** device is a system-keyboard */
    static final int IS_KBD = 1;
    
    /** device is a LOCK */
    static final int IS_LOCK = 2;
    
    /** device is a MSR */
    static final int IS_MSR = 3;
    
    /** device is a WKL */
    static final int IS_WKL = 4;
    
    /** usesName. */
    private String usesName = "";
    
    /** OSSC. */
    private OSServiceConfiguration OSSC = null;
    
    /** ignoreStartSentinalError . */
    private static boolean ignoreStartSentinalError = false;
    
    /** This KBDOpenMode. */
    private static int KBDOpenMode = 0;
    
    /** Will be counted up on construction and down on close. */
    private static int KBDRef = 0;
    
    /** Will be counted up on enable and down on disable. */
    private static int KBDEnabledRef = 0;
    
    /** The thread that will read from windows adapter. */
    private static Thread KBDThread = null;
    
    /** finishAsyncThread. */
    private static volatile boolean finishAsyncThread = false;
    
    /** All class instances (note: no IO-range check).  */
    private static KBDDevice[] KBDDevs = null;  // note: we have no IO-range check!

    // according to the type of object the following behaviour will be given:
    /** type of device.  */
    private int type = 0;
    
    /** listener receiving the input of this device. */
    private DCALEventListener DCALl = null;
    
    /** used for claim/release at Java-level.  */
    private SemClaimer theClaimer = null;
    
    /** InputDataBytes. */
    private static byte[] InputDataBytes = new byte[300]; // we are single-threaded: one buffer fits all
    
    /** InputDataLen. */
    private static int InputDataLen = 0;
    
    
    /** This isOpened. */
    private boolean isOpened = false;
    
    /** this isClaimed. */
    private boolean isClaimed = false;
    
    /** This isEnabled. */
    private boolean isEnabled = false;

    /** CTRL_LEFT. */
    private static final int CTRL_LEFT = 0x00000011;
    
    /** KEYLOCK_CODE. */
    private static final int KEYLOCK_CODE = 0x0000004B; // K
    
    /** WKL_CODE. */
    private static final int WKL_CODE = 0x00000057; // W
    
    /** TPOSITION. */
    private static final int TPOSITION = 0x00000054; // T
    
    /** MSR_CODE. */
    private static final int MSR_CODE = 0x00000043; // C
    
    /** CR. */
    private static final int CR = 0x0000000D;
    
    /** KF_TRANSITION. */
    private static final int KF_TRANSITION = 0x00000800;
    
    /** KF_PREVIOUS. */
    private static final int KF_PREVIOUS = 0x00000400;
    
    /** MC_ENDSENTINEL. */
    private static final int  MC_ENDSENTINEL = 63;
    
    // Track status; a negative status is an error code.
    /** CARDOK. */
    private static final int CARDOK = +2;
    
    /** BADTRANSFER. */
    private static final int BADTRANSFER = +3;
    
    /** START_SEN_ERROR. */
    private static final int START_SEN_ERROR = -1;
    
    /** LRC_PAR_ERROR. */
    private static final int LRC_PAR_ERROR = -2;
    
    
    /** LOCK. */
    private  static final int LOCK = 0;
    
    /** WKL. */
    private static final int WKL = 1;
    
    // this is for all keyboard handling:
    /** EXP_CTRL_DOWN. */
    private  static final int EXP_CTRL_DOWN = 0;
    
    /** EXP_CTRL_UP1. */
    private static final int EXP_CTRL_UP1   = 1;
    
    /** EXP_CTRL_UP2. */
    private static final int EXP_CTRL_UP2   = 2;
    
    /** EXP_IND_DOWN. */
    private static final int EXP_IND_DOWN   = 3;
    
    /** EXP_IND_UP. */
    private static final int EXP_IND_UP     = 4;
    
    /** EXP_LOCK_DOWN. */
    private static final int EXP_LOCK_DOWN  = 5;
    
    /** EXP_LOCK_UP. */
    private static final int EXP_LOCK_UP    = 6;
    
    /** EXP_WKL_DOWN1. */
    private  static final int EXP_WKL_DOWN1 = 7;
    
    /** EXP_WKL_UP1. */
    private  static final int EXP_WKL_UP1   = 8;
      
    /** EXP_WKL_DOWN2. */
    private  static final int EXP_WKL_DOWN2 = 9;
      
    /** EXP_WKL_UP2. */
    private  static final int EXP_WKL_UP2   = 10;
      
    /** EXP_WKL_DOWN3. */
    private  static final int EXP_WKL_DOWN3 = 11;
      
    /** EXP_WKL_UP3. */
    private  static final int EXP_WKL_UP3   = 12;
    
    /** EXP_MSR_DATA. */
    private  static final int EXP_MSR_DATA  = 13;
    
    /** EXP_CR_UP. */
    private static final int EXP_CR_UP     = 14;
    
    // states of the MSR track handling:
    /** MSR_EXP_TRACK. */
    private static final int MSR_EXP_TRACK = 0;
    
    /** MSR_EXP_STATUS. */
    private static final int MSR_EXP_STATUS = 1;
    
    /** MSR_EXP_DATA. */
    private static final int MSR_EXP_DATA = 2;
    
    /** MSR_EXP_LRC_HIGH. */
    private static final int MSR_EXP_LRC_HIGH = 3;
    
    /** MSR_EXP_LRC_LOW. */
    private static final int MSR_EXP_LRC_LOW = 4;
    
    /** MSR_EXP_LRC_IGNHIGH. */
    private static final int MSR_EXP_LRC_IGNHIGH = 5;
    
    /** MSR_EXP_LRC_IGNLOW. */
    private static final int MSR_EXP_LRC_IGNLOW = 6;
    
    /** MSR_EXP_RECOVER. */
    private static final int MSR_EXP_RECOVER = 7;


    //-------------------------------------------------------------------------
    /** 
     * construct KBDDevice.
     * @param deviceClass String: one of KBD, LOCK, MSR or WKL.
     * @param regEntries OSServiceConfiguration of this device.
     * @exception JposException if something fails.
     */   
    public KBDDevice(String deviceClass, OSServiceConfiguration regEntries)
    throws JposException
    { 
        if (debug)
        {
            System.out.println("KBDDevice('"+deviceClass+"', "+regEntries+") called.");
        }
        
        // The device class is trimmed and compared case-insensitively; any other value is
        // rejected.
        deviceClass = deviceClass.trim();
        
        if (deviceClass.equalsIgnoreCase("KBD"))
        {
            type = IS_KBD;
        }
        else if (deviceClass.equalsIgnoreCase("LOCK"))
        {
            type = IS_LOCK;
        }
        else if (deviceClass.equalsIgnoreCase("MSR"))
        {
            type = IS_MSR;
        }
        else if (deviceClass.equalsIgnoreCase("WKL"))
        {
            type = IS_WKL;
        }
        else
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "config param 'dcalClass'='"+deviceClass+"'of KBDDevice not correct under "+regEntries.getKeyName()+": only KBD LOCK WKL MSR allowed!");
        }
        
        OSSC = regEntries;
       
        usesName = regEntries.getValue("uses");
        if (usesName != null) // it is an entry that refers to a port
        {
            // A 'uses' entry must exist under the service prefix. Otherwise construction fails
            // with JPOS_E_NOSERVICE.
            usesName = "service."+usesName;   
            try
            {
                OSSC = new OSServiceConfiguration(usesName); // we do see first the entry, ...
            }
            catch(Exception e)
            {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'uses' found but reference entry '"+usesName+"' does not exist.");
            }
        }
        else // no uses found
        {
            usesName = OSSC.getValue("port");
            if (usesName != null)// it is an entry OSSC that refers to a port
            {
                OSServiceConfiguration t = null;
                // A 'port' reference is optional. If it cannot be resolved, the device falls back
                // to its own entry.
                usesName = "WN.Ports."+usesName;   
                try
                {
                    t = new OSServiceConfiguration(usesName); // we do see first the entry, ...
                    OSSC = t;
                }
                catch(Exception e)
                {
                    if (debug)
                    {
                        System.out.println("KBDDevice"+type+".ctor(): no 'port' reference  to '"+usesName+"' found ("+e.getMessage()+")");
                        e.printStackTrace(System.out);
                    }
                    usesName = OSSC.getKeyName();
                }
            }
            else
            {
                usesName = OSSC.getKeyName(); // use own name
            }
        }
        // The flag is static and only ever set to true. Once one instance enables it, it applies
        // to every instance for the rest of the process.
        String cfgtemp = regEntries.getValue("ignoreStartSentinalErrors"); 
        if (cfgtemp != null && cfgtemp.equalsIgnoreCase("true")) 
        { 
            ignoreStartSentinalError = true; 
        }
                
        
        
        // now OSSC points to the referenced entry, from where we get the "openMode"
        
        // 1)  Create the claimer
        try
        {
            // Only KBD and MSR get a semaphore. LOCK and WKL claims stay within this process.
            if (type != IS_LOCK && type != IS_WKL)
            {
                // The name ends in the type number (1 for KBD, 3 for MSR), so all instances of one
                // type share one semaphore.
                String semName = "WNJavaPOS-KBD-"+type;
                if (debug) {System.out.println("KBDDevice"+type+".ctor(): instanciation SemClaimer("+semName+")");}
                theClaimer = new SemClaimer(semName);
            }
        }
        catch (Exception e)
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "KBDDevice: cannot create a semClaimer object for configuration "+usesName);                
        }
        
        
        // 2)  Init the static data
        if (KBDRef != 0) 
        {
            // we assume the static stuff  has been inited, just count up here, get an entry, check range is omitted
            
            KBDRef++;
            // A later instance takes the first free slot. A slot freed by close() is reused.
            for (int i =0 ; i < KBDDevs.length; i++)
            {
                if (KBDDevs[i] == null)
                {
                    KBDDevs[i] = this;
                    break;
                }
            }
        
        }
        else // this is the first Ref
        {
            // openMode is read only while no instance exists. Later instances reuse the static
            // KBDOpenMode and their own openMode is ignored.
            String TypeName = OSSC.getValue("openMode"); // this should be something like 'system', 'process' or 'nokeyboard'
            
            if (TypeName == null)
            {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "KBDDevice: openMode entry in configuration "+usesName+" not found.");
            }
            TypeName = TypeName.trim();
            String[] openMode = TypeName.split(",");

            // Only the first comma-separated token is validated.
            if  (   !openMode[0].trim().equalsIgnoreCase("system") 
                &&  !openMode[0].trim().equalsIgnoreCase("process")
                &&  !openMode[0].trim().equalsIgnoreCase("nokeyboard"))
            {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "KBDDevice: openMode entry in port configuration "
                        +usesName+" is illegal ('system','nokeyboard' or 'process' allowed).");
            }

            
            
            // Each keyword is searched anywhere in the whole string. For example,
            // "process,localized" gives 1 | 0x100 = 0x101, and "system" alone gives 0.
            TypeName = TypeName.toLowerCase();      // compare in lower-case
            KBDOpenMode = 0;
            // open mode bits: system = 0, process = 1, nokeyboard = 2, localized = 0x100
    
            if(TypeName.indexOf("system") >= 0)
            {
                KBDOpenMode |= 0;
            }
            if(TypeName.indexOf("process") >= 0)
            {
                KBDOpenMode |= 1;
            }
            if(TypeName.indexOf("nokeyboard") >= 0)
            {
                KBDOpenMode |= 2;
            }
            if (TypeName.indexOf("localized") >= 0)
            {
                OPOS_TTRACE("localized settings for keyboard activated...");
                KBDOpenMode |= 0x100;
            }

            OPOS_TTRACE("KBDOpenMode = "+KBDOpenMode);
        
      
            // go on
            KBDRef++;
            
            
            
            // Instances share a fixed table of 10 slots, which run() scans to dispatch input.
            KBDDevs = new KBDDevice[10];
            for (int i =0 ; i < KBDDevs.length; i++)
            {
                KBDDevs[i] = null;
            }
            KBDDevs[0] = this;
            
        } // end of first-reference init
     
    
        isOpened = true;
    }
    

    
    //-------------------------------------------------------------------------
    /**
     * returns true if this device is opened.
     */
    @Override
    public boolean isOpened()
    {
        return this.isOpened;
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * closes this device; disables and releases it before if necessary.
     */
    @Override
    public void close() 
    throws JposException
    {
        if (debug)
        {
            System.out.println("KBDDevice"+type+".close() called.");
        }
        
        if (!isOpened) 
        {
            throw new JposException (JposConst.JPOS_E_CLOSED, "KBDDevice"+type+": for configuration "+usesName+"is closed."); 
        }
        
        // Disable and release run before the instance is marked closed; their errors are ignored
        // so close always completes.
        if (isEnabled())
        {
            try
            {
                disable();
            } 
            catch(JposException e)
            { 
            } // ignore any error and force disable here
        } 
        
        if (isClaimed())
        {
            try
            {
                release();
            } 
            catch(JposException e)
            { 
            } // ignore any error and force release here
        } 
        
        isOpened = false;
        
        if (theClaimer != null)
        {
            theClaimer.close();
        }
        
        // Static state is not reset when the count reaches 0. The next construction re-runs the
        // first-reference initialisation.
        KBDRef--;
        // remove from the array as well
        for (int i =0 ; i < KBDDevs.length; i++)
        {
            if (KBDDevs[i] == this)
            {
                KBDDevs[i] = null;
                break;
            }
        }
   
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * claims   this KBD-device for any other instance of KBDDevice.
     */
    @Override
    public void claim() 
    throws JposException
    {
        claim(0);
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * claims this KBD-device for any other instance of KBDDevice
     * for timeout milliseconds.
     * @param  timeout milliseconds to wait (msec).
     * @exception JposException if something fails.
     */
    @Override
    public void claim(int timeout) 
    throws JposException
    {
        if (debug)
        {
            System.out.println("KBDDevice"+type+".claim("+timeout+") "+type+" called.");
        }
        
        if (!isOpened)
        {
            throw new JposException (JposConst.JPOS_E_CLOSED, "KBDDevice: for configuration "+usesName+" is closed.");
        }
        if ( debug && isClaimed)
        {
            System.out.println("KBDDevice"+type+".claim(): already claimed.");
        }
        if (isClaimed) // already claimed means ok
        {
            return;
        }
        
        String Msg = "KBDDevice: for configuration "+usesName+" is already claimed by another DS.";
        
        int ret = 0;
        
        // A zero timeout is raised to 1 ms, so a competing holder still gets a chance to be
        // detected.
        if (timeout == 0)
        {   // at least 1 msec is needed to getting a chance for competitors...
            timeout = 1;
        }
        
        if (theClaimer != null)
        {
            if (debug)
            {
                System.out.println("KBDDevice"+type+".claim(): calling theClaimer(timeout="+timeout+",name=WN-JavaPOS-Keyboard)");
            }

            ret = theClaimer.claim(timeout, "WN-JavaPOS-Keyboard");
        }
         
        // A negative result from the semaphore means it could not be obtained within the timeout.
        if (ret < 0)
        {
            throw new JposException (JposConst.JPOS_E_TIMEOUT, "KBDDevice: for configuration "+usesName+", "+Msg+", native error="+ret);
        }
        
        // only the first registered device of the same type is checked
        for (int i =0 ; i < KBDDevs.length; i++)
        {
            // This in-process check runs after the semaphore. For LOCK and WKL there is no
            // semaphore, so it is the only exclusion.
            if (KBDDevs[i] != null && KBDDevs[i].type == type)
            {
                if (KBDDevs[i].isClaimed())
                {
                    
                    // The semaphore is given back before failing, so a refused claim does not keep
                    // it held.
                    if (theClaimer != null)
                    {
                        theClaimer.release();
                    }
                    throw new JposException (JposConst.JPOS_E_TIMEOUT, Msg);
                }
                break;
            }
        }
                         
        isClaimed   = true;
        
    }

        
    //-------------------------------------------------------------------------
    /**
     * releases this KBD-device.
     * @exception JposException if something fails.
     */
    @Override
    public void release() 
    throws JposException
    {
        if (debug)
        {
            System.out.println("KBDDevice"+type+".release()  called.");
        }
        
        if (!isOpened) 
        {
            throw new JposException (JposConst.JPOS_E_CLOSED, "KBDDevice"+type+" is closed."); 
        }
        
        if (!isClaimed)
        {
            throw new JposException (JposConst.JPOS_E_ILLEGAL, "KBDDevice"+type+" was not claimed"); 
        }
        
        // Disabling precedes the semaphore release; a disable error does not stop the release.
        if (isEnabled())
        {
            try
            {
                disable();
            } 
            catch(JposException e)
            { 
            } // ignore any error and force disable here
        } 
        
        int ret = 0;
        if (theClaimer != null)
        {
            ret = theClaimer.release();
        }
        // If the native release fails, the instance stays claimed.
        if (ret < 0)
        {
            throw new JposException (JposConst.JPOS_E_ILLEGAL, "KBDDevice"+type+" was not claimed, native error="+ret);
        }
        
        
        isClaimed   = false;
        
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * returns true if this KBD-device is claimed .
     * @return true if this KBD-device is claimed.
     */
    @Override
    public boolean isClaimed()
    {
        return this.isClaimed;
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * enables the input from KBD and starts RUN Thread. 
     * except for LOCK and WKL types the device must be claimed here. 
     * @exception JposException if something fails.
     */
    @Override
    public void enable() 
    throws JposException
    {
        if (debug)
        {
            System.out.println("KBDDevice"+type+".enable()  called.");
        }
             
        if (!isOpened) 
        {
            throw new JposException (JposConst.JPOS_E_CLOSED, "KBDDevice: for configuration "+usesName+"is closed."); 
        }
        
        // LOCK and WKL can be enabled without a claim; all other types must be claimed first.
        if (!isClaimed && type != IS_WKL && type != IS_LOCK)
        {
            throw new JposException (JposConst.JPOS_E_NOTCLAIMED, "KBDDevice: for configuration "+usesName+"is not claimed."); 
        }
        
        // accept multiple enabling of same instance:    
        if(isEnabled)
        {
            return;
        }
        
        // Only the first enable of all instances opens the adapter, with the mode taken from the
        // first constructed instance. If open fails, no reference is counted and no thread is
        // started.
        if (KBDEnabledRef == 0)
        {
            boolean ret = WindowsAdapter.open(KBDOpenMode);
            if (!ret)
            {
                throw new JposException (JposConst.JPOS_E_CLOSED, "KBDDevice: for configuration "+usesName+" cannot access");
            }

            // now make a thread:
            finishAsyncThread = false;
            KBDThread = new Thread(this);
            KBDThread.setName("WNKBDDevice");
            KBDThread.start();
        }
        
        //-----------------------------------------------------------
        // at LOCK and WKL we must fetch the LOCK-state from device:
        if (type == IS_WKL || type == IS_LOCK)
        {
            if (debug)
            {
                System.out.println("KBDDevice"+type+".enable(): WKL, LOCK try to get LOCK state ");
            }

            // LOCK and WKL send one command byte so the device reports its current position. A
            // failed write is only traced, and enable still succeeds.
            byte[] d = { (byte)0xD4 };
            int ret = WindowsAdapter.write(d, 0, 1);
            if (ret != 1 && debug)
            {
                System.out.println("KBDDevice"+type+".enable(): WKL, LOCK cannot get state!!");
            }
        }
        
        
        // Counted across all instances; disable() undoes one count per enabled instance.
        KBDEnabledRef++;
        
        isEnabled   = true;
        if (debug)
        {
            System.out.println("KBDDevice"+type+".enable() returns.");
        }
        
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * disables the input from KBD and terminates the RUN Thread.
     * @exception JposException if something fails.
     */
    @Override
    public void disable() 
    throws JposException
    {
        if (debug)
        {
            System.out.println("KBDDevice"+type+".disable()  called.");
        }
        if (!isEnabled) 
        {
            return;
        }
        
        // deregister from thread
        if (--KBDEnabledRef == 0)
        {
            // The last disable closes the adapter, then stops the reader thread and waits for it.
            // The join can last up to one 1000 ms sleep of run().
            WindowsAdapter.close();

            finishAsyncThread = true;
            try
            {
                KBDThread.join();
            }
            catch(InterruptedException ignore)
            {  }
            // Clearing the reference lets the next first enable() create a fresh thread.
            KBDThread = null;
        }
        
        isEnabled = false;
        if (debug)
        {
            System.out.println("KBDDevice"+type+".disable() returns.");
        }
        
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * returns true if this KBD-device is enabled.
     * @return true if this KBD-device is enabled.
     */
    @Override
    public boolean isEnabled()
    {
        return this.isEnabled;
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * installs a listener to forward input from this KBD-device.
     * @param l Listener to forward inputs.
     * @exception JposException if something fails.
     */
    @Override
    public void addEventListener(DCALEventListener l)
    throws JposException
    {
        // Only one listener per instance is allowed; a second one is refused until
        // removeEventListener is called.
        if (DCALl != null)
        {
            throw new JposException (JposConst.JPOS_E_NOSERVICE, "KBDDevice"+type+": listener already installed.");
        }
        DCALl = l;
    }
            
    
    
    //-------------------------------------------------------------------------
    /**
     * deinstalls a listener to forward input from this KBD-device.
     * @param l Listener to forward inputs.
     */
    @Override
    public void removeEventListener(DCALEventListener l)
    {
        // The argument is not compared; whatever listener is installed is removed.
        DCALl = null;
    };

    //-------------------------------------------------------------------------
    /**
     * flushes  this KBD-device.
     * @param timeout not used.
     * @exception JposException if something fails.
     */
    @Override
    public void flush(int timeout)
    throws JposException
    {
        if (!isOpened) 
        {
            throw new JposException (JposConst.JPOS_E_CLOSED, "KBDDevice: for configuration "+usesName+"is closed."); 
        }
        
        // Only the shared length is reset, for all instances; the buffer bytes stay as they are.
        InputDataLen = 0;
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * returns a description of device.
     * @param verboseLevel integer that increases the detail of the description (range 0..1 used).
     * @return a description of device.
     */
    @Override
    public String
    getDescription(int verboseLevel)
    {
        if (verboseLevel == 0)
        {
            return "entry '"+usesName+"',  port system-keyboard";
        }
        else if (verboseLevel == 1)
        {
            return "system-keyboard";
        }
        else
        {
            // Verbose levels above 1 and below 0 yield an empty description.
            return "";
        }
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * query to the OS service configuration entry. 
     * @return the OSServiceConfiguration attached to this instance.
     */
    @Override
    public OSServiceConfiguration 
    getOSServiceConfiguration()
    {
        return OSSC;
    }
    

    
    //-------------------------------------------------------------------------
    /**
     * writes bytes to the keyboard adapter.
     * @param data array to send.
     * @param offset offset in data array.
     * @param bytes integer number of bytes to send.
     * @param assumedTimeout not used.
     * @return true if write was successful.
     * @exception JposException if something fails.
     */
    @Override
    public boolean write(byte[] data,int offset,int bytes,int assumedTimeout) 
    throws JposException
    {
        int ret = WindowsAdapter.write(data, offset, bytes);
        if (ret < 0)
        {
            throw new JposException (JposConst.JPOS_E_ILLEGAL, "KBDDevice: write() called for configuration "+usesName+" failed.");
        }    
        return true;
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     * reading is not supported by this device.
     * @param buffer array for storing received data.
     * @param offset offset in buffer array.
     * @param maxBytes maximum number of bytes to read.
     * @param timeout timeout for read to complete.
     * @return never returns.
     * @exception JposException always.
     */
    @Override
    public int read(byte[] buffer, int offset, int maxBytes, int timeout) 
    throws JposException 
    {
        throw new JposException (JposConst.JPOS_E_ILLEGAL, "KBDDevice: read() called for configuration "
                +usesName+" not allowed");
    }
    
    //-------------------------------------------------------------------------
    /**
     * sends a single byte control command to the keyboard adapter and receives its answer.
     * @param data array to send.
     * @param dataOffset offset in data array, must be 0.
     * @param bytes number of bytes to send, must be 1.
     * @param buffer array for storing received data.
     * @param bufferOffset offset in buffer array, must be 0.
     * @param maxBytes not used.
     * @param timeout not used.
     * @return result of the control command.
     * @exception JposException if the parameters are not supported.
     */
    @Override
    public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout) 
    throws JposException
    {
        // single byte control command
        if (dataOffset == 0 && bytes == 1 && bufferOffset == 0)
        {
            // Only a single command byte at offset 0, with the answer written from offset 0, is
            // passed on; maxBytes and timeout are not checked.
            return WindowsAdapter.control(data[0], buffer);
        }
        else
        {
            throw new JposException (JposConst.JPOS_E_ILLEGAL, "KBDDevice: writeRead() called for configuration "+usesName+" not allowed ");
        }
    }

    
    
//------------------------------------------------- PART 2: RUN-THREAD stuff:

    
    /** HookState. */
    static int HookState = 0;
    
    /** MSRState. */
    static int MSRState    = MSR_EXP_TRACK;     
     
    /** iTrackNo. */
    static int iTrackNo    = 0; 
    
    /** digits. */
    static int digits      = 0;
    
    /** chksum. */
    static int chksum      = 0;
    
    /** lrchi. */
    static int lrchi       = 0;
     
    /** lrc. */
    static int lrc         = 0;
     
    /** iTrackData. */
    static int iTrackData  = 0;
    
    /** ShiftState. */
    static boolean ShiftState = false;

    /** IS Keyboard input occured. */
    private static int IsKBInput = 0;                   // remember StateCount of KBData
    
    /** found KB data. */
    private static int foundKBData[] = new int[5];      
    
    /** IS LOCK input occured. */
    private static boolean IsLOCKInput = false;
    
    /** found LOCK Data. */
    private static int  foundLOCKData = 0;
    
    /** IS MSR input occured. */
    private static boolean IsMSRInput = false;
    
    /** MSR Track Status. */
    private static byte msr_TrackStatus[] = new byte[3];
    
    /** MSR Track Data. */
    private static byte msr_TrackData[][] =
    {
        new byte[80],
        new byte[40],
        new byte[108]
    };
      
      
    /** IS WKL input occured. */
    private static boolean IsWKLInput = false;
    
    /** found WKL data. */
    private static int  foundWKLData = 0;
    
    
    /** chAscNoShift. */
    private static final String chAscNoShift =  "  1234567890-=\b\tqwertyuiop[]\r asdfghjkl;'` \\zxcvbnm,./     ";
    
    /** chAscShift. */
    private static final String chAscShift   =  "  !@#$%^&*()_+\b\tQWERTYUIOP{}\r ASDFGHJKL:\"~ |ZXCVBNM<>?     ";
    

    
    
    /** 
     * Only for debugging purposes.
     * extends System.out.println by an check of boolean KBDDevice.debug.
     * @param s String to output if KBDDevice.debug == true.
     */
    private void OPOS_TTRACE(String s)
    {
        if (debug) { System.out.println(s); }
    }
    
    
    
    //-------------------------------------------------------------------------
    /**
     *  private HOOK function: 
     *  is intended to deal with KBD-input buffer, Keyboard events, such as keys 
     *  LOCK    [Ctrl]+[K]
     *  WKL     [Ctrl]+[W]
     *  MSR     [Ctrl]+[C]
     */
    private void TheHook(int data)
    {
        // The key code sits in bits 16..24 of the event word. For example, 0x00110000 gives 0x11,
        // which is CTRL_LEFT.
        int sCode  = (data >> 16) & 0x1FF;
        int vCode  = sCode;
        boolean IS_KEYDOWN;
    
        switch(HookState)
        {
            case EXP_CTRL_DOWN:
            { 
                OPOS_TTRACE("SystemHook EXP_CTRL_DOWN");
                // 0xE00 covers KF_TRANSITION, KF_PREVIOUS and bit 0x200. All three must be clear
                // for a Ctrl event to start the Ctrl+indicator sequence.
                if(vCode == CTRL_LEFT
                    && (data & 0xE00) == 0)
                {
                    HookState = EXP_CTRL_UP1;      //state change:   CONTROL is made pressed
                    foundKBData[0] = data;          
                } 
                else
                {
                    foundKBData[0] = data;
                    IsKBInput = 1;      // one buffered key event to forward
                }
                break;
            }
            case EXP_CTRL_UP1:
            {
                OPOS_TTRACE("SystemHook EXP_CTRL_UP1");
                // The second Ctrl event must have both KF_TRANSITION and KF_PREVIOUS set; anything
                // else aborts the sequence.
                if(vCode == CTRL_LEFT
                        && (data & KF_TRANSITION) != 0
                        && (data & KF_PREVIOUS) != 0)
                {
                    HookState = EXP_CTRL_UP2;      //state change:   CONTROL is made released
                    foundKBData[1] = data;
                } 
                else
                {
                    // On a mismatch the held Ctrl event and the current one are forwarded in
                    // arrival order. IsKBInput tells run() how many entries of foundKBData are
                    // valid.
                    HookState = EXP_CTRL_DOWN;    // initial state       
                    foundKBData[1] = data;
                    IsKBInput = 2;      // two buffered key events to forward
                }
                break;
            }
            case EXP_CTRL_UP2:
            {
                OPOS_TTRACE("SystemHook EXP_CTRL_UP2");
                // The third Ctrl event must have KF_TRANSITION set and KF_PREVIOUS clear.
                if(vCode == CTRL_LEFT
                        && (data & KF_TRANSITION) != 0
                        && (data & KF_PREVIOUS) == 0)
                {
                    HookState = EXP_IND_DOWN;      //state change:   CONTROL is made released, indicator is expected
                    foundKBData[2] = data;
                } 
                else
                {
                    // On a mismatch all three held events are forwarded, and the hook restarts
                    // from its initial state.
                    foundKBData[2] = data;
                    IsKBInput = 3;      // three buffered key events to forward
                    HookState = EXP_CTRL_DOWN;    // initial state
                }
                break;
            }
            case EXP_IND_DOWN:
            {
                OPOS_TTRACE("SystemHook EXP_IND_DOWN");
                // Clearing 0x20 folds lower to upper case codes, e.g. 'k' (0x6B) becomes
                // KEYLOCK_CODE (0x4B).
                vCode &= ~0x20;
                if(vCode == KEYLOCK_CODE
                    || vCode == MSR_CODE
                    || vCode == WKL_CODE)
                {
                    // Once an indicator matches, the three held Ctrl events are never forwarded as
                    // keyboard input.
                    HookState = EXP_IND_UP;      //state change:   indicator is made released
                }
                else  // something else than 'K' or 'C' or 'W' came
                {
                    HookState = EXP_CTRL_DOWN;    // initial state
                }
                break;
            }
            case EXP_IND_UP:
            {
                OPOS_TTRACE("SystemHook EXP_IND_UP");
                vCode &= ~0x20;
                // The three tests are independent. If none matched, HookState is still EXP_IND_UP
                // and the check below returns to the start.
                if(vCode == KEYLOCK_CODE)
                {
                    HookState = EXP_LOCK_DOWN;      //state change, indicator pressed; now consume until keylock is released            
                }
                if(vCode == WKL_CODE)
                {
                    HookState = EXP_WKL_DOWN1;      //state change, indicator pressed; now consume until key is released            
                }
                if(vCode == MSR_CODE)
                {
                    MSRState = MSR_EXP_TRACK;       // deal with MSR
                    // clear our MSR
                    int i, j;
                    // Data and status are cleared at the start of each card so nothing from a
                    // previous card is reported. A status of 0 is also the starting character
                    // count.
                    for (j=0; j<msr_TrackData.length; ++j)
                    {
                        msr_TrackStatus[j]  = 0;
                        for (i=0; i<msr_TrackData[j].length; ++i)
                            msr_TrackData[j][i] = 0;
                    }
                    HookState = EXP_MSR_DATA;
                }
                if(HookState == EXP_IND_UP)
                {
                    HookState = EXP_CTRL_DOWN;
                }
                break;
            }
            case EXP_LOCK_DOWN:
            {
                OPOS_TTRACE("SystemHook EXP_LOCK_DOWN");
                // Lock sequence: this event is consumed without evaluation, and the next one
                // carries the position.
                HookState = EXP_LOCK_UP;      //state change, indicator pressed; now consume until keylock is released
                break;                
            }
            case EXP_LOCK_UP:
            {
                OPOS_TTRACE("SystemHook EXP_LOCK_UP, vCode="+vCode);
                HookState = EXP_CTRL_DOWN;      //state change, indicator released
                vCode &= ~0x20;
                if ((vCode) == TPOSITION)      // T was read in
                {
                    foundLOCKData = 0x7;
                }
                else
                {      // all other keys give the lock position from their low nibble
                    // '0'..'9' give positions 1..10, e.g. '2' (0x32) gives 3, while 'T' gives 7.
                    foundLOCKData = ((vCode) & 0x0F) + 1;
                }
                IsLOCKInput = true;
                break;
            }
            case EXP_WKL_DOWN1:
            {
                OPOS_TTRACE("SystemHook EXP_WKL_DOWN1");
                HookState = EXP_WKL_UP1;      //state change, indicator pressed; now consume until key is released
                break;                
            }
            case EXP_WKL_UP1:
            {
                OPOS_TTRACE("SystemHook EXP_WKL_UP1");
                // Three decimal digits are each read from every second event. For example,
                // '1','2','3' give 100 + 20 + 3 = 123. run() forwards only the low byte, so 300
                // arrives as 44.
                foundWKLData = (vCode - 0x30) * 100; // hundreds digit
                HookState = EXP_WKL_DOWN2;      //state change, indicator pressed; now consume until key is released            
                break;                
            }
            case EXP_WKL_DOWN2:
            {
                OPOS_TTRACE("SystemHook EXP_WKL_DOWN2");
                HookState = EXP_WKL_UP2;      //state change, indicator pressed; now consume until key is released            
                break;                
            }
            case EXP_WKL_UP2:
            {
                OPOS_TTRACE("SystemHook EXP_WKL_UP2");
                foundWKLData += (vCode - 0x30) * 10; // tens digit
                HookState = EXP_WKL_DOWN3;      //state change, indicator pressed; now consume until key is released
                break;
            }
            case EXP_WKL_DOWN3:
            {
                OPOS_TTRACE("SystemHook EXP_WKL_DOWN3");
                HookState = EXP_WKL_UP3;      //state change, indicator pressed; now consume until key is released            
                break;
            }
            case EXP_WKL_UP3:
            {
                OPOS_TTRACE("SystemHook EXP_WKL_UP3");
                foundWKLData += (vCode - 0x30); // units digit
                HookState = EXP_CTRL_DOWN;      //state change, indicator released
                IsWKLInput = true;
                break;
            }
            case EXP_MSR_DATA:
            {
                OPOS_TTRACE("SystemHook EXP_MSR_DATA");

                // msr data scan
                if((data & KF_TRANSITION) != 0)
                {
                    IS_KEYDOWN = false;
                }
                else
                {
                    IS_KEYDOWN = true;
                }

                // In card mode the table index is taken from the low byte of the event. vCode
                // still holds bits 16..24 and is what the CR test below uses.
                sCode  = (data) & 0xff;
                
                // Shift is tracked across key-down and key-up so Scan2Ascii can pick the shifted
                // table for the following releases.
                if(sCode == 42) // Shift
                {
                    if(IS_KEYDOWN)
                    {
                        ShiftState = true;
                    }
                    else
                    {
                        ShiftState = false;
                    }
                    OPOS_TTRACE("SystemHook , shift is "+ShiftState); 
                }
                else
                {
                    // CR key-down ends the card in any MSRState, including recovery. EXP_CR_UP
                    // consumes the following event and only then publishes the tracks.
                    if(IS_KEYDOWN && vCode == CR)// CR
                    {       // last one; now we assemble the stuff read in before
                        OPOS_TTRACE("SystemHook Make Code von CR gekommen");
                        HookState = EXP_CR_UP;      //state change, CR pressed; now consume until key is released
                    } 
                    else if(!IS_KEYDOWN)
                    {
                        // characters are evaluated on key release only
                        byte chIn = Scan2Ascii(sCode, ShiftState);
 
                        switch(MSRState)
                        {
                            case MSR_EXP_TRACK:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_TRACK");
                                switch(chIn)
                                {
                                    case '1':
                                    {   
                                        iTrackNo = 1;
                                        MSRState = MSR_EXP_STATUS;
                                        break;
                                    }
                                    case '2':
                                    {   
                                        iTrackNo = 2;
                                        MSRState = MSR_EXP_STATUS;
                                        break;
                                    }
                                    case '3':
                                    {   
                                        iTrackNo = 3;
                                        MSRState = MSR_EXP_STATUS;
                                        break;
                                    }
                                    default:
                                    {
                                        // Any character other than '1'..'3' where a track number
                                        // is expected fails the whole card.
                                        for (int j=0; j<3; ++j)
                                            msr_TrackStatus[j] = -BADTRANSFER;
                                        MSRState = MSR_EXP_RECOVER;                                        
                                    }
                                }                            
                                break;                                
                            }
                            case MSR_EXP_STATUS:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_STATUS");
                                if(iTrackNo == 1)
                                {
                                    // '%' (37) minus 32 is 5. The start sentinel therefore goes
                                    // into the checksum with the same reduction that track 1 data
                                    // gets below.
                                    chksum = 5; // chksum init, start sentinel '%' is included
                                }
                                else
                                {
                                    // ';' (59) minus '0' (48) is 11, which matches the reduction
                                    // applied to track 2 and 3 data.
                                    chksum = 11; // chksum init, start sentinel ';' is included
                                }
                
                                switch(chIn)
                                {
                                    case '0':   // no error 
                                    {   
                                        MSRState = MSR_EXP_DATA;
                                        iTrackData = 0;
                                        break;
                                    }
                                    // Status '1' and '2' mark only the current track; the other
                                    // tracks keep their own results.
                                    case '1':   // no start sentinel
                                    {   
                                        if(iTrackNo == 1)
                                            msr_TrackStatus[0]=START_SEN_ERROR;
                                        if(iTrackNo == 2)
                                            msr_TrackStatus[1]=START_SEN_ERROR;
                                        if(iTrackNo == 3)
                                            msr_TrackStatus[2]=START_SEN_ERROR;
                                        MSRState = MSR_EXP_LRC_IGNHIGH;
                                        break;
                                    }
                                    case '2':   // LRC or parity error
                                    {                                        
                                        if(iTrackNo == 1)
                                            msr_TrackStatus[0]=LRC_PAR_ERROR;
                                        if(iTrackNo == 2)
                                            msr_TrackStatus[1]=LRC_PAR_ERROR;
                                        if(iTrackNo == 3)
                                            msr_TrackStatus[2]=LRC_PAR_ERROR;
                                        MSRState = MSR_EXP_LRC_IGNHIGH;
                                        break;
                                    }
                                    default:
                                    {
                                        for (int j=0; j<3; ++j)
                                            msr_TrackStatus[j] = -BADTRANSFER;
                                        MSRState = MSR_EXP_RECOVER;                                        
                                    }
                                }                            
                                break;                              
                            }
                            // This state never changes MSRState. Only a new Ctrl+C (EXP_IND_UP)
                            // returns to MSR_EXP_TRACK, so every released key up to CR clears the
                            // data again and keeps all statuses at -3.
                            case MSR_EXP_RECOVER:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_RECOVER");
                                int i, j;
                                for (j=0; j<msr_TrackData.length; ++j)
                                {
                                    msr_TrackStatus[j]  = -BADTRANSFER; // RecoveryStuff ....
                                    for (i=0; i<msr_TrackData[j].length; ++i)
                                        msr_TrackData[j][i] = 0;
                                }
                                break;
                            }

                            case MSR_EXP_DATA:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_DATA");
                                // update the checksum; the stored byte stays unchanged
                                if(iTrackNo == 1)
                                {
                                    // Track 1 characters are folded to upper case and then reduced
                                    // by 32 before the XOR, so 'A' (65) and 'a' (97) both
                                    // contribute 33. Tracks 2 and 3 subtract '0' instead, so '5'
                                    // contributes 5.
                                    chksum ^= (chIn > 96 ? chIn - 32 : chIn) - 32;
                                }
                                else
                                {
                                    chksum ^= chIn - 48;
                                }
                                chksum &= 0x000000ff; // pay attention to lower byte only

                                switch(iTrackNo)
                                {
                                    case 1: 
                                    {      
                                        // Characters beyond the track buffer (80, 40 or 108 bytes)
                                        // are not stored but still enter the checksum. The status
                                        // byte starts at 0 and counts only stored characters, so
                                        // it never exceeds the buffer length.
                                        if(iTrackData < msr_TrackData[0].length)
                                        {
                                            msr_TrackData[0][iTrackData] = chIn;
                                            ++msr_TrackStatus[0];
                                        }
                                        break;
                                    }
                                    case 2: 
                                    {      
                                        if(iTrackData < msr_TrackData[1].length)
                                        {
                                            msr_TrackData[1][iTrackData] = chIn;
                                            ++msr_TrackStatus[1];
                                        }
                                        break;
                                    }
                                    case 3:
                                    {      
                                        if(iTrackData < msr_TrackData[2].length)
                                        {
                                            msr_TrackData[2][iTrackData] = chIn;
                                            ++msr_TrackStatus[2];
                                        }
                                        break;
                                    }
                                }
                                ++iTrackData;

                                // The end sentinel '?' (63) is stored and checksummed like any
                                // data character. Only the two characters after it are taken as
                                // the LRC.
                                if((chIn) == MC_ENDSENTINEL)
                                {
                                    MSRState = MSR_EXP_LRC_HIGH;
                                }
                                break;
                            }
                            case MSR_EXP_LRC_HIGH:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_LRC_HIGH");
                                // The LRC arrives as two hex digits, high digit first. For
                                // example, "1F" gives 1*16 here and 31 after the low digit.
                                lrchi = Hex2Bin(chIn) * 16;
                                MSRState = MSR_EXP_LRC_LOW;
                                break;
                            }
                            case MSR_EXP_LRC_LOW:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_LRC_LOW");
                                lrc = lrchi + Hex2Bin(chIn);
                                // Only a matching LRC returns to expecting the next track number.
                                // A mismatch marks all three tracks as failed, not just this one.
                                if(lrc == chksum)
                                {
                                    MSRState = MSR_EXP_TRACK;                                    
                                    // pretty fine
                                }
                                else
                                {
                                    for (int j=0; j<3; ++j)
                                        msr_TrackStatus[j] = -BADTRANSFER;
                                    MSRState = MSR_EXP_RECOVER;                                        
                                }
                                break;
                            }
                            // After an error status the next two characters are skipped unchecked,
                            // then the next track number is expected. No data is stored for that
                            // track, and its status stays -1 or -2.
                            case MSR_EXP_LRC_IGNHIGH:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_LRC_IGNHIGH");
                                MSRState = MSR_EXP_LRC_IGNLOW;
                                break;
                            }
                            case MSR_EXP_LRC_IGNLOW:
                            {
                                OPOS_TTRACE("SystemHook MSR_EXP_LRC_IGNLOW");
                                MSRState = MSR_EXP_TRACK;                                    
                                break;
                            }

                        }// switch MSRState
                    }// if(!IS_KEYDOWN)
                }   // shift, CR
                break;
            }   // EXP_MSR_DATA
              
            case EXP_CR_UP:
            {
                if (debug)
                {
                    OPOS_TTRACE("SystemHook EXP_CR_UP");//state change, indicator released
                    OPOS_TTRACE("SystemHook: card detected");
                    OPOS_TTRACE("Track Status = "+msr_TrackStatus[0]+","+msr_TrackStatus[1]+","+msr_TrackStatus[2]);

                    OPOS_TTRACE("Track 1 = '"+new String(msr_TrackData[0])+"'");
                    OPOS_TTRACE("Track 2 = '"+new String(msr_TrackData[1])+"'");
                    OPOS_TTRACE("Track 3 = '"+new String(msr_TrackData[2])+"'");
                }
            
                IsMSRInput = true;
                HookState = EXP_CTRL_DOWN;
                break;
            } 
        }
    }
        
 
    //-------------------------------------------------------------------------
    /** 
     * translates scanCodes to ASCII.
     * @param scan scan code.
     * @param ShiftState boolean Shift State.
     * @return equivalent to scan.
     */
    private static byte Scan2Ascii(int scan, boolean ShiftState)
    {
        // The tables are indexed by scan code. Codes past the table's end map to a space, and so
        // do several in-table positions.
        if(ShiftState)
        {
            if ( scan >= chAscShift.length() )
            {
                return (byte)' ';
            }
            return ((byte)(chAscShift.charAt(scan)));        
        } 
        else
        {
            if ( scan >= chAscNoShift.length() )
            {
                    return (byte)' ';
            }
            return ((byte)(chAscNoShift.charAt(scan)));
        }
    } 

 
    
    /** 
     * Convert 1-byte hex to 1-byte.
     * @param c byte value in hex presentation
     * @return integer value
     */
    int Hex2Bin(byte c)
    {
        // '0'..'9' map to 0..9 and 'A'..'F' to 10..15. Lower case is folded by the last step, e.g.
        // 'a' (97) gives 49, then 42, then 10. Any other character yields a value outside 0..15,
        // which then fails the LRC comparison.
        int rv = c - '0' ;
        if(rv <= 9)
        {
            return rv;
        }
        rv -= 7;
        if(rv <= 15)
        {
            return rv;
        }
        return (rv - 32);
    }

    
    
    //-------------------------------------------------------------------------
    /**
     * Thread method to process the windows events of this device.
     */
    @Override
    public void run()
    {
        int i = 0;
        // The pending-input flags are cleared on each thread start. HookState and MSRState keep
        // their values across disable and enable.
        IsKBInput = 0;
        IsLOCKInput = false;
        IsMSRInput = false;
        IsWKLInput = false;
 
        
        // The loop ends only once disable() sets finishAsyncThread; until then all input decoding
        // runs on this single thread.
        while (! finishAsyncThread)
        {
            int ret = WindowsAdapter.read();
                // timeout or data got
            
            if (ret > 0) // we got something
            {
                if (debug)
                {
                    int ascii = (ret >> 16) & 0xFF;
                    System.out.println("KBDDevice.run():read returns: 0x"+Integer.toHexString(ret)+((ascii >= 32 && ascii <= 127)?" '"+(char)ascii+"'":""));
                }

                // if KBD input is made, there is no hint which callback waits for it... so the thing must be distributed
                TheHook(ret);
                // got maybe something special,  to be dispatched here (LOCK, WKL, ...)
                
                if (IsKBInput > 0)
                {
                    // Each held event is sent as its own 4-byte big-endian message. For example,
                    // 0x00110000 becomes 00 11 00 00.
                    for (i = 0; i < IsKBInput; ++i)
                    {
                        InputDataLen = 0;
                        InputDataBytes[InputDataLen++] = (byte)((foundKBData[i] >> 24) & 0xff);
                        InputDataBytes[InputDataLen++] = (byte)((foundKBData[i] >> 16) & 0xff);
                        InputDataBytes[InputDataLen++] = (byte)((foundKBData[i] >> 8) & 0xff);
                        InputDataBytes[InputDataLen++] = (byte)( foundKBData[i] & 0xff);

                        if (debug)
                        {
                            System.out.println("KBDDevice.run():KB-Data read:0x"+Integer.toHexString(foundKBData[i]));
                        }
                        for (int j = 0; j < KBDDevs.length; ++j)
                        {
                            if (KBDDevs[j] != null)
                            {
                                if (KBDDevs[j].type == KBDDevice.IS_KBD && KBDDevs[j].DCALl != null && KBDDevs[j].isEnabled())
                                {
                                    // The same static buffer is overwritten for every message, so
                                    // a listener that keeps the bytes must copy them before
                                    // returning.
                                    KBDDevs[j].DCALl.inputAvailable(InputDataBytes, InputDataLen);
                                }
                            }
                        }
                    }
                    IsKBInput = 0;
                }

                
                if (IsLOCKInput || IsWKLInput)
                {
                    InputDataLen = 1;
                    if (IsLOCKInput)
                    {
                        InputDataBytes[0] = (byte)(foundLOCKData & 0xff);
                    }
                    else
                    {
                        InputDataBytes[0] = (byte)(foundWKLData & 0xff);
                    }
                    
                    // a claimed device of this type without a listener suppresses the broadcast below
                    for (i = 0; i < KBDDevs.length; ++i)
                    {
                        if (KBDDevs[i] != null)
                        {
                            if ((IsLOCKInput && KBDDevs[i].type == KBDDevice.IS_LOCK) || (IsWKLInput && KBDDevs[i].type == KBDDevice.IS_WKL))
                            {
                                if (KBDDevs[i].DCALl == null && KBDDevs[i].isClaimed())
                                    break;
                            }
                        }
                    }
                    
                    if (i < KBDDevs.length)
                    {
                        if (KBDDevs[i].DCALl != null)
                        {
                            KBDDevs[i].DCALl.inputAvailable(InputDataBytes, InputDataLen);
                        }
                    }
                    else
                    {
                        // LOCK and WKL input reaches every enabled instance of that type with a
                        // listener, claimed or not.
                        for (i = 0; i < KBDDevs.length; ++i)
                        {
                            if (KBDDevs[i] != null)
                            {
                                if ((IsLOCKInput && KBDDevs[i].type == KBDDevice.IS_LOCK)
                                   || (IsWKLInput && KBDDevs[i].type == KBDDevice.IS_WKL))
                                {
                                    if (KBDDevs[i].DCALl != null && KBDDevs[i].isEnabled())
                                    {
                                        KBDDevs[i].DCALl.inputAvailable(InputDataBytes, InputDataLen);  
                                    }
                                }
                            }
                        }
                    }
                    // Each hook call sets at most one of these flags, so clearing just one of them
                    // is enough.
                    if (IsLOCKInput)
                    {
                        IsLOCKInput = false;
                    } 
                    else
                    {
                        IsWKLInput = false;
                    }
                } // if LOCK- or WKL-input
 

                
                if (IsMSRInput)
                {
                   int offs = 0;
                   
                   // layout: track count, then per track the status byte followed by its data
                   
                   InputDataBytes[offs++] = 3; // always a 3 here
                   for (i = 0; i < 3; ++i)
                   {
                       InputDataBytes[offs++] = msr_TrackStatus[i];
                       // A negative status adds only the status byte itself; no data follows it.
                       if (msr_TrackStatus[i] > 0)
                       {
                           System.arraycopy(msr_TrackData[i], 0, InputDataBytes, offs, msr_TrackStatus[i]);
                           offs += msr_TrackStatus[i];
                       }
                       else if (msr_TrackStatus[i] == START_SEN_ERROR && ignoreStartSentinalError) 
                       {
    		                // workaround which eliminates the keyboard wedge start sentinel error:
    		                // if the configuration entry <ignoreStartSentinalErrors> is set to "true",
    		                // the KBDDevice simply ignores the start sentinel error
                           InputDataBytes[offs - 1] = 0;	
    		            }        
                       
                   }
                   InputDataLen = offs;
                   
                   if (debug)
                   {
                       int i2 = 0;
                       System.out.println("KBDDevice: MSR data is:");
                       System.out.println(""+InputDataBytes[i2++]);
                       for (i = 0; i < InputDataBytes[0]; ++i)
                       {
                           System.out.print(""+InputDataBytes[i2]+":");
                           int dlen = InputDataBytes[i2++];
                           if (dlen > 0)
                           {
                               for (int j = 0; j < dlen; ++j)
                               {
                                   System.out.print(""+InputDataBytes[i2++]+", ");
                               }
                           }
                           System.out.println();
                       }
                       System.out.println("InputDataLen="+InputDataLen);
                   }

                   for (i = 0; i < KBDDevs.length; ++i)
                   {
                        if (KBDDevs[i] != null)
                        {
                            // Card data goes only to enabled MSR instances that have a listener.
                            if (KBDDevs[i].type == KBDDevice.IS_MSR && KBDDevs[i].DCALl != null && KBDDevs[i].isEnabled())
                            {
                                KBDDevs[i].DCALl.inputAvailable(InputDataBytes, InputDataLen);
                            }
                        }             	   
                    }
                    IsMSRInput = false;
                } // if MSR-input
                
            }
            else try
            {
                // A non-positive read result counts as nothing received. The sleep bounds how long
                // disable() waits in join() after setting finishAsyncThread.
                Thread.sleep(1000); // nothing read, wait before polling again
            }
            catch(InterruptedException ie)
            { /*ignore*/ }
        } // while not finishAsyncThread
    }
}
