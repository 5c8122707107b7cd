/*
 * A Gallery subclass that adds no behavior. Both constructors pass straight to Gallery, and the
 * nested LayoutParams only exposes Gallery's width and height params under this type.
 */
package com.example.ttouch.pumi.fancyCoverFlow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 首页的横向滑动图片列表
 */
public class FancyCoverFlow extends Gallery {

    public FancyCoverFlow(Context context) {
        super(context);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int w, int h) {
            super(w, h);
        }
    }
}
