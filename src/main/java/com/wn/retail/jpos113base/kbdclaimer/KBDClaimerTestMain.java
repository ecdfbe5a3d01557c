/*
 * Interactive AWT test tool, run as an applet or from main in a frame, for the native keyboard
 * claimer calls in WindowsAdapter. The open button builds an open type from two checkboxes, calls
 * open and, on success, starts a thread that calls read in a loop and logs each result to the
 * list. Close and exit set IsEnde so that loop stops after its current read returns. The write
 * button parses the text field as hex byte pairs and passes them to write; picking a command from
 * the choice fills the field with the matching code.
 */
package com.wn.retail.jpos113base.kbdclaimer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Array;

public class KBDClaimerTestMain extends Applet implements ActionListener, ItemListener, Runnable {

	private Frame	FatherFrame;
	
	/**
	 * Stop flag for the read loop in run: cleared before each thread start, set by close and exit.
	 */
	private boolean	IsEnde					= false;
	
	private Thread	ThRead					= null;
	
	/**
	 * Numbers read calls in the log; reset on every open attempt.
	 */
	private int		Count					= 0;

	public final static String SVN_REVISION = "$Revision: 2334 $";
	public final static String SVN_DATE     = "$LastChangedDate:: 2010-05-20 17:35:28#$";
	public final static String VERSION      = "1.0" + " - Win32 " + "Java written";
	public final static String PRG_NAME     = "KBDClaimerTest";
	
	public KBDClaimerTestMain() {
		this( null );
	}

	public KBDClaimerTestMain( Frame Frm ) {
		FatherFrame = Frm;
	}
	
	Button		openBtn				= new Button( "open" );
	Button		closeBtn			= new Button( "close" );
	Button		clearBtn			= new Button( "clear" );
	Button		exitBtn				= new Button( "exit" );
	Label		openTypeLbl			= new Label( "OpenType:" );
	Button		writeBtn			= new Button( "write Keyboard Controller" );
	Font		ft					= new Font( "Arial", Font.BOLD, 14 );
	
	Choice		wrChc				= new Choice();
	TextField	wrTxt				= new TextField( 20 );
	Checkbox	chkOpenSystemType	= new Checkbox("system hook");
	Checkbox	chkOpenNoKBDType	= new Checkbox("not keyboard");
	Choice		openTypeChc			= new Choice();

	List		Liste				= new List( 12, false );
	
	/* Command-Names */
	static String[]	commandNames = new String[] { 	"WN get FW version",
			"WN enable MSR(and DOSMODE)",
			"WN enable LOCK(and DOSMODE)",
			"Keyboard Echo",
			"Keyboard Reset",
			"Read Keyboard ID",
			"SET LED 1", 
			"SET LED 2", 
			"PREH  get FW version", 
			"PREH get ID string"};

	/**
	 * Entries line up by index with commandNames; each is space-separated hex bytes, so "ED 01" is
	 * written as 0xED, 0x01.
	 */
	static String[]	commandCodes = new String[] {	"D3", 
			"D0",
			"D1",
			"EE", // Keyboard Echo 
			"FF", // Keyboard Reset 
			"F2", // Read Keyboard ID 
			"ED 01", // SET LED 1
			"ED 02", // SET LED 2
			"EF 00", 
			"EF 10"};
	
	public void build() {
		setBackground( Color.lightGray );
		setFont( ft );
		setLayout( new BorderLayout() );
		Panel p0 = new Panel();
		p0.setLayout( new BorderLayout() );
		
		Panel p1 = new Panel();
		p1.add( clearBtn );
		p1.add( openBtn );
		p1.add(openTypeLbl);
		p1.add(chkOpenSystemType);
		p1.add(chkOpenNoKBDType);
		p1.add( closeBtn );
		p1.add( exitBtn );
		p0.add( p1, BorderLayout.NORTH );
		
		p1 = new Panel();
		p1.add( writeBtn );
		p1.add( wrChc );
		// Added in array order so the selected index also indexes commandCodes.
		for (int i = 0; i < commandNames.length; i++) {
			wrChc.add( commandNames[ i ] );
		}
		p1.add( wrTxt );
		p0.add( p1, BorderLayout.CENTER );

		add( p0, BorderLayout.NORTH );
		p1 = new Panel( new BorderLayout() );
		p1.add( Liste );
		add( p1, BorderLayout.CENTER );
	}
	
