/*
 * Implements a JavaPOS HardTotals device service that keeps named totals files inside one disk
 * file, whose path, size and file limit come from the service configuration. open checks or
 * creates that disk file and finishes any commit left pending in it; setDeviceEnabled then keeps
 * it open for random access. Each file operation rereads the header and scans the fixed-size
 * directory records through the shared htInfo and htFileInfo buffers. During a transaction, writes
 * go to a working area after the data area and a backup goes to a temp area; commitTrans copies
 * the working data back, compares checksums and restores from the backup on a mismatch.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113base.comm.SemClaimer;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.io.File;
import java.io.RandomAccessFile;

import jpos.HardTotalsConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.HardTotalsService113;

/**
 * The cached JavaPOS property fields are copies; the header and directory records on disk are what
 * the file operations act on, and each of them reloads the header with readWriteHTInfo('r') before
 * changing anything.
 */
public class WNHardTotals extends ADSBase0113d implements HardTotalsService113, JposConst, HardTotalsConst {
    /**
     * Both revision strings are passed to StringHelper in getDeviceServiceDescription to build the
     * version and date parts of the description text.
     */
    public static final String SVN_REVISION = "$Revision: 2334 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";

    /**
     * Read once, when the class loads, from the system property of the same name; when true,
     * getConfigurationStrings also prints the configuration it read to standard output.
     */
    static boolean     debug = Boolean.getBoolean("HardTotalsdebug");

    /**
     * open appends the logical device name to this prefix to find the configuration entry, so
     * logical name "HT1" looks up "service.HardTotals.HT1".
     */
    final String       serviceConfSubkey = "service.HardTotals.";
    protected String   traceModule = "DS-WNHardTotals";

    protected WNLogger       logger;

    protected String             checkHealthText;
    protected boolean            claimed;
    protected boolean            deviceEnabled;
    protected String             deviceServiceDescription;
    protected int                deviceServiceVersion;
    protected boolean            freezeEvents;
    protected String             physicalDeviceDescription;
    protected String             physicalDeviceName;
    protected int                state;
    protected boolean            capErrorDetection;
    protected boolean            capSingleFile;
    protected boolean            capTransactions;
    protected int                maxNumberOfFiles; 
    /**
     * totalsSize, freeData and numberOfFiles are copies of header fields; they are loaded when the
     * device is enabled and refreshed from the header by the operations that use them.
     */
    protected int                totalsSize;
    protected int                freeData;
    protected int                numberOfFiles;
    /**
     * Mirrors the inTrans flag in the header; the flag on disk decides, so beginTrans,
     * commitTrans, rollback, write and setAll reload it before use.
     */
    protected boolean            transactionInProgress;
    protected int                 capPowerReporting;
    protected int                 powerNotify;        
    protected int                 powerState;     

    protected EventCallbacks callbacks;
    protected OSServiceConfiguration serviceConfiguration;
    protected String             logicalname;
    protected SemClaimer semClaimer;
    /**
     * One claimer per directory slot, with the same index as the slot; open creates entries 0 to
     * propMaxNumberOfFiles-1 using the matching names from semFileName.
     */
    protected SemClaimer[] semFileClaimer;  

    /**
     * Configured values read by getConfigurationStrings; open compares an existing disk file
     * against them and uses them to size a new one.
     */
    protected int                propMaxNumberOfFiles; 
    protected int                propTotalsSize;
    protected String             propDiskFileName;

    protected File hTotalsFile;
    /**
     * Open only while the device is enabled, and for short spans inside open; every read/write
     * helper below seeks on it, so they all need the device enabled first.
     */
    protected RandomAccessFile htFile;
    
    /**
     * Shared scratch byte position, not a per-call variable. Helpers such as
     * recalculateValidateHTFile and setAllHTFile set and overwrite it, so a caller must set it
     * again after calling them before using it.
     */
    protected int htFilePointer;
    
    /**
     * Start of the working copy used during a transaction: HTFILEBEGINNING + totalsSize. It stays
     * zero until beginTrans or setDeviceEnabled(true) computes it, which is why commitTrans and
     * open check for zero.
     */
    protected int transAreaBeginning;
    
    /**
     * Start of the backup copy: transAreaBeginning + totalsSize. write fills it with a file's live
     * data before the first transactional change, and a failed commit restores from it.
     */
    protected int tempAreaBeginning;


    // Disk file layout: header (HTINFOLEN), one record of HTFILEINFOLEN per file,
    // totals data from HTFILEBEGINNING on, then the transaction and temp copies of the data area.
    static final int KB = 1024;
    /**
     * Matches the 30 entries of semFileName and fileClaimed and the upper bound that
     * getConfigurationStrings enforces on maxNumberOfFiles, so the slot index always has a claimer
     * name and a flag.
     */
    static final int MAXFILESIZE = 30;
    /**
     * The header as written by readWriteHTInfo takes 31 bytes (10 signature bytes, five 4-byte
     * ints, one boolean byte), which fits in these 32.
     */
    static final int HTINFOLEN = 32;
    /**
     * A directory record takes 51 bytes (10 chars of 2 bytes, seven 4-byte ints, three boolean
     * bytes), which fits in these 64. Slot k starts at 32 + 64k.
     */
    static final int HTFILEINFOLEN = 64;
    /**
     * With at most 30 slots the directory ends at 32 + 30*64 = 1952, so it never reaches the data
     * area at 2048.
     */
    static final int HTFILEBEGINNING = 2048; 
    /**
     * Written into the first 10 bytes of a new disk file and compared byte by byte by open against
     * an existing one.
     */
    static final byte signature[] = {(byte)0xAE, (byte)0xEA, (byte)0x4A, (byte)0x50, (byte)0x4F, (byte)0x53, 
                              (byte)0x48, (byte)0x54, (byte)0x57, (byte)0x4E};

    /**
     * Lock object used by open around the check-or-create of the disk file.
     */
    Object Sync = new Object();
    
    /**
     * Single in-memory buffers for the header and for one directory record. Every read overwrites
     * them, so a method that modifies htFileInfo must write it back before calling a helper that
     * reads another record.
     */
    HTInfo htInfo;
    HTFileInfo htFileInfo;

    
    /**
     * Names of the per-slot claimers; open creates semFileClaimer[j] with semFileName[j].
     */
    static final String[] semFileName = {
        "WNHardTotals00", "WNHardTotals01", "WNHardTotals02", "WNHardTotals03", "WNHardTotals04", 
        "WNHardTotals05", "WNHardTotals06", "WNHardTotals07", "WNHardTotals08", "WNHardTotals09",
        "WNHardTotals10", "WNHardTotals11", "WNHardTotals12", "WNHardTotals13", "WNHardTotals14", 
        "WNHardTotals15", "WNHardTotals16", "WNHardTotals17", "WNHardTotals18", "WNHardTotals19",
        "WNHardTotals20", "WNHardTotals21", "WNHardTotals22", "WNHardTotals23", "WNHardTotals24", 
        "WNHardTotals25", "WNHardTotals26", "WNHardTotals27", "WNHardTotals28", "WNHardTotals29" };
    
    /**
     * True where this instance holds the claim of the slot with the same index. delete shifts the
     * entries down together with the records.
     */
    protected boolean[] fileClaimed = { 
        false, false, false, false, false, false, false, false, false, false, 
        false, false, false, false, false, false, false, false, false, false, 
        false, false, false, false, false, false, false, false, false, false};
    
