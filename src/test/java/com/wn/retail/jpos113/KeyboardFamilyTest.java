/*
 * Tests the keyboard, keylock and magnetic card reader services through their JavaPOS controls,
 * all fed from one named pipe. Each test writes text lines into the pipe and reads the resulting
 * events from blocking queues filled by the controls' listeners. Setup creates the pipe and
 * publishes its path in the system property kbdclaimer.input before any control is opened.
 * Teardown closes every listed control, newest first, and then the pipe.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.Keylock;
import jpos.MSR;
import jpos.POSKeyboard;
import jpos.POSKeyboardConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * POSKeyboard, Keylock and MSR (keyboard wedge) through their JavaPOS controls and the shipped jpos.xml, in one JVM
 * sharing the keyboard stand-in (stubs/native/KBDClaimer2Java.c, built into target/native by the Maven build),
 * which reads the lines this test writes into a FIFO.
 */
public class KeyboardFamilyTest {

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  private static final String CARD = "swipe %B4111111111111111^DOE/JOHN^2512101123456789?;4111111111111111=25121011234567?";

  private final List<BaseJposControl> opened = new ArrayList<BaseJposControl>();
  private final BlockingQueue<Object> keys = new LinkedBlockingQueue<Object>();
  private final BlockingQueue<Integer> locks = new LinkedBlockingQueue<Integer>();
  private final BlockingQueue<Object> cards = new LinkedBlockingQueue<Object>();
  private RandomAccessFile fifo;
  private File fifoFile;

  @Before
  public void keyboard() throws Exception {
    // createTempFile only reserves a unique name. The file is deleted so that mkfifo can create
    // the pipe at that path, and setup fails unless mkfifo exits with 0.
    fifoFile = File.createTempFile("kbd", ".fifo");
    fifoFile.delete();
    assertEquals(0, new ProcessBuilder("mkfifo", fifoFile.getPath()).start().waitFor());
    // Kept open for the whole test, so the lines written by feed go into the same pipe without
    // reopening it.
    fifo = new RandomAccessFile(fifoFile, "rw");
    System.setProperty("kbdclaimer.input", fifoFile.getPath());
  }

  @After
  public void closeAll() throws Exception {
    for (BaseJposControl c : opened)
      c.close();
    fifo.close();
    fifoFile.delete();
  }

  /**
   * Each line ends in a newline and is written as ISO-8859-1, one byte per character.
   */
  private void feed(String... lines) throws Exception {
    for (String line : lines)
      fifo.write((line + "\n").getBytes("ISO-8859-1"));
  }

  /**
   * Waits at most 5 s. The value returned may be a queued JposException, which then fails the
   * caller's equality check.
   */
  private static <T> T next(BlockingQueue<T> q) throws InterruptedException {
    T t = q.poll(5, TimeUnit.SECONDS);
    if (t == null)
      fail("no event within 5 s");
    return t;
  }

  private POSKeyboard keyboard(String name) throws JposException {
    final POSKeyboard k = new POSKeyboard();
    // A delivered data event turns DataEventEnabled off, so the listener sets it again. Key up
    // events are queued as "up " plus the key data, which tells them apart from key downs.
    k.addDataListener(e -> {
      try {
        keys.add(k.getPOSKeyEventType() == POSKeyboardConst.KBD_KET_KEYUP ? "up " + k.getPOSKeyData() : k.getPOSKeyData());
        k.setDataEventEnabled(true);
      } catch (JposException x) {
        keys.add(x);
      }
    });
    k.open(name);
    // Inserted at the front, so closeAll closes the controls in reverse order of opening.
    opened.add(0, k);
    k.claim(0);
    k.setDeviceEnabled(true);
    k.setDataEventEnabled(true);
    return k;
  }

  private Keylock keylock(String name) throws JposException {
    Keylock l = new Keylock();
    // A Keylock is shareable, so it is only opened and enabled, never claimed.
    l.addStatusUpdateListener(e -> locks.add(e.getStatus()));
    l.open(name);
    opened.add(0, l);
    l.setDeviceEnabled(true);
    return l;
  }

  private MSR msr() throws JposException {
    final MSR m = new MSR();
    m.addDataListener(e -> {
      try {
        cards.add(new String[] { m.getAccountNumber(), m.getFirstName(), m.getSurname(), m.getExpirationDate(),
            new String(m.getTrack1DiscretionaryData()), new String(m.getTrack2DiscretionaryData()) });
        m.setDataEventEnabled(true);
      } catch (JposException x) {
        cards.add(x);
      }
    });
    m.addErrorListener(e -> cards.add(e.getErrorCode() + "/" + e.getErrorCodeExtended()));
    m.open("WNMSR");
    opened.add(0, m);
    m.claim(1000);
    m.setDeviceEnabled(true);
    m.setDataEventEnabled(true);
    return m;
  }

  @Test
  public void keyLockPositionAndSwipeShareOneKeyboard() throws Exception {
    keyboard("WNPOSKeyboard");
    Keylock lock = keylock("WNKeylock");
    next(locks);                                  // the position the keyboard reports on enable
    msr();
    Thread.sleep(400);                            // msrClearTime
    // A key line, a keylock line and a swipe line go in together; each must reach only its own
    // control.
    feed("key a", "lock 2", CARD);
    assertEquals(101, next(keys));
    assertEquals(2, (int) next(locks));
    assertEquals(2, lock.getKeyPosition());
    String[] card = (String[]) next(cards);
    // The fields are, in order: account, first name, surname, expiration date, track 1
    // discretionary data and track 2 discretionary data. The three digits after the date in each
    // track are not part of the discretionary data.
    assertEquals("4111111111111111 JOHN DOE 2512 123456789 1234567", String.join(" ", card));
    assertNull(keys.poll(300, TimeUnit.MILLISECONDS));   // lock and card sequences are no keys
  }

