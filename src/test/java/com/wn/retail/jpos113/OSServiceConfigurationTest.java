package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The lookup "service.&lt;name&gt;" (a dcal entry's "uses"), which no entry of the shipped jpos.xml takes. */
public class OSServiceConfigurationTest {

  @Test
  public void findsTheEntryNamedAfterTheServicePrefix() throws Exception {
    // Passes only while the test configuration holds diskFileName under the entry
    // service.HardTotals.
    assertEquals("target/hardtotals.dat", new OSServiceConfiguration("service.HardTotals").getValue("diskFileName"));
  }
}
