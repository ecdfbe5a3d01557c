package com.wn.retail.jpos113base.utils;

import com.wn.log.WNLogger;

/**
 * Runs an external command line (program and blank separated arguments).
 */
public class ExtCmdExecuter {

  /**
   * Starts the command; unless async, waits for it and starts it again, up to
   * maxTries times in all, while it exits with an error.
   * @return the exit code of the last run, 0 when started asynchronously
   */
  public static int executeCommand(String cmdLine, WNLogger logger, boolean async, int maxTries) throws Exception {
    int exitCode = 0;
    for (int i = 0; i < Math.max(1, maxTries); i++) {
      logger.debug("executing '%s'", cmdLine);
      ProcessBuilder pb = new ProcessBuilder(cmdLine.trim().split("\\s+"));
      pb.redirectErrorStream(true);
      pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
      Process process = pb.start();
      if (async)
        return 0;
      exitCode = process.waitFor();
      logger.debug("'%s' exited with %d", cmdLine, exitCode);
      if (exitCode == 0)
        break;
    }
    return exitCode;
  }
}
