/*
 * Looks up the WNCp864 charset by name and by alias, then checks four things: the percent sign
 * maps to byte 0x25 both ways, other characters encode as in IBM864, decoding honours an offset,
 * and unmappable characters are replaced or reported.
 */
package com.wn.retail.jpos.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import org.junit.Test;

/** WNCp864 as an application finds it: through Charset.forName (META-INF/services registration). */
public class WNCp864Test {

  /**
   * Copies only the bytes between position and limit, so the buffer from encode must not have been
   * read before.
   */
  private static byte[] bytes(ByteBuffer b) {
    byte[] r = new byte[b.remaining()];
    b.get(r);
    return r;
  }

  @Test
  public void foundByNameAndAliasInAnyCase() {
    for (String name : new String[] { "WNCp864", "WN864", "wncp864" })
      assertEquals(name, "WNCp864", Charset.forName(name).name());
  }

  @Test
  public void percentSignIsByte25BothWays() throws CharacterCodingException {
    Charset cs = Charset.forName("WNCp864");
    assertArrayEquals(new byte[] { 0x25 }, bytes(cs.encode("%")));
    assertArrayEquals(new byte[] { 'a', 0x25, 'b', 0x25 }, bytes(cs.newEncoder().encode(CharBuffer.wrap("a%b%"))));
    assertEquals("a%b", new String(new byte[] { 'a', 0x25, 'b' }, cs));
    // the other characters are those of IBM864
    assertArrayEquals("x\u0660".getBytes(Charset.forName("IBM864")), "x\u0660".getBytes(cs));
  }

  @Test
  public void decodingFromAnOffsetMapsTheRightBytes() {
    Charset cs = Charset.forName("WNCp864");
    // Offset 2 and length 2 must decode the bytes 0x25 and 'A', not the first two bytes of the
    // array.
    assertEquals("%A", new String(new byte[] { 'A', 'A', 0x25, 'A' }, 2, 2, cs));
    assertEquals("AA", new String(new byte[] { 0x25, 'A', 'A' }, 1, 2, cs));
  }

  @Test
  public void unmappableCharacterIsReportedOrReplaced() {
    Charset cs = Charset.forName("WNCp864");
    // String.getBytes replaces the unmappable euro sign with the charset's replacement, here '?'.
    // A fresh CharsetEncoder instead reports it by throwing.
    assertArrayEquals(new byte[] { 'a', '?' }, "a\u20ac".getBytes(cs));
    try {
      cs.newEncoder().encode(CharBuffer.wrap("%\u20ac"));
      fail("euro sign encoded");
    } catch (CharacterCodingException e) {
      // expected: not in code page 864
    }
  }
}
