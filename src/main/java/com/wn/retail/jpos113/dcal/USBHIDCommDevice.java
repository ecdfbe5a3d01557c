package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;

import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;

/**
 * This class implements access to HID devices on top of HIDUSBUsbDriverAccess. It also implements Background Read support using a
 * separate background thread. The connection to the device is made by the background thread started at claim() and is not released
 * before release() or close() is called.
 */
public class USBHIDCommDevice extends IRetailDevice
{
    /** VSS revision keyword */
    public static final String VSS_REVISION = "$Revision:: 3     $";

    /** VSS modification time keyword */
    public static final String VSS_DATE = "$Modtime:: 26.07.;1 13:07 $";

    // non-static variables

    private HIDUSBUsbDriverAccess hiddev = null;
    private AsyncReadThread asyncReadThread = null;
    private OSServiceConfiguration configuration = null;
    private DCALEventListener[] dcalListeners = new DCALEventListener[1];
    private WNLogger logger = null;

    // device configuration values

    /** device configuration: background read timeout in ms */
    private int confReadTimeout = 1000;

    /** device configuration: wait time after successful open in ms */
    private int confOpenWaitTimeOk = 0;

    /** device configuration: wait time after failed open in ms */
    private int confOpenWaitTimeEr = 500;

    /** device configuration: instance number of the HID device */
    private int confInstanceNo = 0;

    /** device configuration: usage of the HID device */
    private int confUsage = 0;

    /** device configuration: usage page of the HID device */
    private int confUsagePage = 0xFF45;

    /** device configuration: language id for usb descriptor strings */
    private int confLanguageId = 0x0409;

    /** device configuration: whether background read is in as-is mode */
    private boolean confAsIsDelivery = false;

    /** device configuration: whether usb string descriptor 0 is read */
    private boolean confGetUSBDescriptor0 = true;

    /** device configuration: whether usb string descriptor 1 is read */
    private boolean confGetUSBDescriptor1 = true;

    /** device configuration: whether usb string descriptor 2 is read */
    private boolean confGetUSBDescriptor2 = true;

    /** device configuration: whether usb string descriptor 3 is read */
    private boolean confGetUSBDescriptor3 = true;

    /** device configuration: whether usb string descriptor 0x80 is read */
    private boolean confGetUSBDescriptor80 = true;

    /** device configuration: whether usb string descriptor 0x81 is read */
    private boolean confGetUSBDescriptor81 = true;

    /** device configuration: whether usb string descriptor 0x82 is read */
    private boolean confGetUSBDescriptor82 = false;

    /** device configuration: automatic 0-byte-prefixing for output enabled */
    private boolean confAutoPrefixEnabled = true;

    /** state: device is open */
    private boolean isOpened = false;

    /** state: device is claimed */
    private boolean isClaimed = false;

    /** state: device is enabled */
    private boolean isEnabled = false;

    /** usb string descriptor 0, received at device open and reported in {@link #getDescription(int)} */
    private String usbDescriptor0 = null;

    /** usb string descriptor 1, received at device open and reported in {@link #getDescription(int)} */
    private String usbDescriptor1 = null;

    /** usb string descriptor 2, received at device open and reported in {@link #getDescription(int)} */
    private String usbDescriptor2 = null;

    /** usb string descriptor 3, received at device open and reported in {@link #getDescription(int)} */
    private String usbDescriptor3 = null;

    /** usb string descriptor 0x80, received at device open and reported in {@link #getDescription(int)} */
    private String usbDescriptor80 = null;

    /** usb string descriptor 0x81, received at device open and reported in {@link #getDescription(int)} */
    private String usbDescriptor81 = null;

    /** usb string descriptor 0x82, received at device open and reported in {@link #getDescription(int)} */
    private String usbDescriptor82 = null;

    /** usb vendor id and product id, received at device open and reported in {@link #getDescription(int)} */
    private String usbVendorProduct = null;

