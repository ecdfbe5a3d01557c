/*
 * Supplies a cash changer service on ADSBase0113CashChanger whose hooks hold no device logic, so a
 * test can exercise the base class's own state handling and argument checks. The getters give
 * fixed answers: deposit, pause and repay are supported, there is one exit, and currency, deposit
 * and exit share one cash list. Enabling the device is the only hook with an effect: it puts both
 * the device status and the full status at CHAN_STATUS_OK, so an enabled instance always starts
 * from that status.
 */
package com.wn.retail.jpos113;

import jpos.CashChangerConst;
import jpos.JposException;

/** Test adapter on ADSBase0113CashChanger: deposit with pause, cash list "1,2,5;10,20" EUR, status OK; every other hook does nothing. */
public class TestCashChanger extends ADSBase0113CashChanger {
  /**
   * Runs initializeTrace with this adapter's name at construction, so it happens before any hook
   * can be called.
   */
  public TestCashChanger() { initializeTrace("TestCashChanger"); }
  /**
   * Nothing is held per instance, so deleteInstance has nothing to release.
   */
  public void deleteInstance() throws JposException {}
  protected void doAdjustCashCounts(String p0) throws JposException {}
  protected void doBeginDeposit() throws JposException {}
  /**
   * Each health check gives an empty text rather than a result description.
   */
  protected String doCheckHealthExternal() throws JposException { return ""; }
  protected String doCheckHealthInteractive() throws JposException { return ""; }
  protected String doCheckHealthInternal() throws JposException { return ""; }
  protected void doClaim(int p0) throws JposException {}
  protected void doClearInput() throws JposException {}
  protected void doClose() throws JposException {}
  protected void doCompareFirmwareVersion(String p0, int[] p1) throws JposException {}
  protected void doDirectIO(int p0, int[] p1, Object p2) throws JposException {}
  protected void doDispenseCash(String p0, int p1, String p2, boolean p3) throws JposException {}
  protected void doDispenseChange(int p0, int p1, String p2, boolean p3) throws JposException {}
  protected void doEndDeposit(int p0) throws JposException {}
  protected void doFixDeposit() throws JposException {}
  /**
   * Every sensor and firmware or statistics capability is false; only deposit, pause and repay are
   * reported true below.
   */
  protected boolean doGetCapCompareFirmwareVersion() { return false; }
  protected boolean doGetCapDepositDataEvent() { return false; }
  protected boolean doGetCapDeposit() { return true; }
  protected boolean doGetCapDiscrepancy() { return false; }
  protected boolean doGetCapEmptySensor() { return false; }
  protected boolean doGetCapFullSensor() { return false; }
  protected boolean doGetCapJamSensor() { return false; }
  protected boolean doGetCapNearEmptySensor() { return false; }
  protected boolean doGetCapNearFullSensor() { return false; }
  protected boolean doGetCapPauseDeposit() { return true; }
  /**
   * 0 is the JavaPOS value for no power reporting.
   */
  protected int doGetCapPowerReporting() { return 0; }
  protected boolean doGetCapRealTimeData() { return false; }
  protected boolean doGetCapRepayDeposit() { return true; }
  protected boolean doGetCapStatisticsReporting() { return false; }
  protected boolean doGetCapUpdateFirmware() { return false; }
  protected boolean doGetCapUpdateStatistics() { return false; }
  /**
   * In the JavaPOS coins;bills form this list is coins 1, 2, 5 and bills 10, 20. The currency
   * argument p0 is ignored, so every code gets the same list.
   */
  protected String doGetCurrencyCashList(String p0) { return "1,2,5;10,20"; }
  protected String doGetCurrencyCodeList() { return "EUR"; }
  protected String doGetCurrencyCode() { return "EUR"; }
  /**
   * One exit, numbered 1, is both the current exit and the exit count.
   */
  protected int doGetCurrentExit() { return 1; }
  protected int doGetDepositAmount() { return 0; }
  protected String doGetDepositCashList(String p0) { return "1,2,5;10,20"; }
  protected String doGetDepositCodeList() { return "EUR"; }
  protected String doGetDepositCounts() { return ""; }
  protected int doGetDeviceExits() { return 1; }
  protected String doGetDeviceServiceDescription() { return ""; }
  /**
   * In the JavaPOS version encoding (major times 1000000 plus minor times 1000 plus build) this is
   * 1.13.0.
   */
  protected int doGetDeviceServiceVersion() { return 1013000; }
  protected String doGetExitCashList(String p0, int p1) { return "1,2,5;10,20"; }
  protected String doGetPhysicalDeviceDescription() { return ""; }
  protected String doGetPhysicalDeviceName() { return ""; }
  protected void doOpen(String p0, com.wn.retail.jpos113.OSServiceConfiguration p1) throws JposException {}
  protected void doPauseDepositPause() throws JposException {}
  protected void doPauseDepositRestart() throws JposException {}
  protected void doReadCashCounts(String[] p0, boolean[] p1, String p2) throws JposException {}
  protected void doRelease() throws JposException {}
  protected void doResetStatistics(String p0) throws JposException {}
  protected void doRetrieveStatistics(String[] p0) throws JposException {}
  protected void doSetCurrencyCode(String p0) throws JposException {}
  protected void doSetCurrentExit(int p0) throws JposException {}
  protected void doSetDataEventEnabled(boolean p0) throws JposException {}
  /**
   * Status is set only when enabling. Disabling leaves the last values in place.
   */
  protected void doSetDeviceEnabled(boolean p0) throws JposException { if (p0) { setDeviceStatus(CashChangerConst.CHAN_STATUS_OK); setFullStatus(CashChangerConst.CHAN_STATUS_OK); } }
  protected void doUpdateFirmware(String p0) throws JposException {}
  protected void doUpdateStatistics(String p0) throws JposException {}
}
