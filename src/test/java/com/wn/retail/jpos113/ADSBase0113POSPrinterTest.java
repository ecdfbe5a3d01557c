/*
 * Runs a TestPOSPrinter, opened, claimed and enabled before each test, through one slip insertion,
 * a print-side change and the removal. It also checks that an error event passed through putEvent
 * comes back with the application's answer and leaves the error string and station behind.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The slip station cycle and the error events of ADSBase0113POSPrinter, on a test adapter. */
public class ADSBase0113POSPrinterTest {

  private final TestCallbacks app = new TestCallbacks();
  private final TestPOSPrinter printer = new TestPOSPrinter();

  @Before
  public void openClaimEnable() throws Exception {
    TestCallbacks.addEntry("TestPOSPrinter", TestPOSPrinter.class);
    printer.open("TestPOSPrinter", app);
    printer.claim(0);
    printer.setDeviceEnabled(true);
  }

  @After
  public void close() throws Exception {
    printer.close();
  }

  @Test(timeout = 10000)
  public void slipGoesInPrintsOnBothSidesAndComesOut() throws Exception {
    assertIllegal("endInsertion before beginInsertion");
    printer.beginInsertion(1000);
    printer.endInsertion();
    // After endInsertion the slip starts on side 1. OPPOSITE flips it to side 2, and removal makes
    // the side unknown.
    assertEquals(POSPrinterConst.PTR_PS_SIDE1, printer.getSlpPrintSide());
    printer.changePrintSide(POSPrinterConst.PTR_PS_OPPOSITE);
    assertEquals(POSPrinterConst.PTR_PS_SIDE2, printer.getSlpPrintSide());
    printer.beginRemoval(1000);
    assertIllegal("beginInsertion in removal mode");
    printer.endRemoval();
    assertEquals(POSPrinterConst.PTR_PS_UNKNOWN, printer.getSlpPrintSide());
    // Accepted again, which shows that endRemoval has left removal mode.
    printer.beginInsertion(1000); // the next slip
  }

  /**
   * Picks the call from the start of the text: anything beginning with endInsertion calls
   * endInsertion, everything else calls beginInsertion. The call must throw JPOS_E_ILLEGAL.
   */
  private void assertIllegal(String what) {
    try {
      if (what.startsWith("endInsertion"))
        printer.endInsertion();
      else
        printer.beginInsertion(1000);
      fail(what + " must fail");
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test(timeout = 10000)
  public void errorEventIsAnsweredAndSetsTheErrorProperties() throws Exception {
    // The answer the application side gives to the error event; the event that putEvent returns
    // must carry it.
    app.errorResponse = JposConst.JPOS_ER_RETRY;
    ErrorEvent answered = printer.putEvent(new ErrorEvent(printer, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN,
        JposConst.JPOS_EL_OUTPUT, 0), printer.new ErrorProperties(POSPrinterConst.PTR_EL_RECOVERABLE, POSPrinterConst.PTR_S_RECEIPT, "cover open"));
    assertEquals(JposConst.JPOS_ER_RETRY, answered.getErrorResponse());
    assertEquals("cover open", printer.getErrorString());
    assertEquals(POSPrinterConst.PTR_S_RECEIPT, printer.getErrorStation());
  }
}
