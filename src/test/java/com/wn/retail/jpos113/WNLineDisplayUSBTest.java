/*
 * Tests WNLineDisplayUSB through jpos.LineDisplay and the "BA63USB" entry of jpos.xml. The class
 * first empties the file named by the system property "wn.usb.display". Each test sends System.out
 * into a buffer, so screen() can read the last frame the display printed, and collects status
 * updates in a queue. Setup opens, claims, sets PowerNotify and enables; close restores System.out
 * first. The tests cover text, mapped characters, checkHealth and its interactive panel, directIO,
 * and power events after "unplug" and "plug" lines are appended to the file.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * WNLineDisplayUSB through jpos.LineDisplay, the factory and the shipped jpos.xml (entry "BA63USB"),
 * against the HID display stand-in, which shows its screen on System.out.
 */
public class WNLineDisplayUSBTest {

  /**
   * Each test gets 30 s, longer than the sum of its status waits.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  /**
   * Lines appended to this file ("unplug", "plug") are followed by power status events in
   * unplugAndPlugGivePowerEvents.
   */
  private static final File INPUT = new File("target/usb-display-input.txt");

  private LineDisplay display;
  private final BlockingQueue<Integer> status = new LinkedBlockingQueue<Integer>();
  private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
  private PrintStream out;

  @BeforeClass
  public static void inputFile() throws Exception {
    // Emptied once per class, and the property is set before any open reads it.
    INPUT.delete();
    INPUT.createNewFile();
    System.setProperty("wn.usb.display", INPUT.getPath());
  }

  @Before
  public void openClaimEnable() throws Exception {
    // The original System.out is kept so that close can restore it; autoflush makes printed frames
    // land in shown at once.
    out = System.out;
    System.setOut(new PrintStream(shown, true, "UTF-8"));
    display = new LineDisplay();
    // The listener is added before open, so the status from enabling is not missed.
    display.addStatusUpdateListener(new StatusUpdateListener() {
      public void statusUpdateOccurred(StatusUpdateEvent e) {
        status.add(e.getStatus());
      }
    });
    display.open("BA63USB");
    display.claim(1000);
    // PowerNotify must be set before enabling, or no JPOS_PS_ONLINE would be queued for
    // unplugAndPlugGivePowerEvents.
    display.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    display.setDeviceEnabled(true);
  }

  @After
  public void close() throws Exception {
    System.setOut(out);
    display.close();
  }

  /** the screen the display showed last */
  private String screen() throws Exception {
    // Skips the last top border (22 characters plus "\n") so the result starts at the first row's
    // "|"; screen() fails if no frame has been printed.
    String s = shown.toString("UTF-8");
    return s.substring(s.lastIndexOf("+--------------------+\n|") + 23);
  }

  @Test
  public void textAppearsOnTheDisplay() throws Exception {
    display.displayTextAt(0, 0, "HELLO", LineDisplayConst.DISP_DT_NORMAL);
    display.displayTextAt(1, 5, "WORLD 1", LineDisplayConst.DISP_DT_NORMAL);
    assertTrue(screen(), screen().startsWith("|HELLO               |\n|     WORLD 1        |\n"));
    display.clearText();
    assertTrue(screen(), screen().startsWith("|                    |\n|                    |\n"));
    try {
      // The display has rows 0 and 1, so row 2 is rejected with JPOS_E_ILLEGAL.
      display.setCursorRow(2);
      fail();
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void mappedCharacterSetReachesTheDisplay() throws Exception {
    // Mapping is turned on before selecting code page 850, and ü and ß must come out unchanged.
    display.setMapCharacterSet(true);
    display.setCharacterSet(850);
    display.displayText("Gr\u00fc\u00dfe", LineDisplayConst.DISP_DT_NORMAL);
    assertTrue(screen(), screen().startsWith("|Gr\u00fc\u00dfe"));
  }

  @Test
  public void checkHealthReadsTheConfiguration() throws Exception {
    display.checkHealth(JposConst.JPOS_CH_INTERNAL);
    String text = display.getCheckHealthText();
    assertTrue(text, text.contains("init string is: '2;0;49;2;20;0;'"));
    assertTrue(text, text.contains("Number of lines                : 2"));
  }

  @Test
  public void interactiveCheckHealthPanelShowsTheAnswer() throws Exception {
    // The panel needs a screen, so the test is skipped when headless. It finds the panel by frame
    // title, drives it through actionPerformed with its own buttons, and leaves with btnExit
    // before asserting.
    assumeFalse("the panel needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    display.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
    WNLineDisplayUSBch panel = null;
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && f.getTitle().equals("WNLineDisplayUSB checkHealth()"))
        panel = (WNLineDisplayUSBch) f.getComponent(0);
    panel.chcDo.select("Read Config Request");
    panel.actionPerformed(new ActionEvent(panel.btnDo, ActionEvent.ACTION_PERFORMED, "command"));
    String lines = Arrays.toString(panel.lstOutput.getItems());
    panel.actionPerformed(new ActionEvent(panel.btnExit, ActionEvent.ACTION_PERFORMED, "leave"));
    assertTrue(lines, lines.contains("--->Answer is : 12 21 00 00 32 3b 30 3b 34 39 3b 32 3b 32 30 3b 30 3b"));
  }

  @Test
  public void directIO() throws Exception {
    // directIO 999 fills the int[] and String[] given in list; the third number must be 900.
    Object[] list = { new int[5], new String[5] };
    display.directIO(999, new int[1], list);
    assertEquals(900, ((int[]) list[0])[2]);
    String[] s = new String[1];
    // After one createWindow, directIO 1000 lists windows "0,1".
    display.createWindow(0, 0, 1, 10, 1, 10);
    display.directIO(1000, new int[1], s);
    assertEquals("0,1", s[0]);
  }

  @Test
  public void unplugAndPlugGivePowerEvents() throws Exception {
    assertEquals(Integer.valueOf(JposConst.JPOS_PS_ONLINE), status.poll(2, TimeUnit.SECONDS));
    // The writer appends, so the new lines follow what the file already holds. Each line must be
    // flushed before waiting, because OFFLINE should come within 3 s and ONLINE within 4 s after
    // "plug". Text is shown again afterwards.
    FileWriter w = new FileWriter(INPUT, true);
    w.write("unplug\n");
    w.flush();
    assertEquals(Integer.valueOf(JposConst.JPOS_PS_OFFLINE), status.poll(3, TimeUnit.SECONDS));
    w.write("plug\n");
    w.close();
    assertEquals(Integer.valueOf(JposConst.JPOS_PS_ONLINE), status.poll(4, TimeUnit.SECONDS));
    display.displayTextAt(0, 0, "AGAIN", LineDisplayConst.DISP_DT_NORMAL);
    assertTrue(screen(), screen().startsWith("|AGAIN"));
  }
}
