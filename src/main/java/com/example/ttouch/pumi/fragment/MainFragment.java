/*
 * Drives the home screen, which has two server-driven areas and three navigation buttons. ads()
 * requests banner images and shows them in an auto-scrolling ViewPager with a row of indicator
 * dots. It also stores the response JSON in preferences so the banner can be rebuilt from it when
 * a request fails or reports an error. initFancyCoverFlow() requests the project types, fills the
 * cover-flow adapter and builds a second dot row that follows the selected item, and tapping an
 * item opens PriceActivity for it. Both requests send a timestamp, a token made from it and the
 * stored authToken, and onDestroyView removes the auto-scroll runnable.
 */
package com.example.ttouch.pumi.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.adapter.ImageAdapter;
import com.example.ttouch.pumi.fancyCoverFlow.FancyCoverFlow;
import com.example.ttouch.pumi.fancyCoverFlow.FancyCoverFlowSampleAdapter;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.ui.BookActivity;
import com.example.ttouch.pumi.ui.DeliveryProvinceActivity;
import com.example.ttouch.pumi.ui.LoginActivity;
import com.example.ttouch.pumi.ui.PriceActivity;
import com.example.ttouch.pumi.ui.ServiceIntroduceActivity;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MainFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Holds one indicator dot per cover-flow item and is filled by initDian.
     */
    private ImageView[] dian = null;
    /**
     * Holds one indicator dot per banner image; the request callbacks size it before homeBanImage
     * fills it.
     */
    private ImageView[] iv_vp = null;
    private View view;
    private ImageLoader imageLoader;
    private Context mContext;
    /**
     * Delay in milliseconds between automatic banner page changes.
     */
    private int times = 5000;
    private ViewPager vp;

    private FancyCoverFlow fancyCoverFlow;
    private FancyCoverFlowSampleAdapter adapter;
    /**
     * Replaced by the parsed data list when the project-type request succeeds, and onItemClick
     * reads it by position.
     */
    private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, Object>> imgs = new ArrayList<HashMap<String, Object>>();
    private LinearLayout ll_dian;
    private LinearLayout ll_dian2;
    private Button btn_service_introduce, btn_service_area, btn_book;

    private ImageAdapter imageAdapter;
    private Handler mHandler = new Handler();

    /**
     * Advances the banner by one page and reschedules itself, so once posted it keeps running
     * every times milliseconds until it is removed.
     */
    private Runnable r = new Runnable() {

        @Override
        public void run() {
            int currentItem = vp.getCurrentItem();
            // Keeps the pager index inside a band away from both ends. With 3 images, once the
            // current item reaches 300 - 30 = 270 it is reset to 29, and the increment below lands
            // on 30, which is image 0 again.
            if (currentItem >= imgs.size() * 100 - imgs.size() * 10) {
                currentItem = imgs.size() * 10 - 1;
            }
            currentItem++;
            // The dot index is the page index modulo the number of images; for example, page 31
            // with 3 images lights dot 1.
            final int index = currentItem % iv_vp.length;
            setSelectVp(index);
            vp.setCurrentItem(currentItem);
            mHandler.postDelayed(r, times);
        }

    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_main, null);
        imageLoader = ImageLoader.getInstance();
        mContext = getActivity();
        initView();
        // Both requests start here, and the cover-flow adapter is created before
        // initFancyCoverFlow so that its success callback finds it.
        ads();
        adapter = new FancyCoverFlowSampleAdapter(getActivity());
        initFancyCoverFlow();
        fancyCoverFlow.setOnItemClickListener(this);
        return view;
    }


    private void initView() {
        fancyCoverFlow = (FancyCoverFlow) view.findViewById(R.id.fancyCoverFlow);
        fancyCoverFlow.setSpacing(20);
        ll_dian = (LinearLayout) view.findViewById(R.id.ll_dian);
        ll_dian2 = (LinearLayout) view.findViewById(R.id.ll_dian2);
        vp = (ViewPager) view.findViewById(R.id.vp);
        //服务介绍
        btn_service_introduce = (Button) view.findViewById(R.id.btn_service_introduce);
        btn_service_introduce.setOnClickListener(this);
        //服务区域
        btn_service_area = (Button) view.findViewById(R.id.btn_service_area);
        btn_service_area.setOnClickListener(this);
        //点击进入我要预约
        btn_book = (Button) view.findViewById(R.id.btn_book);
        btn_book.setOnClickListener(this);
    }

    /**
     * 访问网络获得广告图片
     */
    private void ads() {
        // On status "1" the JSON is cached and the banner is built from it. On any other status,
        // or when the request fails, the cached JSON is parsed and shown instead if present,
        // followed by a toast.
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get("status")).equals("1")) {
                    sp.edit().putString("images", jsonStr).commit();
                    // The data value is cast unchecked to a list of maps, so a different JSON
                    // shape fails with a ClassCastException when it is used.
                    imgs = (List<HashMap<String, Object>>) map.get("data");
                    imageAdapter = new ImageAdapter(mContext, imgs);
                    vp.setAdapter(imageAdapter);
                    // The array must be sized before homeBanImage runs, because that method stores
                    // one dot per image into it.
                    iv_vp = new ImageView[imgs.size()];
                    homeBanImage(jsonStr, imgs);
                } else {
                    String temp = sp.getString("images", "");
                    if (!Tools.isNull(temp)) {
                        HashMap<String, Object> cached = JsonUtil.parseJsonFinal(temp);
                        imgs = (List<HashMap<String, Object>>) cached.get("data");
                        iv_vp = new ImageView[imgs.size()];
                        homeBanImage(temp, imgs);
                    }

                    Toast.makeText(mContext, Tools.formatString(map.get("msg")), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                String temp = sp.getString("images", "");
                if (!Tools.isNull(temp)) {
                    HashMap<String, Object> cached = JsonUtil.parseJsonFinal(temp);
                    imgs = (List<HashMap<String, Object>>) cached.get("data");
                    iv_vp = new ImageView[imgs.size()];
                    homeBanImage(temp, imgs);
                }
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // The current time in milliseconds is cut to its first ten digits, which for a
        // thirteen-digit value gives whole seconds; for example, 1700000000123 becomes 1700000000.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // The token is the MD5 of that time string followed by HttpUtil.KEY, and the LinkedHashMap
        // keeps the parameters in insertion order.
        map.put("token", MD5.Md5(time + HttpUtil.KEY));
        map.put("time", time);
        map.put("authToken", sp.getString("authToken", ""));
        controller.getData("http://203.0.113.10/index.php/ApiUser/HomeImages", map);
    }

    /**
     * Builds the banner dots, attaches or refreshes the pager adapter and starts auto-scrolling;
     * it needs iv_vp to hold exactly imgs.size() slots.
     */
    private void homeBanImage(String temp, List<HashMap<String, Object>> imgs) {
        //没有广告图片时不显示点，也不轮播
        if (imgs.size() == 0) {
            return;
        }
        //点的布局参数
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll_lp.setMargins(5, 0, 5, 0);
        for (int i = 0; i < imgs.size(); i++) {
            sp.edit().putString("images", temp).commit();

            ImageView iv_tp = new ImageView(mContext);
            iv_tp.setImageResource(R.mipmap.banner_on);
            iv_tp.setLayoutParams(ll_lp);
            //把点添加到点的数组中
            iv_vp[i] = iv_tp;
            ll_dian2.addView(iv_vp[i]);
        }

        // The first dot is given a different image from the rest before paging starts.
        iv_vp[0].setImageResource(R.mipmap.banner_off);

        //使用缓存数据时还没有适配器
        if (imageAdapter == null) {
            imageAdapter = new ImageAdapter(mContext, imgs);
            vp.setAdapter(imageAdapter);
        }
        //数据改变时刷新
        imageAdapter.setList(imgs);
        //更新所有视图
        imageAdapter.notifyDataSetChanged();


        // Page changes from swipes and from the runnable both update the dots through the same
        // modulo mapping.
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // 获得当前页面
                final int index = vp.getCurrentItem() % iv_vp.length;
                // 切换图片
                setSelectVp(index);

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // 动态的改变当前页面
        vp.setCurrentItem(imgs.size() * 10);
        // The first tick comes after times milliseconds, and each tick then reposts itself.
        mHandler.postDelayed(r, times);

    }

    /**
     * Gives the dot at select banner_on and every other dot banner_off, so select must be below
     * iv_vp.length.
     */
    public void setSelectVp(int select) {

        for (int i = 0; i < iv_vp.length; i++) {
            if (i == select) {
                iv_vp[i].setImageResource(R.mipmap.banner_on);
            } else {
                iv_vp[i].setImageResource(R.mipmap.banner_off);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the self-reposting runnable so it no longer touches the pager once the view is
        // gone.
        mHandler.removeCallbacks(r);
    }

    /**
     * 获得首页图片
     */
    private void initFancyCoverFlow() {
        // The dialog is shown before the request and closed first thing in both callbacks.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get("status")).equals("1")) {
                    items = (List<HashMap<String, String>>) map.get("data");
                    adapter.setItems(items);
                    // initDian runs before setAdapter and setSelection so the dot array and its
                    // listener exist before the widget starts reporting selections.
                    initDian();
                    fancyCoverFlow.setAdapter(adapter);
                    // The cover flow starts on the second item rather than the first.
                    fancyCoverFlow.setSelection(1);
                } else {
                    Toast.makeText(mContext, Tools.formatString(map.get("msg")), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        map.put("token", MD5.Md5(time + HttpUtil.KEY));
        map.put("time", time);
        map.put("authToken", sp.getString("authToken", ""));
        controller.getData("http://203.0.113.10/index.php/ApiUser/ProjectType", map);
    }

    private void initDian() {
        //默认点的布局参数
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll_lp.setMargins(5, 0, 5, 0);
        // Creates one dot per item, and only the first starts in the selected image.
        final int gallery_dian_size = items.size();
        dian = new ImageView[gallery_dian_size];
        for (int i = 0; i < gallery_dian_size; i++) {
            ImageView iv_tp = new ImageView(getActivity());
            if (i == 0) {
                iv_tp.setImageResource(R.mipmap.home_sel_1x);
            } else {
                iv_tp.setImageResource(R.mipmap.home_def_1x);
            }
            //把点添加到点的数组中
            dian[i] = iv_tp;

            iv_tp.setLayoutParams(ll_lp);

            ll_dian.addView(iv_tp);
        }
        //当选中项发生变化时
        fancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dian directly, so dot i is highlighted for adapter item i.
                for (int i = 0; i < dian.length; i++) {
                    if (i == position) {
                        dian[i].setImageResource(R.mipmap.home_sel_1x);
                    } else {
                        dian[i].setImageResource(R.mipmap.home_def_1x);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    /**
     * 点击某个图片
     *
     * @param parent
     * @param view     点击的view
     * @param position 位置
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), PriceActivity.class);
        // The clicked item's tid and title are passed through as extras.
        intent.putExtra("tid", items.get(position).get("tid"));
        intent.putExtra("title", items.get(position).get("title"));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_service_introduce://服务介绍
                startActivity(new Intent(getActivity(), ServiceIntroduceActivity.class));
                break;
            case R.id.btn_service_area://服务区域
                Intent intent = new Intent(getActivity(), DeliveryProvinceActivity.class);
                intent.putExtra("exIsService", true);
                startActivity(intent);
                break;
            case R.id.btn_book://我要预约
                // Booking needs the isLogin flag in preferences; without it a toast is shown and
                // LoginActivity opens instead.
                if (!sp.getBoolean("isLogin", false)) {
                    Tools.showToast(mContext, "请先登录");
                    startActivity(new Intent(mContext, LoginActivity.class));
                    return;
                }
                Intent intent2 = new Intent(mContext, BookActivity.class);
                // Opens BookActivity with a fixed tid of "1" and a fixed title rather than a
                // selected item.
                intent2.putExtra("tid", "1");
                intent2.putExtra("title", "服装服饰");
                startActivity(intent2);
                break;

        }
    }


}
