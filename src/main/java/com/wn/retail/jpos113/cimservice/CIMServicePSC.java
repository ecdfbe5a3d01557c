package com.wn.retail.jpos113.cimservice;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import jpos.JposException;

/** 
This class is used for CIM handling of a PSC barcode reader..

*/

public class CIMServicePSC extends AbstractCimService {

    public final static String SVN_REVISION = "$Revision: 8454 $";
    public final static String SVN_DATE     = "$LastChangedDate:: 2012-03-26 09:39:01#$";

    private WNLogger logger=null;
	private IRetailDevice dcal=null;
    private JavaCIMAdapter jcim=null;
    /**
     * Answer bytes beyond 10000 are dropped rather than overflowing the buffer.
     */
    private byte[] internalBuffer = new byte[10000];
    private int internalBufferLen = 0;
    /**
     * Holds the code of the request still awaiting an answer. filterInventoryData sets it to 0
     * when a complete answer has been parsed, and the polling loops below watch for that.
     */
    private int what = 0;
    private byte lastCommand=0;
    private boolean getStaticData = true; 

    /**
     * The frame state lives across filterInventoryData calls, so an answer split over several
     * reads is still assembled.
     */
    private boolean startFound = false;
    private boolean endFound = false;
    
    /** the following byte strings will be sent to the PSC to receive data besides normal scanning operation */
    // ASCII i - if scanner identification (firmware ver etc.)
    private static final byte[] GET_SCANNER_IDENTIFICATION = { 0x69 };
    // ASCII h - if scanner health data
    private static final byte[] GET_SCANNER_HEALTH = { 0x68 };
    // ASCII s - if scanner statistic data
    private static final byte[] GET_SCANNER_STATISTIC = { 0x73 };

    /**
    Constructor.
    */
    public CIMServicePSC(){ 
       debugMsg("CIMServicePSC: constructor called.");
    }


    /**
        Stores the CIM adapter, the logger and the device used for the inventory data collection.
    */
    public void setParameter(JavaCIMAdapter jcim, WNLogger logger, OSServiceConfiguration regEntries, IRetailDevice dcal) {
        debugMsg("CIMServicePSC: setParameter() called.");
        
        this.dcal = dcal;
        this.logger = logger;
		this.jcim = jcim;
        logger.debug("CIMServicePSC: setParameter() called.");
    }


    /**
        Method to start inventory data collection concurrently to device I/O. Some information about what is available and what
        will be done with it refer to the method setParameter() which will be called by the CIM framework for transferring the
        necessary objects/information for your CIM plugin.

        @param maxTime Maximum time allowed in concurrent execution. 
    */
    public void getInventoryData(int maxTime) throws JposException{
        debugMsg("CIMServicePSC: getInventoryData(maxTime="+maxTime+") called.");
    	logger.debug("CIMServicePSC.getInventoryData(maxTime = %d) called.",maxTime);
    	
    	int i=0;
    	// Clamps the time budget: a negative value becomes 5000 ms and 0..299 becomes 300 ms, e.g.
    	// 100 gives 300.
    	if( maxTime < 0) maxTime = 5000;
    	if( maxTime < 300)maxTime = 300;
    	long t=0;
    	long stopTime = System.currentTimeMillis() + maxTime;
    	boolean doDisable = false;

    	// The device is enabled only for the collection and disabled again at the end. A device
    	// that was already enabled stays enabled.
    	if( dcal.isEnabled() == false ){
    		dcal.enable();
    		doDisable = true;
    	}

		// try to get static jcim information once
    	if( getStaticData ){
	    	if( debug == true)t=System.currentTimeMillis();
    		what = GET_SCANNER_IDENTIFICATION[0];
    		dcal.write( GET_SCANNER_IDENTIFICATION, 0, 1, 1000 );
    		// wait for answer
    		for(i=0;i<5;i++){
				try{
	    	    	Thread.sleep(100);
	    	    } catch(InterruptedException ie){}
    	    	// getStaticData is cleared only on an answer, so identification is retried on the
    	    	// next call otherwise.
    	    	if( what == 0 ){
    	    		getStaticData = false;
    				debugMsg("CIMServicePSC get Info (what = "+GET_SCANNER_IDENTIFICATION[0]+") took ms "+(System.currentTimeMillis() - t));
    	    		break;
    	    	}
    		}
    	}

    	// check if static data collection was successful, if not ignore it
		if( what != 0 ){
			debugMsg("CIMServicePSC: no answer at what = "+what);
	    	logger.warn("CIMServicePSC: no answer at what = %d",what);
    		// let's get statistics data - if possible
    		what = GET_SCANNER_STATISTIC[0];
    		// This request is sent without waiting. Its answer may still arrive later through
    		// filterInventoryData.
    		dcal.write( GET_SCANNER_STATISTIC, 0, 1, 1000 );
    		//enforce jcim update right away
    		jcim.updateInventoryEntries();
    		lastCommand = GET_SCANNER_STATISTIC[0];
		} else { // what = 0 means all static data is there
			
			// At most two requests are sent per call, alternating on lastCommand. lastCommand
			// starts at 0, so the first request is statistics, then health.
			for( int x=0; x<2; x++){
				
				// stop when less than 100 ms of the allowed time remain
				if( (stopTime - System.currentTimeMillis())<100 )break;

		    	if( debug == true)t=System.currentTimeMillis();
				// toggle between health and statistics request
				if( lastCommand == GET_SCANNER_STATISTIC[0] ){
					// next could be health data
					what = GET_SCANNER_HEALTH[0];
		    		dcal.write( GET_SCANNER_HEALTH, 0, 1, 1000 );
		    		lastCommand = GET_SCANNER_HEALTH[0];
				}
				else{
					// next could be statistics again
					what = GET_SCANNER_STATISTIC[0];
		    		dcal.write( GET_SCANNER_STATISTIC, 0, 1, 1000 );
		    		lastCommand = GET_SCANNER_STATISTIC[0];
				}
	    		for(i=0;i<5;i++){
					try{
		    	    	Thread.sleep(100);
		    	    } catch(InterruptedException ie){}
	

	    	    	if( what == 0 ){
	    				debugMsg("CIMServicePSC get Info (what = "+lastCommand+") took ms "+(System.currentTimeMillis() - t));
	    	    		break;
	    	    	}
	    		}
				// check if either health or statistics reply was successful
				if( what != 0 ){
					debugMsg("CIMServicePSC: no answer at what = "+what);
			    	logger.warn("CIMServicePSC: no answer at what = %d",what);
				}
			}
		}


		if( doDisable == true ){
			dcal.disable();
		}
    }


