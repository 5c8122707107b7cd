/*
 * Stand-in: replaces BaseReq of the WeChat SDK (com.tencent.mm.sdk), a billing and sign-in
 * service: the base of the requests IWXAPI.sendReq takes.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
