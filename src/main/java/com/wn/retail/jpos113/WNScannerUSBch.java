/*
 * An AWT panel for interactive check-health sessions on a USB scanner. It sends one command chosen
 * from a list through D.hidDev, polls a receive buffer on D for the reply and prints both as bytes
 * in a list box. The cCfg descriptors in cfgData map named bit fields onto a 9-byte configuration
 * block, bCfg. A "Report Scanner Conf" reply fills bCfg, the two configuration choices edit it,
 * and "Configure Scanner" sends it back. The constructor claims D's check-health slot and
 * allocates D's buffers, and closing the window through doIt's adapter releases them.
 */
package com.wn.retail.jpos113;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * this class implements an interactive interface, from which the user can send commands to the scannerUSB
 */

public class WNScannerUSBch extends java.awt.Panel implements java.awt.event.ActionListener, java.awt.event.ItemListener
{
  public static final String SVN_REVISION = "$Revision: 2334 $";
  public static final String SVN_DATE     = "$LastChangedDate:: 2010-05-20 17:35:28#$";

	// Protocol data for scanner configuration
	static final String[] enDis = {"Disabled", "Enabled"};
	/**
	 * Each table is indexed directly by a field's extracted value, so it needs an entry for every
	 * value from 0 to the mask of each field that uses it; sMotorTimeout has 8 entries because its
	 * field mask is 7.
	 */
	static final String[] sLow = {"Lowest", "Low", "Medium", "High"};
	static final String[] sLow2 = {"Low", "Medium", "High", "Highest"};
	static final String[] sShort = {"Short", "Medium", "Long", "Longest"};
	static final String[] sShort2 = {"Short", "Medium", "Long", "unknown"};
	static final String[] sMotorTimeout = {"always on", "5min", "10min", "15min", "30min", "60min", "unknown", "unknown"};
	static final String[] sLaserTimeout = {"always on", "5min", "10min", "15min"};
	static final String[] sITFLengthSpec1 = {"one", "two"};
	static final String[] sITFLengthSpec2 = {"are discrete", "represent a range"};

	/**
	 * Describes one bit field of the configuration block: the byte it lives in (byteIdx), its
	 * lowest bit position (shift) and its width (mask), plus optional display names for its
	 * values.
	 */
	class cCfg
	{
		String name;
		String[] values;
		int byteIdx;
		int shift;
		int num; // just a formal check; is not used
		int mask;

		cCfg(String name, String[] values, int byteIdx, int shift, int num, int mask)
		{
			this.name = name;
			this.values = values;
			this.byteIdx = byteIdx;
			this.shift = shift;
			this.num = num;
			this.mask = mask;
		}

		
		String makeString(byte[] data, int offset)
		{
			// Masking with 0xff stops sign extension before the shift. For example, "Beeper
			// volume" (byte 3, shift 1, mask 3) with data byte 0x0A gives 0x0A >> 1 = 5, and 5 & 3
			// = 1, which reads as "Low".
			int val = ((((int)data[offset + byteIdx]) & 0xff) >> shift) & mask;
			if (values != null)
				return name + " :" + values[val];
			else
				return name + " :" + val;
		}

		
		void makeChoice(Choice c, byte[] data, int offset)
		{
			int val = ((((int)data[offset + byteIdx]) & 0xff) >> shift) & mask;
			c.removeAll();
			if (values == null)
			{
				// Fields without a names table, such as the 6-bit ITF lengths, list every number
				// from 0 to mask, so the item index equals the value.
				for (int i = 0; i <= mask; i++)
					c.addItem("" + i);
			}
			else
			{
				for (int i = 0; i < values.length; i++)
				{
					c.addItem(values[i]);
				}
			}
			// Selecting by index works because item i always stands for field value i in both
			// branches.
			c.select(val);
		}

		
		void setValue(int idxSelected, byte[] data, int offset)
		{
			// Clears only this field's bits and then ORs in the new value, leaving the other
			// fields in the byte intact. For example, "Laser timeout" (byte 4, shift 3, mask 3)
			// with index 2 clears bits 3 and 4 and then sets 2 << 3 = 0x10.
			data[offset + byteIdx] &= ~(mask << shift);
			data[offset + byteIdx] |= ((idxSelected & mask) << shift);
		}
	}
	
