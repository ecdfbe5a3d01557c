package com.wn.retail.jpos113;

/**
 * This interface describes constants used in the MSRService classes.
 * It holds the description of Info directio commands
 */
public interface WNMSR7816Const	
{
	  /**
	   * Project Revision
	   */
	String SVN_REVISION =	"$Revision: 2334 $";          //$NON-NLS-1$
	  /**
	   * Source file date of last change
	   */
	String SVN_DATE =	"$LastChangedDate:: 2010-05-20 17:35:28#$";  //$NON-NLS-1$


	  /**
	   * directIO method: get status
	   */
	public static final int	SC_DIRECTIO_METHOD_GET_STATUS	=	1;
	  /**
	   * directIO method: read data
	   */
	public static final int	SC_DIRECTIO_METHOD_READ_DATA	=	2;
	  /**
	   * directIO method: write data
	   */
	public static final int	SC_DIRECTIO_METHOD_WRITE_DATA	=	3;




	  /**
	   *enum of states of the automat for state machine
	   */
	public static final int
    SC_READ_DATA				= 11;
			
	public static final int
    SC_READ_PROGRAM				= 12;
			
	public static final int
    SC_EXECUTE_AND_READ_DATA    = 13;
			
	public static final int
    SC_XML_READ_BLOCK_DATA      = 14;   // returns xml with data string rx (hex coded)

	/**
	 * States 21 to 26 follow the read states 11 to 14 as a separate group. Each state value must
	 * stay unique so the state machine can tell them apart.
	 */
	public static final int
    SC_STORE_DATA				= 21;
			
	public static final int
    SC_STORE_PROGRAM			= 22;
			
	public static final int
    SC_EXECUTE_DATA				= 23;
			
	public static final int
    SC_XML_BLOCK_DATA           = 24;   // sends xml with data string tx (hex coded) until no more data available

	public static final int
	SC_SECURITY_FUSE          = 25;
	
	public static final int
	SC_RESET          = 26;
	
	  /**
	   *enum of jpos esc_codes
	   */
	public static final int
    JPOS_ESC_READ				= 201;
	/**
	 * The escape codes run from 201 to 204, clear of the state values 11 to 26 and the directIO
	 * methods 1 to 3.
	 */
	public static final int
    JPOS_ESC_WRITE				= 202;
	public static final int
	JPOS_ESC_TORN				= 203;
    public static final int
    JPOS_ESC_NO_CARD			= 204;

  }
