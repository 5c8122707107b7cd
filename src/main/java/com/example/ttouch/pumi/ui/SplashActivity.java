/*
 * Startup screen that waits one second, then opens the guide on first launch or the main screen
 * afterwards, and closes itself.
 */
package com.example.ttouch.pumi.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.example.ttouch.pumi.MainActivity;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.newView.GifView;

import java.util.Timer;
import java.util.TimerTask;

//启动页
public class SplashActivity extends Activity{

	private ImageView iv_pic;
	private GifView gif;
	
	public SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		sp = getSharedPreferences("pumi", MODE_PRIVATE);
		editor = sp.edit();
		
		TimerTask task = new TimerTask(){

			@Override
			public void run() {
				jumpNextPage();
			}
		};
		
		timer = new Timer();
		// The task runs once on the Timer thread after 1000 ms; cancelling in onDestroy stops the
		// jump if the page closes first.
		timer.schedule(task, 1000);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	//跳转到下一页面
	private void jumpNextPage(){
		//如果是第一次进入起始页，进入欢迎页，否则进入主页面
		boolean isFirstEntry = sp.getBoolean("isFirstEntry", true);
		// The flag defaults to true, so only the first launch sees the guide; writing false with
		// commit sends later launches straight to the main screen.
		if(isFirstEntry){
			startActivity(new Intent(SplashActivity.this, GuideActivity.class));
			editor.putBoolean("isFirstEntry", false);
			editor.commit();
		}else{
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
		}
		finish();
	}
}
