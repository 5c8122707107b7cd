/*
 * Lists the user's saved addresses and lets each one be opened for editing, deleted by a swipe
 * action, or added. getUserAddressList fetches page 1 from the server, replaces addressList with
 * the response, and passes it to the SwipeAdapter. The item-click and delete handlers read that
 * same field, so positions refer to the list last received. A successful delete refetches the
 * list, and onResume refetches whenever the screen returns, which picks up addresses added or
 * edited elsewhere. Each request shows the base loading dialog, and both callbacks close it.
 */
package com.example.ttouch.pumi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.adapter.SwipeAdapter;
import com.example.ttouch.pumi.entity.Address;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.newView.SwipeListView;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 地址管理页面
 * 
 */
public class AddressManagerActivity extends BaseActivity {
	private SwipeListView lv_address;
	private SwipeAdapter adapter;
	private TextView tv_tips, tv_new;
	private Context mContext;
	private ImageView iv_back;
	/**
	 * Starts empty and is replaced, not filled, by each successful list response; the adapter is
	 * given the same list object.
	 */
	private List<HashMap<String, String>> addressList = new ArrayList<HashMap<String,String>>();
	/**
	 * Nothing in this class changes this value, so only page 1 is requested.
	 */
	private String currentPage = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manager);
		setActivityTitle("地址管理");
		mContext = this;
		initView();
		getUserAddressList();
	}

	private void initView() {
		tv_tips = (TextView) findViewById(R.id.tv_tips);
		lv_address = (SwipeListView) findViewById(R.id.slv_address);
		// The right-click callback starts the delete request and then closes the swiped-open row;
		// the row stays in addressList until the refetch after a successful delete replaces the
		// list.
		adapter = new SwipeAdapter(this, lv_address.getRightViewWidth(),
				new SwipeAdapter.IOnItemRightClickListener() {
					@Override
					public void onRightClick(View v, int position) {
						deleteAddress(position);
						lv_address.hiddenRight(lv_address.mPreItemView);
					}
				}, addressList);

		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Copies the row's name, address, street, mobile and address_id into an Address
				// sent as the address extra; only street is passed through Tools.formatString and
				// trimmed.
				Intent intent = new Intent(mContext,EditAddressActivity.class);
				String consignee = addressList.get(position).get("name");
				String area = addressList.get(position).get("address");
				String detailedArea = Tools.formatString(addressList.get(position).get("street")).trim();
				String phone = addressList.get(position).get("mobile");
				String addressID = addressList.get(position).get("address_id");
				Address address = new Address(addressID,consignee,phone,area,detailedArea);
				intent.putExtra("address",address);
				startActivity(intent);
			}
		});
		lv_address.setAdapter(adapter);
		tv_new = (TextView) findViewById(R.id.tv_new);
		tv_new.setOnClickListener(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
	}

	/**
	 * 删除地址
	 * @param position
	 */
	private void deleteAddress(int position) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController dataController = new BaseGetDataController(
				this, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity rp) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String result = rp.getContentAsString();
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(result);
						// On status 1 the list is refetched, and the deleted row disappears only
						// when that response arrives.
						if (Tools.formatString(map.get("status")).equals("1")) {
							Toast.makeText(mContext,
									Tools.formatString(map.get("msg")), Toast.LENGTH_SHORT).show();
							getUserAddressList();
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
		LinkedHashMap<String, String > params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
		String token = MD5.Md5(time + HttpUtil.KEY);
		params.put("token", token);
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		// The id is read from the current list when the request is built, so the position must
		// still match the row that was swiped.
		params.put("address_id", addressList.get(position).get("address_id"));
		String url = "http://203.0.113.4/index.php/ApiUser/DelAddress";
		dataController.getData(url, params);
	}


	@Override
	public void onClick(View v) {
		// Does not call super.onClick, so iv_back is handled only by the case below.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_new:
			startActivity(new Intent(mContext, AddAddressActivity.class));
			break;
		default:
			break;
		}
	}
	private void getUserAddressList() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController dataController = new BaseGetDataController(
				this, new OnDataGetListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onGetDataSucceed(ResponseEntity rp) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String result = rp.getContentAsString();
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(result);
						if (Tools.formatString(map.get("status")).equals("1")) {
							// The response nests the rows under data.result; the casts assume that
							// shape, with each row a map of strings.
							HashMap<String, Object> dataMap = (HashMap<String, Object>) map.get("data");
							addressList = (List<HashMap<String, String>>) dataMap.get("result");
							// An empty result shows tv_tips in place of the list, and a non-empty
							// one does the reverse.
							if (addressList.size()==0){
								tv_tips.setVisibility(View.VISIBLE);
								lv_address.setVisibility(View.GONE);
							}else {
								tv_tips.setVisibility(View.GONE);
								lv_address.setVisibility(View.VISIBLE);
							}
							adapter.setAddressList(addressList);
							adapter.notifyDataSetChanged();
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
		LinkedHashMap<String, String > params = new LinkedHashMap<String, String>();
		// Same token scheme as the other requests: the 10-digit seconds timestamp, and the MD5 of
		// it followed by HttpUtil.KEY.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
		String token = MD5.Md5(time + HttpUtil.KEY);
		params.put("token", token);
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		params.put("page", currentPage);
		String url = "http://203.0.113.4/index.php/ApiUser/GetUserAddressList";
		dataController.getData(url, params);
	}

	@Override
	protected void onResume() {
		// Android also calls onResume right after onCreate, so on first start both issue a list
		// request. Later it reloads each time the screen returns, for example after
		// AddAddressActivity finishes a save.
		super.onResume();
		getUserAddressList();
	}
}
