package com.wn.retail.jpos113.images;

import jpos.JposException;

/**
 * Methods to be implemented from classes needing methods to work with image data
 * on a printer device.
 */
public interface POSPrinterImage {

    public static final String SVN_REVISION = "$Revision: 12745 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2013-09-03 11:54:16#$";

    /**
     * Reloads the image.
     * @throws JposException on errors
     */
    public void reloadImage() throws JposException;

    /**
     * Each build method returns the command bytes produced by the implementing class.
     */
    public byte[] buildImageLoadCmd();

    public byte[] buildImageReferencePrintCmd();

    public byte[] buildImageEraseCmd();

    public byte[] buildImageDirectPrintCmd();
}
