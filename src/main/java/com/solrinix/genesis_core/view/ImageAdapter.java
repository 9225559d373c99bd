/*
 * Pager adapter with one ImageView page per URL. Each page is created on demand, filled by
 * Utils.DisplayImage, added to the container and returned as the page's key object. The page is
 * removed again when the pager discards it.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.solrinix.genesis_core.control.Utils;

import java.util.ArrayList;
import java.util.List;

/** One page per image URL, each loaded in the background. */
public class ImageAdapter extends PagerAdapter {
    private final Context ctx;
    private final List<String> urls;

    public ImageAdapter(Context ctx, List<String> urls) {
        this.ctx = ctx;
        // A null list becomes an empty one, so getCount returns 0. A non-null list is kept as
        // given, not copied, so changes to it need notifyDataSetChanged.
        this.urls = urls == null ? new ArrayList<>() : urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the ImageView itself as the key, so an identity check is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView img = new ImageView(ctx);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAdjustViewBounds(true);
        // The image is requested before the view is attached. The view fills the whole page and
        // scales the picture to fit.
        Utils.DisplayImage(ctx, urls.get(position), img);
        container.addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return img;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view, so it can be removed directly.
        container.removeView((View) object);
    }
}
