/*
 * Lists the user's vouchers with pull-to-refresh paging. When the screen is started with exIsPay
 * true, the user can tick several vouchers, and the screen returns their ids, their count and a
 * summed price. getVoucherLists is the only loader: it reads the shared currentPage to decide
 * between replacing the list (page one) and appending to it, and it rolls the page back on empty
 * or failed later pages. GetDataTask waits two seconds and then calls the loader unless
 * currentPage is past totalPage. CouponAdapter reads the outer exIsPay and mContext and is given
 * the current list through setLists.
 */
package com.example.ttouch.pumi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CouponActivity extends BaseActivity implements OnRefreshListener2{
    private Context mContext;
    private ImageView iv_back;
    private ListView lv;
    private CouponAdapter adapter;
    private PullToRefreshListView plv;
    /**
     * Voucher rows as string maps. Each row gets an "isCheck" entry whose value is the string
     * "true" or "false".
     */
    private List<HashMap<String, String>> lists = new ArrayList<HashMap<String,String>>();
    /**
     * Holds the data object from the last successful response.
     */
    private HashMap<String, Object> item = new HashMap<String, Object>();
    private TextView tv_finish,tv_tips;
    /**
     * Taken from the starting intent, defaulting to false. It decides whether the finish button,
     * the tick icons and item clicks are active.
     */
    private boolean exIsPay;
    private String currentPage = "1";
    private String totalPage = "1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        setActivityTitle("我的优惠券");
        Intent intent = getIntent();
        exIsPay = intent.getBooleanExtra("exIsPay", false);
        mContext = this;
        initView();
        getVoucherLists();
    }
    /**
     * Requests the page held in currentPage, so callers set currentPage before calling.
     */
    private void getVoucherLists(){
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = response.getContentAsString();
                HashMap<String, Object> j = JsonUtil.parseJsonFinal(jsonStr);
                String status = Tools.formatString(j.get("status"));
                if (status.equals("1")) {
                    item = (HashMap<String, Object>) j.get("data");
                    List<HashMap<String, String>> rows = (List<HashMap<String, String>>) item.get("result");
                    // totalPage is refreshed on every successful load, whatever the page.
                    totalPage = ((HashMap<String, String>) item.get("page")).get("totalPage");
                    // An empty later page changes nothing on screen and undoes the increment, e.g.
                    // an empty page "3" sets currentPage back to "2".
                    if (!currentPage.equals("1") && rows.size() == 0) {
                        Tools.showToast(mContext, "没有更多的记录了");
                        currentPage = (Integer.parseInt(currentPage)-1)+"";
                        return;
                    }
                    // Page one replaces the list object; later pages are appended to the existing
                    // one.
                    if (currentPage.equals("1")) {
                        lists = rows;
                    }else {
                        lists.addAll(rows);
                    }
                    if (lists.size() == 0) {
                        tv_tips.setVisibility(View.VISIBLE);
                        plv.setVisibility(View.GONE);
                    }else {
                        tv_tips.setVisibility(View.GONE);
                        plv.setVisibility(View.VISIBLE);
                        // Only the newly fetched rows are reset, so ticks on rows from earlier
                        // pages survive an append.
                        for (int i = 0; i < rows.size(); i++) {
                            HashMap<String, String> item = rows.get(i);
                            item.put("isCheck", "false");
                        }
                        adapter.setLists(lists);
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(mContext, Tools.formatString(j.get("msg")), Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onGetDataFailed(ResponseEntity response) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // Only later pages are rolled back; a failed page-one load leaves currentPage at
                // "1".
                if (!currentPage.equals("1")) {
                    currentPage = (Integer.parseInt(currentPage)-1)+"";
                }
                Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // A LinkedHashMap sends the parameters in insertion order: time, token, authToken, page.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // seconds-resolution timestamp, signed together with the shared key
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5.Md5(time+HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", currentPage);
        controller.getData("http://203.0.113.10/index.php/ApiUser/VoucherLists",params);
    }
    private void initView() {
        plv = (PullToRefreshListView) findViewById(R.id.plv);
        lv = plv.getRefreshableView();
        lv.setDivider(null);
        lv.setDividerHeight(30);
        plv.setMode(Mode.BOTH);
        plv.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");  
        plv.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
        plv.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");
        adapter = new CouponAdapter(lists);
        lv.setAdapter(adapter);
        plv.setOnRefreshListener(this);
        tv_finish = (TextView) findViewById(R.id.tv_finish);
        tv_finish.setOnClickListener(this);
        // Item clicks are wired only in pay mode; otherwise rows cannot be ticked.
        if (exIsPay) {
            tv_finish.setVisibility(View.VISIBLE);
            lv.setOnItemClickListener(new OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // the refreshable list has a header row, so positions start at 1
                    ImageView iv_choose = (ImageView) view.findViewById(R.id.iv_choose);
                    // Toggles the row's flag and updates the icon in the tapped view directly,
                    // without notifyDataSetChanged. Any number of rows can be ticked.
                    if (lists.get(position-1).get("isCheck").equals("true")) {
                        iv_choose.setImageResource(R.mipmap.xuandizhi_def_1x);
                        lists.get(position-1).put("isCheck", "false");
                    }else {
                        iv_choose.setImageResource(R.mipmap.xuandizhi_sel_1x);
                        lists.get(position-1).put("isCheck", "true");
                    }
                }
            });
        }else {
            tv_finish.setVisibility(View.GONE);
        }
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
        case R.id.tv_finish:
            // Walks every loaded row and adds each ticked voucher's id and price to the result.
            Intent intent = new Intent();
            double price = 0;
            int sum = 0;
            for (int i = 0; i < lists.size(); i++) {
                if (lists.get(i).get("isCheck").equals("true")) {
                    // Ids are stored under keys "1", "2", … in list order, e.g. ticking rows 0 and
                    // 2 puts row 0's vid under "1" and row 2's under "2", with sum 2.
                    intent.putExtra(""+(sum+1), lists.get(i).get("vid"));
                    // Type "1" adds 10 and any other type adds 20, so one type-1 and one type-2
                    // voucher give price 30.0.
                    if (lists.get(i).get("type").equals("1")) {
                        price = price + 10;
                    }else {
                        price = price + 20;
                    }
                    sum ++;
                }
            }
            intent.putExtra("sum", sum);
            intent.putExtra("price", price);
            setResult(RESULT_OK, intent);
            finish();
            break;
        default:
            break;
        }
    }
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down restarts at page one, so the loader replaces the list.
        currentPage = "1";
        new GetDataTask().execute(); 
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Advances the page before the task checks it against totalPage.
        currentPage = (Integer.parseInt(currentPage)+1)+"";
        new GetDataTask().execute(); 
    }
    /**
     * Sleeps two seconds off the UI thread, then decides on the UI thread whether to load. The
     * result string is not used.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            // A later page past totalPage loads nothing: with totalPage "2", a pull-up to "3"
            // shows the toast and returns currentPage to "2".
            if (!currentPage.equals("1") && Integer.parseInt(currentPage) > Integer.parseInt(totalPage)) {
                Tools.showToast(mContext, "没有更多的记录了");
                currentPage = (Integer.parseInt(currentPage)-1)+"";
            }else {
                getVoucherLists();
            }
            // Ends the pull indicator right after dispatching; the data arrives later through the
            // listener.
            plv.onRefreshComplete();
        }
    }
    /**
     * Builds one voucher row per map, coloring it by voucher type and, in pay mode, showing the
     * tick state.
     */
    class CouponAdapter extends BaseAdapter{
        List<HashMap<String, String>> lists;
        public CouponAdapter(List<HashMap<String, String>> list){
            lists = list;
        }
        public void setLists(List<HashMap<String, String>> lists){
            this.lists = lists;
        }
        @Override
        public int getCount() {
            return lists.size();
        }
        @Override
        public Object getItem(int position) {
            return lists.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call instead of reusing convertView, so each row is
            // rebuilt from its map, including the tick icon.
            Holder holder = new Holder();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_coupon, null);
            holder.tv_num = (TextView) view.findViewById(R.id.tv_num);
            holder.tv_note = (TextView) view.findViewById(R.id.tv_note);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.tv_yuan = (TextView) view.findViewById(R.id.tv_yuan);
            holder.iv_choose = (ImageView) view.findViewById(R.id.iv_choose);
            if (exIsPay) {
                holder.iv_choose.setVisibility(View.VISIBLE);
                // The icon mirrors the row's "isCheck" string, so ticks made by item clicks
                // survive redraws.
                if (lists.get(position).get("isCheck").equals("true")) {
                    holder.iv_choose.setImageResource(R.mipmap.xuandizhi_sel_1x);
                }else {
                    holder.iv_choose.setImageResource(R.mipmap.xuandizhi_def_1x);
                }
            }else {
                holder.iv_choose.setVisibility(View.GONE);
            }
            HashMap<String, String> item = lists.get(position);
            String type = item.get("type");
            // Type "1" shows 10 in the coupon10 color and type "2" shows 20 in coupon20. Any other
            // type keeps the text and colors from the inflated layout.
            if (type.equals("1")) {
                holder.tv_num.setText("10");
                holder.tv_num.setTextColor(getResources().getColor(R.color.coupon10));
                holder.tv_note.setTextColor(getResources().getColor(R.color.coupon10));
                holder.tv_time.setTextColor(getResources().getColor(R.color.coupon10));
                holder.tv_yuan.setTextColor(getResources().getColor(R.color.coupon10));
            }else if (type.equals("2")) {
                holder.tv_num.setText("20");
                holder.tv_num.setTextColor(getResources().getColor(R.color.coupon20));
                holder.tv_note.setTextColor(getResources().getColor(R.color.coupon20));
                holder.tv_time.setTextColor(getResources().getColor(R.color.coupon20));
                holder.tv_yuan.setTextColor(getResources().getColor(R.color.coupon20));
            }
            // The end_time value is passed through Tools.formatDate and shown after the validity
            // label.
            String data = Tools.formatDate(item.get("end_time"));
            holder.tv_time.setText("有效期至："+data);
            return view;
        }
        class Holder{
            TextView tv_num,tv_note,tv_time,tv_yuan;
            ImageView iv_choose;
        }
    }
}
