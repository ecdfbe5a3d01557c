package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * WNScannerUSB through jpos.Scanner, the factory and the shipped jpos.xml (entry "ScannerUSB"),
 * against the HID scanner stand-in; the labels go into the file named by wn.usb.scanner.
 */
public class WNScannerUSBTest {

  /**
   * Allows 30 s for each test, with the setup and teardown methods counted in it.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  /**
   * Kept under target and emptied in labelFile, so lines from an earlier run are not read again.
   */
  private static final File LABELS = new File("target/usb-scanner-input.txt");

  private Scanner scanner;
  /**
   * Holds the listener's text, or the exception text when reading the properties failed, so the
   * failure shows in the assertion.
   */
  private final BlockingQueue<String> labels = new LinkedBlockingQueue<String>();
  private final BlockingQueue<Integer> status = new LinkedBlockingQueue<Integer>();

  @BeforeClass
  public static void labelFile() throws Exception {
    LABELS.delete();
    LABELS.createNewFile();
    // Set here, before the first open in openClaimEnable.
    System.setProperty("wn.usb.scanner", LABELS.getPath());
  }

  @Before
  public void openClaimEnable() throws Exception {
    scanner = new Scanner();
    scanner.addDataListener(new DataListener() {
      public void dataOccurred(DataEvent e) {
        try {
          labels.add(scanner.getScanDataType() + " " + new String(scanner.getScanDataLabel()));
        } catch (JposException x) {
          labels.add(x.toString());
        }
      }
    });
    scanner.addStatusUpdateListener(new StatusUpdateListener() {
      public void statusUpdateOccurred(StatusUpdateEvent e) {
        status.add(e.getStatus());
      }
    });
    scanner.open("ScannerUSB");
    scanner.claim(1000);
    // PowerNotify can only be set while the device is disabled, and enable then posts the online
    // status that the last line waits for.
    scanner.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    scanner.setDeviceEnabled(true);
    scanner.setDecodeData(true);
    scanner.setDataEventEnabled(true);
    // Waits up to 1 s for the POWER_ONLINE posted by enable.
    assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_ONLINE), status.poll(1, TimeUnit.SECONDS));
  }

  @After
  public void close() throws Exception {
    scanner.close();
  }

  /**
   * Opens the file for appending and closes it again each time, so every line is flushed and can
   * be read at once.
   */
  private static void person(String line) throws Exception {
    FileWriter w = new FileWriter(LABELS, true);
    w.write(line + "\n");
    w.close();
  }

  /** the next label as "type label", re-enabling data events for the one after */
  private String nextLabel() throws Exception {
    String s = labels.poll(5, TimeUnit.SECONDS);
    // Data events are switched on again even when the poll timed out and returned null.
    scanner.setDataEventEnabled(true);
    return s;
  }

  @Test
  public void labelsComeAsDataEventsWithTheirTypes() throws Exception {
    person("4006381333931");
    person("012345678905");
    person("40123455");
    person("UPCE:04252614");
    person("CODE128:ABC-123");
    // 4006381333931 is EAN-13; 012345678905 is UPC-A and gets a leading 0 to make 13 characters; 8
    // digits give EAN-8; a line with a type word takes the named type.
    assertEquals(ScannerConst.SCAN_SDT_EAN13 + " 4006381333931", nextLabel());
    assertEquals(ScannerConst.SCAN_SDT_UPCA + " 0012345678905", nextLabel());
    assertEquals(ScannerConst.SCAN_SDT_EAN8 + " 40123455", nextLabel());
    assertEquals(ScannerConst.SCAN_SDT_UPCE + " 04252614", nextLabel());
    assertEquals(ScannerConst.SCAN_SDT_Code128 + " ABC-123", nextLabel());
  }

  @Test
  public void disabledScannerHoldsTheLabelUntilEnabled() throws Exception {
    scanner.setDataEventEnabled(false);
    person("4006381333931");
    // 700 ms with no event shows the label is held while data events are off.
    assertNull(labels.poll(700, TimeUnit.MILLISECONDS));
    scanner.setDataEventEnabled(true);
    assertEquals(ScannerConst.SCAN_SDT_EAN13 + " 4006381333931", nextLabel());
  }

  @Test
  public void labelSplitOverReportsIsJoined() throws Exception {
    StringBuilder sb = new StringBuilder();
    // 100 characters, A to Z repeating, which is more than one 64-byte report holds, so the label
    // arrives in several pieces.
    for (int i = 0; i < 100; i++)
      sb.append((char) ('A' + i % 26));
    person("CODE128:" + sb);
    assertEquals(ScannerConst.SCAN_SDT_Code128 + " " + sb, nextLabel());
  }

  @Test
  public void upcCheckDigitIsInsertedOrVerified() throws Exception {
    person("01234567890");      // without check digit
    person("012345678901");     // wrong check digit
    person("UPCE:0425261");     // UPC-E without check digit
    // 01234567890 gets check digit 5, because (0+2+4+6+8+0)×3 + (1+3+5+7+9) = 85 and 90 − 85 = 5,
    // plus the leading 0: 0012345678905.
    assertEquals(ScannerConst.SCAN_SDT_UPCA + " 0012345678905", nextLabel());
    // A wrong check digit still gives a DataEvent, but with type UNKNOWN and an empty label.
    assertEquals(ScannerConst.SCAN_SDT_UNKNOWN + " ", nextLabel());
    // The UPC-E label 0425261 gets its check digit 4.
    assertEquals(ScannerConst.SCAN_SDT_UPCE + " 04252614", nextLabel());
  }

  @Test
  public void labelWithUnknownTrailerFillingTheReportIsDelivered() throws Exception {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 58; i++)
      sb.append('7');
    person("x0099:" + sb);     // 4 header + 58 data + 2 trailer bytes = the whole 64-byte report
    String s = nextLabel();
    assertNotNull("label lost", s);
    // The check uses startsWith, because trailer bytes may follow the data in the delivered label.
    assertTrue(s, s.startsWith(ScannerConst.SCAN_SDT_UNKNOWN + " " + sb));
  }

  @Test
  public void unplugAndPlugGiveStatusUpdateEvents() throws Exception {
    person("unplug");
    assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_OFF_OFFLINE), status.poll(3, TimeUnit.SECONDS));
    person("plug");
    // The reconnect is given 8 s, longer than the 3 s allowed for the unplug.
    assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_ONLINE), status.poll(8, TimeUnit.SECONDS));
    person("4006381333931");     // the scanner was switched on again after the reconnect
    assertEquals(ScannerConst.SCAN_SDT_EAN13 + " 4006381333931", nextLabel());
  }

  @Test
  public void checkHealth() throws Exception {
    scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertTrue(scanner.getCheckHealthText(), scanner.getCheckHealthText().contains("status report successfully answered"));
    scanner.checkHealth(JposConst.JPOS_CH_EXTERNAL);
    assertTrue(scanner.getCheckHealthText(), scanner.getCheckHealthText().contains("scanning enabled"));
  }

  @Test
  public void interactiveCheckHealthPanelShowsTheAnswer() throws Exception {
    // The panel is an AWT Frame, so the test is skipped when there is no display.
    assumeFalse("the panel needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    scanner.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
    WNScannerUSBch panel = null;
    // Finds the panel by the title of its frame among the frames that are open; the panel is the
    // frame's first component.
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && f.getTitle().equals("WNScannerUSB checkHealth()"))
        panel = (WNScannerUSBch) f.getComponent(0);
    panel.chcDo.select("Status Request");
    // Calls the handler directly with an event whose source is btnDo, just as a click would, so no
    // event queue is needed.
    panel.actionPerformed(new ActionEvent(panel.btnDo, ActionEvent.ACTION_PERFORMED, "command"));
    String lines = Arrays.toString(panel.lstOutput.getItems());
    // The panel is closed before the asserts, so it does not stay open when they fail.
    panel.actionPerformed(new ActionEvent(panel.btnExit, ActionEvent.ACTION_PERFORMED, "leave"));
    assertTrue(lines, lines.contains("--->Answer is (64 bytes): 04 10 03 00"));
    assertTrue(lines, lines.contains("scanning enabled"));
  }

  @Test
  public void directIO() throws Exception {
    Object[] list = { new int[14], new String[14] };
    scanner.directIO(999, new int[1], list);
    // directIO 999 fills the code and name arrays; code 199, used at the end, is in slot 10.
    assertEquals(199, ((int[]) list[0])[10]);
    Object[] r = new Object[2];
    scanner.directIO(101, new int[1], r);
    assertTrue((String) r[1], ((String) r[1]).contains("HID Scanner Stand-in 1.0"));
    scanner.directIO(104, new int[1], r);
    // Checks that bit 0x08 of byte 3 of the answer to directIO 104 is set.
    assertEquals(0x08, ((byte[]) r[0])[3] & 0x08);
    Boolean[] supported = new Boolean[1];
    scanner.directIO(114, new int[1], supported);
    assertEquals(Boolean.FALSE, supported[0]);
    try {
      scanner.directIO(199, new int[1], new Object[] { new byte[] { 0x55 }, null });
      fail();
    } catch (JposException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("rejected"));
    }
  }

  @Test
  public void secondClaimOfTheDeviceTimesOut() throws Exception {
    // A second control on the same entry, while this test's scanner still holds the claim.
    Scanner other = new Scanner();
    other.open("ScannerUSB");
    try {
      // The device stays claimed, so claim gives up after 300 ms with JPOS_E_TIMEOUT.
      other.claim(300);
      fail();
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
    } finally {
      other.close();
    }
  }
}
