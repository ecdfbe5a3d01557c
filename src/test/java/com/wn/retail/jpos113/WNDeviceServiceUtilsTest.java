package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Code page 101 has its own mapping; the others are taken by WNLineDisplayTest.characterSetWithMapping. */
public class WNDeviceServiceUtilsTest {

  @Test
  public void codePage101KeepsLatin1UnknownOnesBecomeQuestionMarks() {
    // Latin-1 characters, CR and LF pass through unchanged. The euro sign lies outside Latin-1 and
    // becomes "?".
    assertEquals("\u00e4\r\n?", WNDeviceServiceUtils.uniCodeTo101("\u00e4\r\n\u20ac"));
  }
}
