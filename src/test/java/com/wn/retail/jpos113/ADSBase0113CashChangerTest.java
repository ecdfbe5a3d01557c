/*
 * Drives a TestCashChanger, opened, claimed and enabled before each test, through the deposit
 * states. It starts at END, goes to START after beginDeposit, to COUNT after fixDeposit and back
 * to END after endDeposit. Calls out of that order, pausing twice and dispensing during a deposit
 * must fail with JPOS_E_ILLEGAL.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The deposit states of ADSBase0113CashChanger, on a test adapter. */
public class ADSBase0113CashChangerTest {

  private final TestCallbacks app = new TestCallbacks();
  private final TestCashChanger changer = new TestCashChanger();

  @Before
  public void openClaimEnable() throws Exception {
    TestCallbacks.addEntry("TestCashChanger", TestCashChanger.class);
    changer.open("TestCashChanger", app);
    changer.claim(0);
    changer.setDeviceEnabled(true);
  }

  @After
  public void close() throws Exception {
    changer.close();
  }

  @Test(timeout = 10000)
  public void depositRunsBeginCountEndAndRejectsOtherOrders() throws Exception {
    assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, changer.getDepositStatus());
    // Coin counts come before the ';' and bill counts after it; all are zero before any deposit.
    assertEquals("1:0,2:0,5:0;10:0,20:0", changer.getDepositCounts());
    assertIllegal(() -> changer.fixDeposit());
    assertIllegal(() -> changer.pauseDeposit(CashChangerConst.CHAN_DEPOSIT_PAUSE));

    changer.beginDeposit();
    assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_START, changer.getDepositStatus());
    assertIllegal(() -> changer.beginDeposit());
    // endDeposit is refused in START; fixDeposit has to come first.
    assertIllegal(() -> changer.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE));
    changer.pauseDeposit(CashChangerConst.CHAN_DEPOSIT_PAUSE);
    assertIllegal(() -> changer.pauseDeposit(CashChangerConst.CHAN_DEPOSIT_PAUSE));
    changer.pauseDeposit(CashChangerConst.CHAN_DEPOSIT_RESTART);

    changer.fixDeposit();
    assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_COUNT, changer.getDepositStatus());
    assertIllegal(() -> changer.dispenseChange(100));
    changer.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
    assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, changer.getDepositStatus());
  }

  @Test(timeout = 10000)
  public void disablingAbortsARunningDeposit() throws Exception {
    // Disabling while in START must bring the status back to END. A new beginDeposit after
    // re-enabling is then accepted instead of being refused as a second begin.
    changer.beginDeposit();
    changer.setDeviceEnabled(false);
    changer.setDeviceEnabled(true);
    assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, changer.getDepositStatus());
    changer.beginDeposit();
  }

  interface Call { void run() throws Exception; }

  /**
   * Passes only when the call throws a JposException with JPOS_E_ILLEGAL. Any other code fails
   * with the exception's message, and a return without an exception fails too.
   */
  private static void assertIllegal(Call call) throws Exception {
    try {
      call.run();
      fail("JPOS_E_ILLEGAL expected");
    } catch (JposException e) {
      assertEquals(e.getMessage(), JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }
}
