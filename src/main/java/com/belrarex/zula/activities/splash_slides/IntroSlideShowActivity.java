/*
 * Shows a five-page intro as two stacked ViewPagers, foreground slides on top and background
 * images below, kept on the same page. Each pager's page-change listener moves the other pager to
 * the selected position. The left and right buttons step only the bottom pager, and the top pager
 * follows through that listener. The get-started button sets RESULT_OK, fades the whole container
 * out and then finishes.
 */
package com.belrarex.zula.activities.splash_slides;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.belrarex.zula.R;

public class IntroSlideShowActivity extends Activity {

    private ViewPager top;
    private ViewPager bottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_slides);

        top    = (ViewPager) findViewById(R.id.topPager   );
        bottom = (ViewPager) findViewById(R.id.bottomPager);

        top.setAdapter(new SlideShowAdapter(this,
                R.drawable.intro_slide_01,
                R.drawable.intro_slide_02,
                R.drawable.intro_slide_03,
                R.drawable.intro_slide_04,
                R.drawable.intro_slide_05));

        bottom.setAdapter(new SlideShowAdapter(this,
                R.drawable.intro_slide_bg_01,
                R.drawable.intro_slide_bg_02,
                R.drawable.intro_slide_bg_03,
                R.drawable.intro_slide_bg_04,
                R.drawable.intro_slide_bg_05));

        // Each listener checks the other pager's current item before moving it, so a change made
        // by one listener does not cause a second setCurrentItem back and the pair does not loop.
        top.setOnPageChangeListener(new OnTopPageChange());
        bottom.setOnPageChangeListener(new OnBottomPageChange());
    }

    /**
     * Steps the bottom pager back one page; on page 0 the target becomes -1, which ViewPager
     * clamps to 0, so nothing moves.
     */
    public void onLeft(View v) {
        moveToPrevious(bottom);
    }

    /**
     * Likewise, on the last page (index 4) the target 5 is clamped back to 4.
     */
    public void onRight(View v) {
        moveToNext(bottom);
    }

    public void onGetStarted(View v) {

        // The result is set before the animation starts, so it is already in place when finish
        // runs after the fade.
        setResult(RESULT_OK);

        // create a fade out animation
        AlphaAnimation fadeOut = new AlphaAnimation( 1.0f, 0.0f );
        fadeOut.setInterpolator(      new AccelerateInterpolator()    );
        // Fill-after keeps the container at zero alpha once the 100 ms fade ends, so it stays
        // hidden during the 50 ms wait before finish.
        fadeOut.setFillAfter(true);
        fadeOut.setDuration( 100 );
        fadeOut.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                 }, 50);
            }
        } );

        // start animation
        findViewById( R.id.introSlidesActivityContainer ).startAnimation(fadeOut);
    }

    private void moveToNext(ViewPager vp) {
        vp.setCurrentItem(vp.getCurrentItem() + 1);
    }

    private void moveToPrevious(ViewPager vp) {
        vp.setCurrentItem(vp.getCurrentItem() - 1);
    }

    private class OnBottomPageChange implements ViewPager.OnPageChangeListener {

        @Override public void onPageSelected(int position) {
            if(top.getCurrentItem() != position)
                top.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    private class OnTopPageChange implements ViewPager.OnPageChangeListener {

        @Override public void onPageSelected(int position) {
            if(bottom.getCurrentItem() != position)
                bottom.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}
