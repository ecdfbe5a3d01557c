package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

/**
 * Factory to create an {@link ImageReader} instances for an image.
 */
public class ImageReaderFactory {

    public static final String SVN_REVISION = "$Revision: 14634 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2014-01-31 11:44:02#$";

    /**
     * Returns ImageLoader object for given file type.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     * @return an instance of ImageLoader according to type of given image file
     */
    static ImageReader createImageReaderFor(final String imageFile,
                                            final WNLogger logger) {
        // get the file extension
        final String fileExtension = imageFile.substring(imageFile.lastIndexOf('.') + 1);
        // The extension is the text after the last '.'; a name without a dot uses the whole name.
        // The comparison ignores case, so "logo.BMP" matches. A null name throws
        // NullPointerException.
        if(fileExtension.toLowerCase().compareTo("bmp") == 0) {
            return new BMPImageReader(imageFile, logger);
        }
        else if(fileExtension.toLowerCase().compareTo("gif") == 0) {
            // GIF, JPEG and PNG are all decoded by RGBImageReader through the AWT toolkit.
            return new RGBImageReader(imageFile, logger);
        }
        else if((fileExtension.toLowerCase().compareTo("jpg") == 0) || (fileExtension.toLowerCase().compareTo("jpeg") == 0)) {
            return new RGBImageReader(imageFile, logger);
        }
        else if(fileExtension.toLowerCase().compareTo("png") == 0) {
            return new RGBImageReader(imageFile, logger);
        }
        // Any other extension yields null, so callers must check the result.
        return null;
    }

    /**
     * Returns ImageLoader object for given file type.
     * @param imageData image data
     * @param datatype type of image data (1 = BMP, 2 and 3 are read as RGB images)
     * @param logger logger to use
     * @return an instance of ImageLoader according to type of given image file
     */
    static ImageReader createImageReaderFor(final byte[] imageData,
                                            final int datatype,
                                            final WNLogger logger) {
        // 1 selects the BMP reader; 2 and 3 both use the AWT-based RGB reader.
        if(datatype == 1) {
            return new BMPImageReader(imageData, logger);
        }
        else if(datatype == 3) {
            return new RGBImageReader(imageData, logger);
        }
        else  if(datatype == 2) {
            return new RGBImageReader(imageData, logger);
        }
        else {
            // Every other datatype yields null.
            return null;
       }
    }

    /**
     * Returns ImageLoader object for given file type to get a red overlay from image.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     * @return an instance of ImageLoader according to type of given image file
     */
    static ImageReader createRedComplementedImageReaderFor(final String imageFile,
                                                                    final WNLogger logger) {
        // get the file extension
        final String fileExtension = imageFile.substring(imageFile.lastIndexOf('.') + 1);
        // Red overlay: hue 0 with variance 25 marks mid-brightness pixels with hue 0 to 24 or 336
        // to 359 as red.
        if(fileExtension.toLowerCase().compareTo("bmp") == 0) {
            return new BMPImageReader(imageFile, logger, ImageReader.HUE_RED, ImageReader.HUE_DEFAULT_VARIANCE);
        }
        else if(fileExtension.toLowerCase().compareTo("gif") == 0) {
            return new RGBImageReader(imageFile, logger, ImageReader.HUE_RED, ImageReader.HUE_DEFAULT_VARIANCE);
        }
        else if((fileExtension.toLowerCase().compareTo("jpg") == 0) || (fileExtension.toLowerCase().compareTo("jpeg") == 0)) {
            return new RGBImageReader(imageFile, logger, ImageReader.HUE_RED, ImageReader.HUE_DEFAULT_VARIANCE);
        }
        else if(fileExtension.toLowerCase().compareTo("png") == 0) {
            return new RGBImageReader(imageFile, logger, ImageReader.HUE_RED, ImageReader.HUE_DEFAULT_VARIANCE);
        }
        // Unknown extensions yield null, as in createImageReaderFor.
        return null;
    }

    /**
     * Returns ImageLoader object for given file type.
     * @param imageFile name of image file (contains also the path, if the image file is not contained in the application classpath)
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     * @return an instance of ImageLoader according to type of given image file
     */
    static ImageReader createColorImageReaderFor(final String imageFile,
                                                 final WNLogger logger,
                                                 final int color,
                                                 final int variance) {
        // get the file extension
        final String fileExtension = imageFile.substring(imageFile.lastIndexOf('.') + 1);
        // Color and variance are passed on unchecked; any other extension yields null.
        if(fileExtension.toLowerCase().compareTo("bmp") == 0) {
            return new BMPImageReader(imageFile, logger, color, variance);
        }
        else if(fileExtension.toLowerCase().compareTo("gif") == 0) {
            return new RGBImageReader(imageFile, logger, color, variance);
        }
        else if((fileExtension.toLowerCase().compareTo("jpg") == 0) || (fileExtension.toLowerCase().compareTo("jpeg") == 0)) {
            return new RGBImageReader(imageFile, logger, color, variance);
        }
        else if(fileExtension.toLowerCase().compareTo("png") == 0) {
            return new RGBImageReader(imageFile, logger, color, variance);
        }
        return null;
    }

    /**
     * Returns ImageLoader object for given file type.
     * @param imageData image data
     * @param datatype type of image data (1 = BMP, 2 and 3 are read as RGB images)
     * @param logger logger to use
     * @param color hue of color to detect on image data
     * @param variance allowed variance to hue for color detection
     * @return an instance of ImageLoader according to type of given image file
     */
    static ImageReader createColorImageReaderFor(final byte[] imageData,
                                                 final int datatype,
                                                 final WNLogger logger,
                                                 final int color,
                                                 final int variance) {
        // Same datatype mapping as createImageReaderFor, plus second color detection.
        if(datatype == 1) {
            return new BMPImageReader(imageData, logger, color, variance);
        }
        else if(datatype == 3) {
            return new RGBImageReader(imageData, logger, color, variance);
        }
        else  if(datatype == 2) {
            return new RGBImageReader(imageData, logger, color, variance);
        }
        else {
            return null;
       }
    }

}
