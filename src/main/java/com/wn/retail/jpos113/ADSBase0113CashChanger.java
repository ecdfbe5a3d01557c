/*
 * Adapts the JavaPOS CashChanger service interface onto abstract do* hooks that a device-specific
 * subclass implements, while this class keeps the cached capabilities, the deposit state machine
 * and the empty, full and jam status. The specific* methods are thin forwards to the hooks for the
 * generic lifecycle; specificOpen caches the CashChanger Cap* values and specificSetDeviceEnabled
 * resets and then checks the status fields. Public property getters and methods check state and
 * arguments, then delegate to the hooks. A deposit must go through beginDeposit, an optional
 * pauseDeposit, fixDeposit and endDeposit in that order. Events pass through putEvent, which
 * filters status events and keeps deviceStatus and fullStatus in step with them.
 */
package com.wn.retail.jpos113;

import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.util.diagnostic.Diagnostic;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashChangerService113;

/**
 * The CashChanger adapter base class can be used as the base class for adapters of
 * the Cash Changer category.
 */
public abstract class ADSBase0113CashChanger extends ADSBase0113 implements CashChangerService113, jpos.CashChangerConst, jpos.JposConst {

public static final String      SVN_REVISION          = "$Revision: 13146 $";
public static final String      SVN_DATE              = "$LastChangedDate:: 2013-10-18 09:13:39#$";

// --- Internal Variables ---
private int lastEmptyStatus = -1;
/**
 * lastEmptyStatus, lastFullStatus and lastJamStatus hold the last accepted status-update code of
 * each group (for example CHAN_STATUS_EMPTYOK, not CHAN_STATUS_OK). A value of -1 means no event
 * of that group since the device was enabled, so the first event of each group always passes the
 * change filter in putEvent.
 */
private int lastFullStatus = -1;
private int lastJamStatus = -1;
/**
 * True only between a successful pauseDeposit(CHAN_DEPOSIT_PAUSE) and the next restart,
 * fixDeposit, abortDeposit or enable; it can only become true after capPauseDeposit has been
 * checked.
 */
private boolean depositPaused = false;
/**
 * Created in specificOpen when the Diagnostic class can be loaded and closed in specificClose; it
 * stays null otherwise, so each use in this class is guarded by a null check.
 */
public Diagnostic diagnostic = null;



    protected final String specificGetClassName()
    {return "ADSBase0113CashChanger"; }

    /**
     * Reduces the SVN_REVISION keyword string to a version number via StringHelper and returns it
     * as text.
     */
    protected final String specificGetClassRevision()
    {return ""+StringHelper.getVersionFromSVNRevision(SVN_REVISION);}

    protected final int specificGetCapPowerReporting()
    {return doGetCapPowerReporting();}

    protected final void specificSetDataEventEnabled(boolean dataEventEnabled)
            throws JposException {doSetDataEventEnabled(dataEventEnabled);}

    /**
     * Enabling clears the deposit pause and sets every status field to -1 before calling the
     * subclass, so the status events raised during doSetDeviceEnabled(true) must bring
     * deviceStatus and fullStatus to valid values; if they do not, the device is disabled again
     * and the error is rethrown. Disabling first winds down any deposit in progress through
     * abortDeposit.
     */
    protected final void specificSetDeviceEnabled(boolean deviceEnabled)
            throws JposException {
        if(deviceEnabled) {
            depositPaused = false;
            lastEmptyStatus = -1;
            lastFullStatus = -1;
            lastJamStatus = -1;
            // -1 matches none of the values accepted by the check below, so enabling fails unless
            // an empty or jam event (for deviceStatus) and a full event (for fullStatus) pass
            // through putEvent during doSetDeviceEnabled(true). Example: a CHAN_STATUS_NEAREMPTY
            // event with capNearEmptySensor true sets deviceStatus to CHAN_STATUS_NEAREMPTY, while
            // a lone CHAN_STATUS_JAMOK event copies lastEmptyStatus and leaves -1.
            deviceStatus = -1;
            fullStatus = -1;
            doSetDeviceEnabled(deviceEnabled);// parameter true expected
            try {
                // check internal states
                if (deviceStatus != CHAN_STATUS_OK &&
                        deviceStatus != CHAN_STATUS_NEAREMPTY &&
                        deviceStatus != CHAN_STATUS_EMPTY &&
                        deviceStatus != CHAN_STATUS_JAM)
                {
                    throw new JposException(JPOS_E_FAILURE,"invalid initialization of DeviceStatus (internal error)");
                }
                if (fullStatus != CHAN_STATUS_NEARFULL &&
                        fullStatus != CHAN_STATUS_FULL &&
                        fullStatus != CHAN_STATUS_OK)
                {
                    throw new JposException(JPOS_E_FAILURE,"invalid initialization of FullStatus (internal error)");
                }
            }
            catch (JposException je) {
                // cleanup: disable device
                try {doSetDeviceEnabled(false);} catch (JposException je2) {} // ignore
                throw je; // rethrow
            }
            // Without deposit capability the deposit state is parked in CHAN_STATUS_DEPOSIT_NONE;
            // otherwise it starts in CHAN_STATUS_DEPOSIT_END, the only state beginDeposit accepts.
            depositStatus =((capDeposit == true)?CHAN_STATUS_DEPOSIT_END:
                    CHAN_STATUS_DEPOSIT_NONE);
            // DepositCounts is rebuilt with every deposit-capable unit at count 0; it is null when
            // capDeposit is false.
            depositCounts = getResetDepositCounts();
        }
        else {
            // Runs before the subclass disables the hardware, so a started deposit can still be
            // closed on the device; abortDeposit logs its JposException failures instead of
            // throwing them, so the disable call below is still reached.
            abortDeposit();
            // now disable the device
            doSetDeviceEnabled(deviceEnabled);// parameter false expected
        }
    }

    protected final String specificGetDeviceServiceDescription()
    {return doGetDeviceServiceDescription();}

    protected final int specificGetDeviceServiceVersion()
    {return doGetDeviceServiceVersion();}

    public final int specificGetOutputID()
    {return 0;}

    protected final String specificGetPhysicalDeviceDescription()
    {return doGetPhysicalDeviceDescription();}

    protected final String specificGetPhysicalDeviceName()
    {return doGetPhysicalDeviceName();}

    protected final String specificCheckHealthInternal()
            throws JposException {return doCheckHealthInternal();}

    protected final String specificCheckHealthExternal()
            throws JposException {return doCheckHealthExternal();}

    protected final String specificCheckHealthInteractive()
            throws JposException {return doCheckHealthInteractive();}

    protected final void specificClaim(int timeout)
            throws JposException {doClaim(timeout);}

    protected final void specificClearInput()
            throws JposException {doClearInput();}

    /**
     * Nothing to clear: this class keeps no output buffer of its own.
     */
    protected final void specificClearOutput() {}

    protected final void specificClose()
            throws JposException {
        // doClose runs first; the Diagnostic object is then closed and dropped so that a later
        // specificOpen creates a fresh one.
        doClose();
        if(diagnostic != null)
        {
            diagnostic.close();
            diagnostic = null;

        }
    }

    protected final void specificDirectIO(int command, int[] data, Object obj) 
            throws JposException {doDirectIO(command, data, obj);}

    /**
     * Creates the Diagnostic logger if needed, opens the device through doOpen and then reads the
     * CashChanger Cap* values once; the Cap getters only return these cached copies, so a
     * capability change on the device is not seen until the next open.
     */
    protected final void specificOpen(String logicalDeviceName, OSServiceConfiguration ossc)
            throws JposException {
       /* create the diagnostic object*/
        try{
            if(diagnostic == null)
                diagnostic = new Diagnostic("jpos","CashChanger");
        }
        catch(NoClassDefFoundError ncdfe )
        {
            traceUserMethod("No Diagnostic class was found. Logging into with the Diagnostic is disabled.");
        }
        // Capabilities are queried only after doOpen returns; if doOpen throws, none of the fields
        // below are touched.
        doOpen(logicalDeviceName,ossc);
        // asyncMode default value
        asyncMode = false;
        // get all property Cap* values before changing the device state
        capDiscrepancy = doGetCapDiscrepancy();
        capDeposit = doGetCapDeposit();
        capEmptySensor = doGetCapEmptySensor();
        capFullSensor = doGetCapFullSensor();
        capNearEmptySensor = doGetCapNearEmptySensor();
        capNearFullSensor = doGetCapNearFullSensor();
        // Resets the dispense exit to the first exit on every open.
        doSetCurrentExit(1);
        depositAmount = 0;
        // The deposit-related capabilities are queried only when deposits are supported; otherwise
        // they keep their previous values, which are false after construction.
        if (capDeposit == true) {
            capDepositDataEvent = doGetCapDepositDataEvent();
            capPauseDeposit = doGetCapPauseDeposit();
            capRepayDeposit = doGetCapRepayDeposit();
            depositCounts = getResetDepositCounts();
        }
        capJamSensor = doGetCapJamSensor();
        // doGetCapRealTimeData is asked only when both capDeposit and capDepositDataEvent are
        // true, so this line must stay after the capDepositDataEvent read above.
        capRealTimeData = (capDeposit == true && capDepositDataEvent == true)?doGetCapRealTimeData():false;
        // Both the requested and the active real-time flag are cleared on every open.
        realTimeDataEnabled = false;
        realTimeDataEnabledInternal = false;
    }

