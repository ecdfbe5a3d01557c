/*
 * Builds DCALTestMain in a frame and starts the scale class as a separate Java process that
 * listens on TCP port 32000. The test then walks instantiate, claim, enable, write, get props,
 * disable, release and close by calling actionPerformed directly. Results are read as text from
 * the Liste items. The test is skipped when no display is present.
 */
package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * DCALTestMain in its window (needs a display, e.g. xvfb-run), driven through its buttons, against the
 * Dialog-06 scale stand-in on the TCP link (entry DCALTestTCP of jpos.xml, asyncRead).
 */
public class DCALTestMainTest {

  @Test(timeout = 30000)
  public void writesToTheStandInAndShowsItsAnswerAsEvent() throws Exception {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    Process standIn = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), "com.wn.retail.standin.Dialog06ScaleStandIn", "tcp", "32000")
        .redirectErrorStream(true).start();
    Frame frame = new Frame("DCALTestMainTest");
    DCALTestMain main = new DCALTestMain(frame);
    try {
      // Stderr is merged into this stream, so the first byte of any output, including an error,
      // unblocks the wait.
      standIn.getInputStream().read(); // the stand-in is ready once it says so
      // Set before build so the entry is used when the buttons act.
      main.openName = "Scale.DCALTestTCP";
      main.build();
      frame.add("Center", main);
      frame.setBounds(1, 1, 640, 500);
      frame.setVisible(true);

      press(main, main.buttonInstanciate);
      press(main, main.buttonClaim);
      press(main, main.buttonEnable);
      // The \x escapes give the bytes 04 02 '0' '8' 03.
      main.txtfieldWriteBuffer.setText("\\x04\\x0208\\x03"); // record 08: status request
      press(main, main.buttonWrite);
      // 30 39 is ASCII "09", the answer record.
      String lines = waitForLine(main, "data is ' 02 30 39"); // record 09: the scale status
      assertTrue(lines, lines.contains("EVENT: dcal inputAvailable(len==7) received."));
      assertTrue(lines, lines.contains("data= 04 02 30 38 03."));
      press(main, main.buttonGetProps);
      press(main, main.buttonDisable);
      press(main, main.buttonRelease);
      press(main, main.buttonClose);
      lines = Arrays.toString(main.Liste.getItems());
      assertTrue(lines, lines.contains("dcal.isEnabled() is true"));
      assertTrue(lines, lines.contains("dcal.close() was successful."));
    } finally {
      // Closes the dcal if a step failed before the close button was pressed.
      if (main.dcal != null)
        main.dcal.close();
      frame.dispose();
      standIn.destroy();
    }
  }

  private static void press(DCALTestMain main, Button button) {
    // Uses the button as source and its label as command, and the handler runs on the test thread.
    main.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
  }

  private static String waitForLine(DCALTestMain main, String text) throws InterruptedException {
    // 50 tries at 100 ms is about 5 s; either way the list text is returned, so the caller's
    // assertion shows what appeared.
    for (int i = 0; i < 50; i++) {
      String lines = Arrays.toString(main.Liste.getItems());
      if (lines.contains(text))
        return lines;
      Thread.sleep(100);
    }
    return Arrays.toString(main.Liste.getItems());
  }
}
