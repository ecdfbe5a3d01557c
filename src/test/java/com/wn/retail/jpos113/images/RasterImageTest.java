/*
 * Tests reading a picture into RasterImage and getting its dots back as rows of bytes in each
 * ByteAlignment, for a hand-made BMP and a generated PNG. Each test builds a new image from bytes,
 * so no state is shared between the tests. The expected bytes follow from which dot is dark: with
 * MSB left, column 0 is bit 7 (0x80), and with LSB left it is bit 0 (0x01).
 */
package com.wn.retail.jpos113.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class RasterImageTest {

  /** 2x2 pixels, 24 bits: black at top left and bottom right, white elsewhere (rows bottom-up, padded to 4 bytes) */
  static final byte[] BMP_2X2 = {
      'B', 'M', 70, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, // file header: size 70, data at 54
      40, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 16, 0, 0, 0, // info header: 2x2, 24 bpp, no compression
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // resolution, colours used and important
      -1, -1, -1, 0, 0, 0, 0, 0, // bottom row: white, black, padding
      0, 0, 0, -1, -1, -1, 0, 0 }; // top row: black, white, padding

  @Test
  public void handMadeBmpReadsIntoRowsAndColumnsOfDots() throws Exception {
    // The top row has black at column 0, giving 0x80, and the bottom row has black at column 1,
    // giving 0x40; the first array holds the top row.
    RasterImage image = new RasterImage(BMP_2X2, 1);
    assertEquals(2, image.width());
    assertEquals(2, image.height());
    assertArrayEquals(new byte[][] { { (byte) 0x80 }, { 0x40 } }, image.getData());
    // getData() without an alignment gives the same bytes as HORIZONTAL_MSB_LEFT.
    assertArrayEquals(new byte[][] { { (byte) 0x80 }, { 0x40 } }, image.getData(ByteAlignment.HORIZONTAL_MSB_LEFT));
    assertArrayEquals(new byte[][] { { 0x01 }, { 0x02 } }, image.getData(ByteAlignment.HORIZONTAL_LSB_LEFT));
    // In vertical alignments each column becomes one byte, with the rows as its bits: column 0 is
    // dark in the top row (0x80 or 0x01), and column 1 is dark in the second row (0x40 or 0x02).
    assertArrayEquals(new byte[][] { { (byte) 0x80, 0x40 } }, image.getData(ByteAlignment.VERTICAL_MSB_TOP));
    assertArrayEquals(new byte[][] { { 0x01, 0x02 } }, image.getData(ByteAlignment.VERTICAL_LSB_TOP));
  }

  @Test
  public void singleColourImageResizes() throws Exception {
    RasterImage image = new RasterImage(BMP_2X2, 1);
    assertNull(image.getSecondColorData());
    // Scaling 2 rows to 4 doubles each dot, so the top-left black dot becomes two black dots at
    // the left of row 0, giving 0xC0.
    RasterImage bigger = image.resizeProportionally(4);
    assertEquals(4, bigger.height());
    assertEquals((byte) 0xC0, bigger.getData()[0][0]);
    // After the resize there is an all-zero map of the new size where the image had null before.
    assertArrayEquals("no second colour", new byte[4][1], bigger.getSecondColorData());
    assertEquals(1, image.resizeUnproportionally(1, 2).width());
  }

  @Test
  public void pngReadsBlackAndRedDotsOnTheirOwnMaps() throws Exception {
    BufferedImage png = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
    // Gives black, red and white dots left to right in one row.
    png.setRGB(0, 0, 0x000000); // black
    png.setRGB(1, 0, 0xF0000A); // red, hue just below 360
    png.setRGB(2, 0, 0xFFFFFF); // white
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(png, "png", out);

    // With two colours and HUE_RED, the black dot (column 0, 0x80) goes to the first map and the
    // red one (column 1, 0x40) goes to the second map.
    RasterImage image = new RasterImage(out.toByteArray(), 2, ImageReader.HUE_RED);
    assertEquals(3, image.width());
    assertArrayEquals(new byte[][] { { (byte) 0x80 } }, image.getData());
    assertArrayEquals(new byte[][] { { 0x40 } }, image.getSecondColorData());

    // Without the hue argument, the red dot lands in the same map as the black one, so both bits
    // are set.
    RasterImage mono = new RasterImage(out.toByteArray(), 2);
    assertArrayEquals(new byte[][] { { (byte) 0xC0 } }, mono.getData());
  }
}
