/*
 * Runs before any activity. It stores the screen size from Tools.ScreenSize (index 0 is the width,
 * index 1 the height) and initializes the ImageLoader singleton with the default configuration.
 */
package com.example.ttouch.pumi.application;

import android.app.Application;

import com.example.ttouch.pumi.utils.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

    /**
     * 屏幕宽高（px）
     */
    public static int screenWidth;
    public static int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        int[] size = Tools.ScreenSize(this);
        screenWidth = size[0];
        screenHeight = size[1];
        // This must happen before any displayImage call, such as the one in ImageAdapter.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
