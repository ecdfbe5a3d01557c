package com.wn.retail.jpos113base.portio;

/**
 * Opens one of the predefined drivers and maps its name to a port base and port count. Every call
 * goes to the native library, or to PortIOSimulator when the system property PortIO.Simulator is
 * true.
 */
public class PortIO {
public static final String SVN_REVISION = "$Revision: 18876 $";
public static final String SVN_DATE     = "$LastChangedDate:: 2014-11-05 15:16:09#$";

    // base addresses of ports
    static final int[] portBases = {0x310, 0x310, 0x60, 0x314, 0x61, 0x42};

    // count of ports starting with 'portBase' (index at array above)
    static final int[] portCounts = {1, 1, 1, 1, 1, 2};

    // those port names are used only to check for predefined name
    static final String[][] portNames = {
	{"WNUPIO0","WNUPIO1","WNUPIO2","WNUPIO3","WNUPIO4","WNUPIO5" },
	{"VUPIOD0.vxd","VUPIOD1.vxd","VUPIOD2.vxd","VUPIOD3.vxd","VUPIOD4.vxd","VUPIOD5.vxd"}
	};

    // member variables
    private String openName=portNames[0][0];
    private boolean isSimulator = false;
    private int portBase = portBases[0];
    private int portCount = portCounts[0];
    private int nativeHandle = -1;
    private boolean isClosed = true;

    // Error strings
    private static final String ERROR1 = "Portaddress out of range";
    private static final String ERROR2 = "datacount or dataoffset to high";

    // debug control
    private static boolean debug = false;
    // define if the native libs are loaded
    private static boolean LibIsLoaded = false;

    // store one byte to write (to omit a creation on every write command)
    private byte[] OneByte = new byte[1];

    /**
     * Constructor
     * Opens the portIO Driver.
     * @throws java.lang.Exception
     */
    public PortIO(String driverOpenName) throws Exception {
	// set the name
	openName = driverOpenName;

	// check if we should run on simulation
	try {
	    // Boolean.getBoolean is true only if the system property equals "true", ignoring case.
	    // debug is static, so the last constructed instance decides it for all instances.
	    isSimulator = Boolean.getBoolean("PortIO.Simulator");
	    debug = Boolean.getBoolean("PortIO.debug");
	    if (!isSimulator) {
		// The library is loaded at most once per JVM. A failed load leaves LibIsLoaded false, so
		// the next constructor tries again.
		if (!LibIsLoaded) {
		    if (debug)
			System.out.println("...retail.jpos.portio: load lib 'WNJPosPortIO2Java':");

		    String LibraryName;
		    String archDataModel = System.getProperty("os.arch");
		    // Only os.arch "amd64" selects the _x64 library. Every other architecture gets the
		    // plain name.
		    if (archDataModel.equals("amd64")) {
			LibraryName = "WNJPosPortIO2Java_x64";
		    } else {
			LibraryName = "WNJPosPortIO2Java";
		    }
		    // A load failure is only printed and construction goes on. The later Nopen call then
		    // throws UnsatisfiedLinkError, because the native method was never linked.
		    try
		    {
			System.loadLibrary(LibraryName);
			LibIsLoaded = true;
		    }
		    catch (SecurityException se)
		    {
			System.out.println("SecurityException : " + archDataModel + " model - cannot load library " + LibraryName + ", " + se.getMessage());
			LibIsLoaded = false;
		    }
		    catch (UnsatisfiedLinkError ule)
		    {
			System.out.println("UnsatisfiedLinkError : " + archDataModel + " model - cannot load library " + LibraryName + ", " + ule.getMessage());
			LibIsLoaded = false;
		    }
		}
	    }
	}
	catch (SecurityException se)
	{
	    // Reached when the system properties cannot be read. Native mode is then forced.
	    isSimulator = false;
	    System.out.println("com.wn.retail.jpos113base.portio.PortIO: cannot load native library, security error!");
	}

	// check for predefined driver name and create
	// the port address (including base address)
	boolean found = false;
	// Only the first row of portNames is compared. Index i selects both base and count, e.g.
	// "WNUPIO5" gives base 0x42 with 2 ports, and "WNUPIO3" gives 0x314 with 1 port.
	for (int i=0;i<portCounts.length;i++) {
	    if (openName.equals(portNames[0][i])) {
		portBase = portBases[i];
		portCount = portCounts[i];
		found = true;
		break;
	    }
	}
	if (!found)
	    throw new Exception("cannot open driver with name '"+openName+"': predefined names do not match");

	// open the native driver
	int x = (!isSimulator?Nopen(openName):PortIOSimulator.Nopen(openName,portBase));
	// A negative result is a native error code and is reported without its sign. The handle is
	// stored only on success, so a failed constructor leaves isClosed true.
	if (x<0)
	    throw new Exception("cannot open driver with name '"+openName+"',native error= "+(-x));
	
	nativeHandle = x;
	isClosed = false;

    }//end constructor

