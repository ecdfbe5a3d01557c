package com.wn.retail.jpos113;

/**
 * class WNPipeThread checks the scale status and notifies the waiting thread.
 *
 */

class WNPipeThread extends Thread {

	WNScale S;

	/**
	 * ctor of class WNPipeThread
	 * 
	 */
	public WNPipeThread(WNScale S) {
		this.S = S;
	}
	
	/**
	 * run() of class WNPipeThread
	 *
	 */
	public void run() {
		System.out.println("WNPipeThread: checking ScaleStatus ....");
		S.scaleStatus = S.checkScaleStatus();
		// scaleStatus is stored before notify, so the thread waiting on SyncPipeThread sees the
		// new status when it wakes.
		synchronized (S.SyncPipeThread) {
			System.out.println("scaleStatus = "+S.scaleStatus);
			S.SyncPipeThread.notify();
		}
		System.out.println("WNPipeThread: ends checking ScaleStatus !");
	}
}
