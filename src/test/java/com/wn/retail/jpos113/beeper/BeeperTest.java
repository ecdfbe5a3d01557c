/*
 * Runs Beeper.main with the arguments 20 and 440 while System.out is captured, and passes when the
 * output reports "beep returned 0".
 */
package com.wn.retail.jpos113.beeper;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Beeper.main reaches its native library (the WNBeeper stand-in on java.library.path). */
public class BeeperTest {

  @Test
  public void mainBeepsThroughTheNativeLibrary() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      Beeper.main(new String[] { "20", "440" });
    } finally {
      // Restored in finally, so later tests print normally even if main throws.
      System.setOut(out);
    }
    assertTrue(buffer.toString(), buffer.toString().contains("beep returned 0"));
  }
}
