/*
 * Stand-in for the MSR 7816 card reader (magnetic stripe part) behind WNMSR7816, on one end of a pty pair made by socat.
 * Frames both ways: NAD PCB LEN payload[LEN] LRC (LRC = XOR of all bytes after NAD).
 * The host's card status request (payload D0 60 1D 00) is answered with a card status frame, any other host frame
 * with 90 00. A person inserts or removes a card on standard input, which sends a card status frame (PCB '@'):
 *   insert %B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?    ('%' track 1, first ';' track 2, second ';' track 3;
 *                                                                             two hex digits right after a '?' replace the LRC byte)
 *   remove
 * Card status frame payload: 48 L 00 00 status tracksRead, then per track 5F 21|22|23 LL sentinel data '?' lrc.
 *
 *   socat pty,raw,echo=0,link=/tmp/msr7816-dev pty,raw,echo=0,link=/tmp/msr7816
 *   java -cp target/classes com.wn.retail.standin.MSR7816Reader /tmp/msr7816-dev
 */
package com.wn.retail.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class MSR7816Reader implements Runnable {

  private final RandomAccessFile port;
  private byte[] card;              // TLVs of the inserted card, null if there is none

  public MSR7816Reader(String device) throws IOException {
    port = new RandomAccessFile(device, "rw");
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: MSR7816Reader <pty>");
      System.exit(1);
    }
    MSR7816Reader reader = new MSR7816Reader(args[0]);
    new Thread(reader).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
    String line;
    while ((line = in.readLine()) != null)
      reader.command(line.trim());
  }

  /** host frames */
  public void run() {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    byte[] buf = new byte[256];
    try {
      int n;
      while ((n = port.read(buf)) > 0) {
        frame.write(buf, 0, n);
        byte[] f = frame.toByteArray();
        while (f.length >= 4 && f.length >= (f[2] & 0xFF) + 4) {
          int len = (f[2] & 0xFF) + 4;
          System.out.println("host: " + hex(f, len));
          boolean statusRequest = len == 8 && (f[3] & 0xFF) == 0xD0 && f[4] == 0x60 && f[5] == 0x1D;
          if (statusRequest)
            cardStatus();
          else
            send('\0', new byte[] { (byte) 0x90, 0x00 });
          byte[] rest = new byte[f.length - len];
          System.arraycopy(f, len, rest, 0, rest.length);
          f = rest;
        }
        frame.reset();
        frame.write(f, 0, f.length);
      }
    } catch (IOException e) {
      // the other end went away
    }
  }

  /** a line of the person */
  public synchronized void command(String line) throws IOException {
    if (line.startsWith("insert")) {
      card = tracks(line.substring(6).trim());
      cardStatus();
    } else if (line.equals("remove")) {
      card = null;
      cardStatus();
    } else if (line.length() > 0) {
      System.out.println("insert <tracks> | remove");
    }
  }

  private synchronized void cardStatus() throws IOException {
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    int l = 4 + (card == null ? 0 : card.length);
    p.write(0x48);
    if (l >= 0x80)
      p.write(0x81);
    p.write(l);
    p.write(0);
    p.write(0);
    p.write(card == null ? 0 : 1);          // card present
    p.write(card == null ? 0 : 1);          // tracks read
    if (card != null)
      p.write(card, 0, card.length);
    send('@', p.toByteArray());
  }

  /** "%...?;...?" to 5F 2n LL sentinel data '?' lrc per track */
  private static byte[] tracks(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int semis = 0;
    for (int i = 0; i < s.length(); i++) {
      char start = s.charAt(i);
      int end = s.indexOf('?', i);
      if ((start != '%' && start != ';') || end < 0)
        continue;
      int track = start == '%' ? 1 : semis++ == 0 ? 2 : 3;
      int base = track == 1 ? 0x20 : 0x30;
      int x = 0;
      for (int j = i; j <= end; j++)
        x ^= s.charAt(j) - base;
      int lrc = (x + base) & 0xFF, next = end;
      if (end + 2 < s.length() && isHex(s.charAt(end + 1)) && isHex(s.charAt(end + 2))) {
        lrc = Integer.parseInt(s.substring(end + 1, end + 3), 16);
        next = end + 2;
      }
      out.write(0x5F);
      out.write(0x20 + track);
      out.write(end - i + 2);
      for (int j = i; j <= end; j++)
        out.write(s.charAt(j));
      out.write(lrc);
      i = next;
    }
    return out.toByteArray();
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0;
  }

  private void send(char pcb, byte[] payload) throws IOException {
    byte[] f = new byte[payload.length + 4];
    f[1] = (byte) pcb;
    f[2] = (byte) payload.length;
    System.arraycopy(payload, 0, f, 3, payload.length);
    for (int i = 1; i < f.length - 1; i++)
      f[f.length - 1] ^= f[i];
    port.write(f);
    System.out.println("reader: " + hex(f, f.length));
  }

  private static String hex(byte[] b, int len) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len; i++)
      sb.append(String.format("%02X ", b[i] & 0xFF));
    return sb.toString().trim();
  }
}
