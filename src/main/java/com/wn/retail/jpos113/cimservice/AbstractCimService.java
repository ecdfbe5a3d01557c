package com.wn.retail.jpos113.cimservice;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jpos.JposConst;
import jpos.JposException;

public abstract class AbstractCimService {

	public final static String SVN_REVISION = "$Revision: 8451 $";
	public final static String SVN_DATE     = "$LastChangedDate:: 2012-03-23 18:38:39#$";

	/**
	 * Read once at class load from the system property, e.g. -DWNJavaPOS.cimservice.debug=true.
	 */
	protected static boolean debug = Boolean.getBoolean("WNJavaPOS.cimservice.debug");

	/**
    Generic method to instantiate any extensions (plugin's) to the generic CIM service. If no plugin is configured,
    the dummy CIM service which does nothing is used.

    The plugin class is taken from the entry "CIMServiceClass" of the device configuration. If no such entry exists,
    the CIM adapter is not enabled or "getDMIInfo" is set to "off", the dummy service is returned.
	 */
	public static final AbstractCimService instanciateCIMServiceClass(JavaCIMAdapter jcim, WNLogger logger, String jposDeviceConfigName, IRetailDevice dcal) throws JposException{
        AbstractCimService cimm = null;
        boolean returnDummy = false;
        
        debugMsg("AbstractCimService.instanciateCIMServiceClass() called");
        if (logger != null) logger.debug("AbstractCimService.instanciateCIMServiceClass() called.");

        // sanity
        if (logger == null || jcim == null || dcal==null || jposDeviceConfigName == null || jposDeviceConfigName.length() < 1) {
            traceAndThrowJposException(logger, new JposException(JposConst.JPOS_E_ILLEGAL, "AbstractCimService.instanciateCIMServiceClass(): received illegal parameter"));
        }

        OSServiceConfiguration serviceConfiguration=null;
        String className = null;
        String getDMIInfo = null;

		// Any failure reading the configuration is reported as JPOS_E_ILLEGAL.
		try{
			serviceConfiguration = new OSServiceConfiguration(jposDeviceConfigName);
            
        	className = serviceConfiguration.getValue("CIMServiceClass");
        	getDMIInfo = serviceConfiguration.getValue( "getDMIInfo" );
		}
		catch(Exception e){
            traceAndThrowJposException(logger, new JposException(JposConst.JPOS_E_ILLEGAL, "AbstractCimService.instanciateCIMServiceClass(): can't get JavaPOS property file entry " + jposDeviceConfigName));
		}

        // All three checks are evaluated and any one of them selects the dummy. An absent
        // getDMIInfo does not disable the service, and only the exact, case-sensitive text "off"
        // does.
        if (className == null){
        	debugMsg("AbstractCimService: config key 'CIMServiceClass' not found, returning dummy");
            returnDummy = true;
        }
		if(! jcim.getEnabled() ){
			debugMsg("AbstractCimService: CIM Adapter not enabled, returning dummy");
			returnDummy = true;
		}
		// getDMIInfo set to "off" disables the CIM service
		if ( getDMIInfo!=null && getDMIInfo.compareTo("off")==0 ){
			debugMsg("AbstractCimService: config key 'getDMIInfo' not found, returning dummy");
			returnDummy = true;
		}
		if( returnDummy ){
			cimm = new CIMServiceDummy();
			// The dummy's setParameter dereferences the logger, which the sanity check above
			// guarantees is non-null.
			cimm.setParameter(null, logger, null, null);	// CIMServiceDummy only uses the logger, so the other parameters may be null
	        return cimm;
		}

		// now instantiate the class (or at least try it)
    	className = className.trim();
        Class cls=null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e1) {
            traceAndThrowJposException(logger, new JposException(JposConst.JPOS_E_ILLEGAL, "AbstractCimService.instanciateCIMServiceClass(): cannot find class " + className + "in CLASSPATH"));
        }
        Constructor constructor = null;
        try {
            // The plugin must have a public no-argument constructor, because getConstructor finds
            // public constructors only.
            constructor = cls.getConstructor(new Class[0]);
        } catch (NoSuchMethodException e11) {
            traceAndThrowJposException(logger, new JposException(JposConst.JPOS_E_NOSERVICE, "AbstractCimService.instanciateCIMServiceClass(): desired constructor not found in class " + className ));
        } catch (SecurityException e12) {
            traceAndThrowJposException(logger, new JposException(JposConst.JPOS_E_NOSERVICE, "AbstractCimService.instanciateCIMServiceClass(): desired constructor not found in class " + className + "(security problems)"));
        }
        try {
            // A class that is not an AbstractCimService fails the cast here. A JposException
            // thrown directly by setParameter is also caught by the generic catch below, so both
            // become JPOS_E_NOSERVICE and the plugin's own error code is lost.
            cimm = (AbstractCimService)constructor.newInstance(new Object[0]);
            cimm.setParameter(jcim, logger, serviceConfiguration, dcal);
        }catch(java.lang.reflect.InvocationTargetException ite){
        	// Only exceptions thrown inside the constructor arrive wrapped here. A JposException
        	// keeps its error code. Anything else gets its stack trace printed and becomes
        	// JPOS_E_NOSERVICE.
        	if( ite.getTargetException() instanceof JposException ){
        		traceAndThrowJposException(logger, new JposException(((JposException)(ite.getTargetException())).getErrorCode(), "AbstractCimService.instanciateCIMServiceClass(): class " + className + " throws exception: " + ite.getTargetException().getMessage()) );
        	}
        	else{
            	ite.getTargetException().printStackTrace();
        		traceAndThrowJposException(logger, new JposException(JposConst.JPOS_E_NOSERVICE, "AbstractCimService.instanciateCIMServiceClass(): class " + className + " throws unknown exception, see stacktrace") );
        	}
		}
        catch (Exception e) {
              traceAndThrowJposException(logger, new JposException(JposConst.JPOS_E_NOSERVICE, "AbstractCimService.instanciateCIMServiceClass(): cannot instanciate and call constructor for class " + className ));
        }