	/**
	 * Order matters: build adds these names to chcCfgType in array order, and itemStateChanged
	 * uses the selected index of chcCfgType directly as an index into this array. The byte indices
	 * stay within 0..8, which fits bCfg.
	 */
	final cCfg cfgData[] =
		{
			new cCfg("UPC-A/E, EAN/JAN-8/13", enDis, 0, 0, 2, 1),
			new cCfg("UPC D1..D5           ", enDis, 0, 1, 2, 1),
			new cCfg("Code 39              ", enDis, 0, 2, 2, 1),
			new cCfg("Interleaved 2 of 5   ", enDis, 0, 3, 2, 1),
			new cCfg("Codabar              ", enDis, 0, 4, 2, 1),
			new cCfg("Code 93              ", enDis, 0, 5, 2, 1),
			new cCfg("Code 128             ", enDis, 0, 6, 2, 1),
			new cCfg("UCC/EAN 128          ", enDis, 0, 7, 2, 1),

			new cCfg("2-digit supplementals", enDis, 1, 0, 2, 1),
			new cCfg("5-digit supplementals", enDis, 1, 1, 2, 1),
			new cCfg("Code 128 supplemental", enDis, 1, 2, 2, 1),
			new cCfg("UPC-A Check Digit    ", enDis, 1, 3, 2, 1),
			new cCfg("UPC-E CheckDigit     ", enDis, 1, 4, 2, 1),
			new cCfg("Code 39 Check Digit  ", enDis, 1, 5, 2, 1),
			new cCfg("ITF Check Digit      ", enDis, 1, 6, 2, 1),

			new cCfg("EAN/JAN 2-Label decode", enDis, 2, 0, 2, 1),
			new cCfg("UPC-A to EAN-13 expan.", enDis, 2, 1, 2, 1),
			new cCfg("UPC-E to EAN-13 expan.", enDis, 2, 2, 2, 1),
			new cCfg("UPC-E to UPC-A expans.", enDis, 2, 3, 2, 1),
			new cCfg("Verif. UPC-A/EAN13 4digit price check character", enDis, 2, 4, 2, 1),
			new cCfg("Verif. UPC-A/EAN13 5digit price check character", enDis, 2, 5, 2, 1),

			new cCfg("Good-read beep        ", enDis, 3, 0, 2, 1),
			new cCfg("Beeper volume         ", sLow, 3, 1, 4, 3),
			new cCfg("Beeper frequency      ", sLow, 3, 3, 4, 3),
			new cCfg("Beeper duration       ", sShort, 3, 5, 4, 3),

			new cCfg("Motor timeout         ", sMotorTimeout, 4, 0, 8, 7),
			new cCfg("Laser timeout         ", sLaserTimeout, 4, 3, 4, 3),
			new cCfg("Double read timeout   ", sShort2, 4, 5, 4, 3),

			new cCfg("Security/Integrity Lev", sLow2, 5, 0, 4, 3),
			new cCfg("ITF Length            ", null, 6, 0, 48, 63),
			new cCfg("ITF length specified  ", sITFLengthSpec1, 6, 6, 2, 1),
			new cCfg("ITF lengths           ", sITFLengthSpec2, 6, 7, 2, 1),
			new cCfg("ITF Length2           ", null, 7, 0, 48, 63),

			new cCfg("LED good-read duration", sShort, 8, 0, 4, 3),
			new cCfg("Programm.via bar codes", enDis, 8, 2, 2, 1),
			new cCfg("Laser ON/OFF Switch   ", enDis, 8, 3, 2, 1),
			new cCfg("Volume switch         ", enDis, 8, 4, 2, 1),
		};

	////////// METHODS & VARIABLES /////////////////////////////////////////////////////////

	private Frame FatherFrame;
	private WNScannerUSB D;
	Button btnExit = new Button("leave check health");
	Button btnDo = new Button("command");
	Button btnClear = new Button("clear Listbox");
	Choice chcDo = new Choice();
	Button btnChkData = new Button("check ReceiveBuffer");
	List lstOutput = new List( );
	Choice chcCfgType = new Choice();
	Choice chcCfgValue = new Choice();
	/**
	 * Working copy of the configuration block. It starts as zeros, is overwritten by a "Report
	 * Scanner Conf" reply, is edited through chcCfgValue, and is sent by "Configure Scanner".
	 */
	byte[] bCfg = new byte[9];

