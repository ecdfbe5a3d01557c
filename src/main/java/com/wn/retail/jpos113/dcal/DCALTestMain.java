/*
 * Gives an operator a panel of AWT buttons and fields for driving a single IRetailDevice by hand
 * and watching what it does. Pressing "instanciate" creates the device through TraceRetailDevice
 * with a fixed trace profile and registers this object for its events. The other buttons then call
 * claim, enable, write, read, writeRead, flush, release, disable and close on that same instance,
 * and each call, result and event is logged as text through helpWriter into a List. The dcal field
 * is the shared state: it is null until instantiation succeeds and null again after a successful
 * close. The panel runs as an applet or standalone from main inside a Frame, and in both cases
 * build() has to run before any event arrives, because it creates the widgets and the output
 * writer.
 */
package com.wn.retail.jpos113.dcal;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jpos.JposException;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;

/**
 * Acts as its own event target: DCALEventListener receives device events, ItemListener follows the
 * two Choice boxes and ActionListener handles every button press.
 */
public class DCALTestMain extends Applet implements DCALEventListener, ItemListener, ActionListener
{
	// default constructor is needed for applet
	public DCALTestMain() {
		// The applet path has no parent frame, which later disables the exit button.
		this(null);
	}
	/**
	 * main passes the enclosing frame here so that the exit button can close it.
	 */
	public DCALTestMain(Frame Frm) {
		FatherFrame = Frm;
	}

	/**
	 * Null when running as an applet; build() and the exit button both check it.
	 */
	private Frame FatherFrame;
	
    /** version of this program. */
    public static final String VERSION = "1.7 ";
    /** SVN revision. */
    public static final String SVN_REVISION = "$Revision: 2334 $";
    /** SVN date. */
    public static final String SVN_DATE     = "$LastChangedDate:: 2010-05-20 17:35:28#$";
    /** program name, most time the same as .class */
    public static final String PRG_NAME = "DCALTestMain";

	/** define the trace-profile for the DCAl-modul. */
	private static final String DCAL_TRACE_PROFILE = "DCAL-TraceTestMain";
	/**
	 * The device under test. Most button handlers call it directly, so they expect an
	 * instantiation to have succeeded first.
	 */
	IRetailDevice dcal=null;
	/**
	 * Created in build() around the list. Handlers and event callbacks all write through it, so
	 * nothing may log before build() has run.
	 */
	helpWriter out=null;
		
	JposServiceManager jposServiceManager = JposServiceLoader.getManager();
	/**
	 * Initial text of the open-name field; init() or main() sets it before build() copies it.
	 */
	public String openName;

    public void refreshFrameContent() {
    }

	WeightGridConstraints wgConstraints=new WeightGridConstraints();
	
	/**
	 * Output log at the bottom of the panel; it is created with multiple selection turned on.
	 */
	List Liste;
	TextField	txtfieldOpenName, txtfieldClaimTime, txtfieldWriteTime, txtfieldFlushTime,
				txtfieldWriteBuffer, txtfieldWriteBufferLen, txtfieldReadBufferLen, txtFieldReadBuffer,
				txtfieldGetDescIndex;
	Button		buttonExit, buttonInstanciate, buttonClose,
				buttonClaim, buttonRelease,	buttonEnable, buttonDisable,
				buttonWrite, buttonRead, buttonWriteRead, buttonGetDesc,
				buttonClearList, buttonGetProps, buttonFlush;
	Choice		chcOpenNames;
	Choice		chcGetDescIndex;

