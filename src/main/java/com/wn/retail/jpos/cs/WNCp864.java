/*
 * Provides a charset under its own name that delegates to the platform's Cp864 coders, except that
 * byte 0x25 and '%' always map to each other in both directions through the table handed to
 * WNCharsetDecoderAndEncoder.
 */
package com.wn.retail.jpos.cs;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public final class WNCp864 extends Charset {
    private Charset originalCp864 = Charset.forName("Cp864");

    private static final String[] aliases = {"WNCp864", "WN864"};

    // The percent sign is mapped to itself
    private static byte[] mappingByteArray = {0x25};    // '%'
    private static char[] mappingCharArray = {0x0025};  // '%'

    private WNCharsetDecoderAndEncoder decoderAndEncoder = null;

    public WNCp864() {
        super("WNCp864", aliases);

        // Uses the base-charset constructor, so the decoder and encoder report Cp864's own size
        // ratios.
        decoderAndEncoder = new WNCharsetDecoderAndEncoder(originalCp864, mappingByteArray, mappingCharArray);
    }

    public boolean contains(Charset cs) {
        return cs instanceof WNCp864;
    }

    public CharsetDecoder newDecoder() {
        return decoderAndEncoder.createCharsetDecoder(this);
    }

    public CharsetEncoder newEncoder() {
        return decoderAndEncoder.createCharsetEncoder(this);
    }

}