	////////////////////////////////////////////////////////////////
	
  WNScannerUSBch(Frame frm, WNScannerUSB D) throws Exception
  {
		this.FatherFrame = frm;
		this.D = D;
		
		// Allows one session per device. The counter is lowered again only in doIt's windowClosing
		// handler.
		if (D.isInCheckHealth > 0)
			throw new Exception("already used");
		D.isInCheckHealth++;

		int inmax = D.hidDev.getInputLength();
		int outmax = D.hidDev.getOutputLength();
		
		// The receive area holds 20 input reports. The send buffer is one output report, which
		// "Configure Scanner" fills up to index 10, so it needs an output length of at least 11.
		D.checkHealthReceiveBuffer = new byte[inmax * 20];
		D.checkHealthSendBuffer = new byte[outmax];
  }

  ///////////////////////////////////////////////////////////////

  private void build()
  {
		setLayout(new BorderLayout());
		setBackground(Color.yellow);
		add("Center", lstOutput);
    lstOutput.setFont(new Font("Courier", Font.PLAIN, 12));
		
		Panel p1 = new Panel(new BorderLayout());
		add("North", p1);
		Panel p2 = new Panel(new BorderLayout());
		p1.add("Center", p2);
		
		Panel p = new Panel(new FlowLayout());
		p1.add("North", p);
		p.add(btnClear);
		p.add(btnExit);
		p.add(chcDo);
		p.add(btnDo);
		
		// An AWT component has only one parent, so adding p to p2 takes it out of p1. The button
		// row therefore ends up in p2's north area.
		p2.add("North", p);
		p = new Panel(new FlowLayout());
		p.add(btnChkData);
		p.add(chcCfgType);
		p.add(chcCfgValue);
		for (int i = 0; i < cfgData.length; i++)
			chcCfgType.add(cfgData[i].name);
		p2.add("Center", p);

		chcDo.addItem("Enable Scanner");
		chcDo.addItem("Disable Scanner");
		chcDo.addItem("Enable Beeper");
		chcDo.addItem("Disable Beeper");
		chcDo.addItem("Configure Scanner");
		chcDo.addItem("Report Scanner Conf");
		chcDo.addItem("Test Request");
		chcDo.addItem("Status Request");
		chcDo.addItem("System Reset");

		btnExit.addActionListener(this);
		btnClear.addActionListener(this);
		btnDo.addActionListener(this);
		btnChkData.addActionListener(this);
		chcDo.addItemListener(this);
		// The configuration choices stay hidden until "Configure Scanner" (index 4) is picked in
		// chcDo.
		chcCfgType.setVisible(false);
		chcCfgType.addItemListener(this);
		chcCfgValue.setVisible(false);
		chcCfgValue.addItemListener(this);
	}

	////////////////////////////////////////////////////////////////////
	
	public void itemStateChanged(ItemEvent e)
	{
		Choice src = (Choice)e.getSource(); 
		int idx = src.getSelectedIndex();
		if (src == chcDo)
		{
			// Index 4 is "Configure Scanner". Its value list is rebuilt from the current bCfg, so
			// it shows the last reported or edited value of the selected field.
			if (idx == 4)
			{
				chcCfgType.setVisible(true);
				chcCfgValue.setVisible(true);
				int idx2 = chcCfgType.getSelectedIndex();
				cfgData[idx2].makeChoice(chcCfgValue, bCfg, 0);
				doLayout();
				validate();
			}
			else
			{
				chcCfgType.setVisible(false);
				chcCfgValue.setVisible(false);
				doLayout();
				validate();
			}
		}
		else if (src == chcCfgType)
		{
			int idx2 = chcCfgType.getSelectedIndex();
			// Switching the field rebuilds the value list for the new field's mask or names table.
			cfgData[idx2].makeChoice(chcCfgValue, bCfg, 0);
			validate();
		}
		else if (src == chcCfgValue)
		{
			int idx2 = chcCfgType.getSelectedIndex();
			// Writes the choice straight into bCfg. Nothing is sent until the command button is
			// pressed.
			cfgData[idx2].setValue(chcCfgValue.getSelectedIndex(), bCfg, 0);
		}
	}

