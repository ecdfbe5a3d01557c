/*
 * Tests the WNScanner entry end to end: a socat pty pair joins the service to a
 * SerialScannerStandIn that runs in a second JVM. That process gets labels on its stdin and sends
 * back lines on its merged output. The pty pair and the process are started once and shared by all
 * tests. Each test opens its own Scanner through open(), whose three listeners put every
 * DataEvent, ErrorEvent and StatusUpdateEvent into one queue. scan writes a label and waits for
 * the next event, and assertStandInSays searches the process output to see what the service wrote
 * to the device.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WNScanner through jpos.Scanner, the shipped jpos.xml (entry "WNScanner"), SimpleCommDevice and Comm,
 * against the serial scanner stand-in on a socat pty pair.
 */
public class WNScannerTest
{
    private static final String DEVICE = "/tmp/wn-scanner", HOST = "/tmp/wn-scanner-host";

    private static Process socat, standIn;
    private static Writer toStandIn;
    /**
     * Filled by a daemon reader thread; static, because the process lasts for the whole class.
     */
    private static final BlockingQueue<String> standInOutput = new LinkedBlockingQueue<String>();

    /**
     * One queue for all three listeners, so the relative order of data, error and status events is
     * kept.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private Scanner scanner;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // Links left from an earlier run would let the wait loop below finish before socat has
        // made new ones.
        new File(DEVICE).delete();
        new File(HOST).delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + DEVICE, "pty,raw,echo=0,link=" + HOST).start();
        // Waits at most 50 × 100 ms = 5 s for both links.
        for (int i = 0; i < 50 && !(new File(DEVICE).exists() && new File(HOST).exists()); i++) {
            Thread.sleep(100);
        }
        assertTrue("socat (Debian package socat) did not create the pty pair", new File(HOST).exists());
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "com.wn.retail.standin.SerialScannerStandIn", DEVICE).redirectErrorStream(true).start();
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so labels reach the process byte
        // for byte.
        toStandIn = new OutputStreamWriter(standIn.getOutputStream(), "ISO-8859-1");
        final BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "ISO-8859-1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    // The loop ends when the process output closes; a read error simply ends the
                    // thread.
                    for (String line; (line = out.readLine()) != null;) {
                        standInOutput.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        // Blocks until the process reports it is ready, so no label is written before it is
        // listening.
        assertStandInSays("scanner ready");
    }

    @AfterClass
    public static void stopStandIn() throws Exception
    {
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor(5, TimeUnit.SECONDS);
        }
        if (socat != null) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @After
    public void close() throws Exception
    {
        // The field stays null when a test fails before open() has created the control.
        if (scanner != null) {
            scanner.close();
        }
    }

    private static void assertStandInSays(String text) throws Exception
    {
        // The 5 s deadline covers the whole search, not each line, because each poll waits only
        // for the time left; lines that do not match are taken off the queue and gathered for the
        // failure message.
        long end = System.currentTimeMillis() + 5000;
        String seen = "";
        for (String line; (line = standInOutput.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (line.contains(text)) {
                return;
            }
            seen += "\n" + line;
        }
        fail("stand-in did not report '" + text + "', but:" + seen);
    }

    private void open(boolean powerNotify) throws Exception
    {
        // Listeners go on before open, so events posted during enable, such as the power state,
        // are caught.
        scanner = new Scanner();
        scanner.addDataListener(new DataListener() {
            public void dataOccurred(DataEvent e) { events.add(e); }
        });
        scanner.addErrorListener(new ErrorListener() {
            public void errorOccurred(ErrorEvent e) { events.add(e); }
        });
        scanner.addStatusUpdateListener(new StatusUpdateListener() {
            public void statusUpdateOccurred(StatusUpdateEvent e) { events.add(e); }
        });
        scanner.open("WNScanner");
        scanner.claim(1000);
        if (powerNotify) {
            // dsrControl: the scanner's DSR line is checked, power state is reported
            scanner.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        }
        scanner.setDeviceEnabled(true);
        if (powerNotify) {
            // With power notification on, enable has to post POWER_ONLINE first.
            Object e = events.poll(5, TimeUnit.SECONDS);
            assertTrue(e instanceof StatusUpdateEvent);
            assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, ((StatusUpdateEvent)e).getStatus());
            assertEquals(JposConst.JPOS_PS_ONLINE, scanner.getPowerState());
        }
        // With DecodeData on, the service fills ScanDataLabel and ScanDataType as well as the raw
        // ScanData.
        scanner.setDecodeData(true);
        scanner.setDataEventEnabled(true);
        // Throws away output reported so far, so later checks match only lines that come after
        // this point.
        standInOutput.clear();
    }

    private Object scan(String label) throws Exception
    {
        // DataEventEnabled turns false after each DataEvent, as assertLabel checks, so scan
        // switches it back on before sending the next label.
        if (!scanner.getDataEventEnabled()) {
            scanner.setDataEventEnabled(true);
        }
        toStandIn.write(label + "\n");
        toStandIn.flush();
        Object e = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event for " + label, e);
        return e;
    }

    private void assertLabel(String label, String expectedLabel, int expectedType) throws Exception
    {
        // ScanData is the label as sent, prefix letter included, while ScanDataLabel leaves out
        // the first character: A4006381333931 gives 4006381333931.
        assertTrue(label, scan(label) instanceof DataEvent);
        assertEquals(label, new String(scanner.getScanData(), "ISO-8859-1"));
        assertEquals(expectedLabel, new String(scanner.getScanDataLabel(), "ISO-8859-1"));
        assertEquals(label, expectedType, scanner.getScanDataType());
        assertFalse(scanner.getDataEventEnabled());
    }

    private void assertInputError(String label) throws Exception
    {
        Object e = scan(label);
        assertTrue(label, e instanceof ErrorEvent);
        assertEquals(JposConst.JPOS_E_FAILURE, ((ErrorEvent)e).getErrorCode());
        // Extended code 1 with locus INPUT is what both a bad check digit and an over-long label
        // give here.
        assertEquals(1, ((ErrorEvent)e).getErrorCodeExtended());
        assertEquals(JposConst.JPOS_EL_INPUT, ((ErrorEvent)e).getErrorLocus());
    }

    @Test(timeout = 30000)
    public void scansLabelsVerifiesCheckDigitsAndBeeps() throws Exception
    {
        open(true);
        assertStandInSays("host wrote: 45 'E'");
        assertLabel("A4006381333931", "4006381333931", ScannerConst.SCAN_SDT_EAN13);
        assertStandInSays("host wrote: 44 'D'");
        assertLabel("B96385074", "96385074", ScannerConst.SCAN_SDT_EAN8);
        assertLabel("A0036000291452", "0036000291452", ScannerConst.SCAN_SDT_UPCA);
        assertLabel("C04252614", "04252614", ScannerConst.SCAN_SDT_UPCE);
        assertLabel("K-CODE128-", "-CODE128-", ScannerConst.SCAN_SDT_Code128);

        // beep after a label: the scanner is deactivated, the service writes the beep anyway
        scanner.directIO(105, null, null);
        assertStandInSays("07 07 '");
        Boolean[] supported = { null };
        // supported[0] receives the answer: TRUE for this service, while the USB service answers
        // FALSE.
        scanner.directIO(114, null, supported);
        assertEquals(Boolean.TRUE, supported[0]);

        // wrong check digit: ErrorEvent, then the scanner goes on
        assertInputError("A4006381333932");
        // A correct label straight after the error shows that input went on.
        assertLabel("B96385074", "96385074", ScannerConst.SCAN_SDT_EAN8);

        // clearInput drops a label that was scanned but not yet delivered
        toStandIn.write("A4006381333931\n");
        toStandIn.flush();
        assertStandInSays("scanned: A4006381333931");
        scanner.clearInput();
        scanner.setDataEventEnabled(true);
        // Nothing may arrive within 500 ms of re-enabling, which shows the held label was dropped.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertLabel("K-CODE128-", "-CODE128-", ScannerConst.SCAN_SDT_Code128);

        scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("internal test for Scanner: successful", scanner.getCheckHealthText());
    }

    @Test(timeout = 30000)
    public void builtInTablesUnknownPrefixAndTooLongLabel() throws Exception
    {
        // the same entry without the user tables scanLabelTypes1..N
        JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("WNScanner");
        // The removed values are kept by name, so the finally block can put them back even when
        // open fails; the entry is shared with the other test.
        Map<String, Object> userTables = new HashMap<String, Object>();
        // Stops at the first index that is missing, so only tables numbered 1, 2, … without gaps
        // are taken out.
        for (int i = 1; entry.hasPropertyWithName("scanLabelTypes" + i); i++) {
            userTables.put("scanLabelTypes" + i, entry.removeProperty("scanLabelTypes" + i));
        }
        try {
            open(false);
        } finally {
            // Put back right after open, so the next test sees the full entry again.
            for (Map.Entry<String, Object> p : userTables.entrySet()) {
                entry.addProperty(p.getKey(), p.getValue());
            }
        }
        // built-in tables do not verify check digits; UPC-E with 6 digits gets its number system '0'
        assertLabel("A4006381333932", "4006381333932", ScannerConst.SCAN_SDT_EAN13);
        assertLabel("A0036000291452", "0036000291452", ScannerConst.SCAN_SDT_UPCA);
        assertLabel("C425261", "0425261", ScannerConst.SCAN_SDT_UPCE);
        // An unknown prefix still gives a DataEvent, with an empty label and type UNKNOWN.
        assertLabel("Z12345", "", ScannerConst.SCAN_SDT_UNKNOWN);

        // EAN/UPC labels are limited to 100 bytes
        StringBuffer tooLong = new StringBuffer("A");
        // One prefix character and 101 digits make 102 bytes, over the 100-byte limit.
        for (int i = 0; i < 101; i++) {
            tooLong.append((char)('0' + i % 10));
        }
        assertInputError(tooLong.toString());
        // drop what is left of the over-long label
        Thread.sleep(300);
        scanner.clearInput();
        assertLabel("K-CODE128-", "-CODE128-", ScannerConst.SCAN_SDT_Code128);
    }
}
