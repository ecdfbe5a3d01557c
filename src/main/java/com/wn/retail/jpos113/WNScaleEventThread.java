package com.wn.retail.jpos113;

import java.util.Vector;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/** 
 * 
 * A JavaPOS ScaleDeviceService implementation: A thread for sending events.
 *  
 */


class WNScaleEventThread extends Thread {
	WNScale p;
	volatile boolean shouldFinish = false;
	/**
	 * FIFO queue. It is guarded by this thread object and only touched inside synchronized methods
	 * or blocks.
	 */
	Vector Events = new Vector();
	
	
	/**
	 * ctor of class WNScaleEventThread
	 * 
	 */
	WNScaleEventThread(WNScale p) {
		this.p = p;
	}


	/**
	 * void clearAll() 
	 * clears the Events Vector
	 *
	 */
	public synchronized void clearAll() {
		Events.removeAllElements();
	}


	/**
	 * void putEvent(JposEvent e) 
	 * puts the event into the queue and wakes up the thread
	 * 
	 */
	public synchronized void putEvent(JposEvent e) {
		Events.addElement(e);
		if (WNScale.debug) System.out.println("WNScaleEventThread: putEvent()");
		// Wakes run() if it waits for an event.
		notify();
	}


	/**
	 * JposEvent getEvent() 
	 * gets Event from queue and returns it.
	 * 
	 */
	public synchronized JposEvent getEvent() {
		// Returns null on an empty queue instead of throwing.
		if (Events.isEmpty() == true) {
			return(null);
		}
		JposEvent e = (JposEvent) Events.firstElement();
		Events.removeElementAt(0);
		if (WNScale.debug) System.out.println("WNScaleEventThread: getEvent()");
		return(e);
	}


	/**
	 * int getNumberOfEvents() 
	 * gets number of events.
	 * 
	 */
	public synchronized int getNumberOfEvents() {
		return(Events.size());
	}


	/**
	 * run() of class WNScaleEventThread
	 * main thread for this.
	 * 
	 */
	public void run() {
	    JposEvent e;
		if (WNScale.debug) System.out.println("WNScaleEventThread: starts now");
	    while (shouldFinish == false) {
			boolean AllowToSend = false;
			// Sending requires events not frozen and the device enabled. Otherwise events stay
			// queued.
			AllowToSend = (p.freezeEvents == false) && (p.deviceEnabled == true);
			if (AllowToSend == true) { // events not frozen
				e = getEvent();
				// something to send
				if ( e != null) { 
                    if (e instanceof DataEvent) {
                        // Before a DataEvent fires, DataEventEnabled is cleared, and with
                        // autoDisable the device is disabled too. Later events then stay queued
                        // until re-enabled.
                        p.dataEventEnabled=false; 
                        if (p.autoDisable) { 
                        	p.deviceEnabled=false; 
                        } 	   				
                    }
					if ( e instanceof DataEvent) {
						p.callbacks.fireDataEvent( (DataEvent) e );
						// continue skips the wait, so queued events drain one after another.
						continue;
					}
					if ( e instanceof DirectIOEvent) {
						p.callbacks.fireDirectIOEvent( (DirectIOEvent) e );
						continue;
					}
					if ( e instanceof ErrorEvent) {
						p.callbacks.fireErrorEvent( (ErrorEvent) e );
						continue;
					}
					if ( e instanceof OutputCompleteEvent) {
						p.callbacks.fireOutputCompleteEvent( (OutputCompleteEvent) e );
						continue;
					}
					if ( e instanceof StatusUpdateEvent) {
						p.callbacks.fireStatusUpdateEvent( (StatusUpdateEvent) e );
						continue;
					}
				}
			}
				
			synchronized (this) {
				// Rechecked under the lock, so an event put between getEvent() and here is not
				// missed. Otherwise the thread sleeps until notify(), e.g. from putEvent.
				if (shouldFinish == false && (AllowToSend == false || Events.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException ie) {
						// just ignore the InterruptedException
					}
				}
			}
			if (WNScale.debug) System.out.println("WNScaleEventThread: wait came back");
		}
		if (WNScale.debug) System.out.println("WNScaleEventThread: ends now");	
	}
}
