package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader and converter for RGB images of different file types into BMP data for print.
 */
final class RGBImageReader extends ImageReader {

    public final static String SVN_REVISION = "$Revision: 8318 $";
    public final static String SVN_DATE = "$LastChangedDate:: 2012-03-08 18:50:12#$";

    /**
     * block size for read memory blocks while image loading
     */
    private final static int IMAGE_READBLOCK_SIZE = 16 * 1024; // 16k

    private byte[][] byteArray = null;
    private byte[][] colorByteArray = null;

    /**
     * flag if the image is content comes from file or resource stream
     */
    private boolean isFile = true;

    /**
     * Constructor.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     */
    public RGBImageReader(final String imageFile,
                          final WNLogger logger) {
        super(imageFile, logger);
        logger.trace("RGBImageReader: constructor called");
    }

    /**
     * Constructor.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     */
    public RGBImageReader(final String imageFile,
                          final WNLogger logger,
                          final int color,
                          final int variance) {
        super(imageFile, logger, color, variance);
        logger.trace("RGBImageReader: two color constructor called");
    }

    /**
     * Constructor.
     * @param imageData content of image file
     * @param logger logger to use
     */
    public RGBImageReader(final byte[] imageData,
                          final WNLogger logger) {
        super(imageData, logger);
        logger.trace("RGBImageReader: constructor called");
        isFile = false;
    }

    /**
     * Constructor.
     * @param imageData content of image file
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     */
    public RGBImageReader(final byte[] imageData,
                          final WNLogger logger,
                          final int color,
                          final int variance) {
        super(imageData, logger, color, variance);
        logger.trace("RGBImageReader: two color constructor called");
        isFile = false;
    }

