/*
 * Feeds a FancyCoverFlow with one card per entry in a list of string maps. Each card shows the
 * entry's title text and an image that Universal Image Loader loads from a fixed host plus the
 * entry's img path. A card's view is inflated from a layout once and reused when the widget hands
 * it back, so the sizing applied at inflation carries over to later items.
 */
package com.example.ttouch.pumi.fancyCoverFlow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.utils.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

/**
 * A sample implementation of the FancyCoverFlowAdapter.
 *
 */
public class FancyCoverFlowSampleAdapter extends FancyCoverFlowAdapter {

    // =============================================================================
    // Private members
    // =============================================================================

    private List<HashMap<String, String>> items;
    private ImageLoader imageLoader;
    private Context context;
    private DisplayImageOptions options;

    // =============================================================================
    // Constructor
    // =============================================================================

    public FancyCoverFlowSampleAdapter(Context context) {
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.home_defa)
                .showImageForEmptyUri(R.mipmap.home_defa)
                .showImageOnFail(R.mipmap.home_defa)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

    }

    // =============================================================================
    // Supertype overrides
    // =============================================================================

    public void setItems(List<HashMap<String, String>> items) {
        // Call this before the adapter is attached, because getCount and getItem read this list
        // directly without a null check.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return i;
    }

    @Override
    public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {

        ImageView defaultImageView = null;
        TextView textView = null;
        View view;

        // A recycled view already has its layout params, so only the child lookups are repeated
        // here.
        if (reuseableView != null) {
            view = reuseableView;
            defaultImageView = (ImageView) view.findViewById(R.id.iv_pic);
            textView = (TextView) view.findViewById(R.id.tv_title);
        } else {

            view = View.inflate(context, R.layout.imageview_text, null);
            defaultImageView = (ImageView) view.findViewById(R.id.iv_pic);
            textView = (TextView) view.findViewById(R.id.tv_title);

            int[] size = Tools.ScreenSize(context);

            // Each card is one third of the first value from Tools.ScreenSize wide and 180 dp high
            // after Tools.DPtoPX; for example, a first value of 1080 gives a width of 360.
            view.setLayoutParams(new FancyCoverFlow.LayoutParams(size[0] / 3, Tools.DPtoPX(180, context)));
        }

        HashMap<String, String> map = items.get(i);

        textView.setText(map.get("title"));

        // Tools.formatString is applied to the img value before it is appended to the host prefix,
        // and the loader fills defaultImageView asynchronously.
        imageLoader.displayImage("http://203.0.113.10/" + Tools.formatString(map.get("img")), defaultImageView);

        return view;
    }
}
