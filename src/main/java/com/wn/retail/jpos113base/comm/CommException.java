package com.wn.retail.jpos113base.comm;

/**
 * Error of the serial port wrapper {@link Comm} (and of dcal.TCPComm).
 * Error codes as the callers test them: 5 = port could not be opened within the claim timeout (busy),
 * 11 = read/write I/O error, 12 = timeout, 13 = socket not open / connect / socket write failed;
 * other values (e.g. 2 = no such port, 1 = port not open, 3 = bad parameter) are other errors.
 * The native error code is the OS error (errno) where one is known, else 0.
 */
public class CommException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final int nativeErrorCode;

    public CommException(int errorCode, String message)
    {
        this(errorCode, 0, message);
    }

    public CommException(int errorCode, int nativeErrorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
        this.nativeErrorCode = nativeErrorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getNativeErrorCode()
    {
        return nativeErrorCode;
    }
}
