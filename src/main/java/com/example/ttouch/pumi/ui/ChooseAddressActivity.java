/*
 * Shows the user's saved addresses in a pull-to-refresh list, lets the user tick one, and hands it
 * back to the calling screen as an Address extra. Page one comes from getUserAddressList, which
 * replaces the list, and later pages come from getMoreAddressList, which appends to it. Pull
 * gestures run GetDataTask, which waits two seconds and then picks a loader by comparing
 * currentPage with totalPage. Both page counters are kept as decimal strings. A tap records
 * itemPosition and relabels tv_new, and onClick reads both to decide between returning the ticked
 * address and opening AddAddressActivity.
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
import com.example.ttouch.pumi.entity.Address;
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

public class ChooseAddressActivity extends BaseActivity implements OnRefreshListener2,OnItemClickListener{
    private Context mContext;
    private ImageView iv_back;
    private TextView tv_new,tv_tips;
    private PullToRefreshListView listview;
    /**
     * Page last requested, as a decimal string. Pull-up raises it before any request is sent, and
     * it is rolled back when that page is past totalPage or fails to load.
     */
    private String currentPage = "1";
    /**
     * Set only by page-one loads in getUserAddressList; getMoreAddressList leaves it unchanged.
     */
    private String totalPage = "1";
    private ListView lv;
    private AddressListAdapter adapter;
    /**
     * Rows shown by the adapter, each a map with name, mobile, address, street and an added
     * isChecked flag. Page-one loads replace this reference, and later pages are appended to it.
     */
    private List<HashMap<String, Object>> addressList = new ArrayList<HashMap<String,Object>>();
    private List<HashMap<String, Object>> morelists = new ArrayList<HashMap<String,Object>>();
    /**
     * Index into addressList of the ticked row, already shifted past the list header.
     */
    private int itemPosition = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address);
        mContext = this;
        initView();
        getUserAddressList("1");
    }
    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        // onClick below handles both this button and tv_new.
        iv_back.setOnClickListener(this);
        tv_new = (TextView) findViewById(R.id.tv_new);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        tv_new.setOnClickListener(this);
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        lv = listview.getRefreshableView();
        lv.setDivider(null);
        lv.setDividerHeight(30);
        listview.setDividerPadding(10);
        // BOTH turns on pull-down, which reloads page one, and pull-up, which fetches the next
        // page.
        listview.setMode(Mode.BOTH);
        // The (false, true) proxy sets labels only for the pull-up footer; the pull-down header
        // keeps the library's own labels.
        listview.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");
        listview.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
        listview.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");
        listview.setOnRefreshListener(this);
        // The adapter starts on the empty list; later loads swap in new lists through setLists.
        adapter = new AddressListAdapter(mContext, addressList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the refreshable list has a header row, so positions start at 1
        itemPosition = position - 1;
        // Clears every row first, so at most one address is ticked at a time.
        for (int i = 0; i < addressList.size(); i++) {
            addressList.get(i).put("isChecked", false);
        }
        addressList.get(position - 1).put("isChecked", true);
        adapter.notifyDataSetChanged();
        // Once this label is set, a tap on tv_new returns the ticked address instead of opening
        // the add screen.
        tv_new.setText("完成");
    }
    /**
     * Renders each address map as one row, using the isChecked flag to choose the tick image.
     */
    class AddressListAdapter extends BaseAdapter{
        private Context context;
        private LayoutInflater mInflater;
        private List<HashMap<String, Object>> lists;
        private boolean isChoose = false;
        public AddressListAdapter(Context context,List<HashMap<String, Object>> lists){
            this.context = context;
            mInflater = LayoutInflater.from(context);
            this.lists = lists;
        }
        /**
         * Only swaps the reference; the caller must then call notifyDataSetChanged for the rows to
         * redraw.
         */
        public void setLists(List<HashMap<String, Object>> lists){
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
            ViewHolder mViewHolder = null;
            // Rows are recycled: a new view and holder are built only when the list has no spare
            // view, and a recycled view reuses its holder from the tag.
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.lv_choose_address, null);
                mViewHolder = new ViewHolder();
                mViewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                mViewHolder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
                mViewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                mViewHolder.tv_choose = (TextView) convertView.findViewById(R.id.tv_choose);
                convertView.setTag(mViewHolder);
            }else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, Object> item = lists.get(position);
            boolean isChecked = Tools.formatBoolean(item.get("isChecked"));
            if (isChecked) {
                mViewHolder.tv_choose.setBackgroundResource(R.mipmap.xuandizhi_sel_1x);
            }else {
                mViewHolder.tv_choose.setBackgroundResource(R.mipmap.xuandizhi_def_1x);
            }
            mViewHolder.tv_name.setText(Tools.formatString(item.get("name")));
            // Address and street are joined with no separator, so "A" plus "B" shows as "AB".
            mViewHolder.tv_address.setText(Tools.formatString(item.get("address"))+Tools.formatString(item.get("street")));
            mViewHolder.tv_phone.setText(Tools.formatString(item.get("mobile")));
            return convertView;
        }
        class ViewHolder{
            TextView tv_name,tv_phone,tv_address,tv_choose;
        }
    }
    /**
     * Loads one page and replaces the whole list with it. The dialog shown here is closed in both
     * callbacks.
     */
    private void getUserAddressList(String page){
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = response.getContentAsString();
                HashMap<String, Object> j = JsonUtil.parseJsonFinal(jsonStr);
                String status = Tools.formatString(j.get("status"));
                // A status of "1" means success; for any other status the server's msg text is
                // shown instead.
                if (status.equals("1")) {
                    HashMap<String, Object> item = (HashMap<String, Object>) j.get("data");
                    // The parsed result list becomes the new addressList. The adapter is pointed
                    // at it only in the non-empty branch.
                    addressList = (List<HashMap<String, Object>>) item.get("result");
                    HashMap<String, String> map = (HashMap<String, String>) item.get("page");
                    totalPage = map.get("totalPage");
                    // With no rows, the tips text replaces the list view.
                    if (addressList.size() == 0) {
                        tv_tips.setVisibility(View.VISIBLE);
                        listview.setVisibility(View.GONE);
                    }else {
                        tv_tips.setVisibility(View.GONE);
                        listview.setVisibility(View.VISIBLE);
                        // Every row restarts unticked, so earlier ticks are gone after a reload.
                        for (int i = 0; i < addressList.size(); i++) {
                            HashMap<String, Object> item2 = addressList.get(i);
                            item2.put("isChecked", false);
                        }
                        adapter.setLists(addressList);
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(mContext, Tools.formatString(j.get("msg")), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onGetDataFailed(ResponseEntity response) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // A LinkedHashMap keeps the parameters in the order they are put: token, time, authToken,
        // page.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // seconds-resolution timestamp, signed together with the shared key
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time+HttpUtil.KEY));
        params.put("time", time);
        // authToken is read from the shared preferences sp and is an empty string when none is
        // stored.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", page);
        controller.getData("http://203.0.113.10/index.php/ApiUser/GetUserAddressList",params);
    }
    /**
     * Appends one more page to addressList. Unlike the page-one loader, it neither updates
     * totalPage nor toggles the empty-state views.
     */
    private void getMoreAddressList(String page){
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = response.getContentAsString();
                HashMap<String, Object> j = JsonUtil.parseJsonFinal(jsonStr);
                String status = Tools.formatString(j.get("status"));
                if (status.equals("1")) {
                    HashMap<String, Object> item = (HashMap<String, Object>) j.get("data");
                    morelists = (List<HashMap<String, Object>>) item.get("result");
                    // New rows start unticked before they join the list; rows already present keep
                    // their flags.
                    for (int i = 0; i < morelists.size(); i++) {
                        HashMap<String, Object> item2 = morelists.get(i);
                        item2.put("isChecked", false);
                    }
                    addressList.addAll(morelists);
                    adapter.setLists(addressList);
                    adapter.notifyDataSetChanged();
                }else {
                    Toast.makeText(mContext, Tools.formatString(j.get("msg")), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onGetDataFailed(ResponseEntity response) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // Rolls the counter back so the next pull-up asks for the same page again, e.g. a
                // failed page "3" resets currentPage to "2".
                currentPage = (Integer.parseInt(page)-1)+"";
                Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time+HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", page);
        controller.getData("http://203.0.113.10/index.php/ApiUser/GetUserAddressList",params);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
        case R.id.tv_new:
            // The label tells the two modes apart: after a tap it holds the text set in
            // onItemClick, otherwise the button opens the add-address screen.
            if (tv_new.getText().equals("完成")) {
                Intent intent = new Intent();
                // Copies name, mobile, address and street from the row at itemPosition, in that
                // order, into the Address returned with RESULT_OK under "addressInfo".
                Address address = new Address(Tools.formatString(addressList.get(itemPosition).get("name")),
                        Tools.formatString(addressList.get(itemPosition).get("mobile")),
                        Tools.formatString(addressList.get(itemPosition).get("address")),
                        Tools.formatString(addressList.get(itemPosition).get("street")));
                intent.putExtra("addressInfo", address);
                setResult(RESULT_OK, intent);
                finish();
            }else {
                startActivity(new Intent(this, AddAddressActivity.class));
            }
            break;
        default:
            break;
        }
    }
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down always restarts from page one.
        currentPage = "1";
        new GetDataTask().execute(); 
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Advances the page before the task runs, e.g. "2" becomes "3"; the task then checks that
        // value against totalPage.
        currentPage = (Integer.parseInt(currentPage)+1)+"";
        new GetDataTask().execute(); 
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page one every time the screen comes back, e.g. after returning from
        // AddAddressActivity.
        currentPage = "1";
        getUserAddressList("1");
    }
    /**
     * Sleeps two seconds on a background thread, then chooses the request on the UI thread. The
     * returned string is not used.
     */
    private class GetDataTask extends AsyncTask<Void, Void,String> {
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
            if (currentPage.equals("1")) {
                getUserAddressList("1");
            }else{
                // Past the last page no request is made: with totalPage "3", a pull-up to "4"
                // shows the toast and puts currentPage back to "3".
                if (Integer.parseInt(currentPage) > Integer.parseInt(totalPage)) {
                    Tools.showToast(mContext, "没有更多的记录了");
                    currentPage = ((Integer.parseInt(currentPage)-1)+"");
                }else {
                    getMoreAddressList(currentPage);
                }
            }
            // The pull indicator closes as soon as the request is issued; rows arrive later
            // through the loader's listener.
            listview.onRefreshComplete();
        }
    }
}
