/*
 * A single shared factory that creates service MBeans by reflection and registers them with the
 * platform MBean server. It records each ObjectName so that dispose can unregister the bean later.
 */
package com.wn.retail.jpos113.service.jmx;

import java.lang.management.ManagementFactory;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.management.ObjectName;

/**
 * Creates the JMX device MBean of a service: an instance of the configured
 * MBean class (public constructor without arguments), registered with the
 * platform MBean server. Answers null when the class is not there.
 */
public class ServiceAttributeValuePopulatorFactory {

  private static final ServiceAttributeValuePopulatorFactory FACTORY = new ServiceAttributeValuePopulatorFactory();

  /**
   * Keyed by object identity, so populators that are equal but distinct keep separate names.
   * Access is synchronized on the map itself.
   */
  private final Map<IServiceAttributeValuePopulator, ObjectName> registered = new IdentityHashMap<IServiceAttributeValuePopulator, ObjectName>();

  public static ServiceAttributeValuePopulatorFactory getFactory() {
    return FACTORY;
  }

  public IServiceAttributeValuePopulator createServiceAttributeValuePopulator(String mBeanClassName,
      IServiceClaimHandler handler, String serviceSimpleClassName, String logicalName) {
    try {
      Object mBean = Class.forName(mBeanClassName).newInstance();
      // An instance of the wrong type is dropped before anything is registered.
      if (!(mBean instanceof IServiceAttributeValuePopulator))
        return null;
      // Example: "ScannerService" and "ScannerA" give type=ScannerService,name="ScannerA". Quoting
      // lets a logical name hold commas or equals signs.
      ObjectName name = new ObjectName("com.wn.retail.jpos113:type=" + serviceSimpleClassName + ",name=" + ObjectName.quote(logicalName));
      ManagementFactory.getPlatformMBeanServer().registerMBean(mBean, name);
      synchronized (registered) {
        registered.put((IServiceAttributeValuePopulator) mBean, name);
      }
      return (IServiceAttributeValuePopulator) mBean;
    } catch (Exception e) {
      // Any failure gives null, including a name that is already registered.
      return null;
    }
  }

  public void disposeServiceAttributeValuePopulator(IServiceAttributeValuePopulator populator) {
    ObjectName name;
    synchronized (registered) {
      // The name is removed under the lock, so disposing the same populator twice finds no name
      // the second time and does nothing.
      name = registered.remove(populator);
    }
    try {
      if (name != null)
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    } catch (Exception e) {
      // already gone
    }
  }
}
