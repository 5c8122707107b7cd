/*
 * Shows the cities stored locally under the province id passed in, and asks the server whether
 * service is open before acting on a tapped city. DeliveryProvinceActivity starts it with
 * provinceId, province, isCity and, optionally, exIsService. If the entries are cities themselves,
 * an open entry either returns the city to the caller or, in service-range mode, only shows a
 * toast. Otherwise an open entry opens DeliveryTownActivity for that city. The town it returns is
 * relayed to the caller through onActivityResult, together with the city name.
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
import com.example.ttouch.pumi.entity.Model;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DeliveryCityActivity extends BaseActivity {
    private CityAdapter cityAdapter;
    private ListView lv;
    private Context mContext;
    private List<Model> models = new ArrayList<Model>();
    /**
     * Province id from the intent, used only to load the city list; the isOpen parameter of the
     * same name shadows it inside that method.
     */
    private String id;
    private FindDB findDB;
    private String province;
    /**
     * Name of the last tapped city. It is set before the open check so the response callback and
     * onActivityResult can put it in the result.
     */
    private String city;
    /**
     * Request code for DeliveryTownActivity, checked in onActivityResult.
     */
    private final int REQUEST_TOWN = 1;
    /**
     * True when the caller marked the entries as cities with no town level. It decides between
     * returning directly and opening the town screen, and it hides the ib icon in every row.
     */
    private boolean isCity;
    /**
     * Service-range mode: an open city only shows a toast instead of returning a selection, and
     * the flag is passed on to the town screen.
     */
    private boolean exIsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_delivery);
        mContext = this;
        // The title differs between service-range mode and delivery-destination mode.
        exIsService = getIntent().getBooleanExtra("exIsService", false);
        if (exIsService) {
            setActivityTitle("服务范围");
        } else {
            setActivityTitle("配送至");
        }
        findDB = new FindDB(mContext);
        Intent intent = getIntent();
        id = intent.getStringExtra("provinceId");
        province = intent.getStringExtra("province");
        isCity = intent.getBooleanExtra("isCity", false);
        initListView();
    }

    private void initListView() {
        lv = (ListView) findViewById(R.id.lv);
        // The list is loaded before the adapter is attached, so getCount sees every city on the
        // first layout.
        models = initCitys(id);
        cityAdapter = new CityAdapter();
        lv.setAdapter(cityAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped model's own id is checked; the listener's id parameter is the row id
                // and is not used.
                String city_id = models.get(position).getId();
                city = models.get(position).getModelName();
                isOpen(city_id);
            }
        });
    }

    /**
     * Asks the IsOpen endpoint about one area id and reacts in the callback. The loading dialog is
     * shown first and both callbacks close it. Only status "1" leads on: data "1" means open, any
     * other data shows the not-yet-open toast, and a non-1 status shows the server's msg.
     */
    private void isOpen(String id) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(data.get("status")).equals("1")) {
                            // data is cast to String, so the response must carry it as a string
                            // value.
                            if (((String) data.get("data")).equals("1")) {
                                if (isCity) {//说明这是个城市
                                    if (exIsService) {
                                        Tools.showToast(mContext, "该地区服务已开通");
                                    } else {
                                        // Returns the city with isCity set, and no town;
                                        // DeliveryProvinceActivity checks that flag to take its
                                        // city-only branch.
                                        Intent intent = new Intent();
                                        intent.putExtra("isCity", isCity);
                                        intent.putExtra("city", city);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                } else {
                                    Intent intent = new Intent(mContext, DeliveryTownActivity.class);
                                    // id here is this method's parameter, the tapped city's id,
                                    // not the province id field.
                                    intent.putExtra("cityId", id);
                                    if (exIsService) {
                                        intent.putExtra("exIsService", true);
                                    }
                                    startActivityForResult(intent, REQUEST_TOWN);
                                }
                            } else {
                                Tools.showToast(mContext, "该地区服务尚未开通，敬请期待");
                            }
                        } else {
                            Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });

        // The first 10 digits of the millisecond clock serve as a seconds timestamp, e.g.
        // 1234567890123 becomes 1234567890; this holds while the value has 13 digits.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // token is the MD5 of that timestamp string followed by HttpUtil.KEY, so it changes with
        // time and travels with the time parameter; LinkedHashMap keeps the parameters in
        // insertion order.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // authToken comes from the base class's preferences and is sent as an empty string when
        // none is stored.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("id", id);
        controller.getData("http://203.0.113.10/index.php/ApiUser/IsOpen", params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful town pick is relayed; a cancelled town screen leaves this list open
        // for another choice.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TOWN) {
                // The result carries city from this screen and town from the town screen but no
                // isCity, so the province screen takes its city-plus-town branch.
                String town = data.getStringExtra("town");
                Intent intent = new Intent();
                intent.putExtra("city", city);
                intent.putExtra("town", town);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private List<Model> initCitys(String sort_id) {
        return findDB.getCitys(sort_id);
    }

    /**
     * Rows show each model's name straight from models; getItem returns the position rather than
     * the model.
     */
    private class CityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Each row is inflated once and its child views are cached in a Holder tag that
            // recycled rows reuse.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.area_lv_item, null);
                holder.area_name = (TextView) convertView.findViewById(R.id.area_name);
                holder.iv_gou = (ImageView) convertView.findViewById(R.id.iv_gou);
                holder.ib = (ImageView) convertView.findViewById(R.id.ib);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.area_name.setText(models.get(position).getModelName());
            // ib is hidden when the entries are cities; isCity is fixed for the activity, so a
            // recycled row never needs it shown again.
            if (isCity) {
                holder.ib.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class Holder {
            TextView area_name;
            ImageView iv_gou;
            ImageView ib;
        }
    }
}
