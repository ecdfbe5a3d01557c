package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScannerService113;

/**
 * Base class for {@link ScannerService113} device services.
 * Classes that inherit from this class should implement the ADSBase0113Scanner#do...() methods.
 */
public abstract class ADSBase0113Scanner extends ADSBase0113 implements ScannerService113
{
	/** 
	 * SVN revision of this class.
	 */
	public static final String SVN_REVISION = "$Revision: 2334 $";

	/** 
	 * SVN check-in date of this class.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";
	
	/**
	 * Flag, which indicates whether the next enabling of the device after open is the first one.
	 * Reset to <code>true</code> on close.
	 */
	private boolean isFirstEnableAfterOpen = true;	
	
//======================================================================================================================
//	protected section (visible only for inheriting classes)
//  - in alphabetical order -
//======================================================================================================================
	/**
	 * Forwarding method. Checks if runtime-external (network and/or hardware) related health states exists.
	 * 
	 */
	protected final String specificCheckHealthExternal()
	throws JposException
	{
		// Final, so subclasses cannot replace this step. They supply doCheckHealthExternal, and
		// its string is returned unchanged.
		return doCheckHealthExternal();
	}
	
	/**
	 * Forwarding method. Checks if device has some health states can be easily solved by the customer.
	 * 
	 */
	protected final String specificCheckHealthInteractive()
	throws JposException
	{
		// The result of doCheckHealthInteractive passes through untouched, and any JposException
		// it throws reaches the caller unchanged.
		return doCheckHealthInteractive();
	}
	
	/**
	 * Forwarding method. Checks if runtime-internal (firmware and/or software) related health states exist.
	 * 
	 */
	protected final String specificCheckHealthInternal()
	throws JposException
	{
		// The internal check is forwarded as is. No default text is substituted here when the
		// subclass returns nothing useful.
		return doCheckHealthInternal();
	}
	
	/**
	 * Forwarding method to {@link #doClaim(int)}.
	 * 
	 */
	protected final void specificClaim(int timeout)
	throws JposException
	{
		// The timeout is passed through unchecked, so the subclass must enforce the 0, positive
		// and -1 rules described on doClaim.
		doClaim(timeout);
	}
	
	/**
	 * Forwarding method. Empty - not applicable.
	 * 
	 */
	protected final void specificClearInput()
	throws JposException
	{
		// This succeeds without doing anything, so clearInput never fails at this layer, unlike
		// clearOutput below.
		;
	}
	
	/**
	 * Forwarding method. Empty - not applicable.
	 * 
	 */
	protected final void specificClearInputProperties()
	throws JposException
	{
		// Also a silent no-op; no input property is reset here.
		;
	}
	
	/**
	 * Forwarding method. Always throws an exception - not applicable.
	 * 
	 */
	protected final void specificClearOutput() 
	throws JposException
	{
		// Rejected in every device state, so clearOutput never reports success for this category.
		throw new JposException( JposConst.JPOS_E_ILLEGAL
								, "clearOutput(): is not supported by device category Scanner"
							   );
	}

	/**
	 * Forwarding method. Closes the physical device.
	 * 
	 */
	protected final void specificClose() 
	throws JposException
	{
		// the next enabling after a new open is the first one again
		isFirstEnableAfterOpen = true;

		// The flag is reset before doClose runs, so it is back to true even when doClose throws.
		doClose();
	}

	/**
	 * Forwarding method to {@link #doCompareFirmwareVersion(String, int[])}.
	 * 
	 */
	protected final void specificCompareFirmwareVersion(String firmwareFileName, int[] result) 
	throws JposException
	{
		// The result array goes to the subclass as given. This layer neither allocates it nor
		// checks its length.
		doCompareFirmwareVersion(firmwareFileName, result);
	}

	/**
	 * Forwarding method to {@link #doDirectIO(int, int[], Object)}.
	 * 
	 */
	protected final void specificDirectIO(int command, int[] data, Object object)
	throws JposException
	{
		// Command, data and object pass straight through; no command number is filtered at this
		// layer.
		doDirectIO(command, data, object);
	}

	/**
	 * Returns the String, &quot;JavaPOS_Scanner&quot;.
	 */
	protected final String specificGetCIMGroupName()
	{
		// Fixed for every subclass, since the method is final.
		return "JavaPOS_Scanner";
	}
	
	/**
	 * Forwarding method, executed if base service interface method {@link #getCapCompareFirmwareVersion()} gets called. Returns the capability. 
	 * 
	 */
	protected final boolean specificGetCapCompareFirmwareVersion()
	{
		return doGetCapCompareFirmwareVersion();
	}

