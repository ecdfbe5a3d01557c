/*
 * Holds one scanned label: the raw scan bytes, a type code and the label bytes; P370DataType
 * starts at 0 and P370lastQTY at 1.
 */
package com.wn.retail.jpos113;

public class WNScannerScanDataLabelInfo
{

	public static final String SVN_REVISION = "$Revision: 2334 $";

	public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";
	
	byte scanData[];
	int scanDataType;
	byte scanDataLabel[];
	int P370DataType = 0;
	int P370lastQTY = 1;
	
	
	WNScannerScanDataLabelInfo(byte scanData[], int scanDataType
		, byte scanDataLabel[]) {
		this.scanData = scanData;
		this.scanDataType = scanDataType;
		this.scanDataLabel = scanDataLabel;
	}
	
	@Override
	public String toString() {
		// Decodes scanData with the platform default charset, and leaves the label bytes out.
		return( "WNScannerScanDataLabelInfo(scanData='" + new String(scanData) +
			"', type=" + scanDataType + ")" );
		
	} 
};
