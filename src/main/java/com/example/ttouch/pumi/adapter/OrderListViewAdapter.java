/*
 * Builds the rows of an order list, one row per map of string fields such as "order_sn", "status"
 * and "total_price". getView inflates a row only when no recycled view is offered and caches its
 * child views in a ViewHolder kept as the view's tag. It then binds the map: a category icon
 * chosen from "tid", progress text and icon from "status", a price line, a complaint marker and a
 * payment label from "is_pay". Numeric fields pass through Tools.formatInt before the switches,
 * while flags are compared as strings. setLists replaces the list reference, and the list redraws
 * only when the caller refreshes it.
 */
package com.example.ttouch.pumi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * The empty ArrayList is replaced by the constructor's argument, so the adapter always works
     * on the list the caller passes.
     */
    private List<HashMap<String,String>> lists = new ArrayList<>();



    public OrderListViewAdapter(Context context,List<HashMap<String,String>> lists){
        this.context = context;
        mInflater = LayoutInflater.from(this.context);
        this.lists = lists;
    }

    public void setLists(List<HashMap<String, String>> lists) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_oder, null);

            mViewHolder = new ViewHolder();
            mViewHolder.iv_complain = (ImageView) convertView.findViewById(R.id.iv_complain);
            mViewHolder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
            mViewHolder.iv_order_progress = (ImageView) convertView.findViewById(R.id.iv_order_progress);
            mViewHolder.tv_order_number = (TextView) convertView.findViewById(R.id.tv_order_number);
            mViewHolder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            mViewHolder.tv_order_progress = (TextView) convertView.findViewById(R.id.tv_order_progress);
            mViewHolder.tv_order_time = (TextView) convertView.findViewById(R.id.tv_order_time);
            mViewHolder.tv_order_price = (TextView) convertView.findViewById(R.id.tv_order_price);
            mViewHolder.tv_order_status = (TextView) convertView.findViewById(R.id.tv_order_status);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field below is written on each bind because the row may be recycled from another
        // position.
        final HashMap<String,String> map = lists.get(position);

        // The value of "tid" picks the row icon. Values 1 to 4 each have their own image, and any
        // other value falls back to the image used for 1, so the icon is always reset.
        int tid = Tools.formatInt(map.get("tid"));
        switch (tid){
            case 1:
                mViewHolder.iv_pic.setImageResource(R.mipmap.dindan_fzqx_1x);
                break;
            case 2:
                mViewHolder.iv_pic.setImageResource(R.mipmap.dindan_xiexue_1x);
                break;
            case 3:
                mViewHolder.iv_pic.setImageResource(R.mipmap.dindan_piju_1x);
                break;
            case 4:
                mViewHolder.iv_pic.setImageResource(R.mipmap.dindan_chuanglian_1x);
                break;
            default:
                mViewHolder.iv_pic.setImageResource(R.mipmap.dindan_fzqx_1x);
                break;
        }

        mViewHolder.tv_type.setText(map.get("title"));
        // The fixed prefixes are the labels shown before the order number and the visit time.
        mViewHolder.tv_order_number.setText("订单号："+map.get("order_sn"));
        mViewHolder.tv_order_time.setText("上门时间："+map.get("service_time"));
        // Each status from 0 to 5 sets the progress text, progress icon and price visibility
        // together. Statuses 2 and 4 share the third icon, and 3 and 5 share the fourth. Only 5
        // hides the price line, and INVISIBLE keeps its space so the row layout does not shift.
        int status = Tools.formatInt(map.get("status"));
        switch (status){
            case 0:
                mViewHolder.tv_order_progress.setText("订单已确认");
                mViewHolder.tv_order_price.setVisibility(View.VISIBLE);
                mViewHolder.iv_order_progress.setImageResource(R.mipmap.dindan_zt01_1x);
                break;
            case 1:
                mViewHolder.tv_order_progress.setText("专员上门中");
                mViewHolder.tv_order_price.setVisibility(View.VISIBLE);
                mViewHolder.iv_order_progress.setImageResource(R.mipmap.dindan_zt02_1x);
                break;
            case 2:
                mViewHolder.tv_order_progress.setText("已确认金额");
                mViewHolder.tv_order_price.setVisibility(View.VISIBLE);
                mViewHolder.iv_order_progress.setImageResource(R.mipmap.dindan_zt03_1x);
                break;
            case 3:
                mViewHolder.tv_order_progress.setText("订单已完成");
                mViewHolder.tv_order_price.setVisibility(View.VISIBLE);
                mViewHolder.iv_order_progress.setImageResource(R.mipmap.dindan_zt04_1x);
                break;
            case 4:
                mViewHolder.tv_order_progress.setText("待确认金额");
                mViewHolder.tv_order_price.setVisibility(View.VISIBLE);
                mViewHolder.iv_order_progress.setImageResource(R.mipmap.dindan_zt03_1x);
                break;
            case 5:
                mViewHolder.tv_order_progress.setText("订单已取消");
                mViewHolder.tv_order_price.setVisibility(View.INVISIBLE);
                mViewHolder.iv_order_progress.setImageResource(R.mipmap.dindan_zt04_1x);
                break;
        }

        // A total of exactly the string "0.00" shows a pending label instead of an amount. Any
        // other string is shown between the label and a unit suffix; for example "128.50" yields
        // the label, then 128.50, then the suffix.
        if(map.get("total_price").equals("0.00")){
            mViewHolder.tv_order_price.setText("订单金额：待确认");
        }else {
            mViewHolder.tv_order_price.setText("订单金额："+ map.get("total_price")+"元");

        }

        // A complaint flag of "0" hides the marker and any other value shows it. INVISIBLE keeps
        // the marker's space in the layout.
        if(map.get("is_complain").equals("0")){
            mViewHolder.iv_complain.setVisibility(View.INVISIBLE);
        }else {
            mViewHolder.iv_complain.setVisibility(View.VISIBLE);
        }
        // Values "1", "2" and "3" each set one of three payment labels and make it visible, while
        // "0" hides the label.
        String isPay = map.get("is_pay");
        if(isPay.equals("0")){
            mViewHolder.tv_order_status.setVisibility(View.INVISIBLE);
        }else if(isPay.equals("1")){
            mViewHolder.tv_order_status.setText("未支付");
            mViewHolder.tv_order_status.setVisibility(View.VISIBLE);
        }else if(isPay.equals("2")){
            mViewHolder.tv_order_status.setText("已支付");
            mViewHolder.tv_order_status.setVisibility(View.VISIBLE);
        }else if(isPay.equals("3")){
            mViewHolder.tv_order_status.setText("已退款");
            mViewHolder.tv_order_status.setVisibility(View.VISIBLE);
        }


        return convertView;
    }
    /**
     * Caches the row's child views so that rebinding a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView iv_complain,iv_pic,iv_order_progress;
        TextView tv_order_number,tv_type,tv_order_progress,tv_order_time,tv_order_price,tv_order_status;
    }
}
