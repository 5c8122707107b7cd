/*
 * Collects a mailing address, turns it into coordinates with the Baidu GeoCoder, and posts it to
 * the server. The user picks a region in DeliveryProvinceActivity, and the result fills tv_area.
 * On save, the three text fields are checked, and the region plus street text is split into a city
 * and a remainder for geocoding. Only when the geocode listener gets nonzero coordinates does
 * saveAddress send the request. The GeoCoder is created in onCreate after SDK initialization,
 * released in onDestroy, and hands its result to saveAddress through latitude and longitude.
 */
package com.example.ttouch.pumi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 添加邮寄地址
 * 
 */
public class AddAddressActivity extends BaseActivity {
	private EditText et_address, et_name, et_tel;
	private TextView tv_save, tv_area;
	private RelativeLayout rl_address;
	private ImageView iv_back;
	/**
	 * Request code for the region picker; onActivityResult ignores results that carry any other
	 * code.
	 */
	private final int REQUEST_CODE = 2;
	private String province, city;
	//地址转换为经纬度
	private GeoCoder mSearch = null;
	/**
	 * Written by the geocode listener just before it calls saveAddress, which reads them; they
	 * stay 0.0 until a geocode succeeds.
	 */
	private double longitude, latitude;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address);
		mContext = this;
		//初始化百度sdk
		SDKInitializer.initialize(getApplicationContext());
		// Created after the SDK is initialized and before initView, which registers the result
		// listener on it.
		mSearch = GeoCoder.newInstance();
		initView();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		et_address = (EditText) findViewById(R.id.et_address);
		et_name = (EditText) findViewById(R.id.et_name);
		et_tel = (EditText) findViewById(R.id.et_tel);
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_save.setOnClickListener(this);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_address.setOnClickListener(this);

		// Geocoding is asynchronous, so the save flow continues here rather than in onClick;
		// saveAddress is called only from this callback.
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
				//获取地理编码结果
				LatLng point = geoCodeResult.getLocation();
				//编码失败时没有坐标
				if (point == null) {
					Tools.showToast(mContext, "请输入正确的地址");
					return;
				}
				latitude = point.latitude;
				longitude = point.longitude;
				//如果无法获取地址，则为0.0
				if (latitude != 0 && longitude != 0){
					saveAddress();
				} else {
					Tools.showToast(mContext, "请输入正确的地址");
				}
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
				//获取反向地理编码结果
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_save:
			// All three text fields must be non-empty by Tools.isNull, and the phone must pass
			// Tools.validatePhone, before a geocode request is made; the region text in tv_area is
			// not checked here.
			if (!Tools.isNull(et_address.getText().toString())&&!Tools.isNull(et_name.getText().toString())&&!Tools.isNull(et_tel.getText().toString())) {
				if (Tools.validatePhone(et_tel.getText().toString())) {
					//将地址转换为经纬度，在地理编码结果监听中继续进行后续操作
					getGeoPointBystr(tv_area.getText().toString()+et_address.getText().toString());
				} else {
					Toast.makeText(this, "手机号码不合法", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "信息未填写完整", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rl_address:
			Intent intent = new Intent(this, DeliveryProvinceActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	public void getGeoPointBystr(String address) {
		GeoCodeOption geoCodeOption = new GeoCodeOption();
		// Splits on the first 市. For 广东省广州市天河区 plus a street, city is first 广东省广州市, and the part
		// after 省 gives 广州市; area is 天河区 plus the street. For 北京市朝阳 there is no 省, so indexOf
		// gives -1 and substring(0) leaves 北京市. With no 市 at all, city is empty and area is the
		// whole text.
		String city = address.substring(0, address.indexOf("市") + 1);
		city = city.substring(city.indexOf("省") + 1);
		String area = address.substring(address.indexOf("市") + 1);
		mSearch.geocode(geoCodeOption
				.city(city).address(area));
	}

	private void saveAddress() {
		// Shows the loading dialog through the base handler; both callbacks close it before doing
		// anything else.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController dataController = new BaseGetDataController(
				mContext, new OnDataGetListener() {
					@Override
					public void onGetDataSucceed(ResponseEntity rp) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String result = rp.getContentAsString();
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(result);
						if (Tools.formatString(map.get("status")).equals("1")) {
							Toast.makeText(mContext,
									Tools.formatString(map.get("msg")), Toast.LENGTH_SHORT).show();
							// Status 1 means the address was stored, so the screen closes and
							// returns to the activity that started it.
							finish();
						} else {
							Toast.makeText(mContext,
									Tools.formatString(map.get("msg")), Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onGetDataFailed(ResponseEntity rp) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// The first 10 digits of the millisecond clock are the Unix time in seconds for current
		// dates. The token is the MD5 of that string followed by HttpUtil.KEY.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		String token = MD5.Md5(time + HttpUtil.KEY);
		params.put("token", token);
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		// address carries the region text from tv_area and street carries the free-text part; lng
		// and lat come from the geocode result.
		params.put("address", tv_area.getText().toString().trim());
		params.put("street", et_address.getText().toString());
		params.put("name", et_name.getText().toString());
		params.put("mobile", et_tel.getText().toString());
		params.put("lng", longitude+"");
		params.put("lat", latitude+"");
		String url = "http://203.0.113.4/index.php/ApiUser/AddUserAddress";
		dataController.getData(url, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or another request code leaves tv_area unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				Boolean isCity=data.getBooleanExtra("isCity",false);
				// With isCity set, the picker returns two levels, shown as province 市 city.
				// Otherwise three levels are joined as province 省 city 市 town 区. Both formats
				// contain 市, which getGeoPointBystr uses to split out the city.
				if (isCity){
					province = data.getStringExtra("province");
					city = data.getStringExtra("city");
					tv_area.setText(province + "市" + city);
				}else {
					province = data.getStringExtra("province");
					city = data.getStringExtra("city");
					String town=data.getStringExtra("town");
					tv_area.setText(province + "省" + city+"市"+town+"区");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the GeoCoder created in onCreate.
		mSearch.destroy();
	}
}
