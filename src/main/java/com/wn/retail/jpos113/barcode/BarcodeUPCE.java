package com.wn.retail.jpos113.barcode;

/**
 * Class to send UPCE data to a printer.
 */
public class BarcodeUPCE implements IBarcode
{
    public static final String SVN_REVISION = "$Revision: 13758 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2013-11-27 14:33:20#$";

    /* internal variables */
    private String labelData = null;

    @SuppressWarnings("unused")
    private BarcodeUPCE() throws Exception
    {
        // Blocks creation without data.
        throw new Exception("invalid constructor call");
    }

    /**
     * Constructor. Accepts following data:
     * <UL>
     * <LI>6 bytes data - UPCE without number system digit (a leading zero is added) and without check digit, without 2 digits add on, without 5 digits add on
     * <LI>7 bytes data - UPCE without check digit, without 2 digits add on, without 5 digits add on
     * <LI>8 bytes data - UPCE with correct check digit, without 2 digits add on, without 5 digits add on</LI>
     * <LI>9 bytes data - UPCE without check digit, with 2 digits add on, without 5 digits add on</LI>
     * <LI>10 bytes data - the above with correct check digit, with 2 digits add on, without 5 digits add on</LI>
     * <LI>12 bytes data - UPCE without check digit, without 2 digits add on, with 5 digits add on
     * <LI>13 bytes data - the above with correct check digit, without 2 digits add on, with 5 digits add on
     * </UL>
     * @param data byte array (Pattern: "[0-9]")
     * @throws Exception with details
     */
    public BarcodeUPCE(String data) throws Exception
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
        labelData = data;
        // Lengths 6, 7, 9 and 12 lack the check digit. Lengths 8, 10 and 13 carry it at index 7.
        if ((len != 7) && (len != 9) && (len != 12) && (len != 6)) {
            if ((len != 8) && (len != 10) && (len != 13)) {
                throw new Exception("invalid data length");
            }
            // labelData already holds the input, but if the check fails the constructor throws and
            // no object exists.
            validateCheckDigit(labelData);
        }
        else {
            if(len == 6) {
                // Six digits get a leading number system 0 and become the 7-digit form.
                labelData = "0" + labelData;
                len++;
            }
            labelData = insertCheckDigit(labelData);
        }
    }

    public String getLabelText()
    {
        return labelData;
    }

    public int getAddOnType()
    {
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
        // printedMinimumWidth = minimumWidth = 70, 158
        if (getAddOnType() == 5) {
            return 158;
        } else if (getAddOnType() == 2) {
            return 158;
        } else {
            return 70;
        }
    }

    public BarcodeUPCA expandToUPCA() throws Exception
    {
        // labelData always holds the check digit at index 7. Skipping it leaves 11 expanded digits
        // plus any add-on, and UPCA then computes and inserts its own check digit.
        return new BarcodeUPCA(expand(labelData) + labelData.substring(8));
    }

    private static String expand(String labelData)
    {
        String upcaString = "";

        // Only the first 7 chars are read. The digit at index 6 decides where the zeros go, and
        // every branch yields 11 digits. Example: "0123453" gives "01230000045".
        switch(labelData.charAt(6)) {
        case '0':
        case '1':
        case '2':
            upcaString = "" + labelData.charAt(0) + "" + labelData.charAt(1) + "" + labelData.charAt(2) + "" + labelData.charAt(6) + "0000" + labelData.charAt(3) + "" + labelData.charAt(4) + "" + labelData.charAt(5);
            break;
        case '3':
            upcaString = "" + labelData.charAt(0) + "" + labelData.charAt(1) + "" + labelData.charAt(2) + "" + labelData.charAt(3) + "00000" + labelData.charAt(4) + "" + labelData.charAt(5);
            break;
        case '4':
            upcaString = "" + labelData.charAt(0) + "" + labelData.charAt(1) + "" + labelData.charAt(2) + "" + labelData.charAt(3) + "" + labelData.charAt(4) + "00000" + labelData.charAt(5);
            break;
        default:
            upcaString = "" + labelData.charAt(0) + "" + labelData.charAt(1) + "" + labelData.charAt(2) + "" + labelData.charAt(3) + "" + labelData.charAt(4) + "" + labelData.charAt(5) + "0000" + labelData.charAt(6);
        }

        return upcaString;
    }

    private String insertCheckDigit(String data) throws Exception
    {
        if ((data.length() != 7) && (data.length() != 9) && (data.length() != 12)) {
            throw new Exception("invalid length for check digit insertion");
        }

        // Add-on digits after index 7 are kept after the check digit.
        String ret = data.substring(0, 7) + getCheckDigit(data);
        if (data.length() > 7) {
            ret += data.substring(7);
        }
        return ret;
    }

    private char getCheckDigit(String data) throws Exception
    {
        // At least 7 chars are needed because expand reads indexes 0 to 6.
        if (data.length() < 7) {
            throw new Exception("invalid length for check digit calculation");
        }

        // the check digit of UPCE is the one of the expanded UPCA code
        return BarcodeEAN8.calculateCheckDigit(expand(data), 11);
    }

    private void validateCheckDigit(String data) throws Exception
    {
        // Index 7 holds the check digit in data of length 8, 10 and 13.
        if (data.charAt(7) != getCheckDigit(data)) {
            throw new Exception("invalid check digit");
        }
    }
}
