/*
 * Stand-in for the native HID USB driver wrapper (JNI), which is not here; no USB device is attached.
 * setDeviceParams selects one of the device stand-ins by its HID usage (numbers of the HID POS usage
 * tables), instance 0 only:
 *   usage 2 = HID scanner (HIDScannerStandIn),  usage 1 = HID line display BA63 (HIDDisplayStandIn).
 * Return codes as the callers use them: open() >= 0 ok, -10 not connected, -2 open by another handle
 * (isClaimed() then answers 2); read() > 0 bytes of one input report, -1 timeout, -2 handle not open,
 * -10 disconnected. Reports have fixed lengths (getInputLength/getOutputLength).
 */
package com.wn.retail.jpos113base.usb;

import java.io.IOException;

public class HIDUSBUsbDriverAccess {

  private static HIDScannerStandIn scanner;
  private static HIDDisplayStandIn display;

  private int instanceNo;
  private int usage;
  private int transparent;      // 1: the caller's reports carry the report number 0 in front
  private HIDStandInDevice dev;
  private int gen;              // > 0 while open

  static synchronized HIDStandInDevice find(int usage, int instanceNo) {
    if (instanceNo != 0)
      return null;
    if (usage == HIDScannerStandIn.USAGE)
      return scanner != null ? scanner : (scanner = new HIDScannerStandIn());
    if (usage == HIDDisplayStandIn.USAGE)
      return display != null ? display : (display = new HIDDisplayStandIn());
    return null;
  }

  public void setDeviceParams(int instanceNo, int usage) {
    this.instanceNo = instanceNo;
    this.usage = usage;
  }

  public void setDeviceParams(int instanceNo, int usage, int usagePage) {
    setDeviceParams(instanceNo, usage);
  }

  public void setUseWinAPITransparently(int mode) {
    transparent = mode;
  }

  public int open() {
    dev = find(usage, instanceNo);
    if (dev == null)
      return -10;
    int ret = dev.open(this);
    gen = ret > 0 ? ret : 0;
    return ret > 0 ? 0 : ret;
  }

  /** opens the device if it has this vendor and product id ("0x...." = any) */
  public void open(String vendorId, String productId) throws IOException {
    int ret = open();
    if (ret >= 0 && !(matches(vendorId, HIDStandInDevice.VID) && matches(productId, HIDStandInDevice.PID))) {
      close();
      ret = -10;
    }
    if (ret < 0)
      throw new IOException("HID device usage=0x" + Integer.toHexString(usage) + " instance=" + instanceNo
          + " vid=" + vendorId + " pid=" + productId + (ret == -10 ? " not connected" : " cannot be opened (" + ret + ")"));
  }

  private static boolean matches(String id, int value) {
    return id == null || id.indexOf('.') >= 0 || WNPOSUSB.string2Int(id, -1) == value;
  }

  public int close() {
    if (dev != null)
      dev.close(this);
    gen = 0;
    return 0;
  }

  public boolean isOpened() {
    return gen > 0;
  }

  public int isClaimed() {
    HIDStandInDevice d = find(usage, instanceNo);
    return d == null ? -10 : d.isClaimed(this);
  }

  public int getInputLength() {
    HIDStandInDevice d = dev != null ? dev : find(usage, instanceNo);
    return d == null ? 0 : d.inputLength;
  }

  public int getOutputLength() {
    HIDStandInDevice d = dev != null ? dev : find(usage, instanceNo);
    return d == null ? 0 : d.outputLength;
  }

  /**
   * Reads one input report. Feature reports go through here too: len = 123456 + n with
   * timeout 123456 sets, with timeout 654321 gets the feature report of n bytes.
   */
  public int read(byte[] buf, int len, int timeoutMs) {
    if (gen == 0)
      return -2;
    if (len > 123456 && (timeoutMs == 123456 || timeoutMs == 654321))
      return dev.feature(buf, len - 123456, timeoutMs == 123456);
    int off = transparent == 1 ? 1 : 0;
    int ret = dev.read(this, gen, buf, off, Math.min(len, buf.length) - off, timeoutMs, -1);
    if (ret > 0 && off == 1) {
      buf[0] = 0;
      ret++;
    }
    return ret;
  }

  /** writes one output report (padded or cut to the report length) */
  public int write(byte[] buf, int len, int timeoutMs) {
    if (gen == 0)
      return -2;
    int off = transparent == 1 ? 1 : 0;
    byte[] report = new byte[dev.outputLength];
    System.arraycopy(buf, off, report, 0, Math.min(report.length, len - off));
    return dev.write(gen, report, 0, report.length) < 0 ? -10 : len;
  }

  /** "index:langId:text", null if the device has no such string */
  public String getStringDescriptor(int index, int langId) {
    HIDStandInDevice d = find(usage, instanceNo);
    String s = d == null ? null : d.string(index);
    return s == null ? null : index + ":" + langId + ":" + s;
  }

  public String getVendorProductId() {
    return String.format("%04x:%04x:%04x", HIDStandInDevice.VID, HIDStandInDevice.PID, 0x0100);
  }

  public String getManufacturerName() {
    HIDStandInDevice d = find(usage, instanceNo);
    return d == null ? null : d.string(1);
  }

  public String getProductName() {
    HIDStandInDevice d = find(usage, instanceNo);
    return d == null ? null : d.string(2);
  }

  public String getSerialString() {
    HIDStandInDevice d = find(usage, instanceNo);
    return d == null ? null : d.string(3);
  }
}
