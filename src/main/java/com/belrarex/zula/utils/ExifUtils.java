/*
 * Reads an image file's EXIF orientation tag and turns it into a rotation angle in degrees; the
 * constructor opens the file once, and getOrientationAngle reads from that handle.
 */
package com.belrarex.zula.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * utilities for Exif decoders
 */
public class ExifUtils {

    /**
     * Stays null when the file cannot be read, so every later angle query returns 0.
     */
    private ExifInterface exifInterface;

    public ExifUtils(String imageFilePath) {
        try {
            exifInterface = new ExifInterface(imageFilePath);
        } catch (IOException e) {
        }
    }

    /**
     * Get the angle of the image
     * @return angle in degrees
     */
    public float getOrientationAngle() {
        float angleDegrees = 0;
        if (exifInterface == null) {
            return angleDegrees;
        } else {
            // A missing tag defaults to ORIENTATION_NORMAL; flipped or transposed values also fall
            // through to 0, while, for example, ORIENTATION_ROTATE_270 gives 270.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                angleDegrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                angleDegrees = 270;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                angleDegrees = 180;
            return angleDegrees;
        }
    }
}
