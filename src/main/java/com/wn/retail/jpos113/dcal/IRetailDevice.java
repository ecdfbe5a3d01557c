package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jpos.JposConst;
import jpos.JposException;

/**
 * Abstract device access layer for the JavaPOS services, giving access to the
 * device and its OSServiceConfiguration.
 * 
 */
public abstract class IRetailDevice {
	public static final String SVN_REVISION = "$Revision: 2334 $";
	public static final String SVN_DATE     = "$LastChangedDate:: 2010-05-20 17:35:28#$";

	// constants
	public static final int DESC_PHYSDEV	= 0;
	public static final int DESC_PORT		= 1;


	// flag for debugging
	static protected boolean debug = false;
	static {
		try {
			// Debugging is on only when the system property DCAL.debug equals "true", ignoring
			// case. If the property cannot be read, debugging stays off.
			debug = Boolean.getBoolean("DCAL.debug");
		} catch (SecurityException e) {
		}
	}

	/**
	 * Represents {@link jpos.BaseService#isOpened()}.
	 * 
	 */
	public abstract boolean isOpened();


	/**
	 * Represents {@link jpos.BaseService#close()}.
	 * 
	 * @throws JposException
	 */
	public abstract void close() throws JposException;


	/**
	 * Represents {@link jpos.BaseService#claim(int)}.
	 * 
	 * @throws JposException
	 * 
	 */
	public abstract void claim() throws JposException;


	/**
	 * Represents {@link jpos.BaseService#claim(int)}.
	 * 
	 * @throws JposException
	 */
	public abstract void claim(int timeout) throws JposException;


	/**
	 * Represents {@link jpos.BaseService#release()}.
	 * 
	 * @throws JposException
	 */
	public abstract void release() throws JposException;


	/**
	 * Represents {@link jpos.BaseService#isClaimed()}.
	 * 
	 */
	public abstract boolean isClaimed();


	public abstract void enable() throws JposException;


	public abstract void disable() throws JposException;


	public abstract boolean isEnabled();


    /***
     *   addEventListener 
     *   ==================================================
     *   add listener to IRetailDevice
     *
     *   Returns:
     *     void
     *   
     *   Parameters:
     *     listener  ::  DCAL Implementing class calls the events listener methods to forward the DCAL event.
     *  
     *   Throws:
     *     JposException if not successful
     */
    public abstract void addEventListener( DCALEventListener  listener)   throws JposException ;

    /***
     *   removeEventListener
     *   ==================================================
     *   removes the event listener.
     *
     *   Returns:
     *     void
     *   
     *   Parameters:
     *     listener  ::  event listener of dcalclass
     *  
     */
    public abstract void removeEventListener( DCALEventListener listener);


	/**
	 * Makes buf[first, ..., first+count] accessible. The actual data is copied
	 * to the port immediatly before this method returns.
	 * <p>
	 * It is recommended to check data against the DeviceControlDescription for
	 * wrong data like reserved bits set.
	 * 
	 * @pre <code>buf != null</code>
	 */
	public abstract boolean write(final byte[] buf, int first, int count, int timeout)
			throws JposException;


	/***
	 *   read
	 *   ==================================================
	 *   Reads max. max data bytes from the device during a timeout, storing
	 *   these data in a byte array ad a given index.
	 *
	 *   Returns:
	 *     fetched data  ::   wenn timeout and no data send, 0 is returned
	 *
	 *   Parameters:
	 *     first  ::  index to storing begin
	 *     max  ::  max bytes to reading
	 *     timeout  ::  timeout to reading
	 *
	 *   Throws:
	 *     JposException with errCode:
	 *       - JPOS_E_FAILURE  device error
	 *       - JPOS_E_CLOSED / JPOS_E_NOTCLAIMED / JPOS_E_FAILURE / JPOS_E_ILLEGAL
	 *
	 */
	public abstract int read(final byte[] buf, int first, int max, int timeout)
			throws JposException;


	/**
	 * Tuple operation. Sends a byte array to the device, then reads in the
	 * answer.
	 * 
	 * @param buf
	 *            prepated data buffer
	 * @param first
	 *            index of data first to send
	 * @param max
	 *            count of bytes to send
	 * @param rxBuf
	 *            receving buffer for device answer
	 * @param rxFirst
	 *            index of rx_buffer for ber byte store
	 * @param rxMax
	 *            max count of byte to receiv
	 * @param rxTimeout
	 *            timeout while receiving data from device
	 * 
	 * @return received bytes
	 * 
	 * @throws JposException
	 */
	public abstract int writeRead(final byte[] buf, int first, int max,
			final byte[] rxBuf, int rxFirst, int rxMax, int rxTimeout)
			throws JposException;


	/**
	 * Gets the OSServiceConfiguration instance which owns the
	 * JavaPOS-Configuration for this device.
	 * 
	 * The instance of this class can be retrieved buy the
	 * OSServiceConfiguration() constructor. <code>
	 * String serviceInstanceName = getDeviceServiceDescription().IRetailDevice.Service;
	 * OSServiceConfiguration osService = new OSServiceConfiguration(serviceInstanceName);
	 * </code>
	 * 
	 * @return the service configuration of this device
	 */
	public abstract OSServiceConfiguration getOSServiceConfiguration();


	public abstract String getDescription( int descIndex);

