package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import com.wn.retail.jpos113base.comm.PtyPair;
import com.wn.retail.standin.Dialog06ScaleStandIn;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.Scale;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/**
 * The display built into the scale (jpos.xml entry "BA69"): WNLineDisplay hands its bytes to the enabled
 * WNScale (entry "WNScale", pointed at a pty pair in a temporary directory for the test), which sends them in record 30
 * to the Dialog-06 scale stand-in.
 */
public class WNLineDisplayScaleTest {

  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  private String received() throws IOException {
    synchronized (received) {
      return received.toString("ISO-8859-1");
    }
  }

  @Test(timeout = 30000)
  public void textReachesTheScaleInRecord30() throws Exception {
    String dir = Files.createTempDirectory("wn-scale").toString();
    final String dev = dir + "/dev", host = dir + "/host";
    PtyPair pty = new PtyPair(dev, host);
    Thread link = new Thread() {
      public void run() {
        try {
          new Dialog06ScaleStandIn().serve(new FilterInputStream(new FileInputStream(dev)) {
            public int read() throws IOException {
              int c = super.read();
              synchronized (received) {
                received.write(c);
              }
              return c;
            }
          }, new FileOutputStream(dev));
        } catch (IOException e) {
          // pty closed
        }
      }
    };
    link.setDaemon(true);
    link.start();
    JposEntry scaleEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("WNScale");
    Object shippedPort = scaleEntry.getPropertyValue("port");
    scaleEntry.modifyPropertyValue("port", host);
    LineDisplay ld = new LineDisplay();
    Scale sc = new Scale();
    try {
      ld.open("BA69");
      ld.claim(1000);
      try {
        ld.setDeviceEnabled(true);
        fail("enabled without a scale");
      } catch (JposException e) {
        assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
      }
      sc.open("WNScale");
      sc.claim(1000);
      sc.setDeviceEnabled(true); // shows the scale's ID for 8 s
      ld.setDeviceEnabled(true);
      ld.displayTextAt(1, 5, "WORLD 1", 0);
      assertTrue(received(), received().contains("\u0004\u000230\u001b\u001b[2;1H\u0003\u0004\u000230\u001b     WORLD 1        \u0003"));

      ld.checkHealth(JposConst.JPOS_CH_INTERNAL);
      String text = ld.getCheckHealthText();
      assertTrue(text, text.contains("Type of display (2=VFD display): 2"));
      assertTrue(text, text.contains("Number of lines                : 2"));
      assertTrue(received(), received().endsWith("\u0004\u000230\u001b\u001b[0c\u0003"));

      int[] data = new int[1];
      ld.directIO(1, data, sc); // from now on through the application's jpos.Scale
      assertEquals(1, data[0]);
      ld.displayText("!", 0);
      assertTrue(received(), received().endsWith("\u0004\u000230\u001b     WORLD 1!       \u0003"));
    } finally {
      ld.close();
      sc.close();
      pty.stop();
      scaleEntry.modifyPropertyValue("port", shippedPort);
    }
  }
}
