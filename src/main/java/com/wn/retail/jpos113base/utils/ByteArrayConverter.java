package com.wn.retail.jpos113base.utils;

/**
 * Byte arrays as text.
 */
public class ByteArrayConverter {

  /** @return the bytes from index from up to (not including) to, as two hex digits each, separated by blanks */
  public static String byteArrayToHexString(byte[] data, int from, int to) {
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < to && i < data.length; i++) {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(String.format("%02X", data[i] & 0xFF));
    }
    return sb.toString();
  }
}
