package com.wn.retail.jpos113.images;

/**
 * How the dots of a RasterImage are packed into bytes: in rows of horizontal bytes (most or least
 * significant bit is the leftmost dot) or in bands of vertical bytes (most or least significant bit
 * is the top dot).
 */
public enum ByteAlignment {
    HORIZONTAL_MSB_LEFT,
    HORIZONTAL_LSB_LEFT,
    VERTICAL_MSB_TOP,
    VERTICAL_LSB_TOP
}
