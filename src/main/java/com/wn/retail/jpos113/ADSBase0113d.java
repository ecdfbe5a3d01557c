package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;

/**
 * Base class with default firmware and statistics handling for abstract device-services (JavaPOS
 * 1.13) that inherit from this class.
 * <p>
 * All capabilities return <code>false</code> and all methods throw JPOS_E_ILLEGAL; device services
 * override the methods they support.
 */

public abstract class ADSBase0113d 
{
	/** 
	 * SVN revision of this class.
	 */
	public static final String SVN_REVISION = "$Revision: 2334 $";

	/** 
	 * SVN check-in date of this class.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";


	//================================
	// jpos spec properties
	//================================

	/**
	 * Device supports compareFirmwareVersion method to compare firmware versions.<br>
	 * Not implemented.
	 * 
	 * @return <code>false</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public boolean getCapCompareFirmwareVersion()
	throws JposException
	{
		// Each capability here stays false to match the method below that throws JPOS_E_ILLEGAL. A
		// subclass that overrides one side should override its counterpart as well.
		return false;
	}

	/** 
	 * Whether the firmware can be updated in the device by the method updateFirmware.<br>
	 * Not implemented.
	 * 
	 * @return <code>false</code>
	 *        
	 * @throws JposException Not used.  
	 */
	public boolean getCapUpdateFirmware()
	throws JposException
	{
		return false;
	}

	/** 
	 * jpos spec property - CapStatisticsReporting <br>
	 * Not implemented.
	 * 
	 * @return <code>false</code>
	 *          
	 * @throws JposException Not used. 
	 */
	public boolean getCapStatisticsReporting()
	throws JposException
	{
		return false;
	}

	/** 
	 * jpos spec property - CapUpdateStatistics <br>
	 * Not implemented.
	 * 
	 * @return <code>false</code>
	 *         
	 * @throws JposException not used.
	 */
	public boolean getCapUpdateStatistics()
	throws JposException
	{
		return false;
	}

	//================================
	// jpos public methods
	//================================

	/** 
	 * Not implemented.
	 * jpos public method: clearInputProperties() 
	 * 
	 * @throws JposException Always with JPOS_E_ILLEGAL.
	 */
	public void clearInputProperties()
	throws JposException
	{
		// No state check comes before the throw, so JPOS_E_ILLEGAL is reported even on a closed or
		// unclaimed device.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "clearInputProperties() is not yet supported!");
	} 

	
	/** 
	 * jpos public method: compareFirmwareVersion(String firmwareFileName, int[] result)
	 * <p>
	 * Not implemented.
	 * @param firmwareFileName
	 *        Name of firmware file to compare
	 * @param result
	 *        Result of the comparison
	 *         
	 * @throws JposException
	 * <li> JPOS_E_ILLEGAL =  106 : capCompareFirmwareVersion is false!   
	 *  
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
	throws JposException
	{
		// The result array is left untouched when the exception is thrown.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capCompareFirmwareVersion is false!");
	} 


	/** 
	 * updateFirmware
	 * <p>
	 * Not implemented. Overwrite this method on devices that support firmware updates.
	 * 
	 * @throws JposException Always<li>
	 *         <li>JPOS_E_ILLEGAL =  106 : capUpdateFirmware is false!
	 *  
	 */
	public void updateFirmware(String firmwareFileName)
	throws JposException
	{
		// Thrown for every file name, null included; the file is never opened.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capUpdateFirmware is false!");
	}
	/** 
	 * resetStatistics
	 * <p>
	 * To reset statistics
	 * @param statisticsBuffer 
	 *
	 * @throws JposException Always<li>
	 *         <li>JPOS_E_ILLEGAL =  106 : capStatisticsReporting or capUpdateStatistics is false!
	 *  
	 */
	public void resetStatistics(String statisticsBuffer)
	throws JposException
	{
		// Thrown for every buffer, null or empty included.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capStatisticsReporting or capUpdateStatistics is false!");
	} 

	/** 
	 * retrieveStatistics
	 * <p>
	 * To retrieve statistics
	 * 
	 * @param statisticsBuffer Returned list of statistics
	 *  
	 * @throws JposException Always<li>
	 *         <li>JPOS_E_ILLEGAL =  106 : capStatisticsReporting is false!
	 *  
	 */
	public void retrieveStatistics(String[] statisticsBuffer)
	throws JposException
	{
		// The buffer array is not written before the throw.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capStatisticsReporting is false!");
	} 


	/** 
	 * updateStatistics
	 * <p>
	 * To increment statistics.
	 * 
	 * @param statisticsBuffer String that contains statistics
	 *
	 * @throws JposException 
	 * Always<li>
	 * <li>JPOS_E_ILLEGAL =  106 : capStatisticsReporting or capUpdateStatistics is false!  
	 */
	public void updateStatistics(String statisticsBuffer)
	throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capStatisticsReporting or capUpdateStatistics is false!");
	}
}
