package com.wn.retail.jpos113.beeper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Beeper reaches its native library (the WNBeeper stand-in on java.library.path) with (duration, frequency). */
public class BeeperTest {

  @Test
  public void beepReachesTheNativeLibrary() {
    assertEquals(0, Beeper.beep(20, 440));
  }
}
