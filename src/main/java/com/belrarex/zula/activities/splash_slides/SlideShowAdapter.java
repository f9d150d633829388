/*
 * Pager adapter that shows one full-size image per drawable resource id, one page per id, in the
 * order passed. Each page is an ImageView wrapped in a descriptor object, which the pager keeps as
 * its page key. The bitmap is decoded when the pager creates a page and recycled when the pager
 * destroys it.
 */
package com.belrarex.zula.activities.splash_slides;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class SlideShowAdapter extends PagerAdapter {

    private int[] resources = new int[0];

    private Context context;

    public SlideShowAdapter( Context context, int... resources ) {
        this.context = context;
        this.resources = resources;
    }

    @Override
    public int getCount() {
        return resources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The descriptor returned by instantiateItem is the pager's key, so a view belongs to it
        // only if it is that descriptor's ImageView.
        return ((ViewDescriptor)object).getSlideView() == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewDescriptor v = new ViewDescriptor(resources[position]);
        container.addView(v.getSlideView());
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewDescriptor v = (ViewDescriptor) object;
        container.removeView(v.getSlideView());
        v.discard();
    }


    private class ViewDescriptor {

        /**
         * Held weakly, so discard recycles the bitmap only if it is still reachable; once the
         * reference is cleared, discard does nothing.
         */
        private WeakReference<Bitmap> slideBitmap;
        private ImageView             slideView;

        public ViewDescriptor(int drawableResId) {

            Bitmap b = BitmapFactory.decodeResource(SlideShowAdapter.this.context.getResources(), drawableResId );
            this.slideBitmap = new WeakReference<Bitmap>(b);
            slideView = new ImageView( SlideShowAdapter.this.context );
            // FIT_XY stretches the bitmap to fill the page, ignoring its aspect ratio.
            slideView.setScaleType(ImageView.ScaleType.FIT_XY);
            slideView.setImageBitmap(b);
        }

        public ViewDescriptor discard() {
            Bitmap toRecycle = getSlideBitmap();
            if(toRecycle!=null)
                toRecycle.recycle();
            return this;
        }

        public ImageView getSlideView() {
            return slideView;
        }

        public Bitmap getSlideBitmap() {
            return slideBitmap!=null ? slideBitmap.get() : null;
        }
    }
}
