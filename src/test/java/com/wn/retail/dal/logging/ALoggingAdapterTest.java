/*
 * Checks, by capturing standard output, that the stdout logging adapter prints a logged message as
 * one line, and that asking for an adapter class that can't be found yields a
 * LoggingAdapterNoLogging after a warning line.
 */
package com.wn.retail.dal.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;

public class ALoggingAdapterTest {

  @Test
  public void stdoutAdapterLogsAnErrorLineAndAnUnknownClassGivesNoLogging() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush is on, so each println lands in the buffer before it is read; the finally block
    // puts the real stream back even when an assertion fails.
    System.setOut(new PrintStream(buffer, true));
    try {
      ALoggingAdapter.getInstance("com.wn.retail.dal.logging.LoggingAdapterStdout", new HashMap()).log(ALoggingAdapter.Source.GENERAL_ERRORS, "drawer jammed");
      assertTrue(ALoggingAdapter.getInstance("com.wn.retail.dal.logging.NoSuchAdapter", new HashMap()) instanceof LoggingAdapterNoLogging);
    } finally {
      System.setOut(out);
    }
    assertEquals("drawer jammed\nWARNING: LoggingAdapter \"com.wn.retail.dal.logging.NoSuchAdapter\" not found, Logging DISABLED!\n", buffer.toString());
  }
}
