/*
 * Implements the adapter hooks of ADSBase0113ItemDispenser over an int array that holds one item
 * count per slot. doOpen sizes and fills the array. The dispense, read and adjust hooks read or
 * change one entry by one-based slot number, and each change recomputes DispenserStatus. Enabling
 * reports the device online together with the current status; capabilities, descriptions and the
 * unused operations give fixed answers.
 */
package com.wn.retail.jpos113;

import jpos.ItemDispenserConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * Example of an adapter written on the base library: a minimal ItemDispenser whose "device" is a
 * row of slots held in memory, each filled with the number of items of the jpos.xml property
 * "items" (default 5). Dispensing takes items out; an empty slot makes the DispenserStatus EMPTY.
 */
public class ExampleItemDispenser extends ADSBase0113ItemDispenser {

	private int[] items;

	public ExampleItemDispenser() {
		initializeTrace("ExampleItemDispenser");
	}

	protected void doOpen(String logicalDeviceName, OSServiceConfiguration dsConfiguration) throws JposException {
		// Sized from doGetMaxSlots, so slot numbers 1 and 2 index entries 0 and 1.
		items = new int[doGetMaxSlots()];
		java.util.Arrays.fill(items, getConfigIntValue("items", true, 5, 0));
	}

	protected void doSetDeviceEnabled(boolean deviceEnabled) throws JposException {
		// Setting a power state on enable is needed once PowerNotify is enabled; ADSBase0113Test
		// shows the enable failing without it.
		if (deviceEnabled) {
			setPowerState(JposConst.JPOS_SUE_POWER_ONLINE);
			reportStatus();
		}
	}

	/**
	 * One empty slot is enough for EMPTY: with counts {0, 5} the status is EMPTY even though slot
	 * 2 still holds items.
	 */
	private void reportStatus() throws JposException {
		boolean empty = false;
		for (int n : items)
			empty |= (n == 0);
		setDispenserStatus(empty ? ItemDispenserConst.ITEM_DS_EMPTY : ItemDispenserConst.ITEM_DS_OK, "");
	}

	protected void doDispenseItem(int[] numItem, int slotNumber) throws JposException {
		// The count must be at least 1. A null array, an empty array, zero or a negative count is
		// refused with JPOS_E_ILLEGAL.
		if (numItem == null || numItem.length < 1 || numItem[0] < 1)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "numItem must be at least 1");
		// Dispenses no more than the slot holds and writes back the number actually taken. For
		// example, asking for 5 with 2 left returns 2 and leaves the slot at 0.
		numItem[0] = Math.min(numItem[0], items[slotNumber - 1]);
		items[slotNumber - 1] -= numItem[0];
		reportStatus();
	}

	protected void doReadItemCount(int[] itemCount, int slotNumber) throws JposException {
		itemCount[0] = items[slotNumber - 1];
	}

	protected void doAdjustItemCount(int itemCount, int slotNumber) throws JposException {
		// Takes the count as given and re-reports the status, so adjusting to 0 turns the status
		// EMPTY and refilling turns it OK again.
		items[slotNumber - 1] = itemCount;
		reportStatus();
	}

	protected int doGetMaxSlots() { return 2; }
	protected boolean doGetCapEmptySensor() { return true; }
	protected boolean doGetCapNearEmptySensor() { return false; }
	protected boolean doGetCapJamSensor() { return false; }
	protected boolean doGetCapIndividualSlotStatus() { return false; }
	protected int doGetCapPowerReporting() { return JposConst.JPOS_PR_STANDARD; }
	/**
	 * 1013000 is version 1.13.0 under the scheme WNManifestReader uses, which is 1013000 plus the
	 * build.
	 */
	protected int doGetDeviceServiceVersion() { return 1013000; }
	protected String doGetDeviceServiceDescription() { return "Example ItemDispenser adapter"; }
	protected String doGetPhysicalDeviceName() { return "ExampleItemDispenser"; }
	protected String doGetPhysicalDeviceDescription() { return "item dispenser simulated in memory"; }
	protected void doClose() {}
	protected void doClaim(int timeout) {}
	protected void doRelease() {}
	protected String doCheckHealthInternal() { return "OK"; }
	protected String doCheckHealthExternal() { return "OK"; }
	protected String doCheckHealthInteractive() { return "OK"; }
	protected void doDirectIO(int command, int[] data, Object object) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "no directIO commands");
	}

	// no firmware or statistics: the ItemDispenser base leaves these to the adapter
	protected boolean specificGetCapCompareFirmwareVersion() { return false; }
	protected boolean specificGetCapUpdateFirmware() { return false; }
	protected boolean specificGetCapStatisticsReporting() { return false; }
	protected boolean specificGetCapUpdateStatistics() { return false; }
	/**
	 * Leaves result and statisticsBuffer untouched, like the other firmware and statistics methods
	 * here.
	 */
	protected void specificCompareFirmwareVersion(String firmwareFileName, int[] result) {}
	protected void specificUpdateFirmware(String firmwareFileName) {}
	protected void specificResetStatistics(String statisticsBuffer) {}
	protected void specificRetrieveStatistics(String[] statisticsBuffer) {}
	protected void specificUpdateStatistics(String statisticsBuffer) {}
}
