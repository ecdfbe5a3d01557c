package com.wn.retail.jpos113.barcode;

/**
 * Class to send UPCA barcode data to a printer.
 */
public class BarcodeUPCA implements IBarcode
{
    public static final String SVN_REVISION = "$Revision: 13758 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2013-11-27 14:33:20#$";

    /* internal variables */
    private BarcodeEAN13 ean13 = null;

    @SuppressWarnings("unused")
    private BarcodeUPCA() throws Exception
    {
        // Blocks creation without data.
        throw new Exception("invalid constructor call");
    }

    /**
     * Constructor. Accepts following data:
     * <UL>
     * <LI>11 bytes data - UPCA without check digit, without 2 digits add on, without 5 digits add on
     * <LI>12 bytes data - the above with correct check digit, without 2 digits add on, without 5 digits add on
     * <LI>13 bytes data - UPCA without check digit, with 2 digits add on, without 5 digits add on
     * <LI>14 bytes data - the above with correct check digit, with 2 digits add on, without 5 digits add on
     * <LI>16 bytes data - UPCA without check digit, without 2 digits add on, with 5 digits add on
     * <LI>17 bytes data - the above with correct check digit, without 2 digits add on, with 5 digits add on
     * </UL>
     * @param data byte array (Pattern: "[0-9]")
     * @throws Exception with details
     */
    public BarcodeUPCA(String data) throws Exception
    {
        // A leading zero turns UPC-A into EAN-13. Accepted lengths 11 to 17 thus map onto EAN13's
        // 12 to 18, and its check digit serves both. A null argument becomes "0null" and is
        // rejected as an invalid character.
        ean13 = new BarcodeEAN13("0" + data);
    }

    public String getLabelText()
    {
        // Drops the zero added by the constructor.
        return ean13.getLabelText().substring(1);
    }

    public int getAddOnType()
    {
        return ean13.getAddOnType();
    }

    public byte[] getLabelData()
    {
        byte[] ean13Ret = ean13.getLabelData();
        byte[] ret = new byte[ean13Ret.length - 1];
        // Copies every byte but the first, dropping the added zero.
        System.arraycopy(ean13Ret, 1, ret, 0, ret.length);
        return ret;
    }

    /**
     * Get minimum width of barcode.
     * @return minimum width.
     */
    public int getMinimumWidth()
    {
        // NOTE: printedMinimumWidth = minimumWidth * printerDotDensity / 203
        return ean13.getMinimumWidth();
    }
}
