package com.wn.retail.jpos113;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Easy interface for WN checkHealth().
 * When starting the object, the  frame with this Panel is set to visible to show the result 
 * of the HID commands to the lineDisplay
*/
public class WNLineDisplayUSBch extends Panel implements ActionListener
{
        /**
         * frame which should be closed when exit button is pressed
         */
	private Frame FatherFrame;																	
        	/**
	         * associated Device
	         */
	private WNLineDisplayUSB D;
        	/**
	         * output buffer used to send to USB
	         */
	private byte[] outbuffer = new byte[256];
        /**
         * input buffer used to receive from USB 
        */
	private byte inbuffer[] = new byte[256];

	Button btnExit = new Button("leave check health");
	Button btnDo = new Button("command");
	Button btnClear = new Button("clear Listbox");

	Choice chcDo = new Choice();
	List lstOutput = new List();

       /**
	  * create a checkhealth Panel
	  * @param frm Frame which should be disposed on exit
	  * @param D associated Device
	  */
WNLineDisplayUSBch (Frame frm, WNLineDisplayUSB D)
throws Exception
{
	FatherFrame = frm;
	this.D = D;
        // Only one check-health panel may exist per device at a time. The counter is decremented
        // again only when the frame is closed through MyWindowAdapter.
        if (D.isInCheckHealth > 0) throw new Exception("already used");
        D.isInCheckHealth++;
}

