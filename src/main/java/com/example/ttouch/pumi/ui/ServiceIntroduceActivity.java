/*
 * Shows a fixed screen: BaseActivity's frame is filled with the activity_service_introduce layout
 * and titled 服务介绍, with no other logic.
 */
package com.example.ttouch.pumi.ui;

import android.os.Bundle;

import com.example.ttouch.pumi.R;

//服务介绍
public class ServiceIntroduceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_service_introduce);
		setActivityTitle("服务介绍");
	}
}
