/*
 * Fixed pixel sizes for images and thumbnails, and a JPEG quality value of 85, all held as
 * compile-time constants.
 */
package com.belrarex.zula.constants;

public class ImageSizes {
    public static final int ZULA_IMAGE_HEIGHT = 640;
    public static final int ZULA_IMAGE_WIDTH = 640;

    public static final int FACE_THUMBNAIL_MIN_HEIGHT = 150;
    public static final int FACE_THUMBNAIL_MIN_WIDTH = 150;

    public static final int LARGE_THUMBNAIL_SIZE = 200;
    public static final int MEDIUM_THUMBNAIL_SIZE = 150;

    public static final int JPEG_QUALITY = 85;
}
