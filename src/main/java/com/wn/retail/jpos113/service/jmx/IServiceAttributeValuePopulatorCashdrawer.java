package com.wn.retail.jpos113.service.jmx;

/**
 * Attribute values of a cash drawer service.
 */
public interface IServiceAttributeValuePopulatorCashdrawer extends IServiceAttributeValuePopulator {

  void populateDeviceStatus(int state);

  void populateDeviceErrorOccurred(int systemError);
}