	public void actionPerformed( ActionEvent e ) {
		if( e.getSource() == openBtn ) {
			openTypeChc.getSelectedIndex();
			int OpenType = 0;
			// A checked "system hook" gives 0, which equals KBDCLAIMER_SYSTEM, otherwise
			// KBDCLAIMER_PROCESS (1); "not keyboard" ORs in 2, so unchecked plus "not keyboard"
			// gives 3.
			OpenType = chkOpenSystemType.getState() ? 0 : WindowsAdapter.KBDCLAIMER_PROCESS;
			if (chkOpenNoKBDType.getState()) {
				OpenType |= WindowsAdapter.KBDCLAIMER_NOKBD;
			}
			Liste_add( "Calling Open('" + OpenType + "')" );
			boolean bret = WindowsAdapter.open( OpenType );
			Count = 0;
			if( bret ) {
				// A new reader thread for each successful open; IsEnde is cleared first so the
				// loop in run does not end at once.
				ThRead = new Thread( this );
				IsEnde = false;
				ThRead.start();
				Liste_add( "kbdclaimer.WindowsAdapter: open OK" );
			} else {
				Liste_add( "cannot open kbdclaimer.WindowsAdapter " );
			}
		} else if( e.getSource() == closeBtn ) {
			Liste_add( "Calling Close()" );
			WindowsAdapter.close();
			// The reader thread ends only once its pending read returns and it checks the flag
			// again.
			IsEnde = true;
			ThRead = null;
			Liste_add( "kbdclaimer.WindowsAdapter: close OK" );
		} else if( e.getSource() == exitBtn ) {
			Liste_add( "Calling Close+Exit()" );
			WindowsAdapter.close();
			IsEnde = true;
			ThRead = null;
			Liste_add( "kbdclaimer.WindowsAdapter: close OK" );
			System.exit(0);
		} else if( e.getSource() == writeBtn ) {
			// Room for 40 bytes, so the text may hold at most 80 hex digits.
			byte b[] = new byte[ 40 ];
			int ret = 0;
			int length = 0;
			byte[] cmd = wrTxt.getText().getBytes();
			String s = "";
			int i;
			// Spaces and tabs are removed so that only hex digits remain to be paired.
			for( i = 0; i < cmd.length; i++ ) {
				if( ! ( ( cmd[ i ] == ' ' ) || ( cmd[ i ] == '\t' ) ) ) {
					s += (char)cmd[ i ];
				}
			}
			Liste_add( "Calling write(\"" + s + "\")" );
			length = 0;
			// Takes two digits at a time, so the digit count must be even; a pair that is not
			// valid hex is sent as 0, because the exception is ignored and val keeps its initial
			// value.
			for (i = 0; i < s.length(); i += 2) {
				String s1 = s.substring(i, i + 2);
				int val = 0;
				try {
					val = Integer.parseInt(s1, 16);
				} catch (NumberFormatException e1) {
				}
				b[length++] = (byte) val;
			}
			System.out.print("writing bytes: ");
			for (i = 0; i < length; ++i) {
				System.out.print(" " + Integer.toHexString(b[i] & 0xFF));
			}
			System.out.println();
			ret = WindowsAdapter.write( b, 0, length );
			Liste_add( "kbdclaimer.WindowsAdapter: write returns " + ret );
		} else if( e.getSource() == clearBtn ) {
			Liste.removeAll();
		} 
	}
	
	public void itemStateChanged( ItemEvent e ) {
		if( e.getSource() == wrChc ) {
			wrTxt.setText( commandCodes[ wrChc.getSelectedIndex() ] );
		}
	}
	
