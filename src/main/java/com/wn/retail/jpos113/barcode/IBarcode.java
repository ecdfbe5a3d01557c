package com.wn.retail.jpos113.barcode;

/**
 * Implemented by code wrapper classes that provide barcode data to be sent
 * to a printer.
 */
public interface IBarcode
{
    /**
     * Get the data to send to the printer.
     * 
     * @return byte array suitable for transparent, raw function mode.
     */
    public byte[] getLabelData();
}
