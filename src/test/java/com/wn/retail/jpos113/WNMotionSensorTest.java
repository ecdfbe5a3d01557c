/*
 * Drives the MotionSensor entry from jpos.xml against one end of a PtyPair. Each test points the
 * shared registry entry's port at the pair's host link, and tearDown puts the saved value back.
 * Every status a StatusUpdateEvent carries goes into the events queue, so a test can poll either
 * for MOTION_M_PRESENT or for silence within a set time. tearDown closes the sensor only while it
 * is still open, restores port and invertedSignalPolarity, and then stops the pty. timerThreads
 * counts live timer threads before open and after close, to show that closing leaves none running.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MotionSensor;
import jpos.MotionSensorConst;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

import com.wn.retail.jpos113base.comm.PtyPair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * WNMotionSensor through jpos.MotionSensor and jpos.xml, with Comm on a socat pty. A pty has no modem lines:
 * Comm reads CTS back from RTS (on), so the sensor sees motion; invertedSignalPolarity turns that into none.
 */
public class WNMotionSensorTest {

  /**
   * JUnit 4 makes a new test object for each test method, so each test gets its own control.
   */
  private final MotionSensor sensor = new MotionSensor();
  /**
   * Filled on the event thread in arrival order, and drained by the tests with timed polls.
   */
  private final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
  /**
   * The registry entry is shared by the whole JVM, so a change made through it reaches later opens
   * and has to be undone in tearDown.
   */
  private final JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("MotionSensor");
  /**
   * Saved before any test changes it, so tearDown can put the configured port back.
   */
  private final String port = (String) entry.getPropertyValue("port");
  private PtyPair pty;

  @Before
  public void setUp() throws Exception {
    // The service opens the second path, because setUp points the entry's port there on the next
    // line.
    pty = new PtyPair("/tmp/wn-motion", "/tmp/wn-motion-host");
    entry.modifyPropertyValue("port", "/tmp/wn-motion-host");
    // Registered before open, so the PRESENT event that follows enable is not missed.
    sensor.addStatusUpdateListener(new StatusUpdateListener() {
      public void statusUpdateOccurred(StatusUpdateEvent e) {
        events.add(e.getStatus());
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    // Closing a control that is already closed throws, and motionFromTheCtsLine closes the sensor
    // itself.
    if (sensor.getState() != JposConst.JPOS_S_CLOSED)
      sensor.close();
    entry.modifyPropertyValue("port", port);
    // Resets the property that noMotionTimesOut sets through the same helper, so later tests do
    // not run with inverted polarity.
    WNCashDrawerTest.setProp(entry, "invertedSignalPolarity", null);
    // The pty is stopped last, after the service has let go of the port.
    pty.stop();
  }

  /**
   * Counts live threads whose names start with "Timer-", the default name java.util.Timer gives
   * its thread.
   */
  static int timerThreads() {
    int n = 0;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("Timer-") && t.isAlive())
        n++;
    return n;
  }

  @Test(timeout = 10000)
  public void motionFromTheCtsLine() throws Exception {
    // The baseline is taken before open, so timers that belong to other code are not held against
    // this service.
    int timers = timerThreads();
    sensor.open("MotionSensor");
    sensor.setDeviceEnabled(true);
    // With CTS read back from RTS the line shows motion, so enabling posts PRESENT within 2 s.
    assertEquals(Integer.valueOf(MotionSensorConst.MOTION_M_PRESENT), events.poll(2, TimeUnit.SECONDS));
    assertTrue(sensor.getMotion());
    sensor.setTimeout(500);
    assertEquals(500, sensor.getTimeout());
    // Motion is already present, so this returns at once; a timeout error here would fail the
    // test.
    sensor.waitForMotion(1000);
    assertNull(events.poll(300, TimeUnit.MILLISECONDS)); // motion goes on: no ABSENT
    sensor.close();
    // Gives the poll thread time to end, and its timer with it, before the threads are counted.
    Thread.sleep(200);
    assertTrue(timerThreads() <= timers); // the poll thread's timer ended with it
  }

  @Test(timeout = 10000)
  public void timeoutForeverPostsPresentOnce() throws Exception {
    sensor.open("MotionSensor");
    sensor.setDeviceEnabled(true);
    // A timeout of -1 is JPOS_FOREVER: motion that never stops must give PRESENT once and no
    // ABSENT, which the empty 500 ms poll checks.
    sensor.setTimeout(-1);
    assertEquals(Integer.valueOf(MotionSensorConst.MOTION_M_PRESENT), events.poll(2, TimeUnit.SECONDS));
    assertNull(events.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test(timeout = 10000)
  public void noMotionTimesOut() throws Exception {
    // With inverted polarity the always-on CTS reads as no motion.
    WNCashDrawerTest.setProp(entry, "invertedSignalPolarity", "true");
    sensor.open("MotionSensor");
    // The service refuses claim with JPOS_E_ILLEGAL, yet the enables below work without a claim.
    WNCashDrawerTest.assertError(JposConst.JPOS_E_ILLEGAL, new WNCashDrawerTest.Call() { public void run() throws JposException { sensor.claim(1000); } });
    for (int i = 0; i < 3; i++) { // quick enable/disable cycles free the port each time
      sensor.setDeviceEnabled(true);
      sensor.setDeviceEnabled(false);
    }
    sensor.setDeviceEnabled(true);
    // Taken just before the wait, to show the 300 ms timeout is used in full and not cut short.
    long start = System.currentTimeMillis();
    WNCashDrawerTest.assertError(JposConst.JPOS_E_TIMEOUT, new WNCashDrawerTest.Call() { public void run() throws JposException { sensor.waitForMotion(300); } });
    assertTrue(System.currentTimeMillis() - start >= 300);
    // 99 ms counts down to exactly -1, which is not "forever"
    WNCashDrawerTest.assertError(JposConst.JPOS_E_TIMEOUT, new WNCashDrawerTest.Call() { public void run() throws JposException { sensor.waitForMotion(99); } });
    assertFalse(sensor.getMotion());
    // Without a timeout this poll only looks at what is already queued; no status may have been
    // posted, because no motion was ever seen.
    assertNull(events.poll());
  }

  @Test(timeout = 10000)
  public void missingPortFailsEnable() throws Exception {
    // A path that does not exist, so the port cannot be opened on enable.
    entry.modifyPropertyValue("port", "/tmp/wn-motion-none");
    sensor.open("MotionSensor");
    WNCashDrawerTest.assertError(JposConst.JPOS_E_FAILURE, new WNCashDrawerTest.Call() { public void run() throws JposException { sensor.setDeviceEnabled(true); } });
    // A failed enable has to leave DeviceEnabled false.
    assertFalse(sensor.getDeviceEnabled());
  }
}
