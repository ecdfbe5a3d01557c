package com.wn.retail.jpos113.service.jmx;

/**
 * A service whose claim can be handled on behalf of a JMX device MBean.
 */
public interface IServiceClaimable {

  /** the names of the service methods that may be called without a claim */
  String[] methodListNotNeedingClaim();

  IServiceClaimHandler serviceClaimHandler();
}
