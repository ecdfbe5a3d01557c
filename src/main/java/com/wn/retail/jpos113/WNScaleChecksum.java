package com.wn.retail.jpos113;

/** 
 * 
 * JavaPOS Scale Device Service implementation. <P>
 * Checksum constants.
 *  
 */



public class WNScaleChecksum {
	
	// internal scales checksums for firmware checks

	// 4-stellig
	
	static final char CSDSSCALE = (char) 0x3C8B;
	/**
	 * Stored as char, so each checksum is an unsigned 16-bit value.
	 */
	static final char KWDSSCALE = (char) 0x79F7;
	
} // end class WNScaleChecksum
