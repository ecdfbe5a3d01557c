package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;

/**
 * Cash changer defaults on top of ADSBase0113d. Capabilities report false, counts and indexes
 * report 0, and real-time data and count adjustment are rejected with JPOS_E_ILLEGAL.
 */
public abstract class ADSBase0113dCashChanger
extends ADSBase0113d
{
	/** 
	 * SVN revision of this class.
	 */
	public static final String SVN_REVISION = "$Revision: 5773 $";

	/** 
	 * SVN check-in date of this class.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2011-05-18 17:23:10#$";

	//================================
	// jpos spec properties
	//================================

	
	/**
	 * This property indicates whether the device has a jam sensor.<br>
	 * Not implemented. Returns false!
	 * 
	 * @return <code>false</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	
	public boolean getCapJamSensor()
	throws JposException {
		return false;
	}

	

	/**
	 * This property indicates whether or not the Cash Changer device supports access to real time cash 
	 * information. <br>
	 * Not implemented. Returns false!
	 * 
	 * @return <code>false</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public boolean getCapRealTimeData()
	throws JposException {
		return false;
	}

	
	/**
	 * This property indicates the current cash changer bank this service object is accessing or commanding. <br>
	 * Not implemented. Returns 0!
	 * 
	 * @return <code>0</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public int getCurrentService()
	throws JposException {
		return 0;
	}

	/**
	 * @param currentService Sets the current cash changer bank this service object is accessing or commanding. <br>
	 * Only the value 0 is accepted.
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL for any other value. 
	 */
	public void setCurrentService(int currentService)
	throws JposException {
		// Only bank 0 passes silently; any other value, negative included, is rejected. Nothing is
		// stored, since getCurrentService always returns 0.
		if (currentService != 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCurrentService() is not yet supported!");
	}

	
	
	/**
	 * Returns whether real time data is enabled.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL. 
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public boolean getRealTimeDataEnabled()
	throws JposException {
		// Reading and writing both throw, which is consistent with getCapRealTimeData returning
		// false.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capRealTimeData is false!");
	}
	
	
	
	/**
	 * Sets whether real time data shall be enabled.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL. 
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void setRealTimeDataEnabled(boolean realTimeDataEnabled)
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capRealTimeData is false!");
	}
	
	
	/**
	 * This property indicates the number of cash changer banks supported by this cash changer device. <br>
	 * Not implemented. Returns 0.
	 * 
	 * @return <code>0</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public int getServiceCount()
	throws JposException {
		return 0;
	}



	/**
	 * This property indicates the cash changer bank which this service object is accessing or commanding. <br>
	 * Not implemented. Returns 0.
	 * 
	 * @return <code>0</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public int getServiceIndex()
	throws JposException {
		return 0;
	}

	
	//================================
	// jpos public methods
	//================================

	
	/**
	 * Method &quot;adjustCashCounts(String)&quot; used to adjust the cash counts of the device. <br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL. 
	 * 
	 * @param CashCounts The cash counts to be changed.
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void adjustCashCounts(String CashCounts)
	throws JposException {
		// Rejected for any argument, null included; the cash count string is never parsed.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "adjustCashCounts() is not yet supported!");
	}
	
}