    /**
     * closes the portIO Driver
     **/
    public void close() throws Exception {
	// Closing twice throws instead of passing a stale handle down.
	if (isClosed)
	    throw new Exception("driver already closed.");
	if (!isSimulator) {
	    Nclose(nativeHandle);
	} else {
	    PortIOSimulator.Nclose(nativeHandle,portBase);
	}
	// After close the handle is -1 and every further close throws.
	nativeHandle = -1;
	isClosed = true;
    }

    /**
     * provides the check for 'driver closed', needed if constructor failed
     **/
    protected void finalize() {
	// Releases a driver that was never closed explicitly. Errors are swallowed because nobody can
	// receive them here.
	if (!isClosed) {
	    try {
		close();
	    } catch (Exception e) {
		// expected, just ignore
	    }
	}
    }

    /**
     * returns the openName used for opening the driver
     */
    public String getOpenName() {
	return openName;
    }

    /**
     * write the given data to the given offset
     * (no separat control information)
     * @param offset port offset
     * @param data data to write
     */
    public void write(int offset, byte data) throws Exception  {
	// offset must be below portCount, e.g. 0 or 1 for "WNUPIO5" and only 0 for the others.
	if (offset>=portCount)
	    throw new Exception(ERROR1);
	// OneByte is shared by all single-byte writes of this instance. The lock keeps another thread
	// from replacing the value before the native call has read it. Mask 0xff writes all 8 bits.
	synchronized(OneByte) {
	    OneByte[0]=data;
	    if (!isSimulator) {
		Nwrite(nativeHandle,portBase,offset,OneByte,1/*datacount*/,0/*dataoffset*/,0xff);
	    } else {
		PortIOSimulator.Nwrite(nativeHandle, portBase, offset, OneByte, 1/*datacount*/, 0/*dataoffset*/, 0xff);
	    }
	}
    }

    /**
     * write the given data to the given offset
     * @param offset port offset
     * @param data data to write
     */
    public void write(int offset, byte[] data) throws Exception {
	if (offset>=portCount)
	    throw new Exception(ERROR1);
	if (!isSimulator) {
	    // Writes the whole array starting at its first element.
	    Nwrite(nativeHandle,portBase,offset,data,data.length/*datacount*/,0/*dataoffset*/,0xff);
	} else {
	    PortIOSimulator.Nwrite(nativeHandle, portBase, offset, data, data.length/*datacount*/, 0/*dataoffset*/, 0xff);
	}
    }

    /**
     * write the given data to the given offset
     * @param offset port offset
     * @param data data to write
     * @param datacount count of bytes to write
     */
    public void write(int offset, byte[] data, int datacount) throws Exception {
	if (offset>=portCount)
	    throw new Exception(ERROR1);
	// datacount may not exceed the array length.
	if (datacount>data.length)
	    throw new Exception(ERROR2);
	if (!isSimulator) {
	    Nwrite(nativeHandle,portBase,offset,data,datacount,0/*dataoffset*/,0xff);
	} else {
	    PortIOSimulator.Nwrite(nativeHandle, portBase, offset, data, datacount, 0/*dataoffset*/, 0xff);
	}
    }

