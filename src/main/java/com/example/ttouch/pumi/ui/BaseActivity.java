/*
 * Base activity that hides the title bar, opens the pumi shared preferences, and sets up
 * image-loading options and a progress dialog. It also exposes a handler that subclasses message
 * with SHOW_DIALOG or CLOSE_DIALOG around network calls. Subclasses call super.onCreate first,
 * because the preferences, editor and dialog exist only after it. They then read sp for values
 * such as authToken, which saveLogin writes.
 */
package com.example.ttouch.pumi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.dialog.ShowProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * activity基类
 * 
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	public static final int SHOW_DIALOG = 0;
	public static final int CLOSE_DIALOG = 1;

	public SharedPreferences sp;
	public SharedPreferences.Editor edit;
	public DisplayImageOptions options;
	public ImageLoader imageLoader;

	private TextView tv_act_title;
	private ImageView iv_back;
	private ShowProgressDialog dialog;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the activity, normally the main thread. dialog is null until initViews runs, so messages
	 * must be sent only after onCreate. A show or close request is skipped when the dialog is
	 * already in that state, so repeated messages do no harm.
	 */
	public Handler ac_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if (!dialog.isShowing()) {
					dialog.show();
				}
				break;
			case CLOSE_DIALOG:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_base);
		imageLoader = ImageLoader.getInstance();
		sp = getSharedPreferences("pumi", MODE_PRIVATE);
		edit=sp.edit();

		// The same placeholder image is shown while loading, for an empty URI, and on failure; a
		// corner radius of 0 keeps square corners.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.mipmap.home_defa)
				.showImageForEmptyUri(R.mipmap.home_defa)
				.showImageOnFail(R.mipmap.home_defa).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();

		initViews();

	}

	private void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_act_title = (TextView) findViewById(R.id.tv_act_title);

		dialog = new ShowProgressDialog(BaseActivity.this,
				R.style.progress_dialog, "正在加载");
	}

	/**
	 * Inflates the layout into the base layout's content LinearLayout, below the base title bar;
	 * this works only while activity_base is still the content view.
	 */
	public void baseSetContentView(int resId) {
		LinearLayout llContent = (LinearLayout) findViewById(R.id.content);
		LayoutInflater inflaterItem = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutItem = inflaterItem.inflate(resId, null);
		llContent.addView(layoutItem);
	}

	public void setActivityTitle(String title) {
		tv_act_title.setText(title);
	}

	public void setIv_backInVisiable() {
		iv_back.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * 用户保存登录信息
	 * @param isLogin
	 * @param uid
	 * @param money
	 * @param mobile
	 * @param authToken
	 */
	public void saveLogin(boolean isLogin,String uid, String money, String mobile, String authToken){
		edit.putBoolean("isLogin", isLogin);
		edit.putString("mobile", mobile);
		edit.putString("money", money);
		edit.putString("uid", uid);
		edit.putString("authToken", authToken);	
			// commit writes synchronously and returns only after the preferences are stored.
			edit.commit();		
	}
}