    protected final void specificRelease()
            throws JposException {doRelease();}

    protected final String specificGetCIMGroupName()
    {return "JavaPOS_CashChanger";}


    protected final int specificGetDeviceCategory()
    {return 2;}

    protected final void specificClearInputProperties()
            throws JposException {
    }


    protected final void specificCompareFirmwareVersion(String firmwareFileName, int[] result)
            throws JposException {doCompareFirmwareVersion(firmwareFileName, result);}

    protected final boolean specificGetCapCompareFirmwareVersion()
    {return doGetCapCompareFirmwareVersion();}

    protected final boolean specificGetCapStatisticsReporting()
    {return doGetCapStatisticsReporting();}

    protected final boolean specificGetCapUpdateFirmware()
    {return  doGetCapUpdateFirmware();}

    protected final boolean specificGetCapUpdateStatistics()
    {return doGetCapUpdateStatistics();}

    protected final void specificResetStatistics(String statisticsBuffer)
            throws JposException {doResetStatistics(statisticsBuffer);}

    protected final void specificRetrieveStatistics(String[] statisticsBuffer)
            throws JposException{doRetrieveStatistics(statisticsBuffer);}

    protected final void specificUpdateFirmware(String firmwareFileName)
            throws JposException     {doUpdateFirmware(firmwareFileName);}

    protected final void specificUpdateStatistics(String statisticsBuffer)
            throws JposException {doUpdateStatistics(statisticsBuffer);}
    
    
//**************************************************************
// CashChangerService113 Implementation
// **********************AsyncMode
    private boolean                 asyncMode           = false;
    /**
     * Result of the last asynchronous dispense, copied in preStatusUpdateEvent from the int[] that
     * accompanies a CHAN_STATUS_ASYNC status event.
     */
    private int                     asyncResultCode              = 0;
    private int                     asyncResultCodeExtended      = 0;

    /**
     * see doc
     */
    public final boolean getAsyncMode()
            throws JposException {
        return getBooleanProperty("AsyncMode",asyncMode, true,false,false);
    }

    /**
     * see doc
     */
    public final void setAsyncMode(boolean asyncMode)
            throws JposException {
        try {
            if(traceUserMethodIsOn())
                traceUserMethod("setAsyncMode("+asyncMode+") called");
            checkOpenedClaimedEnabled(true,false, false);
            // The flag is only stored here; it is passed to doDispenseCash and doDispenseChange on
            // each call, so a change affects the next dispense only.
            this.asyncMode = asyncMode;
            if(traceUserMethodIsOn())
                traceUserMethod("setAsyncMode() returns");
        }
        catch (JposException je) {
            traceAndThrowJposException( je,"setAsyncMode(): ");
        }
    }

    /**
     * see doc
     */
    public final int getAsyncResultCode()
            throws JposException {
        // With tracing on, the value is traced together with its symbolic JPOS error name; both
        // branches return the same cached asyncResultCode.
        if(traceUserMethodIsOn())
            return getConstIntProperty("AsyncResultCode",asyncResultCode, getAsString_JPOSErrorCode(asyncResultCode),true,true,true);
        else
            return getIntProperty("AsyncResultCode",asyncResultCode, true,true,true);
    }

    /**
     * see doc
     */
    public final int getAsyncResultCodeExtended()
            throws JposException {
        if(traceUserMethodIsOn())
            return getConstIntProperty("AsyncResultCodeExtended",asyncResultCodeExtended, getAsString_JPOSErrorCodeExtended(asyncResultCodeExtended),true,true,true);
        else
            return getIntProperty("AsyncResultCodeExtended",asyncResultCodeExtended, true,true,true);
    }

    // ************************** Capabilities
    private boolean                 capDeposit           = false;
    private boolean                 capDepositDataEvent  = false;
    private boolean                 capDiscrepancy       = false;
    private boolean                 capEmptySensor       = false;
    private boolean                 capFullSensor        = false;
    private boolean                 capNearEmptySensor   = false;
    private boolean                 capNearFullSensor    = false;
    private boolean                 capPauseDeposit      = false;
    private boolean                 capRepayDeposit      = false;
    /**
     * Total of the current deposit, reset to 0 on open and by beginDeposit, and refreshed from
     * doGetDepositAmount after fixDeposit, a pause, abortDeposit and real-time DataEvents.
     */
    private int depositAmount = 0;
    /**
     * Counts string in CashString format, e.g. "1:0,5:0;10:0"; null without deposit capability.
     */
    private String depositCounts = null;
    /**
     * Deposit state: NONE without deposit support, otherwise END, then START after beginDeposit,
     * COUNT after fixDeposit and END again after endDeposit.
     */
    private int depositStatus = CHAN_STATUS_DEPOSIT_NONE;
    /**
     * Holds property values (CHAN_STATUS_OK, NEAREMPTY, EMPTY or JAM); it is set to -1 on enable
     * and otherwise written only by putEvent from empty and jam events.
     */
    private int deviceStatus = CHAN_STATUS_OK;
    /**
     * Holds CHAN_STATUS_OK, NEARFULL or FULL; set to -1 on enable and otherwise written only by
     * putEvent from full events.
     */
    private int fullStatus = CHAN_STATUS_OK;

