/*
 * Validates the data and object arguments that a JavaPOS directIO call receives, and throws
 * JposException when they do not match what a command expects. checkDirectIODataParameter checks
 * an int array against a minimum length. checkDirectIOObjectParameter reads a comma separated type
 * description and resolves each tag to a class through getExpectedClass. It then checks the
 * object, or each element of an Object[] when several tags are given, for exact class and minimum
 * array length. On a rule failure, both methods put the command number in front of the message,
 * log it through the caller's logger and rethrow; main runs console tests of all three.
 */
package com.wn.retail.jpos113base.utils;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import java.lang.reflect.Array;

import jpos.JposConst;
import jpos.JposException;

/**
 * Provides static methods for Directio parameter testing.
 *
 */
public class DirectIOHelper
{
    /**
     * Version control keyword strings; getVersion hands SVN_REVISION to StringHelper to obtain
     * this class's revision number.
     */
    public static final String SVN_REVISION = "$Revision: 9184 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2012-06-20 15:24:06#$";


    /**
     * Private so the class is used only through its static methods.
     */
    private DirectIOHelper()
    {}

    /**
        Get subrevision number of this class.

        @return revision number parsed from SVN tag
    */
    public static int getVersion()
    {
        return StringHelper.getVersionFromSVNRevision(SVN_REVISION);
    }

