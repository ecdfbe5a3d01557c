package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader and converter for BMP images into BMP data for print.
 * Since the lines of a BMP image are stored 'upside down', the reader fills the image lines
 * starting at the last image line.
 */
final class BMPImageReader extends ImageReader {

    public final static String SVN_REVISION = "$Revision: 14996 $";
    public final static String SVN_DATE = "$LastChangedDate:: 2014-03-03 11:16:23#$";

    /**
     * length of header section, according to the BMP file format specification
     */
    private final static int HEADER_LEN = 14;
    /**
     * length of info header section, according to the BMP file format specification
     */
    private final static int INFO_HEADER_LEN = 40;
    private byte[][] byteArray = null;
    private byte[][] colorByteArray = null;

    /**
     * flag if the image is content comes from file or resource stream
     */
    private final boolean isFile;

    /**
     * Constructor.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     */
    BMPImageReader(final String imageFile,
                   final WNLogger logger) {
        super(imageFile, logger);
        logger.trace("BMPImageReader: constructor called");
        isFile = true;
    }

    /**
     * Constructor.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     */
    BMPImageReader(final String imageFile,
                   final WNLogger logger,
                   final int color,
                   final int variance) {
        super(imageFile, logger, color, variance);
        logger.trace("BMPImageReader: two color constructor called");
        isFile = true;
    }

    /**
     * Constructor.
     * @param imageData content of image file
     * @param logger logger to use
     */
    BMPImageReader(final byte[] imageData,
                   final WNLogger logger) {
        super(imageData, logger);
        logger.trace("BMPImageReader: constructor called");
        isFile = false;
    }

    /**
     * Constructor.
     * @param imageData content of image file
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     */
    BMPImageReader(final byte[] imageData,
                   final WNLogger logger,
                   final int color,
                   final int variance) {
        super(imageData, logger, color, variance);
        logger.trace("BMPImageReader: two color constructor called");
        isFile = false;
    }

