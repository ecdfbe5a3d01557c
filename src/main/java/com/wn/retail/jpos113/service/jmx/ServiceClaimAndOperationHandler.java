/*
 * Each call of the factory method returns a new, separate handler instance.
 */
package com.wn.retail.jpos113.service.jmx;

/**
 * The claim handler of one service.
 */
public class ServiceClaimAndOperationHandler implements IServiceClaimHandler {

  public static ServiceClaimAndOperationHandler createServiceClaimAndOperationHandler(IServiceClaimable service) {
    return new ServiceClaimAndOperationHandler();
  }
}
