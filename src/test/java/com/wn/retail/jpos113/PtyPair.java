package com.wn.retail.jpos113;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A socat pty pair for tests: the device end for a stand-in, the host end for the service. */
class PtyPair {
  final File dir, device, host;
  private final Process socat;

  PtyPair(String name) throws IOException, InterruptedException {
    dir = Files.createTempDirectory(name).toFile();
    device = new File(dir, name);
    host = new File(dir, name + "-host");
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + host).start();
    for (int i = 0; i < 100 && !(device.exists() && host.exists()); i++)
      Thread.sleep(20);
    if (!host.exists())
      throw new IOException("socat did not make the pty pair " + device);
  }

  void close() {
    socat.destroy();
    device.delete();
    host.delete();
    dir.delete();
  }
}