	public void combineControl() {
		openBtn.addActionListener( this );
		closeBtn.addActionListener( this );
		clearBtn.addActionListener( this );
		exitBtn.addActionListener( this );
		writeBtn.addActionListener( this );
		wrChc.addItemListener( this );
	}
	
	/**
	 * Appends and scrolls to the new last entry; called both from the AWT event thread and from
	 * the reader thread.
	 */
	public void Liste_add( String s ) {
		Liste.add( s );
		Liste.makeVisible( Liste.getItemCount() - 1 );
	}
	
	/**
	 * Result 0 means no key, a negative result is an error, and a positive result is logged as
	 * four bytes from high to low, e.g. 0x1C as "0x0 0x0 0x0 0x1c".
	 */
	public void run() {
		while( !IsEnde ) {
			Liste_add( "Calling read() #" + ( ++Count ) );
			System.out.println("before read.");
			int key = WindowsAdapter.read();
			System.out.println("#" + Count + " after read, key =" + key + ", 0x" + Integer.toHexString(key));
			if( key == 0 ){
				Liste_add( "cannot read kbdclaimer.WindowsAdapter, no key present" );
			} else if( key < 0 ) {
				Liste_add( "cannot read kbdclaimer.WindowsAdapter, read error key =" + key );
			} else {
				String s = "kbdclaimer.WindowsAdapter: read ok:";
				s += " " + "0x" + Integer.toHexString( (key>>24) & 0xff );
				s += " " + "0x" + Integer.toHexString( (key>>16) & 0xff );
				s += " " + "0x" + Integer.toHexString( (key>> 8) & 0xff );
				s += " " + "0x" + Integer.toHexString( (key>> 0) & 0xff );
				Liste_add( s );
			}
		}
	}

	/**
	 * Applet start-up: builds the controls and registers the listeners, as main does for the
	 * stand-alone frame.
	 */
	public void init() {
		System.out.println( "init() called." );
		getParameter( "arg0" );
		build();
		combineControl();
	}

	public void start() {
		System.out.println( "start() called." );
		setEnabled( true );
	}

	public void stop() {
		System.out.println( "stop() called." );
		setEnabled( false );
	}

	public void destroy() {
		System.out.println( "destroy() called." );
	}
	
	/**
	 * Exits with status 1 and a usage note when no argument is given.
	 */
	public static void main( String[] Args ) {
		if( Array.getLength( Args ) < 1 ) {
			System.out.println( "" );
			System.out.println( "call JAVA KBDClaimerTest <kbdclaimer.WindowsAdapter-name>" );
			System.out.println( "     to test the kbdclaimer.WindowsAdapter-interface" );
			System.exit( 1 );
		}

		Frame frm =new Frame( "KBDClaimerTestMain - a test of kbdclaimer.WindowsAdapter class" );
		// The icon is set only when the resource exists on the class path.
		if( KBDClaimerTestMain.class.getResource( "/beetlejpos.gif" ) != null ) {
			frm.setIconImage(
					Toolkit.getDefaultToolkit().getImage(
					KBDClaimerTestMain.class.getResource("/beetlejpos.gif") ));
		}

		class MyWindowAdapter extends WindowAdapter {

			Frame frm;
			
			public MyWindowAdapter( Frame frm ) {
				this.frm = frm;
			}
			
			/**
			 * Closing the window ends the whole program.
			 */
			public void windowClosing( WindowEvent e ) {
				frm.dispose();
				System.exit(0);
			}
		}
		MyWindowAdapter l = new MyWindowAdapter( frm );
		frm.addWindowListener( l );
		KBDClaimerTestMain M = new KBDClaimerTestMain( frm );
		M.build();
		M.combineControl();
		frm.add( M );
		frm.pack();
		// The fixed size replaces the size computed by pack.
		frm.setLocation( 10, 60 ); 
		frm.setSize( 600, 200 );
		frm.show() ; 
	}
}
