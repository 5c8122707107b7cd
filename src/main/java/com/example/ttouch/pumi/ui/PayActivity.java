/*
 * Shows an order's total, lets the user apply coupons chosen in CouponActivity, and starts WeChat
 * payment. getOrderInfo fills total from the OrderInfo response, and a coupon result fills price
 * and the comma-joined vids. Each of them calls showPayPrice, so the due amount is correct
 * whichever arrives last. Pressing pay posts order_id and vids to WxPay and hands the returned
 * fields to the WeChat SDK as a PayReq. Every request carries a timestamp and an MD5 token, and
 * shows a progress dialog until either callback closes it.
 */
package com.example.ttouch.pumi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.simcpux.WxUtil;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;

//支付订单
public class PayActivity extends BaseActivity {

    /**
     * Matches the CouponActivity result in onActivityResult.
     */
    private static final int REQUEST_COUPON = 1;

    private Context mContext;
    /**
     * Taken from the launching intent and sent as order_id in both requests.
     */
    private String orderId;
    private TextView tv_pay_total;
    private RelativeLayout rl_pay_coupon;
    private TextView tv_pay_coupon;
    private TextView tv_pay_due;
    private Button btn_pay;
    /**
     * 订单金额
     */
    private double total = 0;
    /**
     * 优惠券金额
     */
    private double price = 0;
    /**
     * 选中的优惠券id，逗号分隔
     */
    private String vids = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_pay);
        setActivityTitle("支付订单");
        mContext = this;
        orderId = getIntent().getStringExtra("orderId");
        // initView runs first because the response callback writes into the text views.
        initView();
        getOrderInfo();
    }

    private void initView() {
        tv_pay_total = (TextView) findViewById(R.id.tv_pay_total);
        rl_pay_coupon = (RelativeLayout) findViewById(R.id.rl_pay_coupon);
        rl_pay_coupon.setOnClickListener(this);
        tv_pay_coupon = (TextView) findViewById(R.id.tv_pay_coupon);
        tv_pay_due = (TextView) findViewById(R.id.tv_pay_due);
        btn_pay = (Button) findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_pay_coupon://选择优惠券
                Intent intent = new Intent(this, CouponActivity.class);
                // Passes exIsPay=true to CouponActivity; the chosen coupons come back in
                // onActivityResult.
                intent.putExtra("exIsPay", true);
                startActivityForResult(intent, REQUEST_COUPON);
                break;
            case R.id.btn_pay://微信支付
                wxPay();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COUPON && resultCode == RESULT_OK && data != null) {
            // The result carries a count under "sum", the total discount under "price", and the
            // coupon ids under the keys "1" to "sum".
            int sum = data.getIntExtra("sum", 0);
            price = data.getDoubleExtra("price", 0);
            // Cleared first, so a new selection replaces the old one rather than extending it.
            vids = "";
            for (int i = 1; i <= sum; i++) {
                // Example: sum 3 with ids a, b and c gives "a,b,c"; sum 0 leaves vids empty.
                vids = i == 1 ? data.getStringExtra("" + i) : vids + "," + data.getStringExtra("" + i);
            }
            if (sum > 0) {
                // "0.##" drops trailing zeros: 12.5 shows as "12.5" and 10.0 shows as "10".
                tv_pay_coupon.setText("已选" + sum + "张，共" + new DecimalFormat("0.##").format(price) + "元");
            } else {
                tv_pay_coupon.setText("请选择优惠券");
            }
            showPayPrice();
        }
    }

    /**
     * 应付金额 = 订单金额 - 优惠券金额，最少为0
     */
    private void showPayPrice() {
        // Example: total 30 and price 12.5 show "17.50元", while price 50 shows "0.00元". Until
        // OrderInfo returns, total is 0, so the due amount shows 0.00.
        double due = Math.max(total - price, 0);
        tv_pay_due.setText(String.format("%.2f", due) + "元");
    }

    /**
     * 获取订单金额
     */
    private void getOrderInfo() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // On status "1", the total_price string from the nested data map is shown as sent
                // and parsed into total. The due amount is then recomputed in case coupons were
                // chosen first.
                if (Tools.formatString(data.get("status")).equals("1")) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get("data");
                    String totalPrice = Tools.formatString(item.get("total_price"));
                    total = Double.parseDouble(totalPrice);
                    tv_pay_total.setText(totalPrice + "元");
                    showPayPrice();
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
        // Unix seconds: the first 10 digits of the 13-digit millisecond clock, hashed together
        // with HttpUtil.KEY into the token.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // The saved authToken, or empty when none is stored.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("order_id", orderId);
        controller.getData("http://203.0.113.10/index.php/ApiUser/OrderInfo", params);
    }

    /**
     * 微信支付：先向服务器下单，再调起微信
     */
    private void wxPay() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("status")).equals("1")) {
                    // The nested data map supplies the seven PayReq fields, each copied as a
                    // string from its lowercase response key.
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get("data");
                    PayReq req = new PayReq();
                    req.appId = Tools.formatString(item.get("appid"));
                    req.partnerId = Tools.formatString(item.get("partnerid"));
                    req.prepayId = Tools.formatString(item.get("prepayid"));
                    req.nonceStr = Tools.formatString(item.get("noncestr"));
                    req.timeStamp = Tools.formatString(item.get("timestamp"));
                    req.packageValue = Tools.formatString(item.get("package"));
                    req.sign = Tools.formatString(item.get("sign"));
                    // The API object uses WxUtil.appId, not the appid from the response.
                    IWXAPI api = WXAPIFactory.createWXAPI(PayActivity.this, WxUtil.appId);
                    // false means the request was not handed to WeChat, so a failure toast shows;
                    // true only means the request was sent.
                    if (!api.sendReq(req)) {
                        Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("order_id", orderId);
        // Sent even when empty, which is the case when no coupon was chosen.
        params.put("vids", vids);
        controller.getData("http://203.0.113.10/index.php/ApiUser/WxPay", params);
    }
}
