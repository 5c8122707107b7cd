/*
 * Static page that shows the service-area layout under its title; clicks are left to the base
 * activity.
 */
package com.example.ttouch.pumi.ui;

import android.os.Bundle;
import android.view.View;

import com.example.ttouch.pumi.R;

public class ServiceAreaActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_delivery);
		setActivityTitle("服务范围");
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