	public void build() {
		int yMax=18;
		
		// yMax is also used below for the list's height, 18 - 9 = 9, so the two stay in step if
		// the grid height changes.
		WeightGridLayout wgl=new WeightGridLayout(6,yMax);
		Panel thisPanel=this;
		thisPanel.setLayout(wgl);
		thisPanel.setBackground(Color.lightGray);

		wgConstraints.setIndividualConstraints(0,0,1,1,3,3);

		// give information about the actual used trace profile
		thisPanel.add( new Label("TraceProfile is: " + DCAL_TRACE_PROFILE, Label.CENTER), wgConstraints.setIndividualConstraints(0,0,6,1));

		// instanciate a new DCAL module
		buttonInstanciate = new Button("instanciate DCAl module");
		thisPanel.add(buttonInstanciate, wgConstraints.setIndividualConstraints(0,1,2,1));
		buttonInstanciate.addActionListener(this);

		// choice of known open names
		chcOpenNames = new Choice();
		thisPanel.add(chcOpenNames, wgConstraints.setIndividualConstraints(2,1,2,1));
		chcOpenNames.addItemListener(this);
		// Picking one of these entries copies it into the open-name field through
		// itemStateChanged; the field can also be edited freely.
		chcOpenNames.addItem("CashDrawer.WN_CD1_PORT");
		chcOpenNames.addItem("CashDrawer.WN_CD2_PORT");
		chcOpenNames.addItem("CashDrawer.WN_CD1_ND77");
		chcOpenNames.addItem("CashDrawer.WN_CD2_ND77");
		chcOpenNames.addItem("CashDrawer.WN_CD1_A794");
		chcOpenNames.addItem("CashDrawer.WN_CD2_A794");
		chcOpenNames.addItem("LineDisplay.WN_BA63_COM");
		chcOpenNames.addItem("LineDisplay.WN_BA66_COM");
		chcOpenNames.addItem("LineDisplay.WN_BA63_ND77");
		chcOpenNames.addItem("LineDisplay.WN_BA66_ND77");
		chcOpenNames.addItem("POSPrinter.WN_ND77_COM");
		chcOpenNames.addItem("POSPrinter.WN_A794_COM");
		chcOpenNames.addItem("Scanner.WN_ELxx_COM");
		chcOpenNames.addItem("Scanner.WN_EL16_COM");
		chcOpenNames.addItem("Scanner.WN_EL16_COM_anq");
		chcOpenNames.addItem("Scanner.WN_EL16_COM_bnq");
		chcOpenNames.addItem("POSKeyboard.WN_KB1");
		chcOpenNames.addItem("POSKeyboard.WN_KB2");
		chcOpenNames.addItem("POSKeyboard.WN_KB3");
		chcOpenNames.addItem("MSR.WN_MSR");
		chcOpenNames.addItem("Keylock.WN_KL");
		chcOpenNames.addItem("Keylock.WN_WKL");
		chcOpenNames.addItem("Scale.WN_SCALE");

		txtfieldOpenName = new TextField("",40);
		thisPanel.add(new Label("open name:",Label.RIGHT), wgConstraints.setIndividualConstraints(1,2,1,1));
		thisPanel.add(txtfieldOpenName, wgConstraints.setIndividualConstraints(2,2,2,1));
		// Copies the name chosen by init() or main(); both set openName before they call build().
		txtfieldOpenName.setText(openName);

		// define a Button to call the close()-method
		buttonClose = new Button("close");
		thisPanel.add(buttonClose, wgConstraints.setIndividualConstraints(0,2,1,1));
		buttonClose.addActionListener(this);

		// define a Button to call the claim(timeout)-method
		buttonClaim = new Button("claim");
		thisPanel.add(buttonClaim, wgConstraints.setIndividualConstraints(0,3,1,1));
		buttonClaim.addActionListener(this);
		// Timeout texts are parsed as Integer only when a button is pressed, so at that moment
		// they must hold decimal numbers.
		txtfieldClaimTime = new TextField("1000");
		thisPanel.add(new Label("timeout:", Label.RIGHT), wgConstraints.setIndividualConstraints(1,3,1,1));
		thisPanel.add(txtfieldClaimTime, wgConstraints.setIndividualConstraints(2,3,1,1));

		// define a Button to call the release()-method
		buttonRelease = new Button("release");
		thisPanel.add(buttonRelease, wgConstraints.setIndividualConstraints(3,3,1,1));
		buttonRelease.addActionListener(this);

		// define a Button to call the flush()-method
		buttonFlush = new Button("flush");
		thisPanel.add(buttonFlush, wgConstraints.setIndividualConstraints(0,5,1,1));
		buttonFlush.addActionListener(this);
		txtfieldFlushTime  = new TextField("1000");
		thisPanel.add(new Label("timeout:", Label.RIGHT), wgConstraints.setIndividualConstraints(1,5,1,1));
		thisPanel.add(txtfieldFlushTime, wgConstraints.setIndividualConstraints(2,5,1,1));

		// define a Button to call the enable()-method
		buttonEnable = new Button("enable");
		thisPanel.add(buttonEnable, wgConstraints.setIndividualConstraints(0,4,1,1));
		buttonEnable.addActionListener(this);

		// define a Button to call the disable()-method
		buttonDisable = new Button("disable");
		thisPanel.add(buttonDisable, wgConstraints.setIndividualConstraints(1,4,1,1));
		buttonDisable.addActionListener(this);

		// define a Button to call the write()-method
		buttonWrite = new Button("write");
		thisPanel.add(buttonWrite, wgConstraints.setIndividualConstraints(0,6,1,1));
		buttonWrite.addActionListener(this);

		// define a Button to call the read()-method
		buttonRead = new Button("read");
		thisPanel.add(buttonRead, wgConstraints.setIndividualConstraints(0,8,1,1));
		buttonRead.addActionListener(this);

		// define a Button to call the writeRead()-method
		buttonWriteRead = new Button("writeRead");
		thisPanel.add(buttonWriteRead, wgConstraints.setIndividualConstraints(1,8,1,1));
		buttonWriteRead.addActionListener(this);
		
		thisPanel.add(new Label("write buffer:", Label.RIGHT), wgConstraints.setIndividualConstraints(0,7,1,1));
		txtfieldWriteBuffer  = new TextField("",40);
		thisPanel.add(txtfieldWriteBuffer, wgConstraints.setIndividualConstraints(1,7,2,1));

		thisPanel.add(new Label("len (write):", Label.RIGHT), wgConstraints.setIndividualConstraints(1,6,1,1));
		// Display only: write and writeRead overwrite this field with the length of the converted
		// write buffer, and the value typed here is never read.
		txtfieldWriteBufferLen  = new TextField("0",4);
		thisPanel.add(txtfieldWriteBufferLen, wgConstraints.setIndividualConstraints(2,6,1,1));

		thisPanel.add(new Label("timeout:", Label.LEFT), wgConstraints.setIndividualConstraints(3,6,1,1));
		txtfieldWriteTime = new TextField("1000",4);
		// Shared by write, writeRead and read; read takes its timeout from this field as well.
		thisPanel.add(txtfieldWriteTime, wgConstraints.setIndividualConstraints(3,7,1,1));
		
		thisPanel.add(new Label("len (read):", Label.RIGHT), wgConstraints.setIndividualConstraints(2,8,1,1));
		// Number of bytes that read and writeRead request; it is also the size of the receive
		// buffer allocated for them.
		txtfieldReadBufferLen  = new TextField("5",4);
		thisPanel.add(txtfieldReadBufferLen, wgConstraints.setIndividualConstraints(3,8,1,1));

		// define a Button to call the getDescription(index)-method
		buttonGetDesc = new Button("getDesc.");
		thisPanel.add(buttonGetDesc, wgConstraints.setIndividualConstraints(5,1,1,1));
		buttonGetDesc.addActionListener(this);

		chcGetDescIndex = new Choice();
		thisPanel.add(chcGetDescIndex, wgConstraints.setIndividualConstraints(5, 2, 1, 1));
		chcGetDescIndex.addItemListener(this);
		chcGetDescIndex.addItem("DESC_PHYSDEV");
		chcGetDescIndex.addItem("DESC_PORT");
		
		// Starts empty. Choosing an entry in the Choice above fills it with 0 or 1, and getDesc
		// parses whatever number it holds.
		txtfieldGetDescIndex= new TextField("",40);
		thisPanel.add(txtfieldGetDescIndex, wgConstraints.setIndividualConstraints(5, 3, 1, 1));
		
		// define a Button to terminate the program
		buttonExit = new Button("Exit program");
		thisPanel.add(buttonExit, wgConstraints.setIndividualConstraints(5,7,1,1));
		buttonExit.setFont(new Font("",Font.BOLD,12));
		buttonExit.addActionListener(this);
		// Without a parent frame the exit button has nothing to close, so it is disabled in applet
		// mode.
		if(FatherFrame==null) buttonExit.setEnabled(false);

		// define a Button to clear the out-list
		buttonClearList = new Button("clear list");
		thisPanel.add(buttonClearList, wgConstraints.setIndividualConstraints(5,8,1,1));
		buttonClearList.addActionListener(this);

		// define a Button to show various properties
		buttonGetProps = new Button("get props");
		thisPanel.add(buttonGetProps, wgConstraints.setIndividualConstraints(4, 8, 1, 1));
		buttonGetProps.addActionListener(this);
				
		// Created last because the writer wraps it; a log call before this point would find out
		// still null.
		Liste=new List(10, true);
		out=new helpWriter(Liste);
		Liste.setFont(new Font("Courier",Font.PLAIN,11));
		thisPanel.add(Liste, wgConstraints.setIndividualConstraints(0,9,6,yMax-9));
	}

