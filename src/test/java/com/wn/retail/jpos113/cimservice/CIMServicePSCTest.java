package com.wn.retail.jpos113.cimservice;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.wn.log.WNLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113base.comm.PtyPair;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Test;

/**
 * The CIM framework's part for the "WNScanner" entry of jpos.xml (its dcalClass and CIMServiceClass):
 * CIMServicePSC collects the serial scanner stand-in's answers while labels pass through.
 */
public class CIMServicePSCTest
{
    private final JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("WNScanner");
    private final Object port = entry.getPropertyValue("port"), cimServiceClass = entry.getPropertyValue("CIMServiceClass");
    private final Map<String, String> inventory = new ConcurrentHashMap<String, String>();
    private PtyPair pty;
    private Process standIn;
    private IRetailDevice dcal;

    @After
    public void stop() throws Exception
    {
        System.clearProperty("wn.cim.enabled");
        entry.modifyPropertyValue("port", port);
        entry.modifyPropertyValue("CIMServiceClass", cimServiceClass);
        if (dcal != null && dcal.isOpened()) {
            dcal.close();
        }
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor(5, TimeUnit.SECONDS);
        }
        if (pty != null) {
            pty.stop();
        }
    }

    private AbstractCimService instanciate(boolean cimOn) throws Exception
    {
        if (cimOn) {
            System.setProperty("wn.cim.enabled", "true");
        }
        JavaCIMAdapter jcim = new JavaCIMAdapter("JavaPOS_Scanner", "WNScanner") {
            public void setInventoryEntry(String field, String value) {
                inventory.put(field, value);
            }
        };
        dcal = IRetailDevice.createInstance("Scanner.WNScanner");
        return AbstractCimService.instanciateCIMServiceClass(jcim, WNLoggerFactory.getLogger("CIM"), "WNScanner", dcal);
    }

    @Test(timeout = 30000)
    public void collectsInventoryWhileLabelsPassThrough() throws Exception
    {
        pty = new PtyPair("/tmp/wn-cim", "/tmp/wn-cim-host");
        entry.modifyPropertyValue("port", "/tmp/wn-cim-host");
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "com.wn.retail.standin.SerialScannerStandIn", "/tmp/wn-cim", "Magellan", "M123").start();
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();   // "scanner ready"
        Writer toStandIn = new OutputStreamWriter(standIn.getOutputStream(), "ISO-8859-1");

        final AbstractCimService cim = instanciate(true);
        assertTrue(cim instanceof CIMServicePSC);
        final BlockingQueue<String> passed = new LinkedBlockingQueue<String>();
        dcal.addEventListener(new DCALEventListener() {
            public void inputAvailable(byte[] data, int len) {
                byte[] rest = cim.filterInventoryData(data, 0, len);
                if (rest.length > 0) {
                    passed.add(new String(rest));
                }
            }
            public void errorOccurred(int errid, int errorCode, String msg) { }
            public void statusUpdateOccurred(int status) { }
        });
        dcal.claim(1000);
        dcal.enable();
        cim.getInventoryData(3000);
        assertEquals("Magellan", inventory.get("DEVICE_MODEL_NUMBER"));
        assertEquals("M123", inventory.get("DEVICE_SERIAL_NUMBER"));
        assertEquals("0", inventory.get("STAT_C_LABEL"));
        assertEquals("OK", inventory.get("SCANNER_LASER_VERTICAL"));
        assertTrue(passed.isEmpty());

        toStandIn.write("A4006381333931\n");
        toStandIn.flush();
        assertEquals("\u0002A4006381333931\r", passed.poll(5, TimeUnit.SECONDS));
        cim.getInventoryData(3000);
        assertEquals("1", inventory.get("STAT_C_LABEL"));
    }

    @Test
    public void settingOffGivesTheDummyService() throws Exception
    {
        AbstractCimService cim = instanciate(false);
        assertFalse(cim instanceof CIMServicePSC);
        byte[] frame = { 1, 2, 'M', 'x', 3, 4 };
        assertArrayEquals(frame, cim.filterInventoryData(frame, 0, frame.length));
    }

    @Test
    public void unknownCIMServiceClassIsRefused() throws Exception
    {
        entry.modifyPropertyValue("CIMServiceClass", "com.wn.retail.jpos113.cimservice.NoSuchService");
        try {
            instanciate(true);
            fail("no JposException");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("cannot find class com.wn.retail.jpos113.cimservice.NoSuchService"));
        }
    }
}
