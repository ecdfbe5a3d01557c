package com.wn.retail.jpos113base.comm;

import java.io.File;

/** Test helper: a pty pair made by socat, its two ends linked at the given paths. */
public class PtyPair {

  private final Process socat;

  /**
   * Starts socat and returns once both links exist; throws IllegalStateException if they don't
   * appear within 5 s.
   */
  public PtyPair(String deviceEnd, String hostEnd) throws Exception {
    // Old links are removed first so the wait below sees the new ones.
    new File(deviceEnd).delete();
    new File(hostEnd).delete();
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + deviceEnd, "pty,raw,echo=0,link=" + hostEnd)
        .redirectErrorStream(true).start();
    long end = System.currentTimeMillis() + 5000;
    while (!(new File(deviceEnd).exists() && new File(hostEnd).exists())) {
      if (System.currentTimeMillis() > end)
        throw new IllegalStateException("socat did not create " + deviceEnd + " / " + hostEnd);
      Thread.sleep(20);
    }
  }

  public void stop() {
    socat.destroy();
  }
}