	/**
	 * Only the two Choice boxes have an effect here. The selected open name is copied to its
	 * field, and a description choice is mapped to its index: DESC_PHYSDEV to 0, DESC_PORT to 1.
	 */
	public void itemStateChanged(ItemEvent e) 
	{
		Object src = e.getSource();
		if(src instanceof Checkbox) {
			if(e.getStateChange()==ItemEvent.SELECTED) {
				boolean NewState=true;
			}
			else {
				int i=0;
			}
		}
		else
		if(src instanceof Choice) {
			Choice C=(Choice)src;
			if(C==chcOpenNames) {
				txtfieldOpenName.setText(C.getSelectedItem());
			}
			if(C==chcGetDescIndex) {
				if(C.getSelectedItem().equals("DESC_PHYSDEV")) {
					txtfieldGetDescIndex.setText("0");
				}
				else
				if(C.getSelectedItem().equals("DESC_PORT")) {
					txtfieldGetDescIndex.setText("1");
				}
			}
		}
	}

	/**
	 * Finds the pressed button by comparing the event source with each button field by identity.
	 * Each branch logs the call, makes it, then logs either success or the JposException through
	 * writeError.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		Object src=e.getSource();
		if(src instanceof Button) {
			Button C=(Button)src;

			// A second instantiate is refused while dcal is non-null, so close has to be pressed
			// first.
			if(C==buttonInstanciate) {
				if (dcal != null) {
    				out.write("ERROR: dcal is already instanciated. call first close()");
				}
				else
				if (dcal != null && dcal.isOpened()) {
	    			out.write("ERROR: dcal is already opened. call first close()");
				}
				else {
			    	out.write("trying to call TraceRetailDevice.instanciateRetailDevice with:");
					out.write("    DeviceConfigName='" + txtfieldOpenName.getText() + "', " + DCAL_TRACE_PROFILE);
					try {
						// The open-name text is used as the device configuration name, together
						// with the fixed trace profile.
						dcal = TraceRetailDevice.instanciateRetailDevice(txtfieldOpenName.getText(), DCAL_TRACE_PROFILE);
						out.write("  instanciateRetailDevice() was OK.");
						// Registers for events only after instantiation has succeeded; close
						// removes the listener again.
						dcal.addEventListener(this);
					}
					catch(jpos.JposException je) {
						out.writeError("instanciateRetailDevice()", txtfieldOpenName.getText(), je);
						out.write("    msg=" + je.getMessage());
					}
					catch(Exception je) {
						out.write("ERROR instanciateRetailDevice():");
						out.write("    msg=" + je.getMessage());
						je.printStackTrace(System.out);
					}
				}
			}
			else
			if(C==buttonClose) {
				out.write("Try to call dcal.close():");
				try {
					// The listener is removed before close so that no event reaches this panel
					// during or after closing.
					dcal.removeEventListener(this);
					dcal.close();
					// Clearing the field lets the instantiate button create a fresh device. If
					// close throws, this line is skipped and dcal keeps the old instance.
					dcal=null;	// instanciate new device with close !
					out.write("dcal.close() was successful.");
				}
				catch(jpos.JposException je) {
					out.writeError("close", je);
				}
			}
			else
			if(C==buttonClaim) {
				// The parse is outside the try, so non-numeric text raises NumberFormatException,
				// which the JposException handler does not catch.
				int Timeout = new Integer(txtfieldClaimTime.getText()).intValue();
				out.write("Try to call dcal.claim("+Timeout+"):");
				try {
					dcal.claim(Timeout);
					out.write("dcal.claim("+Timeout+") was successful.");
				}
				catch(jpos.JposException je) {
					out.writeError("claim", je);
				}
			}
			else
			if(C==buttonRelease) {
				out.write("Try to call dcal.release():");
				try {
					dcal.release();
					out.write("dcal.release() was successful.");
				}
				catch(jpos.JposException je) {
					out.writeError("release", je);
				}
			}
			else
			if(C==buttonFlush) {
				int Timeout = new Integer(txtfieldFlushTime.getText()).intValue();
				out.write("Try to call dcal.flush("+Timeout+"):");
				try {
					dcal.flush(Timeout);
					out.write("dcal.flush() was successful.");
				}
				catch(jpos.JposException je) {
					out.writeError("flush", je);
				}
			}
			else
			if(C==buttonEnable) {
				out.write("Try to call dcal.enable():");
				try {
					dcal.enable();
					out.write("dcal.enable() was successful.");
				}
				catch(jpos.JposException je) {
					out.writeError("enable", je);
				}
			}
			else
			if(C==buttonDisable) {
				out.write("Try to call dcal.disable():");
				try {
					dcal.disable();
					out.write("dcal.disable() was successful.");
				}
				catch(jpos.JposException je) {
					out.writeError("disable", je);
				}
			}
			else
			if(C==buttonWrite) {
				// Escape sequences are converted first, so the length sent is the converted byte
				// count: "AB\x0D" gives 3 bytes, 41 42 0d.
				byte b[]=transformToByteArray(txtfieldWriteBuffer.getText());
				int Timeout = new Integer(txtfieldWriteTime.getText()).intValue();
				int len=b.length;
				// Refreshes the length field to show what is actually written.
				txtfieldWriteBufferLen.setText(Integer.toString(len));
				
				out.write("Try to call dcal.write(data[], offset=0, len="+len+",timeout="+Timeout+"):");
				out.write("     data=" + ByteArr2String(b, len) + ".");
				try {
					boolean bret=dcal.write(b, 0, len, Timeout);
					out.write("dcal.write() returns " + bret);
				}
				catch(jpos.JposException je) {
					out.writeError("write", je);
				}
			}
			else
			if(C==buttonWriteRead) {
				byte b[]=transformToByteArray(txtfieldWriteBuffer.getText());
				int Timeout = new Integer(txtfieldWriteTime.getText()).intValue();
				int writeLen=b.length;
				txtfieldWriteBufferLen.setText(Integer.toString(writeLen));

				// readLen sizes the receive buffer below, so it must be zero or more; a negative
				// value makes the array allocation throw NegativeArraySizeException.
				int readLen = new Integer(txtfieldReadBufferLen.getText()).intValue();
				
				out.write("Try to call dcal.writeRead(data[], dataOffset=0, bytes="+writeLen+",buffer[], bufferOffset=0, maxBytes="+readLen+",timeout="+Timeout+"):");
				out.write("     write data=" + ByteArr2String(b, writeLen) + ".");
				byte br [] = new byte[readLen];
				try {
					// iret is taken as the number of bytes received and is used as the length for
					// both printouts below.
					int iret=dcal.writeRead(b, 0, writeLen, br, 0, readLen, Timeout);
					out.write("dcal.writeRead() returns " + iret);
					out.write("     data=" + ByteArr2String(br, iret) + ".");
					// Shows the same bytes decoded as text with the platform default charset, next
					// to the hex form above.
					out.write("     data=" + new String(br, 0, iret) + ".");
				}
				catch(jpos.JposException je) {
					out.writeError("writeRead", je);
				}
			}
			else
			if(C==buttonRead) {
				// read uses the write timeout field; there is no separate read timeout.
				int Timeout = new Integer(txtfieldWriteTime.getText()).intValue();
				int len = new Integer(txtfieldReadBufferLen.getText()).intValue();
				byte b[]=new byte[len];
				
				out.write("Try to call dcal.read(data[], offset=0, myBytes="+len+",timeout="+Timeout+"):");
				try {
					int iret=dcal.read(b, 0, len, Timeout);
					out.write("dcal.read() returns " + iret);
					out.write("     data=" + ByteArr2String(b, iret) + ".");
					out.write("     data=" + new String(b, 0, iret) + ".");
				}
				catch(jpos.JposException je) {
					out.writeError("read", je);
				}
			}
			else
			if(C==buttonGetProps) {
				// Reads the state flags only; no call here changes the device.
				out.write("get DCAL properties::");
				out.write("dcal.isOpened()  is " + dcal.isOpened());
				out.write("dcal.isClaimed() is " + dcal.isClaimed());
				out.write("dcal.isEnabled() is " + dcal.isEnabled());
			}
			else
			if(C==buttonGetDesc) {
				// Takes the index from the text field, which holds 0 or 1 once a description type
				// has been chosen. The call needs no catch, so it throws no checked JposException.
				int idx = new Integer(txtfieldGetDescIndex.getText()).intValue();
				out.write("Try to call dcal.getDescription("+idx+"):");
				String s = dcal.getDescription(idx);
				out.write("dcal.getDescription("+idx+") returns '" + s + "'");
			}
			else
			if(C==buttonClearList) {
				// Empties only the visible log.
				Liste.removeAll();
			}
			else
			if(C==buttonExit) {
				if (FatherFrame!=null) {
					// Sends a closing event to the frame instead of exiting directly, so the
					// window listener from main runs and stops the device before the program ends.
					FatherFrame.dispatchEvent(new WindowEvent(FatherFrame, WindowEvent.WINDOW_CLOSING));
				}
			}
		}
	}
     

	/**
	 * Called by the device when data arrives. Logs the byte count, then the first len bytes of b
	 * as hex and as default-charset text.
	 */
	public void inputAvailable(byte b[],int len) {
		out.write("EVENT: dcal inputAvailable(len=="+len+") received.");
		out.write("              data is '" + ByteArr2String(b, len) + "'");
		out.write("              data is '" + new String(b, 0, len) + "'");
	}

