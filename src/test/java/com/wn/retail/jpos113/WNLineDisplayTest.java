/*
 * Tests WNLineDisplay over a pty pair created once per class, with a BA63DisplayStandIn thread
 * serving the dev end and the "BA63" entry's port pointed at the host end. Before each test the
 * display is opened, claimed and enabled; after it, closed. The display gets its bytes
 * asynchronously, so each check polls display.line through awaitScreen instead of reading once.
 * The tests cover text placement, teletype mode, wrapping, clearing, cursor moves, windows and
 * their bounds, marquees in four directions, mapped character sets, checkHealth, directIO and
 * release. The display shown is 2 rows of 20 columns.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.wn.retail.jpos113base.comm.PtyPair;
import com.wn.retail.standin.BA63DisplayStandIn;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.loader.JposServiceLoader;

/**
 * WNLineDisplay through jpos.LineDisplay and the shipped jpos.xml (entry "BA63"), over SimpleCommDevice and
 * Comm, against the BA63 stand-in on the other end of a socat pty pair. The entry's port is pointed at a
 * pty pair in a temporary directory, so that the test does not disturb a stand-in a person runs.
 */
public class WNLineDisplayTest {

  /**
   * Each test gets 60 s; each awaitScreen call can wait about 3 s.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(60);

  /**
   * Shared by all tests in the class; only the LineDisplay is made anew for each test.
   */
  private static PtyPair pty;
  private static BA63DisplayStandIn display;
  private LineDisplay ld;

  @BeforeClass
  public static void startStandIn() throws Exception {
    File dir = Files.createTempDirectory("wn-ba63").toFile();
    dir.deleteOnExit();
    String dev = dir + "/dev", host = dir + "/host";
    pty = new PtyPair(dev, host);
    display = new BA63DisplayStandIn(dev, 2);
    Thread t = new Thread(display, "BA63 stand-in");
    t.setDaemon(true);
    // A daemon thread, so it does not keep the JVM alive after the tests.
    t.start();
    // Changed in the registry before any open, so every LineDisplay in this class talks to the
    // host end.
    JposServiceLoader.getManager().getEntryRegistry().getJposEntry("BA63").modifyPropertyValue("port", host);
  }

  @AfterClass
  public static void stopStandIn() {
    pty.stop();
  }

  @Before
  public void openDisplay() throws JposException {
    ld = new LineDisplay();
    ld.open("BA63");
    ld.claim(1000);
    ld.setDeviceEnabled(true);
  }

  @After
  public void closeDisplay() throws JposException {
    ld.close();
  }

  /** Waits until the stand-in shows text at row/column. */
  private static void awaitScreen(int row, int column, String text) throws InterruptedException {
    // Polls up to 1500 times with 2 ms sleeps, about 3 s at least. On timeout it fails, naming the
    // row and column and showing the last text seen. The substring throws if column plus text
    // length passes the line's end.
    String shown = "";
    for (int i = 0; i < 1500; i++) {
      shown = display.line(row).substring(column, column + text.length());
      if (shown.equals(text))
        return;
      Thread.sleep(2);
    }
    assertEquals("row " + row + " column " + column, text, shown);
  }

  @Test
  public void displayTextAndTextAt() throws Exception {
    ld.displayTextAt(0, 0, "HELLO", 0);
    ld.displayTextAt(1, 5, "WORLD 1", 0);
    // Padding in the expected strings checks that the rest of each row stays blank.
    awaitScreen(0, 0, "HELLO               ");
    awaitScreen(1, 0, "     WORLD 1        ");
    // "WORLD 1" starts at column 5 and is 7 long, so "!" lands at column 12 and the cursor moves
    // to 13.
    ld.displayText("!", 0);
    awaitScreen(1, 12, "!");
    assertEquals(13, ld.getCursorColumn());
  }

