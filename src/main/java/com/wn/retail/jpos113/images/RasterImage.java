/*
 * Holds a one-bit raster image as rows of bytes, eight dots per byte with the most significant bit
 * leftmost, backed by an ImageReader that either loads a file or byte array through
 * ImageReaderFactory or is a DummyImageReader holding blank or resized data. Resizing draws the
 * dots white on a black grayscale BufferedImage, scales it smoothly and turns it back into bits
 * with a brightness threshold. Callers can read the main and second color planes either in the
 * stored row-major layout or converted to three other bit orders. Every public method reads width,
 * height and data through the single imageReader field.
 */
package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class RasterImage {

    private static final WNLogger DUMMY_LOGGER = WNLibLoggerFactory.getLogger("DummyLogger");
    /**
     * Compared with the 24-bit RGB value, so for a gray pixel with equal channels, 0xA0A0A0 is
     * above the threshold and becomes a dot, while 0x9F9F9F stays clear.
     */
    private static final int GRAY_TO_BLACK_THRESHOLD = 0xA00000;
    private final ImageReader imageReader;

    
    public RasterImage(String filename, int secondaryColor) throws IOException, IllegalArgumentException {
        imageReader = ImageReaderFactory.createColorImageReaderFor(filename, DUMMY_LOGGER, secondaryColor, 25);
        // A null reader, meaning the factory found no matching format, is reported as
        // IllegalArgumentException before any loading.
        loadImage(imageReader);
    }

    public RasterImage(String filename) throws IOException, IllegalArgumentException {
        imageReader = ImageReaderFactory.createImageReaderFor(filename, DUMMY_LOGGER);
        loadImage(imageReader);
    }

    
    public RasterImage(byte[] data, int datatype, int secondaryColor) throws IOException, IllegalArgumentException {
        imageReader = ImageReaderFactory.createColorImageReaderFor(data, datatype, DUMMY_LOGGER, secondaryColor, 25);
        loadImage(imageReader);
    }

    
    public RasterImage(byte[] data, int datatype) throws IOException, IllegalArgumentException {
        imageReader = ImageReaderFactory.createImageReaderFor(data, datatype, DUMMY_LOGGER);
        loadImage(imageReader);
    }

    
    /**
     * Blank image: no array exists yet; DummyImageReader allocates an all-clear one on first
     * access.
     */
    public RasterImage(int width, int height) throws IllegalArgumentException {
        validateWidth(width);
        validateHeight(height);
        imageReader = new DummyImageReader(width, height);
    }

    
    /**
     * Each plane is rendered, scaled and thresholded on its own; the second plane is resized only
     * when the source returns one.
     */
    private RasterImage(int width, int height, RasterImage rasterImage) throws IllegalArgumentException {
        validateWidth(width);
        validateHeight(height);
        
        BufferedImage bufferedImage = arrayToBufferedImage(rasterImage.getData(), rasterImage.width(), rasterImage.height());
        byte[][] resizedData = resizeDataArray(bufferedImage, width, height);
        
        byte[][] secondColorData = rasterImage.getSecondColorData();
        byte[][] resizedSecondColorData = (secondColorData == null) ? null
                : resizeDataArray(arrayToBufferedImage(secondColorData, rasterImage.width(), rasterImage.height()), width, height);
        
        imageReader = new DummyImageReader(width, height, resizedData, resizedSecondColorData);
    }

    
    public int width() {
        return imageReader.imageWidth;
    }

    
    public int height() {
        return imageReader.imageHeight;
    }

    
    /**
     * Sets the bit in the array buildImage returns, so the change lasts only when the reader hands
     * back its stored array, as DummyImageReader does.
     */
    public void paintDot(final int x, final int y) throws IllegalArgumentException {
        validatePosition(x, y);
        paintDot(x, y, imageReader.buildImage());
    }

    
    public byte[][] getData() {
        return imageReader.buildImage();
    }

    
    public byte[][] getData(final ByteAlignment byteAlignment) {
        return convert(getData(), imageReader.imageWidth, imageReader.imageHeight, byteAlignment);
    }

    
    public byte[][] getSecondColorData() {
        return imageReader.buildSecondColorImage();
    }

    
    public byte[][] getSecondColorData(ByteAlignment byteAlignment) {
        final byte[][] secondColorData = getSecondColorData();
        return (secondColorData == null) ? null : convert(secondColorData, imageReader.imageWidth, imageReader.imageHeight, byteAlignment);
    }

    
    /**
     * Height is scaled by integer division and kept at least 1: a 200x50 image resized to width
     * 100 gives 100*50/200 = 25, and a 300x1 image resized to width 100 gives 0, raised to 1.
     */
    public RasterImage resizeProportionally(int resultingWidth) throws IllegalArgumentException {
        validateWidth(resultingWidth);
        
        int resultingHeight = (resultingWidth * imageReader.imageHeight / imageReader.imageWidth);
        resultingHeight = (resultingHeight < 1) ? 1 : resultingHeight;
        return new RasterImage(resultingWidth, resultingHeight, this);
    }

    
    public RasterImage resizeUnproportionally(int newWidth, int newHeight) throws IllegalArgumentException {
        validateWidth(newWidth);
        validateHeight(newHeight);
        return new RasterImage(newWidth, newHeight, this);
    }

    private final static void validateWidth(final int width) throws IllegalArgumentException {
        if (width < 1) {
            throw new IllegalArgumentException("width must not be < 1");
        }
    }

    private final static void validateHeight(final int height) throws IllegalArgumentException {
        if (height < 1) {
            throw new IllegalArgumentException("height must not be < 1");
        }
    }

    /**
     * Valid positions are 0 <= x < width and 0 <= y < height.
     */
    private final void validatePosition(final int x, final int y) throws IllegalArgumentException {

        if ((x < 0) || (x >= imageReader.imageWidth)) {
            throw new IllegalArgumentException("offset x=" + x + " out of range");
        }
        if ((y < 0) || (y >= imageReader.imageHeight)) {
            throw new IllegalArgumentException("offset y=" + y + " not in range");
        }
    }

    private final static byte[][] resizeDataArray(BufferedImage bufferedImage, int newWidth, int newHeight)
            throws IllegalArgumentException {
        return bufferedImageToArray(resizedBufferedImage(newWidth, newHeight, bufferedImage));
    }

    /**
     * An IOException from the reader passes through unchanged; any other exception is wrapped as
     * IllegalArgumentException with the original as cause.
     */
    private final static void loadImage(ImageReader imageReader) throws IOException, IllegalArgumentException {
        if (imageReader == null) {
            throw new IllegalArgumentException("load image failed due to unsupported file format");
        }
        try {
            imageReader.loadImage();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("load image failed due to " + e.getMessage(), e);
        }
    }

    /**
     * Painted dots become opaque white (-1); all other pixels keep the black a new gray image
     * starts with.
     */
    private static BufferedImage arrayToBufferedImage(byte[][] data, int width, int height) {
        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int column = 0; column < width; column++) {
            for (int row = 0; row < height; row++) {
                if (isDotPainted(column, row, data)) {
                    result.setRGB(column, row, -1);
                }
            }
        }
        return result;
    }

    /**
     * Dot x sits in byte x / 8 at bit 7 - x % 8; for x = 10 that is byte 1 with mask 0x20.
     */
    private static boolean isDotPainted(final int x, final int y, final byte[][] data) throws IllegalArgumentException {
        return (data[y][x / 8] & (1 << (7 - (x % 8)))) > 0;
    }

    /**
     * SCALE_SMOOTH averages neighboring pixels, so scaled dots can come out as grays that the
     * threshold later decides on.
     */
    private static BufferedImage resizedBufferedImage(int newWidth, int newHeight, BufferedImage originalImage) {
        final BufferedImage scaledBufferedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_BYTE_GRAY);
        final Graphics g = scaledBufferedImage.getGraphics();
        g.drawImage(originalImage.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH), 0, 0, null);
        return scaledBufferedImage;
    }

    private static byte[][] bufferedImageToArray(final BufferedImage image) {
        // Each row is rounded up to whole bytes, so a width of 10 needs (10 + 7) / 8 = 2 bytes and
        // the last 6 bits stay clear.
        final byte[][] retData = new byte[image.getHeight()][(image.getWidth() + 7) / 8];

        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The mask drops the alpha byte so only the color value is compared with the
                // threshold.
                if (((0xFFFFFF) & image.getRGB(x, y)) > GRAY_TO_BLACK_THRESHOLD) {
                    paintDot(x, y, retData);
                }
            }
        }
        return retData;
    }

    private static void paintDot(final int x, final int y, final byte[][] data) {
        data[y][x / 8] |= 1 << (7 - (x % 8));
    }

    /**
     * HORIZONTAL_MSB_LEFT returns the given array itself, with no copy.
     */
    private static byte[][] convert(final byte[][] data, final int width, final int height, final ByteAlignment byteAlignment) {
        if (byteAlignment == ByteAlignment.HORIZONTAL_MSB_LEFT) {
            return data;
        } else if (byteAlignment == ByteAlignment.HORIZONTAL_LSB_LEFT) {
            return flipped(data);
        } else {
            // Any other alignment stores vertical bands of 8 rows, one byte per column, so a
            // height of 10 gives 2 bands. A dot at row 10, column 3 goes to retData[1][3], bit
            // 1<<5 for VERTICAL_MSB_TOP and bit 1<<2 otherwise.
            final byte[][] retData = new byte[(height + 7) / 8][width];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    if (isDotPainted(column, row, data)) {
                        if (byteAlignment == ByteAlignment.VERTICAL_MSB_TOP) {
                            retData[row / 8][column] |= 1 << (7 - (row % 8));
                        } else {
                            retData[row / 8][column] |= 1 << (row % 8);
                        }
                    }
                }
            }
            return retData;
        }
    }

    /**
     * Expects at least one row, with every row as long as the first.
     */
    private static byte[][] flipped(byte[][] data) {
        final byte[][] retData = new byte[data.length][data[0].length];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                retData[i][j] = flip(data[i][j]);
            }
        }
        return retData;
    }

    /**
     * Reverses the bit order, e.g. 0x01 becomes 0x80 and 0xC0 becomes 0x03; masking each bit first
     * keeps the sign extension of negative bytes out of the result.
     */
    private static byte flip(byte b) {
        return (byte) ((b & 1) << 7 
                | (b & 2) << 5 
                | (b & 4) << 3 
                | (b & 8) << 1 
                | (b & 16) >> 1 
                | (b & 32) >> 3 
                | (b & 64) >> 5 
                | (b & 128) >> 7);
    }
    
    /**
     * Reader for images made in memory: it sets the width and height fields directly and allocates
     * each plane once, when first asked, then keeps returning that same array.
     */
    private class DummyImageReader extends ImageReader {

        private byte[][] data = null;
        private byte[][] secondColorData = null;

        private DummyImageReader(int width, int height, byte[][] data, byte[][] secondColorData) {
            super("filename", DUMMY_LOGGER);
            this.imageWidth = width;
            this.imageHeight = height;
            this.data = data;
            this.secondColorData = secondColorData;
        }

        private DummyImageReader(int width, int height) {
            this(width, height, null, null);
        }

        /**
         * Nothing to load; data is supplied by the constructor or created on demand.
         */
        void loadImage() throws IOException {
        }

        byte[][] buildImage() {
            if (data == null) {
                data = createDataArray();
            }
            return data;
        }

        byte[][] buildSecondColorImage() {
            if (secondColorData == null) {
                secondColorData = createDataArray();
            }
            return secondColorData;
        }

        private byte[][] createDataArray() {
            return new byte[imageHeight][(imageWidth + 7) / 8];
        }
    }

}