    public void resetInventoryData(){
        debugMsg("CIMServicePSC: resetInventoryData() called.");
    	logger.debug("CIMServicePSC.resetInventoryData() called.");
    	
    	// we need to get static jcim information again
    	getStaticData = true;
    }


    /**
     * Bytes outside a 0x01 ... 0x04 frame pass through to the caller. Bytes inside are held back
     * in internalBuffer, and the markers themselves are dropped. Example: 'A' 0x01 'x' 0x04 'B'
     * returns "AB".
     */
    public byte[] filterInventoryData( byte[] data, int offset, int len){
    	int i=0,pos=0;
    	// Sized to len because the output is never longer than the input.
    	byte[] tmp = new byte[len];

		debugMsg("CIMServicePSC.filterInventoryData( data, offset="+offset+", length = "+len+") called.");
    	logger.debug("CIMServicePSC.filterInventoryData( data, offset=%d, length = %d) called.",offset,len);
    	
		// check: are we at end of jcim data from device?
		for(i=0; i<len; i++){
			// do not forward jcim data (they are internal stuff)
			if( startFound == false ){
				if( data[offset+i] == 0x01 ){
					startFound = true;
				}
				else{
		    		tmp[pos++]=data[offset+i];
				}
			}else {
				if( endFound == false ){
					if( data[offset+i] == 0x04 ){
						endFound = true;
					}
					else if( internalBufferLen < internalBuffer.length ){
						internalBuffer[internalBufferLen++]=data[offset+i];
					}
				}
				// The complete frame is parsed as soon as 0x04 is seen, before what is reset.
				// Parsing depends on what still naming the request.
				if( startFound == true && endFound  == true ){
					// great, we received a complete device answer
					getData();
					startFound = false;
					endFound = false;
					what = 0;
					internalBufferLen=0;
				}
			}
		}
				

		// don't return too much bytes
		byte[] tmp2 = new byte[pos];
		System.arraycopy(tmp,0, tmp2,0, pos);
		return tmp2;
    }


