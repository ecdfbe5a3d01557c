package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import jpos.JposException;

import org.junit.Test;

/** The lookup rule of the configuration over the shipped jpos.xml. */
public class OSServiceConfigurationTest {

  @Test
  public void findsTheEntryByExactNameOrAfterTheServicePrefix() throws Exception {
    for (String key : new String[] { "HardTotals", "service.HardTotals", "service.HardTotals.HardTotals" }) {
      OSServiceConfiguration c = new OSServiceConfiguration(key);
      assertEquals(key, c.getKeyName());
      assertEquals("target/hardtotals.dat", c.getValue("diskFileName"));
      assertNull(c.getValue("noSuchProperty"));
      assertEquals(false, c.getOptionalValue("noSuchProperty", false));
    }
    try {
      new OSServiceConfiguration("service.HardTotals.Unknown");
      fail("no entry expected");
    } catch (JposException e) {
      // the callers rely on this
    }
  }
}