    /**
     * see doc
     */
    public final boolean getCapDeposit()
        throws JposException {
        return getBooleanProperty("CapDeposit",capDeposit, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapDepositDataEvent()
        throws JposException {
        return getBooleanProperty("CapDepositDataEvent",capDepositDataEvent, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapDiscrepancy()
        throws JposException {
        return getBooleanProperty("CapDiscrepancy",capDiscrepancy, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapEmptySensor()
        throws JposException {
        return getBooleanProperty("CapEmptySensor",capEmptySensor, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapFullSensor()
        throws JposException {
        return getBooleanProperty("CapFullSensor",capFullSensor, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapNearEmptySensor()
        throws JposException {
        return getBooleanProperty("CapNearEmptySensor",capNearEmptySensor, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapNearFullSensor()
        throws JposException {
        return getBooleanProperty("CapNearFullSensor",capNearFullSensor, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapPauseDeposit()
        throws JposException {
        return getBooleanProperty("CapPauseDeposit",capPauseDeposit, true,false,false);
    }

    /**
     * see doc
     */
    public final boolean getCapRepayDeposit()
        throws JposException {
        return getBooleanProperty("CapRepayDeposit",capRepayDeposit, true,false,false);
    }

    // ********************************** CurrencyCashList

    /**
     * see doc
     */
    public final String getCurrencyCashList()
            throws JposException {
        // Starts as the empty string, so a closed device returns "" without calling the subclass;
        // a null currency code or list is also turned into "".
        String s = "";
        if (internalGetState() != JPOS_S_CLOSED)
            s =  getNoneNullString(doGetCurrencyCashList(getNoneNullString(doGetCurrencyCode())));
        return getStringProperty("CurrencyCashList",s, true,false,false);
    }

    //******************************** CurrencyCode

    /**
     * see doc
     */
    public final String getCurrencyCode()
            throws JposException {
        String s = "";
        if (internalGetState() != JPOS_S_CLOSED)
            s =  getNoneNullString(doGetCurrencyCode());
        return getStringProperty("CurrencyCode",s, true,false,false);
    }

    /**
     * see doc
     */
    public final void setCurrencyCode(String currencyCode)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("setCurrencyCode(currencyCode=" + currencyCode + ") called");
            checkOpenedClaimedEnabled(true,false, false);
            // A null or empty code is rejected before the subclass sees it; whether the code
            // appears in CurrencyCodeList is left to doSetCurrencyCode.
            if (currencyCode == null || currencyCode.length() < 1)
                throw new JposException(JPOS_E_ILLEGAL, "illegal parameter 'currencyCode'");
            doSetCurrencyCode(currencyCode);
            if (traceUserMethodIsOn()) {
                traceUserMethod("setCurrencyCode() returns");
            }
        }
        catch (JposException je) {
            traceAndThrowJposException(je, "setCurrencyCode(): ");
        }
    }


    //*************************************CurrencyCodeList
    /**
     * see doc
     */
    public final String getCurrencyCodeList()
            throws JposException {
        String s = "";
        if (internalGetState() != JPOS_S_CLOSED)
            s =  getNoneNullString(doGetCurrencyCodeList());
        return getStringProperty("CurrencyCodeList",s, true,false,false);
    }

    //*************************** CurrentExit

    /**
     * see doc
     */
    public final int getCurrentExit()
            throws JposException {
        // 1 is reported while closed, because the subclass is not asked then.
        int i = 1; //default
        if (internalGetState() != JPOS_S_CLOSED)
            i =  doGetCurrentExit();
        return getIntProperty("CurrentExit",i, true,false,false);
    }

    /**
     * see doc
     */
    public final void setCurrentExit(int currentExit)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("setCurrentExit(" + currentExit + ") called");
            checkOpenedClaimedEnabled(true,false, false);
            // Valid exits run from 1 to doGetDeviceExits() inclusive: with 3 exits, 0 and 4 are
            // rejected while 1, 2 and 3 pass.
            if (currentExit < 1 || currentExit > doGetDeviceExits())
                throw new JposException(JPOS_E_ILLEGAL, "invalid parameter 'currentExit'");
            doSetCurrentExit(currentExit);
            if (traceUserMethodIsOn())
                traceUserMethod("setCurrentExit() returns");
        }
        catch (JposException je) {
            traceAndThrowJposException(je, "setCurrentExit(): ");
        }
    }

    //**************************************DepositAmount

    /**
     * see doc
     */
    public final int getDepositAmount()
            throws JposException {
        return getIntProperty("DepositAmount",depositAmount, true,false,false);
    }

    //*************************************** DepositCashList
    /**
     * see doc
     */
    public final String getDepositCashList()
            throws JposException {
        // Stays null when closed or without deposit capability; the subclass result is passed on
        // as returned, without turning null into "".
        String s = null;
        if ((capDeposit == true) && (internalGetState() != JPOS_S_CLOSED))
            s =  doGetDepositCashList(getNoneNullString(doGetCurrencyCode()));
        return getStringProperty("DepositCashList",s, true,false,false);
    }

    //*******************************************DepositCodeList
    /**
     * see doc
     */
    public final String getDepositCodeList()
            throws JposException {
        String s = null;
        if ((capDeposit == true) && (internalGetState() != JPOS_S_CLOSED))
            s =  getNoneNullString(doGetDepositCodeList());
        return getStringProperty("DepositCodeList",s, true,false,false);
    }

    //*****************************************DepositCounts
    /**
     * see doc
     */
    public final String getDepositCounts()
            throws JposException {
        // Returns the cached string; it changes only on open, enable, beginDeposit, fixDeposit, a
        // pause, abortDeposit or a real-time DataEvent, not on each read.
        return getStringProperty("DepositCounts",depositCounts, true,false,false);
    }

    //**********************************************DepositStatus

    /**
     * see doc
     */
    public final int getDepositStatus()
            throws JposException {
        // A jam during an active deposit (START or COUNT) is reported as CHAN_STATUS_DEPOSIT_JAM
        // without changing the stored depositStatus, so the reported value reverts once a
        // CHAN_STATUS_JAMOK event clears deviceStatus. Example: START with deviceStatus JAM reads
        // as DEPOSIT_JAM; after JAMOK it reads START again.
        int i = depositStatus;
        if ((depositStatus == CHAN_STATUS_DEPOSIT_START ||
            depositStatus == CHAN_STATUS_DEPOSIT_COUNT) &&
            deviceStatus == CHAN_STATUS_JAM)
            i = CHAN_STATUS_DEPOSIT_JAM;
        if(traceUserMethodIsOn())
             return getConstIntProperty("DepositStatus",i, getAsString_DepositStatus(i),true,true,true);
        else
            return getIntProperty("DepositStatus",i, true,true,true);
    }

    //**************************************DeviceExits
    /**
     * see doc
     */
    public final int getDeviceExits()
            throws JposException {
        // 1 is reported while closed, without asking the subclass.
        int i = 1; //default
        if (internalGetState() != JPOS_S_CLOSED)
            i =  doGetDeviceExits();
        return getIntProperty("DeviceExits",i, true,false,false);
    }

    //******************************************DeviceStatus

    /**
     * see doc
     */
    public final int getDeviceStatus()
            throws JposException {
        // Returns the cached deviceStatus, which stays CHAN_STATUS_JAM during a jam even if an
        // empty state is remembered underneath in lastEmptyStatus.
        if(traceUserMethodIsOn())
            return getConstIntProperty("DeviceStatus",deviceStatus, getAsString_DeviceStatus(deviceStatus),true,true,true);
        else
            return getIntProperty("DeviceStatus",deviceStatus, true,true,true);
    }

    /**
     * Reports a new device status by putting the matching StatusUpdateEvent. This method is internally used only.
     * @param s the new status (CHAN_STATUS_NEAREMPTY, CHAN_STATUS_EMPTY, CHAN_STATUS_EMPTYOK, CHAN_STATUS_JAM or CHAN_STATUS_OK)
     */
    protected final void setDeviceStatus(int s)
    {
        // Accepts both the property code CHAN_STATUS_OK and the event code CHAN_STATUS_EMPTYOK; OK
        // is sent as EMPTYOK because putEvent drops a plain OK status event. The deviceStatus
        // field itself changes only inside putEvent, so deduplication and the sensor-capability
        // rules apply as for any other event; other values are only logged.
        if (s == CHAN_STATUS_OK || s == CHAN_STATUS_NEAREMPTY ||
            s == CHAN_STATUS_EMPTY || s == CHAN_STATUS_JAM ||
            s == CHAN_STATUS_EMPTYOK ) {
            int sue =(s != CHAN_STATUS_OK) ? s : CHAN_STATUS_EMPTYOK;
            putEvent(new StatusUpdateEvent(this,sue),null);
        }
        else
            logger.warn("setDeviceStatus(): (internal method) WARNING called with invalid value=%d",s);
    }

    /**
     * internal access to the device status
     * @return the current device status
     */
    protected final int internalGetDeviceStatus()
    { return deviceStatus; }

    //****************************************** FullStatus

    /**
     * see doc
     */
    public final int getFullStatus()
            throws JposException {
        if(traceUserMethodIsOn())
            return getConstIntProperty("FullStatus",fullStatus, getAsString_FullStatus(fullStatus),true,true,true);
        else
            return getIntProperty("FullStatus",fullStatus, true,true,true);
    }

    /**
     * Reports a new full status by putting the matching StatusUpdateEvent.
     * @param fs the new full status (CHAN_STATUS_NEARFULL, CHAN_STATUS_FULL, CHAN_STATUS_FULLOK, CHAN_STATUS_OK)
     */
    protected final void setFullStatus(int fs)
    {
        // Same scheme as setDeviceStatus: OK is sent as CHAN_STATUS_FULLOK, fullStatus is updated
        // by putEvent, and any other value is only logged.
        if (fs == CHAN_STATUS_OK || fs == CHAN_STATUS_FULL ||
            fs == CHAN_STATUS_NEARFULL || fs == CHAN_STATUS_FULLOK ) {
            int sue =(fs != CHAN_STATUS_OK) ? fs : CHAN_STATUS_FULLOK;
            putEvent(new StatusUpdateEvent(this,sue),null);
        }
        else
            logger.warn("setFullStatus(): (internal method) WARNING called with invalid value=%d",fs);

    }

    /**
     * internal access to the full status
     * @return the current full status
     */
    protected final  int internalGetFullStatus()
    { return fullStatus; }

    //*********************************************** ExitCashList
    /**
     * see doc
     */
    public final String getExitCashList()
            throws JposException {
        String s = "";
        if (internalGetState() != JPOS_S_CLOSED)
            s =  getNoneNullString(doGetExitCashList(getNoneNullString(doGetCurrencyCode()), doGetCurrentExit()));
        return getStringProperty("ExitCashList",s, true,false,false);
    }

    //**************************************************CapJamSensor
    private boolean capJamSensor = false;

    /**
     * see doc
     */
    public final boolean getCapJamSensor()
            throws JposException {
        return getBooleanProperty("CapJamSensor",capJamSensor, true,false,false);
    }

    //**************************************************CapRealTimeData
    private boolean capRealTimeData = false;

    /**
     * see doc
     */
    public final boolean getCapRealTimeData()
            throws JposException {
        return getBooleanProperty("CapRealTimeData",capRealTimeData, true,false,false);
    }

    //*************************************************CurrentService
    // cash changers open only their first service
    // the current service is always set to 0
    // any other value will throw a JposException
    private int currentService = 0;

    /**
     * see doc
     */
    public final int getCurrentService()
            throws JposException {
        return getIntProperty("CurrentService",currentService, true,false,false);
    }

    //********************************************RealTimeDataEnabled
    private boolean realTimeDataEnabled = false;
    /**
     * Copy of realTimeDataEnabled taken at beginDeposit; preDataEvent checks this copy, so
     * changing RealTimeDataEnabled during a deposit takes effect at the next beginDeposit.
     */
    private boolean realTimeDataEnabledInternal = false;

    /**
     * see doc
     */
    public final boolean getRealTimeDataEnabled()
            throws JposException {
        return getBooleanProperty("RealTimeDataEnabled",realTimeDataEnabled, true,true,true);
    }

    //*******************************************ServiceCount
    private int serviceCount = 0;

    /**
     * ServiceCount and ServiceIndex are fixed at 0; no code in this class assigns them.
     */
    public final int getServiceCount()
            throws JposException {
        return getIntProperty("ServiceCount",serviceCount,true,false,false);
    }

    //*******************************************ServiceIndex
    private int serviceIndex = 0;
    public final int getServiceIndex()
            throws JposException {
        return getIntProperty("ServiceIndex",serviceIndex,true,false,false);
    }

    //*****************************Setter JavaPOS 1.13 CashChanger

    /**
     * see doc
     * <br> open only one service index 0 possible
     */
    public final void setCurrentService(int currentService)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("setCurrentService(" + currentService + ") called");
            checkOpenedClaimedEnabled(true,false, false);
            // Only the value already held, 0, is accepted and nothing is stored; any other index
            // throws JPOS_E_ILLEGAL.
            if (this.currentService != currentService)
                throw new JposException(JPOS_E_ILLEGAL, "invalid or not supported value for currentService");
            if (traceUserMethodIsOn())
                traceUserMethod("setCurrentService() returns");
        }
        catch (JposException je) {
            traceAndThrowJposException(je, "setCurrentService(): ");
        }
    }

    /**
     * see doc
     */
    public final void setRealTimeDataEnabled(boolean newState)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("setRealTimeDataEnabled(" + newState + ") called");
            checkOpenedClaimedEnabled(true,true,true);
            // Setting the value the property already has always succeeds, even when
            // CapRealTimeData is false; only an actual change needs the capability.
            if (realTimeDataEnabled != newState) {
                if (capRealTimeData == false) {
                    throw new JposException(JPOS_E_ILLEGAL, "cannot be set since CapRealTimeData==false");
                }
                realTimeDataEnabled = newState;
            }
            if (traceUserMethodIsOn()) {
                traceUserMethod("setRealTimeDataEnabled() returns");
            }
        }
        catch (JposException je) {
            traceAndThrowJposException(je, "setRealTimeDataEnabled(): ");
        }
    }

    //****************CashChangerService113 Methods

    /**
     * cause the CashChanger to begin accepting cash. This method is only valid when DepositStatus is set to
     * CHAN_STATUS_DEPOSIT_END
     */
    public final void beginDeposit()
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("beginDeposit() called");
            checkOpenedClaimedEnabled(true,true,true);
            if (capDeposit == false)
                throw new JposException(JPOS_E_ILLEGAL,"cash acceptance is not supported");
            // Only CHAN_STATUS_DEPOSIT_END starts a deposit, so a second beginDeposit before
            // endDeposit fails.
            if (depositStatus != CHAN_STATUS_DEPOSIT_END)
                throw new JposException(JPOS_E_ILLEGAL,"illegal call sequence (cash acceptance already started)");
            // Amount, counts and the real-time snapshot are reset before the subclass is called;
            // depositStatus moves to START only if doBeginDeposit returns normally, so a failed
            // start leaves END and can be retried.
            depositAmount=0;
            depositCounts = getResetDepositCounts();
            realTimeDataEnabledInternal = realTimeDataEnabled;
            doBeginDeposit();
            depositStatus = CHAN_STATUS_DEPOSIT_START;
            if (traceUserMethodIsOn())
                traceUserMethod("beginDeposit() returns");
        }
        catch (JposException je) {
            traceAndThrowJposException(je, "beginDeposit(): ");
        }

    }

    /**
     * Causes the CashChanger to dispense the specified cash.
     * @param cashCounts describes the coins and bills to be dispensed
     */
    public final void dispenseCash(String cashCounts)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("dispenseCash(cashCounts=" + cashCounts + ") called");
            // Diagnostic entries are written on entry and on normal return only; a failure leaves
            // just the entry record.
            if (diagnostic != null)
                diagnostic.addEntry(0,"dispenseCash("+cashCounts+")",0,"called");
            checkOpenedClaimedEnabled(true,true,true);
            try {
                // The string is parsed here only to validate it; doDispenseCash receives the raw
                // string. It must carry value:count pairs and at least one coin or bill group:
                // "10:2" passes, while "10,20" fails because it has no counts.
                CashString cs = new CashString(cashCounts);
                if(cs.includesCounts() == false)
                    throw new Exception("no counts includes");
                if(cs.includesCoins() == false && cs.includesBills() == false)
                    throw new Exception("no values included");
            }
            catch (Exception e) {
                JposException je = new JposException(JPOS_E_ILLEGAL,"invalid parameter 'cashCounts' : "+e.getMessage());
                je.setStackTrace(e.getStackTrace());
                throw je;
            }

            // Dispensing is refused while a deposit is in START or COUNT; the format is checked
            // before this state, so a malformed string reports the format error first.
            if (depositStatus != CHAN_STATUS_DEPOSIT_END &&
                    depositStatus != CHAN_STATUS_DEPOSIT_NONE)
                throw new JposException(JPOS_E_ILLEGAL,"illegal while cash acceptance is in progress");

            // Current exit, currency code (null turned into "") and asyncMode are read at call
            // time and handed to the subclass.
            doDispenseCash(cashCounts, doGetCurrentExit(), getNoneNullString(doGetCurrencyCode()),asyncMode);
            if (traceUserMethodIsOn())
                traceUserMethod("dispenseCash() returns");
            if (diagnostic != null)
                diagnostic.addEntry(0,"dispenseCash("+cashCounts+")",0,"returns");
        }
        catch (JposException je) {
            traceAndThrowJposException( je,"dispenseCash(): ");
        }
    }

    /**
     * Causes the CashChanger to dispense the change due
     * @param amount which must be dispensed. This parameter must be greater than zero.
     */
    public final void dispenseChange(int amount)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("dispenseChange(amount=" + amount + ") called");
            if (diagnostic != null)
                diagnostic.addEntry(0,"dispenseChange("+amount+")",0,"called");

            checkOpenedClaimedEnabled(true,true,true);
            // The deposit-state check comes before the amount check, so an amount of 0 during a
            // deposit reports the deposit error.
            if (depositStatus != CHAN_STATUS_DEPOSIT_END &&
                    depositStatus != CHAN_STATUS_DEPOSIT_NONE)
                throw new JposException(JPOS_E_ILLEGAL,"illegal while cash acceptance is in progress");
            if (amount <= 0)
                throw new JposException(JPOS_E_ILLEGAL,"invalid parameter 'amount'");
            doDispenseChange(amount, doGetCurrentExit(), getNoneNullString(doGetCurrencyCode()),asyncMode);
            if (traceUserMethodIsOn())
                traceUserMethod("dispenseChange() returns");
            if (diagnostic != null)
                diagnostic.addEntry(0,"dispenseChange("+amount+")",0,"returns");
        }
        catch (JposException je) {
            traceAndThrowJposException(je, "dispenseChange(): ");
        }
    }

