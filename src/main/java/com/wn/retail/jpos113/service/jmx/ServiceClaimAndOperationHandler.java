package com.wn.retail.jpos113.service.jmx;

/**
 * The claim handler of one service.
 */
public class ServiceClaimAndOperationHandler implements IServiceClaimHandler {

  private final IServiceClaimable service;

  private ServiceClaimAndOperationHandler(IServiceClaimable service) {
    this.service = service;
  }

  public static ServiceClaimAndOperationHandler createServiceClaimAndOperationHandler(IServiceClaimable service) {
    return new ServiceClaimAndOperationHandler(service);
  }
}
