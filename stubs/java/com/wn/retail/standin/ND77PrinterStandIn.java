/*
 * Stand-in for the ND77 printer with its cash drawer port (the device behind ND77CommDevice).
 * Runs on one end of a pty pair made by socat; the service opens the
 * other end (jpos.xml entry WN.Ports.ND77, key "port").
 * It answers as the printer does: GS 'a' n (n != 0) switches Automatic Status Back on and sends the
 * 4-byte status at once, and again whenever the drawer changes; ESC 'p' m t1 t2 kicks the drawer
 * open; ESC '=' n selects printer (1) or the external port (2). Byte 0 of the status is
 * 0x10 | 0x04 when the drawer is closed, 0x10 when it is open. A person closes (and opens) the
 * drawer by typing "close" (or "open") on stdin. Every other byte the service writes is shown.
 *
 *   socat pty,raw,echo=0,link=/tmp/wn-nd77 pty,raw,echo=0,link=/tmp/wn-nd77-host &
 *   java -cp target/classes com.wn.retail.standin.ND77PrinterStandIn /tmp/wn-nd77
 */
package com.wn.retail.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ND77PrinterStandIn {

  private static final int ESC = 0x1B, GS = 0x1D;

  private final OutputStream toHost;
  private boolean asb = false;
  private boolean drawerOpen = false;

  ND77PrinterStandIn(OutputStream toHost) {
    this.toHost = toHost;
  }

  synchronized void setDrawer(boolean open) throws IOException {
    boolean changed = drawerOpen != open;
    drawerOpen = open;
    System.out.println("drawer " + (open ? "open" : "closed"));
    if (changed && asb)
      sendStatus();
  }

  private synchronized void sendStatus() throws IOException {
    toHost.write(new byte[] { (byte) (drawerOpen ? 0x10 : 0x14), 0, 0, 0 });
    toHost.flush();
  }

  /** Reads the commands of the service: ESC and GS sequences, the rest is shown as printed data. */
  void serve(InputStream fromHost) throws IOException {
    for (int b; (b = fromHost.read()) >= 0;) {
      if (b == ESC || b == GS) {
        int c = fromHost.read();
        if (b == GS && c == 'a') {
          synchronized (this) {
            asb = fromHost.read() != 0;
            System.out.println("ASB " + (asb ? "on" : "off"));
            if (asb)
              sendStatus();
          }
        } else if (b == ESC && c == 'p') {
          int m = fromHost.read(), on = fromHost.read(), off = fromHost.read();
          System.out.println("drawer kick pin " + (m & 1) + ", on " + on * 50 + " ms, off " + off * 50 + " ms");
          setDrawer(true);
        } else if (b == ESC && c == '=') {
          System.out.println("select " + (fromHost.read() == 2 ? "external port" : "printer"));
        } else
          System.out.println(String.format("command %02X %02X", b, c));
      } else
        System.out.println(String.format("data %02X '%c'", b, b >= 32 && b < 127 ? (char) b : '.'));
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: ND77PrinterStandIn <pty path>   (stdin: close | open)");
      System.exit(2);
    }
    final InputStream fromHost = new FileInputStream(args[0]);
    final ND77PrinterStandIn printer = new ND77PrinterStandIn(new FileOutputStream(args[0]));
    Thread reader = new Thread("host-reader") {
      public void run() {
        try {
          printer.serve(fromHost);
        } catch (IOException e) {
          System.out.println("host side closed: " + e.getMessage());
        }
      }
    };
    reader.setDaemon(true);
    reader.start();

    System.out.println("ND77 ready on " + args[0] + ", drawer closed; type close or open");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null;) {
      if (line.trim().equals("close") || line.trim().equals("open"))
        printer.setDrawer(line.trim().equals("open"));
    }
  }
}
