/*
 * Stand-in for the maker's diagnostic journal library, which is not available here.
 * Each entry is written as one line to System.err.
 */
package com.wn.retail.util.diagnostic;

public class Diagnostic {

  private final String source;

  public Diagnostic(String component, String category) {
    source = component + "." + category;
  }

  public void addEntry(int severity, String code, int number, String text) {
    System.err.println("DIAGNOSTIC " + source + " severity=" + severity + " " + code + " " + number + " " + text);
  }

  public void close() {
  }
}
