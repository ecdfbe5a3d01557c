package com.wn.retail.jpos113.dcal;

import java.awt.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Output helper of DCALTestMain: writes lines into an AWT list and keeps the last line visible.
 */
public class helpWriter
{
	private final List list;

	public helpWriter(List list) {
		this.list = list;
	}

	/** appends one line and scrolls to it */
	public void write(String s) {
		list.add(s);
		list.makeVisible(list.getItemCount() - 1);
	}

	public void writeError(String op, JposException je) {
		writeError(op, null, je);
	}

	public void writeError(String op, String name, JposException je) {
		write("ERROR " + op + "(" + (name == null ? "" : name) + "): errorCode=" + je.getErrorCode()
				+ "(" + getJposErrorText(je.getErrorCode()) + "), ext=" + je.getErrorCodeExtended() + ", " + je.getMessage());
	}

	/** name of a JavaPOS error code */
	public static String getJposErrorText(int errorCode) {
		return TraceRetailDevice.getJposExceptionErrorText(new JposException(errorCode));
	}

	/** name of a JavaPOS power state (status update value) */
	public static String getJposPowerStateText(int state) {
		switch (state) {
			case JposConst.JPOS_PS_ONLINE: return "JPOS_PS_ONLINE";
			case JposConst.JPOS_PS_OFF: return "JPOS_PS_OFF";
			case JposConst.JPOS_PS_OFFLINE: return "JPOS_PS_OFFLINE";
			case JposConst.JPOS_PS_OFF_OFFLINE: return "JPOS_PS_OFF_OFFLINE";
			default: return "??unknown power state";
		}
	}
}
