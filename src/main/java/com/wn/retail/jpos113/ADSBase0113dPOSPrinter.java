package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;

/**
 * POS printer defaults on top of ADSBase0113d. Page mode and ruled line capabilities report false
 * or 0, and every page mode property and method throws JPOS_E_ILLEGAL.
 */
public abstract class ADSBase0113dPOSPrinter
extends ADSBase0113d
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
	 * This property indicates whether or not concurrent page mode is supported<br>
	 * Not implemented. Returns false!
	 * 
	 * @return <code>false</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public boolean getCapConcurrentPageMode()
	throws JposException {
		// Keep these capabilities false. A true value would advertise page mode while every page
		// mode member below throws.
		return false;
	}

	/**
	 * This property indicates whether or not page mode is supported on the Receipt station<br>
	 * Not implemented. Returns false!
	 * 
	 * @return <code>false</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public boolean getCapRecPageMode()
	throws JposException {
		return false;
	}

	/**
	 * This property indicates whether or not page mode is supported on the Slip station<br>
	 * Not implemented. Returns false!
	 * 
	 * @return <code>false</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public boolean getCapSlpPageMode()
	throws JposException {
		return false;
	}


	/**
	 * This property indicates the capabilities of the Printer for drawing ruled lines on the Receipt form.<br>
	 * Not implemented. Returns 0!
	 * 
	 * @return <code>0</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public int getCapRecRuledLine()
	throws JposException {
		// 0 agrees with drawRuledLine always throwing; the slip getter follows the same rule.
		return 0;
	}


	/**
	 * This property indicates the capabilities of the Printer for drawing ruled lines on the Slip form.<br>
	 * Not implemented. Returns 0!
	 * 
	 * @return <code>0</code>.
	 *         
	 * @throws JposException Not used. 
	 */
	public int getCapSlpRuledLine()
	throws JposException {
		return 0;
	}
	
	/**
	 * This property contains the page mode area. <br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL. 
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public String getPageModeArea()
	throws JposException {
		// Throws instead of returning a default, with no state check, so even reading the property
		// fails on an open, enabled device.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"getPageModeArea() is not yet supported!");
	}

	
	
	/** 
	 * This property indicates the page mode functions supported.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public int getPageModeDescriptor()
	throws JposException {
		// Each page mode getter here throws the same way instead of returning 0 or an empty
		// string.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"getPageModeDescriptor() is not yet supported!");
	}
	
	
	/** 
	 * This property holds the horizontal print position.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public int getPageModeHorizontalPosition()
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"getPageModeHorizontalPosition() is not yet supported!");
	}
	
	/** 
	 * Sets the property for the horizontal print position.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.<br>
	 * @param position [0...]		
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void setPageModeHorizontalPosition(int position)
	throws JposException {
		// The position is rejected before any range check, so negative values get the same error.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPageModeHorizontalPosition() is not yet supported!");
	}
	
	
	/** 
	 * Get the property for the page mode print area.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.<br>
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public String getPageModePrintArea()
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"getPageModePrintArea() is not yet supported!");
	}
	
	/** 
	 * Sets the property for the page mode print area.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.<br>
	 * @param printArea the print area		
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void setPageModePrintArea(String printArea)
	throws JposException {
		// The area string is never parsed; null and malformed values all get JPOS_E_ILLEGAL.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPageModePrintArea() is not yet supported!");
	}
	
	
	/**
	 * The print direction of the page mode print area. 
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public int getPageModePrintDirection()
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"getPageModePrintDirection() is not yet supported!");
	}
	
	/**
	 * The print direction of the page mode print area. 
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.
	 * @param direction the print direction
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void setPageModePrintDirection(int direction)
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPageModePrintDirection() is not yet supported!");
	}
	
	/** 
	 * This property holds the station used in page mode. <br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public int getPageModeStation()
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"getPageModeStation() is not yet supported!");
	}
	/**
	 * Sets the station used in page mode. <br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL. 
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void setPageModeStation(int station)
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPageModeStation() is not yet supported!");
	}

	
	/** 
	 * This property holds the vertical print position. <br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public int getPageModeVerticalPosition()
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"getPageModeVerticalPosition() is not yet supported!");
	}
	/**
	 * Sets the vertical print position. <br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL. 
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void setPageModeVerticalPosition(int position)
	throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPageModeVerticalPosition() is not yet supported!");
	}
	
	//================================
	// jpos public methods
	//================================

	/**
	 * Method &quot;printMemoryBitmap(..)&quot;.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL. 
	 *         
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignm)
	throws JposException{
		// Throws for every station and bitmap, null data included, without reading the arguments.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"printMemoryBitmap(..) is not yet supported!");
	}
	
	
	/**
	 * Method &quot;clearPrintArea()&quot;.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.<br>
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void clearPrintArea()
	throws JposException{
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"clearPrintArea() is not yet supported!");
	}
	
	
	/**
	 * Method &quot;pageModePrint(int control)&quot;.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.<br>
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void pageModePrint(int control)
	throws JposException{
		// The message refers to the page mode capabilities in general rather than naming this
		// method, unlike its neighbours.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"capxxxPageMode is false!");
	}


	/**
	 * Method &quot;drawRuledLine(int station, String positionList, int lineDirection, int lineWidth, int lineStyle, int lineColor)&quot;.<br>
	 * Not implemented. Throws Exception with JPOS_E_ILLEGAL.<br>
	 * @throws JposException with JPOS_E_ILLEGAL. 
	 */
	public void drawRuledLine(int station, String positionList, int lineDirection, int lineWidth, int lineStyle, int lineColor)
	throws JposException{
		// Rejected for all stations and arguments; the position list is never parsed.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"drawRuledLine(..) is not yet supported!");
	}
	
	

}
