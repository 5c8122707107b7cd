/*
 * Feeds the home-page banner pager from a list of maps, and loads each map's "img" value through
 * the ImageLoader singleton. Reporting the list size times 100 as the count lets the user swipe a
 * long way through the repeating images.
 */
package com.example.ttouch.pumi.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.utils.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 首页广告图的适配器，可以无限翻页：第p页显示第p % size张
 */
public class ImageAdapter extends PagerAdapter {

    private Context context;
    private List<HashMap<String, Object>> list;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public ImageAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
        imageLoader = ImageLoader.getInstance();
        // Loading, empty-path and failed loads all show the same placeholder; images are cached
        // both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.home_defa)
                .showImageForEmptyUri(R.mipmap.home_defa)
                .showImageOnFail(R.mipmap.home_defa)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * Replaces the list only; callers must call notifyDataSetChanged for the pager to pick up the
     * new count.
     */
    public void setList(List<HashMap<String, Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        }
        // Example: 3 banners give 300 pages. An empty or null list gives 0, so instantiateItem
        // never runs with a size of 0.
        return list.size() * 100;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so the match is by
        // identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Example: page 7 with 3 banners maps to entry 1.
        HashMap<String, Object> item = list.get(position % list.size());
        imageLoader.displayImage("http://203.0.113.10/" + Tools.formatString(item.get("img")), imageView, options);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
