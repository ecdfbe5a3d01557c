package com.wn.retail.jpos113base.usb;

/**
 * Stand-in for the USB driver wrapper WNPOSUSB (native, not available).
 * Only the member the serial dcal classes call (SharedCommDevice parses the USB config keys with it).
 * The USB work (issue 6) supersedes this file with the full stand-in.
 */
public class WNPOSUSB
{
    /** Parses a decimal or "0x" hex number; dflt if s is null or not a number. */
    public static int string2Int(String s, int dflt)
    {
        if (s == null)
            return dflt;
        try {
            return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s, 10);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
