package com.example.ttouch.pumi.utils;

public class HttpUtil {
    /**
     * 接口签名用的key：token = MD5(time + KEY)
     */
    public static final String KEY = "YOUR_HTTP_KEY"; //换成自己的key
}