	/**
	 * Forwarding method, executed if base service interface method {@link #getCapPowerReporting()} gets called. Returns the capability. 
	 * 
	 */
	protected final int specificGetCapPowerReporting()
	{
		return doGetCapPowerReporting();
	}

	/**
	 * Forwarding method, executed if base service interface method {@link #getCapStatisticsReporting()} gets called. Returns the capability. 
	 * 
	 */
	protected final boolean specificGetCapStatisticsReporting()
	{
		return doGetCapStatisticsReporting();
	}

	/**
	 * Forwarding method, executed if base service interface method {@link #getCapUpdateFirmware()} gets called. Returns the capability. 
	 * 
	 */
	protected final boolean specificGetCapUpdateFirmware()
	{
		return doGetCapUpdateFirmware();
	}

	/**
	 * Forwarding method, executed if base service interface method {@link #getCapUpdateStatistics()} gets called. Returns the capability. 
	 * 
	 */
	protected final boolean specificGetCapUpdateStatistics()
	{
		return doGetCapUpdateStatistics();
	}
	
	/**
	 * Always returns fix value : &quot;AbstractDSBase0113Scanner&quot;.
	 */
	protected final String specificGetClassName()
	{
		// A literal rather than getClass().getName(), so every subclass reports this same value.
		return "AbstractDSBase0113Scanner";
	}
	
	/**
	 * Always returns non- <code>null</code> String value. Returns {@link #SVN_REVISION}.
	 */
	protected final String specificGetClassRevision()
	{
		// Reports this base class's revision constant, not one belonging to the subclass.
		return SVN_REVISION;
	}
	
	/**
	 * Always returns 21, the JavaPOS scanner device category.
	 */
	protected final int specificGetDeviceCategory()
	{
		// Fixed; because the method is final, a subclass cannot report another category.
		return 21;
	}
	
	/**
	 * Forwarding method, executed if base service interface method {@link #getDeviceServiceDescription()} gets called. 
	 * 
	 */
	protected final String specificGetDeviceServiceDescription()
	{
		return doGetDeviceServiceDescription();
	}

	/**
	 * Forwarding method, executed if base service interface method {@link #getDeviceServiceVersion()} gets called. 
	 * 
	 */
	protected final int specificGetDeviceServiceVersion()
	{
		return doGetDeviceServiceVersion();
	}


	/**
	 * Always returns 0 - not supported.
	 * 
	 */
	protected final int specificGetOutputID()
	{
		// Constant 0 in every state; this layer never issues an output ID.
		return 0;
	}


	/**
	 * Forwarding method, executed if base service interface method {@link #getPhysicalDeviceDescription()} gets called. 
	 * 
	 */
	protected final String specificGetPhysicalDeviceDescription()
	{
		return doGetPhysicalDeviceDescription();
	}


	/**
	 * Forwarding method, executed if base service interface method {@link #getPhysicalDeviceName()} gets called. 
	 * 
	 */
	protected final String specificGetPhysicalDeviceName()
	{
		return doGetPhysicalDeviceName();
	}
	
	/**
	 * Forwarding method to {@link #doOpen(String, OSServiceConfiguration)}.
	 * 
	 * @param logicalName logical device name
	 * @param ossc OSServiceConfiguration instance
	 * @throws JposException on fail
	 */
	protected final void specificOpen(String logicalName, OSServiceConfiguration ossc)
	throws JposException
	{
		// Logical name and configuration are forwarded unchanged. Opening does not touch
		// isFirstEnableAfterOpen; only close resets it.
		doOpen(logicalName, ossc);
	}
	
	/**
	 * Forwarding method, executed if base service interface method {@link #release()} gets called. Releases the device. 
	 * 
	 */
	protected final void specificRelease()
	throws JposException
	{
		// Any JposException from doRelease propagates unchanged.
		doRelease();
	}
	
	/**
	 * Forwarding method, executed if base service interface method {@link #resetStatistics(String)} gets called. 
	 * 
	 */
	protected final void specificResetStatistics(String statisticsBuffer)
	throws JposException
	{
		doResetStatistics(statisticsBuffer);
	}

	/**
	 * Forwarding method, executed if base service interface method {@link #retrieveStatistics(String[])} gets called. 
	 * 
	 */
	protected final void specificRetrieveStatistics(String[] statisticsBuffer)
	throws JposException
	{
		// The buffer array is handed to the subclass, which is responsible for filling it.
		doRetrieveStatistics(statisticsBuffer);
	}
	