    /**
     * Reads an uncompressed BMP into one print bit per pixel: rows are indexed top first, bit 7 of
     * a byte is the leftmost pixel and a set bit is a printed dot. On success and on the errors
     * after the signature check, the stream is closed before returning or throwing.
     */
    void loadImage() throws IOException {
        logger.debug("BMPImageReader: loadImage()");

        InputStream inputStream;
        if(isFile) {
            // The leading '/' makes the name resolve from the classpath root. The filesystem is
            // tried only when no such resource exists, and FileInputStream throws
            // FileNotFoundException if the file is missing too.
            inputStream = getClass().getResourceAsStream('/' + imageFile);
            if(inputStream == null) {
                inputStream = new FileInputStream(imageFile);
            }
        }
        else {
            inputStream = new ByteArrayInputStream(imageData);
        }

        final byte[] header = new byte[HEADER_LEN];
        readIntoFixBuffer(inputStream, header);
        // Requires the "BM" signature and zero in the four reserved bytes at offsets 6 to 9 of the
        // file header.
        if(!((header[0] == 'B') && (header[1] == 'M') &&
             (header[6] == 0) && (header[7] == 0) &&
             (header[8] == 0) && (header[9] == 0))) {
            final String errMsg = "unsupported BMP format in file " + imageFile;
            logger.error("BMPImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }

        final byte[] info = new byte[INFO_HEADER_LEN];
        readIntoFixBuffer(inputStream, info);
        // Little-endian 16-bit bit count at offset 14 of the info header. Only 1, 4, 8 and 24 are
        // accepted, so 16 and 32 bit files are rejected.
        final int bitsPerPixel = (info[14] & 0xff) + ((info[15] & 0xff) << 8);
        if(!((bitsPerPixel == 1) || (bitsPerPixel == 4) || (bitsPerPixel == 8) || (bitsPerPixel == 24))) {
            inputStream.close();
            final String errMsg = "unsupported BMP format in file " + imageFile + " - not 1 bit, 4 bits, 8 bits or 24 bits per pixel";
            logger.error("BMPImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }
        // Only compression type 0 (uncompressed) is accepted, so run-length and bitfield encoded
        // files are rejected.
        final int compressionType = (info[16] & 0xff) +
                                    ((info[17] & 0xff) << 8) +
                                    ((info[18] & 0xff) << 16) |
                                    ((info[19] & 0xff) << 24);
        if(compressionType != 0) {
            inputStream.close();
            final String errMsg = "unsupported BMP format in file " + imageFile + "- compression is not supported";
            logger.error("BMPImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }
        // Width and height are little-endian 32-bit values at offsets 4 and 8 of the info header.
        this.imageWidth = (info[4] & 0xff) +
                          ((info[5] & 0xff) << 8) +
                          ((info[6] & 0xff) << 16) |
                          ((info[7] & 0xff) << 24);
        this.imageHeight = (info[8] & 0xff) +
                           ((info[9] & 0xff) << 8) +
                           ((info[10] & 0xff) << 16) |
                           ((info[11] & 0xff) << 24);
        // A negative height, which BMP uses for top-down rows, is rejected, so rows are always
        // read bottom-up.
        if((imageWidth <= 0) || (imageHeight <= 0)) {
            inputStream.close();
            final String errMsg = "unsupported BMP format in file " + imageFile + " - invalid image size";
            logger.error("BMPImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }
        // Known for byte arrays and plain files. It is -1 for classpath resources, which skips the
        // size checks, so a short resource fails later with the unexpected stream end error.
        final long dataLen = dataLength(inputStream);
        // Rows are padded to a multiple of 4 bytes, e.g. 24 bits and width 10: (240 + 31) / 32 * 4
        // = 32 bytes, of which 30 hold pixels. Computed in long so the size check cannot overflow.
        final long bmpLineLen = ((((long)bitsPerPixel * imageWidth) + 31) / 32) * 4;
        if((bmpLineLen > Integer.MAX_VALUE) || ((dataLen >= 0) && (bmpLineLen * imageHeight > dataLen))) {
            inputStream.close();
            final String errMsg = "unsupported BMP format in file " + imageFile + " - image size exceeds image data";
            logger.error("BMPImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }
        // One bit per pixel, rounded up, e.g. width 10 gives 2 bytes per print line.
        bytesPerImageLine = (int)(((long)imageWidth + 7) / 8);
        int bytesPerBMPLine = (int)bmpLineLen;

        // Offset of the pixel data, counted from the start of the file.
        final int imageDataOffset = (header[10] & 0xff) + ((header[11] & 0xff) << 8)
                + ((header[12] & 0xff) << 16) | ((header[13] & 0xff) << 24);
        // Bytes between the end of the 40-byte info header and the pixel data: extended header
        // fields and the palette. Reading them into dummy also positions the stream on the first
        // pixel row.
        final int deltaOffsetLen = imageDataOffset - HEADER_LEN - INFO_HEADER_LEN;
        if((deltaOffsetLen < 0) || ((dataLen >= 0) && (deltaOffsetLen > dataLen))) {
            inputStream.close();
            final String errMsg = "unsupported BMP format in file " + imageFile + " - invalid image data offset";
            logger.error("BMPImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }
        final byte[] dummy = new byte[deltaOffsetLen];
        readIntoFixBuffer(inputStream, dummy);

        byte[] colorTable = null;
        if((bitsPerPixel == 4) || (bitsPerPixel == 8)) {
            // 16 or 256 entries of 4 bytes each, 64 or 1024 bytes. Each entry holds blue, green,
            // red and a reserved byte.
            colorTable = new byte[((int)Math.pow(2.0, bitsPerPixel))*4];
            final int infoLen = (info[0] & 0xff) + ((info[1] & 0xff) << 8)
                    + ((info[2] & 0xff) << 16) + ((info[3] & 0xff) << 24);
            // A larger info header moves the palette by infoLen - 40 bytes within dummy. Entries
            // that are not copied stay zero, i.e. black.
            final int paletteStart = infoLen - INFO_HEADER_LEN;
            if((paletteStart >= 0) && (paletteStart < dummy.length)) {
                System.arraycopy(dummy, paletteStart, colorTable, 0, Math.min(colorTable.length, dummy.length - paletteStart));
            }
        }

        logger.debug("BMPImageReader: bits per pixel = %d - compressionType =  %d - image width = %d - image height = %d - bytes per BMP line = %d - bytes per print line = %d",
            bitsPerPixel,
            compressionType,
            imageWidth,
            imageHeight,
            bytesPerBMPLine,
            bytesPerImageLine);

        byte[] BMPLine = new byte[bytesPerBMPLine];
        byteArray = new byte[imageHeight][bytesPerImageLine];
        if(supportsSecondColor()) {
            colorByteArray = new byte[imageHeight][bytesPerImageLine];
        }

        // for Monochrome images check the color table
        boolean doInvert = false;
        // For 1 bit images, the first three bytes after the 40-byte info header are taken as
        // palette entry 0.
        if(bitsPerPixel == 1) {
            // check the color table
            if ( !(dummy.length >= 3 && dummy[0] == 0 && dummy[1] == 0 && dummy[2] == 0) ) {
                // Palette entry 0 is not black here, so a set bit in the file already marks a dot.
                // When entry 0 is black, the row bits are inverted below instead.
                doInvert = true;
            }
        }
        // E.g. width 13: 13 % 8 = 5, so 3 unused bits and a mask of 0xF8.
        int unusedBits = 0;
        if(imageWidth % 8 > 0) {
            unusedBits = 8 - (imageWidth % 8);
        }
        final byte unusedMask = (byte)((0xff << unusedBits) & 0xff);
        // read the image data 
        for (int line = imageHeight - 1; line >= 0; line--) {
            // The full padded row is read so that the next row starts at its own boundary.
            readIntoFixBuffer(inputStream, BMPLine);
            if(bitsPerPixel == 1) {
                for(int i=0; i<bytesPerImageLine; i++) {
                    // The 1 bit layout already matches the print layout, so bytes are copied
                    // without per-pixel work.
                    byteArray[line][i] = (doInvert) ? BMPLine[i] : ((byte)~BMPLine[i]);
                }
            }
            else {
                int BMPLineIndex = 0;
                final int usedBytesPerBMPLine;
                switch(bitsPerPixel) {
                  case 4:
                      // Pixel bytes without row padding, e.g. width 5 at 4 bits gives 3 bytes and
                      // width 5 at 24 bits gives 15.
                      usedBytesPerBMPLine = (imageWidth + 1) / 2;
                      break;
                  case 8:
                      usedBytesPerBMPLine = imageWidth;
                      break;
                  default:
                      usedBytesPerBMPLine = imageWidth * 3;
                }
                for (int byteColumn = 0; byteColumn < bytesPerImageLine; byteColumn++) {
                    byte byteColumnValue = 0;
                    byte colorByteColumnValue = 0;
                    for (int bit = 7; bit >= 0; bit--) {
                        // Padding bytes are never read as pixels, and bits past the last used byte
                        // stay zero. With an odd width at 4 bits, the padding nibble of the last
                        // byte is still read; the mask at the end of the row clears it.
                        if (BMPLineIndex < usedBytesPerBMPLine) {
                            final int red;
                            final int green;
                            final int blue;
                            switch(bitsPerPixel) {
                              case 4:
                                  // read the color values from the color table
                                  if (bit % 2 != 0) {
                                      blue = colorTable[((BMPLine[BMPLineIndex] & 0xF0) >> 4) * 4] & 0xff;
                                      green = colorTable[((BMPLine[BMPLineIndex] & 0xF0) >> 4) * 4 + 1] & 0xff;
                                      red = colorTable[((BMPLine[BMPLineIndex] & 0xF0) >> 4) * 4 + 2] & 0xff;
                                  } else {
                                      blue = colorTable[(BMPLine[BMPLineIndex] & 0x0F) * 4] & 0xff;
                                      green = colorTable[(BMPLine[BMPLineIndex] & 0x0F) * 4 + 1] & 0xff;
                                      red = colorTable[(BMPLine[BMPLineIndex] & 0x0F) * 4 + 2] & 0xff;
                                      BMPLineIndex++;
                                  }
                                  break;
                              case 8:
                                  blue = colorTable[(BMPLine[BMPLineIndex] & 0xFF) * 4] & 0xff;
                                  green = colorTable[(BMPLine[BMPLineIndex] & 0xFF) * 4 + 1] & 0xff;
                                  red = colorTable[(BMPLine[BMPLineIndex] & 0xFF) * 4 + 2] & 0xff;
                                  BMPLineIndex++;
                                  break;
                              default:
                                  // 24-bit pixels are stored in blue, green, red order.
                                  blue = BMPLine[BMPLineIndex++] & 0xff;
                                  green = BMPLine[BMPLineIndex++] & 0xff;
                                  red = BMPLine[BMPLineIndex++] & 0xff;
                            }
                            final int min = min(blue, green, red);
                            final int max = max(blue, green, red);
                            // E.g. pure red (255, 0, 0) gives (255 + 0) / 2 = 127, below
                            // THRESHOLD_BLACK, so without a second color it prints black.
                            final int brightness = ImageReader.determineBrightness(red, green, blue, min, max);
                            final int hue = ImageReader.determineColorAngle(red, green, blue, min, max);
                            if(supportsSecondColor) {
                                // Below 55 the pixel is black, from 55 to 199 it may be the second
                                // color, and 200 or more prints nothing.
                                if(brightness < THRESHOLD_BLACK_COLORED) {
                                    // all colors that are 'black like' (include dark red) will be mapped as black
                                    byteColumnValue |= 1 << bit;
                                }
                                else if(brightness < THRESHOLD_WHITE_COLORED) {
                                    // all other colors in the 'middle range' (between dark and bright) are checked for supported second colors
                                    // all other colors (bright) are ignored and a no bit will be set
                                    if( (hue >= 0) &&
                                        (Math.min(Math.abs(secondColorHue - hue), 360 - Math.abs(secondColorHue - hue)) < colorVariance) ) {
                                        // set dot in 2nd color map
                                        colorByteColumnValue |= 1 << bit;
                                    }
                                    // else: no bit will be set for 2nd color
                                }
                                // else: no bit will be set for black and 2nd color
                            }
                            else {
                                // no 2nd color support
                                // all colors that are no 'black like' (not include dark red) will be mapped as white
                                if(brightness < THRESHOLD_BLACK) {
                                    byteColumnValue |= 1 << bit;
                                }
                                // else: no bit will be set for black
                            }
                        }
                    }
                    byteArray[line][byteColumn] = byteColumnValue;
                    if(supportsSecondColor) {
                        colorByteArray[line][byteColumn] = colorByteColumnValue;
                    }
                }
            }
            // remove the dots in black / color map, which are located outside the image with
            if(unusedBits > 0) {
                // Clears the bits for pixels beyond the image width in the last byte of the row.
                byteArray[line][bytesPerImageLine - 1] &= unusedMask;
                if(supportsSecondColor) {
                    colorByteArray[line][bytesPerImageLine - 1] &= unusedMask;
                }
            }
        }
        inputStream.close();
        if (isFile) {
            logger.debug("BMPImageReader: image %s loaded successfully", imageFile);
        } else {
            logger.debug("BMPImageReader: %d image bytes loaded successfully", imageData.length);
        }
    }

    /**
     * minimum of three color values
     * @return the minimum
     */
    private int min(final int a,
                    final int b,
                    final int c) {
        int min = c;
        if(b < min) {
            min = b;
        }
        if (a < min) {
            min = a;
        }
        return min;
    }

    /**
     * maximum of three color values
     * @return the maximum
     */
    private int max(final int a,
                    final int b,
                    final int c) {
        int max = c;
        if(b > max) {
            max = b;
        }
        if(a > max) {
            max = a;
        }
        return max;
    }

    /**
     * length of the image source, if it is known
     * @return the number of bytes of the image source or -1 if unknown
     */
    private long dataLength(final InputStream inputStream) throws IOException {
        // For byte array input the whole array length is reported.
        if(!isFile) {
            return imageData.length;
        }
        if(inputStream instanceof FileInputStream) {
            // The total file size, not the bytes left after the headers already read.
            return ((FileInputStream)inputStream).getChannel().size();
        }
        return -1;
    }

    /**
     * Loops because read may return fewer bytes than requested. It either fills the whole buffer
     * or closes the stream and throws. A zero-length buffer returns after a single read of length
     * 0.
     */
    private void readIntoFixBuffer(final InputStream inputStream,
                                   final byte[] targetBuffer) throws IOException {
        int readPos = 0;
        do {
            final int readBytes = inputStream.read(targetBuffer, readPos, targetBuffer.length - readPos);
            if(readBytes < 0) {
                inputStream.close();
                final String errMsg = "BMP reading for " + imageFile + " failed - unexpected stream end";
                logger.error("BMPImageReader: %s", errMsg);
                throw new IOException(errMsg);
            }
            readPos += readBytes;
        } while(readPos < targetBuffer.length);
    }

    /**
     * Null until loadImage has completed.
     */
    byte[][] buildImage() {
        logger.debug("BMPImageReader: buildImage()");
        return byteArray;
    }

    /**
     * Null unless the reader was built with a second color and loadImage has completed.
     */
    byte[][] buildSecondColorImage() {
        logger.debug("BMPImageReader: buildSecondColorImage()");
        return colorByteArray;
    }
}
