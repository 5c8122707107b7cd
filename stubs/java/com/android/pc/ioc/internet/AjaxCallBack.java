/*
 * Stand-in: replaces AjaxCallBack of the com.android.pc.ioc (Android IOC) library.
 * The callback FastHttp (stand-in) calls on the main thread; stop() true skips it.
 */
package com.android.pc.ioc.internet;

public interface AjaxCallBack {

    boolean stop();

    void callBack(ResponseEntity status);
}
