/*
 * Tests WNHardTotals through jpos.HardTotals and the "HardTotals" entry of jpos.xml. Each test
 * removes target/hardtotals.dat before opening, claiming and enabling, and closes afterwards. The
 * create and read helpers wrap the one-element handle array and the byte buffer. The tests cover
 * file contents and handles after delete and re-create, rollback and commit, a second instance
 * writing during a transaction, no-room and bad-name errors, and a separate JVM that meets the
 * held claim.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import jpos.HardTotals;
import jpos.HardTotalsConst;
import jpos.JposConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** WNHardTotals through jpos.HardTotals, the factory and the shipped jpos.xml. */
public class WNHardTotalsTest {

  private HardTotals ht;

  @Before
  public void openClaimEnable() throws Exception {
    new File("target/hardtotals.dat").delete();
    ht = new HardTotals();
    ht.open("HardTotals");
    ht.claim(1000);
    ht.setDeviceEnabled(true);
  }

  @After
  public void close() throws Exception {
    ht.close();
  }

  /**
   * Returns the handle that create writes into h[0]; error detection is off.
   */
  private int create(String name, int size) throws JposException {
    int[] h = new int[1];
    ht.create(name, h, size, false);
    return h[0];
  }

  private byte[] read(int h, int count) throws JposException {
    byte[] data = new byte[count];
    ht.read(h, data, 0, count);
    return data;
  }

  @Test
  public void filesKeepTheirDataAcrossDeleteAndCreate() throws Exception {
    int a = create("A", 8);
    int b = create("B", 8);
    int c = create("C", 8);
    ht.write(a, "aaaaaaaa".getBytes(), 0, 8);
    ht.write(b, "bbbbbbbb".getBytes(), 0, 8);
    ht.write(c, "cccccccc".getBytes(), 0, 8);
    // After deleting A, the new file D must not overwrite B or C; find("C") must return C's
    // original handle, and the three files left are B, C and D.
    ht.delete("A");
    int d = create("D", 8);
    ht.write(d, "dddddddd".getBytes(), 0, 8);
    assertEquals("bbbbbbbb", new String(read(b, 8)));
    assertEquals("cccccccc", new String(read(c, 8)));
    assertEquals("dddddddd", new String(read(d, 8)));
    int[] h = new int[1];
    int[] size = new int[1];
    ht.find("C", h, size);
    assertEquals(c, h[0]);
    assertEquals(3, ht.getNumberOfFiles());
  }

  @Test
  public void rollbackRestoresTheDataBeforeTheTransaction() throws Exception {
    int a = create("T", 4);
    ht.write(a, new byte[] { 1, 2, 3, 4 }, 0, 4);
    ht.beginTrans();
    assertTrue(ht.getTransactionInProgress());
    ht.write(a, new byte[] { 9, 9, 9, 9 }, 0, 4);
    // rollback must restore 1, 2, 3, 4; a later commitTrans keeps 5, 6, 7, 8.
    ht.rollback();
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, read(a, 4));
    ht.beginTrans();
    ht.write(a, new byte[] { 5, 6, 7, 8 }, 0, 4);
    ht.commitTrans();
    assertArrayEquals(new byte[] { 5, 6, 7, 8 }, read(a, 4));
  }

  @Test
  public void writeOfAnotherInstanceDuringATransactionLeavesTheFilesIntact() throws Exception {
    int a = create("T", 4);
    // Hard Totals is sharable in UnifiedPOS, so after the release both instances enable and write
    // without a claim; other's write lands while ht has a transaction open, and after commitTrans
    // the data and the handle of T must still be there.
    ht.release();
    HardTotals other = new HardTotals();
    other.open("HardTotals");
    try {
      ht.setDeviceEnabled(true);
      ht.beginTrans();
      other.setDeviceEnabled(true);
      other.write(a, new byte[] { 5, 6, 7, 8 }, 0, 4);
      ht.commitTrans();
      assertArrayEquals(new byte[] { 5, 6, 7, 8 }, read(a, 4));
      int[] h = new int[1];
      ht.find("T", h, new int[1]);
      assertEquals(a, h[0]);
    } finally {
      other.close();
    }
  }

  @Test
  public void createRejectsWhatDoesNotFit() throws Exception {
    create("BIG", 32000);
    try {
      // 32000 bytes fit but 1000 more do not, giving JPOS_E_EXTENDED with JPOS_ETOT_NOROOM.
      create("MORE", 1000);
      fail("no room expected");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_EXTENDED, e.getErrorCode());
      assertEquals(HardTotalsConst.JPOS_ETOT_NOROOM, e.getErrorCodeExtended());
    }
    try {
      // A name of 11 characters is rejected with JPOS_E_ILLEGAL.
      create("NAMETOOLONG", 1);
      fail("illegal name expected");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test(timeout = 30000)
  public void anotherProcessSeesTheClaimHeld() throws Exception {
    // Runs SecondApplication in a new JVM with the same class path while this instance still holds
    // the claim from setup; the "\\A" delimiter reads the whole output as one string.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        SecondApplication.class.getName()).redirectErrorStream(true).start();
    String out = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next();
    p.waitFor();
    assertTrue(out, out.contains("claim: " + JposConst.JPOS_E_TIMEOUT));
    assertTrue(out, out.contains("find: " + JposConst.JPOS_E_CLAIMED));
  }

  /** The second application: opens the same device and tries to use it. */
  public static class SecondApplication {
    /**
     * Prints the error codes for the parent test to match: claim(100) times out because the claim
     * is held elsewhere, and find then fails with JPOS_E_CLAIMED even though the device was
     * enabled.
     */
    public static void main(String[] args) throws Exception {
      HardTotals other = new HardTotals();
      other.open("HardTotals");
      try {
        other.claim(100);
      } catch (JposException e) {
        System.out.println("claim: " + e.getErrorCode());
      }
      other.setDeviceEnabled(true);
      try {
        other.find("A", new int[1], new int[1]);
      } catch (JposException e) {
        System.out.println("find: " + e.getErrorCode());
      }
      other.close();
    }
  }
}
