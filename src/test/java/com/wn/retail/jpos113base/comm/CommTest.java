/*
 * Tests Comm against a pseudo-terminal pair started by PtyPair. The test writes to the device end
 * and Comm reads from the host end, then data flows the other way. Each test opens a fresh pair
 * and Comm before it runs, and closes Comm before stopping socat after it.
 */
package com.wn.retail.jpos113base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Comm over a socat pty pair: read waits up to its timeout, returns input as soon as it comes, at the offset given. */
public class CommTest {

  /**
   * socat links the two ends of the pty pair at these paths; PtyPair deletes any old links first.
   */
  private static final String DEV = "/tmp/wn-commtest", HOST = "/tmp/wn-commtest-host";
  private PtyPair pty;
  private Comm comm;

  @Before
  public void open() throws Exception {
    pty = new PtyPair(DEV, HOST);
    comm = new Comm(HOST, 1000, "CommTest");
    comm.setSerialPortParams(9600, 7, 1, 2, 0);
  }

  @After
  public void close() throws Exception {
    comm.close();
    pty.stop();
  }

  @Test(timeout = 5000)
  public void readGivesZeroAfterTheTimeoutAndDataAsSoonAsItComes() throws Exception {
    byte[] buf = new byte[16];
    long t = System.currentTimeMillis();
    // Nothing has been written yet, so the read waits out its 300 ms and returns 0; the 290 ms
    // bound leaves room for timer granularity.
    assertEquals(0, comm.read(buf, 0, 16, 300));
    assertTrue(System.currentTimeMillis() - t >= 290);

    FileOutputStream device = new FileOutputStream(DEV);
    device.write(new byte[] { 2, '0', '9', 0x1B, '0', '0', 3 });
    t = System.currentTimeMillis();
    // Offset 4 with length 12 fills buf[4..15] at most. Returning well under the 3000 ms timeout
    // shows that the read ends as soon as bytes arrive. At least one byte is required, since the
    // seven bytes may come in pieces.
    int n = comm.read(buf, 4, 12, 3000);
    assertTrue(System.currentTimeMillis() - t < 1000);
    assertTrue(n >= 1);
    assertEquals(2, buf[4]);

    // Bytes written by Comm appear on the device end.
    assertEquals(3, comm.write("abc".getBytes(), 0, 3, 1000));
    byte[] in = new byte[3];
    assertEquals(3, new FileInputStream(DEV).read(in));
    assertEquals("abc", new String(in));
    device.close();
  }
}
