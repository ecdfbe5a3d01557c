/*
 * Stand-in for a HID device behind HIDUSBUsbDriverAccess (see UsbStandInDevice): fixed report
 * lengths, string descriptors, a feature report.
 */
package com.wn.retail.jpos113base.usb;

abstract class HIDStandInDevice extends UsbStandInDevice {

  /** vendor and product id of the stand-ins: the pid.codes test id */
  static final int VID = 0x1209;
  static final int PID = 0x0001;

  final int inputLength;
  final int outputLength;
  private final String[] strings;   // descriptors 1 manufacturer, 2 product, 3 serial
  private byte[] feature = new byte[0];

  HIDStandInDevice(String name, String inputProperty, int inputLength, int outputLength, String[] strings) {
    super(name, inputProperty);
    this.inputLength = inputLength;
    this.outputLength = outputLength;
    this.strings = strings;
  }

  /** 0: the language ids; 1-3 the strings; 0x80 serial number as well */
  String string(int index) {
    if (index == 0)
      return "0x0409";
    if (index == 0x80)
      index = 3;
    return index >= 1 && index <= strings.length ? strings[index - 1] : null;
  }

  synchronized int feature(byte[] buf, int len, boolean set) {
    len = Math.min(len, buf.length);
    if (set)
      feature = java.util.Arrays.copyOf(buf, len);
    else
      System.arraycopy(feature, 0, buf, 0, Math.min(len, feature.length));
    return len;
  }

  /** sends one input report: the data, padded with zeros to the report length */
  void report(byte[] data) {
    send(java.util.Arrays.copyOf(data, Math.max(inputLength, data.length)));
  }
}
