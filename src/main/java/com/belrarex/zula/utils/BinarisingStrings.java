package com.belrarex.zula.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.belrarex.zula.constants.ImageSizes;

import java.io.ByteArrayOutputStream;

/**
 * Binarisation utilities for serialising bitmaps and other binary data into strings
 */

public class BinarisingStrings {

    /**
     * Converting a bitmap to a base64 formatted string (JPEG compressed) - use it for serialising bitmaps
     */
    public static String encodeToBase64(Bitmap bitmap) {
        String ret = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 85 of 100 trades size against detail. JPEG keeps no alpha channel, so
            // transparency does not survive a round trip through decodeBase64.
            bitmap.compress(Bitmap.CompressFormat.JPEG, ImageSizes.JPEG_QUALITY, baos);
            byte[] b = baos.toByteArray();
            ret = encodeToBase64(b);
        }
        return ret;
    }

    /**
     * a common implementation so we do not duplicate the base64 conversion methods...
     */
    public static String encodeToBase64(byte[] b) {
        String ret = null;
        if (b != null) {
            // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline.
            // decodeBase64 reads this back with flags 0, which is the same DEFAULT mode.
            ret = Base64.encodeToString(b, Base64.DEFAULT);
        }
        return ret;
    }

    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

}