    /**
     * Sets the DepositStatus back to CHAN_STATUS_DEPOSIT_END after a deposit
     */
    public final void endDeposit(int success)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("endDeposit(success=" + getAsString_EndDeposit(success)+ ") called");
            checkOpenedClaimedEnabled(true, true,true);
            if (capDeposit == false)
                throw new JposException(JPOS_E_ILLEGAL,"cash acceptance is not supported (capDeposit==false)");
            if (success != CHAN_DEPOSIT_CHANGE &&
                    success != CHAN_DEPOSIT_NOCHANGE &&
                    success != CHAN_DEPOSIT_REPAY)
                throw new JposException(JPOS_E_ILLEGAL,"illegal parameter 'success'");
            // CHAN_DEPOSIT_REPAY additionally needs CapRepayDeposit.
            if (capRepayDeposit == false && success == CHAN_DEPOSIT_REPAY)
                throw new JposException(JPOS_E_ILLEGAL,"cannot repay deposit (CapRepayDeposit==false)");
            // endDeposit only follows fixDeposit; depositStatus becomes END only after
            // doEndDeposit returns, so on failure it stays COUNT and endDeposit can be called
            // again.
            if (depositStatus != CHAN_STATUS_DEPOSIT_COUNT)
                throw new JposException(JPOS_E_ILLEGAL,"illegal call sequence (fixDeposit() needs to be called first)");
            doEndDeposit(success);
            depositStatus = CHAN_STATUS_DEPOSIT_END;
            if (traceUserMethodIsOn())
                traceUserMethod("endDeposit() returns");
        }
        catch (JposException je) {
            traceAndThrowJposException(je, "endDeposit(): ");
        }
    }

    /**
     * Causes the CashChanger to stop accepting cash
     */
    public final void fixDeposit()
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("fixDeposit() called");
            checkOpenedClaimedEnabled(true, true,true);
            if (capDeposit == false)
                throw new JposException(JPOS_E_ILLEGAL,"cash acceptance is not supported");
            if (depositStatus != CHAN_STATUS_DEPOSIT_START)
                throw new JposException(JPOS_E_ILLEGAL,"illegal call sequence (beginDeposit() needs to be called first)");
            // The state moves to COUNT and the pause is cleared before doFixDeposit runs, so even
            // if the subclass throws only endDeposit remains valid; the finally block refreshes
            // counts and amount in either case.
            depositPaused = false;
            depositStatus = CHAN_STATUS_DEPOSIT_COUNT;
            try {
                doFixDeposit();
            }
            finally {
                depositCounts = doGetDepositCounts();
                depositAmount = doGetDepositAmount();
            }
            if (traceUserMethodIsOn())
                traceUserMethod("fixDeposit() returns");
        }
        catch (JposException je) {
            traceAndThrowJposException( je,"fixDeposit(): ");
        }
    }

    /**
     * Causes the CashChanger to pause or restart the deposit.
     * @param control must be either CHAN_DEPOSIT_PAUSE or CHAN_DEPOSIT_RESTART
     */
    public final void pauseDeposit(int control)
            throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("pauseDeposit(control=" + getAsString_PauseDeposit(control) + ") called");
            checkOpenedClaimedEnabled(true,true,true);
            // The control value is checked before capDeposit and the deposit state, so an unknown
            // control always reports an illegal parameter.
            if (control != CHAN_DEPOSIT_PAUSE &&
                    control != CHAN_DEPOSIT_RESTART)
                throw new JposException(JPOS_E_ILLEGAL,"illegal parameter");
            if (capDeposit == false)
                throw new JposException(JPOS_E_ILLEGAL,"cash acceptance is not supported (capDeposit==false)");
            if (depositStatus != CHAN_STATUS_DEPOSIT_START)
                throw new JposException(JPOS_E_ILLEGAL,"illegal calling sequence");
            if (control == CHAN_DEPOSIT_PAUSE) {
                if (capPauseDeposit == false)  {
                    throw new JposException(JPOS_E_ILLEGAL, "is not supported (capPauseDeposit==false)");
                }
                else {
                    // Pausing twice is rejected; depositPaused is set only after
                    // doPauseDepositPause returns, while counts and amount are refreshed from the
                    // device even if it throws.
                    if(depositPaused == true)
                        throw new JposException(JPOS_E_ILLEGAL, "deposit is already paused");
                    try {
                        doPauseDepositPause();
                    }
                    finally {
                        depositCounts = doGetDepositCounts();
                        depositAmount = doGetDepositAmount();
                    }
                    depositPaused = true;
                }
            }
            else  { //control == CHAN_DEPOSIT_RESTART
                // Restart needs a prior successful pause; capPauseDeposit is not checked again
                // because depositPaused can only have become true after that check.
                if (depositPaused == false)
                    throw new JposException(JPOS_E_ILLEGAL, "deposit is not paused");
                doPauseDepositRestart();
                depositPaused = false;
            }
            if (traceUserMethodIsOn())
                traceUserMethod("pauseDeposit() returns");
        }
        catch (JposException je) {
            traceAndThrowJposException(je,"pauseDeposit(): ");
        }
    }

    /**
     * Returns the current counts of coins and bills in the CashChanger
     * @param cashCounts describes the coins and bills within the device
     * @param discrepancy indicates whether or not a mismatch was detected between the hardware CashChanger counts and the internal counts for any
     */
    public final void readCashCounts(String[] cashCounts, boolean[] discrepancy)
        throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("readCashCounts(...) called");
            checkOpenedClaimedEnabled(true,true,true);
            // Both arrays must hold at least one element; the trace below reads element 0 of each.
            if (cashCounts == null || cashCounts.length <1)
                throw new JposException(JPOS_E_ILLEGAL,"illegal parameter 'cashCounts'");
            if (discrepancy == null || discrepancy.length <1)
                throw new JposException(JPOS_E_ILLEGAL,"illegal parameter 'discrepancy'");
            // call method
            doReadCashCounts(cashCounts,discrepancy,getNoneNullString(doGetCurrencyCode()));
            // Without discrepancy capability every entry is forced to false after the subclass
            // call, whatever the subclass wrote.
            if (capDiscrepancy == false) {
                for (int i=0; i< discrepancy.length; i++)
                    discrepancy[i] = false;
            }
            if (traceUserMethodIsOn())
                traceUserMethod("readCashCounts() returns:  cashCounts=" +cashCounts[0] + ", discrepancy="+discrepancy[0]);
        }
        catch (JposException je) {
            traceAndThrowJposException(je,"readCashCounts(): ");
        }
    }

    /**
     * Adjusts the total counts of coins and bills in the Cash Changer
     */
    public final void adjustCashCounts(String cashCounts)
        throws JposException {
        try {
            if (traceUserMethodIsOn())
                traceUserMethod("adjustCashCounts(cashCounts=" + cashCounts + ") called");
            checkOpenedClaimedEnabled(true,true, true);
            // Only null and empty strings are rejected here; unlike dispenseCash the format is not
            // parsed, so format errors are left to doAdjustCashCounts.
            if (cashCounts == null || cashCounts.length() < 1)
                throw new JposException(JPOS_E_ILLEGAL,"illegal parameter 'cashCounts'");
            doAdjustCashCounts(cashCounts);
            if (traceUserMethodIsOn())
                traceUserMethod("adjustCashCounts() returns.");
        }
        catch (JposException je) {
            traceAndThrowJposException( je,"adjustCashCounts(): ");
        }
    }

    /**
     * For CHAN_STATUS_ASYNC events the additional data must be an int[] with the result code at
     * index 0 and the extended code at index 1; a null, wrongly typed or too short value raises an
     * error that is caught and logged, leaving the previous codes in place. Other status values
     * leave the codes unchanged.
     */
    protected final void preStatusUpdateEvent(StatusUpdateEvent e, Object additionalData) {
        try {
            if(e.getStatus() == CHAN_STATUS_ASYNC)
            {
                int[] result = (int[])additionalData;
                asyncResultCode = result[0];
                asyncResultCodeExtended = result[1];
            }
        }
        catch (Throwable t) {
            logger.warn("WARNING: preStatusUpdateEvent(): cannot update asyncResult codes Exception: %s",t.getMessage());
        }
    }

    /**
     * Called before a DataEvent is delivered;
     * updating depositAmount and depositCounts when real time data is enabled
     */
    protected final void preDataEvent(DataEvent e, Object additionalData) {
        // Counts and amount are refreshed only when real-time data was enabled at beginDeposit;
        // otherwise they keep their values until fixDeposit or a pause refreshes them. Failures
        // are logged, so this method does not throw an Exception to its caller.
        try {
            if(realTimeDataEnabledInternal == true) {
                depositCounts = doGetDepositCounts();
                depositAmount = doGetDepositAmount();
            }
        }
        catch (Exception ex) {
            logger.warn("WARNING: preDataEvent(): cannot deposit properties Exception: %s",ex.getMessage());
        }
    }

    /**
     * Put a DataEvent depending on capDepositDataEvent.
     * Validates incoming StatusUpdateEvents against the CapEmptySensor, CapFullSensor and Near...Sensor values,
     * ignores status events which do not change the status and
     * sets deviceStatus when no jam is pending.
     * DirectIOEvents, Async-SUEs and power SUEs are transmitted.
     * @param e the event to be delivered as the base class would do
     */
    protected final void putEvent(JposEvent e, Object additionalData) {
        // DataEvents are forwarded without their additional data and only when capDepositDataEvent
        // is true; otherwise they are dropped with a warning.
        if (e instanceof DataEvent) {
            if (capDepositDataEvent == true) {
                logger.debug("putEvent(): for DataEvent called");
                super.putEvent(e, null);
                logger.debug("putEvent(): for DataEvent returned");
            }
            else
                logger.warn("putEvent(): WARNING ignored a DataEvent since capDepositDataEvent==false");
        }
        else if(e instanceof DirectIOEvent) {
            // DirectIOEvents pass unfiltered together with their additional data.
            logger.debug("putEvent(): for DirectIOEvent called");
            super.putEvent(e,additionalData);
            logger.debug("putEvent(): for DirectIOEvent returned");
        }
        else if (e instanceof StatusUpdateEvent) {
            // status update event handling
            boolean eventIgnored = false;
            int s = ((StatusUpdateEvent)e).getStatus();
            logger.debug("putEvent(): for StatusUpdateEvent (%s) called",getAsString_CashChangerSUEs(s));
            switch (s) {
                case CHAN_STATUS_NEAREMPTY:
                case CHAN_STATUS_EMPTY:
                case CHAN_STATUS_EMPTYOK:
                    // check capEmptySensor and capNearEmptySensor
                    int validatedStatus = s; // default
                    // The two checks run in order, so a downgrade can cascade: with neither
                    // near-empty nor empty sensor, CHAN_STATUS_NEAREMPTY becomes EMPTY and then
                    // EMPTYOK; with only an empty sensor it stops at EMPTY.
                    if(capNearEmptySensor==false && validatedStatus==CHAN_STATUS_NEAREMPTY)
                        validatedStatus = CHAN_STATUS_EMPTY;
                    if(capEmptySensor==false && validatedStatus==CHAN_STATUS_EMPTY)
                        validatedStatus = CHAN_STATUS_EMPTYOK;
                    if(validatedStatus!=s) {
                        logger.warn("putEvent(): WARNING received wrong Empty-SUE, changed value from %d to %d",s,validatedStatus);
                    }
                    // send event only if the empty status changed
                    if(lastEmptyStatus != validatedStatus) {
                        // Reached only when the validated value differs from the last one, so
                        // repeated reports are marked eventIgnored and never reach listeners.
                        lastEmptyStatus = validatedStatus;
                        // While a jam is active deviceStatus stays JAM; the empty state is still
                        // kept in lastEmptyStatus and restored when CHAN_STATUS_JAMOK arrives.
                        // EMPTYOK is stored as the property value CHAN_STATUS_OK.
                        if(lastJamStatus != CHAN_STATUS_JAM)
                             // set internal Devicestatus only when no jam
                            deviceStatus = (validatedStatus == CHAN_STATUS_EMPTYOK)?CHAN_STATUS_OK:validatedStatus;
                        // The monitoring entry and the forwarded event use the incoming code s,
                        // while the state fields above use the validated value.
                        switch (s) {
                            case CHAN_STATUS_EMPTY:
                                addMonitoringEntry(3,s,0,
                                        "empty status changed to empty","");
                                break;
                            case CHAN_STATUS_NEAREMPTY:
                                addMonitoringEntry(2,s,0,
                                    "empty status changed to near empty","");
                                    break;
                            case CHAN_STATUS_EMPTYOK:
                                addMonitoringEntry(2,s,0,
                                    "empty status changed to ok","");
                                    break;
                                }
                        super.putEvent(e,additionalData);
                    }
                    else {
                        eventIgnored = true;
                    }
                    break;
                case CHAN_STATUS_NEARFULL:
                case CHAN_STATUS_FULL:
                case CHAN_STATUS_FULLOK:
                    // check capFullSensor and capNearFullSensor
                    int validatedStatus2 = s; // default
                    // Same cascade as for empty: NEARFULL without a near-full sensor becomes FULL,
                    // and FULL without a full sensor becomes FULLOK.
                    if(capNearFullSensor==false && validatedStatus2==CHAN_STATUS_NEARFULL)
                        validatedStatus2 = CHAN_STATUS_FULL;
                    if(capFullSensor==false && validatedStatus2==CHAN_STATUS_FULL)
                        validatedStatus2 = CHAN_STATUS_FULLOK;
                    if(validatedStatus2!=s) {
                        logger.warn("putEvent(): WARNING received wrong Full-SUE, changed value from %d to %d",s,validatedStatus2);
                    }
                    // send event only if the full status changed
                    if(lastFullStatus != validatedStatus2) {
                        lastFullStatus = validatedStatus2;
                        // Unlike deviceStatus, fullStatus is not held back by a jam.
                        fullStatus = (validatedStatus2==CHAN_STATUS_FULLOK)?CHAN_STATUS_OK:validatedStatus2;
                        switch (s) {
                            case CHAN_STATUS_FULL:
                                addMonitoringEntry(3,s,0,
                                        "full status changed to full","");
                                break;
                            case CHAN_STATUS_NEARFULL:
                                addMonitoringEntry(2,s,0,
                                "full status changed to near full","");
                                break;
                            case CHAN_STATUS_FULLOK:
                                addMonitoringEntry(3,s,0,
                                "full status changed to ok","");
                                break;
                        }
                        super.putEvent(e,additionalData);
                    }
                    else {
                        eventIgnored = true;
                    }
                    break;
                case CHAN_STATUS_JAM:
                case CHAN_STATUS_JAMOK:
                    // send event only if the jam status changed
                    if(lastJamStatus != s) {
                        // Jam events are deduplicated against lastJamStatus. On CHAN_STATUS_JAMOK
                        // deviceStatus returns to the remembered empty state: EMPTYOK gives
                        // CHAN_STATUS_OK, NEAREMPTY or EMPTY are restored as they are, and -1
                        // remains if no empty event has been seen since enable.
                        lastJamStatus = s;
                        //devicestatus must be also set from near empty/empty to jam or ok
                        if(s==CHAN_STATUS_JAM) // jam detected
                            deviceStatus = CHAN_STATUS_JAM;
                        else
                            deviceStatus = (lastEmptyStatus == CHAN_STATUS_EMPTYOK)?CHAN_STATUS_OK:lastEmptyStatus;

                        switch (s) {
                            case CHAN_STATUS_JAM:
                                addMonitoringEntry(4,s,0,
                                        "jam status changed to jam detected","");
                                    break;
                            case CHAN_STATUS_JAMOK:
                                addMonitoringEntry(2,s,0,
                                        "jam status changed to ok","");
                                break;
                        }
                        super.putEvent(e,additionalData);
                    }
                    else {
                        eventIgnored = true;
                    }
                    break;
                // Async completion and power events are forwarded without deduplication or state
                // changes.
                case CHAN_STATUS_ASYNC:
                    super.putEvent(e,additionalData);
                    break;
                case JPOS_SUE_POWER_ONLINE:
                case JPOS_SUE_POWER_OFF:
                case JPOS_SUE_POWER_OFFLINE:
                case JPOS_SUE_POWER_OFF_OFFLINE:
                    super.putEvent(e,additionalData);
                    break;
                // Any other status code, including a plain CHAN_STATUS_OK, is dropped with a
                // warning; setDeviceStatus and setFullStatus therefore send OK as EMPTYOK or
                // FULLOK.
                default:
                    // ignore status unknown
                    logger.warn("putEvent(): WARNING unknown StatusUpdateEvent (s=%d) ignored",s);
            }
            logger.debug("putEvent(): for StatusUpdateEvent returned%s",(eventIgnored?"event igored":""));
        }
        else {
            // Events of any other type are dropped with a warning.
            logger.warn("putEvent(): WARNING invalid Event ignored");
        }
    }


