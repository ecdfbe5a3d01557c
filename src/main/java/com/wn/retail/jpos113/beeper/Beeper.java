package com.wn.retail.jpos113.beeper;

/**
   Class to access WNBeeper API
*/
public class Beeper{

    public final static String SVN_REVISION = "$Revision: 13811 $";
    public final static String SVN_DATE     = "$LastChangedDate:: 2013-12-02 15:11:14#$";


	public static String archDataModel = System.getProperty("os.arch");

	/**
	    Static block to load the native library in a safe way, choosing the
	    64 bit variant on amd64.
	*/
	static{
		System.out.println("Java Data Model : "+Beeper.archDataModel);

		String libraryName;
		// Only the exact os.arch value "amd64" selects the x64 library. Any other value, including
		// other 64-bit names, loads the plain library.
		if (archDataModel.equals("amd64")) { //"amd64"  e.g x64
			libraryName = "WNBeeper_x64";
		} 
		else {
			libraryName = "WNBeeper";
		}

		// A failed load is only printed and class initialization still completes. A later beep()
		// call then throws UnsatisfiedLinkError.
		try{
			System.loadLibrary(libraryName);
		}
		catch(java.lang.SecurityException se){
			System.out.println("SecurityException : " + Beeper.archDataModel + " model - cannot load library "+libraryName+", " + se.getMessage());
		} 
		catch(java.lang.UnsatisfiedLinkError ule){
			System.out.println("UnsatisfiedLinkError : " + Beeper.archDataModel + " model - cannot load library "+libraryName+", " +ule.getMessage());
		}
	}


	/***
	    Generates a beep signal on the Beeper of the terminal.

	    @param duration  Duration of the beep in [ms]
	    @param frequency The frequency of the beep in [Hz]

	    @return result code of the native call
	*/
	public native static int beep( int duration, int frequency);

    public static void main(String[] argv) {
		// Fewer than two arguments exits with status 1 before any native call.
		if (argv.length < 2)
			{
				System.out.println("Call with argument <duration> <frequency>\n");
				System.exit(1);
		}

		int duration  = string2Int(argv[0], 1000);
		int frequency = string2Int(argv[1],  440);

		int ret = Beeper.beep(duration, frequency);
		System.out.println("beep returned " + ret);
    }

	/**
	   transform integer string to integer value
	*/
	private static int string2Int( String val, int defaultValue ){
		if (val == null) return defaultValue;
	    // Null or non-decimal text yields the default, e.g. "abc" as duration gives 1000 ms.
	    try {
			defaultValue = Integer.parseInt(val,10);
		}
		catch (NumberFormatException nfe) { }
	    return defaultValue;
	}

}
