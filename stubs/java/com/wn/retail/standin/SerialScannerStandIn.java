/*
 * Stand-in for a serial barcode scanner (the device behind WNScanner).
 * Runs on one end of a pty pair made by socat; the service opens the other end (jpos.xml "port").
 * A person types one label per line, symbology id letter first (A=EAN13/UPC-A, B=EAN8, C=UPC-E,
 * K=Code128, ...), e.g. "A4006381333931"; the stand-in sends STX <line> CR (trailer: system property
 * "trailer" = CR, ETX or LF). Every byte the service writes (control strings, beep commands) is shown.
 *
 *   socat pty,raw,echo=0,link=/tmp/wn-scanner pty,raw,echo=0,link=/tmp/wn-scanner-host &
 *   java -cp target/classes com.wn.retail.standin.SerialScannerStandIn /tmp/wn-scanner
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

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: SerialScannerStandIn <pty path>   (labels on stdin, e.g. A4006381333931)");
      System.exit(2);
    }
    String t = System.getProperty("trailer", "CR").toUpperCase();
    final byte trailer = (byte) (t.equals("ETX") ? 0x03 : t.equals("LF") ? 0x0A : 0x0D);
    final InputStream fromHost = new FileInputStream(args[0]);
    OutputStream toHost = new FileOutputStream(args[0]);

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
      toHost.write(frame);
      toHost.flush();
      System.out.println("scanned: " + line);
    }
    toHost.close();
  }
}
