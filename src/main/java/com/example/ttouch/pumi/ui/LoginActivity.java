/*
 * Logs a user in by mobile number and SMS code. Clicking btn_code validates the number and calls
 * sendCode, and only a status "1" reply starts a 60-second countdown. A Timer drives that
 * countdown, and its ticks reach the UI through mHandler. btn_login validates number and code and
 * calls login, which on success stores uid, money, mobile and authToken via saveLogin and opens
 * MainActivity. The agreement icon toggles whether btn_login is enabled, and touches outside a
 * focused EditText hide the keyboard.
 */
package com.example.ttouch.pumi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.MainActivity;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity {
	private Context mContext;
	private Button btn_code;
	private EditText et_tel, et_code;
	private String mobile,code;
	private Timer tm;
	private TimerTask tk;

	/**
	 * Seconds left in the resend countdown; decremented by the timer task and reset to 60 when it
	 * runs out.
	 */
	private int count = 60;
	private Button btn_login;
	private TextView tv_newUser;
	/**
	 * Set from the intent; when true, backing out opens MainActivity instead of only closing.
	 */
	private boolean isLogout;
	private ImageView iv_xieyi;
	private TextView tv_xieyi;
	/**
	 * Starts true to match an enabled login button; checkAgreeDeal flips it.
	 */
	private boolean isAgreeDeal = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_login);
		setActivityTitle("登录");
		mContext = this;

		isLogout = getIntent().getBooleanExtra("isLogout", false);

		initView();

	}

	private void initView() {

		btn_code = (Button) findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_code = (EditText) findViewById(R.id.et_code);
		iv_xieyi=(ImageView) findViewById(R.id.iv_xieyi);
		iv_xieyi.setOnClickListener(this);
		tv_xieyi=(TextView) findViewById(R.id.tv_xieyi);
		tv_xieyi.setOnClickListener(this);
		tv_newUser=(TextView) findViewById(R.id.tv_newUser);
		tv_newUser.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			if (isLogout) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				finish();
			}

			break;
		case R.id.btn_code:
			mobile = et_tel.getText().toString();
			// Checks run in order, empty number then format, so only a number that passes both
			// triggers a code request.
			if (Tools.isNull(mobile)) {
				Tools.MyToast(mContext, "手机号码不能为空");
			} else if (!Tools.isMobileNO(mobile)) {
				Tools.MyToast(mContext, "手机号码格式错误");
			} else {
				sendCode(mobile);
			}
			break;
		case R.id.btn_login:
			mobile = et_tel.getText().toString();
			// The code is trimmed before its empty check; the number is used as typed.
			code= et_code.getText().toString().trim();
			if (Tools.isNull(mobile)) {
				Tools.MyToast(mContext, "手机号码不能为空");
			} else if (!Tools.isMobileNO(mobile)) {
				Tools.MyToast(mContext, "手机号码格式错误");
			} else {
				if (Tools.isNull(code)) {
					Tools.MyToast(mContext, "验证码不能为空");
				} else {
					login(mobile,code);
				}
			}
			break;
		case R.id.iv_xieyi:
			checkAgreeDeal();
			break;
		case R.id.tv_xieyi:
			startActivity(new Intent(this, ServiceDealActivity.class));
			break;
		case R.id.tv_newUser:
			startActivityForResult(new Intent(this, RegisterActivity.class), 0);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void checkAgreeDeal() {
		// Each call flips the agreement state, swapping the icon and either enabling btn_login or
		// greying it out, so login works only while agreed.
		if(!isAgreeDeal){
			iv_xieyi.setImageResource(R.mipmap.xieyi_sel_1x);
			btn_login.setBackgroundResource(R.drawable.shape_round_button);
			btn_login.setEnabled(true);
			isAgreeDeal=true;
		}else{
			iv_xieyi.setImageResource(R.mipmap.xieyi_def_1x);
			btn_login.setBackgroundResource(R.drawable.shape_round_button_gray);
			btn_login.setEnabled(false);
			isAgreeDeal=false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RegisterActivity is started for a result here, so any OK result is taken as its
		// mobile extra and prefilled into the number field.
		if (resultCode == RESULT_OK) {
			mobile = data.getStringExtra("mobile");
			et_tel.setText(mobile);
		}
	}

	private void login(String mobile, String code) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController mDataController = new BaseGetDataController(mContext,new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity mResult) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String result = mResult.getContentAsString();
				HashMap<String, Object> map = JsonUtil.parseJsonFinal(result);

				String status = Tools.formatString(map.get("status"));
				if (status.equals("1")) {
					Toast.makeText(LoginActivity.this,Tools.formatString(map.get("msg")),Toast.LENGTH_SHORT).show();
					HashMap<String, Object> dataMap = (HashMap<String, Object>) map
							.get("data");
					// authToken is read from the top level of the reply, while money and uid come
					// from its data object.
					String authToken = Tools.formatString(map.get("authToken"));
					String money = Tools.formatString(dataMap.get("money"));
					String uid = Tools.formatString(dataMap.get("uid"));
					saveLogin(true, uid, money, mobile,authToken);
					// Both branches open MainActivity and finish.
					if (isLogout) {
						startActivity(new Intent(LoginActivity.this,
								MainActivity.class));
						finish();
					} else {
						startActivity(new Intent(LoginActivity.this,
								MainActivity.class));
						finish();
					}
				} else {
					Toast.makeText(LoginActivity.this,Tools.formatString(map.get("msg")),Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onGetDataFailed(ResponseEntity mResult) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT)
						.show();
			}
		});

		String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("mobile", mobile);
		params.put("code", code);
		// token is the MD5 of the ten-digit seconds timestamp followed by HttpUtil.KEY; time
		// carries the same timestamp.
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		mDataController.getData("http://203.0.113.10/index.php/ApiUser/Login",params);
	}

	private void sendCode(String mobile) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController mDataController = new BaseGetDataController(mContext,new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity mResult) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String result = mResult.getContentAsString();
				HashMap<String, Object> map = JsonUtil.parseJsonFinal(result);
				String status = Tools.formatString(map.get("status"));
				if (status.equals("1")) {
					// The countdown starts only after the server accepts the request, so a failed
					// send leaves btn_code usable.
					startCount();
					Toast.makeText(LoginActivity.this,Tools.formatString(map.get("msg")),Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this,Tools.formatString(map.get("msg")),Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onGetDataFailed(ResponseEntity mResult) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT)
						.show();
			}
		});

		String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("mobile", mobile);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		mDataController.getData("http://203.0.113.10/index.php/ApiUser/SendSms",params);
	}

	private void startCount() {
		// A new Timer and task are created for each countdown and cancelled by the handler when it
		// ends.
		tm = new Timer();

		tk = new TimerTask() {
			// Runs on the Timer thread, so it only changes count and posts messages; views are
			// changed in mHandler. The first tick runs at once and takes count from 60 to 59,
			// shown as 59秒. Ticks then follow each second down to 1, and the sixtieth tick reaches
			// 0, sends 11 and resets count to 60 for the next countdown.
			public void run() {
				final Message msg = mHandler.obtainMessage();
				count--;
				if (count > 0) {
					msg.arg1 = count;
					msg.what = 0;
					msg.obj = count;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(11);
					count = 60;
				}
			}
		};
		tm.schedule(tk, 0, 1000);
	}

	/**
	 * Created on the thread that constructs the activity, the main thread, so handleMessage may
	 * update btn_code. Message 0 greys the button and shows the seconds left; 11 restores it and
	 * cancels the task and timer.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				btn_code.setEnabled(false);
				btn_code.setBackgroundResource(R.drawable.shape_round_button_gray);
				btn_code.setText(msg.arg1 + "秒");
				break;
			case 11:
				btn_code.setEnabled(true);
				btn_code.setBackgroundResource(R.drawable.shape_round_button);
				btn_code.setText("获取验证码");
				tk.cancel();
				tm.cancel();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// tm is null if no countdown was ever started; cancelling stops ticks from posting after
		// the activity is gone.
		if (tm != null) {
			tm.cancel();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the keyboard is hidden when the touch falls outside the focused EditText,
		// and then the event is dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		} else {
			// Other actions go to the window first and fall back to onTouchEvent when nothing
			// consumed them.
			if (getWindow().superDispatchTouchEvent(ev)) {
				return true;
			}
			return onTouchEvent(ev);
		}
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns true only when the focused view is an EditText and the touch lies outside its
		// bounds in window coordinates. The comparisons are strict, so a touch exactly on an edge
		// counts as outside.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = {0, 0};
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
