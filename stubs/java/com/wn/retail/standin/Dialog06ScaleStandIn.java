/*
 * Stand-in for a checkout scale speaking Dialog 06 (the device behind WNScale).
 * It answers the host's records as the scale does: 08 -> 09 status, 20 (ID display) -> ACK,
 * 01/03/04/05 (unit price [tare] [text]) -> ACK or NAK or a check request 11, 10 (check answer) -> ACK,
 * EOT ENQ -> 02 (weight, unit price, total price) or 11 (check result) or NAK, 30 (display data) -> ACK or 31.
 * The weight on the platter comes from a person, one line on stdin:
 *   <grams>      e.g. 1234 (gross weight; 0 = empty platter)
 *   status <dd>  force a scale status (e.g. 20 moving, 21 no motion since last weighing, 22 not ready), "status" alone clears it
 *   check        the next price record is answered with a check request (record 11)
 * Statuses it computes itself: 30 under minimum (< 40 g), 31 negative (gross < tare), 32 overload (> max, -Dmax, default 15000 g),
 * 11 no unit price. The total price is net grams x unit price per kg, rounded to cents.
 * Links (argument): a pty (one end of a socat pty pair), "pipe <fromHost> <toHost>" (the FIFOs named pipeIn / pipeOut in jpos.xml),
 * or "tcp <port>" (the line protocol of dcal.SimpleTCPIPDevice / TCPComm).
 *
 *   socat pty,raw,echo=0,link=/tmp/wn-scale pty,raw,echo=0,link=/tmp/wn-scale-host &
 *   java -cp target/classes com.wn.retail.standin.Dialog06ScaleStandIn /tmp/wn-scale
 */
