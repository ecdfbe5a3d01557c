/*
 * Collects appended bytes in order in a ByteArrayOutputStream; get copies out everything added
 * since the last clear.
 */
package com.wn.retail.jpos113base.utils;

import java.io.ByteArrayOutputStream;

/**
 * A growing buffer of bytes.
 */
public class SimpleByteBuffer {

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public void add(byte b) {
    buffer.write(b);
  }

  public void add(char c) {
    // The cast keeps only the low eight bits, so char 0x0141 is stored as byte 0x41.
    buffer.write((byte) c);
  }

  public void add(byte[] b, int offset, int length) {
    buffer.write(b, offset, length);
  }

  public void clear() {
    buffer.reset();
  }

  public byte[] get() {
    // Each call returns a new array, so later add or clear calls leave it unchanged.
    return buffer.toByteArray();
  }
}