    /**
     * write the given data to the given offset
     * @param offset port offset
     * @param data data to write
     * @param datacount count of bytes to write
     * @param dataoffset starting/skipping bytes in the data array
     */
    public void write(int offset, byte[] data, int datacount, int dataoffset) throws Exception {
	if (offset>=portCount)
	    throw new Exception(ERROR1);
	// The bytes used must lie inside the array, e.g. length 4 with dataoffset 1 allows datacount
	// up to 3.
	if ((datacount+dataoffset)>data.length)
	    throw new Exception(ERROR2);
	if (!isSimulator) {
	    Nwrite(nativeHandle,portBase,offset,data,datacount,dataoffset,0xff);
	} else {
	    PortIOSimulator.Nwrite(nativeHandle, portBase, offset, data, datacount, dataoffset, 0xff);
	}
    }

    /**
     * write the given data to the given offset
     * (also uses a given mask on the value at offset, written to the port)
     * (no separat control information)
     * @param offset port offset
     * @param data data to write
     */
    public void maskWrite(int offset, byte data, byte mask) throws Exception  {
	// 0xff & mask widens the byte without a sign, e.g. (byte)0x80 becomes 128, not -128. Only bits
	// set in mask are meant to be changed.
	synchronized(OneByte) {
	    OneByte[0]=data;
	    if (!isSimulator) {
		Nwrite(nativeHandle,portBase,offset,OneByte,1/*datacount*/,0/*dataoffset*/,(0xff & mask));
	    } else {
		PortIOSimulator.Nwrite(nativeHandle, portBase, offset, OneByte, 1/*datacount*/, 0/*dataoffset*/, (0xff & mask));
	    }
	}
    }


    /**
     * read <dataCount> bytes from port at <offset> position.
     * @param offset port offset
     * @param data data to read (will be filled)
     */
    public void read(int offset, byte[] data) throws Exception {
	if (offset>=portCount)
	    throw new Exception(ERROR1);
	if (!isSimulator) {
	    // Fills the whole array.
	    Nread(nativeHandle,portBase,offset,data,data.length/*datacount*/,0/*dataoffset*/);
	} else {
	    PortIOSimulator.Nread(nativeHandle,portBase,offset,data,data.length/*datacount*/,0/*dataoffset*/);
	}
    }

    /**
     * read <dataCount> bytes from port at <offset> position.
     * @param offset port offset
     * @param data data to read (will be filled)
     * @param datacount count of bytes to read
     */
    public void read(int offset, byte[] data, int datacount) throws Exception {
	if (offset>=portCount)
	    throw new Exception(ERROR1);
	if (datacount>data.length)
	    throw new Exception(ERROR2);
	if (!isSimulator) {
	    Nread(nativeHandle,portBase,offset,data,datacount,0/*dataoffset*/);
	} else {
	    PortIOSimulator.Nread(nativeHandle,portBase,offset,data,datacount,0/*dataoffset*/);
	}
    }

    /**
     * read <dataCount> bytes from port at <offset> position.
     * @param offset port offset
     * @param data data to read (will be filled)
     * @param datacount count of bytes to read
     * @param dataoffset starting/skipping bytes in the data array
     */
    public void read(int offset, byte[] data, int datacount, int dataoffset) throws Exception {
	if (offset>=portCount)
	    throw new Exception(ERROR1);
	if ((datacount+dataoffset)>data.length)
	    throw new Exception(ERROR2);
	if (!isSimulator) {
	    Nread(nativeHandle,portBase,offset,data,datacount,dataoffset);
	} else {
	    PortIOSimulator.Nread(nativeHandle,portBase,offset,data,datacount,dataoffset);
	}
    }

    /**
     * Generates a String with the current settings-states of the box
     * @return box-state-info-string
     **/
    public String toString() {
	String s =
	    "PortIO:(" +
	    " openName ='"+openName+
	    ", portBase =(dec)"+portBase+
	    ", portCount =(dec)"+portCount+
	    ", nativeHandle =(dec)"+nativeHandle+
	    ", isSimulator ="+isSimulator+")";
	return s;
    }

    // native methods
    private native static int Nopen(String openName);
    /**
     * mask is passed as 0..255. The return values of Nwrite, Nread and Nclose are not checked by
     * the callers.
     */
    private native static int Nwrite(int handle,int portBase,int offset,byte[] data,int datacount,int dataoffset,int mask);
    private native static int Nread(int handle,int portBase,int offset,byte[] data,int datacount,int dataoffset);
    private native static int Nclose(int handle);

}