        return cimm;
    }



	/**
	    Method to hand over the objects the CIM plugin works with. In order to discover what is available you can call
	    JavaCIMAdapter#getInventoryData() to see the list of keys and values. Additionally JavaCIMAdapter#getMonitoringEntries()
	    can be used to get monitoring events that might be reported.


	    @param jcim JavaCIMAdapter to store gathered data
	    @param logger WNLogger to store device internal information
	    @param regEntries OSServiceConfiguration of the current device (for missing information)
        @param dcal IRetailDevice which is used to talk to the device
	*/
	public abstract void setParameter(JavaCIMAdapter jcim, WNLogger logger, OSServiceConfiguration regEntries, IRetailDevice dcal) throws JposException;

    

    /** 
        Method to start inventory data collection concurrently to device I/O. For information about what is available and what
        will be done with it refer to the method setParameter() which will be called by the CIM framework for transferring the
        necessary objects/information for your CIM plugin.


        @param maxTime Maximum time allowed in concurrent execution. After this time has elapsed, the thread code must terminate.
        @exception JposException to signal a problem during processing
    */
    public abstract void getInventoryData(int maxTime) throws JposException;    


    /**
        Method to reset internal data of the CIM service extension.
    */
    public abstract void resetInventoryData();


    /**
        Method to remove any useless data from the input array. This has to be done before any decoding is made. The input data must
        not be changed at all. If no data should be removed from the input data then the input variable may be returned directly.
        In case of filtered data the method has to create a new byte array, copy the remaining data to it and return the new array.
    */
    public abstract byte[] filterInventoryData(byte[] data, int offset, int len);


    protected static void debugMsg( String text ){
        if(debug)System.out.println(text);
    }


    /**
     * Always throws. Callers rely on that, so no code after a call runs with invalid state. The
     * logger is checked because the sanity test also reports a null logger through here.
     */
    private static void traceAndThrowJposException(WNLogger logger, JposException e)throws JposException{
        if(debug)System.out.println(e.getMessage());
        if (logger != null) logger.error(e.getMessage());
        throw e;
    }

    
    private static class CIMServiceDummy extends AbstractCimService{
    
        public CIMServiceDummy(){
        	debugMsg("CIMServiceDummy: constructor called.");
        }
        public void setParameter(JavaCIMAdapter jcim, WNLogger logger, OSServiceConfiguration regEntries, IRetailDevice dcal){
        	debugMsg("CIMServiceDummy: setParameter() called.");
        	logger.debug("CIMServiceDummy: setParameter() called.");
        }
        public void getInventoryData(int maxTime){
        	debugMsg("CIMServiceDummy: getInventoryData() called.");
        }
        public void resetInventoryData(){
        	debugMsg("CIMServiceDummy: resetInventoryData() called.");
        }
        public byte[] filterInventoryData(byte[] data, int offset, int len){
        	debugMsg("CIMServiceDummy: filterInventoryData() called.");
        	// Returns the input array itself when len covers it whole. Otherwise it returns a copy
        	// of the first len bytes from index 0, and no bytes are removed.
        	if( data.length == len )return data;
        	
        	byte[] tmp = new byte[len];
        	System.arraycopy(data,0, tmp,0, len);
        	return tmp;
        }
    }
}
