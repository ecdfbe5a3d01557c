/*
 * Stand-in for the maker's logger factory (com.wn.log), which is not available.
 */
package com.wn.log;

public class WNLoggerFactory {

  public static WNLogger getLogger(String name) {
    return new WNLogger(name);
  }
}
