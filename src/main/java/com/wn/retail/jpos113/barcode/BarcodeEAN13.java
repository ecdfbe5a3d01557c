package com.wn.retail.jpos113.barcode;

/**
 * Class to send EAN13 barcode data to a printer.
 */
public class BarcodeEAN13 implements IBarcode
{
    public static final String SVN_REVISION = "$Revision: 13758 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2013-11-27 14:33:20#$";

    /* internal variables */
    private String labelData = null;

    /**
     * Constructor. Accepts following data:
     * <UL>
     * <LI>12 bytes data - EAN 13 without check digit, without 2 digits add on, without 5 digits add on
     * <LI>13 bytes data - the above with correct check digit, without 2 digits add on, without 5 digits add on
     * <LI>14 bytes data - EAN 13 without check digit, with 2 digits add on, without 5 digits add on
     * <LI>15 bytes data - the above with correct check digit, with 2 digits add on, without 5 digits add on
     * <LI>17 bytes data - EAN 13 without check digit, without 2 digits add on, with 5 digits add on
     * <LI>18 bytes data - the above with correct check digit, without 2 digits add on, with 5 digits add on
     * </UL>
     * @param data byte array as String (Pattern: "[0-9]")
     * @throws Exception with details
     */
    public BarcodeEAN13(String data) throws Exception
    {
        if (data == null) {
            throw new Exception("data is null");
        }

        int len = data.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(data.charAt(i))) {
                throw new Exception("invalid character");
            }
        }
        // Characters are checked before length, so a non-digit is reported even when the length is
        // also wrong.
        if ((len != 12) && (len != 13) && (len != 14) && (len != 15) && (len != 17) && (len != 18)) {
            throw new Exception("invalid data length");
        }

        // Lengths 12, 14 and 17 get a check digit inserted at index 12. In labelData, add-on
        // digits always start at index 13.
        if ((len == 12) || (len == 14) || (len == 17)) {
            labelData = insertCheckDigit(data);
        } else {
            // The digit at index 12 must match the computed one. On a mismatch, nothing is stored.
            validateCheckDigit(data);
            labelData = data;
        }
    }

    /**
     * Get barcode string (digits and optionally add ons)
     * @return barcode as String.
     */
    public String getLabelText()
    {
        return labelData;
    }

    /**
     * Get add on type.
     * @return 5 for a 5 digits add on, 2 for a 2 digits add on, 0 for none.
     */
    public int getAddOnType()
    {
        // labelData always includes the check digit, so only lengths 13, 15 and 18 occur here.
        if (labelData.length() == 18) {
            return 5;
        } else if (labelData.length() == 15) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Get barcode data (digits and optionally add ons) as byte array suitable for printers.
     * @return barcode as byte[].
     */
    public byte[] getLabelData()
    {
        byte[] ret = new byte[labelData.length()];
        for (int i = 0; i < ret.length; i++) {
            // All chars are ASCII digits, so each maps to one byte, e.g. '7' to 0x37.
            ret[i] = (byte)(labelData.charAt(i) & 0xFF);
        }
        return ret;
    }

    /**
     * Get minimum width of barcode list (to be printed with 1:1 dot densitiy).
     * @return minimum width.
     */
    public int getMinimumWidth()
    {
        // NOTE: printedMinimumWidth = minimumWidth * printerDotDensity / 203
        // example, 5 digits add on, printer dot density = 203 dot/inch:
        // printedMinimumWidth = minimumWidth = 158
        if (getAddOnType() == 5) {
            // Both add-on sizes share one width. Example at 300 dot/inch: 158 * 300 / 203 = 233
            // dots.
            return 158;
        } else if (getAddOnType() == 2) {
            return 158;
        } else {
            return 106;
        }
    }

    private String insertCheckDigit(String data) throws Exception
    {
        if ((data.length() != 12) && (data.length() != 14) && (data.length() != 17)) {
            throw new Exception("invalid length for check digit insertion");
        }

        // Only the first 12 digits enter the check digit. Add-on digits are copied after it
        // unchanged.
        String ret = data.substring(0, 12) + getCheckDigit(data);
        if (data.length() > 12) {
            ret += data.substring(12);
        }
        return ret;
    }

    private char getCheckDigit(String data) throws Exception
    {
        if (data.length() < 12) {
            throw new Exception("invalid length for check digit calculation");
        }

        int sum = 0;
        // Walks from index 11 leftwards with weights 3, 1, 3, ... Example: 000000000001 sums to 3,
        // and 10 - 3 = 7, so '7'. A sum ending in 0 gives '0'.
        for (int i = 11, j = 0; i >= 0; i--, j++) {
            sum += ((data.charAt(i) - '0') * ((j % 2 == 0) ? 3 : 1));
        }
        sum %= 10;
        return (char)('0' + ((sum == 0) ? 0 : (10 - sum)));
    }

    private void validateCheckDigit(String data) throws Exception
    {
        if (data.charAt(12) != getCheckDigit(data)) {
            throw new Exception("invalid check digit");
        }
    }
}
