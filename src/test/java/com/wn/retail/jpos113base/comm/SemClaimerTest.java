/*
 * Tests that two SemClaimer objects on the same name exclude each other within one JVM. While one
 * holds the claim, the other cannot claim or release, and it sees the holder's application name;
 * once the holder releases, the other can claim.
 */
package com.wn.retail.jpos113base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SemClaimerTest {

  @Test
  public void oneHolderAtATimeWithinTheJvm() throws Exception {
    SemClaimer first = new SemClaimer("WNTest-SemClaimer");
    SemClaimer second = new SemClaimer("WNTest-SemClaimer");
    // Before any claim, no holder name is reported.
    assertEquals("", second.getApplName());
    assertEquals(0, first.claim(0, "first"));
    assertTrue(second.claim(50, "second") < 0);
    assertEquals("first", second.getApplName());
    assertTrue(second.release() < 0);
    assertEquals(0, first.release());
    assertEquals(0, second.claim(0, "second"));
    second.close();
    first.close();
  }
}