	/**
	 * Logs the status code together with its readable power-state name from helpWriter.
	 */
	public void statusUpdateOccurred(int status) {
		out.write("EVENT: dcal statusUpdateOccurred(status="+status+"=" + helpWriter.getJposPowerStateText(status) + " ) received.");
	}
	/**
	 * Logs errorCode with its readable name; the extended code and the text are shown as received.
	 */
	public void errorOccurred(int errorCode,int errorCodeExtended,String errorText) {
		out.write("EVENT: dcal errorOccurred(errCode="+errorCode+"=" + helpWriter.getJposErrorText(errorCode) + ", errCodeExt=" + errorCodeExtended + ", errorText="+ errorText + ") received.");
	}

	/* converts the text to bytes; "\xHH" or "/xHH" is taken as one hex byte */
	private static byte[] transformToByteArray(String s) {
		// Each four-character escape yields one byte, so the output is never longer than the
		// input. The input length is therefore enough as buffer size, and the result is trimmed at
		// the end.
		byte[] buf=new byte[s.length()];
		int high,low;
		int idx=0;
		
		for(int i=0; i<s.length() && idx<buf.length; i++) {
			// Any other character is stored as its low 8 bits, so a character above 0xFF loses its
			// high byte.
			if(s.charAt(i)!='\\' && s.charAt(i)!='/') {
				buf[idx++]=(byte)s.charAt(i);
			}
			else
			if((i+3)<buf.length)
			if(s.charAt(i+1)=='x') {
				// A backslash or slash starts an escape only when three more characters follow and
				// the next one is 'x'. Otherwise the backslash or slash itself is dropped, so for
				// "\n" only 'n' is kept.
				high=(int)s.charAt(i+2);
				low=(int)s.charAt(i+3);
				// Skips the 'x' and both digits; the loop's own i++ then moves past the last
				// digit.
				i+=3;
				int val=0;
				if(high<=(int)'9' && high>=(int)'0')
					val=high-(int)'0';
				else
				if(high<=(int)'f' && high>=(int)'a')
					val=high+10-(int)'a';
				else
				if(high<=(int)'F' && high>=(int)'A')
					val=high+10-(int)'A';
				// A digit outside 0-9, a-f and A-F adds 0, so "\xZ1" yields 0x01.
				val*=16;
				if(low<=(int)'9' && low>=(int)'0')
					val+=low-(int)'0';
				else
				if(low<=(int)'f' && low>=(int)'a')
					val+=low+10-(int)'a';
				else
				if(low<=(int)'F' && low>=(int)'A')
					val+=low+10-(int)'A';
				// Worked example: for "\x1B", high '1' gives 1, times 16 is 16, and low 'B' adds
				// 11, so the stored byte is 27, which is 0x1B.
				buf[idx++]=(byte)val;
			}
		}
		
		// Copies the idx used bytes into an exact-length array, so callers can take its length as
		// the byte count.
		byte[] bret=new byte[idx];
		System.arraycopy(buf,0,bret,0,idx);
		return bret;
	}
	
