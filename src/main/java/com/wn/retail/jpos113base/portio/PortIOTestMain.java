/*
 * Swing test window that drives one PortIO instance by hand. The user types a predefined driver
 * name and opens it, then reads or writes single bytes at port offset 0, does masked writes, or
 * uses the cash drawer buttons that set and test bits 0x40 and 0x80 of that same byte. Every
 * button lands in actionPerformed, which shows the outcome in the message area. The portIO field
 * marks whether a port is open: "open" sets it, and closePort, called from the close button and
 * from the window's closing handler, clears it.
 */
package com.wn.retail.jpos113base.portio;

import com.wn.retail.jpos113base.comm.WeightGridLayoutS;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *
 * Test-GUI for 'PortIO'
 *
 **/
public class PortIOTestMain extends Applet implements ActionListener {
public static final String SVN_REVISION = "$Revision: 11579 $";
public static final String SVN_DATE     = "$LastChangedDate:: 2013-05-16 11:33:16#$";

    private static final long serialVersionUID = 1L;
    // Member variables - test modules
    private JFrame fatherFrame = null;
    private JTextArea txtField_messages = new JTextArea();
    /**
     * WNUPIO0 is one of the names PortIO accepts; any name outside its predefined list makes the
     * PortIO constructor throw.
     */
    private JTextField txtPortName = new JTextField("WNUPIO0");
    private JTextField txtRead = new JTextField("0x??");
    private JTextField txtMask = new JTextField("0x??");
    private JTextField txtWrite = new JTextField("0x??");


    /**
     * Null means no port is open; every command except "open" is refused while it is null.
     */
    PortIO portIO = null;

    /**
     * Creates and shows the test GUI.
     * @param args not used
     */
    public static void main(String[] args) {
	// create the test GUI
	PortIOTestMain testgui = new PortIOTestMain();
	testgui.buildAndShow();
    }

