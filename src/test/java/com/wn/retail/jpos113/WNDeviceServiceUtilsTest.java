package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WNDeviceServiceUtilsTest {

  @Test
  public void oneCodePageBytePerCharacterUnknownOnesBecomeQuestionMarks() {
    assertEquals("\u00d5\u0084\u00e1\r\nA?", WNDeviceServiceUtils.uniCodeTo858("\u20ac\u00e4\u00df\r\nA\u03a9"));
    assertEquals("\u00d9\r\n?", WNDeviceServiceUtils.uniCodeTo813("\u03a9\r\n\u00e4"));
    assertEquals("\u00e4\r\n?", WNDeviceServiceUtils.uniCodeTo101("\u00e4\r\n\u20ac"));
    assertEquals("x?", WNDeviceServiceUtils.uniCodeTo850("x\ud83d")); // half a surrogate pair
  }
}
