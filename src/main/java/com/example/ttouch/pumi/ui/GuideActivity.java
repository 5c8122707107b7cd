/*
 * Shows the guide layout with a single button that opens MainActivity.
 */
package com.example.ttouch.pumi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.example.ttouch.pumi.MainActivity;
import com.example.ttouch.pumi.R;

//欢迎页（第一次进入时显示）
public class GuideActivity extends Activity {

	private Button btn_experience;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		btn_experience = (Button) findViewById(R.id.btn_experience);
		btn_experience.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				// Finishing removes the guide from the back stack, so pressing Back in
				// MainActivity does not return here.
				finish();
			}
		});
	}
}