	/**
	 * Empty - not applicable.
	 * 
	 */
	protected final void specificSetDataEventEnabled(boolean dataEventEnabled)
	throws JposException
	{
		// The value is not stored at this layer, and subclasses cannot hook in because the method
		// is final.
		;
	}
	
	/**
	 * Empty - not applicable.
	 * 
	 */
	protected final void specificSetDeviceEnabled(boolean deviceEnabled)
	throws JposException
	{
		// Enabling and disabling cause no device action at this layer.
		;
	}
	
	/**
	 * Forwarding method, executed if base service interface method {@link #updateFirmware(String)} 
	 * gets called. 
	 * 
	 * @see ADSBase0113d#updateFirmware(String)
	 */
	protected final void specificUpdateFirmware(String firmwareFileName)
	throws JposException
	{
		// The file name is passed on without any existence or null check.
		doUpdateFirmware(firmwareFileName);
	}
	

	/**
	 * Forwarding method, executed if base service interface method {@link #updateStatistics(String)} 
	 * gets called. 
	 * 
	 * @see ADSBase0113d#updateStatistics(String)
	 */
	protected final void specificUpdateStatistics(String statisticsBuffer)
	throws JposException
	{
		doUpdateStatistics(statisticsBuffer);
	}
	
	
	
//======================================================================================================================
//	runtime-environment section
//  - in alphabetical order -
//======================================================================================================================
	/**
	 * Not supported.
	 * 
	 */
	public final boolean getDecodeData()
	throws JposException
	{
		// Always false; setDecodeData does not change it.
		return false;
	}
	
	/**
	 * Not supported.
	 * 
	 */
	public final byte[] getScanData()
	throws JposException
	{
		// Returns null rather than an empty array, so callers must check for null.
		return null;
	}
	
	/**
	 * Not supported.
	 * 
	 */
	public final byte[] getScanDataLabel()
	throws JposException
	{
		// Also null, never an empty array.
		return null;
	}
	
	/**
	 * Not supported.
	 * 
	 */
	public final int getScanDataType()
	throws JposException
	{
		// 0 regardless of any earlier read.
		return 0;
	}
	
	/**
	 * Not supported.
	 * 
	 */
	public final void setDecodeData(boolean decodeData)
	throws JposException
	{
		// The argument is discarded, so getDecodeData keeps returning false.
		;
	}	
	
	/**
	 * Dummy. You may override this to do something when object gets reference count 0.
	 * 
	 * @throws JposException
	 */
	public void deleteInstance()
	throws JposException
	{
		// Not final, unlike most members here. The default neither acts nor throws.
		;
	};
	
//======================================================================================================================
//	protected, final method signatures, not defined in the super class,
//	ADSBase0113 and ADSBase0113d (visible only for inheriting classes)
//  - in alphabetical order -
//======================================================================================================================
	
	/**
	 * Method executed by {@link #specificClaim(int)}.<p> 
	 * Designates the concrete device service as claimed.
	 *  
	 * @param timeout value in milliseconds used in order to define the maximum time 
	 *        after which <code>specificClaim()</code> method must be terminated if no other
	 *        application has claimed the device.<p> 
	 *        Values :<br>
	 *        <li><strong>timeout = 0</strong> specificClaim() must return immediately 
	 *        without waiting.
	 *        <li><strong>timeout > 0</strong> specificClaim() must wait up to 
	 *        passed value of milliseconds for other applications to release the device.
	 *        <li><strong>timeout = -1</strong> specificClaim() must wait forever (i.e. no timeout). 
	 *      
	 * @throws JposException must be thrown if the implementation cannot claim the device. 
	 */
	protected abstract void doClaim(int timeout)
	throws JposException;
	
	/**
	 * Method executed by {@link #specificCheckHealthExternal()}.<p> 
	 * Checks if runtime-external (network and/or hardware) related health states exists. 
	 * 
	 * @return SC_HS_ONLINE or a vendor specific text.
	 */
	protected abstract String doCheckHealthExternal()
	throws JposException;
	
	/**
	 * Method executed by {@link #specificCheckHealthInteractive()}.<p> 
	 * Checks if device has some health states can be easily solved by the customer. 
	 * 	
	 * @throws JposException may be thrown if you have slightest problems to detect this status type.  
	 * 
	 * @return SC_HS_ONLINE or a vendor specific text, when every interactive checking is fine.
	 */
	protected abstract String doCheckHealthInteractive()
	throws JposException;
	
	/**
	 * Method executed by {@link #specificCheckHealthInternal()}.<p> 
	 * Checks if runtime-internal (firmware and/or software) related health states exists. 
	 * 	
	 * @throws JposException may be thrown if you have slightest problems to detect this status type.  
	 * 
	 * @return SC_HS_ONLINE or a vendor specific text.
	 */
	protected abstract String doCheckHealthInternal()
	throws JposException;

