/*
 * Abstract Scale device service base that answers unsupported Scale features with fixed defaults.
 * CapStatusUpdate and ZeroValid read as false, while LiveWeight, StatusNotify and setting
 * ZeroValid throw JposException with JPOS_E_ILLEGAL until a subclass overrides them.
 */
package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;

/**
 * Scale device service of the Base Device & Application Device Service UPOS 1.
 * All implementations of the UPOS Scale device service must extend from this.
 */
public abstract class ADSBase0113dScale extends ADSBase0113d {
    public static final String  SVN_REVISION = "$Revision: 2334 $";
    public static final String  SVN_DATE = "$LastChangedDate:: 2010-05-20 17:35:28#$";

    /* ************************************* properties ************************************* */

    public boolean getCapStatusUpdate() throws JposException {
    	return false;
    }

    public int getScaleLiveWeight() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "getScaleLiveWeight() is not yet supported!");
    }

    /**
     * StatusNotify is unusable in both directions because getCapStatusUpdate reports false; a
     * subclass that returns true there should also override this getter and setter.
     */
    public int getStatusNotify() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatusUpdate is false!");
    }

    public void setStatusNotify(int statusNotify) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatusUpdate is false!");
    }

    public boolean getZeroValid() throws JposException {
    	return false;
    }

    /**
     * ZeroValid stays false here, since the getter is fixed and every set attempt is rejected.
     */
    public void setZeroValid(boolean zeroValid) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "setZeroValid() is not yet supported!");
    }

}