	//////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == btnDo)
		{
			// Send command
			int idx = chcDo.getSelectedIndex();
			
			addOutput("Command: " + chcDo.getSelectedItem() + ":");
			int i = 0;
			int sentPackageLength = 11;
			// Zeroing the count before sending means the wait loop sees only data that arrives for
			// this command.
			D.checkHealthReceiveBufferLen = 0;
			for (i = 0; i < D.checkHealthSendBuffer.length; i++)
				D.checkHealthSendBuffer[i] = 0;

			if (idx == 0) // "Enable Scanner"
				D.checkHealthSendBuffer[0] = (byte)0x11;
			else if (idx == 1) // "Disable Scanner"
				D.checkHealthSendBuffer[0] = (byte)0x12;
			else if (idx == 2) // "Enable Beeper"
				D.checkHealthSendBuffer[0] = (byte)0x14;
			else if (idx == 3) // "Disable Beeper"
				D.checkHealthSendBuffer[0] = (byte)0x18;
			else if (idx == 4) // "Configure Scanner"
			{
				D.checkHealthSendBuffer[0] = (byte)0x20;
				D.checkHealthSendBuffer[1] = (byte)0;
				for (i = 0; i < bCfg.length; i++)
					D.checkHealthSendBuffer[2 + i] = bCfg[i];
				// 11 bytes = command byte + zero byte + the 9 configuration bytes copied into
				// indices 2..10. The length is 11 for every command, so the others send their
				// zero-filled remainder as well.
				sentPackageLength = 11;
			}
			else if (idx == 5) // Report Scanner Conf
			{
				D.checkHealthSendBuffer[0] = (byte)0x21;
			}
			else if (idx == 6) // "Test Request"
			{
				// These three commands leave byte 0 at zero and put their code in byte 1.
				D.checkHealthSendBuffer[1] = (byte)0x10;
			}
			else if (idx == 7) // Status Request
			{
				D.checkHealthSendBuffer[1] = (byte)0x20;
			}
			else if (idx == 8) // "System Reset"
			{
				D.checkHealthSendBuffer[1] = (byte)0x40;
			}
			else
			{
				addOutput("illegal selection??");
				return;
			}
			D.hidDev.write(D.checkHealthSendBuffer, sentPackageLength, 2000);
			
			// wait for any answer
			long startTime = System.currentTimeMillis();
			// The reply counts as complete once the received count reaches the send buffer's
			// length. Polling every 100 ms for up to 5000 ms gives about 50 checks. This class
			// only resets the count and never advances it.
			int inmax = D.checkHealthSendBuffer.length;
			while (System.currentTimeMillis() < startTime + 5000)
			{	if (WNScannerUSB.debug)
					System.out.println("WNScannerUSB.debug: checkHealth(INTERACT): wait, Len=" + D.checkHealthReceiveBufferLen);
				if (D.checkHealthReceiveBufferLen >= inmax)
					break;
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e1)
				{
				}
			}
			
