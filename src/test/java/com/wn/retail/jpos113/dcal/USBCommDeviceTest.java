/*
 * Points wn.usb.printer at an empty file, captures System.out and drives the dcal from the
 * POSPrinter.USBPrinter entry. Written text must appear prefixed "[USB printer]". The status
 * request 10 04 04 must return 0x12, and 0x72 once "paperout" has been appended to the file.
 */
package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

/** USBCommDevice from the jpos.xml entry "USBPrinter" against the USB printer stand-in. */
public class USBCommDeviceTest {

  @Test(timeout = 20000)
  public void printsWhatIsWrittenAndAnswersItsStatus() throws Exception {
    File input = new File("target/usb-printer-input.txt");
    input.delete();
    input.createNewFile();
    System.setProperty("wn.usb.printer", input.getPath());
    PrintStream out = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    System.setOut(new PrintStream(shown, true));
    IRetailDevice dcal = IRetailDevice.createInstance("POSPrinter.USBPrinter");
    try {
      dcal.claim(1000);
      dcal.enable();
      // Offset 2 and length 14 skip "xx" and send "Hello printer\n".
      dcal.write("xxHello printer\n".getBytes(), 2, 14, 1000);
      assertTrue(shown.toString(), shown.toString().contains("[USB printer] Hello printer"));

      byte[] status = new byte[1];
      byte[] request = { 0x10, 0x04, 0x04 };
      assertEquals(1, dcal.writeRead(request, 0, 3, status, 0, 1, 1000));
      assertEquals(0x12, status[0]);

      FileWriter w = new FileWriter(input, true);
      w.write("paperout\n");
      w.close();
      long end = System.currentTimeMillis() + 3000;
      // Waits up to 3 s for "paper out" in the output before asking for status again.
      while (!shown.toString().contains("paper out") && System.currentTimeMillis() < end)
        Thread.sleep(50);
      assertEquals(1, dcal.writeRead(request, 0, 3, status, 0, 1, 1000));
      assertEquals(0x72, status[0]);
    } finally {
      // Restored before close, even when an assertion fails.
      System.setOut(out);
      dcal.close();
    }
  }
}
