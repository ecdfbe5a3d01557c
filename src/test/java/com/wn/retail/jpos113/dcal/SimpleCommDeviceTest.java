/*
 * Each test opens a socat pty pair, registers a SimpleEntry under its own logical name with fixed
 * 9600 8N1 settings, and creates the dcal through TraceRetailDevice as a service would. The dcal
 * opens HOST while the test acts as the device by writing to and reading from DEV. Input events
 * pass through the listener into a queue that the tests poll. After each test the dcal is closed
 * if still open and the pty pair stopped.
 */
package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.wn.retail.jpos113base.comm.Comm;
import com.wn.retail.jpos113base.comm.PtyPair;
import com.wn.retail.standin.Dialog06ScaleStandIn;

/** The serial and TCP dcal classes, created as the services create them (dcalClass of a registry entry), over a socat pty pair. */
public class SimpleCommDeviceTest {

  /**
   * The dcal gets HOST as its port, and the test plays the device at DEV.
   */
  private static final String DEV = "/tmp/wn-dcaltest", HOST = "/tmp/wn-dcaltest-host";
  private PtyPair pty;
  private IRetailDevice dcal;
  private final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<byte[]>();
  private final DCALEventListener listener = new DCALEventListener() {
    public void inputAvailable(byte[] data, int len) {
      // Copies only the first len bytes, since data may be longer than the input.
      byte[] b = new byte[len];
      System.arraycopy(data, 0, b, 0, len);
      input.add(b);
    }
    public void errorOccurred(int errid, int errorCode, String msg) {
    }
    public void statusUpdateOccurred(int status) {
    }
  };

  @Before
  public void startPty() throws Exception {
    pty = new PtyPair(DEV, HOST);
  }

  @After
  public void stop() throws Exception {
    if (dcal != null && dcal.isOpened())
      dcal.close();
    pty.stop();
  }

  /** Registers the entry "name" (as jpos.xml would) and creates its dcal object. */
  private static IRetailDevice create(String name, String dcalClass, String port, String... more) throws JposException {
    SimpleEntry e = new SimpleEntry();
    e.addProperty(JposEntry.LOGICAL_NAME_PROP_NAME, name);
    e.addProperty("dcalClass", dcalClass);
    e.addProperty("port", port);
    e.addProperty("baudrate", "9600");
    e.addProperty("bits", "8");
    e.addProperty("stopbits", "1");
    e.addProperty("parity", "none");
    e.addProperty("protocol", "none");
    // more holds name/value pairs, and a trailing name without a value is ignored.
    for (int i = 0; i + 1 < more.length; i += 2)
      e.addProperty(more[i], more[i + 1]);
    // Added to the shared registry, so each test uses a different name.
    JposServiceLoader.getManager().getEntryRegistry().addJposEntry(name, e);
    return TraceRetailDevice.instanciateRetailDevice("Test." + name, "");
  }

  private static byte[] readDevice(InputStream in, int n) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Reads one byte at a time until n have arrived.
    while (b.size() < n)
      b.write(in.read());
    return b.toByteArray();
  }

  @Test(timeout = 10000)
  public void asyncReadDeliversInputAndReleaseEndsTheReaderAtOnce() throws Exception {
    // The ",asyncRead" suffix makes input arrive as events, which the listener queues.
    dcal = create("DcalAsync", "com.wn.retail.jpos113.dcal.SimpleCommDevice,asyncRead", HOST, "dsrControl", "true", "setDTR", "true");
    dcal.addEventListener(listener);
    dcal.claim(1000);
    dcal.enable();
    FileOutputStream device = new FileOutputStream(DEV);
    device.write("label1".getBytes());
    assertEquals("label1", new String(input.poll(3, TimeUnit.SECONDS)));
    assertTrue(dcal.write("beep".getBytes(), 0, 4, 1000));
    assertEquals("beep", new String(readDevice(new FileInputStream(DEV), 4)));
    long t = System.currentTimeMillis();
    dcal.release(); // the reader waits up to readTimeout (10 s) for input
    // Under 2 s shows release does not wait out the reader's timeout.
    assertTrue(System.currentTimeMillis() - t < 2000);
    device.close();
  }

  @Test(timeout = 10000)
  public void claimOfABusyPortTimesOutAndOfAMissingPortIsIllegal() throws Exception {
    // Holding HOST open here makes the dcal's claim wait 300 ms and time out; the low 16 bits of
    // the extended code must be 5.
    Comm other = new Comm(HOST, 1000, "other application");
    try {
      dcal = create("DcalBusy", "com.wn.retail.jpos113.dcal.SimpleCommDevice", HOST);
      dcal.claim(300);
      fail("port is busy");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
      assertEquals(5, e.getErrorCodeExtended() & 0xFFFF);
    } finally {
      other.close();
    }
    // The busy-port dcal is closed before the variable is reused.
    dcal.close();
    try {
      // A port that does not exist fails at once with JPOS_E_ILLEGAL instead of a timeout.
      dcal = create("DcalMissing", "com.wn.retail.jpos113.dcal.SimpleCommDevice", "/tmp/wn-no-such-port");
      dcal.claim(300);
      fail("no such port");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test(timeout = 10000)
  public void se3223WritesWithTheRtsCtsHandshake() throws Exception {
    dcal = create("DcalSE3223", "com.wn.retail.jpos113.dcal.SimpleCommDeviceSE3223", HOST);
    dcal.claim(1000);
    dcal.enable();
    assertTrue(dcal.write("E".getBytes(), 0, 1, 3000));
    assertEquals("E", new String(readDevice(new FileInputStream(DEV), 1)));
    new FileOutputStream(DEV).write("12345".getBytes());
    byte[] b = new byte[8];
    int n = 0;
    // read may return fewer bytes than asked, so the loop adds at offset n until all five are in.
    while (n < 5)
      n += dcal.read(b, n, 8 - n, 1000);
    assertEquals("12345", new String(b, 0, 5));
  }

  @Test(timeout = 10000)
  public void tcpLinkCarriesRecordsToTheSimulatorAndBack() throws Exception {
    // Binding port 0 yields a free port, and closing it leaves nothing listening for the first
    // claim.
    ServerSocket free = new ServerSocket(0);
    final int port = free.getLocalPort();
    free.close();
    dcal = create("DcalTcpNone", "com.wn.retail.jpos113.dcal.SimpleTCPIPDevice", "SIM", "simulatorHostname", "localhost:" + port);
    try {
      dcal.claim(1000); // nothing listens
      fail("claim without a simulator");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
    Thread sim = new Thread() {
      public void run() {
        try {
          new Dialog06ScaleStandIn().serveTcp(port);
        } catch (Exception e) {
          // port in use: the claim below fails
        }
      }
    };
    sim.setDaemon(true);
    sim.start();
    // Gives the thread time to start listening before the claim.
    Thread.sleep(300);
    dcal.claim(1000);
    dcal.enable();
    // Record 08, the status request.
    assertTrue(dcal.write(new byte[] { 4, 2, '0', '8', 3 }, 0, 5, 1000));
    byte[] b = new byte[16];
    int n = 0;
    // The answer is seven bytes: 02 '0' '9' 1B '3' '0' 03.
    while (n < 7)
      n += dcal.read(b, n, 16 - n, 1000);
    assertEquals("\00209\03330\003", new String(b, 0, n)); // status 30: empty platter
  }
}
