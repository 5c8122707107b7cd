/*
 * Hosts the app's three bottom tabs: the first two show MainFragment or OrderFragment inside
 * fl_content, and the third swaps that container for the ll_mine panel of account rows. Fragments
 * are created on first use and then hidden or shown in a single transaction, so each one keeps its
 * state across tab switches. Login state comes from the "pumi" preferences: onResume refreshes the
 * mobile label, and the user row chooses between the profile screen and login. An "isLogout" extra
 * is checked on create and on every new intent, and when set it sends the user on to
 * LoginActivity.
 */
package com.example.ttouch.pumi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ttouch.pumi.application.ApplicationManager;
import com.example.ttouch.pumi.fragment.MainFragment;
import com.example.ttouch.pumi.fragment.OrderFragment;
import com.example.ttouch.pumi.ui.AddressManagerActivity;
import com.example.ttouch.pumi.ui.CouponActivity;
import com.example.ttouch.pumi.ui.IntegralActivity;
import com.example.ttouch.pumi.ui.LoginActivity;
import com.example.ttouch.pumi.ui.MoreActivity;
import com.example.ttouch.pumi.ui.SuggestionActivity;
import com.example.ttouch.pumi.ui.UserInfoActivity;

//主页面：首页、订单、我的
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Private "pumi" preferences; only the "isLogin" flag and the "mobile" string are read here,
     * in onResume and onClick.
     */
    private SharedPreferences sp;
    private FrameLayout fl_content;
    private LinearLayout ll_mine;
    private TextView tv_tab_main, tv_tab_order, tv_tab_mine;
    private TextView tv_mine_mobile;
    private RelativeLayout rl_user, rl_coupon, rl_address, rl_integral, rl_suggestion, rl_more;
    /**
     * Null until its tab is first shown; after that the same instance is hidden and shown, never
     * added again.
     */
    private MainFragment mainFragment;
    private OrderFragment orderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers this activity in ApplicationManager; onDestroy removes the same instance from
        // ApplicationManager.activities.
        ApplicationManager.addActivity(this);
        sp = getSharedPreferences("pumi", MODE_PRIVATE);
        initView();
        // Every fresh create starts on tab 0.
        showTab(0);
        // Runs after the views and the first tab are set up, so the main screen already exists
        // beneath any login screen it opens.
        checkLogout(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApplicationManager.activities.remove(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent);
        checkLogout(intent);
    }

    /**
     * 注销后进入登录页
     */
    private void checkLogout(Intent intent) {
        // The default is false, so ordinary launches and intents without the extra do nothing.
        if (intent.getBooleanExtra("isLogout", false)) {
            Intent login = new Intent(this, LoginActivity.class);
            login.putExtra("isLogout", true);
            startActivity(login);
        }
    }

    private void initView() {
        fl_content = (FrameLayout) findViewById(R.id.fl_content);
        ll_mine = (LinearLayout) findViewById(R.id.ll_mine);
        tv_tab_main = (TextView) findViewById(R.id.tv_tab_main);
        tv_tab_main.setOnClickListener(this);
        tv_tab_order = (TextView) findViewById(R.id.tv_tab_order);
        tv_tab_order.setOnClickListener(this);
        tv_tab_mine = (TextView) findViewById(R.id.tv_tab_mine);
        tv_tab_mine.setOnClickListener(this);
        //我的
        tv_mine_mobile = (TextView) findViewById(R.id.tv_mine_mobile);
        rl_user = (RelativeLayout) findViewById(R.id.rl_user);
        rl_user.setOnClickListener(this);
        rl_coupon = (RelativeLayout) findViewById(R.id.rl_coupon);
        rl_coupon.setOnClickListener(this);
        rl_address = (RelativeLayout) findViewById(R.id.rl_address);
        rl_address.setOnClickListener(this);
        rl_integral = (RelativeLayout) findViewById(R.id.rl_integral);
        rl_integral.setOnClickListener(this);
        rl_suggestion = (RelativeLayout) findViewById(R.id.rl_suggestion);
        rl_suggestion.setOnClickListener(this);
        rl_more = (RelativeLayout) findViewById(R.id.rl_more);
        rl_more.setOnClickListener(this);
    }

    /**
     * 切换底部标签
     *
     * @param index 0 首页，1 订单，2 我的
     */
    private void showTab(int index) {
        // One transaction hides every fragment already created, then adds or shows only the chosen
        // one. For index 2 nothing is shown, and any other unlisted index also leaves both hidden.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mainFragment != null) {
            ft.hide(mainFragment);
        }
        if (orderFragment != null) {
            ft.hide(orderFragment);
        }
        switch (index) {
            case 0:
                // The first visit adds a new fragment to fl_content; later visits only show it, so
                // its views and state survive.
                if (mainFragment == null) {
                    mainFragment = new MainFragment();
                    ft.add(R.id.fl_content, mainFragment);
                } else {
                    ft.show(mainFragment);
                }
                break;
            case 1:
                if (orderFragment == null) {
                    orderFragment = new OrderFragment();
                    ft.add(R.id.fl_content, orderFragment);
                } else {
                    ft.show(orderFragment);
                }
                break;
        }
        ft.commit();
        // Index 2 hides the fragment container and shows the account panel; every other index does
        // the reverse.
        fl_content.setVisibility(index == 2 ? View.GONE : View.VISIBLE);
        ll_mine.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        // The selected tab takes the first color and the others take the second; for example, with
        // index 1 only the order tab gets the first color.
        tv_tab_main.setTextColor(Color.parseColor(index == 0 ? "#E44235" : "#95A5A6"));
        tv_tab_order.setTextColor(Color.parseColor(index == 1 ? "#E44235" : "#95A5A6"));
        tv_tab_mine.setTextColor(Color.parseColor(index == 2 ? "#E44235" : "#95A5A6"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to this screen, for example back from login, so the label tracks the
        // current login state. It shows the stored mobile (empty if none is stored) or the login
        // prompt.
        if (sp.getBoolean("isLogin", false)) {
            tv_mine_mobile.setText(sp.getString("mobile", ""));
        } else {
            tv_mine_mobile.setText("登录");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_main:
                showTab(0);
                break;
            case R.id.tv_tab_order:
                showTab(1);
                break;
            case R.id.tv_tab_mine:
                showTab(2);
                break;
            case R.id.rl_user:
                // Only the user row depends on login: logged-in users go to their info screen and
                // others go to login. The remaining rows open their screens directly.
                if (sp.getBoolean("isLogin", false)) {
                    startActivity(new Intent(this, UserInfoActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.rl_coupon:
                startActivity(new Intent(this, CouponActivity.class));
                break;
            case R.id.rl_address:
                startActivity(new Intent(this, AddressManagerActivity.class));
                break;
            case R.id.rl_integral:
                startActivity(new Intent(this, IntegralActivity.class));
                break;
            case R.id.rl_suggestion:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.rl_more:
                startActivity(new Intent(this, MoreActivity.class));
                break;
        }
    }
}
