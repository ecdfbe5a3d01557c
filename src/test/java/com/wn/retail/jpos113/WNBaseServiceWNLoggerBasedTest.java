/*
 * Checks that the event queue of WNBaseServiceWNLoggerBased hands each event to its pre-hook
 * together with the additional data given to putEvent. It also checks that a status update is
 * delivered ahead of data events held while data events are disabled. An anonymous subclass
 * records every event reaching preDataEvent and preStatusUpdateEvent, and TestCallbacks receives
 * what is fired.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

/** The event queue of the base of most WN services. */
public class WNBaseServiceWNLoggerBasedTest {

  @Test(timeout = 10000)
  public void queuedEventsKeepTheirOwnAdditionalData() throws Exception {
    final List<String> delivered = new ArrayList<String>();
    // Each hook returns true and records "kind status: data", so the order of the list is the
    // order of delivery.
    WNBaseServiceWNLoggerBased service = new WNBaseServiceWNLoggerBased("QueueTest", true) {
      protected boolean preDataEvent(Object additionalData, DataEvent e) {
        delivered.add("data " + e.getStatus() + ": " + additionalData);
        return true;
      }
      protected boolean preStatusUpdateEvent(Object additionalData, StatusUpdateEvent e) {
        delivered.add("status " + e.getStatus() + ": " + additionalData);
        return true;
      }
    };
    TestCallbacks app = new TestCallbacks();
    // Callbacks and the enabled flag are set before the event thread starts, so the first queued
    // event already has a receiver.
    service.callbacks = app;
    service.deviceEnabled = true;
    service.startEventThread("QueueTest");
    try {
      service.putEvent(new DataEvent(service, 1), null);
      service.putEvent(new DataEvent(service, 2), "B");
      service.putEvent(new StatusUpdateEvent(service, 7), null); // passes the data events held back
      assertEquals(7, ((StatusUpdateEvent) app.next()).getStatus());
      // The held data events go out only after dataEventEnabled is set and checkEvents is called.
      service.dataEventEnabled = true;
      service.checkEvents();
      // Waiting for both data events ensures preDataEvent has run for each before the list is
      // compared.
      app.next();
      app.next();
      assertEquals("[status 7: null, data 1: null, data 2: B]", delivered.toString());
    } finally {
      // Stopping in finally keeps the event thread from outliving a failed assertion.
      service.stopEventThread();
    }
  }
}
