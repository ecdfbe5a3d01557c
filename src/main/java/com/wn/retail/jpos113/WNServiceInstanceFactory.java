/*
 * Creates a JavaPOS service by reflection. It reads the entry's serviceClass property, loads that
 * class, instantiates it through its no-argument constructor and casts the result to
 * JposServiceInstance.
 */
package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The factory named in jpos.xml: creates the entry's serviceClass through its
 * public constructor without arguments.
 */
public class WNServiceInstanceFactory implements JposServiceInstanceFactory {

  public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
    Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
    if (serviceClass == null)
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "no serviceClass configured for " + logicalName);
    // Any failure is rethrown as JPOS_E_NOSERVICE with the cause attached: an unknown class, a
    // missing public constructor, or a class that is not a JposServiceInstance.
    try {
      return (JposServiceInstance) Class.forName(serviceClass.toString()).newInstance();
    } catch (Exception e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot create " + serviceClass + " for " + logicalName, e);
    }
  }
}
