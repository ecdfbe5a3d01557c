/*
 * Checks the barcode classes: EAN and UPC constructors append the check digit, a wrong one throws
 * "invalid check digit", and Code128 and EAN128 data is compared as decimal symbol values, so
 * code-set switches and check symbols can be traced by hand.
 */
package com.wn.retail.jpos113.barcode;

import static org.junit.Assert.*;

import org.junit.Test;

public class BarcodeTest
{
    /**
     * Masks each byte with 0xFF, so values above 127 print as 128 to 255 and not as negatives.
     */
    private static String values(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(i == 0 ? "" : " ").append(b[i] & 0xFF);
        }
        return sb.toString();
    }

    /**
     * Turns symbol values into chars, for the constructors whose second argument true marks
     * already encoded data.
     */
    private static String symbols(int... v)
    {
        String s = "";
        for (int i = 0; i < v.length; i++) {
            s += (char)v[i];
        }
        return s;
    }

    private interface Ctor { void make() throws Exception; }

    private static void assertRejected(String what, Ctor c)
    {
        try {
            c.make();
            fail(what + " accepted");
        } catch (Exception e) {
            // Only the message is checked; what names the case in the failure text.
            assertEquals(what, "invalid check digit", e.getMessage());
        }
    }

    @Test
    public void eanAndUpcInsertCheckDigits() throws Exception
    {
        assertEquals("4006381333931", new BarcodeEAN13("400638133393").getLabelText());
        assertEquals("96385074", new BarcodeEAN8("9638507").getLabelText());
        assertEquals("036000291452", new BarcodeUPCA("03600029145").getLabelText());
        assertEquals("04252614", new BarcodeUPCE("0425261").getLabelText());
        assertEquals("042100005264", new BarcodeUPCE("04252614").expandToUPCA().getLabelText());
        // Seven digits plus two more expand to the twelve UPC-A digits, with the check digit 4
        // inserted, followed by the extra "12".
        assertEquals("04210000526412", new BarcodeUPCE("042526112").expandToUPCA().getLabelText());
        // Six digits get a leading 0 and the check digit 5.
        assertEquals("01234565", new BarcodeUPCE("123456").getLabelText());
        assertArrayEquals("4006381333931".getBytes(), new BarcodeEAN13("4006381333931").getLabelData());
    }

    @Test
    public void wrongCheckDigitsAreRejected()
    {
        assertRejected("EAN13", () -> new BarcodeEAN13("4006381333932"));
        assertRejected("EAN8", () -> new BarcodeEAN8("96385075"));
        assertRejected("UPCA", () -> new BarcodeUPCA("036000291453"));
        assertRejected("UPCE", () -> new BarcodeUPCE("04252610"));
        // Expected check is (105 + 1*12 + 2*34 + 3*56) % 103 = 353 % 103 = 44, so 45 is rejected.
        assertRejected("Code128", () -> new BarcodeCode128(symbols(105, 12, 34, 56, 45, 106), true));
    }

    @Test
    public void code128EncodesWithCodeSetsAndCheckSymbol() throws Exception
    {
        BarcodeCode128 c = new BarcodeCode128("123456", false);
        assertEquals("105 12 34 56 44 106", values(c.getLabelData()));
        // Five 11-module symbols (start, three digit pairs, check) plus the 13-module stop.
        assertEquals(11 * 5 + 13, c.getMinimumWidth());
        // Set B (104) carries A=33 and B=34, then 99 switches to set C for 12 and 34; check
        // (104+33+68+297+48+170) % 103 = 720 % 103 = 102.
        assertEquals("104 33 34 99 12 34 102 106", values(new BarcodeCode128("AB1234", false).getLabelData()));
        // control character needs code set A, lower case code set B
        byte[] mixed = new BarcodeCode128("AB\t12345x", false).getLabelData();
        // 101 switches to set A for the tab (73), 99 to C for 12 and 34, 100 back to B for the
        // lone "5" (21) and "x" (88); the weighted sum 3474 % 103 gives the check 75.
        assertEquals("104 33 34 101 73 99 12 34 100 21 88 75 106", values(mixed));
        // Decoding the same symbols gives back the original text.
        assertEquals("AB\t12345x", new BarcodeCode128(symbols(104, 33, 34, 101, 73, 99, 12, 34, 100, 21, 88, 75, 106), true).getLabelText());
    }

    @Test
    public void ean128InsertsFnc1AndWeightsStartSymbol() throws Exception
    {
        // FNC1 (102) follows the start symbol, and the digits are paired in set C.
        BarcodeEAN128 e = new BarcodeEAN128("0195012345678903", false);
        // check = (105 + 1*102 + 2*1 + 3*95 + 4*1 + 5*23 + 6*45 + 7*67 + 8*89 + 9*3) % 103 = 31
        assertEquals("105 102 1 95 1 23 45 67 89 3 31 106", values(e.getLabelData()));
        assertEquals("0195012345678903", e.getLabelText());
        try {
            // This is valid Code128 with a correct check, but EAN128 also requires FNC1 right
            // after the start code.
            new BarcodeEAN128(symbols(105, 12, 34, 56, 44, 106), true);
            fail("EAN128 without FNC1 accepted");
        } catch (Exception ex) {
            assertEquals("invalid data (missing FNC1 after start code)", ex.getMessage());
        }
    }
}
