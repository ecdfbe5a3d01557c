/*
 * Stand-in for a USB device behind the native USB drivers (HIDUSBUsbDriverAccess, WNPOSUSB), which
 * are not here, and no device is attached. The device lives in the JVM of the service. It takes its
 * input from a person: the lines of the file or FIFO named by a system property (see each device),
 * read as they come. The lines "unplug" and "plug" pull and put back its cable.
 */
package com.wn.retail.jpos113base.usb;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

abstract class UsbStandInDevice implements Runnable {

  final String name;
  private final String inputProperty;
  private final LinkedList<byte[]> input = new LinkedList<byte[]>();
  private boolean plugged = true;
  private int generation = 1;   // a handle opened before the last unplug is dead
  private Object owner;         // the driver handle that has the device open

  UsbStandInDevice(String name, String inputProperty) {
    this.name = name;
    this.inputProperty = inputProperty;
    Thread t = new Thread(this, name + " input");
    t.setDaemon(true);
    t.start();
  }

  /** takes the bytes the host writes */
  abstract void output(byte[] data);

  /** takes a line of the person that is not "plug" or "unplug" */
  abstract void person(String line) throws InterruptedException;

  /** host side ----------------------------------------------------------------------------------- */

  /** returns the generation of the plug-in (>0), -10 if unplugged, -2 if another handle has it open */
  synchronized int open(Object handle) {
    if (!plugged)
      return -10;
    if (owner != null && owner != handle)
      return -2;
    owner = handle;
    input.clear();
    notifyAll();
    return generation;
  }

  synchronized void close(Object handle) {
    if (owner == handle)
      owner = null;
    notifyAll();
  }

  /** 0 free, 1 open by this handle, 2 open by another, -10 unplugged */
  synchronized int isClaimed(Object handle) {
    return !plugged ? -10 : owner == null ? 0 : owner == handle ? 1 : 2;
  }

  synchronized int write(int gen, byte[] data, int offset, int len) {
    if (!plugged || gen != generation)
      return -10;
    byte[] b = new byte[len];
    System.arraycopy(data, offset, b, 0, len);
    output(b);
    return len;
  }

  /**
   * waits up to timeout for input; returns the bytes copied, timeoutCode (also when the handle is
   * closed meanwhile), or -10 if unplugged
   */
  synchronized int read(Object handle, int gen, byte[] buf, int offset, int max, int timeout, int timeoutCode) {
    long end = System.currentTimeMillis() + timeout;
    while (true) {
      if (!plugged || gen != generation)
        return -10;
      if (owner != handle)
        return timeoutCode;
      if (!input.isEmpty()) {
        byte[] b = input.removeFirst();
        int n = Math.min(max, b.length);
        System.arraycopy(b, 0, buf, offset, n);
        if (n < b.length) {
          byte[] rest = new byte[b.length - n];
          System.arraycopy(b, n, rest, 0, rest.length);
          input.addFirst(rest);
        }
        return n;
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        return timeoutCode;
      try {
        wait(left);
      } catch (InterruptedException e) {
        return timeoutCode;
      }
    }
  }

  /** device side --------------------------------------------------------------------------------- */

  synchronized void send(byte[] data) {
    input.add(data);
    notifyAll();
  }

  synchronized boolean isOpen() {
    return plugged && owner != null;
  }

  void show(String text) {
    System.out.println("[" + name + "] " + text);
  }

  private synchronized void plug(boolean in) {
    if (in && !plugged)
      generation++;
    plugged = in;
    if (!in)
      owner = null;
    input.clear();
    notifyAll();
    show(in ? "plugged in" : "unplugged");
  }

  /** reads the person's lines; a regular file is followed as it grows, a FIFO is read again after EOF */
  public void run() {
    String current = null;
    BufferedReader in = null;
    while (true) {
      String file = System.getProperty(inputProperty);
      try {
        if (file != null && !file.equals(current)) {
          current = file;
          if (in != null)
            in.close();
          in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
        }
        String line = in == null ? null : in.readLine();
        if (line == null) {
          Thread.sleep(200);
          continue;
        }
        line = line.trim();
        if (line.equals("unplug") || line.equals("plug"))
          plug(line.equals("plug"));
        else if (line.length() > 0)
          try {
            person(line);
          } catch (RuntimeException e) {
            show("cannot take '" + line + "': " + e);
          }
      } catch (Exception e) {
        show("input " + file + ": " + e);
        in = null;
        current = null;
        try {
          Thread.sleep(2000);
        } catch (InterruptedException ie) {
          return;
        }
      }
    }
  }
}
