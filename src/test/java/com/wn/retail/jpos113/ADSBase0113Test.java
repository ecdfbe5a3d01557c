/*
 * Checks the state rules of the base on the example adapter. Methods are allowed only after open,
 * claim and enable, in that order. Power states are reported as status events under standard power
 * reporting. Enabling fails when power notification is on but the adapter sets no power state.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import jpos.ItemDispenserConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Test;

/** The state rules of ADSBase0113, on the example adapter (entry ExampleItemDispenser of jpos.xml). */
public class ADSBase0113Test {

  private final TestCallbacks app = new TestCallbacks();
  private ExampleItemDispenser service = new ExampleItemDispenser();

  /**
   * close may run on a service that was never opened, so its JposException is ignored.
   */
  @After
  public void close() throws Exception {
    try { service.close(); } catch (JposException e) {}
  }

  private static void assertFails(int errorCode, Runnable0 call) throws Exception {
    try {
      call.run();
      fail("JposException " + errorCode + " expected");
    } catch (JposException e) {
      assertEquals(e.getMessage(), errorCode, e.getErrorCode());
    }
  }

  interface Runnable0 { void run() throws Exception; }

  @Test(timeout = 10000)
  public void methodsNeedOpenThenClaimThenEnable() throws Exception {
    assertFails(JposConst.JPOS_E_CLOSED, () -> service.claim(0));
    service.open("ExampleItemDispenser", app);
    assertFails(JposConst.JPOS_E_NOTCLAIMED, () -> service.setDeviceEnabled(true));
    service.claim(0);
    assertFails(JposConst.JPOS_E_DISABLED, () -> service.dispenseItem(new int[] { 1 }, 1));
    service.setDeviceEnabled(true);
    // Slot 3 is out of range for the adapter's two slots, so the call is rejected once the device
    // is enabled.
    assertFails(JposConst.JPOS_E_ILLEGAL, () -> service.dispenseItem(new int[] { 1 }, 3)); // 2 slots
    service.release();
    assertEquals("release disables", false, service.getDeviceEnabled());
    assertFails(JposConst.JPOS_E_NOTCLAIMED, () -> service.dispenseItem(new int[] { 1 }, 1));
  }

  @Test(timeout = 10000)
  public void powerStatesAreMappedToStandardReportingAndSentOnChangeOnly() throws Exception {
    service.open("ExampleItemDispenser", app);
    service.claim(0);
    // PowerNotify is set while the device is still disabled, before the enable that starts power
    // reporting.
    service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    service.setDeviceEnabled(true);
    assertEquals(JposConst.JPOS_PS_ONLINE, service.getPowerState());
    // Enabling gives POWER_ONLINE first and then ITEM_SUE_OK. This is the order in which the
    // adapter's doSetDeviceEnabled calls setPowerState and setDispenserStatus.
    assertStatus(JposConst.JPOS_SUE_POWER_ONLINE);
    assertStatus(ItemDispenserConst.ITEM_SUE_OK);

    service.setPowerState(JposConst.JPOS_SUE_POWER_OFFLINE);
    assertStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
    assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, service.getPowerState());
    // Under standard reporting OFF and OFFLINE both become OFF_OFFLINE, so no event follows; the
    // next event checked is the return to online.
    service.setPowerState(JposConst.JPOS_SUE_POWER_OFF); // the same state under STANDARD reporting
    service.setPowerState(JposConst.JPOS_SUE_POWER_ONLINE);
    assertStatus(JposConst.JPOS_SUE_POWER_ONLINE);
    service.setDeviceEnabled(false);
    assertEquals(JposConst.JPOS_PS_UNKNOWN, service.getPowerState());
    // After disabling, PowerState is unknown and no further status event has been queued.
    assertNull(app.events.poll());
  }

  @Test(timeout = 10000)
  public void enableFailsWhenTheAdapterReportsNoPowerState() throws Exception {
    // An adapter that sets a dispenser status on enable but never a power state.
    service = new ExampleItemDispenser() {
      protected void doSetDeviceEnabled(boolean enabled) throws JposException {
        if (enabled)
          setDispenserStatus(ItemDispenserConst.ITEM_DS_OK, "");
      }
    };
    service.open("ExampleItemDispenser", app);
    service.claim(0);
    service.setDeviceEnabled(true); // without PowerNotify no power state is needed
    service.setDeviceEnabled(false);
    service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    // With PowerNotify enabled the same enable now fails with JPOS_E_FAILURE, and DeviceEnabled
    // stays false.
    assertFails(JposConst.JPOS_E_FAILURE, () -> service.setDeviceEnabled(true));
    assertEquals(false, service.getDeviceEnabled());
  }

  /**
   * A missing event is mapped to -1, so the assertion reports a mismatch instead of a
   * NullPointerException.
   */
  private void assertStatus(int expected) throws InterruptedException {
    StatusUpdateEvent e = (StatusUpdateEvent) app.next();
    assertEquals(expected, e == null ? -1 : e.getStatus());
  }
}
