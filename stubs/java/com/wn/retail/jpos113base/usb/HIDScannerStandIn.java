/*
 * Stand-in for a HID USB scanner (HID usage 2, instance 0) behind HIDUSBUsbDriverAccess.
 * Protocol: 64-byte input reports [len, b0, b1, b2, payload...],
 * output reports of 11 bytes used: 11 enable, 12 disable, 14/18 beeper on/off, 00 10 test,
 * 00 20 status, 00 40 reset (answered by the status frame 04 b0 b1 00), 20 00 cfg[9] configure,
 * 21 report configuration (0D 02 b1 b2 cfg[9]), 30 00 01..06 identification, health report,
 * status, good/bad/not-on-file beep (directIO frame len 40 b1 08 payload).
 *
 * Labels come from a person: one per line of the file or FIFO named by the system property
 * wn.usb.scanner, as "[TYPE:]data". TYPE is EAN13, EAN8, UPCA, UPCE, UPCD1..UPCD5, CODE39, CODE128,
 * CODABAR, CODE93, EAN128, ITF, TF, PDF417, MAXICODE, RSS14, RSSEXP, OCRA, OCRB, GS1DATAMATRIX,
 * GS1QRCODE, or x followed by the trailer bytes in hex (e.g. x00990B); without TYPE, digits only
 * of length 13 are EAN13, 11/12 UPCA, 8 EAN8, 7 UPCE, anything else CODE128. A label waits until
 * the scanner is enabled; it is sent with its trailer, split into parts with 10 as first trailer
 * byte when it does not fit into one report.
 */
package com.wn.retail.jpos113base.usb;

import java.util.HashMap;
import java.util.Map;

class HIDScannerStandIn extends HIDStandInDevice {

  static final int USAGE = 2;

  private static final Map<String, byte[]> TRAILERS = new HashMap<String, byte[]>();
  static {
    String[] t = { "EAN13 16", "EAN8 0C", "UPCA 0D", "UPCE 0A", "UPCD1 0011", "UPCD2 0012", "UPCD3 0014",
        "UPCD4 0017", "UPCD5 001D", "CODE39 000A0B", "CODE128 00180B", "CODABAR 000E0B", "CODE93 00190B",
        "EAN128 00250B", "ITF 000D0B", "TF 000C0B", "PDF417 002E0B", "MAXICODE 002F0B", "RSS14 002A0B",
        "RSSEXP 002B0B", "OCRA 00300B", "OCRB 00310B", "GS1DATAMATRIX 00360B", "GS1QRCODE 00370B" };
    for (String s : t)
      TRAILERS.put(s.substring(0, s.indexOf(' ')), hex(s.substring(s.indexOf(' ') + 1)));
  }

  private boolean enabled;
  private final byte[] cfg = { (byte) 0xFF, 0x18, 0x00, 0x15, 0x00, 0x01, 0x0E, 0x00, 0x01 };

  HIDScannerStandIn() {
    super("USB scanner", "wn.usb.scanner", 64, 64,
        new String[] { "Stand-in Scanners", "HID Scanner Stand-in", "SCN0000001" });
  }

  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  private int b0() {
    return (cfg[3] & 1) != 0 ? 0x10 : 0x00;
  }

  private int b1() {
    return enabled ? 0x03 : 0x01;
  }

  synchronized void output(byte[] r) {
    int c = r[0] & 0xFF;
    if (c == 0x11 || c == 0x12 || c == 0x14 || c == 0x18 || (c == 0 && (r[1] == 0x10 || r[1] == 0x20 || r[1] == 0x40))) {
      if (c == 0x11 || c == 0x12)
        enabled = c == 0x11;
      else if (c == 0x14 || c == 0x18)
        cfg[3] = (byte) (c == 0x14 ? cfg[3] | 1 : cfg[3] & ~1);
      else if (r[1] == 0x40)
        enabled = false;
      report(new byte[] { 4, (byte) b0(), (byte) b1(), 0 });
      notifyAll();
    } else if (c == 0x20 || c == 0x21) {
      if (c == 0x20)
        System.arraycopy(r, 2, cfg, 0, cfg.length);
      byte[] f = new byte[13];
      f[0] = 13;
      f[1] = (byte) (0x02 | b0());
      f[2] = (byte) b1();
      f[3] = (byte) (c == 0x20 ? 0x01 : 0x00);
      System.arraycopy(cfg, 0, f, 4, cfg.length);
      report(f);
    } else if (c == 0x30 && r[1] == 0 && r[2] >= 1 && r[2] <= 6) {
      String[] text = { "HID Scanner Stand-in 1.0", "health: ok", enabled ? "scanning enabled" : "scanning disabled",
          "", "", "" };
      if (r[2] >= 4)
        show(new String[] { "beep (good read)", "beep beep (bad read)", "beep beep beep (not on file)" }[r[2] - 4]);
      byte[] p = text[r[2] - 1].getBytes();
      byte[] f = new byte[4 + p.length];
      f[0] = (byte) f.length;
      f[1] = (byte) (0x40 | b0());
      f[2] = (byte) b1();
      f[3] = 0x08;
      System.arraycopy(p, 0, f, 4, p.length);
      report(f);
    } else {
      report(new byte[] { 4, (byte) (0x40 | b0()), (byte) (0x80 | b1()), 0x20 });   // undefined command
    }
  }

  void person(String line) throws InterruptedException {
    String type = null, data = line;
    int colon = line.indexOf(':');
    if (colon > 0 && (TRAILERS.containsKey(line.substring(0, colon)) || line.charAt(0) == 'x')) {
      type = line.substring(0, colon);
      data = line.substring(colon + 1);
    }
    if (type == null) {
      int n = data.matches("[0-9]+") ? data.length() : 0;
      type = n == 13 ? "EAN13" : n == 12 || n == 11 ? "UPCA" : n == 8 ? "EAN8" : n == 7 ? "UPCE" : "CODE128";
    }
    byte[] trailer = type.charAt(0) == 'x' ? hex(type.substring(1)) : TRAILERS.get(type);
    byte[] label;
    try {
      label = data.getBytes("ISO-8859-1");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    synchronized (this) {
      while (!(enabled && isOpen()))
        wait();
      show("scanned " + type + " " + data);
      int max = inputLength - 4 - trailer.length;
      for (int pos = 0; pos == 0 || pos < label.length; pos += max) {
        int n = Math.min(max, label.length - pos);
        byte[] f = new byte[4 + n + trailer.length];
        f[0] = (byte) f.length;
        f[1] = (byte) b0();
        f[2] = (byte) b1();
        System.arraycopy(label, pos, f, 4, n);
        System.arraycopy(trailer, 0, f, 4 + n, trailer.length);
        if (pos + n < label.length && trailer.length > 1)
          f[4 + n] = 0x10;   // continued: more parts follow
        report(f);
        if (trailer.length == 1)
          break;
      }
    }
  }
}
