/*
 * Produces a Code 128 label with the byte 0x66 (FNC1) right after the start code, holding a
 * BarcodeCode128 as its only state and passing text, bytes and width through to it. Raw data is
 * encoded once, patched with 0x66 and a new check value, then wrapped again as already encoded.
 */
package com.wn.retail.jpos113.barcode;

public class BarcodeEAN128
{
    public static final String SVN_REVISION = "$Revision: 2333 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2010-05-20 17:24:22#$";

    private BarcodeCode128 code128 = null;

    @SuppressWarnings("unused")
    private BarcodeEAN128() throws Exception
    {
        throw new Exception("invalid constructor call");
    }

    public BarcodeEAN128(String data, boolean isAlreadyEncoded) throws Exception
    {
        if (isAlreadyEncoded) {
            // Pre-encoded input must hold a start code and 0x66 at index 1, and its check value is
            // taken as given.
            if ((data == null) || (data.length() < 2)) {
                throw new Exception("invalid data");
            } else if (data.charAt(1) != 0x66) {
                throw new Exception("invalid data (missing FNC1 after start code)");
            }
            code128 = new BarcodeCode128(data, true);
        } else {
            // encode with Code128 first, the result is used as base for the EAN128 data
            code128 = new BarcodeCode128(data, false);
            // insert FNC1 after the start code and recalculate the check digit
            byte[] dataBytes = code128.getLabelData();
            byte[] dataBytesNew = new byte[dataBytes.length + 1];
            dataBytesNew[0] = dataBytes[0];
            dataBytesNew[1] = (byte)0x66;
            System.arraycopy(dataBytes, 1, dataBytesNew, 2, dataBytes.length - 1);
            // The shifted layout ends with the check value and then one last byte, so index
            // length-2 is overwritten and only the bytes before it are summed.
            dataBytesNew[dataBytesNew.length - 2] = getCheckDigit(dataBytesNew, dataBytesNew.length - 2);
            // build new string and re-init Code128
            String newData = "";
            for (int i = 0; i < dataBytesNew.length; i++) {
                newData += (char)(0xFF & dataBytesNew[i]);
            }
            code128 = new BarcodeCode128(newData, true);
        }
    }

    public String getLabelText()
    {
        return code128.getLabelText();
    }

    public byte[] getLabelData()
    {
        return code128.getLabelData();
    }

    public int getMinimumWidth()
    {
        return code128.getMinimumWidth();
    }

    private byte getCheckDigit(byte[] data, int len) throws Exception
    {
        if ((data == null) || (data.length < 1) || (len > data.length)) {
            throw new Exception("invalid data");
        }

        // The start code is weighted 1 and each later byte by its position, modulo 103; for
        // example 104, 102, 33 gives 104+102+66=272, and 272 % 103 = 66.
        int sum = 0xFF & data[0];
        for (int i = 0; i < len; i++) {
            sum += ((0xFF & data[i]) * i);
        }
        return (byte)(sum % 103);
    }
}
