/*
 * Opens the example adapter through the JavaPOS ItemDispenser control and jpos.xml, then dispenses
 * from slot 1 until the slot is empty. It checks the returned counts, DispenserStatus and the
 * ITEM_SUE_EMPTY status event.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.ItemDispenser;
import jpos.ItemDispenserConst;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.junit.Test;

/** The example adapter of the README, through the JavaPOS control, the factory and the shipped jpos.xml. */
public class ExampleItemDispenserTest {

  @Test(timeout = 10000)
  public void dispensesThroughTheControlUntilTheSlotIsEmpty() throws Exception {
    // Status events arrive on another thread, so they are collected in a blocking queue.
    final BlockingQueue<Integer> statusEvents = new LinkedBlockingQueue<Integer>();
    ItemDispenser dispenser = new ItemDispenser();
    dispenser.addStatusUpdateListener(new StatusUpdateListener() {
      public void statusUpdateOccurred(StatusUpdateEvent e) {
        statusEvents.add(e.getStatus());
      }
    });
    dispenser.open("ExampleItemDispenser");
    try {
      dispenser.claim(1000);
      dispenser.setDeviceEnabled(true);
      assertEquals(ItemDispenserConst.ITEM_DS_OK, dispenser.getDispenserStatus());

      int[] num = { 3 };
      dispenser.dispenseItem(num, 1);
      assertEquals(3, num[0]);
      int[] count = new int[1];
      dispenser.readItemCount(count, 1);
      assertEquals(2, count[0]); // jpos.xml fills each slot with 5

      // Slot 1 has 2 items left, so a request for 5 is cut to 2 and empties the slot.
      num[0] = 5;
      dispenser.dispenseItem(num, 1);
      assertEquals("only what was left", 2, num[0]);
      assertEquals(ItemDispenserConst.ITEM_DS_EMPTY, dispenser.getDispenserStatus());
      Integer status;
      // Skips earlier status events, such as the one from enabling, until ITEM_SUE_EMPTY arrives
      // or 2 s pass without any event; a null then fails the assertion.
      do {
        status = statusEvents.poll(2, TimeUnit.SECONDS);
      } while (status != null && status.intValue() != ItemDispenserConst.ITEM_SUE_EMPTY);
      assertEquals(Integer.valueOf(ItemDispenserConst.ITEM_SUE_EMPTY), status);
    } finally {
      dispenser.close();
    }
  }
}
