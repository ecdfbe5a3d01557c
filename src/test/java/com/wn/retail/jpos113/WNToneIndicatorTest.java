/*
 * Plays tones through a jpos.ToneIndicator opened by logical name and checks them in
 * target/tones.log, which holds one "pitch duration" line per tone played. Both listeners feed a
 * single event queue, and the tests poll it with timeouts. setUp empties the log and registers the
 * listeners before each test. open() claims and enables the device and sets tone 1 to 440/100,
 * tone 2 to 880/50 and the inter-tone wait to 20, so each test starts from these values. tearDown
 * closes whatever a test left open.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.ToneIndicator;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** WNToneIndicator through jpos.ToneIndicator and jpos.xml, over the tone executable stand-in stubs/tone.sh. */
public class WNToneIndicatorTest {

  /**
   * Deleted in setUp, so each test reads only the tones it caused itself.
   */
  static final File TONES = new File("target/tones.log");

  private final ToneIndicator tone = new ToneIndicator();
  /**
   * A null poll result is how tests prove that no event came.
   */
  private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

  @Before
  public void setUp() throws Exception {
    TONES.delete();
    tone.addOutputCompleteListener(new OutputCompleteListener() {
      public void outputCompleteOccurred(OutputCompleteEvent e) {
        events.add(e);
      }
    });
    tone.addErrorListener(new ErrorListener() {
      public void errorOccurred(ErrorEvent e) {
        events.add(e);
        // Clearing the error drops the pending output, so no OutputCompleteEvent follows;
        // toneOutOfRangeGivesErrorEventAndIllegalWaits depends on that.
        e.setErrorResponse(JposConst.JPOS_ER_CLEAR);
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    // One test closes the device itself, and this guard keeps tearDown from closing it a second
    // time.
    if (tone.getState() != JposConst.JPOS_S_CLOSED)
      tone.close();
  }

  /**
   * Properties are set only after open, claim and enable.
   */
  void open(String logicalName) throws JposException {
    tone.open(logicalName);
    tone.claim(1000);
    tone.setDeviceEnabled(true);
    tone.setTone1Pitch(440);
    tone.setTone1Duration(100);
    tone.setTone2Pitch(880);
    tone.setTone2Duration(50);
    tone.setInterToneWait(20);
  }

  static List<String> tones() throws Exception {
    // A missing log means nothing has played yet, so this returns an empty list instead of
    // throwing.
    return TONES.exists() ? Files.readAllLines(TONES.toPath()) : Collections.<String>emptyList();
  }

  @Test(timeout = 10000)
  public void soundPlaysBothTones() throws Exception {
    open("ToneIndicator");
    long start = System.currentTimeMillis();
    tone.sound(1, 0);
    // 170 ms is tone 1 (100) plus the inter-tone wait (20) plus tone 2 (50), so synchronous sound
    // must return only after both tones.
    assertTrue(System.currentTimeMillis() - start >= 170);
    assertEquals(Arrays.asList("440 100", "880 50"), tones());
  }

  @Test(timeout = 10000)
  public void asyncSoundCompletesWithOutputCompleteEvent() throws Exception {
    open("ToneIndicator");
    tone.setAsyncMode(true);
    // Two cycles with a 10 ms wait between them give four log lines.
    tone.sound(2, 10);
    // Read straight after sound, so it is the ID the completion event must carry.
    int id = tone.getOutputID();
    JposEvent e = events.poll(5, TimeUnit.SECONDS);
    assertTrue(String.valueOf(e), e instanceof OutputCompleteEvent);
    assertEquals(id, ((OutputCompleteEvent) e).getOutputID());
    assertEquals(Arrays.asList("440 100", "880 50", "440 100", "880 50"), tones());
  }

  @Test(timeout = 10000)
  public void soundForeverRunsUntilClearOutputAndSoundImmediatePlaysOneCycle() throws Exception {
    open("ToneIndicator");
    tone.setAsyncMode(true);
    tone.setTone1Duration(10);
    tone.setTone2Duration(10);
    // FOREVER is sent in async mode here; the error test below shows that synchronous FOREVER is
    // illegal.
    tone.sound(JposConst.JPOS_FOREVER, 0);
    long end = System.currentTimeMillis() + 5000;
    // Waits up to 5 s for three full cycles (six lines).
    while (tones().size() < 6 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertTrue(tones().size() >= 6);
    tone.clearOutput();
    // The first pause lets any tone already started finish, and the second shows the count no
    // longer grows.
    Thread.sleep(300);
    int played = tones().size();
    Thread.sleep(300);
    assertEquals(played, tones().size());
    // Cleared output gives no OutputCompleteEvent.
    assertEquals(null, events.poll());

    tone.soundImmediate();
    // The check runs right after the call, so soundImmediate must have played its one cycle with
    // the shortened durations before it returned.
    assertEquals(Arrays.asList("440 10", "880 10"), tones().subList(played, tones().size()));
  }

  @Test(timeout = 10000)
  public void toneOutOfRangeGivesErrorEventAndIllegalWaits() throws Exception {
    open("ToneIndicator");
    // The setter accepts -5, and the failure only shows up while playing, as an ErrorEvent with
    // output locus.
    tone.setTone2Duration(-5); // the tone executable cannot play it
    tone.setAsyncMode(true);
    tone.sound(1, 0);
    JposEvent e = events.poll(5, TimeUnit.SECONDS);
    assertTrue(String.valueOf(e), e instanceof ErrorEvent);
    assertEquals(JposConst.JPOS_EL_OUTPUT, ((ErrorEvent) e).getErrorLocus());
    assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS)); // cleared: no OutputCompleteEvent

    tone.setAsyncMode(false);
    // Synchronous FOREVER, a negative wait between cycles and, below, a negative inter-tone wait
    // are each rejected with JPOS_E_ILLEGAL.
    WNCashDrawerTest.assertError(JposConst.JPOS_E_ILLEGAL, new WNCashDrawerTest.Call() { public void run() throws JposException { tone.sound(JposConst.JPOS_FOREVER, 0); } });
    WNCashDrawerTest.assertError(JposConst.JPOS_E_ILLEGAL, new WNCashDrawerTest.Call() { public void run() throws JposException { tone.sound(1, -1); } });
    tone.setInterToneWait(-1);
    WNCashDrawerTest.assertError(JposConst.JPOS_E_ILLEGAL, new WNCashDrawerTest.Call() { public void run() throws JposException { tone.sound(1, 0); } });
  }

  @Test(timeout = 10000)
  public void statisticsNeedClaimAndCloseEndsTheEventThread() throws Exception {
    tone.open("ToneIndicator");
    // The device is opened but not claimed, so statistics calls are refused.
    WNCashDrawerTest.assertError(JposConst.JPOS_E_NOTCLAIMED, new WNCashDrawerTest.Call() { public void run() throws JposException { tone.resetStatistics(""); } });
    tone.close();
    // Gives the event thread time to end before all live threads are checked for a class name
    // containing WNToneIndicator.
    Thread.sleep(200);
    for (Thread t : Thread.getAllStackTraces().keySet())
      assertFalse(t.getClass().getName(), t.getClass().getName().contains("WNToneIndicator") && t.isAlive());
  }

  @Test(timeout = 10000)
  public void beeperPlaysThroughTheWNBeeperLibrary() throws Exception {
    // The ToneIndicatorBeeper entry plays through the beeper library instead of the tone
    // executable.
    open("ToneIndicatorBeeper");
    tone.setAsyncMode(true);
    tone.sound(1, 0);
    JposEvent e = events.poll(5, TimeUnit.SECONDS);
    assertTrue(String.valueOf(e), e instanceof OutputCompleteEvent);
  }
}
