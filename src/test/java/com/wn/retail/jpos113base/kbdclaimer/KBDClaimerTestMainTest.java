/*
 * Tests KBDClaimerTestMain end to end. It feeds a key line through a FIFO named by the system
 * property kbdclaimer.input, presses the tool's open button, and polls the tool's list until the
 * read is shown. A display is needed, so the test is skipped when headless.
 */
package com.wn.retail.jpos113base.kbdclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;

/** KBDClaimerTestMain shows the keys it reads through the keyboard stand-in (needs a display, e.g. xvfb-run). */
public class KBDClaimerTestMainTest {

  @Test(timeout = 20000)
  public void openShowsKeysRead() throws Exception {
    assumeFalse("no display", GraphicsEnvironment.isHeadless());
    // The temporary file only reserves a unique name; it is deleted so that mkfifo can create the
    // FIFO at that path.
    File fifo = File.createTempFile("kbd", ".fifo");
    fifo.delete();
    assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
    // Opening the FIFO read-write does not block waiting for a reader, and it keeps a writer
    // attached while the tool reads.
    try (RandomAccessFile in = new RandomAccessFile(fifo, "rw")) {
      // The property must be set before the open action, which makes the tool read its keys from
      // the FIFO.
      System.setProperty("kbdclaimer.input", fifo.getPath());
      Frame frame = new Frame();
      KBDClaimerTestMain tool = new KBDClaimerTestMain(frame);
      tool.build();
      tool.combineControl();
      frame.add(tool);
      tool.actionPerformed(new ActionEvent(tool.openBtn, ActionEvent.ACTION_PERFORMED, "open"));
      in.write("key a\n".getBytes("ISO-8859-1"));
      String shown = "";
      // Polls the shown list every 50 ms; the 20 s test timeout ends the loop if the line never
      // appears.
      while (!shown.contains("read ok: 0x0 0x41 0xc 0x1e")) {
        Thread.sleep(50);
        shown = Arrays.toString(tool.Liste.getItems());
      }
      assertEquals(true, shown.contains("read ok: 0x0 0x41 0x0 0x1e"));
      tool.actionPerformed(new ActionEvent(tool.closeBtn, ActionEvent.ACTION_PERFORMED, "close"));
      frame.dispose();
    } finally {
      fifo.delete();
    }
  }
}