package com.wn.retail.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class Dialog06ScaleStandIn {

  static final int EOT = 4, STX = 2, ETX = 3, ENQ = 5, ESC = 0x1B, ACK = 6, NAK = 0x15;

  private final int maxWeight = Integer.getInteger("max", 15000);
  private volatile int grossWeight = 0;
  private volatile int forcedStatus = -1;
  private volatile boolean checkRequested = false;
  private final Random random = new Random();

  private int unitPrice = -1;        // cents per kg, -1 = none
  private int tare = 0;              // grams
  private int z1, z2;                // nibbles of a pending check request
  private String checkResult = null; // '1' / '0' after record 10, sent on the next EOT ENQ
  public volatile String displayText = ""; // text of the last record 04/05

  /** One line of the person's input. */
  public void input(String line) {
    line = line.trim();
    if (line.equals("check")) {
      checkRequested = true;
    } else if (line.startsWith("status")) {
      String s = line.substring(6).trim();
      forcedStatus = s.length() == 0 ? -1 : Integer.parseInt(s);
    } else if (line.length() > 0) {
      grossWeight = Integer.parseInt(line);
    }
    System.out.println("scale: weight " + grossWeight + " g" + (forcedStatus >= 0 ? ", status " + forcedStatus : "")
        + (checkRequested ? ", check request pending" : ""));
  }

  int status() {
    if (forcedStatus >= 0) return forcedStatus;
    if (grossWeight > maxWeight) return 32;
    if (grossWeight < tare) return 31;
    if (grossWeight < 40) return 30;
    if (unitPrice <= 0) return 11;
    return 0;
  }

  /** Answers one record from the host (EOT already stripped: STX NN ... ETX, or ENQ). */
  byte[] answer(byte[] rec, int len) {
    if (rec[0] == ENQ) {
      if (checkResult != null) {
        String r = checkResult;
        checkResult = null;
        return record("11", r);
      }
      int st = status();
      if (st != 0) return new byte[] {NAK};
      int net = grossWeight - tare;
      long total = (net * (long) unitPrice + 500) / 1000;
      byte[] r = record("02", "0", digits(net, 5), digits(unitPrice, 6), digits(total, 6));
      System.out.println("scale: weighed " + net + " g x " + unitPrice + " ct/kg = " + total + " ct");
      unitPrice = -1; // one weighing per unit price
      return r;
    }
    String s = new String(rec, 1, len - 2, java.nio.charset.StandardCharsets.ISO_8859_1); // NN [ESC field]...
    String nn = s.length() >= 2 ? s.substring(0, 2) : "";
    String[] f = s.length() > 3 ? s.substring(3).split("\u001b", -1) : new String[0];
    switch (nn) {
      case "08":
        return record("09", digits(status(), 2));
      case "20":
        System.out.println("scale: ID display " + (f.length > 0 && f[0].equals("1") ? "on" : "off"));
        return new byte[] {ACK};
      case "01": case "03": case "04": case "05":
        try {
          unitPrice = Integer.parseInt(f[0]);
          tare = nn.equals("03") || nn.equals("05") ? Integer.parseInt(f[1]) : 0;
        } catch (RuntimeException e) {
          unitPrice = -1;
          return new byte[] {NAK};
        }
        if (nn.equals("04") || nn.equals("05")) {
          displayText = f[f.length - 1];
          System.out.println("scale display: '" + displayText + "'");
        }
        System.out.println("scale: unit price " + unitPrice + " ct/kg, tare " + tare + " g");
        if (unitPrice <= 0) {
          unitPrice = -1;
          return new byte[] {NAK};
        }
        if (checkRequested) {
          checkRequested = false;
          unitPrice = -1; // the host sends the record again after the check
          z1 = random.nextInt(16);
          z2 = random.nextInt(16);
          return record("11", "2" + Integer.toHexString(z1).toUpperCase() + Integer.toHexString(z2).toUpperCase());
        }
        return new byte[] {ACK};
      case "10": {
        int cs = ((0x3C8B << z1) | (0x3C8B >>> (16 - z1))) & 0xFFFF;
        int kw = ((0x79F7 >>> z2) | (0x79F7 << (16 - z2))) & 0xFFFF;
        String expected = String.format("%04X%04X", cs, kw);
        checkResult = f.length > 0 && f[0].equals(expected) ? "1" : "0";
        System.out.println("scale: check answer " + (f.length > 0 ? f[0] : "") + (checkResult.equals("1") ? " ok" : " wrong, expected " + expected));
        return new byte[] {ACK};
      }
      case "30": {
        String data = s.length() > 3 ? s.substring(3) : "";
        System.out.println("scale display data: " + show(data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
        if (data.equals("\u001b[0c")) // display identification: VFD, PROM 1, character set 0, 2 lines, 20 columns
          return record("31", "\u001b[?2;01;0;2;20c");
        return new byte[] {ACK};
      }
      default:
        System.out.println("scale: record '" + nn + "' " + show(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
        return nn.length() == 2 ? new byte[] {ACK} : new byte[] {NAK};
    }
  }

  static String digits(long v, int n) {
    String s = "000000" + v;
    return s.substring(s.length() - n);
  }

  static byte[] record(String nn, String... fields) {
    StringBuilder b = new StringBuilder().append((char) STX).append(nn);
    for (String f : fields) b.append((char) ESC).append(f);
    return b.append((char) ETX).toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  static String show(byte[] b) {
    StringBuilder t = new StringBuilder();
    for (byte c : b) t.append(c >= 32 && c < 127 ? String.valueOf((char) c) : String.format("<%02X>", c & 0xFF));
    return t.toString();
  }

  /** Reads the host's records from in and writes the answers to out, until in ends. */
  public void serve(InputStream in, OutputStream out) throws IOException {
    ByteArrayOutputStream rec = new ByteArrayOutputStream();
    boolean inRecord = false;
    for (int c; (c = in.read()) >= 0;) {
      if (c == EOT) {
        inRecord = true;
        rec.reset();
        continue;
      }
      if (!inRecord) continue;
      rec.write(c);
      byte[] r = rec.toByteArray();
      if ((r[0] == ENQ && r.length == 1) || (r[0] == STX && c == ETX)) {
        inRecord = false;
        byte[] a;
        synchronized (this) {
          a = answer(r, r.length);
        }
        out.write(a);
        out.flush();
      } else if (r[0] != STX) {
        inRecord = false;
      }
    }
  }

  /** The TCP link of dcal.TCPComm: "w&lt;nibble pairs&gt;\n" from the host, "r&lt;nibble pairs&gt;\n" to it. */
  public void serveTcp(int port) throws IOException {
    ServerSocket server = new ServerSocket(port);
    while (true) {
      final Socket s = server.accept();
      System.out.println("scale: TCP host connected");
      final OutputStream sockOut = s.getOutputStream();
      final java.io.PipedOutputStream toScale = new java.io.PipedOutputStream();
      final java.io.PipedInputStream scaleIn = new java.io.PipedInputStream(toScale, 4096);
      OutputStream toHost = new OutputStream() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        public void write(int b) { line.write(0x30 | ((b >> 4) & 0xF)); line.write(0x30 | (b & 0xF)); }
        public void flush() throws IOException {
          sockOut.write('r'); sockOut.write(line.toByteArray()); sockOut.write('\n'); sockOut.flush(); line.reset();
        }
      };
      Thread decoder = new Thread() {
        public void run() {
          try {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            for (String l; (l = r.readLine()) != null;) {
              if (!l.startsWith("w")) continue;
              for (int i = 1; i + 1 < l.length(); i += 2)
                toScale.write(((l.charAt(i) & 0xF) << 4) | (l.charAt(i + 1) & 0xF));
              toScale.flush();
            }
          } catch (IOException e) {
            // host gone
          }
          try { toScale.close(); } catch (IOException e) { }
        }
      };
      decoder.start();
      try {
        serve(scaleIn, toHost);
      } catch (IOException e) {
        // host gone
      }
      s.close();
      System.out.println("scale: TCP host disconnected");
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: Dialog06ScaleStandIn <pty> | pipe <fromHost-fifo> <toHost-fifo> | tcp <port>   (weight in g on stdin)");
      System.exit(2);
    }
    final Dialog06ScaleStandIn scale = new Dialog06ScaleStandIn();
    Thread link = new Thread("scale-link") {
      public void run() {
        try {
          if (args[0].equals("tcp")) {
            scale.serveTcp(Integer.parseInt(args[1]));
          } else if (args[0].equals("pipe")) {
            scale.serve(new FileInputStream(new RandomAccessFile(args[1], "rw").getFD()),
                new FileOutputStream(new RandomAccessFile(args[2], "rw").getFD()));
          } else {
            scale.serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
          }
        } catch (IOException e) {
          System.out.println("scale: link closed: " + e.getMessage());
        }
        System.exit(0);
      }
    };
    link.setDaemon(true);
    link.start();
    System.out.println("Dialog 06 scale ready on " + String.join(" ", args) + "; type the weight in g (or: status <dd>, check)");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
    for (String line; (line = in.readLine()) != null;) {
      try {
        scale.input(line);
      } catch (NumberFormatException e) {
        System.out.println("scale: not a number: " + line);
      }
    }
    link.join();
  }
}
