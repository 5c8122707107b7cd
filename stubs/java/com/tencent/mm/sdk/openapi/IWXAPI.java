/*
 * Stand-in: replaces IWXAPI of the WeChat SDK (com.tencent.mm.sdk), a billing and sign-in
 * service. The stand-in made by WXAPIFactory never pays.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