	/**
	 * Renders the first len bytes as two-digit lowercase hex, each preceded by a space; for
	 * example {0x05, (byte)0xAB} gives " 05 ab".
	 */
	private static String ByteArr2String(byte data[], int len) {
		StringBuffer sb=new StringBuffer();
		
		for(int i=0; i<len; i++) {
			// Masking with 0xFF makes negative bytes print as their unsigned value, so -1 becomes
			// "ff" rather than "ffffffff".
			String s=Integer.toHexString(data[i] & 0xFF);
			// Single-digit values get a leading zero, so every byte takes exactly three
			// characters.
			if (s.length() == 1) {
				sb.append(" 0");
			}
			else {
				sb.append(" ");
			}
			sb.append(s);
		}
		
		return sb.toString();
	}

	//------------------------------------------------------------------
  //------------------------------------------------------------------
  //----------------- What for the Applet Context --------------------
  //------------------------------------------------------------------
  //------------------------------------------------------------------
  /* init() ................. for applets procedures */
  public void init()
  {
    System.out.println("init() called.");
    // Default open name for the applet; the page's OPENNAME parameter overrides it when present.
    openName = "drawer1";

	String s = getParameter("OPENNAME");
	if(s!=null) openName = s;
	
	// build() is called here for the applet and from main when the program runs standalone.
	this.build();
	refreshFrameContent();
  }