    @Override
    void loadImage() throws IOException {
        logger.debug("RGBImageReader: loading image %s", imageFile);

        byte[] imageBuffer;
        // File names are tried first as a classpath resource from the root, then from the
        // filesystem.
        if (isFile) {
            /*
             * Try to load from file from classpath (i.e. packaged within jar) and from filesystem.
             */
            InputStream inputStream = getClass().getResourceAsStream('/' + imageFile);
            if(inputStream == null) {
                inputStream = new FileInputStream(imageFile);
            }
            // The file is read completely. Each block is appended by allocating an array of the
            // combined length, so the result is sized exactly to the content.
            imageBuffer = new byte[0];
            while(true) {
                final byte[] tmpbuf = new byte[IMAGE_READBLOCK_SIZE];
                // A read may return fewer bytes than the block size; only len bytes are copied.
                final int len = inputStream.read(tmpbuf);
                if(len < 0) {
                    inputStream.close();
                    break;
                }
                final byte[] newbuf = new byte[imageBuffer.length + len];
                System.arraycopy(imageBuffer, 0, newbuf, 0, imageBuffer.length);
                System.arraycopy(tmpbuf, 0, newbuf, imageBuffer.length, len);
                imageBuffer = newbuf;
            }
        } else {
            imageBuffer = imageData;
        }

        // The AWT toolkit decodes the formats it supports; decoding runs asynchronously and the
        // grabber below waits for it.
        final Image img = Toolkit.getDefaultToolkit().createImage(imageBuffer);
        // -1 for width and height grabs the whole image. Passing true requests the default RGB
        // model, so pixels arrive as packed int values.
        final PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
        boolean GrabbedSuccess = false;
        try {
            pg.startGrabbing();
            // Blocks until the grab ends; false means the image failed to load or the grab was
            // aborted.
            GrabbedSuccess = pg.grabPixels();
        } catch (InterruptedException je) {
            final String errMsg = "image reading interrupted: " + je.getMessage();
            logger.error("RGBImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }
        if (!GrabbedSuccess) {
            final String errMsg = "image reading not successful";
            logger.error("RGBImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }

        // the pixel grabber delivers the pixels either as int[] or as byte[]
        final Object pixelObj = pg.getPixels();
        int[] pixelArray = null;
        // A byte[] result is widened element by element to int before the channels are extracted.
        if (pixelObj instanceof int[]) {
            pixelArray = (int[]) pixelObj;
        } else if (pixelObj instanceof byte[]) {
            final byte[] pixelByteArray = (byte[]) pixelObj;
            pixelArray = new int[pixelByteArray.length];
            for (int i = 0; i < pixelByteArray.length; i++) {
                pixelArray[i] = pixelByteArray[i];
            }
        } else {
            final String errMsg = "IO error on image reading (wrong array type from pixel grabber)";
            logger.debug("RGBImageReader: %s", errMsg);
            throw new IOException(errMsg);
        }
        // The size is read from the grabber only after a successful grab.
        imageHeight = pg.getHeight();
        imageWidth = pg.getWidth();
        // Rounds the width up to a multiple of 8, e.g. width 10 gives 16 / 8 = 2 bytes.
        bytesPerImageLine = ((imageWidth + 7) & ~7) / 8;

        logger.debug("RGBImageReader: image width = %d - image height = %d - bytes per print line = %d",
                     imageWidth,
                     imageHeight,
                     bytesPerImageLine);

        byteArray = new byte[imageHeight][bytesPerImageLine];
        if(supportsSecondColor()) {
            colorByteArray = new byte[imageHeight][bytesPerImageLine];
        }
        // The grabber delivers pixels row by row with the top row first, so unlike BMP no row
        // reversal is needed.
        for (int line = 0; line < imageHeight; line++) {
            final int lineStartIndex = line * imageWidth;
            final int lineEndIndex = lineStartIndex + imageWidth - 1;
            for (int byteColumn = 0; byteColumn < bytesPerImageLine; byteColumn++) {
                final int pixelRangeStartIndex = lineStartIndex + (byteColumn * 8);
                byte byteColumnValue = 0;
                byte colorByteColumnValue = 0;
                for (int bit = 7; bit >= 0; bit--) {
                    // Bit 7 is the leftmost of the 8 pixels in this byte.
                    final int index = pixelRangeStartIndex + (7 - bit);
                    // Stopping at the line end leaves the remaining bits zero, so pixels beyond
                    // the image width never print and no mask is needed.
                    if (index > lineEndIndex) {
                        break;
                    }
                    // read the bytes from the pixel array
                    final int pixelRGBValue = pixelArray[index];
                    // Packed ARGB; alpha is ignored, so transparent pixels are classified by their
                    // color values alone.
                    final int red = (pixelRGBValue >> 16) & 0xFF;
                    final int green = (pixelRGBValue >> 8) & 0xFF;
                    final int blue = pixelRGBValue & 0xFF;
                    int min = red;
                    if(green < min) {
                        min = green;
                    }
                    if(blue < min) {
                        min = blue;
                    }
                    int max = red;
                    if(green > max) {
                        max = green;
                    }
                    if(blue > max) {
                        max = blue;
                    }
                    // Same bands as the BMP reader. The hue is computed only for the middle band,
                    // where it is needed.
                    final int brightness = ImageReader.determineBrightness(red, green, blue, min, max);
                    if(supportsSecondColor) {
                        if(brightness < THRESHOLD_BLACK_COLORED) {
                            // all colors that are 'black like' (included dark red) will be mapped as black
                            byteColumnValue |= 1 << bit; // Set dot in  black map
                        }
                        else if(brightness < THRESHOLD_WHITE_COLORED) {
                            // all other colors in the 'middle range' (between dark and bright) are checked for supported second colors
                            // all other colors (bright) are ignored and a no bit will be set
                            final int hue = ImageReader.determineColorAngle(red, green, blue, min, max);
                            // Circular distance on the hue wheel, e.g. hue 350 against 0 gives
                            // min(350, 10) = 10, which matches with variance 25.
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
                        // all colors that are no 'black like' (not included dark red) will be mapped as white
                        if(brightness < THRESHOLD_BLACK) {
                            byteColumnValue |= 1 << bit; // Set dot
                        }
                        // else: no bit will be set for black
                    }
                }
                byteArray[line][byteColumn] = byteColumnValue;
                if(supportsSecondColor) {
                    colorByteArray[line][byteColumn] = colorByteColumnValue;
                }
            }
        }
    }

    /**
     * Null until loadImage has completed; rows are indexed top first.
     */
    byte[][] buildImage() {
        logger.debug("RGBImageReader: buildImage()");
        return byteArray;
    }

    /**
     * Null unless the reader was built with a second color and loadImage has completed.
     */
    byte[][] buildSecondColorImage() {
        logger.debug("RFBImageReader: buildSecondColorImage()");
        return colorByteArray;
    }
}