  @Test
  public void teletypeWritesCharacterByCharacter() throws Exception {
    // An inter-character wait of 1 ms turns on teletype mode, in which scrollText is rejected with
    // JPOS_E_ILLEGAL.
    ld.setInterCharacterWait(1);
    ld.displayTextAt(1, 2, "slowly", 0);
    awaitScreen(1, 0, "  slowly");
    try {
      ld.scrollText(LineDisplayConst.DISP_ST_UP, 1);
      fail("scrollText in teletype mode");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void textLongerThanTheWindowWrapsAndScrollsUp() throws Exception {
    // Traced: 20 characters fill row 0, 20 fill row 1, and "ird" forces a scroll up. The first
    // line drops out, and the cursor ends at row 1, column 3.
    ld.displayText("first line of text..second line.......third", 0);
    awaitScreen(0, 0, "second line.......th");
    awaitScreen(1, 0, "ird                 ");
    assertEquals(1, ld.getCursorRow());
    assertEquals(3, ld.getCursorColumn());
  }

  @Test
  public void clearText() throws Exception {
    ld.displayText("something\nmore", 0);
    awaitScreen(1, 0, "more");
    // clearText blanks both rows and puts the cursor back on row 0.
    ld.clearText();
    awaitScreen(0, 0, "                    ");
    awaitScreen(1, 0, "                    ");
    assertEquals(0, ld.getCursorRow());
  }

  @Test
  public void cursorPositionsTheNextText() throws Exception {
    ld.setCursorRow(1);
    ld.setCursorColumn(3);
    ld.displayText("X", 0);
    awaitScreen(1, 3, "X");
    assertEquals(4, ld.getCursorColumn());
    // With CursorUpdate off, "Y" is written at column 4 but the cursor column stays 4.
    ld.setCursorUpdate(false);
    ld.displayText("Y", 0);
    awaitScreen(1, 4, "Y");
    assertEquals(4, ld.getCursorColumn());
  }

  @Test
  public void windowsCreateDisplayScrollRefreshDestroy() throws Exception {
    // Arguments are viewport row 1, column 10, height 1, width 5, then window height 1 and width
    // 15. The new window becomes number 1, and directIO 1000 lists the windows as "0,1".
    ld.createWindow(1, 10, 1, 5, 1, 15);
    assertEquals(1, ld.getCurrentWindow());
    String[] list = new String[1];
    ld.directIO(1000, null, list);
    assertEquals("0,1", list[0]);
    ld.displayText("ABCDEFGHIJKLMNO", 0);
    awaitScreen(1, 10, "ABCDE");
    // Traced on the 15-character window with a 5-wide viewport: offset 0 shows A–E, left 7 gives
    // offset 7 (H–L). A second left 7 is capped at 15 − 5 = 10 (K–O), and right 1 gives 9 (J–N).
    ld.scrollText(LineDisplayConst.DISP_ST_LEFT, 7);
    awaitScreen(1, 10, "HIJKL");
    ld.scrollText(LineDisplayConst.DISP_ST_LEFT, 7); // stops at the window's end
    awaitScreen(1, 10, "KLMNO");
    ld.scrollText(LineDisplayConst.DISP_ST_RIGHT, 1);
    awaitScreen(1, 10, "JKLMN");
    ld.setCurrentWindow(0);
    // Writing through window 0 overwrites the columns shown by window 1's viewport;
    // refreshWindow(1) redraws J–N and makes window 1 current again.
    ld.displayTextAt(1, 0, "0123456789abcdefghij", 0); // window 0 covers the viewport of window 1
    awaitScreen(1, 10, "abcde");
    ld.refreshWindow(1);
    awaitScreen(1, 10, "JKLMN");
    assertEquals(1, ld.getCurrentWindow());
    // Destroying window 1 makes window 0 current, and directIO 1000 then lists only "0".
    ld.destroyWindow();
    assertEquals(0, ld.getCurrentWindow());
    ld.directIO(1000, null, list);
    assertEquals("0", list[0]);
  }

  @Test
  public void scrollTextMovesTheContentWhenTheViewportIsTheWindow() throws Exception {
    ld.displayText("upper\nlower", 0);
    awaitScreen(1, 0, "lower");
    // In window 0 the viewport is the whole window, so scrolling moves the text: up 1 puts "lower"
    // on row 0 and blanks row 1, and right 2 shifts it by two columns.
    ld.scrollText(LineDisplayConst.DISP_ST_UP, 1);
    awaitScreen(0, 0, "lower");
    awaitScreen(1, 0, "     ");
    ld.scrollText(LineDisplayConst.DISP_ST_RIGHT, 2);
    awaitScreen(0, 0, "  lower");
  }

  @Test
  public void windowAndCursorBounds() throws Exception {
    int[][] illegalWindows = {
        { 0, 15, 1, 10, 1, 10 },   // viewport beyond the device's columns
        { 1, 0, 2, 10, 2, 10 },    // viewport beyond the device's rows
        { 0, 0, 1, 10, 2, 20 },    // window larger than the viewport in both directions
        { 0, 0, 2, 10, 1, 10 } };  // viewport larger than the window
    for (int[] w : illegalWindows) {
      try {
        ld.createWindow(w[0], w[1], w[2], w[3], w[4], w[5]);
        fail("createWindow " + java.util.Arrays.toString(w));
      } catch (JposException e) {
        assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
      }
    }
    // Window 0 and 39 more make 40 windows; the next createWindow is the 41st and is rejected.
    for (int i = 1; i < 40; i++)
      ld.createWindow(0, 0, 1, 1, 1, 1);
    try {
      ld.createWindow(0, 0, 1, 1, 1, 1);
      fail("41st window");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
    // Window 0 spans the whole 2-row display, so row 2 is out of range for both setCursorRow and
    // displayTextAt.
    ld.setCurrentWindow(0);
    try {
      ld.setCursorRow(2); // rows are 0 and 1
      fail("setCursorRow(2)");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
    try {
      ld.displayTextAt(2, 0, "x", 0);
      fail("displayTextAt(2, 0)");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  /** Waits for each frame in turn in the viewport row. */
  private static void awaitFrames(int row, int column, String... frames) throws InterruptedException {
    // Frames are awaited strictly in order, each within awaitScreen's time limit.
    for (String f : frames)
      awaitScreen(row, column, f);
  }

  @Test
  public void marqueeInAllFourDirections() throws Exception {
    // One row, 10 wide, over a 14-wide window: the left marquee shows A–J, then E–N at offset 14 −
    // 10 = 4, and repeats.
    ld.createWindow(0, 0, 1, 10, 1, 14);
    startMarquee(LineDisplayConst.DISP_MT_LEFT, "ABCDEFGHIJKLMN");
    awaitFrames(0, 0, "ABCDEFGHIJ", "EFGHIJKLMN", "ABCDEFGHIJ", "EFGHIJKLMN"); // and round again
    ld.setMarqueeType(LineDisplayConst.DISP_MT_NONE);
    ld.destroyWindow();

    ld.createWindow(0, 0, 1, 10, 1, 14);
    startMarquee(LineDisplayConst.DISP_MT_RIGHT, "ABCDEFGHIJKLMN");
    awaitFrames(0, 0, "ABCDEFGHIJ", "N         ", "ABCDEFGHIJ");
    ld.destroyWindow();

    // A 3-row window shown through a 1-row viewport on row 1, so the up and down marquees show one
    // line per frame.
    ld.createWindow(1, 0, 1, 20, 3, 20);
    startMarquee(LineDisplayConst.DISP_MT_UP, "line A\nline B\nline C");
    awaitFrames(1, 0, "line A", "line B", "line C", "line A");
    ld.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
    ld.setMarqueeType(LineDisplayConst.DISP_MT_DOWN);
    awaitFrames(1, 0, "line B", "line A", "line B");
    ld.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
    ld.setMarqueeFormat(LineDisplayConst.DISP_MF_PLACE); // places the last rows first, then walks down
    ld.setMarqueeType(LineDisplayConst.DISP_MT_DOWN);
    awaitFrames(1, 0, "line C", "line B", "line A", "line C");
  }

  private void startMarquee(int type, String text) throws JposException {
    // Setting MARQUEE INIT first lets displayText fill the window; the marquee starts only when
    // the type is set at the end, with 40 ms unit and repeat waits.
    ld.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
    ld.displayText(text, 0);
    ld.setMarqueeUnitWait(40);
    ld.setMarqueeRepeatWait(40);
    ld.setMarqueeType(type);
  }

  @Test
  public void characterSetWithMapping() throws Exception {
    // With mapping on code page 858, the euro sign, ä and ß show as themselves, while Ω becomes
    // '?'.
    ld.setCharacterSet(858);
    ld.setMapCharacterSet(true);
    ld.displayTextAt(0, 0, "\u20ac\u00e4\u00df \u03a9", 0); // the omega is not in code page 858
    awaitScreen(0, 0, "\u20ac\u00e4\u00df ?");
    ld.setCharacterSet(866);
    // Code page 866 keeps Ж but maps ä to '?'; the rejected 1252 is checked after confirming
    // CharacterSet is 866.
    ld.displayTextAt(1, 0, "\u0416\u00e4", 0);
    awaitScreen(1, 0, "\u0416?");
    assertEquals(866, ld.getCharacterSet());
    try {
      ld.setCharacterSet(1252);
      fail("setCharacterSet(1252)");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void checkHealthReadsTheDisplaysIdentification() throws Exception {
    // Internal and external levels give the same text, which starts with the internal test line
    // and reports 2 lines of 20 columns; the interactive level is rejected.
    for (int level : new int[] { JposConst.JPOS_CH_INTERNAL, JposConst.JPOS_CH_EXTERNAL }) {
      ld.checkHealth(level);
      String text = ld.getCheckHealthText();
      assertTrue(text, text.startsWith("internal test for LineDisplay: successful"));
      assertTrue(text, text.contains("Number of lines                : 2"));
      assertTrue(text, text.contains("Number of columns per line     : 20"));
    }
    try {
      ld.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
      fail("interactive checkHealth");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void directIOScaleReferenceAndUnknownCommand() throws Exception {
    int[] data = { -1 };
    // directIO 1 writes 0 into data[0] for this display; command 2 is unknown and fails with
    // JPOS_E_ILLEGAL.
    ld.directIO(1, data, null);
    assertEquals(0, data[0]); // not the display in the scale
    try {
      ld.directIO(2, data, null);
      fail("directIO(2)");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void releaseFreesThePortForAnotherInstance() throws Exception {
    // After release, enabling fails with JPOS_E_NOTCLAIMED, and a second LineDisplay can claim the
    // same port and write to the screen.
    ld.release();
    try {
      ld.setDeviceEnabled(true);
      fail("setDeviceEnabled after release");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode());
    }
    LineDisplay other = new LineDisplay();
    other.open("BA63");
    try {
      other.claim(1000);
      other.setDeviceEnabled(true);
      other.displayText("other", 0);
      awaitScreen(0, 0, "other");
    } finally {
      other.close();
    }
  }
}
