package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;

/**
 * ToneIndicator device service of the Base Device & Application Device Service UPOS 1.
 * All implementations of the UPOS ToneIndicator device service must extend from this.
 */
public class ADSBase0113dToneIndicator extends WNBaseServiceWNLoggerBased {
    public static final String  SVN_REVISION = "$Revision: 2334 $";
    public static final String  SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";

    /**
    * Constructs a Device Service with the given trace profile and logger name.
    *
    * @param traceProfile an ID to be used for logging functionality
    * @param loggerName name of the logger to be used
    * @param withEventQueue whether the Device Service uses an event queue
    */
    protected ADSBase0113dToneIndicator(String traceProfile, String loggerName, boolean withEventQueue) {
        super(traceProfile, loggerName, withEventQueue);
    }

    /**
    * Constructs a Device Service with the given trace profile.
    *
    * @param traceProfile an ID to be used for logging functionality
    * @param withEventQueue whether the Device Service uses an event queue
    */
    protected ADSBase0113dToneIndicator(String traceProfile, boolean withEventQueue) {
        super(traceProfile, withEventQueue);
    }

    /**
    * Constructs a Device Service with the given trace profile.
    *
    * @param traceProfile an ID to be used for logging functionality
    */
    protected ADSBase0113dToneIndicator(String traceProfile) {
        super(traceProfile);
    }

    /**
    * Constructor for specifying a specific Logger
    *
    * @param logger the logger to be used for this WNBaseService
    * @param withEventQueue whether the Device Service uses an event queue
    */
    public ADSBase0113dToneIndicator(WNLogger logger, boolean withEventQueue) {
        // This is the only public constructor. The trace-profile constructors are protected, so
        // only subclasses can pick them.
        super(logger, withEventQueue);
    }
    
    @Override
    public void clearInputProperties() throws JposException
    {
        // The closed check comes before the claimed check, so a closed device reports
        // JPOS_E_CLOSED rather than JPOS_E_NOTCLAIMED. There is no enabled check here, so a
        // claimed but disabled device reaches JPOS_E_ILLEGAL.
        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!getClaimed()) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }

        throw new JposException(JposConst.JPOS_E_ILLEGAL, "clearInputProperties() is not yet supported!");
    }

    /**
    * The default implementation throws JposException with ResultCode = JPOS_E_ILLEGAL
    * and description "capCompareFirmwareVersion is false!", as the implementation in 
    * the base class has no knowledge about the firmware. If this functionality is expected 
    * to be supported (which is indicated by the CapCompareFirmwareVersion 
    * property = true), this method must be overridden in the derived class.
    */
    @Override
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        // The state is checked in the order closed, claimed, enabled. JPOS_E_ILLEGAL is only
        // reached on an open, claimed and enabled device, so callers see state errors first.
        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!getClaimed()) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }

        throw new JposException(JposConst.JPOS_E_ILLEGAL, "capCompareFirmwareVersion is false!");
    }
 
    /**
    * The default implementation throws JposException with ResultCode = JPOS_E_ILLEGAL
    * and description "capUpdateFirmware is false!", as the implementation in 
    * the base class has no knowledge about the firmware. If this functionality is expected 
    * to be supported (which is indicated by the CapUpdateFirmware property = true), this
    * method must be overridden in the derived class.
    */
    @Override
    public void updateFirmware(String firmwareFileName) throws JposException {
        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!getClaimed()) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }

        throw new JposException(JposConst.JPOS_E_ILLEGAL, "capUpdateFirmware is false!");
    }

    /**
    * The default implementation throws JposException with ResultCode = JPOS_E_ILLEGAL
    * and description "capStatisticsReporting or capUpdateStatistics is false!", as the implementation in 
    * the base class has no knowledge about the device statistics. If this functionality is expected 
    * to be supported (which is indicated by the CapStatisticsReporting property = true or 
    * CapUpdateStatistics property = true), this method must be overridden in the derived class.
    */
    @Override
    public void resetStatistics(String statisticsBuffer) throws JposException {
        // The checks follow the same order as compareFirmwareVersion. The message names both
        // capabilities because either one being true makes a reset available.
        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!getClaimed()) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }

        throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
    }


    /**
    * The default implementation throws JposException with ResultCode = JPOS_E_ILLEGAL
    * and description "capStatisticsReporting is false!", as the implementation in the 
    * base class has no knowledge about the device statistics. If this functionality is expected 
    * to be supported (which is indicated by the CapStatisticsReporting property = true), this 
    * method must be overridden in the derived class.
    */
    @Override
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        // Unlike reset and update, retrieval depends on CapStatisticsReporting alone.
        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!getClaimed()) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }

        throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting is false!");
    }

    /**
    * The default implementation throws JposException with ResultCode = JPOS_E_ILLEGAL
    * and description "capStatisticsReporting or capUpdateStatistics is false!", as the implementation in 
    * the base class has no knowledge about the device statistics. If this functionality is expected 
    * to be supported (which is indicated by the CapStatisticsReporting property = true or 
    * CapUpdateStatistics property = true), this method must be overridden in the derived class.
    */
    @Override
    public void updateStatistics(String statisticsBuffer) throws JposException {
        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!getClaimed()) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }

        throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
    }
 
    /**
     * A CapMelody of 0 means no melodies are available. getMelodyType reports 0 to match, and
     * setMelodyType rejects every change.
     */
    public int getCapMelody() throws JposException {
        return 0;
    }
 
    public int getMelodyType() throws JposException{
		return 0;
    }
    public void setMelodyType(int melodyType) throws JposException{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "setMelodyType() is not yet supported!");
    }
    /**
     * The volume is reported as 100, and setMelodyVolume rejects every change, so it stays at that
     * value unless overridden.
     */
    public int getMelodyVolume() throws JposException{
		return 100;
    }
    public void setMelodyVolume(int melodyVolume) throws JposException{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "setMelodyVolume() is not yet supported!");
    }
     
}
