/*
 * Starts or stops the loading_animation frame animation on an ImageView. Each method first sets
 * that resource on the view, then casts the view's current drawable to AnimationDrawable.
 */
package com.belrarex.zula.utils.ui_utils;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.belrarex.zula.R;

public class ImageViewUtils {

    /**
     * Any failure, including a drawable that is not an AnimationDrawable, is swallowed.
     */
    public static void startHourglassAnimation(ImageView hourglassImageView) {
        try {
            hourglassImageView.setImageResource(R.drawable.loading_animation);
            AnimationDrawable gyroAnimation = (AnimationDrawable) (hourglassImageView.getDrawable());
            if (gyroAnimation != null) gyroAnimation.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * As in the start method, any exception, such as a failed cast, is swallowed, so a call on an
     * unsuitable view has no effect.
     */
    public static void stopHourglassAnimation(ImageView hourglassImageView) {
        try {
            hourglassImageView.setImageResource(R.drawable.loading_animation);
            AnimationDrawable gyroAnimation = (AnimationDrawable) (hourglassImageView.getDrawable());
            if (gyroAnimation != null) gyroAnimation.stop();
        } catch (Exception ignored) {
        }
    }

}
