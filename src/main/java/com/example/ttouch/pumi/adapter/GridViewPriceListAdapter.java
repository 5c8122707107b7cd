/*
 * Supplies a product grid with one cell per map in a list of string maps. Each cell shows a
 * picture loaded asynchronously from a fixed server prefix plus the map's "img" value, two name
 * texts and a price. The constructor sets up the shared image loader and its display options once.
 * getView reuses recycled cells through a ViewHolder kept in the view's tag, so inflation and view
 * lookups happen only when no cell is offered. setProductItems swaps the backing list, but the
 * grid redraws only when the caller refreshes it.
 */
package com.example.ttouch.pumi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.utils.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

public class GridViewPriceListAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, String>> productItems;
    private LayoutInflater mLayoutInflater;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list appear
     * after the grid is refreshed.
     */
    public GridViewPriceListAdapter(Context context,List<HashMap<String, String>> productItems) {
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.productItems = productItems;

        imageLoader = ImageLoader.getInstance();
        // The same placeholder image covers loading, an empty URI and a failed load. Results are
        // cached in memory and on disk, and the displayer uses a corner radius of 0.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.home_defa)
                .showImageForEmptyUri(R.mipmap.home_defa)
                .showImageOnFail(R.mipmap.home_defa)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    /**
     * Both fields are declared after the constructor but assigned inside it, and getView relies on
     * both being set.
     */
    private ImageLoader imageLoader ;
    private DisplayImageOptions options;


    public void setProductItems(List<HashMap<String, String>> productItems) {
        this.productItems = productItems;
    }

    @Override
    public int getCount() {
        // Row positions map straight onto list indices, and getItemId returns that same index as
        // the id.
        return productItems.size();
    }

    @Override
    public Object getItem(int position) {
        return productItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // With no recycled cell, the layout is inflated and its four child views are looked up
        // once and cached in a ViewHolder stored as the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.gv_item_price_list, null);
            mViewHolder = new ViewHolder();
            mViewHolder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
            mViewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            mViewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            mViewHolder.tv_name_english = (TextView) convertView.findViewById(R.id.tv_name_english);
            convertView.setTag(mViewHolder);

        } else {
            // A recycled cell reuses its cached views, and every field is set again below, so
            // nothing from its previous position stays visible.
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        final HashMap<String, String> map = productItems.get(position);

        // The URL is the fixed prefix followed by the formatted "img" value. The placeholder shows
        // until the load finishes, and the null listener means no load callbacks.
        imageLoader.displayImage("http://203.0.113.1/"+Tools.formatString(map.get("img")),mViewHolder.iv_pic,options,null);
        mViewHolder.tv_name.setText(map.get("name_cn"));
        mViewHolder.tv_name_english.setText(map.get("name_en"));
        // Prefixing an empty string turns the value into a String before it is shown.
        mViewHolder.tv_price.setText("" + map.get("price"));

        return convertView;
    }


    class ViewHolder {
        ImageView iv_pic;
        TextView tv_price;
        TextView tv_name;
        TextView tv_name_english;
    }
}
