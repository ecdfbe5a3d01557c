package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;

public class OSSCValueReader{
    public static final String  SVN_REVISION = "$Revision: 635 $";
    public static final String  SVN_DATE =     "$LastChangedDate:: 2009-02-27 11:53:03#$";

    private OSServiceConfiguration ossc;

    public OSSCValueReader(OSServiceConfiguration ossc) throws NullPointerException{
        // A null is rejected here so that every later use of ossc needs no check.
        if(ossc == null){
            throw new NullPointerException("invalid null refrence given while constructing OSSCValueReader");
        }
        this.ossc = ossc;
    }
    
    /**
     * Returns the key's value specified in the configuration. 
     * Returns null if key not exists. 
     * Does a trim() on the result.
     */
    public String getValueForKey(String key){
        String value = ossc.getValue(key);
        if(value == null){
            return null;
        }
        else{
            // A value of only blanks becomes an empty string, not null, so it still counts as
            // present and the defaults are not used.
            return value.trim();
        }
    }
    
    /**
     * Returns the key's value specified in the configuration, or optionalValue, if key not exists.
     * Does a trim() on the result.
     */
    public String getValueForOptionalKey(String key, String optionalValue){
        String value = getValueForKey(key);
        return (value == null) ? optionalValue : value;
    }
    
    /**
     * Returns the key's boolean value, or optionalValue, if key not exists.
     * During conversion to boolean, the String value is trimmed.
     * @param key  The configuration key name.
     * @param optionalValue  The boolean value used if the key does not exist.
     * @return If the key exists, its boolean value (if case insensitive "true" or "false") is returned (optionalValue otherwise).
     * @throws JposException Thrown, if the value of the key is neither "true" nor "false".
     */
    public boolean getValueForOptionalKey(String key, boolean optionalValue) throws JposException{
        // The default is turned into "true" or "false" so that a missing key passes through the
        // same comparison. A present but empty or other value throws instead of falling back to
        // the default.
        String value = getValueForOptionalKey(key, ""+optionalValue);
        if(value.equalsIgnoreCase("TRUE")){
            return true;
        }
        else if(value.equalsIgnoreCase("FALSE")){
            return false;
        }
        else{
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration '"+key+"'='"+value+"' in "+ossc.getKeyName());
        }
    }
    
    /**
     * Returns the key's byte value, or optionalValue, if key not exists.
     * 
     * Supports hexadecimal representation ("0x" prefix) of the byte value.
     */
    public byte getValueForOptionalKey(String key, byte optionalValue) throws JposException{
        String value = getValueForKey(key);
        
        if(value == null) return optionalValue;
        
        int num = parseToInt(key, value);
        
        // The range is 0..255, unsigned. For example, "0xFF" yields (byte)-1, while a decimal "-1"
        // is rejected.
        if(num >= 0x00 && num <= 0xFF){
            return (byte)num;
        }
        else{
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration '"+key+"'='"+num+"' in "+ossc.getKeyName()+": value out of valid range [0x00 .. 0xFF]");
        }
    }
    
    /**
     * Returns the key's value as number. Requires the configuration.
     * 
     * Supports hexadecimal representation ("0x" prefix) of the value.
     */
    public int getValueForMandatoryKey(String key) throws JposException{
        String value = getValueForKey(key);
        if(value == null){
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration, mandatory key = '"+key+"' missing in "+ossc.getKeyName());
        }
        else{
            return parseToInt(key, value);
        }
    }
  
    /**
     * Returns the key's value as number, which must lie within minimum and maximum (inclusive).
     * Requires the configuration.
     */
    public int getValueForMandatoryKey(String key, int minValueAllowed, int maxValueAllowed) throws JposException{
        // Both bounds are inclusive. Out-of-range values fail with JPOS_E_NOSERVICE, the same code
        // used for a missing or unparseable key.
        int num = getValueForMandatoryKey(key);
    
        if( num >= minValueAllowed && num <= maxValueAllowed ){
            return num;
        }
        else{
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration '"+key+"'='"+num+"' in "+ossc.getKeyName()+": value out of valid range ["+minValueAllowed+" .. "+maxValueAllowed+"]");
        }
        
    }
    
    // helper
    private int parseToInt(String key, String value) throws JposException{
        try{
            // Only a lowercase "0x" prefix selects hex, so "0X1F" fails to parse. Example: "0x1F"
            // gives 31. Hex is parsed as a signed int, so "0xFFFFFFFF" overflows and throws rather
            // than giving -1.
            return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
        }
        catch(NumberFormatException nfe){
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration '"+key+"'='"+value+"' in "+ossc.getKeyName()+": cannot parse to number");
        }
    
    }
}