// *********************************************************************************************************************
// cash string

    /**
     * cash string supports coins.bills and counts.
     * no counts: counts are not supported
     */
    protected class CashString {
        /**
         * Each array is null when its group is absent; a counts array is null when its group has
         * no ':' pairs, and when present it runs parallel to the matching values array.
         */
        private int[] coinValues = null;
        private int[] billValues = null;
        private int[] coinCounts = null;
        private int[] billCounts = null;

        /**
         * Parses "coins;bills", where each group is a comma list of value or value:count items and
         * a string without ';' is all coins. Example: "1:2,5:0;10:1" gives coinValues [1,5],
         * coinCounts [2,0], billValues [10] and billCounts [1].
         */
        public CashString(String s) throws  Exception {
            if(s == null)
                throw new Exception("invalid string==null");
            // Spaces anywhere make the string invalid.
            if(s.indexOf(" ")>= 0)
                throw new Exception("invalid string: includes spaces: ("+s+")");
            String coins = "";
            String bills = "";
            int index = s.indexOf(";");
            if(index>=0)  {
                coins = s.substring(0,index);
                bills = s.substring(index+1);
            }
            else {
                coins = s;
            }
            // After splitting at the first ';', a ';' left in the bill part means the input had
            // more than one, e.g. "1;2;3".
            if(coins.indexOf(";")>= 0 || bills.indexOf(";") >=0)
                throw new Exception("invalid string several semicolon included: ("+s+")");
            try {
                coinValues = getValues(coins);
                coinCounts =  getCounts(coins);
            }
            catch (Exception e) {
                // Errors in the coin part are rethrown with "invalid coin string" and the whole
                // input, keeping the original stack trace.
                Exception newE = new Exception("invalid coin string: " +e.getMessage()+": ("+s+")");
                newE.setStackTrace(e.getStackTrace());
                throw newE;
            }
            try {
                billValues = getValues(bills);
                billCounts =  getCounts(bills);
            }
            catch (Exception e) {
                Exception newE = new Exception("invalid bill string: " +e.getMessage()+": ("+s+")");
                newE.setStackTrace(e.getStackTrace());
                throw newE;
            }

            // When both groups are present, either both or neither must carry counts: "1:2;10" is
            // rejected, while "1;10" and "1:2;10:1" are accepted.
            if(coinValues != null && billValues != null && // coins and bills included
                ((coinCounts == null && billCounts != null) || // no counts for coins, counts for bills included
                (coinCounts != null && billCounts == null))) // counts for coins , no counts for bills included
                throw new Exception("invalid string missing counts: ("+s+")");
        }

        private int[] getValues(String s) throws Exception {
            String[] items = StringHelper.getStringArrayFromCommaSeparatedString(s);
            // Returns null when the helper yields no items or a single empty one, which marks the
            // group as absent.
            if(items == null || items.length < 1 || (items.length == 1 && items[0].length() < 1))
                return null;
            // Once any ':' appears, every item must have one, so "1:2,5" is rejected; only the
            // part before ':' is kept as the value.
            if(s.indexOf(":")>=0) { //counts are supported
                for (int i=0; i< items.length; i++) {
                     int index = items[i].indexOf(":");
                     if(index < 0)
                         throw new Exception("invalid string ':' missing");
                     items[i] = items[i].substring(0,index);
                }
            }
            int[] ret = new int[items.length];
            try {
                for (int  i=0; i< ret.length; i++) {
                    // Values must parse as decimal and be non-negative; the negative-number
                    // Exception is not a NumberFormatException, so it leaves the method with its
                    // own message.
                    ret[i] = Integer.parseInt(items[i],10);
                    if(ret[i] < 0)
                        throw new Exception("negative number found");
                }
            }
            catch (NumberFormatException nfe)  {
                throw new Exception("cannot cast from String to int: NumberFormatException: "+nfe.getMessage());
            }

            return ret;
        }

        private int[] getCounts(String s) throws Exception {
            // Without any ':' the group has no counts; otherwise every item needs one and the part
            // after it is the count, so "5:" passes getValues but fails to parse here.
            if(s.indexOf(":")<0) //counts not supported
                return null;
            String[] items = StringHelper.getStringArrayFromCommaSeparatedString(s);
            if(items == null || items.length < 1 || (items.length == 1 && items[0].length() < 1))
                return null;
            for (int i=0; i< items.length; i++) {
                int index = items[i].indexOf(":");
                if(index < 0)
                    throw new Exception("invalid string ':' missing");
                items[i] = items[i].substring(index+1);
            }
            int[] ret = new int[items.length];
            try {
                for (int  i=0; i< ret.length; i++) {
                    ret[i] = Integer.parseInt(items[i],10);
                    if(ret[i] < 0)
                        throw new Exception("negative number found");
                }
            }
            catch (NumberFormatException nfe)  {
                throw new Exception("cannot cast from String to int: NumberFormatException: "+nfe.getMessage());
            }
            return ret;
        }

        public boolean includesCounts()
        { return coinCounts != null || billCounts != null; }

        public boolean includesCoins()
        { return coinValues != null; }

        public boolean includesBills()
        { return billValues != null;}

        public int[] getCoinValues()
        { return getArray(coinValues); }

        public int[] getBillValues()
        { return getArray(billValues); }

        public int[] getCoinCounts()
        { return getArray(coinCounts); }

        public int[] getBillCounts()
        { return getArray(billCounts); }

        /**
         * Returns a copy so callers cannot change the parsed arrays.
         */
        private  int[] getArray( int[] array)
        {
            if(array !=null) {
                int[] ret = new int[array.length];
                System.arraycopy(array,0,ret,0,array.length);
                return ret;
            }
            else
                return null;
        }
    }

    /**
     * Builds a DepositCounts string with every unit from the deposit cash list at count 0: a list
     * "1,5;10,20" yields "1:0,5:0;10:0,20:0", and when no coin values are parsed the result starts
     * with ';', e.g. ";10:0". If the list cannot be parsed, a null list included, a warning is
     * logged and "" is returned; without deposit capability the result is null.
     */
    private String getResetDepositCounts()
    {
        if(capDeposit == false)
            return null;
        String ret = "";
        // build a string containing summing up all possible coins and bills and set counts to 0
        // use the cash list supported cash units for the current currencycode
        try {
            CashString cashString = new CashString(doGetDepositCashList(doGetCurrencyCode()));
            int[] coins = cashString.getCoinValues();
            int[] bills = cashString.getBillValues();
            if(coins != null && coins.length > 0) {
                for (int i=0; i<coins.length; i++) {
                    if(i > 0)
                        ret += ",";
                    ret += ""+coins[i]+":"+0;
                }
            }
            if(bills != null && bills.length > 0) {
                ret += ";";
                for (int i=0; i<bills.length; i++) {
                    if(i > 0)
                        ret += ",";
                    ret += ""+bills[i]+":"+0;
                }
            }
        }
        catch (Exception e) {
            logger.warn("WARNING cannot get reset deposit counts: %s",e.getMessage());
        }
        return ret;
    }

    private String getNoneNullString(String s)
    { return (s==null)?"":s; }

    /**
     * Winds down a deposit in progress when the device is disabled, without throwing its
     * JposException failures: a START deposit is first closed with doFixDeposit, then a COUNT
     * deposit is ended with CHAN_DEPOSIT_NOCHANGE. Because the state is set to COUNT before
     * doFixDeposit, a failed doFixDeposit still leads on to the end step.
     */
    private void abortDeposit()
    {
        // fix deposit if necessary
        if(depositStatus == CHAN_STATUS_DEPOSIT_START) {
            try {
                // fix deposit set depositstatus to deposit counts
                depositStatus = CHAN_STATUS_DEPOSIT_COUNT;
                doFixDeposit();
            }
            catch (JposException je) {
                logger.error("fixDeposit() at abortDeposit() throws Exception: %s",je.getMessage());
            }
            finally {
                depositCounts = doGetDepositCounts();
                depositAmount = doGetDepositAmount();
            }
        }
        // end deposit if necessary
        if (depositStatus == CHAN_STATUS_DEPOSIT_COUNT) {
            try {
                // end deposit set depositstatus to deposit end on success
                doEndDeposit(CHAN_DEPOSIT_NOCHANGE);
                // depositStatus becomes END only on success; if doEndDeposit throws it stays COUNT
                // until the next enable resets it.
                depositStatus = CHAN_STATUS_DEPOSIT_END;
            }
            catch (JposException je) {
                logger.error("endDeposit() at abortDeposit() throws Exception: %s",je.getMessage());
            }
        }
        // paused no longer valid
        depositPaused = false;
    }
