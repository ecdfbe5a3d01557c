/*
 * Stand-in for the maker's logger library (com.wn.log), which is not available.
 * Writes to System.err; the level is taken from the system property "wnlog.level"
 * (trace, debug, info, warn, error, off; default warn). A message is formatted
 * (printf style) only when arguments are given; a bad format never throws.
 */
package com.wn.log;

import java.util.IllegalFormatException;

public class WNLogger {

  private static final String[] LEVELS = { "trace", "debug", "info", "warn", "error" };

  private final String name;

  WNLogger(String name) {
    this.name = name;
  }

  private static int threshold() {
    String l = System.getProperty("wnlog.level", "warn").toLowerCase();
    for (int i = 0; i < LEVELS.length; i++)
      if (LEVELS[i].equals(l))
        return i;
    return LEVELS.length;
  }

  private boolean isOn(int level) {
    return level >= threshold();
  }

  public boolean isTraceEnabled() { return isOn(0); }
  public boolean isDebugEnabled() { return isOn(1); }
  public boolean isInfoEnabled()  { return isOn(2); }
  public boolean isWarnEnabled()  { return isOn(3); }
  public boolean isErrorEnabled() { return isOn(4); }

  public void trace(String format, Object... args) { log(0, format, args); }
  public void debug(String format, Object... args) { log(1, format, args); }
  public void info(String format, Object... args)  { log(2, format, args); }
  public void warn(String format, Object... args)  { log(3, format, args); }
  public void error(String format, Object... args) { log(4, format, args); }

  private void log(int level, String format, Object[] args) {
    if (!isOn(level))
      return;
    String text = String.valueOf(format);
    Throwable thrown = null;
    if (args != null && args.length > 0) {
      if (args[args.length - 1] instanceof Throwable)
        thrown = (Throwable) args[args.length - 1];
      try {
        text = String.format(text, args);
      } catch (IllegalFormatException e) {
        // keep the text as it is
      }
    }
    System.err.println(LEVELS[level].toUpperCase() + " [" + Thread.currentThread().getName() + "] " + name + " - " + text);
    if (thrown != null && args.length == 1 && text.equals(format))
      thrown.printStackTrace();
  }
}
