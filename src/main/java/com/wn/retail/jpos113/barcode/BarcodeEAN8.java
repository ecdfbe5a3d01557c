/*
 * Checks a digit string as EAN-8 with an optional 2- or 5-digit add-on, stores it with the check
 * digit at index 7, and serves it as text, printer bytes, add-on type and minimum width. Input of
 * 7, 9 or 12 digits gets the check digit inserted, while 8, 10 or 13 digits must already carry a
 * correct one. BarcodeUPCE also uses the static check-digit routine on an expanded 11-digit code.
 */
package com.wn.retail.jpos113.barcode;

/**
 * Class to send EAN8 barcode data to a printer.
 */
public final class BarcodeEAN8 implements IBarcode
{
    public static final String SVN_REVISION = "$Revision: 2333 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:24:22#$";

    /* internal variables */
    private String labelData = null;

    /**
     * Constructor.
     * @param data byte array (Pattern: "[0-9]")
     * @throws Exception with details
     */
    public BarcodeEAN8(String data) throws Exception
    {
        if (data == null) {
            throw new Exception("data is null");
        }

        int len = data.length();
        // Characters are checked before the length, so a wrong-length string that contains a
        // non-digit reports an invalid character.
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(data.charAt(i))) {
                throw new Exception("invalid character");
            }
        }
        if ((len != 7) && (len != 8) && (len != 9) && (len != 10) && (len != 12) && (len != 13)) {
            throw new Exception("invalid data length");
        }

        if ((len == 7) || (len == 9) || (len == 12)) {
            labelData = insertCheckDigit(data);
        } else {
            validateCheckDigit(data);
            labelData = data;
        }
    }

    public String getLabelText()
    {
        return labelData;
    }

    public int getAddOnType()
    {
        // After construction the stored length is always 8, 10 or 13, so only these three cases
        // occur.
        if (labelData.length() == 13) {
            return 5;
        } else if (labelData.length() == 10) {
            return 2;
        } else {
            return 0;
        }
    }

    public byte[] getLabelData()
    {
        byte[] ret = new byte[labelData.length()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte)(labelData.charAt(i) & 0xFF);
        }
        return ret;
    }

    /**
     * Get minimum width of barcode.
     * @return minimum width.
     */
    public int getMinimumWidth()
    {
        // NOTE: printedMinimumWidth = minimumWidth * printerDotDensity / 203
        // example, printer dot density = 203 dot/inch:
        // printedMinimumWidth = minimumWidth = 66, 121, 100
        if (getAddOnType() == 5) {
            return 121;
        } else if (getAddOnType() == 2) {
            return 100;
        } else {
            return 66;
        }
    }

    private String insertCheckDigit(String data) throws Exception
    {
        if ((data.length() != 7) && (data.length() != 9) && (data.length() != 12)) {
            throw new Exception("invalid length for check digit insertion");
        }

        // The result is the first 7 digits, then the computed check digit, then any add-on digits
        // unchanged.
        StringBuffer sb = new StringBuffer();
        sb.append(data.substring(0, 7));
        sb.append(calculateCheckDigit(data, 7));
        if (data.length() > 7) {
            sb.append(data.substring(7));
        }
        return sb.toString();
    }

    private void validateCheckDigit(String data) throws Exception
    {
        if (data.charAt(7) != calculateCheckDigit(data, 7)) {
            throw new Exception("invalid check digit");
        }
    }       

    public static final char calculateCheckDigit(String data, int length)
    {
        int sum = 0;
        // Walks the first length characters from the right, weighting the rightmost by 3 and
        // alternating 3, 1, and returns the amount that rounds the sum up to a multiple of 10.
        // Example "9638507": 21+0+15+8+9+6+27=86, 86 % 10 = 6, check digit '4'.
        for (int i = (length - 1), j = 0; i >= 0; i--, j++) {
            if ((j % 2) == 0) {
                sum += (3 * ((0xFF & data.charAt(i)) - '0'));
            } else {
                sum += ((0xFF & data.charAt(i)) - '0');
            }
        }
        sum %= 10;
        return (char)('0' + (sum == 0 ? 0 : (10 - sum))); 
    }
}
