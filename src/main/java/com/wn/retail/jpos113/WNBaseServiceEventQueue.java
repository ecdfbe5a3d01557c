package com.wn.retail.jpos113;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/**
 * This class implements an event thread (queue) which is used for
 * firing events even if the caller of them (e.g. the device reader thread) is blocked.
 */

class WNBaseServiceEventQueue extends Thread {

	/**
	 * Maximum number of event objects stored.
	 * (events stuffed into this thread).
	 */
	private static final int eventMAX = 50;

	/**
	 * Holds the per-event extra object handed to the pre/post methods. Position i here belongs to
	 * position i in eventEvents, so both FIFOs must always be changed together while holding the
	 * eventObjects lock.
	 */
	FIFO eventObjects = new FIFO(eventMAX);
    
	/**
	 * Holds the JposEvent for each entry of eventObjects, aligned by position.
	 */
	FIFO eventEvents = new FIFO(eventMAX);

	/** Used to finish the thread. */
    protected volatile boolean threadShouldFinish = false;
	private WNBaseService service = null;

    
    /**
     * Standard constructor.
     * The eventMAX parameter is set to its default.
     * @param service the surrounding service as creator (and user) of this object
     */
    public WNBaseServiceEventQueue(WNBaseService service) {
        super();
        this.eventObjects = new FIFO(eventMAX);
		this.eventEvents = new FIFO(eventMAX);
        this.service = service;
    }

    /**
     * Standard constructor.
     * @param service the surrounding service as creator (and user) of this object
     * @param maxNum the maximum number of events
     */
	public WNBaseServiceEventQueue(WNBaseService service, int maxNum) {
        super();
		this.service = service;
		// maxNum is the array dimension of each FIFO, so at most maxNum-1 events can be queued.
		// For example, 50 gives room for 49.
		this.eventObjects = new FIFO(maxNum);
		this.eventEvents = new FIFO(maxNum);
	}
    

