/*
 * Stand-in for a serial barcode scanner (the device behind WNScanner).
 * Runs on one end of a pty pair made by socat; the service opens the other end (jpos.xml "port").
 * A person types one label per line, symbology id letter first (A=EAN13/UPC-A, B=EAN8, C=UPC-E,
 * K=Code128, ...), e.g. "A4006381333931"; the stand-in sends STX <line> CR (trailer: system property
 * "trailer" = CR, ETX or LF). Every byte the service writes (control strings, beep commands) is shown.
 * The PSC requests of the CIM plug-in (CIMServicePSC) are answered as 01, STX value ETX per value, 04:
 * 'i' model and serial (command line), 'h' motor and lasers OK, 's' power-on/motor/laser hours
 * (the stand-in's uptime) and the count of labels sent.
 *
 *   socat pty,raw,echo=0,link=/tmp/wn-scanner pty,raw,echo=0,link=/tmp/wn-scanner-host &
 *   java -cp target/classes com.wn.retail.standin.SerialScannerStandIn /tmp/wn-scanner [model [serial]]
 */
package com.wn.retail.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SerialScannerStandIn {

  private static final long started = System.currentTimeMillis();
  private static volatile int labels;

  /** The answer to a PSC request byte of CIMServicePSC, or null for other bytes. */
  private static String[] answer(byte request, String[] args) {
    String hours = "" + (System.currentTimeMillis() - started) / 3600000;
    if (request == 'i')
      return new String[] { "M" + (args.length > 1 ? args[1] : "PSC-StandIn"), "S" + (args.length > 2 ? args[2] : "0001") };
    if (request == 'h')
      return new String[] { "mOK", "hOK", "vOK" };
    if (request == 's')
      return new String[] { "P" + hours, "m" + hours, "l" + hours, "L" + labels };
    return null;
  }

  public static void main(final String[] args) throws IOException {
    if (args.length < 1 || args.length > 3) {
      System.err.println("usage: SerialScannerStandIn <pty path> [model [serial]]   (labels on stdin, e.g. A4006381333931)");
      System.exit(2);
    }
    String t = System.getProperty("trailer", "CR").toUpperCase();
    final byte trailer = (byte) (t.equals("ETX") ? 0x03 : t.equals("LF") ? 0x0A : 0x0D);
    final InputStream fromHost = new FileInputStream(args[0]);
    final OutputStream toHost = new FileOutputStream(args[0]);

    Thread reader = new Thread("host-reader") {
      public void run() {
        byte[] buf = new byte[256];
        try {
          for (int n; (n = fromHost.read(buf)) > 0;) {
            StringBuilder hex = new StringBuilder(), text = new StringBuilder();
            for (int i = 0; i < n; i++) {
              hex.append(String.format("%02X ", buf[i] & 0xFF));
              text.append(buf[i] >= 32 && buf[i] < 127 ? (char) buf[i] : '.');
            }
            System.out.println("host wrote: " + hex + "'" + text + "'");
            for (int i = 0; i < n; i++) {
              String[] values = answer(buf[i], args);
              if (values == null)
                continue;
              StringBuilder frame = new StringBuilder("\u0001");
              for (String v : values)
                frame.append('\u0002').append(v).append('\u0003');
              synchronized (toHost) {
                toHost.write(frame.append('\u0004').toString().getBytes("ISO-8859-1"));
                toHost.flush();
              }
              System.out.println("answered '" + (char) buf[i] + "': " + String.join(" ", values));
            }
          }
        } catch (IOException e) {
          System.out.println("host side closed: " + e.getMessage());
        }
      }
    };
    reader.setDaemon(true);
    reader.start();

    System.out.println("scanner ready on " + args[0] + ", type <id><data> per line");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
    for (String line; (line = in.readLine()) != null;) {
      if (line.length() == 0)
        continue;
      byte[] label = line.getBytes("ISO-8859-1");
      byte[] frame = new byte[label.length + 2];
      frame[0] = 0x02;
      System.arraycopy(label, 0, frame, 1, label.length);
      frame[frame.length - 1] = trailer;
      synchronized (toHost) {
        toHost.write(frame);
        toHost.flush();
        labels++;
      }
      System.out.println("scanned: " + line);
    }
    toHost.close();
  }
}
