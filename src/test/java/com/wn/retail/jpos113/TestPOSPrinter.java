/*
 * Supplies a POS printer service on ADSBase0113POSPrinter that accepts every print, slip and
 * setting call without doing anything, so tests see only the base class at work. Its getters
 * describe a fixed device: receipt and slip stations present, slip printing on both sides, no
 * journal, no sensors, no fonts styles, rotations, bar codes or bitmaps, 42 characters a line and
 * 203 DPI on both stations. The getters are constant, so a value the base class reads back after a
 * setter call is still the fixed one here and not the one that was set.
 */
package com.wn.retail.jpos113;

import jpos.JposException;

/** Test adapter on ADSBase0113POSPrinter: receipt and slip station (both sides), no sensors; every hook does nothing. */
public class TestPOSPrinter extends ADSBase0113POSPrinter {
  /**
   * Runs initializeTrace with this adapter's name at construction, before any hook can be called.
   */
  public TestPOSPrinter() { initializeTrace("TestPOSPrinter"); }
  /**
   * Slip insertion and removal return at once without throwing, so a begin and end pair completes
   * with no paper handling.
   */
  protected void doBeginInsertion(int p0) throws JposException {}
  protected void doBeginRemoval(int p0) throws JposException {}
  protected void doChangePrintSide(int p0) throws JposException {}
  /**
   * Each health check returns an empty text rather than a result description.
   */
  protected String doCheckHealthExternal() throws JposException { return ""; }
  protected String doCheckHealthInteractive() throws JposException { return ""; }
  protected String doCheckHealthInternal() throws JposException { return ""; }
  protected void doClaim(int p0) throws JposException {}
  protected void doClearOutput() {}
  protected void doClose() throws JposException {}
  protected void doCutPaper(int p0, boolean p1) throws JposException {}
  protected void doDirectIO(int p0, int[] p1, Object p2) throws JposException {}
  protected void doEndInsertion() throws JposException {}
  protected void doEndRemoval() throws JposException {}
  /**
   * Character set capability 0, and mapping is not supported (doGetCapMapCharacterSet below).
   */
  protected int doGetCapCharacterSet() { return 0; }
  /**
   * No pair of stations can print concurrently.
   */
  protected boolean doGetCapConcurrentJrnRec() { return false; }
  protected boolean doGetCapConcurrentJrnSlp() { return false; }
  protected boolean doGetCapConcurrentRecSlp() { return false; }
  protected boolean doGetCapCoverSensor() { return false; }
  /**
   * All journal capabilities are false, matching doGetCapJrnPresent, which reports no journal
   * station.
   */
  protected boolean doGetCapJrn2Color() { return false; }
  protected boolean doGetCapJrnBold() { return false; }
  protected int doGetCapJrnCartridgeSensor() { return 0; }
  protected int doGetCapJrnColor() { return 0; }
  protected boolean doGetCapJrnDhigh() { return false; }
  protected boolean doGetCapJrnDwideDhigh() { return false; }
  protected boolean doGetCapJrnDwide() { return false; }
  protected boolean doGetCapJrnEmptySensor() { return false; }
  protected boolean doGetCapJrnItalic() { return false; }
  protected boolean doGetCapJrnNearEndSensor() { return false; }
  protected boolean doGetCapJrnPresent() { return false; }
  protected boolean doGetCapJrnUnderline() { return false; }
  protected boolean doGetCapMapCharacterSet() { return false; }
  /**
   * 0 is the JavaPOS value for no power reporting.
   */
  protected int doGetCapPowerReporting() { return 0; }
  /**
   * Receipt station: present, with no colours, styles, rotations, bar codes, bitmaps, stamp or
   * paper cut.
   */
  protected boolean doGetCapRec2Color() { return false; }
  protected boolean doGetCapRecBarCode() { return false; }
  protected boolean doGetCapRecBitmap() { return false; }
  protected boolean doGetCapRecBold() { return false; }
  /**
   * 0 for cartridge sensors and colour here and on the slip, so no cartridge state is ever
   * reported.
   */
  protected int doGetCapRecCartridgeSensor() { return 0; }
  protected int doGetCapRecColor() { return 0; }
  protected boolean doGetCapRecDhigh() { return false; }
  protected boolean doGetCapRecDwideDhigh() { return false; }
  protected boolean doGetCapRecDwide() { return false; }
  protected boolean doGetCapRecEmptySensor() { return false; }
  protected boolean doGetCapRecItalic() { return false; }
  protected boolean doGetCapRecLeft90() { return false; }
  /**
   * Mark feed capability 0, so no mark feed mode is offered.
   */
  protected int doGetCapRecMarkFeed() { return 0; }
  protected boolean doGetCapRecPapercut() { return false; }
  /**
   * The receipt station is reported present; doGetCapSlpPresent does the same for the slip.
   */
  protected boolean doGetCapRecPresent() { return true; }
  protected boolean doGetCapRecRight90() { return false; }
  protected boolean doGetCapRecRotate180() { return false; }
  protected boolean doGetCapRecStamp() { return false; }
  protected boolean doGetCapRecUnderline() { return false; }
  /**
   * Slip station capabilities: none of the styles, rotations, bar codes, bitmaps or sensors.
   */
  protected boolean doGetCapSlp2Color() { return false; }
  protected boolean doGetCapSlpBarCode() { return false; }
  protected boolean doGetCapSlpBitmap() { return false; }
  protected boolean doGetCapSlpBold() { return false; }
  /**
   * Only the slip can print on both sides, so the base class may accept side changes that reach
   * doChangePrintSide.
   */
  protected boolean doGetCapSlpBothSidesPrint() { return true; }
  protected int doGetCapSlpCartridgeSensor() { return 0; }
  protected int doGetCapSlpColor() { return 0; }
  protected boolean doGetCapSlpDhigh() { return false; }
  protected boolean doGetCapSlpDwideDhigh() { return false; }
  protected boolean doGetCapSlpDwide() { return false; }
  protected boolean doGetCapSlpEmptySensor() { return false; }
  /**
   * Fullslip is false, and doGetSlpMaxLines returns 0.
   */
  protected boolean doGetCapSlpFullslip() { return false; }
  protected boolean doGetCapSlpItalic() { return false; }
  protected boolean doGetCapSlpLeft90() { return false; }
  protected boolean doGetCapSlpNearEndSensor() { return false; }
  protected boolean doGetCapSlpPresent() { return true; }
  protected boolean doGetCapSlpRight90() { return false; }
  protected boolean doGetCapSlpRotate180() { return false; }
  protected boolean doGetCapSlpUnderline() { return false; }
  /**
   * No transaction printing, so doTransactionPrint below is never reached through a supported
   * capability.
   */
  protected boolean doGetCapTransaction() { return false; }
  /**
   * The list has the single entry "998", the value doGetCharacterSet reports, so the current set
   * is always one of the listed sets.
   */
  protected String doGetCharacterSetList() { return "998"; }
  protected int doGetCharacterSet() { return 998; }
  protected String doGetDeviceServiceDescription() { return ""; }
  /**
   * In the JavaPOS version encoding (major times 1000000 plus minor times 1000 plus build) this is
   * 1.13.0.
   */
  protected int doGetDeviceServiceVersion() { return 1013000; }
  /**
   * An empty typeface list.
   */
  protected String doGetFontTypefaceList() { return ""; }
  /**
   * Horizontal DPI is 0 for the absent journal and 203 for receipt and slip. The vertical getters
   * further down give the same three numbers.
   */
  protected int doGetHorizontalDPIJrn() { return 0; }
  protected int doGetHorizontalDPIRec() { return 203; }
  protected int doGetHorizontalDPISlp() { return 203; }
  /**
   * Every journal metric is 0 because there is no journal station.
   */
  protected int doGetJrnCurrentCartridge() { return 0; }
  protected String doGetJrnLineCharsList() { return ""; }
  protected int doGetJrnLineChars() { return 0; }
  protected int doGetJrnLineHeight() { return 0; }
  protected int doGetJrnLineSpacing() { return 0; }
  protected int doGetJrnLineWidth() { return 0; }
  /**
   * Character set mapping is reported off, consistent with its capability being false.
   */
  protected boolean doGetMapCharacterSet() { return false; }
  /**
   * OutputID is always 0.
   */
  protected int doGetOutputID() { return 0; }
  protected String doGetPhysicalDeviceDescription() { return ""; }
  protected String doGetPhysicalDeviceName() { return ""; }
  /**
   * Empty rotation lists for bar codes and bitmaps on the receipt, as on the slip below.
   */
  protected String doGetRecBarCodeRotationList() { return ""; }
  protected String doGetRecBitmapRotationList() { return ""; }
  protected int doGetRecCurrentCartridge() { return 0; }
  /**
   * "42" is the only receipt line width and the current one, so both getters agree. The slip
   * getters below give the same pair.
   */
  protected String doGetRecLineCharsList() { return "42"; }
  protected int doGetRecLineChars() { return 42; }
  /**
   * Receipt line height, spacing, width, lines to paper cut and sideways limits are all 0.
   */
  protected int doGetRecLineHeight() { return 0; }
  protected int doGetRecLineSpacing() { return 0; }
  protected int doGetRecLineWidth() { return 0; }
  protected int doGetRecLinesToPaperCut() { return 0; }
  protected int doGetRecSidewaysMaxChars() { return 0; }
  protected int doGetRecSidewaysMaxLines() { return 0; }
  protected String doGetSlpBarCodeRotationList() { return ""; }
  protected String doGetSlpBitmapRotationList() { return ""; }
  protected int doGetSlpCurrentCartridge() { return 0; }
  protected String doGetSlpLineCharsList() { return "42"; }
  protected int doGetSlpLineChars() { return 42; }
  /**
   * Slip line metrics, near-end distance, maximum lines and sideways limits are all 0.
   */
  protected int doGetSlpLineHeight() { return 0; }
  protected int doGetSlpLineSpacing() { return 0; }
  protected int doGetSlpLineWidth() { return 0; }
  protected int doGetSlpLinesNearEndToEnd() { return 0; }
  protected int doGetSlpMaxLines() { return 0; }
  protected int doGetSlpSidewaysMaxChars() { return 0; }
  protected int doGetSlpSidewaysMaxLines() { return 0; }
  /**
   * The "Verticalal" spelling is the hook name as declared. The values mirror the horizontal DPI:
   * 0 for the journal and 203 for receipt and slip.
   */
  protected int doGetVerticalalDPIJrn() { return 0; }
  protected int doGetVerticalalDPIRec() { return 203; }
  protected int doGetVerticalalDPISlp() { return 203; }
  /**
   * All print and feed calls, from mark feed through validation, return without output or error.
   */
  protected void doMarkFeed(int p0, boolean p1) throws JposException {}
  protected void doOpen(String p0, com.wn.retail.jpos113.OSServiceConfiguration p1) throws JposException {}
  protected void doPrintBarCode(int p0, String p1, int p2, int p3, int p4, int p5, int p6, int p7, boolean p8) throws JposException {}
  protected void doPrintBitmap(int p0, String p1, int p2, int p3, boolean p4) throws JposException {}
  protected void doPrintImmediate(int p0, String p1) throws JposException {}
  protected void doPrintNormal(int p0, String p1, boolean p2) throws JposException {}
  protected void doPrintTwoNormal(int p0, String p1, String p2, boolean p3) throws JposException {}
  protected void doRelease() throws JposException {}
  protected void doRotatePrint(int p0, int p1, boolean p2) throws JposException {}
  protected void doSetBitmap(int p0, int p1, String p2, int p3, int p4) throws JposException {}
  /**
   * Setting the character set or mapping stores nothing, so the getters keep returning 998 and
   * false.
   */
  protected void doSetCharacterSet(int p0) {}
  protected void doSetDeviceEnabled(boolean p0) throws JposException {}
  protected void doSetJrnCurrentCartridge(int p0) throws JposException {}
  protected void doSetJrnLetterQuality(boolean p0) throws JposException {}
  /**
   * Each line metric setter returns 0 whatever p0 asks for, on journal, receipt and slip alike.
   */
  protected int doSetJrnLineChars(int p0) throws JposException { return 0; }
  protected int doSetJrnLineHeight(int p0) throws JposException { return 0; }
  protected int doSetJrnLineSpacing(int p0) throws JposException { return 0; }
  protected void doSetMapCharacterSet(boolean p0) {}
  protected void doSetRecCurrentCartridge(int p0) throws JposException {}
  protected void doSetRecLetterQuality(boolean p0) throws JposException {}
  protected int doSetRecLineChars(int p0) throws JposException { return 0; }
  protected int doSetRecLineHeight(int p0) throws JposException { return 0; }
  protected int doSetRecLineSpacing(int p0) throws JposException { return 0; }
  protected void doSetSlpCurrentCartridge(int p0) throws JposException {}
  protected void doSetSlpLetterQuality(boolean p0) throws JposException {}
  protected int doSetSlpLineChars(int p0) throws JposException { return 0; }
  protected int doSetSlpLineHeight(int p0) throws JposException { return 0; }
  protected int doSetSlpLineSpacing(int p0) throws JposException { return 0; }
  protected void doTransactionPrint(int p0, int p1, boolean p2) throws JposException {}
  protected void doValidateData(int p0, String p1) throws JposException {}
  /**
   * goGetCapRecNearEndSensor is answered false, as the other sensors are.
   */
  protected boolean goGetCapRecNearEndSensor() { return false; }
  /**
   * The specific* hooks deny firmware and statistics capabilities, and their operations do
   * nothing.
   */
  protected void specificCompareFirmwareVersion(String p0, int[] p1) throws JposException {}
  protected boolean specificGetCapCompareFirmwareVersion() { return false; }
  protected boolean specificGetCapStatisticsReporting() { return false; }
  protected boolean specificGetCapUpdateFirmware() { return false; }
  protected boolean specificGetCapUpdateStatistics() { return false; }
  protected void specificResetStatistics(String p0) throws JposException {}
  protected void specificRetrieveStatistics(String[] p0) throws JposException {}
  protected void specificUpdateFirmware(String p0) throws JposException {}
  protected void specificUpdateStatistics(String p0) throws JposException {}
}
