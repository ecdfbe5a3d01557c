package com.wn.retail.jpos113.service.jmx;

/**
 * Handles the claiming of a service on behalf of a JMX device MBean.
 */
public interface IServiceClaimHandler {
}
