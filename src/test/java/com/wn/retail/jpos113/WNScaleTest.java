package com.wn.retail.jpos113;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.wn.retail.jpos113base.comm.PtyPair;
import com.wn.retail.standin.Dialog06ScaleStandIn;

/**
 * WNScale through jpos.Scale, the factory and the shipped jpos.xml (entry WNScale), over SimpleCommDevice and Comm
 * to the Dialog-06 scale stand-in on a socat pty pair. The first enable shows the scale ID for 8 s, so the
 * service is opened, claimed and enabled once for all tests.
 */
public class WNScaleTest {

  private static PtyPair pty;
  private static Dialog06ScaleStandIn standIn;
  private static Scale scale;
  private static final LinkedBlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
  private static volatile String onError = null; // weight put on the platter when an ErrorEvent comes, then retry

  @BeforeClass
  public static void openClaimEnable() throws Exception {
    pty = new PtyPair("/tmp/wn-scale", "/tmp/wn-scale-host");
    standIn = new Dialog06ScaleStandIn();
    Thread t = new Thread() {
      public void run() {
        try {
          standIn.serve(new FileInputStream("/tmp/wn-scale"), new FileOutputStream("/tmp/wn-scale"));
        } catch (Exception e) {
          // pty closed
        }
      }
    };
    t.setDaemon(true);
    t.start();
    scale = new Scale();
    scale.addDataListener(e -> events.add(e));
    scale.addErrorListener(e -> {
      if (onError != null) {
        standIn.input(onError);
        e.setErrorResponse(JposConst.JPOS_ER_RETRY);
      }
      events.add(e);
    });
    scale.open("WNScale");
    scale.claim(1000);
    scale.setDeviceEnabled(true);
  }

  @AfterClass
  public static void close() throws Exception {
    if (scale != null)
      scale.close();
    pty.stop();
  }

  private static int readWeight(int timeout) throws JposException {
    int[] w = new int[1];
    scale.readWeight(w, timeout);
    return w[0];
  }

  private static void expectError(int code, int ext, int timeout) {
    try {
      readWeight(timeout);
      fail("error " + code + "/" + ext + " expected");
    } catch (JposException e) {
      assertEquals(code, e.getErrorCode());
      assertEquals(ext, e.getErrorCodeExtended());
    }
  }

  @Test(timeout = 10000)
  public void readWeightGivesTheWeightAndTheScalesPrice() throws Exception {
    standIn.input("1234");
    scale.setUnitPrice(29900); // 2.99 per kg
    assertEquals(1234, readWeight(3000));
    assertEquals(36900, scale.getSalesPrice()); // 3.69
  }

  @Test(timeout = 10000)
  public void tareAndDisplayTextGoWithTheNextReadWeight() throws Exception {
    standIn.input("1234");
    scale.setTareWeight(200);
    scale.displayText("Apples");
    scale.setUnitPrice(10000);
    try {
      assertEquals(1034, readWeight(3000));
    } finally {
      scale.setTareWeight(0);
    }
    assertEquals("Apples       ", standIn.displayText);
    assertEquals(10300, scale.getSalesPrice());
  }

  @Test(timeout = 10000)
  public void aCheckRequestIsAnsweredAndTheReadGoesOnWithoutTimeout() throws Exception {
    standIn.input("500");
    standIn.input("check");
    scale.setUnitPrice(20000);
    assertEquals(500, readWeight(JposConst.JPOS_FOREVER));
    assertEquals(10000, scale.getSalesPrice());
  }

  @Test(timeout = 10000)
  public void asyncReadWeightDeliversADataEvent() throws Exception {
    events.clear();
    standIn.input("777");
    scale.setAsyncMode(true);
    try {
      scale.setDataEventEnabled(true);
      scale.setUnitPrice(19900);
      readWeight(3000);
      JposEvent e = events.poll(5, TimeUnit.SECONDS);
      assertTrue(e instanceof DataEvent);
      assertEquals(777, ((DataEvent) e).getStatus());
      assertEquals(15500, scale.getSalesPrice());
    } finally {
      scale.setAsyncMode(false);
    }
  }

  @Test(timeout = 10000)
  public void asyncOverweightGivesAnErrorEventAndRetryReadsAgain() throws Exception {
    events.clear();
    standIn.input("16000");
    onError = "800";
    scale.setAsyncMode(true);
    try {
      scale.setDataEventEnabled(true);
      scale.setUnitPrice(10000);
      readWeight(3000);
      JposEvent e = events.poll(5, TimeUnit.SECONDS);
      assertTrue(e instanceof ErrorEvent);
      assertEquals(JposConst.JPOS_E_EXTENDED, ((ErrorEvent) e).getErrorCode());
      assertEquals(201, ((ErrorEvent) e).getErrorCodeExtended());
      scale.setDataEventEnabled(true);
      e = events.poll(5, TimeUnit.SECONDS);
      assertTrue(e instanceof DataEvent);
      assertEquals(800, ((DataEvent) e).getStatus());
    } finally {
      onError = null;
      scale.setAsyncMode(false);
    }
  }

  @Test(timeout = 10000)
  public void theScaleStatusAfterANakGivesTheErrorTheCodeDefines() throws Exception {
    int[] status = new int[1];
    standIn.input("20000");
    scale.setUnitPrice(29900);
    expectError(JposConst.JPOS_E_EXTENDED, 201, 3000); // overweight
    scale.directIO(60, status, null);
    assertEquals(32, status[0]);

    standIn.input("0");
    scale.setUnitPrice(29900);
    expectError(JposConst.JPOS_E_TIMEOUT, 30, 500); // empty platter until the timeout

    standIn.input("1234");
    standIn.input("status 21");
    try {
      scale.setUnitPrice(29900);
      expectError(JposConst.JPOS_E_EXTENDED, 203, 3000); // no motion since the last weighing
    } finally {
      standIn.input("status");
    }

    scale.setUnitPrice(100000000); // price digits 000000: the scale refuses the price record, status 11
    expectError(JposConst.JPOS_E_FAILURE, 11, 3000);
  }

  @Test(timeout = 10000)
  public void harmlessMistakesAreRefusedBeforeTheScaleIsAsked() throws Exception {
    scale.setUnitPrice(0);
    expectError(JposConst.JPOS_E_ILLEGAL, 0, 3000); // no unit price
    try {
      scale.setUnitPrice(12345);
      fail("a unit price must be whole cents");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
    try {
      scale.displayText("fourteen chars");
      fail("more than MaxDisplayTextChars");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void directIOListsItsCommandsAndSendsDisplayRecords() throws Exception {
    Object[] list = { new int[9], new String[9] };
    scale.directIO(999, new int[1], list);
    assertArrayEquals(new int[] { 999, 10, 20, 30, 40, 50, 60, 128, 129 }, (int[]) list[0]);
    assertEquals("Reset display", ((String[]) list[1])[8]);

    boolean[] pipe = { true };
    scale.directIO(50, new int[1], pipe);
    assertEquals(false, pipe[0]);
    scale.directIO(128, new int[1], "\u0004\u000204\u001b001000\u001bApple"); // a raw record: unit price and text
    assertEquals("Apple", standIn.displayText);
  }

  @Test(timeout = 10000)
  public void clearInputReopensTheLinkAndTheNextReadWorks() throws Exception {
    scale.clearInput();
    standIn.input("250");
    scale.setUnitPrice(40000);
    assertEquals(250, readWeight(3000));
    assertEquals(10000, scale.getSalesPrice());
  }
}