    /**
     * InputQueue event thread body.
     * This runs as long as <code>threadShouldFinish</code> is false.
     * <p>
     * It waits for events and then send them off to the event listeners.
     * For this purpose the callback methods from the service are used.
     * The queue handles DirectIOEvent, ErrorEvent, DataEvent,  
     * OutputCompleteEvent and StatusUpdateEvent.
     * <p>
     * Before and after each event the pre/post methods of the service are called;
     * the event is only fired if the pre method returns true.
     */
	@Override
	public void run() {

        if (WNBaseService.debug) {
            System.out.println("WNBaseServiceEventQueue(" + this.getName() + "): start event thread");
        }
		while (!threadShouldFinish) {
	        
	        int seenSize;
	        // The size is taken as a snapshot before any event is handled. The wait at the end of
	        // the loop compares against it, so an event that arrives while this pass runs is not
	        // missed.
	        synchronized (eventObjects) {
	            seenSize = this.eventObjects.getSize();
	        }
	        // While events are frozen or the device is disabled, nothing is taken from the queue.
	        // The thread goes straight to the wait below.
	        if (!this.service.freezeEvents && this.service.deviceEnabled) {

	            Object ehObject = null;
	            JposEvent eventObj = null;        	
	        	
	            // Only output-side events are taken here: StatusUpdate, DirectIO, OutputComplete,
	            // or an ErrorEvent with locus 1. DataEvents and other errors stay queued in place.
	            // If only such events are queued, nothing is taken, and the thread waits until the
	            // queue size changes.
	            if (!this.service.dataEventEnabled) {
	                // special case without DataEvent:
	                // iterate through all entries of the FIFO.
	                // at the beginning of the queue there may be input events;
	                // they would block all following other events.
	                // so that loop helps to find the remaining events.
	                synchronized (eventObjects) {
	                    
	                    boolean detected = false;
                        int count = this.eventObjects.getSize();
                        if (WNBaseService.queueDebug) {
                            System.out.println("Input-Queue(2).getEvent (" + this.eventObjects.getSize() + " events queued)");
                            for (int i=0; i < this.eventObjects.getSize(); i++) {
                                System.out.println("\t\t"+i+" "+this.eventObjects.peekElement(i));
                            }
	                    }
	                    // Takes the first matching entry in queue order, so output events keep
	                    // their relative order.
	                    for (int i=0; i < count; i++) {
	                        ehObject = this.eventObjects.peekElement(i);
		                    eventObj = (JposEvent)eventEvents.peekElement(i);
	                        // error locus 1: output
	                        if (eventObj instanceof StatusUpdateEvent ||
	                            (((eventObj instanceof DirectIOEvent)) ||
	                            eventObj instanceof OutputCompleteEvent) ||
	                            (eventObj instanceof ErrorEvent && ((ErrorEvent)eventObj).getErrorLocus() == 1)) {	                            
	                            detected = true;
	                            // Both FIFOs must lose the same entry. eventEvents removes the
	                            // first entry identical to eventObj, not the entry at position i.
	                            this.eventObjects.removeAt(i);
	                            this.eventEvents.removeElement(eventObj);
	                            break;
	                        }
	                    }
	                    
	                    if (!detected) {
	                        ehObject = null;	           	
	                        eventObj = null;
	                    }
	                }
	            }
	            else {
	                // normal case including DataEvent:
	                // take the first object of the queue
	                synchronized (eventObjects) {
	                    // An empty queue returns null for both, and the thread then falls through
	                    // to the wait.
	                    ehObject = this.eventObjects.getElement();
	                    eventObj = (JposEvent)eventEvents.getElement();
	                    
	                    if (WNBaseService.queueDebug) {
	                        System.out.println("Input-Queue(1).getEvent (" + this.eventObjects.getSize() + " events queued)");
	  	                    for (int i=0; i < this.eventObjects.getSize(); i++) {
	  	                        System.out.println("\t\t"+i+" "+this.eventObjects.peekElement(i));
	                        }
	                        System.out.println("Input-Queue: O=" + ehObject + ", E=" + eventObj);
	                    }
	                }
	            }
	                
	            // The event has already left the queue, so it is fired outside the lock and
	            // producers can keep adding events meanwhile. After one event is handled, the loop
	            // goes round again without waiting, because more may be queued.
	            if (eventObj != null) {
	                
	                if (eventObj instanceof DataEvent) {
	                    DataEvent dataEvent = (DataEvent) eventObj;
	                    
                        // If the pre method returns false, the event is dropped. It is neither
                        // fired nor handed to the post method.
                        boolean doFire = this.service.preDataEvent(ehObject, dataEvent);
                        if (doFire) {
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireDataEvent(" + dataEvent.getStatus() + ") called");
                            }
                            this.service.callbacks.fireDataEvent(dataEvent);
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireDataEvent returned");
                            }
                            this.service.postDataEvent(ehObject, dataEvent);
                        }
	                }
	                else if (eventObj instanceof ErrorEvent) {
	                    ErrorEvent errorEvent = (ErrorEvent) eventObj;
	                    
                        boolean doFire = this.service.preErrorEvent(ehObject, errorEvent);
                        if (doFire) {
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireErrorEvent(" + errorEvent.getErrorCode() + ", ...) called");
                            }
                            this.service.callbacks.fireErrorEvent(errorEvent);
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireErrorEvent returned");
                            }
                            this.service.postErrorEvent(ehObject, errorEvent);
                        }
	                }
	                else if (eventObj instanceof DirectIOEvent) {
	                    DirectIOEvent directIOEvent = (DirectIOEvent) eventObj;
	                    
                        boolean doFire = this.service.preDirectIOEvent(ehObject, directIOEvent);
                        if (doFire) {    
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireDirectIOEvent(" + directIOEvent.getEventNumber() + ",...) called");
                            }
                            this.service.callbacks.fireDirectIOEvent(directIOEvent);
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireDirectIOEvent returned");
                            }
                            this.service.postDirectIOEvent(ehObject, directIOEvent);
                        }
	                }
	                else if (eventObj instanceof OutputCompleteEvent) {
	                    OutputCompleteEvent outputCompleteEvent = (OutputCompleteEvent) eventObj;

                        boolean doFire = this.service.preOutputCompleteEvent(ehObject, outputCompleteEvent);
                        if (doFire) {                        
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireOutputCompleteEvent(" + outputCompleteEvent.getOutputID() + ") called");
                            }
                            this.service.callbacks.fireOutputCompleteEvent(outputCompleteEvent);
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireOutputCompleteEvent returned");
                            }
                            this.service.postOutputCompleteEvent(ehObject, outputCompleteEvent);
                        }
	                }
	                else if (eventObj instanceof StatusUpdateEvent) {
	                    StatusUpdateEvent statusUpdateEvent = (StatusUpdateEvent) eventObj;
	       
                        boolean doFire = this.service.preStatusUpdateEvent(ehObject, statusUpdateEvent);
                        if (doFire) {                        
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireStatusUpdateEvent(" + statusUpdateEvent.getStatus() + ") called");
                            }
                            this.service.callbacks.fireStatusUpdateEvent(statusUpdateEvent);
                            if (this.service.trace.isOn(1, 2)) {
                                this.service.trace.println(1, 2, "fireStatusUpdateEvent returned");
                            }
                            this.service.postStatusUpdateEvent(ehObject, statusUpdateEvent);
                        } 
	                }
	                
	                // anyway there can be more than one event in the queue
	                continue;
	            }
	        }
            
            if (WNBaseService.debug)
                System.out.println("WNBaseServiceEventQueue(" + this.getName() + "): calling wait");
            
            // optional delay before waiting for the next events
            if (WNBaseService.eventThreadFinalizationDelay > 0) {
                // An interrupt during this delay is ignored, and the thread goes on to the wait.
                try {
                	Thread.sleep(WNBaseService.eventThreadFinalizationDelay);
                } catch (InterruptedException e1) {
                	// ignore
                }
            }
	        
			synchronized (this) {
				// The thread waits only if the queue size still equals the snapshot. It stays
				// blocked until notify or notifyAll on this object. The loop then rechecks
				// threadShouldFinish.
				if (!threadShouldFinish && this.eventObjects.getSize() == seenSize) {
				    // method wait() is synchronized:
				    // can be interrupted by synchronize notifyall
				    try {
				        this.wait();
				    } catch (InterruptedException ex) {
				        // ignore, could stop after while (threadShouldFinish == true)
				    }
				} 
			}
    		
    		if (WNBaseService.debug)
                System.out.println("WNBaseServiceEventQueue(" + this.getName() + "): wait came back");        		

		}

		if (WNBaseService.debug)
            System.out.println("WNBaseServiceEventQueue(" + this.getName() + "): end event thread");

	}

	/** 
	 * This class implements a simple FIFO of objects.
	 * <p>
	 * Only a limited number of elements are possible.
	 */
	class FIFO {

	    private Object objs[] = null;
	    private int num;
	    private int dim;

	    /** Creates a FIFO with given dimension */
	    public FIFO(int dim) {
	        this.objs = new Object[dim];
	        num = 0;
	        this.dim = dim;
	    }

        /**
         * Put some new element into the queue.
         * @param obj the new object to be stored in the queue
         * @return <b>true</b> if the element was stored, <b>false</b> if the keeper would overflow.
         */
	    public boolean putElement(Object obj) {
	        // Only dim-1 slots are ever filled, so objs[num] always stays inside the array.
	        // getElement's copy relies on this.
	        if (num >= dim-1) {
	            return false;
	        } else {
		        num++;
		        objs[num-1] = obj;
	            return true;
	        }
	    }

        /**
         * Get next object from the queue.
         * and remove it from the queue.
         * @return next element in queue to process (FIFO), or <b>null</b> if the keeper is empty.
         */
	    public Object getElement() {
	        Object obj;
	        if (num == 0) {
	            obj = null;
	        } else {
	            obj = objs[0];
	            objs[0] = null;
	            // This copies num entries starting at index 1, which reads objs[num]. The read is
	            // in bounds only because putElement keeps num at most dim-1.
	            System.arraycopy(objs,1,objs,0,num);
	            num--;
	            objs[num] = null;
	        }
	        return obj;
	    }

	    public int getSize() {
	        return num;
	    }
	    
	    public int getMax() {
	        return dim;
	    }
	    
	    public boolean isFull() {
	        // Uses the same limit as putElement: true once dim-1 elements are stored.
	        return num >= dim-1;
	    }

	    public void removeAllElements() {
	        num = 0;
	        // Clears every slot, not just the first num, so no old references are kept.
	        for(int i=0; i<dim; i++) {
	            objs[i] = null;
	        }
	    }

	    /**
	     * Removes the given element form the FIFO
	     * @param o the object to be removed
	     * @return true if it was deleted, false if not found
	     */
	    public boolean removeElement(Object o) {
	        // Matches by identity (==), not equals, and removes only the first match.
	        for(int i=0; i<num; i++) {
	            if (o == objs[i]) {
	                objs[i] = null;
	                // shift the elements behind position i one place to the front
	                System.arraycopy(objs,i+1,objs,i,num-i-1);
	                num--;
	                objs[num] = null;
	                return true;
	            }
	        }
	        return false;
	    }

	    /** Removes the element at pos (the FIFOs of events and their additional data are aligned by position) */
	    public Object removeAt(int pos) {
	        // peekElement throws ArrayIndexOutOfBoundsException for a position outside 0..num-1.
	        // That happens before any shifting, so a bad position leaves the FIFO unchanged.
	        Object o = peekElement(pos);
	        System.arraycopy(objs,pos+1,objs,pos,num-pos-1);
	        objs[--num] = null;
	        return o;
	    }

	    /**
	     * Get a certain element of the FIFO.
	     * Returns the element at pos, but
	     * let it stay in the queue.
	     * @param pos the position in the queue; 0 is the first one
	     * @return the element at pos in the queue
	     * @throws ArrayIndexOutOfBoundsException if the position is not available
	     */
	    public Object peekElement(int pos) {
	        // The bound is the current count num, not the array dimension, so cleared slots past
	        // the end are never returned.
	        if (pos >= 0 && pos < num) {
	            return objs[pos];
	        } else {
	            throw new ArrayIndexOutOfBoundsException(pos);
	        }
	    }
	    
	}

}
