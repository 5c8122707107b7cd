/*
 * Handles any broadcast the same way without reading the intent: builds a WeChat API instance with
 * a null app id, then registers the app id on it.
 */
package com.example.ttouch.pumi.simcpux;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 收到广播时向微信注册本应用
 */
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI wxapi = WXAPIFactory.createWXAPI(context, null);
		//向微信注册第三方应用
		wxapi.registerApp("YOUR_WX_REGISTER_APP_ID");
	}
}
