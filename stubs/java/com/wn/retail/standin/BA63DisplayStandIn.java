/*
 * Stand-in for the BA63 (2x20) / BA66 (4x20) serial customer display, for WNLineDisplay.
 * It sits on one end of a pty pair made by socat and keeps the screen as the display
 * does: ESC[2J clears, ESC R n selects the character set, ESC[r;cH moves the cursor,
 * BS, CR and LF move it, other bytes are written at the cursor (wrapping, scrolling up
 * at the bottom). ESC[0c is answered with the identification ESC[?2;01;<cs>;<lines>;20c.
 * After each change the screen is shown on stdout, decoded in the selected code page.
 *
 *   socat pty,raw,echo=0,link=/tmp/wn-ba63 pty,raw,echo=0,link=/tmp/wn-ba63-host
 *   java -cp target/classes com.wn.retail.standin.BA63DisplayStandIn /tmp/wn-ba63 [lines]
 */
package com.wn.retail.standin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class BA63DisplayStandIn implements Runnable {

  private static final String CODES = "012345678c";
  private static final String[] CODE_PAGES = { "IBM437", "IBM850", "IBM852", "IBM857", "IBM00858",
      "IBM866", "x-IBM737", "IBM862", "ISO-8859-7", "ISO-8859-1" };

  private final RandomAccessFile port;
  private final int rows;
  private final int columns = 20;
  private final byte[][] screen;
  private int row, column;
  private char charsetCode = '0';
  private int state;              // 0 text, 1 after ESC, 2 in ESC[, 3 after ESC R
  private final StringBuilder params = new StringBuilder();
  private String shown = "";
  private static boolean showScreen;  // on when run as a program

  public BA63DisplayStandIn(String device, int rows) throws IOException {
    this.port = new RandomAccessFile(device, "rw");
    this.rows = rows;
    this.screen = new byte[rows][columns];
    clear();
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: BA63DisplayStandIn <pty> [lines (2 or 4)]");
      System.exit(1);
    }
    showScreen = true;
    new BA63DisplayStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 2).run();
  }

  public void run() {
    byte[] buf = new byte[256];
    try {
      int n;
      while ((n = port.read(buf)) > 0) {
        for (int i = 0; i < n; i++)
          feed(buf[i]);
        show();
      }
    } catch (IOException e) {
      // the other end went away
    }
  }

  /** The row r of the screen as a person reads it. */
  public synchronized String line(int r) {
    return new String(screen[r], Charset.forName(CODE_PAGES[CODES.indexOf(charsetCode)]));
  }

  private synchronized void feed(byte b) throws IOException {
    int c = b & 0xFF;
    switch (state) {
    case 1:
      state = c == '[' ? 2 : c == 'R' ? 3 : 0;
      params.setLength(0);
      return;
    case 3:
      if (CODES.indexOf(c) >= 0)
        charsetCode = (char) c;
      state = 0;
      return;
    case 2:
      if ((c >= '0' && c <= '9') || c == ';' || c == '?') {
        params.append((char) c);
        return;
      }
      state = 0;
      control((char) c, params.toString());
      return;
    default:
      if (c == 0x1B)
        state = 1;
      else if (c == '\b')
        column = Math.max(0, column - 1);
      else if (c == '\r')
        column = 0;
      else if (c == '\n')
        lineFeed();
      else if (c >= 0x20) {
        if (column >= columns) {
          column = 0;
          lineFeed();
        }
        screen[row][column++] = b;
      }
    }
  }

  private void control(char command, String p) throws IOException {
    if (command == 'J' && p.equals("2")) {
      clear();
    } else if (command == 'H') {
      String[] rc = p.split(";");
      row = Math.min(rows, Math.max(1, number(rc[0]))) - 1;
      column = Math.min(columns, Math.max(1, rc.length > 1 ? number(rc[1]) : 1)) - 1;
    } else if (command == 'c' && (p.equals("0") || p.isEmpty())) {
      String reply = "\033[?2;01;" + charsetCode + ";" + rows + ";" + columns + "c";
      port.write(reply.getBytes("ISO-8859-1"));
      if (showScreen)
        System.out.println("identification request answered: ESC" + reply.substring(1));
    }
  }

  private static int number(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  private void lineFeed() {
    if (++row < rows)
      return;
    row = rows - 1;
    for (int r = 0; r < rows - 1; r++)
      screen[r] = screen[r + 1].clone();
    java.util.Arrays.fill(screen[rows - 1], (byte) ' ');
  }

  private void clear() {
    for (byte[] r : screen)
      java.util.Arrays.fill(r, (byte) ' ');
  }

  private synchronized void show() {
    StringBuilder sb = new StringBuilder("+--------------------+ charset " + charsetCode + "\n");
    for (int r = 0; r < rows; r++)
      sb.append('|').append(line(r)).append("|\n");
    sb.append("+--------------------+");
    if (showScreen && !sb.toString().equals(shown)) {
      shown = sb.toString();
      System.out.println(shown);
    }
  }
}
