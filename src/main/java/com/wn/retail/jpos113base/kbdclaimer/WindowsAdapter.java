/*
 * Static bridge to a native keyboard claimer library, loaded once when the class initializes, with
 * its name chosen by the os.arch property. A failed load is only printed, so the class still
 * initializes, and the native open, close, read, write and control methods then throw
 * UnsatisfiedLinkError when called.
 */
package com.wn.retail.jpos113base.kbdclaimer;

public class WindowsAdapter {

	public final static String SVN_REVISION			= "$Revision: 13763 $";
	public final static String SVN_DATE				= "$LastChangedDate:: 2013-11-27 15:43:40#$";
	
	/**
	 * True only when the system property "debug" is set to "true".
	 */
	public static boolean debug = Boolean.getBoolean( "debug" );

	public static final int KBDCLAIMER_SYSTEM       =   0;
	/**
	 * Open types are combined with OR; KBDCLAIMER_SYSTEM is simply the absence of the PROCESS bit.
	 */
	public static final int KBDCLAIMER_PROCESS      =   1;
	public static final int KBDCLAIMER_NOKBD        =   2;
	public static final int KBDCLAIMER_LOCALIZED    = 256;
	/**
	 * Control codes for the controlCode argument of control.
	 */
	public static final int CONTROL_GETLEDSTATE     =   1;
	public static final int CONTROL_SETLEDSTATE     =   2;
	
	static {
		String LibraryName = "KBDClaimer";
		String archDataModel = System.getProperty("os.arch");
		// "amd64" selects "KBDClaimer2Java_x64", any other architecture "KBDClaimer2Java";
		// loadLibrary maps the name to the platform's file name.
		if (archDataModel.equals("amd64")) {
			LibraryName += "2Java_x64";
		} else {
			LibraryName += "2Java";
		}
		try {
			System.loadLibrary(LibraryName);
		} catch (SecurityException se) {
			System.out.println("SecurityException : " + archDataModel + " model - cannot load library " + LibraryName + ", " + se.getMessage());
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("UnsatisfiedLinkError : " + archDataModel + " model - cannot load library " + LibraryName + ", " + ule.getMessage());
		}
	}
	
	public native static boolean open( int openType );
	public native static void close();
	public native static int read();
	public native static int write( byte [] data, int offset, int length );
	public native static int control( int controlCode, byte[] data);
	
}
