/*
 * Builds CharsetDecoder and CharsetEncoder instances that translate between bytes and chars
 * through two parallel tables, where the byte at index j and the char at index j stand for each
 * other. In base-charset mode the base charset's own coder runs first, and then any position whose
 * source matches a table entry is rewritten. In table-only mode the tables alone cover bytes 0x20
 * to 0xff. The inner coder classes read the outer instance's tables and mode flag, so the
 * constructor that was used fixes the mode.
 */
package com.wn.retail.jpos.cs;

import com.wn.retail.jpos113base.utils.ByteArrayConverter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

final class WNCharsetDecoderAndEncoder {
    private CharsetDecoder originalDecoder = null;
    private CharsetEncoder originalEncoder = null;
    private byte[] replacementByteArray = null;
    private char[] replacementCharArray = null;
    private static boolean debug = false;
    private boolean isUsingOriginalCharset = false;

    /**
     * Base-charset mode: the tables may have any length, but both must have the same length so the
     * index pairing holds; both are copied, so later changes to the caller's arrays have no effect
     * here.
     */
    public WNCharsetDecoderAndEncoder(Charset deriveFromCharset, byte[] mappingByteArray, char[] mappingCharArray) {
        isUsingOriginalCharset = true;
        originalDecoder = deriveFromCharset.newDecoder();
        originalEncoder = deriveFromCharset.newEncoder();

        replacementByteArray = new byte[mappingByteArray.length];
        System.arraycopy(mappingByteArray, 0, replacementByteArray, 0, mappingByteArray.length);

        replacementCharArray = new char[mappingCharArray.length];
        System.arraycopy(mappingCharArray, 0, replacementCharArray, 0, mappingCharArray.length);
    }

    /**
     * Table-only mode: isUsingOriginalCharset stays false, and index k of each table stands for
     * byte 0x20 + k, so byte 0x41 decodes to replacementCharArray[0x21].
     */
    public WNCharsetDecoderAndEncoder(byte[] mappingByteArray, char[] mappingCharArray) {
        if (mappingByteArray.length != 0xe0)
            throw new IllegalArgumentException("Incorrect mapping byte table was given! " +
                  "The length should be 224 to allow a mapping of the characters from 0x20 to 0xff!");

        if (mappingCharArray.length != 0xe0)
            throw new IllegalArgumentException("Incorrect mapping char table was given! " +
                  "The length should be 224 to allow a mapping of the characters from 0x20 to 0xff!");

        replacementByteArray = new byte[mappingByteArray.length];
        System.arraycopy(mappingByteArray, 0, replacementByteArray, 0, mappingByteArray.length);

        replacementCharArray = new char[mappingCharArray.length];
        System.arraycopy(mappingCharArray, 0, replacementCharArray, 0, mappingCharArray.length);
    }

    /**
     * Takes the base decoder's chars-per-byte ratios in base-charset mode; in table-only mode each
     * byte yields exactly one char, so both ratios are 1.0.
     */
    public WNCharsetDecoder createCharsetDecoder(Charset cs) {
        float averageCharsPerByte = 1.0f, maxCharsPerByte = 1.0f;
        if (isUsingOriginalCharset) {
            averageCharsPerByte = originalDecoder.averageCharsPerByte();
            maxCharsPerByte = originalDecoder.maxCharsPerByte();
        }

        return new WNCharsetDecoder(cs, averageCharsPerByte, maxCharsPerByte);
    }

    public WNCharsetDecoder createCharsetDecoder(Charset cs, float averageCharsPerByte, float maxCharsPerByte) {
        return new WNCharsetDecoder(cs, averageCharsPerByte, maxCharsPerByte);
    }

    /**
     * Same rule as createCharsetDecoder, applied to bytes per char.
     */
    public WNCharsetEncoder createCharsetEncoder(Charset cs) {
        float averageBytesPerChar = 1.0f, maxBytesPerChar = 1.0f;
        if (isUsingOriginalCharset) {
            averageBytesPerChar = originalEncoder.averageBytesPerChar();
            maxBytesPerChar = originalEncoder.maxBytesPerChar();
        }

        return new WNCharsetEncoder(cs, averageBytesPerChar, maxBytesPerChar);
    }

    public WNCharsetEncoder createCharsetEncoder(Charset cs, float averageCharsPerByte, float maxCharsPerByte) {
        return new WNCharsetEncoder(cs, averageCharsPerByte, maxCharsPerByte);
    }

    class WNCharsetDecoder extends CharsetDecoder {
        protected WNCharsetDecoder(Charset cs, float averageCharsPerByte, float maxCharsPerByte) {
            super(cs, averageCharsPerByte, maxCharsPerByte);
        }

        // -- Protected methods overriding CharsetDecoder --
        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
            if (debug)
                System.out.println(charset().name() + " decodeLoop(" + ByteArrayConverter.byteArrayToHexString(in.array(), in.position(), in.limit()) + ", '" + out.toString() + "')");
            CoderResult result = CoderResult.UNDERFLOW;