    /**
    * paint the GUI and the handlers some defaults after starting
    **/
    private void buildAndShow() {

	JPanel mainpanel = new JPanel(new WeightGridLayoutS(20,20));
	mainpanel.setBackground(Color.BLACK);

	JPanel panel = null;
	panel = new JPanel(new WeightGridLayoutS(20,8));
	panel.add(new JLabel("port"),"x=2 y=1 xs=2 ys=3 ia=2");
	panel.add(new JLabel("name"),"x=2 y=4 xs=2 ys=3 ia=2");
	panel.add(txtPortName,"x=4 y=1 xs=4 ys=6 ia=2");
	JButton btnOpen = new JButton("open port");
	btnOpen.setActionCommand("open");
	btnOpen.addActionListener(this);
	panel.add(btnOpen,"x=8 y=1 xs=5 ys=6 ia=2");

	JButton btnClose = new JButton("close port");
	btnClose.setActionCommand("close");
	btnClose.addActionListener(this);
	panel.add(btnClose,"x=13 y=1 xs=5 ys=6 ia=2");

	mainpanel.add(panel,"x=0 y=0 xs=20 ys=4 ia=2");


	panel = new JPanel(new WeightGridLayoutS(10,8));
	panel.add(new JLabel("data"),"x=1 y=1 xs=1 ys=6 ia=2");
	panel.add(txtRead,"x=2 y=1 xs=1 ys=6 ia=2");
	txtRead.setEditable(false);
	JButton btnRead = new JButton("read");
	btnRead.setActionCommand("read");
	btnRead.addActionListener(this);
	panel.add(btnRead,"x=3 y=1 xs=3 ys=6 ia=2");
	mainpanel.add(panel,"x=0 y=4 xs=20 ys=4 ia=2");


	panel = new JPanel(new WeightGridLayoutS(10,8));
	panel.add(new JLabel("data"),"x=1 y=1 xs=1 ys=3 ia=2");
	panel.add(txtWrite,"x=2 y=1 xs=1 ys=3 ia=2");
	panel.add(new JLabel("mask"),"x=1 y=4 xs=1 ys=3 ia=2");
	panel.add(txtMask,"x=2 y=4 xs=1 ys=3 ia=2");
	JButton btnWrite = new JButton("write");
	btnWrite.setActionCommand("write");
	btnWrite.addActionListener(this);
	panel.add(btnWrite,"x=3 y=1 xs=3 ys=6 ia=2");

	JButton btnMaskWrite = new JButton("mask write");
	btnMaskWrite.setActionCommand("maskwrite");
	btnMaskWrite.addActionListener(this);
	panel.add(btnMaskWrite,"x=6 y=1 xs=3 ys=6 ia=2");
	mainpanel.add(panel,"x=0 y=8 xs=20 ys=4 ia=2");


	panel = new JPanel(new WeightGridLayoutS(11,8));
	JButton btnCD1 = new JButton("open CD1");
	btnCD1.setActionCommand("cd1open");
	btnCD1.addActionListener(this);
	panel.add(btnCD1,"x=1 y=1 xs=3 ys=6 ia=2");

	JButton btnCD2 = new JButton("open CD2");
	btnCD2.setActionCommand("cd2open");
	btnCD2.addActionListener(this);
	panel.add(btnCD2,"x=4 y=1 xs=3 ys=6 ia=2");

	JButton btnStatus = new JButton("get CD Status");
	btnStatus.setActionCommand("status");
	btnStatus.addActionListener(this);
	panel.add(btnStatus,"x=7 y=1 xs=3 ys=6 ia=2");
	mainpanel.add(panel,"x=0 y=12 xs=20 ys=4 ia=2");


	txtField_messages.setEditable(false);
	mainpanel.add(txtField_messages,"x=0 y=16 xs=20 ys=4 ia=2");


	// Build the JFrame with name, size and content
	fatherFrame = new JFrame("VFD Display Fw Api Test");
	fatherFrame.setSize(400, 400);
	fatherFrame.add("Center", mainpanel);
	fatherFrame.add(mainpanel);

	// Implement the JFrame WindowAdapter
	class MyWindowAdapter extends WindowAdapter
	{
	    Frame frm;
	    PortIOTestMain tst;
	    	/**
	    	* construct
	    	**/
	    public MyWindowAdapter(Frame frm, PortIOTestMain tst)
	    {
		this.frm = frm;
		this.tst = tst;
	    }//end MyWindowAdapter
	    	/**
	    	* CloseButton clicked - close Port, quit
	    	**/
	    public void windowClosing(WindowEvent e)
	    {
		// The port is closed before System.exit, because exit ends the process and the open handle
		// would otherwise never reach close.
		tst.stop();
		frm.dispose();
		closePort();
		System.exit(0);
	    }//end windowClosing
	}//end class MyWindowAdapater

	// Register the JFrame adapter
	MyWindowAdapter l = new MyWindowAdapter(fatherFrame, this);
	fatherFrame.addWindowListener(l);
	fatherFrame.setVisible(true);

    }//end buildAndShow

