package com.wn.retail.jpos113.dcal;

import java.util.EventListener;

/** 
 * Interface for client listener reacting on events triggered by 
 * the <code>IRetailDevice</code> class.
 * @see IRetailDevice
 */
public interface DCALEventListener extends EventListener {

	/**
	 * CDPortDeviceLinux calls inputAvailable from its polling thread, once per poll interval, with
	 * a one-byte buffer holding 0 or 1 and len 1.
	 */
	public static final String SVN_REVISION = "$Revision: 2334 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";

	/** 
	 * Notification that data is available from Port object.
	 * @param data The buffer, the data is available in
	 * @param len The length of the data written into buffer
	 */
	public void inputAvailable (byte[] data, int len);

	/** 
	 * Notification that an error occurs in port object.
	 * @param errid The error id 
	 * @param errorCode The ErrorCode
	 * @param msg The message
	 */
	public void errorOccurred (int errid, int errorCode, String msg);

	/** 
	 * Notification that a status update occurs in port object.
	 * @param status The status
	 */
	public void statusUpdateOccurred (int status) ;
}
