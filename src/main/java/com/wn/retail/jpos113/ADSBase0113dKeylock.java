/*
 * Gives keylock services shared default behavior on top of WNBaseServiceWNLoggerBased, so
 * subclasses only supply the device-specific parts. The constructors pass their arguments
 * unchanged to the superclass. The firmware and statistics methods share one guard order: a closed
 * service gets JPOS_E_CLOSED, an open but disabled service gets JPOS_E_DISABLED, and an open,
 * enabled service gets JPOS_E_ILLEGAL, so none of these methods ever completes normally. The two
 * property getters return fixed values without checking state.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.KeylockConst;

public abstract class ADSBase0113dKeylock 
extends WNBaseServiceWNLoggerBased{

	/** 
	 * SVN revision of this class.
	 */
	public static final String SVN_REVISION = "$Revision: 2334 $";

	/** 
	 * SVN check-in date of this class.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";

	
	protected ADSBase0113dKeylock(String traceProfile,
		boolean withEventQueue)
	{
		super(traceProfile, withEventQueue);
	}

	/**
	 * This one-argument form does not choose an event queue itself and leaves that choice to the
	 * superclass constructor.
	 */
	protected ADSBase0113dKeylock(String traceProfile)
	{
		super(traceProfile);
	}

	protected ADSBase0113dKeylock(WNLogger logger,
		boolean withEventQueue)
	{
		super(logger, withEventQueue);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// jpos public method section - in JavaPOS-specification order -
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
	throws JposException {
		// The closed check runs first, so a closed service reports JPOS_E_CLOSED even though it is
		// also disabled. No claim check is made in any of these methods.
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// This is reached only on an open, enabled service, so callers always see a state error
		// before learning the feature is unsupported.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capCompareFirmwareVersion is false!");
	}

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void updateFirmware(String firmwareFileName)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capUpdateFirmware is false!");
	}

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void resetStatistics(String statisticsBuffer) 
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// resetStatistics and updateStatistics name both capabilities in their message, while
		// retrieveStatistics names only capStatisticsReporting.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
	}
	
	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void retrieveStatistics(String[] statisticsBuffer)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting is false!");
	}
	
	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void updateStatistics(String statisticsBuffer)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// jpos public property section - in JavaPOS-specification order -
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getCapKeylockType() throws JposException
	{
		// The constant is returned in every state, including before open, because no state check
		// is made.
		return KeylockConst.LOCK_KT_STANDARD;
	}
	
	public byte[] getElectronicKeyValue() throws JposException
	{
		// Returns null rather than an empty array, so callers must check for null before reading
		// the key bytes.
		return null;
	}
	
}
