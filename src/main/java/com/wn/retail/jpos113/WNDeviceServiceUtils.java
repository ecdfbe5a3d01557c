package com.wn.retail.jpos113;

import java.nio.charset.Charset;

/**
 * Helpers shared by the device services.
 * The uniCodeToNNN methods convert Unicode text to the code page NNN of a display:
 * the result has the same length, each character holds the code page byte (0x00-0xFF)
 * of the input character; characters the code page lacks become '?'.
 */
public class WNDeviceServiceUtils {

    public static String uniCodeTo101( String data )
    {
        // no table for code page 101: Latin-1 characters pass unchanged
        StringBuffer dest= new StringBuffer( data.length() );
        for ( int i= 0; i < data.length(); i++ )
        {
            char c= data.charAt( i );
            dest.append( c <= 0xFF ? c : '?' );
        }
        return dest.toString();
    }

    public static String uniCodeTo737( String data ) { return uniCodeTo( "x-IBM737", data ); }

    public static String uniCodeTo813( String data ) { return uniCodeTo( "ISO-8859-7", data ); }

    public static String uniCodeTo850( String data ) { return uniCodeTo( "IBM850", data ); }

    public static String uniCodeTo852( String data ) { return uniCodeTo( "IBM852", data ); }

    public static String uniCodeTo857( String data ) { return uniCodeTo( "IBM857", data ); }

    public static String uniCodeTo858( String data ) { return uniCodeTo( "IBM00858", data ); }

    public static String uniCodeTo862( String data ) { return uniCodeTo( "IBM862", data ); }

    public static String uniCodeTo866( String data ) { return uniCodeTo( "IBM866", data ); }

    private static String uniCodeTo( String charsetName, String data )
    {
        Charset cs= Charset.forName( charsetName );
        StringBuffer dest= new StringBuffer( data.length() );
        for ( int i= 0; i < data.length(); i++ )
        {
            // one character at a time, so that each one gives exactly one byte
            byte[] b= String.valueOf( data.charAt( i ) ).getBytes( cs );
            dest.append( (char)( b[ 0] & 0xFF ) );
        }
        return dest.toString();
    }
}
