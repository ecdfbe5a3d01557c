/*
 * Turns raw bytes from a retail device into JavaPOS scanner data events. inputAvailable collects
 * incoming bytes until a configured trailer sequence is complete, strips a configured header, and
 * hands the bytes to ConvScanData, which picks a row of the active label-type table to get the
 * label type and label bytes. The label info is queued with putEvent and comes back as
 * additionalData in preDataEvent, which copies it into the ScanData, ScanDataLabel and
 * ScanDataType properties; postDataEvent and postErrorEvent switch the device on again when the
 * application still wants data. open must run first: it creates the device object, registers this
 * instance as its listener and reads the configuration that chooses the label table, control
 * strings and modes. claim, setDeviceEnabled, setDataEventEnabled and each received label then
 * turn the device on or off according to queuingMode, scannerModeB, autoDisable and the
 * oposCompatible option, using state that application calls and device callbacks share.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.ExtCmdExecuter;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService113;

public class WNScanner extends WNBaseServiceWNLoggerBased implements ScannerService113, JposConst, ScannerConst,
		DCALEventListener {

	/**
	 * Parsed by StringHelper.getVersionFromSVNRevision in getDeviceServiceDescription to put the
	 * revision number into the description text.
	 */
	public static final String SVN_REVISION = "$Revision: 21037 $";

	/**
	 * Parsed by StringHelper.getDateFromSVNDate so the description can show the date part of this
	 * keyword string.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2015-03-20 08:34:53#$";

	/**
	 * Capacity of internalScanDataBuffer. inputAvailable resets the buffer once its length exceeds
	 * getLabelSizeLimit, whose largest result is 9999. The length can therefore reach at most
	 * 10000, and the highest index written is 9999, the last slot.
	 */
	private static final int MAX_DATA_BYTES = 10000;

	/**
	 * Default header byte in headerStrings. The size-limit check in inputAvailable also skips it
	 * to find the label identifier byte.
	 */
	private static final byte SCAN_HEADER_STX = 2;

	/**
	 * ETX, CR and LF are each a one-byte trailer in the default trailerStrings, so any one of them
	 * ends a label unless trailerSequence is configured.
	 */
	private static final byte SCAN_TRAILER_ETX = 3;

	private static final byte SCAN_TRAILER_LF = 10;

	private static final byte SCAN_TRAILER_CR = 13;

	/**
	 * Shared empty array used as the "no data" value for the scan properties and for a label that
	 * matched no label type.
	 */
	private static final byte[] ZEROBYTEARRAY = new byte[0];

	// Extensions:
	private String beepOnLabelWavFile = null;

	/**
	 * Program started for the wave file. It falls back to /usr/bin/play when BeepOnLabelWavFile is
	 * set but PlayWaveCommand is not.
	 */
	private String playWaveCommand = null;

	/**
	 * Passed with playWaveRetries to ExtCmdExecuter.executeCommand each time a label is delivered
	 * with a wave file configured.
	 */
	private boolean playWaveAsync = true;

	private int playWaveRetries = 20;

	/**
	 * Created in open only when getDMIInfo is "on". It is set back to null whenever the adapter
	 * reports itself disabled or its classes or methods are missing, which is why every use checks
	 * getCIMData and jcim != null.
	 */
	protected JavaCIMAdapter jcim = null;

	/**
	 * Set from the getDMIInfo entry of the device configuration. open clears it when the adapter
	 * cannot be used.
	 */
	protected boolean getCIMData = false;

	// protected = status fields
	protected boolean decodeData;

	/**
	 * Raw bytes of the last delivered label, with header and trailer already removed by
	 * inputAvailable. preDataEvent sets it.
	 */
	protected byte[] scanData = ZEROBYTEARRAY;

	/**
	 * Label bytes of the last delivered scan, with precedings, check digit and postcedings added
	 * by ConvScanData. getScanDataLabel reports it only while decodeData is true.
	 */
	protected byte[] scanDataLabel = ZEROBYTEARRAY;

	/**
	 * Label type chosen by ConvScanData, or 0 when no label-type row matched.
	 */
	protected int scanDataType;

	// = properties of this implementation
	protected boolean opened;

	/**
	 * From the queuingMode entry. When true, setDataEventEnabled leaves the device alone, and
	 * inputAvailable keeps it enabled after a label unless autoDisable is set. setDeviceEnabled
	 * switches the device on and off instead.
	 */
	protected boolean queuingMode; // queuingMode == "on": (for automatic
									// dcal.disable()/enable())

	protected boolean dsrControl;

	/**
	 * Error code used by the "not claimed" checks. claim sets it to JPOS_E_CLAIMED when the device
	 * reported being claimed elsewhere, so later calls report that cause.
	 */
	protected int notClaimedErrorCode;

	/**
	 * From scannerMode B. Enabling adds an extra disable/enable pulse, preDataEvent pulses the
	 * device with a 50 ms pause, and inputAvailable does not switch the device off after a label.
	 */
	protected boolean scannerModeB; // modeB: makes a edge to scanner after
									// event

	protected byte[][] controlStrings;

	/**
	 * Indexes into controlStrings: entry 0 is written after enabling the device, entry 1 before
	 * disabling it, and entry 2 by clearInput. isControlStringSet guards against missing or empty
	 * entries.
	 */
	private static final int CTL_ENABLE = 0;

	private static final int CTL_DISABLE = 1;

	private static final int CTL_RESET = 2;

	// last errorState
	protected String errorText; // Description of error as string, for display

	protected String errorTextextended; // Description of error as extended

	protected int errorCode; // Error description a int

	// OPOS properties
	protected OSServiceConfiguration serviceConfiguration;

	// = DCAL members
	protected IRetailDevice dcal;

	/**
	 * Prefix joined with the logical name in open to form the configuration key, e.g.
	 * "service.Scanner." plus "SCN1".
	 */
	protected String serviceConfSubkey = "service.Scanner.";

	protected String portSubkey = "WN.Ports.";

	/**
	 * Trace module name passed to TraceRetailDevice.instanciateRetailDevice when open creates the
	 * device object.
	 */
	protected static final String traceModule = "DS-WNScanner";

	/**
	 * Set once per class load from the system property WNJavaPOS.debug.ds.Scanner. It turns on the
	 * System.out prints in this class.
	 */
	private static boolean debug = false;

	// internal stuff
	protected byte[] internalScanDataBuffer;

	/**
	 * Number of bytes gathered so far for the current label. It is reset to 0 after each trailer,
	 * after an over-long label and in clearInput.
	 */
	private int internalScanDataBufferLength;

	/**
	 * Buffer index where the current trailer candidate began, or -1 while no byte has matched the
	 * first byte of any trailer.
	 */
	private int internalScanDataTrailerStartIdx;

	/**
	 * Logical name given to open. It is used to build the configuration key and the device name.
	 */
	private String logicalname;

	/**
	 * When set from omitUPCALeadingZero "true", preDataEvent drops a leading '0' from UPCA labels
	 * of 13 bytes and UPCA_S labels of 15 or 18 bytes.
	 */
	private boolean omitUPCALeadingZero = false;

	/**
	 * When set from omitUPCELeadingZero "true", preDataEvent drops a leading '0' from UPCE labels
	 * of 7 bytes and UPCE_S labels of 9 or 12 bytes.
	 */
	private boolean omitUPCELeadingZero = false;

	/**
	 * When set from oposCompatible "true", setDeviceEnabled always switches the device. The
	 * enable/disable strings are then skipped in setDataEventEnabled, the post-label disable and
	 * the pre/postDataEvent hooks, and a trailing CR is cut from scanData.
	 */
	private boolean confOposCompatible = false;

	/**
	 * Set when inputAvailable disabled the device because the event queue was full. A later pass
	 * through inputAvailable that finds room clears it and enables the device again.
	 */
	private boolean eventQueueWasFull = false;

	/**
	 * Candidate header sequences removed from the front of a finished label. The headerSequence
	 * entry replaces this default.
	 */
	byte[][] headerStrings = { { SCAN_HEADER_STX } };

	/**
	 * Candidate trailer sequences, one per row. Matching starts at a row's first byte, and the
	 * trailerSequence entry replaces the default.
	 */
	byte[][] trailerStrings = { { SCAN_TRAILER_ETX }, { SCAN_TRAILER_CR }, { SCAN_TRAILER_LF } };

	/**
	 * Symbology codes for GS1 DataMatrix and GS1 QR Code. codeCodes and both label tables use
	 * them.
	 */
	private static final int SCAN_SDT_GS1DATAMATRIX = 0xD0;

	private static final int SCAN_SDT_GS1QRCODE = 0xD1;

	// Translation of symbol names to OPOS-Values:
	private static final String[] codeNames = { "UPCA", "UPCE", "JAN8", "EAN8", "JAN13", "EAN13", "TF", "ITF",
			"Codabar", "Code39", "Code93", "Code128", "UPCA_S", "UPCE_S", "UPCD1", "UPCD2", "UPCD3", "UPCD4", "UPCD5",
			"EAN8_S", "EAN13_S", "EAN128", "OCRA", "OCRB", "PDF417", "MAXICODE", "GS1", "GS1E", "DATAMATRIX", "QRCODE",
			"AZTEC", "UPDF417", "GS1DATAMATRIX", "GS1QRCODE", "OTHER" };

	/**
	 * Parallel to codeNames by index: getScanLabelTypes finds a name and takes the code at the
	 * same position. So JAN8 and EAN8 both give SCAN_SDT_EAN8, GS1 gives SCAN_SDT_RSS14 and GS1E
	 * gives SCAN_SDT_RSS_EXPANDED.
	 */
	private static final int[] codeCodes = { SCAN_SDT_UPCA, SCAN_SDT_UPCE, SCAN_SDT_EAN8, SCAN_SDT_EAN8,
			SCAN_SDT_EAN13, SCAN_SDT_EAN13, SCAN_SDT_TF, SCAN_SDT_ITF, SCAN_SDT_Codabar, SCAN_SDT_Code39,
			SCAN_SDT_Code93, SCAN_SDT_Code128, SCAN_SDT_UPCA_S, SCAN_SDT_UPCE_S, SCAN_SDT_UPCD1, SCAN_SDT_UPCD2,
			SCAN_SDT_UPCD3, SCAN_SDT_UPCD4, SCAN_SDT_UPCD5, SCAN_SDT_EAN8_S, SCAN_SDT_EAN13_S, SCAN_SDT_EAN128,
			SCAN_SDT_OCRA, SCAN_SDT_OCRB, SCAN_SDT_PDF417, SCAN_SDT_MAXICODE, SCAN_SDT_RSS14, SCAN_SDT_RSS_EXPANDED,
			SCAN_SDT_DATAMATRIX, SCAN_SDT_QRCODE, SCAN_SDT_AZTEC, SCAN_SDT_UPDF417, SCAN_SDT_GS1DATAMATRIX,
			SCAN_SDT_GS1QRCODE, SCAN_SDT_OTHER };

	static {
		// A SecurityException while reading the property is ignored, which leaves debug false.
		try {
			debug = Boolean.getBoolean("WNJavaPOS.debug.ds.Scanner");
		} catch (SecurityException e) {
		}
	}

	/**
	 * One row of the label recognition table. codeHeader is the identifier prefix at the start of
	 * the data, lens lists the allowed lengths of what follows it, matchPattern can further
	 * restrict that data, precedings and postcedings wrap the label, and cd/cdToDeliver control
	 * the check digit.
	 */
	class ScanLabelTypes {

		/**
		 * Scanner data type reported when this row matches.
		 */
		int type;

		/**
		 * Bytes placed before the label in ScanDataLabel.
		 */
		byte[] precedings = null;

		/**
		 * Bytes placed after the label, after any check digit.
		 */
		byte[] postcedings = null;

		/**
		 * Prefix the data must start with. ConvScanData strips it from the label, and the longest
		 * matching header decides between rows.
		 */
		byte[] codeHeader = null;

		/**
		 * Checked against the data after the header by compareStringPattern. A null or empty
		 * pattern, or a lone '*', skips the check.
		 */
		byte[] matchPattern = null;

		/**
		 * Allowed lengths of the data after the header. A 0 ends the list, and a value whose low
		 * byte is 0xff (255 or -1) allows any length. The fifth slot stays 0 in the table
		 * constructors, so a list of four still ends.
		 */
		byte lens[] = { 0, 0, 0, 0, 0 };

		/**
		 * When above 0, the last byte after the header is taken as the scanner's check digit and
		 * left out of the label. When 2, it must equal checkDigit1, otherwise ConvScanData returns
		 * null.
		 */
		int cd = 0;

		/**
		 * 0 appends no check digit to the label, 1 appends the scanner's byte, and any other
		 * positive value appends the digit from checkDigit1.
		 */
		int cdToDeliver = 0;

		/**
		 * The shorter constructors pass 0 for the missing lengths, which ends the length list, and
		 * leave precedings and matchPattern null.
		 */
		ScanLabelTypes(int type, String header, int len1) {
			this(type, header, len1, 0, 0, 0, null);
		}

		ScanLabelTypes(int type, String header, int len1, int len2) {
			this(type, header, len1, len2, 0, 0, null);
		}

		ScanLabelTypes(int type, String header, int len1, int len2, int len3) {
			this(type, header, len1, len2, len3, 0, null);
		}

		/**
		 * header and precedings are turned into bytes by transformToByteArray. The int lengths are
		 * narrowed to bytes, so 255 is stored as -1 and tested through & 0xff in ConvScanData.
		 */
		ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings) {
			this.type = type;
			this.codeHeader = transformToByteArray(header);
			lens[0] = (byte) len1;
			lens[1] = (byte) len2;
			lens[2] = (byte) len3;
			lens[3] = (byte) len4;
			if (precedings != null) {
				this.precedings = transformToByteArray(precedings);
			}
		}

		/**
		 * Adds a match pattern to the row. Null leaves matchPattern null, so no pattern check is
		 * made.
		 */
		ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings,
				String matchPattern) {
			this(type, header, len1, len2, len3, len4, precedings);
			if (matchPattern != null) {
				this.matchPattern = transformToByteArray(matchPattern);
			}
		}

		/**
		 * Sets both check-digit fields. The plain table rows leave them at 0, so those rows
		 * neither strip nor append a check digit.
		 */
		ScanLabelTypes(int type, String header, int len1, int len2, int len3, int len4, String precedings,
				String matchPattern, int cd, int cdToDeliver) {
			this(type, header, len1, len2, len3, len4, precedings, matchPattern);
			this.cd = cd;
			this.cdToDeliver = cdToDeliver;
		}

		/**
		 * Copying constructor used for scanLabelTypes1. Each array is duplicated, so
		 * getConfigurationStrings can raise the lens values and swap the pattern of the copy
		 * without touching the template table, and a later open starts from the original values
		 * again.
		 */
		ScanLabelTypes(int type, byte precedings[], byte postcedings[], byte codeHeader[], byte matchPattern[],
				byte lens[], int c, int cTD) {
			byte temparray[];
			this.type = type;
			if (precedings != null) {
				temparray = new byte[precedings.length];
				System.arraycopy(precedings, 0, temparray, 0, precedings.length);
				this.precedings = temparray;
			}
			if (postcedings != null) {
				temparray = new byte[postcedings.length];
				System.arraycopy(postcedings, 0, temparray, 0, postcedings.length);
				this.postcedings = temparray;
			}
			if (codeHeader != null) {
				temparray = new byte[codeHeader.length];
				System.arraycopy(codeHeader, 0, temparray, 0, codeHeader.length);
				this.codeHeader = temparray;
			}
			if (matchPattern != null) {
				temparray = new byte[matchPattern.length];
				System.arraycopy(matchPattern, 0, temparray, 0, matchPattern.length);
				this.matchPattern = temparray;
			}
			if (lens != null) {
				temparray = new byte[lens.length];
				System.arraycopy(lens, 0, temparray, 0, lens.length);
				this.lens = temparray;
			}
			this.cd = c;
			this.cdToDeliver = cTD;
		}

	}

	/**
	 * Table for scanLabelType 0, used as it is without copying. Order matters when headers are
	 * equally long, because only a strictly longer header displaces an earlier match. For "A"
	 * followed by 13 bytes, the UPCA row wins when its "0*" pattern accepts the data; otherwise
	 * the EAN13 row, which has no pattern, is chosen.
	 */
	private ScanLabelTypes[] scanLabelTypes0 = {

			// scanLabelType == 0:
			new ScanLabelTypes(SCAN_SDT_UPCA, "A", 13, 0, 0, 0, null, "0*"), // UPCA

			new ScanLabelTypes(SCAN_SDT_UPCA_S, "A", 15, 18, 0, 0, null, "0*"), // UPCA with supplement

			new ScanLabelTypes(SCAN_SDT_UPCE, "C", 6, 0, 0, 0, "0"),

			new ScanLabelTypes(SCAN_SDT_UPCE, "C", 7),

			new ScanLabelTypes(SCAN_SDT_UPCE_S, "C", 8, 11, 0, 0, "0"),

			new ScanLabelTypes(SCAN_SDT_UPCE_S, "C", 9, 12),

			new ScanLabelTypes(SCAN_SDT_UPCD1, "D1", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD2, "D2", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD3, "D3", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD4, "D4", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD5, "D5", 255),

			new ScanLabelTypes(SCAN_SDT_EAN8, "B", 7, 8),

			new ScanLabelTypes(SCAN_SDT_EAN8_S, "B", 10, 13),

			new ScanLabelTypes(SCAN_SDT_EAN13, "A", 13),

			new ScanLabelTypes(SCAN_SDT_EAN13_S, "A", 15, 18),

			new ScanLabelTypes(SCAN_SDT_EAN128, "P", 255),

			new ScanLabelTypes(SCAN_SDT_TF, "H", 255),

			new ScanLabelTypes(SCAN_SDT_ITF, "I", 255),

			new ScanLabelTypes(SCAN_SDT_Codabar, "N", 255),

			new ScanLabelTypes(SCAN_SDT_Code39, "M", 255),

			new ScanLabelTypes(SCAN_SDT_Code93, "L", 255),

			new ScanLabelTypes(SCAN_SDT_Code128, "K", 255),

			new ScanLabelTypes(SCAN_SDT_OCRA, "F", 255),

			new ScanLabelTypes(SCAN_SDT_OCRB, "G", 255),

			new ScanLabelTypes(SCAN_SDT_PDF417, "Q", 255),

			new ScanLabelTypes(SCAN_SDT_UPDF417, "S", 255),

			new ScanLabelTypes(SCAN_SDT_MAXICODE, "T", 255),

			new ScanLabelTypes(SCAN_SDT_QRCODE, "U", 255),

			new ScanLabelTypes(SCAN_SDT_AZTEC, "V", 255),

			new ScanLabelTypes(SCAN_SDT_OTHER, "O", 255),

			new ScanLabelTypes(SCAN_SDT_DATAMATRIX, "R", 255),

			new ScanLabelTypes(SCAN_SDT_RSS14, "E", 14, 16),

			new ScanLabelTypes(SCAN_SDT_RSS_EXPANDED, "E", 255),

			new ScanLabelTypes(SCAN_SDT_GS1DATAMATRIX, "W", 255),

			new ScanLabelTypes(SCAN_SDT_GS1QRCODE, "X", 255)

	};

	/**
	 * Table for scanLabelType 1. The EAN13 rows come first, so with equal "A" headers they win
	 * whenever their pattern accepts. getConfigurationStrings replaces that pattern from
	 * scanLabelTypeEAN13 and raises the UPCA/UPCE lengths by the configured preamble lengths, e.g.
	 * UPCA 12/11 with the default preamble 1 becomes 13/12.
	 */
	private ScanLabelTypes[] scanLabelTypes1 = {

			// scanLabelType == 1:
			// EAN13 Typ mit priorisierung des Modus
			new ScanLabelTypes(SCAN_SDT_EAN13, "A", 13, 0, 0, 0, null, "[x]*"),

			// EAN13_S Typ mit priorisierung des Modus
			new ScanLabelTypes(SCAN_SDT_EAN13_S, "A", 15, 18, 0, 0, null, "[x]*"),

			new ScanLabelTypes(SCAN_SDT_UPCA, "A", 12, 11),

			new ScanLabelTypes(SCAN_SDT_UPCA_S, "A", 14, 13),

			new ScanLabelTypes(SCAN_SDT_UPCA_S, "A", 17, 16),

			new ScanLabelTypes(SCAN_SDT_UPCE, "C", 8, 7),

			new ScanLabelTypes(SCAN_SDT_UPCE_S, "C", 10, 9),

			new ScanLabelTypes(SCAN_SDT_UPCE_S, "C", 13, 12),

			new ScanLabelTypes(SCAN_SDT_UPCD1, "D1", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD2, "D2", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD3, "D3", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD4, "D4", 255),

			new ScanLabelTypes(SCAN_SDT_UPCD5, "D5", 255),

			new ScanLabelTypes(SCAN_SDT_EAN8, "B", 7, 8),

			new ScanLabelTypes(SCAN_SDT_EAN8_S, "B", 10, 13),

			new ScanLabelTypes(SCAN_SDT_EAN128, "P", 255),

			new ScanLabelTypes(SCAN_SDT_TF, "H", 255),

			new ScanLabelTypes(SCAN_SDT_ITF, "I", 255),

			new ScanLabelTypes(SCAN_SDT_Codabar, "N", 255),

			new ScanLabelTypes(SCAN_SDT_Code39, "M", 255),

			new ScanLabelTypes(SCAN_SDT_Code93, "L", 255),

			new ScanLabelTypes(SCAN_SDT_Code128, "K", 255),

			new ScanLabelTypes(SCAN_SDT_OCRA, "F", 255),

			new ScanLabelTypes(SCAN_SDT_OCRB, "G", 255),

			new ScanLabelTypes(SCAN_SDT_PDF417, "Q", 255),

			new ScanLabelTypes(SCAN_SDT_UPDF417, "S", 255),

			new ScanLabelTypes(SCAN_SDT_MAXICODE, "T", 255),

			new ScanLabelTypes(SCAN_SDT_QRCODE, "U", 255),

			new ScanLabelTypes(SCAN_SDT_AZTEC, "V", 255),

			new ScanLabelTypes(SCAN_SDT_OTHER, "O", 255),

			new ScanLabelTypes(SCAN_SDT_DATAMATRIX, "R", 255),

			new ScanLabelTypes(SCAN_SDT_RSS14, "E", 14, 16),

			new ScanLabelTypes(SCAN_SDT_RSS_EXPANDED, "E", 255),

			new ScanLabelTypes(SCAN_SDT_GS1DATAMATRIX, "W", 255),

			new ScanLabelTypes(SCAN_SDT_GS1QRCODE, "X", 255)

	};

	/**
	 * Active table chosen in getConfigurationStrings: table 0 itself, a modified copy of table 1,
	 * or the user rows. It stays null until open reads the configuration.
	 */
	private ScanLabelTypes[] scanLabelTypes = null;

	// Constructors -----------------------------------

	public WNScanner() {
		// Both constructors reset all state through initializeMembers. open later replaces the
		// logger with one named after the logical name.
		super("DS-WNScanner", WNScanner.class.getName(), true);
		initializeMembers();
	}

	public WNScanner(WNLogger logger) {
		super(logger, true);
		initializeMembers();
	}

	// ----------------------------------------------------
	// Tools ----------------------------------------------

	/*
	 * Set all instance-members to default. reason: gc.
	 */
	protected void initializeMembers() {

		autoDisable = false;
		capPowerReporting = JPOS_PR_NONE;
		checkHealthText = "";
		claimed = false;
		dataCount = 0;
		dataEventEnabled = false;
		deviceEnabled = false;
		freezeEvents = false;
		powerNotify = JPOS_PN_DISABLED;
		powerState = JPOS_PS_UNKNOWN;
		state = JPOS_S_CLOSED;

		// From JPOS:
		physicalDeviceDescription = "";
		// Placeholder until getConfigurationStrings sets the real name during open.
		physicalDeviceName = "[Error]";

		// own members
		decodeData = false;
		scanData = ZEROBYTEARRAY;
		scanDataLabel = ZEROBYTEARRAY;
		scanDataType = 0;

		opened = false;
		queuingMode = false;
		dsrControl = false;
		// A fresh buffer is allocated on every reset, including the reset at the end of close.
		internalScanDataBuffer = new byte[MAX_DATA_BYTES];
		internalScanDataBufferLength = 0;
		// -1 means no trailer candidate has started.
		internalScanDataTrailerStartIdx = -1;

		scannerModeB = false;
		controlStrings = null;

		errorText = "";
		errorTextextended = "";
		errorCode = 0;
		// The "claimed elsewhere" cause recorded by claim is forgotten here, so the next "not
		// claimed" error reports JPOS_E_NOTCLAIMED again.
		notClaimedErrorCode = JPOS_E_NOTCLAIMED;

		callbacks = null;

		// initializeMembers also runs at the end of close, so after close the device object is
		// gone and open must run again before any device call.
		dcal = null;

		System.gc();

	} // initializeMembers

	// ------------- basic jpos stuff --------------------------------------
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {

		// Closed and unclaimed checks come first. A request that matches the current value then
		// returns early, so control strings are not sent twice.
		logger.debug("setDeviceEnabled(%b)", deviceEnabled);

		// JPOS_E_CLOSED : The device has not been opened
		if (state == JPOS_S_CLOSED) {
			traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
		}

		// JPOS_E_NOTCLAIMED : The device is not claimed
		if (!claimed) {
			traceAndThrowJposException(new JposException(notClaimedErrorCode, "setDeviceEnabled: device not claimed"));
		}

		if (this.deviceEnabled == deviceEnabled) {
			return;
		}

		// in oposCompatible mode the scanner is always de/activated here:
		boolean doScannerActivateDeactivate = queuingMode || dataEventEnabled;
		// Normally the device is switched here only when queuingMode is on or data events are
		// already enabled. Otherwise it stays off until setDataEventEnabled(true), and
		// oposCompatible forces switching here in every case.
		if (confOposCompatible) {
			doScannerActivateDeactivate = true;
		}

		if (deviceEnabled) {
			// ----------------- enable-------------------------------------------
			if (doScannerActivateDeactivate) {
				try {
					if (debug) {
						System.out.println("dcal.isEnabled: " + dcal.isEnabled());
					}
					// Only a device that is off gets enable and the enable control string, which
					// avoids sending the string again to a running scanner.
					if (!dcal.isEnabled()) {
						logger.trace("setDeviceEnabled():activating  scanner.");
						dcal.enable();
						if (isControlStringSet(CTL_ENABLE)) {
							dcal.write(controlStrings[CTL_ENABLE], 0, controlStrings[CTL_ENABLE].length, 1000);
						}
						// Mode B needs an extra disable/enable after the enable so that the
						// scanner sees an edge on the line.
						if (scannerModeB) {
							dcal.enable();
							logger.trace("setDeviceEnabled():creating scanner edge");
							dcal.disable();
							dcal.enable();
						}
					}
					state = JPOS_S_IDLE;
				} catch (JposException je) {
					// On failure the code tries to send the disable string and disable the device
					// so that it is not left half on. Errors from this cleanup are swallowed, and
					// the first exception is reported.
					logger.error("can't call dcal methods");
					// if error, then disable device:
					try {
						if (dcal.isEnabled()) {
							if (isControlStringSet(CTL_DISABLE)) {
								dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
							}
							dcal.disable();
						}
					} catch (JposException e) {
						// ignored, the original error is reported below
					}

					traceAndThrowExceptionFromDCAL(je, "can't call dcal.enable() method");
				} // catch
			}

			// The property becomes true even when the device was not switched, e.g. queuingMode
			// off and data events off, so the scanner stays physically off while DeviceEnabled
			// reads true.
			this.deviceEnabled = deviceEnabled;
			if ((getCIMData) && (jcim != null)) {
				jcim.addMonitoringEntry(1, 0, 3, "Scanner is enabled", "");
				jcim.addMonitoringEntry(2, 0, 5, "Scanner is online", "");
			}
			// A power-online status event is queued only when the application enabled power
			// notification. Otherwise the power state is reported as unknown.
			if (powerNotify == JPOS_PN_ENABLED) {
				powerState = JPOS_PS_ONLINE;
				putEvent(new StatusUpdateEvent(callbacks.getEventSource(), JPOS_SUE_POWER_ONLINE), null);
			} else {
				powerState = JPOS_PS_UNKNOWN;
			}
			checkEvents(); // maybe autoDisable

		} else { // disable
			// ----------------- disable-------------------------------------------

			if (doScannerActivateDeactivate) {
				logger.trace("setDeviceEnabled():deactivating  scanner.");
				// This path has no catch, so a device failure propagates before deviceEnabled
				// changes and the property stays true.
				if (dcal.isEnabled()) {
					if (isControlStringSet(CTL_DISABLE)) {
						dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
					}
					dcal.disable();
				}
			}

			this.deviceEnabled = deviceEnabled;
			powerState = JPOS_PS_UNKNOWN;
			if ((getCIMData) && (jcim != null))
				jcim.addMonitoringEntry(1, 0, 4, "Scanner is disabled", "");
		}
		logger.debug("setDeviceEnabled() returns");
	} // setDeviceEnabled

	public String getDeviceServiceDescription() throws JposException {

		logger.debug("getDeviceServiceDescription()");

		String description = "Example Retail Systems JavaPOS Scanner Device Service, ";

		// The service version minus 1013000 gives the last part of the version string, e.g.
		// 1013005 prints "version 1.13.5", and the fallback 1013000 prints "1.13.0".
		description += "version 1.13." + (getDeviceServiceVersion() - 1013000)
				+ " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";

		description += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
		description += ", \u00a9 Example Retail Systems 1998-2013";

		logger.debug("returns deviceServiceDescription = \"%s\"", description);
		return description;

	} // getDeviceServiceDescription

	public int getDeviceServiceVersion() throws JposException {

		logger.debug("getDeviceServiceVersion()");

		// get Version information from Jar or Debugger:
		int dsVersion = WNManifestReader.getDeviceServiceVersion(getClass());

		// fallback if no version information is available:
		if (dsVersion == 0) {
			// Used when the manifest gives no version. It follows the JavaPOS major*1000000 +
			// minor*1000 + build form, i.e. 1.13.0.
			dsVersion = 1013000;
		}

		logger.debug("returns deviceServiceVersion = %d", dsVersion);
		return dsVersion;

	} // getDeviceServiceVersion

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		logger.debug("setFreezeEvents (%b)", freezeEvents);
		this.freezeEvents = freezeEvents;
		// Unfreezing calls checkEvents so that the base class can handle events queued while
		// events were frozen.
		if (!freezeEvents) {
			checkEvents();
		}
		logger.debug("setFreezeEvents() returns");
	} // setFreezeEvents

	public void claim(int timeout) throws JposException {
		logger.debug("claim(timeout = %d)", timeout);

		// Negative timeouts other than JPOS_FOREVER are rejected before the device is touched.
		if ((timeout < 0) && (timeout != JPOS_FOREVER)) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal parameter"));
		}

		// A second claim by this instance only logs a warning and returns.
		if (claimed) {
			logger.warn("device already claimed");
			return;
		}

		claimed = false;
		try {
			dcal.claim(timeout);
		} catch (JposException e) {
			logger.error("can't claim. %s", e.getMessage());
			// Records whether the device was held by another owner, so that later "not claimed"
			// errors report JPOS_E_CLAIMED instead of JPOS_E_NOTCLAIMED.
			notClaimedErrorCode = (e.getErrorCode() == JPOS_E_CLAIMED) ? JPOS_E_CLAIMED : JPOS_E_NOTCLAIMED;
			traceAndThrowExceptionFromDCAL(e, "can't claim");
		}
		// Clears events left from an earlier claim before any new events can arrive.
		clearAllEvents();

		// With dsrControl a probe enable checks that the device is connected. On failure the
		// device is released and the error is reported; on success it is disabled again, so it
		// stays off until the application enables it.
		if (dsrControl) {
			try {
				dcal.enable();
			} catch (JposException je) {
				logger.error("claim: can't enable");
				try {
					dcal.release(); // ignore error, we want release anyway
				} catch (JposException e) {
				}
				traceAndThrowExceptionFromDCAL(je, "claim: device not connected");
			}
			dcal.disable();
		}

		claimed = true;
		// The event thread starts only once claimed is true and is stopped again in release.
		startEventThread("WNScanner-EventThread", 50);
		logger.debug("claim() returns");
	} // claim

	public void close() throws JposException {
		logger.debug("close()");

		// Teardown runs in this order: disable, release, detach the listener, close the device,
		// then reset members. The CIM adapter is handled last because initializeMembers leaves
		// getCIMData and jcim untouched.
		if (deviceEnabled) {
			setDeviceEnabled(false);
		}
		if (claimed) {
			release();
		}
		// Detaches this listener before the device object is closed and dropped.
		dcal.removeEventListener(this);
		dcal.close();
		dcal = null;
		initializeMembers();

		if ((getCIMData) && (jcim != null)) {
			jcim.addMonitoringEntry(1, 0, 2, "Scanner is closed", "");
			jcim.dispose();
			jcim = null;
		}
	} // close

	public void checkHealth(int level) throws JposException {
		logger.debug("checkHealth(level = %d)", level);

		if (!claimed) {
			traceAndThrowJposException(new JposException(notClaimedErrorCode, "device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
		}
		// we are successful by default !
		switch (level) {
		// The internal level does not touch the device and always reports success once the claimed
		// and enabled checks passed.
		case JPOS_CH_INTERNAL:
			checkHealthText = "internal test for Scanner: successful";
			break;
		case JPOS_CH_EXTERNAL: // fall through
		case JPOS_CH_INTERACTIVE:

			// These health check levels are not supported.
			// In CH_EXTERNAL mode, a visual check must be done (i.e.
			// print something) and in CH_INTERACTIVE, additional values must
			// be entered.
			checkHealthText = "this health check level for WNScanner is not supported";
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "level not supported"));
		default:
			checkHealthText = "unknown level for health check";
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "unknown level"));
		} // switch

	} // checkHealth

	// ------------- local stuff --------------------------------------

	public void directIO(int command, int[] data, Object object) throws JposException {

		logger.debug("directIO(command = %d, ...)", command);

		// Codes 104 to 106 write the configured beep command to the device. Codes 114 to 116 only
		// report, in object as a Boolean[] slot 0, whether that command is configured. Any other
		// code gives JPOS_E_ILLEGAL.
		switch (command) {

		case 104: // send good beep
			sendBeepCommand(confCommandGoodBeep);
			break;

		case 105: // send bad beep
			sendBeepCommand(confCommandBadBeep);
			break;

		case 106: // send not-on-file beep
			sendBeepCommand(confCommandNotOnFileBeep);
			break;

		case 114: // is good beep supported?
			checkSendBeepCommandSupported(confCommandGoodBeep, object);
			break;

		case 115: // is bad beep supported?
			checkSendBeepCommandSupported(confCommandBadBeep, object);
			break;

		case 116: // is not-on-file beep supported?
			checkSendBeepCommandSupported(confCommandNotOnFileBeep, object);
			break;

		default:
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,
					"specified directIO command is unknwon or not supported"));
		}
	}

	private void checkSendBeepCommandSupported(byte[] cmd, Object object) throws JposException {

		// Unlike sendBeepCommand, this check needs only an open and claimed service, not an
		// enabled one.
		if (state == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "service must be opened before this method may be called");

		if (!claimed)
			traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "service is not claimed"));

		// object must be a Boolean[] with at least one slot. A wrong type, a null or an empty
		// array all end in JPOS_E_ILLEGAL through the catch.
		try {
			((Boolean[]) (Boolean[]) object)[0] = new Boolean(cmd != null && cmd.length > 0);
		} catch (Exception e) {
			throw new JposException(JPOS_E_ILLEGAL, "invalid object parameter (Boolean[n>0] expected)");
		}

	}

	/*
	 * Sends the specified command.
	 */
	private void sendBeepCommand(byte[] command) throws JposException {

		if (state == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "service must be opened before method may be called");

		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "service must be claimed before method may be called");

		if (!deviceEnabled)
			throw new JposException(JPOS_E_DISABLED, "service must be enabled before method may be called");

		// A null or empty command means the configuration gave none, which is reported as
		// JPOS_E_ILLEGAL.
		if (command != null && command.length != 0) {
			// the scanner may have been deactivated after a label (queuingMode off)
			boolean dcalWasEnabled = dcal.isEnabled();
			if (!dcalWasEnabled)
				dcal.enable();
			try {
				dcal.write(command, 0, command.length, 1000);
			} finally {
				if (!dcalWasEnabled)
					dcal.disable();
			}
		} else
			throw new JposException(JPOS_E_ILLEGAL, "invalid beep command specified by configuration");

	}

	// ---------------- open, release stuff --------------------
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		
		// The logger is replaced by one named after the logical name before anything else is
		// logged.
		String loggerBaseName = loggerBaseName(logicalName);
		this.logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNScanner.class.getName());
		logicalname = logicalName;

		// Callbacks must be set before events can be queued, because every event is built with
		// callbacks.getEventSource().
		callbacks = cb;

		logger.debug("open(logicalName = \"%s\", ...)", logicalName);

		// An already open service is only warned about, and open continues.
		if (state != JPOS_S_CLOSED) {
			logger.warn("Scanner already open.");
		}

        try {
			serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname);
		} catch (Exception e) {
			logger.error("can't create object: OSServiceConfiguration");
			JposException je = new JposException(JPOS_E_ILLEGAL, "can't create object");
			traceAndThrowJposException(je);
		}
		/*
		 * access to rdbdServer
		 */
        dcal = TraceRetailDevice.instanciateRetailDevice("Scanner." + logicalname, traceModule);

		// ----------- add Eventlistener
		// --------------------------------------
		try {
			// Once registered, this instance gets the device callbacks. inputAvailable drops data
			// until the device is enabled.
			dcal.addEventListener(this);
		} catch (JposException je) {
			logger.error("can't addEventListener");
			traceAndThrowExceptionFromDCAL(je, "can't addEventListener");
		}

		// ----------------- Get configuration
		// ---------------------------------------
		String err = getConfigurationStrings(logicalName);
		// A non-null result names the first invalid configuration entry and becomes
		// JPOS_E_ILLEGAL; settings after that entry are not read.
		if (err != null) {
			JposException je = new JposException(JPOS_E_ILLEGAL, err);
			traceAndThrowJposException(je);
		}

		// getConfigurationStrings has switched serviceConfiguration to the device's configuration
		// object, so the beep commands and the later CIM inventory values are read from there.
		getConfigurationStrings2();

		opened = true;
		state = JPOS_S_IDLE;

		// The CIM adapter is created only when getDMIInfo asked for it. It is dropped again if it
		// reports itself disabled, lacks getEnabled, or its classes are not on the classpath.
		if (getCIMData && jcim == null) {
			try {
				jcim = new JavaCIMAdapter("JavaPOS_Scanner", logicalName);
				try {
					// is CIM globaly disabled?
					if (!jcim.getEnabled()) {
						getCIMData = false;
						jcim.dispose();
						jcim = null; // let the GC do his work
						logger.debug("open(): CIM disabled since globaly disabled");
					}
				} catch (NoSuchMethodError e) {
					// the installed CIM does not provide getEnabled()
					getCIMData = false;
					jcim.dispose();
					jcim = null;
					logger.warn("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s",
							e.getMessage());
				}
			} catch (NoClassDefFoundError e) {
				// CIM src/class libs are not installed
				jcim = null;
				getCIMData = false;
				logger.warn("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s",
						e.getMessage());
			}
		}
		// The inventory entries mirror the configuration entries read during open, so that they
		// can be inspected through the adapter.
		if (getCIMData && jcim != null) {
			jcim.addMonitoringEntry(1, 0, 1, "Scanner is opened", "");
			jcim.setInventoryEntry("CONF_OPENNAME", "" + logicalName + "");
			jcim.setInventoryEntry("CONF_SERVICECLASS", "" + getClass().getName() + "");
			jcim.setInventoryEntry("CONF_CATEGORY", "" + "JavaPOS_Scanner" + "");
			jcim.setInventoryEntry("CONF_DESCRIPTION",
					"" + serviceConfiguration.getValue("productDescription") + "");
			jcim.setInventoryEntry("CONF_DRIVER_VERSION", "" + getDeviceServiceVersion() + "");
			jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", "" + getDeviceServiceDescription() + "");
			jcim.setInventoryEntry(
					"CONF_MODE",
					"queuingMode=" + serviceConfiguration.getValue("queuingMode") + " / " + "scannerMode="
							+ serviceConfiguration.getValue("scannerMode") + "");
			jcim.setInventoryEntry("CONF_CONNECTION", "" + dcal.getDescription(0) + "");
			jcim.setInventoryEntry(
					"CONF_ADDITIONALCONNECTION",
					"setRTS=" + serviceConfiguration.getValue("setRTS") + " / setDTR="
							+ serviceConfiguration.getValue("setDTR") + " / dsrControl="
							+ serviceConfiguration.getValue("dsrControl") + "");
			// Control Sequence:
			jcim.setInventoryEntry("CONF_CONTROLSEQUENCES",
					"" + serviceConfiguration.getValue("controlSequence") + "");
			jcim.setInventoryEntry("CONF_READTIMEOUT", "" + serviceConfiguration.getValue("readTimeout") + "");

			jcim.updateInventoryEntries();
		}

		logger.debug("open() returns");
	} // open
	
	/**
	 * Builds the logger name, e.g. "SCN1" gives "Scanner.SCN1.DS".
	 */
	private String loggerBaseName(String logicalName)
	{
		return String.format("Scanner.%s.DS", logicalName);
	}

	public void release() throws JposException {

		logger.debug("release()");

		try {
			// The disable string is written while the device is still on, then the device is
			// disabled and released.
			if (dcal.isEnabled()) {
				if (isControlStringSet(CTL_DISABLE)) {
					dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
				}
				dcal.disable();
			}
			dcal.release();
		} catch (JposException je) {
			logger.error("can't release");
			traceAndThrowExceptionFromDCAL(je, "can't release");
		}
		// The flags are reset only after the device was released. If that fails, the exception
		// leaves claimed true and the event thread running.
		deviceEnabled = false;
		logger.debug("release()");
		claimed = false;
		// Stops the thread started in claim, drops queued events and sets DataCount to 0.
		stopEventThread();
		clearAllEvents();
		dataCount = 0;
		logger.debug("release() returns");
	} // release

	// --------------------- dataEvent stuff --------------------

	public void setAutoDisable(boolean autoDisable) throws JposException {
		logger.debug("setAutoDisable (%b)", autoDisable);
		this.autoDisable = autoDisable;
		logger.debug("setAutoDisable() returns");
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		logger.debug("setDataEventEnabled(%b)", dataEventEnabled);

		if (this.dataEventEnabled == dataEventEnabled) {
			return;
		}

		// The device is switched here only when queuingMode is off and the service is enabled. In
		// queuing mode it stays as setDeviceEnabled left it.
		boolean doScannerActivateDeactivate = (!queuingMode) && (deviceEnabled);

		if (dataEventEnabled) {
			if (doScannerActivateDeactivate) {
				try {
					logger.trace("setDataEventEnabled():activating  scanner.");
					if (!dcal.isEnabled()) {
						dcal.enable();
						// In oposCompatible mode the enable string is not written here; only the
						// device itself is enabled.
						if ((confOposCompatible == false) && isControlStringSet(CTL_ENABLE)) {
							dcal.write(controlStrings[CTL_ENABLE], 0, controlStrings[CTL_ENABLE].length, 1000);
						}
					}
				} catch (JposException je) {
					logger.error("can't set DataEventEnabled to true");
					traceAndThrowExceptionFromDCAL(je, "can't set DataEventEnabled to true");
				}
			}
			this.dataEventEnabled = dataEventEnabled;
			// checkEvents may deliver events that were waiting for DataEventEnabled.
			checkEvents(); // maybe autoDisable
		} else {
			if (doScannerActivateDeactivate) {
				logger.trace("setDataEventEnabled():deactivating  scanner.");
				if (dcal.isEnabled()) {
					if ((confOposCompatible == false) && isControlStringSet(CTL_DISABLE)) {
						dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
					}
					// Disabling here has no catch, so a device failure propagates and
					// DataEventEnabled keeps its old value.
					dcal.disable();
				}
			}
			this.dataEventEnabled = dataEventEnabled;
		}
		logger.debug("setDataEventEnabled() returns");
	}

	public boolean getDecodeData() throws JposException {
		return returnGetBooleanProperties("getDecodeData()", decodeData);
	}

	public void setDecodeData(boolean decodeData) throws JposException {
		logger.debug("setDecodeData(%b)", decodeData);
		this.decodeData = decodeData;
		logger.debug("setDecodeData() returns");
	}

	public byte[] getScanData() throws JposException {
		return returnGetByteArrayProperties("getScanData()", scanData, scanData.length);
	}

	/**
	 * Label bytes are reported only while DecodeData is true, otherwise an empty array.
	 */
	public byte[] getScanDataLabel() throws JposException {
		byte b[] = scanDataLabel;
		if (decodeData == false)
			b = ZEROBYTEARRAY;
		return returnGetByteArrayProperties("getScanDataLabel()", b, b.length);
	}

	public int getScanDataType() throws JposException {
		// Likewise, the type reads 0 unless DecodeData is true.
		int v = scanDataType;
		if (decodeData == false)
			v = 0;
		return returnGetIntProperties("getScanDataType()", v);
	}

	public void clearInput() throws JposException {
		logger.debug("clearInput()");
		try {
			// Flushing the device comes first, then the properties, the queued input events and
			// the partial label buffer are cleared.
			dcal.flush(1000);
		} catch (JposException je) {
			logger.error("can't flush, disable or enable");
			traceAndThrowExceptionFromDCAL(je, "can't flush");
		}
		dataCount = 0;
		scanData = ZEROBYTEARRAY;
		scanDataLabel = ZEROBYTEARRAY;
		scanDataType = 0;
		clearInputEvents();

		internalScanDataBufferLength = 0;
		internalScanDataTrailerStartIdx = -1;

		// When a reset string is configured, the device is enabled temporarily to send it. The
		// code then waits 500 ms and keeps writing zero-length probes every 300 ms or so until one
		// succeeds or 5 seconds have passed since the reset was written.
		if (isControlStringSet(CTL_RESET)) {
			boolean dcalWasEnabled = dcal.isEnabled();
			if (!dcalWasEnabled) {
				try {
					dcal.enable();
				} catch (JposException je) {
					traceAndThrowExceptionFromDCAL(je, "clearInput: cannot enable dcal");
				}
			}
			try {
				dcal.write(controlStrings[CTL_RESET], 0, controlStrings[CTL_RESET].length, 1000);
			} catch (JposException je) {
				traceAndThrowExceptionFromDCAL(je, "clearInput: cannot write reset sequence");
			}

			// now wait for the device to come up:
			long endtime = System.currentTimeMillis() + 5000;
			byte[] dummy = new byte[0];
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			while (System.currentTimeMillis() < endtime) {
				try {
					dcal.write(dummy, 0, 0, 500);
				} catch (JposException je) {
					// now better sleep a bit...
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					continue;
				}
				break;
			}

			// The device goes back to off only if it was off before the reset.
			if (!dcalWasEnabled) {
				try {
					dcal.disable();
				} catch (JposException je) {
					traceAndThrowExceptionFromDCAL(je, "clearInput: cannot disable dcal");
				}
			}

		}

		// If the application still expects data, the device is switched on again even if it was
		// off before clearInput.
		if (deviceEnabled && dataEventEnabled && !dcal.isEnabled()) {
			try {
				dcal.enable();
			} catch (JposException je) {
				traceAndThrowExceptionFromDCAL(je, "clearInput: can't enable dcal");
			}
		}

		logger.debug("clearInput() returns");
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		logger.debug("setPowerNotify(%d)", powerNotify);

		// PowerNotify can be changed only while the device is disabled.
		if (deviceEnabled) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "device is enabled"));
		}
		// Without power reporting, only JPOS_PN_DISABLED is accepted. capPowerReporting becomes
		// JPOS_PR_STANDARD only when dsrControl is true.
		if ((capPowerReporting == JPOS_PR_NONE) && (powerNotify != JPOS_PN_DISABLED)) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal PowerNotify"));
		}
		this.powerNotify = powerNotify;
		logger.debug("setPowerNotify() returns");
	} // setPowerNotify

	// -------------------------------------------------------------------------------------
	// ---------------- own methods and classes --------------------

	private byte[] confCommandGoodBeep = null;

	/**
	 * Beep commands from the commandGoodBeep, commandBadBeep and commandNotOnFileBeep entries.
	 * null means the matching directIO command is reported as unsupported.
	 */
	private byte[] confCommandBadBeep = null;

	private byte[] confCommandNotOnFileBeep = null;

	/**
	 * Runs after getConfigurationStrings in open. A value that cannot be parsed makes open fail
	 * with JPOS_E_NOSERVICE.
	 */
	private final void getConfigurationStrings2() throws JposException {

		logger.debug("Open-Configuration = %s", serviceConfiguration.getJposEntry());

		// commandString: null: disabled, > 0 bytes : specific command
		confCommandGoodBeep = getOptionalConfigurationValue(serviceConfiguration, "commandGoodBeep", null);
		confCommandBadBeep = getOptionalConfigurationValue(serviceConfiguration, "commandBadBeep", null);
		confCommandNotOnFileBeep = getOptionalConfigurationValue(serviceConfiguration, "commandNotOnFileBeep",
				null);
	}

	private byte[] getOptionalConfigurationValue(OSServiceConfiguration ossc, String key, byte[] defaultValue)
			throws JposException {
		// A missing or blank value returns defaultValue.
		String value = ossc.getValue(key);

		if (value == null || value.trim().length() == 0)
			return defaultValue;

		try {
			// Each comma-separated item goes through parseToByte, e.g. "0x1b, 66" gives {0x1B,
			// 0x42}. An empty item inside, as in "1,,2", fails with JPOS_E_NOSERVICE, while a
			// trailing comma is dropped by split.
			final String[] bytes = value.split(",");
			final byte[] ret = new byte[bytes.length];

			for (int i = 0; i < ret.length; i++)
				ret[i] = parseToByte(bytes[i]);

			return ret;
		} catch (IllegalArgumentException e) {
			throw new JposException(JPOS_E_NOSERVICE, "cannot parse \"" + value + "\" to byte[]");
		}
	}

	/*
	 * Parse the specified argument to a byte value that represents a value between 0 and FF inclusive. If argument
	 * starts with 0x or x, than an hexadecimal digit is expected. Else the argument must represent a decimal number.
	 * argument must not be null.
	 * 
	 * @throws IllegalArgumentException if the argument does not represents a byte value.
	 */
	private byte parseToByte(String string) throws IllegalArgumentException {
		if (string == null)
			throw new IllegalArgumentException("argument must not be null");
		// Examples: "x1F" gives 31, "0xFF" gives the byte -1 (255), and "256" or "-1" are rejected
		// by the range check below.
		String s = string.trim().toLowerCase();
		int i = 0;

		try {
			if (s.startsWith("0x"))
				i = Integer.parseInt(s.substring(2), 16);
			else if (s.startsWith("x"))
				i = Integer.parseInt(s.substring(1), 16);
			else
				i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("cannot parse argument to byte value");
		}

		if (i >= 0 && i <= 0xFF)
			return (byte) (0xFF & i);
		else
			throw new IllegalArgumentException("cannot parse argument to byte value");
	}

	// errorString != null: Error
	//
	private String getConfigurationStrings(String logicalName) {

		// Returns null when all entries are valid, otherwise a message for the first bad entry.
		// Settings read before that entry stay applied.
		String err = null;
		String s = null;

		// Uses the device description and the productDescription entry, so dcal and
		// serviceConfiguration must exist before this call.
		physicalDeviceDescription = "Scanner LS, logicalName=" + logicalName + ", " + "connected at "
				+ dcal.getDescription(0) + ", " + serviceConfiguration.getValue("productDescription");
		physicalDeviceName = "Symbol Scanner LS 4004 or others";

		// queuingMode:
		s = serviceConfiguration.getValue("queuingMode");
		// "on" or "off" in any case; a missing entry means off.
		if (s != null) {
			if (s.equalsIgnoreCase("on")) {
				queuingMode = true;
			} else if (s.equalsIgnoreCase("off")) {
				queuingMode = false;
			} else {
				err = "illegal queuingMode value '" + s + "'";
				logger.debug("queuingMode = %b", queuingMode);
				return err;
			}
		} else {
			logger.warn("entry 'queuingMode' not found: set to default (off)");
			queuingMode = false;
		}

		// oposCompatible:
		s = serviceConfiguration.getValue("oposCompatible");
		// Only the exact lower-case "true" turns this option on, unlike the case-insensitive
		// entries around it. Nothing here turns it off again.
		if ((s != null) && (s.compareTo("true") == 0)) {
			confOposCompatible = true;
			logger.warn("getConfiguration(): oposCompatible set to 'true'");
		}

		// omitUPCALeadingZero:
		s = serviceConfiguration.getValue("omitUPCALeadingZero");
		if ((s != null) && (s.compareTo("true") == 0)) {
			omitUPCALeadingZero = true;
			logger.warn("getConfiguration(): omitUPCALeadingZero set to 'true'");
		}

		// omitUPCELeadingZero:
		s = serviceConfiguration.getValue("omitUPCELeadingZero");
		if ((s != null) && (s.compareTo("true") == 0)) {
			omitUPCELeadingZero = true;
			logger.warn("getConfiguration(): omitUPCELeadingZero set to 'true'");
		}

		// BeepOnLabelWavFile: Wave File to play, if getting a scan
		// label
		// default = disabled
		s = serviceConfiguration.getValue("BeepOnLabelWavFile");
		// The PlayWave entries are read only when BeepOnLabelWavFile is present.
		if (s != null) {
			beepOnLabelWavFile = s.trim();
			logger.warn("getConfiguration(): BeepOnLabelWavFile set to '%s'", beepOnLabelWavFile);
			s = serviceConfiguration.getValue("PlayWaveCommand");
			if (s != null) {
				playWaveCommand = s.trim();
				logger.warn("getConfiguration(): PlayWaveCommand set to '%s'", playWaveCommand);
			} else {
				playWaveCommand = "/usr/bin/play";
			}
			s = serviceConfiguration.getValue("PlayWaveAsync");
			if (s != null) {
				playWaveAsync = s.trim().equalsIgnoreCase("true");
				logger.warn("getConfiguration(): PlayWaveAsync set to '%b'", playWaveAsync);
			}
			s = serviceConfiguration.getValue("PlayWaveRetries");
			if (s != null) {
				try {
					// A value that is not a number is ignored, and the previous value (20 by
					// default) is kept.
					playWaveRetries = Integer.valueOf(s.trim(), 10);
				} catch (Exception e) {
				}
				logger.warn("getConfiguration(): PlayWaveRetries set to '%d'", playWaveRetries);
			}
		}

		// scannermode:
		s = serviceConfiguration.getValue("scannerMode");
		if (s != null) {
			if (s.equalsIgnoreCase("B")) {
				scannerModeB = true;
			} else if (s.equalsIgnoreCase("A")) {
				scannerModeB = false;
			} else {
				err = "illegal scannerMode value '" + s + "'";
				logger.error("illegal scannerMode value = %s", s);
				return err;
			}
		} else {
			logger.warn("entry 'scannerMode' not found: set to default (A)");
			scannerModeB = false;
		}

		// control sequence
		s = serviceConfiguration.getValue("controlSequence");
		// A missing controlSequence leaves controlStrings null, so isControlStringSet reports no
		// enable, disable or reset string.
		controlStrings = getControlStrings(s, null);
		if ((logger.isTraceEnabled()) && (controlStrings != null)) {
			logger.trace("controlSequences:");
			for (int i = 0; i < controlStrings.length; i++)
				logger.trace("    ControlString #%d:%s", i, transformFromByteArray(controlStrings[i]));
		}

		// header sequence
		s = serviceConfiguration.getValue("headerSequence");
		// Missing header or trailer entries keep the current defaults. A configured value replaces
		// the whole list.
		headerStrings = getControlStrings(s, headerStrings);
		if ((logger.isTraceEnabled()) && (headerStrings != null)) {
			logger.trace("headerSequence:");
			for (int i = 0; i < headerStrings.length; i++)
				logger.trace("    headerSequence #%d:%s", i, transformFromByteArray(headerStrings[i]));
		}

		// trailer sequence
		s = serviceConfiguration.getValue("trailerSequence");
		trailerStrings = getControlStrings(s, trailerStrings);
		if ((logger.isTraceEnabled()) && (trailerStrings != null)) {
			logger.trace("trailerSequence:");
			for (int i = 0; i < trailerStrings.length; i++)
				logger.trace("    trailerSequence #%d:%s", i, transformFromByteArray(trailerStrings[i]));
		}
		// Scan labels:
		int scanLabelTypesNo = 0;
		s = serviceConfiguration.getValue("scanLabelType");
		if (s == null) {
			logger.warn("entry 'scanLabelType' not found: set to default (0)");
			scanLabelTypesNo = 0;
		} else {
			if (s.equalsIgnoreCase("0")) {
				scanLabelTypesNo = 0;
			} else if (s.equalsIgnoreCase("1")) {
				scanLabelTypesNo = 1;
			} else {
				err = "illegal scanLabelType value '" + s + "'";
				logger.error("illegal scanLabelType value = %s", s);
				return err;
			}
		}

		// scanLabelTypeEAN13:
		String scanLabelTypeEAN13 = null;
		s = serviceConfiguration.getValue("scanLabelTypeEAN13");
		if (s == null) {
			logger.warn("entry 'scanLabelTypeEAN13' not found: set to default ('')");
		} else {
			// Only the digits 0 to 9 are accepted. The value becomes the bracketed pattern of the
			// EAN13 rows when table 1 is used.
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if ((c < '0') || (c > '9')) {
					err = "illegal scanLabelTypeEAN13 '" + s + "'";
					logger.error("illegal scanLabelTypeEAN13 value = %s", s);
					return err;
				}
			}
			scanLabelTypeEAN13 = s;
		}

		// Added to each non-zero UPCA length of table 1. 0, 1 and 2 are accepted, and the default
		// is 1.
		int UPCA_PreambleLength = 1;
		s = serviceConfiguration.getValue("UPCA_PreambleLength");
		if (s == null) {
			logger.warn("entry 'UPCA_PreambleLength' not found: set to default (1)");
			UPCA_PreambleLength = 1;
		} else {
			if (s.equalsIgnoreCase("0")) {
				UPCA_PreambleLength = 0;
			} else if (s.equalsIgnoreCase("1")) {
				UPCA_PreambleLength = 1;
			} else if (s.equalsIgnoreCase("2")) {
				UPCA_PreambleLength = 2;
			} else {
				err = "illegal UPCA_PreambleLength value '" + s + "'";
				logger.error("illegal UPCA_PreambleLength value = %s", s);
				return err;
			}
		}

		// Added to each non-zero UPCE length of table 1. 0, 1 and 2 are accepted, and the default
		// is 0.
		int UPCE_PreambleLength = 0;
		s = serviceConfiguration.getValue("UPCE_PreambleLength");
		if (s == null) {
			logger.warn("entry 'UPCE_PreambleLength' not found: set to default (0)");
			UPCE_PreambleLength = 0;
		} else {
			if (s.equalsIgnoreCase("0")) {
				UPCE_PreambleLength = 0;
			} else if (s.equalsIgnoreCase("1")) {
				UPCE_PreambleLength = 1;
			} else if (s.equalsIgnoreCase("2")) {
				UPCE_PreambleLength = 2;
			} else {
				err = "illegal UPCE_PreambleLength value '" + s + "'";
				logger.debug("illegal UPCE_PreambleLength value = %s", s);
				return err;
			}
		}

		// Table 1 is copied row by row so that the changes below do not touch the template. Table
		// 0 is used directly without changes.
		if (scanLabelTypesNo == 1) {
			// copy scanLabelTypes1 to scanLabelTypes
			scanLabelTypes = new ScanLabelTypes[scanLabelTypes1.length];
			for (int i = 0; i < scanLabelTypes.length; i++) {
				scanLabelTypes[i] = new ScanLabelTypes(scanLabelTypes1[i].type, scanLabelTypes1[i].precedings,
						scanLabelTypes1[i].postcedings, scanLabelTypes1[i].codeHeader, scanLabelTypes1[i].matchPattern,
						scanLabelTypes1[i].lens, scanLabelTypes1[i].cd, scanLabelTypes1[i].cdToDeliver);

				// manipulate the copy:
				if ((scanLabelTypes[i].type == SCAN_SDT_EAN13) || (scanLabelTypes[i].type == SCAN_SDT_EAN13_S)) {
					// set EAN13-priorisation:
					if (scanLabelTypeEAN13 != null) {
						scanLabelTypes[i].matchPattern = transformToByteArray("["+ scanLabelTypeEAN13 + "]*");
					}
				} else if ((scanLabelTypes[i].type == SCAN_SDT_UPCA) || (scanLabelTypes[i].type == SCAN_SDT_UPCA_S)) {
					// support variable Preamble length
					for (int j = 0; j < scanLabelTypes[i].lens.length; j++) {
						if (scanLabelTypes[i].lens[j] > 0) {
							// Zeros stay zero so that they still end the length list, e.g. UPCA
							// lens {12, 11, 0, 0, 0} with preamble 2 becomes {14, 13, 0, 0, 0}.
							scanLabelTypes[i].lens[j] = (byte) (scanLabelTypes[i].lens[j] + UPCA_PreambleLength);
						}
					}
				} else if ((scanLabelTypes[i].type == SCAN_SDT_UPCE) || (scanLabelTypes[i].type == SCAN_SDT_UPCE_S)) {
					// support variable Preamble length
					for (int j = 0; j < scanLabelTypes[i].lens.length; j++) {
						if (scanLabelTypes[i].lens[j] > 0) {
							scanLabelTypes[i].lens[j] = (byte) (scanLabelTypes[i].lens[j] + UPCE_PreambleLength);
						}
					}
				}
			}
		} else {
			// use predefined scanLabelTypes0 as scanLabelTypes:
			scanLabelTypes = scanLabelTypes0;
		}

		// read user scanLabelTypes (they replace the predefined ones)
		Vector<ScanLabelTypes> scanLabelTypeList = new Vector<ScanLabelTypes>();
		// Reads scanLabelTypes1, scanLabelTypes2 and so on up to the first missing number. With
		// entries 1, 2 and 4, entry 4 is not read. Invalid entries are skipped with a trace.
		for (int i = 1;; i++) {
			s = serviceConfiguration.getValue("scanLabelTypes" + i);
			if (s == null) {
				break;
			}
			ScanLabelTypes st = getScanLabelTypes(s);
			if (st == null) {
				logger.trace("entry scanLabelTypes%d is erroneous defined .. ignored", i);
			} else {
				scanLabelTypeList.addElement(st);
			}
		}
		// At least one valid user row replaces the whole predefined table, so every label type
		// still needed must be listed.
		if (scanLabelTypeList.size() > 0) {
			scanLabelTypes = new ScanLabelTypes[scanLabelTypeList.size()];
			for (int i = 0; i < scanLabelTypeList.size(); i++) {
				scanLabelTypes[i] = (ScanLabelTypes) scanLabelTypeList.elementAt(i);
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("ScanLabelTypes:");
			for (int i = 0; i < scanLabelTypes.length; i++) {
				String lensStr = "";
				for (int j = 0; j < scanLabelTypes[i].lens.length; j++) {
					lensStr += " " + scanLabelTypes[i].lens[j];
				}
				logger.trace(
						"   ScanLabelTypes #%d: type=%d, precedings='%s', postcedings='%s', codeHeader='%s', matchPattern='%s', lens=%s, cd=%d, cdTD=%d",
						i, scanLabelTypes[i].type, transformFromByteArray(scanLabelTypes[i].precedings),
						transformFromByteArray(scanLabelTypes[i].postcedings),
						transformFromByteArray(scanLabelTypes[i].codeHeader),
						transformFromByteArray(scanLabelTypes[i].matchPattern), lensStr, scanLabelTypes[i].cd,
						scanLabelTypes[i].cdToDeliver);
			}
		}

		// ------------------------- dsrControl ---------------------------------------------------
		serviceConfiguration = dcal.getOSServiceConfiguration();

		// dsrControl is read from the device's own configuration. "true" turns it on, "false" and
		// "notused" turn it off, and anything else fails open.
		s = serviceConfiguration.getValue("dsrControl");
		if (s != null) {
			if (s.equalsIgnoreCase("true")) {
				dsrControl = true;
			} else if (s.equalsIgnoreCase("false")) {
				dsrControl = false;
			} else if (s.equalsIgnoreCase("notused")) {
				dsrControl = false;
			} else {
				err = "illegal dsrControl value '" + s + "'";
				logger.error("illegal dsrControl value = %s", s);
				return err;
			}
		} else {
			logger.warn("entry 'dsrControl' not found: set to default (notused)");
			dsrControl = false;
		}
		logger.debug("dsrControl = %b", dsrControl);
		if (dsrControl) {
			capPowerReporting = JPOS_PR_STANDARD;
		}

		// ----------- get CIM data ----------------------------
		s = serviceConfiguration.getValue("getDMIInfo");

		// "on" or "off" in any case; a missing entry turns CIM data off.
		if (s != null) {
			if (s.equalsIgnoreCase("on")) {
				getCIMData = true;
			} else if (s.equalsIgnoreCase("off")) {
				getCIMData = false;
			} else {
				err = "illegal getDMIInfo value '" + s + "'";
				logger.error("illegal getDMIInfo value = %s", s);
				return err;
			}
		} else {
			logger.warn("entry 'getCIMData ' not found: set to default (false)");
			getCIMData = false;
		}

		return err;
	}

	/**
	 * convert a comma separated string definition into byte arrays
	 * 
	 * @param s
	 *            the comma separated definition
	 * @param defaultValue
	 *            returned if the passed string "s" was null
	 * @return the control strings.
	 */
	private static byte[][] getControlStrings(String s, byte[][] defaultValue) {
		// A null string returns defaultValue. StringTokenizer skips empty items, so "a,,b" gives
		// two entries, and a value made only of commas gives an empty array.
		if (s == null) {
			return defaultValue;
		}
		// count number of ',':
		StringTokenizer st = new StringTokenizer(s, ",");
		int count = 0;
		while (st.hasMoreTokens()) {
			st.nextToken();
			count++;
		}
		byte[][] bret = new byte[count][];
		st = new StringTokenizer(s, ",");
		count = 0;
		while (st.hasMoreTokens()) {
			String s1 = st.nextToken().trim();
			bret[count] = transformToByteArray(s1);
			count++;
		}
		return bret;
	}

	/**
	 * False for a null table, for an index past its end (e.g. a single entry leaves disable and
	 * reset unset) and for an empty entry.
	 */
	boolean isControlStringSet(int idx) {
		if (controlStrings == null)
			return false;
		if (controlStrings.length <= idx)
			return false;
		if (controlStrings[idx].length == 0)
			return false;
		return true;
	}

	/**
	 * Parses name:precedings:postcedings:header:pattern:lengths:cd:cdToDeliver. The colon after
	 * lengths is required, e.g. "EAN13:::A:*:13:2:2" gives type EAN13, header "A", any data
	 * allowed by the pattern, length 13, and cd and cdToDeliver 2. Without that colon the result
	 * is null.
	 */
	protected ScanLabelTypes getScanLabelTypes(String s) {
		int i;
		ScanLabelTypes labelType = new ScanLabelTypes(0, "", 0);
		String entry = null;
		int pos = 0;

		// type:
		if ((pos = s.indexOf(':')) < 0) {
			return null;
		}
		entry = s.substring(0, pos);
		s = s.substring(pos + 1);
		String codeName = entry.trim();
		for (i = 0; i < codeNames.length; i++) {
			if (codeNames[i].equals(codeName)) {
				labelType.type = codeCodes[i];
				break;
			}
		}
		// The name comparison is case-sensitive. An unknown name leaves type 0 and rejects the
		// entry.
		if (labelType.type == 0) {
			return null;
		}

		// precedings:
		if ((pos = s.indexOf(':')) < 0) {
			return null;
		}
		entry = s.substring(0, pos);
		s = s.substring(pos + 1);
		// The text fields are taken as trimmed bytes with no escapes, unlike the control
		// sequences, which go through transformToByteArray.
		labelType.precedings = entry.trim().getBytes();

		// postcedings:
		if ((pos = s.indexOf(':')) < 0) {
			return null;
		}
		entry = s.substring(0, pos);
		s = s.substring(pos + 1);
		labelType.postcedings = entry.trim().getBytes();

		// codeHeader:
		if ((pos = s.indexOf(':')) < 0) {
			return null;
		}
		entry = s.substring(0, pos);
		s = s.substring(pos + 1);
		labelType.codeHeader = entry.trim().getBytes();

		// matchPattern:
		if ((pos = s.indexOf(':')) < 0) {
			return null;
		}
		entry = s.substring(0, pos);
		s = s.substring(pos + 1);
		labelType.matchPattern = entry.trim().getBytes();

		// length:
		if ((pos = s.indexOf(':')) < 0) {
			return null;
		}
		entry = s.substring(0, pos);
		s = s.substring(pos + 1);
		if (entry.length() > 0) {
			String lenStr = entry.trim();
			StringTokenizer st2 = new StringTokenizer(lenStr, ",");
			int count = 0;
			while (st2.hasMoreTokens()) {
				st2.nextToken().trim();
				count++;
			}
			// A lengths field of spaces or commas only allows any length through -1.
			if (count == 0) {
				// means: all length allowed
				labelType.lens[0] = -1;
			} else {
				i = 0;
				st2 = new StringTokenizer(lenStr, ",");
				labelType.lens = new byte[count];
				while (st2.hasMoreTokens()) {
					String s1 = st2.nextToken().trim();
					labelType.lens[i] = 0;
					if (s1.length() == 0) {
						return null;
					} else if (s1.length() == 1 && s1.charAt(0) == '*') {
						// "*" stores -1, which ConvScanData treats like 255. Byte.parseByte
						// rejects values above 127, and that makes the entry invalid.
						labelType.lens[i] = -1;
					} else {
						try {
							labelType.lens[i] = Byte.parseByte(s1);
						} catch (NumberFormatException ne) {
							return null;
						}
					}
					i++;
				}
			}
			// cd:
			if ((pos = s.indexOf(':')) < 0) {
				// cd and cdToDeliver are optional; without another colon both stay 0.
				return labelType;
			}
			entry = s.substring(0, pos);
			s = s.substring(pos + 1);
			if (entry.length() > 0) {
				// Only the low four bits of the first character count, so '2' (0x32) gives 2.
				labelType.cd = ((int) entry.charAt(0)) & 0x0f;
			}

			// cdToDeliver:
			entry = s.trim();
			if (entry.length() > 0) {
				labelType.cdToDeliver = ((int) entry.charAt(0)) & 0x0f;
			}
		}
		return labelType; // o.k.
	}

	// ---------------- own internal Scanner methods --------------------

	// converts the scanData to Label
	protected WNScannerScanDataLabelInfo ConvScanData(byte[] scGiven) {

		WNScannerScanDataLabelInfo LI; // initialize as Failure
		int len = scGiven.length;
		// Starts as the "no match" result: raw data, type 0 and an empty label.
		LI = new WNScannerScanDataLabelInfo(scGiven, 0, ZEROBYTEARRAY);

		if (debug) {
			System.out.println("ConvScanData(): len =" + len);
		}

		int found_idx = -1;
		int found_len = -1;
		boolean found = false;
		for (int i = 0; i < scanLabelTypes.length; i++) {
			found = false;
			int j = 0;
			// Compares the header byte by byte. A header longer than the data cannot match.
			for (j = 0; ((j < scanLabelTypes[i].codeHeader.length)) && (j < LI.scanData.length); j++) {
				if (scanLabelTypes[i].codeHeader[j] != LI.scanData[j]) {
					break;
				}
				if (j == (scanLabelTypes[i].codeHeader.length - 1)) {
					// ok, found.
					found = true;
				}
			}
			if (found) {
				// found header, check len:
				int hLen = scanLabelTypes[i].codeHeader.length;
				found = false;
				for (j = 0; j < scanLabelTypes[i].lens.length; j++) {

					if (debug)
						System.out.println("ConvScanData(): scanLabelTypes[i].lens[j]=" + scanLabelTypes[i].lens[j]);

					if (scanLabelTypes[i].lens[j] == 0) {
						break; // no (more) Lengths defined. leave loop, found ==
								// false.
					}
					// A length whose low byte is 0xff, i.e. 255 from the tables or -1 from "*",
					// accepts any length.
					if ((scanLabelTypes[i].lens[j] & 0xff) == 0xff) {
						found = true;
						break; // all Lengths allowed.
					}
					// The data after the header must have this exact length, e.g. "A" plus 13
					// digits is 14 bytes, which leaves 13 to compare.
					if (scanLabelTypes[i].lens[j] == (len - hLen)) {
						found = true;
						break; // len is allowed.
					}
				}
				if (found) {
					// check matchpattern
					if ((scanLabelTypes[i].matchPattern != null) && (scanLabelTypes[i].matchPattern.length > 0)
							&& !((scanLabelTypes[i].matchPattern.length == 1) && (scanLabelTypes[i].matchPattern[0] == (byte) '*'))) {
						// compareStringPattern must return 1 for the data after the header,
						// otherwise the row is rejected.
						int ms = compareStringPattern(scanLabelTypes[i].matchPattern, scGiven, hLen, scGiven.length
								- hLen);
						if (ms != 1) {
							found = false;
						}
					}
				}
				if (found) { // still found? that codeHeader and lenghtCheck is ok
					// Keeps the row with the longest matching header. With equal lengths the first
					// row in table order stays, since only a strictly longer header replaces it.
					if (hLen > found_len) {
						found_len = hLen;
						found_idx = i;
					}
				}
			}
		}

		if (found_idx < 0) {
			return LI; // no matching label type: deliver without label
		}

		LI.scanDataType = scanLabelTypes[found_idx].type;
		int labelLen = len - found_len;

		// Is there an CheckDigit, which is send to application ??
		int cd_len = 0;
		if (scanLabelTypes[found_idx].cdToDeliver > 0) {
			cd_len = 1;
		}

		// Check Digit ?:
		if (scanLabelTypes[found_idx].cd > 0) {
			// With cd set, the last byte is the scanner's check digit. E.g. "A" plus 13 digits
			// gives labelLen 13, reduced to 12, and scannerCD is the 14th byte.
			labelLen = labelLen - 1; // CheckDigit is in the len given
		}
		byte scannerCD = 0x30;
		byte calculatedCD = 0x30;
		if (scanLabelTypes[found_idx].cd > 0) {
			scannerCD = scGiven[found_len + labelLen];
		}
		// The digit is computed over the label part even when cd is 0, because cdToDeliver may
		// still ask for it.
		calculatedCD = checkDigit1(scGiven, found_len, labelLen);
		if (scanLabelTypes[found_idx].cd == 2) {
			// Only cd 2 enforces a match. The null result makes inputAvailable queue an error
			// event instead of data.
			if (scannerCD != calculatedCD) {
				return null; // cd not matching, return failure
			}
		}

		// create data label with specified preamble and postamble:
		if (debug) {
			System.out.println("ConvScanData(): labelLen =" + labelLen + ", cd_len=" + cd_len);
		}
		int prelen = ((scanLabelTypes[found_idx].precedings != null) ? scanLabelTypes[found_idx].precedings.length : 0);
		int postlen = ((scanLabelTypes[found_idx].postcedings != null) ? scanLabelTypes[found_idx].postcedings.length
				: 0);
		// Layout: precedings, label, optional check digit, postcedings.
		LI.scanDataLabel = new byte[prelen + labelLen + cd_len + postlen];
		if (prelen > 0) {
			System.arraycopy(scanLabelTypes[found_idx].precedings, 0, LI.scanDataLabel, 0, prelen);
		}
		System.arraycopy(scGiven, found_len, LI.scanDataLabel, prelen, labelLen);
		if (scanLabelTypes[found_idx].cdToDeliver > 0) {
			// cdToDeliver 1 takes the scanner's byte, which is '0' (0x30) when cd is 0. Any other
			// positive value takes the computed digit.
			LI.scanDataLabel[prelen + labelLen] = ((scanLabelTypes[found_idx].cdToDeliver == 1) ? scannerCD
					: calculatedCD);
		}
		if (postlen > 0) {
			System.arraycopy(scanLabelTypes[found_idx].postcedings, 0, LI.scanDataLabel, prelen + labelLen + cd_len,
					postlen);
		}

		return LI;
	}

	protected byte checkDigit1(byte[] label, int start, int len) {

		int sum2 = 0;
		byte CD1;
		int i;

		if (debug) {
			System.out.println("CheckDigit1: label(start=" + start + ", len=" + len + ")= '"
					+ transformFromByteArray(label, 0, len) + "'");
		}

		int sum1 = 0;
		// Digits at odd positions from the right end (the last one, the third-last and so on) are
		// weighted 3, the others 1. Each sum is reduced modulo 10 first, which gives the same
		// final digit.
		for (i = len - 1; i >= 0; i -= 2) {
			sum1 = sum1 + (label[start + i] - 0x30);
		}
		sum1 = sum1 % 10;
		sum1 = sum1 * 3;
		if (sum1 >= 10) {
			sum1 = sum1 % 10;
		}

		for (i = len - 2; i >= 0; i -= 2) {
			sum2 = sum2 + (label[start + i] - 0x30);
		}
		sum2 = sum2 % 10;

		// sum1 and sum2 are each at most 9, so the value cannot go negative. E.g. for "123456":
		// sum1 = (6+4+2) % 10 * 3 = 6 and sum2 = (5+3+1) = 9, so 20-6-9 = 5, giving '5'.
		int sumByte = 20 - sum1 - sum2;
		sumByte = sumByte % 10;

		CD1 = (byte) (sumByte + 0x30);
		if (debug) {
			System.out.println("CD1= '" + (char) CD1 + "' / sumByte: '" + sumByte + "'");
		}
		return CD1;

	}

	// -------------------- DCALEventListener ---------------------------------
	// ----------------------------------------------------------------

	public void statusUpdateOccurred(int status) {
		logger.debug("statusUpdateOccurred, status=%d", status);

		// Without power notification the status is only logged. Otherwise every status other than
		// JPOS_SUE_POWER_ONLINE sets the power state to off/offline, and the status is forwarded
		// as an event.
		if (powerNotify == JPOS_PN_ENABLED) {
			if (status == JPOS_SUE_POWER_ONLINE) {
				powerState = JPOS_PS_ONLINE;
				if ((getCIMData) && (jcim != null))
					jcim.addMonitoringEntry(2, 0, 5, "Scanner is online", "");
			} else {
				powerState = JPOS_PS_OFF_OFFLINE;
				if ((getCIMData) && (jcim != null))
					jcim.addMonitoringEntry(4, 108, 0, "Scanner is off, offline, or disconnected", "");
			}
			putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
		}
		logger.debug("statusUpdateOccurred returns");
	}

	// ---------------------------------------------------------------------------------
	// ----------------------------------------------------------------

	// Called with data received from the device (i.e. when a scan occured);
	// collects the bytes until a trailer is found and delivers the label.
	public void inputAvailable(byte[] theData, int bytesRead) {

		int i = 0;

		logger.debug("inputAvailable(): %d bytes received, deviceEnabled is " + deviceEnabled + ", ('%s')",
				bytesRead, transformFromByteArray(theData, 0, bytesRead));
		// Data arriving while disabled is dropped, and any partial label stays in the buffer.
		if (!deviceEnabled)
			return;

		// do this for each input byte :
		//

		boolean found = false;
		// buf_index is advanced inside the loop because some paths end the loop with break
		// instead.
		for (int buf_index = 0; buf_index < bytesRead;) {
			// check if counter is too large:
			// [plausability: limit/maximum buffer-size for each SCAN_LABEL_TYPES]:

			if (internalScanDataBufferLength > 0
					&& internalScanDataBufferLength > getLabelSizeLimit((char) (0xFF & internalScanDataBuffer[(internalScanDataBuffer[0] == SCAN_HEADER_STX) ? 1 : 0]))) {

				// The label identifier is the first byte, or the second when the first is STX.
				// E.g. for an 'A' label the limit is 100, so when a 102nd byte arrives without a
				// trailer, an error event is queued and the collected bytes are dropped.
				logger.error("error: too many characters in one label (perhaps no trailer defined ??)");
				if (debug) {
					System.out.println("zu viele Zeichen, ->ErrorEvent E_FAILURE,extended=1");
				}

				ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_FAILURE, 1, JPOS_EL_INPUT,
						JPOS_ER_CLEAR);
				putEvent(errE, null);
				if ((getCIMData) && (jcim != null))
					jcim.addMonitoringEntry(4, JPOS_E_FAILURE, 0,
							"error: Label too long", "Perhaps no trailer defined?");

				// A full queue disables the device and sets eventQueueWasFull. When there is room
				// again the flag is cleared and the device is enabled once more.
				if (eventQueueIsFull()) {
					logger.warn("warning: eventqueue full; disabling scanner");
					if (dcal.isEnabled()) {
						eventQueueWasFull = true;
						try {
							if (isControlStringSet(CTL_DISABLE)) {
								dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
							}
							dcal.disable();
						} catch (JposException je) {
							logger.error("can't disable (event queue full 1)");
						}
					}
				} else { // successfull: may enable the scanner again

					if (eventQueueWasFull) {
						eventQueueWasFull = false;
						try {
							logger.debug("activating scanner");
							if (!dcal.isEnabled()) {
								dcal.enable();
								if (isControlStringSet(CTL_ENABLE)) {
									dcal.write(controlStrings[CTL_ENABLE], 0, controlStrings[CTL_ENABLE].length, 1000);
								}
							}
						} catch (JposException je) {
							logger.error("activating scanner failed: %s", je.getMessage());
						}

					}

				}

				internalScanDataBufferLength = 0; // and reset buffer
				internalScanDataTrailerStartIdx = -1;
				// break also throws away the remaining bytes of this call, not only the over-long
				// label.
				break;
			}

			// add char to internal buffer
			byte theChar;
			theChar = theData[buf_index];

			internalScanDataBuffer[internalScanDataBufferLength++] = theChar;

			// check trailing char: >(ff)ETX(03)<, >(ff)CR(0d)<, >(ff)LF(0a)<,
			byte TheChar = theChar;
			found = false;
			// A byte equal to the first byte of a trailer row starts a candidate, and the first
			// such row in table order is taken. A one-byte trailer completes at once.
			if (internalScanDataTrailerStartIdx < 0) {
				// check trailing char:
				for (i = 0; i < trailerStrings.length; i++) {
					if (trailerStrings[i][0] == TheChar) {
						internalScanDataTrailerStartIdx = internalScanDataBufferLength - 1;
						if (trailerStrings[i].length == 1) {
							found = true;
						}
						break;
					}
				}
			}

			else {
				// Later bytes are compared at the same offset in each longer row. E.g. with a CR
				// LF trailer, CR at index 9 starts the candidate and LF at index 10 (offset 1)
				// completes it.
				int pos = (internalScanDataBufferLength - 1) - internalScanDataTrailerStartIdx;

				for (i = 0; i < trailerStrings.length; i++) {
					if ((trailerStrings[i].length > pos) && (trailerStrings[i][pos] == TheChar)) {
						if (trailerStrings[i].length == (pos + 1)) {
							found = true;
						}
						break;
					}
				}
			} // else internalScanDataTrailerStartIdx >= 0

			if (!found) {
				buf_index++;
				continue;
			}

			int max = 0;
			// The last header row that matches the buffer start sets how many bytes are stripped;
			// the default is the single STX.
			for (i = 0; i < headerStrings.length; i++) {
				if (headerStrings[i].length == 1) {
					if (headerStrings[i][0] != internalScanDataBuffer[0]) {
						continue;
					}
					max = 1;
					continue;
				}
				for (int j = 0; j < headerStrings[i].length; j++) {
					if (headerStrings[i][j] == internalScanDataBuffer[j]) {
						if (j == headerStrings[i].length - 1) {
							max = headerStrings[i].length;
						}
						continue;
					}
					break;
				}
			}
			if (max > 0) {
				// remove header from buffer
				internalScanDataBufferLength -= max;
				internalScanDataTrailerStartIdx -= max;
				System.arraycopy(internalScanDataBuffer, max, internalScanDataBuffer, 0, internalScanDataBufferLength);
			}

			// ------ SCANNER TRAILER CHARACTER(s) FOUND --------------------

			internalScanDataBufferLength = internalScanDataTrailerStartIdx; // cut off the trailer

			// The byte at the former trailer start is overwritten, and the copy below stops before
			// it, so the trailer is left out of the label.
			internalScanDataBuffer[internalScanDataBufferLength] = 0x00;

			byte b[] = new byte[internalScanDataBufferLength];
			System.arraycopy(internalScanDataBuffer, 0, b, 0, internalScanDataBufferLength);
			// ConvScanData returns null only when cd 2 finds a check-digit mismatch.
			WNScannerScanDataLabelInfo LI = ConvScanData(b);

			// -------------------------------------
			// dcal.disable() if auto mode is not active:
			// -------------------------------------
			boolean doScannerActivateDeactivate = ((!queuingMode) || autoDisable) && (!scannerModeB);

			// The device is switched off after each label when queuingMode is off or autoDisable
			// is set, except in mode B, which uses the pulse in preDataEvent instead.
			if (doScannerActivateDeactivate) {
				logger.warn("warning: deactivating scanner");
				try {
					if (dcal.isEnabled()) {
						if ((confOposCompatible == false) && isControlStringSet(CTL_DISABLE)) {
							dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
						}
						dcal.disable();
					}
				} catch (JposException je) {
					logger.error("can't disable");
				}
			}

			if (LI == null) {
				ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_FAILURE, 1, JPOS_EL_INPUT,
						JPOS_ER_CLEAR);
				putEvent(errE, null);
				if ((getCIMData) && (jcim != null))
					jcim.addMonitoringEntry(4, JPOS_E_FAILURE, 0,
							"error: converting label erroneous", "check Digit not matching?");
				logger.error("error: converting label erroneous (cd?)");
			} else {

				// implementation specific Extension: Play Wave File:
				if (beepOnLabelWavFile != null) {
					String cmd = playWaveCommand.replaceAll("\\u0036",
							Matcher.quoteReplacement("" + new String(LI.scanDataLabel)));
					try {
						ExtCmdExecuter.executeCommand(cmd + " " + beepOnLabelWavFile, logger, playWaveAsync,
								playWaveRetries);
					} catch (Exception e) {
					}
				}
				// DataCount counts queued labels; preDataEvent decrements it when the label is
				// handed out.
				dataCount++;
				// -------------------------------------
				// success:
				// -------------------------------------
				putEvent(new DataEvent(callbacks.getEventSource(), 0), LI);

			}
			// Checked after every label, so a queue that filled up switches the scanner off until
			// a later label finds room.
			if (eventQueueIsFull()) {
				logger.warn("warning: eventqueue full disabling scanner");
				if (dcal.isEnabled()) {
					eventQueueWasFull = true;
					try {
						if (isControlStringSet(CTL_DISABLE)) {
							dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
						}
						dcal.disable();
					} catch (JposException je) {
						logger.error("can't disable (event queue full 2)");
					}
				}
			} else { // successfull: may enable the scanner again

				if (eventQueueWasFull) {
					eventQueueWasFull = false;
					try {
						logger.trace("activating scanner");
						if (!dcal.isEnabled()) {
							dcal.enable();
							if (isControlStringSet(CTL_ENABLE)) {
								dcal.write(controlStrings[CTL_ENABLE], 0, controlStrings[CTL_ENABLE].length, 1000);
							}
						}
					} catch (JposException je) {
						logger.error("activating scanner failed: %s", je.getMessage());
					}

				}
			}

			// reset internal buffer
			internalScanDataBufferLength = 0;
			internalScanDataTrailerStartIdx = -1;

			// continue with the next input byte
			buf_index++;

		} // for each received byte

	} // inputAvailable

	/**
	 * Upper bound on bytes collected before a trailer for each label identifier: 100 for the
	 * one-dimensional codes listed, 500 for 'P', 'K' and 'E', and 9999 for anything else.
	 */
	private final int getLabelSizeLimit(char labelid) {
		switch (labelid) {
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'H':
		case 'I':
		case 'N':
		case 'M':
		case 'L':
		case 'F':
		case 'G': {
			return 100;
		}
		case 'P':
		case 'K':
		case 'E': {
			return 500;
		}
		}
		return 9999;
	}

	public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
		logger.debug("errorOccurred: , errorCode=%d, errorCodeExtended=%d" + errorCodeExtended + ", errorText=%s",
				errorCode, errorCodeExtended, errorText);

		ErrorEvent errE = null;
		// For JPOS_E_EXTENDED the event carries 0 as the extended code. The CIM entry still
		// receives the original codes.
		if (errorCode == JPOS_E_EXTENDED) {
			errE = new ErrorEvent(callbacks.getEventSource(), JPOS_E_EXTENDED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
		} else {
			errE = new ErrorEvent(callbacks.getEventSource(), errorCode, errorCodeExtended, JPOS_EL_INPUT,
					JPOS_ER_CLEAR);
		}

		putEvent(errE, null);
		if ((getCIMData) && (jcim != null))
			jcim.addMonitoringEntry(4, errorCode, errorCodeExtended, errorText, "");
		logger.debug("errorOccurred returns");
	}

	// -----------------------------------------------------------
	// ------------------------ hooks for additional data for events
	// ---------------------------------------

	protected boolean preDataEvent(Object additionalData, DataEvent e) {
		WNScannerScanDataLabelInfo lI = (WNScannerScanDataLabelInfo) additionalData;
		// No label info means no event is sent.
		if (lI == null) {
			return false; // do not send this event
		}

		boolean omitFirstByte = false;
		// confOposCompatible => remove last byte (which was the CR) from scanData-Property
	
		// omitUPCALeadingZero => remove 1st Byte from UPCA and UPCA_S scans (which are '0') from the label
		if (omitUPCALeadingZero && lI.scanDataLabel!= null && lI.scanDataLabel.length > 0 && lI.scanDataLabel[0] == '0') {
			// A leading '0' is dropped only for exact label lengths, e.g. a 13-byte UPCA label "0"
			// plus 12 digits is delivered as the 12 digits. scanData keeps the full bytes either
			// way.
			if (lI.scanDataType == SCAN_SDT_UPCA && lI.scanDataLabel.length == 13) {
				omitFirstByte = true;
			}
			if (lI.scanDataType == SCAN_SDT_UPCA_S && lI.scanDataLabel.length == 15) {
				omitFirstByte = true;
			}
			if (lI.scanDataType == SCAN_SDT_UPCA_S && lI.scanDataLabel.length == 18) {
				omitFirstByte = true;
			}
		}

		// omitUPCELeadingZero => remove 1st Byte from UPCE and UPCE_S scans (which are '0') from the label
		if (omitUPCELeadingZero && lI.scanDataLabel!= null && lI.scanDataLabel.length > 0 && lI.scanDataLabel[0] == '0') {
			if (lI.scanDataType == SCAN_SDT_UPCE && lI.scanDataLabel.length == 7) {
				omitFirstByte = true;
			}
			if (lI.scanDataType == SCAN_SDT_UPCE_S && lI.scanDataLabel.length == 9) {
				omitFirstByte = true;
			}
			if (lI.scanDataType == SCAN_SDT_UPCE_S && lI.scanDataLabel.length == 12) {
				omitFirstByte = true;
			}
		}
		if (omitFirstByte) {
			scanData = lI.scanData;
			scanDataType = lI.scanDataType;
			scanDataLabel = new byte[lI.scanDataLabel.length - 1];
			System.arraycopy(lI.scanDataLabel, 1, scanDataLabel, 0, scanDataLabel.length);
		} else {
			scanData = lI.scanData;
			scanDataType = lI.scanDataType;
			scanDataLabel = lI.scanDataLabel;
		}

		// In oposCompatible mode a final CR (0x0d) is cut from scanData only, not from the label.
		if (confOposCompatible) {
			// cut the last byte (which is the CR)
			if ((scanData != null) && (scanData.length > 0) && (scanData[scanData.length - 1] == 0x0d)) {
				byte temp[] = new byte[scanData.length - 1];
				System.arraycopy(scanData, 0, temp, 0, scanData.length - 1);
				scanData = temp;
			}
		}

		// Mode B pulses the device off for 50 ms to give the scanner an edge. Without queuing the
		// device is switched off here, and postDataEvent may switch it on again.
		if (dcal.isEnabled()) { // safety: may dcal be disabled??
			if (scannerModeB) {
				logger.trace("preDataEvent():creating edge to scanner");
				try {
					dcal.disable();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					dcal.enable();
				} catch (JposException je) {
					logger.error("can't dcal.disable/enable");
				}
			}
			if (!queuingMode) {
				logger.trace("preDataEvent():deactivating scanner");
				try {
					if ((confOposCompatible == false) && isControlStringSet(CTL_DISABLE)) {
						dcal.write(controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
					}
					dcal.disable();
				} catch (JposException je) {
					logger.error("preDataEvent():can't disable");
				}
			}
		}

		// handle autoDisable:
		if (autoDisable) {
			// With autoDisable the device counts as disabled after each delivered label.
			deviceEnabled = false;
		}
		// DataEventEnabled is cleared for every delivered label, so the application must set it
		// again to get the next one.
		dataEventEnabled = false; // always disabled after scan
		dataCount--;

		return true; // send this event
	}

	protected void postDataEvent(Object additionalData, DataEvent e) {
		// Enables the device again only if both DeviceEnabled and DataEventEnabled are true by the
		// time this hook runs, e.g. when the application set DataEventEnabled again after the
		// event.
		if (deviceEnabled && dataEventEnabled && !dcal.isEnabled()) {
			logger.trace("postDataEvent():activating scanner");
			try {
				dcal.enable();
				if ((confOposCompatible == false) && isControlStringSet(CTL_ENABLE)) {
					dcal.write(controlStrings[CTL_ENABLE], 0, controlStrings[CTL_ENABLE].length, 1000);
				}
			} catch (JposException je) {
				logger.error("can't enable dcal in postData");
			}
		}
	}

	// after an input error (check digit) the scanner was deactivated like after a label
	protected void postErrorEvent(Object additionalData, ErrorEvent e) {
		// Error events reuse the data-event logic, so the device comes back on after an error just
		// as after a label.
		postDataEvent(additionalData, null);
	}

	// -------------------------------------------------------------------------------------
	// ---------------- mandatory methods called by the Service-Loader:
	// ------------------
	public void deleteInstance() {
	}

}
