/*
 * Shows the user's paged order list in a pull-to-refresh list and opens an order's detail screen
 * on tap. getOrderList fetches page 1 and replaces the shown rows and totalPage, while
 * getMoreOrderList fetches a later page and appends it; both post to the same endpoint with a
 * time-based token. A pull in either direction runs GetDataTask, which waits two seconds off the
 * main thread and then picks a reload, an append or an end-of-list toast by comparing currentPage
 * with totalPage. The adapter, lists and the two page counters are shared state that these
 * callbacks read and rewrite.
 */
package com.example.ttouch.pumi.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.adapter.OrderListViewAdapter;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.ui.OrderDetailActivity;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class OrderFragment extends BaseFragment implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2 {
    private View view;
    private Context mContext;
    private ListView lv;
    private OrderListViewAdapter adapter;
    /**
     * Rows the adapter shows and onItemClick indexes; getOrderList swaps in the server's list
     * object, and getMoreOrderList appends to it.
     */
    private List<HashMap<String,String>> lists = new ArrayList<>();
    private List<HashMap<String,String>> morelists = new ArrayList<>();
    private PullToRefreshListView ptr_lv;
    /**
     * Page counters are kept as strings and parsed with Integer.parseInt at each step or
     * comparison; totalPage is refreshed only by a page-1 load.
     */
    private String currentPage = "1";
    private String totalPage = "1";
    private ImageView iv_wudindan;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_order,null);
        mContext = getActivity();
        initView();
        getOrderList("1");
        // getOrderList returns before the response arrives, so the adapter gets the list as it
        // stands now, empty on first creation; rows come later through the success callback.
        adapter.setLists(lists);
        return view;
    }

    private void getOrderList(String page)
    {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController getDataController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                // Only a status of "1" counts as success; any other value shows the server's msg
                // text and leaves the list unchanged.
                if (Tools.formatString(map.get("status")).equals("1")) {
                    HashMap<String,Object> map2 = (HashMap<String, Object>) map.get("data");
                    HashMap<String,String> page = (HashMap<String, String>) map2.get("page");
                    totalPage = page.get("totalPage");
                    // The parsed result list itself becomes lists, so later appends from
                    // getMoreOrderList change this same object.
                    lists = (List<HashMap<String, String>>) map2.get("result");
                    // An empty first page shows the no-orders image in place of the list.
                    if(lists.size()==0)
                    {
                        iv_wudindan.setVisibility(View.VISIBLE);
                        ptr_lv.setVisibility(View.GONE);
                    }
                    else
                    {
                        iv_wudindan.setVisibility(View.GONE);
                        ptr_lv.setVisibility(View.VISIBLE);
                        adapter.setLists(lists);
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(mContext, Tools.formatString(map.get("msg")), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                Toast.makeText(mContext,"网络错误",Toast.LENGTH_SHORT).show();
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The first ten digits of a 13-digit millisecond clock are the whole seconds; the same
        // string is hashed into the token and also sent as time.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // The token is the MD5 of the seconds string with HttpUtil.KEY appended, so it changes
        // every second.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken",sp.getString("authToken",""));
        params.put("page",page);
        getDataController.getData("http://203.0.113.10/index.php/ApiUser/OrderLists",params);
    }

    private void initView() {
        iv_wudindan = (ImageView) view.findViewById(R.id.iv_wudindan);
        ptr_lv = (PullToRefreshListView) view.findViewById(R.id.ptr_lv);
        lv = ptr_lv.getRefreshableView();
        lv.setDivider(null);
        lv.setDividerHeight(30);
        // BOTH lets a pull-down reload page 1 and a pull-up load the next page; the labels below
        // change only the bottom loading layout.
        ptr_lv.setMode(PullToRefreshBase.Mode.BOTH);
        ptr_lv.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");
        ptr_lv.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
        ptr_lv.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");

        adapter = new OrderListViewAdapter(getActivity(),lists);
        lv.setAdapter(adapter);
        ptr_lv.setOnRefreshListener(this);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(),OrderDetailActivity.class);
        // The pull-to-refresh list puts a header row at position 0, so tapped position 1 maps to
        // lists index 0.
        i.putExtra("order_id",lists.get(position-1).get("order_id"));
        startActivity(i);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        currentPage = "1";
        new GetDataTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Advances the page before the delayed task checks it against totalPage, e.g. "2" becomes
        // "3".
        currentPage = String.valueOf(Integer.parseInt(currentPage) + 1);
        new GetDataTask().execute();
    }

    private class GetDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The two-second sleep only delays onPostExecute; the returned string is not used.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (currentPage.equals("1")) {
                getOrderList("1");
            } else {
                // Past the last page the counter steps back, e.g. with totalPage 3, "4" returns to
                // "3", so the next pull-up checks page 4 again.
                if (Integer.parseInt(currentPage) > Integer.parseInt(totalPage)) {
                    Tools.showToast(mContext, "没有更多的记录了");
                    currentPage = String.valueOf(Integer.parseInt(currentPage) - 1);
                } else {
                    getMoreOrderList(currentPage);
                }
            }
            // Runs right after the request starts, so the pull indicator closes before the
            // response arrives.
            ptr_lv.onRefreshComplete();
        }
    }

    private void getMoreOrderList(String page)
    {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController getDataController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get("status")).equals("1")) {
                    HashMap<String,Object> map2 = (HashMap<String, Object>) map.get("data");
                    morelists = (List<HashMap<String, String>>) map2.get("result");
                    iv_wudindan.setVisibility(View.GONE);
                    ptr_lv.setVisibility(View.VISIBLE);
                    // Appends to the list that getOrderList installed, so rows grow page by page
                    // until the next page-1 load replaces them.
                    lists.addAll(morelists);
                    adapter.setLists(lists);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mContext, Tools.formatString(map.get("msg")), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // Rolls the counter back to the page before the one that failed, so the next
                // pull-up asks for it again.
                currentPage = String.valueOf(Integer.parseInt(page) - 1);
                Toast.makeText(mContext,"网络错误",Toast.LENGTH_SHORT).show();
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken",sp.getString("authToken",""));
        params.put("page",page);
        getDataController.getData("http://203.0.113.10/index.php/ApiUser/OrderLists",params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets paging and reloads page 1, which drops any appended pages.
        currentPage = "1";
        getOrderList("1");
    }
}
