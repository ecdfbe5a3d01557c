package com.wn.retail.jpos113.barcode;

/**
 * Class to send Code128 barcode data to a printer. The label data holds one byte
 * per Code128 symbol value: start code (103/104/105), data symbols, check symbol, stop (106).
 */
public class BarcodeCode128 implements IBarcode
{
    private static final int CODE_A = 101, CODE_B = 100, CODE_C = 99, START_A = 103, STOP = 106;

    /* internal variables */
    private byte[] labelData = null;
    private String labelText = null;

    @SuppressWarnings("unused")
    private BarcodeCode128() throws Exception
    {
        throw new Exception("invalid constructor call");
    }

    /**
     * Constructor.
     * @param data text to encode (ASCII 0..127), or, if isAlreadyEncoded, one char per symbol
     *        value: start code, data symbols, check symbol, stop code
     * @param isAlreadyEncoded true if data holds symbol values
     * @throws Exception with details
     */
    public BarcodeCode128(String data, boolean isAlreadyEncoded) throws Exception
    {
        if ((data == null) || (data.length() < 1)) {
            throw new Exception("invalid data");
        }
        if (isAlreadyEncoded) {
            int len = data.length();
            if ((len < 3) || (data.charAt(0) < START_A) || (data.charAt(0) > START_A + 2) || (data.charAt(len - 1) != STOP)) {
                throw new Exception("invalid data (start or stop code)");
            }
            labelData = new byte[len];
            for (int i = 0; i < len; i++) {
                if (data.charAt(i) > STOP) {
                    throw new Exception("invalid symbol value");
                }
                labelData[i] = (byte)data.charAt(i);
            }
            if (data.charAt(len - 2) != getCheckDigit(labelData, len - 2)) {
                throw new Exception("invalid check digit");
            }
            labelText = decode(labelData);
        } else {
            labelData = encode(data);
            labelText = data;
        }
    }

    /**
     * Get barcode text (human readable data).
     * @return barcode text.
     */
    public String getLabelText()
    {
        return labelText;
    }

    /**
     * Get symbol values (start, data, check, stop) as byte array suitable for printers.
     * @return barcode as byte[].
     */
    public byte[] getLabelData()
    {
        return labelData.clone();
    }

    /**
     * Get minimum width of barcode (11 modules per symbol, 13 for the stop code).
     * @return minimum width.
     */
    public int getMinimumWidth()
    {
        // NOTE: printedMinimumWidth = minimumWidth * printerDotDensity / 203
        return 11 * (labelData.length - 1) + 13;
    }

    private static byte[] encode(String data) throws Exception
    {
        byte[] buf = new byte[2 * data.length() + 3];
        int n = 0, set = 0, len = data.length();
        for (int i = 0; i < len; ) {
            int digits = 0;
            while ((i + digits < len) && Character.isDigit(data.charAt(i + digits))) {
                digits++;
            }
            if ((digits >= 4) || ((digits == len) && (len % 2 == 0))) {
                if (set != CODE_C) {
                    buf[n] = (byte)((n == 0) ? START_A + 2 : CODE_C);
                    n++;
                    set = CODE_C;
                }
                for (int end = i + (digits & ~1); i < end; i += 2) {
                    buf[n++] = (byte)Integer.parseInt(data.substring(i, i + 2));
                }
                continue;
            }
            char c = data.charAt(i++);
            if (c > 127) {
                throw new Exception("invalid character");
            }
            int need = (c < 32) ? CODE_A : ((c >= 96) ? CODE_B : ((set == CODE_C) || (set == 0) ? CODE_B : set));
            if (set != need) {
                buf[n] = (byte)((n == 0) ? ((need == CODE_A) ? START_A : START_A + 1) : need);
                n++;
                set = need;
            }
            buf[n++] = (byte)((c < 32) ? c + 64 : c - 32);
        }
        buf[n] = getCheckDigit(buf, n);
        buf[n + 1] = (byte)STOP;
        byte[] ret = new byte[n + 2];
        System.arraycopy(buf, 0, ret, 0, ret.length);
        return ret;
    }

    private static String decode(byte[] symbols)
    {
        StringBuffer sb = new StringBuffer();
        int set = (symbols[0] == START_A) ? CODE_A : ((symbols[0] == START_A + 1) ? CODE_B : CODE_C);
        for (int i = 1; i < symbols.length - 2; i++) {
            int v = symbols[i];
            if (set == CODE_C) {
                if (v < 100) {
                    sb.append((char)('0' + v / 10)).append((char)('0' + v % 10));
                } else if ((v == CODE_A) || (v == CODE_B)) {
                    set = v;
                }
            } else if (v < 96) {
                sb.append((char)(((set == CODE_A) && (v >= 64)) ? v - 64 : v + 32));
            } else if ((v == CODE_C) || ((v == CODE_A) && (set == CODE_B)) || ((v == CODE_B) && (set == CODE_A))) {
                set = v;
            }
        }
        return sb.toString();
    }

    private static byte getCheckDigit(byte[] data, int len)
    {
        int sum = 0xFF & data[0];
        for (int i = 1; i < len; i++) {
            sum += ((0xFF & data[i]) * i);
        }
        return (byte)(sum % 103);
    }
}
