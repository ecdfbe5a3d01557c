package com.wn.retail.jpos113base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Comm over a socat pty pair: the read/close/open rules the dcal classes rest on. */
public class CommTest {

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
    assertEquals(0, comm.read(buf, 0, 16, 300));
    assertTrue(System.currentTimeMillis() - t >= 290);

    FileOutputStream device = new FileOutputStream(DEV);
    device.write(new byte[] { 2, '0', '9', 0x1B, '0', '0', 3 });
    t = System.currentTimeMillis();
    int n = comm.read(buf, 4, 12, 3000);
    assertTrue(System.currentTimeMillis() - t < 1000);
    assertTrue(n >= 1);
    assertEquals(2, buf[4]);

    assertEquals(3, comm.write("abc".getBytes(), 0, 3, 1000));
    byte[] in = new byte[3];
    assertEquals(3, new FileInputStream(DEV).read(in));
    assertEquals("abc", new String(in));
    device.close();
  }

  @Test(timeout = 5000)
  public void closeEndsAPendingRead() throws Exception {
    Thread closer = new Thread() {
      public void run() {
        try {
          Thread.sleep(200);
          comm.close();
        } catch (Exception e) {
          // the read below fails the test
        }
      }
    };
    closer.start();
    long t = System.currentTimeMillis();
    try {
      comm.read(new byte[8], 0, 8, 10000);
    } catch (CommException e) {
      assertFalse(comm.getIsOpened());
    }
    assertTrue(System.currentTimeMillis() - t < 2000);
  }

  @Test(timeout = 5000)
  public void aBusyPortTimesOutWithCode5AndAMissingPortFailsAtOnce() throws Exception {
    long t = System.currentTimeMillis();
    try {
      new Comm(HOST, 300, "second");
      fail("port is busy");
    } catch (CommException e) {
      assertEquals(5, e.getErrorCode());
      assertTrue(System.currentTimeMillis() - t >= 290);
    }
    try {
      new Comm("/tmp/wn-no-such-port", 300, "x");
      fail("no such port");
    } catch (CommException e) {
      assertTrue(e.getErrorCode() != 5);
    }
  }

  @Test
  public void aPtyLoopsRtsAndDtrBackToCtsAndDsr() throws Exception {
    assertTrue(comm.getCTS() && comm.getDSR());
    comm.setRTS(false);
    comm.setDTR(false);
    assertFalse(comm.getCTS() || comm.getDSR());
  }
}
