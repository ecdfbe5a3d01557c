package com.wn.retail.jpos113base.utils;

import java.util.StringTokenizer;

/**
 * Contains some simple static helper methods for:
 * <li>handling string arrays
 * <li>handling string arrays
 * <li>converting comma separated strings to integer arrays
 * <li>converting comma separated strings to string arrays
 * <li>converting integer-arrays to comma separated strings
 */
public class StringHelper {

    /**
     * This variable gets a value at automatic transfer from the SubVersion (SVN) repository;
     * it represents a certain revision state of this file in the SVN repository.
     * This variable can be used at runtime to get this revision state.
     */
    public static final String SVN_REVISION = "$Revision: 13283 $";

    /**
     * This variable gets a value at automatic transfer from the SubVersion (SVN) repository;
     * it represents a certain date-time-state of this file in the SVN repository.
     * This variable can be used at runtime to get this date-time-state.
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2013-10-29 11:31:54#$";


    /**
     * Private constructor because class contains only static methods.
     */
    private StringHelper() {
    }

    /**
     * Returns a version number of this class
     *
     * @return version number
     */
    public static int getVersion() {
        // If the keyword held no spaces, the parse would fail and 0 would be returned.
        return getVersionFromSVNRevision(SVN_REVISION);
    } // getVersion()


    /**
     * Returns the current version number from given string which must
     * be a subversion keyword string, e.g. "$Revision: 13283 $".<br>
     *
     * @param svnRevision a SubVersion repository keyword
     * @return revision number
     */
    public static int getVersionFromSVNRevision(String svnRevision) {
        try {
            // The number is cut between the first and the last space: "$Revision: 13283 $" gives "
            // 13283", trimmed to 13283. Null input, no space, or a single space (empty substring)
            // all throw and land in the catch.
            int version = Integer.parseInt(
                    svnRevision.substring(svnRevision.indexOf(" "), svnRevision.lastIndexOf(" "))
                            .trim(), 10);
            // A parsed negative value falls through to the error message and 0, so 0 stands for
            // both revision 0 and failure.
            if (version >= 0)
                return version;
        } catch (Exception e) {
        } // catch
        System.out.println("INTERNAL calling ERROR at getVersionFromSVNRevision(): vssRevision=\"" + svnRevision + "\"");
        return 0;
    } // getVersionFromSVNRevision()


    /**
     * Returns a string representing the current version date from given
     * string which must be a subversion keyword string, e.g.
     * "$LastChangedDate:: 2013-10-29 11:31:54#$".<br>
     *
     * @param svnDate a SubVersion repository keyword
     * @return revision date, e.g. "2013-10-29"
     */
    public static String getDateFromSVNDate(String svnDate) {
        try {
            // Same first-to-last-space cut as for the revision; for the date keyword it keeps the
            // date and drops the time after the last space.
            String date = svnDate.substring(svnDate.indexOf(" "), svnDate.lastIndexOf(" ")).trim();
            if (date != null)
                return date;
        } catch (Exception e) {
        } // catch
        // Failure is reported on standard output only; callers get "" and no exception.
        System.out.println("INTERNAL calling ERROR at getDateFromSVNDate(): vssDate=\"" + svnDate + "\"");
        return "";
    } // getDateFromSVNDate()


    /**
     * Takes a string containing comma-separated text (e.g. " a,bc,,d ") and returns
     * a string array containing all values between the commas.<br>
     * If input string is "" -> the result array contains 1 element ("")<br>
     * If input string is null -> the result is null<br>
     * If input string is " ," -> the result array contains 2 elements ("" and "")<br>
     * Leading and trailing white spaces are removed for each string element.
     *
     * @param commaSeparatedString a comma separated string eventually containing leading and/or tailing white spaces, e.g. " ,abc,xyz"
     * @return a string array containing all elements between the commas from input string, e.g. ["","abc","xyz"]
     */
    public static String[] getStringArrayFromCommaSeparatedString(String commaSeparatedString) {
        // Null in gives null out, unlike the join methods below, which map null to "".
        if (commaSeparatedString == null)
            return null;

        // StringTokenizer drops empty fields between adjacent delimiters, so every comma is padded
        // to " , " and a space is appended; each field then holds at least one space and is still
        // counted. Example: "A,,B" becomes "A ,  , B ", tokens "A ", "  ", " B ", trimmed to "A",
        // "", "B"; "" becomes " " and yields one empty element.
        StringTokenizer st = new StringTokenizer((commaSeparatedString + " ").replaceAll(",", " , "), ",");
        String[] ret = new String[st.countTokens()];

        // countTokens() already equals the number of fields, so both conditions end together.
        for (int i = 0; i < ret.length && st.hasMoreTokens(); i++)
            ret[i] = st.nextToken().trim(); // ATTENTION: White spaces are being removed -> cf. JavaDoc!

        return ret;
    }


