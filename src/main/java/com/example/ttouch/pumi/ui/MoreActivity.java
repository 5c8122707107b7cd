/*
 * Menu screen with two rows: rl_question opens ServiceIntroduceActivity and rl_xieyi opens
 * ServiceDealActivity, with this activity as the click listener for both.
 */
package com.example.ttouch.pumi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.example.ttouch.pumi.R;

public class MoreActivity extends BaseActivity {

	private RelativeLayout rl_question;
	private RelativeLayout rl_xieyi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_more);
		setActivityTitle("更多");

		rl_question=(RelativeLayout) findViewById(R.id.rl_question);
		rl_question.setOnClickListener(this);
		rl_xieyi=(RelativeLayout) findViewById(R.id.rl_xieyi);
		rl_xieyi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's onClick runs first, so its own click handling still applies alongside
		// these rows.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_question:
			Intent intent=new Intent(this, ServiceIntroduceActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_xieyi:
			Intent intent2=new Intent(this, ServiceDealActivity.class);
			startActivity(intent2);
			break;

		default:
			break;
		}
	}

}