    /**
     * constructor
     * 
     * @param deviceName physical device name (unused)
     * @param configuration device configuration from Device Service configuration
     * @throws JposException
     */
    public USBHIDCommDevice(String deviceName, OSServiceConfiguration configuration)
        throws JposException
    {
        String openname = configuration.getValue("logicalName");
        String category = configuration.getValue("category");
        // The logger must exist before the getConfigurationItem() calls below, which log each
        // resolved value.
        this.logger = WNLoggerFactory.getLogger(String.format("%s.%s.DCAL", category, openname));

        this.configuration = configuration;

        // HID specific configuration items
        this.confReadTimeout =
                getConfigurationItem(configuration, "readTimeout", true, 1, 0xFFFF, 1000);
        this.confInstanceNo = getConfigurationItem(configuration, "instanceNo", true, 0, 255, 0);
        // usage is the only mandatory entry. If it is missing, the constructor throws
        // JPOS_E_ILLEGAL.
        this.confUsage = getConfigurationItem(configuration, "usage", false, 0, 0xFFFF, 0);
        this.confUsagePage = getConfigurationItem(configuration, "usagePage", true, 0, 0xFFFF, 0xFF45);
        this.confOpenWaitTimeOk =
                getConfigurationItem(configuration, "afterOpenOkWaitTime", true, 0, 0xFFFF, 0);
        this.confOpenWaitTimeEr =
                getConfigurationItem(configuration, "afterOpenErrWaitTime", true, 0, 0xFFFF, 500);
        this.confLanguageId =
                getConfigurationItem(configuration, "languageId", true, 0, 0xFFFF, 0x0409);
        this.confAsIsDelivery =
                getConfigurationItem(configuration, "asIsDelivery", true, false);
        this.confGetUSBDescriptor0 =
                getConfigurationItem(configuration, "getDescriptor0", true, true);
        this.confGetUSBDescriptor1 =
                getConfigurationItem(configuration, "getDescriptor1", true, true);
        this.confGetUSBDescriptor2 =
                getConfigurationItem(configuration, "getDescriptor2", true, true);
        this.confGetUSBDescriptor3 =
                getConfigurationItem(configuration, "getDescriptor3", true, true);
        this.confGetUSBDescriptor80 =
                getConfigurationItem(configuration, "getDescriptor80", true, true);
        this.confGetUSBDescriptor81 =
                getConfigurationItem(configuration, "getDescriptor81", true, true);
        this.confGetUSBDescriptor82 =
                getConfigurationItem(configuration, "getDescriptor82", true, false);
        // confVendorId and confProductId are declared near the end of the class without
        // initializer, so they keep these values. Both are passed to hiddev.open() as unparsed
        // strings.
        this.confVendorId =
                getConfigurationItem(configuration, "vendorID", true, "0x....");
        this.confProductId =
                getConfigurationItem(configuration, "productID", true, "0x....");
        this.confAutoPrefixEnabled =
                getConfigurationItem(configuration, "autoPrefixEnabled", true, true);

        // No device I/O happens here. The read thread started in claim() opens the device first.
        this.hiddev = new HIDUSBUsbDriverAccess();
        this.hiddev.setDeviceParams(this.confInstanceNo, this.confUsage, this.confUsagePage);
        // The flag is 0 when auto-prefixing is on and 1 when off. doHidOpen() also makes inBuffer
        // one byte longer when it is off.
        this.hiddev.setUseWinAPITransparently(this.confAutoPrefixEnabled ? 0 : 1);
        // no real open is done here, since device may not be present yet. The background read thread
        // connects later

        this.isOpened = true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#isOpened()
     */
    @Override
    public boolean isOpened()
    {
        return this.isOpened;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#close()
     */
    @Override
    public void close()
        throws JposException
    {
        this.logger.debug("close() called");

        // ignore any errors that closing internal handles might produce

        if (this.isEnabled())
        {
            try
            {
                // Errors from disable() and release() are dropped so close() always runs to the
                // end and leaves isOpened false.
                this.disable();
            }
            catch (JposException je)
            {
            }
        }

        if (this.isClaimed())
        {
            try
            {
                this.release();
            }
            catch (JposException je)
            {
            }
        }
        if (this.isOpened())
        {
            try
            {
                // release() stops the thread, which closes the device at exit; close it here in case it is still open

                if (this.hiddev != null && this.hiddev.isOpened())
                {
                    this.hiddev.close();
                }
            }
            catch (Exception e)
            {
                this.logger.warn("WARNING, ignored exception at hiddev.close(): " + e.getMessage());
            }
        }
        // Cleared even when hiddev.close() failed.
        this.isOpened = false;
        this.logger.debug("close() returns");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#claim()
     */
    @Override
    public void claim()
        throws JposException
    {
        this.claim(0);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#claim(int)
     */
    @Override
    public void claim(int timeout)
        throws JposException
    {
        this.logger.debug("claim(%d) called", timeout);
        try
        {
            // A second claim() while claimed returns without touching the thread.
            if (!this.isClaimed())
            {
                // accept timeout=0 also for claim(), it waits without limit until the thread signals its state
                if (timeout < 1)
                {
                    // With 0, Object.wait(0) waits without limit until run() signals success or
                    // failure.
                    timeout = 0;
                }
                // A Thread cannot be started twice, so every claim creates a new AsyncReadThread.
                this.asyncReadThread = new AsyncReadThread(this.hiddev);
                this.asyncReadThread.startThread(timeout);

                // claim() does not check isOpened and sets it again, so a claim after close()
                // makes the object usable again.
                this.isOpened = true;
                this.isClaimed = true;
            }
        }
        catch (JposException je)
        {
            this.logger.error("Exception: claim() failed: " + je.getMessage());
            // Every JposException from startThread() is rethrown as JPOS_E_TIMEOUT with the
            // original as cause, including an open failure carried in lastException.
            throw new JposException(JposConst.JPOS_E_TIMEOUT, "cannot claim device: " + je.getMessage(), je);
        }

        this.logger.debug("claim() returns", timeout);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#isClaimed()
     */
    @Override
    public boolean isClaimed()
    {
        return this.isClaimed;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#release()
     */
    @Override
    public void release()
        throws JposException
    {
        this.logger.debug("release() called");
        try
        {
            // release() on a closed object throws JPOS_E_CLOSED. When not claimed, it only clears
            // the flag.
            if (!this.isOpened())
            {
                throw new JposException(JposConst.JPOS_E_CLOSED, "HID device not opened");
            }

            if (this.isClaimed())
            {
                // disable first, if still enabled
                if (this.isEnabled())
                {
                    try
                    {
                        this.disable();
                    }
                    catch (JposException je)
                    {
                    }
                }

                this.asyncReadThread.stopThread();
            }

            this.isClaimed = false;

        }
        catch (JposException je)
        {
            this.logger.error("Exception: release() failed: " + je.getMessage());
            throw je;
        }

        this.logger.debug("release() returns");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#enable()
     */
    @Override
    public void enable()
        throws JposException
    {
        this.logger.debug("enable() called");

        try
        {
            if (!this.isOpened())
            {
                throw new JposException(JposConst.JPOS_E_CLOSED, "HID device not opened");
            }
            if (!this.isClaimed())
            {
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "HID device not claimed");
            }

            if (!this.isEnabled())
            {
                // Enabling only sets a flag. The read thread delivers input whether enabled or
                // not; only write() checks this state.
                this.isEnabled = true;
            }
        }
        catch (JposException je)
        {
            this.logger.error("Exception: enable() failed: " + je.getMessage());
            throw je;
        }

        this.logger.debug("enable() returns");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#isEnabled()
     */
    @Override
    public boolean isEnabled()
    {
        return this.isEnabled;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#disable()
     */
    @Override
    public void disable()
        throws JposException
    {
        this.logger.debug("disable() called");

        try
        {
            if (!this.isOpened())
            {
                throw new JposException(JposConst.JPOS_E_CLOSED, "HID device not opened");
            }

            if (!this.isClaimed())
            {
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "HID device not claimed");
            }

            if (this.isEnabled())
            {
                // Only the flag changes; background reading and listener callbacks go on.
                this.isEnabled = false;
            }
        }
        catch (JposException je)
        {
            this.logger.error("Exception: disable() failed: %s", je.getMessage());
            throw je;
        }

        this.logger.debug("disable() returns");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#write(byte[], int, int, int)
     */
    @Override
    public boolean write(byte[] data, int offset, int bytes, int timeout)
        throws JposException
    {
        if (this.logger.isTraceEnabled())
        {
            this.logger.trace("write([%s], offset=%d, bytes=%d, timeout=%d) called",
                    TraceRetailDevice.transformFromByteArray(data, offset, bytes), offset, bytes, timeout);
        }
        else
        {
            this.logger.debug("write([<enable TRACE for data>], offset=%d, bytes=%d, timeout=%d) called", offset, bytes, timeout);
        }

        try
        {
            if (!this.isOpened())
            {
                throw new JposException(JposConst.JPOS_E_CLOSED, "HID device not opened");
            }

            if (!this.isClaimed())
            {
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "HID device not claimed");
            }

            if (!this.isEnabled())
            {
                throw new JposException(JposConst.JPOS_E_DISABLED, "HID device not enabled");
            }

            // write the data (/=usage report) now. Last buffer is padded with 0's for unused bytes:

            int ret = -1;
            int localOffset = offset;
            int outLength = this.hiddev.getOutputLength();

            if (this.hiddev.getOutputLength() < 1)
            {
                // An output length below 1 would never advance localOffset in the loop below.
                throw new JposException(JposConst.JPOS_E_FAILURE, "device reported invalid output length (=" + outLength + ")");
            }

            while (true)
            {
                // Each report has exactly getOutputLength() bytes, and the last chunk is
                // zero-padded. Example: outLength 64 and bytes 150 give writes of 64, 64, then 22
                // data bytes plus 42 zeros. With bytes 0, one all-zero report is sent.
                byte[] pkg = new byte[outLength];

                // create the USB package, that is based on buffer[localOffset] and is not more
                // than pkg.length bytes
                if ((localOffset + pkg.length) >= offset + bytes)
                {
                    // fill pkg with remaining bytes, leave rest 0's:

                    System.arraycopy(data, localOffset, pkg, 0, offset + bytes - localOffset);

                    ret = this.hiddev.write(pkg, outLength, timeout);
                }
                else
                {
                    // copy complete package size bytes to pkg:

                    System.arraycopy(data, localOffset, pkg, 0, pkg.length);
                    ret = this.hiddev.write(pkg, outLength, timeout);
                    if (ret >= 0)
                    {
                        // only if there was no error, prepare for a next loop...

                        localOffset += outLength;
                        continue;
                    }
                }

                // A failing chunk stops the loop. Earlier chunks have already been written, and
                // the exception does not say how many.
                if (ret < 0)
                {
                    // -10 means disconnected and maps to JPOS_E_OFFLINE. Every other negative
                    // result is reported as JPOS_E_TIMEOUT.
                    if (ret == -10)
                    {
                        throw new JposException(JposConst.JPOS_E_OFFLINE, "device disconnected");
                    }
                    throw new JposException(JposConst.JPOS_E_TIMEOUT, "write failed (ret=" + ret + ")");
                }
                break;
            }
        }
        catch (JposException je)
        {
            this.logger.error("Exception: write() failed: %s", je.getMessage());
            throw je;
        }

        this.logger.debug("write() returns true");

        // Returns true or throws, never false.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#read(byte[], int, int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int maxBytes, int timeout)
        throws JposException
    {
        // Input arrives only through the listener's inputAvailable(), so a direct read always
        // fails with JPOS_E_ILLEGAL.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "read() not allowed since async read thread is running");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#writeRead(byte[], int, int, byte[], int, int, int)
     */
    @Override
    public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout)
        throws JposException
    {
        // Fails like read(); no data is written either.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "read() not allowed since async read thread is running");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#flush(int)
     */
    @Override
    public void flush(int timeout)
        throws JposException
    {
        this.logger.debug("flush(%s) called", timeout);
        // Only the state is checked. No input is discarded, including bytes held in the read
        // thread's prefix buffer.
        if (!this.isOpened())
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "HID device not opened");
        }
        if (!this.isClaimed())
        {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "HID device not claimed");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#getOSServiceConfiguration()
     */
    @Override
    public OSServiceConfiguration getOSServiceConfiguration()
    {
        return this.configuration;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#getDescription(int)
     */
    @Override
    public String getDescription(int idx)
    {
        if (idx == 0)
        {
            // The result has the form "0=<d0>,1=<d1>,x80=<d80>,vpid=<ids>". Without descriptor 0
            // it starts with ",vpid=", and before the first successful open vpid shows "null".
            StringBuilder sb = new StringBuilder();
            if (this.confGetUSBDescriptor0)
            {
                sb.append("0=");
                // Descriptor 0 is appended even when null, giving "0=null". The others are left
                // out when null or empty.
                sb.append(this.usbDescriptor0);

                // doHidOpen() reads descriptors 1 to 0x82 only when descriptor 0 is enabled, so
                // the same nesting is used here.
                if (this.confGetUSBDescriptor1)
                {
                    if (this.usbDescriptor1 != null && this.usbDescriptor1.length() > 0)
                    {
                        sb.append(",1=");
                        sb.append(this.usbDescriptor1);
                    }
                }
                if (this.confGetUSBDescriptor2)
                {
                    if (this.usbDescriptor2 != null && this.usbDescriptor2.length() > 0)
                    {
                        sb.append(",2=");
                        sb.append(this.usbDescriptor2);
                    }
                }
                if (this.confGetUSBDescriptor3)
                {
                    if (this.usbDescriptor3 != null && this.usbDescriptor3.length() > 0)
                    {
                        sb.append(",3=");
                        sb.append(this.usbDescriptor3);
                    }
                }
                if (this.confGetUSBDescriptor80)
                {
                    if (this.usbDescriptor80 != null && this.usbDescriptor80.length() > 0)
                    {
                        sb.append(",x80=");
                        sb.append(this.usbDescriptor80);
                    }
                }
                if (this.confGetUSBDescriptor81)
                {
                    if (this.usbDescriptor81 != null && this.usbDescriptor81.length() > 0)
                    {
                        sb.append(",x81=");
                        sb.append(this.usbDescriptor81);
                    }
                }
                if (this.confGetUSBDescriptor82)
                {
                    if (this.usbDescriptor82 != null && this.usbDescriptor82.length() > 0)
                    {
                        sb.append(",x82=");
                        sb.append(this.usbDescriptor82);
                    }
                }
            }
            sb.append(",vpid=");
            sb.append(this.usbVendorProduct);

            return sb.toString();
        }
        if (idx == 1) // physical device name
        {
            // Example: usage 0, usagePage 0xFF45 and instanceNo 0 give "USBHID(0x0,0xFF45,0)".
            return "USBHID(0x" + Integer.toHexString(this.confUsage).toUpperCase() + ",0x"
                    + Integer.toHexString(this.confUsagePage).toUpperCase() + "," + this.confInstanceNo + ")";
        }
        // Returns the raw 0x80 descriptor, which is null if never read. Other unknown indexes give
        // "".
        if (idx == 111111)
        {
            return this.usbDescriptor80;
        }
        return "";
    }

    /**
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#addEventListener(com.wn.retail.jpos113.dcal.IRetailDevice.DCALEventListener)
     */
    @Override
    public void addEventListener(DCALEventListener listener)
        throws JposException
    {
        // The one-element array is the single listener slot and the lock for every access to it,
        // including callbacks on the read thread. A second add throws JPOS_E_NOSERVICE.
        synchronized (this.dcalListeners)
        {
            if (this.dcalListeners[0] != null)
            {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "USBHIDCommDevice: dcal listener already added");
            }
            this.dcalListeners[0] = listener;
        }
    }

    /**
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#removeEventListener(com.wn.retail.jpos113.dcal.IRetailDevice.DCALEventListener)
     */
    @Override
    public void removeEventListener(DCALEventListener listener)
    {
        synchronized (this.dcalListeners)
        {
            // Passing a different listener leaves the slot unchanged.
            if (this.dcalListeners[0] == listener)
            {
                this.dcalListeners[0] = null;
            }
        }
    }

    /**
     * Retrieves a configuration item (which may be optional) as an integer. Checks whether the result is in the allowed valid range. The value
     * in the configuration can be written in hexdecimal (string starting with "0x") or decimal format.
     * 
     * @param config the complete service configuration
     * @param name item name
     * @param isOptional if true, it's no error if the item is not present
     * @param minValue minimum allowed value
     * @param maxValue maximum allowed value
     * @param defaultValue default value
     * @return default value or configuration value
     * @throws JposException
     */
    private int getConfigurationItem(OSServiceConfiguration config, String name, boolean isOptional, int minValue, int maxValue, int defaultValue)
        throws JposException
    {
        String value = config.getValue(name);
        if (value == null)
        {
            if (!isOptional)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                        "invalid Device Service configuration: missing non-optional entry '" + name + "'");
            }
            // Logged in hex even when the item is given in decimal.
            this.logger.debug("configuration.%s=0x%s", name, Integer.toHexString(defaultValue).toUpperCase());
            return defaultValue;
        }
        int ret = 0;
        try
        {
            // Only lowercase "0x" marks hex and nothing is trimmed, so "0XFF" or " 12" fail with
            // JPOS_E_ILLEGAL. Example: "0xFF45" gives 65349, and "1000" gives 1000.
            if (value.startsWith("0x"))
            {
                ret = Integer.parseInt(value.substring(2), 16);
            }
            else
            {
                ret = Integer.parseInt(value);
            }
        }
        catch (Exception e)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "invalid Device Service configuration: parsing '" + name + "'='" + value + "' failed", e);
        }

        // Both bounds are inclusive. An out-of-range value is an error and is not replaced by the
        // default.
        if (ret >= minValue && ret <= maxValue)
        {
            this.logger.debug("configuration.%s=0x%s", name, Integer.toHexString(ret).toUpperCase());
            return ret;
        }

        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "invalid Device Service configuration: value of '" + name + "' is out of valid range[" + minValue + ".."
                                        + maxValue + "]");
    }

    /**
     * Retrieves a configuration item (which may be optional) as a boolean value.
     * 
     * @param config the complete service configuration
     * @param name item name
     * @param isOptional if true, it's no error if the item is not present
     * @param defaultValue default value
     * @return default value or configuration value
     * @throws JposException
     */
    private boolean getConfigurationItem(OSServiceConfiguration config, String name, boolean isOptional, boolean defaultValue)
        throws JposException
    {
        String value = config.getValue(name);
        if (value == null)
        {
            if (!isOptional)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                        "invalid Device Service configuration: missing non-optional entry '" + name + "'");
            }
            this.logger.debug("configuration.%s=%s", name, defaultValue);
            return defaultValue;
        }
        // Only "true" and "false" are accepted, ignoring case and surrounding spaces. "1" or "yes"
        // throws.
        if (value.trim().equalsIgnoreCase("true"))
        {
            this.logger.debug("configuration.%s=true", name);
            return true;
        }
        if (value.trim().equalsIgnoreCase("false"))
        {
            this.logger.debug("configuration.%s=false", name);
            return false;
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "invalid Device Service configuration: found invalid value for '" + name + "'='" + value + "'");
    }

    /**
     * Retrieves a configuration item (which may be optional) as a string value.
     * 
     * @param config the complete service configuration
     * @param name item name
     * @param isOptional if true, it's no error if the item is not present
     * @param defaultValue default value
     * @return default value or configuration value
     * @throws JposException
     */
    private String getConfigurationItem(OSServiceConfiguration config, String name, boolean isOptional, String defaultValue)
        throws JposException
    {
        String value = config.getValue(name);
        if (value == null)
        {
            if (!isOptional)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                        "invalid Device Service configuration: missing non-optional entry '" + name + "'");
            }
            this.logger.debug("configuration.%s=%s", name, defaultValue);
            return defaultValue;
        }

