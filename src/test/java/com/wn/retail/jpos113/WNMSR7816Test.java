package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.wn.retail.standin.MSR7816Reader;

/**
 * WNMSR7816 through jpos.MSR, the shipped jpos.xml, SimpleCommDevice and Comm, against the card reader stand-in
 * on a socat pty pair (/tmp/msr7816 for the service, /tmp/msr7816-dev for the reader).
 */
public class WNMSR7816Test {

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  private Process socat;
  private MSR msr;
  private MSR7816Reader reader;
  private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

  @Before
  public void readerOnPty() throws Exception {
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/tmp/msr7816-dev", "pty,raw,echo=0,link=/tmp/msr7816").start();
    for (int i = 0; i < 50 && !(new File("/tmp/msr7816").exists() && new File("/tmp/msr7816-dev").exists()); i++)
      Thread.sleep(100);
    reader = new MSR7816Reader("/tmp/msr7816-dev");
    Thread t = new Thread(reader);
    t.setDaemon(true);
    t.start();
    msr = new MSR();
    msr.addDataListener(e -> {
      try {
        events.add(msr.getAccountNumber() + " " + msr.getFirstName() + " " + msr.getSurname() + " " + msr.getExpirationDate()
            + " " + new String(msr.getTrack1DiscretionaryData()) + " " + new String(msr.getTrack2Data()));
        msr.setDataEventEnabled(true);
      } catch (JposException x) {
        events.add(x);
      }
    });
    msr.addErrorListener(e -> events.add(e.getErrorCode() + "/" + e.getErrorCodeExtended()));
    msr.open("WNMSR7816");
    msr.claim(1000);
    msr.setDeviceEnabled(true);
    msr.setDataEventEnabled(true);
  }

  @After
  public void close() throws Exception {
    msr.close();
    socat.destroy();
    socat.waitFor(5, TimeUnit.SECONDS);
  }

  private Object next() throws InterruptedException {
    Object o = events.poll(5, TimeUnit.SECONDS);
    if (o == null)
      fail("no event within 5 s");
    return o;
  }

  private int[] status() throws JposException {
    Object[] o = new Object[2];
    msr.directIO(1, new int[1], o);
    return new int[] { (Integer) o[0], (Integer) o[1] };
  }

  @Test
  public void insertedCardGivesTracksAndStatus() throws Exception {
    reader.command("insert %B4111111111111111^DOE/JOHN^2512101123456789?;4111111111111111=25121011234567?;0123456789?");
    assertEquals("4111111111111111 JOHN DOE 2512 123456789 4111111111111111=25121011234567", next());
    assertEquals(1, status()[0]);
    reader.command("remove");
    for (int i = 0; i < 50 && status()[0] != 0; i++)
      Thread.sleep(100);
    assertEquals(0, status()[0]);
    reader.command("insert %B5500000000000004^ROE/JANE^2612101123456789?;5500000000000004=26121011234567?");
    assertEquals("5500000000000004 JANE ROE 2612 123456789 5500000000000004=26121011234567", next());   // no ErrorEvent first
    assertEquals(0, msr.getTrack3Data().length);   // nothing left of the longer card before
    assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void wrongLrcGivesErrorEvent() throws Exception {
    reader.command("insert ;4111111111111111=2512101?00");
    assertEquals(JposConst.JPOS_E_EXTENDED + "/" + MSRConst.JPOS_EMSR_LRC, next());
  }

  @Test
  public void directIOWritesRawFramesAndReadsAnswersAsBytes() throws Exception {
    String[] answer = new String[1];
    do                                             // the frames read since enable come first
      msr.directIO(2, new int[1], new Object[] { 0, answer });
    while (answer[0].length() > 0);
    msr.directIO(3, new int[1], new Object[] { 8, "\u0000\u0000\u0004\u00D0\u0060\u001D\u0000\u00A9" });   // card status request
    msr.directIO(3, new int[1], new Object[] { 6, "\u0000\u0000\u0002\u00B0\u0000\u00B2" });
    msr.directIO(2, new int[1], new Object[] { 0, answer });
    assertEquals("\u0000\u0040\u0006\u0048\u0004\u0000\u0000\u0000\u0000\n", answer[0]);           // no card
    msr.directIO(2, new int[1], new Object[] { 0, answer });
    assertEquals("\u0000\u0000\u0002\u0090\u0000\u0092", answer[0]);
  }
}
