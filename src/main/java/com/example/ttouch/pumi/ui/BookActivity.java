/*
 * Collects a booking for the service named by the "tid" extra: an address picked in
 * ChooseAddressActivity, a visit time picked with a date dialog followed by a time dialog, and an
 * optional remark. Submitting checks the address and then the time, and only after both are set
 * posts the order to the AddOrder endpoint with a timestamped MD5 token. The progress dialog goes
 * through BaseActivity's handler and constants. A response whose status is "1" closes the screen.
 */
package com.example.ttouch.pumi.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

//我要预约
public class BookActivity extends BaseActivity {

    /**
     * Matches the ChooseAddressActivity result in onActivityResult.
     */
    private static final int REQUEST_ADDRESS = 1;

    private Context mContext;
    /**
     * Both values come from the launching intent; tid is sent with the order, while title is only
     * displayed.
     */
    private String tid;
    private String title;
    private TextView tv_book_title;
    private RelativeLayout rl_book_address;
    private TextView tv_book_address;
    private RelativeLayout rl_book_time;
    private TextView tv_book_time;
    private EditText et_book_remark;
    private Button btn_book_submit;
    /**
     * 选择的服务地址
     */
    private Address address;
    /**
     * 上门时间 yyyy-MM-dd HH:mm
     */
    private String serviceTime;
    /**
     * Shared by both pickers: the date dialog writes year, month and day, and the time dialog
     * writes hour and minute. Each dialog opens on the last values chosen, starting from the
     * current time.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_book);
        setActivityTitle("我要预约");
        mContext = this;
        tid = getIntent().getStringExtra("tid");
        title = getIntent().getStringExtra("title");
        initView();
    }

    private void initView() {
        tv_book_title = (TextView) findViewById(R.id.tv_book_title);
        tv_book_title.setText(title);
        rl_book_address = (RelativeLayout) findViewById(R.id.rl_book_address);
        rl_book_address.setOnClickListener(this);
        tv_book_address = (TextView) findViewById(R.id.tv_book_address);
        rl_book_time = (RelativeLayout) findViewById(R.id.rl_book_time);
        rl_book_time.setOnClickListener(this);
        tv_book_time = (TextView) findViewById(R.id.tv_book_time);
        et_book_remark = (EditText) findViewById(R.id.et_book_remark);
        btn_book_submit = (Button) findViewById(R.id.btn_book_submit);
        btn_book_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity sees the click first; the switch handles only this screen's ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_book_address://选择服务地址
                startActivityForResult(new Intent(this, ChooseAddressActivity.class), REQUEST_ADDRESS);
                break;
            case R.id.rl_book_time://选择上门时间
                showDateDialog();
                break;
            case R.id.btn_book_submit://提交预约
                // The address is checked before the time, so when both are missing only the
                // address toast shows.
                if (address == null) {
                    Toast.makeText(mContext, "请选择服务地址", Toast.LENGTH_SHORT).show();
                } else if (serviceTime == null) {
                    Toast.makeText(mContext, "请选择上门时间", Toast.LENGTH_SHORT).show();
                } else {
                    addOrder();
                }
                break;
        }
    }

    /**
     * 先选日期
     */
    private void showDateDialog() {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based like Calendar.MONTH, so no adjustment is needed.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The time dialog opens only after a date is set; cancelling either dialog leaves
                // serviceTime as it was.
                showTimeDialog();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * 再选时间
     */
    private void showTimeDialog() {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // HH is the 24-hour hour, matching the 24-hour picker. Example: 9 h and 5 min give
                // a time part of "09:05". Seconds stay in the calendar but are not formatted.
                serviceTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
                tv_book_time.setText(serviceTime);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data replaces the address; cancelling keeps the previous
        // one.
        if (requestCode == REQUEST_ADDRESS && resultCode == RESULT_OK && data != null) {
            address = (Address) data.getSerializableExtra("addressInfo");
            // Shows the name and mobile, then on a new line the address followed directly by the
            // street.
            tv_book_address.setText(address.getName() + "  " + address.getMobile() + "\n"
                    + address.getAddress() + address.getStreet());
        }
    }

    /**
     * 提交预约
     */
    private void addOrder() {
        // The dialog is shown before the request, and both callbacks close it.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Status "1" means success: the server message is shown and the screen finishes.
                // Any other status shows the message and keeps the screen open so the user can
                // submit again.
                if (Tools.formatString(data.get("status")).equals("1")) {
                    Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
                    finish();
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
        // LinkedHashMap keeps the parameters in insertion order.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Unix seconds as text: a 13-digit millisecond value such as 1234567890123 becomes
        // "1234567890".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // The token is the MD5 of that same time string followed by HttpUtil.KEY, so the token and
        // the time must be built from one value.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // The saved authToken, or an empty string when none is stored.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("tid", tid);
        params.put("name", address.getName());
        params.put("mobile", address.getMobile());
        params.put("address", address.getAddress());
        params.put("street", address.getStreet());
        params.put("service_time", serviceTime);
        // The remark is trimmed and may be empty.
        params.put("remark", et_book_remark.getText().toString().trim());
        controller.getData("http://203.0.113.10/index.php/ApiUser/AddOrder", params);
    }
}