    /**
     * handle buttons
     **/
    public void actionPerformed(ActionEvent ae) {
	// "open" is checked before the null test because it is the only command valid without a port.
	// It also refuses a second open, so an open handle is never replaced without being closed.
	if ("open".equals(ae.getActionCommand())) {
	    if (portIO!=null) {
		showMessage("openPort: PortIO already opened");
		return;
	    }
	    String openName = txtPortName.getText();
	    try {
		// The constructor throws for an unknown name or a negative native result. In that case
		// portIO stays null, so the user can correct the name and try again.
		portIO = new PortIO(openName);
		showMessage("openPort: "+openName+" successfully opened");
	    } catch (Exception e) {
		showMessage("openPort: failed to open "+openName+"\n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	    }
	    return;
	}

	if (portIO==null) {
	    showMessage("PortIO not opened");
	    return;
	}

	if ("close".equals(ae.getActionCommand())) {
	    closePort();
	    return;
	}

	if ("read".equals(ae.getActionCommand())) {
	    try {
		byte[] data = new byte[1];
		// The read is one byte at offset 0, which is the port base address itself.
		portIO.read(0, data);
		txtRead.setText(parseByteToString(data[0]));
		showMessage("read  ok");
	    } catch (Exception e) {
		showMessage("read: failed \n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	    }
	    return;
	}

	if ("write".equals(ae.getActionCommand())) {
	    try {
		// A bad hex string throws here and falls into the same catch, so nothing is written.
		byte data = parseStringToByte(txtWrite.getText());
		portIO.write(0,data);
		showMessage("write  ok");;
	    } catch (Exception e) {
		showMessage("write: failed \n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	    }
	    return;
	}

	if ("maskwrite".equals(ae.getActionCommand())) {
	    try {
		byte data = parseStringToByte(txtWrite.getText());
		byte mask = parseStringToByte(txtMask.getText());
		// PortIO passes the mask on as 0xff & mask. In the simulator, only bits set in both data
		// and mask take effect.
		portIO.maskWrite(0,data,mask);
		showMessage("mask write  ok");;
	    } catch (Exception e) {
		showMessage("mask write: failed \n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	    }
	    return;
	}

	if ("cd1open".equals(ae.getActionCommand())) {
	    try {
		// Drawer 1 is bit 0x40 at offset 0, and using the same value as mask limits the write to
		// that bit. Under the simulator with base 0x310, this checks the first checkbox.
		portIO.maskWrite(0,(byte)0x40,(byte)0x40);
		showMessage("open CD1 ok");;
	    } catch (Exception e) {
		showMessage("open CD1 failed \n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	    }
	    return;
	}

	if ("cd2open".equals(ae.getActionCommand())) {
	    try {
		portIO.maskWrite(0,(byte)0x80,(byte)0x80);
		showMessage("open CD2 ok");;
	    } catch (Exception e) {
		showMessage("open CD2 failed \n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	    }
	    return;
	}

	if ("status".equals(ae.getActionCommand())) {
	    try {
		byte[] b = new byte[1];
		portIO.read(0,b);
		// The status decodes the same bits the drawer buttons write. For example, a read of 0xC0
		// reports both drawers opened, and 0x40 reports only CD1 opened.
		showMessage("Status of CashDrawers are: \n"+
		    "CD1 = "+((b[0] & 0x40)==0?"closed":"opened")+"\n"+
		    "CD2 = "+((b[0] & 0x80)==0?"closed":"opened"));
	    } catch (Exception e) {
		showMessage("get CD status failed \n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	    }
	    return;
	}

    }

    /**
     * returns a suitable String representation for the given byte
     **/
    private String parseByteToString(byte b) {
	// 0xff & b turns a negative byte into 0..255, and the "00" prefix with the last-two-characters
	// cut pads to two digits. Example: (byte)0x0A gives "a", then "A", then "00A", then "0A", so
	// the result is "0x0A". (byte)-1 gives 255, "FF", "00FF", so the result is "0xFF".
	String ret = "00"+Integer.toHexString(0xff & b).toUpperCase();
	return("0x"+(ret.substring(ret.length()-2)));
    }

    /**
     * parse String to byte - valid strings are: 0x0 to 0xff
     * @throws java.lang.Exception, if parsing fails
     **/
    private byte parseStringToByte(String text) throws Exception {
	try {
	    // After trimming, the text must start with lowercase "0x", so "0X1F" is rejected. Example:
	    // "0x1f" parses "1f" in base 16 to 31, which returns 0x1F. "0x" alone makes parseInt fail
	    // on the empty rest. "0x100" (256) fails the range check, and "0x-1" parses to -1 and
	    // fails it too.
	    if (text==null || !text.trim().startsWith("0x"))
		throw new Exception();
	    int i = Integer.parseInt(text.trim().substring(2),16);
	    if (i<0 || i>255)
		throw new Exception();
	    return((byte)(0xff & i));
	} catch (Exception e) {
	    // Every failure, including the bare exceptions above and any NumberFormatException, is
	    // rethrown with the original text. A null text appears as "null" in the message.
	    throw new Exception("parse error: cannot parse "+text+" to byte");
	}
    }

    /**
     * print a status message
     **/
    private void showMessage(String text) {
	// setText replaces the previous message, so only the latest result is shown.
	txtField_messages.setText(text);
    }

    /**
     * close Port, ignoring returns
     **/
    private void closePort() {
	if (portIO==null) {
	    showMessage("closePort: PortIO already closed");
	    return;
	}
	try {
	    // The finally clears portIO even when close throws, so the GUI can always open again.
	    portIO.close();
	} catch (Exception e) {
	    showMessage("closePort: failed \n"+"Exception: "+e.getMessage()+"\n"+"see StackTrace on console!");
	} finally {
	    portIO=null;
	}
    }

}
