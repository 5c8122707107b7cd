/*
 * Registers a new account with a mobile number and an SMS code. Sending the code and registering
 * each validate the number locally, call the server with a time-based MD5 token and show the
 * server's message. A successful send starts a 60-second countdown: a Timer thread decrements a
 * shared counter each second and posts messages to a main-thread Handler, which disables the send
 * button and shows the remaining seconds, then re-enables it and stops the timer. A successful
 * registration returns the mobile number to the caller as RESULT_OK. Tapping the agreement icon
 * enables or disables the register button, and touches outside a focused input hide the keyboard.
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

//注册页面
public class RegisterActivity extends BaseActivity{

	private Context mContext;
	
	private EditText et_tel; //手机号码
	private EditText et_code; //验证码
	
	private Button btn_sendCode;//获取验证码
	private Button btn_register;//注册
	
	private ImageView iv_xieyi;//协议图标
	private TextView tv_xieyi;//协议内容
	
	private String mobile; //手机号码
	private String code; //验证码
	
	//倒计时线程
	private TimerTask tk;
	private Timer tm;
	/**
	 * Seconds left in the countdown; written on the Timer thread and reset to 60 when it reaches
	 * zero, so the next countdown starts fresh.
	 */
	private int count = 60;
	
	//是否同意协议
	private boolean isAgreeDeal = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_register);
		setActivityTitle("注册");
		
		mContext = this;
		
		initView();
	}

	private void initView() {
		//获取验证码按钮
		btn_sendCode = (Button) findViewById(R.id.btn_sendCode);
		btn_sendCode.setOnClickListener(this);
		
		//注册按钮
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		
		//手机号码
		et_tel = (EditText) findViewById(R.id.et_tel);
		
		//验证码
		et_code = (EditText) findViewById(R.id.et_code);
		
		//协议图标
		iv_xieyi = (ImageView) findViewById(R.id.iv_xieyi);
		iv_xieyi.setOnClickListener(this);
		
		//协议内容
		tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);
		tv_xieyi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_xieyi:
			checkAgreeDeal();
			break;

		case R.id.tv_xieyi:
			startActivity(new Intent(RegisterActivity.this, ServiceDealActivity.class));
			break;
			
		case R.id.btn_sendCode:
			mobile = et_tel.getText().toString();
			if(Tools.isNull(mobile)){
				Tools.MyToast(mContext, "手机号码不能为空");
			}else{
				if(Tools.isMobileNO(mobile)){
					//发送验证码
					sendCode(mobile);
				}else{
					Tools.MyToast(mContext, "手机号码格式错误");
				}
			}
			break;

		case R.id.btn_register:
			mobile = et_tel.getText().toString();
			code = et_code.getText().toString().trim();
			if(Tools.isNull(mobile)){
				Tools.MyToast(mContext, "手机号码不能为空");
			}else{
				if(Tools.isMobileNO(mobile)){
					if(Tools.isNull(code)){
						Tools.MyToast(mContext, "验证码不能为空");
						// Leaves the switch at once so register is not called with an empty code.
						break;
					}
					//发送注册请求
					register(mobile, code);
				}else{
					Tools.MyToast(mContext, "手机号码格式错误");
				}
			}
			break;
			
		default:
			break;
		}
		
	}

	//检查协议
	private void checkAgreeDeal(){
		// Flips the flag and mirrors it in the icon and the register button; the flag starts true,
		// so the first tap unchecks the agreement and disables registration.
		if(!isAgreeDeal){
			iv_xieyi.setImageResource(R.mipmap.xieyi_sel_1x);
			btn_register.setBackgroundResource(R.drawable.shape_round_button);
			btn_register.setEnabled(true);
			isAgreeDeal = true;
		}else{
			iv_xieyi.setImageResource(R.mipmap.xieyi_def_1x);
			btn_register.setBackgroundResource(R.drawable.shape_round_button_gray);
			btn_register.setEnabled(false);
			isAgreeDeal = false;
		}
	}
	
	//注册请求
	private void register(final String mobile, String code) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				
				// On success the number is returned with RESULT_OK so the caller receives it, then
				// this page closes; any other status only shows the server message.
				if(Tools.formatString(data.get("status")).equals("1")){
					Toast.makeText(RegisterActivity.this, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent();
					intent.putExtra("mobile", mobile);
					setResult(RESULT_OK, intent);
					
					finish();
				}else{
					Toast.makeText(RegisterActivity.this, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				Toast.makeText(RegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		
		// Whole seconds as text, the first 10 digits of the millisecond clock, sent as time and
		// hashed with HttpUtil.KEY into token.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("mobile", mobile);
		params.put("code", code);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", "");
		
		controller.getData("http://203.0.113.10/index.php/ApiUser/Register", params);
	}

	//发送注册验证码
	private void sendCode(String mobile) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				
				if(Tools.formatString(data.get("status")).equals("1")){
					// The countdown starts only after the server accepts the send, so a failed
					// request leaves the button usable.
					startCount();
					Toast.makeText(RegisterActivity.this, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(RegisterActivity.this, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				Toast.makeText(RegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("mobile", mobile);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		
		controller.getData("http://203.0.113.10/index.php/ApiUser/SendSms", params);
		
	}
	
	//开始倒计时
	private void startCount(){
		// A new Timer and task are created on each call. The task runs at once and then every 1000
		// ms on the Timer's own thread, so the views are changed only through mHandler.
		tm = new Timer();  
		tk = new TimerTask(){  
		  
		    @Override
		    public void run() {  
		    	Message msg = mHandler.obtainMessage();  
		        // Example: from 60 the first tick posts 59 and shows "59秒"; the sixtieth tick
		        // brings count to 0, posts message 11 instead and resets count to 60.
		        count--;  
		        if(count > 0){  
		            msg.arg1 = count;  
		            msg.what = 0;  
		            msg.obj = count;  
		            mHandler.sendMessage(msg);   
		        }else{
		        	mHandler.sendEmptyMessage(11);
		        	count = 60;
		        }
		    }
		};
		  
	    tm.schedule(tk, 0, 1000);  
	}
	
	/**
	 * Built during construction on the main thread, so it handles messages there. Message 0 shows
	 * the remaining seconds from arg1; message 11 restores the button and cancels both the task
	 * and the timer.
	 */
	private Handler mHandler = new Handler(){  
	    public void handleMessage(Message msg) {   
	        switch (msg.what) {
	        case 0:
	        	btn_sendCode.setEnabled(false);
	        	btn_sendCode.setBackgroundResource(R.drawable.shape_round_button_gray);
	        	btn_sendCode.setText(msg.arg1+"秒");
	        	break;
	        case 11:
	        	btn_sendCode.setEnabled(true);
	        	btn_sendCode.setBackgroundResource(R.drawable.shape_round_button);
	        	btn_sendCode.setText("获取验证码");
	        	tk.cancel();
	        	tm.cancel();
	        	break;
	        default:
	        	break;
	        }
	    }   
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// tm stays null unless a countdown was started; cancelling stops further ticks once the
		// page is gone.
		if (tm != null) {
			tm.cancel();
		}
	}

	/**
	 * 点击屏幕空白区域隐藏软键盘
	 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press triggers the keyboard check; the press is then dispatched normally, so the
        // touched view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its box in
     * window coordinates. Example: a field at left 40, top 200, 600 wide and 100 high spans x
     * 40..640 and y 200..300; a touch at (50, 250) returns false and one at (50, 350) returns
     * true. The comparisons are strict, so a touch exactly on an edge counts as outside. A null
     * focus or a focus that is not an EditText returns false.
     */
    public  boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