    /**
     * Returns the Number Array from a comma separated String e.g. 1,2,3,4,5. <br>
     * If commaSeparetedString contains non-numeric or empty values null is returned,
     * so an empty string also results in null.<br>
     *
     * @param commaSeparatedString String containing the comma separated integers
     * @return The int array or <code>null</code> if one of the values is not an integer.
     */
    public static int[] getIntArrayFromCommaSeparatedString(String commaSeparatedString) {
        String[] sArray = getStringArrayFromCommaSeparatedString(commaSeparatedString);
        if (sArray == null)
            return null;

        int[] iArray = new int[sArray.length];
        try {
            // Elements arrive already trimmed, so " 1 " parses; a single empty or non-decimal
            // element, e.g. "" from "1," or "0x10", makes the whole result null.
            for (int i = 0; i < sArray.length; i++)
                iArray[i] = Integer.parseInt(sArray[i], 10);
            return iArray;
        } // try
        catch (NumberFormatException nfe) {
            return null;
        } // catch
    } // getIntArrayFromCommaSeparatedString()


    /**
     * Returns a comma separated String with the integers from
     * @param intArray.<br>
     * An empty String with no commas is returned if intArray is <code>null</code>
     * @param intArray An Integer array. Each element creates a substring.
     * @return The comma separated String.
     */
    public static String getCommaSeparatedStringFromIntArray(int[] intArray) {
        if (intArray == null)
            return "";

        String s = "";
        for (int i = 0; i < intArray.length; i++) {
            // A comma follows every element but the last; an empty array gives "".
            s += intArray[i] + (i == intArray.length - 1 ? "" : ",");
        }
        return s;
    } // getCommaSeparatedStringFromIntArray()

    /**
     * Returns a comma separated String with the integers from
     * @param integerArray.<br>
     * An empty String with no commas is returned if integerArray is <code>null</code>
     * @param integerArray An Integer array. Each element creates a substring.
     * @return The comma separated String.
     */
    public static String getCommaSeparatedStringFromIntegerArray(Integer[] integerArray) {
        if (integerArray == null)
            return "";

        String s = "";
        for (int i = 0; i < integerArray.length; i++) {
            // A null element throws NullPointerException from intValue().
            s += integerArray[i].intValue() + (i ==  integerArray.length - 1 ? "" : ",");
        }
        return s;
    } // getCommaSeparatedStringFromIntegerArray()


    /**
     * Returns a comma separated String with the Strings from
     * @param stringArray
     * An empty String with no commas is returned if stringArray is <code>null</code>
     * @param stringArray A String array. Each element becomes a substring.
     * @return The comma separated String.
     */
    public static String getCommaSeparatedStringFromStringArray(String[] stringArray) {
        if (stringArray == null)
            return "";

        String s = "";
        for (int i = 0; i < stringArray.length; i++) {
            // Null elements appear as "null".
            s += stringArray[i] + (i ==  stringArray.length - 1 ? "" : ",");
        }
        return s;
    } //getCommaSeparatedStringFromStringArray



