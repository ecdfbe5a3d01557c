package com.wn.retail.jpos113base.utils;

/**
 * Provides static helper methods for byte arrays.
 * */
public final class ByteHelper
{
    /**
     * The private constructor keeps this a pure static helper.
     */
    private ByteHelper()
    {}

    /**
     * Concatenates two byte arrays. Convenience function.
     * @param left the array to go left
     * @param right the array to go right
     * @return new byte[] containing a copy of the both byte arrays, starting with left bytes followed by right bytes.
     */
    public static byte[] concat(byte[] left, byte[] right)
    {
        // A null argument throws NullPointerException. Empty arrays are fine and simply add
        // nothing.
        byte[] ret=new byte[left.length+right.length];
        System.arraycopy(left, 0, ret, 0, left.length);
        System.arraycopy(right, 0, ret, left.length, right.length);
        return ret;
    }

    /**
     * Concatenates three byte arrays. Convenience function.
     * @param left the array to go left
     * @param middle the array between left and right
     * @param right the array to go right
     * @return new byte[] containing a copy of the three byte arrays, starting with left bytes followed by middle, followed by right bytes.
     */
    public static byte[] concat(byte[] left, byte[] middle, byte[] right)
    {
        byte[] ret=new byte[left.length+middle.length+right.length];
        System.arraycopy(left, 0, ret, 0, left.length);
        System.arraycopy(middle, 0, ret, left.length, middle.length);
        System.arraycopy(right, 0, ret, left.length+middle.length, right.length);
        return ret;
    }

    /**
     * Returns the part of a byte array starting at offset. Just a convenience
     * function.
     * @param array source array
     * @param offset first byte from ths source.
     * @return A new array which only contain the rest of the bytes previously
     *         from offset to length.
     */
    public static byte[] subArray(byte[] array, int offset) {
    // If offset equals array.length the result is empty. If offset is larger, the new array gets a
    // negative size and construction throws NegativeArraySizeException. A negative offset makes
    // arraycopy throw IndexOutOfBoundsException.
    byte[] ret = new byte[array.length-offset];
    System.arraycopy(array, offset, ret, 0, ret.length);
    return ret;
    }

    /**
     * Returns length bytes of a byte array starting at offset. Just a
     * convenience function.
     * @param array source array
     * @param offset first byte from ths source.
     * @param length number of bytes in the subarray
     * @return A new array which only contain the bytes previously
     *         from offset to offset+length.
     */
    public static byte[] subArray(byte[] array, int offset,int length) {
    byte[] ret = new byte[length];
    // Throws IndexOutOfBoundsException when offset+length runs past the end of the array. For
    // example, offset 3 and length 4 on a 5-byte array copies nothing and throws.
    System.arraycopy(array, offset, ret, 0, ret.length);
    return ret;
    }

    /**
     * Compare two byte arrays for equality. Two null references or two arrays
     * of length 0 are defined to be equal. A null reference is not equal to an
     * array of length 0.
     * @param arrayA null or byte[] of length 0 or greater
     * @param arrayB null or byte[] of length 0 or greater
     * @return true if arrayA and arrayB are equal in respect above.
     */
    public static boolean isEqual(byte[] arrayA ,byte[] arrayB) {
    if (arrayA==null && arrayB==null)
        return true;
    // This line is reached only if at least one array is non-null, so here it means exactly one of
    // them is null.
    if (arrayA==null || arrayB==null)
        return false;
    if (arrayA.length!=arrayB.length)
        return false;
    for (int i=0 ; i<arrayA.length; i++){
        if (arrayA[i]!=arrayB[i])
        return false;
    }
    return true;
    }

    /**
     * Deep copy of an byte array.
     * @param array byte array or null reference
     * @return null if array is null, else an new byte[array.length] with a
     *         deep copy of all bytes in array.
     */
    public static byte[] copy(byte[] array) {
        if (array==null)
            return null;
        byte[] ret = new byte[array.length];
        System.arraycopy(array,0,ret,0,array.length);
        return ret;
    }

    /**
     * Find subarray in byte array. Compares subarray with all possible subarrays
     * from array with equal length. Just a convenience function.
     * @param array the array to get searched in
     * @param subarray the array we are looking for
     * @return -1 if array or subarray is null or subarray was not found in
     *         array. Else an index to array, such that containsSubarray
     *         (array, index, subarray) would return true, if called.
     * @see #containsSubarray(byte[],int,byte[])
     */
    public static int findSubarray(byte[] array, byte[] subarray) {
        if (array==null || subarray==null)
            return -1;
        // An empty subarray matches at 0 only if array is non-empty, because an empty array never
        // enters the loop.
        for (int i=0; i<array.length; i++) {
            // Stops at the last offset where subarray still fits. With array length 5 and subarray
            // length 3, offsets 0 to 2 are tried.
            if (i+subarray.length>array.length)
                return -1;
            if (containsSubarray(array,i,subarray))
                return i;
        }
        return -1;
    }

