/*
 * Lists the provinces held in the local FindDB and starts the area picker chain. Tapping a
 * province asks the server whether service is open there and, if so, opens DeliveryCityActivity
 * with that province's id. Whether the entry counts as a city-level region is decided from its id
 * at tap time and is forwarded along with exIsService. When the city screen returns a selection,
 * onActivityResult adds the province name and passes province, city and, for non-city entries,
 * town back to this screen's caller.
 */
package com.example.ttouch.pumi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.db.FindDB;
import com.example.ttouch.pumi.entity.Sort;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DeliveryProvinceActivity extends BaseActivity {
    private AreaAdapter areaAdapter;
    private List<Sort> sorts = new ArrayList<Sort>();
    private ListView lv;
    private FindDB findDB;
    /**
     * Name of the last tapped province, added to the result in onActivityResult.
     */
    private String provice;
    /**
     * Request code for DeliveryCityActivity.
     */
    private final int REQUEST_CITY = 1;
    /**
     * Service-range mode flag read from the intent and passed down to the city screen.
     */
    boolean exIsService;
    /**
     * Set on every tap and read later in the response callback, so it reflects the most recent
     * tap.
     */
    boolean isCity = false;
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_delivery);
        mContext=this;
        exIsService = getIntent().getBooleanExtra("exIsService", false);
        if (exIsService) {
            setActivityTitle("服务范围");
        } else {
            setActivityTitle("配送至");
        }
        findDB = new FindDB(mContext);
        // The province list is loaded before initListView attaches the adapter, which reads sorts
        // directly.
        sorts = initProvince();
        initListView();
    }

    private void initListView() {
        lv = (ListView) findViewById(R.id.lv);
        areaAdapter = new AreaAdapter();
        lv.setAdapter(areaAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                String id = sorts.get(position).getId();
                // ids 1-4 are city-level entries without a city/town split
                isCity = id.equals("1")||id.equals("2")||id.equals("3")||id.equals("4");
                provice=sorts.get(position).getSortName();
                isOpen(id);
            }
        });
    }
    /**
     * Same IsOpen request as the other delivery screens: it shows the loading dialog, sends token,
     * time, authToken and id, and decides in the callback. Only status "1" with data "1" leads on
     * to the city screen, and both callbacks close the dialog.
     */
    private void isOpen(final String id){
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller=new BaseGetDataController(mContext,new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr=status.getContentAsString();
                HashMap<String,Object> data= JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("status")).equals("1")){
                    // data is cast to String, so it must arrive as a string value.
                    if (((String)data.get("data")).equals("1")) {
                        Intent intent = new Intent(mContext, DeliveryCityActivity.class);
                        // id is the tapped province's id, which DeliveryCityActivity uses to load
                        // its cities from FindDB.
                        intent.putExtra("provinceId", id);
                        intent.putExtra("isCity", isCity);
                        if (exIsService) {
                            intent.putExtra("exIsService", true);
                        }
                        startActivityForResult(intent, REQUEST_CITY);
                    }else{
                        Tools.showToast(mContext,"该地区服务尚未开通，敬请期待");
                    }
                }else{
                    // For any status other than "1", the server's msg is shown as it is.
                    Toast.makeText(mContext,Tools.formatString(data.get("msg")),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                Toast.makeText(mContext,"网络错误",Toast.LENGTH_SHORT).show();
            }
        });

        // Seconds timestamp from the first 10 digits of the millisecond clock, e.g. 1234567890123
        // gives 1234567890.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String,String> params=new LinkedHashMap<String,String>();
        // token is the MD5 of the timestamp followed by HttpUtil.KEY; LinkedHashMap keeps token,
        // time, authToken, id in that order.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("id",id);
        controller.getData("http://203.0.113.10/index.php/ApiUser/IsOpen",params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city screen leaves the province list open for another tap.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CITY) {
                Intent intent = new Intent();
                // The city screen sets isCity only when it returns a city directly; a result
                // relayed from the town screen lacks it and falls to the else branch, which also
                // copies town.
                if (data.getBooleanExtra("isCity", false)) {//说明这是个城市
                    String city = data.getStringExtra("city");
                    intent.putExtra("province",provice);
                    intent.putExtra("city", city);
                    intent.putExtra("isCity", true);
                } else {
                    String city = data.getStringExtra("city");
                    String town = data.getStringExtra("town");
                    intent.putExtra("province",provice);
                    intent.putExtra("city", city);
                    intent.putExtra("town", town);
                }

                // Either branch returns the result and closes this screen, so one completed pick
                // ends the whole chain.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private List<Sort> initProvince() {
        return findDB.getProvinces();
    }

    /**
     * Rows show each Sort's name; unlike the city and town adapters, getItem returns the Sort
     * itself.
     */
    private class AreaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sorts.size();
        }

        @Override
        public Object getItem(int position) {
            return sorts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // View holder pattern: the children are found once per inflated row and are reused
            // from the tag afterwards.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.area_lv_item, null);
                holder.area_name = (TextView) convertView.findViewById(R.id.area_name);
                holder.iv_gou = (ImageView) convertView.findViewById(R.id.iv_gou);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.area_name.setText(sorts.get(position).getSortName());
            return convertView;
        }

        class Holder {
            TextView area_name;
            ImageView iv_gou;
        }
    }
}
