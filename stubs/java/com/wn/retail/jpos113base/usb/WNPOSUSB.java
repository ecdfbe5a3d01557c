/*
 * Stand-in for the native USB driver wrapper WNPOSUSB (JNI), which is not here; no USB device is
 * attached. Behind it is one device, the USB printer stand-in USBPrinterStandIn (instance 0,
 * vendor/product id 0x1209/0x0001, interface 0). Return codes as the callers use them:
 * open() >= 0 ok, -10 not connected, -2 open by another handle (isClaimed() then answers 2);
 * read() bytes, 0 when nothing came within the timeout, -10 disconnected; write() bytes written.
 */
package com.wn.retail.jpos113base.usb;

public class WNPOSUSB {

  private static USBPrinterStandIn printer;

  private int vid = -1, pid = -1, usbIf = 0, instanceNo;
  private int gen;   // > 0 while open

  /** decimal or 0x hex; dflt when s is not a number */
  public static int string2Int(String s, int dflt) {
    try {
      s = s.trim();
      return s.toLowerCase().startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    } catch (RuntimeException e) {
      return dflt;
    }
  }

  private USBPrinterStandIn find() {
    synchronized (WNPOSUSB.class) {
      if (instanceNo != 0 || usbIf != 0 || (vid >= 0 && vid != HIDStandInDevice.VID) || (pid >= 0 && pid != HIDStandInDevice.PID))
        return null;
      return printer != null ? printer : (printer = new USBPrinterStandIn());
    }
  }

  public void setDeviceParams2(int vid, int pid, int usbInterfaceNo, int instanceNo) {
    this.vid = vid;
    this.pid = pid;
    this.usbIf = usbInterfaceNo;
    this.instanceNo = instanceNo;
  }

  public void setDeviceParams(int type, int instanceNo) {
    setDeviceParams2(-1, -1, 0, instanceNo);
  }

  public int isClaimed() {
    USBPrinterStandIn d = find();
    return d == null ? -10 : d.isClaimed(this);
  }

  public int open() {
    USBPrinterStandIn d = find();
    int ret = d == null ? -10 : d.open(this);
    gen = ret > 0 ? ret : 0;
    return ret > 0 ? 0 : ret;
  }

  public int close() {
    USBPrinterStandIn d = find();
    if (d != null)
      d.close(this);
    gen = 0;
    return 0;
  }

  public boolean isOpened() {
    return gen > 0;
  }

  /** "index:langId:text", null if the device has no such string */
  public String getStringDescriptor(int index, int langId) {
    USBPrinterStandIn d = find();
    String s = d == null ? null : d.string(index);
    return s == null ? null : index + ":" + langId + ":" + s;
  }

  public String getVendorProductId() {
    return String.format("%04x:%04x:%04x", HIDStandInDevice.VID, HIDStandInDevice.PID, 0x0100);
  }

  public int write(byte[] buf, int len, int timeoutMs) {
    return gen == 0 ? -2 : find().write(gen, buf, 0, len);
  }

  public int read(byte[] buf, int max, int timeoutMs) {
    return gen == 0 ? -2 : find().read(this, gen, buf, 0, Math.min(max, buf.length), timeoutMs, 0);
  }

  /** a control transfer; the printer class request SOFT_RESET (bRequest 2) is understood */
  public int usbGenericSendRequest(int bmRequestType, int bRequest, int wValue, int wIndex, int wLength, int timeoutMs, byte[] data) {
    if (gen == 0)
      return -2;
    return find().control(bmRequestType, bRequest) ? 0 : -2;
  }
}
