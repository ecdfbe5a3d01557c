/*
 * Stand-in for a USB receipt printer (ESC/POS style) behind WNPOSUSB. It shows what is written on
 * System.out, a line at each LF (bytes other than printable characters as <hex>), and answers the
 * real-time status request DLE EOT n (10 04 n, n = 1..4) with one status byte: 12 when all is well;
 * with paper out, n=1 adds 08 (offline), n=2 adds 20 (stopped by paper end), n=4 adds 60 (paper end).
 * The person's lines "paperout", "paperin", "unplug", "plug" come from the file or FIFO named by the
 * system property wn.usb.printer. The class request SOFT_RESET empties its line buffer.
 */
package com.wn.retail.jpos113base.usb;

class USBPrinterStandIn extends UsbStandInDevice {

  private final StringBuilder line = new StringBuilder();
  private boolean paperOut;
  private int dle;   // bytes of a DLE EOT n seen so far

  USBPrinterStandIn() {
    super("USB printer", "wn.usb.printer");
  }

  String string(int index) {
    String[] s = { "0x0409", "Stand-in Printers", "USB Printer Stand-in", null };
    return index == 0x80 || index == 3 ? "PRT0000001" : index >= 0 && index < s.length ? s[index] : null;
  }

  synchronized void output(byte[] data) {
    for (byte b : data) {
      int c = b & 0xFF;
      if (dle == 0 && c == 0x10 || dle == 1 && c == 0x04) {
        dle++;
        continue;
      }
      if (dle == 2 && c >= 1 && c <= 4) {
        int st = 0x12 | (paperOut ? new int[] { 0x08, 0x20, 0, 0x60 }[c - 1] : 0);
        send(new byte[] { (byte) st });
      } else if (c == 0x0A) {
        show(line.toString());
        line.setLength(0);
      } else if (c >= 0x20 && c < 0x7F || c >= 0xA0) {
        line.append((char) c);
      } else {
        line.append(String.format("<%02X>", c));
      }
      dle = 0;
    }
  }

  synchronized boolean control(int bmRequestType, int bRequest) {
    if (bRequest != 2)
      return false;
    line.setLength(0);
    show("soft reset");
    return true;
  }

  synchronized void person(String s) {
    if (s.equals("paperout") || s.equals("paperin")) {
      paperOut = s.equals("paperout");
      show(paperOut ? "paper out" : "paper in");
    } else {
      show("unknown input '" + s + "' (paperout, paperin, plug, unplug)");
    }
  }
}