  /* destroy() .............. for applets procedures. */
  public void destroy()
  {
    System.out.println("destroy() called.");
    
    // Closes the device only if it is still open, and ignores a failing close because the panel is
    // going away.
    if(dcal!=null && dcal.isOpened()) {
		try{ dcal.close();} catch(JposException a){}
	}
  }

  /* start() ................  for applets procedures. */
  public void start()
  {
    System.out.println("start() called.");


	// Re-enables the panel that stop() disabled.
	setEnabled(true);
  }

  /* stop()  ................ for applets procedures. */
  public void stop()
  {
     System.out.println("stop() called.");
     // The window listener in main also calls stop(), so the device is closed when the standalone
     // window closes. Close errors are ignored, and dcal keeps its reference, unlike after the
     // close button.
     if(dcal!=null && dcal.isOpened()) {
		try{ dcal.close();} catch(JposException a){}
	  }
     
     // Disabling the panel blocks further input until start() runs again.
     setEnabled(false);
  }
    
  /* main() .................. for stand-alone operating.*/
  public static void main(String Args[])
  {
    Rectangle WindowBounds=new Rectangle(1,1,640,500);
    int ArgIdx=0;
	String V = VERSION;
	// Builds the title version from the text between the first and last space of each keyword
	// string; for the revision string this gives "1.7 .2334".
	int i = SVN_REVISION.indexOf(' ');
	int j = SVN_REVISION.lastIndexOf(' ');
	if (i >= 0 && j > i) {
		V += "." + SVN_REVISION.substring(i, j).trim();
	}
	i = SVN_DATE.indexOf(' ');
	j = SVN_DATE.lastIndexOf(' ');
	if (i >= 0 && j > i) {
		V += " from " + SVN_DATE.substring(i, j).trim();
	}
	Frame frm=new Frame("JavaPOS.....DCAL - Test program for DCAL modules , version " + V);	
	DCALTestMain JDevice=new DCALTestMain(frm);
   
   // Local listener that holds the frame and the panel, so that closing the window can stop the
   // device, dispose the frame and wake the waiting main thread.
   class MyWindowAdapter extends WindowAdapter
    {
	  Frame frm;
	  DCALTestMain tst;
	  
      public MyWindowAdapter(Frame frm, DCALTestMain tst)
      {
        this.frm = frm;
        this.tst = tst;
      }
      
      public void windowClosing(WindowEvent e)
      {
        tst.stop();
        frm.dispose();
        
        // Wakes the main thread blocked in frm.wait() at the end of main. notify must be called
        // while holding the frame's monitor, hence the synchronized block.
        synchronized(frm){ frm.notify();}
        
        // Ends the whole JVM, so the wait in main never has to return normally.
        System.exit(0);
      }
    };
    
    MyWindowAdapter l = new MyWindowAdapter(frm,JDevice);
    frm.addWindowListener(l);
    
    JDevice.openName="<unknown>";
    // Only the first command-line argument is used, as the open name; without it the field shows
    // "<unknown>".
    if(ArgIdx<Args.length) JDevice.openName = Args[ArgIdx];
    System.out.println("OpenName is '" + JDevice.openName + "'");
    
    JDevice.build();
	JDevice.refreshFrameContent();
	// Added after build() so the frame lays out the finished panel.
	frm.add("Center", JDevice);
	
	frm.setBounds(WindowBounds);
    frm.show();
	
    /* till we not terminate this thread (for windowClosing) we do nothing here */
    synchronized(frm)
    {
		// Keeps the main thread parked until windowClosing notifies the frame; an interrupt is
		// ignored and simply lets main return.
		try { frm.wait(); } catch(java.lang.InterruptedException e){}
    }
  }

}
