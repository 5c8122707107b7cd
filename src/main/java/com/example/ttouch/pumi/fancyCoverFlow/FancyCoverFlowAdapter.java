/*
 * getView passes the position, the recycled view and the parent through unchanged. Subclasses
 * still supply getCount, getItem and getItemId from BaseAdapter.
 */
package com.example.ttouch.pumi.fancyCoverFlow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * FancyCoverFlow的适配器，子类在getCoverFlowItem中返回每一项
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public View getView(int i, View reuseableView, ViewGroup viewGroup) {
        return getCoverFlowItem(i, reuseableView, viewGroup);
    }

    public abstract View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup);
}
