/*
 * Stand-in: replaces SDKInitializer of the Baidu map SDK (com.baidu.mapapi). Does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