// *************************** Definition to String methods Javapos
    public String getAsString_CashChangerSUEs(int s)
    {
        // Maps status-update codes to their constant names for traces and log lines; unknown codes
        // come back as decimal text.
        switch (s) {
            case CHAN_STATUS_NEAREMPTY:
                return "CHAN_STATUS_NEAREMPTY";
            case CHAN_STATUS_EMPTY:
                return "CHAN_STATUS_EMPTY";
            case CHAN_STATUS_EMPTYOK:
                return "CHAN_STATUS_EMPTYOK";
            case CHAN_STATUS_NEARFULL:
                return "CHAN_STATUS_NEARFULL";
            case CHAN_STATUS_FULL:
                return "CHAN_STATUS_FULL";
            case CHAN_STATUS_FULLOK:
                return "CHAN_STATUS_FULLOK";
            case CHAN_STATUS_JAM:
                return "CHAN_STATUS_JAM";
            case CHAN_STATUS_JAMOK:
                return "CHAN_STATUS_JAMOK";
            case CHAN_STATUS_ASYNC:
                return "CHAN_STATUS_ASYNC";
            case JPOS_SUE_POWER_ONLINE:
                return "JPOS_SUE_POWER_ONLINE";
            case JPOS_SUE_POWER_OFF:
                return "JPOS_SUE_POWER_OFF";
            case JPOS_SUE_POWER_OFFLINE:
                return "JPOS_SUE_POWER_OFFLINE";
            case JPOS_SUE_POWER_OFF_OFFLINE:
                return "JPOS_SUE_POWER_OFF_OFFLINE";
            default:
                return ""+ s;
        }
    }

    public String getAsString_PauseDeposit(int c)
    {
        switch (c) {
            case CHAN_DEPOSIT_PAUSE:
                return "CHAN_DEPOSIT_PAUSE";
            case CHAN_DEPOSIT_RESTART:
                return "CHAN_DEPOSIT_RESTART";
            default:
                return ""+ c;
            }
    }

    public String getAsString_EndDeposit(int s)
    {
        switch (s) {
            case CHAN_DEPOSIT_CHANGE:
                return "CHAN_DEPOSIT_CHANGE";
            case CHAN_DEPOSIT_NOCHANGE:
                return "CHAN_DEPOSIT_NOCHANGE";
            case CHAN_DEPOSIT_REPAY:
                return "CHAN_DEPOSIT_REPAY";
            default:
                return ""+ s;
        }
    }

    public String getAsString_DepositStatus(int s)
    {
        switch (s) {
            case CHAN_STATUS_DEPOSIT_START:
                return "CHAN_STATUS_DEPOSIT_START";
            case CHAN_STATUS_DEPOSIT_END:
                return "CHAN_STATUS_DEPOSIT_END";
            case CHAN_STATUS_DEPOSIT_COUNT:
                return "CHAN_STATUS_DEPOSIT_COUNT";
            case CHAN_STATUS_DEPOSIT_NONE:
                return "CHAN_STATUS_DEPOSIT_NONE";
            case CHAN_STATUS_DEPOSIT_JAM:
                return "CHAN_STATUS_DEPOSIT_JAM";
            default:
                return ""+ s;
        }
    }

    /**
     * Covers only the DeviceStatus property values; the -1 left by an incomplete enable is shown
     * as "-1".
     */
    public String getAsString_DeviceStatus(int s)
    {
        switch (s) {
            case CHAN_STATUS_OK:
                return "CHAN_STATUS_OK";
            case CHAN_STATUS_NEAREMPTY:
                return "CHAN_STATUS_NEAREMPTY";
            case CHAN_STATUS_EMPTY:
                return "CHAN_STATUS_EMPTY";
            case CHAN_STATUS_JAM:
                return "CHAN_STATUS_JAM";
            default:
                return ""+ s;
        }
    }

    public String getAsString_FullStatus(int s)
    {
        switch (s) {
            case CHAN_STATUS_OK:
                return "CHAN_STATUS_OK";
            case CHAN_STATUS_NEARFULL:
                return "CHAN_STATUS_NEARFULL";
            case CHAN_STATUS_FULL:
                return "CHAN_STATUS_FULL";
            default:
                return ""+ s;
        }
    }
