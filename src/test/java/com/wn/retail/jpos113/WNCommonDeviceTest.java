/*
 * Tests the event rules of WNCommonDevice through Device, a subclass whose parts do nothing except
 * queue a power-online status when enabled with power reporting. Each test gets its own device and
 * TestCallbacks, because JUnit makes a new instance per test method. Setup opens, claims, sets
 * PowerNotify and enables the device, then takes the power-online event, so every test starts with
 * nothing pending. The tests cover data events held until DataEventEnabled, freezing and the
 * replacement of grouped statuses, blocking error events, adapter creation from a JposEntry, and
 * the directIO 999 command list.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos.DirectIOCommandDescriptor;

/** The event rules of WNCommonDevice (and its JposEventProcessor), through a minimal adapter. */
public class WNCommonDeviceTest {

  /** status update events 11 and 12 replace each other while queued */
  static class Device extends WNCommonDevice {
    /**
     * The one group [11, 12] makes a queued status 11 or 12 give way to a later status of the same
     * group, as frozenEventsAreHeldAndAStatusReplacesItsGroup checks.
     */
    Device() {
      super(Collections.singletonList(Arrays.asList(11, 12)), WNLibLoggerFactory.getLogger("WNCommonDeviceTest"));
    }

    protected ICommon getCommon() {
      return new ICommon() {
        public int getCapPowerReporting() { return JposConst.JPOS_PR_STANDARD; }
        // Queues POWER_ONLINE only when power reporting is requested; openClaimEnable expects
        // exactly this event as the first one delivered.
        public void setDeviceEnabledTrue(boolean enablePowerReporting) {
          if (enablePowerReporting)
            addStatusUpdateEventToQueue(JposConst.JPOS_SUE_POWER_ONLINE);
        }
        public void setDeviceEnabledFalse() {}
        public String getPhysicalDeviceDescription() { return "test device"; }
        public String getPhysicalDeviceName() { return "test"; }
        public void open(String logicalName, OSServiceConfiguration deviceConfiguration) {}
        public void close() {}
        public void claim(int timeout) {}
        public void release() {}
        public String checkHealthInternal() { return "ok"; }
        public String checkHealthExternal() { return "ok"; }
        public String checkHealthInteractive() { return "ok"; }
        // Every command that reaches this method fails with JPOS_E_ILLEGAL, so directIO(999) in
        // the test can only succeed if WNCommonDevice answers it from directIO999.
        public void directIO(int command, int[] data, Object object) throws JposException {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown command");
        }
        public List<DirectIOCommandDescriptor> directIO999() {
          // A single descriptor with number 1 and name "one"; directIO999ListsTheCommands expects
          // these in result[0] and result[1].
          return Collections.singletonList(new DirectIOCommandDescriptor(1, "one", new int[] { 7 }, null));
        }
        public void preEventDelivery(DirectIOEvent e, Object additionalData) {}
        public void postEventDelivery(DirectIOEvent e, Object additionalData) {}
        public void preEventDelivery(StatusUpdateEvent e, Object additionalData) {}
        public void postEventDelivery(StatusUpdateEvent e, Object additionalData) {}
      };
    }

    protected IOutputDevice getOutputDevice() { return new NonFunctionalOutputDevice(); }
    protected IInputDevice getInputDevice() { return new NonFunctionalInputDevice(); }
    protected IFirmware getFirmware() { return new NonFunctionalFirmwareDevice(); }
    protected IStatistics getStatistics() { return new NonFunctionalStatisticsDevice(); }
    protected Class<?> getClassForDeviceServiceVersionDetermination() { return getClass(); }
    public void deleteInstance() {}
  }

  private final Device device = new Device();
  private final TestCallbacks app = new TestCallbacks();

  @Before
  public void openClaimEnable() throws Exception {
    // The entry must be registered under the logical name before open uses it.
    TestCallbacks.addEntry("CommonDevice", Device.class);
    device.open("CommonDevice", app);
    device.claim(0);
    // PowerNotify is set while the device is still disabled, as UnifiedPOS requires; without it,
    // setDeviceEnabledTrue queues no POWER_ONLINE and the assertion below fails.
    device.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    device.setDeviceEnabled(true);
    assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, ((StatusUpdateEvent) app.next()).getStatus());
  }

  @After
  public void close() throws Exception {
    device.close();
  }

  @Test
  public void dataEventsWaitForDataEventEnabledOneAtATime() throws Exception {
    device.addDataEventToQueue(1, null);
    device.addDataEventToQueue(2, null);
    // No event arrives within 300 ms while DataEventEnabled is false, yet both data events are
    // counted in DataCount.
    assertNull(app.events.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
    assertEquals(2, device.getDataCount());
    // Each enable releases one event and resets DataEventEnabled. Traced: DataCount goes from 2 to
    // 1 after the first DataEvent, and a second enable is needed for status 2.
    device.setDataEventEnabled(true);
    assertEquals(1, ((DataEvent) app.next()).getStatus());
    assertFalse(device.getDataEventEnabled());
    assertEquals(1, device.getDataCount());
    device.setDataEventEnabled(true);
    assertEquals(2, ((DataEvent) app.next()).getStatus());
    device.addDataEventToQueue(3, null);
    // clearInput drops the queued event 3, bringing DataCount back to 0.
    device.clearInput();
    assertEquals(0, device.getDataCount());
  }

  @Test
  public void frozenEventsAreHeldAndAStatusReplacesItsGroup() throws Exception {
    device.setFreezeEvents(true);
    // Traced queue: [11], then [11, 13], then 12 removes 11 and is appended, giving [13, 12],
    // which is the order delivered after unfreezing.
    device.addStatusUpdateEventToQueue(11);
    device.addStatusUpdateEventToQueue(13);
    device.addStatusUpdateEventToQueue(12);
    assertNull(app.events.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
    device.setFreezeEvents(false);
    assertEquals(13, ((StatusUpdateEvent) app.next()).getStatus());
    assertEquals(12, ((StatusUpdateEvent) app.next()).getStatus());
  }

  @Test
  public void errorEventReturnsTheApplicationsResponse() throws Exception {
    // The call blocks until the application answers; it returns the JPOS_ER_RETRY set here, and
    // afterwards the device state is back to idle.
    app.errorResponse = JposConst.JPOS_ER_RETRY;
    assertEquals(JposConst.JPOS_ER_RETRY,
        device.addErrorEventToQueueAndWaitForErrorResponse(JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_E_FAILURE, 0, null));
    JposEvent e = app.next();
    assertEquals(JposConst.JPOS_EL_OUTPUT, ((ErrorEvent) e).getErrorLocus());
    assertEquals(JposConst.JPOS_S_IDLE, device.getState());
  }

  @Test
  public void deviceAdapterIsBuiltWithItsConstructorArguments() throws Exception {
    JposEntry entry = new SimpleEntry("Adapter", null);
    // The adapter class is named by the "deviceAdapter" property; the ArrayList built with
    // Arrays.asList(1, 2) must equal that list.
    entry.addProperty("deviceAdapter", "java.util.ArrayList");
    assertEquals(Arrays.asList(1, 2), WNCommonDevice.Util.instantiateDeviceAdapter(List.class, entry, Arrays.asList(1, 2)));
  }

  @Test
  public void directIO999ListsTheCommands() throws Exception {
    // directIO(999) fills result[0] with the command numbers ({1}) and result[1] with their names.
    Object[] result = new Object[4];
    device.directIO(999, new int[1], result);
    assertTrue(Arrays.equals(new int[] { 1 }, (int[]) result[0]));
    assertEquals("one", ((String[]) result[1])[0]);
  }
}