	/**
	 * Splits the frame into records ending at 0x03 and skips 0x02 bytes. Each record is read
	 * according to the pending request in what. Example: with what 0x69, 0x02 'M' 'X' '1' 0x03
	 * sets DEVICE_MODEL_NUMBER to "X1".
	 */
	private void getData(){

		int i;
		String val="";
		for(i=0; i<internalBufferLen; i++){

			// a <STX> is skipped
			if( internalBuffer[i] != 0x02 ){
				// if we find a <ETX> then this is the tricky part, let's see what we got
				if(  internalBuffer[i] == 0x03 ){
					// ignore stuff lower than 2 bytes long
					if( val.length() > 1 ){
						switch( what ){
						case 0x68:	// health status
							if( val.startsWith("m") ){
								// The monitoring entry is added in addition to the inventory
								// entry. The stored value drops the leading letter, e.g. "mFAIL"
								// is stored as "FAIL".
								if( val.startsWith("mFAIL") ) jcim.addMonitoringEntry( 4, 111, 0, "Health check for motor has failed", "");
								jcim.setInventoryEntry( "SCANNER_MOTOR_STATUS", val.substring(1) );
							}
							else if( val.startsWith("h") ){
								if( val.startsWith("hFAIL") ) jcim.addMonitoringEntry( 4, 111, 0, "Health check for horizontal laser has failed", "");
								jcim.setInventoryEntry( "SCANNER_LASER_HORIZONTAL", val.substring(1) );
							}
							else if( val.startsWith("v") ){
								if( val.startsWith("vFAIL") ) jcim.addMonitoringEntry( 4, 111, 0, "Health check for vertical laser has failed", "");
								jcim.setInventoryEntry( "SCANNER_LASER_VERTICAL", val.substring(1) );
							}
							else if( val.startsWith("s") ){
								if( val.startsWith("sFAIL") ) jcim.addMonitoringEntry( 4, 111, 0, "Health check for internal scale has failed", "");

								if( val.startsWith("sCAL") ) jcim.addMonitoringEntry( 3, 0, 0, "Internal scale needs calibration", "");
								jcim.setInventoryEntry( "SCANNER_INTERNAL_SCALE", val.substring(1) );
							}
							else if( val.startsWith("d") ){
								if( val.startsWith("dFAIL") ) jcim.addMonitoringEntry( 4, 111, 0, "Health check for internal remote display has failed", "");
								jcim.setInventoryEntry( "SCANNER_ADDTIONAL_DISPLAY", val.substring(1) );
							}
							else if( val.startsWith("e") ){
								if( val.startsWith("eFAIL") ) jcim.addMonitoringEntry( 4, 111, 0, "Health check for EAS system has failed", val);
								jcim.setInventoryEntry( "SCANNER_ADDTIONAL_EAS", val.substring(1) );
							}
							else if( val.startsWith("c") ){
								if( val.startsWith("cFAIL") ) jcim.addMonitoringEntry( 4, 111, 0, "Health check for camera has failed", val);
								// This uses the same key as the statistics 'c' record, so
								// whichever answer arrives later overwrites the other.
								jcim.setInventoryEntry( "STAT_C_SCALES_CALIB", val.substring(1) );
							}
							break;
						case 0x69:	// scanner identification
							switch( val.charAt(0) ){
							case 'M':	// model number
								jcim.setInventoryEntry( "DEVICE_MODEL_NUMBER", val.substring(1) );
							break;
							case 'S':	// serial number
								jcim.setInventoryEntry( "DEVICE_SERIAL_NUMBER", val.substring(1) );
							break;
							}
							break;
						case 0x73:	// statistical data
							String help;
							switch( val.charAt(0) ){
							case 'P':	// power on time in hours
								help = val.substring(1) + " [hours]";
								// Integer.decode accepts decimal, 0x-hex and leading-0 octal, e.g.
								// "0x10" gives "16" and "012" gives "10". On failure the raw text
								// is kept with " [hours]", e.g. "12h" gives "12h [hours]".
								try{help = ""+Integer.decode(val.substring(1)).intValue();}catch(Exception ee){}
								jcim.setInventoryEntry( "STAT_T_POWER_ON_TIME", help );
							break;
							case 'm':	// motor on time in hours
								help = val.substring(1) + " [hours]";
								try{help = ""+Integer.decode(val.substring(1)).intValue();}catch(Exception ee){}
								jcim.setInventoryEntry( "STAT_T_MOTOR_ON_TIME", help );
							break;
							case 'l':	// laser on time in hours
								help = val.substring(1) + " [hours]";
								try{help = ""+Integer.decode(val.substring(1)).intValue();}catch(Exception ee){}
								jcim.setInventoryEntry( "STAT_T_LASER_ON_TIME", help );
							break;
							case 'c':	// scales calibration state
								jcim.setInventoryEntry( "STAT_C_SCALES_CALIB", val.substring(1) );
							break;
							case 'z':	// scales zero states
								jcim.setInventoryEntry( "STAT_C_SCALES_ZEROS", val.substring(1) );
							break;
							case 'L':	// other information
								jcim.setInventoryEntry( "STAT_C_LABEL", val.substring(1) );
							break;
							}
							break;
						}
					}
					// Called after every record, including skipped short ones.
					jcim.updateInventoryEntries();
					debugMsg("CIM VALUE (what="+what+"): "+val);
					val="";
				}
				else{
					// byte is signed, so values 0x80..0xFF become chars U+FF80..U+FFFF rather than
					// Latin-1.
					val += ""+((char)internalBuffer[i]);
				}
			}
		}
	}
}
