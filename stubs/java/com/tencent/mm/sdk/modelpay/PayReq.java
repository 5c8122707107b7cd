/*
 * Stand-in: replaces PayReq of the WeChat SDK (com.tencent.mm.sdk), a billing and sign-in
 * service: the payment request PayActivity fills; the stand-in never pays it.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
