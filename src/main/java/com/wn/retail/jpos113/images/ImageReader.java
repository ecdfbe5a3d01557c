package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import java.io.IOException;

/**
 * Abstract superclass for readers and converters of different image file types/ formats into BMP data for print.
 */
abstract class ImageReader {

    public final static String SVN_REVISION = "$Revision: 8318 $";
    public final static String SVN_DATE = "$LastChangedDate:: 2012-03-08 18:50:12#$";

    /**
     * the file name of the image
     */
    String imageFile;
    /**
     * logger to use
     */
    WNLogger logger;
    /* width of the image */
    int imageWidth;
    /**
     * height of the image
     */
    int imageHeight;
    /**
     * number of bytes per print line
     */
    int bytesPerImageLine;
    /**
     * allow second color in image
     */
    final boolean supportsSecondColor;
    /**
     * hue of 2nd color value to detect
     */
    final int secondColorHue;
    /**
     * brightness threshold for identifying black pixels
     */
    static final int THRESHOLD_BLACK = 140;
    /**
     * brightness threshold for identifying black pixels (including black colored)
     * all bright pixels will be ignored
     * all other pixel >= brightness threshold will be interpreted as the second image color
     */
    static final int THRESHOLD_BLACK_COLORED = 55;
    /**
     * brightness threshold for identifying bright pixels
     */
    static final int THRESHOLD_WHITE_COLORED = 200;
    /**
     * hue variance allowed to identify the 2nd color map
     */
    final int colorVariance;
    /**
     * Image in byte array format.
     */
    protected byte[] imageData = null;

    /**
     * default variance allowed to identify the 2nd color red 
     */
    static final int HUE_DEFAULT_VARIANCE = 25;

    /**
     * defined hue value for red
     */
    static final int HUE_RED = 0;
    /** 
     * defined hue value for green 
     */
    static final int HUE_GREEN = 120;
    /** 
     * defined hue value for blue 
     */
    static final int HUE_BLUE = 240;

    /**
     * Constructor.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     */
    ImageReader(final String imageFile,
                final WNLogger logger) {
        // Single color mode: secondColorHue and colorVariance are zero and unused.
        this.imageFile = imageFile;
        this.logger = logger;
        this.supportsSecondColor = false;
        this.secondColorHue = 0;
        this.colorVariance = 0;
    }

    /**
     * Constructor.
     * @param imageData image data in simple byte array
     * @param logger logger to use
     */
    public ImageReader(final byte[] imageData,
                       final WNLogger logger) {
        // imageFile stays null for byte array input, so toString and imageName show null.
        this.imageData = imageData;
        this.logger = logger;
        this.supportsSecondColor = false;
        this.secondColorHue = 0;
        this.colorVariance = 0;
    }

    /**
     * Constructor.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     */
    ImageReader(final String imageFile,
                final WNLogger logger,
                final int color,
                final int variance) {
        // Second color mode: color is a hue in degrees as returned by determineColorAngle, and
        // variance is an exclusive bound on the circular distance to it.
        this.imageFile = imageFile;
        this.logger = logger;
        this.supportsSecondColor = true;
        this.secondColorHue = color;
        this.colorVariance = variance;
    }

    /**
     * Constructor.
     * @param imageData image data in simple byte array
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     */
    ImageReader(final byte[] imageData,
                final WNLogger logger,
                final int color,
                final int variance) {
        this.imageData = imageData;
        this.logger = logger;
        this.supportsSecondColor = true;
        this.secondColorHue = color;
        this.colorVariance = variance;
    }

    /**
     * Get internal image identificator.
     * @return image name
     */
    @Override
    public String toString() {
        return "Image " + imageFile;
    }

    /**
     * returns the name of the image (contains also the path, if the image file is not contained in the application classpath)
     * @return the name of the image
     */
    String imageName() {
        return imageFile;
    }

    /**
     * @return true if a 2nd image color is supported
     */
    boolean supportsSecondColor() {
        return supportsSecondColor;
    }

    /**
     * Load the image content from image file.
     * @throws IOException on read errors from image file
     */
    abstract void loadImage() throws IOException;

    /**
     * converts the image into a byte array
     * @return the byte array with the image data
     */
    abstract byte[][] buildImage();

    /**
     * converts the 2nd color map of the image into a byte array
     * @return the byte array with the image data
     */
    abstract byte[][] buildSecondColorImage();

    /* return IMAGE_WIDTH */
    int imageWidth() {
        return imageWidth;
    }

    /* return IMAGE_HEIGHT */
    int imageHeight() {
        return imageHeight;
    }

    /* return BYTES_PER_LINE */
    int bytesPerLine() {
        return bytesPerImageLine;
    }

    /**
     * @return number of unused bits in the last byte of a print line
     */
    int unusedBits() {
        // E.g. width 13 leaves 3 unused bits in the last byte; widths divisible by 8 leave none.
        if(imageWidth % 8 > 0) {
            return 8 - (imageWidth % 8);
        }
        return 0;
    }

    /**
     * determines the brightness value for a color
     * @param red red color value
     * @param green green color value
     * @param blue blue color value
     * @param min min value of red, green and blue
     * @param max max value of red, green and blue
     * @return the brightness value (from 0 to 255)
     */
    static int determineBrightness(final int red,
                                   final int green,
                                   final int blue,
                                   final int min,
                                   final int max) {
        // HSL lightness: the mean of the highest and the lowest RGB value
        return (max + min) / 2;
    }

    /**
     * determines the hue (color angle) of a color
     * @param red red color value
     * @param green green color value
     * @param blue blue color value
     * @param min min value of red, green and blue
     * @param max max value of red, green and blue
     * @return the hue (from 0 to 360 or -1 for undefined)
     */
    static int determineColorAngle(final int red,
                                   final int green,
                                   final int blue,
                                   final int min,
                                   final int max) {
        final int hue;
        // Gray pixels have no hue and return -1, which the readers never match as a second color.
        if(min == max) {
            // non colored with red = green = blue
            return -1;
        }
        else if(red == max) {
            // Red is highest: results lie between -60 and 60, e.g. (255, 0, 128) gives -30.
            hue = (int)(60.0F * (green - blue) / (red - min));
        }
        else if(green == max) {
            // Green is highest: results lie between 60 and 180, e.g. (0, 255, 0) gives 120.
            hue = (int)(60 * (2 + ((blue - red) / ((float)(green - min)))));
        }
        else {
            // Blue is highest: results lie between 180 and 300.
            hue = (int)(60 * (4 + ((red - green) / ((float)(blue - min)))));
        }
        // The int cast truncates toward zero. Negative values wrap to the upper end of the wheel,
        // e.g. -30 becomes 330.
        if(hue < 0) {
            return (hue + 360);
        }
        else {
            return hue;
        }
    }

}
