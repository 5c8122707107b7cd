/*
 * Lets the user edit a saved delivery address. onCreate fills the form from the Address passed in
 * the intent, and rl_address opens DeliveryProvinceActivity so the user can pick a region. tv_save
 * geocodes the region plus street text through the Baidu GeoCoder. The geocode callback stores
 * latitude and longitude in fields and only then calls saveEditAddress. That method posts the
 * form, the address id and those coordinates to the server, and finishes the activity when the
 * reply's status is "1". Saving therefore runs geocode first and upload second.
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
import com.example.ttouch.pumi.entity.Address;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext;
	private RelativeLayout rl_address;
	/**
	 * Request code for the region picker; onActivityResult ignores results that don't carry it.
	 */
	private final int REQUEST_CODE = 1;
	private String province;
	private String city;
	private ImageView iv_back;
	private EditText et_address;
	private EditText et_name;
	private EditText et_tel;
	private TextView tv_save;
	private TextView tv_area;
	/**
	 * Filled by the geocode callback and read by saveEditAddress; both stay 0.0 until a geocode
	 * succeeds.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Id of the address being edited, taken from the intent and sent as address_id in the save
	 * request.
	 */
	private String addressId;
	private  GeoCoder mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address);

		mContext = this;

		// The SDK is initialized and mSearch created before initView, because initView registers
		// the geocode listener on mSearch.
		SDKInitializer.initialize(getApplicationContext());
		mSearch = GeoCoder.newInstance();

		initView();

		// The launching intent must carry an Address under "address"; its street, name, mobile and
		// region text prefill the form.
		Address mAddress = (Address) getIntent().getSerializableExtra(
				"address");
		et_address.setText(mAddress.getStreet());
		et_name.setText(mAddress.getName());
		et_tel.setText(mAddress.getMobile());
		tv_area.setText(mAddress.getAddress());
		addressId = mAddress.getAddressId();
	}

	private void initView() {

		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		et_address = (EditText) findViewById(R.id.et_address);
		et_name = (EditText) findViewById(R.id.et_name);
		et_tel = (EditText) findViewById(R.id.et_tel);
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_save.setOnClickListener(this);
		tv_area = (TextView) findViewById(R.id.tv_area);

		rl_address.setOnClickListener(this);
		
		
		// Handles the result of the geocode started in getGeoPointBystr. A null location, or a
		// coordinate equal to 0.0, shows an error toast and nothing is saved. Otherwise the
		// coordinates are kept in fields and the save request is sent.
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
		    @Override
		    public void onGetGeoCodeResult(GeoCodeResult result) {
		        LatLng latLng = result.getLocation();
				if (latLng == null) {
					Tools.showToast(mContext, "请输入正确的地址");
					return;
				}
				latitude=latLng.latitude;
				longitude=latLng.longitude;
				if(latitude!=0.0&&longitude!=0.0){
					saveEditAddress();
				}else{
					Tools.showToast(mContext, "请输入正确的地址");
				}
		    }
		    @Override
		    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		        
		    }
		});
	}
	
	// The city is the text up to its 市, less a province before it; the rest is the address
	public void getGeoPointBystr(String address){
		// For "A省B市C区D" this takes everything up to and including 市, giving "A省B市", and the next
		// line drops everything through 省, giving "B市"; detailsAddress is "C区D". Without 市,
		// indexOf gives -1, so city becomes empty and the whole text is the detail; without 省, the
		// city part is kept as is.
		String city = address.substring(0, address.indexOf("市") + 1);
		city = city.substring(city.indexOf("省") + 1);
		String detailsAddress = address.substring(address.indexOf("市") + 1);
		// The result arrives asynchronously in the listener registered in initView.
		mSearch.geocode(new GeoCodeOption().city(city).address(detailsAddress));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_save:
			// The region text and street are joined with no separator, so getGeoPointBystr splits
			// the combined string only at 市 and 省.
			getGeoPointBystr(tv_area.getText().toString().trim()+et_address.getText().toString());
			break;
		case R.id.rl_address:
			Intent intent = new Intent(this, DeliveryProvinceActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			String town = data.getStringExtra("town");
			// When isCity is true the text is province, 市, city, so getGeoPointBystr takes the
			// province part as the city and the rest as detail; otherwise the text carries 省, 市
			// and 区 markers.
			if (data.getBooleanExtra("isCity", false)) {
				tv_area.setText(province + "市" + city);
			} else {
				tv_area.setText(province + "省" + city + "市" + town + "区");
			}
		}
	}

	private void saveEditAddress() {
		// The progress dialog opened here is closed by both the success and failure callbacks.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController mDataController = new BaseGetDataController(
				mContext, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity mResult) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String result = mResult.getContentAsString();
						HashMap<String, Object> map = JsonUtil.parseJsonFinal(result);

						String status = Tools.formatString(map.get("status"));
						// Status "1" shows the server's msg and finishes the activity; any other
						// status shows msg and leaves the form open.
						if (status.equals("1")) {
							Toast.makeText(mContext,
									Tools.formatString(map.get("msg")),Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(mContext,
									Tools.formatString(map.get("msg")),Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onGetDataFailed(ResponseEntity mResult) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT)
								.show();
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		// While the millisecond clock has 13 digits, its first ten are the time in seconds. token
		// is the MD5 of that string followed by HttpUtil.KEY, and the same time is sent alongside
		// it.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		// Falls back to an empty string when no authToken is stored.
		params.put("authToken", sp.getString("authToken", ""));
		params.put("address_id", addressId);
		params.put("address", tv_area.getText().toString().trim());
		params.put("street", et_address.getText().toString());
		params.put("name", et_name.getText().toString());
		params.put("mobile", et_tel.getText().toString());
		// Coordinates come from the geocode callback that triggered this call.
		params.put("lng", longitude+"");
		params.put("lat", latitude+"");
		mDataController.getData("http://203.0.113.10/index.php/ApiUser/EditUserAddress", params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the GeoCoder created in onCreate.
		mSearch.destroy();
	}
}
