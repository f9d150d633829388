/*
 * Wraps a view animation loaded from resources so that fly-in modes make the view visible while it
 * animates in, and fade modes set the view to GONE once the animation ends, so it no longer takes
 * layout space. The constructor picks the resource for the mode, sets the duration and fill-after,
 * and attaches a listener that applies these visibility changes. Calling start() then runs the
 * prepared animation on the view.
 */
package com.belrarex.zula.utils.ui_utils.animations;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belrarex.zula.R;

/**
 * Used to animate views either in or out of the screen + doesn't let views remain taking its space
 */
public class AppearAndDisappearAnimations {

    public static final int DURATION = 200;

    public static enum Mode{
        FADE_LEFT, FADE_RIGHT, FLY_IN_FROM_LEFT, FLY_IN_FROM_RIGHT;
        public boolean isAppearAnimation(){
            return this == FLY_IN_FROM_LEFT || this == FLY_IN_FROM_RIGHT;
        }
        public boolean isDisappearAnimation(){
            return this == FADE_LEFT || this == FADE_RIGHT;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Animation animation;
    private View animatedView;

    public AppearAndDisappearAnimations(View animatedView, final Mode mode) {
        this.animatedView = animatedView;
        int animationId = 0;

        switch (mode){
            case FADE_LEFT:
                animationId = R.anim.fade_to_left;
                break;

            case FADE_RIGHT:
                animationId = R.anim.fade_to_right;
                break;

            case FLY_IN_FROM_LEFT:
                animationId = R.anim.fly_from_left;
                break;

            case FLY_IN_FROM_RIGHT:
                animationId = R.anim.fly_from_right;
                break;
        }

        // The view is set visible here, before the animation starts, so that a view that was GONE
        // is laid out and the fly-in can be seen.
        if(mode.isAppearAnimation())
            animatedView.setVisibility(View.VISIBLE);

        animation = AnimationUtils.loadAnimation(animatedView.getContext(), animationId);
        animation.setDuration(DURATION);

        // Fill-after keeps the last frame's transformation applied after the animation ends, so a
        // faded view stays faded until the posted GONE change takes effect.
        animation.setFillAfter(true);

        final Runnable disappearRunnable = new Runnable() {
            @Override
            public void run() {
                disappear(mode, animatedView);
            }
        };

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                appear(mode, animatedView);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                disappear(mode, animatedView);
                handler.removeCallbacks(disappearRunnable);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void appear(Mode mode, View animatedView){
        if(mode.isAppearAnimation())
            animatedView.setVisibility(View.VISIBLE);
    }
    public void disappear(Mode mode, final View animatedView){
        if(mode.isDisappearAnimation()){

            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    animatedView.setVisibility(View.GONE);
                }
            });
        }
    }

    public AppearAndDisappearAnimations start(){
        animatedView.startAnimation(animation);
        return this;
    }
}