// *******************************************************************************
    // abstract methods from the CashChanger base class
    // see the Base Class documentation

    protected abstract int     doGetCapPowerReporting();
    protected abstract void    doSetDataEventEnabled(boolean dataEventEnabled) throws JposException;
    /**
     * Called with true during enable; the implementation must report the initial empty or jam and
     * the full status through putEvent, setDeviceStatus or setFullStatus before returning, or
     * enabling fails.
     */
    protected abstract void    doSetDeviceEnabled(boolean deviceEnabled) throws JposException;
    protected abstract String  doGetDeviceServiceDescription();
    protected abstract int     doGetDeviceServiceVersion();
    protected abstract String  doGetPhysicalDeviceDescription();
    protected abstract String  doGetPhysicalDeviceName();
    protected abstract String  doCheckHealthInternal() throws JposException;
    protected abstract String  doCheckHealthExternal() throws JposException;
    protected abstract String  doCheckHealthInteractive() throws JposException;
    protected abstract void    doClaim(int timeout) throws JposException;
    protected abstract void    doClearInput() throws JposException;
    protected abstract void    doClose() throws JposException;
    protected abstract void    doDirectIO(int command, int[] data, Object obj) throws JposException;
    protected abstract void    doOpen(String logicalDeviceName, OSServiceConfiguration ossc) throws JposException;
    protected abstract void    doRelease() throws JposException;

    /**
     * Each Cap query below is asked once per open in specificOpen and cached; the deposit-related
     * ones are asked only when doGetCapDeposit returns true.
     */
    protected abstract boolean  doGetCapDeposit();
    protected abstract boolean  doGetCapDepositDataEvent();
    protected abstract boolean  doGetCapDiscrepancy();
    protected abstract boolean  doGetCapEmptySensor();
    protected abstract boolean  doGetCapFullSensor();
    protected abstract boolean  doGetCapNearEmptySensor();
    protected abstract boolean  doGetCapNearFullSensor();
    protected abstract boolean  doGetCapPauseDeposit();
    protected abstract boolean  doGetCapRepayDeposit();
    /**
     * Receives the current currency code, already turned into "" if the subclass returned null.
     */
    protected abstract String   doGetCurrencyCashList( String currencyCode);
    protected abstract String   doGetCurrencyCodeList();
    protected abstract String   doGetDepositCashList(String currencyCode);
    protected abstract String   doGetDepositCodeList();
    protected abstract int      doGetDeviceExits();
    protected abstract String   doGetExitCashList(String currencyCode, int exit);

    protected abstract void  doBeginDeposit() throws JposException;
    /**
     * The exit, currency code and async flag come from the current properties at call time.
     */
    protected abstract void  doDispenseChange(int amount, int exit, String currencyCode, boolean async) throws JposException;
    protected abstract void  doDispenseCash(String cashCounts, int exit, String currencyCode, boolean async) throws JposException;
    protected abstract void  doEndDeposit(int success) throws JposException;
    protected abstract void  doFixDeposit() throws JposException;
    protected abstract void  doPauseDepositPause() throws JposException;
    protected abstract void  doPauseDepositRestart() throws JposException;
    protected abstract void  doReadCashCounts(String[] cashCounts, boolean[] discrepancy, String currencyCode) throws JposException;
    protected abstract void  doSetCurrencyCode(String currencyCode) throws JposException;
    protected abstract int   doGetCurrentExit();
    protected abstract void  doSetCurrentExit(int currentExit) throws JposException;
    /**
     * Read after fixDeposit, a pause and abortDeposit, and for each DataEvent while real-time data
     * is active.
     */
    protected abstract String  doGetDepositCounts();
    protected abstract int doGetDepositAmount();
    /**
     * May return null; most callers in this class turn it into "" before use.
     */
    protected abstract String  doGetCurrencyCode();


    protected abstract void    doCompareFirmwareVersion(String firmwareFileName, int[] result)  throws JposException;
    protected abstract boolean  doGetCapCompareFirmwareVersion();
    protected abstract boolean  doGetCapStatisticsReporting();
    protected abstract boolean  doGetCapUpdateFirmware();
    protected abstract boolean  doGetCapUpdateStatistics();
    protected abstract void    doResetStatistics(String statisticsBuffer) throws JposException;
    protected abstract void    doRetrieveStatistics(String[] statisticsBuffer)throws JposException;
    protected abstract void    doUpdateFirmware(String firmwareFileName) throws JposException;
    protected abstract void    doUpdateStatistics(String statisticsBuffer) throws JposException;

    protected abstract boolean  doGetCapJamSensor();
    /**
     * Only called when both capDeposit and capDepositDataEvent are true.
     */
    protected abstract boolean  doGetCapRealTimeData();
    protected abstract void    doAdjustCashCounts(String cashCounts) throws JposException;
}