    /**
     * Throws JPOS_E_ILLEGAL unless data is non-null and holds at least minDataLength ints, e.g.
     * data of length 1 with minDataLength 2 fails while length 2 passes. A negative minDataLength
     * is the calling command's own mistake, so it is reported as JPOS_E_FAILURE instead. Every
     * failure except a null logger is logged as an error before it propagates.
     */
    public static void checkDirectIODataParameter(int command, int[] data, int minDataLength, WNLogger logger) throws JposException
    {
        // Checked outside the try block because the catch needs the logger; this exception is
        // thrown as is, with its own directIO prefix and without logging.
        if( logger == null )
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(command=" +command+ ", ...):"
                                                  + " internal error at checkDirectIODataParameter: trace reference is null");
        }

        try
        {
            // Tested before data, so a bad minimum is reported as an internal failure even when
            // data is also invalid.
            if(minDataLength < 0)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "internal error at checkDirectIODataParameter: minDataLength<0");
            }

            if( data == null || (data.length < minDataLength) )
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal argument: 'data' is either null or data.length <"+minDataLength);
            }
        }
        catch (JposException je)
        {
            // Rethrow the JPOS Exception.

            // Add the method info to the JPOS error string
            JposException newje = new JposException(je.getErrorCode(), "directIO(command=" +command+ ", ...): "+ je.getMessage());

            // Logging happens here, once, for both rule checks; the new exception keeps the
            // original error code so callers can still tell ILLEGAL from FAILURE.
            logger.error(newje.getMessage());

            throw newje;
        }
    } // checkDirectIODataParameter

    /**
     * Classes allowed in the 'objectContent' string describing the object passed to directIO
     */
    private static Class  getExpectedClass(String tag)
    {
        // Returns null for a null tag and for any tag not listed below, which the caller treats as
        // a syntax error in the type description. Scalar tags must match a wrapper class name
        // exactly, while array tags only need the right prefix, so "int[]", "int[4]" and even
        // "int[" all yield int[].class. The caller decides whether the tag really is an array and
        // reads its length.
        if( tag != null )
        {
            if( tag.compareTo("Boolean")==0 )
            {
                return Boolean.class;
            }
            else if( tag.compareTo("Byte")==0 )
            {
                return Byte.class;
            }
            else if( tag.compareTo("Short")==0 )
            {
                return Short.class;
            }
            else if( tag.compareTo("Character")==0 )
            {
                return Character.class;
            }
            else if( tag.compareTo("Integer")==0 )
            {
                return Integer.class;
            }
            else if( tag.compareTo("Long")==0 )
            {
                return Long.class;
            }
            else if( tag.compareTo("Float")==0 )
            {
                return Float.class;
            }
            else if( tag.compareTo("Double")==0 )
            {
                return Double.class;
            }
            else if( tag.compareTo("String")==0 )
            {
                return String.class;
            }
            else if( tag.startsWith("boolean[") ) // std array type
            {
                return new boolean[1].getClass();
            }
            else if( tag.startsWith("byte[") )
            {
                return new byte[1].getClass();
            }
            else if( tag.startsWith("short[") )
            {
                return new short[1].getClass();
            }
            else if( tag.startsWith("char[") )
            {
                return new char[1].getClass();
            }
            else if( tag.startsWith("Integer[") )    // Integer ObjectArray
            {
                // "Integer[" is the only wrapper-array prefix accepted; a tag such as "Long[]" or
                // "Boolean[]" matches none of these checks and yields null.
                return new Integer[1].getClass();
            }
            else if( tag.startsWith("int[") )        // int primitive Array
            {
                return new int[1].getClass();
            }
            else if( tag.startsWith("long[") )       // long primitive Array
            {
                return new long[1].getClass();
            }
            else if( tag.startsWith("float[") )
            {
                return new float[1].getClass();
            }
            else if( tag.startsWith("double[") )
            {
                return new double[1].getClass();
            }
            else if( tag.startsWith("String[") )
            {
                return new String[1].getClass();
            }
        }
        return null;
    }

    /**
     * Expects objectContent to list one tag per expected value, for example "Integer" for a single
     * Integer, or "Float,byte[4]" for an Object[] whose first element is a Float and whose second
     * is a byte[] of at least 4 bytes. Class matches are exact, so subclasses, or an Integer[]
     * given for "int[]", are rejected. Rule violations in the caller's argument are
     * JPOS_E_ILLEGAL, while an unusable objectContent or a null logger is JPOS_E_FAILURE.
     */
    public static void checkDirectIOObjectParameter(int command, Object object, String objectContent, WNLogger logger) throws JposException
    {
        // Thrown before the try block, so it is neither prefixed again nor logged.
        if( logger == null )
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(command=" +command+ ", ...): internal error: trace reference is null");
        }

        try
        {
            String tags[];

            tags = StringHelper.getStringArrayFromCommaSeparatedString( objectContent );

            // Splitting is left to StringHelper; a null result is treated as a problem in the
            // command's description, not in the caller's argument.
            if( tags == null )
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(command=" +command+ ", ...): internal error: 'objectContent' is null");
            }

            // first we check object for null, null is never allowed
            if( object == null )
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal argument: 'object' ==null is not allowed here");
            }

            // check the expected (list of) classes
            if( (tags.length > 1) && (object.getClass() != new Object[1].getClass() || !object.getClass().isArray() || Array.getLength(object) < tags.length) )
            {
                // Reached when several tags are given but object is not exactly an Object[] (a
                // String[] fails the identity check too) or has fewer elements than there are
                // tags; e.g. "Float,Boolean" needs an Object[] of length at least 2.
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal argument: 'object' is not an object array or length is less than minimum length (="+tags.length+")");
            }

            Object currentObject = null;
            Class c = null;

            // Reset to 0 for each array tag before parsing, so a bound from an earlier tag never
            // carries over.
            int minDataLength = 0;
            // With a single tag the whole object is checked; with several tags, element i of the
            // Object[] is checked against tag i, and extra elements beyond the tag count are
            // ignored. If the tag list is empty, no check runs and the method returns.
            for( int i=0; i<tags.length; i++ )
            {
                // use currentObject only, don't use object directly (depending on tags.length)
                currentObject = (tags.length == 1) ? object : ((Object[])(Object[])object)[i];

                // check (type of) currentObject from array
                c = getExpectedClass(tags[i]);

                // An unknown tag means the command's own description is wrong, hence FAILURE
                // rather than ILLEGAL.
                if( c == null )
                {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(command=" +command+ ", ...): internal (syntax) error: 'objectContent'=\""+objectContent+"\"");
                }

                // A tag counts as an array only when "[" appears after its first character and it
                // ends with "]". "int[" therefore maps to int[].class but is not treated as an
                // array, so no int[] value can pass the next check.
                boolean arrayExpected = ((tags[i].indexOf("[") > 0) && tags[i].endsWith("]"));

                // Null elements fail here, as does any value whose runtime class is not exactly c,
                // e.g. a Short given for "Integer".
                if( currentObject == null
                    || currentObject.getClass() != c
                    || currentObject.getClass().isArray() != arrayExpected )
                {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal argument: object"+(tags.length==1 ? "" : "["+i+"]")+" is not of type "+tags[i]);
                }

                if( arrayExpected )
                {
                    // check the minimum length of currentObject
                    try
                    {
                        minDataLength = 0;
                        // An empty "[]" imposes no minimum; otherwise the text between the first
                        // "[" and the final "]" is the minimum length.
                        if( ! tags[i].endsWith("[]") )
                        {
                            // Integer.decode also accepts hexadecimal and leading-zero octal
                            // forms, so "byte[0x10]" requires 16 bytes and "byte[010]" requires 8;
                            // non-numeric text throws NumberFormatException.
                            minDataLength = (Integer.decode(tags[i].substring(tags[i].indexOf("[")+1, tags[i].length()-1))).intValue();
                        }
                        
                        // Negative bounds are routed through the same catch, so they are reported
                        // as a syntax error just like unparseable text.
                        if( minDataLength  < 0)
                        {
                            throw new NumberFormatException();
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new JposException(JposConst.JPOS_E_FAILURE, "checkDirectIOParameter: internal (syntax) error of 'objectContent' (='"+objectContent+"')");
                    }
                    // Example: "String[10]" with a String[9] fails here because 9 < 10, while
                    // "String[2]" with a String[2] passes.
                    if( Array.getLength(currentObject) < minDataLength)
                    {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal argument: length of array in 'object["+i+"]' is less than minimum length (="+minDataLength+")");
                    }
                }
            }
        }
        catch (JposException je)
        {
            // Rethrow the JPOS Exception.

            // Add the method info to the JPOS error string
            JposException newje = new JposException(je.getErrorCode(), "directIO(command=" +command+ ", ...): "+ je.getMessage());

            if( logger != null )
            {
                logger.error(newje.getMessage());
            }

            // The rethrown exception carries the original error code with the command number in
            // front of its message.
            throw newje;
        }
    } // checkDirectIOObjectParameter

    /**
     *  Main method for testing.
     */
    public static void main(String[] Args)
    {
        // Console self test: results are printed rather than asserted, and output containing ERROR
        // marks an unexpected outcome.
        System.out.println("**********************************************************************");
        System.out.println("**********************************************************************");
        System.out.println("Testing methods of DirectIOHelper.java (Version = "+getVersion()+")");
        System.out.println("**********************************************************************\n\n");

        System.out.println("**********************************************************************");
        System.out.println("TEST checkDirectIODataParameter(...)");
{
        // Logger passed to every call below that is meant to reach the logging path.
        WNLogger logger = WNLibLoggerFactory.getLogger("...");

        int[] data = null;

        try
        {
            // pass an internal error: no logger specified
            try
            {
                // Null logger with null data and a negative minimum: the logger check comes first,
                // so FAILURE is expected and nothing is logged.
                DirectIOHelper.checkDirectIODataParameter(999, data, -1, null);
                System.out.println("ERROR ERROR ERROR: checkDirectIODataParameter returns but trace==null.\n");
            }
            catch (JposException je)
            {
                System.out.println("trace==null  : "+je.getErrorCode()+", "+je.getMessage()+"\n");
            }

            // dataLength -1 stands for a null array; the other values give empty, one and two
            // element arrays.
            for( int dataLength=-1; dataLength<3; dataLength++)
            {
                if( dataLength < 0)
                {
                    // check "data==null"
                    data = null;
                }
                else
                {
                    // check data(dataLength)
                    data = new int[dataLength];
                }

                // Each minimum from -1 to 2 is tried against each data shape, 16 calls in all; -1
                // exercises the internal FAILURE path and minimums above data.length the ILLEGAL
                // path.
                for( int minDataLength=-1; minDataLength<3; minDataLength++ )
                {
                    System.out.print("data("+((data==null) ? "null" : ""+data.length)+"), min="+minDataLength + " >>");
                    try
                    {
                        DirectIOHelper.checkDirectIODataParameter(999, data, minDataLength, logger);
                        System.out.println(" returns.");
                    }
                    catch (JposException je)
                    {
                        System.out.println("\n  JposException(  "+ je.getErrorCode()  +  ", "  +  je.getMessage()  + "  )");
                    }

                    System.out.println("");
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("\nERROR ERROR ERROR ERROR ERROR ERROR ERROR ERROR \n" + e.getMessage());
            e.printStackTrace();
        }
}
        System.out.println("\n\n\n");

        System.out.println("**********************************************************************");
        System.out.println("TEST getExpectedClass(...) ");

            // Prints the runtime class names of the wrapper and array types that getExpectedClass
            // can return, for visual comparison.
            System.out.println("INFO "+Boolean.class);
            System.out.println("INFO "+Byte.class);
            System.out.println("INFO "+Short.class);
            System.out.println("INFO "+Character.class);
            System.out.println("INFO "+Integer.class);
            System.out.println("INFO "+Long.class);
            System.out.println("INFO "+Float.class);
            System.out.println("INFO "+Double.class);
            System.out.println("INFO "+String.class);

            System.out.println("INFO "+new boolean[2].getClass());
            System.out.println("INFO "+new byte[2].getClass());
            System.out.println("INFO "+new short[2].getClass());
            System.out.println("INFO "+new char[2].getClass());
            System.out.println("INFO "+new int[2].getClass());
            System.out.println("INFO "+new long[2].getClass());
            System.out.println("INFO "+new float[2].getClass());
            System.out.println("INFO "+new double[2].getClass());
            System.out.println("INFO "+new String[2].getClass());


            // Null, empty and unknown tags must map to null.
            if(getExpectedClass(null) != null) System.out.println("ERROR getExpectedClass(null)");
            if(getExpectedClass("") != null) System.out.println("ERROR getExpectedClass()");
            if(getExpectedClass("xxx") != null) System.out.println("ERROR getExpectedClass(xxx)");


            if(getExpectedClass("Boolean") != Boolean.class) System.out.println("ERROR getExpectedClass(Boolean)");
            if(getExpectedClass("Byte") != Byte.class) System.out.println("ERROR getExpectedClass(Byte)");
            if(getExpectedClass("Short") != Short.class) System.out.println("ERROR getExpectedClass(Short)");
            if(getExpectedClass("Character") != Character.class) System.out.println("ERROR getExpectedClass(Character)");
            if(getExpectedClass("Integer") != Integer.class) System.out.println("ERROR getExpectedClass(Integer)");
            if(getExpectedClass("Long") != Long.class) System.out.println("ERROR getExpectedClass(Long)");
            if(getExpectedClass("Float") != Float.class) System.out.println("ERROR getExpectedClass(Float)");
            if(getExpectedClass("Double") != Double.class) System.out.println("ERROR getExpectedClass(Double)");
            if(getExpectedClass("String") != String.class) System.out.println("ERROR getExpectedClass(String)");

            // Tags with an opening bracket but no closing one still resolve to the array class,
            // since only the prefix is compared.
            if(getExpectedClass("boolean[") != (new boolean[2]).getClass()) System.out.println("ERROR getExpectedClass(Boolean[)");
            if(getExpectedClass("byte[") != (new byte[2]).getClass()) System.out.println("ERROR getExpectedClass(Byte[)");
            if(getExpectedClass("short[") != (new short[2]).getClass()) System.out.println("ERROR getExpectedClass(Short[)");
            if(getExpectedClass("char[") != (new char[2]).getClass()) System.out.println("ERROR getExpectedClass(Character[)");
            if(getExpectedClass("int[") != (new int[2]).getClass()) System.out.println("ERROR getExpectedClass(Integer[)");
            if(getExpectedClass("long[") != (new long[2]).getClass()) System.out.println("ERROR getExpectedClass(Long[)");
            if(getExpectedClass("float[") != (new float[2]).getClass()) System.out.println("ERROR getExpectedClass(Float[)");
            if(getExpectedClass("double[") != (new double[2]).getClass()) System.out.println("ERROR getExpectedClass(Double[)");
            if(getExpectedClass("String[") != (new String[2]).getClass()) System.out.println("ERROR getExpectedClass(String[)");

        System.out.println("");

        System.out.println("**********************************************************************");
        System.out.println("TEST checkDirectIOObjectParameter(...)");

        WNLogger logger = WNLibLoggerFactory.getLogger("...");

        try
        {
            // Tags and values at the same index in s and o form a passing pair, so both arrays
            // must keep the same length and order; "[2]" tags get two element arrays and "[]" tags
            // empty ones.
            String[] s = {"Boolean",
                          "Byte",

                          "Short",
                          "Character",
                          "Integer",
                          "Long",
                          "Float",
                          "Double",
                          "String",

                          "boolean[]",
                          "boolean[2]",
                          "byte[]",
                          "byte[2]",
                          "short[]",
                          "short[2]",
                          "char[]",
                          "char[2]",
                          "int[]",
                          "int[2]",
                          "long[]",
                          "long[2]",
                          "float[]",
                          "float[2]",
                          "double[]",
                          "double[2]",
                          "String[]",
                          "String[2]",
            };

            // The literal true is autoboxed to Boolean, matching the "Boolean" tag exactly.
            Object[] o = {true,
                          new Byte((byte)0),

                          new Short((short)0),
                          new Character('A'),
                          new Integer(0),
                          new Long(0L),
                          new Float(0.0f),
                          new Double(0.0d),
                          "xxx",

                          new boolean[0],
                          new boolean[2],
                          new byte[0],
                          new byte[2],
                          new short[0],
                          new short[2],
                          new char[0],
                          new char[2],
                          new int[0],
                          new int[2],
                          new long[0],
                          new long[2],
                          new float[0],
                          new float[2],
                          new double[0],
                          new double[2],
                          new String[0],
                          new String[2],
            };

            System.out.print("Positiv Tests:\n");
            for (int i=0; i<s.length; i++)
            {
                System.out.print(">>" + s[i] + ">>");
                try
                {
                    DirectIOHelper.checkDirectIOObjectParameter(999, o[i], s[i], logger);
                    System.out.println(" returns.\n");
                }
                catch (JposException je)
                {
                    System.out.println("JposException : "+je.getErrorCode()+", "+je.getMessage()+"\n");
                }
            }

            // Object[] values for the two-tag "Float,Boolean" cases: testO1 fails on its boolean[]
            // element and testO2 on its null element.
            Object[] testO1 = {new Float(0.0f), new boolean[10]};
            Object[] testO2 = {new Float(0.0f), null};          // null element is not allowed

            // tt, oo and ss are read in parallel by index, so each negative case is one logger,
            // one object and one description; all twelve are expected to throw.
            WNLogger[]  tt = {
                               null,
                               logger,
                               logger,
                               logger,
                               logger,
                               logger,
                               logger,
                               logger,
                               logger,
                               logger,
                               logger,
                               logger
            };

            Object[] oo = {
                            null,
                            null,
                            new Object(),
                            new Object(),
                            new Object(),
                            new Object(),
                            new Object(),           // ILLEGAL (not a Boolean)
                            new String[9],
                            new String[9],          // ILLEGAL ("String[10]" needs at least 10 elements)
                            new String[9],          // ILLEGAL (not an Object[])
                            testO1,                 // ILLEGAL (boolean[] is not Boolean)
                            testO2                  // ILLEGAL (null element)
            };

            // Index 0 fails on the null logger before objectContent is read; index 7 pairs a
            // String[9] with a non-numeric bound and reaches the FAILURE path through the
            // NumberFormatException catch.
            String[] ss = {
                            null,
                            "",
                            null,
                            "",
                            " ",
                            "xxxx",
                            "Boolean",
                            "String[kein int]",
                            "String[10]",           // ILLEGAL  (obj is String[9] )
                            "String[9],String[9]",
                            "Float,Boolean",
                            "Float,Boolean"
             };

            System.out.print("Negativ Tests:\n");
            for (int i=0; i<ss.length; i++)
            {
                System.out.print(">>");
                // The printed prefix shows which of the null inputs each case uses.
                if( tt[i] == null)
                {
                    System.out.print("trace==null  ");
                }
                if( oo[i] == null)
                {
                    System.out.print("obj==null  ");
                }
                System.out.print("string=\""+ ss[i] +"\"");

                System.out.print(">>\n  ");
                try
                {
                    // Returning normally from this call is itself a failed negative test, reported
                    // by the next line.
                    DirectIOHelper.checkDirectIOObjectParameter(999, oo[i], ss[i], tt[i]);
                    System.out.println("ERROR ERROR ERROR: checkDirectIOObjectParameter returns.\n");
                }
                catch (JposException je)
                {
                    System.out.println("JposException : "+je.getErrorCode()+", "+je.getMessage()+"\n");
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("\nERROR ERROR ERROR ERROR ERROR ERROR ERROR ERROR \n" + e.getMessage());
            e.printStackTrace();
        }
    } // main
} // class DirectIOHelper
