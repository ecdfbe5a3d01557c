/*
 * Queues JavaPOS events that service threads hand in and delivers them one at a time on a daemon
 * thread that start() creates. All queue and state fields are guarded by this object's monitor.
 * The add methods append an event and notify the thread, and the state setters decide through
 * next() which queued event may go out. deliver() then wraps each listener call in the pre and
 * post hooks. Error events block their caller until delivery sets the application's response, a
 * clear sets ER_CLEAR, or stop() ends the wait.
 */
package com.wn.retail.jpos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import com.wn.log.WNLogger;

/**
 * Queues the events of a service and delivers them in an own thread to the
 * application, following the JavaPOS rules: nothing is delivered while the
 * service is not enabled or event delivery is frozen; DataEvents and input
 * ErrorEvents only while DataEventEnabled is true. A StatusUpdateEvent replaces
 * the still queued ones of its group (see constructor).
 */
public class JposEventProcessor {

  /** Hooks called immediately before and after an event is delivered. */
  public interface IPrePostProcessing {
    void preEventDelivery(DataEvent e, Object additionalData);
    void postEventDelivery(DataEvent e, Object additionalData);
    void preEventDelivery(DirectIOEvent e, Object additionalData);
    void postEventDelivery(DirectIOEvent e, Object additionalData);
    void preEventDelivery(StatusUpdateEvent e, Object additionalData);
    void postEventDelivery(StatusUpdateEvent e, Object additionalData);
    void preEventDelivery(ErrorEvent e, Object additionalData);
    void postEventDelivery(ErrorEvent e, Object additionalData);
    void preEventDelivery(OutputCompleteEvent e, Object additionalData);
    void postEventDelivery(OutputCompleteEvent e, Object additionalData);
  }

  /**
   * Type tags kept in QueuedEvent.type; deliver's switch treats every tag other than DATA, STATUS,
   * DIRECTIO and OUTPUTCOMPLETE as an ErrorEvent.
   */
  private static final int DATA = 1, ERROR = 2, STATUS = 3, DIRECTIO = 4, OUTPUTCOMPLETE = 5;

  private static class QueuedEvent {
    final int type;
    /**
     * Layout by type: DATA, STATUS and OUTPUTCOMPLETE hold one value, DIRECTIO holds {eventNumber,
     * data}, and ERROR holds {code, ext, locus, response}; clear() and deliverable() read
     * values[2] as the locus.
     */
    final int[] values;
    final Object object;
    final Object additionalData;
    /**
     * done and response are written under the processor's monitor and read by the caller waiting
     * in addErrorEventAndWait.
     */
    boolean done;
    int response;

    QueuedEvent(int type, int[] values, Object object, Object additionalData) {
      this.type = type;
      this.values = values;
      this.object = object;
      this.additionalData = additionalData;
    }
  }

  private final IPrePostProcessing hooks;
  private final WNLogger logger;
  /**
   * May be null or contain null groups; groupOf skips both.
   */
  private final List<List<Integer>> statusUpdateEventGroups;
  private final LinkedList<QueuedEvent> queue = new LinkedList<QueuedEvent>();

  private EventCallbacks callbacks;
  private Thread thread;
  private int latency;
  private boolean running;
  private boolean enabled;
  private boolean frozen;
  private boolean dataEventEnabled;

  public JposEventProcessor(IPrePostProcessing hooks, WNLogger logger, List<List<Integer>> statusUpdateEventGroups) {
    this.hooks = hooks;
    this.logger = logger;
    this.statusUpdateEventGroups = statusUpdateEventGroups;
  }

  public synchronized void start(String threadName, EventCallbacks cb, int latencyMs) {
    callbacks = cb;
    // Upper bound in milliseconds for one idle wait of the delivery thread; a value of zero or
    // less becomes 100.
    latency = latencyMs > 0 ? latencyMs : 100;
    running = true;
    thread = new Thread(new Runnable() {
      public void run() {
        deliverEvents();
      }
    }, threadName + "-Events");
    // A daemon thread does not keep the JVM alive if stop() is never called.
    thread.setDaemon(true);
    thread.start();
  }