	/**
	 * Build the panel layout with its controls.
	 */
private void build ()
{
 setLayout(new BorderLayout());
 setBackground(Color.yellow);

  // Add a ListBox in the Center off main Layout.

  add("Center", lstOutput);

  // In the North of the Layout put a panel for buttons.

  Panel p1 = new Panel(new BorderLayout());
  add("North", p1);

  // Put the first button panel into the border layout's center.

  Panel p2 = new Panel(new BorderLayout());
  p1.add("Center", p2);

  Panel p = new Panel(new FlowLayout());
  p1.add("North", p);
  p.add(btnClear);
  p.add(btnExit);

  p2.add("North", p);


  p = new Panel(new FlowLayout());
  p.add(chcDo);
  p.add(btnDo);

  p2.add("Center", p);


  chcDo.addItem("Write Data Command ###");
  chcDo.addItem("Write Data ClearDisp");
  chcDo.addItem("Read Config Request");
  chcDo.addItem("Test Request");
  chcDo.addItem("Status Request");
  chcDo.addItem("Reset Request");



  // Tell the buttons to notify me of action events.

  btnExit.addActionListener(this);
  btnClear.addActionListener(this);
  btnDo.addActionListener(this);
}

/**
 * Process actions from the buttons.
 * Handle exit and the selected command identified by btnDo
 */

public void actionPerformed(ActionEvent e)
{
  Object src = e.getSource();

  if(src == btnDo)
  {
    int idx = chcDo.getSelectedIndex();
    addOutput("Command: " + chcDo.getSelectedItem()+":");


    int i = 0;
    int j = 0;
    // Every report is pkg_len bytes long and is built in the 256-byte outbuffer, so the device's
    // output length must not exceed 256.
    int pkg_len = (int)D.hidDev.getOutputLength();

	synchronized(D.InputBufferSync)
	{
	    // Input left over from earlier traffic is dropped, so that only the answer to this command
	    // is collected.
	    D.InputBufferPos = 0;
	}

    if (idx == 0)					// Write Data
    {
		outbuffer[i++] = 0x02;
		outbuffer[i++] = 0;
		// Counts the bytes after the three header bytes; with pkg_len 32 this is 29.
		outbuffer[i++] = (byte)(pkg_len - 3);
		outbuffer[i++] = 0x1b;
		outbuffer[i++] = (byte)'[';
		// j keeps the position of the subcommand digit, so the second report reuses the buffer
		// with only that byte changed.
		outbuffer[j = i++] = (byte)'1';
		outbuffer[i++] = (byte)';';
		outbuffer[i++] = (byte)'1';
		outbuffer[i++] = (byte)'H';
		while (i < pkg_len)
			outbuffer[i++] = (byte)0xdb;

        D.hidDev.write(outbuffer, pkg_len, 1000);
        // A 100 ms pause separates the two reports.
        try {Thread.sleep(100);} catch (InterruptedException ex){};
		outbuffer[j] = (byte)'2';				// now just subcommand changed
        D.hidDev.write(outbuffer, pkg_len, 1000);

	    // Waits up to 2 seconds once more before the common answer loop. Input arriving meanwhile
	    // stays in InputBuffer and is picked up by that loop.
	    synchronized(D.InputBufferSyncWait)
	    {
												// wait until input received
	    	try {D.InputBufferSyncWait.wait(2000);} catch (InterruptedException ex){};
	    }
    }
    else
    if (idx == 1)					// Write Data Clear Display
    {
		outbuffer[i++] = 0x02;
		outbuffer[i++] = 0;
		outbuffer[i++] = (byte)(pkg_len - 3);
		outbuffer[i++] = 0x1b;
		outbuffer[i++] = (byte)'[';
		outbuffer[j = i++] = (byte)'2';
		outbuffer[i++] = (byte)'J';
		while (i < pkg_len)
			outbuffer[i++] = 0;
        D.hidDev.write(outbuffer, pkg_len, 1000);
    }
    else
    if (idx == 2)					// Read Config Request
    {
		outbuffer[i++] = 0x21;
		while (i < pkg_len)
			outbuffer[i++] = 0;
        D.hidDev.write(outbuffer, pkg_len, 1000);
    }
    else
    if (idx == 3)					// Test Request
    {
		outbuffer[i++] = 0x00;
		outbuffer[i++] = 0x10;
		while (i < pkg_len)
			outbuffer[i++] = 0;
        D.hidDev.write(outbuffer, pkg_len, 1000);
    }
    else
    if (idx == 4)					// Status Request
    {
		outbuffer[i++] = 0x00;
		outbuffer[i++] = 0x20;
		while (i < pkg_len)
			outbuffer[i++] = 0;
        D.hidDev.write(outbuffer, pkg_len, 1000);
    }
    else
    if (idx == 5)					// Reset Request
    {
		outbuffer[i++] = 0x00;
		outbuffer[i++] = 0x40;
		while (i < pkg_len)
			outbuffer[i++] = 0;
        D.hidDev.write(outbuffer, pkg_len, 1000);
    }

    // wait for message from terminal
		i = 0;
		int len = 0;
		int firstByte = -1;

// Each pass waits up to 2 seconds. The loop ends on a pass with no new input, or once more than
// firstByte + 1 bytes are held; with a first byte of 5 it stops at 7 bytes or more. Because len is
// capped at 256, a first byte of 255 can only end by timeout.
while (true)
{

	    synchronized(D.InputBufferSyncWait)
	    {
												// wait until input received
	    	try {D.InputBufferSyncWait.wait(2000);} catch (InterruptedException ex){};
	    }

												// if we have nothing, then timeout happened
		if (D.InputBufferPos == 0)
			break;
												// lock from inputthread
			synchronized(D.InputBufferSync)
			{
												// pool input
				for(i = 0; i < D.InputBufferPos && len < inbuffer.length; i++)
				{
					// Bytes beyond the 256-byte inbuffer are discarded.
					inbuffer[len++] = D.InputBuffer[i];
				}
												// reset input buffer
				D.InputBufferPos = 0;
			}
												// remember message header
			if (firstByte < 0)
				firstByte = inbuffer[0] & 0xFF;
												// break if header shows message done
			if (firstByte + 1 < len)
				break;
}


// format returned data    e.g. "00 11 12 13 11 51 61..."
addOutput("--->Answer is : " + WNBaseServiceWNLoggerBased.transformFromByteArray2(inbuffer, 0, len));

    return;
  }


  if(src == btnExit)
  {
	// Closing goes through the window listener, so disposing the frame and releasing the device
	// counter happen in one place.
	FatherFrame.dispatchEvent(new WindowEvent(FatherFrame, WindowEvent.WINDOW_CLOSING));
    return;
  }

  if(src == btnClear)
  {
	 lstOutput.removeAll();
    return;
  }
}

/**
 * Add a line in the output list box.
 */

private void addOutput(String s)
{
	lstOutput.add(s);
	// Scrolls so the newest line is visible.
	lstOutput.makeVisible(lstOutput.getItemCount() - 1);
}

/**
 * Opens the check-health frame and returns 0 at once, without waiting for it to close. Returns -1
 * if the panel cannot be created, for example while another one is open for the device.
 */
static int doIt(WNLineDisplayUSB D)
{
 try
 {
  Frame frm = new Frame("WNLineDisplayUSB checkHealth()");
  WNLineDisplayUSBch JDevice = new WNLineDisplayUSBch (frm, D);
  Rectangle WindowBounds = new Rectangle(10, 10, 640, 480);

class MyWindowAdapter extends WindowAdapter
{
	Frame frm;
	WNLineDisplayUSB D;

	public MyWindowAdapter(Frame frm, WNLineDisplayUSB D)
	{
		this.frm = frm;
		this.D = D;
	}

public void windowClosing(WindowEvent e)
{
    frm.dispose();
    D.isInCheckHealth--;

    synchronized (frm)
    {
            frm.notify();		// notify the waiting thread that the display was closed
    }
}
}

  MyWindowAdapter l = new MyWindowAdapter(frm, D);

  frm.addWindowListener(l);
  JDevice.build();
  frm.add("Center", JDevice);
  frm.setBounds(WindowBounds);
  frm.show();
  return 0;
 }
 catch(Exception e)
 {
	 return -1;
 }
 }
}