    /**
     * Uses a logger named after the class until open replaces it with one named after the logical
     * device. Exceptions from initializeMembers are printed and not thrown, so construction itself
     * does not fail.
     */
    public WNHardTotals(){
        logger = WNLibLoggerFactory.getLogger(WNHardTotals.class.getName());
        logger.trace("Constructor called");
        try {
            initializeMembers();
        } catch ( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Same as the default constructor, but logs through the given logger until open replaces it.
     */
    public WNHardTotals( WNLogger logger ){
        this.logger = logger;
        logger.trace("Constructor called");
        try {
            initializeMembers();
        } catch ( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Puts the service into the closed state with default configuration. Called by both
     * constructors and at the end of close, so a closed instance can be opened again.
     */
    protected void initializeMembers() {
        checkHealthText               = "";
        claimed                       = false;
        deviceEnabled                 = false;
        freezeEvents                  = false;
        physicalDeviceDescription     = "[physicalDeviceDescription]";
        physicalDeviceName            = "[physicalDeviceName]";
        state                         = JPOS_S_CLOSED;
        capErrorDetection             = false;
        capSingleFile                 = false;
        capTransactions               = false;
        maxNumberOfFiles              = 0;
        totalsSize                    = 0;
        freeData                      = 0;
        numberOfFiles                 = 0;
        transactionInProgress         = false;
        capPowerReporting             = 0;
        powerNotify                   = 0;
        powerState                    = 0;
        callbacks                     = null;
        logicalname                   = null;
        semClaimer                    = null;
        // A fresh array of MAXFILESIZE null entries; open fills the first propMaxNumberOfFiles of
        // them, and the file operations index into it by slot.
        semFileClaimer                = new SemClaimer[MAXFILESIZE];
        
        
        propMaxNumberOfFiles          = 10; 
        // Default totals area of 32<<10 = 32768 bytes, used when the configuration has no
        // totalsSize entry.
        propTotalsSize                = 32<<10;
        // An empty name is rejected in getConfigurationStrings, so diskFileName must come from the
        // configuration.
        propDiskFileName              = "";

        hTotalsFile                   = null;
        htFile                        = null;
        htFilePointer                 = 0;
        transAreaBeginning            = 0;
        tempAreaBeginning             = 0;

    }

    

    
    /**
     * Each property getter here follows the same pattern: reject a closed device with
     * JPOS_E_CLOSED, log the call and return the cached field.
     */
    public String getCheckHealthText()  throws JposException {
        logger.debug("getCheckHealthText()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getCheckHealthText: device closed"));
        logger.debug("returns checkHealthText = \"%s\"", checkHealthText );
        return checkHealthText;
    }
    
    
    public boolean getClaimed()  throws JposException {
        logger.debug("getClaimed()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getClaimed: device closed"));
        logger.debug("returns claimed = %b", claimed );
        return claimed;
    }

    
    public boolean getDeviceEnabled()  throws JposException {
        logger.debug("getDeviceEnabled()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getDeviceEnabled: device closed"));
        logger.debug("returns deviceEnabled = %b", deviceEnabled );
        return deviceEnabled;
    }

    
    /**
     * Enabling opens the disk file for read and write and loads the header into the cached
     * properties; disabling closes the file. Setting the current value again returns at once
     * without touching the file.
     */
    public void setDeviceEnabled(boolean value)  throws JposException {
        logger.debug("setDeviceEnabled(%b)", value );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setDeviceEnabled: device closed"));

        if ( deviceEnabled == value ){
            return;
        }
        // The flag is set before the file work, so a failure in the try block must reset it; the
        // catch does that when enabling.
        deviceEnabled = value;
        
        try {
            if ( deviceEnabled ){
                htFile = new RandomAccessFile(hTotalsFile, "rw");
                htFileInfo = new HTFileInfo();
             
                // Loads the header into htInfo; the fields below depend on it.
                readWriteHTInfo('r');

                totalsSize = htInfo.totalsSize;
                // With the default totalsSize of 32768, the working area starts at 2048 + 32768 =
                // 34816 and the backup area at 34816 + 32768 = 67584.
                transAreaBeginning = HTFILEBEGINNING + totalsSize;
                tempAreaBeginning = transAreaBeginning + totalsSize;
                maxNumberOfFiles = htInfo.maxNumberOfFiles;
                numberOfFiles = htInfo.numOfFiles;
                freeData = htInfo.freeData;
                transactionInProgress = htInfo.inTrans;
                                
            }else{
                htFile.close();
            }
        }catch(Exception e) {
        	
            // When enabling fails, deviceEnabled goes back to false so the other methods keep
            // rejecting with JPOS_E_DISABLED.
            if (deviceEnabled){
                deviceEnabled = false;
            }
            traceAndThrowJposException(new JposException( JPOS_E_FAILURE, "setDeviceEnabled: set deviceEnabled failure."+ e.getMessage() ));
        }
    }
    
    
    


    
    /**
     * Works even when the device is closed. The middle version number is the service version minus
     * 1013000: a manifest version of 1013005 gives "1.13.5", and the fallback of 1013000 gives
     * "1.13.0".
     */
    public String getDeviceServiceDescription()  throws JposException {
        logger.debug("getDeviceServiceDescription()");
        String S = "Wincor Nixdorf JavaPOS HardTotals Device Service, ";
        S += "version " + "1.13." + (getDeviceServiceVersion()-1013000) 
                + " (SVN rev="
                + StringHelper.getVersionFromSVNRevision(SVN_REVISION) 
                + ")";
        S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
        S += ", \u00a9 Wincor Nixdorf 1998-2009";
        logger.debug("returns deviceServiceDescription = \"%s\"", S);
        return S;
    }

    
    public int getDeviceServiceVersion() throws JposException {
        logger.debug("getDeviceServiceVersion()");
        // WNManifestReader supplies the version from this class; a result of 0 is replaced by
        // 1013000.
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        if ( 0 == dsVersion ) dsVersion = 1013000;
        logger.debug("returns deviceServiceVersion = %d", dsVersion);
        return dsVersion;
    }

    
    public boolean getFreezeEvents()  throws JposException {
        logger.debug("getFreezeEvents()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getFreezeEvents: device closed"));
        logger.debug("returns freezeEvents = %b", freezeEvents );
        return freezeEvents;
    }

    
    public void setFreezeEvents(boolean value)  throws JposException {
        logger.debug("setFreezeEvents(%b)", value );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setFreezeEvents: device closed"));
        if ( freezeEvents == value ){
            return;
        }
        freezeEvents = value;
    }
    
    
    public String getPhysicalDeviceDescription()  throws JposException {
        logger.debug("getPhysicalDeviceDescription()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getPhysicalDeviceDescription: device closed"));
        logger.debug("returns physicalDeviceDescription = \"%s\"", physicalDeviceDescription );
        return physicalDeviceDescription;
    }
    

    public String getPhysicalDeviceName()  throws JposException {
        logger.debug("getPhysicalDeviceName()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getPhysicalDeviceName: device closed"));
        logger.debug("returns physicalDeviceName = \"%s\"", physicalDeviceName );
        return physicalDeviceName;
    }
    

    /**
     * The only property readable while closed, since it has no state check.
     */
    public int getState()  throws JposException {
        logger.debug("getState()");
        logger.debug("returns state = %d", state );
        return state;
    }

    

    
    /**
     * Claiming a device already claimed by this instance returns at once. A negative timeout other
     * than JPOS_FOREVER is illegal.
     */
    public void claim(int timeout) throws JposException {
        logger.debug("claim(timeout = %d)", timeout );

        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "claim: device closed"));

        if ( claimed )
            return;
            
        if ( ( timeout < 0 ) && ( timeout != JPOS_FOREVER ) )
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "claim: illegal timeout value " + timeout));

        // The shared claimer reports success with 0; any other result is turned into
        // JPOS_E_TIMEOUT and claimed stays false.
        if (semClaimer.claim(timeout, this.getClass().getName()) == 0){
            claimed = true;
        }else{
            traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "claim: claim HardTotals is timeout."));
        }
    }


    /**
     * Shuts down in order: disable (which closes the disk file), release the device claim, release
     * and close every per-file claimer, close the device claimer, close the file if still
     * referenced, then reset all fields and mark the state closed.
     */
    public void close() throws JposException {
        logger.debug("close()");
        
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "close: device closed"));
        if (deviceEnabled){
            setDeviceEnabled(false);
        }
        if ( claimed ) release();
        
        // Must run before initializeMembers, which replaces semFileClaimer with a new empty array.
        initFileClaimed();

        semClaimer.close();
        
        try{
            if ( null != htFile ) htFile.close();
            
        }catch(Exception e){
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "close: close HardTotals file failure" + e.getMessage()));
        }
        // Resets the configuration fields too, so the next open rereads them.
        initializeMembers();
        state = JPOS_S_CLOSED;
        logger.info("...Device successfully closed...");
    }
    

    /**
     * Requires the device open, claimed and enabled. Only the internal level checks something,
     * namely that the disk file handle is set; the external and interactive levels only set a
     * text, and an unknown level throws JPOS_E_ILLEGAL.
     */
    public void checkHealth(int level)  throws JposException {
        logger.debug("checkHealth(level = %d)", level );
        if ( state == JPOS_S_CLOSED )
        	traceAndThrowJposException(new JposException( JPOS_E_CLOSED, "checkHealth: device closed"));
        if ( ! claimed )
        	traceAndThrowJposException(new JposException( JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"));
        if ( ! deviceEnabled )
        	traceAndThrowJposException(new JposException( JPOS_E_DISABLED, "checkHealth: device disabled"));
        // state is set only to JPOS_S_CLOSED or JPOS_S_IDLE in this class, so after the closed
        // check this test passes.
        if ( state != JPOS_S_IDLE )
        	traceAndThrowJposException(new JposException( JPOS_E_BUSY, "checkHealth: hard totals operation in process"));
        switch (level) {
            case JPOS_CH_INTERNAL:
                if (htFile != null){
                    checkHealthText = "Internal HealthCheck: successful";
                }else{
                    checkHealthText = "Internal HealthCheck: failure";
                    traceAndThrowJposException(new JposException( JPOS_E_FAILURE, "checkHealth: failure" ));
                }
                break;
            case JPOS_CH_EXTERNAL:
                checkHealthText = "EXternal HealthCheck: not supported";
                break;
            case JPOS_CH_INTERACTIVE:
                checkHealthText = "Interactive HealthCheck: not supported";
                break;
            default:
                checkHealthText = "unknown level for health check";
                traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL, "checkHealth: unknown level" ));
        }
    }
    

    /**
     * Never returns normally: a closed device gets JPOS_E_CLOSED and every other call gets
     * JPOS_E_ILLEGAL.
     */
    public void directIO(int command, int[] data, Object obj) throws JposException {
        logger.debug("directIO(command = %d, ...)", command );
        if (state == JPOS_S_CLOSED)
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "directIO: device closed"));
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO: not supported"));
    }


    /**
     * Reads the configuration, then either checks an existing disk file against it or creates a
     * new one, and finishes a commit that was pending in an existing file. Last of all it creates
     * the device and per-file claimers and moves to the idle state.
     */
    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
        
        // One-element arrays used as output parameters for validateHTFile2, which adds into
        // element 0.
        int[] chkSum1 = {0};
        int[] chkSum2 = {0};
        boolean hTotalsFileexists = false;
        String loggerBaseName = loggerBaseName( logicalName );
        // From here on, log output goes to a logger named after the logical device, for example
        // "HardTotals.HT1.DS".
        logger = WNLibLoggerFactory.getLogger( loggerBaseName, WNHardTotals.class.getName() );
        logger.debug("open(logicalName = \"%s\", ...)", logicalName);
        callbacks     = eventCallbacks;
        logicalname   = logicalName;
        // callbacks and logicalname are stored before this check, so a second open on an open
        // instance overwrites them before it throws.
        if ( state != JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open: already open"));

        try {
            serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname);
        } catch(Exception e) {
            // Any failure to build the configuration object becomes JPOS_E_NOEXIST, with the
            // logical name in the message.
            traceAndThrowJposException(new JposException(JPOS_E_NOEXIST,
                    "open: can't create object: OSServiceConfiguration:logicalDeviceName '"+logicalname+"' not found: "+e.getMessage()));
        }

        try {
            getConfigurationStrings();
        } catch ( Exception e ) {
            traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE, "open: property is illegal"+e.getMessage()));
        }

        synchronized (Sync) {
            try {
                // The path is the configured diskFileName as given; File.exists decides between
                // checking and creating.
                hTotalsFile = new File(propDiskFileName);
                htInfo = new HTInfo();
             
                if (hTotalsFile.exists()) {
                    // Read-only here, since only the signature and the two size fields are
                    // checked.
                    htFile = new RandomAccessFile(hTotalsFile, "r");
                    htFile.read(htInfo.signature);
                    for (int j=0; j<10; j++ ) {
                        if (! (htInfo.signature[j] == signature[j]) ) {
                            // The JposException thrown here is an Exception, so the catch below
                            // replaces it with JPOS_E_NOSERVICE and appends this message; the same
                            // happens for the two size checks.
                            traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL, "open: invalid signature" ));
                        }
                    }
                    htInfo.totalsSize = htFile.readInt();
                    htInfo.maxNumberOfFiles = htFile.readInt();
                    // An existing file must have been created with the same totalsSize and
                    // maxNumberOfFiles as configured now. Changing either value in the
                    // configuration makes open fail until the disk file is replaced.
                    if (propTotalsSize != htInfo.totalsSize ) {
                        traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL, "open: invalid totalsSize" ));
                    }
                    if (propMaxNumberOfFiles != htInfo.maxNumberOfFiles ) {
                        traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL, "open: invalid maxNumberOfFiles" ));
                    }
                    hTotalsFileexists = true;
                }else {
                    htFile = new RandomAccessFile(hTotalsFile, "rw");

                    totalsSize = propTotalsSize;

                    // With the default sizes, this writes 2048 + 32768 = 34816 zero bytes, giving
                    // an empty directory and a zeroed data area before the header is written.
                    int htFileLen = HTFILEBEGINNING + totalsSize;
                    byte[] tmpBuf = new byte[htFileLen];
                    htFile.write(tmpBuf);

                   for (int j=0; j<10; j++) {
                        htInfo.signature[j] = signature[j];
                   }
                   htInfo.totalsSize = totalsSize;
                   htInfo.maxNumberOfFiles = propMaxNumberOfFiles;
                   htInfo.numOfFiles = 0;
                   // A new file has no entries, all totalsSize bytes free and handleBase 0, so the
                   // first file created gets handle 1.
                   htInfo.freeData = totalsSize;
                   htInfo.handleBase = 0;
                   htInfo.inTrans = false;
                   
                   readWriteHTInfo('w');                  
               }
               // Closed inside the lock in both branches; an existing file is reopened read/write
               // below, outside the lock.
               htFile.close();

           } catch (Exception e) {
               traceAndThrowJposException(new JposException( JPOS_E_NOSERVICE, "open: create HardTotals file is failure or properties of HardTotals file is invalid. " + e.getMessage()));
           }
       }
       if (hTotalsFileexists){
           try {
               htFile = new RandomAccessFile(hTotalsFile, "rw");
               htFileInfo = new HTFileInfo();
            
           }catch (Exception e) {
               traceAndThrowJposException(new JposException( JPOS_E_FAILURE, "open: create HardTotals file is failure " + e.getMessage()));
           }
        
           // Only for an existing file: this loads the full header, including numOfFiles and
           // inTrans, so that an interrupted commit can be finished.
           readWriteHTInfo('r');
           totalsSize = htInfo.totalsSize;
           numberOfFiles = htInfo.numOfFiles;
           transactionInProgress = htInfo.inTrans;
           
           // inTrans still set on disk means a transaction was open or a commit was interrupted.
           // The block below repeats the commitTrans steps: copy each changed file from the
           // working area into live data, check its checksum, then clear the per-file flags and
           // inTrans.
           if (transactionInProgress) {
               // On a fresh instance these offsets are still zero, so they are computed from the
               // header's totalsSize.
               if (transAreaBeginning == 0) {
                   transAreaBeginning = HTFILEBEGINNING + totalsSize;
                   tempAreaBeginning = transAreaBeginning + totalsSize;
               }
                             
               htFilePointer = HTINFOLEN;
               for (int i=0; i<numberOfFiles; i++) {
                   readWriteHTFileInfo('r', htFilePointer);
                   // Only records marked inUse hold transactional changes; alreadyTrans marks a
                   // file whose working copy has already been copied back, so an interrupted
                   // commit does not copy it twice.
                   if (htFileInfo.inUse) {
                       if (! htFileInfo.alreadyTrans) {
                           // Copies the working copy over the live data. Example: a file at offset
                           // 2148 with totalsSize 32768 is read from 34816 + 2148 - 2048 = 34916.
                           copyHTFile(transAreaBeginning+htFileInfo.offset-HTFILEBEGINNING, htFileInfo.offset, htFileInfo.size);
                           htFileInfo.alreadyTrans = true;
                           if (htFileInfo.errChk) {
                               // Recomputes the live checksums of the copied file and compares
                               // them with the wChkSum values computed when it was written in the
                               // working area.
                               validateHTFile2(htFileInfo.offset, htFileInfo.size, chkSum1, chkSum2);
                                if (( htFileInfo.wChkSum1 != chkSum1[0] )||( htFileInfo.wChkSum2 != chkSum2[0] )) {
      
                                   // Writes the record with alreadyTrans set before the restore
                                   // loop, because that loop rereads every record into the shared
                                   // htFileInfo buffer.
                                   readWriteHTFileInfo('w', htFilePointer);
                                             
                                   // Restore loop: every file already copied back gets its live
                                   // data restored from the backup area and, if error checking is
                                   // on, its live checksums recomputed; every inUse file then has
                                   // its transaction flags and working checksums cleared.
                                   htFilePointer = HTINFOLEN;
                                   for (int j=0; j<numberOfFiles; j++) {
                                       readWriteHTFileInfo('r', htFilePointer);
                                       if (htFileInfo.inUse) {
                                           if (htFileInfo.alreadyTrans) {
                                               copyHTFile(tempAreaBeginning+htFileInfo.offset-HTFILEBEGINNING, htFileInfo.offset, htFileInfo.size);
                                               if (htFileInfo.errChk) {
                                                   // recalculateValidateHTFile rereads and rewrites
                                                   // this record, so the flags cleared after it are
                                                   // applied to the freshly read copy and written by
                                                   // the next write.
                                                   recalculateValidateHTFile(j, false);
                                               }
                                               htFileInfo.alreadyTrans = false;                               
                                           }
                                           if (htFileInfo.wChkSum1 != 0) {
                                               htFileInfo.wChkSum1 = 0;
                                           }
                                           if (htFileInfo.wChkSum2 != 0) {
                                               htFileInfo.wChkSum2 = 0;    
                                           }
                                           htFileInfo.inUse = false;
                                       }
                                       readWriteHTFileInfo('w', htFilePointer);
                                       htFilePointer += HTFILEINFOLEN;
                                   }
                               
                                   // After the restore, inTrans is cleared on disk and open fails
                                   // with JPOS_E_FAILURE, so the device is never opened with
                                   // half-committed data.
                                   transactionInProgress = false;
                                   htInfo.inTrans = transactionInProgress;

                                   readWriteHTInfo('w');

                                   traceAndThrowJposException(new JposException( JPOS_E_FAILURE, "open: a validation error during commitTrans has been occurred. data is not transmitted." ));
                               }
                           
                                // On a match, the verified sums become the file's stored checksums
                                // for later validateData and read checks.
                                htFileInfo.chkSum1 = chkSum1[0];
                                htFileInfo.chkSum2 = chkSum2[0];
                           }                               
                       }
                   }
                   // Each record is written back whether or not it changed, keeping the
                   // alreadyTrans and checksum updates.
                   readWriteHTFileInfo('w', htFilePointer);
                   htFilePointer += HTFILEINFOLEN;
                   // validateHTFile2 adds into these arrays, so they are reset before the next
                   // file; otherwise sums would carry over between files.
                   chkSum2[0] = 0;
                   chkSum1[0] = 0;

               }
               
               // Final pass, as in commitTrans: clears alreadyTrans, working checksums and inUse
               // on every inUse record.
               htFilePointer = HTINFOLEN;

               for (int j=0; j<numberOfFiles; j++) {
                   readWriteHTFileInfo('r', htFilePointer);
                   if (htFileInfo.inUse) {
                       if (htFileInfo.alreadyTrans){
                           htFileInfo.alreadyTrans = false;
                       }
                       if (htFileInfo.wChkSum1 != 0) {
                           htFileInfo.wChkSum1 = 0;
                       }
                       if (htFileInfo.wChkSum2 != 0) {
                           htFileInfo.wChkSum2 = 0;    
                       }
                       htFileInfo.inUse = false;
                   }
                   readWriteHTFileInfo('w', htFilePointer);
                   htFilePointer += HTFILEINFOLEN;
               }
             
               transactionInProgress = false;
               
               // Rereads the header before writing it, so that only inTrans changes and the other
               // header fields keep their on-disk values.
               readWriteHTInfo('r');

               htInfo.inTrans = transactionInProgress;
            
               readWriteHTInfo('w');

           }
           try {
               htFile.close();
           } catch (Exception e) {
               traceAndThrowJposException(new JposException( JPOS_E_FAILURE, "open: closing HardTotals file is failure " + e.getMessage()));
           }
       }
       try {
           // The device claimer and per-file claimers are created only after the disk file is in
           // order; a failure here ends open with JPOS_E_FAILURE while the state is still closed.
           semClaimer    = new SemClaimer("WNHardTotals");

           // Only propMaxNumberOfFiles claimers are created; entries above that stay null, which
           // initFileClaimed relies on by using the same bound.
           for (int j=0; j<propMaxNumberOfFiles; j++) {
        	   semFileClaimer[j] = new SemClaimer(semFileName[j]);
           }
       }catch(Exception e) {
           traceAndThrowJposException(new JposException( JPOS_E_FAILURE, "open: create semaphore of HardTotals is failure " + e.getMessage() ));
       }

       state = JPOS_S_IDLE;
       // The description includes the "productDescription" value from the service configuration.
       physicalDeviceDescription = "HardTotals on a disk file, " + logicalName + " " + serviceConfiguration.getValue("productDescription");
       physicalDeviceName = "HardTotals on a disk file";
       logger.info("...Device \"%s\" successfully opened...", logicalName);
    }

    /**
     * Example: logical name "HT1" gives "HardTotals.HT1.DS".
     */
    private String loggerBaseName( String logicalName ) {
        return String.format( "HardTotals.%s.DS", logicalName);
    }



    /**
     * Only the device claimer is released; per-file claims stay in place until releaseFile, delete
     * or close.
     */
    public void release() throws JposException {
        logger.debug("release()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "release: device closed"));
        if ( ! claimed )
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "release: device not claimed."));

        semClaimer.release();
        claimed = false;
    }


    public boolean getCapErrorDetection()  throws JposException {
        logger.debug("getCapErrorDetection()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getCapErrorDetection: device closed"));
        logger.debug("returns capErrorDetection = %b", capErrorDetection );
        return capErrorDetection;
    }


    public boolean getCapSingleFile()  throws JposException {
        logger.debug("getCapSingleFile()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getCapSingleFile: device closed"));
        logger.debug("returns capSingleFile = %b", capSingleFile );
        return capSingleFile;
    }


    public boolean getCapTransactions()  throws JposException {
        logger.debug("getCapTransactions()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getCapTransactions: device closed"));
        logger.debug("returns capTransactions = %b", capTransactions );
        return capTransactions;
    }


    /**
     * freeData, numberOfFiles and totalsSize are loaded from the header when the device is
     * enabled, so these three getters also require the device to be enabled.
     */
    public int getFreeData()  throws JposException {
        logger.debug("getFreeData()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getFreeData: device closed"));
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "getFreeData: device disabled"));
        logger.debug("returns freeData = %d", freeData );
        return freeData;
    }


    public int getNumberOfFiles()  throws JposException {
        logger.debug("getNumberOfFiles()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getNumberOfFiles: device closed"));
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "getNumberOfFiles: device disabled"));
        logger.debug("returns numberOfFiles = %d", numberOfFiles );
        return numberOfFiles;
    }


    public int getTotalsSize()  throws JposException {
        logger.debug("getTotalsSize()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getTotalsSize: device closed"));
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "getTotalsSize: device disabled"));
        logger.debug("returns totalsSize = %d", totalsSize );
        return totalsSize;
    }


    /**
     * Returns the cached flag; the operations that depend on it refresh it from the header first.
     */
    public boolean getTransactionInProgress()  throws JposException {
        logger.debug("getTransactionInProgress()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getTransactionInProgress: device closed"));
        logger.debug("returns transactionInProgress = %b", transactionInProgress );
        return transactionInProgress;
    }


    /**
     * Starts a transaction by zeroing a working area and a backup area after the data area and
     * setting inTrans on disk. If a transaction is already open it only recomputes the area
     * offsets and leaves both areas and the flag as they are.
     */
    public void beginTrans() throws JposException {
        logger.debug("beginTrans()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "beginTrans: device closed"));
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "beginTrans: device disabled"));
        // A device without transaction support is rejected with JPOS_E_DISABLED here, while
        // commitTrans and rollback use JPOS_E_ILLEGAL.
        if ( ! capTransactions ){
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "beginTrans: not supported"));
        }

        readWriteHTInfo('r');
        transactionInProgress = htInfo.inTrans;

        // Recomputed on every call from the current totalsSize; with 32768 the working area starts
        // at 34816 and the backup area at 67584.
        transAreaBeginning = HTFILEBEGINNING + totalsSize;
        tempAreaBeginning = transAreaBeginning + totalsSize;
        
        if (! transactionInProgress) {
            htFilePointer = transAreaBeginning; 
            // Both areas together take totalsSize*2 bytes, 65536 with the default size.
            int size = totalsSize*2; 
            try {
                int totalsFileLen = (int)htFile.length();
                // A file shorter than the end of the backup area is grown by writing zeros from
                // the working-area start; with defaults a 34816-byte file becomes 34816 + 65536 =
                // 100352 bytes. A longer file just has the same range zeroed by initHTFile.
                if (totalsFileLen < transAreaBeginning+totalsSize*2) {
                    byte[] tmpBuf = new byte[size];
                    htFile.seek(htFilePointer);
                    htFile.write(tmpBuf);
                }else{
                    initHTFile(size, htFilePointer);
                }
            }catch(Exception e) {
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "beginTrans: create HardTotals temp area is failure " + e.getMessage()));
            }
           
            // The flag is persisted so that an interrupted transaction is seen by the next open.
            transactionInProgress = true;
            htInfo.inTrans = transactionInProgress;
            readWriteHTInfo('w');

        }
    }


    /**
     * Looks up the slot whose record holds the given handle and takes that slot's claimer. A slot
     * already claimed by this instance returns at once; a claimer that does not answer 0 gives
     * JPOS_E_TIMEOUT.
     */
    public void claimFile(int hTotalsFile, int timeout) throws JposException {
        boolean hTotalsFileFound = false;

        logger.debug("claimFile(hTotalsFile = %d, timeout = %d)", hTotalsFile, timeout );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "claimFile: device closed"));
        // Rejects with JPOS_E_CLAIMED only when this instance holds no device claim and the shared
        // device claimer reports a non-empty application name; without any holder the call goes
        // ahead unclaimed. The same check recurs in most file operations below.
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "claimFile: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "claimFile: device disabled"));
        if ( ( timeout < 0 ) && ( timeout != JPOS_FOREVER ) )
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "claimFile: illegal timeout value " + timeout));

        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        
        htFilePointer = HTINFOLEN;
        int i;
        // Linear scan of the directory from slot 0; after a match, i is the slot index used for
        // fileClaimed and semFileClaimer.
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);    
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;                
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        
        if (! hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "claimFile: hTotalsFile is invalid"));
        }
        if ( fileClaimed[i] ) return;

        if (semFileClaimer[i].claim(timeout, this.getClass().getName()) == 0){
            fileClaimed[i] = true;
        }else{
            traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "claimFile: can't claim HardTotalsFile: timeout."));
        }
        
    }


    /**
     * Copies each file changed in the transaction from the working area into the live data area,
     * checks checksums where error detection is on, then clears the per-file transaction flags and
     * inTrans. On the first checksum mismatch it restores every already-copied file from the
     * backup area and throws JPOS_E_FAILURE.
     */
    public void commitTrans() throws JposException {
        int[] chkSum1 = {0};
        int[] chkSum2 = {0};

        logger.debug("commitTrans()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "commitTrans: device closed"));
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "commitTrans: device disabled"));

        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        transactionInProgress = htInfo.inTrans;
        if ( ( ! capTransactions ) || ( ! transactionInProgress ) )
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "commitTrans: transactions are not supported or no transaction is in progress"));
        
        
        // Fills in the area offsets if this instance has not computed them yet, as it would not
        // have if beginTrans ran in a different instance.
        if (transAreaBeginning == 0) {
            transAreaBeginning = HTFILEBEGINNING + totalsSize;
            tempAreaBeginning = transAreaBeginning + totalsSize;
        }
                      
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);
            if ( htFileInfo.inUse ) {
                // Example: a file at offset 2048 with size 100 and totalsSize 32768 is copied from
                // 34816..34915 back to 2048..2147.
                copyHTFile(transAreaBeginning+htFileInfo.offset-HTFILEBEGINNING, htFileInfo.offset, htFileInfo.size);
                // Marks the file as copied back so the restore loop knows its live data must be
                // rolled back if a later check fails.
                htFileInfo.alreadyTrans = true;
                if (  htFileInfo.errChk ) {
                    // Recomputes the checksums of the live data just copied; validateHTFile2 adds
                    // to chkSum1 and chkSum2, which start at zero for each file.
                    validateHTFile2(htFileInfo.offset, htFileInfo.size, chkSum1, chkSum2);
                    if (( htFileInfo.wChkSum1 != chkSum1[0] ) 
                            ||( htFileInfo.wChkSum2 != chkSum2[0] )) {
                        
                        // Persists alreadyTrans for this file before the restore loop rereads
                        // every record into the shared buffer.
                        readWriteHTFileInfo('w', htFilePointer);

                        htFilePointer = HTINFOLEN;
                        // Restore loop: files already copied back get their live data restored
                        // from the backup area, which write filled before the first transactional
                        // change, and their live checksums recomputed; every inUse file has its
                        // transaction state cleared.
                        for (int j=0; j<numberOfFiles; j++) {
                            readWriteHTFileInfo('r', htFilePointer);
                            if (htFileInfo.inUse) {
                                if (htFileInfo.alreadyTrans) {
                                    copyHTFile(tempAreaBeginning+htFileInfo.offset-HTFILEBEGINNING, htFileInfo.offset, htFileInfo.size);
                                    if (htFileInfo.errChk) {
                                        recalculateValidateHTFile(j, false);
                                    }
                                    htFileInfo.alreadyTrans = false;                               
                                }
                                if (htFileInfo.wChkSum1 != 0) {
                                    htFileInfo.wChkSum1 = 0;
                                }
                                if (htFileInfo.wChkSum2 != 0) {
                                    htFileInfo.wChkSum2 = 0;    
                                }
                                htFileInfo.inUse = false;
                            }
                            readWriteHTFileInfo('w', htFilePointer);
                            htFilePointer += HTFILEINFOLEN;
                        }
                        
                        // Clears the transaction on disk before throwing, so the caller sees no
                        // open transaction after a failed commit.
                        transactionInProgress = false;

                        htInfo.inTrans = transactionInProgress;
                        readWriteHTInfo('w');
                        traceAndThrowJposException(new JposException( JPOS_E_FAILURE, "commitTrans: a validation error during commitTrans has been occurred. data are not transmitted." ));
                    }
                    // A verified copy keeps the sums as its stored live checksums.
                    htFileInfo.chkSum1 = chkSum1[0];
                    htFileInfo.chkSum2 = chkSum2[0];
                }                               
            }
            readWriteHTFileInfo('w', htFilePointer);
            htFilePointer += HTFILEINFOLEN;
            // Reset for the next file, since validateHTFile2 accumulates into the arrays.
            chkSum2[0] = 0;
            chkSum1[0] = 0;
        }
        
        // Second pass after every file was copied successfully: clears alreadyTrans, working
        // checksums and inUse so that the next transaction starts from a clean directory.
        htFilePointer = HTINFOLEN;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);
            if (htFileInfo.inUse) {
                if (htFileInfo.alreadyTrans) {
                    htFileInfo.alreadyTrans = false;
                }
                if (htFileInfo.wChkSum1 != 0) {
                    htFileInfo.wChkSum1 = 0;
                }
                if (htFileInfo.wChkSum2 != 0) {
                    htFileInfo.wChkSum2 = 0;    
                }
                htFileInfo.inUse = false;
            }
            readWriteHTFileInfo('w', htFilePointer);
            htFilePointer += HTFILEINFOLEN;
        }
        
        transactionInProgress = false;
        
        // Rereads the header before writing so that only inTrans changes.
        readWriteHTInfo('r');
        htInfo.inTrans = transactionInProgress;
        
        readWriteHTInfo('w');
 
    }


    /**
     * Adds a directory record for a new file and hands back its handle in hTotalsFile[0]. In the
     * multi-file mode the file's data is placed directly after the last file, so the data area
     * stays packed in directory order. In single-file mode the one file takes the whole totals
     * area.
     */
    public void create(String fileName, int[] hTotalsFile, int size, boolean errorDetection) throws JposException {
        boolean fileFound = false;
        int perHTFileSize;
        int preHTFileOffset;
        preHTFileOffset = HTFILEBEGINNING;
        perHTFileSize = 0;

        logger.debug("create(fileName = \"%s\", hTotalsFile[] = ..., size = %d, errorDetection = %b)", fileName, size, errorDetection );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "create: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "create: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "create: device disabled"));
        // A name must fit the 10-char record field and contain no character below 32 (space).
        // Shorter names are zero-padded on disk.
        if (fileName.length() > 10) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "create: filename is too long"));
        }
        for (int i=0; i<fileName.length(); i++) {
            if (fileName.charAt(i) < 32 ) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "create: filename contains invalid characters"));
            }
        }
        // Zero or negative sizes are rejected before the header is read.
        if (size <= 0 ) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "create: illegal file size"));
        }

        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        freeData = htInfo.freeData;
        
        // maxNumberOfFiles is the value loaded from the header when the device was enabled.
        if (numberOfFiles == maxNumberOfFiles) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "create: no file number to create a new file"));
        }

        // Example: with 32768 free bytes, a request for 40000 fails with JPOS_E_EXTENDED and
        // JPOS_ETOT_NOROOM.
        if ( freeData < size ) {
            traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ETOT_NOROOM, "create: there is insufficient room in the totals area"));
        }
        
        htFilePointer = HTINFOLEN;
        // Names are compared after trim(), which strips the zero padding: "CASH" is stored as C,
        // A, S, H and six zero chars and reads back as "CASH".
        for (int i=1; i<=numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);
            if ( fileName.equals(new String(htFileInfo.fileName).trim())) {
                fileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        } 
        
        if ( fileFound ) {
            traceAndThrowJposException(new JposException(JPOS_E_EXISTS, "create: filename alreadly exists"));
        }
        
        if (! capSingleFile) {
            
            if (numberOfFiles != 0) {
                // Reads the last record to learn where its data ends, because the new file's data
                // starts right after it.
                htFilePointer = HTINFOLEN + HTFILEINFOLEN * (numberOfFiles - 1);
                readWriteHTFileInfo('r', htFilePointer);
                perHTFileSize = htFileInfo.size;
                preHTFileOffset = htFileInfo.offset;
            }
            
            // Clears the buffer's name before copying so that no characters of the last record's
            // longer name remain; the rest of the record is overwritten below.
            for (int i=0; i<htFileInfo.fileName.length; i++) {
                htFileInfo.fileName[i] = 0;
            }
            fileName.getChars(0, fileName.length(), htFileInfo.fileName, 0);
            // handleBase only grows and is saved in the header, so handles are never reused:
            // create A (1), create B (2), delete A, create C gives 3.
            htInfo.handleBase++;
            htFileInfo.handle = htInfo.handleBase;
            htFileInfo.size = size;
            if (numberOfFiles != 0) {
                // Example: a last file at offset 2048 with size 100 puts the new file at 2148.
                htFileInfo.offset = preHTFileOffset + perHTFileSize;
            }else {
                htFileInfo.offset = HTFILEBEGINNING;
            }
            htFileInfo.chkSum1 = 0;
            htFileInfo.chkSum2 = 0;
            htFileInfo.wChkSum1 = 0;
            htFileInfo.wChkSum2 = 0;
            htFileInfo.errChk = errorDetection;
            htFileInfo.inUse = false;
            htFileInfo.alreadyTrans = false;
                        
            // The new record goes into the first free slot, directly after the existing records.
            htFilePointer = HTINFOLEN + HTFILEINFOLEN * numberOfFiles; 
           
            readWriteHTFileInfo('w', htFilePointer);
            // freeData is lowered by the requested size, and the count and free space are written
            // back to the header.
            freeData -= size;
            hTotalsFile[0] = htInfo.handleBase;
            numberOfFiles++;
            htInfo.numOfFiles = numberOfFiles;
            htInfo.freeData = freeData;
            readWriteHTInfo('w');
           
        }else {
            // Single-file mode: only one file may exist, and it takes the whole totals area at
            // HTFILEBEGINNING, leaving freeData at 0.
            if (numberOfFiles != 0) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "create: only allows single file"));
            }
            for (int i=0; i<htFileInfo.fileName.length; i++) {
                htFileInfo.fileName[i] = 0;
            }
            htInfo.handleBase++;
            htFileInfo.handle = htInfo.handleBase;
            htFileInfo.size = totalsSize;
            htFileInfo.offset = HTFILEBEGINNING;
            htFileInfo.chkSum1 = 0;
            htFileInfo.chkSum2 = 0;
            htFileInfo.wChkSum1 = 0;
            htFileInfo.wChkSum2 = 0;
            htFileInfo.errChk = errorDetection;
            htFileInfo.inUse = false;
            htFileInfo.alreadyTrans = false;
                        
            htFilePointer = HTINFOLEN;
              
            readWriteHTFileInfo('w', htFilePointer);
            freeData = 0;
            hTotalsFile[0] = 1;
            numberOfFiles = 1;
            htInfo.numOfFiles = numberOfFiles;
            htInfo.freeData = freeData;
            readWriteHTInfo('w');

        }       
    }


    /**
     * Removes a file by name. Deleting the last file zeroes its data and record; deleting any
     * other file moves the data of every later file down to close the gap, moves their records up
     * one slot and moves their claims with them, so data and directory stay packed.
     */
    public void delete(String fileName) throws JposException {
        boolean fileFound = false;
        logger.debug("delete(fileName = \"%s\")", fileName );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "delete: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "delete: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "delete: device disabled"));
        if (fileName.length() > 10) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "delete: filename is too long"));
        }
        for (int i=0; i<fileName.length(); i++) {
            if (fileName.charAt(i) < 32 ) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "delete: filename contains invalid characters"));
            }
        }

        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        freeData = htInfo.freeData;
        transactionInProgress = htInfo.inTrans;
        
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {

            readWriteHTFileInfo('r', htFilePointer);

            if ( fileName.equals(new String(htFileInfo.fileName).trim())) {
                fileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }

            
        if (! fileFound ) {
            System.out.println("File is not found!");
            traceAndThrowJposException(new JposException(JPOS_E_NOEXIST, "delete: filename was not found"));
        }
        
        // Every slot from the deleted one to the end changes, so the call fails if any of those
        // slots is claimed by someone other than this instance.
        for (int k=i; k<numberOfFiles; k++) {
            if ( (!fileClaimed[k]) && (semFileClaimer[k].getApplName().length() != 0) )
                traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "delete: same HardTotalsFiles claimed."));
        }

        // Last-file case: nothing follows it, so its data, its record and, during a transaction,
        // its working copy are just zeroed.
        if (i == (numberOfFiles - 1)) {
            htFilePointer = HTINFOLEN + HTFILEINFOLEN * i;
            readWriteHTFileInfo('r', htFilePointer);
            freeData += htFileInfo.size;
            
            // Zeroes the data first; the record is read into htFileInfo above, so its offset and
            // size are still known after the slot is cleared.
            initHTFile(htFileInfo.size, htFileInfo.offset);
 
            initHTFile(HTFILEINFOLEN, htFilePointer);
            
            if (transactionInProgress) {
                htFilePointer = transAreaBeginning + (htFileInfo.offset - HTFILEBEGINNING);
                initHTFile(htFileInfo.size, htFilePointer);
            }

            semFileClaimer[i].release();
            fileClaimed[i] = false;
            numberOfFiles--;
        }else {
            // Example: A at 2048 size 100, B at 2148 size 50, C at 2198 size 30; deleting A copies
            // B to 2048 and C to 2098, then zeroes the 100 bytes at 2128.
            htFilePointer = HTINFOLEN + HTFILEINFOLEN * i;
            readWriteHTFileInfo('r', htFilePointer);
            int firstHTFileInfo_size = htFileInfo.size;
            int curtHTFileInfo_offset = htFileInfo.offset;
            
            for (int j=i+1; j<=(numberOfFiles-1); j++) {
                htFilePointer = HTINFOLEN + HTFILEINFOLEN * j;
                readWriteHTFileInfo('r', htFilePointer);
                int nextHTFileInfo_size = htFileInfo.size;
                int nextHTFileInfo_offset = htFileInfo.offset;
                
                // Each later file is moved to where the moved data currently ends, in directory
                // order; copyHTFile reads the whole source before writing, so overlapping ranges
                // are copied correctly.
                copyHTFile(nextHTFileInfo_offset, curtHTFileInfo_offset, nextHTFileInfo_size);
                
                // Working copies are moved in step, so a file changed in an open transaction keeps
                // its pending data next to its new offset.
                if (transactionInProgress) {  
                    copyHTFile(transAreaBeginning+(nextHTFileInfo_offset-HTFILEBEGINNING), transAreaBeginning+(curtHTFileInfo_offset-HTFILEBEGINNING), nextHTFileInfo_size);
                }   
                curtHTFileInfo_offset += nextHTFileInfo_size;
            }
            // Zeroes the space freed at the end of the packed data; its length equals the deleted
            // file's size.
            initHTFile(firstHTFileInfo_size, curtHTFileInfo_offset);
            if (transactionInProgress) {   
                initHTFile(firstHTFileInfo_size, transAreaBeginning+(curtHTFileInfo_offset-HTFILEBEGINNING));
            }
            
            freeData += firstHTFileInfo_size;
            
            int size = firstHTFileInfo_size;
            // For each later record: lower its offset by the deleted size, write it in place, then
            // copy the 64-byte record one slot up. In the example B's offset becomes 2048 and C's
            // 2098.
            for (int j=i+1; j<=(numberOfFiles-1); j++) {
                int curtHTFilePointer = HTINFOLEN + HTFILEINFOLEN * (j-1);
                int nextHTFilePointer = HTINFOLEN + HTFILEINFOLEN * j;
                readWriteHTFileInfo('r', nextHTFilePointer);
                
                htFileInfo.offset -= size;
                
                readWriteHTFileInfo('w', nextHTFilePointer);
                
                copyHTFile(nextHTFilePointer, curtHTFilePointer, HTFILEINFOLEN);
            }
                       
            // The old last slot now duplicates the record above it and is zeroed.
            initHTFile(HTFILEINFOLEN, HTINFOLEN + HTFILEINFOLEN * (numberOfFiles - 1));
                
            if ( fileClaimed[i] ) {
                semFileClaimer[i].release();
            }
            // Claims move with their files: a later slot held by this instance has its old claimer
            // released and the claimer of its new slot taken, and the flags shift down one place.
            for (int j=i; j<(numberOfFiles - 1); j++) {
                if ( fileClaimed[j+1] ) {
                    semFileClaimer[j+1].release();
                    semFileClaimer[j].claim(1000, semFileName[j]);
                }
                fileClaimed[j] = fileClaimed[j+1];
            }
            fileClaimed[numberOfFiles -1] = false;
            numberOfFiles--;
        }
        
        // Rereads the header before writing so that only the file count and free space change.
        readWriteHTInfo('r');
        htInfo.numOfFiles = numberOfFiles;
        htInfo.freeData = freeData;
        readWriteHTInfo('w');

  
    }


    /**
     * Returns the handle and size of the file with the given name, taken from the record left in
     * htFileInfo by the matching scan step.
     */
    public void find(String fileName, int[] hTotalsFile, int[] size) throws JposException {
        boolean fileFound = false;
        logger.debug("find(fileName = \"%s\", hTotalsFile[] = ..., size[] = ..., )", fileName );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "find: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "find: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "find: device disabled"));
        if (fileName.length() > 10) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "find: filename is too long"));
        }
        for (int i=0; i<fileName.length(); i++) {
            if (fileName.charAt(i) < 32 ) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "find: filename contains invalid characters"));
            }
        }

        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        
        htFilePointer = HTINFOLEN;
        for (int i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);
            if ( fileName.equals(new String(htFileInfo.fileName).trim())) {
                fileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }        

        if (! fileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_NOEXIST, "find: filename was not found"));       
        }     
              
        hTotalsFile[0] = htFileInfo.handle;
        size[0] = htFileInfo.size;  
    }


    /**
     * Returns the name stored in slot index, with zero padding removed. Valid indexes are 0 to
     * numberOfFiles-1, so with three files index 3 is illegal.
     */
    public void findByIndex(int index, String[] fileName) throws JposException {
        logger.debug("findByIndex(index = %d, fileName[] = ..., )", index );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "findByIndex: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "findByIndex: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "findByIndex: device disabled"));
        
        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        
        if ((index > numberOfFiles - 1) || (index < 0)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "findByIndex: index is illegal"));
        }
        
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;
        readWriteHTFileInfo('r', htFilePointer);
        fileName[0] = new String(htFileInfo.fileName).trim();  
    } 


    /**
     * Copies count bytes starting at offset within the file's live data into data. It reads the
     * live area even during a transaction, so writes not yet committed are not visible here.
     */
    public void read(int hTotalsFile, byte[] data, int offset, int count) throws JposException {
        boolean hTotalsFileFound = false;
        
        logger.debug("read(hTotalsFile = %d, data[] = ..., offset = %d, count = %d)", hTotalsFile, offset, count);
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "read: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "read: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "read: device disabled"));
        if ( hTotalsFile < 1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "read: hTotalsFile is invalid"));
        }
        
        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);    
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        if (! hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "read: hTotalsFile is invalid"));
        }
        
        int index=i;
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;
        readWriteHTFileInfo('r', htFilePointer);

        // The range must lie inside the file and fit into data: for size 100 and offset 90, count
        // 10 passes and count 11 fails.
        if ((count > htFileInfo.size-offset) || (count < 0)
                || (offset < 0) || (data.length < count)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "read: count or offset is invalid"));
        }
        // Per-file counterpart of the device claim check: rejects when another holder has this
        // slot's claimer and this instance does not.
        if ( ( !fileClaimed[i] ) && ( semFileClaimer[i].getApplName().length() != 0 ) ) {
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "read: HardTotalsFile claimed."));
        }

        htFilePointer = htFileInfo.offset + offset;
        readWriteDataAtHTFile('r', data, htFilePointer, count);
        
        // When error detection is on for both the service and the file, the bytes on disk are read
        // again and compared with what was placed in data.
        if ( ( capErrorDetection ) && ( htFileInfo.errChk ) ){
            validateHTFile(data, htFilePointer, count);
        }
    }


    /**
     * Recomputes and stores the live checksums of a file from its current data. Fails with
     * JPOS_E_ILLEGAL when error detection is off for the service or for the file.
     */
    public void recalculateValidationData(int hTotalsFile) throws JposException {
        boolean hTotalsFileFound = false;
        
        logger.debug("recalculateValidationData(hTotalsFile = %d)", hTotalsFile);
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "recalculateValidationData: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "recalculateValidationData: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "recalculateValidationData: device disabled"));
        if ( hTotalsFile < 1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "recalculateValidationData: hTotalsFile is invalid"));
        }
        
        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);    
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        if (! hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "recalculateValidationData: hTotalsFile is invalid"));
        }
        
        int index = i;

        if ( ( ! fileClaimed[i] ) && ( semFileClaimer[i].getApplName().length() != 0 ) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "recalculateValidationData: HardTotalsFile claimed."));
        }
        
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * i;
        readWriteHTFileInfo('r', htFilePointer);

        if ((!capErrorDetection) || (! htFileInfo.errChk)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "recalculateValidationData: advanced error detection is " + 
                                                                        " either not supported by DS or by this file"));
        }else {
            // Always the live-area checksums, even while a transaction is open.
            recalculateValidateHTFile(index, false);
        }
    }


    /**
     * Releases only a slot claim held by this instance; releasing a slot this instance never
     * claimed fails with JPOS_E_ILLEGAL. There is no device-claim check here.
     */
    public void releaseFile(int hTotalsFile) throws JposException {
        boolean hTotalsFileFound = false;

        logger.debug("releaseFile(hTotalsFile = %d)", hTotalsFile);
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "releaseFile: device closed"));
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "releaseFile: device disabled"));

        if ( hTotalsFile < 1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "releaseFile: hTotalsFile is invalid"));
        }
        
        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);    
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        if (! hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "releaseFile: hTotalsFile is invalid"));
        }
        if (fileClaimed[i]) {
            semFileClaimer[i].release();
            fileClaimed[i] = false;
        }else {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "releaseFile: hTotalsFile is not claimed"));
        }
    }


    /**
     * Replaces the stored name of the file with the given handle. The new name is checked for
     * length and characters and must not already be used by any file, including the renamed file
     * itself.
     */
    public void rename(int hTotalsFile, String fileName) throws JposException {
        boolean hTotalsFileFound = false;
        boolean fileFound = false;

        logger.debug("rename(hTotalsFile = %d, fileName = \"%s\")", hTotalsFile, fileName );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "rename: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "rename: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "rename: device disabled"));
        if ( capSingleFile ){
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "rename: allows only single file"));
        }
        if (fileName.length() > 10) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "rename: filename is too long"));
        }
        for (int i=0; i<fileName.length(); i++) {
            if (fileName.charAt(i) < 32 ) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "rename: filename contains invalid characters"));
            }
        }
        if (hTotalsFile < 1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "rename: hTotalsFile is invalid"));
        }        

        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);    
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        
        if (! hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "rename: hTotalsFile is invalid"));
        }
        int index = i;
        
        htFilePointer = HTINFOLEN;
        
        // Second scan over all records for the new name; a match fails with JPOS_E_EXISTS.
        for (i=0; i<numberOfFiles; i++) {

            readWriteHTFileInfo('r', htFilePointer);

            if ( fileName.equals(new String(htFileInfo.fileName).trim())) {
                fileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        
        if ( fileFound ) {
            traceAndThrowJposException(new JposException(JPOS_E_EXISTS, "rename: filename already exists"));
        }
        
        if ( ( ! fileClaimed[index] ) && ( semFileClaimer[index].getApplName().length() != 0 ) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "rename: HardTotalsFile claimed."));
        }
        
        
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;
        readWriteHTFileInfo('r', htFilePointer);
        
        // Zeroes all 10 name chars before copying, so a shorter new name leaves no trailing
        // characters of the old one.
        for (i=0; i<10; i++) {
            htFileInfo.fileName[i] = 0;
        }
        for (i=0; i<fileName.length(); i++) {
            htFileInfo.fileName[i] = (char)fileName.charAt(i);
        }       
        readWriteHTFileInfo('w', htFilePointer);
    }


    /**
     * Ends a transaction without copying anything back. The live data was never changed, since
     * transactional writes went to the working area, so clearing inUse, the working checksums and
     * inTrans is enough.
     */
    public void rollback() throws JposException {
        logger.debug("rollback()" );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "rollback: device closed"));
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "rollback: device disabled"));

        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        transactionInProgress = htInfo.inTrans;
        if ( ( ! capTransactions ) || ( ! transactionInProgress ) )
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "rollback: transactions are not supported" + 
                                                                        "or no transaction is in progress"));
        htFilePointer = HTINFOLEN;
        
        for (int i=1; i<=numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);
            if ( htFileInfo.inUse ) {
                if (htFileInfo.wChkSum1 != 0) {
                    htFileInfo.wChkSum1 = 0;
                }
                if (htFileInfo.wChkSum2 != 0) {
                    htFileInfo.wChkSum2 = 0;    
                }
                htFileInfo.inUse = false;
                
                readWriteHTFileInfo('w', htFilePointer);
            }    
            htFilePointer += HTFILEINFOLEN;
        }

        transactionInProgress = false;
        htInfo.inTrans = transactionInProgress;
        
        readWriteHTInfo('w');
    }


    /**
     * Fills the whole file with one byte value: in the live area normally, or in the working area
     * while a transaction is open.
     */
    public void setAll(int hTotalsFile, byte value) throws JposException {
        boolean hTotalsFileFound = false;

        logger.debug("setAll(hTotalsFile = %d, value = "+value+")", hTotalsFile);
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setAll: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "setAll: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "setAll: device disabled"));
        if (hTotalsFile < 1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setAll: hTotalsFile is invalid"));
        }
        
        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        transactionInProgress = htInfo.inTrans;
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);    
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        
        if (! hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setAll: hTotalsFile is invalid"));
        }
        
        int index = i;

        if ( ( ! fileClaimed[i] ) && ( semFileClaimer[i].getApplName().length() != 0 ) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "setAll: HardTotalsFile claimed."));
        }
        
        // setAllHTFile also recomputes the file's checksums when error checking is on and marks it
        // inUse during a transaction.
        setAllHTFile(index, value, transactionInProgress); 

    }


    /**
     * Recomputes the live-data checksums of a file and compares them with the stored chkSum
     * values; a difference ends in JPOS_E_FAILURE.
     */
    public void validateData(int hTotalsFile) throws JposException {
        boolean hTotalsFileFound = false;
        logger.debug("validateData(hTotalsFile = %d)", hTotalsFile);
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "validateData: device closed"));
        if ( (!claimed) && (semClaimer.getApplName().length() != 0) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "validateData: device claimed"));
        }
        if ( ! deviceEnabled )
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "validateData: device disabled"));
        if ( hTotalsFile < 1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "validateData: hTotalsFile is invalid"));
        }
        
        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        htFilePointer = HTINFOLEN;
        int i;
        for (i=0; i<numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);    
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;
            }else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        if (! hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "validateData: hTotalsFile is invalid"));
        }
        int index=i;
        
        if ( ( ! fileClaimed[i] ) && ( semFileClaimer[i].getApplName().length() != 0 ) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "validateData: HardTotalsFile claimed."));
        }
        
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * i;
        readWriteHTFileInfo('r', htFilePointer);

        if ((!capErrorDetection) || (! htFileInfo.errChk)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "validateData: advanced error detection is " +
                                                                        " either not supported by DS or by this file"));
        }else {
            validateHTFile1(index);
        }
    }



    /**
     * Writes count bytes from data at offset within the file: directly into live data, or into the
     * working area while a transaction is open. With error detection on, it reads the bytes back
     * to compare them and updates the matching checksums.
     */
    public void write(int hTotalsFile, byte[] data, int offset, int count) throws JposException {
        boolean hTotalsFileFound = false;
        logger.debug("write(hTotalsFile = %d, data[] = ..., offset = %d, count = %d)", hTotalsFile, offset, count );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "write: device closed"));
        if ((!claimed) && (semClaimer.getApplName().length() != 0)) {
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "write: device claimed"));
        }
        if (!deviceEnabled)
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "write: device disabled"));
        if (hTotalsFile < 1) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "write: hTotalsFile is invalid"));
        }
        readWriteHTInfo('r');
        numberOfFiles = htInfo.numOfFiles;
        transactionInProgress = htInfo.inTrans;
        htFilePointer = HTINFOLEN;
        int i;
        for (i = 0; i < numberOfFiles; i++) {
            readWriteHTFileInfo('r', htFilePointer);
            if (hTotalsFile == htFileInfo.handle) {
                hTotalsFileFound = true;
                break;
            } else {
                htFilePointer += HTFILEINFOLEN;
            }
        }
        if (!hTotalsFileFound) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "write: hTotalsFile is invalid"));
        }
        int index = i;
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;
        readWriteHTFileInfo('r', htFilePointer);

        // Same range rule as read, but data.length is not checked here; readWriteDataAtHTFile
        // writes only as many bytes as data holds, so count 10 with 6 bytes of data writes 6.
        if ((count > htFileInfo.size - offset) || (count < 0)
                || (offset < 0)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "write: count or offset is invalid"));
        }
        if ( ( ! fileClaimed[i] ) && ( semFileClaimer[i].getApplName().length() != 0 ) ){
            traceAndThrowJposException(new JposException(JPOS_E_CLAIMED, "write: HardTotalsFile claimed."));
        }

        if (! transactionInProgress) {
            htFilePointer = htFileInfo.offset + offset;
        }else {
            // Example: file offset 2148, offset 10, totalsSize 32768 gives 34816 + 2148 + 10 -
            // 2048 = 34926.
            htFilePointer = transAreaBeginning + htFileInfo.offset + offset - HTFILEBEGINNING;
            // On the first change to a file in a transaction, its live data is copied into both
            // the working and the backup area, so the working copy starts as the current content
            // and a failed commit can restore it. Later writes skip this so earlier changes stay.
            if (! htFileInfo.inUse) {
               copyHTFile(htFileInfo.offset, transAreaBeginning+htFileInfo.offset-HTFILEBEGINNING, htFileInfo.size);
               copyHTFile(htFileInfo.offset, tempAreaBeginning+htFileInfo.offset-HTFILEBEGINNING, htFileInfo.size);          
            }
        }
        
        readWriteDataAtHTFile('w', data, htFilePointer, count);
        
        
        // In a transaction the working-area checksums are updated; otherwise the live ones.
        if ( ( capErrorDetection ) &&  ( htFileInfo.errChk ) ){
            validateHTFile(data, htFilePointer, count);
            recalculateValidateHTFile(index, transactionInProgress);
        }
        
        // inUse tells commitTrans and rollback that this file has changes in the working area;
        // recalculateValidateHTFile rereads the record, so the flag is set on the current buffer
        // and written afterwards.
        if ( transactionInProgress ) {
            htFileInfo.inUse = true;

            htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;
            
            readWriteHTFileInfo('w', htFilePointer);

        }
    }




    public int getCapPowerReporting() throws JposException {
        logger.debug("getCapPowerReporting()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getCapPowerReporting: device closed"));
        logger.debug("returns capPowerReporting = %d", capPowerReporting );
        return capPowerReporting;
    }
    
       


    public int getPowerNotify() throws JposException {
        logger.debug("getPowerNotify()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getPowerNotify: device closed"));
        logger.debug("returns powerNotify = %d", powerNotify );
        return powerNotify;
    }
    

    /**
     * Fails while enabled, for any value other than JPOS_PN_ENABLED or JPOS_PN_DISABLED, and for
     * JPOS_PN_ENABLED when power reporting is JPOS_PR_NONE. getConfigurationStrings sets
     * JPOS_PR_NONE, so once the device is open only JPOS_PN_DISABLED is accepted.
     */
    public void setPowerNotify(int powerNotify) throws JposException {
        logger.debug("setPowerNotify(%d)", powerNotify );
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setPowerNotify: device closed"));
        if (  ( deviceEnabled ) ||
              ( ( capPowerReporting == JposConst.JPOS_PR_NONE ) && ( powerNotify == JposConst.JPOS_PN_ENABLED ) ) || 
              ( ( powerNotify != JposConst.JPOS_PN_ENABLED ) && ( powerNotify != JposConst.JPOS_PN_DISABLED ) ) ){
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify: illegal"));
        }
        if ( this.powerNotify == powerNotify ){
            return;
        }
        this.powerNotify = powerNotify;
    }


    public int getPowerState() throws JposException {
        logger.debug("getPowerState()");
        if ( state == JPOS_S_CLOSED )
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "getPowerState: device closed"));
        logger.debug("returns powerState = %d", powerState );
        return powerState;
    }


    public void statusUpdateOccurred(int data) {
    }
    
    
    
    


    /**
     * Logs the error code by name together with the extended code and message, then rethrows the
     * same exception, so a call to it never returns normally. The checks throughout the class
     * depend on that to stop at the first failure.
     */
    public void traceAndThrowJposException(JposException je) throws JposException {
        String errorCode;

        switch ( je.getErrorCode() ) {
        case JPOS_SUCCESS:      errorCode = "JPOS_SUCCESS";
                                break;
        case JPOS_E_CLOSED:     errorCode = "JPOS_E_CLOSED";
                                break;
        case JPOS_E_CLAIMED:    errorCode = "JPOS_E_CLAIMED";
                                break;
        case JPOS_E_NOTCLAIMED: errorCode = "JPOS_E_NOTCLAIMED";
                                break;
        case JPOS_E_NOSERVICE:  errorCode = "JPOS_E_NOSERVICE";
                                break;
        case JPOS_E_DISABLED:   errorCode = "JPOS_E_DISABLED";
                                break;
        case JPOS_E_ILLEGAL:    errorCode = "JPOS_E_ILLEGAL";
                                break;
        case JPOS_E_NOHARDWARE: errorCode = "JPOS_E_NOHARDWARE";
                                break;
        case JPOS_E_OFFLINE:    errorCode = "JPOS_E_OFFLINE";
                                break;
        case JPOS_E_NOEXIST:    errorCode = "JPOS_E_NOEXIST";
                                break;
        case JPOS_E_EXISTS:     errorCode = "JPOS_E_EXISTS";
                                break;
        case JPOS_E_FAILURE:    errorCode = "JPOS_E_FAILURE";
                                break;
        case JPOS_E_TIMEOUT:    errorCode = "JPOS_E_TIMEOUT";
                                break;
        case JPOS_E_BUSY:       errorCode = "JPOS_E_BUSY";
                                break;
        case JPOS_E_EXTENDED:   errorCode = "JPOS_E_EXTENDED";
                                break;
        default:                errorCode = "unknown JPOS error";
                                break;
        }
        String fmt = "throws JposException(errorCode = %d = %s, errorCodeExtended = %d,Msg=%s)";
        Object[]args= { je.getErrorCode(), errorCode, je.getErrorCodeExtended(), je.getMessage() };
        logger.error(fmt, args);
        throw je;
    }
    

    /**
     * Copies the codes of the given exception into a new one whose message is prefixed with "DCAL
     * error:" and the extra text, then throws it through traceAndThrowJposException.
     */
    private void traceAndThrowExceptionFromDCAL(JposException je, String AddText) throws JposException {
        traceAndThrowJposException(new JposException(    je.getErrorCode(), je.getErrorCodeExtended(),
                                                        "DCAL error:" + AddText + ":" + je.getMessage() ));
    }
    

    /**
     * Reads maxNumberOfFiles (1 to 30), totalsSize (at least 1) and diskFileName (not empty),
     * keeping the defaults for missing keys. Any failure, including the range checks, ends in
     * JPOS_E_NOSERVICE naming the key that was being processed.
     */
    protected void getConfigurationStrings() throws JposException {
        String key = "";
        String value = null;
        
        try {
            key = "maxNumberOfFiles";
            if ( (value=serviceConfiguration.getValue("maxNumberOfFiles")) != null )
                propMaxNumberOfFiles = Integer.decode(serviceConfiguration.getValue("maxNumberOfFiles")).intValue();
            if ( ( propMaxNumberOfFiles < 1  ) || ( propMaxNumberOfFiles > 30 ) ){
            	traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL, "open-getConfigurationStrings() key '"+key+"' illegal." ));
            }

            key = "totalsSize";
            if ( (value=serviceConfiguration.getValue("totalsSize")) != null )
                propTotalsSize = Integer.decode(serviceConfiguration.getValue("totalsSize")).intValue();
            if ( ( propTotalsSize < 1  ) ){
            	traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL, "open-getConfigurationStrings() key '"+key+"' illegal." ));
            }

            key = "diskFileName";
            if ( (value=serviceConfiguration.getValue("diskFileName")) != null )
                propDiskFileName = serviceConfiguration.getValue("diskFileName");
            if ( ( propDiskFileName.compareTo("") == 0 ) ) {
            	traceAndThrowJposException(new JposException( JPOS_E_ILLEGAL, "open-getConfigurationStrings() key '"+key+"' illegal." ));
            }
            if ( debug ) System.out.println("read conf data: (maxNumberOfFiles="+propMaxNumberOfFiles+", totalsSize="+propTotalsSize+", diskFileName="+propDiskFileName+")");
            logger.debug("read conf data: (maxNumberOfFiles=%d, totalsSize=%d, diskFileName=%s)",propMaxNumberOfFiles, propTotalsSize, propDiskFileName);
        } catch (Exception e) {
            // Range failures thrown inside the try are caught here too, so they also arrive as
            // JPOS_E_NOSERVICE.
            traceAndThrowJposException(new JposException( JPOS_E_NOSERVICE, "open-getConfigurationStrings() key '"+key+"' not found or illegal." ));
        }
        
        // Capabilities and power properties are set only after the configuration has been read
        // successfully.
        setOpenProperty();
        
        capPowerReporting = JPOS_PR_NONE;
        powerNotify       = JPOS_PN_DISABLED;
        powerState        = JPOS_PS_UNKNOWN;

    }


    /**
     * Fixed capabilities: error detection and transactions on, multi-file mode. create and rename
     * check capSingleFile, and transactions are checked against capTransactions.
     */
    protected void setOpenProperty() throws JposException{
        capErrorDetection                 = true;
        capSingleFile                     = false;
        capTransactions                   = true;
        transactionInProgress             = false;
    }
    
    /**
     * Header layout from offset 0: signature (10 bytes), totalsSize at 10, maxNumberOfFiles at 14,
     * numOfFiles at 18, freeData at 22, handleBase at 26 and inTrans at 30. The ints are
     * big-endian, as RandomAccessFile writes them.
     */
    synchronized void readWriteHTInfo( char ch ) throws JposException {

        try {
            htFile.seek(0);
            
            if (ch == 'r') {
                htFile.read(htInfo.signature);
                htInfo.totalsSize = htFile.readInt();
                htInfo.maxNumberOfFiles = htFile.readInt();
                htInfo.numOfFiles = htFile.readInt();
                htInfo.freeData = htFile.readInt();
                htInfo.handleBase = htFile.readInt();
                htInfo.inTrans = htFile.readBoolean();
            }else {
                htFile.write(htInfo.signature);
                
                htFile.writeInt(htInfo.totalsSize);
                
                htFile.writeInt(htInfo.maxNumberOfFiles);
              
                htFile.writeInt(htInfo.numOfFiles);
                
                htFile.writeInt(htInfo.freeData);

                htFile.writeInt(htInfo.handleBase);

                htFile.writeBoolean(htInfo.inTrans);
            }

        }catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readWriteHTInfo: read / write HTInfo failure." + e.getMessage()));
        }
    }
    
    
    /**
     * Record layout from filePos: 10 name chars of 2 bytes each, then handle at +20, size +24,
     * offset +28, chkSum1 +32, chkSum2 +36, wChkSum1 +40, wChkSum2 +44, and errChk, inUse and
     * alreadyTrans at +48, +49 and +50.
     */
    synchronized void readWriteHTFileInfo( char ch, int filePos) throws JposException {
        
        try {
            htFile.seek(filePos);

            if (ch == 'r') {
                for (int i=0; i<10; i++) {
                    htFileInfo.fileName[i] = htFile.readChar();
                }

                htFileInfo.handle = htFile.readInt();

                htFileInfo.size = htFile.readInt();
                
                htFileInfo.offset = htFile.readInt();
                
                htFileInfo.chkSum1 = htFile.readInt();
                
                htFileInfo.chkSum2 = htFile.readInt();
                
                htFileInfo.wChkSum1 = htFile.readInt();
              
                htFileInfo.wChkSum2 = htFile.readInt();
                
                htFileInfo.errChk = htFile.readBoolean();

                htFileInfo.inUse = htFile.readBoolean();

                htFileInfo.alreadyTrans = htFile.readBoolean();
            }else {
                for (int i=0; i<10; i++) {
                    htFile.writeChar(htFileInfo.fileName[i]);
                }

                htFile.writeInt(htFileInfo.handle);

                htFile.writeInt(htFileInfo.size);
                
                htFile.writeInt(htFileInfo.offset);

                htFile.writeInt(htFileInfo.chkSum1);

                htFile.writeInt(htFileInfo.chkSum2);
                
                htFile.writeInt(htFileInfo.wChkSum1);

                htFile.writeInt(htFileInfo.wChkSum2);

                htFile.writeBoolean(htFileInfo.errChk);

                htFile.writeBoolean(htFileInfo.inUse);

                htFile.writeBoolean(htFileInfo.alreadyTrans);
            }
        }catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readWritehtFileInfo: read write HTFileInfo failure." + e.getMessage()));
        }
    }


    /**
     * Writes size zero bytes at filePos, growing the file when the range ends beyond its current
     * length.
     */
    synchronized void initHTFile(int size, int filePos) throws JposException {
        byte[] tmpBuf = new byte[size];

        try {
            htFile.seek(filePos);
            
            htFile.write(tmpBuf);
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "initHTFile: init HTFile failure." + e.getMessage()));
        }
    }
    



    /**
     * The whole source range is read into a buffer before anything is written, so overlapping
     * ranges, as in delete's compaction, are copied without corruption.
     */
    synchronized void copyHTFile(int src_pos, int dis_pos, int size) throws JposException {
        byte[] tmpBuf = new byte[size];

        try {
            htFile.seek(src_pos);
            htFile.read(tmpBuf, 0, size);
        
        
            htFile.seek(dis_pos);
            htFile.write(tmpBuf, 0, size);
       
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "copyHTFile: copy HTFile failure." + e.getMessage()));
        }
    }

    
    /**
     * Reads or writes at most data.length bytes, so a count larger than the array is silently cut
     * to its length.
     */
    synchronized void readWriteDataAtHTFile(char wm, byte[] data, int filePos, int size) throws JposException {
        
        try {
            htFile.seek(filePos);

            int dataSize;
            if (size > data.length) {
                dataSize = data.length;
            }else {
                dataSize = size;
            }

            if (wm == 'r') {
                htFile.read(data, 0, dataSize);
            }else {
                htFile.write(data, 0, dataSize);
            }
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readWriteDataAtHTFile: read/write from/to HTFile failure." + e.getMessage()));
        }
    }


    // Compares the stored bytes at filePos with data, as 4-byte sums plus a byte sum of the remainder.
    synchronized void validateHTFile(byte[] data, int filePos, int count) throws JposException {
        int tmpSum = 0;
        int chkSum2  = 0;
        int chkSum1  = 0;
        // The stored bytes are compared in two parts: 4-byte big-endian words summed as ints, then
        // the count % 4 remaining bytes summed one by one. For count 10 that is two words and 2
        // bytes.
        int mod = count % 4;
        
        try {
            htFile.seek(filePos);
            int i;
            for (i=0; i<(count/4); i++) {
                chkSum1 += htFile.readInt();
            }

            for (i=0; i<(count/4); i++) {
                for (int j=0; j<4; j++) {
                    // Builds the same big-endian int that readInt returns: bytes 01 02 03 04 give
                    // 0x01020304. Sums wrap around on overflow the same way on both sides.
                    tmpSum |= ((data[i*4+j] & 0xFF) << (3-j)*8); 
                }
                chkSum2 += tmpSum;
                tmpSum = 0;
            }
            
            if (chkSum1 != chkSum2) {
               traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "validateHTFile: validation error has occurred."));
            }
            
            // The tail bytes are read unsigned through read(), and the data bytes are masked with
            // 0xFF to match.
            if (mod != 0) {
                chkSum2 = 0;
                chkSum1 =0;
                htFile.seek(filePos+count-mod);
                for (i=0; i<mod; i++) {
                    chkSum1 += htFile.read();             
                }
                for (i=0; i<mod; i++) {
                    chkSum2 += data[count-mod+i] & 0xFF;
                }
            
                if (chkSum1 != chkSum2) {
                  traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "validateHTFile: validation error has occurred."));
                }
            }
            
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "validateHTFile: validate  HTFile failure." + e.getMessage()));
        }
    }
    

    /**
     * Recomputes a file's checksums from its data and writes them into its record: the live sums
     * chkSum1/chkSum2 from the live area, or the working sums wChkSum1/wChkSum2 from the working
     * area when transInProg is true.
     */
    synchronized void recalculateValidateHTFile(int index, boolean transInProg) throws JposException {
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;

        readWriteHTFileInfo('r', htFilePointer);
        
        // The sums are cleared first because the loops below add to them.
        if (! transInProg) {
            htFileInfo.chkSum1 = htFileInfo.chkSum2 = 0;
        }else {
            htFileInfo.wChkSum1 = htFileInfo.wChkSum2 = 0;
        }
        
        int size = htFileInfo.size;
        int mod = size % 4;
        
        try {
            if (! transInProg) {
                htFilePointer = htFileInfo.offset;
            }else{
                // The same translation of a file offset into the working area that write uses.
                htFilePointer = transAreaBeginning+htFileInfo.offset-HTFILEBEGINNING;
            }
            htFile.seek(htFilePointer);
            int i;
            for (i=0; i<(size/4); i++) {
                if (! transInProg) {
                    htFileInfo.chkSum1  += htFile.readInt();
                }else {
                    htFileInfo.wChkSum1  += htFile.readInt();
                }
            }
            if (mod != 0) {
                htFile.seek(htFilePointer+size-mod);
                for (i=0; i<mod; i++) {
                    if (! transInProg) {
                        htFileInfo.chkSum2 += htFile.read();             
                    }else {
                        htFileInfo.wChkSum2 += htFile.read();             
                    }
                }
            }
            htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;
            
            readWriteHTFileInfo('w', htFilePointer);
            
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "recalculateValidateHTFile: recalculateValidate HTFile failure." + e.getMessage()));
        }
    }



    /**
     * Fills the file's area with value and, when error checking is on, recomputes the matching
     * checksums from what was written. During a transaction it also marks the file inUse, so
     * commitTrans picks it up. The record is always written back.
     */
    synchronized void setAllHTFile(int index, byte value, boolean transInProg) throws JposException {
        byte[] tmpBuf = null;

        htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;

        readWriteHTFileInfo('r', htFilePointer);
        
        int size = htFileInfo.size;
        tmpBuf = new byte[size];
        for (int i=0; i<size; i++) {
            tmpBuf[i] = value;
        }
        int i;
        try {
            if (! transInProg) {
                htFilePointer = htFileInfo.offset;
            }else {
                htFilePointer = transAreaBeginning+htFileInfo.offset-HTFILEBEGINNING;
            }
            htFile.seek(htFilePointer);

            htFile.write(tmpBuf, 0, size);

            // Rereads the filled area rather than computing from the value, so the sums follow the
            // same word-and-tail rule as the other checksum methods.
            if ( htFileInfo.errChk ) {
                if (! transInProg) {
                    htFileInfo.chkSum1 = htFileInfo.chkSum2 = 0;
                }else {
                    htFileInfo.wChkSum1 = htFileInfo.wChkSum2 = 0;
                }
                int mod = size % 4;
                htFile.seek(htFilePointer);
                for (i=0; i<(size/4); i++) {
                    if (! transInProg) {
                        htFileInfo.chkSum1  += htFile.readInt();
                    }else {
                        htFileInfo.wChkSum1  += htFile.readInt();
                    }
                }
                if (mod != 0) {
                    htFile.seek(htFilePointer+size-mod);
                    for (i=0; i<mod; i++) {
                        if (! transInProg) {
                            htFileInfo.chkSum2 += htFile.read();             
                        }else {
                            htFileInfo.wChkSum2 += htFile.read();             
                        }
                    }
                }
            }
            if ( transInProg ) {
                htFileInfo.inUse = true;
            }
            htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;
            
            readWriteHTFileInfo('w', htFilePointer);
            
        }catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "setAllHTFile: set valur at HTFile failure." + e.getMessage()));
        }
    }
    

     /**
      * Recomputes a file's live checksums and compares them with the stored chkSum1 and chkSum2. A
      * mismatch throws inside the try, and the catch rethrows it as JPOS_E_FAILURE with the first
      * message appended.
      */
     synchronized void validateHTFile1(int index) throws JposException {
        int chkSum1;
        int chkSum2;
        chkSum1 = chkSum2 = 0;
        
        htFilePointer = HTINFOLEN + HTFILEINFOLEN * index;

        readWriteHTFileInfo('r', htFilePointer);
        
        int size = htFileInfo.size;
        int mod = size % 4;
        htFilePointer = htFileInfo.offset;
        
        try {
            htFile.seek(htFilePointer);
            int i;
            for (i=0; i<(size/4); i++) {
                chkSum1 +=  htFile.readInt();
            }
            if (mod != 0) {
                htFile.seek(htFilePointer+size-mod);
                for (i=0; i<mod; i++) {
                    chkSum2 += htFile.read();             
                }
            }
            if ( htFileInfo.chkSum1 != chkSum1 || htFileInfo.chkSum2 != chkSum2){
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "validateHTFile1: validate HTFile error."));
            }
        }catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "validateHTFile1: validate HTFile failure." + e.getMessage()));
        }
    }
    
    /**
     * Adds the word sum and the tail-byte sum of the given range into element 0 of the two arrays
     * without clearing them first; callers reset the arrays between files.
     */
    synchronized void validateHTFile2(int filePos, int size, int[] chkSum1, int[] chkSum2) throws JposException {
        int mod = size % 4;

        try {
            htFile.seek(filePos);
            int i;
            for (i=0; i<(size/4); i++) {
                chkSum1[0] += htFile.readInt();
            }
            if (mod != 0) {
                htFile.seek(filePos+size-mod);
                for (i=0; i<mod; i++) {
                    chkSum2[0] += htFile.read();             
                }
            }
        }catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "validateHTFile2: validate HTFile failure." + e.getMessage()));
        }
    }


    /**
     * Releases every slot claim held by this instance and closes each per-file claimer. It uses
     * the same bound as the loop in open that created them, so no null entry is touched.
     */
    synchronized void initFileClaimed() throws JposException {
		for (int j=0; j<propMaxNumberOfFiles; j++) {
			if ( fileClaimed[j] ) {
				semFileClaimer[j].release();
				fileClaimed[j] = false;
			}
			semFileClaimer[j].close();
		}
    }
        
	public void deleteInstance() {
	}

        
    /**
     * In-memory copy of the header; handleBase is the last handle given out and inTrans marks an
     * open or interrupted transaction.
     */
    class HTInfo {
        byte[] signature = new byte[10];
        int totalsSize;
        int maxNumberOfFiles;
        int numOfFiles;
        int freeData;
        int handleBase;
        boolean inTrans;
    }
    
    /**
     * In-memory copy of one directory record. chkSum1/chkSum2 cover the live data,
     * wChkSum1/wChkSum2 the working copy; inUse marks changes in the working area and alreadyTrans
     * a working copy already copied back during a commit.
     */
    class HTFileInfo {
        char[] fileName = new char[10];
        int handle;
        int size;
        int offset;
        int chkSum1;
        int chkSum2;
        int wChkSum1;
        int wChkSum2;
        boolean errChk;
        boolean inUse;
        boolean alreadyTrans;
    }
}
