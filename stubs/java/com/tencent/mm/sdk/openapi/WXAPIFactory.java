/*
 * Stand-in: replaces WXAPIFactory of the WeChat SDK (com.tencent.mm.sdk), a billing and
 * sign-in service. WeChat is never installed here: registerApp keeps the id and answers true,
 * sendReq records the request, answers false and pays nothing. Test hooks: registeredAppId,
 * lastReq, and installed (false by default, set only by a test; then sendReq answers true,
 * still paying nothing).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static String registeredAppId;
    public static BaseReq lastReq;
    public static boolean installed = false;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastReq = req;
                return installed;
            }
        };
    }
}
