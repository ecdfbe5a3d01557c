package com.wn.retail.jpos113.dcal;

/**
 * This interface has to be implemented by factories supporting shared serial ports.
 */

public interface SimpleCommDeviceInterface
{
  /** Shows the revision of the class */
  public static final String SVN_REVISION = "$Revision: 2334 $";

  /** Shows the date of the revision */
  public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";

  /**
   * Determines the device index in listeners.
   *
   * @return int the listener index of this device.
   */
  public int getSubDeviceListenerIndex();
}
