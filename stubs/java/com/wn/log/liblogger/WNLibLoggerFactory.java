/*
 * Stand-in for the maker's library logger factory (com.wn.log.liblogger), which is not available.
 */
package com.wn.log.liblogger;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;

public class WNLibLoggerFactory {

  public static WNLogger getLogger(String name) {
    return WNLoggerFactory.getLogger(name);
  }

  public static WNLogger getLogger(String baseName, String className) {
    return WNLoggerFactory.getLogger(baseName + "." + className);
  }
}
