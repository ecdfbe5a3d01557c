package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;

/**
 * RetailDevice implemenation which is a wrapper around an RetailDevice implemenation
 * where logging is inserted.
 * 
 * Each JavaPOS method call is forwarded to the wrapped RD implementation,
 * but before a message with entry and leave is logged.
 * In case of an exception, an error message is logged.
 * 
 * <pre>
 * <b> Log levels used</b>
 * debug:   .claim ..enable...
 * trace: .read..write..
 * </pre>
 */
public class TraceRetailDevice extends IRetailDevice implements DCALEventListener
{
   /** SVN revision number: {@value} */
   public static final String SVN_REVISION = "$Revision: 8158 $";

   /** SVN last change date: {@value} */
   public static final String SVN_DATE     = "$LastChangedDate:: 2012-02-17 08:02:55#$";

/**
 * Prefix of every error log line written when a wrapped call throws.
 */
static private String nameRetailDeviceException = "JposException of DCAL: ";

// Logger for this device
private WNLogger logger = null;

/** The wrapped RetailDevice implementation. */
private IRetailDevice dcal = null;

/**
 * Only ONE DCALEventListener is supported.
 */
private DCALEventListener RDEListener = null;

/**
 * Creates the RetailDevice for the given JavaPOS device. If DEBUG logging is enabled for it,
 * the device created by {@link IRetailDevice#createInstance(String)} is wrapped into a TraceRetailDevice.
 * 
 * @param jposDeviceConfigName non-null JavaPOS device name for which this RetailDevice is created
 * @param DStraceModuleName not used
 * @throws JposException if creation of created RetailDevice fails
 */
static public IRetailDevice instanciateRetailDevice( String jposDeviceConfigName, String DStraceModuleName)
	throws JposException
{
	// The logger name is the device name plus ".DCAL". For example, "POSPrinter1" gives
	// "POSPrinter1.DCAL".
	String loggerName = String.format("%s.DCAL", jposDeviceConfigName);
	WNLogger logger = WNLibLoggerFactory.getLogger(loggerName);

	// The DEBUG level is checked once, at creation. Enabling DEBUG later does not wrap a device
	// that was already created.
	if(  ! logger.isDebugEnabled())
	{
		// without DEBUG logging the DCAL implementation is returned unwrapped
		return IRetailDevice.createInstance(jposDeviceConfigName);
	}
	
	logger.debug("going  to wrap new TraceRetailDevice(jposDeviceConfigName='%s', loggerName='%s') around DCAL implementation",
		new Object[]{ jposDeviceConfigName, loggerName });

	return new TraceRetailDevice(logger, jposDeviceConfigName);
}

   /**
    * This Constructor creates the wrapped RD implementation.
    * 
    * @param logger logger used for the trace output
    * @param jposDeviceConfigName non-null JavaPOS device name for which this RetailDevice is created
    * @throws JposException if creation of created RetailDevice fails
    */
   private TraceRetailDevice( WNLogger logger, String jposDeviceConfigName)
   	throws JposException
   {
   	this.logger = logger;
      try
      {
      	// If creation fails, the exception is logged and rethrown unchanged, so no wrapper exists.
      	dcal = IRetailDevice.createInstance(jposDeviceConfigName);
      }
	   catch (JposException e)
	   {
	   	if( logger.isErrorEnabled())
	   	{
	   		if (e instanceof JposException )
				logger.error("%s%s", new Object[]{ nameRetailDeviceException , TraceRetailDevice.getJposExceptionErrorText(e) });
	   	}
	      throw e;
	   }
      
   	logger.debug("constructor returns");
   }

   /* IRetailDevice methods: these calls are logged before they are forwarded to the wrapped DCAL implementation */
	@Override
	public int getCapPowerReporting() throws JposException {
	   // Every forwarding method follows this pattern: log the call, forward it, and on
	   // JposException log the error name and rethrow the same exception, then log the result.
	   logger.debug("getCapPowerReporting() called.");
	   int ret;
	   
	   try
	   {
			ret = dcal.getCapPowerReporting();
		}
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}
	   
