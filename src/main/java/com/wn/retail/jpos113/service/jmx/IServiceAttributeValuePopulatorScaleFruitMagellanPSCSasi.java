package com.wn.retail.jpos113.service.jmx;

/**
 * Attribute values of a scale service.
 */
public interface IServiceAttributeValuePopulatorScaleFruitMagellanPSCSasi extends IServiceAttributeValuePopulator {
}
