/*
 * Creates the dcal from the Scanner.USBHIDScanner entry and queues input as byte copies, errors as
 * text and status as boxed integers. A write before claim must fail with JPOS_E_NOTCLAIMED. Claim
 * must report power online. Each one-byte command after enable must come back as a four-byte
 * message.
 */
package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;

import org.junit.Test;

/** USBHIDCommDevice from the jpos.xml entry "USBHIDScanner" against the HID scanner stand-in. */
public class USBHIDCommDeviceTest {

  @Test(timeout = 20000)
  public void commandsGoOutAndAnswersComeBackAsMessages() throws Exception {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    IRetailDevice dcal = IRetailDevice.createInstance("Scanner.USBHIDScanner");
    dcal.addEventListener(new DCALEventListener() {
      public void inputAvailable(byte[] data, int len) {
        // copyOf keeps exactly len bytes, so assertArrayEquals compares only the message.
        events.add(java.util.Arrays.copyOf(data, len));
      }
      public void errorOccurred(int error, int extended, String text) {
        events.add("error " + error);
      }
      public void statusUpdateOccurred(int status) {
        events.add(status);
      }
    });
    try {
      dcal.write(new byte[] { 0x11 }, 0, 1, 1000);
      fail();
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode());
    }
    dcal.claim(1000);
    // The expected int is boxed, so it equals the Integer queued by statusUpdateOccurred.
    assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, events.poll(2, TimeUnit.SECONDS));
    dcal.enable();
    dcal.write(new byte[] { 0x11 }, 0, 1, 1000);
    // Command 0x11 is answered with 04 10 03 00, and 0x12 below with 04 10 01 00.
    assertArrayEquals(new byte[] { 4, 0x10, 3, 0 }, (byte[]) events.poll(2, TimeUnit.SECONDS));
    dcal.write(new byte[] { 0x12 }, 0, 1, 1000);
    assertArrayEquals(new byte[] { 4, 0x10, 1, 0 }, (byte[]) events.poll(2, TimeUnit.SECONDS));
    dcal.close();
  }
}