        // Returned as written, untrimmed.
        this.logger.debug("configuration.%s=%s", name, value);
        return value;
    }

    /** vendor ID used to open the device */
    private String confVendorId;

    /** product ID used to open the device */
    private String confProductId;

    /**
     * inner class for async read thread support of the device
     */
    private class AsyncReadThread extends Thread
    {
        /**
         * Allocated anew on each successful open in doHidOpen(), sized to one input report.
         */
        private byte[] inBuffer = null;

        /** internal thread stop flag */
        private volatile boolean threadShouldFinish = false;

        /** USB HID device interface instance */
        private HIDUSBUsbDriverAccess hiddev = null;

        /** last catched exception (available after open) */
        private JposException lastException = null;

        /**
         * STATE_RUNNING is set only after the first successful open, in the read loop.
         */
        private static final int STATE_NOT_RUNNING = 0;

        private static final int STATE_RUNNING = 1;

        /** synchronization object for state */
        private Object syncState = new Object();

        /**
         * reported thread state after waiting on {@link #syncState} in {@link #startThread(int)} or {@link #run()}
         */
        private int state = STATE_NOT_RUNNING;

        /**
         * constructor
         * 
         * @param hiddev native interace handle for HID device
         */
        private AsyncReadThread(HIDUSBUsbDriverAccess hiddev)
        {
            super();
            this.setName("USBHIDReadThread");
            this.hiddev = hiddev;
        }

        /**
         * starts the background read thread of the device. If after timeout milliseconds the thread has not connected to the
         * device, it is told to finish and the start fails.
         * 
         * @param timeout - milliseconds to wait for success
         * @throws JposException first exception catched in background thread
         */
        public void startThread(int timeout)
            throws JposException
        {
            USBHIDCommDevice.this.logger.debug("starting read thread...");

            // start() runs while holding syncState, so the new thread cannot reach its notify()
            // before this thread is inside wait(). wait() releases the monitor, and the notify()
            // in run() needs that monitor. Starting the thread outside the lock could lose the
            // signal and turn a successful open into a timeout.
            synchronized (this.syncState)
            {
                this.start();

                // Main thread waits until timeout elapsed or runner thread signals on successfull open
                try
                {
                    this.syncState.wait(timeout);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }

                // wait() also returns on timeout, on interrupt, and on the notify() at the end of
                // run() after a failed open, so the state field decides success, not the wakeup.
                if (this.state == STATE_RUNNING)
                {
                    return;
                }
            } // end synchronized

            // Timeout was elapsed or an exception happend. Notify thread to end
            this.threadShouldFinish = true;
            // lastException is only set when hiddev.open() throws IOException. An invalid input
            // length or a failed descriptor read ends with the generic "cannot connect" timeout
            // error instead.
            try
            {
                this.join(); // wait for run() to end
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
            {
                // if an exception happened at startup try, then return it
                throw (this.lastException != null ? this.lastException : new JposException(JposConst.JPOS_E_TIMEOUT,
                                                                                           "cannot connect within given timeout"));
            }
        }

        /**
         * stops the background read thread
         */
        private void stopThread()
        {
            USBHIDCommDevice.this.logger.debug("stopping read thread...");

            this.threadShouldFinish = true;

            synchronized (this)
            {
                this.notify(); // in case it is waiting for something, wake it up
            }

            try
            {
                // join() blocks until run() leaves. A thread inside hiddev.read() or an open retry
                // sleep delays release() by that long.
                this.join(); // wait for run() to end
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }

            USBHIDCommDevice.this.logger.debug("stopping read thread done.");
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            int ret;
            byte[] localInputBuffer = new byte[0];

            // close device in case it was open
            this.doHidClose();

            // If this first open fails, run() skips the loop and ends at once without retrying.
            // Its final notify() wakes startThread(), so claim() fails while the device is absent.
            if (this.doHidOpen()) // open the device first. Only notify upper thread when the device is open.
            {
                USBHIDCommDevice.this.logger.debug("read thread successfully started...");

                while (!this.threadShouldFinish)
                {
                    // enter critical section here and signal upper main thread on success

                    synchronized (this.syncState)
                    {
                        // Set on every pass. Only the first notify() matters, for startThread();
                        // later ones find no waiter.
                        this.state = STATE_RUNNING;
                        this.syncState.notify();
                    }

                    try
                    {
                        // Returns true at once while the handle is open. After a close above, it
                        // reopens and re-reads the descriptors.
                        if (this.doHidOpen())
                        {
                            // threadShouldFinish is checked only around the blocking read, so
                            // stopThread()'s join() lasts until the current read returns.
                            if (this.threadShouldFinish)
                            {
                                break;
                            }

                            // Read one inputreport worth of data from the device.
                            ret = this.hiddev.read(this.inBuffer, this.inBuffer.length, USBHIDCommDevice.this.confReadTimeout);

                            if (this.threadShouldFinish)
                            {
                                break;
                            }

                            if (ret < 0)
                            {
                                // -10 marks a disconnect: the handle is closed and POWER_OFF is
                                // sent. The continue leads to doHidOpen() at the top of the loop,
                                // which retries every afterOpenErrWaitTime ms and sends
                                // POWER_ONLINE once the device is back.
                                if (ret == -10) // disconnected during i/o
                                {
                                    USBHIDCommDevice.this.logger.debug("read returned %d", ret);
                                    this.hiddev.close();

                                    synchronized (USBHIDCommDevice.this.dcalListeners)
                                    {
                                        if (USBHIDCommDevice.this.dcalListeners[0] != null)
                                        {
                                            // Callbacks run on the read thread while this lock is
                                            // held. A listener that blocks stalls reading, and add
                                            // or remove from another thread waits until it
                                            // returns.
                                            USBHIDCommDevice.this.dcalListeners[0]
                                                    .statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF);
                                        }
                                    }

                                    continue;
                                }

                                // -1 is a read timeout and just loops. Any other negative result
                                // closes the handle so the next pass reopens it, with no status
                                // event. A result of 0 does nothing.
                                if (ret != -1) // timeout is not printed
                                {
                                    USBHIDCommDevice.this.logger.debug("read returned " + ret);
                                    this.hiddev.close();
                                }
                            }
                            else if (ret > 0)
                            {
                                if (USBHIDCommDevice.this.logger.isTraceEnabled())
                                {
                                    USBHIDCommDevice.this.logger.trace("read received %s",
                                                                       TraceRetailDevice.transformFromByteArray(this.inBuffer, 0, ret));
                                }
                                else
                                {
                                    USBHIDCommDevice.this.logger.debug("read received %d bytes", ret);
                                }

                                // As-is mode hands over each read block unchanged. Prefix mode
                                // splits blocks into length-prefixed messages and drops zero bytes
                                // between them.
                                if (USBHIDCommDevice.this.confAsIsDelivery)
                                {
                                    synchronized (USBHIDCommDevice.this.dcalListeners)
                                    {
                                        if (USBHIDCommDevice.this.dcalListeners[0] != null)
                                        {
                                            // The listener receives this.inBuffer itself with its
                                            // valid length. The same array is filled by the next
                                            // read, so a listener must copy the bytes before
                                            // returning.
                                            USBHIDCommDevice.this.dcalListeners[0].inputAvailable(this.inBuffer, ret);
                                        }
                                    }
                                }
                                else // prefix mode
                                {
                                    // extend the local input buffer with the newly received block:

                                    if (localInputBuffer.length > 0)
                                    {
                                        // Bytes accumulate across reads, so a message may span
                                        // several input reports. Leftover bytes stay here until
                                        // the rest arrives, also across a disconnect and reopen.
                                        byte[] newBuffer = new byte[localInputBuffer.length + ret];
                                        System.arraycopy(localInputBuffer, 0, newBuffer, 0, localInputBuffer.length);
                                        System.arraycopy(this.inBuffer, 0, newBuffer, localInputBuffer.length, ret);
                                        localInputBuffer = newBuffer;
                                    }
                                    else
                                    {
                                        localInputBuffer = new byte[ret];
                                        System.arraycopy(this.inBuffer, 0, localInputBuffer, 0, ret);
                                    }

                                    // now loop for messages in the local input buffer
                                    for (int i = 0; i < localInputBuffer.length; i++)
                                    {
                                        if (localInputBuffer[i] == 0) // skip 0's in between messages
                                        {
                                            // Whenever the end of the buffer is reached, it is
                                            // emptied so the next read starts a new buffer.
                                            if (i >= localInputBuffer.length - 1) // last char in buffer?
                                            {
                                                // all data processed, make a new empty buffer and exit the processing loop
                                                localInputBuffer = new byte[0];
                                                break;
                                            }
                                            continue;
                                        }

                                        // In prefix mode the first nonzero byte of a message is
                                        // its total length, counting the length byte itself, read
                                        // unsigned (1..255). Example: buffer {3,A,B,0,0,2,C}
                                        // yields messages {3,A,B} and {2,C}, and the zeros are
                                        // skipped.
                                        if ((localInputBuffer[i] & 0xFF) <= localInputBuffer.length - i)
                                        {
                                            // a complete message could fit into the buffer, handle it here

                                            // extract a message from localInputBuffer
                                            byte[] b = new byte[localInputBuffer[i] & 0xFF];
                                            // In prefix mode each message is handed over in its
                                            // own new array, length byte included.
                                            System.arraycopy(localInputBuffer, i, b, 0, b.length);

                                            synchronized (USBHIDCommDevice.this.dcalListeners)
                                            {
                                                if (USBHIDCommDevice.this.dcalListeners[0] != null)
                                                {
                                                    USBHIDCommDevice.this.dcalListeners[0].inputAvailable(b, b.length);
                                                }
                                            }

                                            // Moves i to the message's last byte, and the for-loop
                                            // increment then steps to the next message. A length
                                            // byte of 1 delivers just that byte.
                                            i += (localInputBuffer[i] & 0xFF) - 1;
                                            if (i >= localInputBuffer.length - 1)
                                            {
                                                // last message found. Make an empty buffer and exit loop:
                                                localInputBuffer = new byte[0];
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            // a complete message could not fit into the buffer. Shift up remainder
                                            byte[] b = new byte[localInputBuffer.length - i];
                                            // Example: with {5,A,B,C} left, 5 > 4, so these four
                                            // bytes become the whole buffer and parsing resumes at
                                            // index 0 after the next read.
                                            System.arraycopy(localInputBuffer, i, b, 0, b.length);
                                            localInputBuffer = b;
                                            // exit this loop, because no more messages can be received
                                            break;
                                        }
                                        // repeat loop for remaining messages...
                                    } // end of for() loop
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        // An exception ends only the current pass. The thread stops solely through
                        // threadShouldFinish.
                        USBHIDCommDevice.this.logger.warn("WARNING: catched Exception: %s", e.getMessage());
                    }
                }
            }

            // error path or stop path, reset the state and notify the waiting client:

            synchronized (this.syncState)
            {
                // Reached both on a failed first open and on stop. In the first case the notify()
                // lets startThread() return before its timeout.
                this.state = STATE_NOT_RUNNING;
                this.syncState.notify();
            }

            // This thread closes the handle as its last step, so release(), which joins it,
            // returns with the device closed.
            this.doHidClose();

            USBHIDCommDevice.this.logger.debug("read thread stopped running, run() ends now.");
        }

        /**
         * close the hiddev.
         */
        private void doHidClose()
        {
            try
            {
                if (this.hiddev.isOpened())
                {
                    USBHIDCommDevice.this.logger.debug("calling hiddev.close()...");
                    this.hiddev.close();
                }
            }
            catch (Exception e)
            {
                USBHIDCommDevice.this.logger.error("hiddev.close() caught exception: %s", e.getMessage());
            }
        }

        /**
         * open the hiddev, determine string descriptor values, send POWER_ONLINE status event
         * 
         * @return true for success, false for failure
         */
        private boolean doHidOpen()
        {
            // An already open handle returns true at once, with no descriptor refresh and no
            // POWER_ONLINE event.
            if (!this.hiddev.isOpened())
            {
                USBHIDCommDevice.this.logger.debug("calling hiddev.open()...");

                try
                {
                    try
                    {
                        this.hiddev.open(USBHIDCommDevice.this.confVendorId, USBHIDCommDevice.this.confProductId);
                    }
                    catch (IOException e)
                    {
                        // Only this path records lastException, which startThread() rethrows. The
                        // handle is not closed here.
                        this.lastException = new JposException(JposConst.JPOS_E_FAILURE, "open HID device failed: " + e.getMessage(), e);
                        // before next try, wait the configured error wait time
                        try
                        {
                            // Throttles open retries from the read loop while the device is
                            // absent. With afterOpenErrWaitTime 0 they follow back to back.
                            Thread.sleep(USBHIDCommDevice.this.confOpenWaitTimeEr);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();
                        }
                        return false;
                    }

                    try
                    {
                        // Waits afterOpenOkWaitTime ms before the first request to the newly
                        // opened device.
                        Thread.sleep(USBHIDCommDevice.this.confOpenWaitTimeOk);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }

                    // allocate a receive buffer for one input report
                    int inputLength = this.hiddev.getInputLength();
                    if (inputLength < 1)
                    {
                        throw new JposException(JposConst.JPOS_E_FAILURE, "received invalid inputLength=" + inputLength);
                    }

                    // Example: inputLength 64 gives a 64-byte buffer with autoPrefixEnabled, and
                    // 65 bytes without.
                    int additionalBuffer = (USBHIDCommDevice.this.confAutoPrefixEnabled ? 0 : 1);
                    this.inBuffer = new byte[inputLength + additionalBuffer];

                    // Stop requests are checked between descriptor requests so stopThread() need
                    // not wait for all of them. The catch below then closes the handle and returns
                    // false without the error sleep.
                    if (this.threadShouldFinish)
                    {
                        throw new Exception("interrupted by user");
                    }

                    // retrieve USB descriptors from device

                    if (USBHIDCommDevice.this.confGetUSBDescriptor0)
                    {
                        // Descriptor 0 is fetched with language id 0 because by the USB standard
                        // it lists the supported language ids. The other strings use languageId,
                        // which defaults to 0x0409.
                        USBHIDCommDevice.this.usbDescriptor0 = this.hiddev.getStringDescriptor(0, 0);
                        if (this.threadShouldFinish)
                        {
                            throw new Exception("interrupted by user");
                        }

                        int langId = -1;
                        langId = USBHIDCommDevice.this.confLanguageId;

                        if (USBHIDCommDevice.this.confGetUSBDescriptor1)
                        {
                            USBHIDCommDevice.this.usbDescriptor1 = this.hiddev.getStringDescriptor(1, langId);
                        }
                        if (this.threadShouldFinish)
                        {
                            throw new Exception("interrupted by user");
                        }

                        if (USBHIDCommDevice.this.confGetUSBDescriptor2)
                        {
                            USBHIDCommDevice.this.usbDescriptor2 = this.hiddev.getStringDescriptor(2, langId);
                        }
                        if (this.threadShouldFinish)
                        {
                            throw new Exception("interrupted by user");
                        }

                        if (USBHIDCommDevice.this.confGetUSBDescriptor3)
                        {
                            USBHIDCommDevice.this.usbDescriptor3 = this.hiddev.getStringDescriptor(3, langId);
                        }
                        if (this.threadShouldFinish)
                        {
                            throw new Exception("interrupted by user");
                        }

                        if (USBHIDCommDevice.this.confGetUSBDescriptor80)
                        {
                            // 128, 129 and 130 are the indexes 0x80, 0x81 and 0x82.
                            USBHIDCommDevice.this.usbDescriptor80 = this.hiddev.getStringDescriptor(128, langId);
                        }
                        if (this.threadShouldFinish)
                        {
                            throw new Exception("interrupted by user");
                        }

                        if (USBHIDCommDevice.this.confGetUSBDescriptor81)
                        {
                            USBHIDCommDevice.this.usbDescriptor81 = this.hiddev.getStringDescriptor(129, langId);
                        }
                        if (this.threadShouldFinish)
                        {
                            throw new Exception("interrupted by user");
                        }

                        if (USBHIDCommDevice.this.confGetUSBDescriptor82)
                        {
                            USBHIDCommDevice.this.usbDescriptor82 = this.hiddev.getStringDescriptor(130, langId);
                        }
                        if (this.threadShouldFinish)
                        {
                            throw new Exception("interrupted by user");
                        }
                    }
                    USBHIDCommDevice.this.usbVendorProduct = this.hiddev.getVendorProductId();

                    if (this.threadShouldFinish)
                    {
                        throw new Exception("interrupted by user");
                    }

                    // fire status event now...

                    synchronized (USBHIDCommDevice.this.dcalListeners)
                    {
                        if (USBHIDCommDevice.this.dcalListeners[0] != null)
                        {
                            // Sent only after all descriptor reads succeeded. With no listener
                            // registered the event is dropped, not kept for a later one.
                            USBHIDCommDevice.this.dcalListeners[0].statusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
                        }
                    }
                }
                catch (Exception e)
                {
                    USBHIDCommDevice.this.logger.error("doHidOpen failed due to exception: %s", e.getMessage());

                    try
                    {
                        // Any failure after open closes the handle, so the next doHidOpen() starts
                        // a fresh open.
                        this.hiddev.close();
                    }
                    catch (Exception e1)
                    {
                    }

                    // maybe the handle was not closed, anyway continue and try again

                    if (!this.threadShouldFinish)
                    {
                        try
                        {
                            Thread.sleep(USBHIDCommDevice.this.confOpenWaitTimeEr);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();
                        }
                    }
                    return false;
                }

                USBHIDCommDevice.this.logger.debug("hiddev.open() OK");

            }
            return true;
        }
    } // end of class AsyncReadThread

    /**
     * {@inheritDoc}
     * 
     * @see com.wn.retail.jpos113.dcal.IRetailDevice#ioControl(java.lang.String, java.lang.Object)
     */
    @Override
    public void ioControl(String commandName, Object value)
        throws JposException
    {
        this.logger.debug("ioControl(commandName=%s) called", commandName);
        try
        {
            // feature reports are requested through hiddev.read() with marker values for length and timeout
            if (commandName.equals("setFeatureReport"))
            {
                // value must be a byte[] with at least one element. A wrong type, null, or an
                // empty array ends in JPOS_E_FAILURE through the catch. No open or claim state is
                // checked, and unknown command names return silently.
                byte[] buffer = (byte[])value;
                int len = buffer.length;
                // Example: a 9-byte buffer passes length 0x1E249. The result is ignored, and
                // buffer[0] is always zeroed afterwards.
                this.hiddev.read(buffer, 0x1E240 + len, 0x1E240);
                buffer[0] = 0;
            }
            else if (commandName.equals("getFeatureReport"))
            {
                byte[] buffer = (byte[])value;
                int len = buffer.length;
                // buffer[0] is zeroed only when nothing came back, so buffer[0] == 0 marks failure
                // to the caller.
                int ret = this.hiddev.read(buffer, 0x1E240 + len, 0x9FBF1);
                if (ret <= 0)
                {
                    buffer[0] = 0;
                }
            }
            else if (commandName.startsWith("getStringDescriptor:"))
            {
                // Example: "getStringDescriptor:0x81" gives index 129. Decimal indexes are
                // accepted too.
                int index = parseInteger(commandName.substring("getStringDescriptor:".length()));
                String[] buffer = (String[])value;
                // Always uses language 0x0409 here, not the configured languageId. The result goes
                // into value[0], so a String[] with at least one element is required.
                buffer[0] = this.hiddev.getStringDescriptor(index, 0x0409);
            }
        }
        catch (Exception e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "dcal.ioControl() failed due to " + e.getMessage(), e);
        }
        finally
        {
            this.logger.debug("ioControl(commandName=%s) returns", commandName);
        }
    }

    private static int parseInteger(String s)
    {
        // Unlike getConfigurationItem(), the hex prefix is matched without regard to case.
        if (s.toLowerCase().startsWith("0x"))
        {
            return Integer.parseInt(s.substring(2), 16);
        }
        else
        {
            return Integer.parseInt(s);
        }
    }
}
