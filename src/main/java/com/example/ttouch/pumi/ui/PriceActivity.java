/*
 * Shows a price list for one category as a grid, optionally split into sub-category tabs. The tid
 * from the launching intent picks the path: "3" loads items directly, while any other value first
 * fetches all categories. It then finds the category whose tid matches, builds one radio tab per
 * child and loads the first child's items. Tapping a tab reloads the grid for that child's tid.
 * Both requests sign with the same time-plus-key token and write results into one adapter, and the
 * book button leads to booking or login unless the intent disables it.
 */
package com.example.ttouch.pumi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.adapter.GridViewPriceListAdapter;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PriceActivity extends BaseActivity{

	private HorizontalScrollView hs;
	private RadioGroup rg_tab;
	private GridView gv;
	private Button btn_book;
	
	/**
	 * Read from the intent with default true, so a caller that omits the extra gets a visible book
	 * button.
	 */
	private Boolean isBookEnable;
	
	private GridViewPriceListAdapter adapter;
	
	private List<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
	/**
	 * Items currently shown in the grid; replaced as a whole by each successful product response.
	 */
	private List<HashMap<String, String>> product = new ArrayList<HashMap<String,String>>();
	/**
	 * Stays empty and is handed to the adapter when a product request reports a status other than
	 * "1", which clears the grid.
	 */
	private List<HashMap<String, String>> product_none = new ArrayList<HashMap<String,String>>();
	/**
	 * Sub-categories of the requested tid; the tab at position i in rg_tab stands for entry i
	 * here.
	 */
	private List<HashMap<String, String>> child = new ArrayList<HashMap<String,String>>();
	
	private Context mContext;
	
	private String tid;
	private String title;
	
	/**
	 * tid whose items are loaded; set to the first child when the tabs are built and updated on
	 * each tab change.
	 */
	private String currentChildTid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_price_list);
		setActivityTitle("价目一览");
		
		mContext = this;
		
		Intent intent = getIntent();
		tid = intent.getStringExtra("tid");
		title = intent.getStringExtra("title");
		isBookEnable = intent.getBooleanExtra("isBookEnable", true);
		
		// Must run after the extras are read, because it reads isBookEnable, and before any
		// request, because both callbacks write into adapter and gv.
		initView();
		
		//tid为3时直接获取物品列表，否则先获取子分类
		if(tid.equals("3")){
			getProductInfo(tid);
		}else{
			initTab(tid);
		}
		
		rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Walks every tab to restyle it; the checked tab's position indexes into child, so
				// the tabs must stay in the same order as child.
				for (int index = 0; index < rg_tab.getChildCount(); index++) {
					if(rg_tab.getChildAt(index).getId() == checkedId) {
						rg_tab.getChildAt(index).setSelected(true);
						RadioButton rb = (RadioButton)rg_tab.getChildAt(index);
						rb.setTextColor(getResources().getColor(R.color.app_background_white));
						currentChildTid = child.get(index).get("tid");
						getProductInfo(currentChildTid);
					} else {
						rg_tab.getChildAt(index).setSelected(false);
						RadioButton rb = (RadioButton)rg_tab.getChildAt(index);
						rb.setTextColor(getResources().getColor(R.color.app_color_bd));
					}
				}
			}
		});
	}

	//获取物品列表
	private void getProductInfo(String currentChildTid) {
		// Shows the progress dialog, then posts the tid with a signed token and the stored
		// authToken; both callbacks close the dialog.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				
				if(Tools.formatString(data.get("status")).equals("1")){
					// Status "1" means data holds the item list; on any other status the server
					// message is shown and the grid is emptied.
					product = (List<HashMap<String, String>>) data.get("data");
					adapter.setProductItems(product);
					adapter.notifyDataSetChanged();
				}else{
					Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
					adapter.setProductItems(product_none);
					gv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		// Whole seconds as text: a 13-digit millisecond value such as 1234567890123 keeps its
		// first 10 digits, 1234567890. The same string is sent as time and hashed with
		// HttpUtil.KEY into token.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		params.put("tid", currentChildTid);
		
		controller.getData("http://203.0.113.10/index.php/ApiUser/Project", params);
	}

	//获取所有分类
	private void initTab(final String tid) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				
				if(Tools.formatString(data.get("status")).equals("1")){
					// Every top-level category is scanned; the one whose tid equals the requested
					// tid supplies the child list and triggers tab building.
					items = (List<HashMap<String, Object>>) data.get("data");
					
					for(int i = 0; i < items.size(); i++){
						if(Tools.formatString(items.get(i).get("tid")).equals(tid)){
							child = (List<HashMap<String, String>>) items.get(i).get("child");
							setTabTitle();
						}
					}
				}else{
					Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		
		controller.getData("http://203.0.113.10/index.php/ApiUser/ProjectType", params);
	}


	private void setTabTitle() {
		for(int i = 0; i < child.size(); i++){
			RadioButton tempButton = (RadioButton) View.inflate(mContext, R.layout.layout_radiobutton, null);
			
			tempButton.setTextColor(getResources().getColor(R.color.app_background_white));
			
			tempButton.setText("" + child.get(i).get("title"));
			
			// Tabs split the first value from Tools.ScreenSize evenly when there are up to four;
			// beyond four each gets a quarter, so the row extends past that width. With 1080 and 3
			// children each tab is 360; with 6 each is 270, 1620 in total. The loop only runs when
			// child is non-empty, so the division never sees zero.
			int width = 0;
			if(child.size() > 4){
				width = Tools.ScreenSize(mContext)[0]/4;
			}else{
				width = Tools.ScreenSize(mContext)[0]/child.size();
			}
			
			tempButton.setWidth(width);
			
			// Only the view's selected state is set, not the RadioGroup's checked state, so the
			// change listener does not fire; the first tab's items are loaded by the call after
			// the loop instead.
			if(i == 0){
				tempButton.setSelected(true);
				currentChildTid = child.get(i).get("tid");
			}else{
				tempButton.setTextColor(getResources().getColor(R.color.app_color_bd));
			}

			rg_tab.addView(tempButton, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
		}
		
		getProductInfo(currentChildTid);
	}
	
	private void initView() {
		gv = (GridView) findViewById(R.id.gv);
		adapter = new GridViewPriceListAdapter(this, product);
		gv.setAdapter(adapter);
		
		rg_tab = (RadioGroup) findViewById(R.id.rg_tab);
		
		btn_book = (Button) findViewById(R.id.btn_book);
		if(isBookEnable){
			btn_book.setVisibility(View.VISIBLE);
		}else{
			btn_book.setVisibility(View.GONE);
		}
		btn_book.setOnClickListener(this);
		
		hs = (HorizontalScrollView) findViewById(R.id.hs);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_book:
			// Logged-in users go to booking with this page's tid and title and this page closes;
			// others go to login while this page stays underneath.
			if(sp.getBoolean("isLogin", false)){
				Intent intent = new Intent(PriceActivity.this,BookActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("title", title);
				startActivity(intent);
				finish();
			}else{
				startActivity(new Intent(PriceActivity.this, LoginActivity.class));
			}
			break;

		default:
			break;
		}
		
	}

}
