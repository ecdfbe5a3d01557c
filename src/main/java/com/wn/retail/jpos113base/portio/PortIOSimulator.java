/*
 * Simulates the cash drawer port at address 0x310 with an AWT window holding one checkbox per
 * drawer; PortIO calls it instead of the native driver when the PortIO.Simulator property is set.
 * The window and checkboxes are static and shared by all opens: Nopen builds them on the first
 * open of base 0x310, and Nclose disposes them when the last such open is closed. Writes check a
 * box, reads return the box states as bits 0x40 and 0x80, and any other address is ignored.
 */
package com.wn.retail.jpos113base.portio;

import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.Frame;

public class PortIOSimulator {
public static final String SVN_REVISION = "$Revision: 2334 $";
public static final String SVN_DATE     = "$LastChangedDate:: 2010-05-20 17:35:28#$";

    // member variables
    private int portBase = PortIO.portBases[0];
    private int portCount = PortIO.portCounts[0];
    private int nativeHandle = -1;
    private boolean isClosed = true;

    PortIOSimulator(int portBase) {
    }

    public static int Nopen(String OpenName,int portBase) {
	if (portBase==0x310) {
	    // The post-increment builds the window only when the count was 0 before this call; later
	    // opens of 0x310 share the same window.
	    if (CashDrawerRef++==0) {
		CashDrawerFrm = new Frame("PortIO-Simulator: CashDrawer");
		CashDrawer1 = new Checkbox("CashDrawer 1 (x=open)");
		CashDrawer2 = new Checkbox("CashDrawer 2 (x=open)");
		CashDrawerFrm.setLayout(new FlowLayout());
		CashDrawerFrm.add(CashDrawer1);
		CashDrawerFrm.add(CashDrawer2);
		CashDrawerFrm.pack();
		CashDrawerFrm.setLocation(1,1);
		CashDrawerFrm.show();
	    }
	}
	return 1;
    }

    public static int Nwrite(int handle,int portBase,int offset,byte[] data,int datacount,int dataoffset,int mask) {
	// The address is portBase+offset, so base 0x310 at offset 0 matches. A drawer bit takes effect
	// only if it is set in both mask and data, e.g. mask 0xff with data 0x40 checks drawer 1.
	// Writes only check boxes and never clear them; unchecking in the window stands for a closed
	// drawer.
	if (portBase+offset==0x310) {
	    if ((mask&0x40)!=0)
		if ((data[dataoffset]&0x40)!=0)
		    CashDrawer1.setState(true);
	    if ((mask&0x80)!=0)
		if ((data[dataoffset]&0x80)!=0)
		    CashDrawer2.setState(true);
	}
	return 0;
    }

    public static int Nread(int handle,int portBase,int offset,byte[] data,int datacount,int dataoffset) {
	if (portBase+offset==0x310) {
	    byte x =0;
	    if (CashDrawer1.getState())
		x|=0x40;
	    if (CashDrawer2.getState())
		x|=0x80;
	    // With datacount 0 the caller's array is left untouched; otherwise only the element at
	    // dataoffset is filled.
	    if (datacount>0)
		data[dataoffset] = x;
	}
	return 0;
    }

    public static int Nclose(int handle,int portBase) {
	// The pre-decrement runs only for base 0x310, because && short-circuits. Setting the
	// references to null lets the next Nopen build a fresh window.
	if (portBase==0x310 && --CashDrawerRef==0) {
		CashDrawerFrm.dispose();
		CashDrawerFrm = null;
		CashDrawer1 = null;
		CashDrawer2 = null;
	}
	return 0;
    }

    private static  Frame CashDrawerFrm = null;
    private static  Checkbox CashDrawer1 = null;
    private static  Checkbox CashDrawer2 = null;
    private static  int CashDrawerRef = 0;
	
}
