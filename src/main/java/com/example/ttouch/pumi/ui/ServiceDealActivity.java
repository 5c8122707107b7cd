/*
 * Shows a fixed screen: BaseActivity's frame is filled with the activity_service_deal layout and
 * titled 服务协议, with no other logic.
 */
package com.example.ttouch.pumi.ui;

import android.os.Bundle;

import com.example.ttouch.pumi.R;

//服务协议
public class ServiceDealActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_service_deal);
		setActivityTitle("服务协议");
	}
}
