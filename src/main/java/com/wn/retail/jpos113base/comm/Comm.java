package com.wn.retail.jpos113base.comm;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Serial port of the dcal layer (SimpleCommDevice, SimpleCommDeviceSE3223, WNMotionSensor), handing on to jSerialComm.
 * The port is opened exclusively in the constructor and stays open until close().
 * Error codes: see {@link CommException}.
 * A pseudo terminal (/dev/pts/*, e.g. one end of a socat pty pair) has no modem lines: data flows as on a real port,
 * RTS and DTR are only remembered, and CTS/DSR read back RTS/DTR as through a loop-back plug.
 */
public class Comm
{
    private static final Set<String> openedPorts = new HashSet<String>();

    private final String portName;
    private final String ownerName;
    private final SerialPort port;
    private final boolean noModemLines;
    private final ReentrantReadWriteLock ioLock = new ReentrantReadWriteLock();
    private volatile boolean opened;
    private boolean rts = true;
    private boolean dtr = true;

    public Comm(String portName, int claimTimeoutMs, String ownerName) throws CommException
    {
        this.ownerName = ownerName;
        String name = portName;
        try {
            File f = new File(portName);
            if (f.exists())
                name = f.getCanonicalPath();
        } catch (IOException e) {
            name = portName;
        }
        this.portName = name;
        noModemLines = name.startsWith("/dev/pts/");
        if (File.separatorChar == '/' && !new File(name).exists())
            throw new CommException(2, 2, "port '" + portName + "' does not exist");
        try {
            port = SerialPort.getCommPort(name);
        } catch (RuntimeException e) {
            throw new CommException(2, "port '" + portName + "' not usable: " + e.getMessage());
        }
        long end = System.currentTimeMillis() + claimTimeoutMs;
        while (true) {
            synchronized (openedPorts) {
                if (!openedPorts.contains(name) && port.openPort()) {
                    openedPorts.add(name);
                    break;
                }
            }
            if (System.currentTimeMillis() >= end)
                throw new CommException(5, port.getLastErrorCode(), "port '" + portName + "' cannot be opened for '" + ownerName + "' within " + claimTimeoutMs + " ms (busy)");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new CommException(5, "port '" + portName + "': open interrupted");
            }
        }
        port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
        if (!noModemLines) {
            rts = port.getRTS();
            dtr = port.getDTR();
        }
        opened = true;
    }

    public boolean getIsOpened()
    {
        return opened;
    }

    /** Closes the port; a read pending in another thread returns within a few ms. */
    public void close() throws CommException
    {
        if (!opened)
            return;
        opened = false;
        ioLock.writeLock().lock();
        try {
            port.closePort();
        } finally {
            ioLock.writeLock().unlock();
            synchronized (openedPorts) {
                openedPorts.remove(portName);
            }
        }
    }

    public void clearError() throws CommException
    {
        checkOpened();
    }

    /**
     * dataBits 5..8; stopBits 1 = 1, 2 = 2, 3 = 1.5; parity 1 = none, 2 = odd, 3 = even;
     * flow bits 1 = RTS/CTS in, 2 = RTS/CTS out, 4 = XON/XOFF in, 8 = XON/XOFF out.
     */
    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity, int flow) throws CommException
    {
        checkOpened();
        int sb = stopBits == 2 ? SerialPort.TWO_STOP_BITS : stopBits == 3 ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT;
        int par = parity == 2 ? SerialPort.ODD_PARITY : parity == 3 ? SerialPort.EVEN_PARITY : SerialPort.NO_PARITY;
        int fc = ((flow & 1) != 0 ? SerialPort.FLOW_CONTROL_RTS_ENABLED : 0) | ((flow & 2) != 0 ? SerialPort.FLOW_CONTROL_CTS_ENABLED : 0)
               | ((flow & 4) != 0 ? SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED : 0) | ((flow & 8) != 0 ? SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED : 0);
        if (dataBits < 5 || dataBits > 8 || baud <= 0)
            throw new CommException(3, "invalid serial parameters " + baud + "," + dataBits + "," + stopBits + "," + parity);
        // on a pty jSerialComm reports the (meaningless) flow control setting as failed
        if (!port.setComPortParameters(baud, dataBits, sb, par) || !port.setFlowControl(fc) && !noModemLines)
            throw new CommException(3, port.getLastErrorCode(), "cannot set serial parameters of port '" + portName + "'");
        port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
    }

    public boolean getCTS() throws CommException
    {
        checkOpened();
        return noModemLines ? rts : port.getCTS();
    }

    public boolean getDSR() throws CommException
    {
        checkOpened();
        return noModemLines ? dtr : port.getDSR();
    }

    public boolean getRTS() throws CommException
    {
        checkOpened();
        return noModemLines ? rts : port.getRTS();
    }

    public boolean getDTR() throws CommException
    {
        checkOpened();
        return noModemLines ? dtr : port.getDTR();
    }

    public void setRTS(boolean on) throws CommException
    {
        checkOpened();
        if (!noModemLines && !(on ? port.setRTS() : port.clearRTS()))
            throw new CommException(3, port.getLastErrorCode(), "cannot set RTS of port '" + portName + "'");
        rts = on;
    }

    public void setDTR(boolean on) throws CommException
    {
        checkOpened();
        if (!noModemLines && !(on ? port.setDTR() : port.clearDTR()))
            throw new CommException(3, port.getLastErrorCode(), "cannot set DTR of port '" + portName + "'");
        dtr = on;
    }

    /**
     * Waits up to timeoutMs (-1 = forever) for input and returns as soon as at least one byte is there (at most max bytes).
     * Returns 0 if nothing came within timeoutMs. I/O error: code 11.
     */
    public int read(byte[] buf, int off, int max, int timeoutMs) throws CommException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ioLock.readLock().lock();
            try {
                checkOpened();
                int avail = port.bytesAvailable();
                if (avail < 0)
                    throw new CommException(11, port.getLastErrorCode(), "read error on port '" + portName + "'");
                if (avail > 0 && max > 0) {
                    int n = port.readBytes(buf, Math.min(avail, max), off);
                    if (n < 0)
                        throw new CommException(11, port.getLastErrorCode(), "read error on port '" + portName + "'");
                    if (n > 0)
                        return n;
                }
            } finally {
                ioLock.readLock().unlock();
            }
            if (timeoutMs >= 0 && System.currentTimeMillis() >= end)
                return 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
        }
    }

    /** Writes len bytes and returns the number written. I/O error: code 11. */
    public int write(byte[] buf, int off, int len, int timeoutMs) throws CommException
    {
        ioLock.readLock().lock();
        try {
            checkOpened();
            int n = port.writeBytes(buf, len, off);
            if (n < 0)
                throw new CommException(11, port.getLastErrorCode(), "write error on port '" + portName + "'");
            return n;
        } finally {
            ioLock.readLock().unlock();
        }
    }

    private void checkOpened() throws CommException
    {
        if (!opened)
            throw new CommException(1, "port '" + portName + "' is not open");
    }
}