			// Only "Configure Scanner" logs its full 11 bytes; the other commands log their first
			// 4 bytes.
			addOutput("Scanner COMMAND: " + chcDo.getSelectedItem() + ": " + WNBaseServiceWNLoggerBased.transformFromByteArray2(D.checkHealthSendBuffer, 0, (idx == 4) ? sentPackageLength : 4));
			if (D.checkHealthReceiveBufferLen < inmax)
				addOutput("    error: no answer received!");
			else
			{
				addOutput("--->Answer is (" + D.checkHealthReceiveBufferLen + " bytes): " + WNBaseServiceWNLoggerBased.transformFromByteArray2(D.checkHealthReceiveBuffer, 0, D.checkHealthReceiveBufferLen));
				// Decodes the status bits: byte 1 bit 0x80 set means not ready, 0x20 means
				// hardware error, 0x10 means good beep enabled, and byte 2 bit 0x02 means scanning
				// enabled.
				if (idx == 7)
				{
					String s =
						"    device "
							+ (((((int) D.checkHealthReceiveBuffer[1]) & 0x80) != 0) ? "not " : "")
							+ "ready,"
							+ (((((int) D.checkHealthReceiveBuffer[1]) & 0x20) != 0) ? "hardware error," : "")
							+ "good beep "
							+ (((((int) D.checkHealthReceiveBuffer[1]) & 0x10) != 0) ? "enabled," : "disabled,")
							+ "scanning "
							+ ((((int) D.checkHealthReceiveBuffer[2]) & 0x02) != 0 ? "enabled" : "disabled");
					addOutput(s);
				}
				else if (idx == 5)
				{
					String s =
							"    device "
								+ (((((int) D.checkHealthReceiveBuffer[1]) & 0x80) != 0) ? "not " : "")
								+ "ready,"
								+ (((((int) D.checkHealthReceiveBuffer[1]) & 0x20) != 0) ? "hardware error," : "")
								+ "good beep "
								+ (((((int) D.checkHealthReceiveBuffer[1]) & 0x10) != 0) ? "enabled," : "disabled,")
								+ "scanning "
								+ ((((int) D.checkHealthReceiveBuffer[2]) & 0x02) != 0 ? "enabled" : "disabled");
					addOutput(s);
					// Reply bytes 4..12 become the new bCfg, so later edits start from the
					// device's reported configuration. chcCfgValue is refreshed only when a field
					// or command is selected again.
					for (i = 0; i < bCfg.length; i++)
						bCfg[i] = D.checkHealthReceiveBuffer[4 + i];
					for (i = 0; i < cfgData.length; i++)
					{
						addOutput(cfgData[i].makeString(D.checkHealthReceiveBuffer, 4));
					}
				}
			}
			// Clears the count so that "check ReceiveBuffer" afterwards shows only data that
			// arrived after this exchange.
			D.checkHealthReceiveBufferLen = 0;
		}
		else if (src == btnChkData)
		{
			if (D.checkHealthReceiveBufferLen == 0)
				addOutput("--->Buffer is empty");
			else
			{
				addOutput("--->Received Data  (" + D.checkHealthReceiveBufferLen + " bytes): " + WNBaseServiceWNLoggerBased.transformFromByteArray2(D.checkHealthReceiveBuffer, 0, D.checkHealthReceiveBufferLen));
				// Showing the data also empties the buffer, so each byte is shown once.
				D.checkHealthReceiveBufferLen = 0;
			}

		}
		else if (src == btnExit)
		{
			// Sends a closing event instead of disposing the frame directly, so windowClosing's
			// cleanup runs on this path too.
			FatherFrame.dispatchEvent(new WindowEvent(FatherFrame, WindowEvent.WINDOW_CLOSING));
		}
		else if (src == btnClear)
		{
			lstOutput.removeAll();
		}
	}
	
	private void addOutput(String s)
	{
		lstOutput.add(s);
		// Scrolls so that the newest line is always visible.
		lstOutput.makeVisible(lstOutput.getItemCount() - 1);
	}
	
	///////////////////////////////////////////////////////////////
	
  static int doIt(WNScannerUSB D)
  {
  	try
  	{
  		Frame frm = new Frame( "WNScannerUSB checkHealth()" );
  		// Throws if the device is already in a session. The catch below then turns this into a
  		// return value of -1 before any window is shown.
  		WNScannerUSBch JDevice = new WNScannerUSBch(frm, D);
  		Rectangle WindowBounds = new Rectangle(10,10,640,480);

  		class MyWindowAdapter extends WindowAdapter
  		{
  			Frame frm;
  			WNScannerUSB D;
  			public MyWindowAdapter(Frame frm, WNScannerUSB D)
  			{
  				this.frm = frm;
  				this.D = D;
  			}
  			/**
  			 * Undoes the constructor's claim: it frees the counter and drops both buffers, then
  			 * notifies any thread waiting on the frame's monitor that the session has ended.
  			 */
  			public void windowClosing( WindowEvent e )
  			{
  				frm.dispose();
  				D.isInCheckHealth--;
  				D.checkHealthReceiveBuffer = null;
  				D.checkHealthSendBuffer = null;
  				synchronized (frm)
  				{
  					frm.notify();
  				}
  			}
  		}

  		MyWindowAdapter l = new MyWindowAdapter(frm, D);
  		frm.addWindowListener( l );
			JDevice.build();
  		frm.add("Center", JDevice);
  		frm.setBounds(WindowBounds);

		// Returns right after showing the window; the session then runs on the AWT event thread
		// until the frame is closed.
		frm.show();
		}
	  catch ( Exception e )
	    {
				return -1;
	    }
  	return 0;
	}
}
