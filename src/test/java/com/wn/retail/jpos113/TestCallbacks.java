package com.wn.retail.jpos113;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseControl;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

/** The application side of a service opened without a control: collects the events it fires. */
public class TestCallbacks implements EventCallbacks {

  /**
   * Unbounded, so add never blocks the thread that fires; next() returns events in the order they
   * were fired.
   */
  final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
  /** the answer given to error events */
  int errorResponse = jpos.JposConst.JPOS_ER_CLEAR;

  /** registers a JavaPOS 1.13 entry for a test adapter, as jpos.xml would */
  static void addEntry(String logicalName, Class<?> serviceClass) {
    JposEntry e = new SimpleEntry(logicalName, null);
    e.addProperty(JposEntry.SERVICE_CLASS_PROP_NAME, serviceClass.getName());
    // The JavaPOS loader creates the service instance through the factory class named here.
    e.addProperty(JposEntry.SI_FACTORY_CLASS_PROP_NAME, WNServiceInstanceFactory.class.getName());
    // Marks the entry as a 1.13 service, the version the test adapters report as 1013000.
    e.addProperty(JposEntry.JPOS_VERSION_PROP_NAME, "1.13");
    JposServiceLoader.getManager().getEntryRegistry().addJposEntry(e);
  }

  /** the next event fired, or null after 2 s */
  JposEvent next() throws InterruptedException {
    // A caller that dereferences the result fails at once on a missing event instead of hanging.
    return events.poll(2, TimeUnit.SECONDS);
  }

  public void fireDataEvent(DataEvent e) { events.add(e); }
  public void fireDirectIOEvent(DirectIOEvent e) { events.add(e); }
  /**
   * The response is set before the event is queued, so it is in place when fireErrorEvent returns
   * to the service.
   */
  public void fireErrorEvent(ErrorEvent e) { e.setErrorResponse(errorResponse); events.add(e); }
  public void fireOutputCompleteEvent(OutputCompleteEvent e) { events.add(e); }
  public void fireStatusUpdateEvent(StatusUpdateEvent e) { events.add(e); }
  public BaseControl getEventSource() { return source; }

  /**
   * Never opened; it is only returned by getEventSource.
   */
  private final BaseControl source = new jpos.ItemDispenser();
}
