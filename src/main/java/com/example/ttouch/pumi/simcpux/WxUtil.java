/*
 * Holds the WeChat app id as one public static constant.
 */
package com.example.ttouch.pumi.simcpux;

public class WxUtil {
    public static final String appId = "YOUR_WX_APP_ID"; //换成自己的appid
}
