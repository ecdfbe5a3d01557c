package com.wn.retail.jpos113base.comm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

/**
 * A named claim lock, held by one owner at a time across processes and within
 * one JVM: a lock on the file &lt;tmpdir&gt;/&lt;name&gt;.lck, which holds the
 * owner's application name, plus a table of the holders in this JVM.
 */
public class SemClaimer {

  private static final Map<String, SemClaimer> HOLDERS = new HashMap<String, SemClaimer>();

  private final String name;
  private final FileChannel channel;
  private FileLock lock;
  private String applName = "";

  public SemClaimer(String name) throws IOException {
    this.name = name;
    channel = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), name + ".lck"), "rw").getChannel();
  }

  /**
   * Claims the lock for applName, waiting up to timeout ms (0: try once, -1: forever).
   * @return 0 when claimed, -1 when another owner holds it after the timeout, -2 on error
   */
  public int claim(int timeout, String applName) {
    long end = System.currentTimeMillis() + timeout;
    while (true) {
      synchronized (HOLDERS) {
        SemClaimer holder = HOLDERS.get(name);
        if (holder == this)
          return 0;
        if (holder == null) {
          try {
            lock = channel.tryLock();
            if (lock != null) {
              channel.truncate(0);
              channel.write(ByteBuffer.wrap(applName.getBytes("UTF-8")), 0);
              this.applName = applName;
              HOLDERS.put(name, this);
              return 0;
            }
          } catch (OverlappingFileLockException e) {
            // held by another channel of this JVM
          } catch (IOException e) {
            return -2;
          }
        }
      }
      if (timeout >= 0 && System.currentTimeMillis() >= end)
        return -1;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return -2;
      }
    }
  }

  /** @return 0 when released, -1 when this instance did not hold the lock */
  public int release() {
    synchronized (HOLDERS) {
      if (HOLDERS.get(name) != this)
        return -1;
      HOLDERS.remove(name);
      applName = "";
      try {
        channel.truncate(0);
        lock.release();
      } catch (IOException e) {
        return -2;
      }
      lock = null;
      return 0;
    }
  }

  public void close() {
    release();
    try {
      channel.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** @return the application name of the current holder, "" when free */
  public String getApplName() {
    synchronized (HOLDERS) {
      SemClaimer holder = HOLDERS.get(name);
      if (holder != null)
        return holder.applName;
      try {
        FileLock probe = channel.tryLock();
        if (probe != null) {
          probe.release();
          return "";
        }
        ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
        channel.read(buffer, 0);
        return new String(buffer.array(), "UTF-8");
      } catch (Exception e) {
        return "";
      }
    }
  }
}
