/*
 * Shows the points screen by inflating its layout through baseSetContentView and setting the
 * title.
 */
package com.example.ttouch.pumi.ui;

import android.os.Bundle;

import com.example.ttouch.pumi.R;

public class IntegralActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_integral);
		setActivityTitle("我的积分");
	}
}