	   logger.debug("getCapPowerReporting() returns %d", ret );
	   return ret;
	}

	@Override
	public void ioControl(String commandName, Object param)
	   throws JposException
	{
	   logger.debug("ioControl(commandName=%s) called.", commandName );
	   try
	   {
	   	dcal.ioControl( commandName, param);
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}
	   
	   logger.debug("ioControl() returns" );
	}

	@Override
	public void claim() throws JposException
	{
	   logger.debug("claim() called.");
	   try
	   {
	   	dcal.claim();
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}
	   logger.debug("claim returns" );	
	}

	@Override
	public void claim(int timeout) throws JposException
	{
	   logger.debug("claim(timeout=%d) called.", timeout ); 
	   try
	   {
	   	dcal.claim(timeout);
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}	   
	   logger.debug("claim returns" );	
	}

	@Override
	public void enable() throws JposException
	{
	   logger.debug("enable() called.");
	   try
	   {
	   	dcal.enable();
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}	   
		logger.debug("enable() returns" );
	}

	@Override
	public void disable() throws JposException
	{
		logger.debug("disable() called.");
	   try
	   {
	  	 dcal.disable();
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}	
		logger.debug("disable() returns" );
	}

	@Override
	public void release() throws JposException
	{
		logger.debug("release() called.");
	   try
	   {
	  	 dcal.release();
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}		
		logger.debug("release() returns" );
	}

	@Override
	public void close() throws JposException
	{
		logger.debug("close() called.");
	   try
	   {
	  	 dcal.close();
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}		
		logger.debug("close() returns" );
	}

	@Override
	public void addEventListener(DCALEventListener l) throws JposException
	{
		logger.debug("addEventListener(l="+l+") called.");
		
		// Only one listener is allowed. A second add fails with JPOS_E_ILLEGAL before the wrapped
		// device is touched.
		if( RDEListener != null)
		{
			logger.error("only one Listener allowed.");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "TraceRetailDevice:too many listener:"+"only one listener allowed.");
		}
		
	   try
	   {
	  	 // This object registers itself, not l, so every event passes through the logging
	  	 // callbacks below. RDEListener is set only after registration succeeds.
	  	 dcal.addEventListener(this);
	  	 RDEListener = l;
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}		
		logger.debug("addEventListener() returns" );
	}

	@Override
	public void removeEventListener(DCALEventListener l)
	{
		logger.debug("removeEventListener(l="+l+") called.");
		// Always unregisters this object and clears the listener, whatever l is passed.
		dcal.removeEventListener(this);
  	 RDEListener = null;
		logger.debug("removeEventListener() returns" );
	}

	@Override
	public boolean write(byte[] data, int offset, int bytes, int timeout)
		throws JposException
	{
	   boolean bret = false;
	   
	   // Payload bytes are logged only at TRACE, both as hex and as printable text. DEBUG logs
	   // only offsets and sizes.
	   if( logger.isTraceEnabled())
	   {
	   	logger.trace("write(data='%s', offset=%d, bytes=%d, timeout=%d) called; data='%s'",
	   		new Object[]{ Byte2String(data, offset, bytes), offset, bytes, timeout , transformFromByteArray(data, offset, bytes) });
	   } else
	   {
	   	logger.debug("write(data=<enable TRACE for data>, offset=%d, bytes=%d, timeout=%d) called", 
	   			new Object[]{ offset, bytes, timeout });
	   }
	   	
	   try
	   {
	  	 bret = dcal.write(data, offset, bytes, timeout);
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}		
		logger.debug("write() has read %b bytes", bret );
		return bret;
	}

	@Override
	public int read(byte[] buffer, int offset, int maxBytes, int timeout)
		throws JposException
	{
	   int iret = 0;
	   
	   logger.debug("read(buffer, offset=%d, maxBytes=%d, timeout=%d) called.", new Object[]{ offset, maxBytes, timeout });
	   try
	   {
	  	 iret = dcal.read(buffer, offset, maxBytes, timeout);
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}		
		if( logger.isTraceEnabled())
	   {
	   	// Logs the iret bytes actually received, starting at offset.
	   	logger.trace("read(buffer= '%s') returns %d", new Object[]{ Byte2String(buffer, offset, iret), iret });
	   } else
	   {
	   	logger.trace("read() returns %d",  iret);
	   }
		return iret;
	}

	@Override
	public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout)
		throws JposException
	{
	   int iret = 0;
	   
	   if( logger.isTraceEnabled())
	   {
	   	logger.trace("writeRead(data='%s', dataOffset=%d, bytes=%d, buffer, bufferOffset=%d, maxBytes=%d, timeout=%d) called.",
	   		new Object[]{ Byte2String(data, dataOffset, bytes), dataOffset, bytes, bufferOffset, maxBytes, timeout });
	   } else
	   {
			logger.debug("writeRead(data=<enable TRACE for data>, dataOffset=%d, bytes=%d, buffer, bufferOffset=%d, maxBytes=%d, timeout=%d) called.",
				new Object[]{ dataOffset, bytes, bufferOffset, maxBytes, timeout });
	   }

	   try
	   {
	  	 iret = dcal.writeRead(data, dataOffset, bytes, buffer, bufferOffset, maxBytes, timeout);
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}		
		// As in write(), the received data appear in the log only at TRACE.
		if( logger.isTraceEnabled())
		{
		   logger.trace("writeRead(buffer= '%s') returns %d", new Object[]{ Byte2String(buffer, bufferOffset, iret), iret });
		} else
		{
		   logger.debug("writeRead() returns %d", iret );
		}

		return iret;
	}

	@Override
	public void flush(int timeout) throws JposException
	{
	   logger.debug("flush(%d) called.", timeout  );
	   try
	   {
	  	 dcal.flush(timeout);
	   }
		catch (JposException e)
		{
			logger.error("%s%s", new Object[]{ nameRetailDeviceException, TraceRetailDevice.getJposExceptionErrorText(e) });
			throw e;
		}	
		logger.debug("flush() returns"); 

	}

	@Override
	public String getDescription(int idx)
	{
		logger.debug( "getDescription(idx=%d) called.", idx);
		String s = dcal.getDescription(idx);
		logger.debug( "getDescription() returns\"%s\"", s);
		return s;
	}

	@Override
	public OSServiceConfiguration getOSServiceConfiguration()
	{
		// Forwarded without logging.
		return dcal.getOSServiceConfiguration();
	}

	@Override
	public boolean isOpened() {
	   logger.debug("isOpened() called.");
	   boolean v = dcal.isOpened();
		logger.debug("returns %b", v); 
		return v;
	}

	@Override
	public boolean isClaimed() {
	   logger.debug("isClaimed() called.");
	   boolean v = dcal.isClaimed();
		logger.debug("returns %b", v); 
		return v;
	}

	@Override
	public boolean isEnabled() {
		logger.debug("isEnabled() called.");
		boolean v = dcal.isEnabled();
		logger.debug("returns %b", v); 
		return v;
	}

   /**
    * Called when input data are available on the DCAL's device.
    * Logs the data and forwards the event to the registered listener.
    *
    * @param data Data and maybe status from device, typically printer,
    * @param len Length of data in the byte[]
    */
   // from interface DCALEventListener
   public void inputAvailable( byte[]data, int len)
   {
		// The hex dump is built only when TRACE is on. For example, bytes 0x1B and 0x05 give " 1b
		// 05".
		if( logger.isTraceEnabled())
		{
         StringBuffer SB = new StringBuffer();

	   	for(int i = 0 ; i < len; i++)
			{
				String s = Integer.toHexString(data[i]& 0xff);
				SB.append(" ");
				if( s.length() == 1)
					SB.append("0");
				SB.append(s);
			}

         logger.trace("EVENT:inputAvailable(byte=["+SB+"], len="+len+")" );
		}

	   // Events reach this object through the registration made in addEventListener, and each is
	   // passed on to the single listener.
	   RDEListener.inputAvailable(data, len);

	   logger.debug("EVENT:inputAvailable returns");
   }


   /**
    * Called when an error occurs on the DCAL's device.
    * Logs the event and forwards it to the registered listener.
    *
    * @param errorCode from JPOS
    * @param errorCodeExtended from JPOS
    * @param errorText from the error
    */
   public void errorOccurred( int errorCode, int errorCodeExtended, String errorText )
   {
	   logger.debug("EVENT:errorOccurred( e=%d, extended=0x%s, Message='%s')", new Object[]{ errorCode, Integer.toHexString(errorCodeExtended), errorText });
	   RDEListener.errorOccurred(errorCode, errorCodeExtended, errorText);
	   logger.debug("EVENT:errorOccurred returns");
   }

   /**
    * Called when a status update arrives from the device.
    * Logs the event and forwards it to the registered listener.
    *
    * @param status according to JPOS spec: either specific to the DeviceClass, UPOS_POWER_STATUS or UPOS_PRT_CHG_FORM.
    */
   public void statusUpdateOccurred( int status)
   {
	   logger.debug( "EVENT:statusUpdateOccurred( status=%d')", status);
	   RDEListener.statusUpdateOccurred( status);
	   logger.debug("EVENT:statusUpdateOccurred returns");
   }

   /**
    * Get text from JavaPOS error code.
    * @param e JposException
    * @return name of the error code of e
    */
   public static String getJposExceptionErrorText(JposException e)
   {
		// Maps the error code to its JposConst name. The extended error code is not included. Any
		// other code gives "??unknown JavaPOS error".
		String errorText = "";

		switch ( e.getErrorCode() ) 
		{
			case JposConst.JPOS_E_CLOSED: errorText =  "JPOS_E_CLOSED";
				break;
			case JposConst.JPOS_E_CLAIMED: errorText =  "JPOS_E_CLAIMED";
				break;
			case JposConst.JPOS_E_NOTCLAIMED: errorText =  "JPOS_E_NOTCLAIMED";
				break;
			case JposConst.JPOS_E_NOSERVICE: errorText =  "JPOS_E_NOSERVICE";
				break;
			case JposConst.JPOS_E_DISABLED: errorText =  "JPOS_E_DISABLED";
				break;
			case JposConst.JPOS_E_ILLEGAL: errorText =  "JPOS_E_ILLEGAL";
				break;
			case JposConst.JPOS_E_NOHARDWARE: errorText =  "JPOS_E_NOHARDWARE";
				break;
			case JposConst.JPOS_E_OFFLINE: errorText =  "JPOS_E_OFFLINE";
				break;
			case JposConst.JPOS_E_NOEXIST: errorText =  "JPOS_E_NOEXIST";
				break;
			case JposConst.JPOS_E_EXISTS: errorText =  "JPOS_E_EXISTS";
				break;
			case JposConst.JPOS_E_FAILURE: errorText =  "JPOS_E_FAILURE";
				break;
			case JposConst.JPOS_E_TIMEOUT: errorText =  "JPOS_E_TIMEOUT";
				break;
			case JposConst.JPOS_E_BUSY: errorText =  "JPOS_E_BUSY";
				break;
			case JposConst.JPOS_E_EXTENDED: errorText =  "JPOS_E_EXTENDED";
				break;
			default: errorText =  "??unknown JavaPOS error";
		}
		return errorText;
   }

	/**
	 * Byte2String clears this buffer on each call and returns a new String built from it.
	 */
	private static StringBuffer SB = new StringBuffer(100);	// Shared for efficiency

	static String Byte2String( byte b[], int offset, int len )
	{
		if( SB == null)
			return ("??");

		SB.setLength(0);
		for( int i0=0; i0<len; i0++ ) 
		{
			// Pads with zeros and keeps the last two characters. For example, 0x5 becomes "00005",
			// which gives " x05".
			String S = "0000" + Integer.toHexString( b[i0+offset] & 0xFF );
			SB.append( " x" + S.substring( S.length()-2 ) );
		}
		return SB.toString();
	}

	/**
	 * Same rendering as TCPComm.transformFromByteArray: bytes up to 0x20 and negative bytes appear
	 * as \xNN.
	 */
	static protected String transformFromByteArray( byte[] b, int offset, int len)
	{
		StringBuffer sb = new StringBuffer();
		if(b == null)
			return "<null>";
		for(int i=offset;i<offset+len;i++)
		{
			if( b[i] > 0x20 )
				sb.append((char)b[i]);
			else
			{
				sb.append("\\x");
				String s = Integer.toHexString(b[i] & 0xff);
				if( s.length() == 1)
					sb.append("0");
				sb.append(s);
			}
		}
		return sb.toString();
	}

/**
 * Calls made on the returned device bypass all logging done here.
 */
public IRetailDevice getWrappedDcal() {
	return dcal;
}
}