    /**
     * Constructs an byte Array from a string containing hex encoded
     * numbers. e.g "0001" will result in a byte array containing to bytes,
     * 0x00 and 0x01.
     *
     * @param HexString the (hex value) string that should be converted
     * @return a byte array the the size is half the size of the input string
     * @throws NumberFormatException is thrown if the string is not hex encoded
     */
    public static byte[] hexStringtoByteArray(String HexString) {

        int i;
        int NumberChars;
        String substring;

        NumberChars = HexString.length();

        // Two hex digits per byte, so "0001" yields {0x00, 0x01}; an odd length throws
        // StringIndexOutOfBoundsException at the final single digit.
        byte[] bytes = new byte[NumberChars / 2];

        for (i = 0; i < NumberChars; i = i + 2) {
            substring = HexString.substring(i, i + 2);
            // Values above 0x7F wrap when cast, e.g. "FF" gives (byte) -1.
            bytes[i / 2] = (byte) Integer.parseInt(substring, 16);
        }

        return bytes;
    } // hexStringtoByteArray()


    /**
     * Returns a String representation of given boolean array.
     *
     * @param booleanArray an array of boolean values to be converted to a String
     * @return the String representing the given boolean array
     */
    public static String booleanArrayToString(boolean[] booleanArray) {
        if (booleanArray == null)
            return "null";

        StringBuffer sb = new StringBuffer("[ ");
        for (int i = 0; i < booleanArray.length; i++)
            sb.append(booleanArray[i]).append(",");

        // Removes the comma after the last element; for an empty array it removes the space of "[
        // " instead, giving "[ ]". Example: {true, false} gives "[ true,false ]".
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" ]");
        return sb.toString();
    } // booleanArrayToString()


    /**
     * Returns a String representation of given String array.
     *
     * @param stringArray the String array to be converted to a String
     * @return the String representing the given String array
     */
    public static String stringArrayToString(String[] stringArray) {
        if (stringArray == null)
            return "null";

        StringBuffer sb = new StringBuffer("[ ");
        for (int i = 0; i < stringArray.length; i++)
            sb.append(stringArray[i]).append(",");

        // Same trimming as above; null elements print as "null".
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" ]");
        return sb.toString();
    } // stringArrayToString()


    /**
     * Converts a comma separated <code>String</code> to a <code>String</code> array
     *
     * @param list      The comma separated <code>String</code>.
     * @param separator The separator <code>int</code> value.
     * @return The converted <code>String</code> array.
     * @see String#toCharArray
     */
    public static String[] stringList2StringArray(String list, int separator) {
        int i;
        int commaFound = 0;

        // The separator is compared as a char code; n separators give n+1 elements, an empty list
        // gives one "", elements are not trimmed, and a null list throws NullPointerException.
        for (i = 0; i < list.length(); i++) {
            if (list.charAt(i) == separator)
                commaFound++;
        } // for

        // Find comma separators
        int commaPos[] = new int[commaFound + 2];
        int j = 0;
        // The sentinels -1 and list.length() bracket the separator positions, so each element is
        // the text strictly between two neighbours. Example: "a,,b" with ',' gives positions {-1,
        // 1, 2, 4} and elements "a", "", "b".
        commaPos[j++] = -1;
        for (i = 0; i < list.length(); i++) {
            if (list.charAt(i) == separator)
                commaPos[j++] = i;
        } // for
        commaPos[j++] = list.length();

        // Split string
        String retV[] = new String[commaFound + 1];
        for (i = 1; i < commaPos.length; i++) {
            String s1 = list.substring(commaPos[i - 1] + 1, commaPos[i]);
            retV[i - 1] = s1;
        } // for

        return retV;
    } // stringList2StringArray()


    /**
     * Converts an integer to a hexadecimal formatted string.<br>
     * For example, input 1 returns String "0x1" and input 65535 it returns "0xFFFF".
     *
     * @param number an integer value
     * @return a hexadecimal representation of the given integer
     */
    public static String intToHexString(int number) {
        // Negative numbers show their two's complement, e.g. -1 gives "0xFFFFFFFF".
        return "0x" + Integer.toHexString(number).toUpperCase();
    } // intToHexString()


    /**
     * Converts a String representing an integer value into an integer value.<br>
     * Following formats are supported<br>
     * [1] "1" An integer value without any prefix<br>
     * [2] "0x01" An integer value with prefix 0x, representing a hex number.<br>
     * If no legal value is given as input an exception is not thrown instead
     * a default value is returned.<br>
     * For example following method calls will all result in a default value <code>def</code><br>
     * (1) <code>string2Int(null, def)</code><br>
     * (2) <code>string2Int("1a", def)</code><br>
     *
     * @param s            The String which should be parsed.
     * @param defaultValue The default value which should be returned if parsing fails.
     * @return The int value.
     */
    public static int string2Int(String s, int defaultValue) {
        int result = defaultValue;
        if (s == null)
            return result;

        try {
            // The prefix match is case-sensitive, so "0X10" goes to the decimal branch and fails.
            // Hex above 0x7FFFFFFF, surrounding whitespace or out-of-range decimals throw
            // NumberFormatException, leaving result at defaultValue.
            if (s.startsWith("0x")) {
                result = Integer.parseInt(s.substring(2), 16);
            } // if
            else {
                result = Integer.parseInt(s, 10);
            } // else
        } // try
        catch (NumberFormatException e) {
            // nothing to do
        } // catch
        return result;
    } // string2Int


    /**
     * This method allows to test methods of that class manually.
     */
    public static void main(String[] Args) {
        // Manual check only: results are printed for inspection and nothing is asserted; the
        // inputs include null and comma-only strings to exercise the edge cases.
        System.out.println("**********************************************************************");
        System.out.println("**********************************************************************");
        System.out.println("Testing methods of " + StringHelper.class.getSimpleName() + ".java " +
                "(Version = " + getVersion() + ")");
        System.out.println("**********************************************************************\n\n");

        // -------------------------------------------------------------------------------
        System.out.println("**********************************************************************");
        System.out.println("TEST getVersionFromSVNRevision(...)");
        String testStrings[] = {null, "", "   ", "  4 5  ", "rev 123", SVN_REVISION, SVN_REVISION, "das_hier  345 geht_auch"};
        for (int i = 0; i < testStrings.length; i++) {
            System.out.print("String = \"" + testStrings[i] + "\" :                >>>");
            System.out.println("" + getVersionFromSVNRevision(testStrings[i]));
        } // for
        System.out.println("\n\n\n");

        // -------------------------------------------------------------------------------
        System.out.println("**********************************************************************");
        System.out.println("TEST getStringArrayFromCommaSeparatedString(...)");
        String testStrings1[] = {null, "", " ", ",", ",,", ",A,B", "A,,B", "A,B,", "A", "A,B", "A,B,C"};
        for (int i = 0; i < testStrings1.length; i++) {
            String ret[] = getStringArrayFromCommaSeparatedString(testStrings1[i]);
            System.out.print("String = \"" + testStrings1[i] + "\" : ");
            if (ret == null)
                System.out.println("                  >>>  null");
            else {
                System.out.print("                  >>>  {");
                for (int x = 0; x < ret.length; x++) {
                    if (x > 0)
                        System.out.print("  ,  ");
                    System.out.print("\"" + ret[x] + "\"");
                } // for
                System.out.println("}");
            } // else
        } // for
        System.out.println("\n\n\n");

        // -------------------------------------------------------------------------------
        System.out.println("**********************************************************************");
        System.out.println("TEST getIntArrayFromCommaSeparatedString(...)");
        String testStrings2[] = {null, "", " ", ",", "A", "0x10", "1,", "1 2", ",1,", "1", " 1 ", "1,2", "1,2,3"};
        for (int i = 0; i < testStrings2.length; i++) {
            int ret[] = getIntArrayFromCommaSeparatedString(testStrings2[i]);
            System.out.print("String = \"" + testStrings2[i] + "\" : ");
            if (ret == null)
                System.out.println("                  >>>  null");
            else {
                System.out.print("                  >>>  {");
                for (int x = 0; x < ret.length; x++) {
                    if (x > 0)
                        System.out.print("  ,  ");
                    System.out.print("" + ret[x] + "");
                } // for
                System.out.println("}");
            } // else
        } // for
        System.out.println("\n\n\n");
    } // main()

} // class
