/*
 * Integer codes that select a directIO operation; most are chained from 101 by adding to the code
 * before, so changing one shifts every later chained code.
 */
package com.wn.retail.jpos113;

public interface WNScannerUSBConst

{
	public static final String SVN_REVISION = "$Revision: 2334 $";

	public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";
	
	/**
	 * Constants for the DirectIO method
	 * These methods will be called in directIOs
	 */
	
	public static final int SC_DIRECTIO_METHOD_GET_DIRECTIO_CMD_LIST			= 999;
	/**
	 * Chain base 101, so health report is 102, status 103, and the three beeps 104 to 106.
	 */
	public static final int SC_DIRECTIO_METHOD_GET_SCANNER_IDENT				= 101;
	public static final int SC_DIRECTIO_METHOD_GET_HEALTH_REPORT				= SC_DIRECTIO_METHOD_GET_SCANNER_IDENT+1;
	public static final int SC_DIRECTIO_METHOD_GET_STATUS						= SC_DIRECTIO_METHOD_GET_HEALTH_REPORT+1;
	public static final int SC_DIRECTIO_METHOD_SEND_GOOD_READ_BEEP				= SC_DIRECTIO_METHOD_GET_STATUS+1;
	public static final int SC_DIRECTIO_METHOD_SEND_BAD_READ_BEEP				= SC_DIRECTIO_METHOD_SEND_GOOD_READ_BEEP+1;
	public static final int SC_DIRECTIO_METHOD_SEND_NOT_ON_FILE_BEEP			= SC_DIRECTIO_METHOD_SEND_BAD_READ_BEEP+1;
	/**
	 * Steps by 8, giving 106 + 8 = 114, then 115 and 116; codes 107 to 113 are skipped.
	 */
	public static final int SC_DIRECTIO_METHOD_SEND_GOOD_READ_BEEP_SUPPORTED	= SC_DIRECTIO_METHOD_SEND_NOT_ON_FILE_BEEP+8;
	public static final int SC_DIRECTIO_METHOD_SEND_BAD_READ_BEEP_SUPPORTED		= SC_DIRECTIO_METHOD_SEND_GOOD_READ_BEEP_SUPPORTED+1;
	public static final int SC_DIRECTIO_METHOD_SEND_NOT_ON_FILE_BEEP_SUPPORTED	= SC_DIRECTIO_METHOD_SEND_BAD_READ_BEEP_SUPPORTED+1;
	
	/**
	 * Set directly rather than chained, so it stays 199 when the chain changes.
	 */
	public static final int SC_DIRECTIO_METHOD_SEND_TRANSPARENT					= 199;
}
