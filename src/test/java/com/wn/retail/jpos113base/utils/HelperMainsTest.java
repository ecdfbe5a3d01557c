/*
 * Runs the self-test main methods of StringHelper and DirectIOHelper, captures what they print to
 * System.out, and checks for one expected line each.
 */
package com.wn.retail.jpos113base.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The self-test mains of StringHelper and DirectIOHelper. */
public class HelperMainsTest {

  /**
   * Swaps System.out for an autoflushing buffer while main runs. The original stream is restored
   * in finally, even if main throws, so output from later tests is not lost.
   */
  private static String run(Runnable main) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      main.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void stringHelperMainSplitsANumberList() {
    String out = run(() -> StringHelper.main(new String[0]));
    assertTrue(out, out.contains("\"1,2,3\" :                   >>>  {1  ,  2  ,  3}"));
  }

  @Test
  public void directIOHelperMainRejectsAWrongObjectType() {
    String out = run(() -> DirectIOHelper.main(new String[0]));
    assertTrue(out, out.contains("JposException : 106, directIO(command=999, ...): illegal argument: object[1] is not of type Boolean"));
  }
}
