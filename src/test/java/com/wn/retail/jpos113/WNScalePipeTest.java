package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.wn.retail.standin.Dialog06ScaleStandIn;

/** WNScale in named-pipe mode (entry WNScalePipe: Linux FIFOs) against the Dialog-06 stand-in. */
public class WNScalePipeTest {

  private final Dialog06ScaleStandIn standIn = new Dialog06ScaleStandIn();
  private RandomAccessFile fromHost, toHost;
  private final Scale scale = new Scale();

  @Before
  public void setUp() throws Exception {
    String in = "/tmp/wn-scale-in", out = "/tmp/wn-scale-out";
    new File(in).delete();
    new File(out).delete();
    assertEquals(0, new ProcessBuilder("mkfifo", in, out).start().waitFor());
    fromHost = new RandomAccessFile(in, "rw");
    toHost = new RandomAccessFile(out, "rw");
    Thread t = new Thread() {
      public void run() {
        try {
          standIn.serve(new FileInputStream(fromHost.getFD()), new FileOutputStream(toHost.getFD()));
        } catch (Exception e) {
          // FIFO closed
        }
      }
    };
    t.setDaemon(true);
    t.start();
    scale.open("WNScalePipe");
    scale.claim(1000);
    scale.setDeviceEnabled(true);
  }

  @After
  public void tearDown() throws Exception {
    scale.close();
    fromHost.close();
    toHost.close();
  }

  @Test(timeout = 30000)
  public void readWeightOverFifosAlsoAfterReEnable() throws Exception {
    boolean[] pipe = { false };
    scale.directIO(50, new int[1], pipe);
    assertEquals(true, pipe[0]);

    int[] w = new int[1];
    standIn.input("2500");
    scale.setUnitPrice(29900);
    scale.readWeight(w, 3000);
    assertEquals(2500, w[0]);
    assertEquals(74800, scale.getSalesPrice());

    scale.setDeviceEnabled(false);
    scale.setDeviceEnabled(true); // the pipe is checked again before the next record
    standIn.input("1000");
    scale.setUnitPrice(10000);
    scale.readWeight(w, 3000);
    assertEquals(1000, w[0]);
  }

  /** The application disables the scale while a read waits for its answer; a byte then comes in on the closed pipe. */
  @Test(timeout = 30000)
  public void readErrorOnTheClosedPipeEndsReadWeightAndTheAsyncReader() throws Exception {
    final JposException[] thrown = new JposException[1];
    Thread reader = new Thread() {
      public void run() {
        try {
          scale.readWeight(new int[1], 3000);
        } catch (JposException e) {
          thrown[0] = e;
        }
      }
    };
    reader.setDaemon(true);
    scale.setUnitPrice(29900);
    synchronized (standIn) { // the scale does not answer
      reader.start();
      Thread.sleep(500);
      scale.setDeviceEnabled(false);
      toHost.write(0x02);
      reader.join(3000);
      assertFalse(reader.isAlive());
      assertEquals(JposConst.JPOS_E_FAILURE, thrown[0].getErrorCode());
    }
    toHost.read(); // the ACK to the unit price, which the disabled service no longer reads

    scale.setDeviceEnabled(true);
    scale.setAsyncMode(true);
    synchronized (standIn) {
      toHost.write(0x06); // ACK for the unit price; the reader thread then waits for the weight
      scale.readWeight(new int[1], 3000);
      Thread.sleep(500);
      new Thread() {
        public void run() {
          try {
            Thread.sleep(500);
            toHost.write(0x02);
          } catch (Exception e) {
            // FIFO closed
          }
        }
      }.start();
      scale.setDeviceEnabled(false); // ends the reader thread
    }
  }
}
