/*
 * Stand-in for a HID USB line display BA63 (2 x 20; HID usage 1, instance 0) behind
 * HIDUSBUsbDriverAccess. Protocol: 32-byte output reports
 * [02, 00, n, n bytes of the VT100 subset: ESC[2J, ESC R c, ESC[r;cH, BS, LF, CR, characters],
 * [21] configuration request, answered by the input report [L, 21, 00, 00, "2;cp;49;2;20;0;"],
 * [00 10] test, [00 20] status, [00 40] reset, answered by the status packet [04 00 01 00].
 * It keeps the screen and shows it on System.out after each change. The lines "unplug" and
 * "plug" of the file or FIFO named by the system property wn.usb.display pull and put back its cable.
 */
package com.wn.retail.jpos113base.usb;

import java.nio.charset.Charset;

class HIDDisplayStandIn extends HIDStandInDevice {

  static final int USAGE = 1;
  private static final int ROWS = 2, COLS = 20;
  private static final String CHARSETS = "0IBM437 1IBM850 2IBM852 3IBM857 4IBM00858 5IBM866 6x-IBM737 7IBM862 8ISO-8859-7 cISO-8859-1";

  private final byte[][] screen = new byte[ROWS][COLS];
  private int row, col;
  private char codePage = '0';
  private byte[] esc;   // escape sequence being received, null if none

  HIDDisplayStandIn() {
    super("USB display", "wn.usb.display", 32, 32,
        new String[] { "Stand-in Displays", "BA63 USB Stand-in", "LCD0000001" });
    clear();
  }

  private void clear() {
    for (byte[] r : screen)
      java.util.Arrays.fill(r, (byte) ' ');
    row = col = 0;
  }

  synchronized void output(byte[] r) {
    if (r[0] == 0x02) {
      byte[] before = screen[0].clone(), before1 = screen[1].clone();
      for (int i = 0; i < (r[2] & 0xFF) && 3 + i < r.length; i++)
        put(r[3 + i]);
      if (!java.util.Arrays.equals(before, screen[0]) || !java.util.Arrays.equals(before1, screen[1]))
        showScreen();
    } else if (r[0] == 0x21) {
      byte[] text = ("2;" + codePage + ";49;" + ROWS + ";" + COLS + ";0;").getBytes();
      byte[] p = new byte[4 + text.length];
      p[0] = (byte) p.length;
      p[1] = 0x21;
      System.arraycopy(text, 0, p, 4, text.length);
      report(p);
    } else if (r[0] == 0 && (r[1] == 0x10 || r[1] == 0x20 || r[1] == 0x40)) {
      if (r[1] == 0x40) {
        clear();
        showScreen();
      }
      report(new byte[] { 4, 0, 1, 0 });
    }
  }

  private void put(byte b) {
    if (esc != null) {
      esc = java.util.Arrays.copyOf(esc, esc.length + 1);
      esc[esc.length - 1] = b;
      String s = new String(esc, Charset.forName("ISO-8859-1"));
      if (s.equals("R") || s.equals("[") || s.matches("\\[[0-9;]*"))
        return;   // incomplete
      if (s.startsWith("R"))
        codePage = (char) b;
      else if (s.equals("[2J"))
        clear();
      else if (s.matches("\\[[0-9]+;[0-9]+H")) {
        String[] rc = s.substring(1, s.length() - 1).split(";");
        row = Math.min(ROWS, Math.max(1, Integer.parseInt(rc[0]))) - 1;
        col = Math.min(COLS, Math.max(1, Integer.parseInt(rc[1]))) - 1;
      }
      esc = null;
    } else if (b == 0x1B) {
      esc = new byte[0];
    } else if (b == 0x08) {
      col = Math.max(0, Math.min(col, COLS) - 1);
    } else if (b == 0x0A) {
      lineFeed();
    } else if (b == 0x0D) {
      col = 0;
    } else {
      if (col >= COLS) {   // the cursor waits behind the last column until the next character
        col = 0;
        lineFeed();
      }
      screen[row][col++] = b;
    }
  }

  private void lineFeed() {
    if (++row < ROWS)
      return;
    row = ROWS - 1;
    System.arraycopy(screen, 1, screen, 0, ROWS - 1);
    screen[ROWS - 1] = new byte[COLS];
    java.util.Arrays.fill(screen[ROWS - 1], (byte) ' ');
  }

  private void showScreen() {
    String cs = "ISO-8859-1";
    for (String s : CHARSETS.split(" "))
      if (s.charAt(0) == codePage)
        cs = s.substring(1);
    StringBuilder sb = new StringBuilder("\n+--------------------+\n");
    for (byte[] r : screen)
      sb.append('|').append(new String(r, Charset.forName(cs))).append("|\n");
    show(sb.append("+--------------------+").toString());
  }

  void person(String line) {
    show("unknown input '" + line + "' (plug, unplug)");
  }
}
