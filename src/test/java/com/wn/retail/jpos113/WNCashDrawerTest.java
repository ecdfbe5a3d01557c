/*
 * Tests a JavaPOS cash drawer service through the jpos.CashDrawer control: each test opens, claims
 * and enables a logical device from jpos.xml, drives it, and checks status events, timings, error
 * codes and device output. A file holding a hex status byte plays the drawer: tests write it to
 * act as the person at the drawer and read it back to see the kick. A listener added in setUp puts
 * each status code into a queue, which tests poll with timeouts. setProp changes one jpos.xml
 * property for a test, and tearDown closes the device and then puts that property back.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

import com.wn.retail.jpos113base.comm.PtyPair;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** WNCashDrawer through jpos.CashDrawer and jpos.xml, over CDPortDeviceLinux and the wn-portio stand-in. */
public class WNCashDrawerTest {

  /**
   * Holds one hex status byte; in these tests bit 0x40 belongs to the first drawer and 0x80 to the
   * second.
   */
  static final File DRAWERS = new File("target/wn-portio/drawers");

  private CashDrawer drawer = new CashDrawer();
  private final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
  /**
   * Only one property is remembered, so a second setProp call in the same test would replace the
   * saved value and only the last key would be restored.
   */
  private String restoreEntry, restoreKey, restoreValue;

  /** Sets a property of a jpos.xml entry for one test; it is put back in tearDown. */
  void setProp(String key, String value) {
    setProp("CashDrawer", key, value);
  }

  /**
   * The old value is read before the change; if the key was absent it is null, and tearDown then
   * removes the property again.
   */
  void setProp(String entry, String key, String value) {
    JposEntry e = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(entry);
    restoreEntry = entry;
    restoreKey = key;
    restoreValue = (String) e.getPropertyValue(key);
    setProp(e, key, value);
  }

  /**
   * A null value removes the key; otherwise an existing key is modified and a new one is added, so
   * the same call both sets and restores.
   */
  static void setProp(JposEntry e, String key, String value) {
    if (value == null)
      e.removeProperty(key);
    else if (e.hasPropertyWithName(key))
      e.modifyPropertyValue(key, value);
    else
      e.addProperty(key, value);
  }

  /**
   * Creates the directory if needed and overwrites the whole file with the hex text and a newline.
   */
  static void setDrawers(String hex) throws Exception {
    DRAWERS.getParentFile().mkdirs();
    FileWriter w = new FileWriter(DRAWERS);
    w.write(hex + "\n");
    w.close();
  }

  @Before
  public void setUp() throws Exception {
    // Every test starts with all status bits clear, which means every drawer is closed.
    setDrawers("0x00");
    // The listener is added before open, so events from the very first enable are also queued.
    drawer.addStatusUpdateListener(new StatusUpdateListener() {
      public void statusUpdateOccurred(StatusUpdateEvent e) {
        events.add(e.getStatus());
      }
    });
  }

  void openClaimEnable() throws JposException {
    openClaimEnable("CashDrawer");
  }

  void openClaimEnable(String logicalName) throws JposException {
    drawer.open(logicalName);
    drawer.claim(1000);
    drawer.setDeviceEnabled(true);
  }

  @After
  public void tearDown() throws Exception {
    // Tests that close the device themselves are skipped here.
    if (drawer.getState() != JposConst.JPOS_S_CLOSED)
      drawer.close();
    // Restoring after close puts the entry back before the next test opens a device.
    if (restoreKey != null)
      setProp(JposServiceLoader.getManager().getEntryRegistry().getJposEntry(restoreEntry), restoreKey, restoreValue);
  }

  @Test(timeout = 20000)
  public void openDrawerGivesOpenEventAndPersonClosesIt() throws Exception {
    openClaimEnable();
    drawer.openDrawer();
    assertTrue(drawer.getDrawerOpened());
    assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(3, TimeUnit.SECONDS));
    // After the kick the status file shows bit 0x40 set, which means the first drawer is open.
    assertEquals("0x40", new String(Files.readAllBytes(DRAWERS.toPath())).trim());

