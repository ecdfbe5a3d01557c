/*
 * Runs the WNScalePipe entry over two FIFOs made with mkfifo, while a daemon thread lets a
 * Dialog06ScaleStandIn read what the service writes to wn-scale-in and answer on wn-scale-out. The
 * test reads a weight, disables and enables again, and reads a second weight to show the link
 * still works after re-enable.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import jpos.Scale;

import org.junit.Test;

import com.wn.retail.standin.Dialog06ScaleStandIn;

/** WNScale in named-pipe mode (entry WNScalePipe: Linux FIFOs) against the Dialog-06 stand-in. */
public class WNScalePipeTest {

  @Test(timeout = 30000)
  public void readWeightOverFifosAlsoAfterReEnable() throws Exception {
    String in = "/tmp/wn-scale-in", out = "/tmp/wn-scale-out";
    // mkfifo fails on a path that already exists, so old files are removed first and the exit code
    // can be checked for 0.
    new File(in).delete();
    new File(out).delete();
    assertEquals(0, new ProcessBuilder("mkfifo", in, out).start().waitFor());
    final Dialog06ScaleStandIn standIn = new Dialog06ScaleStandIn();
    // On Linux, opening a FIFO read-write does not block waiting for the other side, so these ends
    // are ready before the service opens its own.
    final RandomAccessFile fromHost = new RandomAccessFile(in, "rw"), toHost = new RandomAccessFile(out, "rw");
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

    Scale scale = new Scale();
    scale.open("WNScalePipe");
    try {
      scale.claim(1000);
      scale.setDeviceEnabled(true);
      boolean[] pipe = { false };
      // directIO 50 reports in pipe[0] whether the service is running in pipe mode.
      scale.directIO(50, new int[1], pipe);
      assertEquals(true, pipe[0]);

      int[] w = new int[1];
      standIn.input("2500");
      scale.setUnitPrice(29900);
      scale.readWeight(w, 3000);
      assertEquals(2500, w[0]);
      // 2.5 kg at 29900 per kg is 74750; the sales price is the 74800 the scale answers with, not
      // a product worked out by the test.
      assertEquals(74800, scale.getSalesPrice());

      scale.setDeviceEnabled(false);
      scale.setDeviceEnabled(true); // the pipe is checked again before the next record
      standIn.input("1000");
      scale.setUnitPrice(10000);
      scale.readWeight(w, 3000);
      assertEquals(1000, w[0]);
    } finally {
      scale.close();
      // The FIFO ends are closed only after the service has closed.
      fromHost.close();
      toHost.close();
    }
  }
}