  public void stop(int maxWaitMs) {
    Thread t;
    synchronized (this) {
      running = false;
      // Clearing before queue.clear() marks every queued error event done with ER_CLEAR, so its
      // waiting caller returns instead of throwing.
      clear(true, true);
      queue.clear();
      t = thread;
      thread = null;
      notifyAll();
    }
    // The join runs outside the monitor because the delivery thread needs that monitor to leave
    // its loop. A thread joining itself, e.g. a listener calling stop(), would only wait out
    // maxWaitMs.
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join(maxWaitMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void addDataEvent(int status, Object additionalData) {
    add(new QueuedEvent(DATA, new int[] { status }, null, additionalData));
  }

  public void addStatusUpdateEvent(int status, Object additionalData) {
    synchronized (this) {
      // With groups [[1,2],[3]], adding status 2 removes every queued STATUS event with value 1 or
      // 2 before appending; a status in no group removes nothing.
      List<Integer> group = groupOf(status);
      if (group != null) {
        for (Iterator<QueuedEvent> it = queue.iterator(); it.hasNext();) {
          QueuedEvent q = it.next();
          if (q.type == STATUS && group.contains(Integer.valueOf(q.values[0])))
            it.remove();
        }
      }
    }
    add(new QueuedEvent(STATUS, new int[] { status }, null, additionalData));
  }

  public void addDirectIOEvent(int eventNumber, int data, Object obj, Object additionalData) {
    add(new QueuedEvent(DIRECTIO, new int[] { eventNumber, data }, obj, additionalData));
  }

  public void addOutputCompleteEvent(int outputID, Object additionalData) {
    add(new QueuedEvent(OUTPUTCOMPLETE, new int[] { outputID }, null, additionalData));
  }

  /**
   * The defaults are RETRY for output, CLEAR for input and CONTINUEINPUT for input data. The value
   * returned is whatever getErrorResponse() gives after the listener ran.
   */
  public int addErrorEventOutputAndWaitForResponse(int code, int ext, Object additionalData) throws InterruptedException {
    return addErrorEventAndWait(code, ext, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_RETRY, additionalData);
  }

  public int addErrorEventInputAndWaitForResponse(int code, int ext, Object additionalData) throws InterruptedException {
    return addErrorEventAndWait(code, ext, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR, additionalData);
  }

  public int addErrorEventInputDataAndWaitForResponse(int code, int ext, Object additionalData) throws InterruptedException {
    return addErrorEventAndWait(code, ext, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT, additionalData);
  }

  /**
   * Counts queued DATA events only; one already taken by the delivery thread is not included.
   */
  public synchronized int getNumberOfQueuedDataEvents() {
    int n = 0;
    for (QueuedEvent q : queue)
      if (q.type == DATA)
        n++;
    return n;
  }

  public synchronized void clearInputEvents() {
    clear(true, false);
  }

  public synchronized void clearOutputEvents() {
    clear(false, true);
  }

  public synchronized void setServiceStateDataEventEnabled() {
    dataEventEnabled = true;
    // Wakes the delivery thread so that held input events go out at once rather than after the
    // latency wait; the disabling setters need no notify.
    notifyAll();
  }

  public synchronized void setServiceStateDataEventDisabled() {
    dataEventEnabled = false;
  }

  public synchronized void setServiceStateEventDeliveryFrozen() {
    frozen = true;
  }

  public synchronized void setServiceStateEventDeliveryUnFrozen() {
    frozen = false;
    notifyAll();
  }

  /** While the device is being enabled, events are queued but not yet delivered. */
  public synchronized void setServiceStateInEnable() {
    enabled = false;
  }

  public synchronized void setServiceStateEnabled() {
    enabled = true;
    notifyAll();
  }

  public synchronized void setServiceStateDisabled() {
    enabled = false;
  }

  public synchronized void setServiceStateReleased() {
    enabled = false;
    clear(true, true);
    queue.clear();
  }

  private List<Integer> groupOf(int status) {
    if (statusUpdateEventGroups != null)
      for (List<Integer> group : statusUpdateEventGroups)
        if (group != null && group.contains(Integer.valueOf(status)))
          return group;
    return null;
  }

  /**
   * The monitor is reentrant, so addErrorEventAndWait can call this while already holding it.
   */
  private synchronized void add(QueuedEvent q) {
    queue.addLast(q);
    notifyAll();
  }

  private int addErrorEventAndWait(int code, int ext, int locus, int response, Object additionalData) throws InterruptedException {
    QueuedEvent q = new QueuedEvent(ERROR, new int[] { code, ext, locus, response }, null, additionalData);
    synchronized (this) {
      add(q);
      // The loop re-checks because notifyAll also fires for unrelated events; once stop() runs
      // before delivery, the caller gets an InterruptedException.
      while (!q.done) {
        if (!running)
          throw new InterruptedException("event processor stopped");
        // Waits without a timeout and releases the monitor so the delivery thread can take the
        // event; it is woken by deliver's finally block, clear() or stop().
        wait();
      }
      return q.response;
    }
  }

  /* removes queued input (DataEvents, input ErrorEvents) and/or output ErrorEvents; waiters get ER_CLEAR */
  private void clear(boolean input, boolean output) {
    for (Iterator<QueuedEvent> it = queue.iterator(); it.hasNext();) {
      QueuedEvent q = it.next();
      // Any error whose locus is not OUTPUT counts as input, so both EL_INPUT and EL_INPUT_DATA.
      boolean isInput = q.type == DATA || (q.type == ERROR && q.values[2] != JposConst.JPOS_EL_OUTPUT);
      boolean isOutput = q.type == ERROR && q.values[2] == JposConst.JPOS_EL_OUTPUT;
      if ((input && isInput) || (output && isOutput)) {
        it.remove();
        q.response = JposConst.JPOS_ER_CLEAR;
        q.done = true;
      }
    }
    // Wakes the callers whose error events were just marked done.
    notifyAll();
  }

  private boolean deliverable(QueuedEvent q) {
    if (!enabled || frozen)
      return false;
    if (q.type == DATA || (q.type == ERROR && q.values[2] != JposConst.JPOS_EL_OUTPUT))
      return dataEventEnabled;
    return true;
  }

  /* the next event to deliver: the first one, unless it is input while DataEventEnabled is false */
  private QueuedEvent next() {
    // With enabled true, frozen false, dataEventEnabled false and queue [DATA, STATUS], the DATA
    // event is skipped and STATUS is returned, so input is held back while other events still
    // pass.
    for (QueuedEvent q : queue) {
      if (deliverable(q)) {
        // Removing during the for-each is fine only because the method returns right away.
        queue.remove(q);
        return q;
      }
      // When disabled or frozen nothing is deliverable, so the scan stops at the first event.
      if (!enabled || frozen)
        return null;
    }
    return null;
  }

  private void deliverEvents() {
    while (true) {
      QueuedEvent q = null;
      synchronized (this) {
        while (running && (q = next()) == null) {
          try {
            // The timed wait re-checks the state even if no notify arrives; an interrupt ends the
            // thread.
            wait(latency);
          } catch (InterruptedException e) {
            return;
          }
        }
        if (!running)
          return;
      }
      try {
        // Runs outside the monitor so listeners can add events or change state without deadlock.
        // Catching Throwable keeps one failing listener from ending delivery.
        deliver(q);
      } catch (Throwable t) {
        logger.error("event delivery failed: %s", t);
      }
    }
  }

  private void deliver(QueuedEvent q) {
    Object source = callbacks.getEventSource();
    Object add = q.additionalData;
    switch (q.type) {
    case DATA: {
      DataEvent e = new DataEvent(source, q.values[0]);
      hooks.preEventDelivery(e, add);
      callbacks.fireDataEvent(e);
      hooks.postEventDelivery(e, add);
      break;
    }
    case STATUS: {
      StatusUpdateEvent e = new StatusUpdateEvent(source, q.values[0]);
      hooks.preEventDelivery(e, add);
      callbacks.fireStatusUpdateEvent(e);
      hooks.postEventDelivery(e, add);
      break;
    }
    case DIRECTIO: {
      DirectIOEvent e = new DirectIOEvent(source, q.values[0], q.values[1], q.object);
      hooks.preEventDelivery(e, add);
      callbacks.fireDirectIOEvent(e);
      hooks.postEventDelivery(e, add);
      break;
    }
    case OUTPUTCOMPLETE: {
      OutputCompleteEvent e = new OutputCompleteEvent(source, q.values[0]);
      hooks.preEventDelivery(e, add);
      callbacks.fireOutputCompleteEvent(e);
      hooks.postEventDelivery(e, add);
      break;
    }
    default: {
      ErrorEvent e = new ErrorEvent(source, q.values[0], q.values[1], q.values[2], q.values[3]);
      // The finally block releases the waiting caller even if a hook or the listener throws.
      try {
        hooks.preEventDelivery(e, add);
        callbacks.fireErrorEvent(e);
        hooks.postEventDelivery(e, add);
      } finally {
        synchronized (this) {
          q.response = e.getErrorResponse();
          q.done = true;
          notifyAll();
        }
      }
    }
    }
  }
}