  @Test
  public void translationTableFirstMatchingEntryWinsAndDownUpEvents() throws Exception {
    POSKeyboard k = keyboard("WNPOSKeyboard");
    // shift (swallowed by 0xFFFF) + A -> the "S-" entry 201; A alone -> 101; an unlisted key -> 0
    feed("0x0010002A", "key a", "0x00100C2A", "key a", "key x");
    assertEquals(201, next(keys));
    assertEquals(101, next(keys));
    assertEquals(0, next(keys));
    assertNull(keys.poll(300, TimeUnit.MILLISECONDS));   // no key up events under KBD_ET_DOWN
    k.setEventTypes(POSKeyboardConst.KBD_ET_DOWN_UP);
    feed("key a");
    assertEquals(101, next(keys));
    assertEquals("up 101", next(keys));
    try {
      k.directIO(2, new int[] { 1 }, null);
      fail("the data mode can't be set while a key table is used");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void dataModesAndDirectIO() throws Exception {
    POSKeyboard k = keyboard("WNPOSKeyboardRaw");
    int[] d = new int[7];
    k.directIO(1, d, null);
    assertEquals(0, d[0]);
    feed("key a");
    assertEquals(0x41001E, next(keys));           // mode 0: virtual key << 16 | scan code
    // Command 2 switches the data mode to 4. After that the same key yields only the upper part,
    // 0x41, of the mode 0 value 0x41001E.
    k.directIO(2, new int[] { 4 }, null);
    feed("key a");
    assertEquals(0x41, next(keys));               // mode 4: virtual key
    // Command 19 stores seven values, and command 3 reads them back unchanged.
    k.directIO(19, new int[] { 1, 0, 0, 0, 1, 0, 0 }, null);
    k.directIO(3, d, null);
    assertEquals("[1, 0, 0, 0, 1, 0, 0]", java.util.Arrays.toString(d));
    k.directIO(4, d, null);
    assertEquals(0x3A, d[0]);
    assertEquals(0x145, d[1]);
    int[] cmds = new int[6];
    // Command 999 fills the first array inside the object with the six numbers asserted below; the
    // int array passed may be empty.
    k.directIO(999, new int[0], new Object[] { cmds, new String[6] });
    assertEquals("[999, 1, 2, 3, 19, 4]", java.util.Arrays.toString(cmds));
  }

  @Test
  public void keyboardRulesOnClaimAndMarker() throws Exception {
    POSKeyboard k = new POSKeyboard();
    k.open("WNPOSKeyboard");
    opened.add(k);
    try {
      // The keyboard is an exclusive-use device, so enabling it without a claim must fail.
      k.setDeviceEnabled(true);
      fail("enabled without claim");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode());
    }
    k.close();
    // Removed from the list after the explicit close, so closeAll does not close this control a
    // second time.
    opened.clear();
    keyboard("WNPOSKeyboard");                    // claims with timeout 0
    // a marker and an indicator key down followed by another key must not swallow the keys after it
    feed("0x0011001D 0x00110C1D 0x0011081D", "0x004B0025", "key a", "key a");
    assertEquals(101, next(keys));
  }

  @Test
  public void keylockPositionsWaitAndWaiterLock() throws Exception {
    final Keylock l = keylock("WNKeylock");
    next(locks);
    feed("lock 1");
    // Returns once position 1 is reported, while a 100 ms wait for position 3 must end in
    // JPOS_E_TIMEOUT.
    l.waitForKeylockChange(1, 5000);
    assertEquals(1, (int) next(locks));
    try {
      l.waitForKeylockChange(3, 100);
      fail("no timeout");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
    }
    // The lock line is written 200 ms later from another thread, while the test is already blocked
    // in the wait for any change.
    new Thread(() -> { try { Thread.sleep(200); feed("lock 7"); } catch (Exception e) { } }).start();
    l.waitForKeylockChange(0, 5000);              // any change
    assertEquals(7, l.getKeyPosition());          // 'T' position
    assertEquals(7, (int) next(locks));
    keylock("WNKeylockWKL");
    next(locks);                                  // both report on enable
    next(locks);
    feed("wkl 217");
    assertEquals(217, (int) next(locks));        // only the WKL gets the waiter key
    assertNull(locks.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void msrClearTimeAndLrcErrors() throws Exception {
    msr();
    feed("swipe ;5555555555554444=2812101?");      // within msrClearTime after enable: dropped
    Thread.sleep(400);
    feed("swipe %B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?00");   // wrong LRC on the last track
    // The bad swipe arrives as an error event, which is queued as the error code, '/', and the
    // extended code.
    assertEquals(JposConst.JPOS_E_EXTENDED + "/" + jpos.MSRConst.JPOS_EMSR_PARITY, next(cards));
    feed(CARD);
    // A good swipe after the error is read normally.
    assertEquals("4111111111111111", ((String[]) next(cards))[0]);
  }
}