    setDrawers("0x00"); // the person closes the drawer
    long start = System.currentTimeMillis();
    // The timeout is 10000 ms, but the check below requires a return within 3000 ms, so the call
    // must end when the close is seen and not at the timeout.
    drawer.waitForDrawerClose(10000, 0, 0, 0);
    assertTrue(System.currentTimeMillis() - start < 3000);
    assertFalse(drawer.getDrawerOpened());
    assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(3, TimeUnit.SECONDS));
    drawer.close(); // the daemon gets 'e' and ends
    String log = "";
    // Reads the log up to 40 times, sleeping 50 ms after each read, so it waits about 2 s for the
    // line that ends the process.
    for (int i = 0; i < 40 && !log.endsWith("exit\n"); i++, Thread.sleep(50))
      log = new String(Files.readAllBytes(new File("target/wn-portio/log").toPath()));
    assertTrue(log, log.trim().endsWith("open drawer 1\nexit"));
  }

  @Test(timeout = 20000)
  public void checkHealthAndDirectIO() throws Exception {
    openClaimEnable();
    drawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("internal test for CashDrawer: successful", drawer.getCheckHealthText());
    // An external health check and directIO command 21 must both fail with JPOS_E_ILLEGAL.
    assertError(JposConst.JPOS_E_ILLEGAL, new Call() { public void run() throws JposException { drawer.checkHealth(JposConst.JPOS_CH_EXTERNAL); } });
    assertError(JposConst.JPOS_E_ILLEGAL, new Call() { public void run() throws JposException { drawer.directIO(21, new int[1], null); } });
  }

  @Test(timeout = 20000)
  public void drawerStillClosedAfterMaxOpenDrawerWaitTime() throws Exception {
    setProp("openCommand", "0x20"); // the kick reaches no drawer: its status bit 0x40 stays clear
    openClaimEnable();
    long start = System.currentTimeMillis();
    assertError(JposConst.JPOS_E_FAILURE, new Call() { public void run() throws JposException { drawer.openDrawer(); } });
    long waited = System.currentTimeMillis() - start;
    // The window from 1000 ms to 1800 ms allows for scheduling delay and still excludes a 2000 ms
    // wait.
    assertTrue("waited " + waited, waited >= 1000 && waited < 1800); // maxOpenDrawerWaitTime=1000, not the default 2000
    assertFalse(drawer.getDrawerOpened());
    assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(3, TimeUnit.SECONDS)); // the one at the end of the wait

    setDrawers("0x40"); // status events still come after the failed openDrawer
    assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(3, TimeUnit.SECONDS));
  }

  @Test(timeout = 20000)
  public void maxOpenDrawerWaitTimeAloneWaitsForTheDrawer() throws Exception {
    setProp("openDrawerWaitTime", null); // only maxOpenDrawerWaitTime=1000
    openClaimEnable();
    drawer.openDrawer(); // the daemon reports the drawer open after its next poll
    assertTrue(drawer.getDrawerOpened());
  }

  @Test(timeout = 20000)
  public void openDrawerWhileDisabledKeepsStatusEvents() throws Exception {
    drawer.open("CashDrawer");
    drawer.claim(1000);
    // openDrawer on a claimed but disabled device fails with JPOS_E_DISABLED, yet status reporting
    // still starts when the device is enabled.
    assertError(JposConst.JPOS_E_DISABLED, new Call() { public void run() throws JposException { drawer.openDrawer(); } });
    drawer.setDeviceEnabled(true);
    setDrawers("0x40");
    assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(3, TimeUnit.SECONDS));
    // An empty poll after 300 ms shows that the open event came exactly once.
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test(timeout = 20000)
  public void twoDrawersShareTheDaemon() throws Exception {
    CashDrawer drawer2 = new CashDrawer();
    openClaimEnable();
    drawer2.open("CashDrawer2");
    try {
      drawer2.claim(1000);
      drawer2.setDeviceEnabled(true);
      drawer2.openDrawer();
      // The second drawer's kick sets bit 0x80 and leaves the first drawer's bit clear.
      assertEquals("0x80", new String(Files.readAllBytes(DRAWERS.toPath())).trim());
      // Polls up to 50 times at 100 ms, about 5 s, until the second drawer reports open.
      for (int i = 0; i < 50 && !drawer2.getDrawerOpened(); i++)
        Thread.sleep(100);
      assertTrue(drawer2.getDrawerOpened());
      assertFalse(drawer.getDrawerOpened());
      drawer.close(); // the first drawer started the daemon, the second one stops it
      drawer2.setDeviceEnabled(false);
    } finally {
      // The second control is closed even when an assertion fails, because tearDown only closes
      // the first.
      drawer2.close();
    }
  }

  @Test(timeout = 20000)
  public void nd77PrinterKicksTheDrawer() throws Exception {
    // A pseudo-terminal pair: the printer process uses one end, and the jpos.xml port property
    // sends the service to the other.
    PtyPair pty = new PtyPair("/tmp/wn-nd77", "/tmp/wn-nd77-host");
    setProp("WN.Ports.ND77", "port", "/tmp/wn-nd77-host");
    // A child JVM with this test's class path runs the printer, with stderr merged into stdout so
    // one reader gets all of its output.
    Process printer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "com.wn.retail.standin.ND77PrinterStandIn", "/tmp/wn-nd77").redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(printer.getInputStream()));
    // Reading the first line blocks until the printer process is ready, before the device is
    // opened.
    final StringBuffer log = new StringBuffer(out.readLine()); // "ND77 ready ..."
    // Collects the rest of the output in the background; StringBuffer is synchronized, so the test
    // thread can read it while lines are appended.
    new Thread() {
      public void run() {
        try {
          for (String line; (line = out.readLine()) != null;)
            log.append('\n').append(line);
        } catch (IOException e) {
          // stand-in ended
        }
      }
    }.start();
    try {
      openClaimEnable("CashDrawerND77");
      drawer.openDrawer();
      assertTrue(drawer.getDrawerOpened());
      assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(3, TimeUnit.SECONDS));
      // A "close" line on the process's stdin tells it the drawer is now shut.
      printer.getOutputStream().write("close\n".getBytes()); // the person closes the drawer
      printer.getOutputStream().flush();
      drawer.waitForDrawerClose(10000, 0, 0, 0);
      assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(3, TimeUnit.SECONDS));
      drawer.close();
      // Waits up to 20 × 50 ms for the output to end with the close report.
      for (int i = 0; i < 20 && !log.toString().endsWith("drawer closed"); i++)
        Thread.sleep(50);
      // The expected output shows the kick the service sent: pin 0, 100 ms on and 100 ms off.
      assertTrue(log.toString(), log.toString().contains("ASB on\ndrawer kick pin 0, on 100 ms, off 100 ms\ndrawer open\ndrawer closed"));
    } finally {
      // The process and the terminal pair are always released, whether or not the test passed.
      printer.destroy();
      pty.stop();
    }
  }

  @Test(timeout = 20000)
  public void portIOSimulatorDrawer() throws Exception {
    drawer.open("CashDrawerPortIO");
    drawer.claim(1000);
    // When no display is present the test is skipped after open and claim, and tearDown still
    // closes the device.
    Assume.assumeFalse("PortIO simulator needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    // The property must be set before enabling, and it is cleared in finally so later tests don't
    // see it.
    System.setProperty("PortIO.Simulator", "true");
    try {
      drawer.setDeviceEnabled(true);
      drawer.openDrawer();
      assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(3, TimeUnit.SECONDS));
      Checkbox cd1 = null;
      // The frame is found by its title, and its first component is the checkbox whose checked
      // state means the drawer is open.
      for (Frame f : Frame.getFrames())
        if (f.isDisplayable() && f.getTitle().equals("PortIO-Simulator: CashDrawer"))
          cd1 = (Checkbox) f.getComponent(0);
      assertTrue(cd1.getState());
      cd1.setState(false); // the person closes the drawer
      assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(3, TimeUnit.SECONDS));
      assertFalse(drawer.getDrawerOpened());
    } finally {
      System.clearProperty("PortIO.Simulator");
    }
  }

  interface Call {
    void run() throws JposException;
  }

  /**
   * Fails when the call returns normally; otherwise it compares the error code and uses the
   * exception message as the failure text.
   */
  static void assertError(int code, Call call) {
    try {
      call.run();
      fail("no JposException " + code);
    } catch (JposException e) {
      assertEquals(e.getMessage(), code, e.getErrorCode());
    }
  }
}