  public abstract void flush( int destination) throws JposException;


	/**
	 * Creates an instance of the IRetailDevice implementation configured for
	 * a JavaPOS device.
	 * 
	 * The configuration "service.&lt;epName&gt;" is read and its entry
	 * <i>dcalClass</i> is evaluated. It has the form <code>
	 * 			dcalClass=&lt;implementing class&gt;[,&lt;parameter&gt;]
	 * </code> The implementing class is loaded and its constructor
	 * (String, OSServiceConfiguration) is called with the parameter (empty if
	 * not given) and the service configuration.
	 * 
	 * @param epName  JavaPOS configuration name of device instance
	 * @return instance of IRetailDevice 
	 * @throws JposException
	 */
	public static IRetailDevice createInstance(final String epName) throws JposException {
  	OSServiceConfiguration servCfg = null;
    try {
      // The configuration key is "service." followed by epName. Any failure to build it is
      // reported as JPOS_E_NOSERVICE, and the cause is dropped.
      servCfg = new com.wn.retail.jpos113.OSServiceConfiguration("service."+epName);
    } catch (Exception ex) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: can't get JavaPOS property file entry " + epName);
    }

    // A missing dcalClass entry is reported with the same error code as a missing service entry.
    String className = servCfg.getValue("dcalClass");
    if ( null == className )
  		throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: can't get JavaPOS property file entry " + "dcalClass");


    String classType = "";
    String instanceName = "";
    // check for a parameter for constructor
    int parIndex = className.indexOf(',');
    // Only the first comma splits the entry, and both halves are trimmed. The text before it names
    // the class to load, and the rest is passed as the String constructor argument, later commas
    // included. For example, "a.b.C, X,Y" loads "a.b.C" and passes "X,Y". Without a comma, the
    // empty string is passed.
    if ( parIndex >= 0) {
        classType = className.substring(parIndex + 1).trim();
        instanceName = className.substring(0, parIndex).trim();
    } else {
      instanceName = className.trim();
    }

  	Class deviceClass = null;
  	
  	// get the class for the device
  	try {
  		// Class.forName resolves the name with the class loader that defined IRetailDevice, so the
  		// device class must be visible to it.
  		deviceClass = Class.forName(instanceName);
  	}
  	catch ( ClassNotFoundException e ) {
  		throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: cannot find class " + instanceName);
  	}
  	
  	Constructor deviceConstructor = null;

  	// get the constructor (String, OSServiceConfiguration)
  	Class[] deviceConstructorParameters = new Class[2];
  	try {
  		deviceConstructorParameters[0] = String.class;
  		deviceConstructorParameters[1] = OSServiceConfiguration.class;
  	} catch ( Exception ex ) {
  		throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: class " + instanceName + ", cannot create data for constructor");
  	}

  	try {
  		// getConstructor finds only public constructors whose parameter types are exactly (String,
  		// OSServiceConfiguration).
  		deviceConstructor = deviceClass.getConstructor(deviceConstructorParameters);
  	}
  	catch ( NoSuchMethodException e ) {
  			throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: class " + instanceName + " has no constructor (String, OSServiceConfiguration)");
  	}
  	catch ( SecurityException e ) {
  		throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: class " + instanceName + " no constructor (String, OSServiceConfiguration), security problems");
  	}
  	
  	// create instance
  	IRetailDevice retailDeviceInstance = null;
  	try {
  		// call the constructor (String, OSServiceConfiguration)
  		Object[] deviceConstructorArguments = new Object[2];
  		deviceConstructorArguments[0] = classType;
  		deviceConstructorArguments[1] = servCfg;

  		// If the loaded class is not an IRetailDevice, the cast throws ClassCastException. The
  		// generic catch below turns that into JPOS_E_NOSERVICE.
  		retailDeviceInstance = (IRetailDevice)deviceConstructor.newInstance(deviceConstructorArguments);
  	}
  	catch ( InvocationTargetException ex ) {
  		// check if target exception was JposException
  		if ( ex.getTargetException() instanceof JposException ) {
  			// A JposException thrown by the device constructor keeps its error code, and only its
  			// message gets a prefix. Any other exception is printed and reported as
  			// JPOS_E_NOSERVICE.
  			throw new JposException(((JposException)ex.getTargetException()).getErrorCode(), "IRetailDevice: class " + instanceName + " throws exception:" + ex.getTargetException().getMessage());
  		}
  		else {
  			ex.getTargetException().printStackTrace();
  			throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: class " + instanceName + " throws unknown exception:see stacktrace");
  		}
  	}
  	catch ( Exception ex ) {
  		// This catch covers the remaining reflective failures, such as an abstract class, an
  		// inaccessible constructor or the failed cast above.
  		throw new JposException(JposConst.JPOS_E_NOSERVICE, "IRetailDevice: cannot instanciate and call  <init>(String, OSServiceConfiguration) for class " + instanceName);
  	}

  	return retailDeviceInstance;
  }

  /**
   * By default this reports 0, which JavaPOS defines as JPOS_PR_NONE. Subclasses that support
   * power reporting override it.
   */
  public int getCapPowerReporting() throws JposException { return 0; }

  /**
   * By default every request is silently ignored, whatever request and pObject hold.
   */
  public void ioControl( String request, Object pObject) throws JposException {
  }
}