    /**
     * Check if a byte array contains another byte array (subarray) at a certain
     * offset position (offset). Just a convenience function.
     * @param array the array to get searched in
     * @param offset the offset in array, where the subarray should start to be
     *               compared with array.
     * @param subarray the array we are looking for.
     * @return false, if array or subarray is null, offset is negative or
     *         subarray does not fit into array at offset. Else true, if
     *         subarray is equal to the bytes of array from offset to
     *         offset+subarray.length.
     */
    public static boolean containsSubarray(byte[] array, int offset, byte[] subarray) {
        if (array==null || subarray==null || offset<0)
            return false;
        // Written as a subtraction, which cannot overflow because offset is already non-negative.
        // An offset past the end gives a negative difference and returns false.
        if (array.length-offset<subarray.length)
            return false;
        for ( int i=offset; i<offset+subarray.length; i++) {
            if (array[i] != subarray[i-offset])
                return false;
        }
        return true;
    }

    /**
     * Returns the two digit upper case hex representation of a byte.
     */
    public static CharSequence toHex(byte b)
    {
        // The mask keeps negative bytes at 0x80..0xFF instead of a sign-extended int. Values below
        // 0x10 get a leading zero, so 10 gives "0A" and -1 gives "FF".
        if( (b & 0xff) < 0x10 ) {
        	return new StringBuffer("0").append(Integer.toHexString( b & 0xff ).toUpperCase());
        }
        else{
        	return new StringBuffer(Integer.toHexString( b & 0xff ).toUpperCase());
        }
    }

    /**
     * Returns the hex representation of a byte array.
     * @return byte (hex-)representation in the form: xFF. For null "null"
     * @see #toHex(byte)
     */
    public static CharSequence toHex(byte[] b) {
        if (b == null) {
            return "null";
        }

        return toHex(b, 0, b.length);
    }

    /**
     * Returns the hex representation of a part of byte array.
     * @param b Bytearray.
     * @param offs Offset. (first byte to represent)
     * @param len  Length   (number of bytes to represent)
     * @return Byterepresentation. (See toHex(byte[])).
     */
    public static CharSequence toHex(byte[] b, int offs, int len)
    {
        if (b == null) {
            return "null";
        }

        // A negative offs passes these checks. The loop then starts at 0, so offs -2 with len 4
        // prints only bytes 0 and 1. A len of 0 or less prints nothing.
        if (b.length < offs) {
            return "!!!invalidOffset!!!";
        }

        if (b.length < offs + len) {
            return "!!!invalidLength!!!";
        }

        StringBuffer sb = new StringBuffer();

        for (int i = Math.max(0, offs); i < offs + len; i++) {
            // Each byte becomes "x" plus two digits, so {0x1F, 0x00} gives "x1Fx00".
            sb.append("x");
            sb.append(toHex(b[i]));
        }

        return sb;
    }


    /**
     * Converts a String into a byte array. Only given chars, the binary values
     * 0 to 255 or characters and strings written like "\x20" ... "\x5C" are
     * allowed.
     */
    public static byte[] toArray(String s) throws IllegalArgumentException {
    if (s==null)
        throw new IllegalArgumentException("parameter must not be null");
    SimpleByteBuffer sbb=new SimpleByteBuffer();
    for (int i=0; i<s.length(); i++) {
        if (s.charAt(i)=='\\') {
            // An escape needs a backslash, 'x' and two more chars, so "\x20" is accepted as one
            // byte 0x20 and a trailing "\x2" throws.
            if (i+3>=s.length())
                throw new IllegalArgumentException("a '\\' must be followed by at least 3 further chars");
            if (s.charAt(i+1)!='x')
                throw new IllegalArgumentException("a '\\' must be followed by 'x'");
            // i+=3 together with the loop increment skips all four chars of the escape.
            try { sbb.add( (byte) (0xff & Integer.parseInt(s.substring(i+2,i+2+2),16))); i+=3; }
            catch (Exception e) {
                throw new IllegalArgumentException("parsing '"+s.substring(i+2,i+2+2)+"' failed");
            }
        }
        else
            sbb.add(s.charAt(i));
    }
    return sbb.get();
    }

} // class ByteHelper
