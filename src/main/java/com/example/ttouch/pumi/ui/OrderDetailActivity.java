/*
 * Shows one order fetched from the server and lets the user pay for it, complain about it, urge it
 * or cancel it. onCreate reads the order id from the intent, binds the views and requests the
 * order, and onResume requests it again. A successful reply is stored in item, and initOrderStatus
 * turns it into the progress image, the log list, the contact lines and the button states.
 * initOrderStatus also sets the status and isPay fields, which onClick reads to decide whether
 * each action is allowed. Every request sends the same signed parameters, shows the loading dialog
 * through ac_mHandler and closes it in both callbacks.
 */
package com.example.ttouch.pumi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.application.MyApplication;
import com.example.ttouch.pumi.dialog.CustomDialog;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class OrderDetailActivity extends BaseActivity {

    private Context mContext;
    /**
     * Starts empty and is replaced by the "data" map of each successful order reply, so it always
     * holds the latest order read by initOrderStatus.
     */
    private HashMap<String, Object> item = new HashMap<>();
    private String orderId;
    private TextView tv_order_time;
    private TextView tv_order_number;
    private ImageView iv_order_progress;
    private LinearLayout ll_order_status;
    private TextView tv_order_type;
    private TextView tv_order_contant_name;
    private TextView tv_order_contant_tel;
    private TextView tv_order_contant_address;
    private Button btn_tousu;
    private Button btn_cuidan;
    private Button btn_cancle;
    /**
     * Order status code copied from the reply in initOrderStatus. It stays 0 until the first reply
     * arrives, so complain and urge clicks made before then get the "assign a specialist first"
     * toast.
     */
    private int status;
    private Button btn_goPay;
    /**
     * Payment flag from the reply. It is null until the first load, which is why onClick compares
     * it as "2".equals(isPay).
     */
    private String isPay;
    private String[] items;


    /**
     * mContext is assigned before initView and getOrderInfo because the request listeners and
     * dialogs use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_order_detail);
        setActivityTitle("订单详情");
        mContext = this;
        orderId = getIntent().getStringExtra("order_id");
        initView();//初始化控件
        getOrderInfo(orderId);//获取订单信息
    }

    /**
     * 获取订单信息
     * */
    private void getOrderInfo(String orderId) {
        // The loading dialog is opened here and closed as the first step of both callbacks, so it
        // never stays open after a reply or a failure.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            // Inside these callbacks the parameter named status is the ResponseEntity, which hides
            // the int field of the same name.
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // A reply counts as successful only when its "status" formats to the string "1";
                // any other value shows the server's "msg" instead.
                if (Tools.formatString(data.get("status")).equals("1")) {
                    item = (HashMap<String, Object>) data.get("data");
                    initOrderStatus();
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Takes the first ten digits of the millisecond clock, which are the Unix time in seconds,
        // e.g. 1700000000123 becomes "1700000000".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // The token is the MD5 of those seconds followed by HttpUtil.KEY, and the same time is
        // sent alongside it.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // authToken comes from the shared preferences in sp, and an empty string is sent if none
        // is stored.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("order_id", orderId);
        controller.getData("http://203.0.113.10/index.php/ApiUser/OrderInfo", params);
    }

    /**
     * 订单状态
     * */
    private void initOrderStatus() {
        // Codes 4 and 5 reuse the images for steps 2 and 4. Any code outside 0–5 leaves the
        // previous progress image unchanged.
        status = Tools.formatInt(item.get("status"));
        switch (status) {
            case 0:
                iv_order_progress.setImageResource(R.mipmap.xiangqin_001_1x);
                break;
            case 1:
                iv_order_progress.setImageResource(R.mipmap.xiangqin_002_1x);
                break;
            case 2:
                iv_order_progress.setImageResource(R.mipmap.xiangqin_003_1x);
                break;
            case 3:
                iv_order_progress.setImageResource(R.mipmap.xiangqin_004_1x);
                break;
            case 4:
                iv_order_progress.setImageResource(R.mipmap.xiangqin_002_1x);
                break;
            case 5:
                iv_order_progress.setImageResource(R.mipmap.xiangqin_004_1x);
                break;
        }
        // order_sn, service_time and title go through toString, so each must be present in the
        // reply.
        tv_order_number.setText("订单号：" + item.get("order_sn").toString());
        tv_order_time.setText("上门时间：" + item.get("service_time").toString());
        tv_order_type.setText("服务项目：" + item.get("title").toString());
        List<HashMap<String, String>> logs = (List<HashMap<String, String>>) item.get("order_log");
        // Clears the rows from the previous load, because this method runs again on every refetch
        // and would otherwise append duplicates.
        ll_order_status.removeAllViews();
        for (int i = 0; i < logs.size(); i++) {
            // Each log entry gets its own row inflated from layout_order_status and added in list
            // order.
            View view = LayoutInflater.from(this).inflate(R.layout.layout_order_status, null);
            TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
            tv_msg.setText(logs.get(i).get("content"));
            tv_time.setText(Tools.formatTime(logs.get(i).get("create_time")));
            // Only the first entry (index 0) gets the red text and the xian01 line icon; every
            // later entry is grey with the xian00 icon.
            if(i==0){
                iv_left.setImageResource(R.mipmap.xiangqin_xian01_1x);
                tv_msg.setTextColor(Color.parseColor("#E44235"));
                ll_order_status.addView(view);
            }else{
                iv_left.setImageResource(R.mipmap.xiangqin_xian00_1x);
                tv_msg.setTextColor(Color.parseColor("#95a5a6"));
                ll_order_status.addView(view);
            }
        }
        // These three lines concatenate the raw values, so a missing key shows up as the text
        // "null".
        tv_order_contant_name.setText("联系人：" + item.get("uname"));
        tv_order_contant_tel.setText("联系方式：" + item.get("mobile"));
        tv_order_contant_address.setText("地址：" + item.get("address"));
        isPay = (String) item.get("is_pay");
        // is_pay "0" or "2" hides the pay button and any other value shows it. INVISIBLE keeps the
        // button's space in the layout.
        if(isPay.equals("0")||isPay.equals("2")){
            btn_goPay.setVisibility(View.INVISIBLE);
        }else {
            btn_goPay.setVisibility(View.VISIBLE);
        }
        // For a cancelled order (5) all three action buttons are greyed and disabled, and the
        // cancel button's text changes. Nothing here re-enables them, because after cancellation
        // the status is not expected to change.
        if (status == 5) {
            btn_tousu.setBackgroundResource(R.drawable.shape_round_stroke_gray);
            btn_tousu.setTextColor(getResources().getColor(R.color.normal_text));
            btn_tousu.setEnabled(false);
            btn_cuidan.setBackgroundResource(R.drawable.shape_round_stroke_gray);
            btn_cuidan.setTextColor(getResources().getColor(R.color.normal_text));
            btn_cuidan.setEnabled(false);
            btn_cancle.setBackgroundResource(R.drawable.shape_round_stroke_gray);
            btn_cancle.setTextColor(getResources().getColor(R.color.normal_text));
            btn_cancle.setText("已取消");
            btn_cancle.setEnabled(false);
        }
    }

    /**
     * Every button uses the activity itself as its click listener, so clicks arrive in onClick
     * below.
     */
    private void initView() {
        btn_goPay = (Button) findViewById(R.id.btn_goPay);
        btn_goPay.setOnClickListener(this);
        btn_tousu = (Button) findViewById(R.id.btn_tousu);
        btn_tousu.setOnClickListener(this);
        btn_cuidan = (Button) findViewById(R.id.btn_cuidan);
        btn_cuidan.setOnClickListener(this);
        btn_cancle = (Button) findViewById(R.id.btn_cancle);//取消订单按钮
        btn_cancle.setOnClickListener(this);
        ll_order_status = (LinearLayout) findViewById(R.id.ll_order_status);//状态
        iv_order_progress = (ImageView) findViewById(R.id.iv_order_progress);//状态进程
        tv_order_number = (TextView) findViewById(R.id.tv_order_number);
        tv_order_time = (TextView) findViewById(R.id.tv_order_time);//时间
        tv_order_type = (TextView) findViewById(R.id.tv_order_type);
        tv_order_contant_name = (TextView) findViewById(R.id.tv_order_contant_name);
        tv_order_contant_tel = (TextView) findViewById(R.id.tv_order_contant_tel);
        tv_order_contant_address = (TextView) findViewById(R.id.tv_order_contant_address);
    }

    /**
     * The activity's own buttons are gated by the status and isPay values from the last load.
     * Before the first load these are 0 and null.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_tousu:  //投诉
                // Complaints are blocked only for status 0 and status 5, so completed orders (3)
                // can still be complained about.
                if (status == 0) {
                    Toast.makeText(OrderDetailActivity.this, "分配专员后方可投诉", Toast.LENGTH_SHORT).show();
                } else if(status==5){
                    Tools.showToast(mContext, "订单已取消，不可投诉");
                }else{
                    showComplainDialog();
                }

                break;
            case R.id.btn_cuidan:   //催单
                // Urging is also blocked for completed orders (3), unlike complaining.
                if (status == 0) {
                    Toast.makeText(OrderDetailActivity.this, "分配专员后方可催单", Toast.LENGTH_SHORT).show();
                } else if(status==5){
                    Tools.showToast(mContext, "订单已取消，不可催单");
                }else if(status==3){
                    Tools.showToast(mContext, "订单已完成，无需催单");
                }else{
                    showUrgeDialog();
                }
                break;
            case R.id.btn_cancle:  //取消订单
                // is_pay "2" is checked first, so such orders always get the call-support dialog,
                // whatever their status.
                if("2".equals(isPay)){
                    showCancleTipsDialog();
                }else if (status==5) {
                    Toast.makeText(this,"不能重复取消订单", Toast.LENGTH_SHORT).show();
                }else if(status==3){
                    Toast.makeText(this,"订单已经完成，不能再取消订单了哦~", Toast.LENGTH_SHORT).show();
                } else{
                    showCancleDialog();
                }
                break;
            case R.id.btn_goPay:
                // The order id is passed under the key "orderId", not the "order_id" key this
                // activity reads. onResume refetches when the user comes back, so the pay button
                // reflects the new is_pay.
                Intent intent = new Intent(this,PayActivity.class);
                intent.putExtra("orderId",orderId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Offers to call support instead of cancelling. The negative button has no listener and only
     * closes the dialog.
     */
    private void showCancleTipsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("亲，您已付款，确定还要取消订单吗？请联系我们的客服吧~");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("拨打客服热线", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The phone number comes from the frg_center_tel_number string resource.
                Tools.callPhone(getResources().getString(R.string.frg_center_tel_number),mContext);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 取消订单弹框
     */
    private void showCancleDialog() {
        // 取消订单弹框
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        // The dialog built above is three quarters of the screen width and a quarter of its
        // height, e.g. 810 px wide on a 1080 px screen. It uses the same layout as the urge
        // dialog, with only the message text changed.
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText("确定取消订单吗？");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is started before the dialog is dismissed, and the outcome is
                // reported by a toast from cancleOrder's callbacks.
                cancleOrder();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 催单
     */
    private void urgeOrder() {
        // Sends the same signed parameters as the other requests, to the PushMessage endpoint.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Both branches show the server's msg, so success and failure look the same to the
                // user here.
                if (Tools.formatString(data.get("status")).equals("1")) {
                    Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("order_id", orderId);
        controller.getData("http://203.0.113.10/index.php/ApiUser/PushMessage", params);
    }


    /**
     * 催单弹框
     */
    private void showUrgeDialog() {
        // 催单弹框
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        // Reuses the cancel dialog's layout and sizing, and swaps in the urge message and action.
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText("确定催单吗？");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                urgeOrder();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 取消订单网络请求
     */
    private void cancleOrder() {
        // Only the order id is sent besides the signing fields. The server decides whether
        // cancelling is allowed.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("status")).equals("1")) {
                    Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
                    // After a successful cancel the order is fetched again, so initOrderStatus
                    // sees the new status and greys out the buttons.
                    getOrderInfo(orderId);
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("order_id", orderId);
        controller.getData("http://203.0.113.10/index.php/ApiUser/CancelOrder", params);
    }


    /**
     * 投诉弹窗
     */
    private void showComplainDialog() {
        // Tapping an item submits at once, with no separate confirm step. The -1 below means no
        // item starts selected.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("请选择投诉内容").setIcon(
                android.R.drawable.ic_dialog_info);
        // The kind sent by commitComplain depends on this array's order, so reordering or
        // inserting items changes what the server records.
        items = new String[]{ "物品未送达", "物品没洗干净", "物品洗坏了", "其他" };

        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        commitComplain(which);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("取消", null).show();
    }

    /**
     * 提交投诉接口
     */
    private void commitComplain(int which) {
        // which is the zero-based index of the tapped item in items.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("status")).equals("1")) {
                    Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("order_id", orderId);
        // kind is one-based, e.g. the fourth item (index 3) is sent as "4".
        params.put("kind", Tools.formatString(which + 1));
        controller.getData("http://203.0.113.10/index.php/ApiUser/Suggestion", params);
    }

    /**
     * Runs after onCreate on the first start too, so opening the screen issues two OrderInfo
     * requests. Each later resume, such as returning from PayActivity, fetches fresh state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getOrderInfo(orderId);
    }
}