	/**
	 * Method executed by {@link #specificClose()}.<p> 
	 * Close the physical device.
	 * 
	 * @throws JposException must be thrown if the implementation cannot close the physical device. 
	 */
	protected abstract void doClose()
	throws JposException;
	
	/**
	 * Method executed by {@link #specificCompareFirmwareVersion(String, int[])}.
	 * <p> 
	 * Compares firmware versions, if supported.
	 * 
	 * @throws JposException If the device cannot access the file
	 * provided or does not support this method.
	 */
	protected abstract void doCompareFirmwareVersion(String firmwareFileName, int[] result)
	throws JposException;
	
	/**
	 * Executed by {@link #specificDirectIO(int, int[], Object)}.
	 * 
	 * @throws JposException
	 */
	protected abstract void doDirectIO(int command, int[] data, Object object)
	throws JposException;
	
	/**
	 * Executed by {@link #specificGetCapCompareFirmwareVersion()}.
	 * @return implementation.
	 */
	protected abstract boolean doGetCapCompareFirmwareVersion();
	
	/**
	 * Executed by {@link #specificGetCapPowerReporting()}.
	 * @return implementation.
	 */
	protected abstract int doGetCapPowerReporting();

	/**
	 * Executed by {@link #specificGetCapStatisticsReporting()}.
	 * @return implementation, e.g. <em>return false;</em>
	 */
	protected abstract boolean doGetCapStatisticsReporting();

	/**
	 * Executed by {@link #specificGetCapUpdateFirmware()}.
	 * @return implementation.
	 */
	protected abstract boolean doGetCapUpdateFirmware();
	
	/**
	 * Executed by {@link #specificGetCapUpdateStatistics()}.
	 * @return implementation, e.g. <em>return false;</em>
	 */
	protected abstract boolean doGetCapUpdateStatistics();
	
	/**
	 * Executed by {@link #specificGetDeviceServiceDescription()}. 
	 * @return the device service description.
	 */
	protected abstract String doGetDeviceServiceDescription();

	/**
	 * Executed by {@link #specificGetDeviceServiceVersion()}. 
	 * @return the device service version.
	 */
	protected abstract int doGetDeviceServiceVersion();
	
	/**
	 * Executed by {@link #specificGetPhysicalDeviceDescription()}. 
	 * @return the physical device description.
	 */
	protected abstract String doGetPhysicalDeviceDescription();
	
	/**
	 * Executed by {@link #specificGetPhysicalDeviceName()}.
	 * @return the physical device name.
	 */
	protected abstract String doGetPhysicalDeviceName();

	/**
	 * Method executed by {@link #specificOpen(String, OSServiceConfiguration)}.
	 * <p> 
	 * Opens the device.
	 * 
	 * @param logicalName 
	 *        logical device name
	 * @param ossc 
	 *        instance of class OSServiceConfiguration.
	 * 
	 * @throws JposException on any error occurred during device opening procedure.
	 *            
	 */
	protected abstract void doOpen(String logicalName, OSServiceConfiguration ossc)
	throws JposException;
	
	/**
	 * Method executed by {@link #specificRelease()}. 
	 * <p> 
	 * Releases service object from the physical device.
	 * 
	 * @throws JposException must be thrown if the implementation cannot release the device. 
	 */
	protected abstract void doRelease()
	throws JposException;

	/**
	 * Executed by {@link #specificResetStatistics(String)}.
	 * 
	 * @throws JposException 
	 */
	protected abstract void doResetStatistics(String statisticsBuffer) 
	throws JposException;
	
	/**
	 * Executed by {@link #specificRetrieveStatistics(String[])}.
	 * 
	 * @throws JposException 
	 */
	protected abstract void doRetrieveStatistics(String[] statisticsBuffer)
	throws JposException;
	

	/**
	 * Method executed by {@link #specificUpdateFirmware(String)}.<p>
	 * Updates the firmware of the device with the given file.
	 * 
	 * @param firmwareFileName 
	 *        Fully qualified path and file name that contains
	 *        the firmware image to load.
	 * 
	 * @throws JposException on failure.
	 */
	protected abstract void doUpdateFirmware(String firmwareFileName) 
	throws JposException;
	
	/**
	 * Executed by {@link #specificUpdateStatistics(String)}.
	 * 
	 * @throws JposException 
	 */
	protected abstract void doUpdateStatistics(String statisticsBuffer)
	throws JposException;
	
}
