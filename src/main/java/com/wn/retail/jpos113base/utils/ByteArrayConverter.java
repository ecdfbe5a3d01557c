package com.wn.retail.jpos113base.utils;

/**
 * Byte arrays as text.
 */
public class ByteArrayConverter {

  /** @return the bytes from index from up to (not including) to, in hex (see ByteHelper.toHex) */
  public static String byteArrayToHexString(byte[] data, int from, int to) {
    return ByteHelper.toHex(data, from, to - from).toString();
  }
}
