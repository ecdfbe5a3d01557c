package com.wn.retail.jpos113;

import java.util.Timer;
import java.util.TimerTask;

/**
 * java.util.Timer is provided with a TimerTask, which is executed after the given timeout.
 * This is executed within another thread created by the Timer. This class wraps the business of
 * setting up a timer with an extra "expired" flag. It also provides two simple
 * functions for starting the Timer and checking whether the timeout is expired.
 * Use the following code for your "wait until timeout or whatever is true" business:
 * <pre>
 *   ExpirationTimer timer = new ExpirationTimer(100);
 *   timer.start();
 *   while (true) {
 *       if (whatever()) break;
 *       if (timer.expired()) break;
 *       Thread.yield();
 *   }
 * </pre>
 */
public final class ExpirationTimer extends Timer {

    /**
     * TimerTask used to implement the expiration timer. 
     * When run, it sets the enclosing ExpirationTimer's expired flag to true.
     */
    private class SetExpiredTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer's own thread. expired is volatile so that a thread polling
            // expired() sees the write.
            expired = true;
        };
    }
    
    private long timeout;
    
    private TimerTask setExpiredTask;
    
    public ExpirationTimer(long timeout) {
        this.timeout = timeout;
        this.setExpiredTask = new SetExpiredTask();
    }
    
    private volatile boolean expired = false;
    
    public boolean expired() {
        return expired;
    }
    
    private boolean started = false;
    
    public boolean started() {
        return started;
    }
    
    /**
     * Start this one shot timer.
     */
    public void start() {
        // The timer is one-shot. A second start needs reset() first, even after the timeout has
        // expired.
        if (started) {
            throw new IllegalStateException("timer is already running");
        }
        started = true;
        // A TimerTask can be scheduled only once, so reset() must replace setExpiredTask before
        // start() can schedule again.
        schedule(setExpiredTask, this.timeout);
    }
    
    /**
     * Cancels the timer and resets the initial state so that start() could be called again
     */
    public void reset(){
        // if the task could not be cancelled, it is already running: wait until SetExpiredTask has run 
        if (started && !setExpiredTask.cancel()){
            // cancel() returns false once the task has run or is running. Spinning until expired
            // is set keeps a late run() from setting expired after the flags below are cleared.
            while(!expired){
                // wait that TimerTask has been run by the timer
            }
        }
        // reset flags and Task instance
        started = false;
        expired = false;
        
        setExpiredTask = new SetExpiredTask();
    }    
    
}
