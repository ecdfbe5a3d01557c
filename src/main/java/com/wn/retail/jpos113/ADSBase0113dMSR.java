package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;

/**
 * Default MSR behaviour. Unsupported members first check closed, then claimed, then in most cases
 * enabled, and only then throw JPOS_E_ILLEGAL, so a state error always wins over the unsupported
 * error.
 */
public abstract class ADSBase0113dMSR 
extends WNBaseServiceWNLoggerBased {

	/** 
	 * SVN revision of this class.
	 */
	public static final String SVN_REVISION = "$Revision: 20760 $";

	/** 
	 * SVN check-in date of this class.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2015-03-10 10:47:03#$";

	protected ADSBase0113dMSR(String traceProfile, boolean withEventQueue)
	{
		super(traceProfile, withEventQueue);
	}

	protected ADSBase0113dMSR(String traceProfile)
	{
		super(traceProfile);
	}

	/**
	 * This constructor is public, while the other two are protected.
	 */
	public ADSBase0113dMSR(WNLogger wnLogger,
			boolean withEventQueue)
		{
			super(wnLogger, withEventQueue);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// jpos public method section - in JavaPOS-specification order -
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */ 
	public void clearInputProperties()
	throws JposException
	{
		// Only closed and claimed are checked here, not enabled, so a claimed but disabled device
		// reaches JPOS_E_ILLEGAL.
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "clearInputProperties() is not yet supported!");
	} 

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
	throws JposException 
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		// The order decides which code a caller sees when several states are wrong at once. For
		// example, a device that is neither claimed nor enabled gets JPOS_E_NOTCLAIMED.
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capCompareFirmwareVersion is false!");
	}

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void updateFirmware(String firmwareFileName)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capUpdateFirmware is false!");
	}

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void resetStatistics(String statisticsBuffer) 
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
	} 

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void retrieveStatistics(String[] statisticsBuffer)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting is false!");
	} 

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void updateStatistics(String statisticsBuffer)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
	} 
	
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// jpos public property section - in JavaPOS-specification order -
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Not supported. Returns an empty string.
	 */
	public String getCapCardAuthentication()
	throws JposException

	{
		// Empty string rather than null, with no state check.
		return "";
	}

	/**
	 * This property indicates the encryption algorithms for the MSR device.
	 * <p>
	 * This property has no functionality but simply returns 1 (no encryption).
	 * 
	 * @return returns <code>1</code>.
	 *  
	 * @throws JposException Not thrown.
	 */
	public int getCapDataEncryption()
	throws JposException
	{
		// Agrees with getDataEncryptionAlgorithm, which returns the same 1.
		return 1;
	}

	/**
	 * This property indicates the types of authentication supported by the MSR device.
	 * <p>
	 * This property has no functionality but simply returns 0.
	 * 
	 * @return returns <code>0</code>.
	 * 
	 * @throws JposException Not thrown.
	 */	
	public int getCapDeviceAuthentication()
	throws JposException
	{
		// 0 matches authenticateDevice and the related methods, which reject every call.
		return 0;
	}

	/**
	 * This property indicates if the MSR device is capable of changing the format of card data 
	 * depending on whether encryption is enabled or disabled.
	 * <p>
	 * This property has no functionality but simply returns <code>false</code>.
	 * 
	 * @return returns <code>false</code>.
	 * 
	 */	
	public boolean getCapTrackDataMasking()
	throws JposException
	{
		return false;
	}

	/**
	 * This property indicates if the MSR device can write card data and 
	 * which of the tracks can be written.
	 * <p>
	 * This property has no functionality but simply returns 0.
	 * 
	 * @return returns <code>0</code>.
	 * 
	 */	
	public int getCapWritableTracks()
	throws JposException
	{
		// 0 matches setTracksToWrite and writeTracks, which reject every call.
		return 0;
	}
	
	/**
	 * This property contains the additional security information returned 
	 * by the service after an MSR data event if “security information” was contained 
	 * in the input data.
	 * 
	 * @return Returns <code>null</code>.
	 * 
	 */	
	public byte[] getAdditionalSecurityInformation()
	throws JposException
	{
		// Returns null rather than an empty array, in every state.
		return null;
	}
	
	/**
	 * This property is used to retrieve card authentication data from the device 
	 * following a DEVICE_AUTHENTICATED read or write method.
	 * 
	 * @return Returns <code>null</code>.
	 * 
	 */	
	public byte[] getCardAuthenticationData()
	throws JposException
	{
		return null;
	}
	
	/**
	 * This property is used to retrieve the length in bytes of the card 
	 * authentication data available from the device.
	 * 
	 * @return Returns <code>0</code>.
	 * 
	 */	
	public int getCardAuthenticationDataLength()
	throws JposException
	{
		return 0;
	}
	
	/**
	 * This property contains a list, delimited with the | (pipe) character, 
	 * of the properties supported by the device. 
	 * 
	 * @return Returns an empty string.
	 * 
	 */	
	public String getCardPropertyList()
	throws JposException
	{
		// Empty string with no state check, like the two card type getters below.
		return "";
	}
	
	/**
	 * This property is used to identify the type of card, 
	 * based on entries contained in the CardTypeList. 
	 * 
	 * @return Returns an empty string.
	 * 
	 */	
	public String getCardType()
	throws JposException
	{
		return "";
	}
	
	/**
	 * This property contains a list, delimited with the | (pipe) character, 
	 * of card types supported by the device. 
	 * 
	 * @return Returns an empty string.
	 * 
	 */	
	public String getCardTypeList()
	throws JposException
	{
		return "";
	}
	
	
	/**
	 * Device supports decryption/encryption algorithms.
	 * <p>
	 * This property has no functionality but simply returns 1 (no encryption).
	 * 
	 * @return returns <code>1</code>.
	 *  
	 * @throws JposException Not thrown.
	 */
	public int getDataEncryptionAlgorithm()
	throws JposException
	{
		// No state check, unlike getDeviceAuthenticated, so this is readable even on a closed
		// device.
		return 1;
	}

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void setDataEncryptionAlgorithm(int dataEncryptionAlgorithm)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		// Every value is rejected, including the 1 that the getter reports.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The service does not support encryption algorithms!");
	} 

	/**
	 * This property indicates whether device authentication has been 
	 * completed successfully. 
	 * 
	 * @throws JposException or returns <code>false</code>.
	 * 
	 */	
	public boolean getDeviceAuthenticated()
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// False is returned only after all three state checks pass.
		return false;
	}
	
	/**
	 * Not supported, returns 0.
	 */
	public int getDeviceAuthenticationProtocol()
	throws JposException
	{
		return 0;
	}
	
	/**
	 * This property indicates the maximum length of encoded data (full card) supported 
	 * by the device and system software.
	 * 
	 * @throws JposException or returns <code>0</code>.
	 * 
	 */	
	public int getEncodingMaxLength()
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// The same three checks guard the fixed 0.
		return 0;
	}

	/**
	 * If encryption is enabled, it contains the track 1 data returned in a data event.
	 * 
	 * @throws JposException 
	 * 
	 */
	public byte[] getTrack1EncryptedData()
	throws JposException
	{
		// Returns null in every state; each track's length getter returns 0 to match.
		return null;
	}
	
	/**
	 * The length of the encrypted byte array containing the track 1 data.
	 * 
	 * @throws JposException 
	 * 
	 */
	public int getTrack1EncryptedDataLength()
	throws JposException
	{
		return 0;
	}

	/**
	 * If encryption is enabled, it contains the track 2 data returned in a data event.
	 * 
	 * @throws JposException 
	 * 
	 */
	public byte[] getTrack2EncryptedData()
	throws JposException
	{
		return null;
	}

	/**
	 * The length of the encrypted byte array containing the track 2 data.
	 * 
	 * @throws JposException 
	 * 
	 */
	public int getTrack2EncryptedDataLength()
	throws JposException
	{
		return 0;
	}
	
	/**
	 * If encryption is enabled, it contains the track 3 data returned in a data event.
	 * 
	 * @throws JposException 
	 * 
	 */
	public byte[] getTrack3EncryptedData()
	throws JposException
	{
		return null;
	}

	/**
	 * The length of the encrypted byte array containing the track 3 data.
	 * 
	 * @throws JposException 
	 * 
	 */
	public int getTrack3EncryptedDataLength()
	throws JposException
	{
		return 0;
	}
	
	/**
	 * If encryption is enabled, it contains the track 4 data returned in a data event.
	 * 
	 * @throws JposException 
	 * 
	 */
	public byte[] getTrack4EncryptedData()
	throws JposException
	{
		return null;
	}

	/**
	 * The length of the encrypted byte array containing the track 4 data.
	 * 
	 * @throws JposException 
	 * 
	 */
	public int getTrack4EncryptedDataLength()
	throws JposException
	{
		return 0;
	}
	
	/**
	 * Gets data, which describes a specific track to write.
	 * 
	 * @throws JposException 
	 * 
	 */
	public int getTracksToWrite()
	throws JposException
	{
		// 0 agrees with getCapWritableTracks.
		return 0;
	}

	/**
	 * Not supported. Throws {@link JposException} with JPOS_E_ILLEGAL.
	 */
	public void setTracksToWrite(int tracksToWrite)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// Every value, 0 included, is rejected once the state checks pass.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capWritableTracks = MSR_TR_NONE: writing to MSR tracks is not supported!");
	}
	
	public String getWriteCardType()
	throws JposException
	{
		// A fixed value, and the only string setWriteCardType accepts.
		return "BANK";
	}

	/**
	 * Not supported for values other than &quot;BANK&quot;.
	 */
	public void setWriteCardType(String writeCardType)
	throws JposException
	{
		// The comparison is case-sensitive, so "bank" is rejected. A null argument raises
		// NullPointerException from compareTo instead of a JposException. No state check comes
		// first.
		if (writeCardType.compareTo("BANK") != 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "setWriteCardType() for value other than \"BANK\" is not yet supported!");
	}
	
	/**
	 * Not supported: device authentication is not available.
	 * 
	 * @throws JposException 
	 * 
	 */
	public void authenticateDevice(byte[] authenticationData)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// Reached only on an open, claimed, enabled device; deauthenticateDevice behaves the same.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capDeviceAuthentication = MSR_DA_NOT_SUPPORTED: the device does not support device authentication!");
	}

	/**
	 * Not supported: device authentication is not available.
	 * 
	 * @throws JposException 
	 * 
	 */
	public void deauthenticateDevice(byte[] authenticationData)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capDeviceAuthentication = MSR_DA_NOT_SUPPORTED: the device does not support device authentication!");
	}

	/**
	 * Not supported
	 */
	public void retrieveCardProperty(String CardProperties, String[] propertyValue)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		// Only closed and claimed are checked, not enabled, and propertyValue is never written.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "retrieveCardProperty(..) is not yet supported!");
	}
	
	/**
	 * Not supported
	 */
	public void retrieveDeviceAuthenticationData(byte[] authenticationData)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// Both overloads apply the same three checks and give the same message.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capDeviceAuthentication = MSR_DA_NOT_SUPPORTED: the device does not support device authentication!");
	}
	
	/**
	 * Not supported
	 */
	public void retrieveDeviceAuthenticationData(byte[][] challenge)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capDeviceAuthentication = MSR_DA_NOT_SUPPORTED: the device does not support device authentication!");
	}
	
	/**
	 * Used to update a key in the MSR device specified. 
	 * Not supported.
	 * 
	 * @throws JposException JPOS_E_ILLEGAL
	 * 
	 */
	public void updateKey(String key,String keyName)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// Shares its message with setDataEncryptionAlgorithm; key and keyName are never read.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The service does not support encryption algorithms!");
	}

	/**
	 * Writes data to a card reader’s tracks. 
	 * Not supported.
	 * 
	 * @throws JposException JPOS_E_ILLEGAL
	 * 
	 */
	public void writeTracks(byte[][] data, int tracks)
	throws JposException
	{
		if (getState() == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
		}
		if (!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// Same message as setTracksToWrite; the data array is never read.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "capWritableTracks = MSR_TR_NONE: writing to MSR tracks is not supported!");
	}

}
