package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113base.comm.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * Communication over a TCP socket which emulates a serial port.
 * Data bytes are sent as two ASCII characters each, line by line, with a leading command byte.
 */
class TCPComm implements Runnable
{

/** Message trace flag. */
private static boolean debug;

/**
 * Read once when the class loads, from the system property DCAL.debug; if access is denied,
 * tracing stays off.
 */
static
{
	debug = false;
	try{ debug = Boolean.getBoolean("DCAL.debug");
	}catch(SecurityException se) {}
}

String hostname;

	/**
	 * Socket read timeout in ms. The read thread applies it with setSoTimeout, so a blocked
	 * in.read() returns at least this often and the loop can see syncReadThreadEnd.
	 */
	int lastReadTimout = 5000;
	Object syncRead = new Object();
	// read thread flag. If true, thread will terminate as soon as possible.
	volatile boolean syncReadThreadEnd = false;
	// read thread end flag. Will be set immediately (thread ends).
	volatile boolean syncReadThreadIsEnd = false;
	Thread syncReadThread = null;

	/**
	 * Holds decoded bytes, valid from index 0 up to readBufferLen. It is also the monitor shared
	 * by run() and read().
	 */
	byte[] readBuffer = new byte[32000];
	int readBufferLen = 0;

/** Device open. */
private boolean isOpened = false;

/** DTR output.  */
boolean isDTR = false;

/** RTS output.  */
boolean isRTS = false;

/** DSR input.  */
boolean isDSR = false;

/** CTS input.  */
boolean isCTS = false;

/**
 * Sole Constructor. Actual open is done with {@link #open}
 * @param hostname "host" or "host:port" to connect to
 * @param timeout not used
 * @param threadName not used
 */
TCPComm( String hostname, int timeout, String threadName )
{
	this.hostname = hostname;
}

InputStream in ;
OutputStream out;


Socket sok;
String host = "";
int port = 32000;


/**
 * Opens the socket connection to the host given at construction time
 * (default port 32000) and starts the read thread.
 * @throws CommException when the connection cannot be opened.
 */
void open() throws CommException
{
	// Splits at the first ':'. For example, "pos1:4711" gives host "pos1" and port 4711. Without a
	// colon, or with a non-numeric port, 32000 is used.
	int pos = hostname.indexOf(':');
	String p;
	if( pos < 0 )
	{
		host = hostname;
		p = "32000";
	} else
	{
		host = hostname.substring(0,pos);
		p = hostname.substring(pos+1);
	}
	
	try{ port = new Integer(p);
	} catch(NumberFormatException nfe)
	{
		port = 32000;
	}
	
	try{
		sok = new Socket(host, port);
		in = sok.getInputStream();
		out = sok.getOutputStream();
		lastReadTimout = 5000;
	}catch( IOException ioe )
	{
		System.out.println("SimpleTCPIPDevice.open():ERROR cannot open port "+ port+" at host '" +host + "': "+ioe.getLocalizedMessage());
		if( sok != null ) try { sok.close(); }catch( IOException dummy ) {} 
		if( in != null ) try { in.close(); }catch( IOException dummy ) {} 
		if( out != null ) try { out.close(); }catch( IOException dummy ) {} 
		String s = "Error opening Socket connection '"+host+ ",p="+port+": " + ioe.getMessage();
		MSG(s);
		throw new CommException(13, s  );
	}
	// Resets the buffer and thread flags before the read thread starts, so a reopen begins with no
	// stale data.
	isOpened = true;
	readBufferLen = 0;
	syncReadThreadEnd = false ;
	syncReadThreadIsEnd = false;
	syncReadThread = new Thread(this);
	syncReadThread.start();
}


/** Close the device. Sets {@link #isOpened} to false. */
void close() throws CommException
{
	// Order matters. checkOpen() rejects new calls first. Closing the socket unblocks in.read() in
	// the thread. notify() wakes a waiting read(). Then this polls every 200 ms until run() has
	// ended.
	isOpened = false;
	
	try{ if( sok != null ) sok.close(); } catch(IOException ioe) {} 
	try{ if( in != null ) in.close(); } catch(IOException ioe) {} 
	try{ if( out != null ) out.close(); } catch(IOException ioe) {} 
	syncReadThreadEnd = true;
	synchronized (readBuffer) 
	{	
		readBuffer.notify();
	}
	while( syncReadThread != null && !syncReadThreadIsEnd) // wait until thread ends
		sleep(200);
}

boolean getIsOpened()
{
	return isOpened;
}

private void checkOpen() throws CommException
{
	if( isOpened == false )
	{
		throw new CommException( 13,  "Error setSerialPortParams Socket connection '"+hostname+ ": port not opened");
	}
}

void setSerialPortParams( int baudrate, int bits, int stopBits, int parity, int handShake) throws CommException
{
	
}

boolean getDTR() throws CommException
{
	checkOpen();
	return isDTR;
}

boolean getDSR() throws CommException
{
	checkOpen();
	return isDSR;
}
boolean getCTS() throws CommException
{
	checkOpen();
	return isCTS;
}
boolean getRTS() throws CommException
{
	checkOpen();
	return isRTS;
}

void setRTS( boolean v) throws CommException
{
	checkOpen();
	isRTS = v;
	try{
		// Control line: 's', then 'R' or 'r' for RTS on or off, terminated by LF (10). setDTR
		// sends 'D' or 'd' the same way.
		out.write('s');
		out.write(isRTS? 'R':'r');
		out.write(10);
		out.flush();
	}catch(IOException ioe)
	{
		sleep(100);
		throw new CommException(13, "Error writing to  Socket connection (setRTS):"+ioe.getMessage());
	}
}
void setDTR( boolean v) throws CommException
{
	checkOpen();
	isDTR = v;
	try{
		out.write('s');
		out.write(isDTR? 'D':'d');
		out.write(10);
		out.flush();
	}catch(IOException ioe)
	{
		sleep(100);
		throw new CommException(13, "Error writing to  Socket connection (setRTS):"+ioe.getMessage());
	}
}

void clearError() throws CommException
{
	checkOpen();
}

/**
 * Performs an actual write to the socket.
 * @throws CommException when writing (or flushing) to the socket fails.
 */
int write(byte buffer[], int offset, int numBytes, int timeout ) throws CommException
{
	checkOpen();
	MSG(".write len="+numBytes+",offs="+offset+",  : "+transformFromByteArray(buffer, offset, numBytes));

	try{
		// Data line: 'w', then two characters per byte, then LF. For example, 0x4F is sent as
		// "4?".
		out.write('w');
		out.write(byte2ASCII(buffer, offset, numBytes));
		out.write(10);
		out.flush();
	}catch(IOException ioe)
	{
		sleep(100);
		throw new CommException(13, "Error writing to  Socket connection:"+ioe.getMessage());
	}
	return numBytes;
}

/**
 * Reads data received by the read thread.
 * @param timeout time in msec to wait if no data are buffered yet
 * @throws CommException 
 */
int read( byte[] buffer, int offset, int numBytes, int timeout ) throws CommException
{
	MSG(".read len="+numBytes+",offs="+offset+",  timeout="+timeout);
	checkOpen();
	int readBytes = 0;

	// if buffer contains already data ,use them
	synchronized (readBuffer) 
	{
		// Waits only when nothing is buffered. After the timeout, 0 is returned if the buffer is
		// still empty. A timeout of 0 waits without limit, as Object.wait does.
		if( readBufferLen == 0)
		{
			try{ readBuffer.wait(timeout);
			}catch(InterruptedException ie) {}
		}
		if( readBufferLen > 0)
		{
			// Copies at most numBytes and moves the rest to the front. With 10 bytes buffered and
			// numBytes 4, this returns 4 and keeps 6.
			for( readBytes = 0; readBytes < readBufferLen && readBytes < numBytes; readBytes++)
			{
				buffer[offset+readBytes] = readBuffer[readBytes];
			}
			// do we have a partial read? if yes then shift rest to position 0.
			if( readBytes < readBufferLen) 
			{
				for( int i = 0; i < readBufferLen - readBytes; i++)
				{
					readBuffer[i] = readBuffer[i+readBytes];
				}
			}
			readBufferLen -= readBytes;
			
			MSG("  read () returns " + readBytes);
			return readBytes;
		}
	}
	MSG("  read () returns " + 0);
	return 0;
}

private void sleep( int ms)
{
	try{ Thread.sleep(ms); } catch(InterruptedException ie){}
}

/**
 * Message trace output if {@link #debug} is true.
 * @param s
 */
private static void MSG( String s )
{
	if( debug )
	{
		System.out.println("SimpleTCPIPDevice.TCPComm:"+new Date().toString()+":"+s);
	}
}

/**
 * Bytes up to 0x20, and negative bytes (0x80 to 0xFF), appear as \xNN. For example, LF becomes
 * "\x0a".
 */
protected static String transformFromByteArray( byte[] b, int offset, int len)
{
	StringBuffer sb = new StringBuffer();
	if(b == null)
		return "<null>";
	for(int i=offset;i<offset+len;i++)
	{
		if( b[i] > 0x20 )
			sb.append((char)b[i]);
		else
		{
			sb.append("\\x");
			String s = Integer.toHexString(b[i] & 0xff);
			if( s.length() == 1)
				sb.append("0");
			sb.append(s);
		}
	}
	return sb.toString();
}

protected byte[] byte2ASCII(byte[] b, int offs, int len) {
	byte[] b2 = new byte[len*2];
	for( int i = 0; i < len; i++ )
	{
		// Each nibble is ORed with 0x30, so 0x0 to 0x9 give '0' to '9' and 0xA to 0xF give ':' to
		// '?'.
		b2[2*i] = (byte)(( (b[offs+i] >> 4) & 0xf) | 0x30);
		b2[2*i+1] = (byte)((b[offs+i] & 0xf ) | 0x30);
	}
	return b2;
}

protected byte[] ASCII2Byte(byte[] b, int offs, int len) {
	byte[] b2 = new byte[len/2];
	for( int i = 0; i < len/2; i++ )
	{
		// Uses only the low nibble of each character. With an odd len, the last character is
		// ignored.
		b2[i] = (byte)(( (b[offs+2*i] & 0xf) << 4 & 0xf0) | (b[offs+2*i+1] & 0xf) );
	}
	return b2;
}


public void run()
{
	int ret;
	int cnt = 0;
	int oldTimeout = -1;

			MSG("starting thread");
			while( syncReadThreadEnd == false ) // is set by close()
			{
				// we first check for a new timeout value
				try
				{
					if( oldTimeout != lastReadTimout)
					{
						oldTimeout = lastReadTimout;
						sok.setSoTimeout(oldTimeout);
					}
				}catch(SocketException soe)
				{
					MSG("Error reading from Socket connection (set timeout):"+soe.getMessage());
				}

				try{

					ret = in.read();
					MSG("###command byte read is 0x"+Integer.toHexString(ret) + "='"+(char)ret+"'");
					// A negative value means end of stream. The thread sleeps and retries until
					// close() sets the end flag.
					if( ret < 0 )
					{
						MSG("error reading from socket ?!");
						sleep(100);
						continue;
					}
					else if( ret == 'r' ) // data coming
					{
						cnt = 0;
						synchronized (readBuffer) 
						{	
							MSG("run(): start read 1: each byte is splitted into two bytes  )");
							// Pairs of characters form one byte: the first gives the high nibble,
							// the second the low nibble. The lock is held for the whole line, so
							// read() never sees half a line.
							while( (ret = in.read()) != 10 && ret >= 0)
							{
								MSG("run(): start read 2:0x" + Integer.toHexString(ret));
								// When the buffer is full, the remaining characters are still
								// consumed, so the stream stays aligned to the next LF.
								if( readBufferLen >= readBuffer.length )
									continue; // buffer full: discard rest of line
								if( cnt++ % 2 == 0)
									readBuffer[readBufferLen] = (byte) (ret << 4 & 0xf0);
								else
								{
									{
										readBuffer[readBufferLen] = (byte) (readBuffer[readBufferLen]  | (ret << 0 & 0xf));
										MSG("###byte read is 0x"+Integer.toHexString(readBuffer[readBufferLen] & 0xff));
										readBufferLen++;
										if( readBufferLen  >= readBuffer.length-1)
										{
											MSG("Error: buffer overrun ; too many bytes received..");
										}
									}
								}
							}
							if( ret < 0)
							{
								MSG("Error: reading from socket...");
							}
							readBuffer.notify();
						}
					} else // unknown command: flush until end of line
					{
						MSG("ERROR: internal communication protocol error: unknown command '"+((byte)ret)+"'");
						// Skips to the end of the line so the next command byte is read in sync.
						while( ((ret = in.read()) != 10 && ret >= 0))
						{
						}
					}
				}catch(IOException ioe)
				{
					sleep(100);
					continue;
				}
			}
		// Releases the wait loop in close().
		syncReadThreadIsEnd = true;
		MSG("ending thread");

}

}