            if (!isUsingOriginalCharset) {
                for (int i = in.position(); i < in.limit(); ++i) {
                    // Peeks at the current byte, masked to 0..255, and consumes it only after it
                    // is known to be mappable and to fit, so an unmappable or overflow result
                    // leaves in.position() on the byte that caused it.
                    int b = in.get(in.position()) & 0xff;
                    // The mapping table only covers the bytes 0x20 to 0xff
                    if (b < 0x20 || b > 0xff) {
                        // Bytes below 0x20 have no table entry; reporting a length of 1 lets the
                        // decoder's configured error action skip, replace or fail on that single
                        // byte.
                        result = CoderResult.unmappableForLength(1);
                        break;
                    }

                    if (!out.hasRemaining()) {
                        result = CoderResult.OVERFLOW;
                        break;
                    }

                    in.get();
                    out.put(replacementCharArray[b - 0x20]);
                }
            } else {
                // Remembers where this call began, so the pass below can pair each char the base
                // decoder wrote with its source byte.
                int inStart = in.position(), outStart = out.position();
                // Passes endOfInput as false, so an incomplete trailing sequence stays in the
                // buffer and yields UNDERFLOW instead of an error.
                result = originalDecoder.decode(in, out, false);
                // Rewrites output char i when the byte at the same offset from inStart equals a
                // table byte, which pairs one char with one byte. With the table {0x25} to {'%'},
                // input byte 0x25 becomes '%' whatever the base charset decoded it to. If a byte
                // appears twice in the table, the later entry wins.
                for (int i = outStart; i < out.position(); ++i)
                    for (int j = 0; j < replacementByteArray.length; j++)
                        if (in.get(inStart + i - outStart) == replacementByteArray[j])
                            out.put(i, replacementCharArray[j]);
            }

            if (debug) {
                System.out.println("  end in.position= " + in.position() + " in=" + ByteArrayConverter.byteArrayToHexString(in.array(), in.position(), in.limit()) + ", out='" + new String(out.array()) + "'");
                System.out.println("  decodeLoop result = " + result);
            }
            return result;
        }
    }

    class WNCharsetEncoder extends CharsetEncoder {
        private String encoderString;

        protected WNCharsetEncoder(Charset cs, float averageBytesPerChar, float maxBytesPerChar) {
            super(cs, averageBytesPerChar, maxBytesPerChar);

            // Built once per encoder so that encodeLoop can find a char's table index with
            // indexOf; if a char appears twice in the table, the first index wins.
            encoderString = new String(replacementCharArray);
        }

        // -- Protected methods overriding CharsetEncoder --
        protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
            if (debug)
                System.out.println(charset().name() + " encodeLoop('" + in + "', " + ByteArrayConverter.byteArrayToHexString(out.array(), 0, out.position()) + ")");

            CoderResult result = CoderResult.UNDERFLOW;

            if (!isUsingOriginalCharset) {
                for (int i = in.position(); i < in.limit(); ++i) {
                    // As in the decoder, the char is consumed only after the lookup and the space
                    // check succeed, so a failing result points at that char.
                    char c = in.get(in.position());
                    int position = encoderString.indexOf(c);
                    if (position < 0) {
                        result = CoderResult.unmappableForLength(1);
                        break;
                    }

                    if (!out.hasRemaining()) {
                        result = CoderResult.OVERFLOW;
                        break;
                    }

                    in.get();
                    out.put(replacementByteArray[position]);
                }
            } else {
                // Loops so that several table chars rejected by the base encoder can be handled in
                // one call. Each pass encodes as far as the base charset can and patches the
                // written bytes. If it stopped on an unmappable char that is in the table, it
                // writes that char's table byte itself and encodes again from the next char.
                while (true) {
                    int inStart = in.position(), outStart = out.position();
                    result = originalEncoder.encode(in, out, false);
                    // Same rewrite as in the decoder, keyed by char: output byte i is replaced
                    // when the char at the same offset from inStart is a table char.
                    for (int i = outStart; i < out.position(); ++i)
                        for (int j = 0; j < replacementCharArray.length; j++)
                            if (in.get(inStart + i - outStart) == replacementCharArray[j])
                                out.put(i, replacementByteArray[j]);
                    // a mapped char the original charset cannot encode: put its byte and go on
                    int position = result.isUnmappable() ? encoderString.indexOf(in.get(in.position())) : -1;
                    // Stops on UNDERFLOW, OVERFLOW, malformed input, or an unmappable char with no
                    // table entry, and returns the base encoder's result unchanged.
                    if (position < 0)
                        break;
                    if (!out.hasRemaining()) {
                        result = CoderResult.OVERFLOW;
                        break;
                    }
                    in.get();
                    out.put(replacementByteArray[position]);
                    // The rejected char was handled, so the result is reset; if the next encode
                    // call then finds no more input, UNDERFLOW is returned.
                    result = CoderResult.UNDERFLOW;
                }
            }

            if (debug) {
                System.out.println("  end in='" + in + "', out=" + ByteArrayConverter.byteArrayToHexString(out.array(), 0, out.position()));
                System.out.println("  encodeLoop result = " + result);
            }
            return result;
        }
    }
}
