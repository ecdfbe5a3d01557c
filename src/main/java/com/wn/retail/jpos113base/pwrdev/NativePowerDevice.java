/*
 * Declares static native entry points for a power device, whose bodies come from a native library
 * loaded when the class initializes. It also defines integer result codes and battery and power
 * status values.
 */
package com.wn.retail.jpos113base.pwrdev;

public class NativePowerDevice{

    public static final String SVN_REVISION = "$Revision: 6654 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2011-10-07 08:59:54#$";

    public static final int SUCCESS 			=  0;
    public static final int ERR_ALREADY_OPEN 	= -1;
    public static final int ERR_NOT_OPEN 		= -2;
    public static final int ERR_CLOSED 			= -3;

    public static final int BATTERY_STATUS_MASK = 0x04;
    public static final int BATTERY_EMPTY = 0x01;
    public static final int BATTERY_LOW   = 0x02;
    public static final int BATTERY_FULL  = 0x03;

    public static final int POWER_READY   = 0x10;
    public static final int CHARGING      = 0x20;
    
	public static native int open();
	public static native int close();
	public static native int doDaemon(int status, int batteryStatus);
	public static native int waitForPowerFail();
	public static native int shutDown();

	static{
		// Runs once at class initialization, before any native method can be called; if the
		// library cannot be found, an UnsatisfiedLinkError is thrown and the native methods stay
		// unusable.
		System.loadLibrary("WNPowerDevice2Java");
	}

}
