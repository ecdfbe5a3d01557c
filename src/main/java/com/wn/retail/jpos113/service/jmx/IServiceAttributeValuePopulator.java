package com.wn.retail.jpos113.service.jmx;

/**
 * Receives the JavaPOS attribute values of a service, e.g. for a JMX device MBean.
 */
public interface IServiceAttributeValuePopulator {

  void populateJavaPosState(int newValue);

  void populateJavaPosPowerState(int newValue);

  void populateJavaPosDeviceServiceVersion(int newValue);
}
